/*
 * Formats the log lines for outgoing HTTP requests and their responses. Request lines show the
 * method, the URL, the body, and either a truncated token or the request headers with any bearer
 * token truncated. Response lines take one of three forms depending on the status. Bodies pass
 * through bodyToLogString, which cuts them to a length read from SLHttpConfiguration and then
 * cached.
 */
package io.velradex.onpremise.agents.infra.http.api;

import io.velradex.onpremise.agents.infra.token.TokenTruncated;

import java.util.HashMap;
import java.util.Map;

import lombok.experimental.UtilityClass;

import org.apache.hc.client5.http.classic.methods.HttpUriRequestBase;
import org.apache.hc.core5.http.Header;
import org.apache.hc.core5.http.HttpStatus;

@UtilityClass
public class HttpClientLogFormatter {

    /**
     * Cached printable body length; -1 means it has not been read yet, and a value of zero or less
     * makes getBodySize read the configuration again on each call.
     */
    private static int printableBodySize = -1;

    public static String bodyToLogString(String bodyJson) {
        if (bodyJson == null) {
            return "";
        }

        String printable = "";
        // getBodySize must run first, because it loads the printableBodySize that the substring
        // uses. With a size of 1000, a 1500-character body is logged as its first 1000 characters
        // followed by '...(truncated to 1000 Bytes)'.
        if (bodyJson.length() > getBodySize()) {
            printable = String.format("%s...(truncated to %s Bytes)", bodyJson.substring(0, printableBodySize), printableBodySize);
        }
        else {
            printable = bodyJson;
        }

        // Starts with a comma so callers can append it directly to a message line.
        return String.format(", body:'%s'", printable);
    }

    public static String logRequestStartMsg(String serviceTag, String method, String url, String token, String nullableBody) {
        return String.format("[To %s] - sending %s, url:'%s', token: %s'%s'",
                serviceTag, method, url, TokenTruncated.truncate(token), HttpClientLogFormatter.bodyToLogString(nullableBody));
    }

    public static String logRequestStartMsg(String serviceTag, HttpUriRequestBase httpRequest, String nullableBody) {
        return String.format("[To %s] - sending %s, url:'%s', headers: %s'%s'",
                serviceTag, httpRequest.getMethod(), httpRequest.getRequestUri(), collectRequestHeaders(httpRequest) ,HttpClientLogFormatter.bodyToLogString(nullableBody));
    }


    /**
     * Successful responses include the body; a 404 gets its own note; every other status is logged
     * as failed without the body.
     */
    public static <T> String logRequestEndMsg(String serviceTag, String method, String url, SLHttpResult<T> slResult) {
        if (slResult.isStatusCodeOk()) {
            return String.format("[From %s] - responsed %s'%s'",
                    serviceTag, toStringMethodResult(method, url, slResult), HttpClientLogFormatter.bodyToLogString(slResult.getBody()));
        }

        if (slResult.getStatusCode() == HttpStatus.SC_NOT_FOUND) {
            return String.format("[From %s] - %s (resource not found)", serviceTag, toStringMethodResult(method, url, slResult));
        }

        return String.format("[From %s] - failed %s", serviceTag, toStringMethodResult(method, url, slResult));
    }

    public static <T> String toStringMethodResult(String method, String url, SLHttpResult<T> slResult) {
        return String.format("%s url:'%s', status:%s, message:%s", method, url, slResult.getStatusCode(), slResult.getStatusMessage());
    }

    static private Map<String,String> collectRequestHeaders(HttpUriRequestBase httpRequest){
        Map<String,String> headers = new HashMap<>();
        for (Header header :httpRequest.getHeaders()){
            // Only bearer Authorization values are shortened; if a header name appears twice, the
            // map keeps the last value.
            if (header.getName().equals("Authorization") && header.getValue().contains("Bearer ")){
                headers.put(header.getName(), "Bearer " + TokenTruncated.truncate(header.getValue()));
            }
            else{
                headers.put(header.getName(), header.getValue());
            }
        }
        return headers;
    }

    private static int getBodySize() {
        if (printableBodySize > 0) {
            return printableBodySize;
        }

        printableBodySize = SLHttpConfiguration.getPrintableBodySize();
        return printableBodySize;
    }

}
