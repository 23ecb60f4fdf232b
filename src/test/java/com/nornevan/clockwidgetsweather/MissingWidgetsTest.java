/*
 * Robolectric tests with native graphics that send widget update broadcasts straight to providers
 * and inspect the bitmaps the widgets put into their ImageViews. HomeScreenShadow is installed, so
 * provider-wide updates reach the created ids and each id's layouts are recorded. The tests cover
 * the pro lock, the FlatWeather panel colours, the AmbientSciFi weather switch, when an update
 * starts a weather fetch, and the once-a-second redraw. setUp turns the screen on, stores a
 * forecast fetched this second and resets WeatherFetcher.statusText, so only a newly started fetch
 * can change that text. tearDown turns the test pro flag off.
 */
package com.nornevan.clockwidgetsweather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.os.PowerManager;
import android.widget.ImageView;

import com.nornevan.clockwidgetsweather.Clocks.BlueCirclePro;
import com.nornevan.clockwidgetsweather.Clocks.GoldClock;
import com.nornevan.clockwidgetsweather.Clocks.NornevanChronographPro;
import com.revenuecat.purchases.Purchases;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.time.Duration;
import java.util.Arrays;

import app.clockwidget.PurchaseHelper;
import app.clockwidget.WeatherFetcher;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = HomeScreenShadow.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MissingWidgetsTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = context.getSharedPreferences("CWW", 0);
    /**
     * The shadow of the app's AppWidgetManager, which creates widget ids and returns the view each
     * id currently shows.
     */
    private final ShadowAppWidgetManager home = shadowOf(AppWidgetManager.getInstance(context));

    @Before
    public void setUp() {
        // The redraw timer test depends on the screen starting out as on.
        shadowOf(context.getSystemService(PowerManager.class)).setIsInteractive(true);
        // A forecast fetched just now, so no update starts another fetch.
        prefs.edit().putLong("weatherTimeGot", System.currentTimeMillis() / 1000)
                .putString("weatherText0", "21").putString("weatherIcon0", "clearsky_day").commit();
        // Any value other than "Can't Get Location" works here, since the fetch test only checks
        // whether a fetch changed it to that text.
        WeatherFetcher.statusText = "Updt..";
    }

    @After
    public void tearDown() {
        // Turns the pro flag off so no later test starts as a buyer.
        Purchases.setProActiveForTests(false);
    }

    /** Sends the update that the system and ForegroundService send to the placed widget. */
    private void update(AppWidgetProvider provider, int id) {
        // Calls onReceive directly on the test thread with a single id, so the widget draws before
        // the call returns.
        provider.onReceive(context, new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{id}));
    }

    /** The widget's picture as the home screen shows it. */
    private ImageView image(int id, int imageViewId) {
        // getViewFor gives the view inflated from the most recent RemoteViews sent to that id.
        return home.getViewFor(id).findViewById(imageViewId);
    }

    private static Bitmap bitmap(ImageView image) {
        // Assumes the ImageView holds a BitmapDrawable; any other drawable raises a
        // ClassCastException.
        return ((BitmapDrawable) image.getDrawable()).getBitmap();
    }

    /** How many pixels of the rectangle are not fully transparent. */
    private static int drawnPixels(Bitmap bitmap, int left, int top, int right, int bottom) {
        int count = 0;
        // The rectangle is half-open: the left and top edges are counted, the right and bottom
        // edges are not.
        for (int y = top; y < bottom; y++) {
            for (int x = left; x < right; x++) {
                if (Color.alpha(bitmap.getPixel(x, y)) != 0) count++;
            }
        }
        return count;
    }

    private static boolean contains(Bitmap bitmap, int color) {
        // Scans rows top to bottom and needs an exact ARGB match, so a colour that differs only in
        // alpha does not count.
        for (int y = 0; y < bitmap.getHeight(); y++) {
            for (int x = 0; x < bitmap.getWidth(); x++) {
                if (bitmap.getPixel(x, y) == color) return true;
            }
        }
        return false;
    }

    @Test
    public void proClocksDrawTheLockUntilTheProEntitlementIsBought() {
        // Draws the locked drawable at its intrinsic size and takes its centre pixel as the colour
        // the widgets should show while unpaid.
        Drawable lockDrawable = context.getDrawable(R.drawable.locked);
        Bitmap lock = Bitmap.createBitmap(lockDrawable.getIntrinsicWidth(), lockDrawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        lockDrawable.setBounds(0, 0, lock.getWidth(), lock.getHeight());
        lockDrawable.draw(new Canvas(lock));
        int lockColor = lock.getPixel(lock.getWidth() / 2, lock.getHeight() / 2);

        // Each row holds a provider, the layout to create its widget with, and the ImageView that
        // holds its drawing.
        Object[][] widgets = {
                {new GoldClockWidget(), R.layout.goldclock_widget, R.id.imageView20},
                {new BlueCircleProWidget(), R.layout.bluecirclepro_widget, R.id.imageView23},
                {new NornevanChronographWidgetPro(), R.layout.byteninechronographpro_widget, R.id.imageView20},
        };
        // Runs unpaid first and then paid. Each round refreshes PurchaseHelper so the widgets see
        // the new pro flag, and each widget gets a new id every round.
        for (boolean paid : new boolean[]{false, true}) {
            Purchases.setProActiveForTests(paid);
            new PurchaseHelper(context).refreshPurchases();
            for (Object[] widget : widgets) {
                AppWidgetProvider provider = (AppWidgetProvider) widget[0];
                int id = home.createWidget(provider.getClass(), (int) widget[1]);
                // The lock blinks; each clock shows it from the first frame of its cycle.
                GoldClock.lockFrameCount = 0;
                BlueCirclePro.lockFrames = 0;
                NornevanChronographPro.lockedFrames = 0;
                update(provider, id);

                // Pixel (720, 720) of the widget bitmap must match the lock's centre colour while
                // unpaid and differ from it once paid.
                int centre = bitmap(image(id, (int) widget[2])).getPixel(720, 720);
                if (paid) {
                    assertNotEquals(provider.getClass().getSimpleName(), lockColor, centre);
                } else {
                    assertEquals(provider.getClass().getSimpleName(), lockColor, centre);
                }
            }
        }
    }

    @Test
    public void flatWeatherPanelFollowsItsScreensColourSettings() {
        FlatWeatherWidget provider = new FlatWeatherWidget();
        // createWidget binds a new id to FlatWeatherWidget with its layout, and the provider
        // object draws into it.
        int id = home.createWidget(FlatWeatherWidget.class, R.layout.flatweather_widget);

        // Dark mode with transparency 200 and red as colour1: corner pixel (5, 5) must be black
        // with alpha 200, and some pixel must be exactly red.
        prefs.edit().putBoolean("flatweather_darkLight", false).putInt("flatweather_transparency", 200)
                .putInt("flatweather_color1", 0xFFFF0000).commit();
        update(provider, id);
        Bitmap dark = bitmap(image(id, R.id.imageView17));
        assertEquals(Color.argb(200, 0, 0, 0), dark.getPixel(5, 5));
        assertTrue(contains(dark, 0xFFFF0000));

        // Light mode with transparency 150 and blue: the corner turns white with alpha 150, and
        // blue must appear somewhere.
        prefs.edit().putBoolean("flatweather_darkLight", true).putInt("flatweather_transparency", 150)
                .putInt("flatweather_color1", 0xFF0000FF).commit();
        update(provider, id);
        Bitmap light = bitmap(image(id, R.id.imageView17));
        assertEquals(Color.argb(150, 255, 255, 255), light.getPixel(5, 5));
        assertTrue(contains(light, 0xFF0000FF));
    }

    @Test
    public void ambientSciFiShowsTheWeatherOnlyWhenSwitchedOn() {
        AmbientSciFiWidget provider = new AmbientSciFiWidget();
        int id = home.createWidget(AmbientSciFiWidget.class, R.layout.ambientscifi_widget);

        // With the weather off and personal text empty, rows 370 to 505 across x 0 to 1439 must
        // contain no drawn pixel at all.
        prefs.edit().putBoolean("ambientscifi_showWeather", false).putString("ambientscifi_perstext1", "").commit();
        update(provider, id);
        assertEquals(0, drawnPixels(bitmap(image(id, R.id.imageView19)), 0, 370, 1440, 506));

        prefs.edit().putBoolean("ambientscifi_showWeather", true).commit();
        update(provider, id);
        // Switched on, the same band must hold more than 1000 drawn pixels.
        assertTrue(drawnPixels(bitmap(image(id, R.id.imageView19)), 0, 370, 1440, 506) > 1000);
    }

    @Test
    public void updateFetchesTheWeatherOnlyWhenOnAndOlderThanItsPeriod() {
        AmbientSciFiWidget provider = new AmbientSciFiWidget();
        int id = home.createWidget(AmbientSciFiWidget.class, R.layout.ambientscifi_widget);
        // Seconds, the unit weatherTimeGot is stored in.
        long now = System.currentTimeMillis() / 1000;
        // {weather switch, seconds since the last fetch, overloaded, fetch expected}
        Object[][] cases = {
                {true, 600L, false, false},
                {true, 3600L, true, false},
                {false, 3600L, false, false},
                {true, 3600L, false, true},
        };
        // Only the last case fetches. A forecast 600 seconds old is too recent, the overload flag
        // blocks a 3600-second-old one, and the switch being off blocks it too.
        for (Object[] c : cases) {
            prefs.edit().putBoolean("ambientscifi_showWeather", (boolean) c[0])
                    .putLong("weatherTimeGot", now - (long) c[1]).putBoolean("weatherOverload", (boolean) c[2]).commit();
            update(provider, id);
            // Lets 100 ms of main-looper time pass so a posted fetch can run and set its status.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // Without a device location a fetch ends at once in "Can't Get Location".
            assertEquals(Arrays.toString(c), (boolean) c[3], WeatherFetcher.statusText.equals("Can't Get Location"));
        }
    }

    @Test
    public void timerRedrawsEverySecondOnlyWhileTheScreenIsOn() {
        // Clears the static timer an earlier test may have left before this widget's first update.
        AmbientSciFiWidget.tickTimer = null;
        AmbientSciFiWidget provider = new AmbientSciFiWidget();
        int id = home.createWidget(AmbientSciFiWidget.class, R.layout.ambientscifi_widget);
        update(provider, id);

        // Layouts recorded so far for this id. Three seconds of looper time must add at least
        // three redraws.
        int sent = HomeScreenShadow.layoutsSentTo(id).size();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(HomeScreenShadow.layoutsSentTo(id).size() >= sent + 3);

        // With the screen off, the next three seconds must add no redraw at all.
        shadowOf(context.getSystemService(PowerManager.class)).setIsInteractive(false);
        sent = HomeScreenShadow.layoutsSentTo(id).size();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(sent, HomeScreenShadow.layoutsSentTo(id).size());
    }
}
