/*
 * Loads a native feed ad sized to the slot through AdvistaSdk and hands it to the framework as a
 * single AdvistaCustomNativeAd. load checks the preconditions, and loadNativeAd sends the request
 * on the UI thread. The listener creates the wrapper when the ad loads, then routes render,
 * exposure, click, error and close events to that wrapper rather than to the loader.
 */
package com.zenvero.uniad;

import android.app.Activity;
import android.text.TextUtils;

import com.zenvero.advista.mob.ad.TemplateAd;
import com.zenvero.advista.mob.ad.listener.AdListener;
import com.zenvero.advista.sdk.AdLoadParams;
import com.zenvero.advista.sdk.AdvistaSdk;

import io.dcloud.api.custom.base.UniAdSlot;
import io.dcloud.api.custom.type.feed.UniAdCustomNativeAdLoader;

import java.util.Collections;

public class AdvistaCustomNativeLoader extends UniAdCustomNativeAdLoader {
    private TemplateAd nativeExpressAd;
    /**
     * Created in onAdLoaded. Any listener event that arrives before then finds this null and is
     * dropped.
     */
    private AdvistaCustomNativeAd customNativeAd;
    private boolean isReady = false;

    @Override
    public void load(Activity activity, UniAdSlot uniAdSlot) {
        try {
            if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
                onLoadFail(0, "activity is null");
                return;
            }
            // A failed check reports code 0 and returns without calling the SDK.
            if (TextUtils.isEmpty(uniAdSlot.getSlotId())) {
                onLoadFail(0, "Advista appId or unitId is empty.");
                return;
            }
            loadNativeAd(activity, uniAdSlot);
        }catch (Exception e) {
            e.printStackTrace();
        }
    }



    /**
     * The slot's width and height pass through Utils.px2dp before they are set. runOnUiThread
     * makes the request run on the UI thread, whichever thread called load.
     */
    private void loadNativeAd(Activity activity, UniAdSlot uniAdSlot) {
        try {
            activity.runOnUiThread(() -> {
                AdLoadParams adLoadParams = new AdLoadParams.Builder()
                        .setSposId(uniAdSlot.getSlotId())
                        .setWidth(Utils.px2dp(activity, uniAdSlot.getWidth()))
                        .setHeight(Utils.px2dp(activity, uniAdSlot.getHeight()))
                        .build();
                AdvistaSdk.getInstance().loadNativeAd(activity, adLoadParams, new AdListener() {
                    @Override
                    public void onLoadError(int code, String message) {
                        onLoadFail(code, message);
                    }

                    @Override
                    public void onShowError(int code, String message) {
                        if(customNativeAd != null) {
                            customNativeAd.onShowError(code, message);
                        }
                    }

                    @Override
                    public void onAdLoaded(TemplateAd templateAd) {
                        if (templateAd != null) {
                            nativeExpressAd = templateAd;
                            customNativeAd = new AdvistaCustomNativeAd(nativeExpressAd);
                            // When getBidType() returns 1, the eCPM is set as the bid price before
                            // onLoadSuccess, so it is present when the framework handles the
                            // success.
                            if (getBidType() == 1) {
                                setBidPrice(templateAd.getAdControllerProxy().getECPM());
                            }
                            // The framework always receives a one-element list, because onAdLoaded
                            // delivers one TemplateAd.
                            onLoadSuccess(Collections.singletonList(customNativeAd));
                        }
                    }

                    @Override
                    public void onResourceReady() {
                        // This is the second path to render success, besides the wrapper's
                        // render() check of the proxy.
                        isReady = true;
                        if (customNativeAd != null) {
                            customNativeAd.onRenderSuccess();
                        }
                    }


                    @Override
                    public void onAdExposure() {
                        if(customNativeAd != null) {
                            customNativeAd.onAdShow();
                        }
                    }

                    // Exposure failures are reported through the same onShowError callback as show
                    // errors.
                    @Override
                    public void onAdExposureFailed(int code, String message) {
                        if(customNativeAd != null) {
                            customNativeAd.onShowError(code, message);
                        }
                    }

                    @Override
                    public void onAdClicked() {
                        if(customNativeAd != null) {
                            customNativeAd.onAdClicked();
                        }
                    }

                    // Skip and close are both reported as onAdClosed with the same empty argument,
                    // so the framework cannot tell them apart.
                    @Override
                    public void onAdSkipped() {
                        if(customNativeAd != null) {
                            customNativeAd.onAdClosed("");
                        }
                    }

                    @Override
                    public void onAdClosed() {
                        if(customNativeAd != null) {
                            customNativeAd.onAdClosed("");
                        }
                    }
                });
            });
        }catch (Exception e) {
            e.printStackTrace();
        }
    }
}
