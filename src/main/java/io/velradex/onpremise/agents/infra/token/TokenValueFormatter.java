package io.velradex.onpremise.agents.infra.token;

import lombok.experimental.UtilityClass;

/**
 * Truncates token values that are about to be reported, through TokenTruncated.
 */
@UtilityClass
public class TokenValueFormatter {

    private static final String ASSIGN = "=";

    /**
     * "-Dsl.token=eyJhbGciOiJIUzI1NiJ9" becomes "-Dsl.token=eyJhbGciOi...". The key is written
     * before the truncated value; a null key keeps the argument's own. An argument without "="
     * is returned as is.
     */
    public static String truncateTokenSysProperty(String sysPropArg, String key) {
        int assignIndex = sysPropArg.indexOf(ASSIGN);
        if (assignIndex < 0) {
            return sysPropArg;
        }

        String argKey = key != null ? key : sysPropArg.substring(0, assignIndex);
        return argKey + ASSIGN + truncateTokenArgValue(sysPropArg.substring(assignIndex + 1));
    }

    public static String truncateTokenArgValue(String tokenValue) {
        return TokenTruncated.truncate(tokenValue);
    }
}
