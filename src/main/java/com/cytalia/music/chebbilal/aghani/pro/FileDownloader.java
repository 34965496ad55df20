/*
 * Downloads one URL per request on the IntentService worker thread. It writes to a .part file
 * beside the target, so an incomplete download never sits at the final path. Replies are
 * DOWNLOADING, PROGRESS, DOWNLOADED or ERROR broadcasts, each a copy of the request plus extras.
 * lastProgressTime belongs to the instance and carries over between requests, limiting PROGRESS to
 * about four per second.
 */
package com.cytalia.music.chebbilal.aghani.pro;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Fetches FROM_URI over HTTP(S) into the temp path of TO_PATH and renames it to TO_PATH when
 * complete. Every broadcast carries the request's extras back.
 */
public class FileDownloader extends IntentService {

    private static final String BROADCAST_PREFIX = "com.cytalia.music.chebbilal.aghani.pro.FileDownloader.broadcast.";
    private static final String EXTRA_PREFIX = "com.cytalia.music.chebbilal.aghani.pro.extra.";

    private long lastProgressTime;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null)
            return;
        String fromUri = intent.getStringExtra(EXTRA_PREFIX + "FROM_URI");
        // TO_PATH must be present. new File(null) throws, and this line is outside the try, so no
        // ERROR is broadcast.
        File target = new File(intent.getStringExtra(EXTRA_PREFIX + "TO_PATH"));
        // Without OVERWRITE, an existing target counts as done and the server is never contacted.
        if (!intent.getBooleanExtra(EXTRA_PREFIX + "OVERWRITE", false) && target.exists()) {
            broadcast(intent, "DOWNLOADED");
            return;
        }
        File temp = new File(AudioCacheMap.getTempPath(target));
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            String accept = intent.getStringExtra(EXTRA_PREFIX + "ACCEPT_HEADER");
            if (accept != null)
                connection.setRequestProperty("Accept", accept);
            // openConnection does not connect; this call sends the request. Only codes 400 and
            // above fail here.
            int code = connection.getResponseCode();
            if (code >= 400)
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
            String type = connection.getContentType();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA_PREFIX + "UNACCEPTABLE_MIME_TYPES");
            if (type != null && unacceptable != null) {
                for (String mimeType : unacceptable) {
                    // Each entry is matched as a prefix of the lowercased type, so entries must be
                    // lowercase. For text/HTML; charset=utf-8, an entry text/html matches, and the
                    // download fails before any body is read.
                    if (type.toLowerCase().startsWith(mimeType))
                        throw new IOException("Unacceptable content type " + type);
                }
            }
            // This is -1 when the length is unknown, and that value is passed on as TOTAL_BYTES.
            long total = connection.getContentLengthLong();
            broadcast(intent, "DOWNLOADING");
            // If the directory cannot be made, FileOutputStream throws and the request ends as
            // ERROR.
            temp.getParentFile().mkdirs();
            long done = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(temp)) {
                byte[] buffer = new byte[16384];
                int read;
                while ((read = in.read(buffer)) >= 0) {
                    out.write(buffer, 0, read);
                    done += read;
                    // With lastProgressTime at 1000, chunks at 1100 and 1200 send nothing. A chunk
                    // at 1250 sends PROGRESS and moves the mark to 1250.
                    if (System.currentTimeMillis() - lastProgressTime >= 250)
                        broadcastProgress(intent, done, total);
                }
            }
            // This final PROGRESS always follows the loop, so listeners see the full count even
            // when the last chunk fell inside the throttle window.
            broadcastProgress(intent, done, total);
            if (target.exists())
                target.delete();
            if (!temp.renameTo(target))
                throw new IOException("Unable to rename " + temp + " to " + target);
            broadcast(intent, "DOWNLOADED");
        } catch (IOException | RuntimeException e) {
            temp.delete();
            Intent error = result(intent, "ERROR");
            // A null exception message becomes the text null, so ERROR_MESSAGE is always present.
            error.putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", String.valueOf(e.getMessage()));
            LocalBroadcastManager.getInstance(this).sendBroadcast(error);
        } finally {
            if (connection != null)
                connection.disconnect();
        }
    }

    private Intent result(Intent request, String broadcast) {
        Intent intent = new Intent(BROADCAST_PREFIX + broadcast);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtras(request);
        return intent;
    }

    private void broadcast(Intent request, String broadcast) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(result(request, broadcast));
    }

    private void broadcastProgress(Intent request, long done, long total) {
        lastProgressTime = System.currentTimeMillis();
        Intent progress = result(request, "PROGRESS");
        progress.putExtra(EXTRA_PREFIX + "PROGRESS_BYTES", done);
        progress.putExtra(EXTRA_PREFIX + "TOTAL_BYTES", total);
        LocalBroadcastManager.getInstance(this).sendBroadcast(progress);
    }
}
