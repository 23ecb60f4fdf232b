/*
 * Robolectric tests that open widget configuration screens for widget id 7 and check what their
 * buttons, switches and permission callbacks do. The tests watch the "CWW" shared preferences,
 * started intents and dialogs. Each test seeds preferences or shadow system state first, builds
 * the screen through open (setup runs create, start and resume), then clicks views and reads back
 * what happened. After every test, tearDown closes whatever dialog BatteryOptimizer is holding.
 */
package com.nornevan.clockwidgetsweather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.PowerManager;
import android.provider.Settings;
import android.text.SpannableString;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Switch;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPackageManager;

import app.clockwidget.BatteryOptimizer;

@RunWith(RobolectricTestRunner.class)
public class ConfigScreenTest {
    /**
     * The application's "CWW" preferences file. Tests seed inputs here before a screen opens and
     * read back the keys the screen writes.
     */
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        prefs = RuntimeEnvironment.getApplication().getSharedPreferences("CWW", Context.MODE_PRIVATE);
    }

    @After
    public void tearDown() {
        BatteryOptimizer.dismissDialog();
    }

    /**
     * Passes EXTRA_APPWIDGET_ID 7, as a home screen does for a newly placed widget, and runs setup
     * so the views exist before any click. The same id 7 is why the locale test expects the key
     * "appwidget7_configured".
     */
    private <T extends Activity> T open(Class<T> screen) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 7);
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    @Test
    public void anEmptyShortcutOffersInstalledAppsAndThenStartsTheChosenOne() {
        // Installs a fake package with a label and an icon so the screen's app picker has
        // something to offer.
        ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        PackageInfo notes = new PackageInfo();
        notes.packageName = "org.example.notes";
        notes.applicationInfo = new ApplicationInfo();
        notes.applicationInfo.packageName = notes.packageName;
        notes.applicationInfo.nonLocalizedLabel = new SpannableString("Notes"); // a styled label, as some apps have
        packages.installPackage(notes);
        packages.setApplicationIcon(notes.packageName, new ColorDrawable(Color.BLUE));
        // Registers a Main activity with an ACTION_MAIN and CATEGORY_LAUNCHER filter; that filter
        // is what makes the package launchable and lets the second click start it.
        ComponentName main = new ComponentName(notes.packageName, notes.packageName + ".Main");
        packages.addActivityIfNotPresent(main);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        packages.addIntentFilterForActivity(main, launcher);

        StandardTextWidgetConfigureActivity screen = open(StandardTextWidgetConfigureActivity.class);
        Button slot = screen.findViewById(R.id.btApp1);
        slot.performClick();
        AlertDialog picker = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ListView offered = picker.getListView();
        // The value stays -1 if nothing matches. String.equals only matches a String item, so the
        // picker must turn the SpannableString label into a plain String for "Notes" to be found.
        int choice = -1;
        for (int i = 0; i < offered.getCount(); i++)
            if ("Notes".equals(offered.getItemAtPosition(i))) choice = i;
        assertTrue("the installed app is offered", choice >= 0);
        shadowOf(picker).clickOnItem(choice);

        // Picking the item stores the package name under "standardtext_btApp1Pref", and the button
        // text changes to the app's label.
        assertEquals("org.example.notes", prefs.getString("standardtext_btApp1Pref", ""));
        assertEquals("Notes", slot.getText().toString());
        // Clears the queue so the next check sees only what the second click starts, which is now
        // the stored app's launcher activity.
        shadowOf(screen).clearNextStartedActivities();
        slot.performClick();
        assertEquals(main, shadowOf(screen).getNextStartedActivity().getComponent());
    }

    @Test
    public void theBatteryButtonAsksForTheExemptionOnlyWhenNotExempt() {
        Context app = RuntimeEnvironment.getApplication();
        PowerManager power = app.getSystemService(PowerManager.class);
        // Marks the app as not exempt, so the click starts
        // ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS with a "package:" URI naming this app.
        shadowOf(power).setIgnoringBatteryOptimizations(app.getPackageName(), false);
        OrangeCircleWidgetConfigureActivity screen = open(OrangeCircleWidgetConfigureActivity.class);
        shadowOf(screen).clearNextStartedActivities();
        screen.findViewById(R.id.btPower).performClick();
        Intent request = shadowOf(screen).getNextStartedActivity();
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, request.getAction());
        assertEquals("package:" + app.getPackageName(), request.getDataString());

        // getNextStartedActivity already consumed the first request. With the exemption granted,
        // the second click must start nothing, so the queue returns null.
        shadowOf(power).setIgnoringBatteryOptimizations(app.getPackageName(), true);
        screen.findViewById(R.id.btPower).performClick();
        assertNull(shadowOf(screen).getNextStartedActivity());
    }

    @Test
    public void aPendingLocationRequestKeepsTheScreenOpenUntilItIsAnswered() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DarkMinimalWidgetConfigureActivity.class)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 7);
        // Keeps the controller rather than just the activity so the test can pause and resume the
        // screen itself.
        ActivityController<DarkMinimalWidgetConfigureActivity> controller =
                Robolectric.buildActivity(DarkMinimalWidgetConfigureActivity.class, intent).setup();
        DarkMinimalWidgetConfigureActivity screen = controller.get();
        // No location permission is granted in this test, so the call returns false and leaves a
        // permission request pending.
        assertFalse(screen.ensureLocationAccess(screen));
        controller.pause(); // the system's permission dialog covers the screen
        // While the request is pending, pausing must not finish the screen.
        assertFalse(screen.isFinishing());

        // Request code 1 with both results -1, which is PackageManager.PERMISSION_DENIED, answers
        // the request with a refusal.
        screen.onRequestPermissionsResult(1, new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION}, new int[]{-1, -1});
        // Once the answer has arrived, the next resume and pause finish the screen.
        controller.resume().pause();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void theConfiguredFlagThatTheSweepLooksForKeepsItsKeyInALanguageWithOtherDigits() {
        RuntimeEnvironment.setQualifiers("fa"); // Persian writes 7 as \u06F7
        open(WordClockWidgetConfigureActivity.class);
        // The flag must be stored with the ASCII digit 7 even under a locale whose digits differ,
        // because it is read back under this exact key.
        assertTrue(prefs.getBoolean("appwidget7_configured", false));
    }

    @Test
    public void approximateLocationAloneServesTheWeather() {
        Context app = RuntimeEnvironment.getApplication();
        // Grants only coarse location; fine location stays denied.
        shadowOf((Application) app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        Location near = new Location(LocationManager.NETWORK_PROVIDER);
        near.setLatitude(59.9);
        near.setLongitude(10.7);
        // Puts a last known network fix at latitude 59.9 and longitude 10.7 for the screen to
        // find.
        shadowOf(app.getSystemService(LocationManager.class)).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, near);
        prefs.edit().putString("forecastBaseUrl", "http://localhost:1/").apply(); // no forecast server
        BlueCircleWidgetConfigureActivity screen = open(BlueCircleWidgetConfigureActivity.class);
        // Coarse permission alone must be enough for this call to return true.
        assertTrue(screen.ensureLocationPermission(screen));
        // Runs the work posted to the main looper, which stores the location even though the
        // forecast request cannot connect.
        ShadowLooper.idleMainLooper();
        // The latitude is stored as a float, so the check allows 0.01 of rounding.
        assertEquals(59.9f, prefs.getFloat("weatherLatitude", 0), 0.01f);
    }

    @Test
    public void thePurchaseButtonOpensThePurchaseScreen() {
        GoldClockWidgetConfigureActivity screen = open(GoldClockWidgetConfigureActivity.class);
        shadowOf(screen).clearNextStartedActivities();
        // btMain must start PurchaseActivity; the check compares the component's class name only.
        screen.findViewById(R.id.btMain).performClick();
        assertEquals(PurchaseActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void flatWeatherShowsItsSavedLightDarkAndDateSwitchesAndSavesTheDateSwitch() {
        // Seeds darkLight true and dateswitch false so the screen must show each saved state, not
        // a default.
        prefs.edit().putBoolean("flatweather_darkLight", true).putBoolean("flatweather_dateswitch", false).apply();
        FlatWeatherWidgetConfigureActivity screen = open(FlatWeatherWidgetConfigureActivity.class);
        Switch darkLight = screen.findViewById(R.id.switch6);
        Switch date = screen.findViewById(R.id.switch2);
        assertTrue(darkLight.isChecked());
        assertFalse(date.isChecked());

        // Clicking the unchecked date switch turns it on, and the screen saves true under the same
        // key it read.
        date.performClick();
        assertTrue(prefs.getBoolean("flatweather_dateswitch", false));
    }
}
