/*
 * Starts looping shake, wiggle and spin animations on views, plus a two-stage scale pulse, and
 * keeps at most one tracked animator per view. Two weak-keyed maps record each view's animator and
 * its detach listener: trackAnimator fills them, and cancelAnimations empties them and restores
 * the view's transform. Entries are cleared on three paths: cancelAnimations itself,
 * AnimationCleanupListener when an animator ends or is cancelled, and AttachStateListener when a
 * view leaves its window. The looping animations therefore stop only through cancellation.
 */
package com.zenvero.advista.util;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;

import java.lang.ref.WeakReference;
import java.util.WeakHashMap;

public class AnimatorUtil {
    //<editor-fold defaultstate="collapsed" desc="variables">
    public static final WeakHashMap<View, Animator> animators = new WeakHashMap<>();
    /**
     * Weak keys let an otherwise unreferenced view be garbage-collected even while it still has
     * entries in these maps.
     */
    public static final WeakHashMap<View, View.OnAttachStateChangeListener> attachListeners = new WeakHashMap<>();
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="methods">
    public static void cancelAnimations(View view) {
        if (view == null) {
            return;
        }
        // The entry is removed before cancelling, because cancelling fires
        // AnimationCleanupListener, which then removes the same key again without effect.
        Animator animator = animators.remove(view);
        if (animator != null) {
            try {
                animator.cancel();
            } catch (Throwable ignored) {

            }
        }

        // Each step is guarded separately, so a failure in one still lets the rest run.
        try {
            view.animate().cancel();
        } catch (Throwable ignored) {
        }

        try {
            view.clearAnimation();
        } catch (Throwable ignored) {
        }

        // Restores the identity transform; pivot, alpha and other properties stay as they were.
        try {
            view.setTranslationX(0);
            view.setTranslationY(0);
            view.setRotation(0);
            view.setScaleX(1);
            view.setScaleY(1);
        } catch (Throwable ignored) {

        }

        // Unregistering here means a later detach won't call back into this method for a view that
        // is already cleared.
        View.OnAttachStateChangeListener attachListener = attachListeners.remove(view);
        if (attachListener != null) {
            try {
                view.removeOnAttachStateChangeListener(attachListener);
            } catch (Throwable ignored) {

            }
        }
    }

    public static void trackAnimator(View view, Animator animator) {
        if (view == null) {
            return;
        }

        // Cancelling first keeps at most one tracked animator per view. It must come before put,
        // because the old animator's cleanup listener removes the view's key while it is being
        // cancelled.
        cancelAnimations(view);

        animators.put(view, animator);
        View.OnAttachStateChangeListener listener = attachListeners.get(view);
        // cancelAnimations has just removed any earlier listener, so a fresh one is created and
        // registered each time.
        if (listener == null) {
            listener = new AttachStateListener();
            attachListeners.put(view, listener);
            view.addOnAttachStateChangeListener(listener);
        }

        animator.addListener(new AnimationCleanupListener(view));
    }

    /**
     * Loops a combined sideways, vertical and rotating shake about a point three-quarters of the
     * way across the view.
     */
    public static void shake(View view) {
        if (view == null) {
            return;
        }
        final WeakReference<View> viewRef = new WeakReference<>(view);

        // Posted to the view's thread and run later; the lambda keeps only a weak reference and
        // gives up if the view was collected or is no longer attached.
        view.post(() -> {
            View mView = viewRef.get();
            if (mView == null) {
                return;
            }
            if (!mView.isAttachedToWindow()) {
                return;
            }
            // Example: a 200 by 80 view pivots at (150, 40) and moves up to 10 px sideways and 8
            // px vertically. Because of integer division, a view under 20 px wide would get 0,
            // hence the floor of 1.
            mView.setPivotX(mView.getWidth() / 4f * 3);
            mView.setPivotY(mView.getHeight() / 2f);
            int translateX = Math.max(1, mView.getWidth() / 20);
            int translateY = Math.max(1, mView.getHeight() / 10);
            ObjectAnimator animatorTrans = ObjectAnimator.ofFloat(mView, "translationX", 0, translateX, -translateX, 0);
            ObjectAnimator animatorTransY = ObjectAnimator.ofFloat(mView, "translationY", 0, -translateY, translateY, 0);
            ObjectAnimator animatorRota = ObjectAnimator.ofFloat(mView, "rotation", 0, 20, -20, 0);
            animatorTrans.setRepeatCount(ValueAnimator.INFINITE);
            animatorTrans.setRepeatMode(ValueAnimator.RESTART);
            animatorTransY.setRepeatCount(ValueAnimator.INFINITE);
            animatorTransY.setRepeatMode(ValueAnimator.RESTART);
            animatorRota.setRepeatCount(ValueAnimator.INFINITE);
            animatorRota.setRepeatMode(ValueAnimator.RESTART);
            AnimatorSet mAnimatorSet = new AnimatorSet();
            // AnimatorSet.setDuration applies to every child, so the three infinite children cycle
            // together every 1000 ms and the set never ends on its own.
            mAnimatorSet.setDuration(1000);
            mAnimatorSet.setInterpolator(new LinearInterpolator());
            mAnimatorSet.playTogether(animatorTrans, animatorTransY, animatorRota);

            trackAnimator(mView, mAnimatorSet);
            mAnimatorSet.start();
        });
    }

