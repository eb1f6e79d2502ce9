/*
 * Closes dialog 3 and shows a long toast with the unable_to_get_track_info string.
 */
package com.altero.mcbruninhofullsongalbum;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {

	final Audioplayer_1607125412_bc0c7a7454 player;

	TrackInfoErrorRunnable(Audioplayer_1607125412_bc0c7a7454 player) {
		this.player = player;
	}

	@Override
	public final void run() {
		player.removeDialog(3);
		Toast.makeText(player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
