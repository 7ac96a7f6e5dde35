/*
 * Drives splash ads through the adapter against the test server. Covered are show and skip, a
 * creative arriving after show, the configured auto-close countdown, video following the
 * activity's pause and resume, clicks opening the landing page with or without closing, destroy
 * releasing the player, a repeated show, expiry of a newer cached ad, reading no-fill or released
 * data, a one-line shake hint, and load failures. show initialises, loads type 1, puts the ad into
 * host.page and waits for onAdShow. hit polls the server in real time because tracking is sent
 * from a queue thread. count tallies exact event lines, so tests can require a callback once or
 * never.
 */
package com.zenvero.advista;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenvero.advista.entity.BidResponseEntity;
import com.zenvero.advista.entity.ErrorMsg;
import com.zenvero.advista.mob.ad.AdDataModel;
import com.zenvero.advista.mob.ad.AdDataProxy;
import com.zenvero.advista.mob.ad.AdUnshownLruCache;
import com.zenvero.advista.mob.ad.TemplateAd;
import com.zenvero.advista.mob.data.AdDataCache;
import com.zenvero.advista.mob.view.BaseAdView;
import com.zenvero.advista.ut.Constant;
import com.zenvero.advista.web.WebActivity;

import io.dcloud.api.custom.base.UniAdSlot;
import io.dcloud.api.custom.type.splash.UniAdCustomSplashLoader;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.Arrays;

/** Splash ads through the adapter: show, skip, countdown, video, clicks, pause and destroy. */
public class SplashAdTest extends HostTestBase {

    /** Loads slotId, shows it in the page and waits for onAdShow. */
    private UniAdCustomSplashLoader show(String slotId) throws Exception {
        host.init("demo-app", true);
        UniAdCustomSplashLoader loader = (UniAdCustomSplashLoader) host.load(1, new UniAdSlot(slotId, 0, 0, "user-1", ""));
        // isReady must hold before show; on failure the message lists the events so far.
        assertTrue(events().toString(), loader.isReady());
        loader.show(host.page);
        assertTrue(events().toString(), host.waitFor("splash onAdShow", 3000));
        return loader;
    }

    private BaseAdView adView() {
        // The shown splash view is the page's first child, so this is valid only while an ad is in
        // the page.
        return (BaseAdView) host.page.getChildAt(0);
    }

    /** Tracking hits go out on the queue's own thread in real time: waits up to 5 s for one. */
    private boolean hit(String... parts) throws InterruptedException {
        // At most 50 waits of 100 ms; it returns as soon as a line matches.
        for (int i = 0; i < 50 && served(parts).isEmpty(); i++) {
            Thread.sleep(100);
        }
        return !served(parts).isEmpty();
    }

    private int count(String line) {
        int n = 0;
        for (String e : events()) {
            // Counts only exact matches: "splash onAdClosed[]" counts, but a line that merely
            // starts with it does not.
            n += e.equals(line) ? 1 : 0;
        }
        return n;
    }

    @Test
    public void imageSplashShowsAndSkips() throws Exception {
        show("splash-image");
        // Exactly one bid request, with the splash scene and an answer of code 0.
        assertEquals(1, served("/sdk/bid", "slot=splash-image", "scene=splash", "code 0").size());
        assertTrue(served().toString(), hit("/track/imp?slot=splash-image"));
        // An image slot builds no video view.
        assertNull(host.find(R.id.advista_video_view));
        host.tap(host.find(R.id.advista_tv_skip));
        // The last four events must be load, show, skip and then close, in that order.
        host.pass(200);
        assertEquals(Arrays.asList("splash onLoadSuccess[]", "splash onAdShow[]", "splash onAdSkip[]", "splash onAdClosed[]"),
                events().subList(events().size() - 4, events().size()));
        // Closing removes the ad view from the page.
        assertEquals(0, host.page.getChildCount());
    }

    @Test
    public void splashShownRightAfterLoadTakesItsCreativeWhenItArrives() throws Exception {
        show("splash-image");
        ImageView creative = (ImageView) host.find(R.id.advista_iv_splash);
        // The creative can arrive after show, so settle waits until the image view holds a
        // drawable with a bitmap.
        assertTrue(settle(() -> creative.getDrawable() != null));
        assertNotNull(((BitmapDrawable) creative.getDrawable()).getBitmap());
    }

