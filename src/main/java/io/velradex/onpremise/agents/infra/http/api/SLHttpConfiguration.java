package io.velradex.onpremise.agents.infra.http.api;

import io.velradex.onpremise.agents.infra.configuration.SystemPropertiesHelper;

import lombok.experimental.UtilityClass;

/**
 * The HTTP settings, read from the system properties on each call, so a change applies to the
 * next request. An unset attempt count or interval reads as NOT_SET, which GitHttpConfigurator
 * restores by clearing the property; RetriesExecutor then makes its single first attempt.
 */
@UtilityClass
public class SLHttpConfiguration {

    public static final int NOT_SET = Integer.MIN_VALUE;
    public static final int DEFAULT_PRINTABLE_BODY_SIZE = 1024;

    public static int getMaxAttempts() {
        return SystemPropertiesHelper.getIntProperty("sl.httpMaxAttempts", NOT_SET);
    }

    /**
     * Milliseconds between two attempts.
     */
    public static int getAttemptInterval() {
        return SystemPropertiesHelper.getIntProperty("sl.httpAttemptInterval", NOT_SET);
    }

    /**
     * How many characters of a body the log lines show.
     */
    public static int getPrintableBodySize() {
        return SystemPropertiesHelper.getIntProperty("sl.httpPrintableBodySize", DEFAULT_PRINTABLE_BODY_SIZE);
    }

    public static String asString() {
        return String.format("maxAttempts=%s, attemptInterval=%s, printableBodySize=%s",
                getMaxAttempts(), getAttemptInterval(), getPrintableBodySize());
    }
}
