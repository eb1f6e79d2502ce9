/*
 * Runs the app's launch path in one JUnit method. ServiceHost is reset and AudioCacheService is
 * registered for binding. The launcher activity named in the manifest is then built and brought
 * up, and the services' queued work runs before the screen is read. The decor view's visible texts
 * go to standard output and its drawing goes to a PNG.
 */
package com.altero.mcbruninhofullsongalbum;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The app's start, with Robolectric as its host (not a test: run it with
 * mvn test -Dtest=AppStart). Launches the manifest's launcher activity, runs the services that
 * the app starts or binds, prints the texts on the screen and saves the window as
 * target/app-start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
	@Test
	public void start() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// Reset first so nothing left from an earlier run in the same JVM carries over.
		// AudioCacheService is registered before the launch, when the activity may bind to it.
		ServiceHost.reset();
		ServiceHost.bindable(AudioCacheService.class);
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		@SuppressWarnings("unchecked")
		Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
		// setup() takes the activity through create, start, resume and becoming visible, so the
		// decor view is laid out before its size is read.
		Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
		// Runs the work the services queued during launch, so the saved screen shows the state
		// after it.
		ServiceHost.runAll();

		View root = activity.getWindow().getDecorView();
		printTexts(root);
		// Sized from the laid-out decor view; a width or height of zero would make createBitmap
		// throw.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream("target/app-start.png")) {
			// PNG is lossless, so the quality argument has no effect.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Saved target/app-start.png");
	}

	/**
	 * Depth-first walk in layout order. Only TextViews that are shown are printed, including
	 * subclasses such as buttons.
	 */
	private static void printTexts(View view) {
		if (view instanceof TextView && view.isShown()) {
			System.out.println(((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				printTexts(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
