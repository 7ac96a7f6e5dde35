/*
 * Runs one ad from load to teardown. The constructor seeds the log parameters and an AdDataModel.
 * loadAd asks that model for a bid and, when the bid is valid, preloads resources through an
 * AdDataCache and posts onAdLoaded through the AdHandler. showAd puts the subclass-built view in a
 * Dialog over an Activity, while showAdInContainer adds it to a caller's ViewGroup and, except for
 * feeds, wraps the window callback so Back releases are consumed while showing. bindActivity,
 * observeActivity and releaseActivity move lifecycle observation from the previous Activity to the
 * new one, so pause, resume and destroy reach the view. Clicks, touches, shake and exposure come
 * back through the ViewListener methods, and closeAd, skipAd or the Activity's destruction all end
 * in destroyAd, which clears the shared fields.
 */
package com.zenvero.advista.mob.ad;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.Window;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.OnLifecycleEvent;

import com.zenvero.advista.entity.BidRequestEntity;
import com.zenvero.advista.entity.ErrorMsg;
import com.zenvero.advista.log.ALog;
import com.zenvero.advista.log.LogUtils;
import com.zenvero.advista.mob.ad.listener.AdListener;
import com.zenvero.advista.mob.data.AdDataCache;
import com.zenvero.advista.mob.view.BaseAdView;
import com.zenvero.advista.mob.view.ViewListener;
import com.zenvero.advista.sdk.AdLoadParams;
import com.zenvero.advista.ut.Constant;
import com.zenvero.advista.util.AdHandler;
import com.zenvero.advista.util.DeviceUtils;
import com.zenvero.advista.util.Utils;

import java.lang.ref.WeakReference;

/**
 * 抽象基类：统一管理所有广告类型的通用生命周期和状态逻辑
 * 子类只需关注：
 * 1. createAdView()
 * 2. 特有业务逻辑
 */
public abstract class TemplateAd implements ViewListener, LifecycleObserver {

    /**
     * Sent in every log as c_request_id and also the default transId; it is final, so the last log
     * line in destroyAd can still read it.
     */
    public final String requestId;
    public final BidRequestEntity.SpaceScene spaceScene;
    /**
     * Read for size, timeout and mute settings; destroyAd sets it to null, so loadAd must not run
     * after destroy.
     */
    public AdLoadParams loadParams;
    /**
     * Also the initial cache key; it is passed to the data model and logged as spos_id.
     */
    public final String sposId;
    public final int width;
    public final int height;
    public AdListener listener;
    /**
     * Set only when the constructor got an Activity; initAdView and showAdInContainer fall back to
     * it when no Activity is bound yet, and destroyAd clears it.
     */
    public WeakReference<Activity> activityRef;
    /**
     * The bound Activity: dealProxy is built on it, the orientation is saved from and restored on
     * it, and its window callback gets wrapped. initAdView or bindActivity set it; destroyAd
     * clears it.
     */
    public Activity currentActivity = null;
    /**
     * The Activity whose lifecycle is observed; observeActivity returns early when it already
     * equals currentActivity, so the same observer is not added twice.
     */
    public Activity lifecycleActivity;
    /**
     * Holds at most one registration, made only for an Activity that is not a LifecycleOwner;
     * unregisterLifecycleCallbacks drops it whichever Activity is passed.
     */
    public Application.ActivityLifecycleCallbacks lifecycleCallbacks;
    /**
     * The window callback in place before showAdInContainer wrapped it, kept with the wrapper
     * below; restoreWindowCallback needs both and clears both.
     */
    public Window.Callback originalCallback;
    public Window.Callback hookedCallback;

    // ========== 通用状态字段 ==========
    public boolean showing = false;
    /**
     * Once true it stays true: destroyAd returns at once and both show methods refuse with 70005.
     */
    public boolean destroyed = false;
    /**
     * Makes reportExposure report at most once; onSizeTooSmall also sets it so that no exposure is
     * reported at all.
     */
    public boolean exposed = false;
    /**
     * Start of the budget window, stamped only when a bid with code 0 and a valid ad arrives; the
     * show methods refuse once now minus this exceeds budgetWindowMillis.
     */
    public long loadTimeMillis;
    /**
     * Built from currentActivity and dataProxy, so it exists only once an Activity is known and
     * the load has delivered; bindActivity releases and replaces it, destroyAd releases it.
     */
    public AdDealProxy dealProxy;
    /**
     * Delivered by the data model's load callback, for failed or empty bids too; the show methods
     * check its bidResponse before anything else is shown.
     */
    public AdDataProxy dataProxy;
    /**
     * Created after a valid load and handed to the ad view before initView; destroyAd releases it.
     */
    public AdDataCache adDataCache;

    /**
     * Last press and release positions from the view, passed together to dealProxy.handleClick and
     * dataModel.trackClick.
     */
    public int touchDownX, touchDownY, touchUpX, touchUpY;
    /**
     * Exposure delay chosen in scheduleExposure; incentive has no case there, so for it the field
     * keeps its current value, initially 0.
     */
    public int delayMs = 0;

    /**
     * Lets the resource-ready callback act only once per load; destroyAd resets it.
     */
    public boolean readyNotified = false;
    public boolean reserved = false;
    // Cache key (the slot id), expiry/close state read by AdUnshownLruCache, the reward's
    // transaction id, and whether a splash/popup countdown keeps running after a click.
    public String key;
    public boolean expired, closed;
    public String transId;
    public boolean countDownContinue;

    /**
     * 预算窗口（毫秒）
     */
    public long budgetWindowMillis;
    /**
     * Performs the load and the exposure and click tracking; destroyAd strips its listeners and
     * context and sets it to null.
     */
    public AdDataModel dataModel;

    public final AdControllerProxy controllerProxy;
    /**
     * Collects the parameters attached to every report; its toFilteredJson is sent with each event
     * and error.
     */
    public final LogDataProxy logProxy;
    /**
     * Saved by bindActivity just before it locks the orientation, and put back on the bound
     * Activity by the next bindActivity and by destroyAd.
     */
    public int originalOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
    /**
     * Assigned by the subclass inside createAdView; every show path returns quietly if it is still
     * null afterwards.
     */
    public BaseAdView adView;
    /**
     * Only showAd creates it; closeAd and destroyAd dismiss it and drop the reference.
     */
    public Dialog adDialog;
    /**
     * Posts listener callbacks and the delayed exposure check; destroyAd removes all its pending
     * work and sets it to null.
     */
    public AdHandler handler;

