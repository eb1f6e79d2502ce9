/*
 * Makes a new MediaPlayer for each load, sets the source and prepares it without blocking the
 * calling thread. The result comes back through the Listener. onLoaded gets the prepared player
 * wrapped as PlayableAudio. onStatus gets a message and a negative code when loading cannot start
 * or fails.
 */
package com.altero.mcbruninhofullsongalbum;

import android.content.Context;
import android.media.MediaPlayer;

import java.io.IOException;

/**
 * Prepares a MediaPlayer on an item's source asynchronously and reports to a Listener.
 */
final class PlayableAudioLoader {

	interface Listener {
		void onLoaded(PlayableAudio playableAudio);

		void onStatus(String message, int code);
	}

	private final Context context;

	PlayableAudioLoader(Context context) {
		this.context = context;
	}

	/**
	 * source is the item's downloaded file, or its own file or URL when it is not downloaded.
	 */
	void load(AudioItem item, String source, final Listener listener) {
		// A source equal to item.file means the track is not downloaded, so with no connection
		// this fails at once with code -3 and no player is made.
		if (source.equals(item.file) && !ConnectivityChecker.isConnected()) {
			listener.onStatus(context.getString(R.string.no_connection), -3);
			return;
		}
		MediaPlayer mediaPlayer = new MediaPlayer();
		mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				listener.onLoaded(new PlayableAudio(mp));
			}
		});
		mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				listener.onStatus(context.getString(R.string.unable_to_play_track), -1);
				// Returning true marks the error as handled, so MediaPlayer does not go on to call
				// a completion listener.
				return true;
			}
		});
		try {
			mediaPlayer.setDataSource(source);
		} catch (IOException e) {
			// The player never reached prepare, so it is released here, and the listener gets the
			// same -1 that a playback error gives.
			mediaPlayer.release();
			listener.onStatus(context.getString(R.string.unable_to_play_track), -1);
			return;
		}
		mediaPlayer.prepareAsync();
	}
}
