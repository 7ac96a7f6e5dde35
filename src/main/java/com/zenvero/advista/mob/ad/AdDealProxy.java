/*
 * Carries out an ad's click action: it either opens a deep link in another app or loads a landing
 * page in WebActivity, then checks whether the deep link actually took the user out of the host
 * app. Once a deep link is started, checkAppOpened polls on the handler every 500 ms. It stops
 * when the host process leaves the foreground, which counts as success, or after ten checks that
 * still find the host in the foreground, which counts as failure. Both outcomes queue the ad's
 * tracking URLs into the shared TrackQueueProcessor and report events through LogUtils. finished
 * and retryCount are the shared polling state: handleClick resets them, and release sets finished
 * and clears the handler so that no queued check runs.
 */
package com.zenvero.advista.mob.ad;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import com.zenvero.advista.entity.BidResponseEntity;
import com.zenvero.advista.log.LogUtils;
import com.zenvero.advista.util.AdHandler;
import com.zenvero.advista.util.Utils;
import com.zenvero.advista.web.TrampolineActivity;
import com.zenvero.advista.web.WebActivity;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * 处理广告的点击、深链唤起等操作
 */
public class AdDealProxy {
    /**
     * Held weakly so that this object does not keep the Activity alive; getActivity turns a
     * cleared, finishing or destroyed Activity into null.
     */
    public WeakReference<Activity> activityRef;
    public AdHandler handler;
    public AdDataProxy dataProxy;
    public AdDataModel dataModel;
    /**
     * Once true, checkAppOpened returns at once, which ends the polling loop.
     */
    public boolean finished = false;
    /**
     * Counts the checks that still found the host app in the foreground; it is reset to 0 before
     * each new launch.
     */
    public int retryCount = 0;
    public LogDataProxy logProxy;

    /**
     * Touch coordinates saved from the deep-link click and substituted into the tracking URL
     * macros when the outcome is reported.
     */
    public int downX;
    public int downY;
    public int upX;
    public int upY;

    public AdDealProxy(Activity activity, AdDataProxy dataProxy, AdDataModel dataModel, LogDataProxy logDataProxy) {
        this.activityRef = new WeakReference<>(activity);
        this.dataProxy = dataProxy;
        this.dataModel = dataModel;
        this.logProxy = logDataProxy;
        // The handler is built from the Activity and runs the delayed checkAppOpened calls, which
        // release removes.
        this.handler = new AdHandler(activity);
    }

    /**
     * After this, the Activity, data and log references are null; later polling is stopped through
     * finished and the cleared handler.
     */
    public final void release() {
        this.finished = true;
        if (this.handler != null) {
            this.handler.removeCallbacksAndMessages(null);
            this.handler = null;
        }
        this.activityRef = null;
        this.dataProxy = null;
        this.dataModel = null;
        this.logProxy = null;
    }

