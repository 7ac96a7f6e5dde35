/*
 * Keeps one process-wide instance whose initialized flag gates every ad load. init prepares device
 * utilities, loads the native library, puts the crash handler in front of the existing default
 * handler, registers memory callbacks on the unshown-ad cache, and posts device info to the
 * configuration URL. Only a reply with code 0 and a configuration copies the settings into
 * Constant through applyConfig and sets initialized. Each load method runs canLoad, then creates
 * the matching ad object with a fresh request id and calls loadAd. saveCustomParams can change the
 * identifier choices at any time.
 */
package com.zenvero.advista.sdk;

import android.app.Activity;
import android.app.Application;
import android.text.TextUtils;

import com.zenvero.advista.AdvistaCrashHandler;
import com.zenvero.advista.entity.BaseEntity;
import com.zenvero.advista.entity.ErrorMsg;
import com.zenvero.advista.mob.ad.AdRequest;
import com.zenvero.advista.mob.ad.AdResponse;
import com.zenvero.advista.mob.ad.AdUnshownLruCache;
import com.zenvero.advista.mob.ad.FeedsAd;
import com.zenvero.advista.mob.ad.PopupAd;
import com.zenvero.advista.mob.ad.RewardVideoAd;
import com.zenvero.advista.mob.ad.SplashAd;
import com.zenvero.advista.mob.ad.listener.AdListener;
import com.zenvero.advista.mob.ad.listener.RewardAdListener;
import com.zenvero.advista.net.HttpUtil;
import com.zenvero.advista.ut.Constant;
import com.zenvero.advista.util.DeviceUtils;

import java.util.UUID;

/**
 * SDK entry: init with the app id (fetches the ad platform's configuration), privacy settings,
 * and the loaders of the four ad kinds.
 */
public class AdvistaSdk {
    public static final AdvistaSdk instance = new AdvistaSdk();

    /**
     * Set in the response callback and read by canLoad; volatile makes the write visible to
     * whichever thread calls a load.
     */
    public volatile boolean initialized = false;

    public static AdvistaSdk getInstance() {
        return instance;
    }

    public static String geVersion() {
        return "1.9.2";
    }

    public void init(String appId, Application application, InitListener listener) {
        // A call after success reports 10002 and changes nothing. A second call while the first is
        // still waiting passes this check, because initialized is set only on success.
        if (initialized) {
            listener.onInitFailed(10002, ErrorMsg.codeToMessages.get(10002));
            return;
        }
        DeviceUtils.init(application);
        DeviceUtils.putValue("appid", appId);
        System.loadLibrary("advista");

        AdvistaCrashHandler crashHandler = AdvistaCrashHandler.instance;
        crashHandler.context = application;
        // Keeps a repeated init from saving the crash handler as its own predecessor, which would
        // make it call itself.
        if (Thread.getDefaultUncaughtExceptionHandler() != crashHandler) {
            crashHandler.defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
            Thread.setDefaultUncaughtExceptionHandler(crashHandler);
        }
        AdUnshownLruCache.instance.registerMemoryCallbacks(application);

        // Both callbacks arrive on the main thread.
        HttpUtil.PostRequestBuilder builder = new HttpUtil.PostRequestBuilder(Constant.configUrl);
        builder.body = AdRequest.buildDeviceInfo(application, appId).toString();
        builder.successCallback = body -> {
            BaseEntity entity = AdResponse.parseBaseEntity(body);
            // An unreadable answer keeps code 0 but has no configuration
            if (entity.code == 0 && entity.adConfiguration != null) {
                applyConfig(entity);
                initialized = true;
                listener.onInitSuccess();
            } else {
                // Covers both a server error code and an unreadable reply that kept code 0.
                listener.onInitFailed(ErrorMsg.getErrorCode(entity.code), ErrorMsg.getErrorMessage(entity.code));
            }
        };
        // Transport failures ignore the given code and message and always report 10001.
        builder.failureCallback = (code, message) -> listener.onInitFailed(10001, ErrorMsg.codeToMessages.get(10001));
        builder.execute();
    }

