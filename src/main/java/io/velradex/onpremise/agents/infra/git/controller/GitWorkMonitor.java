package io.velradex.onpremise.agents.infra.git.controller;

import io.velradex.onpremise.agents.infra.logging.LogFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;

/**
 * Logs the failures of the git work and keeps them, in order, for the agent to report.
 */
public class GitWorkMonitor {

    private static final Logger LOG = LogFactory.getLogger(GitWorkMonitor.class);

    private final List<String> errors = Collections.synchronizedList(new ArrayList<String>());

    public void addError(String error) {
        LOG.error(error);
        errors.add(error);
    }

    /**
     * Logged on the logger of the class that failed, and kept with the exception's text.
     */
    public void addException(String message, Class<?> source, Throwable error) {
        LogFactory.getLogger(source).error(message, error);
        errors.add(String.format("%s: %s", message, error));
    }

    public List<String> getErrors() {
        return new ArrayList<>(errors);
    }
}
