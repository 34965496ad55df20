/*
 * Robolectric tests of AudioCacheService. Before each test the broadcast manager is reset, and a
 * local server serves an MP3 path and an HTML path. A receiver records the cache's broadcasts, and
 * the service is both started and bound, so intents and direct calls reach one instance. Tests
 * send intents with deliver, then run the workers the cache starts (FileDownloader,
 * AudioCacheSaver, AudioCacheLoader, AudioCacheUpdater) with runStartedServices. They then check
 * broadcasts, files, notifications and items. Save and load intents depend on order: a load of a
 * file waits for a pending save of it.
 */
package com.cytalia.music.chebbilal.aghani.pro;

import static com.cytalia.music.chebbilal.aghani.pro.AndroidHost.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * Full prefix of the cache's broadcast actions; actions() reduces each received intent to the
     * part after it.
     */
    private static final String BROADCAST = APP + "AudioCache.broadcast.";
    /**
     * Served as audio/mpeg and only ever compared byte for byte with the downloaded file.
     */
    private static final byte[] SONG = "ID3 not really a song".getBytes();

    private HttpServer server;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;
    private List<Intent> received;

    @Before
    @SuppressWarnings("unchecked")
    public void setUp() throws Exception {
        // Runs before listen, so no receiver left from an earlier test adds to received.
        reset();
        server = serve("/song.mp3", "audio/mpeg", SONG);
        // Same kind of name but an HTML type; downloadErrorsLeaveNoFileAndNoNotification expects a
        // download of it to end in ERROR.
        answer(server, "/page.mp3", "text/html", "<html></html>".getBytes());
        // STATUS_CHANGE is left out here so status updates don't mix into the expected action
        // lists; itemsThroughTheBoundService listens for it separately.
        received = listen(BROADCAST + "DOWNLOADING", BROADCAST + "DOWNLOADED", BROADCAST + "ALREADY_IN_CACHE",
                BROADCAST + "DELETED", BROADCAST + "ERROR", BROADCAST + "SAVED", BROADCAST + "LOADED");
        controller = start(AudioCacheService.class, cacheIntent("START"));
        // The binder hands back the instance the controller created, so getItem and the other
        // direct calls see what the delivered intents did.
        service = ((LocalBinder<AudioCacheService>) controller.get().onBind(cacheIntent("START"))).getService();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private String download(String path) {
        String url = url(server, path);
        // This broadcast is what the first download test expects to see sent when the download
        // completes.
        PendingIntent autoplay = PendingIntent.getBroadcast(app(), 0, new Intent("test.AUTOPLAY"), PendingIntent.FLAG_IMMUTABLE);
        // deliver only queues the downloader; nothing is fetched until runStartedServices or run
        // executes it.
        deliver(controller, cacheIntent("DOWNLOAD").putExtra(EXTRA + "FROM_URI", url)
                .putExtra(EXTRA + "AUTOPLAY", true).putExtra(EXTRA + "AUTOPLAY_INTENT", autoplay));
        return url;
    }

    /** The song, downloaded to its end, with the broadcasts of that cleared. */
    private String downloadedSong() throws Exception {
        String url = download("/song.mp3");
        runStartedServices();
        // Clearing after the run means only broadcasts caused later in the test are checked.
        received.clear();
        return url;
    }

    private Intent cacheFileIntent(String action, String filename) {
        return cacheIntent(action).putExtra(EXTRA + "FILENAME", filename);
    }

    private static int notifications() {
        return shadowOf(app().getSystemService(NotificationManager.class)).getAllNotifications().size();
    }

    private static AudioCacheMap readCache(String filename) throws Exception {
        try (InputStream in = app().openFileInput(filename)) {
            // Reads a saved cache file into a new map of the default size, so tests can see what a
            // saver wrote.
            return new AudioCacheMap(AudioCacheService.defaultCacheSize(), null).readFrom(in);
        }
    }

    @Test
    public void startCreatesTheNotificationChannel() {
        NotificationManager manager = app().getSystemService(NotificationManager.class);
        // Starting the service alone is enough for the "audio_cache" channel to exist with low
        // importance.
        assertEquals(NotificationManager.IMPORTANCE_LOW, manager.getNotificationChannel("audio_cache").getImportance());
    }

    @Test
    public void downloadFetchesTheFileIntoTheCache() throws Exception {
        String url = download("/song.mp3");
        // One notification shows while the download is queued but not yet run.
        assertEquals(1, notifications());
        assertEquals(List.of("FileDownloader"), runStartedServices());
        assertArrayEquals(SONG, Files.readAllBytes(new File(service.getFilePath(url)).toPath()));
        assertTrue(service.hasCachedFile(url));
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, service.getItem(url).status);
        assertEquals(List.of("DOWNLOADING", "DOWNLOADED"), actions(received));
        // Local broadcasts never go through the app's sendBroadcast, so the first broadcast the
        // shadow recorded is the autoplay intent.
        assertEquals("test.AUTOPLAY", shadowOf(app()).getBroadcastIntents().get(0).getAction());
        assertEquals(0, notifications());

        received.clear();
        // A second download of a cached URL starts no worker and only reports ALREADY_IN_CACHE.
        download("/song.mp3");
        assertEquals(List.of(), runStartedServices());
        assertEquals(List.of("ALREADY_IN_CACHE"), actions(received));
        assertEquals(0, notifications());
    }

    @Test
    public void downloadErrorsLeaveNoFileAndNoNotification() throws Exception {
        // One path has the wrong content type and the other has no context on the server (404);
        // each must leave an ERROR item and no file.
        for (String path : new String[] {"/page.mp3", "/missing.mp3"}) {
            received.clear();
            String url = download(path);
            runStartedServices();
            assertEquals(List.of("ERROR"), actions(received));
            assertEquals(CacheItem.CacheStatus.ERROR, service.getItem(url).status);
            assertFalse(new File(service.getFilePath(url)).exists());
        }
        assertEquals(0, notifications());

        // Reporting no connectivity makes a direct download call return false without posting a
        // notification.
        app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
                .putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true));
        idle();
        try {
            assertFalse(service.download(url(server, "/song.mp3"), false, false, null));
            assertEquals(0, notifications());
        } finally {
            // In finally, so connectivity is reported back even when an assertion above fails.
            app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            idle();
        }
    }

    @Test
    public void deleteRemovesTheCachedFile() throws Exception {
        String url = downloadedSong();
        File file = new File(service.getFilePath(url));
        deliver(controller, cacheIntent("DELETE").putExtra(EXTRA + "FROM_URI", url));
        // The deletion's broadcast can arrive after deliver's single idle, so this polls instead.
        until(() -> !received.isEmpty());
        assertEquals(List.of("DELETED"), actions(received));
        assertFalse(file.exists());
        assertFalse(service.hasCachedFile(url));
    }

    @Test
    public void itemsThroughTheBoundService() {
        List<Intent> changes = listen(BROADCAST + "STATUS_CHANGE");
        List<String> heard = new ArrayList<>();
        service.setCacheEventListener((key, status) -> heard.add(key + " " + status));
        assertFalse(service.isTracked("u"));
        // An untracked key still yields an item, with READY status.
        assertEquals(CacheItem.CacheStatus.READY, service.getItem("u").status);

        service.setStatus("u", CacheItem.CacheStatus.QUEUED);
        service.setProgressWithStatus("u", 40, CacheItem.CacheStatus.DOWNLOADING);
        service.setItemFlag("u", true);
        // Idling delivers the queued STATUS_CHANGE broadcasts to changes.
        idle();
        assertTrue(service.isTracked("u"));
        // The flag set above makes hasCachedFile true though no file was ever downloaded for "u".
        assertTrue(service.hasCachedFile("u"));
        assertEquals(40, service.getItem("u").progress);
        // The listener hears only status changes: the progress call adds DOWNLOADING, and the flag
        // adds nothing.
        assertEquals(List.of("u QUEUED", "u DOWNLOADING"), heard);
        // Index 1 is the second status change, the one from setProgressWithStatus.
        assertEquals("DOWNLOADING", changes.get(1).getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void theOldestItemPastTheBoundIsDroppedWithItsFile() throws Exception {
        String url = downloadedSong();
        File file = new File(service.getFilePath(url));
        // With a bound of N, these N new keys plus the song make N + 1 items, so the oldest, the
        // song, is dropped, its file deleted and a DELETED broadcast sent with its URI.
        for (int i = 0; i < AudioCacheService.defaultCacheSize(); i++)
            service.setStatus("u" + i, CacheItem.CacheStatus.QUEUED);
        idle();
        assertFalse(service.isTracked(url));
        assertTrue(service.isTracked("u0"));
        assertFalse(file.exists());
        assertEquals(List.of("DELETED"), actions(received));
        assertEquals(url, received.get(0).getStringExtra(EXTRA + "FROM_URI"));
    }

    @Test
    public void saveWritesTheCacheFileOnlyIfChangedWhenAsked() throws Exception {
        service.setStatus("u", CacheItem.CacheStatus.DOWNLOADED);
        deliver(controller, cacheFileIntent("SAVE_CACHE", "save.cache"));
        // The first save always starts a saver and writes the file.
        assertEquals(List.of("AudioCacheSaver"), runStartedServices());
        assertEquals(List.of("SAVED"), actions(received));
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, readCache("save.cache").getItem("u").status);

        deliver(controller, cacheFileIntent("SAVE_CACHE", "save.cache").putExtra(EXTRA + "ONLY_IF_CHANGED", true));
        // Nothing changed since the last SAVED, so ONLY_IF_CHANGED starts no saver.
        assertEquals(List.of(), runStartedServices());

        // A change made after the saver has written the file, before its SAVED arrives, is unsaved.
        deliver(controller, cacheFileIntent("SAVE_CACHE", "save.cache"));
        // The saver is built by hand so the test can act after it has written the file but before
        // the main looper delivers its SAVED broadcast.
        AudioCacheSaver saver = Robolectric.buildService(AudioCacheSaver.class, shadowOf(app()).getNextStartedService()).create().startCommand(0, 1).get();
        do
            Thread.sleep(5);
        while (!shadowOf(saver).isStoppedBySelf());
        // This change is made before SAVED is delivered by the idle below, and the next
        // ONLY_IF_CHANGED save must still count it as unsaved.
        service.setStatus("v", CacheItem.CacheStatus.QUEUED);
        idle();
        deliver(controller, cacheFileIntent("SAVE_CACHE", "save.cache").putExtra(EXTRA + "ONLY_IF_CHANGED", true));
        assertEquals(List.of("AudioCacheSaver"), runStartedServices());
        assertTrue(readCache("save.cache").contains("v"));
    }

    @Test
    public void loadMakesTheSavedCacheCurrent() throws Exception {
        service.setStatus("u", CacheItem.CacheStatus.DOWNLOADED);
        deliver(controller, cacheFileIntent("SAVE_CACHE", "load.cache"));
        runStartedServices();
        AudioCacheService.registerCache("load.cache", null);

        // A second instance starts with its own items; received is cleared after its start so only
        // the load's broadcast is checked.
        ServiceController<AudioCacheService> fresh = start(AudioCacheService.class, cacheIntent("START"));
        received.clear();
        deliver(fresh, cacheFileIntent("LOAD_CACHE", "load.cache"));
        assertEquals(List.of("AudioCacheLoader"), runStartedServices());
        assertEquals(List.of("LOADED"), actions(received));
        // The loaded file makes the saved DOWNLOADED item current in the new instance.
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, fresh.get().getItem("u").status);
    }

    @Test
    public void loadErrorsAndALoadThatWaitsForASave() throws Exception {
        // A missing file and a two-byte file each end in an ERROR broadcast.
        deliver(controller, cacheFileIntent("LOAD_CACHE", "missing.cache"));
        runStartedServices();
        try (OutputStream out = app().openFileOutput("bad.cache", 0)) {
            out.write(new byte[] {1, 2});
        }
        deliver(controller, cacheFileIntent("LOAD_CACHE", "bad.cache"));
        runStartedServices();
        assertEquals(List.of("ERROR", "ERROR"), actions(received));

        received.clear();
        deliver(controller, cacheFileIntent("SAVE_CACHE", "wait.cache"));
        deliver(controller, cacheFileIntent("LOAD_CACHE", "wait.cache"));
        // Only the saver is queued: the load of the same file is held until the save finishes.
        Intent saver = shadowOf(app()).getNextStartedService();
        assertNull(shadowOf(app()).peekNextStartedService());
        // Running the saver to its end releases the held loader, which the next drain runs.
        assertEquals("AudioCacheSaver", run(saver));
        assertEquals(List.of("AudioCacheLoader"), runStartedServices());
        assertEquals(List.of("SAVED", "LOADED"), actions(received));
    }

    @Test
    public void mergeFoldsAnotherCacheFileInAndDeletesIt() throws Exception {
        AudioCacheMap other = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        other.setStatus("other", CacheItem.CacheStatus.DOWNLOADED);
        try (OutputStream out = app().openFileOutput("other.cache", 0)) {
            other.writeTo(out);
        }
        service.setStatus("mine", CacheItem.CacheStatus.QUEUED);
        // Started directly rather than through the cache service; merging keeps "mine" and adds
        // the other file's items.
        app().startService(new Intent(app(), AudioCacheLoader.class).putExtra(EXTRA + "FILENAME", "other.cache")
                .putExtra(EXTRA + "MERGE_AND_DELETE", true));
        runStartedServices();
        // The merged file is deleted off the main thread, so this polls until it is gone.
        until(() -> !app().getFileStreamPath("other.cache").exists());
        assertEquals(List.of("LOADED"), actions(received));
        assertTrue(service.isTracked("mine"));
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, service.getItem("other").status);
    }

    @Test
    public void aDownloadForACacheFileNoLongerCurrentIsRecordedThere() throws Exception {
        // a.cache is made current, then b.cache is saved; running all workers settles both files
        // before the download.
        deliver(controller, cacheFileIntent("SAVE_CACHE", "a.cache"));
        deliver(controller, cacheFileIntent("LOAD_CACHE", "a.cache"));
        deliver(controller, cacheFileIntent("SAVE_CACHE", "b.cache"));
        runStartedServices();
        String url = download("/song.mp3");
        // Removing the downloader from the queue lets the load of b.cache run first, so the
        // download finishes for a file that is no longer current.
        Intent downloader = shadowOf(app()).getNextStartedService();
        deliver(controller, cacheFileIntent("LOAD_CACHE", "b.cache"));
        assertEquals(List.of("AudioCacheLoader"), runStartedServices());
        run(downloader);
        // That late download starts an AudioCacheUpdater, which records the song in a.cache rather
        // than in the now-current b.cache.
        assertTrue(runStartedServices().contains("AudioCacheUpdater"));
        AudioCacheMap a = readCache("a.cache");
        assertTrue(a.isCached(url));
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, a.getItem(url).status);
        assertArrayEquals(SONG, Files.readAllBytes(new File(a.getFilePath(url)).toPath()));
        // The download's DOWNLOADED broadcast is the last one received, after the load's LOADED.
        assertEquals("DOWNLOADED", actions(received).get(actions(received).size() - 1));
    }

    @Test
    public void destroySavesUnsavedChanges() throws Exception {
        deliver(controller, cacheFileIntent("SAVE_CACHE", "destroy.cache"));
        deliver(controller, cacheFileIntent("LOAD_CACHE", "destroy.cache"));
        runStartedServices();
        service.setStatus("u", CacheItem.CacheStatus.DOWNLOADED);
        // Destroying with an unsaved change starts a saver that writes it to the current file,
        // destroy.cache.
        controller.destroy();
        assertEquals(List.of("AudioCacheSaver"), runStartedServices());
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, readCache("destroy.cache").getItem("u").status);
    }
}
