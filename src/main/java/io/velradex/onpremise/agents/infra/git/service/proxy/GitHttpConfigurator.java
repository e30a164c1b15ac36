/*
 * Temporarily replaces the global HTTP retry settings with git-proxy-specific ones and later puts
 * the earlier values back. setGitHttpProperties first saves the current attempt count and interval
 * from SLHttpConfiguration. It then writes sl.httpMaxAttempts and sl.httpAttemptInterval from
 * sl.gitProxyMaxAttempts and sl.gitProxyAttemptInterval, which default to 3 and 2000 ms.
 * restoreHttpProperties must follow it, because it writes back whatever the two fields hold.
 */
package io.velradex.onpremise.agents.infra.git.service.proxy;

import io.velradex.onpremise.agents.infra.configuration.SystemPropertiesHelper;
import io.velradex.onpremise.agents.infra.http.api.SLHttpConfiguration;

public class GitHttpConfigurator {

    protected static final int DEFAULT_MAX_ATTEMPTS = 3;
    protected static final int DEFAULT_ATTEMPT_INTERVAL_MSEC = 2000;

    /**
     * Values saved by the last setGitHttpProperties call; they hold -1 until that call.
     */
    private int httpMaxAttemptsSysPropValue = -1;
    private int httpAttemptIntervalSysPropValue = -1;

    public void setGitHttpProperties() {
        this.httpMaxAttemptsSysPropValue = SLHttpConfiguration.getMaxAttempts();
        this.httpAttemptIntervalSysPropValue = SLHttpConfiguration.getAttemptInterval();

        int gitproxyMaxAttempts = SystemPropertiesHelper.getIntProperty("sl.gitProxyMaxAttempts", DEFAULT_MAX_ATTEMPTS); //set to default retry 3 times

        SystemPropertiesHelper.setProperty("sl.httpMaxAttempts", gitproxyMaxAttempts);

        int gitproxyAttemptInterval = SystemPropertiesHelper.getIntProperty("sl.gitProxyAttemptInterval", DEFAULT_ATTEMPT_INTERVAL_MSEC); //set to default 2 sec for waiting between retries

        SystemPropertiesHelper.setProperty("sl.httpAttemptInterval", gitproxyAttemptInterval);
    }

    public void restoreHttpProperties() {

        // A saved Integer.MIN_VALUE clears the property instead of writing that number back.
        if (httpMaxAttemptsSysPropValue == Integer.MIN_VALUE) {
            System.clearProperty("sl.httpMaxAttempts");
        } else {
            SystemPropertiesHelper.setProperty("sl.httpMaxAttempts", httpMaxAttemptsSysPropValue);
        }

        if (httpAttemptIntervalSysPropValue == Integer.MIN_VALUE) {
            System.clearProperty("sl.httpAttemptInterval");
        } else {
            SystemPropertiesHelper.setProperty("sl.httpAttemptInterval", httpAttemptIntervalSysPropValue);
        }
    }

}
