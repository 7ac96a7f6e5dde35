/*
 * Shows a reward ad as either a video or a still image, with a countdown that grants the reward
 * when it runs out. After the ad finishes, an end card takes over the screen. initViews inflates
 * the subclass layout, fills the labels and media from adDataProxy and creates the handler that
 * every countdown tick is posted on. For video ads, onVideoStarted starts countdownTask; for image
 * ads, startShowing starts it. onPause, onStop and the reward dialog stop it, and onResume or the
 * dialog's dismissal restarts it. A close click while time remains opens the reward dialog, which
 * pauses a playing video; with no time left it skips the ad.
 */
package com.zenvero.advista.mob.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.media.MediaPlayer;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.constraintlayout.widget.Group;

import com.zenvero.advista.R;
import com.zenvero.advista.log.ALog;
import com.zenvero.advista.log.LogUtils;
import com.zenvero.advista.mob.ad.AdDataModel;
import com.zenvero.advista.mob.ad.AdDataProxy;
import com.zenvero.advista.mob.ad.AdDataUtil;
import com.zenvero.advista.mob.ad.TemplateAd;
import com.zenvero.advista.sdk.AdLoadParams;
import com.zenvero.advista.ut.Constant;
import com.zenvero.advista.util.AnimatorUtil;
import com.zenvero.advista.util.NoDoubleClickListener;

/**
 * Subclasses pick the layout through getLayoutId. The lifecycle and playback callbacks here are
 * final, and hideAdViews is the one step a subclass can override.
 */
@SuppressLint("HandlerLeak")
public abstract class BaseRewardVideoAdView extends BaseAdView {
    public ImageView adImage;
    public ImageView logoImage;
    public ImageView adsLogoImage;
    public ImageView endLogoImage;
    public TextView rewardCountdownText;
    public ImageView rewardIcon;
    public ImageView rewardFireIcon;
    public TextView closeView;
    public ImageView loadingIcon;
    public TextView titleText;
    public TextView subTitleText;
    public TextView endTitleText;
    public TextView endSubTitleText;
    public Group shakeGroup;
    public RelativeLayout endShakeLayout;
    public ImageView shakeIcon;
    public ImageView endShakeIcon;
    public ImageView smallShakeIcon;
    public LinearLayout shakeLayout;
    public TextView moreText;
    public TextView shakeDetailText;
    public ConstraintLayout bottomLayout;
    public ConstraintLayout endLayout;
    public TextView endMoreText;
    public TextView endMoreInfoText;
    /**
     * Seconds left before the reward. It is loaded from getRewardCountDownTime in initViews and
     * again in startShowing, and each countdownTask tick lowers it by one. It is a double, so the
     * int casts show a fractional value truncated.
     */
    public double remainingSeconds = 0.0;
    /**
     * Set once the countdown has reached zero while visible, so the reward and play-end callbacks are
     * not repeated.
     */
    public boolean rewardGranted = false;
    /**
     * Holds the latest dialog from showRewardDialog. onResume checks it, so a dialog that is still
     * showing keeps both the video and the countdown held.
     */
    public RewardDialog rewardDialog;
    /**
     * True only while the reward dialog itself paused a playing video. Dismissing the dialog
     * resumes playback only in that case, and only once.
     */
    public boolean pausedForDialog = false;

    public BaseRewardVideoAdView(Context context, AdLoadParams adLoadParams, AdDataProxy adDataProxy, AdDataModel adDataModel, TemplateAd templateAd) {
        super(context, adLoadParams, adDataProxy, adDataModel, templateAd);

    }

