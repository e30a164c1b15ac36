package io.velradex.onpremise.agents.infra.http.api;

import io.velradex.onpremise.agents.infra.git.configuration.GitWorkConfiguration;
import io.velradex.onpremise.agents.infra.http.client.ClassicSLHttpClient;

import lombok.Getter;

/**
 * Base of the service clients: the server they talk to and the HTTP client, created here from the
 * service settings.
 */
@Getter
public abstract class SLServiceProxy {

    private final String server;
    private final SLHttpClient httpClient;

    protected SLServiceProxy(GitWorkConfiguration cfg) {
        this.server = cfg.getServerUrl();
        this.httpClient = new ClassicSLHttpClient(cfg.getServerUrl(), cfg.getToken(), null);
    }

    /**
     * Names the service in log lines.
     */
    public abstract String getTag();
}
