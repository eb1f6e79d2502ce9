/*
 * Fills the player's track fields from the AudioItem alone and leaves album, artist, year and
 * comment empty. It then refreshes the controls and swaps dialog 3 for dialog 2.
 */
package com.altero.mcbruninhofullsongalbum;

/**
 * Shows the item's own title and description with no looked-up info.
 */
final class ShowTrackInfoRunnable implements Runnable {

	final Audioplayer_1607125412_bc0c7a7454 player;
	final AudioItem audioItem;

	ShowTrackInfoRunnable(Audioplayer_1607125412_bc0c7a7454 player, AudioItem audioItem) {
		this.player = player;
		this.audioItem = audioItem;
	}

	@Override
	public final void run() {
		player.removeDialog(3);
		player.resetTrackInfo();
		// These fields are set after resetTrackInfo and before applyTrackInfo is called.
		player.trackTitle = audioItem.title;
		player.trackAlbum = "";
		player.trackArtist = "";
		player.trackYear = "";
		player.trackComment = "";
		player.trackDescription = audioItem.description;
		player.applyTrackInfo();
		player.trackInfoAvailable = true;
		player.refreshControls();
		player.showDialog(2);
	}
}
