package com.lanmetra.util;

import android.graphics.Bitmap;

/**
 * Bitmap effects.
 */
public final class BitmapEffects {

    private BitmapEffects() {
    }

    public static final class Blur {

        private static final int BLUR_FACTOR = 8;

        private Blur() {
        }

        /**
         * @return a blurred copy of the same size: scaled down, then back up with filtering.
         */
        public static Bitmap apply(Bitmap image) {
            int width = image.getWidth();
            int height = image.getHeight();
            // Each side shrinks eightfold, but never below 1 pixel. For example, 1000 × 600
            // becomes 125 × 75, and a side under 8 pixels becomes 1.
            Bitmap small = Bitmap.createScaledBitmap(image, Math.max(1, width / BLUR_FACTOR),
                    Math.max(1, height / BLUR_FACTOR), true);
            return Bitmap.createScaledBitmap(small, width, height, true);
        }
    }
}
