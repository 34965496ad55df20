/*
 * Keeps an in-memory map of audio items keyed by source URL, and drives separate downloader,
 * loader, saver and updater services by intent. It listens for their local broadcasts to update
 * item status, a set of pending downloads and a foreground progress notification. Requests arrive
 * as onStartCommand actions or as calls from a bound client, and results go back out as AudioCache
 * broadcasts on the LocalBroadcastManager. The pieces share a few fields: currentCache and
 * currentFilename name the active cache, loadingFilename and savingFilename filter out stale
 * loader and saver replies, and lastChangeTime against lastSaveTime decides whether a save is due.
 * onCreate must run before any broadcast is sent, because it creates broadcastManager and
 * registers the four receivers.
 */
package com.cytalia.music.chebbilal.aghani.pro;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implements CacheEventSource so that a bound client can set one listener, which cacheItemListener
 * calls on every item status change after broadcasting it.
 */
public class AudioCacheService extends Service implements CacheEventSource {

    /**
     * Handles FileDownloader broadcasts. An event is acted on only if it has a non-empty URL and
     * either names currentFilename as its cache file or concerns a URL the current map already
     * tracks. DOWNLOADED is the exception: it is also passed on to the updater whenever it names
     * some other cache file.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver  {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String audioCacheFilename = intent.getStringExtra("com.cytalia.music.chebbilal.aghani.pro.extra.AUDIO_CACHE_FILENAME");
            // An absent AUDIO_CACHE_FILENAME extra makes this false, so the event is then matched
            // only through currentCache.contains(url).
            boolean isCurrentFile = audioCacheFilename != null && audioCacheFilename.equals(currentFilename);
            if ("com.cytalia.music.chebbilal.aghani.pro.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String url = intent.getStringExtra("com.cytalia.music.chebbilal.aghani.pro.extra.FROM_URI");
                if (url != null && url.length() > 0 && (isCurrentFile || currentCache.contains(url))) {
                    String filePath = intent.getStringExtra("com.cytalia.music.chebbilal.aghani.pro.extra.TO_PATH");
                    // Marking the item DOWNLOADING and adding it to the pending set means a later
                    // DOWNLOADED, CANCELLED or ERROR event for this URL will decrement
                    // activeDownloadCount. The set ignores a second add of the same URL.
                    currentCache.setStatus(url, CacheItem.CacheStatus.DOWNLOADING);
                    addPendingDownload(url);
                    broadcastDownloading(url, filePath);
                }
            }
            if ("com.cytalia.music.chebbilal.aghani.pro.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String url = intent.getStringExtra("com.cytalia.music.chebbilal.aghani.pro.extra.FROM_URI");
                if (url != null && url.length() > 0) {
                    if (isCurrentFile || currentCache.contains(url)) {
                        String filePath = intent.getStringExtra("com.cytalia.music.chebbilal.aghani.pro.extra.TO_PATH");
                        currentCache.setCached(url, true);
                        currentCache.setStatus(url, CacheItem.CacheStatus.DOWNLOADED);
                        if (intent.getBooleanExtra("com.cytalia.music.chebbilal.aghani.pro.extra.AUTOPLAY", false)) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.cytalia.music.chebbilal.aghani.pro.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException ignored) { }
                            }
                        }
                        // This must be read before removePendingDownload, because once the URL is
                        // removed isPending(url) returns false and the count would never drop.
                        boolean decrementCount = isCurrentFile || isPending(url);
                        removePendingDownload(url);
                        broadcastDownloaded(url, filePath);
                        // Balances the increment made in showForeground. When the count reaches
                        // zero, the cache is saved if it changed and the notification is removed.
                        if (decrementCount)
                            onDownloadFinished();
                    }
                    // A download started under a different cache file is recorded in that file
                    // through the AudioCacheUpdater service, and the reply arrives in
                    // AudioCacheUpdaterReceiver. This also runs when the URL is tracked by the
                    // current map. updateCacheEntry sends nothing if the file name, URL or path is
                    // null or empty.
                    if (!isCurrentFile) {
                        String filePath = intent.getStringExtra("com.cytalia.music.chebbilal.aghani.pro.extra.TO_PATH");
                        updateCacheEntry(audioCacheFilename, url, filePath, intent);
                    }
                }
                return;
            }
            if ("com.cytalia.music.chebbilal.aghani.pro.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String url = intent.getStringExtra("com.cytalia.music.chebbilal.aghani.pro.extra.FROM_URI");
                if (url != null && url.length() > 0 && (isCurrentFile || currentCache.contains(url))) {
                    // Missing extras default to 0. For example, TOTAL_BYTES 4,000,000 and
                    // PROGRESS_BYTES 1,000,000 draw a determinate bar a quarter full.
                    long numerator = intent.getLongExtra("com.cytalia.music.chebbilal.aghani.pro.extra.PROGRESS_BYTES", 0);
                    long denominator = intent.getLongExtra("com.cytalia.music.chebbilal.aghani.pro.extra.TOTAL_BYTES", 0);
                    String filePath = intent.getStringExtra("com.cytalia.music.chebbilal.aghani.pro.extra.TO_PATH");
                    // Only the last path segment is shown, so "/data/cache/track.mp3" is displayed
                    // as "track.mp3".
                    String filename = filePath != null ? getFileName(filePath) : "";
                    Notification notification = getNotificationBuilder()
                            .setContentText(filename)
                            .setProgress((int) denominator, (int) numerator, false).build();
                    // Uses the same id that startForeground uses, so each progress update replaces
                    // the foreground notification instead of adding a second one.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
                return;
            }

            if ("com.cytalia.music.chebbilal.aghani.pro.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String url = intent.getStringExtra("com.cytalia.music.chebbilal.aghani.pro.extra.FROM_URI");
                if (url != null && url.length() > 0 && (isCurrentFile || currentCache.contains(url))) {
                    // The status is set even for a URL that was never pending. Only the gated
                    // block below changes the count, so a cancel that was never counted cannot
                    // lower it.
                    currentCache.setStatus(url, CacheItem.CacheStatus.CANCELLED);
                    if (isCurrentFile || isPending(url)) {
                        removePendingDownload(url);
                        onDownloadFinished();
                    }
                }
                return;
            }

            if ("com.cytalia.music.chebbilal.aghani.pro.FileDownloader.broadcast.ERROR".equals(action)) {
                String url = intent.getStringExtra("com.cytalia.music.chebbilal.aghani.pro.extra.FROM_URI");
                if (url != null && url.length() > 0 && (isCurrentFile || currentCache.contains(url))) {
                    // The item is marked ERROR before anything is broadcast, so listeners of the
                    // error broadcast already see the new status in the map.
                    currentCache.setStatus(url, CacheItem.CacheStatus.ERROR);
                    String errorMessage = intent.getStringExtra("com.cytalia.music.chebbilal.aghani.pro.extra.ERROR_MESSAGE");
                    // A non-empty message is sent in the ERROR_MESSAGE extra, with the URL in FILE.
                    // Without one, broadcastError sends FILE as "".
                    if (errorMessage != null && errorMessage.length() > 0) {
                        Intent errorIntent = new Intent();
                        errorIntent.setAction("com.cytalia.music.chebbilal.aghani.pro.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra("com.cytalia.music.chebbilal.aghani.pro.extra.ERROR_MESSAGE", errorMessage);
                        errorIntent.putExtra("com.cytalia.music.chebbilal.aghani.pro.extra.FILE", url);
                        broadcastManager.sendBroadcast(errorIntent);
                    } else
                        broadcastError();
                    // Uses the same gating as DOWNLOADED and CANCELLED, so each counted download
                    // is finished at most once, whichever terminal event arrives first.
                    if (isCurrentFile || isPending(url)) {
                        removePendingDownload(url);
                        onDownloadFinished();
                    }
                }
            }
        }
    }

    /**
     * Each call counts one running download. Because startForeground always uses the same id, a
     * single notification is shown however many downloads run; onDownloadFinished undoes the
     * count.
     */
    private void showForeground(Notification notification) {
        ++activeDownloadCount;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Asks AudioCacheUpdater to record a finished download in the named cache file. The original
     * broadcast's extras, including any AUTOPLAY and AUTOPLAY_INTENT, are copied so the updater's
     * reply can trigger autoplay. Nothing is sent unless all three strings are non-empty.
     */
    private void updateCacheEntry(String filename, String from, String to, Intent originalIntent) {
        if (filename != null && !filename.isEmpty()
                && from != null && !from.isEmpty()
                && to != null && !to.isEmpty()) {
            Intent intent = new Intent(
                    "com.cytalia.music.chebbilal.aghani.pro.AudioCacheUpdater.action.SET_DOWNLOADED",
                    null,
                    getApplicationContext(),
                    AudioCacheUpdater.class);
            // Copying the extras first lets the three putExtra calls below overwrite any
            // same-named keys taken from the downloader broadcast.
            if (originalIntent != null)
                intent.putExtras(originalIntent.getExtras());
            intent.putExtra("com.cytalia.music.chebbilal.aghani.pro.extra.AUDIO_CACHE_FILENAME", filename);
            intent.putExtra("com.cytalia.music.chebbilal.aghani.pro.extra.KEY", from);
            intent.putExtra("com.cytalia.music.chebbilal.aghani.pro.extra.PATH", to);
            // On Android O and later, a service started this way must call startForeground soon
            // after it starts, or the platform stops it.
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Handles the saver's replies. A reply for any file other than savingFilename is ignored. Each
     * matching outcome clears savingFilename and then runs a load that LOAD_CACHE deferred while
     * the save was running.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.cytalia.music.chebbilal.aghani.pro.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.cytalia.music.chebbilal.aghani.pro.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // Only a successful save updates lastSaveTime, to the time it started, so changes
                    // made while the saver ran stay unsaved. After a cancel or error,
                    // hasUnsavedChanges stays true and the next saveIfChanged tries again.
                    markSaved();
                    broadcastSaved(filename);
                    // Clearing this lets startSaver accept the same file again, since startSaver
                    // skips a file equal to savingFilename.
                    savingFilename = "";
                    // pendingLoadFilename is set by LOAD_CACHE only while a save is running, so
                    // the deferred file is read only after the save has ended.
                    if (pendingLoadFilename != null && pendingLoadFilename.length() > 0) {
                        loadFile(pendingLoadFilename);
                        pendingLoadFilename = "";
                    }
                }
                return;
            }
            if ("com.cytalia.music.chebbilal.aghani.pro.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.cytalia.music.chebbilal.aghani.pro.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);
                    savingFilename = "";
                    if (pendingLoadFilename != null && pendingLoadFilename.length() > 0) {
                        loadFile(pendingLoadFilename);
                        pendingLoadFilename = "";
                    }
                }
                return;
            }
            if ("com.cytalia.music.chebbilal.aghani.pro.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.cytalia.music.chebbilal.aghani.pro.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = "";
                    if (pendingLoadFilename != null && pendingLoadFilename.length() > 0) {
                        loadFile(pendingLoadFilename);
                        pendingLoadFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles the loader's replies for two kinds of load. A plain load is matched against
     * loadingFilename and replaces the active cache. A reply with MERGE_AND_DELETE folds the
     * loaded map into the current one and discards its file.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.cytalia.music.chebbilal.aghani.pro.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.cytalia.music.chebbilal.aghani.pro.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra("com.cytalia.music.chebbilal.aghani.pro.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        // mergeCache returns false when filename is the current file or no map is
                        // registered under it. In that case nothing is marked changed and no
                        // LOADED broadcast is sent.
                        if (mergeCache(filename)) {
                            markChanged();
                            broadcastLoaded(filename);
                        }
                        return;
                    }
                    if (filename.equals(loadingFilename)) {
                        // A LOADED broadcast for a file other than loadingFilename is ignored, so
                        // a late load cannot replace the current cache.
                        switchCache(filename, true);
                        // The file is now loaded, so a deferred load of the same name would only
                        // repeat the work.
                        if (filename.equals(pendingLoadFilename))
                            pendingLoadFilename = "";
                        // The merged entries exist only in memory, so marking the cache changed
                        // makes the next saveIfChanged write them out.
                        markChanged();
                        broadcastLoaded(filename);
                        loadingFilename = "";
                    }
                }
                return;
            }
            if ("com.cytalia.music.chebbilal.aghani.pro.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.cytalia.music.chebbilal.aghani.pro.extra.FILENAME");
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
                return;
            }
            if ("com.cytalia.music.chebbilal.aghani.pro.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.cytalia.music.chebbilal.aghani.pro.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.cytalia.music.chebbilal.aghani.pro.extra.MERGE_AND_DELETE", false);
                if (mergeAndDelete) {
                    // Records the same notfound_ preference flag that mergeCache writes after a
                    // successful merge. markNotFound ignores a null or empty name.
                    markNotFound(AudioCacheService.this, filename);
                    return;
                }
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
                return;
            }
            if ("com.cytalia.music.chebbilal.aghani.pro.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.cytalia.music.chebbilal.aghani.pro.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.cytalia.music.chebbilal.aghani.pro.extra.MERGE_AND_DELETE", false);
                // Merge-and-delete errors are dropped without a broadcast, because no
                // loadingFilename was set for them.
                if (!mergeAndDelete && filename != null && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            }
        }
    }

    /**
     * Handles replies to updateCacheEntry. Results are keyed by URL, not by cache file, so only
     * the pending-download set links them back to a download this instance counted.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.cytalia.music.chebbilal.aghani.pro.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.cytalia.music.chebbilal.aghani.pro.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.cytalia.music.chebbilal.aghani.pro.extra.PATH");
                    // These extras were copied from the downloader broadcast by updateCacheEntry,
                    // so autoplay fires only after the other cache file has been updated.
                    if (intent.getBooleanExtra("com.cytalia.music.chebbilal.aghani.pro.extra.AUTOPLAY", false)) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.cytalia.music.chebbilal.aghani.pro.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException ignored) { }
                        }
                    }
                    // A SAVED reply for a URL that is not pending still announces the download, so
                    // listeners learn the path. Only a pending URL ends a counted download.
                    boolean decrementCount = isPending(key);
                    if (decrementCount) {
                        removePendingDownload(key);
                        broadcastDownloaded(key, path);
                        onDownloadFinished();
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
                return;
            }
            if ("com.cytalia.music.chebbilal.aghani.pro.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.cytalia.music.chebbilal.aghani.pro.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        removePendingDownload(key);
                        onDownloadFinished();
                    }
                }
                return;
            }
            if ("com.cytalia.music.chebbilal.aghani.pro.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.cytalia.music.chebbilal.aghani.pro.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        removePendingDownload(key);
                        onDownloadFinished();
                    }
                }
            }
        }
    }

    /**
     * Maps cache file names to their in-memory maps so they can be fetched by name with getCache.
     * It is static, so entries outlive a service instance for as long as the process lives. It is
     * created on the first registerCache call.
     */
    private static Map<String, AudioCacheMap> cacheRegistry;

    private CacheEventSource.CacheEventListener externalStatusListener;
    /**
     * Name of the file a loader was last started for, or "" when none. Loader replies for other
     * names are ignored, and loadFile will not start a second loader for this name.
     */
    private String loadingFilename;
    /**
     * Name of the file being saved, or "" when idle. A non-empty value makes LOAD_CACHE defer its
     * load into pendingLoadFilename.
     */
    private String savingFilename;
    /**
     * URLs whose terminal event should decrement activeDownloadCount. The set is null while empty;
     * removePendingDownload returns it to null.
     */
    private Set<String> pendingDownloads;

    /**
     * Number of downloads counted by showForeground and not yet finished. onDownloadFinished keeps
     * it from going below 0.
     */
    private int activeDownloadCount;
    /**
     * Set to the current time by markChanged on every item status change and after loads or
     * merges.
     */
    private long lastChangeTime;
    /**
     * Set from saveStartTime only on a successful save, so a failed or cancelled save leaves the
     * cache counted as unsaved.
     */
    private long lastSaveTime;
    /**
     * Taken just before a saver starts, so a change made while that saver runs has a later time
     * than the save.
     */
    private long saveStartTime;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Null until onCreate runs, and every broadcast helper and receiver registration depends on
     * it.
     */
    LocalBroadcastManager broadcastManager;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Name under which the current map is saved and sent with each download; "" until a cache is
     * loaded or switched in.
     */
    String currentFilename = "";
    /**
     * Load requested while a save was running; it is run and cleared when the saver replies.
     */
    private String pendingLoadFilename = "";

    /**
     * Given to every map this service creates or adopts. It turns deletions done by the map into
     * DELETED or ERROR broadcasts, with the file path formatted into the error string.
     */
    private AudioCacheMap.DeleteCallback cacheDeleteCallback = (path, filePath, success) -> {
        if (success)
            broadcastDeleted(path, filePath);
        else
            broadcastErrorMessage(path, getString(R.string.unable_to_delete_file, filePath));
    };

    /**
     * The value passed as the first AudioCacheMap constructor argument for every map created here.
     */
    static int defaultCacheSize() {
        return 1024;
    }

    /**
     * Field initializers run in textual order, so cacheDeleteCallback above is already set when
     * this runs. The statusListener is attached later, in onCreate.
     */
    AudioCacheMap currentCache = new AudioCacheMap(defaultCacheSize(), cacheDeleteCallback);

    /**
     * Cuts at the last '/' and tries '\\' only when there is no '/'. For example, "C:\\a\\b.mp3"
     * gives "b.mp3", "x/y\\z.mp3" gives "y\\z.mp3", "dir/" gives "", and a path with no separator
     * comes back unchanged.
     */
    static String getFileName(String path) {
        if (path != null) {
            int slash = path.lastIndexOf('/');
            if (slash < 0)
                slash = path.lastIndexOf('\\');
            return slash < 0 ? path : path.substring(slash + 1);
        }
        return "";
    }

    private void markChanged() {
        lastChangeTime = System.currentTimeMillis();
    }
    private void markSaved() {
        // For example, a save started at 1000 while a change came at 1200 leaves lastSaveTime at
        // 1000 after SAVED, and since 1200 > 1000 hasUnsavedChanges stays true.
        lastSaveTime = saveStartTime;
    }

    /**
     * A change made in the same millisecond as the last save started counts as saved, because the
     * comparison is strict.
     */
    private boolean hasUnsavedChanges() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Passing a null cache removes the entry, and a null or empty filename is ignored.
     */
    public static void registerCache(String filename, AudioCacheMap cache) {
        if (filename != null && filename.length() > 0) {
            if (cacheRegistry == null)
                cacheRegistry = new ConcurrentHashMap<>();
            if (cacheRegistry != null) {
                if (cache != null)
                    cacheRegistry.put(filename, cache);
                else
                    cacheRegistry.remove(filename);
            }
        }
    }

    /**
     * Returns null when the registry was never created, when the name is null or empty, or when no
     * map is registered under it.
     */
    public static AudioCacheMap getCache(String filename) {
        if (filename != null && filename.length() > 0 && cacheRegistry != null)
            return cacheRegistry.get(filename);
        return null;
    }

    /**
     * Writes notfound_<filename> = true into the private "AudioCacheService" preferences. apply()
     * commits in the background and does not report failure. The method is static, so the inner
     * receiver passes the service as the context.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * The map is registered under filename before the saver starts, so it can be looked up by that
     * name with getCache. A request for the file already being saved is dropped. A request for a
     * different file replaces savingFilename, so replies about the earlier file are then ignored.
     */
    private void startSaver(String filename, AudioCacheMap cache) {
        if (filename != null && filename.length() > 0 && cache != null) {
            if (!filename.equals(savingFilename)) {
                Intent saverIntent = new Intent(this, AudioCacheSaver.class);
                registerCache(filename, cache);
                saverIntent.putExtra("com.cytalia.music.chebbilal.aghani.pro.extra.FILENAME", filename);
                savingFilename = filename;
                saveStartTime = System.currentTimeMillis();
                ContextCompat.startForegroundService(this, saverIntent);
            }
        }
    }

    /**
     * Used on shutdown and when the last download finishes. It saves under currentFilename, which
     * startSaver skips while that name is "".
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            startSaver(currentFilename, currentCache);
        }
    }

    /**
     * Always saves the current map, even under a name other than currentFilename. With an empty
     * name, nothing happens.
     */
    void saveCache(String filename) {
        startSaver(filename, currentCache);
    }

    /**
     * This and the accessors below forward to currentCache. After onDestroy sets currentCache to
     * null, they do nothing or return "", false or CacheItem.empty().
     */
    public void setStatus(String id, CacheItem.CacheStatus status) {
        if (currentCache != null)
            currentCache.setStatus(id, status);
    }

    public void setProgress(String id, int progress) {
        if (currentCache != null)
            currentCache.setProgress(id, progress);
    }

    public void setProgressWithStatus(String id, int progress, CacheItem.CacheStatus status) {
        if (currentCache != null)
            currentCache.setProgressAndStatus(id, progress, status);
    }

    /**
     * Sets the map's cached flag, the same flag that hasCachedFile and the download and delete
     * checks read.
     */
    public void setItemFlag(String id, boolean flagValue) {
        if (currentCache != null)
            currentCache.setCached(id, flagValue);
    }

    public String getCacheDirectory() {
        if (currentCache != null)
            return currentCache.getDirectory();
        return "";
    }

    public CacheItem getItem(String id) {
        if (currentCache != null)
            return currentCache.getItem(id);
        return CacheItem.empty();
    }

    public boolean isTracked(String id) {
        if (currentCache != null) {
            return currentCache.contains(id);
        }
        return false;
    }

    public boolean hasCachedFile(String id) {
        if (currentCache != null) {
            return currentCache.isCached(id);
        }
        return false;
    }

    public String getFilePath(String id) {
        if (currentCache != null)
            return currentCache.getFilePath(id);
        return "";
    }

    public String getTempPath(String id) {
        if (currentCache != null)
            return currentCache.getTempPath(id);
        return "";
    }

    /**
     * All AudioCache broadcasts go through LocalBroadcastManager, so only receivers in this
     * process get them. Each carries CATEGORY_DEFAULT, so a receiver's filter must list that
     * category to match.
     */
    void broadcastSaved(String filename) {
        Intent savedIntent = new Intent();
        savedIntent.setAction("com.cytalia.music.chebbilal.aghani.pro.AudioCache.broadcast.SAVED");
        savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        savedIntent.putExtra("com.cytalia.music.chebbilal.aghani.pro.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(savedIntent);
    }

    void broadcastLoaded(String filename) {
        Intent loadedIntent = new Intent();
        loadedIntent.setAction("com.cytalia.music.chebbilal.aghani.pro.AudioCache.broadcast.LOADED");
        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        loadedIntent.putExtra("com.cytalia.music.chebbilal.aghani.pro.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(loadedIntent);
    }

    void broadcastCancelled(String filename) {
        Intent cancelledIntent = new Intent();
        cancelledIntent.setAction("com.cytalia.music.chebbilal.aghani.pro.AudioCache.broadcast.CANCELLED");
        cancelledIntent.addCategory(Intent.CATEGORY_DEFAULT);
        cancelledIntent.putExtra("com.cytalia.music.chebbilal.aghani.pro.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(cancelledIntent);
    }

    /**
     * Used for saver, loader and downloader failures alike, so from this broadcast alone a
     * receiver cannot tell which operation failed.
     */
    void broadcastError() {
        Intent errorIntent = new Intent();
        errorIntent.setAction("com.cytalia.music.chebbilal.aghani.pro.AudioCache.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra("com.cytalia.music.chebbilal.aghani.pro.extra.FILE", "");
        broadcastManager.sendBroadcast(errorIntent);
    }

    void broadcastErrorMessage(String path, String errorMessage) {
        Intent errorIntent = new Intent();
        errorIntent.setAction("com.cytalia.music.chebbilal.aghani.pro.AudioCache.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra("com.cytalia.music.chebbilal.aghani.pro.extra.ERROR_MESSAGE", errorMessage);
        errorIntent.putExtra("com.cytalia.music.chebbilal.aghani.pro.extra.FILE", path);
        broadcastManager.sendBroadcast(errorIntent);
    }

    void broadcastDownloading(String fromUri, String toPath) {
        Intent downloadIntent = new Intent();
        downloadIntent.setAction("com.cytalia.music.chebbilal.aghani.pro.AudioCache.broadcast.DOWNLOADING");
        downloadIntent.addCategory(Intent.CATEGORY_DEFAULT);
        downloadIntent.putExtra("com.cytalia.music.chebbilal.aghani.pro.extra.FROM_URI", fromUri);
        downloadIntent.putExtra("com.cytalia.music.chebbilal.aghani.pro.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(downloadIntent);
    }

    void broadcastDownloaded(String fromUri, String toPath) {
        Intent downloadIntent = new Intent();
        downloadIntent.setAction("com.cytalia.music.chebbilal.aghani.pro.AudioCache.broadcast.DOWNLOADED");
        downloadIntent.addCategory(Intent.CATEGORY_DEFAULT);
        downloadIntent.putExtra("com.cytalia.music.chebbilal.aghani.pro.extra.FROM_URI", fromUri);
        downloadIntent.putExtra("com.cytalia.music.chebbilal.aghani.pro.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(downloadIntent);
    }

    /**
     * Sent only by download, when the file is both flagged cached and present on disk.
     */
    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent downloadIntent = new Intent();
        downloadIntent.setAction("com.cytalia.music.chebbilal.aghani.pro.AudioCache.broadcast.ALREADY_IN_CACHE");
        downloadIntent.addCategory(Intent.CATEGORY_DEFAULT);
        downloadIntent.putExtra("com.cytalia.music.chebbilal.aghani.pro.extra.FROM_URI", fromUri);
        downloadIntent.putExtra("com.cytalia.music.chebbilal.aghani.pro.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(downloadIntent);
    }

    void broadcastDeleted(String fromUri, String toPath) {
        Intent deleteIntent = new Intent();
        deleteIntent.setAction("com.cytalia.music.chebbilal.aghani.pro.AudioCache.broadcast.DELETED");
        deleteIntent.addCategory(Intent.CATEGORY_DEFAULT);
        deleteIntent.putExtra("com.cytalia.music.chebbilal.aghani.pro.extra.FROM_URI", fromUri);
        deleteIntent.putExtra("com.cytalia.music.chebbilal.aghani.pro.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(deleteIntent);
    }

    /**
     * Built once and reused, so setContentText and setProgress calls change this one shared
     * builder. The channel id must match the channel that onCreate creates on Android O and later.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Makes the map registered for filename current, merging the old current map into it if merge
     * is true. If no map is registered, a fresh empty one is registered and a loader started. In
     * both cases currentFilename becomes filename.
     */
    void switchCache(String filename, boolean merge) {
        AudioCacheMap cache = getCache(filename);
        if (cache == null) {
            // The new map is registered before loadFile, so getCache finds it when the LOADED
            // reply calls switchCache again.
            currentCache = new AudioCacheMap(defaultCacheSize(), cacheDeleteCallback);
            currentCache.statusListener = cacheItemListener;
            registerCache(filename, currentCache);
            loadFile(filename);
        } else{
            cache.deleteCallback = cacheDeleteCallback;
            cache.statusListener = cacheItemListener;
            if (merge && currentCache != null && cache != currentCache)
                cache.merge(currentCache);
            currentCache = cache;
        }
        currentFilename = filename;
    }

    /**
     * Folds the current map into the map registered for filename and keeps the result current
     * under currentFilename. The file itself is then deleted in the background, flagged not found
     * and dropped from the registry. Returns true only when a merge happened; currentFilename
     * never changes here.
     */
    private boolean mergeCache(String filename) {
        if (filename != null && filename.length() > 0) {
            if (!filename.equals(currentFilename)) {
                AudioCacheMap cache = getCache(filename);
                if (cache != null) {
                    if (cache != null) {
                        cache.deleteCallback = cacheDeleteCallback;
                        cache.statusListener = cacheItemListener;
                        if (cache != currentCache && currentCache != null)
                            cache.merge(currentCache);
                        currentCache = cache;
                        // Re-registering under currentFilename means a later save of the current
                        // file writes the merged map.
                        registerCache(currentFilename, currentCache);
                    }
                    // getFileStreamPath resolves the name inside the app's private files
                    // directory. The delete listener ignores the result.
                    File cacheFile = getFileStreamPath(filename);
                    String path = cacheFile.getAbsolutePath();
                    if (cacheFile.exists()) {
                        FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteListener() {
                            @Override
                            public void onDeleted(boolean fileDeleted) { }
                        });
                        task.execute(path);
                    }
                    // The flag is written whether or not the file existed or the delete succeeds.
                    markNotFound(this, filename);
                    if (filename != null && filename.length() > 0 && cacheRegistry != null)
                        cacheRegistry.remove(filename);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Starts a loader unless one was already started for this name. The active cache is not
     * changed here; that happens when the LOADED reply reaches AudioCacheLoaderReceiver.
     */
    void loadFile(String filename) {
        if (filename != null && filename.length() > 0) {
            if (!filename.equals(loadingFilename)) {
                Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
                loaderIntent.putExtra("com.cytalia.music.chebbilal.aghani.pro.extra.FILENAME", filename);
                loadingFilename = filename;
                startService(loaderIntent);
                if (filename.equals(pendingLoadFilename))
                    pendingLoadFilename = "";
            }
        }
    }

    /**
     * Returns false if ConnectivityChecker.isConnected() is false, the URL is empty, or the item
     * is not flagged cached. Otherwise it returns true at once, and the background delete reports
     * later through DELETED or an ERROR message. A file already gone from disk only clears the
     * flags, with no broadcast. An empty path returns true with no change.
     */
    public boolean deleteCached(String fromUri) {
        if (currentCache != null && fromUri != null && fromUri.length() > 0 && ConnectivityChecker.isConnected()) {
            if(currentCache.isCached(fromUri)) {
                String path = currentCache.getFilePath(fromUri);
                if (path != null && path.length() > 0) {
                    File file = new File(path);
                    if (file.exists()) {
                        FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteListener() {
                            @Override
                            public void onDeleted(boolean fileDeleted) {
                                // This runs after the delete finishes, so it reads currentCache at
                                // that point, which may have been switched or nulled since the
                                // delete started.
                                if (fileDeleted) {
                                    currentCache.setCached(fromUri, false);
                                    currentCache.setStatus(fromUri, CacheItem.CacheStatus.READY);
                                    broadcastDeleted(fromUri, path);
                                } else {
                                    broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
                                }
                            }
                        });
                        task.execute(path);
                    } else {
                        currentCache.setCached(fromUri, false);
                        currentCache.setStatus(fromUri, CacheItem.CacheStatus.READY);
                    }
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Returns true when the URL is already pending, already cached on disk, or a download was
     * started. Returns false for a null or empty URL, after onDestroy, or when
     * ConnectivityChecker.isConnected() is false. Only a started download counts toward the
     * foreground notification.
     */
    public boolean download(String fromUri, boolean overwriteExisting, boolean autoplay, PendingIntent autoplayIntent) {
        // isPending accepts null, so this check can come before the input checks below.
        if (isPending(fromUri))
            return true;

        if (currentCache != null && fromUri != null && fromUri.length() > 0) {
            // The cached flag alone is not trusted. If the file has gone from disk, the code falls
            // through and downloads it again.
            if (!overwriteExisting && currentCache.isCached(fromUri)) {
                String cachedFilePath = currentCache.getFilePath(fromUri);
                File cachedFile = new File(cachedFilePath);
                if (cachedFile.exists()) {
                    currentCache.setStatus(fromUri, CacheItem.CacheStatus.READY);
                    broadcastAlreadyInCache(fromUri, cachedFilePath);
                    return true;
                }
            }
        } else {
            return false;
        }

        if (ConnectivityChecker.isConnected()) {
            currentCache.setStatus(fromUri, CacheItem.CacheStatus.QUEUED);
            // The result of mkdirs is not checked; it also returns false when the directory
            // already exists.
            File cacheDir = new File(currentCache.getDirectory());
            cacheDir.mkdirs();
            String tempFilePath = currentCache.generatePath(fromUri);
            // TO_PATH is read back through getFilePath, so the downloader writes to whatever path
            // the map stores for this URL.
            currentCache.setPath(fromUri, tempFilePath);
            Intent intent = new Intent(this, FileDownloader.class);
            intent.putExtra("com.cytalia.music.chebbilal.aghani.pro.extra.FROM_URI", fromUri);
            intent.putExtra("com.cytalia.music.chebbilal.aghani.pro.extra.TO_PATH", currentCache.getFilePath(fromUri));
            intent.putExtra("com.cytalia.music.chebbilal.aghani.pro.extra.ACCEPT_HEADER", "audio/*");
            intent.putExtra("com.cytalia.music.chebbilal.aghani.pro.extra.AUTOPLAY", autoplay);
            intent.putExtra("com.cytalia.music.chebbilal.aghani.pro.extra.AUDIO_CACHE_FILENAME", currentFilename);
            intent.putExtra("com.cytalia.music.chebbilal.aghani.pro.extra.TIMESTAMP", System.currentTimeMillis());
            if (autoplayIntent != null)
                intent.putExtra("com.cytalia.music.chebbilal.aghani.pro.extra.AUTOPLAY_INTENT", autoplayIntent);
            // The downloader always gets OVERWRITE false. overwriteExisting only decides whether
            // the cached-file check above is skipped.
            intent.putExtra("com.cytalia.music.chebbilal.aghani.pro.extra.OVERWRITE", false);
            ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
            unacceptableMimeTypes.add("text/html");
            intent.putStringArrayListExtra("com.cytalia.music.chebbilal.aghani.pro.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
            // The foreground notification and the count increment happen only here, once the
            // checks above have passed and the download really starts.
            showForeground(getNotificationBuilder().setContentText("").build());
            startService(intent);
            // Added after the service start. The downloader's DOWNLOADING event adds the same URL
            // again, which the set treats as one entry.
            addPendingDownload(fromUri);
            return true;
        }
        return false;
    }

    /**
     * Requests a download that keeps an existing cached file and does no autoplay.
     */
    public boolean enqueueDownload(String id) {
        return download(id, false, false, null);
    }

    /**
     * Creates the notification channel on Android O and later, makes sure a usable current map
     * exists, and registers one receiver for each helper service. Each receiver is registered only
     * if its field is null, so the filters are not registered twice.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            // The channel has low importance, no badge, lights or vibration, and is hidden on the
            // lock screen, so download progress shows quietly.
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }
        // Replaces a missing map or the shared AudioCacheMap.EMPTY instance with a fresh one
        // before the listener is attached.
        if (currentCache == null || currentCache == AudioCacheMap.EMPTY) {
            currentCache = new AudioCacheMap(defaultCacheSize(), cacheDeleteCallback);
        }
        currentCache.statusListener = cacheItemListener;

        if (downloaderReceiver == null) {
            IntentFilter downloadedFilter = new IntentFilter("com.cytalia.music.chebbilal.aghani.pro.FileDownloader.broadcast.DOWNLOADED");
            downloadedFilter.addAction("com.cytalia.music.chebbilal.aghani.pro.FileDownloader.broadcast.DOWNLOADING");
            downloadedFilter.addAction("com.cytalia.music.chebbilal.aghani.pro.FileDownloader.broadcast.PROGRESS");
            downloadedFilter.addAction("com.cytalia.music.chebbilal.aghani.pro.FileDownloader.broadcast.CANCELLED");
            downloadedFilter.addAction("com.cytalia.music.chebbilal.aghani.pro.FileDownloader.broadcast.ERROR");
            downloadedFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
                broadcastManager.registerReceiver(downloaderReceiver, downloadedFilter);
        }
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.cytalia.music.chebbilal.aghani.pro.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.cytalia.music.chebbilal.aghani.pro.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.cytalia.music.chebbilal.aghani.pro.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                // Registration resets the saver and loader state, so a new instance starts with no
                // operation in flight.
                savingFilename = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.cytalia.music.chebbilal.aghani.pro.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.cytalia.music.chebbilal.aghani.pro.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.cytalia.music.chebbilal.aghani.pro.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.cytalia.music.chebbilal.aghani.pro.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFilename = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.cytalia.music.chebbilal.aghani.pro.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.cytalia.music.chebbilal.aghani.pro.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.cytalia.music.chebbilal.aghani.pro.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null)
                broadcastManager.registerReceiver(updaterReceiver, filter);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        switch (action) {
            case "com.cytalia.music.chebbilal.aghani.pro.AudioCache.action.START":
                break;
            case "com.cytalia.music.chebbilal.aghani.pro.AudioCache.action.SAVE_CACHE":
                {
                    String filename = intent.getStringExtra("com.cytalia.music.chebbilal.aghani.pro.extra.FILENAME");
                    // An empty FILENAME falls back to the current file. If there is none, the name
                    // stays empty and the save is skipped.
                    if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0)
                        filename = currentFilename;
                    boolean onlyIfChanged = intent.getBooleanExtra("com.cytalia.music.chebbilal.aghani.pro.extra.ONLY_IF_CHANGED", false);
                    // With ONLY_IF_CHANGED set, the save runs only when a change is newer than the
                    // last successful save.
                    if (!onlyIfChanged || hasUnsavedChanges())
                        saveCache(filename);
                }
                break;
            case "com.cytalia.music.chebbilal.aghani.pro.AudioCache.action.LOAD_CACHE":
                {
                    String filename = intent.getStringExtra("com.cytalia.music.chebbilal.aghani.pro.extra.FILENAME");
                    if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0)
                        filename = currentFilename;
                    // While a save runs, the load is deferred. A later LOAD_CACHE overwrites the
                    // stored name, so only the last deferred file is loaded.
                    if (savingFilename != null && savingFilename.length() > 0)
                        pendingLoadFilename = filename;
                    else
                        loadFile(filename);
                }
                break;
            case "com.cytalia.music.chebbilal.aghani.pro.AudioCache.action.SET_ITEM":
                break;
            case "com.cytalia.music.chebbilal.aghani.pro.AudioCache.action.DOWNLOAD":
                {
                    String fromUri = intent.getStringExtra("com.cytalia.music.chebbilal.aghani.pro.extra.FROM_URI");
                    boolean overwriteExisting = intent.getBooleanExtra("com.cytalia.music.chebbilal.aghani.pro.extra.OVERWRITE", false);
                    boolean autoplay = intent.getBooleanExtra("com.cytalia.music.chebbilal.aghani.pro.extra.AUTOPLAY", false);
                    PendingIntent autoplayIntent = intent.getParcelableExtra("com.cytalia.music.chebbilal.aghani.pro.extra.AUTOPLAY_INTENT");
                    // The boolean result is dropped; DOWNLOADED, ALREADY_IN_CACHE or status
                    // broadcasts report the outcome.
                    download(fromUri, overwriteExisting, autoplay, autoplayIntent);
                }
                break;
            case "com.cytalia.music.chebbilal.aghani.pro.AudioCache.action.DELETE":
                {
                    String fromUri = intent.getStringExtra("com.cytalia.music.chebbilal.aghani.pro.extra.FROM_URI");
                    deleteCached(fromUri);
                }
                break;
        }
        return START_NOT_STICKY;
    }

    @Override
    public void setCacheEventListener(CacheEventSource.CacheEventListener listener) {
        externalStatusListener = listener;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new LocalBinder wrapping this instance.
        return new LocalBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the platform to call onRebind, not onBind, when a client binds
        // again.
        return true;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * The receivers are unregistered before saveIfChanged, so the saver reply for this final save
     * is never handled here. The map's listener and delete callback are then detached, and the
     * public accessors fall back to their defaults.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveIfChanged();
        if (currentCache != null) {
            currentCache.statusListener = null;
            currentCache.deleteCallback = null;
        }
        currentCache = null;
        super.onDestroy();
    }

    /**
     * Runs for every item status change in the current map. It marks the cache changed, broadcasts
     * STATUS_CHANGE, and then calls the bound client's listener, if one is set.
     */
    private CacheEventSource.CacheEventListener cacheItemListener = new CacheEventSource.CacheEventListener() {

        @Override
        public void onStatusChanged(String key, CacheItem.CacheStatus status) {
            markChanged();
            broadcastStatusChange(key, status);
            if (externalStatusListener != null)
                externalStatusListener.onStatusChanged(key, status);
        }
    };

    /**
     * The set is created on the first add and is set back to null by removePendingDownload once it
     * is empty.
     */
    private void addPendingDownload(String fromUri) {
        if (pendingDownloads == null)
            pendingDownloads = new ArraySet<>();
        pendingDownloads.add(fromUri);
    }

    void removePendingDownload(String fromUri) {
        if (pendingDownloads != null) {
            pendingDownloads.remove(fromUri);
            if (pendingDownloads.isEmpty())
                pendingDownloads = null;
        }
    }

    boolean isPending(String fromUri) {
        return pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri);
    }

    /**
     * For example, with a count of 1, this drops it to 0, saves any unsaved changes and removes
     * the notification. An extra call at 0 drops it to -1, which is reset to 0 and repeats the
     * save check.
     */
    void onDownloadFinished() {
        --activeDownloadCount;
        if (activeDownloadCount <= 0) {
            activeDownloadCount = 0;
            saveIfChanged();
            stopForeground(true);
        }
    }

    /**
     * STATUS carries the enum constant's name, such as "DOWNLOADED", and FILE carries the item's
     * URL key.
     */
    void broadcastStatusChange(String fromUri, CacheItem.CacheStatus status) {
        Intent statusChangeIntent = new Intent();
        statusChangeIntent.setAction("com.cytalia.music.chebbilal.aghani.pro.AudioCache.broadcast.STATUS_CHANGE");
        statusChangeIntent.addCategory(Intent.CATEGORY_DEFAULT);
        statusChangeIntent.putExtra("com.cytalia.music.chebbilal.aghani.pro.extra.STATUS", status.name());
        statusChangeIntent.putExtra("com.cytalia.music.chebbilal.aghani.pro.extra.FILE", fromUri);
        broadcastManager.sendBroadcast(statusChangeIntent);
    }
}
