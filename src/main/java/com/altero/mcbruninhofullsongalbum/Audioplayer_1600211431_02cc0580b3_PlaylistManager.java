/*
 * Runs playlist work on an IntentService worker thread. A LOAD intent reads a stored playlist,
 * EXPAND rebuilds the shared current playlist with tracks from string-array resources and can then
 * save it, and SAVE writes the current playlist to a file. Each step records a PlaylistStatus both
 * in a volatile field and in private SharedPreferences, so the static isLoading, isExpanding and
 * isSaving helpers can read it from another component. Results go out as local broadcasts that
 * carry the filename, the playlist id or the status name. CANCEL is handled in onStartCommand on
 * the calling thread, where it sets a flag and marks the running store or builder cancelled.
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
 * As an IntentService it handles intents one at a time, in arrival order, on a single worker
 * thread, so a LOAD queued behind an EXPAND waits for the EXPAND to finish.
 */
public class Audioplayer_1600211431_02cc0580b3_PlaylistManager extends IntentService {
	/**
	 * The ACTION_ and BROADCAST_ names share the prefix returned by getActionPrefix; the EXTRA_
	 * keys use a shorter prefix without the player segment.
	 */
	public static final String ACTION_LOAD = "com.altero.mcbruninhofullsongalbum.Audioplayer_1600211431_02cc0580b3.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = "com.altero.mcbruninhofullsongalbum.Audioplayer_1600211431_02cc0580b3.PlaylistManager.action.EXPAND";
	public static final String EXTRA_FILENAME = "com.altero.mcbruninhofullsongalbum.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID = "com.altero.mcbruninhofullsongalbum.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS = "com.altero.mcbruninhofullsongalbum.PlaylistManager.extra.STATUS";
	public static final String ACTION_CANCEL = "com.altero.mcbruninhofullsongalbum.Audioplayer_1600211431_02cc0580b3.PlaylistManager.action.CANCEL";
	public static final String BROADCAST_PLAYLIST_LOADED = "com.altero.mcbruninhofullsongalbum.Audioplayer_1600211431_02cc0580b3.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.altero.mcbruninhofullsongalbum.Audioplayer_1600211431_02cc0580b3.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.altero.mcbruninhofullsongalbum.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = "com.altero.mcbruninhofullsongalbum.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.altero.mcbruninhofullsongalbum.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.altero.mcbruninhofullsongalbum.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.altero.mcbruninhofullsongalbum.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.altero.mcbruninhofullsongalbum.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.altero.mcbruninhofullsongalbum.Audioplayer_1600211431_02cc0580b3.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_ERROR = "com.altero.mcbruninhofullsongalbum.Audioplayer_1600211431_02cc0580b3.PlaylistManager.broadcast.ERROR";
	public static final String ACTION_SAVE = "com.altero.mcbruninhofullsongalbum.Audioplayer_1600211431_02cc0580b3.PlaylistManager.action.SAVE";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.altero.mcbruninhofullsongalbum.Audioplayer_1600211431_02cc0580b3.PlaylistManager.broadcast.PLAYLIST_SAVED";
	/**
	 * Name of the private preferences file that holds the last status under PREFS_STATUS, stored
	 * as the enum constant's name.
	 */
	public static final String PREFS_PLAYLIST_MGR = "com.altero.mcbruninhofullsongalbum.Audioplayer_1600211431_02cc0580b3.PlaylistManager";
	public static final String PREFS_STATUS = "STATUS";
	/**
	 * Store and builder for the task in progress. They are volatile because onStartCommand and
	 * onDestroy mark them cancelled on the main thread while onHandleIntent uses them on the
	 * worker thread.
	 */
	private volatile Playlist.PlaylistStore playlistFile;
	private volatile Playlist.PlaylistBuilder playlistExpander;
	/**
	 * Set by a CANCEL intent. It is checked after a load, and once before an expand build.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Mirrors the last value passed to setStatus; broadcastError and the not-loaded broadcast send
	 * its name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Shared by all instances. It is set after a successful load or expand, or through
	 * setCurrentPlaylist, and it is read as the input of EXPAND and SAVE.
	 */
	private static Playlist currentPlaylist;

	public Audioplayer_1600211431_02cc0580b3_PlaylistManager() {
		super("Audioplayer_1600211431_02cc0580b3_PlaylistManager");
	}

