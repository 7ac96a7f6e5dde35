/*
 * Loads and shows a rewarded video through AdvistaSdk for the host framework. load checks the
 * activity and the slot id. loadRewardAd then sends the request on the UI thread with the slot id,
 * the user id and the slot's extra data. Its RewardAdListener stores the delivered TemplateAd and
 * maps SDK events, including reward verification and video end, onto the framework callbacks. show
 * and destroy act on the stored ad through its controller proxy.
 */
package com.zenvero.uniad;

import android.app.Activity;
import android.text.TextUtils;

import com.zenvero.advista.mob.ad.TemplateAd;
import com.zenvero.advista.mob.ad.listener.RewardAdListener;
import com.zenvero.advista.mob.ad.listener.RewardInfo;
import com.zenvero.advista.sdk.AdLoadParams;
import com.zenvero.advista.sdk.AdvistaSdk;

import io.dcloud.api.custom.base.UniAdSlot;
import io.dcloud.api.custom.type.reward.UniAdCustomRewardLoader;

public class AdvistaCustomRewardLoader extends UniAdCustomRewardLoader {

    private TemplateAd rewardAd;

    private boolean isReady = false;
    /**
     * Does nothing, and sends no callback, when the activity is dead or no ad has been loaded.
     */
    @Override
    public void show(Activity activity) {
        try {
            if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
                return;
            }
            if (rewardAd != null) {
                rewardAd.getAdControllerProxy().showAd(activity);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A failed check reports code 0 and returns before the SDK is called.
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
            loadRewardAd(activity, uniAdSlot);
        }catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * True once onAdLoaded has delivered a non-null ad, whether or not onResourceReady has fired.
     */
    @Override
    public boolean isReady() {
        return rewardAd != null;
    }

    /**
     * Releases the stored ad through its proxy. Before a successful load, this does nothing.
     */
    @Override
    public void destroy() {
        try {
            if (rewardAd != null) {
                rewardAd.getAdControllerProxy().destroyAd();
            }
        }catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * runOnUiThread runs the block directly on the UI thread or posts it there, so load can be
     * called from any thread. Unlike the interstitial request, this one also passes the slot's
     * extra data to the SDK.
     */
    private void loadRewardAd(Activity activity, UniAdSlot uniAdSlot) {
        try {
            activity.runOnUiThread(() -> {
                AdLoadParams adLoadParams = new AdLoadParams.Builder()
                        .setSposId(uniAdSlot.getSlotId())
                        .setUserId(uniAdSlot.getUserId())
                        .setExtraInfo(uniAdSlot.getExtra())
                        .build();
                AdvistaSdk.getInstance().loadRewardVideoAd(activity, adLoadParams, new RewardAdListener() {
                    @Override
                    public void onRewardVerify(RewardInfo rewardInfo) {
                        onReward();
                    }

                    @Override
                    public void onVideoPlayEnd() {
                        onAdPlayEnd();
                    }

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
                            if (templateAd!=null) {
                                rewardAd = templateAd;
                                // When getBidType() returns 1, the eCPM is set as the bid price
                                // before onLoadSuccess, so the price is in place when the
                                // framework handles the load.
                                if (getBidType() == 1) {
                                    setBidPrice(templateAd.getAdControllerProxy().getECPM());
                                }
                                onLoadSuccess();
                            }
                        } catch (Exception e) {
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
                        // The outer-class qualifier avoids calling the listener's own onAdClicked
                        // recursively; onAdClosed below needs it for the same reason.
                        AdvistaCustomRewardLoader.this.onAdClicked();
                    }

                    @Override
                    public void onAdSkipped() {
                        onAdSkip();
                    }

                    @Override
                    public void onAdClosed() {
                        AdvistaCustomRewardLoader.this.onAdClosed();
                    }
                });
            });
        }catch (Exception e) {
            e.printStackTrace();
        }
    }
}
