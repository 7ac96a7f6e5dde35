package com.zenvero.advista.util;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;

/**
 * Starts the next set when the animation it listens to ends, unless that one was cancelled.
 */
class ChainedAnimatorListener extends AnimatorListenerAdapter {
    private final AnimatorSet next;
    private boolean cancelled;

    ChainedAnimatorListener(AnimatorSet next) {
        this.next = next;
    }

    @Override
    public void onAnimationCancel(Animator animation) {
        cancelled = true;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        if (!cancelled) {
            next.start();
        }
    }
}
