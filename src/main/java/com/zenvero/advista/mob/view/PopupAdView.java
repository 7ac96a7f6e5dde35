/*
 * Builds and runs the interstitial card. BaseAdView.initView calls initViews, which inflates the
 * layout, fills the title, source and button text, shows the shake hint only when shake is enabled
 * and starts the video when the ad has one, then bindAdContent, which puts the image or video
 * cover from adDataCache. At show time startShowing routes clicks to the whole card or only the
 * button and arms clicks and shake. The close button goes through handleInteraction with close
 * true.
 */
package com.zenvero.advista.mob.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenvero.advista.R;
import com.zenvero.advista.log.LogUtils;
import com.zenvero.advista.mob.ad.AdDataModel;
import com.zenvero.advista.mob.ad.AdDataProxy;
import com.zenvero.advista.mob.ad.AdDataUtil;
import com.zenvero.advista.mob.ad.TemplateAd;
import com.zenvero.advista.sdk.AdLoadParams;
import com.zenvero.advista.util.AnimatorUtil;

/**
 * Interstitial view: the creative's image or video on a card with its title, its source and a
 * "know more" button, a close button under the card and, when shake is on, the shake hint.
 */
public class PopupAdView extends BaseAdView {

    private static final String TAG = "PopupAdView";

    public ImageView adImage;
    public TextView titleText;
    public TextView sourceText;
    public TextView moreText;
    public ImageView closeView;
    public LinearLayout shakeLayout;
    public ImageView shakeIcon;
    public TextView interactionText;

    public PopupAdView(Context context, AdLoadParams adParams, AdDataProxy adDataProxy, AdDataModel adDataModel, TemplateAd templateAd) {
        super(context, adParams, adDataProxy, adDataModel, templateAd);
    }

    @Override
    public final void initViews() {
        // A failure part way through is only logged; the steps after it are skipped, so the card
        // may lack its text, video or close handler.
        try {
            LayoutInflater.from(getContext()).inflate(R.layout.advista_popup_ad_layout, this, true);
            adImage = findViewById(R.id.advista_iv_ad);
            videoView = findViewById(R.id.advista_video_view);
            volumeIcon = findViewById(R.id.advista_iv_volume);
            titleText = findViewById(R.id.advista_tv_title);
            sourceText = findViewById(R.id.advista_tv_sub_title);
            moreText = findViewById(R.id.advista_tv_more);
            closeView = findViewById(R.id.advista_iv_close);
            shakeLayout = findViewById(R.id.advista_ll_shake);
            shakeIcon = findViewById(R.id.advista_iv_shake);
            interactionText = findViewById(R.id.advista_tv_interaction);

            moreText.setText(R.string.advista_know_more);
            titleText.setText(AdDataUtil.getMaterialTitle(adDataProxy.bidResponse));
            sourceText.setText(adDataProxy.getLogoName());
            // True only when the host's switch is on and the slot's priority is above 0.
            if (isShakeEnabled()) {
                shakeLayout.setVisibility(VISIBLE);
                interactionText.setText(R.string.advista_shake_know_more);
                AnimatorUtil.shake(shakeIcon);
            } else {
                shakeLayout.setVisibility(GONE);
            }
            if (adDataProxy.hasVideo()) {
                videoView.setVisibility(VISIBLE);
                volumeIcon.setVisibility(VISIBLE);
                // setupVideo returns without playing unless videoView was found above and
                // adDataCache was set before initView.
                setupVideo();
            }
            // Passing moreText means a close disables the "know more" button and disarms clicks
            // and shake before TemplateAd skips or closes the ad.
            closeView.setOnClickListener(v -> handleInteraction(moreText, true));
        } catch (Exception e) {
            LogUtils.error(TAG, e);
        }
    }

    /** The image, or for a video its cover until playback draws over it. */
    @Override
    public final void bindAdContent() {
        try {
            super.bindAdContent();
            // Without a cache there are no bitmaps; the base backdrop and volume icon are already
            // set.
            if (adDataCache == null) {
                return;
            }
            if (adDataProxy.hasVideo()) {
                adImage.setImageBitmap(adDataCache.getVideoBitmap());
            } else if (adDataProxy.hasImages()) {
                adImage.setImageBitmap(adDataCache.getImageBitmap());
            }
        } catch (Exception e) {
            LogUtils.error(TAG, e);
        }
    }

    @Override
    public final void startShowing() {
        // A clickable slot makes the whole card take clicks, except children with their own click
        // listener such as closeView; otherwise only the button does.
        if (isInteractive()) {
            setInterActionListener(this);
        } else {
            setInterActionListener(moreText);
        }
        // Until this arms them, taps on the registered views never reach onAdClick; it also starts
        // shake detection when enabled.
        handleInteraction(moreText, false);
    }
}
