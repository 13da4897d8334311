package com.lanmetra.util;

/**
 * String checks.
 */
public final class ao {

    private ao() {
    }

    /**
     * @return true for a non-empty string.
     */
    public static boolean a(String value) {
        return value != null && !value.isEmpty();
    }
}
