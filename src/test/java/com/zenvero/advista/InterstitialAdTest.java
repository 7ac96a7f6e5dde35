/*
 * Shows interstitial ads through the host and through the SDK's own loader. The tests check the
 * dialog, when exposure is reported, the click and close callbacks, orientation locking, back
 * handling, and the show refusals for a second show or an expired budget window. Two tests also
 * drive the image helpers, the rounded widgets and the image loaders directly. hit polls served
 * lines in real time, and settle also runs the main looper while it waits for SDK threads.
 */
package com.zenvero.advista;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.view.KeyEvent;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.zenvero.advista.mob.ad.TemplateAd;
import com.zenvero.advista.mob.ad.listener.AdListener;
import com.zenvero.advista.sdk.AdLoadParams;
import com.zenvero.advista.sdk.AdvistaSdk;
import com.zenvero.advista.util.ImageDownloader;
import com.zenvero.advista.util.image.AdImageUtil;
import com.zenvero.advista.util.image.BaseImageLoader;
import com.zenvero.advista.web.WebActivity;
import com.zenvero.advista.widget.RoundedCornerConstraintLayout;
import com.zenvero.advista.widget.TopRoundImageView;

import io.dcloud.api.custom.UniAdEvents;
import io.dcloud.api.custom.base.UniAdSlot;
import io.dcloud.api.custom.type.interstitial.UniAdCustomInterstitialLoader;

import org.junit.Test;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Interstitial ads: the dialog, exposure after the delay, click, close, back and the show checks. */
public class InterstitialAdTest extends HostTestBase {

    /**
     * Starts the SDK with privacy "yes" and loads the slot for user-1 through the host. The load
     * fails the test, printing the events, unless the loader is ready.
     */
    private UniAdCustomInterstitialLoader load(String slotId) throws Exception {
        host.init("demo-app", true);
        UniAdCustomInterstitialLoader loader = (UniAdCustomInterstitialLoader) host.load(15, new UniAdSlot(slotId, 0, 0, "user-1", ""));
        assertTrue(events().toString(), loader.isReady());
        return loader;
    }

    /**
     * The dialog shown last under Robolectric, which the interstitial opens.
     */
    private Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    /**
     * Polls up to 50 times at 100 ms, about 5 s of real time, for a served line holding every
     * part. Unlike settle, it does not run the main looper.
     */
    private boolean hit(String... parts) throws InterruptedException {
        for (int i = 0; i < 50 && served(parts).isEmpty(); i++) {
            Thread.sleep(100);
        }
        return !served(parts).isEmpty();
    }

    @Test
    public void interstitialShowsInADialogAndATapClicks() throws Exception {
        UniAdCustomInterstitialLoader loader = load("interstitial-image");
        loader.show(host.activity);
        host.pass(500);
        assertTrue(dialog().isShowing());
        ImageView creative = (ImageView) host.find(R.id.advista_iv_ad);
        assertNotNull(creative.getDrawable());
        // exposure waits for the interstitial delay of the config answer (1 s)
        assertFalse(events().contains("interstitial onAdShow[]"));
        // Exposure then arrives within 1 s of passed time, and the impression track is served.
        assertTrue(host.waitFor("interstitial onAdShow", 1000));
        assertTrue(served().toString(), hit("/track/imp?slot=interstitial-image"));

        host.tap(creative);
        assertTrue(events().toString(), events().contains("interstitial onAdClicked[]"));
        // The click opens the landing page as a WebActivity, and the click track is served.
        Activity landing = host.followStartedActivity();
        assertTrue(String.valueOf(landing), landing instanceof WebActivity);
        landing.finish();
        assertTrue(served().toString(), hit("/track/click?slot=interstitial-image"));
        // the slot closes the ad after a click
        assertTrue(events().contains("interstitial onAdClosed[]"));
        assertFalse(dialog().isShowing());
    }

    @Test
    public void closeButtonClosesAndRestoresOrientationWhileBackIsIgnored() throws Exception {
        // Portrait is set before the show so that its restoration can be checked.
        host.activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        UniAdCustomInterstitialLoader loader = load("interstitial-video");
        loader.show(host.activity);
        assertTrue(host.waitFor("interstitial onAdShow", 3000));
        assertTrue(host.find(R.id.advista_iv_volume).isShown());
        // While the ad is shown, the activity's orientation is locked.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LOCKED, host.activity.getRequestedOrientation());

        // A full back press, down and then up, leaves the dialog open after 200 ms.
        dialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        dialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        host.pass(200);
        assertTrue(dialog().isShowing());

        host.tap(host.find(R.id.advista_iv_close));
        // The close button ends with onAdClosed as the last callback line, and no click is
        // reported.
        assertEquals("interstitial onAdClosed[]", events().get(events().size() - 1));
        assertFalse(events().contains("interstitial onAdClicked[]"));
        assertFalse(dialog().isShowing());
        // Closing restores the orientation that was set before the show.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, host.activity.getRequestedOrientation());
    }

