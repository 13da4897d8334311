package com.lanmetra.util;

/**
 * String checks.
 */
public final class StringChecks {

    private StringChecks() {
    }

    /**
     * @return true for a non-empty string.
     */
    public static boolean isNotEmpty(String value) {
        // Null and "" both count as empty. A whitespace-only string counts as non-empty.
        return value != null && !value.isEmpty();
    }
}
