package com.cyvirix.mcw;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.os.Looper;
import android.service.wallpaper.WallpaperService;
import android.view.View;

import com.android.internal.view.BaseSurfaceHolder;

import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Stands in for Android's wallpaper system, which Robolectric does not have: it starts MCWallpaper,
 * gives its engine a surface backed by a bitmap, calls the engine's lifecycle as the system does
 * and opens the settings screen as the picker does. Run it with `mvn -B test -Dtest=WallpaperHost`:
 * it writes the frame to target/wallpaper.png and the settings screen to target/settings.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "xhdpi")
public class WallpaperHost {

	/** A 720 x 1280 surface on a bitmap; it counts the frames posted and may be not ready. */
	static class BitmapSurface extends BaseSurfaceHolder {
		final Bitmap bitmap = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
		boolean ready = true;
		int posts;

		@Override
		public Canvas lockCanvas() {
			return ready ? new Canvas(bitmap) : null;
		}

		@Override
		public void unlockCanvasAndPost(Canvas canvas) {
			posts++;
		}

		@Override
		public boolean onAllowLockCanvas() {
			return ready;
		}

		@Override
		public void onUpdateSurface() {}

		@Override
		public void onRelayoutContainer() {}

		@Override
		public boolean isCreating() {
			return false;
		}

		@Override
		public void setKeepScreenOn(boolean screenOn) {}
	}

	/** Starts the service and shows its engine on the surface, as the wallpaper system does. */
	static MCWallpaper.MCEngine show(BitmapSurface surface) throws Exception {
		MCWallpaper service = Robolectric.setupService(MCWallpaper.class);
		MCWallpaper.MCEngine engine = (MCWallpaper.MCEngine) service.onCreateEngine();
		Field holder = WallpaperService.Engine.class.getDeclaredField("mSurfaceHolder");
		holder.setAccessible(true);
		holder.set(engine, surface);
		engine.onCreate(surface);
		engine.onSurfaceCreated(surface);
		engine.onSurfaceChanged(surface, PixelFormat.RGBA_8888, 720, 1280);
		engine.onVisibilityChanged(true);
		shadowOf(Looper.getMainLooper()).idle();
		return engine;
	}

	@Test
	public void run() throws Exception {
		BitmapSurface surface = new BitmapSurface();
		show(surface);
		write(surface.bitmap, "target/wallpaper.png");

		View settings = Robolectric.buildActivity(MCWallpaperSettings.class).setup().get()
				.getWindow().getDecorView();
		Bitmap screen = Bitmap.createBitmap(settings.getWidth(), settings.getHeight(),
				Bitmap.Config.ARGB_8888);
		settings.draw(new Canvas(screen));
		write(screen, "target/settings.png");
	}

	private static void write(Bitmap bitmap, String path) throws IOException {
		try (FileOutputStream out = new FileOutputStream(path)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
