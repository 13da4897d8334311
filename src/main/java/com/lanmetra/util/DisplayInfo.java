package com.lanmetra.util;

import android.content.res.Resources;
import android.util.DisplayMetrics;

/**
 * The display.
 */
public final class DisplayInfo {

    private DisplayInfo() {
    }

    /**
     * @return the display's metrics.
     */
    public static DisplayMetrics getMetrics() {
        // Resources.getSystem() needs no Context.
        return Resources.getSystem().getDisplayMetrics();
    }

    /**
     * @return true on a tablet: a smallest width of 600 dp or more.
     */
    public static boolean isTablet() {
        // 600 dp is the smallest width at which the display counts as a tablet.
        return Resources.getSystem().getConfiguration().smallestScreenWidthDp >= 600;
    }
}
