/*
 * Sends the agent's HTTP requests through an Apache HttpClient 5 classic client. Each send method
 * wraps the request in the matching method object. prepare adds the bearer token and an optional
 * JSON body, and execute runs the request and fills an SLHttpResult. The result is logged and then
 * passed, with the expected answer class, to the base class's handleResponse. The client is
 * created lazily on first use and rebuilt only when the proxy's text changes; both paths are
 * synchronized on this instance.
 */
package io.velradex.onpremise.agents.infra.http.client;

import io.velradex.onpremise.agents.infra.http.api.ProxyInfo;
import io.velradex.onpremise.agents.infra.http.api.SLHttpClient;
import io.velradex.onpremise.agents.infra.http.api.SLHttpRequest;
import io.velradex.onpremise.agents.infra.http.api.SLHttpResult;
import io.velradex.onpremise.agents.infra.json.JsonObjectMapper;
import io.velradex.onpremise.agents.infra.urlbuilder.UrlBuilder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;

import org.apache.hc.client5.http.classic.methods.HttpDelete;
import org.apache.hc.client5.http.classic.methods.HttpGet;
import org.apache.hc.client5.http.classic.methods.HttpPost;
import org.apache.hc.client5.http.classic.methods.HttpPut;
import org.apache.hc.client5.http.classic.methods.HttpUriRequestBase;
import org.apache.hc.client5.http.entity.GzipCompressingEntity;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.client5.http.impl.classic.HttpClientBuilder;
import org.apache.hc.client5.http.impl.classic.HttpClients;
import org.apache.hc.core5.http.ClassicHttpResponse;
import org.apache.hc.core5.http.ContentType;
import org.apache.hc.core5.http.HttpEntity;
import org.apache.hc.core5.http.HttpHeaders;
import org.apache.hc.core5.http.HttpHost;
import org.apache.hc.core5.http.io.HttpClientResponseHandler;
import org.apache.hc.core5.http.io.entity.EntityUtils;
import org.apache.hc.core5.http.io.entity.StringEntity;

/**
 * The transport on httpclient5 classic. Retries are left to RetriesExecutor, so a connection
 * failure is thrown as an UncheckedIOException and an error status through handleResponse.
 */
public class ClassicSLHttpClient extends SLHttpClient {

    /**
     * Stands in the log lines of downloads where a request would give its service tag.
     */
    private static final String DOWNLOAD_TAG = "download";

    /**
     * Base of the relative paths that downloadFileRequest takes.
     */
    private final String server;

    /**
     * Shared by every request on this instance and replaced only inside initConnection.
     */
    private CloseableHttpClient client;

    /**
     * The proxy the current client was built with.
     */
    private String clientProxy;

    public ClassicSLHttpClient(String server, String token, ProxyInfo proxyInfo) {
        super(token, proxyInfo);
        this.server = server;
    }

    /**
     * Builds the client again only when the proxy has changed since the last call. Compression is
     * applied to each request's body.
     */
    @Override
    public synchronized void initConnection(SLHttpRequest.RequestContentType contentType) {
        // String.valueOf turns a null proxy into "null", so having no proxy compares as an
        // ordinary value. ProxyInfo's Lombok toString covers host and port, for example
        // "ProxyInfo(host=p, port=8080)". A change in either one therefore forces a rebuild.
        String proxy = String.valueOf(getProxyInfo());
        if (client != null && proxy.equals(clientProxy)) {
            return;
        }

        // disableAutomaticRetries keeps the library from resending a failed request on its own.
        HttpClientBuilder builder = HttpClients.custom().disableAutomaticRetries();
        if (getProxyInfo() != null) {
            builder.setProxy(new HttpHost(getProxyInfo().getHost(), getProxyInfo().getPort()));
        }
        // The old client is closed before it is replaced, so its pooled connections are released.
        closeClient();
        client = builder.build();
        // Remembered so that the next call can tell whether the proxy has changed.
        clientProxy = proxy;
    }

    @Override
    public <T> SLHttpResult<T> sendPostRequest(SLHttpRequest<T> request) {
        return send(new HttpPost(request.getUrl()), request);
    }

    @Override
    public <T> SLHttpResult<T> sendPutRequest(SLHttpRequest<T> request) {
        return send(new HttpPut(request.getUrl()), request);
    }

    @Override
    public <T> SLHttpResult<T> sendGetRequest(SLHttpRequest<T> request) {
        return send(new HttpGet(request.getUrl()), request);
    }

    @Override
    public <T> SLHttpResult<T> sendDeleteRequest(SLHttpRequest<T> request) {
        return send(new HttpDelete(request.getUrl()), request);
    }

