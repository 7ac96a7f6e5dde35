package io.dcloud.api.custom.type.interstitial;

import android.app.Activity;

import io.dcloud.api.custom.type.UniAdCustomBaseLoader;

/**
 * Stand-in for the uni-app host's interstitial loader (not the real runtime).
 */
public abstract class UniAdCustomInterstitialLoader extends UniAdCustomBaseLoader {
    protected UniAdCustomInterstitialLoader() {
        super("interstitial");
    }

    public abstract void show(Activity activity);

    public abstract boolean isReady();

    public abstract void destroy();
}
