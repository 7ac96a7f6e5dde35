/*
 * Keeps ads that were loaded but not yet shown in a bounded, least-recently-used map keyed by each
 * ad's key, and destroys the ads it pushes out. Callers wrap an ad in a CacheEntry and go through
 * putEntry, removeEntry or discardEntry. putEntry also posts a per-key expiry Runnable on the main
 * looper and records it in pendingTasks, so each path that drops a key can cancel that timer.
 * cacheMap and pendingTasks are shared state guarded by the instance monitor, and release calls
 * run after the lock is left. Memory-pressure callbacks lower maxEntries and trim the map.
 */
package com.zenvero.advista.mob.ad;

import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Handler;
import android.os.Looper;

import com.zenvero.advista.mob.ad.self.SelfRenderAd;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 未展示广告的 LRU 缓存：
 *  1. 自动扫描已过期/已关闭的条目并清理（不仅仅在淘汰时）
 *  2. 条目可设置存活时间，到期后自动移除并释放
 *  3. 可监听系统内存压力，调整缓存容量并释放缓存
 */
public class AdUnshownLruCache {

    /**
     * Created eagerly when the class loads, and the private constructor keeps it the only
     * instance.
     */
    public static final AdUnshownLruCache instance = new AdUnshownLruCache();
    /**
     * The capacity is checked after each put. Memory callbacks set it to 2, 5 or back to 10, and
     * trimEntries uses it as the target size when not removing everything.
     */
    public int maxEntries = 10;

    /**
     * Expiry timers are posted here, so their Runnables run on the main thread whichever thread
     * called putEntry.
     */
    public final Handler mainHandler;

    /**
     * Access-ordered because the third constructor argument is true: get, and put of an existing
     * key, move that key to the tail. The iterator's first entry is therefore the least recently
     * used one, and eviction removes it.
     */
    public final LinkedHashMap<String, CacheEntry> cacheMap;
    /**
     * Maps a key to its still-pending expiry Runnable, so the Runnable can be removed from
     * mainHandler when the key leaves the cache or is put again.
     */
    public final HashMap<String, Runnable> pendingTasks;
    /**
     * Stays null until registerMemoryCallbacks succeeds, and a non-null value turns later
     * registrations into no-ops.
     */
    public ComponentCallbacks2 componentCallbacks;

    private AdUnshownLruCache() {
        mainHandler = new Handler(Looper.getMainLooper());
        cacheMap = new LinkedHashMap<>(16, 0.75f, true);
        pendingTasks = new HashMap<>();
    }

