/*
 * Loads a splash ad through AdvistaSdk and shows it in a ViewGroup supplied by the framework. load
 * checks the activity and the slot id, and loadSplashAd sends a request carrying only the slot id
 * on the UI thread. The listener stores the TemplateAd and forwards SDK events to the framework
 * callbacks. isReady, show and destroy all depend on that stored ad.
 */
package com.zenvero.uniad;

import android.app.Activity;
import android.text.TextUtils;
import android.view.ViewGroup;

import com.zenvero.advista.mob.ad.TemplateAd;
import com.zenvero.advista.mob.ad.listener.AdListener;
import com.zenvero.advista.sdk.AdLoadParams;
import com.zenvero.advista.sdk.AdvistaSdk;

import io.dcloud.api.custom.base.UniAdSlot;
import io.dcloud.api.custom.type.splash.UniAdCustomSplashLoader;

public class AdvistaCustomSplashLoader extends UniAdCustomSplashLoader {
    private static final String TAG = "AdvistaCustomSplashLoader";
    private TemplateAd splashAd;
    private boolean isReady;

    /**
     * Shows the ad in the given container rather than in an activity. A null container or a
     * missing ad turns this into a no-op.
     */
    @Override
    public void show(ViewGroup viewGroup) {
        try {
            if (splashAd != null && viewGroup != null) {
                splashAd.getAdControllerProxy().showAd(viewGroup);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only the slot id is passed on, so the slot's width, height and user id never reach the SDK.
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
            loadSplashAd(activity, uniAdSlot.getSlotId());
        }catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reflects the most recent onAdLoaded delivery, because a null ad there clears the stored one.
     */
    @Override
    public boolean isReady() {
        return splashAd != null;
    }

    @Override
    public void destroy() {
        try {
            if (splashAd != null) {
                splashAd.getAdControllerProxy().destroyAd();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    private void loadSplashAd(Activity activity, String slotId) {
        try {
            // runOnUiThread runs the block directly on the UI thread or posts it there, so load
            // works from any thread.
            activity.runOnUiThread(() -> {
                AdLoadParams adLoadParams = new AdLoadParams.Builder()
                        .setSposId(slotId)
                        .build();
                AdvistaSdk.getInstance().loadSplashAd(activity, adLoadParams, new AdListener() {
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
                            // The ad is assigned before the null check. A null delivery therefore
                            // replaces any earlier ad and leaves isReady() false, with neither a
                            // success nor a failure callback.
                            splashAd = templateAd;
                            if (splashAd != null) {
                                isReady = true;
                                // When getBidType() returns 1, the eCPM is set as the bid price
                                // before onLoadSuccess, so the price is present when success is
                                // handled.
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
                        // The qualifier stops the listener's own onAdClicked from calling itself;
                        // onAdClosed below is qualified for the same reason.
                        AdvistaCustomSplashLoader.this.onAdClicked();
                    }

                    @Override
                    public void onAdSkipped() {
                        onAdSkip();
                    }

                    @Override
                    public void onAdClosed() {
                        AdvistaCustomSplashLoader.this.onAdClosed();
                    }
                });
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
