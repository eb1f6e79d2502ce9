/*
 * Handles one request per finished download. onHandleIntent ignores any other action, finds the
 * map for AUDIO_CACHE_FILENAME, marks KEY as cached at PATH with status DOWNLOADED, and writes the
 * whole map back to the private file. The result goes out as a local broadcast whose action is
 * SAVED, or ERROR on a read or write failure. Both carry KEY, but only SAVED carries PATH and the
 * passed-through AUTOPLAY extras.
 */
package com.altero.mcbruninhofullsongalbum;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.File;
import java.io.IOException;

/**
 * Records in a cache file other than the current one that a download for it has finished: the map
 * that {@link AudioCacheService#getCacheMap} holds for that file, else the file read from disk,
 * gets the key as downloaded at the path, and the file is saved. Started as a foreground service.
 */
public class AudioCacheUpdater extends IntentService {
    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Started through startForegroundService, like AudioCacheSaver.
        startForeground(2, AudioCacheSaver.foregroundNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Any other action is dropped without a broadcast.
        if (!"com.altero.mcbruninhofullsongalbum.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction()))
            return;
        String filename = intent.getStringExtra("com.altero.mcbruninhofullsongalbum.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.altero.mcbruninhofullsongalbum.extra.KEY");
        String path = intent.getStringExtra("com.altero.mcbruninhofullsongalbum.extra.PATH");
        Intent intentResult = new Intent("com.altero.mcbruninhofullsongalbum.AudioCacheUpdater.broadcast.SAVED");
        try {
            File file = getFileStreamPath(filename);
            // A map the service already holds is updated in place, so its in-memory state and the
            // file agree.
            AudioCacheMap cache = AudioCacheService.getCacheMap(filename);
            if (cache == null) {
                cache = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                // A file never saved yet starts empty.
                if (file.exists())
                    cache.readFrom(file);
            }
            // The status is set last, so a statusListener on a held map sees the path and flag
            // already in place.
            cache.setPath(key, path);
            cache.setFlag(key, true);
            cache.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
            // The whole map is written, not just this item.
            cache.writeTo(file);
            intentResult.putExtra("com.altero.mcbruninhofullsongalbum.extra.PATH", path);
            intentResult.putExtra("com.altero.mcbruninhofullsongalbum.extra.AUTOPLAY",
                intent.getBooleanExtra("com.altero.mcbruninhofullsongalbum.extra.AUTOPLAY", false));
            PendingIntent autoPlayIntent = intent.getParcelableExtra("com.altero.mcbruninhofullsongalbum.extra.AUTOPLAY_INTENT");
            intentResult.putExtra("com.altero.mcbruninhofullsongalbum.extra.AUTOPLAY_INTENT", autoPlayIntent);
        } catch (IOException | JSONException e) {
            // The same intent is reused; only its action changes on failure.
            intentResult.setAction("com.altero.mcbruninhofullsongalbum.AudioCacheUpdater.broadcast.ERROR");
        }
        intentResult.addCategory(Intent.CATEGORY_DEFAULT);
        intentResult.putExtra("com.altero.mcbruninhofullsongalbum.extra.KEY", key);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intentResult);
    }
}
