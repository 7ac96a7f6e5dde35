/*
 * Incentive template ad that plays a reward video full screen and reports the reward. showAd
 * snapshots the window's flags, bar colours, UI visibility and, on Android 11+, bar behaviour and
 * visibility into fields, then hides the system bars before the base show; destroyAd writes that
 * snapshot back before the base teardown, so the snapshot must be taken before hideSystemBars
 * changes anything. createAdView picks a landscape or portrait view, and onRewardEarned updates
 * that view, then either has the server verify the reward or reports it valid at once through the
 * RewardAdListener.
 */
package com.zenvero.advista.mob.ad;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;

import com.zenvero.advista.R;
import com.zenvero.advista.entity.BidRequestEntity;
import com.zenvero.advista.entity.BidResponseEntity;
import com.zenvero.advista.log.LogUtils;
import com.zenvero.advista.mob.ad.listener.RewardAdListener;
import com.zenvero.advista.mob.ad.listener.RewardInfo;
import com.zenvero.advista.mob.view.BaseRewardVideoAdView;
import com.zenvero.advista.mob.view.RewardVideoHorizontalView;
import com.zenvero.advista.mob.view.RewardVideoVerticalAdView;
import com.zenvero.advista.sdk.AdLoadParams;
import com.zenvero.advista.util.AnimatorUtil;

public class RewardVideoAd extends TemplateAd {
    /**
     * Snapshot of the decor view's legacy system UI flags, restored in destroyAd.
     */
    public int savedUiVisibility = 0;
    /**
     * Window layout flags from before FLAG_FULLSCREEN is added, written back wholesale in
     * destroyAd.
     */
    public int savedWindowFlags = 0;
    /**
     * Set only on Android 11+ when a legacy layout-fullscreen or layout-hide-navigation flag was
     * set; destroyAd passes its negation to setDecorFitsSystemWindows, so true keeps content drawn
     * behind the bars.
     */
    public boolean wasFullscreen = false;

    public RewardVideoAd(Context context, String requestId, AdLoadParams params, RewardAdListener rewardAdListener) {
        super(context, requestId, BidRequestEntity.SpaceScene.incentive, params, rewardAdListener);
    }

