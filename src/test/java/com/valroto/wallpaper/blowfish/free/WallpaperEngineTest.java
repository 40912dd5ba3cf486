/*
 * Drives the wallpaper engine through the callbacks a host would make and checks what it draws on
 * an off-screen bitmap. Each test first calls start, which fills the shared engine, holder, frame
 * and canvas fields and draws one frame. After that, step moves the simulated clock on and redraws
 * onto the same canvas. Assertions read positions, animations and timers from the engine's fields
 * and colours from the frame. fishShows and fishPixel tell the fish's animation by colour alone.
 */
package com.valroto.wallpaper.blowfish.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import java.time.Duration;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class WallpaperEngineTest {

	/**
	 * Null until start runs; every test calls start before touching the engine or the drawing
	 * fields.
	 */
	private Wallpaper.WallpaperEngine engine;
	private SurfaceHolder holder;
	private Bitmap frame;
	private Canvas canvas;

	// Starts the wallpaper as the host does, on a surface of the given size, and draws its first frame.
	private void start(int width, int height) {
		engine = (Wallpaper.WallpaperEngine) Robolectric.setupService(Wallpaper.class).onCreateEngine();
		holder = engine.getSurfaceHolder();
		engine.onCreate(holder);
		engine.onSurfaceCreated(holder);
		engine.onSurfaceChanged(holder, PixelFormat.RGBX_8888, width, height);
		// Same size as the surface, so the engine's pufferX and pufferY map directly onto frame
		// pixel coordinates.
		frame = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		canvas = new Canvas(frame);
		engine.drawBackground(canvas);
	}

	// Moves the clock on and draws the next frame, as the engine's redraw does on a real surface.
	private void step(int millis) {
		// idleMainLooper advances the simulated clock by millis and runs any tasks due by then.
		// The explicit draw after it is what the assertions read.
		ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
		engine.drawBackground(canvas);
	}

	private void tap(float x, float y) {
		long now = SystemClock.uptimeMillis();
		// A single ACTION_DOWN at the current uptime with no meta state; no UP event follows.
		MotionEvent event = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0);
		engine.onTouchEvent(event);
		event.recycle();
	}

	// The colour drawn inside the fish, two pixels in from its top-left corner.
	private int fishPixel() {
		// The int casts truncate, so the sample lies two pixels inside the box's top-left. The
		// fish must be at least that far inside the frame, or Bitmap.getPixel throws
		// IllegalArgumentException.
		return frame.getPixel((int) engine.pufferX + 2, (int) engine.pufferY + 2);
	}

	// Whether the fish is drawn in the colour of one of the animation's frames.
	private boolean fishShows(Wallpaper.WallpaperEngine.Animation animation) {
		for (Wallpaper.WallpaperEngine.AnimationFrame f : animation.animation) {
			// Only the sprite's own top-left pixel is compared, so a match means the drawn colour
			// equals that corner colour of any one frame.
			if (f.getBitmap().getPixel(0, 0) == fishPixel()) {
				return true;
			}
		}
		return false;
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
		// In portrait the vertical axis gets the fast speed. For example, a fast speed of 0.2
		// px/ms gives a 10 px vertical move over 50 ms.
		assertEquals(engine.pufferSpeedFast * 50, moveY, 0.001f);
		assertEquals(engine.pufferSpeedSlow * 50, moveX, 0.001f);

		boolean turnedAtBottom = false;
		boolean turnedAtRight = false;
		// Caps the search at 4000 steps of 50 ms, which is 200 s of simulated time, and stops as
		// soon as both turns have been seen.
		for (int i = 0; i < 4000 && !(turnedAtBottom && turnedAtRight); i++) {
			Wallpaper.PufferDirection wasY = engine.pufferDirectionY;
			Wallpaper.PufferDirection wasX = engine.pufferDirectionX;
			step(50);
			if (wasY == Wallpaper.PufferDirection.Down && engine.pufferDirectionY == Wallpaper.PufferDirection.Up) {
				// The delta is one step's travel, so the fish's bottom edge must be within one
				// move of 800 on the step where it turns. With moveY = 10, that is 790 to 810.
				assertEquals(800, engine.pufferY + fishHeight, moveY);
				turnedAtBottom = true;
			}
			if (wasX == Wallpaper.PufferDirection.Right && engine.pufferDirectionX == Wallpaper.PufferDirection.Left) {
				assertEquals(480, engine.pufferX + fishWidth, moveX);
				turnedAtRight = true;
			}
		}
		assertTrue(turnedAtBottom && turnedAtRight);

		// Swapping to an 800x480 landscape surface should give the fast speed to x instead. abs is
		// used because the fish may be heading either way.
		engine.onSurfaceChanged(holder, PixelFormat.RGBX_8888, 800, 480);
		x = engine.pufferX;
		y = engine.pufferY;
		step(50);
		assertEquals(engine.pufferSpeedFast * 50, Math.abs(engine.pufferX - x), 0.001f);
		assertEquals(engine.pufferSpeedSlow * 50, Math.abs(engine.pufferY - y), 0.001f);
	}

	@Test
	public void sceneShowsTheBackgroundCentredAndBubblesRiseComeAndGo() {
		start(600, 1000);
		int background = engine.background.getPixel(0, 0);
		// These four checks pin a 480x800 background centred in 600x1000: (600-480)/2 = 60 and
		// (1000-800)/2 = 100, so columns 60 to 539 and rows 100 to 899 show it.
		assertEquals(background, frame.getPixel(60, 100));
		assertEquals(background, frame.getPixel(539, 899));
		assertNotEquals(background, frame.getPixel(59, 500));
		assertNotEquals(background, frame.getPixel(540, 899));

		assertEquals(1, engine.bubbles.size());
		Wallpaper.WallpaperEngine.Bubble first = engine.bubbles.get(0);
		// The first bubble starts 50 px below the 1000 px bottom edge.
		assertEquals(1050, first.Y, 0);
		int sinceSpawn = 0;
		int spawns = 0;
		// In 12 s even the slowest bubble (0.1 px/ms) has risen past y = -100.
		for (int i = 0; i < 480; i++) {
			float y = first.Y;
			int count = engine.bubbles.size();
			// A spawn is detected when the last element of the list changes identity across a
			// step. Removing a bubble from the front does not count as one.
			Wallpaper.WallpaperEngine.Bubble newest = count == 0 ? null : engine.bubbles.get(count - 1);
			step(25);
			sinceSpawn += 25;
			if (engine.bubbles.contains(first)) {
				// Bubbles rise Speed px per ms, so each 25 ms step lowers Y by 25 * Speed.
				assertEquals(y - 25 * first.Speed, first.Y, 0.001f);
				assertTrue(first.Y >= -100);
			}
			count = engine.bubbles.size();
			if (count > 0 && engine.bubbles.get(count - 1) != newest) {
				// The gap between spawns must be over 500 ms and at most 2000 ms. Spawns are only
				// seen once per 25 ms step, hence the 2025 bound.
				assertTrue("a bubble came after " + sinceSpawn + " ms", sinceSpawn > 500 && sinceSpawn <= 2025);
				sinceSpawn = 0;
				spawns++;
			}
		}
		assertFalse(engine.bubbles.contains(first));
		assertTrue(first.Y < -100);
		assertTrue(spawns >= 5);
	}

	@Test
	public void tapOnTheFishPuffsItUpAndItDeflatesAfterFourSecondsPuffed() {
		start(480, 800);
		assertTrue(fishShows(engine.normalPuffer));
		float width = engine.pufferHalfWidth * 2;
		float height = engine.pufferHalfHeight * 2;
		// Taps one pixel outside each edge of the fish's box must leave it on the normal
		// animation.
		tap(engine.pufferX - 1, engine.pufferY + height / 2);
		tap(engine.pufferX + width + 1, engine.pufferY + height / 2);
		tap(engine.pufferX + width / 2, engine.pufferY - 1);
		tap(engine.pufferX + width / 2, engine.pufferY + height + 1);
		assertSame(engine.normalPuffer, engine.currentAnimation);

		tap(engine.pufferX + width / 2, engine.pufferY + height / 2);
		assertSame(engine.changingPuffer, engine.currentAnimation);
		int changingDraws = 0;
		// The 40-draw cap (1 s) keeps the loop finite if the animation never changes.
		while (engine.currentAnimation == engine.changingPuffer && changingDraws < 40) {
			step(25);
			assertTrue(fishShows(engine.changingPuffer));
			changingDraws++;
		}
		step(25);
		assertTrue(fishShows(engine.puffedPuffer));

		step(1000);
		assertTrue(engine.elapsedBlowUp > 0);
		// A tap while puffed resets elapsedBlowUp to 0, so the four-second count restarts from
		// this tap.
		tap(engine.pufferX + engine.pufferHalfWidth, engine.pufferY + engine.pufferHalfHeight);
		assertEquals(0, engine.elapsedBlowUp);
		int puffedTime = 0;
		while (engine.currentAnimation == engine.puffedPuffer) {
			step(25);
			puffedTime += 25;
		}
		// The bound allows the deflate to be noticed on the step at 4000 ms or the one after it.
		assertTrue("deflated after " + puffedTime + " ms", puffedTime >= 4000 && puffedTime < 4050);
		assertTrue(fishShows(engine.changingPuffer));
		// Starts at 1 because the step that left the puffed state already drew a changing frame.
		int deflateDraws = 1;
		while (engine.currentAnimation == engine.changingPuffer && deflateDraws < 40) {
			step(25);
			assertTrue(fishShows(engine.changingPuffer));
			deflateDraws++;
		}
		// Deflating plays the changing frames again, as long as puffing up did.
		assertEquals(changingDraws, deflateDraws);
		step(25);
		assertTrue(fishShows(engine.normalPuffer));
	}

	@Test
	public void redrawStaysPostedWhileVisibleAndStopsWhenHiddenOrDestroyed() {
		start(480, 800);
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		engine.onVisibilityChanged(true);
		// Becoming visible posts one redraw 25 ms ahead. Equal next and last times mean nothing
		// else is queued at another time.
		assertEquals(SystemClock.uptimeMillis() + 25, looper.getNextScheduledTaskTime().toMillis());
		assertEquals(looper.getNextScheduledTaskTime(), looper.getLastScheduledTaskTime());
		ShadowLooper.idleMainLooper(25, TimeUnit.MILLISECONDS);
		// Running the redraw posts the next one another 25 ms ahead.
		assertEquals(SystemClock.uptimeMillis() + 25, looper.getNextScheduledTaskTime().toMillis());
		ShadowSystemClock.advanceBy(Duration.ofMillis(10));
		engine.onOffsetsChanged(0.5f, 0, 0.25f, 0, -240, 0);
		// An offset change 10 ms later leaves a single redraw due 25 ms from now, not the old time
		// plus a new one.
		assertEquals(SystemClock.uptimeMillis() + 25, looper.getNextScheduledTaskTime().toMillis());
		assertEquals(looper.getNextScheduledTaskTime(), looper.getLastScheduledTaskTime());

		engine.onVisibilityChanged(false);
		// A zero next-task time means the looper's queue is empty.
		assertEquals(Duration.ZERO, looper.getNextScheduledTaskTime());

		engine.onVisibilityChanged(true);
		// Held before teardown so the test can check, after onDestroy, that the bitmap was
		// recycled and the frame list emptied.
		Bitmap sprite = engine.normalPuffer.animation.get(0).getBitmap();
		engine.onSurfaceDestroyed(holder);
		assertEquals(Duration.ZERO, looper.getNextScheduledTaskTime());
		engine.onDestroy();
		assertTrue(sprite.isRecycled());
		assertTrue(engine.normalPuffer.animation.isEmpty());
	}

	@Test
	public void overlayShowsCentredOnlyAfterTwoHours() {
		start(480, 800);
		int background = engine.background.getPixel(0, 0);
		int overlay = engine.overlay.getPixel(0, 0);
		// The overlay is expected to be centred on the 480x800 surface, at (240, 400) minus half
		// its size.
		int left = 240 - engine.overlay.getWidth() / 2;
		int top = 400 - engine.overlay.getHeight() / 2;
		// 7,200,000 ms is two hours. One second short of that, the centre pixel still shows the
		// background.
		ShadowSystemClock.advanceBy(Duration.ofMillis(7200000 - 1000));
		engine.drawBackground(canvas);
		assertEquals(background, frame.getPixel(240, 400));

		ShadowSystemClock.advanceBy(Duration.ofMillis(2000));
		engine.drawBackground(canvas);
		assertEquals(overlay, frame.getPixel(240, 400));
		assertEquals(overlay, frame.getPixel(left, top));
		// Background just left of and just above the overlay's corner fixes its top-left at
		// exactly (left, top).
		assertEquals(background, frame.getPixel(left - 1, top));
		assertEquals(background, frame.getPixel(left, top - 1));
	}
}
