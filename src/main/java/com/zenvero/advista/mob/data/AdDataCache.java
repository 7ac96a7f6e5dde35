/*
 * Preloads the media an ad needs (main image, logo, video cover and the video itself) and tells a
 * listener once they are cached. preload starts each image through a CacheImageLoader and prepares
 * the video asynchronously. Every load result, failure or prepare completion calls notifyIfReady,
 * which judges readiness from the bitmaps map and the videoPrepared flag and posts onReady on the
 * main thread. Bitmaps are keyed by URL and read back through the getters. release cancels
 * loaders, recycles bitmaps, frees the player and drops its references, after which the getters
 * return null.
 */
package com.zenvero.advista.mob.data;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.zenvero.advista.log.LogUtils;
import com.zenvero.advista.mob.ad.AdDataProxy;
import com.zenvero.advista.mob.ad.AdDataUtil;
import com.zenvero.advista.util.ImageUtils;
import com.zenvero.advista.util.Utils;
import com.zenvero.advista.util.image.CacheImageLoader;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class AdDataCache implements MediaPlayer.OnPreparedListener {
    private static final String TAG = "AdDataCache";

    public AdDataProxy dataProxy;
    public WeakReference<Context> contextRef;
    public AdDataCacheListener listener;
    public MediaPlayer mediaPlayer;
    /**
     * Set only by notifyIfReady so it posts onReady once; the direct post in preload for an ad
     * with nothing to load does not set it.
     */
    public boolean notified;
    public boolean videoPrepared;
    /**
     * Volatile because player and loader callbacks read it; once true, notifyIfReady does nothing.
     */
    public volatile boolean released;
    /**
     * Keyed by image URL. release sets it to null, so every reader checks for null first.
     */
    public HashMap<String, Bitmap> bitmaps = new HashMap<>();
    /**
     * These three URLs record which image preload requested for each role. An empty value means
     * that role is not awaited.
     */
    public String imageUrl;
    public String logoUrl;
    public String videoImageUrl;
    // When set, the video is prepared with zero volume
    public boolean muted;
    /**
     * Each started loader is kept here so release can cancel it.
     */
    public ArrayList<CacheImageLoader> loaders = new ArrayList<>();
    /**
     * Bound to the main looper so onReady always runs on the UI thread.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());

    public interface AdDataCacheListener {
        void onReady();
    }

    public AdDataCache(Context context, AdDataProxy dataProxy, AdDataCacheListener listener) {
        this.contextRef = new WeakReference<>(context);
        this.dataProxy = dataProxy;
        this.listener = listener;
    }

    /**
     * The loading flag records whether any load began. If none did, onReady is posted here, so an
     * ad with no images, no logo and no video still becomes ready. The main image is loaded only
     * for non-video ads, and a video ad's cover goes through videoImageUrl instead.
     */
    public final void preload() {
        boolean loading = false;
        try {
            if (!this.dataProxy.hasVideo() && this.dataProxy.hasImages()) {
                String imageUrl = this.dataProxy.getImageUrl();
                if (!this.bitmaps.containsKey(imageUrl) && !TextUtils.isEmpty(imageUrl)) {
                    loading = true;
                    this.imageUrl = imageUrl;
                    loadImage(0, imageUrl);
                }
            }
            // The first ad is read only after hasValidAd confirms there is one. Feeds ads skip the
            // logo.
            if (AdDataUtil.hasValidAd(this.dataProxy.bidResponse) && this.dataProxy.bidResponse.ads.get(0).logoInfo != null && !this.dataProxy.isFeeds()) {
                String logoImageUrl = this.dataProxy.getLogoImageUrl();
                if (!this.bitmaps.containsKey(logoImageUrl) && !TextUtils.isEmpty(logoImageUrl)) {
                    loading = true;
                    this.logoUrl = logoImageUrl;
                    // The logo gets corners rounded with a 16 dp radius
                    loadImage(16, logoImageUrl);
                }
            }
            // A video ad counts as loading even without a cover, because readiness then waits on
            // onPrepared.
            if (this.dataProxy.hasVideo()) {
                loading = true;
                if (!TextUtils.isEmpty(this.dataProxy.getVideoCoverUrl())) {
                    this.videoImageUrl = this.dataProxy.getVideoCoverUrl();
                    loadImage(0, this.videoImageUrl);
                }
                prepareVideo();
            }
            // Posting keeps this onReady on the main thread and after preload returns, like the
            // one from notifyIfReady.
            if (!loading) {
                this.handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        if (AdDataCache.this.listener != null) {
                            AdDataCache.this.listener.onReady();
                        }
                    }
                });
            }
        } catch (Exception e) {
            LogUtils.logException(TAG, e);
        }
    }

    /**
     * Re-checks readiness after every load event. A video ad needs onPrepared and, when set, its
     * cover. Other ads need the main image only when hasImages is true. A non-feeds logo must also
     * be cached. The notified flag limits onReady to one call from here. After release it does
     * nothing.
     */
    public final void notifyIfReady() {
        try {
            // The bitmaps null check also catches a release that ran between the released check
            // and this line.
            if (!this.released && this.contextRef.get() != null && this.bitmaps != null) {
                boolean ready;
                if (this.dataProxy.hasVideo()) {
                    // The cover image is only awaited when a cover URL is set
                    boolean coverLoaded = TextUtils.isEmpty(this.videoImageUrl) || this.bitmaps.containsKey(this.videoImageUrl);
                    ready = this.videoPrepared && coverLoaded;
                } else {
                    // Example: a non-video ad with hasImages false is ready at once, leaving only
                    // the logo check below.
                    ready = this.dataProxy.hasImages() ? this.bitmaps.containsKey(this.imageUrl) : true;
                }
                // Example: a non-feeds ad whose main image is cached but whose logo is still
                // loading gets ready set to false. The logo's later storeBitmap runs this method
                // again and posts onReady.
                if (!TextUtils.isEmpty(this.logoUrl) && !this.dataProxy.isFeeds() && !(ready && this.bitmaps.containsKey(this.logoUrl))) {
                    ready = false;
                }
                if (ready && !this.notified) {
                    this.notified = true;
                    this.handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            if (AdDataCache.this.listener != null) {
                                AdDataCache.this.listener.onReady();
                            }
                        }
                    });
                }
            }
        } catch (Exception e) {
            LogUtils.logException(TAG, e);
            // Besides the log, the error is reported through LogUtils.reportError, but only while
            // the context is still alive.
            Context context = this.contextRef.get();
            if (context != null) {
                LogUtils.reportError(context, 6, 2, 2, Utils.getStackTraceString(e));
            }
        }
    }

    /**
     * Loaders are cancelled before bitmaps are recycled. A result that still arrives finds bitmaps
     * null in storeBitmap and is dropped.
     */
    public final void release() {
        if (this.released) {
            return;
        }
        // Set before any cleanup, so a second call returns at once and notifyIfReady ignores late
        // callbacks.
        this.released = true;
        try {
            if (this.loaders != null) {
                Iterator<CacheImageLoader> loaderIterator = this.loaders.iterator();
                while (loaderIterator.hasNext()) {
                    CacheImageLoader cacheImageLoader = loaderIterator.next();
                    if (cacheImageLoader != null) {
                        cacheImageLoader.cancel(true);
                    }
                }
                this.loaders.clear();
                this.loaders = null;
            }
            if (this.bitmaps != null) {
                Iterator<Bitmap> bitmapIterator = this.bitmaps.values().iterator();
                while (bitmapIterator.hasNext()) {
                    Bitmap bitmap = bitmapIterator.next();
                    if (!(bitmap == null || bitmap.isRecycled())) {
                        bitmap.recycle();
                    }
                }
                this.bitmaps.clear();
                this.bitmaps = null;
            }
            if (this.mediaPlayer != null) {
                this.mediaPlayer.release();
                this.mediaPlayer = null;
            }
            // The field is cleared before the reference itself, so code reading contextRef
            // afterwards sees null.
            WeakReference weakReference = this.contextRef;
            this.contextRef = null;
            if (weakReference != null) {
                weakReference.clear();
            }
            this.listener = null;
            this.dataProxy = null;
        } catch (Exception e) {
            LogUtils.logException(TAG, e);
        }
    }

    /**
     * A player is created only when none exists, so a repeat call does nothing. prepareAsync
     * returns at once, and onPrepared later marks the video ready. muted must be set before this
     * runs for the zero volume to apply.
     */
    public final void prepareVideo() {
        try {
            if (this.mediaPlayer == null) {
                this.mediaPlayer = new MediaPlayer();
                this.mediaPlayer.setOnPreparedListener(this);
                if (this.muted) {
                    this.mediaPlayer.setVolume(0.0f, 0.0f);
                }
                this.mediaPlayer.setDataSource(this.dataProxy.getVideoUrl());
                this.mediaPlayer.prepareAsync();
            }
        } catch (Exception e) {
            LogUtils.logException(TAG, e);
        }
    }

    @Override
    public final void onPrepared(MediaPlayer mediaPlayer) {
        this.videoPrepared = true;
        notifyIfReady();
    }

    /**
     * This getter and the two below return the bitmap cached under the URL preload recorded for
     * that role. They return null when no URL was recorded, the image has not arrived or failed,
     * or release has run.
     */
    public final Bitmap getImageBitmap() {
        try {
            if (!TextUtils.isEmpty(this.imageUrl) && this.bitmaps != null) {
                return this.bitmaps.get(this.imageUrl);
            }
        } catch (Exception e) {
            LogUtils.logException(TAG, e);
        }
        return null;
    }

    public final Bitmap getLogoBitmap() {
        try {
            if (!TextUtils.isEmpty(this.logoUrl) && this.bitmaps != null) {
                return this.bitmaps.get(this.logoUrl);
            }
        } catch (Exception e) {
            LogUtils.logException(TAG, e);
        }
        return null;
    }

    public final Bitmap getVideoBitmap() {
        try {
            if (!TextUtils.isEmpty(this.videoImageUrl) && this.bitmaps != null) {
                return this.bitmaps.get(this.videoImageUrl);
            }
        } catch (Exception e) {
            LogUtils.logException(TAG, e);
        }
        return null;
    }

    /**
     * cornerRadius is in dp, and 0 keeps the bitmap as loaded. Every failure path calls
     * notifyIfReady so readiness is checked again. A failed image never enters bitmaps, so an
     * awaited image that fails keeps the ad from becoming ready.
     */
    public final void loadImage(final int cornerRadius, final String url) {
        CacheImageLoader cacheImageLoader;
        Context context = this.contextRef.get();
        // Without a live context no loader is started. notifyIfReady then returns early too,
        // because it also requires the context.
        if (context == null) {
            notifyIfReady();
            return;
        }
        try {
            cacheImageLoader = new CacheImageLoader(context, new CacheImageLoader.ImageLoadListener() {
                @Override
                public final void onImageLoadFailed() {
                    AdDataCache.this.notifyIfReady();
                }

                @Override
                public final void onImageLoaded(Bitmap bitmap) {
                    if (bitmap != null) {
                        try {
                            if (!bitmap.isRecycled()) {
                                Context currentContext = AdDataCache.this.contextRef.get();
                                if (currentContext != null) {
                                    if (cornerRadius > 0) {
                                        // Radius is given in dp and converted to pixels
                                        AdDataCache.storeBitmap(AdDataCache.this, url, ImageUtils.roundCorners(bitmap, (int) ((cornerRadius * currentContext.getResources().getDisplayMetrics().density) + 0.5f)));
                                    } else {
                                        AdDataCache.storeBitmap(AdDataCache.this, url, bitmap);
                                    }
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            AdDataCache.this.notifyIfReady();
                        }
                    }
                }
            });
            // The loader is registered before it starts, so release can cancel it even while it is
            // still running.
            this.loaders.add(cacheImageLoader);
            cacheImageLoader.execute(url);
        } catch (Exception e) {
            LogUtils.logException(TAG, e);
            notifyIfReady();
        }
    }

    /**
     * Called from the loader callback. It replaces any bitmap already stored under the same URL,
     * recycling the old one first, then checks readiness again. A recycled or null bitmap, or a
     * released cache, leaves the map untouched and skips that check.
     */
    public static void storeBitmap(AdDataCache cache, String url, Bitmap bitmap) {
        try {
            if (cache.bitmaps != null && bitmap != null && !bitmap.isRecycled()) {
                Bitmap oldBitmap = cache.bitmaps.get(url);
                if (!(oldBitmap == null || oldBitmap.isRecycled())) {
                    oldBitmap.recycle();
                }
                cache.bitmaps.put(url, bitmap);
                cache.notifyIfReady();
            }
        } catch (Exception e) {
            LogUtils.logException(TAG, e);
        }
    }
}
