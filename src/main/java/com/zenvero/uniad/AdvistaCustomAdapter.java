/*
 * Bridges the host ad framework's custom-adapter contract to AdvistaSdk. The framework calls init
 * with a JSON config, then asks getAdsByType for one loader per ad format. User choices on privacy
 * and personalization arrive through setPrivacyConfig and setPersonalAd, and both are handed to
 * the SDK as AdConfig objects through saveCustomParams. The initialization state sits in a static
 * flag, so every adapter instance in the process shares it.
 */
package com.zenvero.uniad;

import android.app.Application;
import android.content.Context;
import android.text.TextUtils;

import com.zenvero.advista.sdk.AdConfig;
import com.zenvero.advista.sdk.AdvistaSdk;
import com.zenvero.advista.sdk.InitListener;

import io.dcloud.api.custom.UniAdCustomAdapter;
import io.dcloud.api.custom.base.UniAdPrivacyConfig;
import io.dcloud.api.custom.type.UniAdCustomBaseLoader;

import org.json.JSONObject;

public class AdvistaCustomAdapter extends UniAdCustomAdapter {

    /**
     * Read by the AdConfig that setAdvistaConfig builds. It starts as true until setPersonalAd
     * changes it.
     */
    private boolean personalAd = true;
    /**
     * Static, so once one SDK init succeeds, later init calls on any instance skip the SDK and
     * report success at once. It is set only inside the SDK callback, so two init calls made
     * before that callback both reach the SDK.
     */
    public static boolean isInitialized = false;
    /**
     * Each call returns a new loader for the framework's type code. Any code not listed returns
     * null, which leaves that format unsupported.
     */
    @Override
    public UniAdCustomBaseLoader getAdsByType(int type) {
        switch (type) {
            case 1:
                // 开屏
                return new AdvistaCustomSplashLoader();
            case 4:
                // 信息流
                return new AdvistaCustomNativeLoader();
            case 9:
                // 激励视频
                return new AdvistaCustomRewardLoader();
            case 15:
                // 插屏
                return new AdvistaCustomInterstitialLoader();
        }
        return null;
    }


    /**
     * The app id comes from the "appid" key. optString yields an empty string when the key is
     * missing, so a missing id and an empty id both fail with code -1 before the SDK is touched.
     */
    @Override
    public void init(Context context, JSONObject customConfig) {
        String appId = customConfig.optString("appid");
        if(TextUtils.isEmpty(appId)) {
            onInitFail(-1,"appId is empty");
            return;
        }
        if(!isInitialized) {
            AdvistaSdk.getInstance().init(appId,(Application) context.getApplicationContext(), new InitListener() {
                @Override
                public void onInitSuccess() {
                    isInitialized = true;
                    // The outer-class qualifier is needed here, because the listener's own
                    // onInitSuccess would otherwise call itself instead of notifying the
                    // framework.
                    AdvistaCustomAdapter.this.onInitSuccess();
                }

                @Override
                public void onInitFailed(int code, String message) {
                    isInitialized = false;
                    onInitFail(code,message);
                }
            });
        } else {
            onInitSuccess();
        }
    }

    @Override
    public int getAdapterVersion() {
        return 1;
    }

    /**
     * Stores the flag for later privacy configs and saves an AdConfig at once. That AdConfig
     * overrides only isUsePersonalRecommend and returns the value passed in.
     */
    @Override
    public void setPersonalAd(boolean personalAd) {
        this.personalAd = personalAd;
        try {
            AdvistaSdk.getInstance().saveCustomParams(new AdConfig() {
                @Override
                public boolean isUsePersonalRecommend() {
                    return personalAd;
                }
            });
        }catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void setPrivacyConfig(UniAdPrivacyConfig uniAdPrivacyConfig) {
        setAdvistaConfig(uniAdPrivacyConfig);
    }


    /**
     * The anonymous AdConfig keeps references to uniAdPrivacyConfig and to this adapter. Each
     * getter therefore reads the privacy object and the current personalAd field whenever the SDK
     * queries it, not when this method runs.
     */
    private void setAdvistaConfig(UniAdPrivacyConfig uniAdPrivacyConfig) {
        if(uniAdPrivacyConfig == null) {
            return;
        }
        try {
            AdvistaSdk.getInstance().saveCustomParams(new AdConfig() {

                @Override
                public boolean isUsePersonalRecommend() {
                    return personalAd;
                }

                @Override
                public boolean isCanGetGeo() {
                    // 是否可以获取地理位置
                    return uniAdPrivacyConfig.isCanUseLocation();
                }

                @Override
                public boolean isCanGetMac() {
                    // 是否可以获取 MAC 地址
                    return uniAdPrivacyConfig.isCanGetMacAddress();
                }

                @Override
                public boolean isCanGetAppList() {
                    // 是否可以获取应用列表
                    return uniAdPrivacyConfig.isCanGetInstallAppList();
                }

                @Override
                public boolean isCanGetWifiState() {
                    // 是否允许获取 WiFi 状态
                    return uniAdPrivacyConfig.isCanUseWifiState();
                }

                @Override
                public boolean isCanGetImei() {
                    // 是否允许获取 IMEI 号
                    return uniAdPrivacyConfig.isCanUsePhoneState();
                }

                @Override
                public boolean isCanGetOaid() {
                    // 是否允许获取 OAID
                    return uniAdPrivacyConfig.isCanGetOAID();
                }

                @Override
                public boolean isCanGetAndroidId() {
                    return uniAdPrivacyConfig.isCanGetAndroidId();
                }
            });
        }catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public String getSDKVersion() {
        return AdvistaSdk.geVersion();
    }
}
