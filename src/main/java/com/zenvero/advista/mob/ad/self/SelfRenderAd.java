package com.zenvero.advista.mob.ad.self;

import com.zenvero.advista.mob.ad.AdUnshownLruCache;

/**
 * A self-rendered ad as AdUnshownLruCache keeps it until it is shown: its cache key and whether it
 * has expired or been closed.
 */
public class SelfRenderAd {
    public String key;
    public boolean expired;
    public boolean closed;

    /**
     * Closes the ad and drops its cache entry; later calls do nothing.
     */
    public void destroyAd() {
        if (closed) {
            return;
        }
        closed = true;
        AdUnshownLruCache.instance.discardSelfRenderAd(this);
    }
}
