/*
 * Builds an AgentStartRequest with only type, version, build session and app name set; config
 * properties and tool info stay null. It then prints the record built from it. With a server URL
 * as the first argument, it sends git data for one build between two submitted checks, then reads
 * two ref commits. The GitController passed to the handler is the one whose monitor errors are
 * printed last.
 */
package io.velradex.onpremise.example;

import io.velradex.onpremise.agentevents.engine.AgentInputRequests;
import io.velradex.onpremise.agentevents.engine.builders.AgentStartInfoBuilder;
import io.velradex.onpremise.agents.infra.git.api.GitServiceApiTypes;
import io.velradex.onpremise.agents.infra.git.configuration.GitWorkConfiguration;
import io.velradex.onpremise.agents.infra.git.controller.GitController;
import io.velradex.onpremise.agents.infra.git.service.proxy.GitServiceProxyHandler;
import io.velradex.onpremise.agents.infra.http.api.SLHttpResult;
import io.velradex.onpremise.agents.infra.json.JsonObjectMapper;

/**
 * Example: prints the start record of a made-up agent as JSON, then, given the git data
 * service's URL, sends and reads back the git data of a build.
 */
public class AgentExample {

    public static void main(String[] args) {
        AgentInputRequests.AgentDescriptor descriptor = new AgentInputRequests.AgentDescriptor();
        descriptor.setAgentVersion("1.0.0");
        descriptor.setBuildSessionId("example-build");
        descriptor.setAppName("example-app");
        AgentInputRequests.AgentStartRequest request = new AgentInputRequests.AgentStartRequest();
        request.setAgentType("testListener");
        request.setAgentDescriptor(descriptor);
        // Serialized with the same mapper that the HTTP client uses for request bodies.
        System.out.println("Agent start record: " + JsonObjectMapper.toJson(AgentStartInfoBuilder.buildAgentStartInfo(request)));

        // With no arguments the example stops here, so it makes no network call.
        if (args.length == 0) {
            return;
        }

        GitController gitController = new GitController();
        // args[0] becomes the serverUrl of GitWorkConfiguration. Any further arguments are
        // ignored.
        GitServiceProxyHandler gitService = new GitServiceProxyHandler(new GitWorkConfiguration(args[0], "example-token-0123456789"), gitController);
        // Every call uses the build id "example-build", so the before and after checks bracket the
        // send.
        System.out.println("submitted before: " + gitService.getGitDataSubmitted("example-build"));
        System.out.println("sent: " + gitService.sendGitData("example-build", new GitServiceApiTypes.GitData("3f2a9c1")));
        System.out.println("submitted after: " + gitService.getGitDataSubmitted("example-build"));
        SLHttpResult<GitServiceApiTypes.GetRefCommitResponse> refCommit = gitService.getRefCommit("example-build");
        // The commit text comes from the data field of the parsed answer.
        System.out.println("ref commit: " + refCommit.getResponseObject().getData());
        // Only the status code is printed for this build, because its answer object is never read.
        System.out.println("ref commit of a build never sent, status: " + gitService.getRefCommit("unknown-build").getStatusCode());
        // getErrors returns a copy, so printing it does not touch the monitor's synchronized list.
        System.out.println("monitor errors: " + gitController.getGitWorkMonitor().getErrors());
    }
}
