/*
 * Runs each request on the IntentService worker thread. It reads the named private file into a
 * fresh map, hands the map to AudioCacheService, and announces the outcome as a local broadcast.
 * The broadcast action ends in LOADED, FILE_NOT_FOUND or ERROR. MERGE_AND_DELETE is not acted on
 * here; it is only echoed back with FILENAME so the receiver can decide what to do.
 */
package com.altero.mcbruninhofullsongalbum;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a cache file from the app's private files into a new {@link AudioCacheMap} and stores it
 * with {@link AudioCacheService#putCacheMap}.
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.altero.mcbruninhofullsongalbum.extra.FILENAME");
        boolean mergeAndDelete = intent.getBooleanExtra("com.altero.mcbruninhofullsongalbum.extra.MERGE_AND_DELETE", false);
        // LOADED is the default, and only a caught exception replaces it.
        String result = "LOADED";
        try {
            // The capacity comes from the service and no delete listener is attached, so files
            // that trim removes while reading are deleted without any notice.
            AudioCacheMap cache = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
            cache.readFrom(getFileStreamPath(filename));
            // Only a fully read map is stored; on any failure the service is not touched.
            AudioCacheService.putCacheMap(filename, cache);
        } catch (FileNotFoundException e) {
            // FileNotFoundException is caught before IOException, of which it is a subclass, so a
            // missing file gets its own result.
            result = "FILE_NOT_FOUND";
        } catch (IOException | JSONException e) {
            result = "ERROR";
        }
        Intent intentResult = new Intent("com.altero.mcbruninhofullsongalbum.AudioCacheLoader.broadcast." + result);
        intentResult.addCategory(Intent.CATEGORY_DEFAULT);
        intentResult.putExtra("com.altero.mcbruninhofullsongalbum.extra.FILENAME", filename);
        intentResult.putExtra("com.altero.mcbruninhofullsongalbum.extra.MERGE_AND_DELETE", mergeAndDelete);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intentResult);
    }
}
