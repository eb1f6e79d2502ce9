/*
 * An immutable record of one playlist track: the audio's file or URL, its title, description and
 * track type.
 */
package com.altero.mcbruninhofullsongalbum;

/**
 * One track of a playlist: the audio's file or URL, its title, description and track type.
 */
public class AudioItem {
	public final String file;
	public final String title;
	public final String description;
	public final String trackType;

	public AudioItem(String file, String title, String description, String trackType) {
		this.file = file;
		this.title = title;
		this.description = description;
		this.trackType = trackType;
	}
}
