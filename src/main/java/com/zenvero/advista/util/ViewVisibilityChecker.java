package com.zenvero.advista.util;

import android.graphics.Rect;
import android.view.View;

/**
 * Whether a view can be seen on screen.
 */
public class ViewVisibilityChecker {
    /**
     * Shown, and some part of it is on screen.
     */
    public static boolean isViewVisible(View view) {
        return view != null && view.isShown() && view.getGlobalVisibleRect(new Rect());
    }

    /**
     * Shown, and at least half of its area is on screen (the exposure rule).
     */
    public static boolean isVisible(View view) {
        Rect rect = new Rect();
        if (view == null || !view.isShown() || !view.getGlobalVisibleRect(rect)) {
            return false;
        }
        long area = (long) view.getWidth() * view.getHeight();
        return area > 0 && (long) rect.width() * rect.height() * 2 >= area;
    }
}
