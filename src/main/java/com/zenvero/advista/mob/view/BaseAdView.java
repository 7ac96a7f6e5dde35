package com.zenvero.advista.mob.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.hardware.SensorEvent;
import android.media.MediaPlayer;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.zenvero.advista.R;
import com.zenvero.advista.entity.BidRequestEntity;
import com.zenvero.advista.entity.BidResponseEntity;
import com.zenvero.advista.log.LogUtils;
import com.zenvero.advista.mob.ad.AdDataModel;
import com.zenvero.advista.mob.ad.AdDataProxy;
import com.zenvero.advista.mob.ad.AdDataUtil;
import com.zenvero.advista.mob.ad.GlobalShakeManager;
import com.zenvero.advista.mob.ad.TemplateAd;
import com.zenvero.advista.mob.data.AdDataCache;
import com.zenvero.advista.sdk.AdLoadParams;
import com.zenvero.advista.util.AdHandler;
import com.zenvero.advista.util.NoDoubleClickListener;

/**
 * Base of the template ad views. TemplateAd drives it through initView, startShow, setOpen,
 * onContainerShow, pause/resume, pauseView/resumeView and destroy; the subclasses fill in the hooks
 * (initViews, bindAdContent, startShowing, onPause/onResume/onStop, release and the video hooks).
 * It plays the preloaded video (adDataCache) on the layout's TextureView, records the touch points
 * of a click and turns a shake into a click.
 */
public abstract class BaseAdView extends FrameLayout {
    private static final String TAG = "BaseAdView";
    /** Acceleration (m/s², gravity included) above which a sensor event counts as a shake. */
    public static final double SHAKE_THRESHOLD = 25;

    /** How the last click came about; TemplateAd logs the value as click_scene. */
    public enum ClickScene {
        CLICK("1"), SHAKE("2");

        public final String value;

        ClickScene(String value) {
            this.value = value;
        }
    }

    /** A close tap's answer: show is true when the ad is no longer open, so there is nothing to close. */
    public interface ClickAreaListener {
        void onResult(boolean show);
    }

    public final AdDataProxy adDataProxy;
    public final TemplateAd templateAd;
    public ViewListener listener;
    /** Bitmaps and the prepared player of the ad; set by TemplateAd before initView. */
    public AdDataCache adDataCache;
    public ClickScene clickScene = ClickScene.CLICK;
    public Handler handler;
    public View backgroundView;
    public ImageView volumeIcon;
    public TextureView videoView;
    public Surface surface;
    public MediaPlayer mediaPlayer;
    public boolean muted;
    /** True while the video is paused by pauseVideo, so resumeVideo restarts only what it paused. */
    public boolean videoPaused;
    public int duration;
    public int currentPosition;
    public boolean startReported, firstQuartileReported, midpointReported, thirdQuartileReported;
    public float scale = 1f;
    /** Shown and not paused: exposure and the reward countdown count only then. */
    public boolean visible;
    public boolean opened;
    public boolean running;
    /** Clicks (and shakes) count only once startShowing armed them. */
    public boolean armed;
    public boolean clicked;
    public boolean endClicked;
    /** The countdowns may run: set once the image is shown or the video has started. */
    public boolean resumable;
    /** Shake is on for this ad: the host's switch (isShakeButton) and the slot's (priority above 0). */
    public boolean shakeEnabled;
    public boolean shakeActive;

    public BaseAdView(Context context, AdLoadParams adParams, AdDataProxy adDataProxy, AdDataModel adDataModel, TemplateAd templateAd) {
        super(context);
        this.adDataProxy = adDataProxy;
        this.templateAd = templateAd;
        this.listener = templateAd;
        this.muted = adParams == null || adParams.isMute;
        BidResponseEntity.SlotDataBean slotData = adDataProxy == null ? null : AdDataUtil.getSlotData(adDataProxy.bidResponse);
        this.shakeEnabled = adParams != null && adParams.isShakeButton && slotData != null && slotData.priority > 0;
    }

    /** Builds the view: the subclass's layout and lookups, then the ad's content. */
    public final void initView() {
        initViews();
        if (backgroundView == null) {
            backgroundView = findViewById(R.id.advista_iv_background);
        }
        bindAdContent();
    }

    public abstract void initViews();

    /** Puts the ad's content on the views; the base part is the backdrop and the volume icon. */
    public void bindAdContent() {
        updateBackground();
        refreshVolumeIcon();
    }

    /** A video plays on black until a subclass puts something better behind it. */
    public void updateBackground() {
        if (backgroundView != null && adDataProxy != null && adDataProxy.hasVideo()) {
            backgroundView.setBackgroundColor(Color.BLACK);
        }
    }

    /** The view is on screen (in a dialog or a container). */
    public void startShow() {
        visible = true;
        if (adDataProxy != null && !adDataProxy.hasVideo()) {
            resumable = true;
        }
        startShowing();
    }

    /** Show-time work of the subclass: listeners, countdowns, shake hints. */
    public abstract void startShowing();

    public void setOpen(boolean open) {
        opened = open;
        running = open;
        visible = open;
        if (!open) {
            onStop();
        }
    }

