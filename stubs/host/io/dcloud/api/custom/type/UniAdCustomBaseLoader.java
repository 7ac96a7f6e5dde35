package io.dcloud.api.custom.type;

import android.app.Activity;

import io.dcloud.api.custom.UniAdEvents;
import io.dcloud.api.custom.base.UniAdSlot;

/**
 * Stand-in for the uni-app host's loader base class (not the real runtime): the callbacks every
 * kind of loader reports, recorded by {@link UniAdEvents} under the loader's kind.
 */
public abstract class UniAdCustomBaseLoader {
    private final String kind;
    private int bidType;

    protected UniAdCustomBaseLoader(String kind) {
        this.kind = kind;
    }

    public abstract void load(Activity activity, UniAdSlot slot);

    /** 1 when the slot takes part in bidding; the stand-in host never bids. */
    public int getBidType() {
        return bidType;
    }

    public void setBidPrice(int price) {
        report("setBidPrice", price);
    }

    protected void report(String method, Object... args) {
        UniAdEvents.report(kind, method, args);
    }

    public void onLoadFail(int code, String message) {
        report("onLoadFail", code, message);
    }

    public void onLoadSuccess() {
        report("onLoadSuccess");
    }

    public void onAdShow() {
        report("onAdShow");
    }

    public void onAdClicked() {
        report("onAdClicked");
    }

    public void onAdSkip() {
        report("onAdSkip");
    }

    public void onAdClosed() {
        report("onAdClosed");
    }
}
