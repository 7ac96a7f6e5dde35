package io.dcloud.api.custom.type.splash;

import android.view.ViewGroup;

import io.dcloud.api.custom.type.UniAdCustomBaseLoader;

/**
 * Stand-in for the uni-app host's splash loader (not the real runtime): the host shows the ad in
 * a container of its own.
 */
public abstract class UniAdCustomSplashLoader extends UniAdCustomBaseLoader {
    protected UniAdCustomSplashLoader() {
        super("splash");
    }

    public abstract void show(ViewGroup container);

    public abstract boolean isReady();

    public abstract void destroy();
}
