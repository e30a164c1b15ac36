package io.velradex.onpremise.agents.infra.git.controller;

import lombok.Getter;

/**
 * Holds the state of the git work; the monitor collects its failures.
 */
@Getter
public class GitController {
    private final GitWorkMonitor gitWorkMonitor = new GitWorkMonitor();
}