    /**
     * The action is chosen from the first ad's btnInteraction. Type 2 opens the deep link held in
     * its text field, type 3 opens its url in WebActivity, and any other type, including a missing
     * interaction, does nothing.
     */
    public final void handleClick(int downX, int downY, int upX, int upY) {
        BidResponseEntity.AdsBean.BtnInteractionInfoBean interactionInfo = null;
        BidResponseEntity.AdsBean firstAd = AdDataUtil.getFirstAd(this.dataProxy.bidResponse);
        if (firstAd != null) {
            interactionInfo = firstAd.btnInteraction;
        }
        int interactionType = interactionInfo == null ? 0 : interactionInfo.interactionType;
        String deepLink;
        switch (interactionType) {
            case 2:
                {
                    this.downX = downX;
                    this.downY = downY;
                    this.upX = upX;
                    this.upY = upY;
                    // Resets the polling state so each click starts its own count of checks, and
                    // drops a poll still queued from an earlier click.
                    this.finished = false;
                    this.retryCount = 0;
                    if (this.handler != null) {
                        this.handler.removeCallbacksAndMessages(null);
                    }
                    deepLink = "";
                    firstAd = AdDataUtil.getFirstAd(this.dataProxy.bidResponse);
                    if (firstAd != null) {
                        interactionInfo = firstAd.btnInteraction;
                    }

                    if (interactionInfo != null) {
                        deepLink = interactionInfo.text;
                    }

                    // A device matches when either Build.MANUFACTURER or Build.BRAND, trimmed and
                    // lower-cased, equals one of the two names listed.
                    String manufacturer = Build.MANUFACTURER;
                    String brand = Build.BRAND;
                    boolean isXiaomi = false;
                    if (manufacturer != null && (manufacturer.trim().toLowerCase().equals("xiaomi") || manufacturer.trim().toLowerCase().equals("redmi")) || brand != null && (brand.trim().toLowerCase().equals("xiaomi") || brand.trim().toLowerCase().equals("redmi"))) {
                        isXiaomi = true;
                    }

                    // For matching devices, the deep link is launched behind TrampolineActivity
                    // instead of through a chooser.
                    if (isXiaomi) {
                        try {
                            Activity activity = this.getActivity();
                            if (activity == null) {
                                return;
                            }

                            Intent viewIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(deepLink));
                            viewIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            // When no activity can handle the link, the click counts as a failure
                            // at once, and reportFailure opens the landing page.
                            List<ResolveInfo> resolved = activity.getPackageManager().queryIntentActivities(viewIntent, 0);
                            if (resolved != null && !resolved.isEmpty()) {
                                Intent trampolineIntent = new Intent(activity, TrampolineActivity.class);
                                trampolineIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                // startActivities puts the trampoline first and the view intent on
                                // top of it, so the target app is what the user sees.
                                activity.startActivities(new Intent[]{trampolineIntent, viewIntent});
                                this.retryCount = 0;
                                this.checkAppOpened();
                            } else {
                                this.finished = true;
                                this.reportFailure();
                            }
                        }catch (Exception e) {
                            // On any exception, the link is retried as a plain ACTION_VIEW through
                            // openUrl, which then polls or reports failure itself.
                            this.openUrl(deepLink);
                            LogUtils.logException("AdDealProxy", e);
                            LogUtils.reportStatus(this.getActivity(), 4, -1, Utils.getStackTrace(e));
                        }
                    } else {
                        try {
                            Activity activity = this.getActivity();
                            // An empty deep link or a missing Activity returns without reporting
                            // anything.
                            if (activity == null || TextUtils.isEmpty(deepLink)) {
                                return;
                            }

                            Intent viewIntent = new Intent(Intent.ACTION_VIEW);
                            viewIntent.setData(Uri.parse(deepLink));
                            viewIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            viewIntent.putExtra(Intent.EXTRA_REFERRER, "");
                            viewIntent.setPackage(null);
                            viewIntent.setComponent(null);
                            // The chooser wraps viewIntent, but resolution is checked on
                            // viewIntent itself. When nothing resolves, reportFailure runs and
                            // opens the landing page.
                            Intent chooser = Intent.createChooser(viewIntent, "");
                            if (!activity.getPackageManager().queryIntentActivities(viewIntent, 0).isEmpty()) {
                                activity.startActivity(chooser);
                                this.retryCount = 0;
                                this.checkAppOpened();
                            }else {
                                this.reportFailure();
                            }
                        } catch(Exception e){
                            this.openUrl(deepLink);
                            LogUtils.logException("AdDealProxy", e);
                            LogUtils.reportStatus(this.getActivity(), 4, -1, Utils.getStackTrace(e));
                        }
                    }

                    return;
                }
            // Opens the landing page directly without deep-link polling. This case runs on into
            // default, which does nothing.
            case 3:
                String dealUrl = "";
                firstAd = AdDataUtil.getFirstAd(this.dataProxy.bidResponse);
                if (firstAd != null) {
                    interactionInfo = firstAd.btnInteraction;
                }

                if (interactionInfo != null) {
                    dealUrl = interactionInfo.url;
                }

                Context context = this.getActivity();
                if (context != null) {
                    Intent webIntent = new Intent(context, WebActivity.class);
                    webIntent.putExtra("loadUrl", dealUrl);
                    context.startActivity(webIntent);
                    LogUtils.reportStatus(context, 4, 0, "");
                }
            default:
        }
    }

    /**
     * Returns null for a cleared, finishing or destroyed Activity, so every caller must handle
     * null.
     */
    public final Activity getActivity() {
        Activity activity = activityRef != null ? activityRef.get() : null;
        return activity != null && !activity.isFinishing() && !activity.isDestroyed() ? activity : null;

    }

    /**
     * Starts an ACTION_VIEW for a non-empty url and begins polling. An empty url does nothing, and
     * a failure to start is treated as a deep-link failure.
     */
    public final void openUrl(String url){
        try {
            Activity activity = getActivity();
            if (activity == null) {
                return;
            }
            if (!TextUtils.isEmpty(url)) {
                Intent intent =  new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                activity.startActivity(intent);
                this.retryCount = 0;
                this.checkAppOpened();
            }
        } catch (Exception e) {
            this.finished = true;
            this.reportFailure();
            LogUtils.logException("AdDealProxy", e);
            LogUtils.reportStatus(this.getActivity(), 4, -1, Utils.getStackTrace(e));
        }
    }

    /**
     * 检查app是否已经唤醒
     */
    public final void checkAppOpened(){
        // Each check re-reads the Activity; a released or finishing Activity ends the loop
        // silently, with no success or failure report.
        if(!finished && getActivity() != null){
            // Stays false if the lookup throws, so an exception is counted as the target app
            // having opened.
            boolean inForeground = false;
            try{
                Activity activity = getActivity();
                if(activity != null){
                    ActivityManager activityManager = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
                    List<RunningAppProcessInfo> runningAppProcesses  = activityManager.getRunningAppProcesses();
                    if(runningAppProcesses != null){
                        String packageName = activity.getPackageName();
                        for (RunningAppProcessInfo processInfo: runningAppProcesses) {
                            if(processInfo.processName.equals(packageName) && processInfo.importance == RunningAppProcessInfo.IMPORTANCE_FOREGROUND){
                                inForeground = true;
                                break;
                            }
                        }
                    }
                }
            }catch (Exception e){}
            Activity activity = getActivity();
            // 本应用已不在前台，视为目标app已唤起
            if(!inForeground){
              finished = true;
              // The flag shows how quickly the launch was seen: checks run at retryCount 0, 1, 2,
              // 3 (0 to 1.5 s after launch) report 0, and later checks report 1.
              if(retryCount <= 3){
                LogUtils.reportEvent(logProxy.toFilteredJson(), 8, 5, 0, 0, activity);
              }else {
                  LogUtils.reportEvent(logProxy.toFilteredJson(), 8, 5, 1, 0, activity);
              }
              // The tracking URLs come from dataModel.dataProxy's response, while the interaction
              // info comes from this.dataProxy.
              AdDataProxy trackDataProxy = dataModel.dataProxy;
              if (AdDataUtil.hasValidAd(trackDataProxy.bidResponse)) {
                  ArrayList<String> trackUrls = new ArrayList<>();
                  BidResponseEntity.AdsBean.TracksBean tracks = null;
                  BidResponseEntity.AdsBean firstAd = AdDataUtil.getFirstAd(trackDataProxy.bidResponse);
                  if (firstAd != null) {
                      tracks = firstAd.tracks;
                  }
                  if (tracks != null) {
                      trackUrls = new ArrayList<>(tracks.deeplinkSuccessUrls);
                  }
                  if (!trackUrls.isEmpty()) {
                      // All URLs queued by one outcome share a batchId made of the time and this
                      // data proxy's hash code.
                      String batchId = "deep_success_" + System.currentTimeMillis() + "_" + trackDataProxy.hashCode();
                      for (String trackUrl : trackUrls) {
                          TrackQueueProcessor.TrackData data = new TrackQueueProcessor.TrackData();
                          // Click macros are filled with the coordinates stored by handleClick and
                          // the current time.
                          data.url = ClickUtil.replaceMacros(trackUrl, 0, 0, downX, downY, upX, upY, 0L, -1, System.currentTimeMillis());
                          data.maxAgeMillis = trackDataProxy.getSlotExpireTime();
                          data.maxRetries = 3;
                          data.createdAt = System.currentTimeMillis();
                          data.batchId = batchId;
                          TrackQueueProcessor processor = TrackQueueProcessor.TrackQueueProcessorHolder.instance;
                          // The URL is queued only when inFlightKeys.add returns true. Success URLs
                          // go to firstQueue, failure URLs to secondQueue.
                          if (processor.inFlightKeys.add(data.url)) {
                              processor.firstQueue.offer(data);
                          }
                      }
                  }
              }
              // The success events are reported after queueing, whether or not any tracking URL
              // was queued.
              Activity current = getActivity();
              LogUtils.reportEvent(logProxy.toFilteredJson(), 8, 2, 1,0, current);
              LogUtils.reportStatus(current, 4, 0, "");
            }else {
                // Example: the host stays in the foreground at every check, so retryCount goes 1,
                // 2, … and the tenth check sets it to 10 and reports failure, about 4.5 s after
                // the first check.
                retryCount++;
                if(retryCount >= 10){
                    finished = true;
                    reportFailure();
                }else {
                    if(this.handler != null){
                        this.handler.postDelayed(this::checkAppOpened, 500);
                    }
                }
            }
        }
    }

    /**
     * Queues the ad's deeplinkFailUrls the same way checkAppOpened queues success URLs, reports
     * the failure event, then opens the ad's btnInteraction url in WebActivity as a fallback.
     */
    public final void reportFailure() {
        AdDataProxy trackDataProxy = dataModel.dataProxy;
        if (AdDataUtil.hasValidAd(trackDataProxy.bidResponse)) {
            ArrayList<String> trackUrls = new ArrayList<>();
            BidResponseEntity.AdsBean.TracksBean tracks = null;
            BidResponseEntity.AdsBean trackAd = AdDataUtil.getFirstAd(trackDataProxy.bidResponse);
            if (trackAd != null) {
                tracks = trackAd.tracks;
            }
            if (tracks != null) {
                trackUrls = new ArrayList<>(tracks.deeplinkFailUrls);
            }
            if (!trackUrls.isEmpty()) {
                // The fail batchId uses the same time and hash code scheme as the success batch,
                // with its own prefix.
                String batchId = "deep_fail_" + System.currentTimeMillis() + "_" + trackDataProxy.hashCode();
                for (String trackUrl : trackUrls) {
                    TrackQueueProcessor.TrackData data = new TrackQueueProcessor.TrackData();
                    data.url = ClickUtil.replaceMacros(trackUrl, 0, 0, downX, downY, upX, upY, 0L, -1, System.currentTimeMillis());
                    data.maxAgeMillis = trackDataProxy.getSlotExpireTime();
                    data.maxRetries = 3;
                    data.createdAt = System.currentTimeMillis();
                    data.batchId = batchId;
                    TrackQueueProcessor processor = TrackQueueProcessor.TrackQueueProcessorHolder.instance;
                    if (processor.inFlightKeys.add(data.url)) {
                        processor.secondQueue.offer(data);
                    }
                }
            }
        }
        Activity activity = getActivity();
        LogUtils.reportEvent(logProxy.toFilteredJson(), 8, 2, 2,0, activity);

        BidResponseEntity.AdsBean firstAd = null;
        BidResponseEntity.AdsBean.BtnInteractionInfoBean interactionInfo = null;

        // dealUrl stays "" when there is no valid first ad or interaction info; WebActivity is
        // still started with it as long as an Activity is available.
        String dealUrl = "";
        firstAd = AdDataUtil.getFirstAd(this.dataProxy.bidResponse);
        if (firstAd != null) {
            interactionInfo = firstAd.btnInteraction;
        }
        if (interactionInfo != null) {
            dealUrl = interactionInfo.url;
        }

        Context context = this.getActivity();
        if (context != null) {
            Intent webIntent = new Intent(context, WebActivity.class);
            webIntent.putExtra("loadUrl", dealUrl);
            context.startActivity(webIntent);
            LogUtils.reportStatus(context, 4, 0, "");
        }
        LogUtils.reportStatus(activity, 4, 0, "");
    }
}
