/*
 * Tests the two playlist managers. Each test chains jobs: save the current playlist, clear it,
 * then load or expand and check the status, the broadcasts and the reloaded tracks. run() waits
 * for each job before the next assertion, so the status and the broadcasts list always reflect the
 * last job. setUp resets ServiceHost and both managers' in-memory playlists, then registers one
 * receiver for all five broadcast names of both managers. The broadcasts list therefore records
 * every job's outcome in arrival order. Files are named relative to the app's files directory, as
 * bad.json shows.
 */
package com.altero.mcbruninhofullsongalbum;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

/**
 * Both playlist managers, started with their intents as Android starts them, the worker's work
 * awaited, broadcasts caught with LocalBroadcastManager and the status read back from preferences.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
	/**
	 * Both managers' extra keys start with this prefix; the tests append names such as FILENAME,
	 * STATUS or PLAYLIST_ID.
	 */
	private static final String EXTRA = "com.altero.mcbruninhofullsongalbum.PlaylistManager.extra.";
	/**
	 * Broadcast actions are this prefix + "broadcast." + a name; for the second manager the
	 * actions are PREFIX2 + "action." + a name.
	 */
	private static final String PREFIX1 = Audioplayer_1600211431_02cc0580b3_PlaylistManager.getActionPrefix();
	private static final String PREFIX2 = Audioplayer_1607125412_bc0c7a7454_PlaylistManager.getActionPrefix();
	/**
	 * Every caught broadcast in arrival order; lastBroadcast reads its end, and the cancel test
	 * clears it between managers.
	 */
	private final List<Intent> broadcasts = new ArrayList<>();
	private Application app;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// Must come before registerReceiver: reset discards LocalBroadcastManager's instance, so a
		// receiver registered earlier would sit on an instance the managers no longer use.
		ServiceHost.reset();
		Audioplayer_1600211431_02cc0580b3_PlaylistManager.setCurrentPlaylist(null);
		Audioplayer_1607125412_bc0c7a7454_PlaylistManager.setCurrentPlaylist(null);
		IntentFilter filter = new IntentFilter();
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		// Registers 2 prefixes × 5 names, ten actions in all.
		for (String prefix : asList(PREFIX1, PREFIX2)) {
			for (String name : asList("PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR")) {
				filter.addAction(prefix + "broadcast." + name);
			}
		}
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				broadcasts.add(intent);
			}
		}, filter);
	}

	/**
	 * Starts the job and waits for its worker and the main looper, so its status and broadcasts
	 * are in place when run returns.
	 */
	private static void run(Intent intent) {
		ServiceHost.start(intent);
		ServiceHost.awaitWorkers();
	}

	/**
	 * Takes a full action constant; intent2 below takes a short name such as "SAVE" and prefixes
	 * it.
	 */
	private Intent intent1(String action, String fileName) {
		return new Intent(action, null, app, Audioplayer_1600211431_02cc0580b3_PlaylistManager.class)
				.putExtra(EXTRA + "FILENAME", fileName);
	}

	private Intent intent2(String action, String fileName) {
		return new Intent(PREFIX2 + "action." + action, null, app, Audioplayer_1607125412_bc0c7a7454_PlaylistManager.class)
				.putExtra(EXTRA + "FILENAME", fileName);
	}

	/**
	 * EXPAND builds tracks from these four resource arrays, one track per index.
	 */
	private static Intent withArrays(Intent intent) {
		return intent.putExtra(EXTRA + "FILES_RES_ID", R.array.album_files)
				.putExtra(EXTRA + "TITLES_RES_ID", R.array.album_titles)
				.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.album_descriptions)
				.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.album_track_types);
	}

	/**
	 * A one-track playlist that tests save and then compare against what loads back.
	 */
	private static Playlist playlist() {
		Playlist playlist = new Playlist();
		playlist.id = "album";
		playlist.title = "Album";
		playlist.description = "The album";
		playlist.author = "MC";
		playlist.tracks.add(new AudioItem("a.mp3", "A", "First", "audio"));
		return playlist;
	}

	/**
	 * The first manager's stored status; the second manager's is read with getStatus(app).
	 */
	private PlaylistStatus status1() {
		return Audioplayer_1600211431_02cc0580b3_PlaylistManager.readStatus(app);
	}

	private Intent lastBroadcast() {
		return broadcasts.get(broadcasts.size() - 1);
	}

	private static List<String> fields(AudioItem item) {
		return asList(item.file, item.title, item.description, item.trackType);
	}

	/** The playlist holds one track for each entry of the album's arrays, in order. */
	private void assertAlbumTracks(Playlist playlist) {
		Resources res = app.getResources();
		String[] files = res.getStringArray(R.array.album_files);
		// The counts must match before the loop indexes the tracks, or an extra array entry would
		// throw rather than fail cleanly.
		assertEquals(files.length, playlist.tracks.size());
		for (int i = 0; i < files.length; i++) {
			assertEquals(asList(files[i], res.getStringArray(R.array.album_titles)[i],
					res.getStringArray(R.array.album_descriptions)[i],
					res.getStringArray(R.array.album_track_types)[i]), fields(playlist.tracks.get(i)));
		}
	}

	@Test
	public void loadsSavedPlaylist() {
		Audioplayer_1600211431_02cc0580b3_PlaylistManager.setCurrentPlaylist(playlist());
		// Writes the current playlist to list.json.
		run(intent1(Audioplayer_1600211431_02cc0580b3_PlaylistManager.ACTION_SAVE, "list.json"));
		assertEquals(PlaylistStatus.SAVED, status1());
		// Clearing it leaves the loaded playlist as the only source for the checks below.
		Audioplayer_1600211431_02cc0580b3_PlaylistManager.setCurrentPlaylist(null);

		run(Audioplayer_1600211431_02cc0580b3_PlaylistManager.createLoadIntent(app, "list.json"));
		// A file saved moments ago loads as FRESH.
		assertEquals(PlaylistStatus.FRESH, status1());
		assertEquals(Audioplayer_1600211431_02cc0580b3_PlaylistManager.BROADCAST_PLAYLIST_LOADED, lastBroadcast().getAction());
		assertEquals("album", lastBroadcast().getStringExtra(EXTRA + "PLAYLIST_ID"));
		Playlist loaded = Audioplayer_1600211431_02cc0580b3_PlaylistManager.getCurrentPlaylist();
		assertEquals(1, loaded.tracks.size());
		assertEquals(asList("a.mp3", "A", "First", "audio"), fields(loaded.tracks.get(0)));
	}

	@Test
	public void loadReportsStaleMissingAndNamelessFiles() throws Exception {
		Audioplayer_1600211431_02cc0580b3_PlaylistManager.setCurrentPlaylist(playlist());
		run(intent1(Audioplayer_1600211431_02cc0580b3_PlaylistManager.ACTION_SAVE, "list.json"));
		// The sleep makes the file at least 10 ms old: older than the 5 ms limit below but well
		// within 60000 ms, so the first load is FRESH and the second STALE.
		Thread.sleep(10);
		run(intent1(Audioplayer_1600211431_02cc0580b3_PlaylistManager.ACTION_LOAD, "list.json")
				.putExtra(EXTRA + "MAX_AGE_MILLISECS", 60000L));
		assertEquals(PlaylistStatus.FRESH, status1());
		run(intent1(Audioplayer_1600211431_02cc0580b3_PlaylistManager.ACTION_LOAD, "list.json")
				.putExtra(EXTRA + "MAX_AGE_MILLISECS", 5L));
		assertEquals(PlaylistStatus.STALE, status1());

		// With no file of that name the status is NOT_FOUND, broadcast as PLAYLIST_NOT_LOADED with
		// the status name in STATUS.
		run(Audioplayer_1600211431_02cc0580b3_PlaylistManager.createLoadIntent(app, "missing.json"));
		assertEquals(PlaylistStatus.NOT_FOUND, status1());
		assertEquals(Audioplayer_1600211431_02cc0580b3_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED, lastBroadcast().getAction());
		assertEquals("NOT_FOUND", lastBroadcast().getStringExtra(EXTRA + "STATUS"));

		run(Audioplayer_1600211431_02cc0580b3_PlaylistManager.createLoadIntent(app, ""));
		assertEquals(PlaylistStatus.ERROR_LOADING, status1());

		// A file that holds no playlist: both managers report ERROR_LOADING.
		Files.write(new File(app.getFilesDir(), "bad.json").toPath(), "not a playlist".getBytes());
		// The same bad file goes through both managers; each result is read from the newest
		// broadcast.
		run(Audioplayer_1600211431_02cc0580b3_PlaylistManager.createLoadIntent(app, "bad.json"));
		assertEquals("ERROR_LOADING", lastBroadcast().getStringExtra(EXTRA + "STATUS"));
		run(Audioplayer_1607125412_bc0c7a7454_PlaylistManager.createLoadIntent(app, "bad.json"));
		assertEquals("ERROR_LOADING", lastBroadcast().getStringExtra(EXTRA + "STATUS"));
	}

	@Test
	public void expandsWithAlbumArraysAndSaves() {
		Audioplayer_1600211431_02cc0580b3_PlaylistManager.setCurrentPlaylist(playlist());
		// SAVE_AFTER_EXPANDING makes one job expand and then save, so two broadcasts come in that
		// order and the final status is SAVED.
		run(withArrays(intent1(Audioplayer_1600211431_02cc0580b3_PlaylistManager.ACTION_EXPAND, "expanded.json"))
				.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
		assertEquals(PlaylistStatus.SAVED, status1());
		// The expanded tracks are checked on AudioService.playlist.
		assertAlbumTracks(AudioService.playlist);
		assertEquals(asList(PREFIX1 + "broadcast.PLAYLIST_EXPANDED", PREFIX1 + "broadcast.PLAYLIST_SAVED"),
				asList(broadcasts.get(0).getAction(), broadcasts.get(1).getAction()));
		Audioplayer_1600211431_02cc0580b3_PlaylistManager.setCurrentPlaylist(null);

		run(Audioplayer_1600211431_02cc0580b3_PlaylistManager.createLoadIntent(app, "expanded.json"));
		Playlist loaded = Audioplayer_1600211431_02cc0580b3_PlaylistManager.getCurrentPlaylist();
		// Expansion replaces the one original track, since assertAlbumTracks requires exactly one
		// track per array entry, but id, title and author survive the save and reload.
		assertEquals(asList("album", "Album", "MC"), asList(loaded.id, loaded.title, loaded.author));
		assertAlbumTracks(loaded);
	}

	@Test
	public void expandAndSaveFailWithoutPlaylist() {
		// setUp left no current playlist, so EXPAND ends in ERROR_EXPANDING and SAVE in
		// ERROR_SAVING, the latter broadcast as ERROR.
		run(withArrays(intent1(Audioplayer_1600211431_02cc0580b3_PlaylistManager.ACTION_EXPAND, "expanded.json")));
		assertEquals(PlaylistStatus.ERROR_EXPANDING, status1());
		run(intent1(Audioplayer_1600211431_02cc0580b3_PlaylistManager.ACTION_SAVE, "list.json"));
		assertEquals(PlaylistStatus.ERROR_SAVING, status1());
		assertEquals(Audioplayer_1600211431_02cc0580b3_PlaylistManager.BROADCAST_ERROR, lastBroadcast().getAction());
		assertEquals("ERROR_SAVING", lastBroadcast().getStringExtra(EXTRA + "STATUS"));
	}

	/**
	 * Holds a LOAD on a named pipe, queues an EXPAND behind it, then cancels: each job ends
	 * cancelled, with one ERROR broadcast each.
	 */
	private void cancelRunningLoadAndQueuedExpand(Intent load, Intent expand, Intent cancel, Supplier<PlaylistStatus> status)
			throws Exception {
		// Reading a named pipe holds the job until the test opens the pipe's other end.
		File pipe = new File(app.getFilesDir(), load.getStringExtra(EXTRA + "FILENAME"));
		// mkfifo must exist on the host and exit with 0; the load's file name becomes the pipe.
		assertEquals(0, new ProcessBuilder("mkfifo", pipe.getPath()).start().waitFor());
		// Started without waiting, so the load stays blocked on the pipe in its worker.
		ServiceHost.start(load);
		// Polls up to 5000 times, 1 ms apart, until the load reports LOADING, so the EXPAND below
		// is queued behind a running job and not ahead of it.
		for (int i = 0; i < 5000 && status.get() != PlaylistStatus.LOADING; i++) {
			Thread.sleep(1);
		}
		ServiceHost.start(withArrays(expand));
		// CANCEL arrives while the load is blocked and the expand is queued; both must end
		// cancelled.
		ServiceHost.start(cancel);
		for (int i = 0; i < 5000 && status.get() == PlaylistStatus.LOADING; i++) {
			// Opening the pipe for reading and writing lets the blocked reader proceed; this
			// repeats each millisecond until the status leaves LOADING.
			new RandomAccessFile(pipe, "rw").close();
			Thread.sleep(1);
		}
		// Lets the cancelled load and the queued expand finish before the ERROR broadcasts are
		// collected.
		ServiceHost.awaitWorkers();
		List<String> errors = new ArrayList<>();
		for (Intent broadcast : broadcasts) {
			if (broadcast.getAction().endsWith("broadcast.ERROR")) {
				errors.add(broadcast.getStringExtra(EXTRA + "STATUS"));
			}
		}
		assertEquals(asList("CANCELLED_LOADING", "CANCELLED_EXPANDING"), errors);
		// The expand ends last, so its cancelled status is the one stored.
		assertEquals(PlaylistStatus.CANCELLED_EXPANDING, status.get());
	}

	@Test
	public void cancelStopsRunningLoadAndQueuedExpand() throws Exception {
		// With a current playlist set, the queued EXPAND can fail only through the cancel, not for
		// lack of a playlist.
		Audioplayer_1600211431_02cc0580b3_PlaylistManager.setCurrentPlaylist(playlist());
		cancelRunningLoadAndQueuedExpand(Audioplayer_1600211431_02cc0580b3_PlaylistManager.createLoadIntent(app, "busy.json"),
				intent1(Audioplayer_1600211431_02cc0580b3_PlaylistManager.ACTION_EXPAND, null),
				intent1(Audioplayer_1600211431_02cc0580b3_PlaylistManager.ACTION_CANCEL, null), this::status1);
		// Cleared so the second run counts only its own ERROR broadcasts.
		broadcasts.clear();
		Audioplayer_1607125412_bc0c7a7454_PlaylistManager.setCurrentPlaylist(playlist());
		// A new file name, because busy.json is already a pipe and mkfifo would fail on it.
		cancelRunningLoadAndQueuedExpand(Audioplayer_1607125412_bc0c7a7454_PlaylistManager.createLoadIntent(app, "busy2.json"),
				intent2("EXPAND", null), intent2("CANCEL", null),
				() -> Audioplayer_1607125412_bc0c7a7454_PlaylistManager.getStatus(app));
	}

	@Test
	public void secondManagerLoadsExpandsAndSaves() {
		Audioplayer_1607125412_bc0c7a7454_PlaylistManager.setCurrentPlaylist(playlist());
		// The second manager goes through save, load, expand, save and load in turn; the broadcast
		// order below records each step.
		run(intent2("SAVE", "two.json"));
		Audioplayer_1607125412_bc0c7a7454_PlaylistManager.setCurrentPlaylist(null);
		run(Audioplayer_1607125412_bc0c7a7454_PlaylistManager.createLoadIntent(app, "two.json"));
		assertEquals(PlaylistStatus.FRESH, Audioplayer_1607125412_bc0c7a7454_PlaylistManager.getStatus(app));
		// Expands the one-track playlist just loaded, without saving, so the status stops at
		// EXPANDED.
		run(withArrays(intent2("EXPAND", null)));
		assertEquals(PlaylistStatus.EXPANDED, Audioplayer_1607125412_bc0c7a7454_PlaylistManager.getStatus(app));
		assertAlbumTracks(AudioService.playlist);
		run(intent2("SAVE", "two.json"));
		assertEquals(PlaylistStatus.SAVED, Audioplayer_1607125412_bc0c7a7454_PlaylistManager.getStatus(app));
		Audioplayer_1607125412_bc0c7a7454_PlaylistManager.setCurrentPlaylist(null);

		run(Audioplayer_1607125412_bc0c7a7454_PlaylistManager.createLoadIntent(app, "two.json"));
		List<String> actions = new ArrayList<>();
		for (Intent broadcast : broadcasts) {
			// Stripping PREFIX2 leaves "broadcast." and the name for comparison.
			actions.add(broadcast.getAction().substring(PREFIX2.length()));
		}
		assertEquals(asList("broadcast.PLAYLIST_SAVED", "broadcast.PLAYLIST_LOADED", "broadcast.PLAYLIST_EXPANDED",
				"broadcast.PLAYLIST_SAVED", "broadcast.PLAYLIST_LOADED"), actions);
		Playlist loaded = Audioplayer_1607125412_bc0c7a7454_PlaylistManager.getCurrentPlaylist();
		// id, description and author outlive expansion, the second save and the reload.
		assertEquals(asList("album", "The album", "MC"), asList(loaded.id, loaded.description, loaded.author));
		assertAlbumTracks(loaded);
	}
}
