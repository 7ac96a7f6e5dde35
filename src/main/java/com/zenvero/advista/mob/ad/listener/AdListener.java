/*
 * Callbacks for a template ad's lifecycle: load, resource readiness, show and exposure outcomes,
 * click, skip and close, with errors carrying a code and message.
 */
package com.zenvero.advista.mob.ad.listener;

import com.zenvero.advista.mob.ad.TemplateAd;

public interface AdListener {

    void onAdLoaded(TemplateAd ad);

    void onResourceReady();

    void onLoadError(int code, String message);

    void onShowError(int code, String message);

    void onAdExposure();

    void onAdExposureFailed(int code, String message);

    void onAdClicked();

    void onAdSkipped();

    void onAdClosed();
}
