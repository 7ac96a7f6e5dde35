/*
 * Supplies only the landscape layout resource; the constructor passes every argument unchanged to
 * BaseRewardVideoAdView, which does all the work.
 */
package com.zenvero.advista.mob.view;

import android.content.Context;

import com.zenvero.advista.R;
import com.zenvero.advista.mob.ad.AdDataModel;
import com.zenvero.advista.mob.ad.AdDataProxy;
import com.zenvero.advista.mob.ad.TemplateAd;
import com.zenvero.advista.sdk.AdLoadParams;

/**
 * Landscape reward video view: the base class's behaviour on the landscape layout.
 */
public class RewardVideoHorizontalView extends BaseRewardVideoAdView {

    public RewardVideoHorizontalView(Context context, AdLoadParams adParams, AdDataProxy adDataProxy, AdDataModel adDataModel, TemplateAd templateAd) {
        super(context, adParams, adDataProxy, adDataModel, templateAd);
    }

    /**
     * The base class asks for this id, and it is the only thing this class changes.
     */
    @Override
    public int getLayoutId() {
        return R.layout.advista_reward_video_horizontal_layout;
    }
}
