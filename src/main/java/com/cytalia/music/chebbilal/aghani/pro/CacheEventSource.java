/*
 * AudioCacheMap's setStatus calls onStatusChanged on the setter's thread, while holding the map's
 * lock.
 */
package com.cytalia.music.chebbilal.aghani.pro;

/**
 * Something whose cache items report their status changes to one listener.
 */
public interface CacheEventSource {

    interface CacheEventListener {
        void onStatusChanged(String key, CacheItem.CacheStatus status);
    }

    void setCacheEventListener(CacheEventListener listener);
}
