package io.dcloud.api.custom.type.feed;

import java.util.ArrayList;
import java.util.List;

import io.dcloud.api.custom.type.UniAdCustomBaseLoader;

/**
 * Stand-in for the uni-app host's native (feeds) loader (not the real runtime): it keeps the ads
 * the adapter hands on, for the host's page.
 */
public abstract class UniAdCustomNativeAdLoader extends UniAdCustomBaseLoader {
    public final List<UniAdCustomNativeAd> loaded = new ArrayList<>();

    protected UniAdCustomNativeAdLoader() {
        super("native");
    }

    public void onLoadSuccess(List<? extends UniAdCustomNativeAd> ads) {
        loaded.addAll(ads);
        report("onLoadSuccess", ads.size());
    }
}
