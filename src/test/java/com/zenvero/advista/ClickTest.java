/*
 * Checks what a tap on an ad sets off, through the uni-app host under Robolectric: most tests
 * start the SDK with demo-app, show a native ad, tap one of its views, and then read the host's
 * callback lines and the server's served lines to see which tracking URLs went out and which
 * activity started. Two tests need no shown ad. One builds the APK download helper and checks its
 * completion receiver. The other puts items straight into the tracking queue's three queues,
 * against a local HTTP server that answers 503 once, to check retry spacing, dropping and batch
 * completion.
 */
package com.zenvero.advista;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;

import com.sun.net.httpserver.HttpServer;
import com.zenvero.advista.mob.ad.TrackQueueProcessor;
import com.zenvero.advista.mob.view.BaseAdView;
import com.zenvero.advista.web.ApkDownloadManager;
import com.zenvero.advista.web.WebActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowApplication;

import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Clicks: landing page, deep links and the tracking queue. */
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class ClickTest extends HostTestBase {

    /**
     * The tap comes only after the native onAdShow callback line has appeared within 5 s. The view
     * is returned so the caller can destroy its template ad when the test ends.
     */
    private BaseAdView showAndTap(String slot, int id) {
        BaseAdView view = NativeAdTest.show(host, slot);
        assertTrue(host.waitFor("native onAdShow", 5000));
        host.tap(host.find(id));
        return view;
    }

    @Test
    public void tapOpensTheLandingPageAndTracksTheTouchPoint() throws Exception {
        host.init("demo-app", true);
        BaseAdView view = showAndTap("native-image", R.id.advista_iv_ad);
        assertTrue(events().toString(), events().contains("native onAdClicked[]"));
        View image = host.find(R.id.advista_iv_ad);
        // The tap lands at the view's centre, so all four coordinates are half the view's size,
        // with integer division. A 301x200 image gives "&dx=150&dy=100&ux=150&uy=100&ts=". The
        // string stops at "&ts=" so that any timestamp still matches.
        String touch = "&dx=" + image.getWidth() / 2 + "&dy=" + image.getHeight() / 2
                + "&ux=" + image.getWidth() / 2 + "&uy=" + image.getHeight() / 2 + "&ts=";
        // Exactly one served line must hold both the click path for this slot and the touch
        // parameters.
        assertEquals(1, NativeAdTest.awaitServed(this, 5000, "/track/click?slot=native-image", touch));
        // The tap starts a WebActivity, and its WebView has loaded the slot's landing URL.
        WebActivity web = (WebActivity) host.followStartedActivity();
        String landing = shadowOf(web.webView).getLastLoadedUrl();
        assertTrue(landing, landing.endsWith("/landing/native-image"));
        // back walks the page history before it closes the page
        shadowOf(web.webView).setCanGoBack(true);
        web.backButton.performClick();
        assertFalse(web.isFinishing());
        assertEquals(1, shadowOf(web.webView).getGoBackInvocations());
        // With no history left, the next back press has nothing to walk and finishes the activity.
        shadowOf(web.webView).setCanGoBack(false);
        web.backButton.performClick();
        assertTrue(web.isFinishing());
        view.templateAd.destroyAd();
        // a landing page without a URL closes at once
        assertTrue(Robolectric.buildActivity(WebActivity.class, new Intent()).setup().get().isFinishing());
    }

    @Test
    public void deepLinkNoAppHandlesSendsTheFailureTrackAndOpensTheLandingPage() throws Exception {
        host.init("demo-app", true);
        BaseAdView view = showAndTap("click-deeplink", R.id.advista_tv_title);
        // The failure track goes out once, and the landing page opens instead.
        assertEquals(1, NativeAdTest.awaitServed(this, 5000, "/track/deeplink_fail?slot=click-deeplink&"));
        WebActivity web = (WebActivity) host.followStartedActivity();
        assertTrue(shadowOf(web.webView).getLastLoadedUrl().endsWith("/landing/click-deeplink"));
        // Neither outcome may send both tracks.
        assertTrue(served("/track/deeplink_success").isEmpty());
        view.templateAd.destroyAd();
    }

    @Test
    public void deepLinkAnAppHandlesSendsTheSuccessTrackOnceThisAppLeavesTheForeground() throws Exception {
        host.init("demo-app", true);
        Context app = RuntimeEnvironment.getApplication();
        ResolveInfo handler = new ResolveInfo();
        handler.activityInfo = new ActivityInfo();
        handler.activityInfo.packageName = "com.example.demo";
        handler.activityInfo.name = "com.example.demo.OpenActivity";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("advistademo://open")), handler);
        ActivityManager manager = (ActivityManager) host.activity.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(app.getPackageName(), 1, null);
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
        shadowOf(manager).setProcesses(Collections.singletonList(process));

        BaseAdView view = showAndTap("click-deeplink", R.id.advista_tv_title);
        // The tap starts a chooser for the deep link, not the landing page.
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(host.activity).getNextStartedActivity().getAction());
        // After 1.5 s the process importance drops to CACHED, so the app is no longer in the
        // foreground. The success track must then arrive within 5 s.
        host.pass(1500);
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        assertEquals(1, NativeAdTest.awaitServed(this, 5000, "/track/deeplink_success?slot=click-deeplink&"));
        assertTrue(served("/track/deeplink_fail").isEmpty());
        // No further activity is started, so there is no landing-page fallback when the deep link
        // opened.
        assertNull(shadowOf(host.activity).getNextStartedActivity());
        view.templateAd.destroyAd();
    }

    @Test
    public void apkLinkWithAQueryOnTheLandingPageGoesToAnApp() throws Exception {
        host.init("demo-app", true);
        BaseAdView view = showAndTap("native-image", R.id.advista_iv_ad);
        WebActivity web = (WebActivity) host.followStartedActivity();
        // The APK URL carries a query and a fragment, and shouldOverrideUrlLoading is called
        // directly with it.
        String apk = server.url("/files/demo.apk?channel=ad#top");
        shadowOf(web.webView).getWebViewClient().shouldOverrideUrlLoading(web.webView, apk);
        Intent opened = shadowOf(web).getNextStartedActivity();
        // The page hands it to a VIEW intent whose data is the whole URL unchanged, query and
        // fragment included.
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(apk, opened.getDataString());
        web.finish();
        view.templateAd.destroyAd();
    }

    @Test
    public void apkDownloadReceiverTakesACompletedDownload() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Constructing the helper must register exactly one receiver for ACTION_DOWNLOAD_COMPLETE,
        // counted over every receiver the application holds.
        new ApkDownloadManager(host.activity);
        int receivers = 0;
        for (ShadowApplication.Wrapper wrapper : shadowOf(app).getRegisteredReceivers()) {
            receivers += wrapper.getIntentFilter().hasAction(DownloadManager.ACTION_DOWNLOAD_COMPLETE) ? 1 : 0;
        }
        assertEquals(1, receivers);
        DownloadManager downloads = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        // A real enqueue id is broadcast as completed. The test asserts nothing after this, so it
        // passes as long as handling the broadcast within 100 ms throws nothing.
        long id = downloads.enqueue(new DownloadManager.Request(Uri.parse(server.url("/files/demo.apk"))));
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        host.pass(100);
    }

    @Test
    public void tracksAreRetriedAfterA5xxAndDroppedOnA4xxOrWhenTooOld() throws Exception {
        List<Long> hits = new CopyOnWriteArrayList<>();
        // Port 0 takes a free port. The handler records the time of each hit and answers 503 to
        // the first request only and 200 after that. The -1 length means no body.
        HttpServer flaky = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        flaky.createContext("/", exchange -> {
            hits.add(System.currentTimeMillis());
            exchange.sendResponseHeaders(hits.size() == 1 ? HttpURLConnection.HTTP_UNAVAILABLE : HttpURLConnection.HTTP_OK, -1);
            exchange.close();
        });
        flaky.start();
        try {
            // The queue instance is shared by every test in the sandbox, so a nanoTime id keeps
            // these URLs apart from any earlier run's.
            TrackQueueProcessor queue = TrackQueueProcessor.TrackQueueProcessorHolder.instance;
            String id = Long.toString(System.nanoTime());
            String retried = "http://127.0.0.1:" + flaky.getAddress().getPort() + "/t?" + id;
            String missing = server.url("/gone/" + id), old = server.url("/track/old?" + id);
            // one retry allowed: the retry at the limit is still sent
            TrackQueueProcessor.TrackData once = track(queue, retried, 0);
            once.maxRetries = 1;
            queue.firstQueue.offer(once);
            // The server answers 404 for this path, so the item must be served exactly once and
            // never retried.
            queue.secondQueue.offer(track(queue, missing, 0));
            // a batch whose one item is dropped unsent still completes, as failed
            TrackQueueProcessor.TrackData tooOld = track(queue, old, 60001);
            tooOld.batchId = "batch-" + id;
            // The batch expects one item, and its listener records each completion as "id success
            // failed".
            TrackQueueProcessor.BatchInfo batch = new TrackQueueProcessor.BatchInfo(1);
            List<String> completed = new CopyOnWriteArrayList<>();
            batch.listener = (batchId, success, failed) -> completed.add(batchId + " " + success + " " + failed);
            queue.batches.put(tooOld.batchId, batch);
            queue.thirdQueue.offer(tooOld);
            // The loop polls for up to 9 s until both hits have arrived. The further 1.5 s lets
            // any extra retry show up before the counts are checked.
            for (long end = System.currentTimeMillis() + 9000; hits.size() < 2 && System.currentTimeMillis() < end; ) {
                Thread.sleep(50);
            }
            Thread.sleep(1500);
            assertEquals(2, hits.size());
            // The retry came at least 2 s after the 503.
            assertTrue(hits.get(1) - hits.get(0) >= 2000);
            assertEquals(served().toString(), 1, served("/gone/" + id, "404").size());
            assertTrue(served("/track/old?" + id).isEmpty());
            // The batch completed once, not successful, with the old URL as its only failed item.
            assertEquals(Collections.singletonList(tooOld.batchId + " false [" + old + "]"), completed);
            // Each key that track added must be gone once its item was sent or dropped.
            assertFalse(queue.inFlightKeys.contains(retried) || queue.inFlightKeys.contains(missing) || queue.inFlightKeys.contains(old));
        } finally {
            flaky.stop(0);
        }
    }

    /**
     * Builds an item with a 60 s maximum age and 3 retries, and moves createdAt back by ageMs. It
     * also puts the URL in inFlightKeys, which the test later expects the queue to have cleared.
     */
    private static TrackQueueProcessor.TrackData track(TrackQueueProcessor queue, String url, long ageMs) {
        TrackQueueProcessor.TrackData data = new TrackQueueProcessor.TrackData();
        data.url = url;
        data.maxAgeMillis = 60000;
        data.maxRetries = 3;
        data.createdAt -= ageMs;
        queue.inFlightKeys.add(url);
        return data;
    }
}
