/*
 * Shows a feed-style ad: initViews inflates one of four layouts picked from the slot's template
 * id, bindAdContent fills in the image, title, blurred video background and logo name, and
 * updateScale shrinks the whole view to fit the host's width and optional height limit. The chosen
 * layout also sets adHeightDp, which updateScale divides by, so the layout must be picked before
 * scaling against a height limit. Attaching to a window calls startShowing once per open. It wires
 * the click targets, shows the shake hint and starts a one-second polling loop that turns shake
 * detection on or off with visibility. For video ads, initReloadView wires a replay area that
 * onVideoCompleted reveals, and release cancels the polling loop.
 */
package com.zenvero.advista.mob.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Group;

import com.zenvero.advista.R;
import com.zenvero.advista.entity.AdsTemplate.FeedsTemplate;
import com.zenvero.advista.entity.BidResponseEntity;
import com.zenvero.advista.log.LogUtils;
import com.zenvero.advista.mob.ad.AdDataModel;
import com.zenvero.advista.mob.ad.AdDataProxy;
import com.zenvero.advista.mob.ad.AdDataUtil;
import com.zenvero.advista.mob.ad.TemplateAd;
import com.zenvero.advista.sdk.AdLoadParams;
import com.zenvero.advista.ut.Constant;
import com.zenvero.advista.util.AnimatorUtil;
import com.zenvero.advista.util.DensityUtil;
import com.zenvero.advista.util.ImageUtils;
import com.zenvero.advista.util.NoDoubleClickListener;
import com.zenvero.advista.util.ViewVisibilityChecker;

import java.util.Random;

public class FeedsAdView extends BaseAdView {
    /**
     * Static and shared by every instance; initViews overwrites it with the real screen width, and
     * updateScale divides by it.
     */
    public static int screenWidthDp = 375;
    public ConstraintLayout containerLayout; //容器布局
    public ImageView backgroundView; //背景
    public TextView titleView; //标题
    public TextView subTitleView; //子标题
    public ImageView closeView; //关闭
    public ImageView adImageView; //中央图片
    public ImageView adLogoView; //广告标签
    public TextView moreView; //了解更多
    public TextView videoMoreView;//了解更多
    public TextView videoProgressView; //播放视频时长
    public ProgressBar progressBar;
    public ConstraintLayout shakeLayout;
    public ImageView shakeImage; //摇一摇
    public TextView interactionView; //摇一摇描述
    public Group videoGroup;
    /**
     * Requested width in dp; the constructor turns -1 into the full screen width.
     */
    public int widthDp;
    /**
     * Design height in dp of the inflated layout, 94 or 306, set only by getLayoutId and used as
     * the height divisor in updateScale.
     */
    public int adHeightDp;
    /**
     * Height limit in dp for scaling; zero or less means only the width ratio is used.
     */
    public final int maxHeight;
    /**
     * Set once the priority-1 shake timer fires; it stops the polling loop and suppresses base
     * video-end handling.
     */
    public boolean shakeWindowEnded = false;
    public ConstraintLayout reloadLayout;//重新播放区域
    public ConstraintLayout reloadInnerLayout;//重新播放区域
    public TextView appNameView;//app name
    public String layoutTemplate;


    public FeedsAdView(Activity activity, AdLoadParams params, AdDataProxy adDataProxy, AdDataModel adDataModel, int width, int maxHeight, TemplateAd templateAd) {
        super(activity, params, adDataProxy, adDataModel,templateAd);
        this.widthDp = width;
        this.maxHeight = maxHeight;
        // For example, 1080 px at density 3.0 gives 360 dp.
        if (width == -1) {
            DisplayMetrics dm = activity.getResources().getDisplayMetrics();
            this.widthDp = (int) (dm.widthPixels / dm.density);
        }
    }


