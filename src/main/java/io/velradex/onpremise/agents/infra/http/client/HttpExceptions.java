package io.velradex.onpremise.agents.infra.http.client;

import io.velradex.onpremise.agents.infra.http.api.SLHttpResult;

import lombok.Getter;

public class HttpExceptions {

    /**
     * A failed request. The result is there when the server answered, and null when it was never
     * reached.
     */
    @Getter
    public static class SLHttpException extends RuntimeException {
        private final SLHttpResult<?> result;

        public SLHttpException(String message, Throwable cause) {
            super(message, cause);
            this.result = null;
        }

        public SLHttpException(SLHttpResult<?> result) {
            super(String.format("status:%s, message:%s", result.getStatusCode(), result.getStatusMessage()));
            this.result = result;
        }
    }

    public static class SLHttp404NotFoundException extends SLHttpException {
        public SLHttp404NotFoundException(SLHttpResult<?> result) {
            super(result);
        }
    }
}
