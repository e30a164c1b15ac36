package io.velradex.onpremise.agents.infra.utils.jvm;

import lombok.experimental.UtilityClass;

@UtilityClass
public class JvmUtils {

    /**
     * The main class or jar and its arguments as the JVM was started with them, or null when the
     * JVM does not say.
     */
    public static String getRunCommand() {
        return System.getProperty("sun.java.command");
    }
}