	/**
	 * Builds a LOAD intent for filename with a max age of 0, which turns off the staleness check
	 * in loadPlaylist, so a readable file is accepted whatever its timestamp.
	 */
	static Intent createLoadIntent(Context ctx, String filename) {
		Intent intent = new Intent(
				Audioplayer_1600211431_02cc0580b3_PlaylistManager.ACTION_LOAD,
				null, ctx,
				Audioplayer_1600211431_02cc0580b3_PlaylistManager.class);
		intent.putExtra(
				Audioplayer_1600211431_02cc0580b3_PlaylistManager.EXTRA_FILENAME,
				filename);
		intent.putExtra(
				Audioplayer_1600211431_02cc0580b3_PlaylistManager.EXTRA_MAX_AGE_MILLISECS,
				0L);
		return intent;
	}

	/**
	 * Returns null when the load is stale, not found, failed, cancelled or errored. Only STALE,
	 * NOT_FOUND, ERROR_LOADING and FRESH are set here; a cancelled load leaves the status the
	 * caller set.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		playlistFile = new Playlist.PlaylistStore();
		Playlist playlist = null;
		try {
			// now is taken before the read, so the time spent reading does not count toward the
			// age.
			long now = System.currentTimeMillis();
			playlistFile.read(this, filename);
			// A cancelled read sets no status here; onHandleIntent then reports CANCELLED_LOADING.
			if (!playlistFile.isCancelled() && !playlistFile.isFailed()) {
				// With maxAgeMillis of one day (86,400,000) and a file written two days before
				// now, ageMillis is 172,800,000, which is over the limit, so the result is STALE.
				// A timestamp after now gives a negative age and is also STALE. A max age of 0 or
				// less skips the check.
				long ageMillis = now - playlistFile.timestamp;
				if (maxAgeMillis > 0L
						&& (ageMillis < 0L || ageMillis > maxAgeMillis)) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				playlist = playlistFile.toPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				// AudioService gets the playlist here, before onHandleIntent stores it in
				// currentPlaylist and broadcasts it.
				AudioService.onPlaylistLoaded(playlist);
			} else if (playlistFile.isFailed()) {
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		} catch (FileNotFoundException fnfe) {
			// FileNotFoundException is a subclass of IOException, so it must be caught first to
			// tell a missing file apart from other read errors.
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException ioe) {
			ioe.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}

	/**
	 * Reads the status written by putStatus and returns UNKNOWN when none was ever stored.
	 * Enum.valueOf throws IllegalArgumentException if the stored string names no PlaylistStatus
	 * constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper ctx) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = ctx
				.getSharedPreferences(
						Audioplayer_1600211431_02cc0580b3_PlaylistManager.PREFS_PLAYLIST_MGR,
						Context.MODE_PRIVATE);
		if (prefs == null) {
			return status;
		}
		if (!prefs
				.contains(Audioplayer_1600211431_02cc0580b3_PlaylistManager.PREFS_STATUS)) {
			return status;
		}
		String name = prefs
				.getString(
						Audioplayer_1600211431_02cc0580b3_PlaylistManager.PREFS_STATUS,
						PlaylistStatus.UNKNOWN.name());
		status = PlaylistStatus.valueOf(name);
		return status;
	}

	public static String getActionPrefix() {
		return "com.altero.mcbruninhofullsongalbum.Audioplayer_1600211431_02cc0580b3.PlaylistManager.";
	}

	/**
	 * Replaces the shared playlist that a later EXPAND or SAVE intent works on.
	 */
	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Audioplayer_1600211431_02cc0580b3_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	/**
	 * A null playlist, or a null or empty filename, fails at once with ERROR_SAVING and an error
	 * broadcast. Otherwise the status goes to SAVING, then to SAVED with a saved broadcast, or to
	 * ERROR_SAVING when write throws.
	 */
	private void savePlaylist(Playlist currentPlaylist, String filename) {
		if (currentPlaylist == null || filename == null
				|| "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		// SAVING is set before the write so that onDestroy leaves this store running instead of
		// cancelling it.
		setStatus(PlaylistStatus.SAVING);
		playlistFile = new Playlist.PlaylistStore(currentPlaylist);
		try {
			playlistFile.write(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
		} catch (IOException ioe) {
			ioe.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Writes the field first and then the preferences entry, so readers in other components see
	 * the change through readStatus.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		putStatus(
				Audioplayer_1600211431_02cc0580b3_PlaylistManager.PREFS_STATUS,
				status);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void putStatus(String name, PlaylistStatus status) {
		SharedPreferences prefs = this
				.getSharedPreferences(
						Audioplayer_1600211431_02cc0580b3_PlaylistManager.PREFS_PLAYLIST_MGR,
						Context.MODE_PRIVATE);
		if (prefs == null) {
			return;
		}
		SharedPreferences.Editor prefsEditor = prefs.edit();
		if (prefsEditor == null) {
			return;
		}
		prefsEditor.putString(name, status.name());
		// commit writes synchronously, so the new status is persisted before the broadcast that
		// follows a setStatus call.
		prefsEditor.commit();
	}

	/**
	 * Sends the current status name, and adds the filename and playlist id only when they are
	 * non-null. Callers set the failure status first, because the status is read from the field
	 * here.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Judged only from the stored status, which stays as it is until the next setStatus, even
	 * after the service stops.
	 */
	static boolean isExpanding(ContextWrapper ctx) {
		return readStatus(ctx) == PlaylistStatus.EXPANDING;
	}

	/**
	 * True while a LOAD or an EXPAND is in progress.
	 */
	static boolean isLoading(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	/**
	 * True for SAVING and also for EXPANDING.
	 */
	static boolean isSaving(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Set before any intent is handled, because every result path broadcasts through it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// The volatile status tells whether the worker thread is inside a save.
		if (status != PlaylistStatus.SAVING) {
			// a running save is left to finish
			if (playlistFile != null
					&& (playlistFile.isPending() || playlistFile.isRunning())) {
				playlistFile.state = Playlist.PlaylistStore.State.CANCELLED;
			}
		}
		// The builder is cancelled whatever the status is.
		if (playlistExpander != null
				&& (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		int filesResId;
		int titlesResId;
		int descriptionsResId;
		int trackTypesResId;
		String filename;
		Playlist playlist;
		Playlist currentPlaylist;
		boolean saveAfterExpanding;
		String playlistId;
		// A null intent is ignored.
		if (intent != null) {
			String action = intent.getAction();
			if (Audioplayer_1600211431_02cc0580b3_PlaylistManager.ACTION_LOAD
					.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				filename = intent
						.getStringExtra(Audioplayer_1600211431_02cc0580b3_PlaylistManager.EXTRA_FILENAME);
				// When the extra is missing, the max age defaults to AlarmManager.INTERVAL_DAY,
				// which is one day; createLoadIntent passes 0 instead.
				long maxAgeMillis = intent
						.getLongExtra(
								Audioplayer_1600211431_02cc0580b3_PlaylistManager.EXTRA_MAX_AGE_MILLISECS,
								AlarmManager.INTERVAL_DAY);
				// A null or empty filename fails without creating a store.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					playlist = loadPlaylist(filename, maxAgeMillis);
					// Cancellation takes precedence over a result. The CANCEL flag, or a cancelled
					// store or builder, gives CANCELLED_LOADING even when a playlist was read.
					if (cancelled
							|| (playlistFile != null && playlistFile.isCancelled())
							|| (playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						Intent in = new Intent();
						in.setAction(BROADCAST_PLAYLIST_LOADED);
						in.addCategory(Intent.CATEGORY_DEFAULT);
						// Stored before the broadcast, so receivers that call getCurrentPlaylist
						// get this playlist.
						Audioplayer_1600211431_02cc0580b3_PlaylistManager.currentPlaylist = playlist;
						in.putExtra(
								Audioplayer_1600211431_02cc0580b3_PlaylistManager.EXTRA_FILENAME,
								filename);
						in.putExtra(
								Audioplayer_1600211431_02cc0580b3_PlaylistManager.EXTRA_PLAYLIST_ID,
								playlist.id);
						broadcastManager.sendBroadcast(in);
					} else {
						// Here there is no playlist and no cancel, so the sent status tells why,
						// for example STALE, NOT_FOUND or ERROR_LOADING.
						Intent in = new Intent();
						in.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						in.addCategory(Intent.CATEGORY_DEFAULT);
						in.putExtra(EXTRA_STATUS, status.name());
						in.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(in);
					}
				}
			} else if (Audioplayer_1600211431_02cc0580b3_PlaylistManager.ACTION_EXPAND
					.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// The shared playlist is read once into a local, so a concurrent
				// setCurrentPlaylist does not change which playlist is rebuilt.
				currentPlaylist = Audioplayer_1600211431_02cc0580b3_PlaylistManager.currentPlaylist;
				if (currentPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					playlistId = currentPlaylist.id;
					// Each resource id defaults to 0 when its extra is absent. Each id must name a
					// string-array resource, because getStringArray throws
					// Resources.NotFoundException for an id it cannot find.
					filesResId = intent
							.getIntExtra(
									Audioplayer_1600211431_02cc0580b3_PlaylistManager.EXTRA_FILES_RES_ID, 0);
					titlesResId = intent
							.getIntExtra(
									Audioplayer_1600211431_02cc0580b3_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
					descriptionsResId = intent
							.getIntExtra(
									Audioplayer_1600211431_02cc0580b3_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
					trackTypesResId = intent
							.getIntExtra(
									Audioplayer_1600211431_02cc0580b3_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
					filename = intent
							.getStringExtra(Audioplayer_1600211431_02cc0580b3_PlaylistManager.EXTRA_FILENAME);
					// An empty filename turns saving off. A missing (null) filename still follows
					// the extra, and savePlaylist then rejects it with ERROR_SAVING.
					if ("".equals(filename)) {
						saveAfterExpanding = false;
					} else {
						saveAfterExpanding = intent
								.getBooleanExtra(
										Audioplayer_1600211431_02cc0580b3_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING,
										false);
					}
					// Read once, so a cancel that lands during the build is reported below instead.
					final boolean cancelledBeforeExpanding = cancelled;
					if (cancelledBeforeExpanding) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
						playlist = null;
					} else if (currentPlaylist != null) {
						Resources res = this.getResources();
						if (res == null) {
							playlist = null;
						} else {
							// The builder starts from the current playlist's id and title. The
							// assignments below copy its author, source, creation date and extra,
							// so the rebuilt playlist keeps them and takes its tracks from the
							// resources.
							playlistExpander = new Playlist.PlaylistBuilder(
									currentPlaylist.id,
									currentPlaylist.title);
							if (playlistExpander == null) {
								playlist = null;
							} else {
								String[] files = res.getStringArray(filesResId);
								String[] titles = res
										.getStringArray(titlesResId);
								String[] descriptions = res
										.getStringArray(descriptionsResId);
								String[] trackTypes = res
										.getStringArray(trackTypesResId);
								playlistExpander.author = currentPlaylist.author;
								playlistExpander.source = currentPlaylist.source;
								playlistExpander.dateCreated = currentPlaylist.dateCreated;
								playlistExpander.extra = currentPlaylist.extra;
								playlist = playlistExpander.addTracks(files,
										titles, descriptions, trackTypes)
										.build();
							}
						}
					} else {
						playlist = null;
					}
					// A cancel seen before the build was reported above.
					if (!cancelledBeforeExpanding && playlistExpander != null
							&& playlistExpander.isCancelled()) {
						// The builder was cancelled during the build by CANCEL or by onDestroy, so
						// any result is dropped.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the expanded playlist before the static field is
						// replaced below.
						AudioService.onPlaylistExpanded(playlist);
						Intent in = new Intent();
						in.setAction(BROADCAST_PLAYLIST_EXPANDED);
						in.addCategory(Intent.CATEGORY_DEFAULT);
						// Replaces the shared playlist before the broadcast, so receivers and a
						// later SAVE see the expanded one.
						Audioplayer_1600211431_02cc0580b3_PlaylistManager.currentPlaylist = playlist;
						in.putExtra(
								Audioplayer_1600211431_02cc0580b3_PlaylistManager.EXTRA_PLAYLIST_ID,
								playlist.id);
						broadcastManager.sendBroadcast(in);
						// save the expanded playlist if that was asked for
						if (saveAfterExpanding) {
							// savePlaylist moves the status from EXPANDED to SAVING, then to SAVED
							// or ERROR_SAVING, and sends its own broadcast after the expanded one.
							savePlaylist(playlist, filename);
						}
					} else if (!cancelledBeforeExpanding) {
						// A playlist that could not be built is reported as ERROR_EXPANDING.
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
			} else if (Audioplayer_1600211431_02cc0580b3_PlaylistManager.ACTION_SAVE
					.equals(action)) {
				// SAVING is set before savePlaylist checks its inputs; a null shared playlist or a
				// missing filename then turns it into ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				currentPlaylist = Audioplayer_1600211431_02cc0580b3_PlaylistManager.currentPlaylist;
				filename = intent
						.getStringExtra(Audioplayer_1600211431_02cc0580b3_PlaylistManager.EXTRA_FILENAME);
				savePlaylist(currentPlaylist, filename);
			} else if (Audioplayer_1600211431_02cc0580b3_PlaylistManager.ACTION_CANCEL
					.equals(action)) {
			}
		}
	}

	/**
	 * Runs on the main thread as each intent arrives, before the intent is queued for
	 * onHandleIntent. A CANCEL therefore acts at once on the work in progress instead of waiting
	 * its turn.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action;
		if (intent != null) {
			action = intent.getAction();
			if (Audioplayer_1600211431_02cc0580b3_PlaylistManager.ACTION_CANCEL
					.equals(action)) {
				// The flag and the cancelled states reach the worker thread through the volatile
				// fields.
				cancelled = true;
				if (playlistFile != null) {
					playlistFile.state = Playlist.PlaylistStore.State.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				// stopSelf without a start id asks the service to stop even if other intents are
				// queued; onDestroy then cancels any store or builder still running.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
