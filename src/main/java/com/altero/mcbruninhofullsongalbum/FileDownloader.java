/*
 * Runs one queued request at a time on the IntentService worker. Each request checks the cancel
 * table, opens an HTTP connection, screens the status code and MIME type, streams the body into a
 * .part file and renames it into place. Cancels arrive through onStartCommand on the main thread
 * and are kept in cancelTimes, which the worker checks between reads. Every outcome goes out as a
 * copy of one reused result intent, whose action ends in DOWNLOADING, PROGRESS, DOWNLOADED,
 * CANCELLED or ERROR, and which always carries FROM_URI, TO_PATH and the cache filename.
 */
package com.altero.mcbruninhofullsongalbum;

import android.app.IntentService;
import android.app.PendingIntent;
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
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH on its worker thread and reports each step as a local broadcast.
 * The file is written next to TO_PATH and renamed only once complete, so a partial file never
 * stands at TO_PATH.
 */
public class FileDownloader extends IntentService {
    private static final String ACTION_CANCEL = "com.altero.mcbruninhofullsongalbum.FileDownloader.action.CANCEL";

    // Time of the latest CANCEL for each URI. Set on the main thread, read by the worker thread.
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<String, Long>();

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread, so a cancel reaches a download that onHandleIntent is
        // still running on the worker thread, or one still queued.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            String fromUri = intent.getStringExtra("com.altero.mcbruninhofullsongalbum.extra.FROM_URI");
            if (fromUri != null)
                cancelTimes.put(fromUri, intent.getLongExtra("com.altero.mcbruninhofullsongalbum.extra.TIMESTAMP", System.currentTimeMillis()));
        }
        // Cancel intents are still queued. onHandleIntent does nothing with them.
        return super.onStartCommand(intent, flags, startId);
    }

    // Only a cancel sent at or after the download was asked for stops it.
    private boolean isCancelled(String fromUri, long timestamp) {
        Long cancelTime = cancelTimes.get(fromUri);
        // For example, a download asked for at 1000 with a cancel at 1500 is cancelled, while a
        // new request at 2000 still runs because 1500 < 2000.
        return cancelTime != null && cancelTime >= timestamp;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || ACTION_CANCEL.equals(intent.getAction()))
            return;
        String fromUri = intent.getStringExtra("com.altero.mcbruninhofullsongalbum.extra.FROM_URI");
        String toPath = intent.getStringExtra("com.altero.mcbruninhofullsongalbum.extra.TO_PATH");
        // A request without TIMESTAMP gets 0, so any cancel recorded for its URI stops it.
        long timestamp = intent.getLongExtra("com.altero.mcbruninhofullsongalbum.extra.TIMESTAMP", 0);
        ArrayList<String> unacceptableMimes = intent.getStringArrayListExtra("com.altero.mcbruninhofullsongalbum.extra.UNACCEPTABLE_MIME_TYPES");
        Intent intentResult = new Intent();
        intentResult.addCategory(Intent.CATEGORY_DEFAULT);
        intentResult.putExtra("com.altero.mcbruninhofullsongalbum.extra.FROM_URI", fromUri);
        intentResult.putExtra("com.altero.mcbruninhofullsongalbum.extra.TO_PATH", toPath);
        intentResult.putExtra("com.altero.mcbruninhofullsongalbum.extra.AUDIO_CACHE_FILENAME",
            intent.getStringExtra("com.altero.mcbruninhofullsongalbum.extra.AUDIO_CACHE_FILENAME"));

        if (isCancelled(fromUri, timestamp)) {
            broadcast(intentResult, "CANCELLED");
            return;
        }
        File file = new File(toPath);
        // With OVERWRITE false and a file already at TO_PATH, the download is skipped and the
        // request goes straight to DOWNLOADED.
        if (!file.exists() || intent.getBooleanExtra("com.altero.mcbruninhofullsongalbum.extra.OVERWRITE", false)) {
            broadcast(intentResult, "DOWNLOADING");
            File partFile = new File(toPath + ".part");
            HttpURLConnection connection = null;
            String error = null;
            boolean cancelled = false;
            try {
                connection = (HttpURLConnection) new URL(fromUri).openConnection();
                String accept = intent.getStringExtra("com.altero.mcbruninhofullsongalbum.extra.ACCEPT_HEADER");
                if (accept != null)
                    connection.setRequestProperty("Accept", accept);
                int code = connection.getResponseCode();
                String type = connection.getContentType();
                // Parameters are dropped and case is folded; for example, "Audio/MPEG; charset=x"
                // becomes audio/mpeg before it is matched against UNACCEPTABLE_MIME_TYPES.
                String mime = type == null ? "" : type.split(";")[0].trim().toLowerCase(Locale.ROOT);
                // Any 2xx code passes: 206 / 100 is 2, while 404 / 100 is 4 and becomes an error.
                if (code / 100 != 2)
                    error = "HTTP " + code + " " + connection.getResponseMessage();
                else if (unacceptableMimes != null && unacceptableMimes.contains(mime))
                    error = "Unacceptable type " + type;
                else {
                    // getContentLength gives -1 when the server sends no length, and that -1 goes
                    // out as TOTAL_BYTES.
                    long total = connection.getContentLength();
                    InputStream in = connection.getInputStream();
                    OutputStream out = new FileOutputStream(partFile);
                    try {
                        byte[] buffer = new byte[8192];
                        long bytes = 0;
                        int count;
                        // The cancel check runs after each read, so the chunk read when a cancel
                        // is seen is never written. At end of stream the check is skipped, and
                        // cancelled keeps its last value.
                        while ((count = in.read(buffer)) != -1 && !(cancelled = isCancelled(fromUri, timestamp))) {
                            out.write(buffer, 0, count);
                            bytes += count;
                            intentResult.putExtra("com.altero.mcbruninhofullsongalbum.extra.PROGRESS_BYTES", bytes);
                            intentResult.putExtra("com.altero.mcbruninhofullsongalbum.extra.TOTAL_BYTES", total);
                            // One PROGRESS broadcast is sent for each chunk of up to 8192 bytes.
                            broadcast(intentResult, "PROGRESS");
                        }
                    } finally {
                        in.close();
                        out.close();
                    }
                    // A cancelled download is never renamed; the finally block below removes its
                    // .part file.
                    if (!cancelled && !partFile.renameTo(file))
                        error = "Unable to write " + toPath;
                }
            } catch (IOException e) {
                error = e.toString();
            } finally {
                if (connection != null)
                    connection.disconnect();
                // After a successful rename the .part file no longer exists, so this only removes
                // what errors and cancels leave behind.
                partFile.delete();
            }
            // The progress extras are removed so the final broadcasts carry no stale byte counts.
            intentResult.removeExtra("com.altero.mcbruninhofullsongalbum.extra.PROGRESS_BYTES");
            intentResult.removeExtra("com.altero.mcbruninhofullsongalbum.extra.TOTAL_BYTES");
            if (cancelled) {
                broadcast(intentResult, "CANCELLED");
                return;
            }
            if (error != null) {
                intentResult.putExtra("com.altero.mcbruninhofullsongalbum.extra.ERROR_MESSAGE", error);
                broadcast(intentResult, "ERROR");
                return;
            }
        }
        // Without OVERWRITE, a file already at TO_PATH counts as downloaded.
        PendingIntent autoPlayIntent = intent.getParcelableExtra("com.altero.mcbruninhofullsongalbum.extra.AUTOPLAY_INTENT");
        // AUTOPLAY and AUTOPLAY_INTENT are passed through unchanged for whoever handles
        // DOWNLOADED.
        intentResult.putExtra("com.altero.mcbruninhofullsongalbum.extra.AUTOPLAY",
            intent.getBooleanExtra("com.altero.mcbruninhofullsongalbum.extra.AUTOPLAY", false));
        intentResult.putExtra("com.altero.mcbruninhofullsongalbum.extra.AUTOPLAY_INTENT", autoPlayIntent);
        broadcast(intentResult, "DOWNLOADED");
    }

    private void broadcast(Intent intentResult, String result) {
        // A copy, since local broadcasts are delivered later and the intent is reused.
        Intent intent = new Intent(intentResult);
        intent.setAction("com.altero.mcbruninhofullsongalbum.FileDownloader.broadcast." + result);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