    /**
     * context and loadParams are dereferenced right away, so neither may be null; the Activity, if
     * given, is held only weakly.
     */
    public TemplateAd(Context context, String requestId, BidRequestEntity.SpaceScene spaceScene, AdLoadParams loadParams,AdListener listener) {
        this.activityRef = context instanceof Activity ? new WeakReference<>((Activity) context) : null;
        this.requestId = requestId;
        this.spaceScene = spaceScene;
        this.loadParams = loadParams;
        this.sposId = loadParams.sposId;
        this.key = sposId;
        this.transId = requestId;
        this.width = loadParams.width;
        this.height = loadParams.height;
        this.listener = listener;
        // The handler, log proxy and data model get the application context, not the Activity
        // passed in.
        Context appContext = context.getApplicationContext();
        this.handler = new AdHandler(appContext);
        this.controllerProxy = new AdControllerProxy(this);
        this.logProxy = new LogDataProxy(appContext);
        this.logProxy.addParam("appid", DeviceUtils.getValue("appid"));
        this.logProxy.addParam("spos_id", sposId);
        // The scene is logged by ordinal, so reordering the SpaceScene constants changes the
        // logged spos_type.
        this.logProxy.addParam("spos_type", spaceScene.ordinal() + "");
        this.logProxy.addParam("c_request_id", requestId);

        // The model receives the same listener; destroyAd later clears it from the model again.
        this.dataModel = new AdDataModel(appContext, requestId, sposId, spaceScene, loadParams.width, loadParams.height, logProxy, loadParams.loadTimeOut, listener);
    }

    /**
     * Fills in only what is still missing, so repeated calls build nothing twice.
     */
    public final void initAdView() {
        // Only the first time: the weakly held Activity becomes currentActivity and is observed;
        // if it was already collected, nothing is bound.
        if (this.currentActivity == null && this.activityRef != null) {
            this.currentActivity = this.activityRef.get();
            observeActivity();
        }
        // Until the load has delivered a dataProxy there is no deal proxy; bindActivity builds one
        // later.
        if (dealProxy == null && currentActivity != null && dataProxy != null) {
            this.dealProxy = new AdDealProxy(currentActivity, dataProxy, dataModel, logProxy);
        }
        // createAdView must assign adView itself; the cache is handed over before initView so
        // initView can already read it.
        if (adView == null){
            createAdView(this);
            if (adView != null && adDataCache != null) {
                adView.adDataCache = adDataCache;
            }
            if (adView != null) {
                adView.initView();
            }
        }
    }

    // ======================== Activity 切换管理 ========================

    /**
     * 绑定当前广告关联的 Activity（自动处理旧 Activity 资源释放）
     *
     * @param activity 目标 Activity（与 showAd 入参一致）
     */
    public final void bindActivity(Activity activity) {
        // 1. 释放旧 Activity 的所有资源（解除引用、注销回调）
        if (this.currentActivity != null) {
            // Drops the observer or callbacks on the old Activity; when it is the same Activity as
            // the new one, observeActivity below registers it again.
            releaseActivity(this.currentActivity);
            try {
                // Restores the orientation saved by the previous bind, only on an Activity still
                // alive.
                if (!currentActivity.isFinishing() && !currentActivity.isDestroyed()) {
                    currentActivity.setRequestedOrientation(originalOrientation);
                }
            }catch (Exception e){

            }
        }

        // Any existing view is destroyed, even when rebinding to the same Activity, so showAd
        // builds a fresh one after binding.
        if (adView != null) {
            try{
                adView.destroy();
            }catch (Exception e){

            }
            adView = null;
        }

        // 2. 绑定新 Activity：更新引用 + 注册生命周期监听
        this.currentActivity = activity;
        // Saved before locking. On a second bind to the same Activity the restore above runs
        // first, so the saved value is still the pre-lock one: unspecified is saved, locked,
        // restored to unspecified, saved again and locked again.
        originalOrientation = currentActivity.getRequestedOrientation();
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
        observeActivity(); // 关键：监听新 Activity 生命周期（解决泄漏核心）
        // The deal proxy is rebuilt for the new Activity with the current dataProxy, so binding is
        // meant to follow a finished load.
        if (this.dealProxy != null) {
            dealProxy.release();
        }
        this.dealProxy = new AdDealProxy(currentActivity, dataProxy, dataModel, logProxy);

        ALog.d("ADVISTA", "bindActivity: " + activity.getClass().getSimpleName());
    }

    /**
     * 恢复被 Hook 的原始 Window 回调。
     */
    public final void restoreWindowCallback() {
        // Puts the original back only if the window still holds this wrapper; a callback set by
        // someone else in the meantime is left alone.
        try {
            if (currentActivity != null &&
                    currentActivity.getWindow() != null &&
                    hookedCallback != null &&
                    currentActivity.getWindow().getCallback() == hookedCallback) {
                currentActivity.getWindow().setCallback(originalCallback);
            }
        } catch (Exception ignored) {
        } finally {
            // Cleared in every case, so the next showAdInContainer installs a new wrapper.
            hookedCallback = null;
            originalCallback = null;
        }
    }

