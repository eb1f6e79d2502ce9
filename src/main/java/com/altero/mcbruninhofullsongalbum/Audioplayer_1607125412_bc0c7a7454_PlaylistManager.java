/*
 * Loads, expands and saves a playlist on the IntentService worker thread, reports each outcome as
 * a local broadcast, and persists a status in SharedPreferences so other components can read it
 * through the static getStatus helpers. A load reads a PlaylistStore from a file. If the playlist
 * is young enough, it becomes the static current playlist. An expand rebuilds that current
 * playlist with tracks taken from four resource string arrays and can save the result afterwards.
 * A save writes the current playlist to a file. Expand and save both work on the current playlist,
 * so a load or a setCurrentPlaylist call must come first.
 */
package com.altero.mcbruninhofullsongalbum;

import android.app.AlarmManager;
import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audioplayer_1607125412_bc0c7a7454_PlaylistManager extends IntentService {
	/**
	 * Incoming actions and outgoing broadcast names all start with the text returned by
	 * getActionPrefix; the extra keys below use a different prefix.
	 */
	private static final String ACTION_LOAD = "com.altero.mcbruninhofullsongalbum.Audioplayer_1607125412_bc0c7a7454.PlaylistManager.action.LOAD";

	private static final String ACTION_LOADED = "com.altero.mcbruninhofullsongalbum.Audioplayer_1607125412_bc0c7a7454.PlaylistManager.broadcast.PLAYLIST_LOADED";

	private static final String ACTION_NOT_LOADED = "com.altero.mcbruninhofullsongalbum.Audioplayer_1607125412_bc0c7a7454.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

	private static final String ACTION_EXPAND_PLAYLIST = "com.altero.mcbruninhofullsongalbum.Audioplayer_1607125412_bc0c7a7454.PlaylistManager.action.EXPAND";
	private static final String ACTION_EXPANDED = "com.altero.mcbruninhofullsongalbum.Audioplayer_1607125412_bc0c7a7454.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

	private static final String ACTION_SAVE_PLAYLIST = "com.altero.mcbruninhofullsongalbum.Audioplayer_1607125412_bc0c7a7454.PlaylistManager.action.SAVE";
	private static final String ACTION_SAVED = "com.altero.mcbruninhofullsongalbum.Audioplayer_1607125412_bc0c7a7454.PlaylistManager.broadcast.PLAYLIST_SAVED";

	private static final String ACTION_CANCEL = "com.altero.mcbruninhofullsongalbum.Audioplayer_1607125412_bc0c7a7454.PlaylistManager.action.CANCEL";

	private static final String ACTION_ERROR = "com.altero.mcbruninhofullsongalbum.Audioplayer_1607125412_bc0c7a7454.PlaylistManager.broadcast.ERROR";

	/**
	 * SharedPreferences file and key under which setStatus stores the status enum name.
	 */
	private static final String PLAYLIST_MANAGER_PREFS = "com.altero.mcbruninhofullsongalbum.Audioplayer_1607125412_bc0c7a7454.PlaylistManager";
	private static final String PREF_PLAYLIST_MANAGER_STATUS = "STATUS";

	// Extra keys for a broadcast indicating IDs of (newly loaded/saved) files
	private static final String PLAYLIST_MANAGER_EXTRA_FILE_NAME = "com.altero.mcbruninhofullsongalbum.PlaylistManager.extra.FILENAME";
	private static final String PLAYLIST_MANAGER_EXTRA_PLAYLIST_ID = "com.altero.mcbruninhofullsongalbum.PlaylistManager.extra.PLAYLIST_ID";

	private static final String PLAYLIST_MANAGER_EXTRA_STATUS = "com.altero.mcbruninhofullsongalbum.PlaylistManager.extra.STATUS";

	private static final String PLAYLIST_MANAGER_EXTRA_FILES_ARRAY_RES_ID = "com.altero.mcbruninhofullsongalbum.PlaylistManager.extra.FILES_RES_ID";
	private static final String PLAYLIST_MANAGER_EXTRA_TITLES_ARRAY_RES_ID = "com.altero.mcbruninhofullsongalbum.PlaylistManager.extra.TITLES_RES_ID";
	private static final String PLAYLIST_MANAGER_EXTRA_DESCRIPTIONS_ARRAY_RES_ID = "com.altero.mcbruninhofullsongalbum.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String PLAYLIST_MANAGER_EXTRA_TRACK_TYPES_ARRAY_RES_ID = "com.altero.mcbruninhofullsongalbum.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String PLAYLIST_MANAGER_EXTRA_SAVE_AFTER_EXPANDING_FLAG = "com.altero.mcbruninhofullsongalbum.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String PLAYLIST_MANAGER_EXTRA_MAX_AGE_MILLISECS = "com.altero.mcbruninhofullsongalbum.PlaylistManager.extra.MAX_AGE_MILLISECS";

	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread and cancel these
	 * objects while onHandleIntent uses them on the worker thread.
	 */
	private volatile Playlist.PlaylistStore playlistStore;
	private volatile Playlist.PlaylistBuilder playlistBuilder;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Static, so the playlist outlives a single service instance; it is replaced by every
	 * successful load or expand and read by expand and save.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Set only through setStatus, which also persists it; the error and load-failure broadcasts
	 * copy its name into their STATUS extra.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Written by a CANCEL intent on the main thread and read by the worker between steps.
	 */
	private volatile boolean cancelled;

	public Audioplayer_1607125412_bc0c7a7454_PlaylistManager() {
		super("Audioplayer_1607125412_bc0c7a7454_PlaylistManager");
	}

	/**
	 * Builds an intent for startService that loads the given file; the max age of 0 turns the age
	 * check off, while an intent without that extra gets a one-day limit.
	 */
	static Intent createLoadIntent(Context context, String fileName) {
		Intent loadIntent = new Intent(ACTION_LOAD, null, context,
				Audioplayer_1607125412_bc0c7a7454_PlaylistManager.class);
		loadIntent.putExtra(PLAYLIST_MANAGER_EXTRA_FILE_NAME, fileName);
		loadIntent.putExtra(PLAYLIST_MANAGER_EXTRA_MAX_AGE_MILLISECS, 0L);
		return loadIntent;
	}

	private Playlist loadPlaylist(String inputFileName, long maxAgeMillis) {
		Playlist result = null;
		playlistStore = new Playlist.PlaylistStore();
		if (playlistStore != null) {
			try {
				long now = System.currentTimeMillis();
				playlistStore.read(this, inputFileName);
				// A cancelled read leaves result null without changing the status, so the caller
				// reports the cancel; a failed read is an ERROR_LOADING.
				if (!playlistStore.isCancelled() && !playlistStore.isFailed()) {
					// Check playlist's age
					long ageInMilliSecs = now - playlistStore.timestamp;
					// A non-positive limit accepts any age. For example, with a one-day limit of
					// 86400000 ms and a timestamp two hours old, the age is 7200000 ms, so the
					// playlist is FRESH. A timestamp in the future gives a negative age and counts
					// as STALE.
					if (maxAgeMillis <= 0 || (ageInMilliSecs >= 0 && ageInMilliSecs <= maxAgeMillis)) {
						result = playlistStore.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told about the playlist before any broadcast is sent;
						// the caller sends that broadcast only when this method returns a non-null
						// result.
						AudioService.onPlaylistLoaded(result);
					} else {
						// A stale playlist is not converted, so the caller sends a NOT_LOADED
						// broadcast carrying STALE.
						setStatus(PlaylistStatus.STALE);
					}
				} else if (playlistStore.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// This catch must come before the IOException catch, because FileNotFoundException
				// is a subclass of it.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return result;
	}

	/**
	 * Any context can call this, because it reads only the persisted status. It returns UNKNOWN if
	 * no status has been stored yet.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;

		final SharedPreferences prefs = contextWrapper.getSharedPreferences(
				PLAYLIST_MANAGER_PREFS, Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(PREF_PLAYLIST_MANAGER_STATUS)) {
				String statusCode = prefs.getString(
						PREF_PLAYLIST_MANAGER_STATUS, PlaylistStatus.UNKNOWN.name());
				result = PlaylistStatus.valueOf(statusCode);
			}
		}

		return result;
	}

	/**
	 * The returned text matches the start of every ACTION_ constant, so a receiver can filter
	 * broadcasts by prefix.
	 */
	public static String getActionPrefix() {
		return "com.altero.mcbruninhofullsongalbum.Audioplayer_1607125412_bc0c7a7454.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist, a null or empty file name, or a failed write all end in ERROR_SAVING plus
	 * an error broadcast; success returns early so that tail is skipped.
	 */
	private void savePlaylist(Playlist playlist, String outputFileName) {
		if (playlist != null && outputFileName != null && !"".equals(outputFileName)) {
			setStatus(PlaylistStatus.SAVING);
			playlistStore = new Playlist.PlaylistStore(playlist);

			if (playlistStore != null) {
				try {
					playlistStore.write(this, outputFileName);
					setStatus(PlaylistStatus.SAVED);
					broadcastSaved(outputFileName);
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(outputFileName, null);
	}

	/**
	 * Keeps the field and the stored preference in step, so the static query methods see the same
	 * state that the broadcasts report.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		storeStatus(PREF_PLAYLIST_MANAGER_STATUS, status);
	}

	private void broadcastSaved(String fileName) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(PLAYLIST_MANAGER_EXTRA_FILE_NAME, fileName);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void storeStatus(String key, PlaylistStatus status) {
		final SharedPreferences prefs = getSharedPreferences(
				PLAYLIST_MANAGER_PREFS, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so the new status is stored before the next step or
				// broadcast runs.
				editor.commit();
			}
		}
	}

	private void broadcastError(String fileName, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status is read at send time, so callers must call setStatus before broadcastError.
		broadcastIntent.putExtra(PLAYLIST_MANAGER_EXTRA_STATUS, status.name());

		if (fileName != null) {
			broadcastIntent.putExtra(PLAYLIST_MANAGER_EXTRA_FILE_NAME, fileName);
		}

		if (playlistId != null) {
			broadcastIntent.putExtra(PLAYLIST_MANAGER_EXTRA_PLAYLIST_ID, playlistId);
		}

		broadcastManager.sendBroadcast(broadcastIntent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast helper uses this manager; onCreate runs before any intent is delivered,
		// so the manager is set by then.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Cancel any long-running background tasks...
		if (status != PlaylistStatus.SAVING) {
			// While the status is SAVING the store is left alone, so a write already in progress
			// is not cut off; otherwise a pending or running read is marked CANCELLED.
			if (playlistStore != null && (playlistStore.isPending() || playlistStore.isRunning())) {
				playlistStore.state = Playlist.PlaylistStore.State.CANCELLED;
			}
		}

		if (playlistBuilder != null && (playlistBuilder.isPending() || playlistBuilder.isRunning())) {
			playlistBuilder.cancel();
		}
		super.onDestroy();
	}

	/**
	 * @see IntentService#onHandleIntent(Intent)
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String fileName = intent.getStringExtra(PLAYLIST_MANAGER_EXTRA_FILE_NAME);
				// If the extra is absent, the limit defaults to one day; createLoadIntent always
				// supplies 0 instead.
				final long maxAgeMillis = intent.getLongExtra(PLAYLIST_MANAGER_EXTRA_MAX_AGE_MILLISECS, AlarmManager.INTERVAL_DAY);
				if (fileName != null && !"".equals(fileName)) {
					Playlist playlist = loadPlaylist(fileName, maxAgeMillis);
					// A cancel seen through the flag, the store or the builder turns the result
					// into CANCELLED_LOADING, even if a playlist was read.
					if (!cancelled
							&& (playlistStore == null || !playlistStore.isCancelled())
							&& (playlistBuilder == null || !playlistBuilder.isCancelled())) {
						if (playlist != null) {
							broadcastLoadSuccess(fileName, playlist);
						} else {
							// Here loadPlaylist has already set STALE, NOT_FOUND or ERROR_LOADING,
							// and that status travels in the broadcast.
							broadcastLoadFailure(fileName);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						// Provide the file name...
						broadcastError(fileName, null);
					}
				} else {
					// A missing or empty file name is reported as a load error without touching
					// the store.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				}
			} else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
				Playlist result = null;
				boolean saveAfterExpanding = false;
				setStatus(PlaylistStatus.EXPANDING);

				final Playlist currentPlaylist = getCurrentPlaylist();
				String currentPlaylistId = null;
				if (currentPlaylist != null) {
					currentPlaylistId = currentPlaylist.id;

					// Each missing resource id reads as 0.
					final int filesArrayResId = intent.getIntExtra(PLAYLIST_MANAGER_EXTRA_FILES_ARRAY_RES_ID, 0);
					final int titlesArrayResId = intent.getIntExtra(PLAYLIST_MANAGER_EXTRA_TITLES_ARRAY_RES_ID, 0);
					final int descriptionsArrayResId = intent.getIntExtra(PLAYLIST_MANAGER_EXTRA_DESCRIPTIONS_ARRAY_RES_ID, 0);
					final int trackTypesArrayResId = intent.getIntExtra(PLAYLIST_MANAGER_EXTRA_TRACK_TYPES_ARRAY_RES_ID, 0);
					final String fileName = intent.getStringExtra(PLAYLIST_MANAGER_EXTRA_FILE_NAME);
					// Saving after the expand happens only when the flag is set and the file name
					// is not the empty string.
					if (!"".equals(fileName) && intent.getBooleanExtra(PLAYLIST_MANAGER_EXTRA_SAVE_AFTER_EXPANDING_FLAG, false)) {
						saveAfterExpanding = true;
					}

					// Read once, so a cancel that lands during the build is reported below instead.
					final boolean cancelledBeforeExpanding = cancelled;
					if (cancelledBeforeExpanding) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
					} else if (currentPlaylist != null) {
						final Resources resources = getResources();
						if (resources != null) {
							// The builder keeps the current playlist's id, title and metadata, and
							// takes its tracks from the four parallel arrays.
							playlistBuilder = new Playlist.PlaylistBuilder(currentPlaylist.id, currentPlaylist.title);
							if (playlistBuilder != null) {
								final String[] files = resources.getStringArray(filesArrayResId);
								final String[] titles = resources.getStringArray(titlesArrayResId);
								final String[] descriptions = resources.getStringArray(descriptionsArrayResId);
								final String[] trackTypes = resources.getStringArray(trackTypesArrayResId);
								playlistBuilder.description = currentPlaylist.description;
								playlistBuilder.album = currentPlaylist.album;
								playlistBuilder.author = currentPlaylist.author;
								playlistBuilder.artwork = currentPlaylist.artwork;
								result = playlistBuilder.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}

					// The builder can be cancelled from onStartCommand while addTracks or build
					// runs. A cancel seen before the build was reported above.
					if (!cancelledBeforeExpanding && playlistBuilder != null && playlistBuilder.isCancelled()) {
						// The build finished or stopped after a cancel, so nothing is broadcast as
						// expanded and the current playlist is kept.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylistId);
					} else if (result != null) {
						// Order matters here: the status becomes EXPANDED, AudioService gets the
						// playlist, and the broadcast makes it current. Only then does the
						// optional save run, which moves the status on to SAVING and then to SAVED
						// or ERROR_SAVING.
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(result);
						broadcastExpandSuccess(result);

						if (saveAfterExpanding) {
							savePlaylist(result, fileName);
						}
					} else if (!cancelledBeforeExpanding) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, currentPlaylistId);
					}
				} else {
					// There is no current playlist to expand, so the error broadcast carries a
					// null playlist id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, currentPlaylistId);
				}
			} else if (ACTION_SAVE_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final Playlist currentPlaylist = getCurrentPlaylist();
				final String fileName = intent.getStringExtra(PLAYLIST_MANAGER_EXTRA_FILE_NAME);
				// The save uses whatever playlist is current when this intent reaches the worker.
				savePlaylist(currentPlaylist, fileName);

			} else if (ACTION_CANCEL.equals(action)) {
				// Do nothing... See onStartCommand()
			}
		}
	}

	/**
	 * @see android.app.Service#onStartCommand(Intent, int, int)
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Check if there are any events that need to be treated specially...
		if (intent != null) {
			final String action = intent.getAction();
			// This runs on the main thread before the intent is queued. Because of that, the
			// cancel can reach a load or expand that is already running on the worker.
			if (ACTION_CANCEL.equals(action)) {
				// Don't use onHandleIntent()! We want the cancel action
				// to interrupt and _pre-empt_ any active (long
				// running) tasks!
				cancelled = true;
				if (playlistStore != null) {
					playlistStore.state = Playlist.PlaylistStore.State.CANCELLED;
				}
				if (playlistBuilder != null) {
					playlistBuilder.cancel();
				}
				stopSelf();
			}
		}

		// The cancel intent is still queued here; onHandleIntent treats it as a no-op.
		return super.onStartCommand(intent, flags, startId);
	}

	private void broadcastLoadSuccess(String inputFileName, Playlist playlist) {
		if (playlist != null) {
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(ACTION_LOADED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			// The current playlist is set before sending, so a receiver that calls
			// getCurrentPlaylist gets the newly loaded one.
			setCurrentPlaylist(playlist);
			broadcastIntent.putExtra(PLAYLIST_MANAGER_EXTRA_FILE_NAME, inputFileName);
			broadcastIntent.putExtra(PLAYLIST_MANAGER_EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(broadcastIntent);
		}
	}

	private void broadcastLoadFailure(String inputFileName) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_NOT_LOADED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The receiver learns why nothing was loaded from the status set in loadPlaylist.
		broadcastIntent.putExtra(PLAYLIST_MANAGER_EXTRA_STATUS, status.name());
		broadcastIntent.putExtra(PLAYLIST_MANAGER_EXTRA_FILE_NAME, inputFileName);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void broadcastExpandSuccess(Playlist playlist) {
		if (playlist != null) {
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(ACTION_EXPANDED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			// Making the expanded playlist current lets a later save or expand use it.
			setCurrentPlaylist(playlist);
			broadcastIntent.putExtra(PLAYLIST_MANAGER_EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(broadcastIntent);
		}
	}
}
