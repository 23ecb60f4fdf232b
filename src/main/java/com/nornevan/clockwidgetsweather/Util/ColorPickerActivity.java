/*
 * Edits one ARGB colour held in the "CWW" preferences. onCreate loads the value under the key from
 * the intent and splits it into its four channels on the seek bars. After that, one shared
 * listener rebuilds the colour from all four bars on any change and repaints the preview. Only the
 * OK button writes the colour back, so leaving the screen any other way keeps the stored value.
 */
package com.nornevan.clockwidgetsweather.Util;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;

import com.nornevan.clockwidgetsweather.R;

/**
 * Picks one colour for a config screen. The extra "color" names the "CWW" key to edit, for example
 * "centertext_color2". The key's colour (opaque white when unset) is shown in the swatch and on
 * the alpha, red, green and blue bars; OK saves the ARGB int under that key and closes.
 */
public class ColorPickerActivity extends Activity {

    private String logTag = "colorpicker";
    private String colorKey;
    private int color;
    private View colorPreview;
    private SeekBar alphaBar;
    private SeekBar redBar;
    private SeekBar greenBar;
    private SeekBar blueBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_color_picker);

        final SharedPreferences prefs = getSharedPreferences("CWW", MODE_PRIVATE);
        colorKey = getIntent().getStringExtra("color");
        color = prefs.getInt(colorKey, Color.WHITE);
        // The %08X format prints all four channels, so opaque white logs as #FFFFFFFF.
        Log.e(logTag, "key: " + colorKey + " color: " + String.format("#%08X", color));

        colorPreview = findViewById(R.id.colorPreview);
        alphaBar = findViewById(R.id.seekAlpha);
        redBar = findViewById(R.id.seekRed);
        greenBar = findViewById(R.id.seekGreen);
        blueBar = findViewById(R.id.seekBlue);

        // The bars are set before any listener is attached, so these calls cannot rebuild the
        // colour from a mix of new and not-yet-set bars.
        alphaBar.setProgress(Color.alpha(color));
        redBar.setProgress(Color.red(color));
        greenBar.setProgress(Color.green(color));
        blueBar.setProgress(Color.blue(color));
        colorPreview.setBackgroundColor(color);

        SeekBar.OnSeekBarChangeListener barListener = new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // All four bars are read, rather than only the one that moved, so one listener
                // serves them all. For example, alpha 128, red 255, green 0 and blue 0 give
                // 0x80FF0000.
                color = Color.argb(alphaBar.getProgress(), redBar.getProgress(),
                        greenBar.getProgress(), blueBar.getProgress());
                colorPreview.setBackgroundColor(color);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        };
        // The same listener goes on every bar, so a change to any of the four channels rebuilds
        // the whole colour.
        alphaBar.setOnSeekBarChangeListener(barListener);
        redBar.setOnSeekBarChangeListener(barListener);
        greenBar.setOnSeekBarChangeListener(barListener);
        blueBar.setOnSeekBarChangeListener(barListener);

        Button okButton = findViewById(R.id.btOk);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The colour is written asynchronously with apply, and the activity closes at once
                // without waiting for the write to finish.
                prefs.edit().putInt(colorKey, color).apply();
                finish();
            }
        });
    }
}
