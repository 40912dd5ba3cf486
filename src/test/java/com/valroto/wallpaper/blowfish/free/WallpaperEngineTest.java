package com.valroto.wallpaper.blowfish.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.view.SurfaceHolder;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class WallpaperEngineTest {

	private Wallpaper service;
	private Wallpaper.WallpaperEngine engine;
	private SurfaceHolder holder;
	private Bitmap frame;
	private Canvas canvas;

	// Starts the wallpaper as the host does, on a surface of the given size, and draws its first frame.
	private void start(int width, int height) {
		service = Robolectric.setupService(Wallpaper.class);
		engine = (Wallpaper.WallpaperEngine) service.onCreateEngine();
		holder = engine.getSurfaceHolder();
		engine.onCreate(holder);
		engine.onSurfaceCreated(holder);
		engine.onSurfaceChanged(holder, PixelFormat.RGBX_8888, width, height);
		frame = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		canvas = new Canvas(frame);
		engine.drawBackground(canvas);
	}

	// Moves the clock on and draws the next frame, as the engine's redraw does on a real surface.
	private void step(int millis) {
		ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
		engine.drawBackground(canvas);
	}

	@Test
	public void fishTurnsAtTheBottomAndRightEdgesAndLandscapeSwapsTheSpeeds() {
		start(480, 800);
		float fishWidth = engine.pufferHalfWidth * 2;
		float fishHeight = engine.pufferHalfHeight * 2;
		float x = engine.pufferX;
		float y = engine.pufferY;
		step(50);
		float moveY = engine.pufferY - y;
		float moveX = engine.pufferX - x;
		assertEquals(engine.pufferSpeedFast * 50, moveY, 0.001f);
		assertEquals(engine.pufferSpeedSlow * 50, moveX, 0.001f);

		boolean turnedAtBottom = false;
		boolean turnedAtRight = false;
		for (int i = 0; i < 4000 && !(turnedAtBottom && turnedAtRight); i++) {
			Wallpaper.PufferDirection wasY = engine.pufferDirectionY;
			Wallpaper.PufferDirection wasX = engine.pufferDirectionX;
			step(50);
			if (wasY == Wallpaper.PufferDirection.Down && engine.pufferDirectionY == Wallpaper.PufferDirection.Up) {
				assertEquals(800, engine.pufferY + fishHeight, moveY);
				turnedAtBottom = true;
			}
			if (wasX == Wallpaper.PufferDirection.Right && engine.pufferDirectionX == Wallpaper.PufferDirection.Left) {
				assertEquals(480, engine.pufferX + fishWidth, moveX);
				turnedAtRight = true;
			}
		}
		assertTrue(turnedAtBottom && turnedAtRight);

		engine.onSurfaceChanged(holder, PixelFormat.RGBX_8888, 800, 480);
		x = engine.pufferX;
		y = engine.pufferY;
		step(50);
		assertEquals(engine.pufferSpeedFast * 50, Math.abs(engine.pufferX - x), 0.001f);
		assertEquals(engine.pufferSpeedSlow * 50, Math.abs(engine.pufferY - y), 0.001f);
	}
}