    /**
     * Inflates the subclass layout into this view, looks up each child, then fills the labels and
     * media. Any exception is logged and ends the setup there, so views and listeners set after
     * the failing step stay unset.
     */
    @Override
    public final void initViews() {
        try {
            LayoutInflater.from(getContext()).inflate(getLayoutId(), this, true);
            rewardCountdownText = findViewById(R.id.advista_tv_reward);
            closeView = findViewById(R.id.advista_tv_close);
            adImage = findViewById(R.id.advista_iv_ad);
            rewardIcon = findViewById(R.id.advista_iv_reward);
            rewardFireIcon = findViewById(R.id.advista_iv_reward_fire);
            titleText = findViewById(R.id.advista_tv_title);
            endTitleText = findViewById(R.id.advista_end_tv_title);
            volumeIcon = findViewById(R.id.advista_iv_volume);
            loadingIcon = findViewById(R.id.advista_iv_loading);
            videoView = findViewById(R.id.advista_video_view);
            subTitleText = findViewById(R.id.advista_tv_sub_title);
            endSubTitleText = findViewById(R.id.advista_end_tv_sub_title);
            logoImage = findViewById(R.id.advista_iv_logo);
            adsLogoImage = findViewById(R.id.advista_iv_ads_logo);
            endLogoImage = findViewById(R.id.advista_end_iv_logo);
            shakeGroup = findViewById(R.id.advista_group_shake);
            endShakeLayout = findViewById(R.id.advista_group_end_shake);
            shakeIcon = findViewById(R.id.advista_iv_shake);
            endShakeIcon = findViewById(R.id.advista_end_iv_shake);
            moreText = findViewById(R.id.advista_tv_more);
            shakeDetailText = findViewById(R.id.advista_tv_shake_detail);
            smallShakeIcon = findViewById(R.id.advista_iv_small_shake);
            shakeLayout = findViewById(R.id.advista_ll_shake);
            bottomLayout = findViewById(R.id.advista_ct_bottom);
            endLayout = findViewById(R.id.advista_end_layout);
            endMoreText = findViewById(R.id.advista_end_tv_more);
            endMoreInfoText = findViewById(R.id.advista_end_tv_more_info);

            // Created before setupVideo, so the playback and countdown callbacks below find a
            // handler.
            handler = new TimeHandler(this);

            // Uses the configured label, falling back to a bundled string when it is null or
            // empty.
            String moreLabel = Constant.rewardMoreText;
            if (TextUtils.isEmpty(moreLabel)) {
                moreLabel = getContext().getString(R.string.advista_know_more);
            }
            moreText.setText(moreLabel);
            String shakeLabel = Constant.rewardShakeText;
            if (TextUtils.isEmpty(shakeLabel)) {
                shakeLabel = getContext().getString(R.string.advista_shake_know_more);
            }
            shakeDetailText.setText(shakeLabel);

            // With shake on, the end card text invites shaking or clicking; without it, clicking
            // only.
            if (isShakeEnabled()) {
                moreText.setText(getContext().getString(R.string.advista_know_more));
                endMoreText.setText(getContext().getString(R.string.advista_shake_or_click));
            } else {
                moreText.setText(getContext().getString(R.string.advista_know_more));
                endMoreText.setText(getContext().getString(R.string.advista_click));
            }
            endMoreInfoText.setText(getContext().getString(R.string.advista_shake_feeds));

            // Without a valid ad, the media, titles and countdown label keep whatever the layout
            // gives them.
            if (AdDataUtil.hasValidAd(adDataProxy.bidResponse)) {
                remainingSeconds = this.getRewardCountDownTime();
                ALog.log("ADVISTA","reward video countdown time:"+remainingSeconds);
                if (adDataProxy.hasVideo()) {
                    videoView.setVisibility(VISIBLE);
                    volumeIcon.setVisibility(VISIBLE);
                    loadingIcon.setVisibility(VISIBLE);
                    AnimatorUtil.spin(loadingIcon);
                    if (muted) {
                        volumeIcon.setImageResource(R.drawable.advista_volume_off_grey);
                    } else {
                        volumeIcon.setImageResource(R.drawable.advista_volume_on_grey);
                    }
                    // The spinner started above stays visible until onVideoStarted hides it.
                    this.setupVideo();
                } else {
                    videoView.setVisibility(GONE);
                    volumeIcon.setVisibility(GONE);
                    loadingIcon.setVisibility(GONE);
                }
                if (!TextUtils.isEmpty(adDataProxy.getLogoName())) {
                    titleText.setText(adDataProxy.getLogoName());
                    endTitleText.setText(adDataProxy.getLogoName());
                } else {
                    titleText.setText(getContext().getString(R.string.advista_see_web));
                    endTitleText.setText(getContext().getString(R.string.advista_see_web));
                }
                subTitleText.setText(AdDataUtil.getMaterialTitle(adDataProxy.bidResponse));
                endSubTitleText.setText(AdDataUtil.getMaterialTitle(adDataProxy.bidResponse));
                // The int cast truncates, so a countdown of 15.7 seconds shows as 15.
                rewardCountdownText.setText(getContext().getResources().getString(R.string.advista_reward_remaining, (int)this.getRewardCountDownTime()));
            }

            // 绑定关闭按钮点击事件
            closeView.setOnClickListener(v -> bindClickArea(moreText, show -> {
                // Acts only when the callback reports false. While time remains it opens the
                // reward dialog; once the countdown is used up it skips through templateAd, if
                // there is one.
                if (!show) {
                    if (remainingSeconds > 0.0) {
                        showRewardDialog();
                    } else {
                        if (templateAd != null) {
                            templateAd.skipAd();
                        }
                    }
                }
            }));


            /* 注册视图所有View,监听点击事件 */
            if (isInteractive()) {
                // Interactive layouts take clicks on the whole view; otherwise only moreText does.
                // The end text forwards its debounced click to moreText until hideAdViews replaces
                // that listener.
                setInterActionListener(this);
            } else {
                setInterActionListener(moreText);
                endMoreText.setOnClickListener(new NoDoubleClickListener() {
                    @Override
                    public final void onDebouncedClick() {
                        moreText.performClick();
                    }
                });
            }
        } catch (Exception e) {
            LogUtils.logError("BaseRewardVideoAdView",e);
        }
    }

