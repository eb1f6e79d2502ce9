/*
 * Fills the player's track fields when a track-info lookup finishes. The title and description
 * come from the AudioItem, and the album, artist and year come from the TrackInfo; then the
 * controls refresh and dialog 3 gives way to dialog 2.
 */
package com.altero.mcbruninhofullsongalbum;

final class TrackInfoLoadCallback implements TrackInfoListener {

	final Audioplayer_1607125412_bc0c7a7454 player;
	final AudioItem audioItem;

	TrackInfoLoadCallback(Audioplayer_1607125412_bc0c7a7454 player, AudioItem audioItem) {
		this.player = player;
		this.audioItem = audioItem;
	}

	@Override
	public final void onTrackInfoLoaded(TrackInfo trackInfo) {
		player.removeDialog(3);
		player.resetTrackInfo();
		player.trackTitle = audioItem.title;
		if (trackInfo != null) {
			player.trackAlbum = trackInfo.album;
			player.trackArtist = trackInfo.artist;
			player.trackYear = trackInfo.year;
		} else {
			// A null TrackInfo leaves album, artist and year empty, as ShowTrackInfoRunnable does.
			player.trackAlbum = "";
			player.trackArtist = "";
			player.trackYear = "";
		}
		player.trackComment = "";
		player.trackDescription = audioItem.description;
		player.applyTrackInfo();
		player.trackInfoAvailable = true;
		player.refreshControls();
		player.showDialog(2);
	}
}
