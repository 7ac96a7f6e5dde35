package com.zenvero.advista.mob.view;

/**
 * Callbacks from ad views to their host. Only onVideoPlayEnd has a default, a no-op, so it can be
 * left out.
 */
public interface ViewListener {
    void onAdClick();
    default void onVideoPlayEnd(){}
    void onTouchDown(int x,int y);
    void onTouchUp(int x,int y);
    void onShakeClick();
    void onSizeTooSmall();
    void onRewardEarned();
}
