/*
 * Picks the vertical reward-video layout and paints a blurred copy of the ad's cached artwork
 * behind it. The base class supplies adDataProxy, adDataCache and backgroundView; updateBackground
 * runs the base logic first, then replaces the background with a stack-blurred bitmap, preferring
 * the video cover when the ad has video and falling back to the still image.
 */
package com.zenvero.advista.mob.view;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;

import com.zenvero.advista.R;
import com.zenvero.advista.log.LogUtils;
import com.zenvero.advista.mob.ad.AdDataModel;
import com.zenvero.advista.mob.ad.AdDataProxy;
import com.zenvero.advista.mob.ad.TemplateAd;
import com.zenvero.advista.sdk.AdLoadParams;
import com.zenvero.advista.util.ImageUtils;

public class RewardVideoVerticalAdView extends BaseRewardVideoAdView {

    private static final String TAG = "RewardVideoVerticalAdView";

    public RewardVideoVerticalAdView(Context context, AdLoadParams adParams, AdDataProxy adDataProxy, AdDataModel adDataModel, TemplateAd templateAd) {
        super(context, adParams, adDataProxy, adDataModel, templateAd);
    }

    @Override
    public int getLayoutId() {
        return R.layout.advista_reward_video_vertical_layout;
    }

    @Override
    public final void updateBackground() {
        try {
            super.updateBackground();
            // When any of these is null, whatever background the base call set is left in place.
            if (adDataProxy == null || backgroundView == null || adDataCache == null) {
                return;
            }
            // Video ads use the blurred video cover, other ads the blurred image
            if (adDataProxy.hasVideo() && adDataCache.getVideoBitmap() != null) {
                backgroundView.setBackground(new BitmapDrawable(getContext().getResources(), ImageUtils.stackBlur(adDataCache.getVideoBitmap())));
            } else if (adDataCache.getImageBitmap() != null) {
                backgroundView.setBackground(new BitmapDrawable(getContext().getResources(), ImageUtils.stackBlur(adDataCache.getImageBitmap())));
            }
        } catch (Exception e) {
            // Exceptions from blurring or building the drawable are logged here rather than thrown
            // to the caller.
            LogUtils.error(TAG, e);
        }
    }
}
