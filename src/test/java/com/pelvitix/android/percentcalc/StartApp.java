/*
 * Renders the running activity's whole window into a bitmap with Robolectric's native graphics and
 * writes it to target/screen.png, overwriting any earlier file; the test asserts nothing.
 */
package com.pelvitix.android.percentcalc;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app in its host as a device would (the launcher activity from the manifest) and
 * saves its window to target/screen.png. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		PercentCalculator activity = Robolectric.buildActivity(PercentCalculator.class).setup().get();
		View window = activity.getWindow().getDecorView();
		// Clearing the decor view's animation keeps an animation from affecting the drawn frame.
		window.clearAnimation();
		Bitmap screen = Bitmap.createBitmap(window.getWidth(), window.getHeight(),
				Bitmap.Config.ARGB_8888);
		window.draw(new Canvas(screen));
		// The target folder must already exist, since FileOutputStream creates no directories; the
		// quality of 100 is ignored for lossless PNG.
		try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
			screen.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
