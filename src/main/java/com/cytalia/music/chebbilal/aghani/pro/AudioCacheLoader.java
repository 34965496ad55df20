/*
 * Handles one load request at a time on the IntentService worker thread, so queued loads never
 * fill maps in parallel. The registered map is the one AudioCacheSaver and AudioCacheUpdater later
 * find under the same filename.
 */
package com.cytalia.music.chebbilal.aghani.pro;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the app file FILENAME into a new map and registers it under that name
 * (AudioCacheService.registerCache), then broadcasts LOADED; a missing file gives FILE_NOT_FOUND
 * and an unreadable one ERROR. Every broadcast carries FILENAME and MERGE_AND_DELETE back.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.cytalia.music.chebbilal.aghani.pro.extra.FILENAME");
        String result;
        try (InputStream in = openFileInput(filename)) {
            // The map gets the default size and no delete callback. A file with more entries than
            // that size therefore drops its oldest ones while being read, and deletes their audio
            // files without any notice.
            AudioCacheMap cache = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null).readFrom(in);
            AudioCacheService.registerCache(filename, cache);
            result = "LOADED";
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException | RuntimeException e) {
            result = "ERROR";
        }
        // The outcome is the last part of the action, so a receiver must register for each of
        // LOADED, FILE_NOT_FOUND and ERROR that it wants.
        Intent resultIntent = new Intent("com.cytalia.music.chebbilal.aghani.pro.AudioCacheLoader.broadcast." + result);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtra("com.cytalia.music.chebbilal.aghani.pro.extra.FILENAME", filename);
        // MERGE_AND_DELETE is only echoed back, as false when absent. Acting on it is up to the
        // receiver.
        resultIntent.putExtra("com.cytalia.music.chebbilal.aghani.pro.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.cytalia.music.chebbilal.aghani.pro.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
    }
}
