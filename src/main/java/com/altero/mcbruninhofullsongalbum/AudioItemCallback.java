/*
 * Hands the outcome of loading one AudioItem to the player: a loaded PlayableAudio goes to
 * onAudioLoaded, while codes -3 and -1 save the message and report failure.
 */
package com.altero.mcbruninhofullsongalbum;

final class AudioItemCallback implements PlayableAudioLoader.Listener {

	final Audioplayer_1607125412_bc0c7a7454 player;
	final AudioItem audioItem;

	AudioItemCallback(Audioplayer_1607125412_bc0c7a7454 player, AudioItem audioItem) {
		this.player = player;
		this.audioItem = audioItem;
	}

	@Override
	public final void onLoaded(PlayableAudio playableAudio) {
		player.onAudioLoaded(audioItem, playableAudio);
	}

	@Override
	public final void onStatus(String message, int code) {
		// Any other code is ignored.
		if (code == -3 || code == -1) {
			player.audioStatusMessage = message;
			player.onAudioFailed(audioItem);
		}
	}
}
