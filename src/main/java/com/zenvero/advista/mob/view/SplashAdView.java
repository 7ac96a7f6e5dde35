/*
 * Shows a full-screen splash ad: it inflates its layout, fills it with the ad's image or video,
 * and can run a skip countdown that closes the ad when it runs out. initViews finds the views and
 * builds the interaction hint, a two-line shake prompt when shake is enabled and a single click
 * prompt otherwise; bindAdContent then sets the picture and a blurred backdrop. startShowing
 * registers the interaction listener and, when Constant.splashAutoClose is set, starts a
 * TimeHandler that calls updateCountdown once a second. onPause, onResume and release stop or
 * restart that handler's messages, and onVideoCompleted restarts the finished video.
 */
package com.zenvero.advista.mob.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.zenvero.advista.R;
import com.zenvero.advista.log.ALog;
import com.zenvero.advista.log.LogUtils;
import com.zenvero.advista.mob.ad.AdDataModel;
import com.zenvero.advista.mob.ad.AdDataProxy;
import com.zenvero.advista.mob.ad.TemplateAd;
import com.zenvero.advista.sdk.AdLoadParams;
import com.zenvero.advista.ut.Constant;
import com.zenvero.advista.util.AnimatorUtil;
import com.zenvero.advista.util.ImageUtils;

import java.lang.ref.WeakReference;

public class SplashAdView extends BaseAdView {

    private static final String TAG = "SplashAdView";

    /**
     * Defaults to 5 seconds. startShowing replaces it with Constant.splashAutoCloseCountdown when
     * that is positive.
     */
    public int countdownSeconds = 5;
    public ImageView backgroundImage;
    public ImageView splashView;
    public ImageView shadowView;
    public LinearLayout shakeLayout;
    public ImageView shakeIcon;
    public TextView skipText;
    public TextView interactionText;

    /**
     * Null until startShowing runs with auto close on, and set back to null by release;
     * updateCountdown checks it before queuing each tick.
     */
    public SplashAdView.TimeHandler timeHandler;

    public SplashAdView(Context context, AdLoadParams adParams, AdDataProxy adDataProxy, AdDataModel adDataModel, TemplateAd templateAd) {
        super(context, adParams, adDataProxy, adDataModel, templateAd);
    }

