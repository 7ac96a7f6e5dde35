package com.zenvero.advista.mob.ad;

import com.zenvero.advista.entity.BaseEntity;
import com.zenvero.advista.log.LogUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Turns the server's configuration response into a BaseEntity.
 */
public class AdResponse {
    /**
     * If the JSON is invalid, the error is logged and a BaseEntity with field defaults is
     * returned. Missing keys give the opt* defaults: 0, "", false, or NaN for doubles.
     */
    public static BaseEntity parseBaseEntity(String jsonString) {
        BaseEntity baseEntity = new BaseEntity();
        try {
            JSONObject jsonObj = new JSONObject(jsonString);
            baseEntity.code = jsonObj.optInt("code");
            baseEntity.logStore = jsonObj.optString("logStore");
            baseEntity.ipv4 = jsonObj.optString("ipv4");

            BaseEntity.PipeDataBean pipeDataBean = new BaseEntity.PipeDataBean();
            JSONObject pipeDataObj = jsonObj.optJSONObject("pipe_data");
            // If "pipe_data" is absent, the bean keeps its defaults. pipeData is never left null.
            if (pipeDataObj != null) {
                pipeDataBean.appId = pipeDataObj.optString("appId");
                pipeDataBean.appName = pipeDataObj.optString("appName");
                // The response key "package" maps to packageName.
                pipeDataBean.packageName = pipeDataObj.optString("package");
                pipeDataBean.settingGetPackageList = pipeDataObj.optBoolean("settingGetPackageList");
                pipeDataBean.settingReplaceAppName = pipeDataObj.optString("settingReplaceAppName");
                pipeDataBean.settingReplaceAppPackage = pipeDataObj.optString("settingReplaceAppPackage");
                pipeDataBean.settingReplaceAppVer = pipeDataObj.optString("settingReplaceAppVer");
                pipeDataBean.settingReplacePackage = pipeDataObj.optBoolean("settingReplacePackage");
                pipeDataBean.detailLogSwitch = pipeDataObj.optBoolean("detailLogSwitch");
                pipeDataBean.debugLogSwitch = pipeDataObj.optBoolean("debugLogSwitch");
                pipeDataBean.blockAppVers = pipeDataObj.optString("blockAppVers");
                pipeDataBean.blockSDKVers = pipeDataObj.optString("blockSDKVers");
            }
            baseEntity.pipeData = pipeDataBean;

            BaseEntity.AdConfigurationBean adConfigurationBean = new BaseEntity.AdConfigurationBean();
            JSONObject adConfigObj = jsonObj.optJSONObject("adConfiguration");
            // If "adConfiguration" is absent, the bean keeps its defaults. adConfiguration is
            // never left null. Missing counts and durations read as 0.
            if (adConfigObj != null) {
                adConfigurationBean.splashAutoClose = adConfigObj.optBoolean("splashAutoClose");
                adConfigurationBean.splashAutoCloseCountdown = adConfigObj.optInt("splashAutoCloseCountdown");
                adConfigurationBean.interstitialExposureTm = adConfigObj.optInt("interstitialExposureTm");
                adConfigurationBean.nativeExposureTm = adConfigObj.optInt("nativeExposureTm");
                adConfigurationBean.splashExposureTm = adConfigObj.optInt("splashExposureTm");
                adConfigurationBean.ctaShakeButtonText = adConfigObj.optString("ctaShakeButtonText");
                adConfigurationBean.ctaNativeButtonText = adConfigObj.optString("ctaNativeButtonText");
                adConfigurationBean.ctaNoShakeButtonText = adConfigObj.optString("ctaNoShakeButtonText");
                adConfigurationBean.ctaInterstitialButtonText = adConfigObj.optString("ctaInterstitialButtonText");
                // A missing or non-numeric key yields NaN, not 0, so check it with Double.isNaN
                // rather than comparing to zero.
                adConfigurationBean.templateMinImpression = adConfigObj.optDouble("templateMinImpression");
                adConfigurationBean.selfDrawMinImpression = adConfigObj.optDouble("selfDrawMinImpression");
            }
            baseEntity.adConfiguration = adConfigurationBean;

            // optString stores the value's text form. If the value is a JSON array, this is its
            // JSON text, not a list.
            baseEntity.installedApps = jsonObj.optString("installedApps");
        } catch (JSONException e) {
            e.printStackTrace();
            LogUtils.logException("AdResponse", e);
        }
        return baseEntity;
    }
}
