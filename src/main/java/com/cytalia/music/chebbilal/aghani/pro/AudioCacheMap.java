/*
 * Tracks download state per URL in insertion order and caps the number of entries, deleting an
 * evicted entry's file from disk. Getters never add entries, but every setter first creates the
 * entry through item(), so any setter call can evict the oldest entry. writeTo and readFrom share
 * one binary layout, which the loader, saver and updater services use to keep a map in an app
 * file.
 */
package com.cytalia.music.chebbilal.aghani.pro;

import android.os.Environment;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * URL -> CacheItem, holding at most size items: adding one more drops the oldest and deletes its
 * file. The methods are synchronized because the worker services read and write maps off the main
 * thread.
 */
public class AudioCacheMap {

    public interface DeleteCallback {
        void onDeleted(String key, String filePath, boolean success);
    }

    /**
     * With size 0, every new entry is evicted right after it is inserted. Its path is still empty
     * at that point, so no file is touched and EMPTY stays empty.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    public DeleteCallback deleteCallback;
    public CacheEventSource.CacheEventListener statusListener;

    private final int size;
    /**
     * Built in insertion order, so the oldest entry is the first key added. Reading or updating an
     * entry does not move it.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>() {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
            // LinkedHashMap calls this after each insertion. With size 3, adding a fourth distinct
            // key makes size() 4, so the first-inserted entry is removed.
            if (size() <= AudioCacheMap.this.size)
                return false;
            String filePath = eldest.getValue().filePath;
            File file = new File(filePath);
            // An empty path means there is no file to delete, so the callback is skipped, but the
            // entry is still dropped.
            if (filePath.length() > 0 && file.exists()) {
                boolean success = file.delete();
                if (deleteCallback != null)
                    deleteCallback.onDeleted(eldest.getKey(), filePath, success);
            }
            return true;
        }
    };

    public AudioCacheMap(int size, DeleteCallback deleteCallback) {
        this.size = size;
        this.deleteCallback = deleteCallback;
    }

    /**
     * Where a file is written while it downloads; the downloader renames it to filePath when done.
     */
    static String getTempPath(File file) {
        return file.getPath() + ".part";
    }

    public synchronized boolean contains(String key) {
        return items.containsKey(key);
    }

    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // The empty item returned for an unknown key is not stored, so changing its fields does
        // not change the map.
        return item != null ? item : CacheItem.empty();
    }

    public synchronized boolean isCached(String key) {
        return getItem(key).cached;
    }

    public synchronized String getFilePath(String key) {
        return getItem(key).filePath;
    }

    public synchronized String getTempPath(String key) {
        String filePath = getFilePath(key);
        return filePath.length() > 0 ? getTempPath(new File(filePath)) : "";
    }

    /**
     * Unlike getItem, this inserts an item for an unknown key, which can evict the oldest entry.
     * Only synchronized methods call it.
     */
    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = CacheItem.empty();
            items.put(key, item);
        }
        return item;
    }

    public synchronized void setPath(String key, String filePath) {
        item(key).filePath = filePath != null ? filePath : "";
    }

    public synchronized void setCached(String key, boolean cached) {
        item(key).cached = cached;
    }

    public synchronized void setProgress(String key, int progress) {
        item(key).progress = progress;
    }

    public synchronized void setStatus(String key, CacheItem.CacheStatus status) {
        item(key).status = status;
        if (statusListener != null)
            statusListener.onStatusChanged(key, status);
    }

    public synchronized void setProgressAndStatus(String key, int progress, CacheItem.CacheStatus status) {
        // The lock is reentrant and held across both updates, so no other thread sees the new
        // progress with the old status.
        setProgress(key, progress);
        setStatus(key, status);
    }

    public String getDirectory() {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC),
                "com.cytalia.music.chebbilal.aghani.pro").getPath();
    }

    public String generatePath(String url) {
        return new File(getDirectory(), AudioCacheService.getFileName(url)).getPath();
    }

    /**
     * other's items are put into this map, replacing those under the same keys.
     */
    public void merge(AudioCacheMap other) {
        // other is copied under its own lock, and that lock is released before this map's lock is
        // taken. Merging two maps into each other therefore never holds both locks at once.
        Map<String, CacheItem> copy;
        synchronized (other) {
            copy = new LinkedHashMap<>(other.items);
        }
        synchronized (this) {
            // Existing keys keep their place and new keys go to the end. Each new key can evict
            // the oldest entry.
            items.putAll(copy);
        }
    }

    public synchronized void writeTo(OutputStream stream) throws IOException {
        DataOutputStream out = new DataOutputStream(stream);
        // Layout: an int count, then for each entry the key, path, cached flag, status name and
        // progress.
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            out.writeUTF(entry.getKey());
            out.writeUTF(item.filePath);
            out.writeBoolean(item.cached);
            // The status is stored by name, so renaming a CacheStatus constant makes files written
            // before the rename fail in readFrom.
            out.writeUTF(item.status.name());
            out.writeInt(item.progress);
        }
        out.flush();
    }

    /**
     * Adds the items written by writeTo. A stream that is not in that format throws IOException.
     */
    public synchronized AudioCacheMap readFrom(InputStream stream) throws IOException {
        DataInputStream in = new DataInputStream(stream);
        int count = in.readInt();
        for (int i = 0; i < count; i++) {
            CacheItem item = item(in.readUTF());
            item.filePath = in.readUTF();
            item.cached = in.readBoolean();
            try {
                item.status = CacheItem.CacheStatus.valueOf(in.readUTF());
            } catch (IllegalArgumentException e) {
                throw new IOException(e);
            }
            item.progress = in.readInt();
        }
        return this;
    }
}
