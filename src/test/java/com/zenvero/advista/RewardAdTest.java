package com.zenvero.advista;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowManager;

import androidx.test.platform.app.InstrumentationRegistry;

import com.zenvero.advista.mob.view.BaseRewardVideoAdView;
import com.zenvero.advista.mob.view.RewardDialog;
import com.zenvero.advista.mob.view.RewardVideoHorizontalView;
import com.zenvero.advista.mob.view.RewardVideoVerticalAdView;

import example.UniAppHost;
import io.dcloud.api.custom.base.UniAdSlot;
import io.dcloud.api.custom.type.reward.UniAdCustomRewardLoader;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Arrays;

/** The rewarded video through the uni-app adapter (getAdsByType(9)). */
public class RewardAdTest extends HostTestBase {

    private UniAdCustomRewardLoader load(String slotId) throws Exception {
        host.init("demo-app", true);
        UniAdCustomRewardLoader loader = (UniAdCustomRewardLoader) host.load(9, new UniAdSlot(slotId, 0, 0, "user-1", "level=3"));
        assertTrue(events().toString(), events().contains("reward onLoadSuccess[]") && loader.isReady());
        return loader;
    }

    /** Shows the ad and lets its dialog settle, without surfaces for the video yet; its view. */
    private BaseRewardVideoAdView show(UniAdCustomRewardLoader loader) {
        loader.show(host.activity);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        View view = host.find(R.id.advista_tv_reward);
        while (view != null && !(view instanceof BaseRewardVideoAdView)) {
            view = (View) view.getParent();
        }
        assertNotNull(view);
        return (BaseRewardVideoAdView) view;
    }

    private String secondsLeft(int seconds) {
        return host.activity.getString(R.string.advista_reward_remaining, seconds);
    }

    private static boolean playing(BaseRewardVideoAdView view) {
        return view.mediaPlayer != null && view.mediaPlayer.isPlaying();
    }

    private static boolean statusBarShown(Activity activity) {
        WindowInsets insets = activity.getWindow().getDecorView().getRootWindowInsets();
        return insets.isVisible(WindowInsets.Type.statusBars());
    }

