/*
 * Runs a uni-app-style host through each configured ad slot under Robolectric. run reads the
 * server port, app id, privacy answer and slot list from system properties, initialises the host
 * once, then builds a UniAdSlot for each space-separated spec and hands it to play. play loads
 * through the host and shows the ad by type: splash, native render, reward or interstitial. It
 * then waits for onAdShow, prints the images on screen and acts as a user would: it skips a
 * splash, waits out a reward video, or taps the ad and finishes any landing activity, and finally
 * taps a close view if one is still shown. Every wait polls UniAdEvents.LINES through
 * host.waitFor, so a callback that never arrives ends that slot's play and the loop moves on to
 * the next spec.
 */
package example;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.zenvero.advista.R;

import io.dcloud.api.custom.UniAdEvents;
import io.dcloud.api.custom.base.UniAdSlot;
import io.dcloud.api.custom.type.UniAdCustomBaseLoader;
import io.dcloud.api.custom.type.feed.UniAdCustomNativeAd;
import io.dcloud.api.custom.type.feed.UniAdCustomNativeAdLoader;
import io.dcloud.api.custom.type.interstitial.UniAdCustomInterstitialLoader;
import io.dcloud.api.custom.type.reward.UniAdCustomRewardLoader;
import io.dcloud.api.custom.type.splash.UniAdCustomSplashLoader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The example: plays a uni-app host against the stand-in server (README). Its command line, as
 * system properties: advista.server.port, example.appid, example.privacy (yes or no) and
 * example.slots, each "TYPE:SLOT" or, for native, "4:SLOT:WIDTHxHEIGHT" (pixels).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class UniAppExample {

    /**
     * Robolectric runs this on its simulated main looper with a 360x640 dp, xxhdpi screen, as set
     * by the Config qualifiers.
     */
    @Test
    public void run() throws Exception {
        // Integer.getInteger falls back to 18080 when the property is unset or is not an integer.
        UniAppHost host = new UniAppHost(Integer.getInteger("advista.server.port", 18080));
        // Privacy counts as allowed unless the property is exactly "no"; any other value,
        // including "NO", allows it.
        host.init(System.getProperty("example.appid", "demo-app"),
                !"no".equals(System.getProperty("example.privacy", "yes")));
        String slots = System.getProperty("example.slots",
                "1:splash-image 4:native-image:1080x600 15:interstitial-image 9:reward-video");
        // Specs are split on runs of whitespace after trimming; an empty property leaves one empty
        // spec, and parseInt then throws NumberFormatException and stops the run.
        for (String spec : slots.trim().split("\\s+")) {
            String[] part = spec.split(":");
            int type = Integer.parseInt(part[0]);
            // Example: "4:native-image:1080x600" splits into ["4", "native-image", "1080x600"], so
            // size is ["1080", "600"]; "15:interstitial-image" has only two parts and gets 0x0.
            String[] size = part.length > 2 ? part[2].split("x") : new String[]{"0", "0"};
            // Every slot gets the same user id and extra text.
            UniAdSlot slot = new UniAdSlot(part[1], Integer.parseInt(size[0]), Integer.parseInt(size[1]), "user-1", "level=3");
            play(host, type, slot);
        }
    }

    /** Loads the slot, shows the ad as uni-app does, and clicks, skips or closes as a user would. */
    static void play(UniAppHost host, int type, UniAdSlot slot) {
        // host.load has already waited up to 10 s for onLoad, but its outcome is not checked here;
        // a failed load shows up later as an empty native list or a missing onAdShow.
        UniAdCustomBaseLoader loader = host.load(type, slot);
        // kind gives the prefix of this ad's callback lines; for example, type 15 falls through to
        // "interstitial".
        String kind = UniAppHost.kind(type);
        if (type == 1) {
            ((UniAdCustomSplashLoader) loader).show(host.page);
        } else if (type == 4) {
            // A native load that produced no ad ends play for this slot without waiting.
            if (((UniAdCustomNativeAdLoader) loader).loaded.isEmpty()) {
                return;
            }
            // uni-app's order: render, then, on onRenderSuccess, the view goes into the page at
            // the page's width and its own height
            UniAdCustomNativeAd ad = ((UniAdCustomNativeAdLoader) loader).loaded.get(0);
            // Counting the lines before render shows whether render reported anything
            // synchronously.
            int seen = UniAdEvents.LINES.size();
            ad.render();
            // Any new line, not only onRenderSuccess, skips the wait; otherwise play waits up to
            // 10 s for onRenderSuccess and gives up on this slot if it never comes.
            if (UniAdEvents.LINES.size() == seen && !host.waitFor(kind + " onRenderSuccess", 10000)) {
                return;
            }
            // A null view is not added to the page, but play still goes on to wait for onAdShow.
            View view = ad.getNativeAd();
            if (view != null) {
                host.page.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            }
        } else if (type == 9) {
            ((UniAdCustomRewardLoader) loader).show(host.activity);
        } else {
            ((UniAdCustomInterstitialLoader) loader).show(host.activity);
        }
        // waitFor counts device time, advanced 100 ms per step, so 10000 ms is at most 100 steps.
        if (!host.waitFor(kind + " onAdShow", 10000)) {
            return;
        }
        System.out.println("[host] " + kind + " images on screen:" + host.shownImages());
        if (type == 1) {
            host.tap(host.find(R.id.advista_tv_skip));
            host.waitFor(kind + " onAdClosed", 3000);
            return;
        }
        if (type == 9) {
            // A reward ad is not tapped; play waits the video length plus 5 s (20000 ms) for
            // onAdPlayEnd and then falls through to the close step.
            host.waitFor("reward onAdPlayEnd", UniAppHost.VIDEO_MS + 5000);
        } else {
            // A native ad is clicked on its title and an interstitial on its image view.
            host.tap(host.find(type == 4 ? R.id.advista_tv_title : R.id.advista_iv_ad));
            host.waitFor(kind + " onAdClicked", 3000);
            // Only a started WebActivity is built and returned; any other intent yields null and
            // nothing is finished.
            Activity landing = host.followStartedActivity();
            if (landing != null) {
                System.out.println("[host] started " + landing.getClass().getSimpleName());
                landing.finish();
            }
        }
        // The close control may be an image or a text view depending on the layout, so the image
        // one is tried first.
        View close = host.find(R.id.advista_iv_close);
        if (close == null) {
            close = host.find(R.id.advista_tv_close);
        }
        // the slot's SplashBehavior may have closed the ad after the click already
        if (close != null) {
            // The close tap waits 3 s for onAdClosed, and that result is not checked.
            host.tap(close);
            host.waitFor(kind + " onAdClosed", 3000);
        }
    }
}
