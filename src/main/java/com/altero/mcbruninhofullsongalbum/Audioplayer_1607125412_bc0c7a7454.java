/*
 * Drives the single player screen. onCreate registers for playlist broadcasts, starts the playlist
 * load and binds AudioCacheService. playlistReceiver either fills the grid or, when nothing was
 * saved, starts an expand of the album arrays whose EXPANDED broadcast fills it later. Tapping a
 * cell selects a track, takes its source from the cache once bound, and hands it to
 * PlayableAudioLoader. onAudioLoaded and onAudioFailed check the result against selectedItem, so
 * only the latest selection plays, while track info is read from the cached file on a plain thread
 * and shown through dialogs 3 and 2.
 */
package com.altero.mcbruninhofullsongalbum;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.util.Collections;
import java.util.List;

/**
 * The app's launcher activity: asks the playlist manager for the album's playlist, shows its tracks
 * in a grid, plays the selected track, shows its info and queues its download with the cache.
 */
@SuppressWarnings("deprecation")
public class Audioplayer_1607125412_bc0c7a7454 extends Activity implements View.OnClickListener {

	/**
	 * Private file names passed to the playlist manager and the cache service. A later run must
	 * use the same names to find what an earlier run saved.
	 */
	static final String PLAYLIST_FILE_NAME = "album_playlist";
	static final String CACHE_FILE_NAME = "album_audio_cache";

	/**
	 * Package-private fields: resetTrackInfo clears the track fields, applyTrackInfo composes them
	 * into trackInfoText, and refreshControls shows audioStatusMessage.
	 */
	String audioStatusMessage = "";
	String trackTitle = "";
	String trackAlbum = "";
	String trackArtist = "";
	String trackYear = "";
	String trackComment = "";
	String trackDescription = "";
	boolean trackInfoAvailable;

	private String trackInfoText = "";
	private AudioItem selectedItem;
	private PlayableAudio playableAudio;
	private PlayableAudioLoader audioLoader;
	/**
	 * Null until the binding connects and again after a disconnect, so every use checks it first.
	 */
	private AudioCacheService audioCacheService;
	/**
	 * Empty until the first playlist broadcast, so the grid starts with no cells.
	 */
	private List<AudioItem> tracks = Collections.emptyList();

	private TextView statusText;
	private Button playPauseButton;
	private Button trackInfoButton;
	private Button downloadButton;