    @Test
    public void countdownOfTheConfiguredSecondsClosesTheAd() throws Exception {
        host.init("demo-app", true);
        UniAdCustomSplashLoader loader = (UniAdCustomSplashLoader) host.load(1, new UniAdSlot("splash-image", 0, 0, "user-1", ""));
        loader.show(host.page);
        // idle runs the pending main-looper tasks without advancing the clock, so the label still
        // shows its starting value.
        shadowOf(Looper.getMainLooper()).idle();
        // the config answer's splashAutoCloseCountdown (5) and the label counts down from it; the
        // label is read before any device time passes, as onAdShow comes with the next second's tick
        assertEquals(5, Constant.splashAutoCloseCountdown);
        assertTrue(((TextView) host.find(R.id.advista_tv_skip)).getText().toString().endsWith(" 5"));
        // After 4 s the ad has not closed, but it must close within 2 more seconds, in line with
        // the countdown of 5.
        host.pass(4000);
        assertEquals(0, count("splash onAdClosed[]"));
        assertTrue(host.waitFor("splash onAdClosed", 2000));
        // An automatic close reports no skip.
        assertEquals(0, count("splash onAdSkip[]"));
        assertEquals(0, host.page.getChildCount());
    }

    @Test
    public void videoSplashPausesAndResumesWithTheActivity() throws Exception {
        show("splash-video");
        assertTrue(host.find(R.id.advista_iv_volume).isShown());
        MediaPlayer player = adView().mediaPlayer;
        assertTrue(player.isPlaying());
        // A bare Instrumentation calls the activity's onPause and onResume directly.
        Instrumentation instrumentation = new Instrumentation();
        instrumentation.callActivityOnPause(host.activity);
        // Eight seconds of pause outlast the countdown, yet the ad must not close: the pause holds
        // both the video and the countdown.
        host.pass(8000);
        assertFalse(player.isPlaying());
        assertEquals(0, count("splash onAdClosed[]"));
        instrumentation.callActivityOnResume(host.activity);
        host.pass(100);
        // After resume, playback goes on and the countdown then closes the ad within 6 s.
        assertTrue(player.isPlaying());
        assertTrue(host.waitFor("splash onAdClosed", 6000));
    }

    @Test
    public void clickOpensTheLandingPageAndClosesWhenTheSlotSaysSo() throws Exception {
        show("splash-image");
        // A tap on the creative is a click; for splash-image the ad must then close as well.
        host.tap(host.find(R.id.advista_iv_splash));
        host.pass(200);
        assertEquals(1, count("splash onAdClicked[]"));
        assertEquals(1, count("splash onAdClosed[]"));
        // The click started WebActivity, which is finished so it does not stay over the host.
        Activity landing = host.followStartedActivity();
        assertTrue(String.valueOf(landing), landing instanceof WebActivity);
        landing.finish();
        assertTrue(served().toString(), hit("/track/click?slot=splash-image"));
    }

    @Test
    public void countdownGoesOnWhilePausedAfterAClickWhenTheSlotSaysSo() throws Exception {
        // For splash-continue, a click must not close the ad.
        show("splash-continue");
        host.tap(host.find(R.id.advista_iv_splash));
        host.pass(200);
        assertEquals(1, count("splash onAdClicked[]"));
        assertEquals(0, count("splash onAdClosed[]"));
        MediaPlayer player = adView().mediaPlayer;
        new Instrumentation().callActivityOnPause(host.activity);
        // Only 100 ms after the pause, the video must already be held while the countdown keeps
        // running.
        host.pass(100);
        // only the video pauses; the countdown still closes the ad
        assertFalse(player.isPlaying());
        assertTrue(host.waitFor("splash onAdClosed", 6000));
    }

    @Test
    public void destroyReleasesTheShownAd() throws Exception {
        UniAdCustomSplashLoader loader = show("splash-video");
        MediaPlayer player = adView().mediaPlayer;
        loader.destroy();
        // END in the shadow player means the player was released.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
        // No splash event may arrive for 7 s, which is longer than the countdown, so the destroyed
        // ad reports nothing more.
        assertFalse(host.waitFor("splash ", 7000));
    }

