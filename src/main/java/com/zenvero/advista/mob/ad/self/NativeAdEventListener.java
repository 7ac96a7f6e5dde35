/*
 * Callbacks for a native ad's exposure, exposure failure with a code and message, and click.
 */
package com.zenvero.advista.mob.ad.self;

public interface NativeAdEventListener {
    /**
     * 广告曝光回调
     */
    void onAdExposure();

    /**
     * 广告曝光失败回调
     */
    void onAdExposureFailed(int code, String msg);

    /**
     * 广告点击回调
     */
    void onAdClicked();
}
