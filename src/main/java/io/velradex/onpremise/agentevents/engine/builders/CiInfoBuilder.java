/*
 * Works out the CI section of the start record from the process environment. build() creates an
 * empty CiInfo, and fillData passes every environment variable to consume. A key that matches a
 * known marker sets the CI name; otherwise the name stays null.
 */
package io.velradex.onpremise.agentevents.engine.builders;

import io.velradex.onpremise.agentevents.eventservice.proxy.api.types.AgentStartInfo;

import java.util.HashMap;
import java.util.Map;

/**
 * Names the CI system from the variable each one sets in its builds.
 */
class CiInfoBuilder extends InfoBuilder<AgentStartInfo.CiInfo> implements InfoBuilder.SysEnvConsumer {

    /**
     * Lowercase names, compared against the lowercased key.
     */
    private static final Map<String, String> CI_MARKER_VARIABLES = new HashMap<>();

    static {
        CI_MARKER_VARIABLES.put("jenkins_url", "Jenkins");
        CI_MARKER_VARIABLES.put("circle_build_num", "CircleCI");
        CI_MARKER_VARIABLES.put("teamcity_version", "TeamCity");
        CI_MARKER_VARIABLES.put("gitlab_ci", "GitLab CI");
        CI_MARKER_VARIABLES.put("github_action", "GitHub");
    }

    @Override
    protected AgentStartInfo.CiInfo getEmptyData() {
        return new AgentStartInfo.CiInfo();
    }

    @Override
    protected void fillData() {
        fetchSystemEnv(this);
    }

    @Override
    public void consume(String key, String value) {
        // Keys are lowercased before the lookup, so "JENKINS_URL" and "jenkins_url" both match.
        // When several markers are set, each match overwrites the last one, so the order of
        // System.getenv() decides which name remains.
        String ciName = CI_MARKER_VARIABLES.get(key.toLowerCase());
        if (ciName != null) {
            data.setName(ciName);
        }
    }
}
