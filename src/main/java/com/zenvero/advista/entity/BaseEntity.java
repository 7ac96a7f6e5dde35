/*
 * Plain data holder for the answer to the init request. It holds a top-level code, log store, IPv4
 * address and installed-apps text, plus nested app settings in PipeDataBean and ad display
 * settings in AdConfigurationBean. Every field is public and assigned directly; unset fields keep
 * Java defaults (0, false, null).
 */
package com.zenvero.advista.entity;

/**
 * The ad platform's answer to the init (configuration) request, as AdResponse.parseBaseEntity
 * fills it.
 */
public class BaseEntity {
    public int code;
    public String logStore;
    public String ipv4;
    public PipeDataBean pipeData;
    public AdConfigurationBean adConfiguration;
    public String installedApps;

    /**
     * App identity, replacement app name, package and version values, log switches, and block
     * lists held as text.
     */
    public static class PipeDataBean {
        public String appId;
        public String appName;
        public String packageName;
        public boolean settingGetPackageList;
        public String settingReplaceAppName;
        public String settingReplaceAppPackage;
        public String settingReplaceAppVer;
        public boolean settingReplacePackage;
        public boolean detailLogSwitch;
        public boolean debugLogSwitch;
        public String blockAppVers;
        public String blockSDKVers;
    }

    /**
     * Ad display settings: splash auto-close with its countdown, per-format exposure times, button
     * texts, and two minimum-impression values held as doubles.
     */
    public static class AdConfigurationBean {
        public boolean splashAutoClose;
        public int splashAutoCloseCountdown;
        public int interstitialExposureTm;
        public int nativeExposureTm;
        public int splashExposureTm;
        public String ctaShakeButtonText;
        public String ctaNativeButtonText;
        public String ctaNoShakeButtonText;
        public String ctaInterstitialButtonText;
        public double templateMinImpression;
        public double selfDrawMinImpression;
    }
}
