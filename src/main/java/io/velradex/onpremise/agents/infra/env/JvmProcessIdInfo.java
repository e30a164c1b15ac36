package io.velradex.onpremise.agents.infra.env;

import java.lang.management.ManagementFactory;

import lombok.experimental.UtilityClass;

@UtilityClass
public class JvmProcessIdInfo {

    /**
     * Java 8 has no ProcessHandle, so the id is read from the runtime name, "pid@host". Gives -1
     * when the name has another form.
     */
    public static int get() {
        String runtimeName = ManagementFactory.getRuntimeMXBean().getName();
        try {
            return Integer.parseInt(runtimeName.split("@")[0]);
        } catch (NumberFormatException e) {
            return -1;
        }
    }
}
