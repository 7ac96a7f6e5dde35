/*
 * Loads and shows an interstitial ad through AdvistaSdk for the host framework. load checks the
 * activity and the slot, then loadInterstitialAd sends the request on the UI thread. The listener
 * stores the delivered TemplateAd and forwards load, exposure, click, skip and close events to the
 * framework callbacks. show and destroy later drive that stored ad through its controller proxy,
 * so they do nothing until a load has succeeded.
 */
package com.zenvero.uniad;

import android.app.Activity;
import android.text.TextUtils;

import com.zenvero.advista.mob.ad.TemplateAd;
import com.zenvero.advista.mob.ad.listener.AdListener;
import com.zenvero.advista.sdk.AdLoadParams;
import com.zenvero.advista.sdk.AdvistaSdk;

import io.dcloud.api.custom.base.UniAdSlot;
import io.dcloud.api.custom.type.interstitial.UniAdCustomInterstitialLoader;

public class AdvistaCustomInterstitialLoader extends UniAdCustomInterstitialLoader {

    private TemplateAd interstitialAd;
    private boolean isReady = false;

    /**
     * Does nothing, and sends no callback, when the activity is finishing or destroyed or when no
     * ad has been loaded yet.
     */
    @Override
    public void show(Activity activity) {
        try {
            if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
                return;
            }
            if (interstitialAd != null) {
                interstitialAd.getAdControllerProxy().showAd(activity);
            }
        }catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Both failed checks report code 0 and return before any SDK request is made.
     */
    @Override
    public void load(Activity activity, UniAdSlot uniAdSlot) {
        try {
            if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
                onLoadFail(0, "activity is null");
                return;
            }

            if (TextUtils.isEmpty(uniAdSlot.getSlotId())) {
                onLoadFail(0, "Advista appId or unitId is empty.");
                return;
            }
            loadInterstitialAd(activity, uniAdSlot);
        }catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Ready means onAdLoaded has delivered a non-null ad. It does not consider whether
     * onResourceReady has fired.
     */
    @Override
    public boolean isReady() {
        return interstitialAd != null;
    }

    @Override
    public void destroy() {
        try {
            if (interstitialAd != null) {
                interstitialAd.getAdControllerProxy().destroyAd();
            }
        }catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * runOnUiThread runs the block at once on the UI thread or posts it there, so load may be
     * called from any thread. The request carries the slot id and the slot's user id.
     */
    private void loadInterstitialAd(Activity activity, UniAdSlot uniAdSlot) {
        try {
            activity.runOnUiThread(() -> {
                AdLoadParams adLoadParams = new AdLoadParams.Builder()
                        .setSposId(uniAdSlot.getSlotId())
                        .setUserId(uniAdSlot.getUserId())
                        .build();
                AdvistaSdk.getInstance().loadInterstitialAd(activity, adLoadParams, new AdListener() {
                    @Override
                    public void onLoadError(int code, String message) {
                        onLoadFail(code, message);
                    }

                    @Override
                    public void onShowError(int code, String message) {

                    }

                    @Override
                    public void onAdLoaded(TemplateAd templateAd) {
                        try {
                            if (templateAd != null) {
                                interstitialAd = templateAd;
                                // When getBidType() returns 1, the ad's eCPM is set as the bid
                                // price before onLoadSuccess, so the price is in place when the
                                // framework handles the success.
                                if (getBidType() == 1) {
                                    setBidPrice(templateAd.getAdControllerProxy().getECPM());
                                }
                                onLoadSuccess();
                            }
                        }catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onResourceReady() {
                        isReady = true;
                    }

                    @Override
                    public void onAdExposure() {
                        onAdShow();
                    }

                    @Override
                    public void onAdExposureFailed(int code, String message) {

                    }

                    @Override
                    public void onAdClicked() {
                        // The outer-class qualifier is required because the listener's own
                        // onAdClicked would otherwise call itself; onAdClosed below needs it for
                        // the same reason.
                        AdvistaCustomInterstitialLoader.this.onAdClicked();
                    }

                    @Override
                    public void onAdSkipped() {
                        onAdSkip();
                    }

                    @Override
                    public void onAdClosed() {
                        AdvistaCustomInterstitialLoader.this.onAdClosed();
                    }
                });
            });
        }catch (Exception e) {
            e.printStackTrace();
        }
    }
}
