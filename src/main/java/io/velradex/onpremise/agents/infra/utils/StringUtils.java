/*
 * Null-safe string checks: isNotEmpty is false for null and "", and true for " ".
 */
package io.velradex.onpremise.agents.infra.utils;

import lombok.experimental.UtilityClass;

@UtilityClass
public class StringUtils {

    public static boolean isNotEmpty(String value) {
        return value != null && !value.isEmpty();
    }
}
