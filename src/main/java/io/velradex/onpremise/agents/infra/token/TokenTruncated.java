package io.velradex.onpremise.agents.infra.token;

import lombok.experimental.UtilityClass;

/**
 * The form of a token that may be logged: its first characters and "...". A token no longer than
 * that prefix is hidden whole, and null stays null.
 */
@UtilityClass
public class TokenTruncated {

    private static final int PRINTABLE_PREFIX_LENGTH = 10;
    private static final String TRUNCATED_SUFFIX = "...";

    public static String truncate(String token) {
        if (token == null) {
            return null;
        }

        if (token.length() <= PRINTABLE_PREFIX_LENGTH) {
            return TRUNCATED_SUFFIX;
        }

        return token.substring(0, PRINTABLE_PREFIX_LENGTH) + TRUNCATED_SUFFIX;
    }
}
