/*
 * Data holders, with Lombok accessors, for the record an agent reports when it starts.
 * AgentStartInfo groups four sections, and AgentInstanceInfo collects lists of ToolInfo and
 * TagInfo. The example serializes a built record with the shared JSON mapper, so the field names
 * here become the JSON keys.
 */
package io.velradex.onpremise.agentevents.eventservice.proxy.api.types;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The record an agent reports when it starts: the instance, its machine, its Java and its CI.
 */
@Data
public class AgentStartInfo {

    private AgentInstanceInfo agentInfo;
    private MachineInfo machineInfo;
    private JavaEnvInfo techSpecificInfo;
    private CiInfo ciInfo;

    @Data
    public static class AgentInstanceInfo {
        private String agentType;
        private String agentVersion;
        private String buildSessionId;
        private String appName;
        private boolean sendsPing;
        private String uniqueModuleId;
        private String labId;
        private Map<String, String> agentConfig = new HashMap<>();
        private List<ToolInfo> tools = new ArrayList<>();
        private List<TagInfo> tags = new ArrayList<>();
        private int processId;
        private String processArch;
        private String cwd;
        private List<String> argv = new ArrayList<>();
        private Map<String, String> envVars = new HashMap<>();

        public AgentInstanceInfo(String agentType, String agentVersion) {
            this.agentType = agentType;
            this.agentVersion = agentVersion;
        }

        /**
         * Appends to the list in place, so tags keep the order they were added in.
         */
        public void addTag(TagInfo tag) {
            tags.add(tag);
        }
    }

    @Data
    @AllArgsConstructor
    public static class TagInfo {
        private String name;
    }

    /**
     * A tool the agent was started by, such as a build plugin.
     */
    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    public static class ToolInfo {
        private String name;
        private String version;
    }

    @Data
    public static class MachineInfo {
        private String machineName;
        private String arch;
        private String os;
        private long localDateTimeUnix_s;
        private String localDateTime;
        private List<String> ipAddress;
    }

    @Data
    public static class JavaEnvInfo {
        private String javaVendor;
        private String javaVersion;
        private String jvmName;
        private Map<String, String> systemProps;
    }

    /**
     * The CI system the agent runs under; the name stays null outside CI.
     */
    @Data
    public static class CiInfo {
        private String name;
    }
}
