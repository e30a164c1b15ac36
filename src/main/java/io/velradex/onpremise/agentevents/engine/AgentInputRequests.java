package io.velradex.onpremise.agentevents.engine;

import io.velradex.onpremise.agentevents.eventservice.proxy.api.types.AgentStartInfo;

import java.util.Map;

import lombok.Data;

/**
 * What an agent hands in when it asks the engine for something.
 */
public class AgentInputRequests {

    /**
     * The agent has started. Config properties and tool info may be null.
     */
    @Data
    public static class AgentStartRequest {
        private String agentType;
        private AgentDescriptor agentDescriptor;
        private Map<String, String> configProperties;
        private AgentStartInfo.ToolInfo toolInfo;
    }

    @Data
    public static class AgentDescriptor {
        private String agentVersion;
        private String buildSessionId;
        private String appName;
        private boolean sendsPing;
        private String moduleName;
        private String labId;
    }
}
