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

    public FeedsAd(final Context context, final String requestId, final AdLoadParams params, final AdListener adListener) {
        super(context, requestId, BidRequestEntity.SpaceScene.feeds, params, adListener);
    }

    /**
     * MATCH_PARENT, WRAP_CONTENT and a missing activity all pass. Only an explicit width is
     * checked.
     */
    @Override
    public final boolean isContainerSizeValid() {
        if (width != LayoutParams.MATCH_PARENT && width != LayoutParams.WRAP_CONTENT) {
            Context context = activityRef != null ? activityRef.get() : null;
            if (context != null) {
                DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
                // The width in dp is compared with the screen width in dp scaled by
                // Constant.minWidthRatio. For example, 1080 px at density 3.0 gives 360 dp,
                // truncated to int before scaling.
                if (width < (int) (displayMetrics.widthPixels / displayMetrics.density) * Constant.minWidthRatio) {
                    ALog.log("ADVISTA", "feedsAd: containerWidth=" + width + " too small");
                    return false;
                }
            }
        }
        return true;
    }

    @Override
    public final void createAdView(final TemplateAd templateAd) {
        try {
            ALog.log("ADVISTA","feedsAdView renderView "+key);
            if(width != LayoutParams.MATCH_PARENT && width!= LayoutParams.WRAP_CONTENT) {
                DisplayMetrics displayMetrics = currentActivity.getResources().getDisplayMetrics();
                // Same minimum as isContainerSizeValid, but measured through currentActivity
                // instead of activityRef. A container that is too narrow reports an error and
                // builds no view.
                if(width < (int) (displayMetrics.widthPixels / displayMetrics.density) * Constant.minWidthRatio){
                    templateAd.onSizeTooSmall();
                    return;
                }
            }
            this.adView = new FeedsAdView(this.currentActivity, this.loadParams, this.dataProxy, this.dataModel, this.width, this.height, templateAd);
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
     * Polls every 500 ms until the view is visible, then waits delayMs. It reports only if the
     * view is still visible at that point; otherwise polling resumes. Polling ends after a report
     * or once destroyed is set.
     */
    public final void checkExposure() {
        try {
            if(!destroyed) {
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
                    }, delayMs);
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