    @Override
    public final void createAdView(TemplateAd templateAd) {
        try {
            // The orientation is also logged as a param; anything other than landscape, including
            // undefined, gets the vertical view.
            int orientation = currentActivity.getResources().getConfiguration().orientation;
            logProxy.addParam("orientation", orientation + "");

            if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                super.adView = new RewardVideoHorizontalView(super.currentActivity, super.loadParams, super.dataProxy, super.dataModel, templateAd);
            } else {
                super.adView = new RewardVideoVerticalAdView(super.currentActivity, super.loadParams, super.dataProxy, super.dataModel, templateAd);

            }

        } catch (Exception e) {
            // On failure the error is logged and adView is not assigned by this call.
            LogUtils.error("RewardVideoAd", e);
        }

    }

    @Override
    public final void showAd(Activity activity) {

        // Capture is skipped for a null or finishing activity, leaving the fields at their
        // defaults, which are then what destroyAd restores.
        if (activity != null && !activity.isFinishing()) {
            try {
                Window window = activity.getWindow();
                if (window != null) {
                    View decorView = window.getDecorView();
                    // Read before hideSystemBars below, so the saved values are the host's and not
                    // the ad's full-screen state.
                    savedWindowFlags = window.getAttributes().flags;
                    savedStatusBarColor = window.getStatusBarColor();
                    savedNavBarColor = window.getNavigationBarColor();
                    savedUiVisibility = decorView.getSystemUiVisibility();

                    // Example: saved flags containing SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN give
                    // wasFullscreen true, so destroyAd later calls
                    // setDecorFitsSystemWindows(false).
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        // 保存是否原本是全屏
                        wasFullscreen = (savedUiVisibility & View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN) != 0 || 
                                      (savedUiVisibility & View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION) != 0;
                        // 保存原本 BarsBehavior
                        if (decorView.getWindowInsetsController() != null) {
                            savedBarsBehavior = decorView.getWindowInsetsController().getSystemBarsBehavior();
                        }
                        // 保存状态栏和导航栏原本是否可见
                        WindowInsets insets = decorView.getRootWindowInsets();
                        // If insets are not yet attached both visibility fields stay true, so
                        // destroyAd will show both bars.
                        if (insets != null) {
                            statusBarVisible = insets.isVisible(WindowInsets.Type.statusBars());
                            navBarVisible = insets.isVisible(WindowInsets.Type.navigationBars());
                        }
                    }
                }
            } catch (Exception e) {
                LogUtils.error("RewardVideoAd", e);
            }
        }
        // Runs even when capture was skipped; hideSystemBars itself returns early for a null or
        // finishing activity.
        hideSystemBars(activity);
        // 调用父类方法显示广告
        super.showAd(activity);
    }

    // 保存原本的系统栏行为
    public int savedBarsBehavior = 0;
    // 状态栏和导航栏可见性
    public boolean statusBarVisible = true;
    public boolean navBarVisible = true;


    @Override
    public final void onVideoPlayEnd() {
        // Forwarded only when the listener is a RewardAdListener; otherwise ignored.
        if (super.listener != null && super.listener instanceof RewardAdListener) {
            ((RewardAdListener) super.listener).onVideoPlayEnd();
        }
    }

    /**
     * Order once the reward is earned: show the success UI, report the event, build RewardInfo,
     * then either verify with the server or report the reward as valid at once.
     */
    @Override
    public final void onRewardEarned() {
        try {
            renderRewardSuccess();
            // The event is reported with fourth argument 0 here, 1 after server verification and 2
            // on verification error with the server message.
            LogUtils.reportEvent(super.currentActivity, 11, 0, 0, "");
            RewardInfo rewardInfo = new RewardInfo();
            BidResponseEntity.SlotDataBean slotData = AdDataUtil.getSlotData(super.dataProxy.bidResponse);
            // Amount and name come from slotData.adType and slotData.token; with no slot data they
            // are 0 and null.
            rewardInfo.setRewardAmount(slotData != null ? slotData.adType : 0);
            rewardInfo.setRewardName(slotData != null ? slotData.token : null);
            rewardInfo.setUserId(super.loadParams.userId);
            rewardInfo.setTransId(super.transId);
            rewardInfo.setExtraInfo(super.loadParams.extraInfo);
            boolean verifyOnServer = false;
            // Only style 1 requires server verification; any other style or missing slot data
            // marks the reward valid locally.
            if (slotData != null && slotData.style == 1) {
                verifyOnServer = true;
            }
            if (verifyOnServer) {
                // 需要服务端校验奖励
                AdDataModel.postRewardCallback(this.loadParams.userId, this.transId, this.loadParams.extraInfo, super.dataProxy, new AdDataModel.VertifyRewardListener() {
                    @Override
                    public final void onRewardVerified() {
                        LogUtils.reportEvent(RewardVideoAd.this.currentActivity, 11, 0, 1, "");
                        if (RewardVideoAd.this.listener != null && (RewardVideoAd.this.listener instanceof RewardAdListener)) {
                            rewardInfo.setRewardValid(true);
                            ((RewardAdListener) RewardVideoAd.this.listener).onRewardVerify(rewardInfo);
                        }
                    }

                    @Override
                    public final void onRewardVerifyError(int code, String message) {
                        LogUtils.reportEvent(RewardVideoAd.this.currentActivity, 11, 0, 2, message);
                        if (RewardVideoAd.this.listener != null && (RewardVideoAd.this.listener instanceof RewardAdListener)) {
                            rewardInfo.setRewardValid(false);
                            // On error the reward is still delivered through onRewardVerify,
                            // marked invalid and carrying the server's code and message.
                            rewardInfo.setErrCode(code);
                            rewardInfo.setErrMsg(message);
                            ((RewardAdListener) RewardVideoAd.this.listener).onRewardVerify(rewardInfo);
                        }
                    }
                });

            } else if (super.listener != null && (super.listener instanceof RewardAdListener)) {
                rewardInfo.setRewardValid(true);
                ((RewardAdListener) super.listener).onRewardVerify(rewardInfo);
            }

        } catch (Exception e) {
            LogUtils.error("RewardVideoAd", e);
        }
    }

    @Override
    public final void destroyAd() {
        // Restoring is skipped for a null or finishing activity, but super.destroyAd runs either
        // way.
        if (super.currentActivity != null && !super.currentActivity.isFinishing()) {
            try {
                Window window = super.currentActivity.getWindow();
                if (window != null) {
                    View decorView = window.getDecorView();

                    // 恢复原始窗口属性
                    WindowManager.LayoutParams params = window.getAttributes();
                    // Replaces all window flags at once, which clears the FLAG_FULLSCREEN added by
                    // hideSystemBars unless it was set before.
                    params.flags = savedWindowFlags;
                    window.setAttributes(params);

                    // 恢复状态栏和导航栏颜色
                    window.setStatusBarColor(savedStatusBarColor);
                    window.setNavigationBarColor(savedNavBarColor);

                    // 恢复原始系统UI可见性标志
                    decorView.setSystemUiVisibility(savedUiVisibility);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        // 恢复原始的fitsSystemWindows
                        window.setDecorFitsSystemWindows(!wasFullscreen);

                        // 恢复系统栏行为
                        if (decorView.getWindowInsetsController() != null) {
                            // Bar behaviour and visibility are restored only when an insets
                            // controller exists.
                            decorView.getWindowInsetsController().setSystemBarsBehavior(savedBarsBehavior);
                            // 恢复状态栏和导航栏显示状态
                            if (statusBarVisible) {
                                decorView.getWindowInsetsController().show(WindowInsets.Type.statusBars());
                            } else {
                                decorView.getWindowInsetsController().hide(WindowInsets.Type.statusBars());
                            }

                            // 恢复导航栏到原始状态
                            if (navBarVisible) {
                                decorView.getWindowInsetsController().show(WindowInsets.Type.navigationBars());
                            } else {
                                decorView.getWindowInsetsController().hide(WindowInsets.Type.navigationBars());
                            }
                        }
                    } else {
                        // 在旧版本上恢复系统UI可见性
                        decorView.setSystemUiVisibility(savedUiVisibility);
                    }
                }
            } catch (Exception e) {
                LogUtils.error("RewardVideoAd", e);
            }
        }

        // Runs last, after the window has been restored.
        super.destroyAd();
    }

    @Override
    public final void onActivityResume() {
        super.onActivityResume();
        // 页面恢复时，确保仍然是沉浸式
        if (super.showing) {
            if (super.currentActivity != null) {
                // Re-hides the bars 100 ms after resume, posted on the decor view; currentActivity
                // is read again when the task runs.
                super.currentActivity.getWindow().getDecorView().postDelayed(() -> {
                    hideSystemBars(super.currentActivity);
                }, 100);
            }
        }
    }

    // 保存原本的状态栏和导航栏颜色
    public int savedStatusBarColor = Color.TRANSPARENT;
    public int savedNavBarColor = Color.TRANSPARENT;

    public static void hideSystemBars(Activity activity) {
        // No-op for a null or finishing activity; exceptions are logged, not thrown.
        if (activity == null || activity.isFinishing()) return;
        try {
            Window window = activity.getWindow();
            if (window == null) return;
            View decorView = window.getDecorView();

            // 设置全屏标志位（强制隐藏状态栏）
            window.setFlags(
                    WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN
            );

            // FLAG_FULLSCREEN above applies on every API level; Android 11+ then lays content
            // behind the bars, hides both and lets a swipe reveal them briefly, while older
            // versions post the legacy immersive-sticky flags to the decor view so they apply on a
            // later pass of its message queue.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                // Android 11+ 使用新 API
                window.setDecorFitsSystemWindows(false);
                if (decorView.getWindowInsetsController() != null) {
                    decorView.getWindowInsetsController().hide(
                            WindowInsets.Type.statusBars() | WindowInsets.Type.navigationBars()
                    );
                    decorView.getWindowInsetsController().setSystemBarsBehavior(
                            WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
                    );
                }
            } else {
                // 低版本安卓使用旧方法
                decorView.post(() -> decorView.setSystemUiVisibility(
                        View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION  // 隐藏导航栏
                                | View.SYSTEM_UI_FLAG_FULLSCREEN       // 隐藏状态栏
                                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                ));
            }
        } catch (Exception e) {
            // 安全处理异常
            LogUtils.error("RewardVideoAd", e);
        }
    }

    public final void renderRewardSuccess() {
        try {
            // Only a BaseRewardVideoAdView gets the success UI; any other view is left unchanged.
            if (super.adView instanceof BaseRewardVideoAdView) {
                try {
                   BaseRewardVideoAdView rewardVideoAdView = (BaseRewardVideoAdView) super.adView;
                    // Swaps the countdown text for the success string, shows both reward icons and
                    // pulses them; a failure here is logged under the view's tag.
                    rewardVideoAdView.rewardCountdownText.setText(R.string.advista_reward_video_success);
                    rewardVideoAdView.rewardIcon.setVisibility(View.VISIBLE);
                    rewardVideoAdView.rewardFireIcon.setVisibility(View.VISIBLE);
                    AnimatorUtil.pulse(rewardVideoAdView.rewardIcon, rewardVideoAdView.rewardFireIcon);
                } catch (Exception e) {
                    LogUtils.error("BaseRewardVideoAdView", e);
                }
            }
        } catch (Exception e) {
            LogUtils.error("RewardVideoAd", e);
        }
    }
}