    /** Shown in the host's container instead of the ad's own dialog: takes the focus a dialog would. */
    public void onContainerShow() {
        setFocusableInTouchMode(true);
        requestFocus();
    }

    /** The host activity paused: the whole view pauses. */
    public final void pause() {
        onPause();
    }

    public final void resume() {
        onResume();
    }

    /** Only the video pauses (the countdown goes on). */
    public final void pauseView() {
        pauseVideo();
    }

    public final void resumeView() {
        resumeVideo();
    }

    public void onPause() {
        visible = false;
    }

    public void onResume() {
        visible = opened;
    }

    /** The ad closed: playback, progress and shake detection stop. */
    public void onStop() {
        removeCallbacks(progressRunnable);
        pauseVideo();
        stopShakeDetection();
    }

    public void destroy() {
        if (opened) {
            setOpen(false);
        }
        release();
    }

    /** Drops every pending task and detaches the player (AdDataCache releases it). Safe to repeat. */
    public void release() {
        running = false;
        stopShakeDetection();
        removeCallbacks(progressRunnable);
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        if (mediaPlayer != null) {
            try {
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.pause();
                }
                mediaPlayer.setSurface(null);
            } catch (Exception e) {
                LogUtils.error(TAG, e);
            }
            mediaPlayer = null;
        }
        if (surface != null) {
            surface.release();
            surface = null;
        }
    }

    // ========== clicks ==========

    /**
     * view and every view inside it (注册视图所有View) take the ad's clicks, except those with a
     * click listener of their own (close, replay, shake hint); the touch points go to the listener
     * for the click tracks.
     */
    public void setInterActionListener(View view) {
        if (view == null) {
            return;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View child = ((ViewGroup) view).getChildAt(i);
                if (!child.hasOnClickListeners()) {
                    setInterActionListener(child);
                }
            }
        }
        view.setOnTouchListener((v, event) -> {
            if (listener != null && event.getAction() == MotionEvent.ACTION_DOWN) {
                listener.onTouchDown((int) event.getX(), (int) event.getY());
            } else if (listener != null && event.getAction() == MotionEvent.ACTION_UP) {
                listener.onTouchUp((int) event.getX(), (int) event.getY());
            }
            return false;
        });
        view.setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onDebouncedClick() {
                if (!armed) {
                    return;
                }
                clickScene = ClickScene.CLICK;
                if (listener != null) {
                    listener.onAdClick();
                }
            }
        });
    }

    /**
     * close true: the user skipped or closed the ad from view (a splash ad is skipped, which reports
     * the skip before closing; any other ad is closed). close false: arms the clicks and the shake.
     */
    public void handleInteraction(View view, boolean close) {
        if (close) {
            armed = false;
            stopShakeDetection();
            if (view != null) {
                view.setEnabled(false);
            }
            if (templateAd == null) {
                return;
            }
            if (templateAd.spaceScene == BidRequestEntity.SpaceScene.splash) {
                templateAd.skipAd();
            } else {
                templateAd.closeAd();
            }
        } else {
            armed = true;
            if (view != null) {
                view.setEnabled(true);
            }
            startShakeDetection();
        }
    }

    /** A close tap beside the click area view: the listener decides what closing means. */
    public void bindClickArea(View view, ClickAreaListener areaListener) {
        areaListener.onResult(!opened);
    }

    /** The whole view takes clicks when the slot says so; otherwise only the button does. */
    public boolean isInteractive() {
        BidResponseEntity.SlotDataBean slotData = adDataProxy == null ? null : AdDataUtil.getSlotData(adDataProxy.bidResponse);
        return slotData != null && slotData.clickable;
    }

    public String getLogoTitle() {
        return adDataProxy == null ? "" : adDataProxy.getLogoName();
    }

    /** Seconds a reward video must be watched, from the slot's data. */
    public double getRewardCountDownTime() {
        BidResponseEntity.SlotDataBean slotData = adDataProxy == null ? null : AdDataUtil.getSlotData(adDataProxy.bidResponse);
        return slotData != null ? slotData.visible : 0;
    }

    // ========== shake ==========

    public boolean isShakeEnabled() {
        return shakeEnabled;
    }

    public boolean isShakeActive() {
        return shakeActive;
    }

    public void startShakeDetection() {
        if (!shakeEnabled || shakeActive) {
            return;
        }
        shakeActive = true;
        GlobalShakeManager.getInstance(getContext()).registerView(this);
    }

    public void stopShakeDetection() {
        if (!shakeActive) {
            return;
        }
        shakeActive = false;
        if (GlobalShakeManager.instance != null) {
            GlobalShakeManager.instance.unregisterView(this);
        }
    }

    /** A strong enough shake is one click of the ad; detection ends with it. */
    public void onShake(SensorEvent event) {
        if (!visible || !armed) {
            return;
        }
        float x = event.values[0], y = event.values[1], z = event.values[2];
        if (Math.sqrt(x * x + y * y + z * z) < SHAKE_THRESHOLD) {
            return;
        }
        stopShakeDetection();
        clickScene = ClickScene.SHAKE;
        if (listener != null) {
            listener.onShakeClick();
        }
    }

    // ========== video ==========

    /** Plays the preloaded player on videoView once its surface exists; the volume icon toggles mute. */
    public void setupVideo() {
        if (videoView == null || adDataCache == null || adDataCache.mediaPlayer == null) {
            return;
        }
        mediaPlayer = adDataCache.mediaPlayer;
        if (volumeIcon != null) {
            volumeIcon.setOnClickListener(v -> setMute(!muted));
        }
        videoView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture texture, int width, int height) {
                surface = new Surface(texture);
                prepareVideo();
            }

            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture texture, int width, int height) {
            }

            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture texture) {
                pauseVideo();
                return true;
            }

            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture texture) {
            }
        });
        if (videoView.isAvailable()) {
            surface = new Surface(videoView.getSurfaceTexture());
            prepareVideo();
        }
    }

    /** The surface is ready: attaches the player to it and starts playback. */
    public void prepareVideo() {
        if (mediaPlayer == null) {
            return;
        }
        try {
            mediaPlayer.setSurface(surface);
            mediaPlayer.setOnCompletionListener(mp -> onVideoEnded());
            float volume = muted ? 0f : 1f;
            mediaPlayer.setVolume(volume, volume);
            duration = mediaPlayer.getDuration();
            mediaPlayer.start();
            onVideoStarted();
        } catch (Exception e) {
            LogUtils.error(TAG, e);
        }
    }

    /** Playback started and the video's size is known: the countdowns may run, progress is polled. */
    public void onVideoStarted() {
        resumable = true;
        removeCallbacks(progressRunnable);
        post(progressRunnable);
    }

    /** Playback reached the end: reports the completion, then the view's end hook. */
    public void onVideoEnded() {
        removeCallbacks(progressRunnable);
        currentPosition = duration;
        LogUtils.report(getContext(), 8, 4, 5, "");
        onVideoCompleted(mediaPlayer);
    }

    /** End hook (called when playback reaches the end): by default the video plays again. */
    public void onVideoCompleted(MediaPlayer mediaPlayer) {
        this.mediaPlayer = mediaPlayer;
        mediaPlayer.seekTo(0);
        mediaPlayer.start();
        post(progressRunnable);
    }

    /** Reads the position and reports the start and each quartile once (stage 8, status 4, 1 to 4). */
    public void updateProgress() {
        currentPosition = mediaPlayer.getCurrentPosition();
        if (duration <= 0) {
            duration = mediaPlayer.getDuration();
        }
        if (!startReported) {
            startReported = true;
            LogUtils.report(getContext(), 8, 4, 1, "");
        }
        if (duration <= 0) {
            return;
        }
        if (!firstQuartileReported && currentPosition >= duration / 4) {
            firstQuartileReported = true;
            LogUtils.report(getContext(), 8, 4, 2, "");
        }
        if (!midpointReported && currentPosition >= duration / 2) {
            midpointReported = true;
            LogUtils.report(getContext(), 8, 4, 3, "");
        }
        if (!thirdQuartileReported && currentPosition >= duration / 4 * 3) {
            thirdQuartileReported = true;
            LogUtils.report(getContext(), 8, 4, 4, "");
        }
    }

    public final Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                if (mediaPlayer == null || !mediaPlayer.isPlaying()) {
                    return;
                }
                updateProgress();
            } catch (IllegalStateException e) {
                return;
            }
            postDelayed(this, 500);
        }
    };

    public void pauseVideo() {
        try {
            if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                mediaPlayer.pause();
                videoPaused = true;
                onPlayStateChanged();
            }
        } catch (IllegalStateException e) {
            LogUtils.error(TAG, e);
        }
    }

    public void resumeVideo() {
        try {
            if (mediaPlayer != null && videoPaused) {
                videoPaused = false;
                mediaPlayer.start();
                onPlayStateChanged();
            }
        } catch (IllegalStateException e) {
            LogUtils.error(TAG, e);
        }
    }

    /** The play state changed (paused or resumed): progress is polled only while playing. */
    public void onPlayStateChanged() {
        removeCallbacks(progressRunnable);
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            post(progressRunnable);
        }
    }

    public void setMute(boolean mute) {
        muted = mute;
        if (mediaPlayer != null) {
            float volume = mute ? 0f : 1f;
            mediaPlayer.setVolume(volume, volume);
        }
        refreshVolumeIcon();
    }

    /** The volume icon shows the mute state. */
    public void refreshVolumeIcon() {
        if (volumeIcon != null) {
            volumeIcon.setImageResource(muted ? R.drawable.advista_volume_off_grey : R.drawable.advista_volume_on_grey);
        }
    }

    // ========== size ==========

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        updateScale();
    }

    /** Applies scale; FeedsAdView works it out from its width and maximum height first. */
    public void updateScale() {
        setScaleX(scale);
        setScaleY(scale);
    }

    /** Main-thread handler for a view's delayed tasks (countdowns, hint timers). */
    public static class TimeHandler extends AdHandler {
        public TimeHandler(BaseAdView view) {
            super(view.getContext());
        }
    }
}
