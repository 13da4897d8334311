package com.lanmetra.util;

/**
 * String fallbacks.
 */
public final class StringFallbacks {

    private StringFallbacks() {
    }

    /**
     * @return the value when it is a non-empty string, else the fallback.
     */
    public static String nonEmptyOr(String value, String fallback) {
        // Null and "" both give the fallback, and the fallback itself may be null.
        return StringChecks.isNotEmpty(value) ? value : fallback;
    }
}