    /** The interstitial's portrait creative through the image helpers, before and after layout. */
    @Test
    public void portraitCreativeFillsItsViews() throws Exception {
        UniAdCustomInterstitialLoader loader = load("interstitial-image");
        loader.show(host.activity);
        host.pass(500);
        ImageView shown = (ImageView) host.find(R.id.advista_iv_ad);
        // settle waits for the creative's bitmap, which SDK threads fetch, and the portrait
        // creative is 600 px wide.
        assertTrue(settle(() -> ((BitmapDrawable) shown.getDrawable()).getBitmap() != null));
        Bitmap creative = ((BitmapDrawable) shown.getDrawable()).getBitmap();
        assertEquals(600, creative.getWidth());
        // given to views not yet laid out: once they are, it fills the width, or the view's shape
        ImageView wide = new ImageView(host.activity), card = new ImageView(host.activity), back = new ImageView(host.activity);
        AdImageUtil.showAdImage(creative, wide, back);
        AdImageUtil.showImageWithCorners(creative, card, back);
        host.page.addView(wide, new FrameLayout.LayoutParams(300, 600));
        host.page.addView(card, new FrameLayout.LayoutParams(300, 400));
        host.pass(100);
        float[] values = new float[9];
        wide.getImageMatrix().getValues(values);
        // A 300 px wide view showing a 600 px wide bitmap gives a horizontal scale of 300/600 =
        // 0.5.
        assertEquals(0.5f, values[Matrix.MSCALE_X], 0.001f);
        // The card's bitmap is resized to the view's 300x400.
        assertEquals("300x400", size(card));
        // a square view gets the middle of the image, not all of it squeezed
        AdImageUtil.showImageWithCorners(creative, wide, back);
        wide.setLayoutParams(new FrameLayout.LayoutParams(400, 400));
        host.pass(100);
        // Resizing the view to 400x400 gives a bitmap of exactly that size.
        assertEquals("400x400", size(wide));
        loader.destroy();
    }

    /**
     * The width and height of the view's bitmap, as "WxH".
     */
    private static String size(ImageView view) {
        Bitmap bitmap = ((BitmapDrawable) view.getDrawable()).getBitmap();
        return bitmap.getWidth() + "x" + bitmap.getHeight();
    }

    /** The rounded widgets keep the radius they are given, follow the scale type and draw any drawable. */
    @Test
    public void roundedWidgetsKeepTheirRadius() {
        // A 100x50 bitmap sits in a 200x200 view, with a 4 px radius.
        TopRoundImageView image = new TopRoundImageView(host.activity);
        image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        image.setImageBitmap(Bitmap.createBitmap(100, 50, Bitmap.Config.ARGB_8888));
        image.setCornerRadius(4);
        RoundedCornerConstraintLayout box = new RoundedCornerConstraintLayout(host.activity);
        host.page.addView(image, new FrameLayout.LayoutParams(200, 200));
        host.page.addView(box, new FrameLayout.LayoutParams(200, 200));
        host.pass(100);
        Canvas canvas = new Canvas(Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888));
        image.draw(canvas);
        ShadowCanvas.RoundRectPaintHistoryEvent drawn = shadowOf(canvas).getLastDrawnRoundRect();
        // The radius of the drawn round rect is the one that was set.
        assertEquals(4f, drawn.rx, 0f);
        // centre-cropped: scaled by 4 to 400x200, its left edge 100 px left of the view
        Matrix local = new Matrix();
        drawn.paint.getShader().getLocalMatrix(local);
        float[] corner = {0, 0};
        local.mapPoints(corner);
        assertEquals(-100f, corner[0], 0.5f);
        // a placeholder that is no bitmap
        image.setImageDrawable(new ColorDrawable(Color.GRAY));
        // Drawing a plain colour drawable must not throw.
        image.draw(canvas);

