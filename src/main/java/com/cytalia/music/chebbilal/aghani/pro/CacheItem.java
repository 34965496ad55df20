/*
 * A plain mutable record with no locking of its own. AudioCacheMap guards it, and writeTo persists
 * every field.
 */
package com.cytalia.music.chebbilal.aghani.pro;

/**
 * What the cache knows of one URL: the file it is stored in ("" when none), whether that file is
 * complete, the download status and the progress.
 */
public class CacheItem {

    public enum CacheStatus {
        READY,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        CANCELLED,
        ERROR
    }

    public String filePath = "";
    public boolean cached;
    public CacheStatus status = CacheStatus.READY;
    public int progress;

    /**
     * An item with no path, not cached and READY.
     */
    public static CacheItem empty() {
        // Each call returns a new instance, so callers can change it without affecting anyone
        // else.
        return new CacheItem();
    }
}
