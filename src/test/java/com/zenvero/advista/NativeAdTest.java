/*
 * Exercises native feed ads loaded through the adapter on a 1080 px (360 dp) screen. The tests
 * cover show, click and close with their tracking hits, exposure that waits for visible time, one
 * layout per template, a too-narrow container failing, video with progress and a replay area, and
 * shake turned into a click. load requests type 4 with the given width, renders the first loaded
 * ad and waits for onRenderSuccess. show builds on load with the full 1080 px width and adds the
 * view to the page. awaitServed keeps advancing host time while it polls the server, so
 * main-looper timers and background sends both make progress.
 */
package com.zenvero.advista;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Rect;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zenvero.advista.mob.ad.GlobalShakeManager;
import com.zenvero.advista.mob.view.BaseAdView;

import example.UniAppHost;
import io.dcloud.api.custom.base.UniAdSlot;
import io.dcloud.api.custom.type.feed.UniAdCustomNativeAd;
import io.dcloud.api.custom.type.feed.UniAdCustomNativeAdLoader;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

/** Native (feeds) ads through the adapter, on a 1080 px wide (360 dp) phone. */
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class NativeAdTest extends HostTestBase {

    /** getAdsByType(4), load with the slot's width in px, render; the ad, or null after onLoadFail. */
    static UniAdCustomNativeAd load(UniAppHost host, String slot, int widthPx) {
        // The slot height is 600 and the user id fixed. An onLoadFail leaves loader.loaded empty,
        // and null is how callers such as the too-narrow test see the failure.
        UniAdCustomNativeAdLoader loader = (UniAdCustomNativeAdLoader) host.load(4, new UniAdSlot(slot, widthPx, 600, "user-1", ""));
        if (loader.loaded.isEmpty()) {
            return null;
        }
        UniAdCustomNativeAd ad = loader.loaded.get(0);
        ad.render();
        // The wait's result is not checked here; a missing render shows up in the callers' later
        // assertions.
        host.waitFor("native onRenderSuccess", 5000);
        return ad;
    }

    /** Loads a full-width ad and puts its view into the host's page, as uni-app does. */
    static BaseAdView show(UniAppHost host, String slot) {
        BaseAdView view = (BaseAdView) load(host, slot, 1080).getNativeAd();
        host.page.addView(view);
        return view;
    }

    /** Waits (in real time too: tracks go out from a background queue) for a server line with all parts. */
    static int awaitServed(HostTestBase test, long ms, String... parts) throws InterruptedException {
        // The loop is bounded by wall-clock time ms. Each round advances host time by 100 ms, so
        // timers on the main looper fire while the queue sends in real time. It returns the match
        // count at the end, 0 on timeout.
        for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end && test.served(parts).isEmpty(); ) {
            test.host.pass(100);
        }
        return test.served(parts).size();
    }

    @Test
    public void nativeAdShowsClicksAndCloses() throws Exception {
        host.init("demo-app", true);
        BaseAdView view = show(host, "native-image");
        assertTrue(events().toString(), host.waitFor("native onAdShow", 5000));
        // A tap on the title counts as a click on the ad.
        host.tap(host.find(R.id.advista_tv_title));
        assertTrue(events().toString(), events().contains("native onAdClicked[]"));
        // Exactly one click hit is required for the slot.
        assertEquals(1, awaitServed(this, 5000, "/track/click?slot=native-image"));
        // The click started a landing activity, which is finished so the page is in front again
        // before close is tapped.
        host.followStartedActivity().finish();
        host.tap(host.find(R.id.advista_iv_close));
        assertTrue(events().contains("native onAdClosed[]"));
        // Closing must detach the view from the page and destroy its template ad.
        assertNull(view.getParent());
        assertTrue(view.templateAd.destroyed);
        // A real 1.5 s sleep gives any late tracking hit time to arrive, so the check for exactly
        // one impression would catch a duplicate.
        Thread.sleep(1500);
        assertEquals(served().toString(), 1, served("/track/imp?slot=native-image").size());
    }

    @Test
    public void exposureWaitsUntilTheViewIsVisibleForTheConfiguredTime() throws Exception {
        host.init("demo-app", true);
        UniAdCustomNativeAd ad = load(host, "native-right", 1080);
        View view = ad.getNativeAd();
        // Three seconds pass before the view is attached, and that time must not count toward
        // exposure.
        host.pass(3000);
        host.page.addView(view);
        // After 800 ms of visibility there is still no onAdShow, but it must come within the next
        // 1.5 s.
        host.pass(800);
        assertFalse(events().toString(), events().contains("native onAdShow[]"));
        assertTrue(host.waitFor("native onAdShow", 1500));
        assertEquals(1, awaitServed(this, 3000, "/track/imp?slot=native-right"));
        ad.destroy();
    }

    @Test
    public void eachTemplateIdHasItsOwnLayout() throws Exception {
        host.init("demo-app", true);
        // Each slot uses a different template. native-image is expected to place its image on the
        // left, hence the expected name native-left.
        for (String slot : new String[]{"native-image", "native-right", "native-top", "native-bottom"}) {
            UniAdCustomNativeAd ad = load(host, slot, 1080);
            host.page.addView(ad.getNativeAd());
            // Lets layout run so the rects below hold measured positions.
            host.pass(100);
            Rect image = new Rect(), title = new Rect();
            host.find(R.id.advista_iv_ad).getGlobalVisibleRect(image);
            host.find(R.id.advista_tv_title).getGlobalVisibleRect(title);
            // Classifies the image against the title by their edges, checked in the order left,
            // right, top, bottom, else overlapping. For example, image.right 400 with title.left
            // 420 gives left.
            String where = image.right <= title.left ? "left" : image.left >= title.right ? "right"
                    : image.bottom <= title.top ? "top" : image.top >= title.bottom ? "bottom" : "overlapping";
            assertEquals(slot, slot.equals("native-image") ? "native-left" : slot, "native-" + where);
            ad.destroy();
            // Clears the page so the next round's find sees only the next ad's views.
            host.page.removeAllViews();
        }
    }

    @Test
    public void tooNarrowAContainerFailsWith70004() throws Exception {
        host.init("demo-app", true);
        // 500 px is 167 dp, under half (templateMinImpression) of the 360 dp screen
        assertNull(load(host, "native-image", 500));
        // The last event must be the load failure, and it must carry code 70004.
        assertTrue(events().toString(), events().get(events().size() - 1).startsWith("native onLoadFail[70004"));
    }

    @Test
    public void videoPlaysWithProgressThenShowsTheReplayArea() throws Exception {
        host.init("demo-app", true);
        UniAdCustomNativeAd ad = load(host, "native-video", 1080);
        BaseAdView view = (BaseAdView) ad.getNativeAd();
        host.page.addView(view);
        host.pass(3000);
        // Three seconds in, playback has started, the bar has progressed and the time label must
        // read between 00:10 and 00:13.
        assertTrue(view.mediaPlayer.isPlaying());
        assertTrue(((ProgressBar) host.find(R.id.advista_video_progress)).getProgress() > 0);
        assertTrue(((TextView) host.find(R.id.advista_tv_video_progress)).getText().toString().matches("00:1[0-3]"));
        // Passing VIDEO_MS more ends the video, so the player stops and the replay area shows.
        host.pass(UniAppHost.VIDEO_MS);
        assertFalse(view.mediaPlayer.isPlaying());
        assertTrue(host.find(R.id.advista_ct_reload).isShown());
        ad.destroy();
        // Destroy must release the player and clear the template ad's view reference.
        assertNull(view.mediaPlayer);
        assertNull(view.templateAd.adView);
    }

    @Test
    public void shakeBecomesOneClick() throws Exception {
        host.init("demo-app", true);
        Context app = GlobalShakeManager.getInstance(host.activity).appContext;
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        // Robolectric's shadow sensor manager offers only the sensors added to it, so without this
        // there would be no accelerometer to listen to.
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).addSensor(accelerometer);
        UniAdCustomNativeAd ad = load(host, "native-shake", 1080);
        BaseAdView view = (BaseAdView) ad.getNativeAd();
        host.page.addView(view);
        assertTrue(host.waitFor("native onAdShow", 5000));
        assertTrue(host.find(R.id.advista_ct_shake).isShown());
        // Shake detection must register the shared shake manager on the accelerometer once the ad
        // is shown.
        assertTrue(shadowOf(sensors).hasListener(GlobalShakeManager.instance, accelerometer));
        // A reading of (3, 9.8, 2) must not click.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[]{3, 9.8f, 2}).build());
        host.pass(200);
        assertFalse(events().contains("native onAdClicked[]"));
        // A stronger reading of (30, 9.8, 12) must produce exactly the click.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[]{30, 9.8f, 12}).build());
        assertTrue(events().contains("native onAdClicked[]"));
        // The click is recorded with the SHAKE scene.
        assertEquals(BaseAdView.ClickScene.SHAKE, view.clickScene);
        // detection ends with the click
        assertTrue(GlobalShakeManager.instance.views.isEmpty());
        assertFalse(shadowOf(sensors).hasListener(GlobalShakeManager.instance));
        ad.destroy();
    }
}
