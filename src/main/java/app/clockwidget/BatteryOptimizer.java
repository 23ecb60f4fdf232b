/*
 * Checks with PowerManager whether this app is exempt from battery optimization and, when it
 * isn't, shows a dialog whose OK button opens the system screen that asks the user to grant the
 * exemption. One static dialog is shared by checkAndRequest and dismissDialog. A second check made
 * while that dialog is showing does not build another one, and dismissDialog clears the reference
 * so the next check builds a fresh dialog.
 */
package app.clockwidget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

public class BatteryOptimizer {

    /**
     * Kept after the user presses OK, so isShowing, not null, decides whether a new dialog is
     * needed.
     */
    private static AlertDialog dialog;
    /**
     * Only turns the Log.e lines on or off.
     */
    private static boolean debugEnabled=true;

    // check if we have been given permision to stop battery optimization
    public static boolean checkAndRequest(final Context con) {
        PowerManager powerManager = (PowerManager) con.getSystemService(Context.POWER_SERVICE);
        if(debugEnabled) Log.e("checkBatteryOptimization", "checkBatteryOptimization - permissionCheck1: "+powerManager.isIgnoringBatteryOptimizations(con.getPackageName()));
        // Returns true with no UI when the app is already exempt. Otherwise it returns false even
        // after showing the dialog, so callers keep getting false until the user grants the
        // exemption and they check again.
        if(powerManager.isIgnoringBatteryOptimizations(con.getPackageName())) {
            return true;
        } else {
            // A new dialog is built only when none is showing, so repeated calls
            // don't show a second dialog.
            if(dialog==null || !dialog.isShowing()) {
                AlertDialog.Builder builder = new AlertDialog.Builder(con);
                // Back and outside taps don't close it, so OK is the only way out.
                builder.setCancelable(false);
                builder.setTitle("Permission Necessary");
                builder.setMessage("It is completely necessary to stop battery optimization of this App for the Clock widgets to work. Please press 'Allow' on the next permission screen to do so.");
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Toast.makeText(con, "Please Allow to STOP Battery Optimization for Clocks to Work!!", Toast.LENGTH_LONG).show();
                        // The "package:" URI points the request at this app's own package.
                        con.startActivity(new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Uri.parse("package:" + con.getPackageName())));
                    }
                });
                dialog = builder.create();
                dialog.show();
            }
        }
        return false;
    }

    // check if we have permision to stop battery optimization
    public static boolean isIgnoringBatteryOptimization(final Context con) {
        PowerManager powerManager = (PowerManager) con.getSystemService(Context.POWER_SERVICE);
        if(debugEnabled) Log.e("checkBatteryOptimization", "checkBatteryOptimizationOnly - permissionCheck1: "+powerManager.isIgnoringBatteryOptimizations(con.getPackageName()));
        return powerManager.isIgnoringBatteryOptimizations(con.getPackageName());
    }

    // dismiss the dialog
    public static void dismissDialog() {
        // A dialog that is already hidden keeps its reference, which is harmless because
        // checkAndRequest also tests isShowing.
        if(dialog!=null && dialog.isShowing()) {
            dialog.dismiss();
            dialog=null;
        }
    }
}
