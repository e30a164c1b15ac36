package io.velradex.onpremise.agents.infra.urlbuilder;

/**
 * Joins a server address and path segments with single slashes: "http://host:8080/" and
 * ("v5", "agents") give "http://host:8080/v5/agents".
 */
public class UrlBuilder {

    private String host = "";
    private final StringBuilder path = new StringBuilder();

    public UrlBuilder withHost(String host) {
        this.host = host.endsWith("/") ? host.substring(0, host.length() - 1) : host;
        return this;
    }

    public UrlBuilder withPath(String... segments) {
        for (String segment : segments) {
            path.append('/').append(segment);
        }
        return this;
    }

    public String build() {
        return host + path;
    }
}
