/*
 * Thin wrapper that exposes only starting, pausing, checking and releasing a MediaPlayer, and once
 * released the player must not be used again.
 */
package com.altero.mcbruninhofullsongalbum;

import android.media.MediaPlayer;

/**
 * A prepared MediaPlayer with the calls the player makes on it.
 */
final class PlayableAudio {

	private final MediaPlayer mediaPlayer;

	PlayableAudio(MediaPlayer mediaPlayer) {
		this.mediaPlayer = mediaPlayer;
	}

	void start() {
		mediaPlayer.start();
	}

	void pause() {
		mediaPlayer.pause();
	}

	boolean isPlaying() {
		return mediaPlayer.isPlaying();
	}

	void release() {
		mediaPlayer.release();
	}
}
