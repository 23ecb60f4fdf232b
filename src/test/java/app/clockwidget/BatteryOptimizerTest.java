/*
 * Tests BatteryOptimizer under Robolectric, setting the exemption through the PowerManager shadow.
 * When the app is not exempt, checkAndRequest returns false and shows one non-cancelable dialog. A
 * repeat call reuses that dialog, and its positive button starts the system exemption request for
 * this package. When the app is exempt, the call returns true with no dialog, and dismissDialog
 * lets the next call build a fresh dialog. The dialog outlives each call, so tearDown dismisses it
 * to keep the tests independent.
 */
package app.clockwidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.PowerManager;
import android.provider.Settings;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class BatteryOptimizerTest {

    private Activity activity;

    @Before
    public void setUp() {
        // A set-up activity is needed because the dialog attaches to it and the started intent is
        // recorded on it.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        // Without this, a dialog held from one test would still be present, and reused, in the
        // next.
        BatteryOptimizer.dismissDialog();
    }

    private void setExempt(boolean exempt) {
        PowerManager pm = (PowerManager) activity.getSystemService(Context.POWER_SERVICE);
        // The shadow keys exemption by package name, so this must be the same package the
        // optimizer checks.
        shadowOf(pm).setIgnoringBatteryOptimizations(activity.getPackageName(), exempt);
    }

    @Test
    public void notExemptShowsOneDialogWhoseOkOpensTheSystemRequest() {
        setExempt(false);
        assertFalse(BatteryOptimizer.checkAndRequest(activity));
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertFalse(shadowOf(dialog).isCancelable());

        // A second call while the dialog is up returns false without a new dialog: the latest
        // dialog is the same object and exactly one has been shown.
        assertFalse(BatteryOptimizer.checkAndRequest(activity));
        assertSame(dialog, ShadowAlertDialog.getLatestDialog());
        assertEquals(1, ShadowAlertDialog.getShownDialogs().size());

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper lets work posted by the click run before the started activity is
        // read.
        ShadowLooper.idleMainLooper();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, started.getAction());
        // The data URI is "package:" followed by the application id.
        assertEquals("package:com.nornevan.clockwidgetsweather", started.getData().toString());
    }

    @Test
    public void exemptReturnsTrueAndShowsNothing() {
        setExempt(true);
        assertTrue(BatteryOptimizer.checkAndRequest(activity));
        assertEquals(0, ShadowAlertDialog.getShownDialogs().size());
        assertTrue(BatteryOptimizer.isIgnoringBatteryOptimization(activity));
        // Switching the exemption back off shows that isIgnoringBatteryOptimization reads the
        // current state on each call.
        setExempt(false);
        assertFalse(BatteryOptimizer.isIgnoringBatteryOptimization(activity));
    }

    @Test
    public void dismissDialogLetsTheNextCallShowANewDialog() {
        setExempt(false);
        BatteryOptimizer.checkAndRequest(activity);
        AlertDialog first = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        BatteryOptimizer.dismissDialog();
        assertFalse(first.isShowing());
        BatteryOptimizer.checkAndRequest(activity);
        AlertDialog second = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertNotSame(first, second);
        assertTrue(second.isShowing());
    }
}
