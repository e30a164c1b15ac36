/*
 * Reports the JVM vendor, version and name together with the sl. system properties. When
 * sl.maskData is true, property values whose names contain "token" are truncated and those whose
 * names contain "proxy" are replaced with the removal message; otherwise values are copied
 * unchanged.
 */
package io.velradex.onpremise.agentevents.engine.builders;

import io.velradex.onpremise.agentevents.eventservice.proxy.api.types.AgentStartInfo;
import io.velradex.onpremise.agents.infra.configuration.SLPropertiesFilter;
import io.velradex.onpremise.agents.infra.configuration.SystemPropertiesHelper;
import io.velradex.onpremise.agents.infra.env.JvmEnvInfoCollector;
import io.velradex.onpremise.agents.infra.token.TokenValueFormatter;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

class JavaEnvInfoBuilder extends InfoBuilder<AgentStartInfo.JavaEnvInfo> {

    boolean maskSensitiveData = SystemPropertiesHelper.getBoolProperty("sl.maskData", false);

    JavaEnvInfoBuilder() {
        this.data = new AgentStartInfo.JavaEnvInfo();
    }

    @Override
    protected AgentStartInfo.JavaEnvInfo getEmptyData() {
        return data;
    }

    @Override
    protected void fillData() {
        data.setJavaVendor(JvmEnvInfoCollector.getJavaVendor());
        data.setJavaVersion(JvmEnvInfoCollector.getJavaVersion());
        data.setJvmName(JvmEnvInfoCollector.getJvmName());

        //Safe filtering of sl. values
        Map<String, String> propMap = new HashMap<>();
        Properties slProps = SLPropertiesFilter.getAll();
        for (String key : slProps.stringPropertyNames()) {
            // Each name from stringPropertyNames goes into a new map together with its possibly
            // masked value, and that map becomes the reported one.
            propMap.put( key, maskSensitiveValues(key, slProps.getProperty(key)));
        }

        data.setSystemProps(propMap);
    }

    private String maskSensitiveValues(String variableName, String value) {
        if ( maskSensitiveData) {
            // The tokenFile exclusion is case-sensitive, so a name containing "tokenFile" keeps
            // its value while one containing "tokenfile" is truncated. The token test comes before
            // the proxy test.
            if(variableName.contains("token") && !variableName.contains("tokenFile")){
                return TokenValueFormatter.truncateTokenArgValue(value);
            } else if(variableName.contains("proxy")){
                return CredentialsMaskFormatter.MASKED_VALUE_STRING;
            }
        }
        return value;
    }

}
