/*
 * Drops a view's entry from AnimatorUtil's animator map once its animation ends or is cancelled,
 * so the map stops referring to a finished animator.
 */
package com.zenvero.advista.util;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

class AnimationCleanupListener extends AnimatorListenerAdapter {
    private final View view;

    AnimationCleanupListener(View view) {
        this.view = view;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        AnimatorUtil.animators.remove(view);
    }

    @Override
    public void onAnimationCancel(Animator animation) {
        AnimatorUtil.animators.remove(view);
    }
}
