/*
 * Lets the user edit the values the wallpaper reads from the "MCWallpaper" preferences: red,
 * green, blue and opacity through seek bars, and glow through a spinner. onCreate loads the stored
 * values, with defaults of 255 and glow off, then sets the widgets from them. Each seek bar
 * listener updates its cached field and recolors a sample text, so the preview follows the sliders
 * live. Save writes every value from the widgets' current state plus a timestamp, commits, and
 * finishes; cancel finishes without writing.
 */
package com.cyvirix.mcw;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

public class MCWallpaperSettings extends Activity implements View.OnClickListener {

	private SeekBar red;
	private SeekBar green;
	/**
	 * The cached channel and alpha fields drive only the preview; saving reads the seek bars
	 * themselves. Every field here is reassigned in onCreate, so the blueValue initializer has no
	 * lasting effect.
	 */
	private int greenValue;
	private SeekBar blue;
	private int blueValue = 255;
	private int redValue;
	private SeekBar opacity;
	private int alpha;
	private Spinner glow;
	private SharedPreferences prefs;
	
	/**
	 * The alpha goes into the text color, so the sample shows the chosen opacity as well as the
	 * color.
	 */
	private void updateSampleColor(int alpha, int red, int green, int blue) {
		TextView sample = this.findViewById(R.id.color_sample);
		sample.setTextColor(Color.argb(alpha, red, green, blue));
	}
	
    @Override 
    protected void onCreate(Bundle savedInstanceState) { 
        super.onCreate(savedInstanceState); 
        this.setContentView(R.layout.settings);
        
        // get user preferences
		this.prefs = this.getSharedPreferences("MCWallpaper", MODE_PRIVATE);
		this.alpha = this.prefs.getInt("Opacity", 255);
		this.redValue = this.prefs.getInt("ColorRed", 255);
		this.greenValue = this.prefs.getInt("ColorGreen", 255);
		this.blueValue = this.prefs.getInt("ColorBlue", 255);
		// The preview is set from the stored values before any seek bar exists, so it is correct
		// before the user touches anything.
		this.updateSampleColor(this.alpha, this.redValue, this.greenValue, this.blueValue);
        
        // get color values
        this.red = this.findViewById(R.id.color_red);
        // The max must be raised before setting progress, otherwise a stored value above the
        // default maximum of 100 would be clamped. Progress is set before the listener is
        // attached, so no callback fires for it.
        this.red.setMax(255);
        this.red.setProgress(this.prefs.getInt("ColorRed", 255));
		this.red.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {}
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {}
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				redValue = progress;
				updateSampleColor(alpha, redValue, greenValue, blueValue);
			}
		});
		this.green = this.findViewById(R.id.color_green);
        this.green.setMax(255);
        this.green.setProgress(this.prefs.getInt("ColorGreen", 255));
		this.green.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {}
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {}
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				greenValue = progress;
				updateSampleColor(alpha, redValue, greenValue, blueValue);
			}
		});
		this.blue = this.findViewById(R.id.color_blue);
        this.blue.setMax(255);
        this.blue.setProgress(this.prefs.getInt("ColorBlue", 255));
		this.blue.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {}
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {}
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				blueValue = progress;
				updateSampleColor(alpha, redValue, greenValue, blueValue);
			}
		});
        
        // get opacity value
        this.opacity = this.findViewById(R.id.opacity);
        this.opacity.setMax(255);
        this.opacity.setProgress(this.prefs.getInt("Opacity", 255));
		this.opacity.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {}
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {}
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				alpha = progress;
				updateSampleColor(alpha, redValue, greenValue, blueValue);
			}
		});

        // get glow value
        this.glow = this.findViewById(R.id.glow);
        // Spinner position 1 stands for glow enabled and position 0 for disabled, matching the
        // test in onClick.
        if (this.prefs.getBoolean("Glow", false) == true) {
        	this.glow.setSelection(1);
        } else {
        	this.glow.setSelection(0);
        }
        
        // set up buttons
        Button cancel = this.findViewById(R.id.cancel);
        cancel.setTag("cancel");
        cancel.setOnClickListener(this);
        Button save = this.findViewById(R.id.save);
        save.setTag("save");
        save.setOnClickListener(this);

    }

	/* (non-Javadoc)
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	public void onClick(View v) {
		// Buttons are told apart by the string tags set in onCreate.
		if ("cancel".equals(v.getTag())) {
			// just finish
			this.finish();
		}
		if ("save".equals(v.getTag())) {
			// save values and finish
			SharedPreferences.Editor editor = this.prefs.edit();
			editor.putInt("ColorRed", this.red.getProgress());
			editor.putInt("ColorGreen", this.green.getProgress());
			editor.putInt("ColorBlue", this.blue.getProgress());
			editor.putInt("Opacity", this.opacity.getProgress());
			// Only position 1 stores true; any other selection stores false.
			editor.putBoolean("Glow", (this.glow.getSelectedItemPosition()==1));
			// The timestamp always differs, so every save changes at least one key and the
			// wallpaper's change listener redraws even when no setting changed.
			editor.putString("Saved", ""+System.currentTimeMillis());
			// commit writes synchronously before the activity finishes; its boolean result is not
			// checked.
			editor.commit();

			// finish
			this.finish();
		}
	}
}
