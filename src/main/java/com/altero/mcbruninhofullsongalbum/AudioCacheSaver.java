/*
 * Runs each save request on the IntentService worker thread, after onStartCommand has already
 * called startForeground. It looks up the map held for FILENAME, writes it as JSON to the private
 * file of that name, and broadcasts SAVED or ERROR with the filename. AudioCacheUpdater reuses
 * foregroundNotification, so both workers show the same notification. A save writes whatever the
 * held map contains at that moment, under the map's own lock.
 */
package com.altero.mcbruninhofullsongalbum;

import android.app.IntentService;
import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map that {@link AudioCacheService#getCacheMap} holds for a cache file to that file in
 * the app's private files. Started as a foreground service.
 */
public class AudioCacheSaver extends IntentService {
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * The notification a worker started with startForegroundService shows, on the "audio_cache"
     * channel that AudioCacheService, the one that starts the workers, creates in onCreate.
     */
    static Notification foregroundNotification(Service service) {
        return new NotificationCompat.Builder(service, "audio_cache")
            .setCategory(Notification.CATEGORY_SERVICE)
            .setSmallIcon(android.R.drawable.stat_sys_download_done)
            .setShowWhen(false)
            .build();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Each start came through startForegroundService, which needs startForeground soon after.
        // The id differs from the download notification, which AudioCacheService keeps.
        startForeground(1, foregroundNotification(this));
        // The super call queues the intent for onHandleIntent on the worker thread.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.altero.mcbruninhofullsongalbum.extra.FILENAME");
        AudioCacheMap cache = AudioCacheService.getCacheMap(filename);
        // ERROR is the default, so both a missing map and a failed write end there. A failed write
        // is otherwise silent, and its exception message is not passed on.
        String result = "ERROR";
        if (cache != null) {
            try {
                cache.writeTo(getFileStreamPath(filename));
                // SAVED is set only once writeTo has returned.
                result = "SAVED";
            } catch (IOException e) {
            }
        }
        Intent intentResult = new Intent("com.altero.mcbruninhofullsongalbum.AudioCacheSaver.broadcast." + result);
        intentResult.addCategory(Intent.CATEGORY_DEFAULT);
        intentResult.putExtra("com.altero.mcbruninhofullsongalbum.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intentResult);
    }
}
