/*
 * Splash template ad that records a load timeout at construction, builds a SplashAdView and, on
 * click, reads a slot field of the bid response to close the ad or set countDownContinue, which
 * decides whether pausing and resuming touch only the view or go through the base class.
 */
package com.zenvero.advista.mob.ad;

import android.content.Context;

import com.zenvero.advista.entity.AdsTemplate;
import com.zenvero.advista.entity.BidRequestEntity;
import com.zenvero.advista.entity.BidResponseEntity;
import com.zenvero.advista.log.ALog;
import com.zenvero.advista.mob.ad.listener.AdListener;
import com.zenvero.advista.mob.view.SplashAdView;
import com.zenvero.advista.sdk.AdLoadParams;
import com.zenvero.advista.util.DeviceUtils;

public class SplashAd extends TemplateAd {
    public SplashAd(Context context, String requestId, AdLoadParams params, AdListener adListener) {
        super(context, requestId, BidRequestEntity.SpaceScene.splash, params, adListener);

        // Stored as a string, e.g. loadTimeOut 3000 gives "3000", while 0 or a negative value
        // stores "5000".
        if (params.loadTimeOut > 0) {
           DeviceUtils.putString("splashLoadTimeout", params.loadTimeOut + "");
        } else {
           DeviceUtils.putString("splashLoadTimeout", "5000");
        }
    }

    @Override
    public final void createAdView(TemplateAd templateAd) {
        ALog.log("ADVISTA", "splashAd renderView");
        super.adView = new SplashAdView(super.currentActivity, super.loadParams, super.dataProxy, super.dataModel, templateAd);

    }

    @Override
    public final void onAdClick() {
        super.onAdClick();

        // Falls back to the PAUSE_COUNT_DOWN value when slot data is missing but to 0 when there
        // is no bid response; otherwise slotData.position supplies the behaviour.
        int behavior = AdsTemplate.SplashBehavior.PAUSE_COUNT_DOWN.getValue();
        BidResponseEntity bidResponse = super.dataProxy.bidResponse;
        if (bidResponse == null) {
            behavior = 0;
        } else {
            BidResponseEntity.SlotDataBean slotData = AdDataUtil.getSlotData(bidResponse);
            behavior = slotData != null ? slotData.position : behavior;
        }

        // Unmatched values leave countDownContinue as it was.
        if (behavior == AdsTemplate.SplashBehavior.CLOSE_NONE.getValue()) {
            closeAd();
        } else if (behavior == AdsTemplate.SplashBehavior.PAUSE_COUNT_DOWN.getValue()) {
            super.countDownContinue = false;
        } else if (behavior == AdsTemplate.SplashBehavior.COUNT_DOWN_CONTINUE.getValue()) {
            super.countDownContinue = true;
        }
    }

    @Override
    public final void pauseAdView() {
        // While the countdown continues, only the view is paused and the base pause is skipped;
        // resume mirrors this.
        if (super.countDownContinue) {
            if (super.adView != null) {
                super.adView.pauseView();
            }
        } else {
            super.pauseAdView();
        }

    }

    @Override
    public final void resumeAdView() {
        if (super.countDownContinue) {
            if (super.adView != null) {
                super.adView.resumeView();
            }
        } else {
            super.resumeAdView();
        }

    }
}
