package io.velradex.onpremise.agents.infra.env;

import lombok.experimental.UtilityClass;

@UtilityClass
public class DefaultDirs {

    /**
     * The directory the JVM was started in.
     */
    public static final String WORKING_DIR = System.getProperty("user.dir");
}
