/*
 * Drives the player activity under Robolectric. Each test builds it with start(), which also lets
 * ServiceHost run the services and AsyncTasks the activity launches. The test then taps grid items
 * and controls and checks views, dialogs, toasts, shadow media players and the cache service.
 * setUp first clears the static state that outlives a test: ServiceHost, the current playlist and
 * the cache map under CACHE. This way every test begins as a first launch. The album's file, title
 * and description arrays come from resources, so the assertions follow whatever the album holds.
 */
package com.altero.mcbruninhofullsongalbum;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
	/**
	 * The cache map key the player uses; setUp clears the map stored under it, and the info test
	 * stores its own map there before the player starts.
	 */
	private static final String CACHE = Audioplayer_1607125412_bc0c7a7454.CACHE_FILE_NAME;
	/**
	 * Bound through ServiceHost before any player exists, so a bind from the player is answered
	 * with this instance's binder and the download test can read its cache items.
	 */
	private AudioCacheService cacheService;
	private String[] files;
	private String[] titles;
	private String[] descriptions;

	@Before
	public void setUp() {
		// Must run first, because bindable below adds to the live service map that reset clears.
		ServiceHost.reset();
		// With no playlist held in memory, the first start has to find or build one, which the
		// first test checks.
		Audioplayer_1607125412_bc0c7a7454_PlaylistManager.setCurrentPlaylist(null);
		AudioCacheService.putCacheMap(CACHE, null);
		cacheService = ServiceHost.bindable(AudioCacheService.class);
		// Fallback for any source without its own entry: 60000 ms long and ready with no
		// preparation delay.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		files = RuntimeEnvironment.getApplication().getResources().getStringArray(R.array.album_files);
		titles = RuntimeEnvironment.getApplication().getResources().getStringArray(R.array.album_titles);
		descriptions = RuntimeEnvironment.getApplication().getResources().getStringArray(R.array.album_descriptions);
	}

	/**
	 * setup() takes the activity through create, start and resume; runAll then finishes the
	 * services and AsyncTasks it launched before any view is read.
	 */
	private static Audioplayer_1607125412_bc0c7a7454 start() {
		Audioplayer_1607125412_bc0c7a7454 player = Robolectric.buildActivity(Audioplayer_1607125412_bc0c7a7454.class).setup().get();
		ServiceHost.runAll();
		return player;
	}

	private static RecyclerView grid(Audioplayer_1607125412_bc0c7a7454 player) {
		return (RecyclerView) player.findViewById(R.id.track_grid);
	}

	private static String text(Audioplayer_1607125412_bc0c7a7454 player, int id) {
		return ((TextView) player.findViewById(id)).getText().toString();
	}

	/**
	 * The item must already be laid out, since findViewHolderForAdapterPosition returns null for
	 * an unbound position and this line would then throw.
	 */
	private static void tap(Audioplayer_1607125412_bc0c7a7454 player, int position) {
		grid(player).findViewHolderForAdapterPosition(position).itemView.performClick();
	}

	/**
	 * Polls up to 500 times, 10 ms apart (about five seconds), idling the main looper each time so
	 * results posted from background work get delivered; on timeout it returns quietly and leaves
	 * the failure to the caller's assertion.
	 */
	private static void awaitMain(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			Thread.sleep(10);
			shadowOf(getMainLooper()).idle();
		}
	}

	/** Taps the track, then the info control; returns dialog 2's text once the lookup is over. */
	private static String trackInfo(Audioplayer_1607125412_bc0c7a7454 player, int position) throws InterruptedException {
		tap(player, position);
		player.findViewById(R.id.track_info).performClick();
		// The progress dialog shown during the lookup stays the latest dialog until the info
		// dialog opens, which ends the wait.
		awaitMain(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
	}

	@Test
	public void firstStartExpandsAndSavesThePlaylistAndTheNextStartLoadsIt() {
		Audioplayer_1607125412_bc0c7a7454 player = start();
		// On first start no saved playlist exists, so one is built from the album arrays and
		// saved.
		assertEquals(PlaylistStatus.SAVED, Audioplayer_1607125412_bc0c7a7454_PlaylistManager.getStatus(player));
		// One grid item per track; this album has three.
		assertEquals(3, grid(player).getAdapter().getItemCount());
		assertEquals(titles[0], ((TextView) grid(player).findViewHolderForAdapterPosition(0).itemView).getText());

		// Dropping the in-memory playlist makes the second activity read the file the first one
		// saved, so its status is FRESH.
		Audioplayer_1607125412_bc0c7a7454_PlaylistManager.setCurrentPlaylist(null);
		Audioplayer_1607125412_bc0c7a7454 second = start();
		assertEquals(PlaylistStatus.FRESH, Audioplayer_1607125412_bc0c7a7454_PlaylistManager.getStatus(second));
		assertEquals(3, grid(second).getAdapter().getItemCount());
		assertEquals(titles[2], ((TextView) grid(second).findViewHolderForAdapterPosition(2).itemView).getText());
	}

	@Test
	public void tapPlaysTheTrackAndPlayPausePausesIt() {
		// Records every MediaPlayer in creation order: index 0 for track 0, 1 for track 1, 2 for
		// the second tap on track 0.
		List<MediaPlayer> created = new ArrayList<>();
		ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> created.add(mediaPlayer));
		// Track 0 needs 500 ms to prepare, so the tap on track 1 lands while it is still
		// preparing.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(files[0]), new ShadowMediaPlayer.MediaInfo(60000, 500));
		// Setting track 2 as a data source throws, so its player never opens.
		ShadowMediaPlayer.addException(DataSource.toDataSource(files[2]), new IOException("unsupported"));
		Audioplayer_1607125412_bc0c7a7454 player = start();

		// Track 1 is selected while track 0 is prepared: track 0's audio, ready last, is released.
		tap(player, 0);
		tap(player, 1);
		// One second covers the 500 ms preparation, so track 0's late ready callback has already
		// run.
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(created.get(0)).getState());
		assertTrue(created.get(1).isPlaying());
		assertEquals("Pause", text(player, R.id.play_pause));
		player.findViewById(R.id.play_pause).performClick();
		assertFalse(created.get(1).isPlaying());
		assertEquals("Play", text(player, R.id.play_pause));

		// Track 0's media fails later, while track 1 plays: nothing plays under the message.
		player.findViewById(R.id.play_pause).performClick();
		tap(player, 0);
		// created.get(2) is track 0's new player; its error listener is fired by hand.
		shadowOf(created.get(2)).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
		assertEquals("Unable to play track", text(player, R.id.status_text));
		assertEquals("Play", text(player, R.id.play_pause));
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(created.get(1)).getState());

		// The media player cannot open track 2: -1 with its message on the status line.
		tap(player, 1);
		tap(player, 2);
		assertEquals("Unable to play track", text(player, R.id.status_text));
	}

	@Test
	public void trackInfoOfDownloadedUndownloadedAndUnreadableTracks() throws InterruptedException {
		// A cache map of default size in which the first two files get local paths and
		// setFlag(true); track 2 gets neither.
		AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
		for (int i = 0; i < 2; i++) {
			map.setPath(files[i], "/sdcard/track" + i + ".mp3");
			map.setFlag(files[i], true);
		}
		// Stored before start() so the player finds this map under CACHE.
		AudioCacheService.putCacheMap(CACHE, map);
		// Only track0.mp3 gets metadata, so track 1's lookup succeeds with nothing to show.
		ShadowMediaMetadataRetriever.addMetadata("/sdcard/track0.mp3", MediaMetadataRetriever.METADATA_KEY_ALBUM, "The Album");
		ShadowMediaMetadataRetriever.addMetadata("/sdcard/track0.mp3", MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Artist");
		ShadowMediaMetadataRetriever.addMetadata("/sdcard/track0.mp3", MediaMetadataRetriever.METADATA_KEY_YEAR, "2019");
		Audioplayer_1607125412_bc0c7a7454 player = start();

		assertEquals("Title: " + titles[0] + "\nAlbum: The Album\nArtist: The Artist\nYear: 2019\nComment: \nDescription: "
				+ descriptions[0], trackInfo(player, 0));
		// The file names none of them: null info blanks what the previous track showed.
		assertEquals("Title: " + titles[1] + "\nAlbum: \nArtist: \nYear: \nComment: \nDescription: " + descriptions[1],
				trackInfo(player, 1));
		// Not downloaded: the track's own title and description.
		assertEquals("Title: " + titles[2] + "\nAlbum: \nArtist: \nYear: \nComment: \nDescription: " + descriptions[2],
				trackInfo(player, 2));

		// A failing lookup: a toast instead of dialog 2.
		map.setPath(files[2], "/sdcard/broken.mp3");
		// The same map object stored under CACHE is changed after the player has started, and the
		// test relies on the player seeing the change.
		map.setFlag(files[2], true);
		// Reading metadata from this path throws, which makes the lookup fail.
		ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("/sdcard/broken.mp3"), new IllegalArgumentException());
		tap(player, 2);
		player.findViewById(R.id.track_info).performClick();
		// Waits for the toast, because no info dialog replaces the progress dialog here.
		awaitMain(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
		// The progress dialog is still the latest dialog shown.
		assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
	}

	@Test
	public void downloadControlQueuesTheSelectedTrack() {
		Audioplayer_1607125412_bc0c7a7454 player = start();
		tap(player, 1);
		// The control acts on the track selected by the tap above.
		player.findViewById(R.id.download).performClick();
		assertEquals(CacheItem.CacheStatus.QUEUED, cacheService.getCacheItem(files[1]).status);
		// start() already drained the starts recorded earlier, so the next one is the download
		// request.
		Intent download = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(FileDownloader.class.getName(), download.getComponent().getClassName());
		// The track's source travels to the downloader in this extra.
		assertEquals(files[1], download.getStringExtra("com.altero.mcbruninhofullsongalbum.extra.FROM_URI"));
	}

	@Test
	@Config(qualifiers = "w1080dp-h1600dp")
	public void gridSpanCountAdaptsInLandscape() {
		// In portrait at w1080dp-h1600dp the grid keeps the two columns it asks for.
		assertEquals(2, ((GridLayoutManager) grid(start()).getLayoutManager()).getSpanCount());
		// 1600 pixels wide, columns of about 1080 / 2: three columns.
		RuntimeEnvironment.setQualifiers("+land");
		RecyclerView grid = grid(start());
		assertEquals(1600, grid.getWidth());
		assertEquals(3, ((GridLayoutManager) grid.getLayoutManager()).getSpanCount());
		// Attached again, it still counts from the two columns asked for.
		ViewGroup parent = (ViewGroup) grid.getParent();
		// Removing and re-adding the grid takes it through detach and attach once more before the
		// count is checked again.
		parent.removeView(grid);
		parent.addView(grid);
		assertEquals(3, ((GridLayoutManager) grid.getLayoutManager()).getSpanCount());
	}
}
