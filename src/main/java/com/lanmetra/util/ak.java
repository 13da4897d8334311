package com.lanmetra.util;

/**
 * String fallbacks.
 */
public final class ak {

    private ak() {
    }

    /**
     * @return the value when it is a non-empty string, else the fallback.
     */
    public static String a(String value, String fallback) {
        return ao.a(value) ? value : fallback;
    }
}
