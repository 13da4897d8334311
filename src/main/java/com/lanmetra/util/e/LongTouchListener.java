/*
 * Tells a tap from a long press by timing each touch. A down event calls onTouchDown and posts a
 * long-press runnable on a main-looper handler after the system long-press timeout. An up or
 * cancel removes that runnable, and then onTouchUp runs. The flag longTouchDone is set only by the
 * runnable, and it decides whether an up also calls onClick, so one touch never gets both.
 */
package com.lanmetra.util.e;

import android.content.Context;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * A touch listener that tells a press (onClick) from a long press (onLongTouchAction). Every
 * touch starts with onTouchDown and ends with onTouchUp.
 */
public abstract class LongTouchListener implements View.OnTouchListener {

    private final Handler handler;
    private Runnable longTouch;
    private boolean longTouchDone;

    public LongTouchListener(Context context) {
        handler = new Handler(context.getMainLooper());
    }

    public abstract void onClick(View v);

    public abstract void onLongTouchAction(View v);

    public abstract void onTouchDown(View v);

    public abstract void onTouchUp(View v);

    @Override
    public boolean onTouch(final View v, MotionEvent event) {
        switch (event.getActionMasked()) {
            // The flag is reset and a new runnable is made for each touch, so a long press from an
            // earlier touch can't stop this touch's click.
            case MotionEvent.ACTION_DOWN:
                longTouchDone = false;
                onTouchDown(v);
                longTouch = new Runnable() {
                    @Override
                    public void run() {
                        longTouchDone = true;
                        onLongTouchAction(v);
                    }
                };
                handler.postDelayed(longTouch, ViewConfiguration.getLongPressTimeout());
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                handler.removeCallbacks(longTouch);
                // A cancel never clicks. An up clicks only if the delayed runnable has not yet
                // run.
                if (event.getActionMasked() == MotionEvent.ACTION_UP && !longTouchDone) {
                    onClick(v);
                }
                onTouchUp(v);
                break;
            default:
                break;
        }
        // Returning true marks every event, moves included, as handled, so for an enabled view the
        // framework skips the view's own onTouchEvent click handling.
        return true;
    }
}
