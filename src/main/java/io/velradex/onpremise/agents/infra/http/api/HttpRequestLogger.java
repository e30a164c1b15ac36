package io.velradex.onpremise.agents.infra.http.api;

import io.velradex.onpremise.agents.infra.logging.LogFactory;

import lombok.experimental.UtilityClass;

import org.slf4j.Logger;

/**
 * Logs the bodies of sent requests on a logger of their own, at debug level, cut like every
 * other logged body.
 */
@UtilityClass
public class HttpRequestLogger {

    private static final Logger LOG = LogFactory.getLogger(HttpRequestLogger.class);

    public static void logHttpRequest(String method, String url, String body) {
        LOG.debug("{} url:'{}'{}", method, url, HttpClientLogFormatter.bodyToLogString(body));
    }
}