	/**
	 * An anonymous ViewHolder subclass is needed because RecyclerView.ViewHolder is abstract.
	 */
	private final RecyclerView.Adapter<RecyclerView.ViewHolder> trackAdapter = new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			return new RecyclerView.ViewHolder(LayoutInflater.from(parent.getContext())
					.inflate(R.layout.track_cell, parent, false)) {
			};
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
			// The cast needs the cell's root view to be a TextView. Each bind sets a new listener
			// that captures the item at this position.
			final AudioItem item = tracks.get(position);
			((TextView) holder.itemView).setText(item.title);
			holder.itemView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					selectTrack(item);
				}
			});
		}

		@Override
		public int getItemCount() {
			return tracks.size();
		}
	};

	private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String prefix = Audioplayer_1607125412_bc0c7a7454_PlaylistManager.getActionPrefix();
			final String action = intent.getAction();
			if ((prefix + "broadcast.PLAYLIST_NOT_LOADED").equals(action)) {
				// No saved playlist: expand the album's base playlist from its arrays and save it,
				// so the next start loads the file.
				Audioplayer_1607125412_bc0c7a7454_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistBuilder(
						getString(R.string.playlist_id), getString(R.string.playlist_title)).build());
				Intent expandIntent = new Intent(prefix + "action.EXPAND", null, context,
						Audioplayer_1607125412_bc0c7a7454_PlaylistManager.class);
				expandIntent.putExtra("com.altero.mcbruninhofullsongalbum.PlaylistManager.extra.FILES_RES_ID", R.array.album_files);
				expandIntent.putExtra("com.altero.mcbruninhofullsongalbum.PlaylistManager.extra.TITLES_RES_ID", R.array.album_titles);
				expandIntent.putExtra("com.altero.mcbruninhofullsongalbum.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.album_descriptions);
				expandIntent.putExtra("com.altero.mcbruninhofullsongalbum.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.album_track_types);
				expandIntent.putExtra("com.altero.mcbruninhofullsongalbum.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME);
				expandIntent.putExtra("com.altero.mcbruninhofullsongalbum.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
				startService(expandIntent);
			} else {
				// Both PLAYLIST_LOADED and PLAYLIST_EXPANDED land here; the tracks come from the
				// manager's current playlist, not from the intent.
				tracks = Audioplayer_1607125412_bc0c7a7454_PlaylistManager.getCurrentPlaylist().tracks;
				trackAdapter.notifyDataSetChanged();
			}
		}
	};

	private final ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		@SuppressWarnings("unchecked")
		public void onServiceConnected(ComponentName name, IBinder binder) {
			audioCacheService = ((LocalBinder<AudioCacheService>) binder).getService();
			// Asks for CACHE_FILE_NAME on every connection, reconnections included.
			audioCacheService.switchToCache(CACHE_FILE_NAME);
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Until the next connection, selections play the track's own file and download taps
			// are ignored.
			audioCacheService = null;
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.player);
		statusText = (TextView) findViewById(R.id.status_text);
		playPauseButton = (Button) findViewById(R.id.play_pause);
		trackInfoButton = (Button) findViewById(R.id.track_info);
		downloadButton = (Button) findViewById(R.id.download);
		playPauseButton.setOnClickListener(this);
		trackInfoButton.setOnClickListener(this);
		downloadButton.setOnClickListener(this);
		RecyclerView trackGrid = (RecyclerView) findViewById(R.id.track_grid);
		trackGrid.setLayoutManager(new ColumnGridLayoutManager(this, 2));
		trackGrid.setAdapter(trackAdapter);
		audioLoader = new PlayableAudioLoader(this);

		// The receiver is registered before the load starts, so the result broadcast has a
		// receiver when it is sent.
		final String prefix = Audioplayer_1607125412_bc0c7a7454_PlaylistManager.getActionPrefix();
		IntentFilter filter = new IntentFilter(prefix + "broadcast.PLAYLIST_LOADED");
		filter.addAction(prefix + "broadcast.PLAYLIST_EXPANDED");
		filter.addAction(prefix + "broadcast.PLAYLIST_NOT_LOADED");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
		startService(Audioplayer_1607125412_bc0c7a7454_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE_NAME));
		// BIND_AUTO_CREATE creates AudioCacheService if needed; onServiceConnected is called
		// later, on the main thread.
		bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		// Runs after the views are found, since it uses them; with no audio yet, it shows Play and
		// an empty status.
		refreshControls();
	}

	@Override
	protected void onDestroy() {
		// Undoes the registration and the binding made in onCreate.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
		unbindService(cacheConnection);
		if (playableAudio != null) {
			playableAudio.release();
			playableAudio = null;
		}
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		if (v == playPauseButton) {
			// Play/pause does nothing until some audio has loaded.
			if (playableAudio != null) {
				if (playableAudio.isPlaying()) {
					playableAudio.pause();
				} else {
					playableAudio.start();
				}
				refreshControls();
			}
		} else if (v == trackInfoButton) {
			if (selectedItem != null) {
				lookUpTrackInfo(selectedItem);
			}
		} else if (v == downloadButton) {
			// A download needs both a selection and a bound cache service; the track's file URL is
			// the cache key.
			if (selectedItem != null && audioCacheService != null) {
				audioCacheService.queueDownload(selectedItem.file);
			}
		}
	}

	private void selectTrack(AudioItem item) {
		selectedItem = item;
		// The old status and track info are cleared at once, so they never show against the new
		// selection.
		audioStatusMessage = "";
		resetTrackInfo();
		String source = item.file;
		if (audioCacheService != null) {
			// Once bound, the cache chooses the source, which may be a local copy; before that,
			// the track's own file is used.
			source = audioCacheService.getItemSourcePath(item.file);
		}
		// The item goes into the callback so its result can later be matched against selectedItem.
		audioLoader.load(item, source, new AudioItemCallback(this, item));
		refreshControls();
	}

	/**
	 * Keeps and starts the audio if it is still for the selected item, else releases it.
	 */
	void onAudioLoaded(AudioItem item, PlayableAudio audio) {
		// This is an identity check: after tapping A then B, a late result for A is released in
		// the else branch and only B plays.
		if (item == selectedItem) {
			if (playableAudio != null) {
				// The previous audio is released before the new one replaces it, so two never play
				// together.
				playableAudio.release();
			}
			playableAudio = audio;
			playableAudio.start();
		} else {
			audio.release();
		}
		refreshControls();
	}

	/**
	 * Stops what plays when the selected item fails, so nothing plays under its error message.
	 */
	void onAudioFailed(AudioItem item) {
		if (item == selectedItem && playableAudio != null) {
			playableAudio.release();
			playableAudio = null;
		}
		refreshControls();
	}

	/**
	 * Reads album, artist and year from the downloaded file off the main thread; a track that is
	 * not downloaded shows its own title and description.
	 */
	private void lookUpTrackInfo(final AudioItem item) {
		// The progress dialog is shown first in both branches.
		showDialog(3);
		if (audioCacheService == null || !audioCacheService.isCached(item.file)) {
			// An item that is not cached is handled at once on the main thread, without a worker
			// thread.
			new ShowTrackInfoRunnable(this, item).run();
			return;
		}
		// The path is read on the main thread before the thread starts, so the worker never calls
		// the service.
		final String path = audioCacheService.getCachedFilePath(item.file);
		new Thread(new Runnable() {
			@Override
			public void run() {
				MediaMetadataRetriever retriever = new MediaMetadataRetriever();
				try {
					String album;
					String artist;
					String year;
					try {
						retriever.setDataSource(path);
						album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
						artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
						year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
					} finally {
						// The retriever is released even when setDataSource or extractMetadata
						// throws.
						retriever.release();
					}
					// A null trackInfo means none of album, artist or year was found; otherwise
					// each missing one becomes an empty string. For example, an album with no
					// artist and no year gives (album, "", "").
					final TrackInfo trackInfo = (album == null && artist == null && year == null) ? null
							: new TrackInfo(album != null ? album : "", artist != null ? artist : "",
									year != null ? year : "");
					// The callback is posted back to the UI thread.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							new TrackInfoLoadCallback(Audioplayer_1607125412_bc0c7a7454.this, item)
									.onTrackInfoLoaded(trackInfo);
						}
					});
				} catch (Exception e) {
					// Any failure, such as a file setDataSource cannot read, is reported on the UI
					// thread.
					runOnUiThread(new TrackInfoErrorRunnable(Audioplayer_1607125412_bc0c7a7454.this));
				}
			}
		}).start();
	}

	void resetTrackInfo() {
		trackTitle = "";
		trackAlbum = "";
		trackArtist = "";
		trackYear = "";
		trackComment = "";
		trackDescription = "";
		// With trackInfoAvailable false, refreshControls deselects the info button.
		trackInfoAvailable = false;
	}

	/**
	 * Composes the text dialog 2 shows from the track fields; dialog 2 is removed so that its next
	 * show builds it with this text.
	 */
	void applyTrackInfo() {
		removeDialog(2);
		trackInfoText = getString(R.string.track_info_text, trackTitle, trackAlbum, trackArtist,
				trackYear, trackComment, trackDescription);
	}

	void refreshControls() {
		// The label follows the actual playback state, so this must be called after every start,
		// pause or release.
		playPauseButton.setText(playableAudio != null && playableAudio.isPlaying() ? R.string.pause : R.string.play);
		trackInfoButton.setSelected(trackInfoAvailable);
		statusText.setText(audioStatusMessage);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Id 3 is the lookup progress dialog. Id 2 is the info alert, built from trackInfoText
		// when created and kept by the activity until removeDialog.
		if (id == 3) {
			ProgressDialog dialog = new ProgressDialog(this);
			dialog.setMessage(getString(R.string.looking_up_track_info));
			dialog.setIndeterminate(true);
			return dialog;
		}
		if (id == 2) {
			return new AlertDialog.Builder(this).setTitle(R.string.track_info)
					.setMessage(trackInfoText).setPositiveButton(android.R.string.ok, null).create();
		}
		return super.onCreateDialog(id);
	}
}
