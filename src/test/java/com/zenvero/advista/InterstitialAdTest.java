package com.zenvero.advista;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.pm.ActivityInfo;
import android.view.KeyEvent;
import android.widget.ImageView;

import com.zenvero.advista.mob.ad.TemplateAd;
import com.zenvero.advista.mob.ad.listener.AdListener;
import com.zenvero.advista.sdk.AdLoadParams;
import com.zenvero.advista.sdk.AdvistaSdk;
import com.zenvero.advista.web.WebActivity;

import io.dcloud.api.custom.UniAdEvents;
import io.dcloud.api.custom.base.UniAdSlot;
import io.dcloud.api.custom.type.interstitial.UniAdCustomInterstitialLoader;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** Interstitial ads: the dialog, exposure after the delay, click, close, back and the show checks. */
public class InterstitialAdTest extends HostTestBase {

    private UniAdCustomInterstitialLoader load(String slotId) throws Exception {
        host.init("demo-app", true);
        UniAdCustomInterstitialLoader loader = (UniAdCustomInterstitialLoader) host.load(15, new UniAdSlot(slotId, 0, 0, "user-1", ""));
        assertTrue(events().toString(), loader.isReady());
        return loader;
    }

    private Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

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
        assertTrue(host.waitFor("interstitial onAdShow", 1000));
        assertTrue(served().toString(), hit("/track/imp?slot=interstitial-image"));

        host.tap(creative);
        assertTrue(events().toString(), events().contains("interstitial onAdClicked[]"));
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
        host.activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        UniAdCustomInterstitialLoader loader = load("interstitial-video");
        loader.show(host.activity);
        assertTrue(host.waitFor("interstitial onAdShow", 3000));
        assertTrue(host.find(R.id.advista_iv_volume).isShown());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LOCKED, host.activity.getRequestedOrientation());

        dialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        dialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        host.pass(200);
        assertTrue(dialog().isShowing());

        host.tap(host.find(R.id.advista_iv_close));
        assertEquals("interstitial onAdClosed[]", events().get(events().size() - 1));
        assertFalse(events().contains("interstitial onAdClicked[]"));
        assertFalse(dialog().isShowing());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, host.activity.getRequestedOrientation());
    }

    /** The SDK's own listener, recorded as host lines so that waitFor sees them. */
    private TemplateAd loadWithSdk(String slotId) throws Exception {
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
        assertTrue(events().toString(), host.waitFor("sdk onAdLoaded", 10000));
        return ad[0];
    }

    @Test
    public void secondShowIsRefusedAndOpensNoSecondDialog() throws Exception {
        TemplateAd ad = loadWithSdk("interstitial-image");
        ad.getAdControllerProxy().showAd(host.activity);
        assertTrue(host.waitFor("sdk onAdExposure", 3000));
        int dialogs = ShadowDialog.getShownDialogs().size();
        ad.getAdControllerProxy().showAd(host.activity);
        host.pass(200);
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
        ad.loadTimeMillis -= ad.budgetWindowMillis + 1000;
        int dialogs = ShadowDialog.getShownDialogs().size();
        ad.getAdControllerProxy().showAd(host.activity);
        host.pass(200);
        assertEquals("sdk onShowError[70002]", events().get(events().size() - 1));
        assertTrue(ad.destroyed);
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
    }
}
