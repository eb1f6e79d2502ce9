package com.altero.mcbruninhofullsongalbum;

/**
 * Told by the playlist managers of each playlist they load or expand, and keeps the last one.
 */
public class AudioService {
	/**
	 * The most recently loaded or expanded playlist; it stays null until the first call.
	 */
	static Playlist playlist;

	static void onPlaylistLoaded(Playlist playlist) {
		AudioService.playlist = playlist;
	}

	static void onPlaylistExpanded(Playlist playlist) {
		AudioService.playlist = playlist;
	}
}
