package com.lanmetra.util;

import java.util.Locale;

/**
 * Time text.
 */
public final class TimeFormat {

    private TimeFormat() {
    }

    /**
     * Formats a time as m:ss, or h:mm:ss from an hour on; a negative time shows as --:--.
     *
     * @param ms      The time in milliseconds.
     * @param elapsed false for a remaining time, which is signed with a leading '-'.
     */
    public static String format(int ms, boolean elapsed) {
        if (ms < 0) {
            return "--:--";
        }
        // Integer division truncates, so 95600 ms shows as 1:35 and is never rounded up.
        int seconds = ms / 1000;
        int hours = seconds / 3600;
        // Minutes wrap at 60 only in the hour form: 3725000 ms gives 1:02:05, while 65000 gives
        // 1:05.
        String time = hours > 0
                ? String.format(Locale.US, "%d:%02d:%02d", hours, seconds / 60 % 60, seconds % 60)
                : String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
        // A remaining 65000 ms gives "-1:05". The "--:--" form returns earlier and never gets the
        // sign.
        return elapsed ? time : "-" + time;
    }
}