    /**
     * 监听当前 Activity 生命周期（绑定 LifecycleOwner 或注册 ActivityLifecycleCallbacks）
     * 用于：Activity 销毁时自动释放引用（避免内存泄漏）
     */
    public final void observeActivity() {
        // Nothing to do without a bound Activity or when that Activity is already observed.
        if (currentActivity == null || lifecycleActivity == currentActivity) {
            return;
        }
        // One Activity is observed at a time; the previous one is released first.
        if (lifecycleActivity != null) {
            releaseActivity(lifecycleActivity);
        }
        // 优先通过 LifecycleOwner 监听（AndroidX 推荐）
        if (currentActivity instanceof LifecycleOwner) {
            // For a LifecycleOwner, the lifecycle calls the annotated onActivityPause,
            // onActivityResume and onActivityDestroy.
            Lifecycle lifecycle = ((LifecycleOwner) currentActivity).getLifecycle();
            lifecycle.addObserver(this);
            lifecycleActivity = currentActivity;
        } else {
            // 兼容旧版 Activity：通过 ActivityLifecycleCallbacks 监听暂停、恢复和销毁
            unregisterLifecycleCallbacks(currentActivity);
            Application application = currentActivity.getApplication();
            // Without an Application nothing can be registered; the Activity is still marked
            // observed so later calls return early.
            if (application == null){
                lifecycleActivity = currentActivity;
                return;
            }
            // The callback sits in the Application's list, so it reaches the Activity only through
            // this weak reference.
            WeakReference<Activity> weakRef = new WeakReference<>(currentActivity);
            Application.ActivityLifecycleCallbacks callback = new Application.ActivityLifecycleCallbacks() {
                @Override public void onActivityCreated(Activity activity, Bundle savedInstanceState) { }
                @Override public void onActivityStarted(Activity activity) { }
                @Override public void onActivityResumed(Activity activity) {
                    Activity targetActivity = weakRef.get();
                    // Application callbacks fire for every Activity; only events of the bound one
                    // are passed on.
                    if (targetActivity != null && targetActivity == activity) {
                        TemplateAd.this.onActivityResume();
                    }
                }

                @Override public void onActivityPaused(Activity activity) {
                    Activity targetActivity = weakRef.get();
                    if (targetActivity != null && targetActivity == activity) {
                        TemplateAd.this.onActivityPause();
                    }
                }
                @Override public void onActivityStopped(Activity activity) { }
                @Override public void onActivitySaveInstanceState(Activity activity, Bundle outState) { }
                @Override public void onActivityDestroyed(Activity activity) {
                    Activity targetActivity = weakRef.get();
                    if (targetActivity != null && targetActivity == activity) {
                        // Unregisters before destroying, so no further events reach the destroyed
                        // ad.
                        unregisterLifecycleCallbacks(activity);
                        TemplateAd.this.onActivityDestroy();
                    }
                }
            };
            lifecycleCallbacks = callback;
            application.registerActivityLifecycleCallbacks(callback);
            lifecycleActivity = currentActivity;
        }
    }

    /**
     * 释放 Activity 关联的生命周期监听（若为当前监听的 Activity，清空 lifecycleActivity）
     *
     * @param activity 需释放资源的 Activity
     */
    public final void releaseActivity(Activity activity) {
        if (activity == null) return;

        // 1. 注销 LifecycleOwner 观察者
        if (activity instanceof LifecycleOwner) {
            // Removal is attempted even if this ad was never added, and any exception is ignored.
            try {
                ((LifecycleOwner) activity).getLifecycle().removeObserver(this);
            } catch (Exception ignored) {}
        }
        // 2. 注销 ActivityLifecycleCallbacks
        unregisterLifecycleCallbacks(activity);

        // 3. 若为当前监听的 Activity，清空引用（避免持有泄漏引用）
        if (lifecycleActivity == activity) {
            // Cleared only when it is the observed Activity, so releasing some other Activity
            // leaves observation as it is.
            lifecycleActivity = null;
        }
    }

    public final void unregisterLifecycleCallbacks(Activity activity) {
        // The stored callback is unregistered whatever Activity is passed; the Activity only
        // supplies the Application.
        if (lifecycleCallbacks == null || activity == null) {
            return;
        }
        Application application = activity.getApplication();
        if (application == null) {
            return;
        }
        try {
            application.unregisterActivityLifecycleCallbacks(lifecycleCallbacks);
        } catch (Exception ignored) {
        } finally {
            // Cleared even if unregistering threw.
            lifecycleCallbacks = null;
        }
    }

    public AdControllerProxy getAdControllerProxy() {
        return controllerProxy;
    }

    /**
     * Implementations build the view and assign it to templateAd.adView; leaving it null makes the
     * show methods return without showing or reporting an error.
     */
    public abstract void createAdView(TemplateAd templateAd);

