/*
 * Supplies the ad SDK's configuration defaults for subclasses to override: personal recommendation
 * and every data-collection flag default to true, debug defaults to false.
 */
package com.zenvero.advista.sdk;

/**
 * @Desc adsdk 配置
 */
public abstract class AdConfig {
    public boolean isUsePersonalRecommend() {
        return true;
    }
    public boolean isDebug() {
        return false;
    }

    public boolean isCanGetGeo() {
        return true;
    }
    public boolean isCanGetMac() {
        return true;
    }
    public boolean isCanGetAppList() {
        return true;
    }
    public boolean isCanGetWifiState() {
        return true;
    }
    public boolean isCanGetImei() {
        return true;
    }
    public boolean isCanGetOaid() {
        return true;
    }
    public boolean isCanGetAndroidId() {
        return true;
    }
    /**
     * Each identifier and location getter returns an empty string unless a subclass overrides it.
     */
    public String getAndroidId(){return "";}
    public String getImei(){return "";}
    public String getOaid(){return "";}
    public String getMac(){return "";}
    public String getGeo(){return "";}
}
