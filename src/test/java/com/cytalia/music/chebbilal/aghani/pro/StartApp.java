/*
 * Registers one local receiver for every AudioCache broadcast, starts the cache service, sends it
 * a DOWNLOAD per URL and only then runs the services the app started. It asserts nothing; its
 * output is the printed broadcasts and item states.
 */
package com.cytalia.music.chebbilal.aghani.pro;

import static com.cytalia.music.chebbilal.aghani.pro.AndroidHost.*;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

/**
 * The start: does Android's part under Robolectric. It starts AudioCacheService with START, asks
 * it to download each URL of -Durl (comma-separated), runs each service that the app starts, and
 * prints the app's broadcasts as they come and the cache items at the end. Surefire's normal run
 * does not pick it up; `mvn -q test -Dtest=StartApp -Durl=...` runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR",
                "SAVED", "LOADED", "CANCELLED", "STATUS_CHANGE"})
            filter.addAction(APP + "AudioCache.broadcast." + action);
        // An intent that carries CATEGORY_DEFAULT matches only a filter that lists that category,
        // so adding it lets such broadcasts through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                System.out.println(intent.getAction() + " " + intent.getExtras());
            }
        }, filter);

        ServiceController<AudioCacheService> controller = AndroidHost.start(AudioCacheService.class, cacheIntent("START"));
        // Without -Durl the default "" splits into one empty string, so a single DOWNLOAD with an
        // empty URL is still sent.
        String[] urls = System.getProperty("url", "").split(",");
        for (String url : urls)
            deliver(controller, cacheIntent("DOWNLOAD").putExtra(EXTRA + "FROM_URI", url));
        runStartedServices();
        for (String url : urls) {
            // Items are looked up by the exact string that was passed as FROM_URI.
            CacheItem item = controller.get().getItem(url);
            System.out.println("item " + url + ": " + item.status + ", cached " + item.cached + ", " + item.filePath);
        }
    }
}
