/*
 * Checks the wallpaper's settings screen under Robolectric. Each test seeds any stored values into
 * the "MCWallpaper" preferences first, then starts the screen fresh with open() and reads its
 * sliders, glow spinner and colour sample back by id. Save and cancel are driven by clicking their
 * buttons. The tests then check the stored preferences and, after a save, the wallpaper bitmap the
 * save redrew.
 */
package com.cyvirix.mcw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MCWallpaperSettingsTest {

	/**
	 * The tests seed these preferences before opening the screen and inspect them after save or
	 * cancel; the cancel test takes an empty store to mean nothing was written.
	 */
	private final SharedPreferences prefs =
			RuntimeEnvironment.getApplication().getSharedPreferences("MCWallpaper", Context.MODE_PRIVATE);
	private MCWallpaperSettings screen;

	private void open() {
		// setup() runs the activity through create, start and resume, so any values the screen
		// should show must be committed before this call.
		screen = Robolectric.buildActivity(MCWallpaperSettings.class).setup().get();
	}

	private SeekBar slider(int id) {
		return screen.findViewById(id);
	}

	private Spinner glow() {
		return screen.findViewById(R.id.glow);
	}

	private int sampleColor() {
		return ((TextView) screen.findViewById(R.id.color_sample)).getCurrentTextColor();
	}

	/** The sliders, the glow spinner and the sample all show these values. */
	private void assertShown(int red, int green, int blue, int opacity, String glow) {
		assertEquals(red, slider(R.id.color_red).getProgress());
		assertEquals(green, slider(R.id.color_green).getProgress());
		assertEquals(blue, slider(R.id.color_blue).getProgress());
		assertEquals(opacity, slider(R.id.opacity).getProgress());
		assertEquals(glow, glow().getSelectedItem());
		// The sample's text colour carries the opacity slider as alpha over the three colour
		// sliders: for example 10, 20, 30 at opacity 40 gives argb(40, 10, 20, 30).
		assertEquals(Color.argb(opacity, red, green, blue), sampleColor());
	}

	@Test
	public void screenShowsDefaultsAndEachSliderChangesSample() {
		open();
		assertShown(255, 255, 255, 255, "Off");

		// setProgress from code still reaches the slider's listener, so the sample updates at once
		// with no button press. Each step changes one channel and keeps the earlier ones.
		slider(R.id.color_red).setProgress(10);
		assertEquals(Color.argb(255, 10, 255, 255), sampleColor());
		slider(R.id.color_green).setProgress(20);
		assertEquals(Color.argb(255, 10, 20, 255), sampleColor());
		slider(R.id.color_blue).setProgress(30);
		assertEquals(Color.argb(255, 10, 20, 30), sampleColor());
		slider(R.id.opacity).setProgress(40);
		assertEquals(Color.argb(40, 10, 20, 30), sampleColor());
	}

	@Test
	public void screenShowsStoredValues() {
		prefs.edit().putInt("ColorRed", 10).putInt("ColorGreen", 20).putInt("ColorBlue", 30)
				.putInt("Opacity", 40).putBoolean("Glow", true).commit();
		open();
		// A stored Glow of true shows as the spinner item "On".
		assertShown(10, 20, 30, 40, "On");
	}

	@Test
	public void saveStoresValuesClosesAndRedrawsWallpaper() throws Exception {
		// Seeding "0" lets the check below tell that saving wrote a new Saved value.
		prefs.edit().putString("Saved", "0").commit();
		WallpaperHost.BitmapSurface surface = new WallpaperHost.BitmapSurface();
		// The wallpaper is shown before the screen opens, so the save can be seen redrawing its
		// bitmap.
		WallpaperHost.show(surface);
		open();
		slider(R.id.color_red).setProgress(0);
		slider(R.id.color_green).setProgress(128);
		slider(R.id.color_blue).setProgress(255);
		slider(R.id.opacity).setProgress(100);
		// Index 1 of the glow spinner is the item that saving stores as Glow true.
		glow().setSelection(1);

		screen.findViewById(R.id.save).performClick();

		assertTrue(screen.isFinishing());
		assertEquals(0, prefs.getInt("ColorRed", -1));
		assertEquals(128, prefs.getInt("ColorGreen", -1));
		assertEquals(255, prefs.getInt("ColorBlue", -1));
		assertEquals(100, prefs.getInt("Opacity", -1));
		assertTrue(prefs.getBoolean("Glow", false));
		assertNotEquals("0", prefs.getString("Saved", "0"));
		// The circle is drawn over black at opacity 100, so its green and blue come out scaled
		// down. Only red 0 and blue above green are checked, not exact values.
		int color = MCWallpaperTest.circleColor(surface.bitmap);
		assertEquals(0, Color.red(color));
		assertTrue(Color.blue(color) > Color.green(color));
	}

	@Test
	public void cancelClosesAndStoresNothing() {
		open();
		slider(R.id.color_red).setProgress(0);
		glow().setSelection(1);

		screen.findViewById(R.id.cancel).performClick();

		assertTrue(screen.isFinishing());
		assertTrue(prefs.getAll().isEmpty());
	}
}