    @Test
    public void showingTheSplashAgainWhileItShowsLeavesItRunning() throws Exception {
        host.init("demo-app", true);
        UniAdCustomSplashLoader loader = (UniAdCustomSplashLoader) host.load(1, new UniAdSlot("splash-image", 0, 0, "user-1", ""));
        loader.show(host.page);
        // A second show while the first is on screen must leave that one showing and closing
        // normally.
        loader.show(host.page);
        assertTrue(events().toString(), host.waitFor("splash onAdShow", 3000));
        assertTrue(host.waitFor("splash onAdClosed", 6000));
    }

    @Test
    public void newerAdOfTheSlotStillExpiresWhenAnOlderOneIsShown() throws Exception {
        host.init("demo-app", true);
        UniAdSlot slot = new UniAdSlot("splash-image", 0, 0, "user-1", "");
        UniAdCustomSplashLoader older = (UniAdCustomSplashLoader) host.load(1, slot);
        host.load(1, slot);
        // The second load of the slot is the entry cached under the slot id, while the older
        // loader is the one shown.
        TemplateAd newer = ((AdUnshownLruCache.TemplateAdEntry) AdUnshownLruCache.instance.cacheMap.get("splash-image")).ad;
        older.show(host.page);
        assertTrue(host.waitFor("splash onAdClosed", 7000));
        // Idles for the newer ad's budget window, after which it must be destroyed even though an
        // older ad of its slot was shown.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(newer.budgetWindowMillis));
        assertTrue(newer.destroyed);
    }

    @Test
    public void dataOfANoFillAnswerOrOfAReleasedAdIsReadWithoutThrowing() throws Exception {
        // A no-fill answer with an empty ads array is parsed once for each slot duration, 1 and 2.
        for (int duration : new int[] {1, 2}) {
            BidResponseEntity noFill = AdDataModel.parseBidResponse(new JSONObject()
                    .put("code", 0).put("ads", new JSONArray()).put("slotData", new JSONObject().put("duration", duration)));
            AdDataProxy proxy = new AdDataProxy(host.activity, noFill);
            // Without ads there is no video and no image, and reading that must not throw.
            assertFalse(proxy.hasVideo());
            assertFalse(proxy.hasImages());
        }
        // A cache built with null, then released, must still let notifyIfReady run without
        // throwing.
        AdDataCache cache = new AdDataCache(host.activity, null, () -> { });
        cache.release();
        cache.notifyIfReady();
    }

    @Test
    public void shakeHintWithoutALineBreakStillSetsUpTheSkip() throws Exception {
        host.init("demo-app", true);
        // Constant.splashShakeText is static, so it is saved and restored in finally to keep other
        // tests unaffected.
        String hint = Constant.splashShakeText;
        try {
            // the config answer's shake text, here a single line
            Constant.splashShakeText = "Shake your phone";
            show("splash-shake");
            // The one-line text is shown with a trailing newline.
            assertEquals("Shake your phone\n", ((TextView) host.find(R.id.advista_tv_interaction)).getText().toString());
            host.tap(host.find(R.id.advista_tv_skip));
            host.pass(200);
            // The skip must still work and report exactly one onAdSkip.
            assertEquals(1, count("splash onAdSkip[]"));
        } finally {
            Constant.splashShakeText = hint;
        }
    }

    @Test
    public void loadFailsOnAnEmptyOrUnknownSlot() throws Exception {
        host.init("demo-app", true);
        // An empty slot id fails with code 0 before any bid request is sent.
        host.load(1, new UniAdSlot("", 0, 0, "user-1", ""));
        assertTrue(events().toString(), events().get(events().size() - 1).startsWith("splash onLoadFail[0, "));
        assertTrue(served("/sdk/bid").isEmpty());
        host.load(1, new UniAdSlot("no-such-slot", 0, 0, "user-1", ""));
        // the server's code 21 (unknown slot) reaches the host as ErrorMsg's 60002
        assertEquals(1, served("/sdk/bid", "slot=no-such-slot", "code 21").size());
        // The reported message is the one ErrorMsg maps to 60002.
        assertEquals("splash onLoadFail[60002, " + ErrorMsg.codeToMessages.get(60002) + "]",
                events().get(events().size() - 1));
    }
}
