package io.dcloud.api.custom.type.reward;

import android.app.Activity;

import io.dcloud.api.custom.type.UniAdCustomBaseLoader;

/**
 * Stand-in for the uni-app host's rewarded-video loader (not the real runtime).
 */
public abstract class UniAdCustomRewardLoader extends UniAdCustomBaseLoader {
    protected UniAdCustomRewardLoader() {
        super("reward");
    }

    public abstract void show(Activity activity);

    public abstract boolean isReady();

    public abstract void destroy();

    public void onReward() {
        report("onReward");
    }

    public void onAdPlayEnd() {
        report("onAdPlayEnd");
    }
}
