package com.zenvero.advista.mob.ad;

import android.app.Activity;
import android.view.ViewGroup;

import com.zenvero.advista.entity.BidRequestEntity;
import com.zenvero.advista.entity.ErrorMsg;
import com.zenvero.advista.log.ALog;
import com.zenvero.advista.mob.ad.listener.AdListener;
import com.zenvero.advista.mob.view.BaseAdView;

import java.lang.ref.WeakReference;

/**
 * 广告控制器代理类 负责封装底层广告业务事件，如展示、跳转等事件
 */

public class AdControllerProxy {
    /**
     * Every call delegates to this ad; the proxy keeps no state of its own.
     */
    public final TemplateAd templateAd;
    public AdControllerProxy(TemplateAd templateAd) {
        this.templateAd = templateAd;
    }


    /**
     * Price (eCPM) of the loaded ad.
     */
    public int getECPM(){
        return templateAd.dataProxy.getPrice();
    }

    /**
     * Request ID of the ad.
     * */
    public String getRequestId(){
        return templateAd.requestId;
    }

    /**
     * Whether the ad is ready to be displayed.
     */
    public boolean isReady() {
        return templateAd.readyNotified;
    }

    /**
     * Display the advertisement in the Activity the ad was loaded with.
     */
    public void showAd() {
        // The strongly held Activity is preferred, with the weak reference as fallback. If both
        // give null, or the Activity is finishing or destroyed, the listener gets
        // onShowError(70009) and nothing is shown.
        Activity activity = templateAd.currentActivity;
        if (activity == null && templateAd.activityRef != null) {
            activity = templateAd.activityRef.get();
        }
        if (activity == null) {
            ALog.error("ADVISTA", "showAd(): no valid Activity available. If load was called with non-Activity Context, please use showAd(Activity activity)");
            if (templateAd.listener != null) {
                templateAd.listener.onShowError(70009, ErrorMsg.codeToMessages.get(70009));
            }
            return;
        }

        if (activity.isFinishing() || activity.isDestroyed()) {
            ALog.error("ADVISTA", "showAd(): target Activity is destroyed, please use showAd(Activity activity)");
            if (templateAd.listener != null) {
                templateAd.listener.onShowError(70009, ErrorMsg.codeToMessages.get(70009));
            }
            return;
        }

        templateAd.showAd(activity);
    }

    /**
     * Show the ad with an Activity context.
     */
    public void showAd(Activity activity) {
        // Unlike showAd(), this passes the Activity on without checking for null, finishing or
        // destroyed.
        templateAd.showAd(activity);

    }

    /**
     * Add ad views to the specified container.
     */
    public void showAd(ViewGroup container) {
        this.templateAd.showAdInContainer(container);
    }

    /**
     * Returns the ad View object to developers for customized display.
     */
    public BaseAdView getAdView() {
        // Only the feeds scene treats fetching the view as showing it. Each call prepares the
        // view, marks it shown, drops it from the unshown cache and starts the exposure polling.
        // Other scenes get adView back unchanged and are not marked shown.
        if (this.templateAd.spaceScene == BidRequestEntity.SpaceScene.feeds) {
            templateAd.initAdView();
            templateAd.showing = true;
            AdUnshownLruCache.instance.discardEntry(new AdUnshownLruCache.TemplateAdEntry(templateAd));
            templateAd.scheduleExposure();
            ALog.debug("ADVISTA", "getAdView: feeds adView=" + templateAd.adView);
        }
        return templateAd.adView;
    }

    /**
     * Close the ad.
     **/
    public void closeAd() {
        templateAd.closeAd();
    }

    /**
     * 广告是否已经显示，显示为 true ，未显示为 false
     *
     * @return {@code true : 已经显示  false : 未显示}
     */
    public boolean isShow() {
        return templateAd.showing;
    }

    /**
     * Destroy the advertisement.
     */
    public void destroyAd() {
        templateAd.destroyAd();
    }

    /**
     * Set the ad information event listener.
     */
    public void setAdListener(AdListener adListener) {
        this.templateAd.listener = adListener;
        // The data model holds the listener only weakly; passing null clears both references.
        if (this.templateAd.dataModel != null) {
            this.templateAd.dataModel.listenerRef = adListener == null ? null : new WeakReference<>(adListener);
        }
    }

}