    /**
     * Picks the layout and, as a side effect, sets layoutTemplate and adHeightDp. Unknown template
     * ids, and any exception (a null templateId makes split throw), fall back to the left-image
     * layout at 94 dp.
     */
    private int getLayoutId() {
        try {
            String templateId = FeedsTemplate.LEFT_AND_RIGHT.getValue();
            BidResponseEntity.SlotDataBean slotData = AdDataUtil.getSlotData(adDataProxy.bidResponse);
            if (slotData != null) {
                templateId = slotData.templateId;
            }
            // A comma list such as "a,b" is resolved by a random pick of one entry, so the layout
            // can differ between instances of the same slot.
            String[] split = templateId.split(",");
            if (split.length > 1) {
                layoutTemplate = split[new Random().nextInt(split.length)];
            } else {
                // With a single id the slot's templateId is read again and used whole, falling
                // back to left-and-right when there is no slot data.
                templateId = FeedsTemplate.LEFT_AND_RIGHT.getValue();
                slotData = AdDataUtil.getSlotData(adDataProxy.bidResponse);
                if (slotData != null) {
                    templateId = slotData.templateId;
                }
                layoutTemplate = templateId;
            }
            if (TextUtils.equals(layoutTemplate, FeedsTemplate.LEFT_AND_RIGHT.getValue())) {
                adHeightDp = 94;
                return R.layout.advista_feeds_ad_left_image_layout;
            }else if (TextUtils.equals(layoutTemplate, FeedsTemplate.RIGHT_AND_LEFT.getValue())) {
                adHeightDp = 94;
                return R.layout.advista_feeds_ad_right_image_layout;
            }else if (TextUtils.equals(layoutTemplate, FeedsTemplate.BOTTOM_AND_TOP.getValue())) {
                adHeightDp = 306;
                return R.layout.advista_feeds_ad_top_image_layout;
            }
            else if (TextUtils.equals(layoutTemplate, FeedsTemplate.TOP_AND_BOTTOM.getValue())) {
                adHeightDp = 306;
                return R.layout.advista_feeds_ad_bottom_image_layout;
            }
            adHeightDp = 94;
            return R.layout.advista_feeds_ad_left_image_layout;
        } catch (Exception e) {
            LogUtils.error("FeedsAdView",e);
        }
        adHeightDp = 94;
        return R.layout.advista_feeds_ad_left_image_layout;
    }

    @SuppressWarnings("ClickableViewAccessibility")
    @Override
    public final void initViews() {
        try {
            // The layout is inflated straight into this view, and getLayoutId runs here, so
            // adHeightDp is known from this point on.
            View rootView = LayoutInflater.from(getContext()).inflate(getLayoutId(), this, true);
            backgroundView = rootView.findViewById(R.id.advista_iv_background);
            titleView = rootView.findViewById(R.id.advista_tv_title);
            subTitleView = rootView.findViewById(R.id.advista_tv_sub_title);
            closeView = rootView.findViewById(R.id.advista_iv_close);
            adImageView = rootView.findViewById(R.id.advista_iv_ad);
            adLogoView = rootView.findViewById(R.id.advista_iv_ad_logo);
            moreView = rootView.findViewById(R.id.advista_tv_more);
            videoView = rootView.findViewById(R.id.advista_video_view);
            volumeIcon = rootView.findViewById(R.id.advista_iv_volume);
            videoProgressView = rootView.findViewById(R.id.advista_tv_video_progress);
            progressBar = rootView.findViewById(R.id.advista_video_progress);
            videoGroup = rootView.findViewById(R.id.advista_group_video);

            shakeLayout = rootView.findViewById(R.id.advista_ct_shake);
            // The shake image and its caption are looked up inside shakeLayout, so the layout must
            // contain that container.
            shakeImage = shakeLayout.findViewById(R.id.advista_iv_shake);
            interactionView = shakeLayout.findViewById(R.id.advista_tv_interaction);
            containerLayout = rootView.findViewById(R.id.advista_container);
            DisplayMetrics dm = getContext().getResources().getDisplayMetrics();
            // Overwrites the static screen width shared by every FeedsAdView, so all instances
            // scale against the current screen.
            screenWidthDp = (int) (dm.widthPixels / dm.density);

            // A non-empty global label overrides the localized "know more" string.
            String moreLabel = Constant.knowMoreText;
            if (TextUtils.isEmpty(moreLabel)) {
                moreLabel = getContext().getString(R.string.advista_know_more);
            }
            moreView.setText(moreLabel);
            // The replay views are looked up and wired only for video ads, so reloadLayout and
            // appNameView stay null otherwise.
            if (adDataProxy.hasVideo()) {
                initReloadView();
            }
            // The material title is shown; an empty one is replaced by a random string
            // from the fallback array.
            String title = AdDataUtil.getMaterialTitle(adDataProxy.bidResponse);
            if (TextUtils.isEmpty(title)) {
                String[] titleArray = adDataProxy.context.getResources().getStringArray(R.array.advista_ad_title_lost);
                title = titleArray[(new Random()).nextInt(titleArray.length)];
            }
            titleView.setText(title);
            // The close button passes true to handleInteraction, while startShowing passes false.
            closeView.setOnClickListener(new NoDoubleClickListener() {
                @Override
                public void onDebouncedClick() {
                    handleInteraction(interactionView, true);
                }
            });
        } catch (Exception e) {
            LogUtils.error("FeedsAdView",e);
        }
    }

