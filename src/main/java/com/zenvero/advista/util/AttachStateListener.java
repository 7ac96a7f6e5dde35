/*
 * Stops and resets a view's tracked animations when it is detached from its window; attaching does
 * nothing.
 */
package com.zenvero.advista.util;

import android.view.View;

class AttachStateListener implements View.OnAttachStateChangeListener {

    @Override
    public void onViewAttachedToWindow(View v) {
        // do nothing
    }

    @Override
    public void onViewDetachedFromWindow(View v) {
        AnimatorUtil.cancelAnimations(v);
    }
}