    /**
     * Loops a rotation of plus and minus 10 degrees about the centre, 400 ms per cycle.
     */
    public static void wiggle(View view) {
        if (view == null) {
            return;
        }
        final WeakReference<View> viewRef = new WeakReference<>(view);
        view.post(() -> {
            View mView = viewRef.get();
            if (mView == null) {
                return;
            }
            if (!mView.isAttachedToWindow()) {
                return;
            }
            mView.setPivotX(mView.getWidth() / 2f);
            mView.setPivotY(mView.getHeight() / 2f);
            ObjectAnimator animatorRotation = ObjectAnimator.ofFloat(mView, "rotation", 0, -10, 10, 0);
            animatorRotation.setDuration(400);
            animatorRotation.setInterpolator(new LinearInterpolator());
            animatorRotation.setRepeatCount(ValueAnimator.INFINITE);
            animatorRotation.setRepeatMode(ValueAnimator.RESTART);

            trackAnimator(mView, animatorRotation);
            animatorRotation.start();
        });
    }

    public static void spin(View view) {
        if (view == null) {
            return;
        }
        final WeakReference<View> viewRef = new WeakReference<>(view);
        view.post(() -> {
            View mView = viewRef.get();
            if (mView == null) {
                return;
            }
            if (!mView.isAttachedToWindow()) {
                return;
            }
            // One full turn every 500 ms, repeated until cancelled.
            ObjectAnimator animatorRotation = ObjectAnimator.ofFloat(mView, "rotation", 0, 360);
            animatorRotation.setDuration(500);
            animatorRotation.setInterpolator(new LinearInterpolator());
            animatorRotation.setRepeatCount(ValueAnimator.INFINITE);
            animatorRotation.setRepeatMode(ValueAnimator.RESTART);

            trackAnimator(mView, animatorRotation);
            animatorRotation.start();
        });
    }

    /**
     * Scales view1 up from zero over 500 ms and hands set2 (view2, 1000 ms) to a
     * ChainedAnimatorListener instead of starting it here. Unlike the other methods, it runs at
     * once, with no post and no attachment check.
     */
    public static void pulse(ImageView view1, ImageView view2) {
        if (view1 == null || view2 == null) {
            return;
        }

        ObjectAnimator animatorX1 = ObjectAnimator.ofFloat(view1, "scaleX", 0, 1.0f);
        ObjectAnimator animatorY1 = ObjectAnimator.ofFloat(view1, "scaleY", 0, 1.0f);
        ObjectAnimator animatorX2 = ObjectAnimator.ofFloat(view2, "scaleX", 0, 1.0f);
        ObjectAnimator animatorY2 = ObjectAnimator.ofFloat(view2, "scaleY", 0, 1.0f);

        final AnimatorSet set2 = new AnimatorSet();
        set2.setDuration(1000);
        set2.setInterpolator(new LinearInterpolator());
        set2.playTogether(animatorX2, animatorY2);
        final AnimatorSet set1 = new AnimatorSet();
        set1.setDuration(500);
        set1.setInterpolator(new LinearInterpolator());
        set1.addListener(new ChainedAnimatorListener(set2));
        set1.playTogether(animatorX1, animatorY1);
        // Each set is tracked against its own view, so detaching either view cancels only that
        // view's set.
        trackAnimator(view1, set1);
        trackAnimator(view2, set2);
        set1.start();
    }
    //</editor-fold>
}
