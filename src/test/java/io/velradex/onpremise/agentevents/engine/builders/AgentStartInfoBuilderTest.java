package io.velradex.onpremise.agentevents.engine.builders;

import static io.velradex.onpremise.agentevents.engine.builders.CredentialsMaskFormatter.MASKED_VALUE_STRING;
import static io.velradex.onpremise.agentevents.engine.builders.CredentialsMaskFormatter.maskArgValue;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.velradex.onpremise.agentevents.engine.AgentInputRequests;
import io.velradex.onpremise.agentevents.eventservice.proxy.api.types.AgentStartInfo;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class AgentStartInfoBuilderTest {

    private static final String TOKEN = "eyJhbGciOiJIUzI1NiJ9.payload";

    @AfterEach
    void clearProperties() {
        for (String name : Arrays.asList("sl.tags", "sl.labId", "sl.maskData", "sl.token", "sl.tokenFile", "sl.proxyHost")) {
            System.clearProperty(name);
        }
        TimeZone.setDefault(null);
    }

    private static AgentInputRequests.AgentStartRequest request() {
        AgentInputRequests.AgentDescriptor descriptor = new AgentInputRequests.AgentDescriptor();
        descriptor.setAgentVersion("4.2.0");
        descriptor.setBuildSessionId("bsid-1");
        descriptor.setAppName("shop");
        descriptor.setSendsPing(true);
        descriptor.setModuleName("shop-api");
        descriptor.setLabId("lab-7");
        AgentInputRequests.AgentStartRequest request = new AgentInputRequests.AgentStartRequest();
        request.setAgentType("testListener");
        request.setAgentDescriptor(descriptor);
        request.setConfigProperties(Collections.singletonMap("sl.mode", "tests"));
        request.setToolInfo(new AgentStartInfo.ToolInfo("maven-plugin", "1.0"));
        return request;
    }

    @Test
    void buildAgentStartInfoFillsAllFourSections() {
        System.setProperty("sl.tags", "nightly, smoke");
        System.setProperty("sl.labId", "lab-7");
        // A zone with daylight saving in December, so the offset differs from the raw one then.
        TimeZone.setDefault(TimeZone.getTimeZone("Australia/Sydney"));
        long now = System.currentTimeMillis();

        AgentStartInfo info = AgentStartInfoBuilder.buildAgentStartInfo(request());

        AgentStartInfo.AgentInstanceInfo agent = info.getAgentInfo();
        assertEquals("testListener", agent.getAgentType());
        assertEquals("4.2.0", agent.getAgentVersion());
        assertEquals("bsid-1", agent.getBuildSessionId());
        assertEquals("shop", agent.getAppName());
        assertTrue(agent.isSendsPing());
        assertEquals("shop-api", agent.getUniqueModuleId());
        assertEquals("lab-7", agent.getLabId());
        assertEquals(Collections.singletonMap("sl.mode", "tests"), agent.getAgentConfig());
        assertEquals(Collections.singletonList(new AgentStartInfo.ToolInfo("maven-plugin", "1.0")), agent.getTools());
        // Tags are split on commas and not trimmed.
        assertEquals(Arrays.asList(new AgentStartInfo.TagInfo("nightly"), new AgentStartInfo.TagInfo(" smoke")), agent.getTags());
        assertTrue(agent.getProcessId() > 0);
        // A 64-bit JVM outside Windows, where the PROCESSOR_ARCHITECTURE variables are unset.
        assertEquals("x64", agent.getProcessArch());
        assertEquals(System.getProperty("user.dir"), agent.getCwd());
        // The run command comes first, then the JVM's input arguments.
        assertEquals(System.getProperty("sun.java.command").split(" ")[0], agent.getArgv().get(0));
        assertEquals(System.getenv("PATH"), agent.getEnvVars().get("path"));

        AgentStartInfo.MachineInfo machine = info.getMachineInfo();
        assertEquals(System.getProperty("os.name"), machine.getOs());
        assertEquals(System.getProperty("os.arch"), machine.getArch());
        assertNotNull(machine.getIpAddress());
        assertTrue(Math.abs((now + TimeZone.getDefault().getOffset(now)) / 1000 - machine.getLocalDateTimeUnix_s()) < 60);
        assertTrue(machine.getLocalDateTime().matches("\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\d[+-]\\d{4}"));

        AgentStartInfo.JavaEnvInfo java = info.getTechSpecificInfo();
        assertEquals(System.getProperty("java.vendor"), java.getJavaVendor());
        assertEquals(System.getProperty("java.version"), java.getJavaVersion());
        assertEquals("lab-7", java.getSystemProps().get("sl.labId"));
        assertTrue(java.getSystemProps().keySet().stream().allMatch(key -> key.startsWith("sl.")));

        assertNotNull(info.getCiInfo());
    }

    @Test
    void maskDataHidesMachineProxyValuesAndTruncatesTokens() {
        System.setProperty("sl.maskData", "true");
        System.setProperty("sl.token", TOKEN);
        System.setProperty("sl.tokenFile", "/etc/agent/token");
        System.setProperty("sl.proxyHost", "proxy.local");

        AgentStartInfo info = AgentStartInfoBuilder.buildAgentStartInfo(request());

        assertEquals(MASKED_VALUE_STRING, info.getMachineInfo().getMachineName());
        assertEquals(Collections.singletonList(MASKED_VALUE_STRING), info.getMachineInfo().getIpAddress());
        Map<String, String> props = info.getTechSpecificInfo().getSystemProps();
        assertEquals("eyJhbGciOi...", props.get("sl.token"));
        assertEquals("/etc/agent/token", props.get("sl.tokenFile"));
        assertEquals(MASKED_VALUE_STRING, props.get("sl.proxyHost"));
    }

    @Test
    void maskArgValueMasksCredentialsAlwaysAndTheRestOnlyWithMaskData() {
        assertEquals("-Ddb.password=***", maskArgValue("-Ddb.password=a=b", false));
        assertEquals("-Duser.home=***", maskArgValue("-Duser.home=/home/a", false));
        assertEquals("-Dsl.token=" + TOKEN, maskArgValue("-Dsl.token=" + TOKEN, false));
        assertEquals("-Dapp.secret=x", maskArgValue("-Dapp.secret=x", false));

        assertEquals("-Dsl.token=eyJhbGciOi...", maskArgValue("-Dsl.token=" + TOKEN, true));
        assertEquals("-Dsl.proxyHost=***", maskArgValue("-Dsl.proxyHost=proxy.local", true));
        assertEquals("-Dapp.secret=***", maskArgValue("-Dapp.secret=x", true));
        assertEquals("-Dsl.labId=lab-7", maskArgValue("-Dsl.labId=lab-7", true));
        assertEquals("-XX:MaxRAM=1g", maskArgValue("-XX:MaxRAM=1g", true));
        assertEquals("-Xmx1g", maskArgValue("-Xmx1g", true));
    }

    @Test
    void consumeKeepsSlPathAndCiVariablesAndMasksCiUrlsTokensAndProxies() {
        System.setProperty("sl.maskData", "true");
        AgentInstanceInfoBuilder builder = new AgentInstanceInfoBuilder(request());

        builder.consume("SL_LAB_ID", "lab-7");
        builder.consume("SL_TOKEN", TOKEN);
        builder.consume("SL_PROXY", "http://user:secret@proxy.local:8080");
        builder.consume("PATHEXT", ".EXE");
        builder.consume("BUILD_NUMBER", "12");
        builder.consume("JENKINS_URL", "http://jenkins.local");
        builder.consume("HOME", "/root");

        Map<String, String> expected = new HashMap<>();
        expected.put("sl_lab_id", "lab-7");
        expected.put("sl_token", "eyJhbGciOi...");
        expected.put("sl_proxy", MASKED_VALUE_STRING);
        expected.put("pathext", ".EXE");
        expected.put("build_number", "12");
        expected.put("jenkins_url", MASKED_VALUE_STRING);
        assertEquals(expected, builder.data.getEnvVars());
    }

    @Test
    void ciInfoNamesTheCiSystemFromItsMarkerVariable() {
        CiInfoBuilder builder = new CiInfoBuilder();
        builder.data = builder.getEmptyData();

        builder.consume("HOME", "/root");
        assertNull(builder.data.getName());
        builder.consume("GITLAB_CI", "true");
        assertEquals("GitLab CI", builder.data.getName());
    }
}
