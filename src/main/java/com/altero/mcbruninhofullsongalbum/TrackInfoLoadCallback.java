package com.altero.mcbruninhofullsongalbum;

/**
 * Fills the player's track fields for one AudioItem, then swaps dialog 3 for dialog 2.
 */
final class TrackInfoLoadCallback implements TrackInfoListener {

	final Audioplayer_1607125412_bc0c7a7454 player;
	final AudioItem audioItem;

	TrackInfoLoadCallback(Audioplayer_1607125412_bc0c7a7454 player, AudioItem audioitem) {
		this.player = player;
		audioItem = audioitem;
	}

	@Override
	public final void onTrackInfoLoaded(TrackInfo trackinfo) {
		player.removeDialog(3);
		player.resetTrackInfo();
		player.trackTitle = audioItem.title;
		if (trackinfo != null) {
			player.trackAlbum = trackinfo.album;
			player.trackArtist = trackinfo.artist;
			player.trackYear = trackinfo.year;
		} else {
			// A null result blanks album, artist and year so values from the previous track are
			// not shown.
			player.trackAlbum = "";
			player.trackArtist = "";
			player.trackYear = "";
		}
		player.trackComment = "";
		player.trackDescription = audioItem.description;
		player.applyTrackInfo();
		// Set before refreshControls so the controls see the new info.
		player.trackInfoAvailable = true;
		player.refreshControls();
		player.showDialog(2);
	}
}