    /**
     * Registers on the application context, and does nothing for a null context, a null
     * application context, or when callbacks are already registered.
     */
    public final void registerMemoryCallbacks(Context context) {
        try {
            if (context != null) {
                Context appContext = context.getApplicationContext();
                if (appContext == null) return;
                if (componentCallbacks != null) return;
                componentCallbacks = new ComponentCallbacks2() {
                    @Override
                    public void onTrimMemory(int level) {
                        try {
                            try {
                                // Checks run from severe to mild, so a level that matches an
                                // earlier branch never reaches a later one. TRIM_MEMORY_MODERATE,
                                // for example, is above TRIM_MEMORY_BACKGROUND and lands in the
                                // second branch. In this branch capacity drops to 2 and every
                                // cached ad is removed and released.
                                if (level >= TRIM_MEMORY_COMPLETE || level == TRIM_MEMORY_RUNNING_CRITICAL) {
                                    maxEntries = 2;
                                    trimEntries(true);
                                } else if (level >= TRIM_MEMORY_BACKGROUND || level == TRIM_MEMORY_RUNNING_LOW || level == TRIM_MEMORY_RUNNING_MODERATE) {
                                    // Under moderate pressure capacity becomes 5, and the least
                                    // recently used entries beyond that are released.
                                    maxEntries = 5;
                                    trimEntries(false);
                                } else if (level <= TRIM_MEMORY_UI_HIDDEN) {
                                    // Only levels at or below TRIM_MEMORY_UI_HIDDEN restore the
                                    // default capacity of 10, and they trim nothing. This is the
                                    // only way back up from 2 or 5.
                                    maxEntries = 10;
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } catch (Exception e1) {
                            e1.printStackTrace();
                        }
                    }

                    @Override
                    public void onConfigurationChanged(Configuration newConfig) {
                    }

                    @Override
                    public void onLowMemory() {
                        try {
                            try {
                                // Same as the most severe trim level: capacity 2, then everything
                                // cached is released.
                                maxEntries = 2;
                                trimEntries(true);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                };
                appContext.registerComponentCallbacks(componentCallbacks);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void cacheSelfRenderAd(SelfRenderAd ad, long expireIn) {
        // Each call wraps the ad in a fresh SelfRenderAdEntry, so the cache compares entries by
        // key and by getTarget identity, never by the wrapper object.
        putEntry(new SelfRenderAdEntry(ad), expireIn);
    }

    public final void removeSelfRenderAd(SelfRenderAd ad) {
        // Drops whatever is stored under this ad's key, even a different ad, and cancels its
        // timer. The dropped ad is not released.
        removeEntry(new SelfRenderAdEntry(ad));
    }

    public final void discardSelfRenderAd(SelfRenderAd ad) {
        // Unlike removeSelfRenderAd, this drops the key only when the stored entry wraps this very
        // ad, so a newer ad cached under the same key stays.
        discardEntry(new SelfRenderAdEntry(ad));
    }

    public final void putEntry(CacheEntry entry, long expireIn) {
        try {
            try {
                // An ad that is already expired or closed is not cached, and its expireIn is
                // ignored.
                if (entry.isExpired()) return;
                if (entry.isClosed()) return;

                CacheEntry evicted = null;
                synchronized (AdUnshownLruCache.this) {
                    // Clearing dead entries first means they don't count toward maxEntries and
                    // can't push out a live ad.
                    evictExpired();

                    // Putting an existing key replaces the old entry and moves it to the tail.
                    // scheduleExpiry then cancels the old timer before posting a new one.
                    cacheMap.put(entry.getKey(), entry);
                    scheduleExpiry(entry, expireIn);

                    // At most one entry is evicted per put. With maxEntries 5 and five live
                    // entries, a sixth key raises the size to 6 and only the least recently used
                    // entry goes, leaving 5. If maxEntries was just lowered from 10 to 5 with ten
                    // live entries, a put of a new key leaves 10.
                    if (cacheMap.size() > maxEntries) {
                        Iterator<Map.Entry<String, CacheEntry>> iterator = cacheMap.entrySet().iterator();
                        if (iterator.hasNext()) {
                            Map.Entry<String, CacheEntry> eldest = iterator.next();
                            evicted = eldest.getValue();
                            cancelExpiry(eldest.getKey());
                            iterator.remove();
                        }
                    }
                }

                // Release happens outside the lock. It is skipped when nothing was evicted, when
                // the evicted entry wraps the same ad object as the new entry, or when that entry
                // is already closed. An evicted entry that is only expired is still released.
                if (evicted == null || evicted.getTarget() == entry.getTarget() || evicted.isClosed())
                    return;

                try {
                    evicted.release();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (Exception e1) {
            e1.printStackTrace();
        }
    }

    public final void removeEntry(CacheEntry entry) {
        try {
            synchronized (AdUnshownLruCache.this) {
                cacheMap.remove(entry.getKey());
                cancelExpiry(entry.getKey());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void discardEntry(CacheEntry entry) {
        try {
            synchronized (AdUnshownLruCache.this) {
                CacheEntry current = cacheMap.get(entry.getKey());
                // The wrapped ads are compared by identity. The get also counts as an access and
                // moves the key to the tail, but a matching key is removed right after.
                if (current != null && current.getTarget() == entry.getTarget()) {
                    cacheMap.remove(entry.getKey());
                    cancelExpiry(entry.getKey());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Entries are unlinked under the lock and released afterwards, so ad destroy code never runs
     * while the cache is locked.
     */
    public final void trimEntries(boolean removeAll) {
        try {
            List<CacheEntry> toRelease = new ArrayList<>();
            synchronized (AdUnshownLruCache.this) {
                evictExpired();
                // removeAll empties the map; otherwise the map is cut back to maxEntries, oldest
                // first. For example, 8 live entries with maxEntries 5 lose the three least
                // recently used.
                int targetSize = removeAll ? 0 : maxEntries;
                while (cacheMap.size() > targetSize) {
                    Iterator<Map.Entry<String, CacheEntry>> iterator = cacheMap.entrySet().iterator();
                    if (!iterator.hasNext()) break;
                    Map.Entry<String, CacheEntry> head = iterator.next();
                    CacheEntry removed = head.getValue();
                    cancelExpiry(head.getKey());
                    iterator.remove();
                    if (removed != null) {
                        toRelease.add(removed);
                    }
                }
            }
            for (CacheEntry entry : toRelease) {
                try {
                    // Entries that closed or expired between unlinking and this point are skipped.
                    if (entry != null && !entry.isClosed() && !entry.isExpired()) {
                        entry.release();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 扫描并移除所有已过期/已关闭的条目（调用方需在锁内）
     */
    public final void evictExpired() {
        try {
            // Matching entries are only unlinked and have their timers cancelled; they are not
            // released here. iterator.remove keeps the scan valid while the map shrinks.
            Iterator<Map.Entry<String, CacheEntry>> iterator = cacheMap.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, CacheEntry> entry = iterator.next();
                CacheEntry value = entry.getValue();
                if (value == null || value.isClosed() || value.isExpired()) {
                    cancelExpiry(entry.getKey());
                    iterator.remove();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Called with the lock held from putEntry. Any earlier timer for the key is cancelled first,
     * so each key has at most one pending task. An expireIn of zero or less leaves the entry
     * without a timer, so it stays until it is evicted, trimmed or removed.
     */
    public final void scheduleExpiry(CacheEntry entry, long expireIn) {
        try {
            try {
                final String key = entry.getKey();
                cancelExpiry(key);
                if (expireIn <= 0L) return;

                final Runnable task = () -> {
                    CacheEntry expired = null;
                    try {
                        synchronized (AdUnshownLruCache.this) {
                            // The task removes the key whatever entry now sits there, but it
                            // releases that entry only if it is still open and unexpired.
                            CacheEntry current = cacheMap.get(key);
                            pendingTasks.remove(key);
                            if (current != null && !current.isClosed() && !current.isExpired()) {
                                expired = current;
                            }
                            cacheMap.remove(key);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        return;
                    }

                    if (expired != null) {
                        try {
                            // Checked again outside the lock, since the ad may have closed or
                            // expired after it was taken from the map.
                            if (!expired.isClosed() && !expired.isExpired()) {
                                expired.release();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                };

                // Stored before posting so cancelExpiry can find and remove it. expireIn is the
                // postDelayed delay in milliseconds.
                pendingTasks.put(key, task);
                mainHandler.postDelayed(task, expireIn);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (Exception e1) {
            e1.printStackTrace();
        }
    }

    public final void cancelExpiry(String key) {
        // A null key has no timer to cancel.
        if (key == null) return;
        try {
            Runnable task = pendingTasks.remove(key);
            if (task != null) {
                // removeCallbacks matches the Runnable instance, which is why the exact task
                // object is kept in pendingTasks.
                mainHandler.removeCallbacks(task);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Lets the cache handle different ad types. getKey picks the map slot, and isExpired and
     * isClosed mark entries the cache drops without use. release destroys the ad, and getTarget
     * gives the wrapped object for identity checks.
     */
    public interface CacheEntry {
        String getKey();

        boolean isExpired();

        boolean isClosed();

        void release();

        Object getTarget();
    }

    /**
     * Reads key, expired and closed straight from the wrapped TemplateAd on each call, so the
     * cache sees the ad's current state.
     */
    public static final class TemplateAdEntry implements CacheEntry {
        public final TemplateAd ad;

        public TemplateAdEntry(TemplateAd ad) {
            this.ad = ad;
        }

        @Override
        public final String getKey() {
            return ad.key;
        }

        @Override
        public final boolean isExpired() {
            return ad.expired;
        }

        @Override
        public final boolean isClosed() {
            return ad.closed;
        }

        @Override
        public final void release() {
            ad.destroyAd();
        }

        @Override
        public final Object getTarget() {
            return ad;
        }
    }

    /**
     * Uses the same field reads as TemplateAdEntry, but for SelfRenderAd; this is the type the
     * cacheSelfRenderAd, removeSelfRenderAd and discardSelfRenderAd helpers build.
     */
    public static final class SelfRenderAdEntry implements CacheEntry {
        public final SelfRenderAd ad;

        public SelfRenderAdEntry(SelfRenderAd ad) {
            this.ad = ad;
        }

        @Override
        public final String getKey() {
            return ad.key;
        }

        @Override
        public final boolean isExpired() {
            return ad.expired;
        }

        @Override
        public final boolean isClosed() {
            return ad.closed;
        }

        @Override
        public final void release() {
            ad.destroyAd();
        }

        @Override
        public final Object getTarget() {
            return ad;
        }
    }
}
