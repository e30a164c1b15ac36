/*
 * Base HTTP client that sends typed requests, retries them, and turns responses into results or
 * exceptions. Subclasses supply connection setup and the GET, POST, PUT, DELETE and download
 * calls. sendRequestRetry wraps any of these in RetriesExecutor, whose loop retries failed
 * attempts after a fixed delay until it reaches the attempt limit or a non-recoverable status.
 * handleResponse is where a non-OK status becomes the SLHttpException that the retry loop
 * inspects.
 */
package io.velradex.onpremise.agents.infra.http.api;

import io.velradex.onpremise.agents.infra.http.client.HttpExceptions;
import io.velradex.onpremise.agents.infra.json.JsonObjectMapper;
import io.velradex.onpremise.agents.infra.logging.LogFactory;
import io.velradex.onpremise.agents.infra.token.TokenTruncated;
import io.velradex.onpremise.agents.infra.utils.StringUtils;
import io.velradex.onpremise.agents.infra.utils.threads.ThreadUtils;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.Setter;

import org.apache.hc.core5.http.HttpStatus;
import org.slf4j.Logger;

abstract public class SLHttpClient {

    private static Logger LOG = LogFactory.getLogger(SLHttpClient.class);

    @Setter
    @Getter
    private String token;

    @Setter
    @Getter
    private ProxyInfo proxyInfo;

    @Setter
    @Getter
    private boolean compressRequests;

    /**
     * Strategy for one attempt: execute performs the call, and isRecoverableError decides whether
     * a failed status may be tried again. By default 401 and 405 stop retrying and every other
     * code is retried.
     */
    public static abstract class RequestRetry<T> {
        public abstract SLHttpResult<T> execute(SLHttpRequest<T> request);

        public boolean isRecoverableError(int httpCode) {
            switch (httpCode) {
                case HttpStatus.SC_UNAUTHORIZED:
                case HttpStatus.SC_METHOD_NOT_ALLOWED:
                    return false;
                default:
                    return true;
            }
        }

    }

    /**
     * Runs the retry loop for a single request on behalf of httpClient.
     */
    @AllArgsConstructor
    static class RetriesExecutor {
        private SLHttpClient httpClient;

        <T> SLHttpResult<T> sendRequestWithRetries(SLHttpRequest<T> request, RequestRetry<T> retry) {
            // Called once per request, before the first attempt, and not again on retries.
            httpClient.initConnection(request.getContentType());

            int currentAttempt = 1;
            // The limit and delay are read once at the start, so changes made while the loop runs
            // do not affect it.
            int maxAttempts = SLHttpConfiguration.getMaxAttempts();
            int delay = SLHttpConfiguration.getAttemptInterval();

            Throwable lastError = null ;

            // With maxAttempts 3 and delay 2000, attempt 1 fails and the counter becomes 2. The
            // loop sleeps 2000 ms and tries again. After the third failure the counter reaches 4
            // and the loop ends, after three tries and 4000 ms of waiting. At least one attempt
            // always runs, even when maxAttempts is zero or negative.
            while (true) {
                try {
                    if (currentAttempt > 1) {
                        ThreadUtils.sleepMillis(delay);
                    }

                    LOG.debug("[To {}] - attempt '#{}' out of '{}, url:'{}'", request.getServiceTag(), currentAttempt, maxAttempts, request.getUrl());

                    return retry.execute(request);
                } catch (Throwable e) {
                    // A fatal error is wrapped and thrown at once, with no further attempts.
                    if (httpClient.isFatalError(e)) {
                        rethrowOnFatalError(request, e);
                    }

                    // A non-recoverable status ends the loop by returning the exception's result
                    // instead of throwing; otherwise the exception counts as a failed attempt.
                    if (e instanceof HttpExceptions.SLHttpException) {
                        SLHttpResult<T> result = createResultIfNotRecoverableError((HttpExceptions.SLHttpException) e, retry);
                        if (result != null) {
                            return result;
                        }
                    }

                    lastError = e;
                    if (++currentAttempt > maxAttempts) {
                        break;
                    }

                }
            }

            // lastError is assigned before every break, so it is never null here. An
            // SLHttpException is rethrown unchanged so callers still get its result; anything else
            // is wrapped in a message that gives the attempt count.
            if (lastError instanceof HttpExceptions.SLHttpException) {
                throw (HttpExceptions.SLHttpException)lastError;
            }

            throw new HttpExceptions.SLHttpException(String.format("All %s attempts to send the request to the server have failed. Last error: %s", maxAttempts, lastError.toString()), lastError);
        }

        private void rethrowOnFatalError(SLHttpRequest<?> request, Throwable e) {
            String msg = String.format("Failed to send '%s' request to '%s' due to %s", request.getServiceTag(), request.getUrl(), e.toString());
            LOG.error(msg, e);
            throw new HttpExceptions.SLHttpException(msg, e);
        }


