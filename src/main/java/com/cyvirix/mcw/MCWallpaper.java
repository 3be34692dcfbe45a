/*
 * Runs a live wallpaper that draws an analog clock with Roman numerals on a black background,
 * using the color, opacity and glow stored in the "MCWallpaper" shared preferences. Each engine
 * asks for a redraw by posting drawRunner to its handler: once when it is constructed, whenever it
 * becomes visible, and on every system time-tick broadcast, which arrives once a minute. A
 * preference change calls drawFrame directly. drawFrame does nothing while the visible flag is
 * false, and onVisibilityChanged and onSurfaceDestroyed keep that flag current. Listener and
 * receiver registration happens in the engine's onCreate and is undone in its onDestroy.
 */
package com.cyvirix.mcw;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Handler;
import android.service.wallpaper.WallpaperService;
import android.util.Log;
import android.view.SurfaceHolder;

import java.util.Calendar;

public class MCWallpaper extends WallpaperService {

	private static String TAG = "MCWallpaper";

	/* (non-Javadoc)
	 * @see android.app.Service#onCreate()
	 */
	@Override
	public void onCreate() {
		Log.d(TAG, "onCreate");
		super.onCreate();
	}

	/* (non-Javadoc)
	 * @see android.app.Service#onDestroy()
	 */
	@Override
	public void onDestroy() {
		Log.d(TAG, "onDestroy");
		super.onDestroy();
	}

	/* (non-Javadoc)
	 * @see android.service.wallpaper.WallpaperService#onCreateEngine()
	 */
	@Override
	public Engine onCreateEngine() {
		Log.d(TAG, "onCreateEngine");
		// Each call builds a separate engine, and each engine registers its own preference
		// listener and time-tick receiver.
		return new MCEngine();
	}

