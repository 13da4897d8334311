package com.lanmetra.util;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * View helpers. A null view is let be.
 */
public final class ViewUtils {

    /**
     * The fade length in both directions for every animated setVisible call.
     */
    private static final int FADE_DURATION_MS = 250;

    private ViewUtils() {
    }

    /**
     * @return the status bar's height in pixels.
     */
    public static int getStatusBarHeight() {
        return systemDimension("status_bar_height");
    }

    /**
     * @return the navigation bar's height in pixels.
     */
    public static int getNavigationBarHeight() {
        return systemDimension("navigation_bar_height");
    }

    /**
     * getIdentifier returns 0 when the platform has no such dimension. In that case the caller
     * gets 0 instead of an exception.
     */
    private static int systemDimension(String name) {
        Resources resources = Resources.getSystem();
        int id = resources.getIdentifier(name, "dimen", "android");
        return id > 0 ? resources.getDimensionPixelSize(id) : 0;
    }

    /**
     * Sets the view's layout width and height.
     */
    public static void setSize(View view, int width, int height) {
        if (view == null) {
            return;
        }
        // The view must already have layout params, as it does once it is in a parent. They are
        // changed in place and set back so that a new layout is requested.
        ViewGroup.LayoutParams params = view.getLayoutParams();
        params.width = width;
        params.height = height;
        view.setLayoutParams(params);
    }

    /**
     * Shows (VISIBLE) or hides (INVISIBLE) the view at once.
     */
    public static void setVisible(View view, boolean show) {
        // INVISIBLE keeps the view's space in the layout, so hiding does not shift its neighbours.
        setVisible(view, show, View.INVISIBLE, false);
    }

    /**
     * Fades the view to VISIBLE or INVISIBLE.
     */
    public static void fadeVisible(View view, boolean show, Context context) {
        setVisible(view, show, View.INVISIBLE, true);
    }

    /**
     * Shows the view (VISIBLE) or hides it with the given visibility, fading when animate.
     */
    public static void setVisible(final View view, boolean show, final int hiddenVisibility, boolean animate) {
        if (view == null) {
            return;
        }
        // A cancelled animation does not run its end action. Cancelling first therefore keeps an
        // earlier fade-out from hiding a view that this call shows.
        view.animate().cancel();
        // INVISIBLE and GONE both count as hidden here.
        boolean visible = view.getVisibility() == View.VISIBLE;
        // No fade is run when the visibility would not change. Alpha goes back to 1 so that a
        // cancelled fade cannot leave the view half transparent.
        if (!animate || show == visible) {
            view.setAlpha(1f);
            view.setVisibility(show ? View.VISIBLE : hiddenVisibility);
        } else if (show) {
            // The view starts at alpha 0 before it becomes VISIBLE, so it does not flash at full
            // opacity.
            view.setAlpha(0f);
            view.setVisibility(View.VISIBLE);
            view.animate().alpha(1f).setDuration(FADE_DURATION_MS);
        } else {
            // The view stays VISIBLE while it fades and takes hiddenVisibility only at the end.
            // Alpha is reset so that a later plain show is opaque.
            view.animate().alpha(0f).setDuration(FADE_DURATION_MS).withEndAction(new Runnable() {
                @Override
                public void run() {
                    view.setVisibility(hiddenVisibility);
                    view.setAlpha(1f);
                }
            });
        }
    }

    /**
     * Sets the text of the text view with that id under root: VISIBLE when show, else GONE.
     */
    public static void setText(View root, int id, String text, boolean show) {
        // The view under that id must be a TextView, or the cast throws.
        TextView textView = root == null ? null : (TextView) root.findViewById(id);
        if (textView != null) {
            textView.setText(text);
            textView.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Clears the image view's image and tag.
     */
    public static void clearImage(ImageView view) {
        if (view != null) {
            view.setImageDrawable(null);
            view.setTag(null);
        }
    }

    /**
     * @return true when the view is visible.
     */
    public static boolean isVisible(View view) {
        return view != null && view.getVisibility() == View.VISIBLE;
    }
}
