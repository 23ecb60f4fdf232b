/*
 * Exercises every widget listed in WIDGETS on a simulated home screen. The main test binds each
 * provider, toggles one switch on its configure screen and presses Add. It then checks the saved
 * preference, the activity result, the configured flag, the layouts sent and where a tap leads.
 * Next it has a ForegroundService push one update, and checks that every image is non-transparent
 * and still opens its screen. Further tests cover restored ids, recreated configure screens, and
 * two widgets' lowest drawn lines.
 */
package com.nornevan.clockwidgetsweather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.PowerManager;
import android.os.SystemClock;
import android.widget.ImageView;
import android.widget.Switch;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import widget.AnalogMeterWidgetProvider;
import widget.CenterTextWidgetProvider;
import widget.DarkMinimalWidget;
import widget.FlipClockWidgetProvider;
import widget.MeterWidgetProvider;
import widget.Orbit24Widget;
import widget.SciFiDarkWidgetProvider;
import widget.SimpleBarWidget;
import widget.StandardTextWidget;
import widget.TextLineWidget;
import widget.WordClockWidget;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = HomeScreenShadow.class, qualifiers = "w411dp-h891dp-xxhdpi")
public class WidgetsTest {
    /** provider, its config screen, its widget layout and ImageView, a switch of the screen and its key */
    private static final Object[][] WIDGETS = {
            {AnalogMeterWidgetProvider.class, AnalogMeterWidgetConfigureActivity.class, R.layout.analogmeter_widget, R.id.imageView7, R.id.switch3, "analogmeter_24h"},
            {CenterTextWidgetProvider.class, CenterTextWidgetConfigureActivity.class, R.layout.centertext_widget, R.id.imageView15, R.id.switch5, "centertext_24h"},
            {DarkMinimalWidget.class, DarkMinimalWidgetConfigureActivity.class, R.layout.darkminimal_widget, R.id.imageView18, R.id.switch3, "darkminimal_24h"},
            {FlipClockWidgetProvider.class, FlipClockWidgetConfigureActivity.class, R.layout.flipclock_widget, R.id.imageView8, R.id.switch3, "flipclock_24h"},
            {MeterWidgetProvider.class, MeterWidgetConfigureActivity.class, R.layout.meter_widget, R.id.imageView6, R.id.switch3, "meter_24h"},
            {Orbit24Widget.class, Orbit24WidgetConfigureActivity.class, R.layout.orbit24_widget, R.id.imageView2, R.id.switch1, "orbit24_secswitch"},
            {SciFiDarkWidgetProvider.class, SciFiDarkWidgetConfigureActivity.class, R.layout.scifidark_widget, R.id.imageView4, R.id.switch1, "scifidark_perspective"},
            {SimpleBarWidget.class, SimpleBarWidgetConfigureActivity.class, R.layout.simplebar_widget, R.id.imageView12, R.id.switch3, "simplebar_24h"},
            {StandardTextWidget.class, StandardTextWidgetConfigureActivity.class, R.layout.standardtext_widget, R.id.imageView14, R.id.switch5, "standardtext_24h"},
            {TextLineWidget.class, TextLineWidgetConfigureActivity.class, R.layout.textline_widget, R.id.imageView11, R.id.switch1, "textline_perspective"},
            {WordClockWidget.class, WordClockWidgetConfigureActivity.class, R.layout.wordclock_widget, R.id.imageView5, R.id.switch1, "wordclock_perspective"},
            {BlueCircleWidget.class, BlueCircleWidgetConfigureActivity.class, R.layout.bluecircle_widget, R.id.imageView13, R.id.switch3, "bluecircle_24h"},
            {GreyAnalogWidget.class, GreyAnalogWidgetConfigureActivity.class, R.layout.greyanalog_widget, R.id.imageView1, R.id.switch1, "greyanalog_secswitch"},
            {NornevanChronographWidget.class, NornevanChronographWidgetConfigureActivity.class, R.layout.byteninechronograph_widget, R.id.imageView20, R.id.switch1, "byteninechronograph_secswitch"},
            {OrangeCircleWidget.class, OrangeCircleWidgetConfigureActivity.class, R.layout.orangecircle_widget, R.id.imageView16, R.id.switch3, "orangecircle_24h"},
            {WhiteCircleWidget.class, WhiteCircleWidgetConfigureActivity.class, R.layout.whitecircle_widget, R.id.imageView24, R.id.switch8, "whitecircle_24h"},
            {GoldClockWidget.class, GoldClockWidgetConfigureActivity.class, R.layout.goldclock_widget, R.id.imageView20, R.id.switch8, "goldclock_24h"},
            {BlueCircleProWidget.class, BlueCircleProWidgetConfigureActivity.class, R.layout.bluecirclepro_widget, R.id.imageView23, R.id.switch3, "bluecirclepro_24h"},
            {NornevanChronographWidgetPro.class, NornevanChronographWidgetProConfigureActivity.class, R.layout.byteninechronographpro_widget, R.id.imageView20, R.id.switch8, "byteninechronographpro_24h"},
            {FlatWeatherWidget.class, FlatWeatherWidgetConfigureActivity.class, R.layout.flatweather_widget, R.id.imageView17, R.id.switch3, "flatweather_24h"},
            {AmbientSciFiWidget.class, AmbientSciFiWidgetConfigureActivity.class, R.layout.ambientscifi_widget, R.id.imageView19, R.id.switch3, "ambientscifi_24h"},
    };

