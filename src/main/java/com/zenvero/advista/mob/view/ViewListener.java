package com.zenvero.advista.mob.view;

/**
 * Callbacks from ad views to their host. Only onAdReady has a default, a no-op, so it can be left
 * out.
 */
public interface ViewListener {
    void onAdExposed();
    default void onAdReady(){}
    void onVideoSizeChanged(int width,int height);
    void onVideoProgress(int currentTime,int totalDuration);
    void onAdClicked();
    void onAdSkipped();
    void onAdClosed();
}
