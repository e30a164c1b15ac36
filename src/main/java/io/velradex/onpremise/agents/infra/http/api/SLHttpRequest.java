package io.velradex.onpremise.agents.infra.http.api;

import lombok.Getter;

/**
 * One request to a service: the tag that names the service in logs, the full url, the body that
 * is sent as JSON (null for none) and the class the answer is parsed into.
 */
@Getter
public class SLHttpRequest<T> {

    public enum RequestContentType {
        JSON
    }

    private final String serviceTag;
    private final String url;
    private final Object body;
    private final Class<T> responseClass;
    private final RequestContentType contentType = RequestContentType.JSON;

    public SLHttpRequest(String serviceTag, String url, Class<T> responseClass) {
        this(serviceTag, url, null, responseClass);
    }

    public SLHttpRequest(String serviceTag, String url, Object body, Class<T> responseClass) {
        this.serviceTag = serviceTag;
        this.url = url;
        this.body = body;
        this.responseClass = responseClass;
    }
}