    private Application app;
    private AppWidgetManager widgetManager;
    /**
     * The CWW preference file, where configure screens save their switch keys and the
     * appwidget<id>_configured flags.
     */
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf(app.getSystemService(PowerManager.class)).setIsInteractive(true);
        widgetManager = AppWidgetManager.getInstance(app);
        prefs = app.getSharedPreferences("CWW", Context.MODE_PRIVATE);
    }

    @Test
    public void eachWidgetIsPlacedConfiguredDrawnAndOpensItsScreen() {
        shadowOf(widgetManager).setAlwaysRecreateViewsDuringUpdate(true); // as on a phone, each update replaces the views
        int[] ids = new int[WIDGETS.length];
        for (int i = 0; i < WIDGETS.length; i++) {
            Object[] w = WIDGETS[i];
            Class<?> provider = (Class<?>) w[0];
            @SuppressWarnings("unchecked") Class<? extends Activity> screen = (Class<? extends Activity>) w[1];
            String name = provider.getSimpleName();
            // Ids run from 100 upward, so the 21 rows use 100 to 120, apart from the 200, 300 and
            // 400 ranges of the other tests.
            int id = 100 + i;
            ids[i] = id;
            shadowOf(widgetManager).bindAppWidgetId(id, new ComponentName(app, provider));

            Activity activity = Robolectric.buildActivity(screen,
                    new Intent(app, screen).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)).setup().get();
            // Column 4 is the switch to toggle and column 5 the preference key it must write, e.g.
            // switch3 and analogmeter_24h for the first row.
            Switch aSwitch = activity.findViewById((Integer) w[4]);
            aSwitch.performClick();
            assertTrue(name + " saves " + w[5], prefs.contains((String) w[5]));
            // The default is the opposite of the switch state, so the check fails unless the
            // stored value equals the state after the click.
            assertEquals(name + " " + w[5], aSwitch.isChecked(), prefs.getBoolean((String) w[5], !aSwitch.isChecked()));

            activity.findViewById(R.id.btAdd).performClick();
            // Add must answer the host with RESULT_OK and this same id, and mark the id
            // configured; e.g. row 0 sets appwidget100_configured.
            assertEquals(name, Activity.RESULT_OK, shadowOf(activity).getResultCode());
            assertEquals(name, id, shadowOf(activity).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
            assertTrue(name, prefs.getBoolean("appwidget" + id + "_configured", false));
            // Advances 1.1 s of looper time, so any widget update posted by Add reaches the home
            // screen before the layouts sent to this id are checked.
            ShadowLooper.idleMainLooper(1100, TimeUnit.MILLISECONDS);
            // Every layout sent to this id must be the provider's own from column 2; an empty list
            // also passes.
            for (int layout : HomeScreenShadow.layoutsSentTo(id))
                assertEquals(name + " gets only its own layout", (int) w[2], layout);
            // Column 3 is the ImageView that must start the configure activity when tapped.
            assertTapOpens(name + " after Add", id, (Integer) w[3], screen);
        }

        // The service is only created and never given a start command. sendUpdateToWidgets is
        // called directly to push one update, after which every widget's image is checked.
        ServiceController<ForegroundService> service = Robolectric.buildService(ForegroundService.class).create();
        service.get().sendUpdateToWidgets();
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);

        for (int i = 0; i < WIDGETS.length; i++) {
            Object[] w = WIDGETS[i];
            String name = ((Class<?>) w[0]).getSimpleName();
            // With views recreated on each update, getViewFor returns what the latest update
            // built.
            ImageView image = shadowOf(widgetManager).getViewFor(ids[i]).findViewById((Integer) w[3]);
            assertNotNull(name, image.getDrawable());
            Bitmap bitmap = ((BitmapDrawable) image.getDrawable()).getBitmap();
            assertTrue(name + " draws its clock", drawn(bitmap));
            // The tap target must still work after the service's update, not only after the one
            // sent by Add.
            assertTapOpens(name + " drawn", ids[i], (Integer) w[3], (Class<?>) w[1]);
        }
        service.destroy();
    }

    @Test
    public void eachRestoredWidgetKeepsItsConfiguredFlagUnderItsNewId() {
        for (int i = 0; i < WIDGETS.length; i++) {
            Class<?> provider = (Class<?>) WIDGETS[i][0];
            int oldId = 200 + i, newId = 300 + i;
            // Only the old id is marked, so the provider must copy the flag, e.g. from
            // appwidget200_configured to appwidget300_configured for row 0.
            prefs.edit().putBoolean("appwidget" + oldId + "_configured", true).commit();
            shadowOf(widgetManager).bindAppWidgetId(newId, new ComponentName(app, provider));
            // The old and new id arrays are paired by position; there is one pair per provider
            // here.
            app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_RESTORED, null, app, provider)
                    .putExtra(AppWidgetManager.EXTRA_APPWIDGET_OLD_IDS, new int[]{oldId})
                    .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{newId}));
            // Lets the broadcast be delivered and handled on the main looper before the flag is
            // read.
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            assertTrue(provider.getSimpleName(), prefs.getBoolean("appwidget" + newId + "_configured", false));
        }
    }

    @Test
    public void eachScreenStaysOpenThroughARotation() {
        for (int i = 0; i < WIDGETS.length; i++) {
            @SuppressWarnings("unchecked") Class<? extends Activity> screen = (Class<? extends Activity>) WIDGETS[i][1];
            // Each screen gets its own id from 400 upward, and setup runs it to the resumed state.
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(screen,
                    new Intent(app, screen).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 400 + i)).setup();
            Activity before = controller.get();
            controller.recreate(); // as a rotation does
            // Neither the instance torn down by the recreate nor its replacement may be finishing,
            // so neither screen closed itself.
            assertFalse(screen.getSimpleName(), before.isFinishing());
            assertFalse(screen.getSimpleName(), controller.get().isFinishing());
        }
    }

    @Test
    @Config(qualifiers = "w320dp-h470dp-mdpi")
    public void flipClockOnANarrowScreenFillsItsHalvedBitmap() {
        SystemClock.setCurrentTimeMillis(1_800_000_030_000L); // 30 s past a minute: FlipClock redraws on update
        // The width is checked as an absolute 720 pixels, here on a 320 dp mdpi screen.
        Bitmap bitmap = update(1, FlipClockWidgetProvider.class, R.id.imageView8);
        assertEquals(720, bitmap.getWidth());
        // >>> 24 keeps the alpha byte. For the 720-wide bitmap the probe sits at x 90 and an
        // eighth of the height, and any non-zero alpha counts as drawn.
        assertTrue("the face's upper left quarter is on the bitmap", bitmap.getPixel(bitmap.getWidth() / 8, bitmap.getHeight() / 8) >>> 24 != 0);
    }

    @Test
    public void simpleBarAndFlipClockDrawTheirLowestLinesInsideTheirPictures() {
        SystemClock.setCurrentTimeMillis(1_800_000_030_000L); // 30 s past a minute: FlipClock redraws on update
        // Turns on the Mars line, which the SimpleBar check below looks for.
        prefs.edit().putBoolean("simplebar_mars", true).commit();
        Bitmap simpleBar = update(1, SimpleBarWidget.class, R.id.imageView12);
        // Counts exact 0xFF151518 pixels in the band x 0 to 720, y 530 to 580, around y 565; more
        // than 100 means the line landed inside the picture.
        assertTrue("the Mars distance line at y 565", count(simpleBar, 0xFF151518, 0, 530, 720, 580) > 100);

        // A second id keeps FlipClock's view apart from SimpleBar's.
        Bitmap flipClock = update(2, FlipClockWidgetProvider.class, R.id.imageView8);
        // The AM/PM marker is looked for as opaque white in the lower-left band x 0 to 150, y 640
        // to 690.
        assertTrue("the AM/PM marker at y 678", count(flipClock, 0xFFFFFFFF, 0, 640, 150, 690) > 100);
    }

    /**
     * Binds id to the provider, broadcasts one update for that id alone and runs 100 ms of looper
     * time. It returns the bitmap of the given ImageView in the resulting view, whose drawable
     * must be a BitmapDrawable.
     */
    private Bitmap update(int id, Class<?> provider, int imageId) {
        shadowOf(widgetManager).bindAppWidgetId(id, new ComponentName(app, provider));
        app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE, null, app, provider)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{id}));
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        ImageView image = shadowOf(widgetManager).getViewFor(id).findViewById(imageId);
        return ((BitmapDrawable) image.getDrawable()).getBitmap();
    }

    /**
     * Counts pixels exactly equal to color, alpha included, in the half-open box [left, right) by
     * [top, bottom). Right and bottom are clipped to the bitmap, so a box reaching past the edge
     * is no error; e.g. bottom 690 on a 680-high bitmap stops at row 679.
     */
    private static int count(Bitmap bitmap, int color, int left, int top, int right, int bottom) {
        int n = 0;
        for (int y = top; y < Math.min(bottom, bitmap.getHeight()); y++)
            for (int x = left; x < Math.min(right, bitmap.getWidth()); x++)
                if (bitmap.getPixel(x, y) == color) n++;
        return n;
    }

    /**
     * Clears earlier started activities, taps the given ImageView in the widget's current view,
     * and requires the next started activity to be screen. The what text is used in any failure
     * message.
     */
    private void assertTapOpens(String what, int id, int imageId, Class<?> screen) {
        shadowOf(app).clearNextStartedActivities();
        shadowOf(widgetManager).getViewFor(id).findViewById(imageId).performClick();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertNotNull(what + ": tap opens nothing", started);
        assertEquals(what, screen.getName(), started.getComponent().getClassName());
    }

    /**
     * Samples every fourth pixel in each direction, so a 720-wide bitmap is checked at 180 columns
     * per sampled row. It returns true at the first sample with non-zero alpha, so a mark thinner
     * than four pixels can fall between samples.
     */
    private static boolean drawn(Bitmap bitmap) {
        for (int y = 0; y < bitmap.getHeight(); y += 4)
            for (int x = 0; x < bitmap.getWidth(); x += 4)
                if (bitmap.getPixel(x, y) >>> 24 != 0) return true;
        return false;
    }
}
