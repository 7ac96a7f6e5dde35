package io.dcloud.api.custom.type.feed;

import android.view.View;

import io.dcloud.api.custom.UniAdEvents;

/**
 * Stand-in for the uni-app host's native ad (not the real runtime): the host renders it, adds its
 * view to the page, and hears its callbacks, recorded by {@link UniAdEvents}.
 */
public abstract class UniAdCustomNativeAd {
    public abstract void render();

    public abstract View getNativeAd();

    public abstract void destroy();

    public void onRenderSuccess() {
        UniAdEvents.report("native", "onRenderSuccess");
    }

    public void onShowError(int code, String message) {
        UniAdEvents.report("native", "onShowError", code, message);
    }

    public void onAdShow() {
        UniAdEvents.report("native", "onAdShow");
    }

    public void onAdClicked() {
        UniAdEvents.report("native", "onAdClicked");
    }

    public void onAdClosed(String reason) {
        UniAdEvents.report("native", "onAdClosed", reason);
    }
}
