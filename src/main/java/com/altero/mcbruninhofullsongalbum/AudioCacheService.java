/*
 * Keeps an in-memory map of cached audio items for each cache file and switches between those
 * maps. It turns requests, arriving either as start Intents or as calls from bound clients, into
 * work for separate loader, saver, updater and downloader services. Each worker reports back
 * through local broadcasts, which the four inner receivers registered in onCreate turn into status
 * changes on the current map and into this service's own broadcasts. The fields loadingFileName,
 * savingFileName and pendingLoadFileName order the disk work, so a load of a file waits until that
 * file's save ends. activeDownloads counts foreground starts, which download outcomes release, and
 * lastActivityTime versus lastSaveTime decides whether a conditional save is due.
 */
package com.altero.mcbruninhofullsongalbum;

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
 * Long-lived service that owns the in-memory {@link AudioCacheMap} of the
 * current cache file, hands disk and network work to worker services
 * ({@link AudioCacheLoader}, {@link AudioCacheSaver}, {@link AudioCacheUpdater},
 * {@link FileDownloader}) and reports their outcomes as local broadcasts.
 *
 * The service is driven by Intents: callers start it with an action
 * (START, SAVE_CACHE, LOAD_CACHE, SET_ITEM, DOWNLOAD, DELETE) or bind to it
 * for direct method calls.
 */
public class AudioCacheService extends Service implements CacheEventSource {
    /**
     * Private SharedPreferences file that holds the not-found markers; markNotFound writes them
     * and mergeAndDeleteCache reads them.
     */
    private static final String sPreferencesName = "AudioCacheService";
    /**
     * Joined with a cache file name to form the marker key, e.g. file "a.cache" gives key
     * "notfound_a.cache".
     */
    private static final String sNotFoundKeyPrefix = "notfound_";

    // AudioCacheMap instances by cache file name.
    private static Map<String, AudioCacheMap> cacheMaps;

    // Name of the current cache file.
    private String currentFileName = "";

    // Local broadcasts to and from the worker services.
    LocalBroadcastManager localBroadcastManager;

    // Optional callback that also receives every per-item status change.
    private CacheEventSource.StatusCallback externalListener;

    /**
     * Compared in loadCache to drop a repeated request for the same file, and in the loader
     * receiver so that only the outcome of the load actually started is acted on.
     */
    private String loadingFileName; // non-empty while a load is in flight
    /**
     * startSaver refuses a second save of the name held here; the saver receiver matches each
     * outcome against it and clears it on SAVED, CANCELLED or ERROR.
     */
    private String savingFileName;  // non-empty while a save is in flight
    /**
     * Set by loadCache when the requested file equals savingFileName; the saver receiver consumes
     * it after any of the three save outcomes.
     */
    private String pendingLoadFileName = ""; // load to start once the running save finishes
    /**
     * Stamped by every status change forwarded through statusListener and by each successful load;
     * isSaveNeeded compares it with lastSaveTime.
     */
    private long lastActivityTime;
    /**
     * Starts at 0, so the first status change after creation already makes isSaveNeeded true.
     */
    private long lastSaveTime;
    /**
     * Set in startSaver just before the saver service is started.
     */
    private long saveStartTime; // when the save in flight started

    // Broadcast receivers for the four workers we drive.
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * Each receiver field is null until onCreate registers it and is null again after onDestroy
     * unregisters it; the null checks in onCreate keep each receiver from being registered twice.
     */
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;

    /**
     * URLs handed to FileDownloader, or reported DOWNLOADING, whose outcome has not arrived yet.
     * The set is created lazily by addPendingDownload and dropped back to null once empty, so
     * every reader checks for null. downloadAudio returns at once for a member, so a second
     * request for the same URL starts no new download.
     */
    private Set<String> pendingDownloads;
    // Number of foreground starts still waiting for a download to finish,
    // be cancelled or fail; the service leaves the foreground at zero.
    private int activeDownloads;
    /**
     * Obtained in onCreate; used to create the channel and to post progress under the same id that
     * startForeground uses.
     */
    private NotificationManager notificationManager;
    /**
     * Built once and reused; setContentText and setProgress change this one builder, so a later
     * build keeps earlier values unless they are set again.
     */
    private NotificationCompat.Builder notificationBuilder;

    // Reports the outcome of deletions done by the cache map.
    private AudioCacheMap.DeleteResultListener deleteListener = new AudioCacheMap.DeleteResultListener() {
        @Override
        public void onDeleted(String key, String path, boolean success) {
            // Success sends the same DELETED broadcast as deleteCachedAudio; failure sends ERROR
            // with the key in the FILE extra and a message naming the path.
            if (success)
                broadcastDeleted(key, path);
            else
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
        }
    };

    /**
     * The status listener is attached in onCreate.
     */
    private AudioCacheMap currentCache = new AudioCacheMap(defaultCacheSize(), deleteListener);

    // Forwarder from AudioCacheMap to both the local broadcast and the
    // external StatusCallback.
    private CacheEventSource.StatusCallback statusListener = new CacheEventSource.StatusCallback() {
        @Override
        public void onStatusChanged(String filename, CacheItem.CacheStatus status) {
            // Every status change counts as activity, so the next conditional save
            // (saveCacheIfChanged, or SAVE_CACHE with ONLY_IF_CHANGED) writes the map.
            lastActivityTime = System.currentTimeMillis();
            Intent intentResult = new Intent();
            intentResult.setAction("com.altero.mcbruninhofullsongalbum.AudioCache.broadcast.STATUS_CHANGE");
            intentResult.addCategory(Intent.CATEGORY_DEFAULT);
            // The status travels as the enum constant name, the same form that SET_ITEM turns back
            // into a constant with CacheStatus.valueOf.
            intentResult.putExtra("com.altero.mcbruninhofullsongalbum.extra.STATUS", status.name());
            intentResult.putExtra("com.altero.mcbruninhofullsongalbum.extra.FILE", filename);
            localBroadcastManager.sendBroadcast(intentResult);
            // The external callback runs after the broadcast is queued; LocalBroadcastManager
            // delivers the broadcast later on the main thread.
            if (externalListener != null)
                externalListener.onStatusChanged(filename, status);
        }
    };

