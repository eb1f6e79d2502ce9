/*
 * Both methods read the context's current configuration and display metrics, so their results
 * follow rotation.
 */
package com.altero.mcbruninhofullsongalbum;

import android.content.Context;
import android.content.res.Configuration;
import android.util.DisplayMetrics;

/**
 * Screen facts for ColumnGridLayoutManager.
 */
final class ScreenUtils {

	private ScreenUtils() {
	}

	/**
	 * Adaptive columns apply in landscape.
	 */
	static boolean useAdaptiveColumns(Context context) {
		return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
	}

	/**
	 * The screen's width in portrait: the shorter side of the display.
	 */
	static int getScreenWidth(Context context) {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		// Taking the smaller side gives the same answer either way: 1920x1080 in landscape and
		// 1080x1920 in portrait both give 1080.
		return Math.min(metrics.widthPixels, metrics.heightPixels);
	}
}
