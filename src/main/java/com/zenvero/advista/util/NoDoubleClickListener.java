package com.zenvero.advista.util;

import android.os.SystemClock;
import android.view.View;

/**
 * Click listener that ignores a click coming within 500 ms of the last one it passed on.
 */
public abstract class NoDoubleClickListener implements View.OnClickListener {
    public long lastClickTime;

    public abstract void onDebouncedClick();

    @Override
    public void onClick(View v) {
        long now = SystemClock.elapsedRealtime();
        if (lastClickTime == 0 || now - lastClickTime >= 500) {
            lastClickTime = now;
            onDebouncedClick();
        }
    }
}
