/*
 * Saves a registered cache map on the IntentService worker thread while running as a foreground
 * service. The placeholder notification goes up in onStartCommand before each request is queued,
 * and comes down after the outcome is broadcast, so callers may start this service with
 * startForegroundService.
 */
package com.cytalia.music.chebbilal.aghani.pro;

import android.app.IntentService;
import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the map registered under FILENAME (AudioCacheService.getCache) to the app file of that
 * name, then broadcasts SAVED, or ERROR when there is no such map or the write fails.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * A service started with startForegroundService calls this at once. Its notification id is
     * not AudioCacheService's, so leaving the foreground here keeps the download notification.
     */
    static void showForeground(Service service) {
        // On Android 8 and later, the audio_cache channel must already exist, or startForeground
        // rejects the notification.
        service.startForeground(R.id.audio_cache_file_notification,
                new NotificationCompat.Builder(service, "audio_cache")
                        .setSmallIcon(android.R.drawable.stat_sys_download_done)
                        .setCategory(Notification.CATEGORY_SERVICE)
                        .build());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread for every start, so the notification is raised even while
        // the worker is busy with an earlier request.
        showForeground(this);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.cytalia.music.chebbilal.aghani.pro.extra.FILENAME");
        AudioCacheMap cache = AudioCacheService.getCache(filename);
        String result = "ERROR";
        if (cache != null) {
            // MODE_PRIVATE replaces the file's contents. Any exception while writing leaves result
            // at ERROR.
            try (OutputStream out = openFileOutput(filename, MODE_PRIVATE)) {
                cache.writeTo(out);
                result = "SAVED";
            } catch (IOException | RuntimeException ignored) { }
        }
        Intent resultIntent = new Intent("com.cytalia.music.chebbilal.aghani.pro.AudioCacheSaver.broadcast." + result);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtra("com.cytalia.music.chebbilal.aghani.pro.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
        // Passing true also removes the placeholder notification.
        stopForeground(true);
    }
}