    @Override
    public final void bindAdContent() {
        try {
            // The base binding runs first; the view-specific content below is layered on top of
            // it.
            super.bindAdContent();
            // Only a bitmap that has not been recycled is shown; the ad image is drawn from
            // adDataCache, not from the layout.
            if (adDataProxy.hasImages() && adDataCache.getImageBitmap() != null && !adDataCache.getImageBitmap().isRecycled()) {
                Bitmap bitmap = adDataCache.getImageBitmap();
                if (bitmap != null && !bitmap.isRecycled() && adImageView != null) {
                    try {
                        Context context = adImageView.getContext();
                        if (context != null) {
                            // A copy with 2 dp rounded corners is displayed; any failure here is
                            // printed and leaves the image unset without aborting the rest of
                            // binding.
                            bitmap = ImageUtils.roundCorners(bitmap, DensityUtil.dp2px(context, 2));
                            if (bitmap != null && !bitmap.isRecycled()) {
                                adImageView.setImageBitmap(bitmap);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            if (adDataProxy.hasVideo()) {
                backgroundView.setVisibility(VISIBLE);
                // Video ads get a blurred copy of the video frame as backdrop, or plain black when
                // that frame is missing or recycled.
                if (adDataCache.getVideoBitmap() != null && !adDataCache.getVideoBitmap().isRecycled()) {
                    backgroundView.setImageBitmap(ImageUtils.stackBlur(adDataCache.getVideoBitmap()));
                } else {
                    backgroundView.setBackgroundColor(Color.BLACK);
                }
            }
            // The subtitle gets the logo name only when the first ad carries logoInfo; otherwise
            // the layout's own text stays.
            if (AdDataUtil.hasValidAd(adDataProxy.bidResponse) && adDataProxy.bidResponse.ads.get(0).logoInfo != null) {
                subTitleView.setText(adDataProxy.getLogoName());
            }
        } catch (Exception e) {
            LogUtils.error("FeedsAdView",e);
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
        // Video playback resumes together with the view.
        resumeVideo();
    }

    @Override
    public final void prepareVideo() {
        super.prepareVideo();
        // The still image is hidden so the video shows through, and the bar's maximum equals the
        // duration, so updateProgress can pass positions unchanged.
        adImageView.setVisibility(INVISIBLE);
        progressBar.setMax(duration);
    }

    @Override
    public final void onVideoCompleted(MediaPlayer mediaPlayer) {
        // The player reference is stored because the replay click listener seeks and restarts it.
        this.mediaPlayer = mediaPlayer;
        // Playback is held at the end and the replay area is shown, so the video starts again from a
        // tap there.
        mediaPlayer.pause();
        reloadLayout.setVisibility(VISIBLE);

    }

    @Override
    public final void updateScale() {
        try {
            // Example: widthDp 300 on a 375 dp screen gives 0.8; with maxHeight 70 on a 94 dp
            // layout the height ratio is about 0.745, so the smaller value, 0.745, wins.
            if (maxHeight <= 0) {
                scale = widthDp * 1.0f / screenWidthDp;
            } else {
                final float widthScale = widthDp * 1.0f / screenWidthDp;
                final float maxHeightScale = maxHeight * 1.0f / adHeightDp;
                scale = Math.min(widthScale, maxHeightScale);
            }
            setPivotAndScale(this);
            // At or below the configured minimum the listener is told the ad is too small; the
            // scale is still applied.
            if (scale <= Constant.minScale) {
                listener.onSizeTooSmall();
            }
        } catch (Exception e) {
            LogUtils.error("FeedsAdView",e);
        }
    }

    private void setPivotAndScale(View view) {
        try {
            // Pivoting at the centre makes the view shrink toward its middle rather than its
            // top-left corner.
            view.setPivotX(view.getWidth() / 2.0f);
            view.setPivotY(view.getHeight() / 2.0f);
            view.setScaleX(scale);
            view.setScaleY(scale);
            // The logo gets the inverse scale, for example 1.25 when scale is 0.8, so it keeps its
            // on-screen size; zero is skipped to avoid dividing by it.
            if (scale > 0) {                           //广告标签保持原始大小
                adLogoView.setScaleY(1.0f / scale);
                adLogoView.setScaleX(1.0f / scale);
            }
        } catch (Exception e) {
            LogUtils.error("FeedsAdView",e);
        }
    }

    @Override
    public final void updateProgress() {
        try {
            super.updateProgress();
            progressBar.setProgress(currentPosition);
            // Integer division truncates: duration 30000 ms at position 12500 leaves 17 s, shown
            // as "00:17".
            int secondsLeft = (duration - currentPosition) / 1000;
            videoProgressView.setText(String.format("%02d:%02d", secondsLeft / 60, secondsLeft % 60));
        } catch (Exception e) {
            LogUtils.error("FeedsAdView",e);
        }
    }

    @Override
    public final void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Every attach calls startShowing, but the opened check there makes repeats do nothing.
        startShowing();
    }

    @Override
    public final void startShowing() {
        if (opened) {
            return;
        }
        // With shake enabled, the hint is shown with a shake animation, tapping its caption counts
        // as an ad click, and the hint hides after 3 s.
        if (isShakeEnabled()) {
            shakeLayout.setVisibility(VISIBLE);
            interactionView.setOnClickListener(new NoDoubleClickListener() {
                @Override
                public void onDebouncedClick() {
                    clicked = true;
                    if (listener != null) {
                        listener.onAdClick();
                    }
                }
            });
            AnimatorUtil.shake(shakeImage);
            // The handler is created lazily and reused for both delayed tasks below.
            if (handler == null) {
                handler = new TimeHandler(this);
            }
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    shakeLayout.setVisibility(GONE);
                }
            }, 3000L);
            BidResponseEntity.SlotDataBean slotData = AdDataUtil.getSlotData(adDataProxy.bidResponse);
            // Missing slot data counts as priority 0, which never ends the shake window.
            int priority = 0;
            if (slotData != null) priority = slotData.priority;
            // Only priority 1 schedules the end of shake detection; once that runs,
            // shakeWindowEnded stops both the polling loop and base video-end handling.
            if (priority == 1) {
                double delaySeconds = 0.0;
                // The delay in seconds comes from slotData.ecpm; NaN becomes 0, so detection stops
                // at once, while 2.5 gives 2500 ms.
                if (slotData != null) delaySeconds = slotData.ecpm;
                if (Double.isNaN(delaySeconds)) delaySeconds = 0.0;
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        stopShakeDetection();
                        shakeWindowEnded = true;
                    }
                }, (long) (delaySeconds * 1000.0));
            }
        } else {
            shakeLayout.setVisibility(GONE);
        }
        // Interactive ads make the whole container the click target; others accept clicks only on
        // the "know more" button.
        if (isInteractive()) {
            setInterActionListener(containerLayout);
        } else {
            setInterActionListener(moreView);
        }
        if (isShakeEnabled()) {
            // The polling loop's first run is one second after showing starts.
            postDelayed(updateRunnable, 1000L);
        }
        handleInteraction(interactionView, false);
        // Marks the view opened so later attaches skip the setup above.
        setOpen(true);
    }


    /**
     * Polls once a second while running, shake is enabled and the shake window has not ended,
     * starting detection only while the view is visible and stopping it otherwise.
     */
    public final Runnable updateRunnable = new Runnable() {
        @Override
        public void run() {
            // Returns without rescheduling once running is false, which ends the loop.
            if (!running) {
                return;
            }
            if (isShakeEnabled()) {
                if (!shakeWindowEnded) {
                    // Shake detection runs only while the view is actually visible, so shakes
                    // while scrolled away are ignored.
                    if (ViewVisibilityChecker.isViewVisible(FeedsAdView.this)) {
                        startShakeDetection();
                    } else {
                        stopShakeDetection();
                    }
                }

            }
            if (isShakeEnabled()) {
                // The loop reschedules itself only while shake is enabled and the window is still
                // open.
                if (!shakeWindowEnded)
                    postDelayed(this, 1000L);
            }
        }
    };

    @Override
    public final void onPlayStateChanged() {
        try {
            super.onPlayStateChanged();
            refreshVolumeIcon();
            // Once playback is running, for example after a replay, the video controls return and
            // the replay area hides.
            if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                videoGroup.setVisibility(View.VISIBLE);
                reloadLayout.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            LogUtils.error("FeedsAdView",e);
        }
    }

    @Override
    public final void onVideoEnded() {
        // After the shake window has ended, the base end-of-video handling is skipped.
        if (!shakeWindowEnded)
            super.onVideoEnded();
    }

    @Override
    public final void release() {
        // The polling callback is removed before the base release, so it cannot run against a
        // released view.
        removeCallbacks(updateRunnable);
        super.release();
    }

    public final void initReloadView() {
        try {
            // These views come from the layout already inflated into this view, so this must run
            // after inflation.
            reloadLayout = findViewById(R.id.advista_ct_reload);
            appNameView = findViewById(R.id.advista_tv_app);
            videoMoreView = findViewById(R.id.advista_tv_video_more);
            reloadInnerLayout = reloadLayout.findViewById(R.id.advista_reload_layout);
            videoMoreView.setOnClickListener(new NoDoubleClickListener() {
                @Override
                public void onDebouncedClick() {
                    clicked = true;
                    if (listener != null) {
                        listener.onAdClick();
                    }
                }
            });
            // An empty logo title hides the app name instead of showing a blank line.
            String title = getLogoTitle();
            if (TextUtils.isEmpty(title)) {
                appNameView.setVisibility(GONE);
            } else {
                appNameView.setVisibility(VISIBLE);
                appNameView.setText(getLogoTitle());
            }
            videoGroup.setVisibility(View.VISIBLE);
            reloadInnerLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A replay rewinds, restarts and clears the start and quartile flags so those
                    // playback events are reported again, then logs the replay and hides the
                    // replay area.
                    mediaPlayer.seekTo(0);
                    mediaPlayer.start();
                    startReported = false;
                    firstQuartileReported = false;
                    midpointReported = false;
                    thirdQuartileReported = false;
                    LogUtils.report(getContext(), 8, 4, 0, "");
                    videoGroup.setVisibility(View.VISIBLE);
                    reloadLayout.setVisibility(View.GONE);
                }
            });
            // The video is set up only after the replay controls are wired.
            setupVideo();
        } catch (Exception e) {
            LogUtils.error("FeedsAdView",e);
        }
    }
}