    /**
     * Size argument passed to every AudioCacheMap that this service constructs.
     */
    static int defaultCacheSize() { return 1024; }

    /**
     * Runs whenever the foreground count reaches zero and in onDestroy; it writes under
     * currentFileName, which startSaver ignores while the name is still empty.
     */
    private void saveCacheIfChanged() {
        if (isSaveNeeded())
            saveCache(currentFileName);
    }

    /**
     * Returns null for a null or empty name, and before the first putCacheMap has created the
     * static map. Because the map is static, maps stored here outlive this service instance.
     */
    public static AudioCacheMap getCacheMap(String filename) {
        if (filename != null && filename.length() > 0 && cacheMaps != null)
            return cacheMaps.get(filename);
        return null;
    }

    /**
     * A null cache removes the entry instead of storing it, which is required because
     * ConcurrentHashMap rejects null values. An empty or null name is ignored in both cases.
     */
    public static void putCacheMap(String filename, AudioCacheMap cache) {
        if (filename == null || filename.length() <= 0)
            return;
        if (cacheMaps == null)
            cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
        if (cache != null)
            cacheMaps.put(filename, cache);
        else
            cacheMaps.remove(filename);
    }

    /**
     * Stored in the private preferences file named by sPreferencesName under "notfound_" plus
     * the file name. apply() writes it asynchronously.
     */
    private static void markNotFound(Context context, String filename) {
        // Empty names are skipped, so no key equal to the bare prefix is ever written.
        if (filename == null || filename.length() <= 0)
            return;
        SharedPreferences sp = context.getSharedPreferences(sPreferencesName, Context.MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor e = sp.edit();
            if (e != null) {
                // Once set, the flag makes mergeAndDeleteCache skip this file; no code in this
                // class clears it.
                e.putBoolean(sNotFoundKeyPrefix + filename, true);
                e.apply();
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before any receiver is registered or any status broadcast is sent, since
        // both use it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Notification channels exist only from Android O; on older versions NotificationCompat
        // ignores the "audio_cache" channel id given to the builder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                "audio_cache", getString(R.string.audio_manager_notification_channel),
                NotificationManager.IMPORTANCE_LOW);
            // The channel is low importance, secret on the lock screen, with no badge, light or
            // vibration; its only notification is the download notification shown while downloads
            // run.
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // The field initializer already built a map; it is replaced here only if it is null or
        // AudioCacheMap.EMPTY, so the status listener below is never attached to EMPTY.
        if (currentCache == null || currentCache == AudioCacheMap.EMPTY)
            currentCache = new AudioCacheMap(AudioCacheService.defaultCacheSize(), deleteListener);
        // From here on, status changes reported by the current map are broadcast as STATUS_CHANGE
        // and counted as activity.
        currentCache.statusListener = statusListener;

        if (downloaderReceiver == null) {
            // Receives all five downloader outcomes; the DEFAULT category is added so intents
            // carrying that category still match the filter.
            IntentFilter filter = new IntentFilter("com.altero.mcbruninhofullsongalbum.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.altero.mcbruninhofullsongalbum.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.altero.mcbruninhofullsongalbum.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.altero.mcbruninhofullsongalbum.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.altero.mcbruninhofullsongalbum.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            localBroadcastManager.registerReceiver(downloaderReceiver, filter);
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.altero.mcbruninhofullsongalbum.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.altero.mcbruninhofullsongalbum.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.altero.mcbruninhofullsongalbum.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            localBroadcastManager.registerReceiver(saverReceiver, filter);
            savingFileName = "";
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.altero.mcbruninhofullsongalbum.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.altero.mcbruninhofullsongalbum.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.altero.mcbruninhofullsongalbum.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.altero.mcbruninhofullsongalbum.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            localBroadcastManager.registerReceiver(loaderReceiver, filter);
            loadingFileName = "";
        }

        // Updater outcomes concern downloads that were completed for a cache file other than the
        // current one.
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.altero.mcbruninhofullsongalbum.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.altero.mcbruninhofullsongalbum.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.altero.mcbruninhofullsongalbum.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            localBroadcastManager.registerReceiver(updaterReceiver, filter);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Dispatches on the action string; START only makes sure the service is running and
        // changes nothing.
        String action = intent.getAction();

        if (action.equals("com.altero.mcbruninhofullsongalbum.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.altero.mcbruninhofullsongalbum.extra.FILENAME");
            // A missing FILENAME falls back to the current file; if both are empty, saveCache
            // receives an empty name and startSaver does nothing.
            if (filename == null || filename.length() == 0)
                if (currentFileName != null && currentFileName.length() > 0)
                    filename = currentFileName;
            // With ONLY_IF_CHANGED true, the save is skipped unless a status changed after the
            // last successful save started; by default the save is unconditional.
            boolean onlyIfChanged = intent.getBooleanExtra("com.altero.mcbruninhofullsongalbum.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || isSaveNeeded())
                saveCache(filename);
        } else if (action.equals("com.altero.mcbruninhofullsongalbum.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.altero.mcbruninhofullsongalbum.extra.FILENAME");
            // Same fallback as for saving; loadCache then ignores an empty name or a file that is
            // already loading.
            if ((filename == null || filename.length() == 0))
                if (currentFileName != null && currentFileName.length() > 0)
                    filename = currentFileName;
            loadCache(filename);
        } else if (action.equals("com.altero.mcbruninhofullsongalbum.AudioCache.action.SET_ITEM")) {
            String status = intent.getStringExtra("com.altero.mcbruninhofullsongalbum.extra.STATUS");
            // STATUS must be a CacheStatus constant name, as sent in STATUS_CHANGE broadcasts;
            // Enum.valueOf throws IllegalArgumentException for any other string and
            // NullPointerException for null.
            setItemStatus(intent.getStringExtra("com.altero.mcbruninhofullsongalbum.extra.FROM_URI"), CacheItem.CacheStatus.valueOf(status));
        } else if (action.equals("com.altero.mcbruninhofullsongalbum.AudioCache.action.DOWNLOAD")) {
            String fromUrl = intent.getStringExtra("com.altero.mcbruninhofullsongalbum.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.altero.mcbruninhofullsongalbum.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.altero.mcbruninhofullsongalbum.extra.AUTOPLAY", false);
            // The pending intent is passed to the downloader and sent when the file arrives with
            // AUTOPLAY set.
            PendingIntent pendingIntent = intent.getParcelableExtra("com.altero.mcbruninhofullsongalbum.extra.AUTOPLAY_INTENT");
            downloadAudio(fromUrl, overwrite, autoplay, pendingIntent);
        } else if (action.equals("com.altero.mcbruninhofullsongalbum.AudioCache.action.DELETE")) {
            String fromUrl = intent.getStringExtra("com.altero.mcbruninhofullsongalbum.extra.FROM_URI");
            // deleteCachedAudio acts only on URLs the current map marks as cached.
            deleteCachedAudio(fromUrl);
        } else if (action.equals("com.altero.mcbruninhofullsongalbum.AudioCache.action.START")) {
        }
        // START_NOT_STICKY: if the process is killed, the system does not recreate the service
        // until it is started or bound again.
        return START_NOT_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return true; // request onRebind when a client reconnects
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind creates a new LocalBinder around this instance, so clients call the public
        // methods below directly on their own thread.
        return new LocalBinder<>(this);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered first, so no worker outcome can change the map while it is
        // being detached below.
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // Clearing the in-flight names means outcomes of saves or loads still running are no
            // longer matched by this instance.
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Final conditional save; because the saver receiver is already gone, its SAVED outcome is
        // not observed and lastSaveTime does not move.
        saveCacheIfChanged();

        if (currentCache != null) {
            // The map may remain in the static cacheMaps after this service is gone, so its
            // listeners are detached to stop it calling back into the destroyed service.
            currentCache.statusListener = null;
            currentCache.deleteListener = null;
        }
        // All public accessors check for null, so calls made after destroy return defaults instead
        // of touching a map.
        currentCache = null;

        super.onDestroy();
    }

    /**
     * Loads the cache map for {@code filename} from disk via {@link AudioCacheLoader}.
     * No-op if a load for the same filename is already in flight.
     */
    final void loadCache(String filename) {
        // Null, empty or already-loading names are ignored; e.g. two LOAD_CACHE intents for "a" in
        // a row start one loader.
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFileName)) {
            // The file is being written: the saver's outcome starts this load.
            if (filename.equals(savingFileName)) {
                pendingLoadFileName = filename;
                return;
            }
            // The loader answers with LOADED, FILE_NOT_FOUND, CANCELLED or ERROR, which
            // AudioCacheLoaderReceiver handles.
            Intent intent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
            intent.putExtra("com.altero.mcbruninhofullsongalbum.extra.FILENAME", filename);
            // Set before the start, so a repeated request arriving in the meantime is dropped.
            loadingFileName = filename;
            startService(intent);
            // A load deferred for this file is now running, so the marker is cleared to keep the
            // saver receiver from starting it a second time.
            if (filename.equals(pendingLoadFileName))
                pendingLoadFileName = "";
        }
    }

    /** Persist the current cache map for {@code filename} via {@link AudioCacheSaver}. */
    private void saveCache(String filename) {
        // Always writes currentCache under the given name; switchToCache therefore calls it while
        // currentCache still belongs to the outgoing file.
        startSaver(filename, currentCache);
    }

    private void startSaver(String filename, AudioCacheMap currentCache) {
        // Refuses a null or empty name, a null map, and a second save of a name already being
        // saved; a save of a different name overwrites savingFileName, so only the latest save's
        // outcome is matched.
        if (filename != null && filename.length() > 0 && currentCache != null && !filename.equals(savingFileName)) {
            Intent intentSave = new Intent(this, AudioCacheSaver.class);
            // The Intent carries only the file name; the map itself is published in the static
            // cacheMaps under that name just before the saver starts.
            putCacheMap(filename, currentCache);
            intentSave.putExtra("com.altero.mcbruninhofullsongalbum.extra.FILENAME", filename);
            savingFileName = filename;
            // Recorded before the start, so changes made while the save runs stay newer than the
            // lastSaveTime that SAVED sets.
            saveStartTime = System.currentTimeMillis();
            // On Android O and later a service started this way must call startForeground shortly
            // after it starts.
            ContextCompat.startForegroundService(AudioCacheService.this, intentSave);
        }
    }

    /**
     * Switches the in-memory cache to {@code filename}:
     *  1) No map is held for it → install a fresh one, optionally taking over
     *     the current map's items, and load it from disk.
     *  2) A map is held → wire the listeners, optionally merge the current
     *     map into it, and make it current.
     */
    private void switchCache(String filename, boolean mergeWithCurrent) {
        AudioCacheMap cache = AudioCacheService.getCacheMap(filename);
        // Case 1 example: switching to "b" with no map held creates a fresh map, registers it as
        // "b" and starts a load of "b"; when LOADED arrives for the file that is now current, the
        // loader receiver calls this method again with merging on.
        if (cache == null) {
            // The outgoing map is kept only so its items can be handed to the fresh map.
            AudioCacheMap gathered = currentCache;
            currentCache = new AudioCacheMap(AudioCacheService.defaultCacheSize(), deleteListener);
            // On request the fresh map takes over the items gathered so far; the load merges them
            // into the map read from disk.
            if (mergeWithCurrent && gathered != null)
                currentCache.merge(gathered);
            currentCache.statusListener = statusListener;
            // Registered before the load starts, so getCacheMap returns the fresh map while the
            // load runs.
            AudioCacheService.putCacheMap(filename, currentCache);
            loadCache(filename);
        } else {
            cache.deleteListener = deleteListener;
            cache.statusListener = statusListener;
            // Merging a map into itself is skipped; with mergeWithCurrent false the held map
            // simply replaces the current one.
            if (mergeWithCurrent && currentCache != null && cache != currentCache)
                cache.merge(currentCache);
            currentCache = cache;
        }
        // Set in both branches after the maps are rearranged; the loader receiver relies on it to
        // recognise LOADED for this file.
        currentFileName = filename;
    }

    /**
     * Public surface: queue a download for {@code fromUrl}; {@code
     * overwrite=false, autoplay=false, autoplayIntent=null}.
     */
    public final boolean queueDownload(String fromUrl) {
        // True if the URL is already pending, found on disk or now queued; false when offline,
        // when the URL is empty, or after destroy.
        return downloadAudio(fromUrl, false, false, null);
    }

    /**
     * Core download dispatcher. Decides whether to reuse a cached file
     * (already on disk + no overwrite) or fire the {@link FileDownloader}.
     * When it fires the downloader, moves the service to the foreground
     * and tracks the download in {@link #pendingDownloads} so
     * {@link #isDownloadPending(String)} works as a reentrancy guard.
     */
    public final boolean downloadAudio(String fromUrl, boolean overWrite, boolean autoPlay, PendingIntent autoPlayPendingIntent) {
        // A pending URL returns true without a second downloader start or a second foreground
        // count.
        if (isDownloadPending(fromUrl)) {
            return true;
        }

        if (currentCache != null) {
            if (fromUrl != null && fromUrl.length() > 0) {
                // With overwrite off, a cached item whose file still exists is reported as ready
                // instead of being downloaded; if the file is gone, the code falls through and
                // downloads it again.
                if (!overWrite && currentCache.isCached(fromUrl)) {
                    String toPath = currentCache.getFilePath(fromUrl);
                    File file = new File(toPath);
                    if (file.exists()) {
                        currentCache.setStatus(fromUrl, CacheItem.CacheStatus.READY);
                        broadcastAlreadyInCache(fromUrl, toPath);
                        return true;
                    }
                }

                // Offline requests return false without changing any status.
                if (ConnectivityChecker.isConnected()) {
                    currentCache.setStatus(fromUrl, CacheItem.CacheStatus.QUEUED);

                    // mkdirs returns false when the directory already exists, the normal case
                    // after the first download.
                    File file = new File(currentCache.getDirectory());
                    file.mkdirs();
                    String temp = currentCache.getTempPath(fromUrl);
                    // TO_PATH below is read back through getFilePath after setPath has changed the
                    // item's path.
                    currentCache.setPath(fromUrl, temp);

                    Intent intentDownloader = new Intent(this, FileDownloader.class);
                    intentDownloader.putExtra("com.altero.mcbruninhofullsongalbum.extra.FROM_URI", fromUrl);
                    intentDownloader.putExtra("com.altero.mcbruninhofullsongalbum.extra.TO_PATH", currentCache.getFilePath(fromUrl));
                    // The downloader receives an audio Accept header here and, below, a list that
                    // marks text/html as an unacceptable MIME type.
                    intentDownloader.putExtra("com.altero.mcbruninhofullsongalbum.extra.ACCEPT_HEADER", "audio/*");
                    intentDownloader.putExtra("com.altero.mcbruninhofullsongalbum.extra.AUTOPLAY", autoPlay);
                    // The cache file name travels with the download, so the receivers can match
                    // its outcome to the right file even after a switch.
                    intentDownloader.putExtra("com.altero.mcbruninhofullsongalbum.extra.AUDIO_CACHE_FILENAME", currentFileName);
                    intentDownloader.putExtra("com.altero.mcbruninhofullsongalbum.extra.TIMESTAMP", System.currentTimeMillis());
                    if (autoPlayPendingIntent != null)
                        intentDownloader.putExtra("com.altero.mcbruninhofullsongalbum.extra.AUTOPLAY_INTENT", autoPlayPendingIntent);

                    intentDownloader.putExtra("com.altero.mcbruninhofullsongalbum.extra.OVERWRITE", overWrite);

                    ArrayList<String> unacceptableMimes = new ArrayList<String>();
                    unacceptableMimes.add("text/html");
                    intentDownloader.putStringArrayListExtra("com.altero.mcbruninhofullsongalbum.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimes);

                    // A foreground start is counted only here, where the downloader is started,
                    // so each one pairs with that download's outcome.
                    NotificationCompat.Builder builder = getDownloadNotificationBuilder();
                    // The shared builder may still hold the last download's progress text, so the
                    // text is cleared before building.
                    builder.setContentText("");
                    // Each call raises activeDownloads by one; a later outcome in one of the
                    // receivers lowers it again.
                    startForegroundNotification(builder.build());

                    // The service is in the foreground before the downloader starts, and the URL
                    // is marked pending right after; outcomes arrive later as broadcasts on the
                    // main thread.
                    startService(intentDownloader);
                    addPendingDownload(fromUrl);
                    return true;
                }
            }
        }
        return false;
    }

    /** Cancel a queued or running download. */
    public final void cancelDownload(String fromUrl) {
        // Only QUEUED or DOWNLOADING items get a cancel request; any other status is ignored. The
        // downloader's CANCELLED broadcast then updates the status and the foreground count.
        if (currentCache != null && fromUrl != null && fromUrl.length() > 0) {
            CacheItem.CacheStatus status = currentCache.getStatus(fromUrl);
            if (status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING) {
                // Built with the application context and the downloader's CANCEL action, carrying
                // the URL, a timestamp and the current cache file name.
                Intent intent = new Intent("com.altero.mcbruninhofullsongalbum.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.altero.mcbruninhofullsongalbum.extra.FROM_URI", fromUrl);
                intent.putExtra("com.altero.mcbruninhofullsongalbum.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.altero.mcbruninhofullsongalbum.extra.AUDIO_CACHE_FILENAME", currentFileName);
                startService(intent);
            }
        }
    }

    /** Delete a cached file from disk via {@link FileDeleteTask}. */
    public final boolean deleteCachedAudio(final String fromUrl) {
        // Returns true whenever the item is marked cached, even when the path is empty or the
        // deletion later fails; the result arrives as a DELETED or ERROR broadcast.
        if (currentCache != null) {
            if (fromUrl != null && fromUrl.length() > 0 && currentCache.isCached(fromUrl)) {
                final String toPath = currentCache.getFilePath(fromUrl);
                if (toPath != null && toPath.length() > 0) {
                    File file = new File(toPath);
                    // An existing file is removed by FileDeleteTask, whose callback clears the
                    // cached flag only on success.
                    if (file.exists()) {
                        FileDeleteTask task = new FileDeleteTask(
                            new FileDeleteTask.DeleteCallback() {
                                @Override
                                public void onResult(boolean success) {
                                    // The item stays in the map with status READY and its flag
                                    // off; only its file is removed.
                                    if (success) {
                                        currentCache.setFlag(fromUrl, false);
                                        currentCache.setStatus(fromUrl, CacheItem.CacheStatus.READY);
                                        broadcastDeleted(fromUrl, toPath);
                                    } else
                                        broadcastErrorMessage(fromUrl, getString(R.string.unable_to_delete_file, toPath));
                                }
                            });
                        task.execute(toPath);
                    } else {
                        // A missing file only clears the flag and sets READY; no DELETED broadcast
                        // is sent for it.
                        currentCache.setFlag(fromUrl, false);
                        currentCache.setStatus(fromUrl, CacheItem.CacheStatus.READY);
                    }
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Each accessor below forwards to the current map and returns a default (false,
     * CacheItem.empty() or "") once onDestroy has set currentCache to null.
     */
    public final boolean hasCacheItem(String fromUrl) {
        if (currentCache != null)
            return currentCache.contains(fromUrl);
        return false;
    }

    public final CacheItem getCacheItem(String fromUrl) {
        if (currentCache != null)
            return currentCache.getItem(fromUrl);
        return CacheItem.empty();
    }

    public final boolean isCached(String fromUrl) {
        if (currentCache != null)
            return currentCache.isCached(fromUrl);
        return false;
    }

    public final String getCachedFilePath(String fromUrl) {
        if (currentCache != null)
            return currentCache.getFilePath(fromUrl);
        return "";
    }

    public final String getCacheDirectory() {
        if (currentCache != null)
            return currentCache.getDirectory();
        return "";
    }

    public final String getItemSourcePath(String fromUrl) {
        if (currentCache != null)
            return currentCache.getSourcePath(fromUrl);
        return "";
    }

    public final void setItemValue(String fromUrl, int duration) {
        if (currentCache != null)
            currentCache.setValue(fromUrl, duration);
    }

    public final void setItemValueWithStatus(String fromUrl, int duration, CacheItem.CacheStatus status) {
        if (currentCache != null)
            currentCache.setValueWithStatus(fromUrl, duration, status);
    }

    public final void setItemStatus(String fromUrl, CacheItem.CacheStatus status) {
        if (currentCache != null)
            currentCache.setStatus(fromUrl, status);
    }

    public final void setItemFlag(String fromUrl, boolean isCached) {
        if (currentCache != null)
            currentCache.setFlag(fromUrl, isCached);
    }

    public final void switchToCache(String filename) {
        // An empty name does nothing, and switching to the name already current returns at once.
        if (filename.length() > 0) {
            if (currentCache != null) {
                if (filename.equals(currentFileName))
                    return;
                // With no current file yet, items gathered in the unnamed map are carried into the
                // new file instead of being saved.
                if (currentFileName == null || currentFileName.length() <= 0) {
                    switchCache(filename, true);
                    return;
                }
                // Otherwise the outgoing map is registered under its name and saved before the
                // switch, because saveCache always writes currentCache and must run while it is
                // still the old map.
                AudioCacheService.putCacheMap(currentFileName, currentCache);
                saveCache(currentFileName);
            }
            // Also reached when currentCache is null after destroy; nothing is merged then.
            switchCache(filename, false);
        }
    }

    public final void mergeAndDeleteCache(String filename) {
        // Loads another cache file with MERGE_AND_DELETE set; the loader receiver then merges the
        // current map into the loaded one, makes it current and deletes the file. Files marked not
        // found and the current file itself are skipped. loadingFileName is not set here, so
        // loadCache's duplicate check does not apply.
        if (filename.length() > 0) {
            boolean notFound = false;
            SharedPreferences sp = getSharedPreferences(sPreferencesName, Context.MODE_PRIVATE);
            if (sp != null)
                notFound = sp.getBoolean(sNotFoundKeyPrefix + filename, false);
            if (!notFound && !filename.equals(currentFileName)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.altero.mcbruninhofullsongalbum.extra.FILENAME", filename);
                intent.putExtra("com.altero.mcbruninhofullsongalbum.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }

    private boolean isSaveNeeded() {
        // Example: a status change at t=100 after a save that started at t=50 gives 100 > 50, so a
        // save is needed; with no change since, the times are equal and the result is false.
        return lastActivityTime > lastSaveTime;
    }

    private NotificationCompat.Builder getDownloadNotificationBuilder() {
        if (notificationBuilder == null) {
            // Built once on the "audio_cache" channel created in onCreate, ongoing and set to
            // alert only once, so later progress updates make no new sound.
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

    private void addPendingDownload(String fromUrl) {
        // Creates the set on first use; adding a URL twice leaves a single entry.
        if (pendingDownloads == null)
            pendingDownloads = new ArraySet<String>();
        pendingDownloads.add(fromUrl);
    }

    final boolean isDownloadPending(String fromUrl) {
        // Membership test used as the duplicate guard in downloadAudio and by the receivers to
        // decide whether an outcome releases a foreground count.
        return pendingDownloads != null && fromUrl != null && pendingDownloads.contains(fromUrl);
    }

    private void startForegroundNotification(Notification notification) {
        // The count rises before startForeground; repeated calls keep one notification under the
        // same id, e.g. three downloads give activeDownloads 3 and one notification.
        ++activeDownloads;
        startForeground(R.id.audio_download_notification, notification);
    }

    private void broadcastAlreadyInCache(String fromUrl, String toPath) {
        // Sent instead of DOWNLOADED when downloadAudio finds the file already on disk; no
        // downloader runs in that case.
        Intent intentResult = new Intent();
        intentResult.setAction("com.altero.mcbruninhofullsongalbum.AudioCache.broadcast.ALREADY_IN_CACHE");
        intentResult.addCategory(Intent.CATEGORY_DEFAULT);
        intentResult.putExtra("com.altero.mcbruninhofullsongalbum.extra.FROM_URI", fromUrl);
        intentResult.putExtra("com.altero.mcbruninhofullsongalbum.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intentResult);
    }

    final void broadcastDownloaded(String fromUrl, String toPath) {
        // Sent by FileDownloaderReceiver for downloads it applies to the current map, and by
        // AudioCacheUpdaterReceiver once the updater has recorded a download for another file.
        Intent intentResult = new Intent();
        intentResult.setAction("com.altero.mcbruninhofullsongalbum.AudioCache.broadcast.DOWNLOADED");
        intentResult.addCategory(Intent.CATEGORY_DEFAULT);
        intentResult.putExtra("com.altero.mcbruninhofullsongalbum.extra.FROM_URI", fromUrl);
        intentResult.putExtra("com.altero.mcbruninhofullsongalbum.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intentResult);
    }

    final void broadcastDeleted(String fromUrl, String toPath) {
        Intent intentResult = new Intent();
        intentResult.setAction("com.altero.mcbruninhofullsongalbum.AudioCache.broadcast.DELETED");
        intentResult.addCategory(Intent.CATEGORY_DEFAULT);
        intentResult.putExtra("com.altero.mcbruninhofullsongalbum.extra.FROM_URI", fromUrl);
        intentResult.putExtra("com.altero.mcbruninhofullsongalbum.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intentResult);
    }

    final void broadcastLoaded(String filename) {
        // Sent after a normal load of the current file and after a merge-and-delete load, both
        // carrying the loaded file's name.
        Intent intentResult = new Intent();
        intentResult.setAction("com.altero.mcbruninhofullsongalbum.AudioCache.broadcast.LOADED");
        intentResult.addCategory(Intent.CATEGORY_DEFAULT);
        intentResult.putExtra("com.altero.mcbruninhofullsongalbum.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intentResult);
    }

    final void broadcastCancelled(String filename) {
        // Used for both loader and saver cancellations; the FILENAME extra tells which file.
        Intent intentResult = new Intent();
        intentResult.setAction("com.altero.mcbruninhofullsongalbum.AudioCache.broadcast.CANCELLED");
        intentResult.addCategory(Intent.CATEGORY_DEFAULT);
        intentResult.putExtra("com.altero.mcbruninhofullsongalbum.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intentResult);
    }

    final void broadcastErrorMessage(String filename, String errorMessage) {
        // Callers pass a URL or cache key as filename, so FILE holds that key together with the
        // message.
        Intent intentResult = new Intent();
        intentResult.setAction("com.altero.mcbruninhofullsongalbum.AudioCache.broadcast.ERROR");
        intentResult.addCategory(Intent.CATEGORY_DEFAULT);
        intentResult.putExtra("com.altero.mcbruninhofullsongalbum.extra.ERROR_MESSAGE", errorMessage);
        intentResult.putExtra("com.altero.mcbruninhofullsongalbum.extra.FILE", filename);
        localBroadcastManager.sendBroadcast(intentResult);
    }

    final void broadcastError() {
        // ERROR with an empty FILE and no message; sent for load and save failures and for
        // download errors that came without a message.
        Intent intentResult = new Intent();
        intentResult.setAction("com.altero.mcbruninhofullsongalbum.AudioCache.broadcast.ERROR");
        intentResult.addCategory(Intent.CATEGORY_DEFAULT);
        intentResult.putExtra("com.altero.mcbruninhofullsongalbum.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intentResult);
    }

    /**
     * Handles per-file events emitted by {@link FileDownloader}:
     * started, progress, completed, cancelled, error.
     *
     * Completed downloads that belong to another cache file are also handed
     * to {@link AudioCacheUpdater} so that file records them.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // An outcome applies to the current map if the download was started under the current
            // file name, or otherwise if the current map holds the URL; DOWNLOADED for another
            // file is also handed to the updater.
            final String action = intent.getAction();
            final String cacheFileName = intent.getStringExtra("com.altero.mcbruninhofullsongalbum.extra.AUDIO_CACHE_FILENAME");
            // Example: a download started under "a", then switchToCache("b") makes isCurrentCache
            // false, so the event changes the map only if "b"'s map contains the URL.
            final boolean isCurrentCache = cacheFileName != null && cacheFileName.equals(currentFileName);
            if ("com.altero.mcbruninhofullsongalbum.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.altero.mcbruninhofullsongalbum.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0)
                    if (isCurrentCache || currentCache.contains(fromUri)) {
                        String toPath = intent.getStringExtra("com.altero.mcbruninhofullsongalbum.extra.TO_PATH");

                        currentCache.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADING);
                        // Marking the URL pending here means a later downloadAudio for it returns
                        // early.
                        addPendingDownload(fromUri);
                        Intent intentResult = new Intent();
                        intentResult.setAction("com.altero.mcbruninhofullsongalbum.AudioCache.broadcast.DOWNLOADING");
                        intentResult.addCategory(Intent.CATEGORY_DEFAULT);
                        intentResult.putExtra("com.altero.mcbruninhofullsongalbum.extra.FROM_URI", fromUri);
                        intentResult.putExtra("com.altero.mcbruninhofullsongalbum.extra.TO_PATH", toPath);
                        localBroadcastManager.sendBroadcast(intentResult);
                    }
            }
            if ("com.altero.mcbruninhofullsongalbum.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.altero.mcbruninhofullsongalbum.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentCache || currentCache.contains(fromUri)) {
                        String toPath = intent.getStringExtra("com.altero.mcbruninhofullsongalbum.extra.TO_PATH");
                        currentCache.setFlag(fromUri, true);
                        currentCache.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADED);

                        boolean autoPlay = intent.getBooleanExtra("com.altero.mcbruninhofullsongalbum.extra.AUTOPLAY", false);
                        if (autoPlay) {
                            PendingIntent autoPlayPendingIntent = intent.getParcelableExtra("com.altero.mcbruninhofullsongalbum.extra.AUTOPLAY_INTENT");
                            if (autoPlayPendingIntent != null) {
                                try {
                                    // A cancelled PendingIntent is ignored; the download still
                                    // counts as finished.
                                    autoPlayPendingIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }

                        // Read before the URL is removed from pendingDownloads below; after the
                        // removal isDownloadPending would be false.
                        boolean foreground = isCurrentCache || isDownloadPending(fromUri);

                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            // The set is dropped when empty, so the next addPendingDownload
                            // creates it again.
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }

                        broadcastDownloaded(fromUri, toPath);

                        // Example: two counted downloads give 2; the first outcome lowers it to 1
                        // and stays in the foreground, the second reaches 0, saves if changed and
                        // calls stopForeground(true), which also removes the notification. The
                        // floor at zero stops an uncounted outcome from driving the count
                        // negative.
                        if (foreground) {
                            --activeDownloads;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCacheIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                    // A download finished for another cache file is recorded in that file by
                    // AudioCacheUpdater, started as a foreground service; its SAVED outcome then
                    // leads to DOWNLOADED.
                    if (!isCurrentCache) {
                        String toPath = intent.getStringExtra("com.altero.mcbruninhofullsongalbum.extra.TO_PATH");
                        if (cacheFileName != null && !cacheFileName.isEmpty()
                            && fromUri != null && !fromUri.isEmpty()
                            && toPath != null && !toPath.isEmpty()) {
                            Intent updaterIntent = new Intent("com.altero.mcbruninhofullsongalbum.AudioCacheUpdater.action.SET_DOWNLOADED", null, AudioCacheService.this.getApplicationContext(), AudioCacheUpdater.class);
                            // All downloader extras are copied, then the cache name, KEY and PATH
                            // are added under the names AudioCacheUpdaterReceiver reads.
                            updaterIntent.putExtras(intent.getExtras());
                            updaterIntent.putExtra("com.altero.mcbruninhofullsongalbum.extra.AUDIO_CACHE_FILENAME", cacheFileName);
                            updaterIntent.putExtra("com.altero.mcbruninhofullsongalbum.extra.KEY", fromUri);
                            updaterIntent.putExtra("com.altero.mcbruninhofullsongalbum.extra.PATH", toPath);
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            }
            if ("com.altero.mcbruninhofullsongalbum.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.altero.mcbruninhofullsongalbum.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0)
                    if (isCurrentCache || currentCache.contains(fromUri)) {
                        // The byte counts are cast to int for setProgress, so values above
                        // Integer.MAX_VALUE do not fit.
                        long progress = intent.getLongExtra("com.altero.mcbruninhofullsongalbum.extra.PROGRESS_BYTES", 0);
                        long total = intent.getLongExtra("com.altero.mcbruninhofullsongalbum.extra.TOTAL_BYTES", 0);
                        String toPath = intent.getStringExtra("com.altero.mcbruninhofullsongalbum.extra.TO_PATH");
                        String filename = "";
                        // Shows only the last path segment, e.g. "/data/cache/x.tmp" gives
                        // "x.tmp"; a path without '/' falls back to '\\', and with neither
                        // separator the whole path is shown.
                        if (toPath != null) {
                            filename = toPath;
                            int lastSep = filename.lastIndexOf('/');
                            if (lastSep < 0)
                                lastSep = filename.lastIndexOf('\\');
                            if (lastSep >= 0)
                                filename = filename.substring(lastSep + 1);
                        }
                        Notification notification = getDownloadNotificationBuilder()
                            .setContentText(filename).setProgress((int) total, (int) progress, false).build();
                        // Posted under the foreground notification id, so it replaces the
                        // notification shown by startForeground.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
            }
            if ("com.altero.mcbruninhofullsongalbum.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.altero.mcbruninhofullsongalbum.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0)
                    if (isCurrentCache || currentCache.contains(fromUri)) {
                        // Releases the pending entry and one foreground count only for the current
                        // file or a URL still pending, like the DOWNLOADED branch.
                        currentCache.setStatus(fromUri, CacheItem.CacheStatus.CANCELLED);
                        if (isCurrentCache || isDownloadPending(fromUri)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty())
                                    pendingDownloads = null;
                            }
                            --activeDownloads;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCacheIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
            }
            if ("com.altero.mcbruninhofullsongalbum.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.altero.mcbruninhofullsongalbum.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0)
                    if (isCurrentCache || currentCache.contains(fromUri)) {
                        currentCache.setStatus(fromUri, CacheItem.CacheStatus.ERROR);
                        String errorMessage = intent.getStringExtra("com.altero.mcbruninhofullsongalbum.extra.ERROR_MESSAGE");
                        // The worker's message is forwarded with the URL; without one, a bare
                        // ERROR with an empty FILE is sent.
                        if (errorMessage != null && errorMessage.length() > 0)
                            broadcastErrorMessage(fromUri, errorMessage);
                        else
                            broadcastError();
                        if (isCurrentCache || isDownloadPending(fromUri)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty())
                                    pendingDownloads = null;
                            }
                            --activeDownloads;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCacheIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
            }
        }
    }

    /**
     * Outcome handler for {@link AudioCacheLoader}. Three branches:
     *   1) The current cache file finished loading → switch to it + broadcast.
     *   2) Merge requested → the loaded map takes over the current map's
     *      items and becomes current; the loaded file is deleted and
     *      marked as not found.
     *   3) Loading was cancelled / file not found / errored → broadcast +
     *      reset state so the host can retry.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.altero.mcbruninhofullsongalbum.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.altero.mcbruninhofullsongalbum.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra("com.altero.mcbruninhofullsongalbum.extra.MERGE_AND_DELETE", false);
                    boolean merged = false;
                    // Merge-and-delete branch: the map loaded for filename absorbs the current map
                    // and replaces it while currentFileName stays the same, so the merged items
                    // are saved under the current name later.
                    if (mergeAndDelete) {
                        if (!filename.equals(currentFileName)) {
                            // Only a map held in cacheMaps under the loaded name can be merged;
                            // without one nothing changes and no LOADED is sent.
                            AudioCacheMap cache = AudioCacheService.getCacheMap(filename);
                            if (cache != null) {
                                cache.deleteListener = deleteListener;
                                cache.statusListener = statusListener;
                                if (cache != currentCache && currentCache != null)
                                    cache.merge(currentCache);
                                currentCache = cache;
                                // Registered under the current file name, so the loaded file's
                                // items now belong to the current file.
                                AudioCacheService.putCacheMap(currentFileName, currentCache);
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory; the deletion result is ignored.
                                File file = AudioCacheService.this.getFileStreamPath(filename);
                                final String path = file.getAbsolutePath();
                                if (file.exists()) {
                                    FileDeleteTask task = new FileDeleteTask(
                                        new FileDeleteTask.DeleteCallback() {
                                            @Override
                                            public void onResult(boolean success) { }
                                        });
                                    task.execute(path);
                                }
                                // Marked not found so mergeAndDeleteCache skips this file from now
                                // on, and removed from cacheMaps so getCacheMap no longer returns
                                // it.
                                AudioCacheService.markNotFound(AudioCacheService.this, filename);
                                if (AudioCacheService.cacheMaps != null)
                                    AudioCacheService.cacheMaps.remove(filename);
                                merged = true;
                            }
                        }
                        if (merged) {
                            // Counts as activity, so the next conditional save writes the merged
                            // map.
                            lastActivityTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else {
                        // A normal load is applied only while its file is still the current one.
                        if (filename.equals(currentFileName)) {
                            // With merging on, items set in the current map while the load ran are
                            // merged into the map held for this name.
                            switchCache(filename, true);
                            if (filename.equals(pendingLoadFileName))
                                pendingLoadFileName = "";
                            lastActivityTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                            loadingFileName = "";
                        }
                    }
                }
            }
            if ("com.altero.mcbruninhofullsongalbum.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.altero.mcbruninhofullsongalbum.extra.FILENAME");
                // Only the outcome of the load this service started is acted on; others are
                // ignored.
                if (filename != null && filename.equals(loadingFileName)) {
                    broadcastCancelled(filename);
                    loadingFileName = "";
                }
            }
            if ("com.altero.mcbruninhofullsongalbum.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.altero.mcbruninhofullsongalbum.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.altero.mcbruninhofullsongalbum.extra.MERGE_AND_DELETE", false);
                // A missing merge-and-delete file is marked not found so it is not requested
                // again; a missing file in a normal load gives a bare ERROR instead.
                if (mergeAndDelete)
                    AudioCacheService.markNotFound(AudioCacheService.this, filename);
                else
                if (filename != null && filename.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
            }
            if ("com.altero.mcbruninhofullsongalbum.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.altero.mcbruninhofullsongalbum.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.altero.mcbruninhofullsongalbum.extra.MERGE_AND_DELETE", false);
                // Merge-and-delete errors send nothing and leave the file unmarked, so a later
                // mergeAndDeleteCache tries it again.
                if (!mergeAndDelete)
                if (filename != null && filename.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
            }
        }
    }

    /** Outcome handler for {@link AudioCacheSaver}; starts a waiting load once the save is over. */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.altero.mcbruninhofullsongalbum.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.altero.mcbruninhofullsongalbum.extra.FILENAME");
                // Outcomes of a save whose name was replaced by a later save are ignored.
                if (filename != null && filename.equals(savingFileName)) {
                    // lastSaveTime moves only on SAVED, to the time the save started, so changes
                    // made while it ran still count as unsaved. After a cancel or error,
                    // isSaveNeeded stays true, so the next conditional save retries.
                    lastSaveTime = saveStartTime;
                    Intent intentResult = new Intent();
                    intentResult.setAction("com.altero.mcbruninhofullsongalbum.AudioCache.broadcast.SAVED");
                    intentResult.addCategory(Intent.CATEGORY_DEFAULT);
                    intentResult.putExtra("com.altero.mcbruninhofullsongalbum.extra.FILENAME", filename);
                    localBroadcastManager.sendBroadcast(intentResult);
                    savingFileName = "";

                    // A load that waited for this file's save starts now; the CANCELLED and ERROR
                    // branches do the same, so a waiting load is not left behind.
                    if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
                        loadCache(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }
            }
            if ("com.altero.mcbruninhofullsongalbum.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.altero.mcbruninhofullsongalbum.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName)) {
                    broadcastCancelled(filename);
                    savingFileName = "";

                    if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
                        loadCache(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }
            }
            if ("com.altero.mcbruninhofullsongalbum.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.altero.mcbruninhofullsongalbum.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName)) {
                    broadcastError();
                    savingFileName = "";

                    if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
                        loadCache(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Outcome handler for {@link AudioCacheUpdater}, which records downloads
     * made for a cache file other than the current one.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.altero.mcbruninhofullsongalbum.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                final String key = intent.getStringExtra("com.altero.mcbruninhofullsongalbum.extra.KEY");
                if (key != null && key.length() > 0) {
                    final String toPath = intent.getStringExtra("com.altero.mcbruninhofullsongalbum.extra.PATH");
                    final boolean autoPlay = intent.getBooleanExtra("com.altero.mcbruninhofullsongalbum.extra.AUTOPLAY", false);
                    // The updater's outcome carries the autoplay extras, so playback starts only
                    // after the other file has recorded the download.
                    if (autoPlay) {
                        PendingIntent autoPlayPendingIntent = intent.getParcelableExtra("com.altero.mcbruninhofullsongalbum.extra.AUTOPLAY_INTENT");
                        if (autoPlayPendingIntent != null) {
                            try {
                                autoPlayPendingIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    // Only a pending key releases a foreground count; DOWNLOADED is broadcast in
                    // both cases.
                    if (isDownloadPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }

                        broadcastDownloaded(key, toPath);
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCacheIfChanged();
                            stopForeground(true);
                        }
                    } else
                        broadcastDownloaded(key, toPath);
                }
            }
            // Updater cancellations and errors send no broadcast of their own; they only release
            // the pending entry and one foreground count.
            if ("com.altero.mcbruninhofullsongalbum.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                final String key = intent.getStringExtra("com.altero.mcbruninhofullsongalbum.extra.KEY");
                if (key != null && key.length() > 0)
                    if (isDownloadPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCacheIfChanged();
                            stopForeground(true);
                        }
                    }
            }
            if ("com.altero.mcbruninhofullsongalbum.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                final String key = intent.getStringExtra("com.altero.mcbruninhofullsongalbum.extra.KEY");
                if (key != null && key.length() > 0)
                    if (isDownloadPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCacheIfChanged();
                            stopForeground(true);
                        }
                    }
            }
        }
    }
}
