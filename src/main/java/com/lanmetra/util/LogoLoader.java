package com.lanmetra.util;

import android.graphics.Color;
import android.view.View;
import android.widget.RelativeLayout;

import com.lanmetra.thechurchapp.s_WWZZWM.R;

/**
 * The logo loader: the coloured box shown where there is no album art.
 */
public final class LogoLoader {

    private LogoLoader() {
    }

    /**
     * Sets the visibility of the layout's logo loader.
     */
    public static void setVisibility(View root, int visibility) {
        View container = root == null ? null : root.findViewById(R.id.logo_loader_container);
        if (container != null) {
            container.setVisibility(visibility);
        }
    }

    /**
     * Sizes the logo loader and fills it with the colour at that alpha, centred in its parent when center.
     *
     * @return the logo loader, or null when the layout has none.
     */
    public static View setup(View root, int width, int height, int colorRes, float alpha, boolean center) {
        View container = root == null ? null : root.findViewById(R.id.logo_loader_container);
        if (container == null) {
            return null;
        }
        // The resource colour's own alpha is dropped. Only its red, green and blue are kept, and
        // alpha (0 to 1) is scaled to 0-255: 0.5 gives 128.
        int color = container.getResources().getColor(colorRes);
        container.setBackgroundColor(Color.argb(Math.round(alpha * 255), Color.red(color), Color.green(color),
                Color.blue(color)));
        // Centring works only when the parent gives RelativeLayout params. Under any other parent,
        // center is ignored.
        if (center && container.getLayoutParams() instanceof RelativeLayout.LayoutParams) {
            ((RelativeLayout.LayoutParams) container.getLayoutParams()).addRule(RelativeLayout.CENTER_IN_PARENT);
        }
        // Sizing runs after addRule, so setLayoutParams in setSize also applies the rule that was
        // added in place.
        ViewUtils.setSize(container, width, height);
        return container;
    }
}
