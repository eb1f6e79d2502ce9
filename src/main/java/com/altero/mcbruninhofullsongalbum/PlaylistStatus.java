/*
 * Loading, expanding and saving each have a running value and outcome values, alongside UNKNOWN.
 */
package com.altero.mcbruninhofullsongalbum;

/**
 * Outcome of a playlist manager's job, kept in shared preferences by its name.
 */
public enum PlaylistStatus {
	UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
	EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
	SAVING, SAVED, ERROR_SAVING
}