    @Override
    public final void initViews() {
        try {
            // attachToRoot true adds the inflated tree as this view's children, so the
            // findViewById calls below search that tree.
            LayoutInflater.from(getContext()).inflate(R.layout.advista_splash_screen_layout, this, true);

            backgroundImage = findViewById(R.id.advista_iv_background);
            splashView = findViewById(R.id.advista_iv_splash);
            shadowView = findViewById(R.id.advista_iv_shadow);
            skipText = findViewById(R.id.advista_tv_skip);
            interactionText = findViewById(R.id.advista_tv_interaction);
            shakeLayout = findViewById(R.id.advista_ll_shake);
            shakeIcon = findViewById(R.id.advista_iv_shake);
            // These two lines fill the inherited volumeIcon and videoView fields, which the video
            // branch below shows or hides.
            volumeIcon = findViewById(R.id.advista_iv_volume);
            videoView = findViewById(R.id.advista_video_view);
            // Shake mode shows the shake row and shadow and uses Constant.splashShakeText, falling
            // back to the bundled shake-or-click string when that is null or empty.
            if (isShakeEnabled()) {
                shakeLayout.setVisibility(VISIBLE);
                shadowView.setVisibility(VISIBLE);
                String text = Constant.splashShakeText;
                if (TextUtils.isEmpty(text)) {
                    text = getContext().getString(R.string.advista_shake_or_click_link);
                }
                // Two lines: a large title and a smaller hint below it
                SpannableStringBuilder builder = new SpannableStringBuilder();
                // A text without a newline is all title, with an empty hint line.
                String[] lines = text.split("\n");
                // For example "Shake\nor tap" gives title "Shake" at 20 and hint "or tap" at 13;
                // any text after a second newline is dropped.
                String title = lines[0];
                String hint = lines.length > 1 ? lines[1] : "";
                SpannableString titleSpan = new SpannableString(title);
                titleSpan.setSpan(new ForegroundColorSpan(getContext().getResources().getColor(R.color.advista_white)), 0, title.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                // With dip set to true, AbsoluteSizeSpan reads the size in density-independent
                // pixels, so 20 here and 13 below are dp sizes rather than raw pixels.
                titleSpan.setSpan(new AbsoluteSizeSpan(20, true), 0, title.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                builder.append(titleSpan);
                builder.append("\n");
                SpannableString hintSpan = new SpannableString(hint);
                hintSpan.setSpan(new ForegroundColorSpan(getContext().getResources().getColor(R.color.advista_white)), 0, hint.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                hintSpan.setSpan(new AbsoluteSizeSpan(13, true), 0, hint.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                builder.append(hintSpan);
                interactionText.setText(builder);
                AnimatorUtil.shake(shakeIcon);
            } else {
                shakeLayout.setVisibility(GONE);
                shadowView.setVisibility(GONE);
                String hint = Constant.splashClickText;
                // A non-empty Constant.splashClickText replaces the default click hint, shown as a
                // single 20sp line.
                if (!TextUtils.isEmpty(hint)) {
                    SpannableStringBuilder builder = new SpannableStringBuilder();
                    SpannableString spannableString = new SpannableString(hint);
                    spannableString.setSpan(new ForegroundColorSpan(getContext().getResources().getColor(R.color.advista_white)), 0, hint.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    spannableString.setSpan(new AbsoluteSizeSpan(20, true), 0, hint.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    builder.append(spannableString);
                    interactionText.setText(builder);
                } else {
                    String text = getContext().getString(R.string.advista_click_link);
                    SpannableStringBuilder builder = new SpannableStringBuilder();
                    SpannableString spannableString = new SpannableString(text);
                    spannableString.setSpan(new ForegroundColorSpan(getContext().getResources().getColor(R.color.advista_white)), 0, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    spannableString.setSpan(new AbsoluteSizeSpan(20, true), 0, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    builder.append(spannableString);
                    interactionText.setText(builder);
                }
            }
            // Video ads get the volume icon matching the current muted flag, black backdrops,
            // bordered text backgrounds and then setupVideo; image ads hide both the video view
            // and the volume icon.
            if (adDataProxy != null && adDataProxy.hasVideo()) {
                volumeIcon.setVisibility(VISIBLE);
                if (muted) {
                    volumeIcon.setImageResource(R.drawable.advista_volume_off_grey);
                } else {
                    volumeIcon.setImageResource(R.drawable.advista_volume_on_grey);
                }
                videoView.setVisibility(VISIBLE);
                backgroundImage.setBackgroundColor(Color.BLACK);
                interactionText.setBackgroundResource(R.drawable.advista_light_grey_40_border);
                skipText.setBackgroundResource(R.drawable.advista_light_grey_15_border);
                splashView.setBackgroundColor(Color.BLACK);
                setupVideo();
            } else {
                videoView.setVisibility(GONE);
                volumeIcon.setVisibility(GONE);
            }
            // Tapping skip calls handleInteraction with true, whereas startShowing makes the same
            // call with false.
            skipText.setOnClickListener(v -> {
                handleInteraction(interactionText, true);
            });
        } catch (Exception e) {
            // An exception here leaves the fields not yet reached null; bindAdContent checks
            // splashView, backgroundImage and interactionText before using them.
            LogUtils.error(TAG, e);
        }
    }

    @Override
    public final void bindAdContent() {
        try {
            super.bindAdContent();
            if (adDataProxy != null && adDataProxy.hasImages()) {
                Bitmap bitmap = adDataCache.getImageBitmap();
                // A recycled bitmap is skipped, since an ImageView fails when drawing one.
                if (bitmap != null && !bitmap.isRecycled() && splashView != null && backgroundImage != null && interactionText != null) {
                    try {
                        // Wide images sit above the interaction text instead of filling the screen
                        if (bitmap.getWidth() > bitmap.getHeight()) {
                            ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) splashView.getLayoutParams();
                            if (layoutParams != null) {
                                layoutParams.bottomToTop = interactionText.getId();
                                layoutParams.topToTop = ConstraintLayout.LayoutParams.PARENT_ID;
                                splashView.setLayoutParams(layoutParams);
                            }
                        }
                        splashView.setImageBitmap(bitmap);
                        // The sharp image goes into splashView and a blurred copy fills
                        // backgroundImage behind it; a null or recycled blur result leaves the
                        // backdrop as it was.
                        Bitmap blurBitmap = ImageUtils.stackBlur(bitmap);
                        if (blurBitmap != null && !blurBitmap.isRecycled()) {
                            backgroundImage.setImageBitmap(blurBitmap);
                        }
                    } catch (Exception e) {
                        // Errors in the image block are printed rather than logged, and they do
                        // not stop the video block below from running.
                        e.printStackTrace();
                    }
                }
            }
            // For video ads the backdrop becomes the blurred video cover, replacing any blurred
            // image set above, or plain black when no usable cover is cached.
            if (adDataProxy != null && adDataProxy.hasVideo()) {
                backgroundImage.setVisibility(VISIBLE);
                if (adDataCache.getVideoBitmap() != null && !adDataCache.getVideoBitmap().isRecycled()) {
                    backgroundImage.setImageBitmap(ImageUtils.stackBlur(adDataCache.getVideoBitmap()));
                } else {
                    backgroundImage.setBackgroundColor(Color.BLACK);
                }
            }
        } catch (Exception e) {
            LogUtils.error(TAG, e);
        }
    }

    @Override
    public final void startShowing() {
        try {
            // isInteractive decides whether the whole view or only interactionText receives the
            // interaction listener.
            if (isInteractive()) {
                setInterActionListener(this);
            } else {
                setInterActionListener(interactionText);
            }
            // Without Constant.splashAutoClose no handler is created, so no countdown runs here and
            // pause, resume and release have nothing to cancel.
            if (Constant.splashAutoClose) {
                // A configured countdown of zero or less keeps the current countdownSeconds, 5
                // unless changed.
                if (Constant.splashAutoCloseCountdown > 0) {
                    countdownSeconds = Constant.splashAutoCloseCountdown;
                }
                timeHandler = new TimeHandler(this);
                // A delay of 0 runs the first tick at once: with 5 the label reads 5, 4, 3, 2, 1 a
                // second apart, and the sixth tick, five seconds after the first, closes the ad.
                timeHandler.sendEmptyMessageDelayed(1, 0);
            }
            handleInteraction(interactionText, false);
        } catch (Exception e) {
            LogUtils.error(TAG, e);
        }
    }

    @Override
    public final void onPause() {
        super.onPause();
        pauseVideo();
        if (timeHandler != null) {
            // removeCallbacksAndMessages(null) drops every pending message and callback on this
            // handler, so the countdown halts while paused and countdownSeconds keeps its value.
            timeHandler.removeCallbacksAndMessages(null);
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
        resumeVideo();
        if (timeHandler != null) {
            // Clearing first keeps a single chain of ticks, so repeated resumes do not speed up
            // the countdown; the next tick comes a full second later rather than at once.
            timeHandler.removeCallbacksAndMessages(null);
            timeHandler.sendEmptyMessageDelayed(1, 1000);
        }
    }

    @Override
    public final void release() {
        super.release();
        if (timeHandler != null) {
            timeHandler.removeCallbacksAndMessages(null);
            // Setting the field to null also stops updateCountdown from queuing another tick,
            // because it checks this field before each send.
            timeHandler = null;
        }
    }

    @Override
    public final void onVideoCompleted(MediaPlayer mediaPlayer) {
        try {
            // Keeps the finished player and calls start again, which on a completed MediaPlayer
            // plays from the beginning, so the video loops for as long as the splash stays up.
            this.mediaPlayer = mediaPlayer;
            mediaPlayer.pause();
            this.mediaPlayer.start();
        } catch (Exception e) {
            LogUtils.error(TAG, e);
        }
    }

    /**
     * Runs on each tick from TimeHandler: while seconds remain it shows the skip label with the
     * count, decrements it and queues the next tick one second later; at zero it closes the ad
     * through templateAd and releases the view, which clears the handler and ends the chain.
     */
    public static void updateCountdown(SplashAdView view) {
        try {
            if (view.countdownSeconds > 0) {
                view.skipText.setText(view.getContext().getString(R.string.advista_skip) + " " + view.countdownSeconds);
                view.countdownSeconds--;
                if (view.timeHandler != null) {
                    view.timeHandler.sendEmptyMessageDelayed(1, 1000);
                }
            } else {
                // A null templateAd skips the close call, but the view is still released.
                if (view.templateAd != null) {
                    ALog.log("ADVISTA", "ad onTimeClosed");
                    view.templateAd.closeAd();
                }
                view.release();
            }
        } catch (Exception e) {
            LogUtils.error(TAG, e);
        }
    }

    /**
     * Static with a WeakReference, so queued messages do not keep the view or its Context alive.
     * The no-argument Handler constructor binds to the creating thread's Looper, so startShowing
     * must run on a Looper thread.
     */
    public static class TimeHandler extends Handler {

        /**
         * Once the view has been garbage-collected, get returns null, so a tick does nothing and
         * queues no next tick, which ends the countdown.
         */
        public final WeakReference<SplashAdView> viewRef;

        public TimeHandler(SplashAdView view) {
            viewRef = new WeakReference<>(view);
        }

        @Override
        public final void handleMessage(Message msg) {
            try {
                SplashAdView view = viewRef.get();
                // Message 1 is the one-second countdown tick
                if (msg.what == 1) {
                    if (view == null) {
                        return;
                    }
                    updateCountdown(view);
                }
                super.handleMessage(msg);
            } catch (Exception e) {
                LogUtils.error(TAG, e);
            }
        }
    }
}
