package io.velradex.onpremise.agents.infra.configuration;

import java.util.Properties;

import lombok.experimental.UtilityClass;

/**
 * Picks the agent's own settings, the system properties named sl.*, out of all the others.
 */
@UtilityClass
public class SLPropertiesFilter {

    private static final String SL_PREFIX = "sl.";

    public static Properties getAll() {
        Properties slProps = new Properties();
        Properties sysProps = System.getProperties();
        for (String key : sysProps.stringPropertyNames()) {
            if (key.startsWith(SL_PREFIX)) {
                slProps.setProperty(key, sysProps.getProperty(key));
            }
        }
        return slProps;
    }
}
