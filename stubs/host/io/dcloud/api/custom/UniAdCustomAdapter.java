package io.dcloud.api.custom;

import android.content.Context;

import io.dcloud.api.custom.base.UniAdPrivacyConfig;
import io.dcloud.api.custom.type.UniAdCustomBaseLoader;

import org.json.JSONObject;

/**
 * Stand-in for the uni-app host's adapter base class (not the real runtime): the hooks an adapter
 * overrides, and the init callbacks it reports, recorded by {@link UniAdEvents}.
 */
public abstract class UniAdCustomAdapter {
    public abstract UniAdCustomBaseLoader getAdsByType(int type);

    public abstract void init(Context context, JSONObject customConfig);

    public abstract int getAdapterVersion();

    public abstract void setPersonalAd(boolean personalAd);

    public abstract void setPrivacyConfig(UniAdPrivacyConfig config);

    public abstract String getSDKVersion();

    public void onInitSuccess() {
        UniAdEvents.report("init", "onInitSuccess");
    }

    public void onInitFail(int code, String message) {
        UniAdEvents.report("init", "onInitFail", code, message);
    }
}
