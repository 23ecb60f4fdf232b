/*
 * Robolectric tests that click a configuration screen's buttons, pick out the intent a click
 * started, and launch that intent's activity. One test checks that each fullscreen activity shows
 * the expected clock view. The other checks that the colour picker reads and writes the
 * preferences key it was handed, and that the screen shows the saved colour when it restarts. open
 * returns the controller so a test can drive the screen's lifecycle, and started drains the
 * started-activity queue until it finds the wanted class.
 */
package com.nornevan.clockwidgetsweather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.SeekBar;

import com.nornevan.clockwidgetsweather.Clocks.BlueCircle;
import com.nornevan.clockwidgetsweather.Clocks.BlueCirclePro;
import com.nornevan.clockwidgetsweather.Clocks.FullscreenBlueCircle;
import com.nornevan.clockwidgetsweather.Clocks.FullscreenBlueCirclePro;
import com.nornevan.clockwidgetsweather.Clocks.FullscreenChronographPro;
import com.nornevan.clockwidgetsweather.Clocks.FullscreenGoldClock;
import com.nornevan.clockwidgetsweather.Clocks.GoldClock;
import com.nornevan.clockwidgetsweather.Clocks.NornevanChronographPro;
import com.nornevan.clockwidgetsweather.Util.ColorPickerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class FullscreenAndColorPickerTest {

    /** Opens a config screen as the home screen does for a newly placed widget. */
    private static <T extends Activity> ActivityController<T> open(Class<T> screen) {
        // Widget id 7 comes in the same extra a home screen sends.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 7);
        return Robolectric.buildActivity(screen, intent).setup();
    }

    /** The intent with which the screen started {@code expected}, skipping anything else it started. */
    private static Intent started(Activity screen, Class<?> expected) {
        // Each getNextStartedActivity call removes one intent, so anything started before the
        // wanted class is discarded. Reaching null means the queue is empty, and the loop ends in
        // an AssertionError.
        for (Intent intent; (intent = shadowOf(screen).getNextStartedActivity()) != null; ) {
            // Intents with no component, such as implicit ones, are skipped rather than compared.
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(expected.getName())) {
                return intent;
            }
        }
        throw new AssertionError(expected.getSimpleName() + " was not started");
    }

    @Test
    @SuppressWarnings("unchecked")
    public void fullscreenButtonsOpenTheirClocks() {
        // Each row holds a configuration screen, the button that opens fullscreen, the fullscreen
        // activity it must start, and the clock view class that activity must show.
        Object[][] screens = {
                {GoldClockWidgetConfigureActivity.class, R.id.btFull, FullscreenGoldClock.class, GoldClock.class},
                {BlueCircleWidgetConfigureActivity.class, R.id.btFullscreen, FullscreenBlueCircle.class, BlueCircle.class},
                {BlueCircleProWidgetConfigureActivity.class, R.id.btFullscreen, FullscreenBlueCirclePro.class, BlueCirclePro.class},
                {NornevanChronographWidgetProConfigureActivity.class, R.id.btFull, FullscreenChronographPro.class, NornevanChronographPro.class},
        };
        for (Object[] s : screens) {
            Activity screen = open((Class<Activity>) s[0]).get();
            screen.findViewById((int) s[1]).performClick();
            Intent intent = started(screen, (Class<?>) s[2]);

            // Launches the fullscreen activity with the intent the button actually built, so any
            // extras the screen put there reach it.
            Activity fullscreen = Robolectric.buildActivity((Class<Activity>) s[2], intent).setup().get();
            // The first child of android.R.id.content is the view the activity set as its content.
            View content = ((ViewGroup) fullscreen.findViewById(android.R.id.content)).getChildAt(0);
            // On failure the message names the class actually shown.
            assertTrue(content.getClass().getSimpleName(), ((Class<?>) s[3]).isInstance(content));
        }
    }

    @Test
    public void colourPickerSavesUnderTheKeyItWasGivenAndTheScreenShowsIt() {
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("CWW", 0);
        // 0xFF336699 splits into alpha 0xFF, red 0x33, green 0x66 and blue 0x99, stored under the
        // key the picker is expected to receive.
        prefs.edit().putInt("centertext_color2", 0xFF336699).commit();
        ActivityController<CenterTextWidgetConfigureActivity> controller = open(CenterTextWidgetConfigureActivity.class);
        CenterTextWidgetConfigureActivity screen = controller.get();
        screen.findViewById(R.id.btColor2).performClick();
        Intent intent = started(screen, ColorPickerActivity.class);

        ColorPickerActivity picker = Robolectric.buildActivity(ColorPickerActivity.class, intent).setup().get();
        // A red slider at 0x33 (51) shows the picker loaded the colour from the key the screen
        // gave it.
        assertEquals(0x33, ((SeekBar) picker.findViewById(R.id.seekRed)).getProgress());
        ((SeekBar) picker.findViewById(R.id.seekAlpha)).setProgress(0x80);
        ((SeekBar) picker.findViewById(R.id.seekGreen)).setProgress(0xCC);
        // OK combines the sliders. Alpha 0x80 and green 0xCC were changed, while red 0x33 and blue
        // 0x99 were left alone, which gives 0x8033CC99 under the same key.
        picker.findViewById(R.id.btOk).performClick();
        assertTrue(picker.isFinishing());
        assertEquals(0x8033CC99, prefs.getInt("centertext_color2", 0));

        // Back from the picker, the screen shows the saved colour.
        controller.pause().stop().restart();
        // After the restart the screen reads the key again and shows it as uppercase hex with
        // alpha first, "#8033CC99".
        assertEquals("#8033CC99", ((EditText) screen.findViewById(R.id.ColorText02)).getText().toString());
    }
}
