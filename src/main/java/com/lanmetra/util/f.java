package com.lanmetra.util;

import android.content.res.Resources;
import android.util.DisplayMetrics;

/**
 * The display.
 */
public final class f {

    private f() {
    }

    /**
     * @return the display's metrics.
     */
    public static DisplayMetrics c() {
        return Resources.getSystem().getDisplayMetrics();
    }

    /**
     * @return true on a tablet: a smallest width of 600 dp or more.
     */
    public static boolean e() {
        return Resources.getSystem().getConfiguration().smallestScreenWidthDp >= 600;
    }
}