    /**
     * Saves the answer of a GET on the server's relativePath as downloadDirectory/fileName. An
     * error status leaves no file and throws like any other request.
     */
    @Override
    public SLHttpResult.SLHttpResultVoid downloadFileRequest(String relativePath, String downloadDirectory, String fileName) {
        String url = new UrlBuilder().withHost(server).withPath(relativePath).build();
        // With a null body, prepare only sets the Authorization header.
        HttpGet httpGet = prepare(new HttpGet(url), null);

        logRequestStart(DOWNLOAD_TAG, httpGet.getMethod(), url, null);
        // The file is opened only for an OK status with an entity. An error status reads the body
        // into the result instead.
        SLHttpResult.SLHttpResultVoid result = execute(httpGet, new SLHttpResult.SLHttpResultVoid(), new File(downloadDirectory, fileName));
        logRequestEnd(DOWNLOAD_TAG, httpGet.getMethod(), url, result, false);
        // Void.class is passed because a download has no answer object to parse.
        handleResponse(result, Void.class);
        return result;
    }

    private <T> SLHttpResult<T> send(HttpUriRequestBase httpRequest, SLHttpRequest<T> request) {
        // The body is serialized once, and the same string goes into both the entity and the log
        // line.
        String body = request.getBody() != null ? JsonObjectMapper.toJson(request.getBody()) : null;
        prepare(httpRequest, body);

        logRequestStart(request.getServiceTag(), httpRequest.getMethod(), request.getUrl(), body);
        SLHttpResult<T> result = execute(httpRequest, new SLHttpResult<T>(), null);
        logRequestEnd(request.getServiceTag(), httpRequest.getMethod(), request.getUrl(), result, false);
        // Called after logRequestEnd, so an answer is logged even when handleResponse then throws
        // for an error status.
        handleResponse(result, request.getResponseClass());
        return result;
    }

    /**
     * Adds the token and the JSON body, gzipped when compressRequests is on.
     */
    private <R extends HttpUriRequestBase> R prepare(R httpRequest, String body) {
        httpRequest.setHeader(HttpHeaders.AUTHORIZATION, "Bearer " + getToken());
        if (body != null) {
            HttpEntity entity = new StringEntity(body, ContentType.APPLICATION_JSON);
            // GzipCompressingEntity compresses while the body is written and reports gzip as its
            // content encoding.
            httpRequest.setEntity(isCompressRequests() ? new GzipCompressingEntity(entity) : entity);
        }
        return httpRequest;
    }

    /**
     * Synchronized, together with initConnection, so two first requests at the same time build
     * only one client.
     */
    private synchronized CloseableHttpClient getClient() {
        if (client == null) {
            // JSON is the only RequestContentType there is.
            initConnection(SLHttpRequest.RequestContentType.JSON);
        }
        return client;
    }

    /**
     * Fills the result with the status and the body. With a downloadFile, an OK body is written
     * there instead.
     */
    private <R extends SLHttpResult<?>> R execute(HttpUriRequestBase httpRequest, final R result, final File downloadFile) {
        try {
            // A response handler lets the library consume and release the response after
            // handleResponse returns, which frees the connection.
            return getClient().execute(httpRequest, new HttpClientResponseHandler<R>() {
                @Override
                public R handleResponse(ClassicHttpResponse response) throws IOException {
                    result.setStatusCode(response.getCode());
                    result.setStatusMessage(response.getReasonPhrase());
                    // An error status always has its body read as text, even for a download, so
                    // the base class sees the server's message.
                    if (downloadFile == null || !result.isStatusCodeOk()) {
                        result.setBody(readBody(response));
                    } else if (response.getEntity() != null) {
                        // try-with-resources closes the file even when writeTo fails. That
                        // IOException then turns into the UncheckedIOException below.
                        try (OutputStream out = new FileOutputStream(downloadFile)) {
                            response.getEntity().writeTo(out);
                        }
                    }
                    return result;
                }
            });
        } catch (IOException e) {
            throw new UncheckedIOException(String.format("%s %s failed: %s", httpRequest.getMethod(), httpRequest.getRequestUri(), e), e);
        }
    }

    private static String readBody(ClassicHttpResponse response) throws IOException {
        try {
            // With no entity, for example a 204 answer, the body stays null.
            return response.getEntity() != null ? EntityUtils.toString(response.getEntity()) : null;
        } catch (org.apache.hc.core5.http.ParseException e) {
            // ParseException is not an IOException in core5, so it is wrapped to pass through the
            // handler's throws clause.
            throw new IOException(e);
        }
    }

    private void closeClient() {
        if (client == null) {
            return;
        }
        try {
            // A failed close is ignored, and the caller assigns a new client next.
            client.close();
        } catch (IOException e) {
            // The old client is dropped either way.
        }
    }
}
