/*
 * Interstitial template ad that builds a PopupAdView and, on click, reads a slot field of the bid
 * response to either close the ad or set countDownContinue, which then decides how pausing and
 * resuming are handled.
 */
package com.zenvero.advista.mob.ad;

import android.content.Context;

import com.zenvero.advista.entity.AdsTemplate;
import com.zenvero.advista.entity.BidRequestEntity;
import com.zenvero.advista.entity.BidResponseEntity;
import com.zenvero.advista.log.ALog;
import com.zenvero.advista.mob.ad.listener.AdListener;
import com.zenvero.advista.mob.view.PopupAdView;
import com.zenvero.advista.sdk.AdLoadParams;

public class PopupAd extends TemplateAd {

    public PopupAd(Context context, String requestId, AdLoadParams params, AdListener adListener) {
        super(context, requestId, BidRequestEntity.SpaceScene.interstitial, params, adListener);
    }

    @Override
    public final void createAdView(TemplateAd templateAd) {
        super.adView = new PopupAdView(super.currentActivity, super.loadParams, super.dataProxy, super.dataModel, templateAd);
        ALog.log("ADVISTA", "PopupAd renderView");

    }

    @Override
    public final void onAdClick() {
        super.onAdClick();
        // Stays 0 when there is no bid response or slot data; otherwise slotData.sortOrder is used
        // as the click behaviour.
        int behavior = 0;

        BidResponseEntity bidResponse = super.dataProxy.bidResponse;
        if (bidResponse != null) {
            BidResponseEntity.SlotDataBean slotData = AdDataUtil.getSlotData(bidResponse);
            behavior = slotData != null ? slotData.sortOrder : behavior;
        }

        // A value matching none of the three behaviours leaves countDownContinue unchanged.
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
        // While the countdown should keep running, only the view is paused and the base pause is
        // skipped; resume mirrors this.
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
