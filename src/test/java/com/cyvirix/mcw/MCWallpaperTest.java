/*
 * Checks the clock wallpaper by rendering it through WallpaperHost onto a 720 x 1280 bitmap and
 * reading pixels back: the centre circle's stroke colour, the hands at the current time, each
 * Roman numeral's ink and the black around it. Other tests count the frames posted to the surface
 * as time ticks, preference commits and visibility and surface changes arrive. Together they show
 * that a redraw happens only while the engine is alive and visible and its surface is ready. The
 * last test checks that the package manager exposes the wallpaper service with its settings screen
 * and picker metadata.
 */
package com.cyvirix.mcw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.WallpaperInfo;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Looper;
import android.service.wallpaper.WallpaperService;

import java.util.Calendar;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "xhdpi")
public class MCWallpaperTest {

	// On the 720 x 1280 surface at density 2: centre, minute hand length, numeral radius, text size.
	static final int CX = 360, CY = 640, MINUTE = 240, NUMBER = 256, TEXT = 28;
	static final String[] NUMERALS =
			{"I", "II", "III", "IV", "V", "VI", "VII", "VIII", "IX", "X", "XI", "XII"};

	private final Context context = RuntimeEnvironment.getApplication();
	private final SharedPreferences prefs = context.getSharedPreferences("MCWallpaper", Context.MODE_PRIVATE);

