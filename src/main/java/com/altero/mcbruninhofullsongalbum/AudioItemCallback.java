package com.altero.mcbruninhofullsongalbum;

/**
 * Binds a load request to its AudioItem so the player knows which item the loaded audio belongs
 * to.
 */
final class AudioItemCallback implements PlayableAudioLoader.Listener {

	final Audioplayer_1607125412_bc0c7a7454 player;
	final AudioItem audioItem;

	AudioItemCallback(Audioplayer_1607125412_bc0c7a7454 player, AudioItem audioitem) {
		this.player = player;
		audioItem = audioitem;
	}

	@Override
	public final void onLoaded(PlayableAudio playableaudio) {
		player.onAudioLoaded(audioItem, playableaudio);
	}

	@Override
	public final void onStatus(String str, int i) {
		// Only status codes -3 and -1 update the player's message; others are dropped.
		if (i == -3 || i == -1) {
			player.audioStatusMessage = str;
			player.onAudioFailed(audioItem);
		}
	}
}