    /** The whole flow once, with server verification: countdown, reward check, end card, skip and close. */
    @Test
    public void verifiedRewardThenEndCardAndClose() throws Exception {
        UniAdCustomRewardLoader loader = load("reward-verify");
        View decor = host.activity.getWindow().getDecorView();
        int flags = host.activity.getWindow().getAttributes().flags;
        int behavior = decor.getWindowInsetsController().getSystemBarsBehavior();
        assertTrue(statusBarShown(host.activity));

        // no surface yet, so no playback: the spinner turns and the countdown waits
        BaseRewardVideoAdView view = show(loader);
        assertTrue(view instanceof RewardVideoVerticalAdView);
        assertEquals(secondsLeft(5), view.rewardCountdownText.getText().toString());
        assertEquals(View.VISIBLE, view.loadingIcon.getVisibility());
        assertTrue((flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) == 0
                && (host.activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);

        host.pass(1500);
        assertTrue(playing(view));
        assertEquals(View.GONE, view.loadingIcon.getVisibility());
        assertEquals(secondsLeft(4), view.rewardCountdownText.getText().toString());
        assertTrue(events().toString(), events().contains("reward onAdShow[]"));
        assertFalse(statusBarShown(host.activity));

        assertTrue(host.waitFor("reward onReward", 6000));
        // the platform checked the reward with the user id and extra before onReward was reported
        assertEquals(served().toString(), 1, served("POST /sdk/reward", "user_id=user-1", "extra_info=level=3", "code 0").size());
        assertEquals(host.activity.getString(R.string.advista_reward_video_success), view.rewardCountdownText.getText().toString());
        assertEquals(View.VISIBLE, view.rewardIcon.getVisibility());
        assertEquals(View.GONE, view.endLayout.getVisibility());
        assertFalse(events().contains("reward onAdPlayEnd[]"));

        assertTrue(host.waitFor("reward onAdPlayEnd", UniAppHost.VIDEO_MS));
        assertEquals(View.VISIBLE, view.endLayout.getVisibility());
        host.tap(view.closeView);
        host.waitFor("reward onAdClosed", 1000);
        assertEquals(Arrays.asList("reward onLoadSuccess[]", "reward onAdShow[]", "reward onReward[]", "reward onAdPlayEnd[]",
                "reward onAdSkip[]", "reward onAdClosed[]"), events().subList(events().size() - 6, events().size()));

        // the window is as it was before the ad
        host.pass(200);
        assertEquals(flags, host.activity.getWindow().getAttributes().flags);
        assertEquals(behavior, decor.getWindowInsetsController().getSystemBarsBehavior());
        assertTrue(statusBarShown(host.activity));
        loader.destroy();
    }

    /** Pausing the host activity holds the video and the countdown; without verification the reward is at once. */
    @Test
    public void pausedHostHoldsCountdownAndRewardWithoutCheck() throws Exception {
        UniAdCustomRewardLoader loader = load("reward-video");
        BaseRewardVideoAdView view = show(loader);
        host.pass(1500);
        assertEquals(secondsLeft(4), view.rewardCountdownText.getText().toString());

        InstrumentationRegistry.getInstrumentation().callActivityOnPause(host.activity);
        host.pass(3000);
        assertFalse(playing(view));
        assertEquals(secondsLeft(4), view.rewardCountdownText.getText().toString());

        InstrumentationRegistry.getInstrumentation().callActivityOnResume(host.activity);
        host.pass(1100);
        assertTrue(playing(view));
        assertEquals(secondsLeft(3), view.rewardCountdownText.getText().toString());

        assertTrue(host.waitFor("reward onReward", 3500));
        assertTrue(served().toString(), served("/sdk/reward").isEmpty());
        loader.destroy();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    /** A second start of the player, or a resume or dismissed dialog after one, keeps one countdown going. */
    @Test
    public void repeatedVideoStartOrResumeKeepsOneCountdown() throws Exception {
        UniAdCustomRewardLoader loader = load("reward-video");
        BaseRewardVideoAdView view = show(loader);
        host.pass(1500);
        assertEquals(secondsLeft(4), view.rewardCountdownText.getText().toString());
        // the device gives the video a surface again
        view.videoView.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 1, 1);
        host.pass(1100);
        assertEquals(secondsLeft(3), view.rewardCountdownText.getText().toString());
        // and again while the host is paused, before it resumes
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(host.activity);
        view.videoView.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 1, 1);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(host.activity);
        host.pass(1100);
        assertEquals(secondsLeft(2), view.rewardCountdownText.getText().toString());
        // and again behind the dialog of an early close, before it is dismissed
        host.tap(view.closeView);
        view.videoView.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 1, 1);
        ShadowDialog.getLatestDialog().dismiss();
        host.pass(1100);
        assertEquals(secondsLeft(1), view.rewardCountdownText.getText().toString());
        loader.destroy();
    }

    /** A close before the reward asks to keep watching, holds both, and gives no reward; dismissing resumes both. */
    @Test
    public void earlyCloseShowsRewardDialog() throws Exception {
        UniAdCustomRewardLoader loader = load("reward-video");
        BaseRewardVideoAdView view = show(loader);
        host.pass(1500);
        host.tap(view.closeView);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof RewardDialog && dialog.isShowing());
        assertEquals(4, ((RewardDialog) dialog).secondsLeft);
        assertFalse(playing(view));

        // the host leaving and coming back under the dialog does not start them either
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(host.activity);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(host.activity);
        host.pass(6000);
        assertFalse(playing(view));
        assertEquals(secondsLeft(4), view.rewardCountdownText.getText().toString());
        assertFalse(events().toString(), events().contains("reward onReward[]") || events().contains("reward onAdClosed[]"));

        dialog.dismiss();
        host.pass(2100);
        assertTrue(playing(view));
        assertEquals(secondsLeft(2), view.rewardCountdownText.getText().toString());
        assertTrue(host.waitFor("reward onReward", 2500));
        loader.destroy();
    }

    /** In landscape the horizontal view shows; an image creative shows its image, then the end card. */
    @Test
    public void landscapeImageAd() throws Exception {
        String qualifiers = RuntimeEnvironment.getQualifiers();
        try {
            RuntimeEnvironment.setQualifiers("land");
            UniAdCustomRewardLoader loader = load("reward-image");
            BaseRewardVideoAdView view = show(loader);
            assertTrue(view.getClass().getName(), view instanceof RewardVideoHorizontalView);
            assertEquals(View.VISIBLE, view.adImage.getVisibility());
            // shown before its creative arrived, the view takes it when it does
            assertTrue(settle(() -> ((BitmapDrawable) view.adImage.getDrawable()).getBitmap() != null));
            assertEquals(View.GONE, view.videoView.getVisibility());

            assertTrue(host.waitFor("reward onAdPlayEnd", 4000));
            assertTrue(events().toString(), events().contains("reward onReward[]"));
            assertEquals(View.VISIBLE, view.endLayout.getVisibility());
            loader.destroy();
        } finally {
            RuntimeEnvironment.setQualifiers(qualifiers);
        }
    }
}
