/*
 * Runs the engine through the host's start-up callbacks, then advances the main looper in 25 ms
 * steps and redraws onto a private bitmap after each one. Every 40th step saves that bitmap as a
 * PNG. The numbered PNG files are the program's only output.
 */
package com.valroto.wallpaper.blowfish.free;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/**
 * The start of the program: Robolectric is the host, and this does the rest of the host's part. It starts the
 * wallpaper on a 480x800 surface, taps the fish after 1 s and writes what it draws each second to
 * target/frames/frame-N.png. Not a test: its name keeps it out of `mvn test`.
 */
@RunWith(RobolectricTestRunner.class)
public class WallpaperHost {

	@Test
	public void run() throws Exception {
		Wallpaper service = Robolectric.setupService(Wallpaper.class);
		Wallpaper.WallpaperEngine engine = (Wallpaper.WallpaperEngine) service.onCreateEngine();
		SurfaceHolder holder = engine.getSurfaceHolder();
		engine.onCreate(holder);
		engine.onSurfaceCreated(holder);
		engine.onSurfaceChanged(holder, PixelFormat.RGBX_8888, 480, 800);
		// Making the engine visible lets it post its own redraws, which each looper idle below
		// then runs.
		engine.onVisibilityChanged(true);

		// The engine's own surface hands out no canvas here, so each step is drawn on this one.
		Bitmap frame = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(frame);
		File dir = new File("target/frames");
		dir.mkdirs();
		// 241 passes: step 0 draws without advancing, then 240 steps of 25 ms cover 6 s. Frames 0
		// to 6 are written at steps 0, 40, 80 and so on.
		for (int step = 0; step <= 240; step++) {
			if (step > 0) {
				ShadowLooper.idleMainLooper(25, TimeUnit.MILLISECONDS);
			}
			engine.drawBackground(canvas);
			// The tap comes after step 40's draw, so frame-1 shows the fish just before it is
			// tapped.
			if (step == 40) {
				long now = SystemClock.uptimeMillis();
				// Aims at the centre of the fish's box, which is pufferX and pufferY plus the half
				// sizes.
				MotionEvent tap = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN,
						engine.pufferX + engine.pufferHalfWidth, engine.pufferY + engine.pufferHalfHeight, 0);
				engine.onTouchEvent(tap);
				tap.recycle();
			}
			if (step % 40 == 0) {
				try (FileOutputStream out = new FileOutputStream(new File(dir, "frame-" + step / 40 + ".png"))) {
					frame.compress(Bitmap.CompressFormat.PNG, 100, out);
				}
			}
		}

		// Teardown runs in reverse of start-up: hide first, then the surface, the engine and
		// finally the service.
		engine.onVisibilityChanged(false);
		engine.onSurfaceDestroyed(holder);
		engine.onDestroy();
		service.onDestroy();
	}
}
