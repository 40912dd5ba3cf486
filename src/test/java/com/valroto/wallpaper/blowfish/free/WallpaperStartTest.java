/*
 * Checks two things. First, the package manager finds exactly one wallpaper service, guarded by
 * BIND_WALLPAPER, whose meta-data Android's WallpaperInfo can parse. Second, creating an engine
 * from it gives a Wallpaper.WallpaperEngine that starts on the normal puffer with every sprite
 * frame loaded, in counts of 2, 3 and 2.
 */
package com.valroto.wallpaper.blowfish.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.WallpaperInfo;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.service.wallpaper.WallpaperService;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WallpaperStartTest {

	@Test
	public void hostFindsTheWallpaperAndItsEngineStartsOnTheNormalPuffer() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		// GET_META_DATA is needed so the resolved service carries the meta-data that WallpaperInfo
		// reads.
		List<ResolveInfo> found = context.getPackageManager().queryIntentServices(
				new Intent(WallpaperService.SERVICE_INTERFACE), PackageManager.GET_META_DATA);
		assertEquals(1, found.size());
		ResolveInfo service = found.get(0);
		assertEquals(Wallpaper.class.getName(), service.serviceInfo.name);
		// The service must require BIND_WALLPAPER so that only the system can bind to it.
		assertEquals(Manifest.permission.BIND_WALLPAPER, service.serviceInfo.permission);
		// Android reads the wallpaper's meta-data this way before it lists it.
		assertEquals(Wallpaper.class.getName(), new WallpaperInfo(context, service).getServiceName());

		// setupService creates the service and calls its onCreate before the engine is asked for.
		WallpaperService.Engine created = Robolectric.setupService(Wallpaper.class).onCreateEngine();
		assertTrue(created instanceof Wallpaper.WallpaperEngine);
		Wallpaper.WallpaperEngine engine = (Wallpaper.WallpaperEngine) created;
		assertSame(engine.normalPuffer, engine.currentAnimation);
		for (Wallpaper.WallpaperEngine.Animation a : new Wallpaper.WallpaperEngine.Animation[] {
				engine.normalPuffer, engine.changingPuffer, engine.puffedPuffer }) {
			for (Wallpaper.WallpaperEngine.AnimationFrame f : a.animation) {
				assertNotNull(f.getBitmap());
			}
		}
		assertEquals(2, engine.normalPuffer.animation.size());
		assertEquals(3, engine.changingPuffer.animation.size());
		assertEquals(2, engine.puffedPuffer.animation.size());
		// The half width is expected to be half the first normal frame's width, compared after
		// truncating to int.
		assertEquals(engine.normalPuffer.animation.get(0).getBitmap().getWidth() / 2, (int) engine.pufferHalfWidth);
	}
}
