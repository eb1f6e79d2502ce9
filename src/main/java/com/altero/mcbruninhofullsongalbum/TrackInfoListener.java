/*
 * One-method callback, and implementations must accept a null argument.
 */
package com.altero.mcbruninhofullsongalbum;

/**
 * Hears the result of a track info lookup, on the main thread; null when nothing was found.
 */
interface TrackInfoListener {
	void onTrackInfoLoaded(TrackInfo trackInfo);
}