    /**
     * 通用显示逻辑
     */
    public void showAd(Activity activity) {
        // The show event is reported before any check, so refused attempts are counted too. Checks
        // run in order: Activity alive, valid bid, not destroyed, not feeds, not showing, within
        // budget; each failure calls onShowError with its code and returns.
        LogUtils.reportEvent(logProxy.toFilteredJson(), 7, 0, 0, 0, activity);
        try {
            if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
                LogUtils.reportError(activity, logProxy.toFilteredJson(), 70009);
                String msg = ErrorMsg.codeToMessages.get(70009);
                ALog.e("ADVISTA", "show ad error errCode:" + 70009 + ",msg:" + msg);
                if (listener != null) listener.onShowError(70009, msg);
                LogUtils.writeLog(activity, 3, -1, msg);
                return;
            }
            // dataProxy is assigned only by the load callback, so showAd belongs after onAdLoaded.
            if (!AdDataUtil.hasValidAd(dataProxy.bidResponse)) {
                String msg = ErrorMsg.codeToMessages.get(60001);
                ALog.e("ADVISTA", "show ad error errCode:" + 60001 + ",msg:" + msg);
                if (listener != null) listener.onShowError(60001, msg);
                LogUtils.reportError(activity, logProxy.toFilteredJson(), 60001);
                LogUtils.writeLog(activity, 3, -1, msg);
                return;
            }
            if (destroyed) {
                String msg = ErrorMsg.codeToMessages.get(70005);
                ALog.e("ADVISTA", "show ad error errCode:" + 70005 + ",msg:" + msg);
                if (listener != null) listener.onShowError(70005, msg);
                LogUtils.reportError(activity, logProxy.toFilteredJson(), 70005);
                LogUtils.writeLog(activity, 3, -1, msg);
                return;
            }
            // Feeds ads are shown only through showAdInContainer.
            if (spaceScene == BidRequestEntity.SpaceScene.feeds) {
                String msg = ErrorMsg.codeToMessages.get(70003);
                ALog.e("ADVISTA", "show ad error errCode:" + 70003 + ",msg:" + msg);
                if (listener != null) listener.onShowError(70003, msg);
                LogUtils.reportError(activity, logProxy.toFilteredJson(), 70003);
                LogUtils.writeLog(activity, 3, -1, msg);
                return;
            }
            if (showing) {
                String msg = ErrorMsg.codeToMessages.get(70006);
                ALog.e("ADVISTA", "show ad error errCode:" + 70006 + ",msg:" + msg);
                if (listener != null) listener.onShowError(70006, msg);
                LogUtils.reportError(activity, logProxy.toFilteredJson(), 70006);
                LogUtils.writeLog(activity, 3, -1, msg);
                return;
            }

            // 判断加载到展示的时长是否超过预算
            long loadToShowMillis = System.currentTimeMillis() - loadTimeMillis;
            // Example: loaded at 1,000,000 ms with a 30,000 ms budget, a show at 1,031,000 gives
            // 31,000 > 30,000, so the ad is marked expired and destroyed instead of shown.
            if (loadToShowMillis > budgetWindowMillis) {
                String msg = ErrorMsg.codeToMessages.get(70002);
                ALog.e("ADVISTA", "show ad error errCode:" + 70002 + ",msg:" + msg);
                if (listener != null) listener.onShowError(70002, msg);
                LogUtils.reportError(activity, logProxy.toFilteredJson(), 70002);
                LogUtils.writeLog(activity, 3, -1, msg);
                expired = true;
                destroyAd();
                return;
            }

            // 绑定 Activity 生命周期（防泄漏）—— 自动释放旧 Activity，绑定新 Activity
            bindActivity(activity);

            // bindActivity has just cleared adView, so a new view is built here for this Activity.
            if (adView == null) {
                createAdView(this);
                if (adView != null && adDataCache != null) {
                    adView.adDataCache = adDataCache;
                }
                if (adView != null) {
                    adView.initView();
                }
            }
            if (adView == null) return;
            adView.setClickable(true);

            // Only incentive ads get the fullscreen theme, which also hides the status bar.
            boolean isFullscreen = (spaceScene == BidRequestEntity.SpaceScene.incentive);
            if (isFullscreen) {
                adDialog = new Dialog(activity, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
            } else {
                adDialog = new Dialog(activity, android.R.style.Theme_Translucent_NoTitleBar);
            }
            adDialog.setContentView(adView);
            // Not cancelable, and the key listener consumes Back releases while showing, so the
            // dialog goes away only through closeAd or destroyAd.
            adDialog.setCancelable(false);

            adDialog.setOnKeyListener((dialog, keyCode, event) -> {
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                    if (showing) {
                        ALog.d("ADVISTA", "ad is show, ignore backPressed");
                        return true;
                    }
                }
                return false;
            });

            android.view.Window dialogWindow = adDialog.getWindow();
            if (dialogWindow != null) {
                dialogWindow.setType(android.view.WindowManager.LayoutParams.TYPE_APPLICATION);
                dialogWindow.setLayout(
                        android.view.ViewGroup.LayoutParams.MATCH_PARENT,
                        android.view.ViewGroup.LayoutParams.MATCH_PARENT);
                dialogWindow.getDecorView().setPadding(0, 0, 0, 0);
                // 允许布局延伸到刘海/挖孔区域
                dialogWindow.addFlags(android.view.WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
                // layoutInDisplayCutoutMode exists from API 28 on.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
                    android.view.WindowManager.LayoutParams attrs = dialogWindow.getAttributes();
                    attrs.layoutInDisplayCutoutMode = android.view.WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
                    dialogWindow.setAttributes(attrs);
                }
                // 设置全屏沉浸式模式
                dialogWindow.clearFlags(android.view.WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                dialogWindow.addFlags(android.view.WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                dialogWindow.setStatusBarColor(Color.TRANSPARENT);
                // sticky immersive；激励广告额外隐藏状态栏
                int uiOptions = android.view.View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | android.view.View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | android.view.View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
                // Only incentive adds SYSTEM_UI_FLAG_FULLSCREEN; other scenes keep the status bar
                // while drawing under it.
                if (isFullscreen) {
                    uiOptions |= android.view.View.SYSTEM_UI_FLAG_FULLSCREEN;
                }
                dialogWindow.getDecorView().setSystemUiVisibility(uiOptions);
            }

            // Checked again because the Activity may have finished while the dialog was being set
            // up.
            if (!activity.isFinishing() && !activity.isDestroyed()) {
                adDialog.show();
                if (adDialog.getWindow() != null) {
                    adDialog.getWindow().getDecorView().requestFocus();
                }
                adView.startShow();
                adView.setOpen(true);
                // The exposure timer starts together with startShow, before showing is set.
                scheduleExposure();
                showing = true;
                // A shown ad no longer counts as unshown, so its cache entry is dropped.
                AdUnshownLruCache.instance.discardEntry(new AdUnshownLruCache.TemplateAdEntry(this));
                ALog.d("ADVISTA", "show ad success");
                LogUtils.writeLog(activity, 3, 0, "Advista ad show success + c_requestId = "+ dataProxy.getBidId() + " sposId = " + sposId + " adType = " + spaceScene + "aeCpm = " + dataProxy.getPrice());

            } else {
                ALog.e("ADVISTA", "Activity destroyed before dialog show");
            }

        } catch (Exception e) {
            // Failures after the checks are only logged; the listener gets no onShowError for
            // them.
            LogUtils.logException("TemplateAd", e);
            LogUtils.writeLog(activity, 3, -1, Utils.getStackTraceString(e));

        }
    }

    /**
     * 通用contain显示逻辑
     */
    public final void showAdInContainer(ViewGroup container) {
        // Uses the bound Activity, else the one given to the constructor.
        Activity targetActivity = currentActivity != null ? currentActivity
                : (activityRef != null ? activityRef.get() : null);
        if (targetActivity == null || targetActivity.isFinishing() || targetActivity.isDestroyed()) {
            ALog.e("ADVISTA", "show ad error: activity is null or destroyed");
            if (listener != null) {
                listener.onShowError(70009, ErrorMsg.codeToMessages.get(70009));
            }
            return;
        }
        // Feeds are not bound. Their orientation is not locked and the view built in initAdView is
        // kept, not destroyed; so is the view of an ad already showing, which is refused below.
        if (spaceScene != BidRequestEntity.SpaceScene.feeds && !showing) {
            bindActivity(targetActivity);
        }
        // The same event as in showAd, again reported before the checks.
        LogUtils.reportEvent(logProxy.toFilteredJson(), 7, 0, 0, 0, currentActivity);
        try {
            if (!AdDataUtil.hasValidAd(dataProxy.bidResponse)) {
                String msg = ErrorMsg.codeToMessages.get(60001);
                ALog.e("ADVISTA", "show ad error errCode:" + 60001 + ",msg:" + msg);
                if (listener != null) listener.onShowError(60001, msg);
                LogUtils.reportError(currentActivity, logProxy.toFilteredJson(), 60001);
                LogUtils.writeLog(currentActivity, 3, -1, msg);

                return;
            }
            if (destroyed) {
                String msg = ErrorMsg.codeToMessages.get(70005);
                ALog.e("ADVISTA", "show ad error errCode:" + 70005 + ",msg:" + msg);
                if (listener != null) listener.onShowError(70005, msg);
                LogUtils.reportError(currentActivity, logProxy.toFilteredJson(), 70005);
                LogUtils.writeLog(currentActivity, 3, -1, msg);

                return;
            }
            // Incentive ads are shown only through showAd's fullscreen dialog.
            if (spaceScene == BidRequestEntity.SpaceScene.incentive) {
                String msg = ErrorMsg.codeToMessages.get(70008);
                ALog.e("ADVISTA", "show ad error errCode:" + 70008 + ",msg:" + msg);
                if (listener != null) listener.onShowError(70008, msg);
                LogUtils.reportError(currentActivity, logProxy.toFilteredJson(), 70008);
                LogUtils.writeLog(currentActivity, 3, -1, msg);

                return;
            }
            if (showing) {
                String msg = ErrorMsg.codeToMessages.get(70006);
                ALog.e("ADVISTA", "show ad error errCode:" + 70006 + ",msg:" + msg);
                if (listener != null) listener.onShowError(70006, msg);
                LogUtils.reportError(currentActivity, logProxy.toFilteredJson(), 70006);
                LogUtils.writeLog(currentActivity, 3, -1, msg);

                return;
            }

            // Checked after binding, so with a null container the Activity stays bound and its
            // orientation locked.
            if (container == null) {
                String msg = ErrorMsg.codeToMessages.get(70001);
                ALog.e("ADVISTA", "show ad error errCode:" + 70001 + ",msg:" + msg);
                if (listener != null) listener.onShowError(70001, msg);
                LogUtils.reportError(currentActivity, logProxy.toFilteredJson(), 70001);
                LogUtils.writeLog(currentActivity, 3, -1, msg);

                return;
            }

            // 判断加载到展示的时长是否超过预算
            long loadToShowMillis = System.currentTimeMillis() - loadTimeMillis;
            // Same budget rule as showAd: 31,000 ms after loading with a 30,000 ms budget the ad
            // expires and is destroyed.
            if (loadToShowMillis > budgetWindowMillis) {
                String msg = ErrorMsg.codeToMessages.get(70002);
                ALog.e("ADVISTA", "show ad error errCode:" + 70002 + ",msg:" + msg);
                if (listener != null) listener.onShowError(70002, msg);
                LogUtils.reportError(currentActivity, logProxy.toFilteredJson(), 70002);
                LogUtils.writeLog(currentActivity, 3, -1, msg);

                expired = true;
                destroyAd();
                return;
            }

            // For non-feeds bindActivity cleared the view, so a new one is built; a feeds view
            // built by initAdView when resources became ready is reused.
            if (adView == null) {
                createAdView(this);
                if (adView != null && adDataCache != null) {
                    adView.adDataCache = adDataCache;
                }
                if (adView != null) {
                    adView.initView();
                }
            }
            if (adView == null) return;

            adView.setClickable(true);


            // The container is emptied first, so the ad fills it alone.
            container.removeAllViews();
            ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            container.addView(adView, params);
            adView.startShow();
            adView.setOpen(true);
            adView.onContainerShow();
            scheduleExposure();
            // Feeds ads leave the Activity's window callback untouched, so Back behaves as usual
            // for them.
            if (spaceScene != BidRequestEntity.SpaceScene.feeds) {
                try {
                    if (currentActivity != null && currentActivity.getWindow() != null) {
                        // Installed once; restoreWindowCallback clears hookedCallback so a later
                        // show wraps again.
                        if (hookedCallback == null) {
                            // The wrapper forwards every method to this captured callback,
                            // returning false or null when there is none.
                            Window.Callback baseCallback = currentActivity.getWindow().getCallback();
                            originalCallback = baseCallback;
                            hookedCallback = new android.view.Window.Callback() {
                                @Override
                                public boolean dispatchKeyEvent(KeyEvent event) {
                                    // Only the release of Back is consumed while showing; the
                                    // press and all other keys reach the original callback.
                                    if (event.getKeyCode() == KeyEvent.KEYCODE_BACK &&
                                            event.getAction() == KeyEvent.ACTION_UP &&
                                            showing) {
                                        // 如果广告正在显示，阻止系统默认的返回事件消耗
                                        ALog.d("ADVISTA", "ad is show, ignore backPressed");
                                        return true;
                                    }
                                    return baseCallback != null && baseCallback.dispatchKeyEvent(event);
                                }

                                @Override
                                public boolean dispatchKeyShortcutEvent(KeyEvent event) {
                                    return baseCallback != null && baseCallback.dispatchKeyShortcutEvent(event);
                                }

                                @Override
                                public boolean dispatchTouchEvent(android.view.MotionEvent event) {
                                    return baseCallback != null && baseCallback.dispatchTouchEvent(event);
                                }

                                @Override
                                public boolean dispatchTrackballEvent(android.view.MotionEvent event) {
                                    return baseCallback != null && baseCallback.dispatchTrackballEvent(event);
                                }

                                @Override
                                public boolean dispatchGenericMotionEvent(android.view.MotionEvent event) {
                                    return baseCallback != null && baseCallback.dispatchGenericMotionEvent(event);
                                }

                                @Override
                                public boolean dispatchPopulateAccessibilityEvent(android.view.accessibility.AccessibilityEvent event) {
                                    return baseCallback != null && baseCallback.dispatchPopulateAccessibilityEvent(event);
                                }

                                @Override
                                public android.view.View onCreatePanelView(int featureId) {
                                    return baseCallback != null ? baseCallback.onCreatePanelView(featureId) : null;
                                }

                                @Override
                                public boolean onCreatePanelMenu(int featureId, android.view.Menu menu) {
                                    return baseCallback != null && baseCallback.onCreatePanelMenu(featureId, menu);
                                }

                                @Override
                                public boolean onPreparePanel(int featureId, android.view.View view, android.view.Menu menu) {
                                    return baseCallback != null && baseCallback.onPreparePanel(featureId, view, menu);
                                }

                                @Override
                                public boolean onMenuOpened(int featureId, android.view.Menu menu) {
                                    return baseCallback != null && baseCallback.onMenuOpened(featureId, menu);
                                }

                                @Override
                                public boolean onMenuItemSelected(int featureId, android.view.MenuItem item) {
                                    return baseCallback != null && baseCallback.onMenuItemSelected(featureId, item);
                                }

                                @Override
                                public void onWindowAttributesChanged(android.view.WindowManager.LayoutParams attrs) {
                                    if (baseCallback != null) {
                                        baseCallback.onWindowAttributesChanged(attrs);
                                    }
                                }

                                @Override
                                public void onContentChanged() {
                                    if (baseCallback != null) baseCallback.onContentChanged();
                                }

                                @Override
                                public void onWindowFocusChanged(boolean hasFocus) {
                                    if (baseCallback != null) baseCallback.onWindowFocusChanged(hasFocus);
                                }

                                @Override
                                public void onAttachedToWindow() {
                                    if (baseCallback != null) baseCallback.onAttachedToWindow();
                                }

                                @Override
                                public void onDetachedFromWindow() {
                                    if (baseCallback != null) baseCallback.onDetachedFromWindow();
                                }

                                @Override
                                public void onPanelClosed(int featureId, android.view.Menu menu) {
                                    if (baseCallback != null) baseCallback.onPanelClosed(featureId, menu);
                                }

                                @Override
                                public boolean onSearchRequested() {
                                    return baseCallback != null && baseCallback.onSearchRequested();
                                }

                                @Override
                                public boolean onSearchRequested(android.view.SearchEvent searchEvent) {
                                    // The SearchEvent overload exists from API 23; below that
                                    // false is returned.
                                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                                        return baseCallback != null && baseCallback.onSearchRequested(searchEvent);
                                    }
                                    return false;
                                }

                                @Override
                                public android.view.ActionMode onWindowStartingActionMode(android.view.ActionMode.Callback callback) {
                                    return baseCallback != null ? baseCallback.onWindowStartingActionMode(callback) : null;
                                }

                                @Override
                                public android.view.ActionMode onWindowStartingActionMode(android.view.ActionMode.Callback callback, int type) {
                                    // Same API 23 gate for the typed action-mode overload.
                                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                                        return baseCallback != null ? baseCallback.onWindowStartingActionMode(callback, type) : null;
                                    }
                                    return null;
                                }

                                @Override
                                public void onActionModeStarted(android.view.ActionMode mode) {
                                    if (baseCallback != null) baseCallback.onActionModeStarted(mode);
                                }

                                @Override
                                public void onActionModeFinished(android.view.ActionMode mode) {
                                    if (baseCallback != null) baseCallback.onActionModeFinished(mode);
                                }

                                @Override
                                public void onProvideKeyboardShortcuts(java.util.List<android.view.KeyboardShortcutGroup> data, android.view.Menu menu, int deviceId) {
                                    // Forwarded only from API 24 on.
                                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
                                        if (baseCallback != null)
                                            baseCallback.onProvideKeyboardShortcuts(data, menu, deviceId);
                                    }
                                }

                                @Override
                                public void onPointerCaptureChanged(boolean hasCapture) {
                                    // Forwarded only from API 26 on.
                                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                                        if (baseCallback != null)
                                            baseCallback.onPointerCaptureChanged(hasCapture);
                                    }
                                }
                            };
                            currentActivity.getWindow().setCallback(hookedCallback);
                        }
                    }
                } catch (Exception ignored) {

                }
            }

            // Set only after the view is attached and the callback wrapped; from here on Back
            // releases are consumed and closeAd is accepted.
            showing = true;
            AdUnshownLruCache.instance.discardEntry(new AdUnshownLruCache.TemplateAdEntry(this));
            ALog.d("ADVISTA", "show ad success");
            LogUtils.writeLog(currentActivity, 3, 0, "Advista ad show success + c_requestId = "+ dataProxy.getBidId() + " sposId = " + sposId + " adType = " + spaceScene + "aeCpm = " + dataProxy.getPrice());

        } catch (Exception e) {
            LogUtils.logException("TemplateAd", e);
            LogUtils.writeLog(currentActivity, 3, -1, Utils.getStackTraceString(e));

        }
    }

    public final void closeAd() {
        try {
            // Only a showing ad that is not destroyed can be closed; otherwise this only logs.
            if (destroyed) {
                ALog.e("ADVISTA", "closeAd error,ad has destroyed");
                return;
            }

            if (!showing) {
                ALog.e("ADVISTA", "closeAd error,ad is not showing");
                return;
            }

            // Marked closed for the unshown-ad cache before the view is torn down.
            closed = true;
            // 1. 关闭弹窗
            if (adDialog != null && adDialog.isShowing()) {
                // The dialog is dismissed and dropped here, so destroyAd finds none left.
                adDialog.dismiss();
                adDialog = null;
            }

            // 2. 脱离广告容器、清空显示状态
            if (adView != null) {
                // 脱离广告容器
                if (adView.getParent() != null) {
                    ((ViewGroup) adView.getParent()).removeView(adView);
                    // The view is detached from whatever holds it, dialog content or the caller's
                    // container; setOpen(false) runs only when it still had a parent.
                    adView.setOpen(false);
                }
                ALog.d("ADVISTA", "closeAd success");
                showing = false;
                // showing is cleared and the window callback restored only when a view exists.
                restoreWindowCallback();
            }

            // onAdClosed runs before destroyAd because destroyAd sets listener to null.
            if (listener != null) {
                listener.onAdClosed();
            }
            // Each close that passes the checks ends in destroyAd, so a closed ad cannot be shown
            // again.
            destroyAd();
        } catch (Exception e) {
            LogUtils.logException("TemplateAd", e);
        }

    }

    // 通用销毁
    public void destroyAd() {
        // The destroyed flag is set first, so any later call, for example from onActivityDestroy
        // after closeAd, returns here.
        if (destroyed) {
            return;
        }

        try {
            destroyed = true;
            if (adDialog != null){
                if (adDialog.isShowing()) {
                    adDialog.dismiss();
                }
                adDialog = null;
            }
            // The window callback is restored before the view is destroyed and dropped.
            if (adView != null) {
                showing = false;
                restoreWindowCallback();
                adView.destroy();
                adView = null;                              // 解除强引用
            }

            try {
                // The orientation saved in bindActivity is put back only on an Activity still
                // alive.
                if (currentActivity != null && !currentActivity.isFinishing() && !currentActivity.isDestroyed()) {
                    currentActivity.setRequestedOrientation(originalOrientation);
                }
            } catch (Exception e) {
                LogUtils.logException("TemplateAd", e);
            }

            readyNotified = false;
            if (handler != null) {
                // Removing all pending messages also cancels the delayed exposure check and any
                // posted listener callbacks.
                handler.removeCallbacksAndMessages(null);
                handler = null;
            }
            // Released while currentActivity is still set; it is cleared just below.
            releaseActivity(currentActivity);

            if (dealProxy != null) {
                dealProxy.release();
                dealProxy = null;
            }
            // The entry leaves the unshown-ad cache whether or not the ad was ever shown.
            AdUnshownLruCache.instance.discardEntry(new AdUnshownLruCache.TemplateAdEntry(this));

            this.listener = null;
            this.currentActivity = null;
            this.activityRef = null;

            // The model's references to listeners, log proxy and context are cleared before the
            // model itself is dropped.
            if (dataModel != null) {
                dataModel.adListener = null;
                dataModel.loadListener = null;
                dataModel.logDataProxy = null;
                dataModel.context = null;
                dataModel = null;
            }

            if (adDataCache != null) {
                adDataCache.release();
                adDataCache = null;
            }

            this.dataProxy = null;
            this.loadParams = null;

        } catch (Exception e) {
            LogUtils.logException("TemplateAd", e);
        }

        // Runs after the catch as well; requestId and spaceScene are final, so they are still
        // readable here.
        ALog.d("ADVISTA", "ad destroy requestId = "+ requestId + " " + "type = " + spaceScene.value);
    }

    public final void loadAd() {
        // Needs dataModel and loadParams, which destroyAd clears, so this is for an ad not yet
        // destroyed.
        ALog.d("ADVISTA", "ad start load");
        // 1. 记录开始时间
        logProxy.startTime = System.currentTimeMillis();

        // 2. 调度到 Model 加载
        dataModel.loadAd(new AdDataModel.LoadListener() {
            @Override
            public void onAdLoaded(AdDataProxy dataProxy) {
                // Stored even for a failed or empty bid, so the show methods can refuse it with
                // 60001.
                TemplateAd.this.dataProxy = dataProxy;

                // code 非 0 或没有有效广告时，只回调加载完成，不创建资源缓存
                if (dataProxy.bidResponse.code != 0 || !AdDataUtil.hasValidAd(dataProxy.bidResponse)) {
                    // A failed or empty bid still ends in onAdLoaded; the caller learns of the
                    // missing ad only on show. The cache entry uses budgetWindowMillis as it
                    // stands, 0 on a first load.
                    if (listener != null) {
                        handler.post(() -> listener.onAdLoaded(TemplateAd.this));
                        AdUnshownLruCache.instance.putEntry(new AdUnshownLruCache.TemplateAdEntry(TemplateAd.this), budgetWindowMillis);
                    }
                    return;
                }

                // The budget window starts here, with its length taken from the bid.
                loadTimeMillis = System.currentTimeMillis();
                budgetWindowMillis = dataProxy.getBudgetWindowMillis();
                logProxy.fillProxyParams(dataProxy);

                // Subclasses override isContainerSizeValid; a refusal reports onLoadError 70004
                // and stops before any resources load.
                if (!isContainerSizeValid()) {
                    ALog.d("ADVISTA", "loadAd: container size invalid");
                    if (listener != null) {
                        listener.onLoadError(70004, ErrorMsg.codeToMessages.get(70004));
                    }
                    return;
                }
                // Ready callback of the resource cache; readyNotified lets only its first run act.
                adDataCache = new AdDataCache(logProxy.context, dataProxy, () -> {
                    if (readyNotified) {
                        return;
                    }
                    readyNotified = true;
                    // A view built while the resources were still loading takes them now. Feeds
                    // are shown through a container without bindActivity, so their view is
                    // otherwise built as soon as resources are ready.
                    if (adView != null) {
                        adView.bindAdContent();
                    } else if (spaceScene == BidRequestEntity.SpaceScene.feeds) {
                        initAdView();
                    }
                    if (listener != null) {
                        handler.post(() -> listener.onResourceReady());
                    }
                });
                // Mute is set before preload starts.
                adDataCache.muted = loadParams.isMute;
                adDataCache.preload();
                if (listener != null) {
                    // onAdLoaded is posted right after preloading starts, without waiting for
                    // resources; onResourceReady follows separately.
                    handler.post(() -> listener.onAdLoaded(TemplateAd.this));
                    AdUnshownLruCache.instance.putEntry(new AdUnshownLruCache.TemplateAdEntry(TemplateAd.this), budgetWindowMillis);
                }
            }

            @Override
            public void onLoadError(int errCode, String msg) {

            }

        });
    }

    /**
     * 子类可重写以校验容器尺寸，默认返回 true
     */
    public boolean isContainerSizeValid() {
        // Default accepts any size.
        return true;
    }


    /** 广告点击：未曝光时先补报曝光，再上报点击 */
    @Override
    public void onAdClick() {
        // Records how the click happened before anything is reported.
        if (adView != null) {
            logProxy.addParam("click_scene", adView.clickScene.value);
        }
        // A click arriving before any exposure reports the exposure first.
        if (!exposed) {
            reportExposure();
        }

        LogUtils.reportEvent(logProxy.toFilteredJson(), 8, 1, 0, 0, currentActivity);

        // dealProxy is built in initAdView or bindActivity, so clicks are expected only on a bound
        // ad.
        dealProxy.handleClick(touchDownX, touchDownY, touchUpX, touchUpY);
        if (dataModel != null) {
            // onAdClicked fires only when trackClick returns true; with dataModel already null the
            // else branch notifies without tracking.
            if (dataModel.trackClick(touchDownX, touchDownY, touchUpX, touchUpY)) {
                LogUtils.reportAction(currentActivity, 8, 3, 0, "");
                if (listener != null) {
                    listener.onAdClicked();
                }
            }
        } else {
            LogUtils.reportAction(currentActivity, 8, 3, 0, "");
            if (listener != null) {
                listener.onAdClicked();
            }
        }
    }

    /**
     * Stores the touch-down coordinates used by the click handlers.
     */
    @Override
    public final void onTouchDown(int x, int y) {
        touchDownX = x;
        touchDownY = y;
    }

    @Override
    public final void onTouchUp(int x, int y) {
        // Paired with onTouchDown; both points go to handleClick and trackClick on the next click.
        touchUpX = x;
        touchUpY = y;
    }

    /**
     * Empty here; subclasses that grant rewards override it.
     */
    @Override
    public void onRewardEarned() {

    }

    public final void skipAd() {
        // onAdSkipped goes first; closeAd then calls onAdClosed and destroys the ad, or only logs
        // if the ad is not showing.
        if (listener != null){
            listener.onAdSkipped();
        }
        ALog.d("ADVISTA", "ad onSkipClicked");

        LogUtils.reportEvent(logProxy.toFilteredJson(), 8, 1, 1, 0, currentActivity);

        closeAd();
    }

    @Override
    public final void onShakeClick() {
        // 更新点击场景（click_scene）
        logProxy.addParam("click_scene", adView.clickScene.value);
        // Same reporting and tracking as onAdClick, with the shake's click scene.
        ALog.d("ADVISTA", "ad onSensorChanged");
        if (!exposed) {
            reportExposure();
        }

        LogUtils.reportEvent(logProxy.toFilteredJson(), 8, 1, 0, 0, currentActivity);

        dealProxy.handleClick(touchDownX, touchDownY, touchUpX, touchUpY);
        if (dataModel.trackClick(touchDownX, touchDownY, touchUpX, touchUpY)) {
            LogUtils.reportAction(currentActivity, 8, 3, 0, "");
            if (listener != null) {
                listener.onAdClicked();
            }
        }
    }


    @Override
    public final void onSizeTooSmall() {
        // 容器过小，无法曝光
        ALog.d("ADVISTA","ad onContainerSmall can not exposure");
        // Setting exposed here means reportExposure will not report for this ad.
        this.exposed = true;
        if (listener != null) {
            // Reported through onLoadError with the same code as the load-time size check.
            listener.onLoadError(70004, ErrorMsg.codeToMessages.get(70004));
        }
        LogUtils.reportError(currentActivity, logProxy.toFilteredJson(), 70004);
    }


    // ========== 曝光逻辑 ==========

    public void scheduleExposure() {
        try {
            // 按广告类型确定曝光延时
            switch (spaceScene) {
                // Feeds, interstitial and splash take their delay from Constant; incentive keeps
                // delayMs as it was.
                case feeds:
                    delayMs = Constant.feedsExposureDelay;
                    break;
                case interstitial:
                    delayMs = Constant.interstitialExposureDelay;
                    break;
                case splash:
                    delayMs = Constant.splashExposureDelay;
                    break;
            }
            // Feeds get no timed exposure here.
            if (spaceScene != BidRequestEntity.SpaceScene.feeds) {
                // Runs on the handler after delayMs and reports only if the view is visible at
                // that moment; destroyAd cancels it by clearing the handler.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // 定时上报曝光（兜底）
                        if (adView.visible) {
                            reportExposure();
                        }
                    }
                }, delayMs);
            }

        } catch (Exception e) {
            LogUtils.logException("TemplateAd", e);
        }
    }


    /**
     * 执行曝光上报（统一入口）
     */
    public final void reportExposure() {
        if (exposed) {
            return;
        }
        // The view's current size goes with the exposure; adView and dataModel must still exist,
        // so this is for an ad not destroyed.
        dataModel.trackExposure(adView.getWidth(), adView.getHeight());
        if (listener != null) {
            listener.onAdExposure();
        }
        ALog.d("ADVISTA", "ad exposure success");
        // Set after notifying, and reached at most once per ad.
        exposed = true;
    }

    /**
     * Activity 生命周期监听
     * 用于：Activity 不可见时暂停广告视图，可见时恢复
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
    public void onActivityPause() {
        // Reached from the lifecycle observer or from the Application callback, whichever
        // observeActivity registered.
        ALog.e("ADVISTA", "ad onActivityPause");
        pauseAdView();
    }

    /**
     * Exceptions from the view are logged so they do not propagate into lifecycle dispatch.
     */
    public void pauseAdView() {
        try {
            if (adView != null) {
                adView.pause();
            }
        } catch (Exception e) {
            LogUtils.logException("TemplateAd", e);
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    public void onActivityResume() {
        ALog.e("ADVISTA", "ad onActivityResume");
        resumeAdView();
    }

    public void resumeAdView() {
        try {
            if (adView != null) {
                adView.resume();
            }
        } catch (Exception e) {
            LogUtils.logException("TemplateAd", e);
        }
    }


    /**
     * Activity 销毁时自动执行销毁逻辑（核心防泄漏入口）
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    public void onActivityDestroy() {
        try {
            // Destroying the bound Activity destroys the ad; destroyAd also releases this
            // observer.
            destroyAd();
        } catch (Exception e) {
            LogUtils.logException("TemplateAd", e);
        }
    }
}
