/*
 * Masks credential-like command line arguments before they are reported. Password and user
 * arguments are masked whatever the flag says; token and other arguments are masked only when the
 * caller passes true. Masking keeps the key and turns everything after the first "=" into "***".
 */
package io.velradex.onpremise.agentevents.engine.builders;

import io.velradex.onpremise.agents.infra.token.TokenValueFormatter;

import lombok.experimental.UtilityClass;

@UtilityClass
public final class CredentialsMaskFormatter {

        public static final String MASK = "***";
        public static final String PASSWORD = "password";
        public static final String SL_TOKEN = "sl.token";
        public static final String USER = "user";
        public static final String MASKED_VALUE_STRING = "<real value removed due to security configuration>";
        private static final String ASSIGN = "=";

    public static String maskArgValue(String originalValue, boolean maskCockpitSensitive) {
        String lowerCase = originalValue.toLowerCase();
        // Matched on the lower-cased value, so "-DDB_PASSWORD=x" is caught, and
        // "-Ddb.password=secret" becomes "-Ddb.password=***". The "user" test also catches names
        // like "-Duser.dir=/tmp".
        if (lowerCase.contains(PASSWORD)) {
            return maskValue(originalValue);
        }

        if (lowerCase.contains(USER)) {
            return maskValue(originalValue);
        }

        if (maskCockpitSensitive && lowerCase.contains(SL_TOKEN)) {
            return TokenValueFormatter.truncateTokenSysProperty(originalValue, null);
        }

        if (maskCockpitSensitive && isPotentialSensitive(originalValue)) {
                return maskValue(originalValue);
        }

        return originalValue;
    }


    private static boolean isPotentialSensitive(String originalValue) {

        // Any argument containing "proxy" (case-sensitive) counts, and so does any argument
        // outside the listed prefixes. Such an argument without "=", like "-Xmx512m", still comes
        // back unchanged from maskValue.
        return originalValue.contains("proxy") ||
                (!originalValue.startsWith("-javaagent:") &&
                !originalValue.startsWith("-Dsl.") &&
                !originalValue.startsWith("-XX:") &&
                !originalValue.startsWith("-Djdk.") &&
                !originalValue.startsWith("-Djava."));

    }

    private static String maskValue(String originalValue) {
        String[] keyValuePair = originalValue.split(ASSIGN);
        // Fewer than two parts means nothing follows an "=". For example, "--verbose" and "-Da="
        // both split into one part and are returned as is, while "-Da=b=c" becomes "-Da=***".
        if (keyValuePair.length >= 2) {
            return  keyValuePair[0] + ASSIGN + MASK;
        }
        return originalValue;
    }
}
