/*
 * Wraps one loaded TemplateAd as a framework native ad, exposing its view and passing render and
 * destroy through the ad's controller proxy. AdvistaCustomNativeLoader creates it in onAdLoaded
 * and also fires its event callbacks.
 */
package com.zenvero.uniad;

import android.view.View;

import com.zenvero.advista.mob.ad.TemplateAd;

import io.dcloud.api.custom.type.feed.UniAdCustomNativeAd;

public class AdvistaCustomNativeAd extends UniAdCustomNativeAd {
    private TemplateAd nativeAd;

    public AdvistaCustomNativeAd(TemplateAd expressAd) {
        this.nativeAd = expressAd;
    }

    /**
     * Reports success only if the proxy is already ready. Otherwise nothing happens here, and the
     * loader's onResourceReady reports render success later.
     */
    @Override
    public void render() {
        try {
            if (nativeAd.getAdControllerProxy().isReady()) {
                onRenderSuccess();
            }
        }catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public View getNativeAd() {
        try {
            return nativeAd.getAdControllerProxy().getAdView();
        }catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public void destroy() {
        try {
            if (nativeAd != null) {
                nativeAd.getAdControllerProxy().destroyAd();
            }
        }catch (Exception e) {
            e.printStackTrace();
        }
    }

}