        // Even with radius 0, the clip path still holds a point at the top-left origin. It still
        // holds one after the box is resized to 300x200 and laid out again.
        box.setCornerRadius(0);
        assertTrue(hasTopLeftCorner(box.clipPath));
        box.setLayoutParams(new FrameLayout.LayoutParams(300, 200));
        host.pass(100);
        assertTrue(hasTopLeftCorner(box.clipPath));
    }

    /**
     * approximate returns triples of fraction, x and y. The method looks for any point at (0, 0).
     */
    private static boolean hasTopLeftCorner(Path path) {
        float[] points = path.approximate(0.5f);
        for (int i = 0; i < points.length; i += 3) {
            if (points[i + 1] == 0 && points[i + 2] == 0) {
                return true;
            }
        }
        return false;
    }

    /** The image loader gives no bitmap for a failed download and hands a good one on. */
    @Test
    public void imageLoaderReportsOnlyWhatItLoaded() {
        List<Bitmap> loaded = new ArrayList<>();
        BaseImageLoader loader = new BaseImageLoader() {
            @Override
            public void onImageLoaded(Bitmap bitmap) {
                loaded.add(bitmap);
            }
        };
        // A missing creative yields null. onPostExecute with null adds nothing, while the good
        // logo is passed on, so the list holds only the logo.
        Bitmap missing = loader.doInBackground(server.url("/creative/no-such-slot.png"));
        assertNull(missing);
        loader.onPostExecute(missing);
        Bitmap logo = loader.doInBackground(server.url("/creative/logo.png?w=64&h=64"));
        loader.onPostExecute(logo);
        assertEquals(Collections.singletonList(logo), loaded);
        // ImageDownloader also gives null for the missing creative.
        assertNull(new ImageDownloader().doInBackground(server.url("/creative/no-such-slot.png")));
    }

    /** The SDK's own listener, recorded as host lines so that waitFor sees them. */
    private TemplateAd loadWithSdk(String slotId) throws Exception {
        // The listener reports through UniAdEvents so that waitFor sees its lines. The ad is kept
        // in a one-element array because the anonymous class can only write through an effectively
        // final reference.
        host.init("demo-app", true);
        final TemplateAd[] ad = new TemplateAd[1];
        AdvistaSdk.getInstance().loadInterstitialAd(host.activity, new AdLoadParams.Builder().setSposId(slotId).build(), new AdListener() {
            @Override public void onLoadError(int code, String msg) { UniAdEvents.report("sdk", "onLoadError", code); }
            @Override public void onShowError(int code, String msg) { UniAdEvents.report("sdk", "onShowError", code); }
            @Override public void onAdLoaded(TemplateAd templateAd) { ad[0] = templateAd; UniAdEvents.report("sdk", "onAdLoaded"); }
            @Override public void onResourceReady() { }
            @Override public void onAdExposure() { UniAdEvents.report("sdk", "onAdExposure"); }
            @Override public void onAdExposureFailed(int code, String msg) { }
            @Override public void onAdClicked() { }
            @Override public void onAdSkipped() { }
            @Override public void onAdClosed() { UniAdEvents.report("sdk", "onAdClosed"); }
        });
        // The load must report onAdLoaded within 10 s, and the ad is returned only after that.
        assertTrue(events().toString(), host.waitFor("sdk onAdLoaded", 10000));
        return ad[0];
    }

    @Test
    public void secondShowIsRefusedAndOpensNoSecondDialog() throws Exception {
        TemplateAd ad = loadWithSdk("interstitial-image");
        // The first show must reach exposure within 3 s before the second show is tried.
        ad.getAdControllerProxy().showAd(host.activity);
        assertTrue(host.waitFor("sdk onAdExposure", 3000));
        int dialogs = ShadowDialog.getShownDialogs().size();
        ad.getAdControllerProxy().showAd(host.activity);
        host.pass(200);
        // The second show is refused with 70006. No new dialog is shown, and the first dialog
        // stays open until closeAd.
        assertEquals("sdk onShowError[70006]", events().get(events().size() - 1));
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
        assertTrue(ad.adDialog.isShowing());
        ad.closeAd();
        assertFalse(dialog().isShowing());
    }

    @Test
    public void showAfterTheBudgetWindowIsRefusedAndDestroysTheAd() throws Exception {
        TemplateAd ad = loadWithSdk("interstitial-image");
        // the window is the answer's dailyBudget in hours (1): the ad was loaded just past it
        assertEquals(3600000L, ad.budgetWindowMillis);
        // Moving the load time back by the window plus 1 s puts the show 1 s past the window.
        ad.loadTimeMillis -= ad.budgetWindowMillis + 1000;
        int dialogs = ShadowDialog.getShownDialogs().size();
        ad.getAdControllerProxy().showAd(host.activity);
        host.pass(200);
        // That show is refused with 70002, the ad is destroyed, and no dialog is shown.
        assertEquals("sdk onShowError[70002]", events().get(events().size() - 1));
        assertTrue(ad.destroyed);
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
    }
}