    /**
     * Puts the server's configuration where the views and requests read it.
     */
    public static void applyConfig(BaseEntity entity) {
        // Overwrites the static values in Constant; it runs before initialized is set, so no load
        // starts with the configuration only partly copied.
        BaseEntity.AdConfigurationBean config = entity.adConfiguration;
        Constant.splashAutoClose = config.splashAutoClose;
        Constant.splashAutoCloseCountdown = config.splashAutoCloseCountdown;
        // Exposure delays in ms: feeds, interstitial, splash
        Constant.feedsExposureDelay = config.nativeExposureTm;
        Constant.interstitialExposureDelay = config.interstitialExposureTm;
        Constant.splashExposureDelay = config.splashExposureTm;
        // Button texts: splash shake / click hints, feeds "know more", reward "know more" and shake
        Constant.splashShakeText = config.ctaShakeButtonText;
        Constant.splashClickText = config.ctaNoShakeButtonText;
        Constant.knowMoreText = config.ctaNativeButtonText;
        Constant.rewardMoreText = config.ctaInterstitialButtonText;
        // The reward shake text reuses the same server field as the splash shake text.
        Constant.rewardShakeText = config.ctaShakeButtonText;
        // A NaN value leaves both minimums as they were; otherwise one number sets both the width
        // ratio and the scale.
        if (!Double.isNaN(config.templateMinImpression)) {
            Constant.minWidthRatio = config.templateMinImpression;
            Constant.minScale = config.templateMinImpression;
        }

        BaseEntity.PipeDataBean pipeData = entity.pipeData;
        Constant.verboseLog = pipeData.detailLogSwitch;
        Constant.debugEnabled = pipeData.debugLogSwitch;
        Constant.collectPackageList = pipeData.settingGetPackageList;
        // The app identity AdRequest sends instead of the real one while debugEnabled is on
        if (pipeData.settingReplacePackage) {
            DeviceUtils.putString("app_package", pipeData.settingReplaceAppPackage);
            DeviceUtils.putString("ver", pipeData.settingReplaceAppVer);
            DeviceUtils.putString("app_name", pipeData.settingReplaceAppName);
        }
    }

    /**
     * From now on the config's flags decide which identifiers DeviceUtils reads from the system.
     */
    public void saveCustomParams(AdConfig adConfig) {
        // setAdConfig also drops the cached package list and location, so the next reads follow
        // the new choices.
        DeviceUtils.setAdConfig(adConfig);
        Constant.collectLocation = adConfig.isCanGetGeo();
        // Read by AdRequest in place of the system location while collectLocation is off
        DeviceUtils.putValue("custom_geo", adConfig.getGeo());
    }

    public void loadSplashAd(Activity activity, AdLoadParams params, AdListener listener) {
        if (canLoad(params, listener)) {
            // Each load gets a new ad object and request id; nothing is reused between calls.
            new SplashAd(activity, newRequestId(), params, listener).loadAd();
        }
    }

    public void loadNativeAd(Activity activity, AdLoadParams params, AdListener listener) {
        if (canLoad(params, listener)) {
            new FeedsAd(activity, newRequestId(), params, listener).loadAd();
        }
    }

    public void loadInterstitialAd(Activity activity, AdLoadParams params, AdListener listener) {
        if (canLoad(params, listener)) {
            new PopupAd(activity, newRequestId(), params, listener).loadAd();
        }
    }

    public void loadRewardVideoAd(Activity activity, AdLoadParams params, RewardAdListener listener) {
        if (canLoad(params, listener)) {
            new RewardVideoAd(activity, newRequestId(), params, listener).loadAd();
        }
    }

    /**
     * The order decides the error: an uninitialized SDK reports 10003 even when params are also
     * bad, and only then does a null params or empty sposId report 60003.
     */
    public final boolean canLoad(AdLoadParams params, AdListener listener) {
        if (!initialized) {
            ErrorMsg.notifyLoadErrorByCode(10003, listener);
            return false;
        }
        if (params == null || TextUtils.isEmpty(params.sposId)) {
            ErrorMsg.notifyLoadErrorByCode(60003, listener);
            return false;
        }
        return true;
    }

    public static String newRequestId() {
        // A random UUID without hyphens: 32 lowercase hex characters.
        return UUID.randomUUID().toString().replace("-", "");
    }
}
