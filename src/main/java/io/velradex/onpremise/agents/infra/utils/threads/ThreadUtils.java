package io.velradex.onpremise.agents.infra.utils.threads;

import lombok.experimental.UtilityClass;

@UtilityClass
public class ThreadUtils {

    /**
     * A non-positive time returns at once. An interrupt ends the sleep and is kept on the thread.
     */
    public static void sleepMillis(long millis) {
        if (millis <= 0) {
            return;
        }

        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