        /**
         * Reads the status from the exception's result; a null return tells the loop to keep
         * retrying.
         */
        private <T> SLHttpResult<T> createResultIfNotRecoverableError(HttpExceptions.SLHttpException e, RequestRetry<T> retry) {
            SLHttpResult<?> result = e.getResult();

            if (!retry.isRecoverableError(result.getStatusCode())) {
                return (SLHttpResult<T>) result;
            }

            return null;
        }
    }

    /**
     * On success the body is parsed into responseClass unless it is null, empty or '{}', or the
     * class is Void; in those cases the response object stays unset. On failure a non-empty body
     * replaces the status message. A 404 then raises SLHttp404NotFoundException, and every other
     * status raises SLHttpException.
     */
    public <T> void handleResponse(SLHttpResult<T> httpResult, Class<T> responseClass) {
        String body = httpResult.getBody();

        if (httpResult.isStatusCodeOk()) {

            if (body != null && !responseClass.equals(Void.class) &&
                    !body.equals("") && !body.equals("{}")) {
                T responseObject = JsonObjectMapper.toObject(body, responseClass);
                httpResult.setResponseObject(responseObject);
            }

            return;
        }

        if (StringUtils.isNotEmpty(body)) {
            httpResult.setStatusMessage(body);
        }

        if (httpResult.getStatusCode() == HttpStatus.SC_NOT_FOUND) {
            throw new HttpExceptions.SLHttp404NotFoundException(httpResult);
        } else {
            throw new HttpExceptions.SLHttpException(httpResult);
        }
    }

    public abstract void initConnection(SLHttpRequest.RequestContentType contentType);

    public abstract <T> SLHttpResult<T> sendPostRequest(SLHttpRequest<T> request);

    public abstract <T> SLHttpResult<T> sendPutRequest(SLHttpRequest<T> request);

    public abstract <T> SLHttpResult<T> sendGetRequest(SLHttpRequest<T> request);

    public abstract <T> SLHttpResult<T> sendDeleteRequest(SLHttpRequest<T> request);

    public abstract SLHttpResult.SLHttpResultVoid downloadFileRequest(String relativePath, String downloadDirectory, String fileName);

    /**
     * Each call uses a new RetriesExecutor, so requests share no loop state.
     */
    public <T> SLHttpResult<T> sendRequestRetry(SLHttpRequest<T> request, RequestRetry<T> retry) {
        return new RetriesExecutor(this).sendRequestWithRetries(request, retry);
    }


    /**
     * Uses the default recoverability rule from RequestRetry.
     */
    public <T> SLHttpResult<T> sendPostRetry(SLHttpRequest<T> request) {
        return sendRequestRetry(request, new RequestRetry<T>() {
            @Override
            public SLHttpResult<T> execute(SLHttpRequest<T> request) {
                return sendPostRequest(request);
            }
        });
    }

    public <T> SLHttpResult<T> sendGetRetry(SLHttpRequest<T> request) {
        return sendRequestRetry(request, new RequestRetry<T>() {
            @Override
            public SLHttpResult<T> execute(SLHttpRequest<T> request) {
                return sendGetRequest(request);
            }
        });
    }

    public <T> SLHttpResult<T> sendDeleteRetry(SLHttpRequest<T> request) {
        return sendRequestRetry(request, new RequestRetry<T>() {
            @Override
            public SLHttpResult<T> execute(SLHttpRequest<T> request) {
                return sendDeleteRequest(request);
            }
        });
    }

    public SLHttpClient(String token, ProxyInfo proxyInfo) {
        this.token = token;
        this.proxyInfo = proxyInfo;
        LOG.info("Created {}",getClass().getSimpleName());
    }


    /**
     * The summary line is always logged at info, and a non-empty body is also passed to
     * HttpRequestLogger.
     */
    protected void logRequestStart(String serviceTag, String method, String url, String nullableBody) {
        LOG.info(HttpClientLogFormatter.logRequestStartMsg(serviceTag, method, url, token, nullableBody));
        if (StringUtils.isNotEmpty(nullableBody)) {
            HttpRequestLogger.logHttpRequest(method, url, nullableBody);
        }
    }

    /**
     * With ignoreError set, a failed response is logged at info instead of error.
     */
    protected <T> void logRequestEnd(String serviceTag, String method, String url, SLHttpResult<T> slResult, boolean ignoreError) {
        if (slResult.isStatusCodeOk() || ignoreError)  {
            LOG.info(HttpClientLogFormatter.logRequestEndMsg(serviceTag, method, url, slResult));
            return;
        }

        LOG.error(HttpClientLogFormatter.logRequestEndMsg(serviceTag, method, url, slResult));
    }

    /**
     * Only VirtualMachineError counts as fatal here; the method is public and overridable, and the
     * retry loop stops on whatever it reports as fatal.
     */
    public boolean isFatalError(Throwable e) {
        return e instanceof VirtualMachineError;
    }

    @Override
    public String toString(){
        // The token is truncated before it goes into the string.
        return String.format("token=%s, proxyInfo=%s, compressRequests=%s, httpConfiguration:(%s)", TokenTruncated.truncate(token), proxyInfo, compressRequests, SLHttpConfiguration.asString());
    }


}