	/**
	 * Keeps the preferences, the handler and the visibility flag shared by the drawing code and
	 * the callbacks.
	 */
	class MCEngine extends Engine 
	implements SharedPreferences.OnSharedPreferenceChangeListener {

		private SharedPreferences prefs = null;
		/**
		 * With no Looper argument the handler is bound to the looper of the thread that constructs
		 * the engine, so drawRunner runs on that thread.
		 */
		private final Handler handler = new Handler();
		private final Runnable drawRunner = new Runnable() {
			public void run() {
				Log.d(TAG, "run");
				drawFrame();
			}
		};
		/**
		 * Starts true so the frame posted by the constructor is not skipped.
		 */
		private boolean visible = true;

		public MCEngine() {
			super();
			Log.d(TAG, "MCEngine");
			this.prefs = MCWallpaper.this.getSharedPreferences("MCWallpaper", MODE_PRIVATE);
			// This first draw may run before a surface exists; drawFrame copes with a null canvas
			// by logging a warning.
			handler.post(drawRunner);
		}

		/* (non-Javadoc)
		 * @see android.service.wallpaper.WallpaperService.Engine#onCreate(android.view.SurfaceHolder)
		 */
		@Override
		public void onCreate(SurfaceHolder surfaceHolder) {
			Log.d(TAG, "onCreate");
			this.prefs.registerOnSharedPreferenceChangeListener(this);
			// The receiver must be unregistered in onDestroy to match this call.
			MCWallpaper.this.registerReceiver(timeTickReceiver, 
					new IntentFilter(Intent.ACTION_TIME_TICK));
			super.onCreate(surfaceHolder);
		}

		/* (non-Javadoc)
		 * @see android.service.wallpaper.WallpaperService.Engine#onDestroy()
		 */
		@Override
		public void onDestroy() {
			Log.d(TAG, "onDestroy");
			this.prefs.unregisterOnSharedPreferenceChangeListener(this);
			MCWallpaper.this.unregisterReceiver(timeTickReceiver);
			super.onDestroy();
		}

		/* (non-Javadoc)
		 * @see android.service.wallpaper.WallpaperService.Engine#onVisibilityChanged(boolean)
		 */
		@Override
		public void onVisibilityChanged(boolean visible) {
			this.visible = visible;
			if (visible) {
				handler.post(drawRunner);
			} else {
				// This drops only a draw that is already pending; later ticks still post, but
				// drawFrame returns early while hidden.
				handler.removeCallbacks(drawRunner);
			}
		}

		/* (non-Javadoc)
		 * @see android.service.wallpaper.WallpaperService.Engine#onSurfaceCreated(android.view.SurfaceHolder)
		 */
		@Override
		public void onSurfaceCreated(SurfaceHolder holder) {
			Log.d(TAG, "onSurfaceCreated");
			super.onSurfaceCreated(holder);
		}

		/* (non-Javadoc)
		 * @see android.service.wallpaper.WallpaperService.Engine#onSurfaceDestroyed(android.view.SurfaceHolder)
		 */
		@Override
		public void onSurfaceDestroyed(SurfaceHolder holder) {
			Log.d(TAG, "onSurfaceDestroyed");
			super.onSurfaceDestroyed(holder);
			// Marks the engine hidden so that no later post or preference change tries to draw on
			// a surface that is gone.
			this.visible = false;
			handler.removeCallbacks(drawRunner);
		}

		/* (non-Javadoc)
		 * @see android.service.wallpaper.WallpaperService.Engine#onSurfaceChanged(android.view.SurfaceHolder, int, int, int)
		 */
		@Override
		public void onSurfaceChanged(SurfaceHolder holder, int format, int width,
				int height) {
			Log.d(TAG, "onSurfaceChanged");
			super.onSurfaceChanged(holder, format, width, height);
		}
		
		/**
		 * Draws one full frame and then removes any drawRunner posts still queued, so several
		 * requests that pile up before a draw are served by that one draw.
		 */
		void drawFrame() {
			Log.d(TAG, "drawFrame");
			
			// check if the rendering is visible to the user
			if (this.visible == false) {
				Log.d(TAG, "not visible");
				return;
			}
			
			final SurfaceHolder holder = getSurfaceHolder();
			Canvas canvas = null;
			try {
				canvas = holder.lockCanvas();
				if (canvas != null) {
					
					// get display metrics
					float density = MCWallpaper.this.getResources().getDisplayMetrics().density;

					// get user preferences
					boolean glow = this.prefs.getBoolean("Glow", false);
					// The defaults of 255 for each channel and for opacity give opaque white when
					// nothing has been saved yet.
					int red = this.prefs.getInt("ColorRed", 255);
					int green = this.prefs.getInt("ColorGreen", 255);
					int blue = this.prefs.getInt("ColorBlue", 255);
					int color = Color.rgb(red, green, blue);
					int opacity = this.prefs.getInt("Opacity", 255);

					// get canvas size
					int cWidth = canvas.getWidth();
					int cHeight = canvas.getHeight();

					// paint canvas black
					canvas.drawColor(Color.BLACK);

					// get time
					Calendar cal = Calendar.getInstance();
					// HOUR is the 12-hour field, from 0 to 11, so twelve o'clock gives 0.
					int hour = cal.get(Calendar.HOUR);
					int minute= cal.get(Calendar.MINUTE);

					// convert hour/minute to angle
					// shift by -90 as 0 starts at 3 o'clock and we want to start at 12
					int hourAngle = hour*30 + minute/2 - 90;
					// At 3:30, hourAngle = 90 + 15 - 90 = 15 degrees and minuteAngle = 180 - 90 =
					// 90 degrees, which points straight down because screen y grows downward.
					// Because minute/2 is integer division, the hour hand moves one degree every
					// two minutes.
					int minuteAngle = minute*6 - 90;

					// calculate coordinates
					int centerX = cWidth/2;
					int centerY = cHeight/2;
					// Hands are a quarter and a third of the shorter side. For a 1080x1920 canvas
					// at density 3: hourLength 270, minuteLength 360, numberLength 384, iCircle
					// 27, circleLength 51.
					int hourLength = Math.min(cWidth, cHeight)/4;
					int minuteLength = Math.min(cWidth, cHeight)/3;
					int numberLength = (int) (minuteLength + 8.0F*density);
					int iCircle = hourLength/10;
					int circleLength = (int) (iCircle + 8.0F*density);
					// Both hands start circleLength from the center along their own angle, which
					// leaves an 8dp gap around the ring of radius iCircle. The casts truncate
					// toward zero.
					int minuteSXOffset = (int) (circleLength * Math.cos(Math.toRadians(minuteAngle)));
					int minuteSYOffset = (int) (circleLength * Math.sin(Math.toRadians(minuteAngle)));
					int hourSXOffset = (int) (circleLength * Math.cos(Math.toRadians(hourAngle)));
					int hourSYOffset = (int) (circleLength * Math.sin(Math.toRadians(hourAngle)));
					int hourEndX = (int) (hourLength * Math.cos(Math.toRadians(hourAngle)));
					int hourEndY = (int) (hourLength * Math.sin(Math.toRadians(hourAngle)));
					int minuteEndX = (int) (minuteLength * Math.cos(Math.toRadians(minuteAngle)));
					int minuteEndY = (int) (minuteLength * Math.sin(Math.toRadians(minuteAngle)));

					// draw circle
					Paint pCircle = new Paint();
					pCircle.setAntiAlias(true);
					pCircle.setColor(color);
					pCircle.setStrokeWidth(3.0F);
					// STROKE draws the circle as a ring instead of a filled disc.
					pCircle.setStyle(Paint.Style.STROKE); 
					// setColor also sets alpha, and Color.rgb is fully opaque, so the opacity must
					// be applied after the color or it would be lost.
					pCircle.setAlpha(opacity);
					if (glow) {
						// A shadow with zero offset, drawn in the same color, appears as a glow
						// around the stroke; its radius scales with density.
						pCircle.setShadowLayer(2.0F*density, 0.0F, 0.0F, color);                		
					}
					canvas.drawCircle(centerX, centerY, iCircle, pCircle);

					// draw minute hand
					Paint pMinute = new Paint();
					pMinute.setAntiAlias(true);
					pMinute.setColor(color);
					pMinute.setStrokeWidth(3.0F);
					pMinute.setStrokeCap(Paint.Cap.ROUND);
					pMinute.setAlpha(opacity);
					if (glow) {
						pMinute.setShadowLayer(2.0F*density, 0.0F, 0.0F, color);                		
					}
					canvas.drawLine(centerX+minuteSXOffset, centerY+minuteSYOffset, centerX+minuteEndX, centerY+minuteEndY, pMinute);

					// draw hour hand
					Paint pHour = new Paint();
					pHour.setAntiAlias(true);
					pHour.setColor(color);
					pHour.setStrokeWidth(3.0F);
					pHour.setStrokeCap(Paint.Cap.ROUND);
					pHour.setAlpha(opacity);
					if (glow) {
						pHour.setShadowLayer(2.0F*density, 0.0F, 0.0F, color);                		
					}
					canvas.drawLine(centerX+hourSXOffset, centerY+hourSYOffset, centerX+hourEndX, centerY+hourEndY, pHour);

					// draw numbers
					Paint pNumber = new Paint();
					pNumber.setAntiAlias(true);
					pNumber.setColor(color);
					pNumber.setAlpha(opacity);
					pNumber.setTextAlign(Paint.Align.CENTER);
					pNumber.setTextSize(14.0F*density);
					pNumber.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
					if (glow) {
						pNumber.setShadowLayer(2.0F*density, 0.0F, 0.0F, color);                		
					}
					// The angle i*30-60 places i=0 at one o'clock, since -90 is twelve o'clock.
					// i=11 gives 270, which is twelve o'clock again, so label i+1 lands at its
					// hour. With CENTER alignment the text is centered on x, and its baseline sits
					// at y.
					for (int i=0; i<12; i++) {
						double r = Math.toRadians(i*30-60);
						float x = centerX + (float) (Math.cos(r) * numberLength);
						float y = centerY + (float) (Math.sin(r) * numberLength);
						String n = ""; 
						switch (i+1){
							case 1: n = "I";break;
							case 2: n = "II";break;
							case 3: n = "III";break;
							case 4: n = "IV";break;
							case 5: n = "V";break;
							case 6: n = "VI";break;
							case 7: n = "VII";break;
							case 8: n = "VIII";break;
							case 9: n = "IX";break;
							case 10: n = "X";break;
							case 11: n = "XI";break;
							case 12: n = "XII";break;
						}
						canvas.drawText(n, x, y, pNumber);
					}

				} else {
					Log.w(TAG, "canvas is null");
				}
			} finally {
				if (canvas != null) {
					// Posting in finally releases the surface lock even if drawing throws. It runs
					// only when the lock succeeded.
					holder.unlockCanvasAndPost(canvas);
				}
			}
			
			// cancel callbacks
			handler.removeCallbacks(drawRunner);
		}
		
		private final BroadcastReceiver timeTickReceiver = new BroadcastReceiver() {

			/* (non-Javadoc)
			 * @see android.content.BroadcastReceiver#onReceive(android.content.Context, android.content.Intent)
			 */
			@Override
			public void onReceive(Context context, Intent intent) {
				Log.d(TAG, "onReceive");
				// Ticks that arrive while the wallpaper is hidden still post here, but the
				// resulting draw is skipped by the visibility check.
				handler.post(drawRunner);
			}
		};

		/* (non-Javadoc)
		 * @see android.content.SharedPreferences.OnSharedPreferenceChangeListener#onSharedPreferenceChanged(android.content.SharedPreferences, java.lang.String)
		 */
		@Override
		public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
			Log.d(TAG, "start onSharedPreferenceChanged");
			Log.d(TAG, "found key "+key);
			// Any changed key triggers a redraw, including "Saved". That key gets a new value on
			// every save, so each save causes at least one redraw.
			drawFrame();
		}

	}
}