    /**
     * Opens the reward dialog with the whole seconds left, stops the countdown and pauses the
     * video if it is playing. Both the dialog's callback and its dismissal undo that pause. Any
     * exception is logged, and the steps after the failing one are skipped.
     */
    public final void showRewardDialog() {
        try {
            // This callback and the dismiss listener both check and clear pausedForDialog.
            // Whichever runs first resumes the video, and the other then does nothing.
            rewardDialog = new RewardDialog(getContext(), (int) remainingSeconds, (dialog, isComplete) -> {
                if (pausedForDialog) {
                    pausedForDialog = false;
                    resumeVideo();
                }
            });
            rewardDialog.setOnDismissListener(dialog -> {
                if (pausedForDialog) {
                    pausedForDialog = false;
                    resumeVideo();
                }
                // Ticking restarts a full second after dismissal, because the pending tick is
                // removed once the dialog is up; one posted since (the video starting behind it)
                // is removed too.
                if (handler != null) { handler.removeCallbacks(countdownTask); handler.postDelayed(countdownTask, 1000); }
            });
            rewardDialog.show();
            
            // 暂停计时和移除handler任务
            if (handler != null) {
                // Removing the pending tick freezes remainingSeconds at its current value for as
                // long as the dialog shows.
                handler.removeCallbacks(countdownTask);
            }
            
            // 暂停视频播放
            if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                // Set only when the player was playing, so a video that was already paused stays
                // paused after the dialog closes.
                pausedForDialog = true;
                pauseVideo();
            }
        } catch (Exception e) {
            LogUtils.logError("BaseRewardVideoAdView", e);
        }
    }

    /**
     * At the end of playback, the end card replaces the ad views and the host is told that play
     * ended. In this class, the reward itself comes only from countdownTask.
     */
    @Override
    public final void onVideoCompleted(MediaPlayer mediaPlayer) {
        hideAdViews();
        // Stored so that the isPlaying check in showRewardDialog sees this player.
        this.mediaPlayer = mediaPlayer;
        // Playback is held paused at the end, and the host is told that it ended.
        mediaPlayer.pause();
        if (listener != null) {
            listener.onVideoPlayEnd();
        }
    }

    /**
     * The ad image is drawn only for image-only ads, since video ads show videoView instead. Logo
     * bitmaps come from adDataCache when a logo URL exists; otherwise the no-title placeholder
     * goes on both the playing view and the end view.
     */
    @Override
    public final void bindAdContent() {
        try {
            super.bindAdContent();
            if (AdDataUtil.hasValidAd(adDataProxy.bidResponse)) {
                if (adDataProxy.hasImages() && !adDataProxy.hasVideo()) {
                    adImage.setImageBitmap(adDataCache.getImageBitmap());
                }
            }
            if (!TextUtils.isEmpty(adDataProxy.getLogoImageUrl())) {
                logoImage.setImageBitmap(adDataCache.getLogoBitmap());
                endLogoImage.setImageBitmap(adDataCache.getLogoBitmap());
            } else {
                logoImage.setImageResource(R.drawable.advista_no_title);
                endLogoImage.setImageResource(R.drawable.advista_no_title);
            }
        } catch (Exception e) {
            LogUtils.logError("BaseRewardVideoAdView",e);
        }
    }

    /**
     * Reveals the bottom bar and the shake hint, then reloads remainingSeconds from
     * getRewardCountDownTime. Reloading here discards any ticks already taken. The countdown is
     * started here only for image ads; video ads wait for onVideoStarted.
     */
    @Override
    public final void startShowing() {
        try {
            if (isShakeEnabled()) {
                shakeGroup.setVisibility(VISIBLE);
                AnimatorUtil.shake(shakeIcon);
                if (handler != null) {
                    // Two seconds later, showShakeGuide swaps the large shake hint for the compact
                    // shake row.
                    handler.postDelayed(this::showShakeGuide, 2 * 1000);
                }
                AnimatorUtil.wiggle(moreText);
            } else {
                shakeGroup.setVisibility(GONE);
            }
            bottomLayout.setVisibility(VISIBLE);
            //获取倒计时
            remainingSeconds = this.getRewardCountDownTime();
            // Image ads never start playback, so their countdown starts here.
            if (!adDataProxy.hasVideo()) {
                if (handler != null && remainingSeconds > 0) {
                    // Removing first keeps a repeated call from running two tick chains at once.
                    handler.removeCallbacks(countdownTask);
                    handler.postDelayed(countdownTask, 1000);
                }
            }
            handleInteraction(moreText, false);
        } catch (Exception e) {
            LogUtils.logError("BaseRewardVideoAdView", e);
        }
    }

    /**
     * Switches to the end card. It shows endLayout, hides the image, the volume icon, the bottom
     * bar and both shake hints, and rewires the end text to report clicks. Each view is
     * null-checked because findViewById returns null for ids the subclass layout lacks. Video ads
     * reach this from onVideoCompleted, image ads from countdownTask.
     */
    public void hideAdViews() {
        try {
            if (endLayout != null) {
                endLayout.setVisibility(VISIBLE);
            }
            if (isShakeEnabled() && endMoreText != null) {
                AnimatorUtil.wiggle(endMoreText);
            }
            if (adImage != null) {
                adImage.setVisibility(GONE);
            }
            if (volumeIcon != null) {
                volumeIcon.setVisibility(GONE);
            }
            if (bottomLayout != null) {
                bottomLayout.setVisibility(GONE);
            }
            if (shakeLayout != null) {
                shakeLayout.setVisibility(GONE);
            }
            if (shakeGroup != null) {
                shakeGroup.setVisibility(GONE);
            }
            if (endMoreText != null) {
                // Replaces the end text listener set in initViews. From here a click on it marks
                // endClicked and reports the click.
                endMoreText.setOnClickListener(new NoDoubleClickListener() {
                    @Override
                    public final void onDebouncedClick() {
                        BaseRewardVideoAdView.this.endClicked = true;
                        if (listener != null) {
                            listener.onAdClick();
                        }
                    }
                });
            }
            // The end shake hint animates and shows only with shake on; otherwise it is hidden.
            if (isShakeEnabled()) {
                if (endShakeIcon != null) {
                    AnimatorUtil.shake(endShakeIcon);
                }
                if (endShakeLayout != null) {
                    endShakeLayout.setVisibility(VISIBLE);
                }
            } else {
                if (endShakeLayout != null) {
                    endShakeLayout.setVisibility(GONE);
                }
            }
        } catch (Exception e) {
            LogUtils.logError("BaseRewardVideoAdView", e);
        }
    }

    /**
     * Runs two seconds after startShowing. It hides the shake group and shows the compact shake
     * row with its own animation.
     */
    public final void showShakeGuide() {
        if (shakeGroup != null) {
            shakeGroup.setVisibility(GONE);
        }
        if (shakeLayout != null) {
            shakeLayout.setVisibility(VISIBLE);
        }
        if (smallShakeIcon != null) {
            AnimatorUtil.shake(smallShakeIcon);
        }
    }

    /**
     * Layout resource that initViews inflates. Any id it lacks leaves the matching field null.
     */
    public abstract int getLayoutId();


    /**
     * Stops both playback and the countdown, so no ticks pass while the host is paused.
     */
    @Override
    public final void onPause() {
        super.onPause();
        pauseVideo();
        if (handler != null) {
            handler.removeCallbacks(countdownTask);
        }
    }

    /**
     * Reverses onPause, unless the reward dialog is still showing.
     */
    @Override
    public final void onResume() {
        super.onResume();
        // The reward dialog holds the video and the countdown until it is dismissed.
        if (rewardDialog != null && rewardDialog.isShowing()) return;
        resumeVideo();
        try {
            if (handler != null) {
                // Restarts only while time remains and resumable allows it. Removing first keeps a
                // tick already posted from running a second chain.
                if (remainingSeconds > 0 && this.resumable) {
                    handler.removeCallbacks(countdownTask);
                    handler.postDelayed(countdownTask, 1000);
                }
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Drops the pending tick; unlike onPause, it leaves playback as it is.
     */
    @Override
    public final void onStop() {
        super.onStop();
        if (handler != null) {
            handler.removeCallbacks(countdownTask);
        }
    }


    /**
     * Hides the spinner and sizes videoView to fit the display while keeping the video's aspect
     * ratio. It then starts the countdown, so video ads count time only from playback start.
     */
    @Override
    public final void onVideoStarted() {
        try {
            if (loadingIcon != null) {
                loadingIcon.setVisibility(GONE);
            }
            int videoW = mediaPlayer.getVideoWidth();
            int videoH = mediaPlayer.getVideoHeight();
            ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) videoView.getLayoutParams();
            int dw = getResources().getDisplayMetrics().widthPixels;
            int dh = getResources().getDisplayMetrics().heightPixels;
            // Compares aspect ratios by cross-multiplying, which is true when the display is wider
            // than the video, so the height fills the screen. For a 1080x2340 display and a
            // 720x1600 video, 1080*1600=1,728,000 exceeds 2340*720=1,684,800. That gives a height
            // of 2340 and a width of 720/1600*2340=1053, centred left to right.
            if (dw * videoH > dh * videoW) {
                params.height = dh;
                params.width = (int) (videoW / (float) videoH * dh);
                params.startToStart = ConstraintSet.PARENT_ID;
                params.endToEnd = ConstraintSet.PARENT_ID;
            } else {
                // For a 1920x1080 video on that same display, 1080*1080 is less than 2340*1920.
                // The width becomes 1080 and the height 1080/1920*1080=607 after truncation,
                // centred top to bottom.
                params.width = dw;
                params.height = (int) (videoH / (float) videoW * dw);
                params.topToTop = ConstraintSet.PARENT_ID;
                params.bottomToBottom = ConstraintSet.PARENT_ID;

            }

            videoView.setLayoutParams(params);
            super.onVideoStarted();
            //播放后再开始计时
            if (handler != null) {
                if (remainingSeconds > 0) {
                    // A repeated start must not start a second chain.
                    handler.removeCallbacks(countdownTask);
                    handler.postDelayed(countdownTask, 1000);
                }
            }
        } catch (Exception e) {
            LogUtils.logError("BaseRewardVideoAdView", e);
        }
    }

    /**
     * One tick per second on handler. Each tick lowers remainingSeconds by one, shows the
     * truncated value and reposts itself while time remains. At zero or below it stops and grants
     * the reward once, but only while visible.
     */
    public final Runnable countdownTask = new Runnable() {
        @Override
        public final void run() {
            try {
                // Starting from 2.5, the ticks give 1.5, 0.5 and -0.5. These show as 1, 0 and 0,
                // because the cast truncates toward zero, and the reward fires on the third tick.
                remainingSeconds -= 1;
                rewardCountdownText.setText(getContext().getResources().getString(R.string.advista_reward_remaining, (int) remainingSeconds));
                if (remainingSeconds > 0) {
                    if (handler != null) {
                        handler.postDelayed(this, 1000);
                    }
                } else {
                    // rewardGranted keeps this block to one run, even if a later chain reaches
                    // zero again.
                    if (visible && !rewardGranted) {
                        if (listener != null) {
                            listener.onRewardEarned();
                        }
                        // Video ads bring up the end views from onVideoCompleted. An image ad has
                        // no such callback, so the timer's expiry shows them and reports the end.
                        if (!adDataProxy.hasVideo()) {
                            hideAdViews();
                            if (listener != null) {
                                listener.onVideoPlayEnd();
                            }
                        }
                        // Set after the callbacks, so it is true only once the host has been told
                        // about the reward.
                        rewardGranted = true;
                    }
                    if (handler != null) {
                        // Clears any duplicate tick still queued, so no chain carries on past
                        // zero.
                        handler.removeCallbacks(countdownTask);
                    }
                }
            } catch (Exception e) {
                LogUtils.logError("BaseRewardVideoAdView",e);
            }
        }
    };


}
