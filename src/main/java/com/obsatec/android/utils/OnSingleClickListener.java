package com.obsatec.android.utils;

import android.os.SystemClock;
import android.view.View;

/**
 * A click listener that lets one click through and ignores the clicks that follow it within
 * {@link #MIN_CLICK_INTERVAL_MS}, so a double press does not run an action twice.
 */
public abstract class OnSingleClickListener implements View.OnClickListener {

    private static final long MIN_CLICK_INTERVAL_MS = 500;

    /** -1 until the first click. */
    private long lastClickTime = -1;

    @Override
    public final void onClick(View v) {
        long now = SystemClock.elapsedRealtime();
        if (lastClickTime >= 0 && now - lastClickTime < MIN_CLICK_INTERVAL_MS) {
            return;
        }
        lastClickTime = now;
        onSingleClick(v);
    }

    public abstract void onSingleClick(View v);
}
