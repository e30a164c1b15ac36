/*
 * Static entry point that assembles the agent start payload from four builders: instance info from
 * the start request, then machine, Java environment and CI info, each filled on its own. Every
 * builder reads its own settings, so the public methods can also build each part separately.
 */
package io.velradex.onpremise.agentevents.engine.builders;

import io.velradex.onpremise.agentevents.engine.AgentInputRequests;
import io.velradex.onpremise.agentevents.eventservice.proxy.api.types.AgentStartInfo;
import io.velradex.onpremise.agents.infra.logging.LogFactory;

import org.slf4j.Logger;

public class AgentStartInfoBuilder  {

    /**
     * Package-visible so that AgentInstanceInfoBuilder can log the finished instance info through
     * it.
     */
    static Logger LOG = LogFactory.getLogger(AgentInstanceInfoBuilder.class);

    public static AgentStartInfo buildAgentStartInfo(AgentInputRequests.AgentStartRequest agentRequest) {
        AgentStartInfo startInfo = new AgentStartInfo();
        startInfo.setAgentInfo(buildInstanceInfo(agentRequest));
        startInfo.setMachineInfo(buildMachineInfo());
        startInfo.setTechSpecificInfo(buildJavaEnvInfo());
        startInfo.setCiInfo(buildCiInfo());
        return startInfo;

    }

    public static AgentStartInfo.AgentInstanceInfo buildInstanceInfo(AgentInputRequests.AgentStartRequest agentRequest) {
        return new AgentInstanceInfoBuilder(agentRequest).build();
    }

    public static AgentStartInfo.MachineInfo buildMachineInfo() {
        return new MachineInfoBuilder().build();
    }

    public static AgentStartInfo.JavaEnvInfo buildJavaEnvInfo() {
        return new JavaEnvInfoBuilder().build();
    }

    public static AgentStartInfo.CiInfo buildCiInfo() {
        return new CiInfoBuilder().build();
    }



}