	static void idle() {
		// Runs queued main-looper work, such as delivering a sent broadcast, before a test counts
		// posted frames.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Fires both redraw triggers, a minute tick and a stored Opacity change, so a test can show
	 * that neither posts a frame.
	 */
	private void tickAndChangeSettings() {
		context.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
		prefs.edit().putInt("Opacity", 200).commit();
		idle();
	}

	static boolean lit(Bitmap frame, int x, int y) {
		int c = frame.getPixel(x, y);
		// A pixel counts as lit when its channels sum to more than 60, so a stroke darkened by
		// blending over black or by anti-aliasing still counts.
		return Color.red(c) + Color.green(c) + Color.blue(c) > 60;
	}

	/** The colour of the centre circle's stroke, at the top of the circle. */
	static int circleColor(Bitmap frame) {
		// Eighteen pixels above the centre is the top of the circle's stroke. Four pixels higher
		// lies just outside it, where only glow can light a pixel.
		return frame.getPixel(CX, CY - 18);
	}

	/** Whether a pixel near the point at this angle and distance from the centre is lit. */
	private static boolean litAt(Bitmap frame, double degrees, int distance) {
		// Angles run clockwise from 3 o'clock because y grows downward, so -90 is 12 o'clock. For
		// 0 degrees at distance 200 the point is (560, 640).
		int x = CX + (int) Math.round(distance * Math.cos(Math.toRadians(degrees)));
		int y = CY + (int) Math.round(distance * Math.sin(Math.toRadians(degrees)));
		// Checking a 3 x 3 neighbourhood allows for rounding and for thin hands that miss the
		// exact point.
		for (int dx = -1; dx <= 1; dx++) {
			for (int dy = -1; dy <= 1; dy++) {
				if (lit(frame, x + dx, y + dy)) return true;
			}
		}
		return false;
	}

	private static boolean handsShow(Bitmap frame, Calendar time) {
		int minute = time.get(Calendar.MINUTE);
		// Each hour adds 30 degrees and each minute half a degree: at 3:30 this gives 90 + 15 - 90
		// = 15 degrees.
		double hourAngle = time.get(Calendar.HOUR) * 30 + minute / 2.0 - 90;
		// The minute hand is lit past the hour hand's length; the hour hand near the centre.
		return litAt(frame, minute * 6 - 90, 200) && litAt(frame, hourAngle, 60);
	}

	@Test
	public void frameShowsClockAtCurrentTimeInOpaqueWhite() throws Exception {
		WallpaperHost.BitmapSurface surface = new WallpaperHost.BitmapSurface();
		Calendar before = Calendar.getInstance();
		WallpaperHost.show(surface);
		Calendar after = Calendar.getInstance();
		Bitmap frame = surface.bitmap;

		// Showing the wallpaper posts exactly one frame, and both corners stay background black.
		assertEquals(1, surface.posts);
		assertEquals(Color.BLACK, frame.getPixel(0, 0));
		assertEquals(Color.BLACK, frame.getPixel(719, 1279));
		assertEquals(Color.WHITE, circleColor(frame));
		// The time is read on both sides of the draw, so the hands match whichever minute the
		// frame used, even if the minute turned over during show().
		assertTrue(handsShow(frame, before) || handsShow(frame, after));
		// No glow: just outside the circle's stroke stays black.
		assertFalse(lit(frame, CX, CY - 18 - 4));

		Paint paint = new Paint();
		paint.setTextSize(TEXT);
		paint.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
		for (int hour = 1; hour <= 12; hour++) {
			String n = NUMERALS[hour - 1];
			double angle = Math.toRadians(hour * 30 - 90);
			Rect ink = new Rect();
			paint.getTextBounds(n, 0, n.length(), ink);
			// getTextBounds measures from the text origin, so the ink box is moved to where the
			// numeral is expected: centred horizontally on the point at radius 256, with its
			// baseline there. For XII at -90 degrees that point is (360, 384).
			ink.offset(Math.round(CX + (float) (Math.cos(angle) * NUMBER) - paint.measureText(n) / 2),
					Math.round(CY + (float) (Math.sin(angle) * NUMBER)));
			boolean left = false, right = false;
			for (int y = ink.top; y < ink.bottom; y++) {
				// Ink must reach one of the two outermost columns on each side of the box, so a
				// numeral that is shifted or drawn at the wrong size fails.
				left |= lit(frame, ink.left, y) || lit(frame, ink.left + 1, y);
				right |= lit(frame, ink.right - 1, y) || lit(frame, ink.right - 2, y);
				// Beside the numeral all is black, where no hand can reach.
				for (int x : new int[] {ink.left - 4, ink.right + 3}) {
					// Only points farther than 245 from the centre are checked, past the minute
					// hand's 240 plus a margin, so a passing hand cannot light them.
					if (Math.hypot(x - CX, y - CY) > MINUTE + 5) {
						assertFalse(n + " at " + x + "," + y, lit(frame, x, y));
					}
				}
			}
			assertTrue(n + " reaches its left edge", left);
			assertTrue(n + " reaches its right edge", right);
		}
	}

	@Test
	public void minuteTickRedrawsUntilEngineIsDestroyed() throws Exception {
		WallpaperHost.BitmapSurface surface = new WallpaperHost.BitmapSurface();
		MCWallpaper.MCEngine engine = WallpaperHost.show(surface);

		context.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
		idle();
		// One frame comes from show() and one from the tick.
		assertEquals(2, surface.posts);

		engine.onDestroy();
		tickAndChangeSettings();
		// After onDestroy, neither a tick nor a settings change posts a frame.
		assertEquals(2, surface.posts);
	}

	@Test
	public void settingsChangeRedrawsInNewColourOpacityAndGlow() throws Exception {
		WallpaperHost.BitmapSurface surface = new WallpaperHost.BitmapSurface();
		WallpaperHost.show(surface);

		prefs.edit().putInt("ColorRed", 255).putInt("ColorGreen", 128).putInt("ColorBlue", 0)
				.putInt("Opacity", 128).commit();
		// No idle() runs between the commit and this read, so the redraw must be done by the time
		// commit returns. 255, 128, 0 at opacity 128 over black blends to about 128, 64, 0, and
		// the delta of 2 allows for rounding.
		int color = circleColor(surface.bitmap);
		assertEquals(128, Color.red(color), 2);
		assertEquals(64, Color.green(color), 2);
		assertEquals(0, Color.blue(color));

		prefs.edit().putBoolean("Glow", true).commit();
		// With glow on, the pixel just outside the stroke, which the first test found black, is
		// lit.
		assertTrue(lit(surface.bitmap, CX, CY - 18 - 4));
	}

	@Test
	public void hiddenOrSurfacelessEngineDrawsNothing() throws Exception {
		WallpaperHost.BitmapSurface surface = new WallpaperHost.BitmapSurface();
		MCWallpaper.MCEngine engine = WallpaperHost.show(surface);

		engine.onVisibilityChanged(false);
		// While the engine is hidden, neither trigger posts a frame.
		tickAndChangeSettings();
		assertEquals(1, surface.posts);

		engine.onVisibilityChanged(true);
		// Becoming visible again redraws at once, without waiting for a tick.
		idle();
		assertEquals(2, surface.posts);

		engine.onSurfaceDestroyed(surface);
		tickAndChangeSettings();
		assertEquals(2, surface.posts);

		// With the surface not ready, lockCanvas returns null, so even becoming visible posts
		// nothing.
		surface.ready = false;
		engine.onVisibilityChanged(true);
		tickAndChangeSettings();
		assertEquals(2, surface.posts);
	}

	@Test
	public void pickerFindsWallpaperWithItsSettingsScreen() throws Exception {
		PackageManager pm = context.getPackageManager();
		// GET_META_DATA loads the wallpaper metadata that WallpaperInfo parses below for the
		// settings screen, label, description and thumbnail.
		List<ResolveInfo> found = pm.queryIntentServices(
				new Intent(WallpaperService.SERVICE_INTERFACE), PackageManager.GET_META_DATA);
		assertEquals(1, found.size());
		assertEquals(MCWallpaper.class.getName(), found.get(0).serviceInfo.name);
		// The service must require BIND_WALLPAPER to bind it.
		assertEquals(Manifest.permission.BIND_WALLPAPER, found.get(0).serviceInfo.permission);

		WallpaperInfo info = new WallpaperInfo(context, found.get(0));
		assertEquals(MCWallpaperSettings.class.getName(), info.getSettingsActivity());
		assertEquals("Roman Clock", info.loadLabel(pm).toString());
		assertEquals("An analog clock with Roman numerals", info.loadDescription(pm).toString());
		assertNotNull(info.loadThumbnail(pm));
	}
}
