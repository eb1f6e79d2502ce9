/*
 * Immutable value handed to TrackInfoListener; the three strings are set once in the constructor.
 */
package com.altero.mcbruninhofullsongalbum;

/**
 * Album, artist and year looked up from a track's file.
 */
final class TrackInfo {
	final String album;
	final String artist;
	final String year;

	TrackInfo(String album, String artist, String year) {
		this.album = album;
		this.artist = artist;
		this.year = year;
	}
}
