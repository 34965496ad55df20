/*
 * Marks one download as finished in a persisted cache map and rewrites the file, running as a
 * foreground service like AudioCacheSaver. The in-memory map is preferred so that live state and
 * file agree. Otherwise the file is read into a fresh map, which is not registered and serves only
 * this request.
 */
package com.cytalia.music.chebbilal.aghani.pro;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * SET_DOWNLOADED: records KEY as cached and DOWNLOADED at PATH in the cache file
 * AUDIO_CACHE_FILENAME (its registered map, else the file, else a new map), writes the file, and
 * broadcasts SAVED, or ERROR, with all the extras it was given.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AudioCacheSaver.showForeground(this);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.cytalia.music.chebbilal.aghani.pro.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.cytalia.music.chebbilal.aghani.pro.extra.KEY");
        String result = "ERROR";
        try {
            AudioCacheMap cache = AudioCacheService.getCache(filename);
            if (cache == null) {
                cache = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                // A missing file is not an error: the key then goes into an otherwise empty map.
                // Other read failures fall through to the outer catch.
                try (InputStream in = openFileInput(filename)) {
                    cache.readFrom(in);
                } catch (FileNotFoundException ignored) { }
            }
            // setPath stores a null PATH as an empty path. The status is set last, so any listener
            // fires after the path and flag are in place.
            cache.setPath(key, intent.getStringExtra("com.cytalia.music.chebbilal.aghani.pro.extra.PATH"));
            cache.setCached(key, true);
            cache.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
            try (OutputStream out = openFileOutput(filename, MODE_PRIVATE)) {
                cache.writeTo(out);
            }
            result = "SAVED";
        } catch (IOException | RuntimeException ignored) { }
        Intent resultIntent = new Intent("com.cytalia.music.chebbilal.aghani.pro.AudioCacheUpdater.broadcast." + result);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Every request extra is copied, so receivers can match the reply by KEY and PATH.
        resultIntent.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
        stopForeground(true);
    }
}
