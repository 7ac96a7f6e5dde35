package com.zenvero.advista.mob.ad;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.ViewGroup.LayoutParams;

import com.zenvero.advista.entity.BidRequestEntity;
import com.zenvero.advista.log.ALog;
import com.zenvero.advista.log.LogUtils;
import com.zenvero.advista.mob.ad.listener.AdListener;
import com.zenvero.advista.mob.view.FeedsAdView;
import com.zenvero.advista.sdk.AdLoadParams;
import com.zenvero.advista.ut.Constant;
import com.zenvero.advista.util.ViewVisibilityChecker;

public class FeedsAd extends TemplateAd {

    public FeedsAd(final Context context, final String spaceId, final AdLoadParams params, final AdListener adListener) {
        super(context, spaceId, BidRequestEntity.SpaceScene.feeds, params, adListener);
    }

    /**
     * MATCH_PARENT, WRAP_CONTENT and a missing activity all pass. Only an explicit width is
     * checked.
     */
    @Override
    public final boolean isContainerSizeValid() {
        if (containerWidth != LayoutParams.MATCH_PARENT && containerWidth != LayoutParams.WRAP_CONTENT) {
            Context context = activityRef != null ? activityRef.get() : null;
            if (context != null) {
                DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
                // The width in dp is compared with the screen width in dp scaled by
                // Constant.sampleRate. For example, 1080 px at density 3.0 gives 360 dp, truncated
                // to int before scaling.
                if ((double) containerWidth < (int) (displayMetrics.widthPixels / displayMetrics.density) * Constant.sampleRate) {
                    ALog.log("ADVISTA", "feedsAd: containerWidth=" + containerWidth + " too small");
                    return false;
                }
            }
        }
        return true;
    }

    @Override
    public final void createAdView(final TemplateAd adView) {
        try {
            ALog.log("ADVISTA","feedsAdView renderView "+key);
            if(containerWidth != LayoutParams.MATCH_PARENT && containerWidth!= LayoutParams.WRAP_CONTENT) {
                DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
                // Same minimum as isContainerSizeValid, but measured through context instead of
                // the activity. A container that is too narrow reports an error and builds no
                // view.
                if(containerWidth < (int) (displayMetrics.widthPixels / displayMetrics.density) * Constant.sampleRate){
                    adView.notifyError();
                    return;
                }
            }
            this.adView = new FeedsAdView(this.context, this.spaceId, this.scene,this.params, this.containerWidth, this.containerHeight, adView);
        } catch (Exception e) {
            LogUtils.logError("FeedsAd",e);
        }
    }

    @Override
    public final void scheduleExposure() {
        super.scheduleExposure();
        checkExposure();
    }

    /**
     * Polls every 500 ms until the view is visible, then waits exposureDelay. It reports only if
     * the view is still visible at that point; otherwise polling resumes. Polling ends after a
     * report or once stopped is set.
     */
    public final void checkExposure() {
        try {
            if(!stopped) {
                if (ViewVisibilityChecker.isVisible(adView)) {
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (ViewVisibilityChecker.isVisible(adView)) {
                                ALog.log("ADVISTA","feedsAdView doExposure");
                                reportExposure();
                            } else {
                                handler.postDelayed(() -> {
                                    checkExposure();
                                }, 500);
                            }
                        }
                    }, exposureDelay);
                } else {
                    handler.postDelayed(this::checkExposure, 500);
                }
            }else{
                handler.removeCallbacks(this::checkExposure);
            }
        } catch (Exception e) {
            LogUtils.logError("FeedsAd",e);
        }
    }

}
