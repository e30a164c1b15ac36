package io.velradex.onpremise.agents.infra.http.api;

import lombok.Data;

/**
 * What a request gave back. A new result has status code 0, which is not OK.
 */
@Data
public class SLHttpResult<T> {

    private int statusCode;
    private String statusMessage;
    private String body;
    private T responseObject;

    public boolean isStatusCodeOk() {
        return statusCode >= 200 && statusCode < 300;
    }

    public static class SLHttpResultVoid extends SLHttpResult<Void> {
    }
}
