package io.velradex.onpremise.agents.infra.http.api;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * The HTTP proxy that requests go through.
 */
@Data
@AllArgsConstructor
public class ProxyInfo {
    private String host;
    private int port;
}
