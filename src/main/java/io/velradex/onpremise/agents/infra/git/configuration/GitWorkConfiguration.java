package io.velradex.onpremise.agents.infra.git.configuration;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * Where the git data service is and the token the agent sends it.
 */
@Getter
@AllArgsConstructor
public class GitWorkConfiguration {
    private final String serverUrl;
    private final String token;
}
