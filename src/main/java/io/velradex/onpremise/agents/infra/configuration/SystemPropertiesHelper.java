/*
 * Reads system properties as typed values and writes them. Text is trimmed before it is parsed, so
 * " 5 " reads as 5.
 */
package io.velradex.onpremise.agents.infra.configuration;

import lombok.experimental.UtilityClass;

/**
 * Typed access to system properties. An unset or unparsable value gives the default.
 */
@UtilityClass
public class SystemPropertiesHelper {

    public static boolean getBoolProperty(String name, boolean defaultValue) {
        String value = System.getProperty(name);
        // Boolean.parseBoolean is true only for "true" in any letter case. Any other set value,
        // such as "yes" or "1", reads as false, not as the default.
        return value == null ? defaultValue : Boolean.parseBoolean(value.trim());
    }

    public static int getIntProperty(String name, int defaultValue) {
        String value = System.getProperty(name);
        if (value == null) {
            return defaultValue;
        }

        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public static void setProperty(String name, int value) {
        // Stores the number as decimal text, which getIntProperty parses back.
        System.setProperty(name, String.valueOf(value));
    }
}
