/*
 * Shows the configuration screen for an Orbit24Widget and keeps its choices in the private "CWW"
 * preferences. onCreate reads the widget id from the launching intent, starts ForegroundService
 * and then calls setupViews. setupViews restores six app-shortcut slots, a text field and a
 * switch, attaches their listeners, marks this widget id as configured and deletes each other
 * Orbit24Widget id that lacks that mark. A short click on a slot launches its saved app, or opens
 * a picker when the slot is empty; a long click always opens the picker. The add button, and every
 * pause except a rotation, return RESULT_OK, finish the screen and update the widgets one second
 * later.
 */
package com.nornevan.clockwidgetsweather;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.appwidget.AppWidgetHost;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RemoteViews;
import android.widget.Switch;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import widget.Orbit24Widget;

import app.clockwidget.BatteryOptimizer;

/**
 * The configuration screen for the {@link Orbit24Widget Orbit24Widget} AppWidget.
 */
public class Orbit24WidgetConfigureActivity extends Activity {

    int state = 0;
    private final int requestCode = 123;
    private Button mainButton;
    private Button powerButton, addButton;
    private Button app1Button, app2Button, app3Button, app4Button, app5Button, app6Button;
    private Switch secureSwitch;
    private Boolean secureSwitchChecked;
    private EditText persistentText;
    /**
     * Id of the widget being configured, read from the launch intent in onCreate. It stays
     * AppWidgetManager.INVALID_APPWIDGET_ID when the intent carries no id, and setupViews then
     * writes no configured mark.
     */
    public int appWidgetId;
    /**
     * Layout for the one widget being configured, built from orbit24_widget in onCreate. The add
     * button's delayed task sets a click intent on it and pushes it to appWidgetId.
     */
    private RemoteViews widgetViews;
    /**
     * Result handed back to the widget host; it carries EXTRA_APPWIDGET_ID so the host can match
     * the result to the placed widget. onCreate sets it with RESULT_CANCELED and the end of
     * setupViews sets it with RESULT_OK.
     */
    public Intent resultIntent;
    private AppWidgetManager appWidgetManager;
    Activity mainActivity;
    /**
     * Holds the activity itself from construction on; the listeners use it for toasts, dialogs,
     * package lookups and widget updates.
     */
    Context context = this;
    /**
     * Package saved for slot 1 under orbit24_btApp1Pref. setupViews loads it, and every short
     * click reloads it, because a picker choice updates preferences but not this field. The fields
     * below do the same for slots 2 to 6 with keys orbit24_btApp2Pref to orbit24_btApp6Pref.
     */
    private String app1Package;
    private String app2Package;
    private String app3Package;
    private String app4Package;
    private String app5Package;
    private String app6Package;

    /**
     * Deletes every Orbit24Widget id that has no "appwidget<id>_configured" flag in preferences,
     * which drops widget instances whose setup was never completed. setupViews calls it only after
     * marking the current id, so the widget being configured survives.
     */
    private void removeUnconfiguredWidgets() {
        AppWidgetManager wm = AppWidgetManager.getInstance(this);
        // Host id 1 serves only as the handle for deleteAppWidgetId below.
        AppWidgetHost host = new AppWidgetHost(this, 1);

        SharedPreferences prefs = getSharedPreferences("CWW", Context.MODE_PRIVATE);
        // Lists every id currently bound to the Orbit24Widget provider of this package, the one
        // being configured included.
        int[] ids = wm.getAppWidgetIds(new ComponentName(this, Orbit24Widget.class));

        boolean isok = false;
        for (int id : ids) {
            Log.println(7,"configure","Checking WidgetId " + id);
            // Locale.ENGLISH keeps %d in ASCII digits, so the key matches the one setupViews
            // writes whatever the device locale is. A missing key reads false, so an id that was
            // never marked counts as unconfigured.
            boolean configured = prefs.getBoolean(String.format(Locale.ENGLISH, "appwidget%d_configured", id), false);
            if (configured) {
                isok = true;
            } else {
                // Example: with ids [5, 8] where setupViews marked only 8, id 5 is deleted here
                // and id 8 is kept.
                host.deleteAppWidgetId(id);
            }
        }
        // isok only says whether at least one marked id was found. Deletions happen either way, so
        // "NOT OK" means that none of the ids carried the mark.
        Log.println(7,"configure", isok?"WidgetId OK":"WidgetId NOT OK DELETED");
    }

    /**
     * Looks up every control of activity_orbit24_widget_configure, restores its state from "CWW"
     * preferences and attaches the listeners. It needs the content view, appWidgetManager,
     * widgetViews, appWidgetId and resultIntent that onCreate prepares first. The result stays
     * RESULT_CANCELED while the wiring runs and becomes RESULT_OK once it is done, so after that
     * even a back press tells the host the widget was configured.
     */
    private void setupViews() {
        // Replaces the cancel result from onCreate with one that carries no data; it holds only
        // until the RESULT_OK near the end of this method.
        setResult(RESULT_CANCELED);

        persistentText = (EditText) findViewById(R.id.ptext1);
        secureSwitch = (Switch) findViewById(R.id.switch1);
        // Captures the state the layout gives the switch, before the saved state is applied
        // further down.
        secureSwitchChecked = secureSwitch.isChecked();
        powerButton = (Button) findViewById(R.id.btPower);
        // If this package is already exempt from battery optimisation, only a confirmation toast
        // is shown. Otherwise the user is warned and the system request to exempt this package is
        // opened.
        powerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick( View v ) {

                Intent intent = new Intent();

                final String pkgName = getPackageName();

                String action = "android.settings.IGNORE_BATTERY_OPTIMIZATION_SETTINGS";
                intent.setAction( action );


                PowerManager pm = (PowerManager) context.getSystemService( Context.POWER_SERVICE );
                // This check alone decides between the toast branch and the request branch.
                boolean hasIgnoreOptimization = pm.isIgnoringBatteryOptimizations( getPackageName() );
                if( hasIgnoreOptimization ){
                    Toast.makeText( context, "Battery Optimization is Off, Clocks should run fine", Toast.LENGTH_LONG ).show();
                }
                else{
                    int iterations = 2;
                    // The same long toast is queued twice, so the message shows twice in a row.
                    for( int i = 0; i < iterations; i++ ){
                        Toast.makeText( context, "Please Allow to stop Battery Optimization for Clocks to work", Toast.LENGTH_LONG ).show();
                    }

                    // The package: URI names this app, so the system request is about this package
                    // only. Opening it pauses this screen, and onPause then commits and finishes
                    // it.
                    intent = new Intent( Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Uri.parse("package:" + pkgName));
                    startActivity( intent );
                }
            }
        });

        addButton = (Button) findViewById(R.id.btAdd);
        // Commits the configuration. The listener returns RESULT_OK with the widget id and
        // finishes at once, while a task posted for one second later updates the widgets.
        addButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Handler() binds to the looper of the current thread, the main thread here, so
                // the task runs on the UI thread after finish has returned. It uses only
                // appWidgetManager, widgetViews and context, which stay set after finish.
                Handler handler = new Handler();
                // The task runs 1000 ms after the click, by which time the screen is already
                // closing.
                handler.postDelayed(new Runnable() {
                    public void run() {
                        try {
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(""));

                            // Request code 0 with FLAG_IMMUTABLE; the wrapped intent is fixed when
                            // the PendingIntent is created, and whoever sends it cannot alter it.
                            PendingIntent pendingIntent = PendingIntent.getActivity(Orbit24WidgetConfigureActivity.this, 0, intent, PendingIntent.FLAG_IMMUTABLE);
                            widgetViews.setOnClickPendingIntent(R.id.imageView2, pendingIntent);

                            // Sends the whole widgetViews layout, with this click target on
                            // imageView2, to the single widget being configured.
                            appWidgetManager.updateAppWidget(appWidgetId, widgetViews);

                            // to make widget tappable
                            ComponentName thisWidget = new ComponentName(context, Orbit24Widget.class);
                            // A new layout whose imageView2 reopens this configure screen. It goes
                            // to every Orbit24Widget instance through the provider ComponentName,
                            // so it also replaces the layout just sent to appWidgetId.
                            RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.orbit24_widget);
                            Intent intent2 = new Intent(context, Orbit24WidgetConfigureActivity.class);
                            PendingIntent pendingIntent2 = PendingIntent.getActivity(context, 0, intent2, PendingIntent.FLAG_IMMUTABLE);
                            remoteViews.setOnClickPendingIntent(R.id.imageView2, pendingIntent2);
                            appWidgetManager.updateAppWidget(thisWidget, remoteViews);
                        }
                        finally{
                            // The finally block repeats both updates. When the try block completes
                            // they are sent twice; if it throws, the updates get a second attempt
                            // before the exception reaches the main looper.
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(""));

                            PendingIntent pendingIntent = PendingIntent.getActivity(Orbit24WidgetConfigureActivity.this, 0, intent, PendingIntent.FLAG_IMMUTABLE);
                            widgetViews.setOnClickPendingIntent(R.id.imageView2, pendingIntent);
                            appWidgetManager.updateAppWidget(appWidgetId, widgetViews);

                            //to make widget tappable
                            ComponentName thisWidget = new ComponentName(context, Orbit24Widget.class);
                            RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.orbit24_widget);
                            Intent intent2 = new Intent(context, Orbit24WidgetConfigureActivity.class);
                            PendingIntent pendingIntent2 = PendingIntent.getActivity(context, 0, intent2, PendingIntent.FLAG_IMMUTABLE);
                            remoteViews.setOnClickPendingIntent(R.id.imageView2, pendingIntent2);
                            appWidgetManager.updateAppWidget(thisWidget, remoteViews);
                        }
                    }

                }, 1000);

                // The host reads this result to keep the widget on the home screen; the delayed
                // task above does not depend on it.
                final Intent resultValue = new Intent();
                resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
                setResult(RESULT_OK, resultValue);
                // Because finish is called here, the delayed task always runs after the activity
                // has started closing.
                finish();
            }
        });
        mainButton = (Button) findViewById(R.id.btMain);
        // Opens PurchaseActivity and then runs the add button's listener. This screen therefore
        // returns RESULT_OK and finishes while the purchase screen opens on top.
        mainButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent myIntent = new Intent(Orbit24WidgetConfigureActivity.this, PurchaseActivity.class);
                Orbit24WidgetConfigureActivity.this.startActivity(myIntent);
                // performClick runs the add listener at once on this thread, so finish is
                // requested within the same click.
                addButton.performClick();
            }
        });
        // One preferences handle shared by all listeners below. Each slot key has the form
        // orbit24_btApp<n>Pref and holds a package name.
        SharedPreferences prefs = getSharedPreferences("CWW", Context.MODE_PRIVATE);

        app1Button = (Button) findViewById(R.id.btApp1);
        // A slot with no saved package reads the default and keeps the icon and text from the
        // layout.
        app1Package = prefs.getString("orbit24_btApp1Pref", "");
        if(!app1Package.equals("")) {
            try {
                // Both lookups throw NameNotFoundException when the saved package is no longer
                // installed. The catch then leaves the button as laid out and keeps the preference
                // unchanged.
                ApplicationInfo ai = getPackageManager().getApplicationInfo(app1Package, 0);
                Drawable appIcon = getPackageManager().getApplicationIcon(app1Package);
                String appName = getPackageManager().getApplicationLabel(ai).toString();
                // The bounds are needed because setCompoundDrawables, unlike its
                // WithIntrinsicBounds variant, draws the drawable at its current bounds; every
                // slot uses 110 by 110 pixels.
                appIcon.setBounds(0, 0, 110,110); // Set the correct size
                // The icon goes in the top position, above the app label that replaces the button
                // text.
                app1Button.setCompoundDrawables(null,appIcon,null,null);
                app1Button.setText(appName);
                app1Button.setBackgroundColor(Color.TRANSPARENT);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
        // A short click launches the saved app, or opens the picker when slot 1 is empty.
        app1Button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Reloaded so that a choice made in the picker since setupViews takes effect on
                // this click.
                app1Package = prefs.getString("orbit24_btApp1Pref", "");
                if(!app1Package.equals("")) {
                    try {
                        // Any exception from resolving or starting the launch intent, for example
                        // for an app removed since it was saved, ends in the toast and not in a
                        // crash.
                        Intent i = getPackageManager().getLaunchIntentForPackage(app1Package);
                        startActivity(i);
                    } catch (Exception e) {
                        Toast.makeText(context, "App cannot be opened", Toast.LENGTH_SHORT).show();
                    }
                }
                else
                {
                    // Fetch a list of all installed apps
                    PackageManager pm = getPackageManager();
                    // Only packageName and the label are used from each returned entry.
                    List<ApplicationInfo> installedApps = pm.getInstalledApplications(PackageManager.GET_META_DATA);

                    // List to hold non-launchable packages
                    List<ApplicationInfo> nonLaunchablePackages = new ArrayList<>();

                    // Filter out the non-Launchable packages
                    for (ApplicationInfo packageInfo : installedApps) {
                        // A package counts as launchable when the package manager returns a launch
                        // intent for it. Every installed app costs one lookup, so building the
                        // list takes longer the more apps are installed.
                        Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(packageInfo.packageName);
                        if (launchIntent == null) {
                            // This package is not Launchable, so add it to nonLaunchablePackages list
                            nonLaunchablePackages.add(packageInfo);
                        }
                    }

                    // Remove the non-Launchable packages from installedApps list
                    installedApps.removeAll(nonLaunchablePackages);
                    // Sorting installedApps in place puts it in the same order as displayNames,
                    // which the dialog click depends on.
                    Collections.sort(installedApps, new ApplicationInfo.DisplayNameComparator(pm));
                    List<String> displayNames = new ArrayList<>();

                    // Fetch the display names for the installed and launchable packages
                    for (ApplicationInfo appInfo : installedApps) {
                        try {
                            ApplicationInfo ai = getPackageManager().getApplicationInfo(appInfo.packageName, 0);
                            String appName = getPackageManager().getApplicationLabel(ai).toString();
                            // Names are appended in installedApps order, so row i of the dialog
                            // stands for installedApps.get(i) as long as every lookup succeeds.
                            displayNames.add(appName);
                        } catch (PackageManager.NameNotFoundException e) {
                            e.printStackTrace();
                        }
                    }
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setTitle("Select App");
                    // Shows one row per display name.
                    ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_dropdown_item, displayNames);
                    builder.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The dialog is closed before the choice is saved; the selection is
                            // still handled when the row is tapped.
                            dialog.dismiss();

                            // Remember the selected app
                            String appPackageName = installedApps.get(which).packageName;
                            Log.println(7,"Appbutton", "App Clicked: " + appPackageName);
                            // apply writes to disk asynchronously but updates the in-memory
                            // preferences at once, so the next short click already reads the new
                            // package.
                            SharedPreferences.Editor editor = prefs.edit();
                            editor.putString("orbit24_btApp1Pref", appPackageName);
                            editor.apply();
                            try {
                                // Refreshes the button with the same icon and label steps used at
                                // startup, so the choice shows without reopening the screen.
                                ApplicationInfo ai = getPackageManager().getApplicationInfo(appPackageName, 0);
                                Drawable appIcon = getPackageManager().getApplicationIcon(appPackageName);
                                String appName = getPackageManager().getApplicationLabel(ai).toString();
                                appIcon.setBounds(0, 0, 110,110); // Set the correct size
                                app1Button.setCompoundDrawables(null,appIcon,null,null);
                                app1Button.setText(appName);
                                app1Button.setBackgroundColor(Color.TRANSPARENT);
                            } catch (PackageManager.NameNotFoundException e) {
                                e.printStackTrace();
                            }

                        }
                    });
                    builder.show();
                }
            }
        });
        // A long click always opens the picker, so a slot that already has an app can be
        // reassigned. The list is built the same way as in the empty-slot branch.
        app1Button.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // Fetch a list of all installed apps
                PackageManager pm = getPackageManager();
                List<ApplicationInfo> installedApps = pm.getInstalledApplications(PackageManager.GET_META_DATA);

                // List to hold non-launchable packages
                List<ApplicationInfo> nonLaunchablePackages = new ArrayList<>();

                // Filter out the non-Launchable packages
                for (ApplicationInfo packageInfo : installedApps) {
                    Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(packageInfo.packageName);
                    if (launchIntent == null) {
                        // This package is not Launchable, so add it to nonLaunchablePackages list
                        nonLaunchablePackages.add(packageInfo);
                    }
                }

                // Remove the non-Launchable packages from installedApps list
                installedApps.removeAll(nonLaunchablePackages);
                // The sort again keeps installedApps aligned with the dialog rows.
                Collections.sort(installedApps, new ApplicationInfo.DisplayNameComparator(pm));
                List<String> displayNames = new ArrayList<>();

                // Fetch the display names for the installed and launchable packages
                for (ApplicationInfo appInfo : installedApps) {
                    try {
                        ApplicationInfo ai = getPackageManager().getApplicationInfo(appInfo.packageName, 0);
                        String appName = getPackageManager().getApplicationLabel(ai).toString();
                        displayNames.add(appName);
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle("Select App");
                ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_dropdown_item, displayNames);
                builder.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();

                        // Remember the selected app
                        String appPackageName = installedApps.get(which).packageName;
                        Log.println(7,"Appbutton", "App Clicked Longclicked: " + appPackageName);
                        SharedPreferences.Editor editor = prefs.edit();
                        // Overwrites any earlier choice for slot 1; the short-click listener picks
                        // it up from preferences.
                        editor.putString("orbit24_btApp1Pref", appPackageName);
                        editor.apply();
                        try {
                            ApplicationInfo ai = getPackageManager().getApplicationInfo(appPackageName, 0);
                            Drawable appIcon = getPackageManager().getApplicationIcon(appPackageName);
                            String appName = getPackageManager().getApplicationLabel(ai).toString();
                            appIcon.setBounds(0, 0, 110,110); // Set the correct size
                            app1Button.setCompoundDrawables(null,appIcon,null,null);
                            app1Button.setText(appName);
                            app1Button.setBackgroundColor(Color.TRANSPARENT);
                        } catch (PackageManager.NameNotFoundException e) {
                            e.printStackTrace();
                        }

                    }
                });
                builder.show();
                // Returning true consumes the long press, so the short-click listener does not
                // also fire and launch the previous app.
                return true;
            }
        });

        // Slot 2 follows slot 1's pattern with app2Button and the key orbit24_btApp2Pref. Its
        // logic sits in three places, the startup restore, the short click and the long click, so
        // a change has to be made in all three.
        app2Button = (Button) findViewById(R.id.btApp2);
        app2Package = prefs.getString("orbit24_btApp2Pref", "");
        if(!app2Package.equals("")) {
            try {
                // An uninstalled saved package throws here and leaves slot 2 with its layout look.
                ApplicationInfo ai = getPackageManager().getApplicationInfo(app2Package, 0);
                Drawable appIcon = getPackageManager().getApplicationIcon(app2Package);
                String appName = getPackageManager().getApplicationLabel(ai).toString();
                appIcon.setBounds(0, 0, 110,110); // Set the correct size
                app2Button.setCompoundDrawables(null,appIcon,null,null);
                app2Button.setText(appName);
                app2Button.setBackgroundColor(Color.TRANSPARENT);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
        app2Button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Reloaded from preferences so that a picker choice takes effect without
                // restarting the screen.
                app2Package = prefs.getString("orbit24_btApp2Pref", "");
                if(!app2Package.equals("")) {
                    try {
                        Intent i = getPackageManager().getLaunchIntentForPackage(app2Package);
                        // Starting another app pauses this screen, and onPause then finishes it
                        // with RESULT_OK.
                        startActivity(i);
                    } catch (Exception e) {
                        Toast.makeText(context, "App cannot be opened", Toast.LENGTH_SHORT).show();
                    }
                }
                else
                {
                    // Fetch a list of all installed apps
                    PackageManager pm = getPackageManager();
                    List<ApplicationInfo> installedApps = pm.getInstalledApplications(PackageManager.GET_META_DATA);

                    // List to hold non-launchable packages
                    List<ApplicationInfo> nonLaunchablePackages = new ArrayList<>();

                    // Filter out the non-Launchable packages
                    for (ApplicationInfo packageInfo : installedApps) {
                        Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(packageInfo.packageName);
                        if (launchIntent == null) {
                            // This package is not Launchable, so add it to nonLaunchablePackages list
                            nonLaunchablePackages.add(packageInfo);
                        }
                    }

                    // Remove the non-Launchable packages from installedApps list
                    installedApps.removeAll(nonLaunchablePackages);
                    // Sorted by display label so that the list order matches the dialog rows.
                    Collections.sort(installedApps, new ApplicationInfo.DisplayNameComparator(pm));
                    List<String> displayNames = new ArrayList<>();

                    // Fetch the display names for the installed and launchable packages
                    for (ApplicationInfo appInfo : installedApps) {
                        try {
                            ApplicationInfo ai = getPackageManager().getApplicationInfo(appInfo.packageName, 0);
                            String appName = getPackageManager().getApplicationLabel(ai).toString();
                            displayNames.add(appName);
                        } catch (PackageManager.NameNotFoundException e) {
                            e.printStackTrace();
                        }
                    }
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setTitle("Select App");
                    ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_dropdown_item, displayNames);
                    builder.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();

                            // Remember the selected app
                            String appPackageName = installedApps.get(which).packageName;
                            Log.println(7,"Appbutton", "App Clicked: " + appPackageName);
                            SharedPreferences.Editor editor = prefs.edit();
                            // Slot 2's own key; writing another slot's key here would change that
                            // slot's button on the next start.
                            editor.putString("orbit24_btApp2Pref", appPackageName);
                            editor.apply();
                            try {
                                ApplicationInfo ai = getPackageManager().getApplicationInfo(appPackageName, 0);
                                Drawable appIcon = getPackageManager().getApplicationIcon(appPackageName);
                                String appName = getPackageManager().getApplicationLabel(ai).toString();
                                appIcon.setBounds(0, 0, 110,110); // Set the correct size
                                app2Button.setCompoundDrawables(null,appIcon,null,null);
                                app2Button.setText(appName);
                                app2Button.setBackgroundColor(Color.TRANSPARENT);
                            } catch (PackageManager.NameNotFoundException e) {
                                e.printStackTrace();
                            }

                        }
                    });
                    builder.show();
                }
            }
        });
        app2Button.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // Fetch a list of all installed apps
                PackageManager pm = getPackageManager();
                // The long-click picker reloads the app list each time, so apps installed since
                // the last open appear.
                List<ApplicationInfo> installedApps = pm.getInstalledApplications(PackageManager.GET_META_DATA);

                // List to hold non-launchable packages
                List<ApplicationInfo> nonLaunchablePackages = new ArrayList<>();

                // Filter out the non-Launchable packages
                for (ApplicationInfo packageInfo : installedApps) {
                    Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(packageInfo.packageName);
                    if (launchIntent == null) {
                        // This package is not Launchable, so add it to nonLaunchablePackages list
                        nonLaunchablePackages.add(packageInfo);
                    }
                }

                // Remove the non-Launchable packages from installedApps list
                installedApps.removeAll(nonLaunchablePackages);
                Collections.sort(installedApps, new ApplicationInfo.DisplayNameComparator(pm));
                List<String> displayNames = new ArrayList<>();

                // Fetch the display names for the installed and launchable packages
                for (ApplicationInfo appInfo : installedApps) {
                    try {
                        ApplicationInfo ai = getPackageManager().getApplicationInfo(appInfo.packageName, 0);
                        String appName = getPackageManager().getApplicationLabel(ai).toString();
                        displayNames.add(appName);
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle("Select App");
                ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_dropdown_item, displayNames);
                builder.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();

                        // Remember the selected app
                        String appPackageName = installedApps.get(which).packageName;
                        Log.println(7,"Appbutton", "App Clicked Longclicked: " + appPackageName);
                        SharedPreferences.Editor editor = prefs.edit();
                        // Overwrites slot 2's choice even when the same app is picked again.
                        editor.putString("orbit24_btApp2Pref", appPackageName);
                        editor.apply();
                        try {
                            ApplicationInfo ai = getPackageManager().getApplicationInfo(appPackageName, 0);
                            Drawable appIcon = getPackageManager().getApplicationIcon(appPackageName);
                            String appName = getPackageManager().getApplicationLabel(ai).toString();
                            appIcon.setBounds(0, 0, 110,110); // Set the correct size
                            app2Button.setCompoundDrawables(null,appIcon,null,null);
                            app2Button.setText(appName);
                            app2Button.setBackgroundColor(Color.TRANSPARENT);
                        } catch (PackageManager.NameNotFoundException e) {
                            e.printStackTrace();
                        }

                    }
                });
                builder.show();
                // Consumes the long press so the short-click launch does not follow.
                return true;
            }
        });

        // Slot 3 uses app3Button and the key orbit24_btApp3Pref, with the same three code paths as
        // the slots before it.
        app3Button = (Button) findViewById(R.id.btApp3);
        app3Package = prefs.getString("orbit24_btApp3Pref", "");
        if(!app3Package.equals("")) {
            try {
                // A missing package skips the icon and label update for slot 3.
                ApplicationInfo ai = getPackageManager().getApplicationInfo(app3Package, 0);
                Drawable appIcon = getPackageManager().getApplicationIcon(app3Package);
                String appName = getPackageManager().getApplicationLabel(ai).toString();
                appIcon.setBounds(0, 0, 110,110); // Set the correct size
                app3Button.setCompoundDrawables(null,appIcon,null,null);
                app3Button.setText(appName);
                app3Button.setBackgroundColor(Color.TRANSPARENT);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
        app3Button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Reads the current preference and not the field loaded at startup.
                app3Package = prefs.getString("orbit24_btApp3Pref", "");
                if(!app3Package.equals("")) {
                    try {
                        Intent i = getPackageManager().getLaunchIntentForPackage(app3Package);
                        startActivity(i);
                    } catch (Exception e) {
                        Toast.makeText(context, "App cannot be opened", Toast.LENGTH_SHORT).show();
                    }
                }
                else
                {
                    // Fetch a list of all installed apps
                    PackageManager pm = getPackageManager();
                    List<ApplicationInfo> installedApps = pm.getInstalledApplications(PackageManager.GET_META_DATA);

                    // List to hold non-launchable packages
                    List<ApplicationInfo> nonLaunchablePackages = new ArrayList<>();

                    // Filter out the non-Launchable packages
                    for (ApplicationInfo packageInfo : installedApps) {
                        Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(packageInfo.packageName);
                        if (launchIntent == null) {
                            // This package is not Launchable, so add it to nonLaunchablePackages list
                            nonLaunchablePackages.add(packageInfo);
                        }
                    }

                    // Remove the non-Launchable packages from installedApps list
                    installedApps.removeAll(nonLaunchablePackages);
                    // The sort puts installedApps and displayNames in the same order.
                    Collections.sort(installedApps, new ApplicationInfo.DisplayNameComparator(pm));
                    List<String> displayNames = new ArrayList<>();

                    // Fetch the display names for the installed and launchable packages
                    for (ApplicationInfo appInfo : installedApps) {
                        try {
                            ApplicationInfo ai = getPackageManager().getApplicationInfo(appInfo.packageName, 0);
                            String appName = getPackageManager().getApplicationLabel(ai).toString();
                            displayNames.add(appName);
                        } catch (PackageManager.NameNotFoundException e) {
                            e.printStackTrace();
                        }
                    }
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setTitle("Select App");
                    ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_dropdown_item, displayNames);
                    builder.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();

                            // Remember the selected app
                            String appPackageName = installedApps.get(which).packageName;
                            Log.println(7,"Appbutton", "App Clicked: " + appPackageName);
                            SharedPreferences.Editor editor = prefs.edit();
                            // Stores slot 3's package under its own key.
                            editor.putString("orbit24_btApp3Pref", appPackageName);
                            editor.apply();
                            try {
                                ApplicationInfo ai = getPackageManager().getApplicationInfo(appPackageName, 0);
                                Drawable appIcon = getPackageManager().getApplicationIcon(appPackageName);
                                String appName = getPackageManager().getApplicationLabel(ai).toString();
                                appIcon.setBounds(0, 0, 110,110); // Set the correct size
                                app3Button.setCompoundDrawables(null,appIcon,null,null);
                                app3Button.setText(appName);
                                app3Button.setBackgroundColor(Color.TRANSPARENT);
                            } catch (PackageManager.NameNotFoundException e) {
                                e.printStackTrace();
                            }

                        }
                    });
                    builder.show();
                }
            }
        });
        app3Button.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // Fetch a list of all installed apps
                PackageManager pm = getPackageManager();
                // Rebuilt on each long press; no list is cached between picker openings.
                List<ApplicationInfo> installedApps = pm.getInstalledApplications(PackageManager.GET_META_DATA);

                // List to hold non-launchable packages
                List<ApplicationInfo> nonLaunchablePackages = new ArrayList<>();

                // Filter out the non-Launchable packages
                for (ApplicationInfo packageInfo : installedApps) {
                    Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(packageInfo.packageName);
                    if (launchIntent == null) {
                        // This package is not Launchable, so add it to nonLaunchablePackages list
                        nonLaunchablePackages.add(packageInfo);
                    }
                }

                // Remove the non-Launchable packages from installedApps list
                installedApps.removeAll(nonLaunchablePackages);
                Collections.sort(installedApps, new ApplicationInfo.DisplayNameComparator(pm));
                List<String> displayNames = new ArrayList<>();

                // Fetch the display names for the installed and launchable packages
                for (ApplicationInfo appInfo : installedApps) {
                    try {
                        ApplicationInfo ai = getPackageManager().getApplicationInfo(appInfo.packageName, 0);
                        String appName = getPackageManager().getApplicationLabel(ai).toString();
                        displayNames.add(appName);
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle("Select App");
                ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_dropdown_item, displayNames);
                builder.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();

                        // Remember the selected app
                        String appPackageName = installedApps.get(which).packageName;
                        Log.println(7,"Appbutton", "App Clicked Longclicked: " + appPackageName);
                        SharedPreferences.Editor editor = prefs.edit();
                        // Replaces slot 3's stored package.
                        editor.putString("orbit24_btApp3Pref", appPackageName);
                        editor.apply();
                        try {
                            ApplicationInfo ai = getPackageManager().getApplicationInfo(appPackageName, 0);
                            Drawable appIcon = getPackageManager().getApplicationIcon(appPackageName);
                            String appName = getPackageManager().getApplicationLabel(ai).toString();
                            appIcon.setBounds(0, 0, 110,110); // Set the correct size
                            app3Button.setCompoundDrawables(null,appIcon,null,null);
                            app3Button.setText(appName);
                            app3Button.setBackgroundColor(Color.TRANSPARENT);
                        } catch (PackageManager.NameNotFoundException e) {
                            e.printStackTrace();
                        }

                    }
                });
                builder.show();
                // true marks the long press as handled.
                return true;
            }
        });

        // Slot 4 uses app4Button and the key orbit24_btApp4Pref.
        app4Button = (Button) findViewById(R.id.btApp4);
        app4Package = prefs.getString("orbit24_btApp4Pref", "");
        if(!app4Package.equals("")) {
            try {
                // A NameNotFoundException here leaves slot 4 with its original look.
                ApplicationInfo ai = getPackageManager().getApplicationInfo(app4Package, 0);
                Drawable appIcon = getPackageManager().getApplicationIcon(app4Package);
                String appName = getPackageManager().getApplicationLabel(ai).toString();
                appIcon.setBounds(0, 0, 110,110); // Set the correct size
                app4Button.setCompoundDrawables(null,appIcon,null,null);
                app4Button.setText(appName);
                app4Button.setBackgroundColor(Color.TRANSPARENT);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
        app4Button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Reloaded on click so that a choice from either picker is used.
                app4Package = prefs.getString("orbit24_btApp4Pref", "");
                if(!app4Package.equals("")) {
                    try {
                        Intent i = getPackageManager().getLaunchIntentForPackage(app4Package);
                        // A failed launch is caught below and reported with a short toast.
                        startActivity(i);
                    } catch (Exception e) {
                        Toast.makeText(context, "App cannot be opened", Toast.LENGTH_SHORT).show();
                    }
                }
                else
                {
                    // Fetch a list of all installed apps
                    PackageManager pm = getPackageManager();
                    List<ApplicationInfo> installedApps = pm.getInstalledApplications(PackageManager.GET_META_DATA);

                    // List to hold non-launchable packages
                    List<ApplicationInfo> nonLaunchablePackages = new ArrayList<>();

                    // Filter out the non-Launchable packages
                    for (ApplicationInfo packageInfo : installedApps) {
                        Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(packageInfo.packageName);
                        if (launchIntent == null) {
                            // This package is not Launchable, so add it to nonLaunchablePackages list
                            nonLaunchablePackages.add(packageInfo);
                        }
                    }

                    // Remove the non-Launchable packages from installedApps list
                    installedApps.removeAll(nonLaunchablePackages);
                    // The display-name order here is the order the dialog shows.
                    Collections.sort(installedApps, new ApplicationInfo.DisplayNameComparator(pm));
                    List<String> displayNames = new ArrayList<>();

                    // Fetch the display names for the installed and launchable packages
                    for (ApplicationInfo appInfo : installedApps) {
                        try {
                            ApplicationInfo ai = getPackageManager().getApplicationInfo(appInfo.packageName, 0);
                            String appName = getPackageManager().getApplicationLabel(ai).toString();
                            displayNames.add(appName);
                        } catch (PackageManager.NameNotFoundException e) {
                            e.printStackTrace();
                        }
                    }
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setTitle("Select App");
                    ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_dropdown_item, displayNames);
                    builder.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();

                            // Remember the selected app
                            String appPackageName = installedApps.get(which).packageName;
                            Log.println(7,"Appbutton", "App Clicked: " + appPackageName);
                            SharedPreferences.Editor editor = prefs.edit();
                            // Stores slot 4's package under its own key.
                            editor.putString("orbit24_btApp4Pref", appPackageName);
                            editor.apply();
                            try {
                                ApplicationInfo ai = getPackageManager().getApplicationInfo(appPackageName, 0);
                                Drawable appIcon = getPackageManager().getApplicationIcon(appPackageName);
                                String appName = getPackageManager().getApplicationLabel(ai).toString();
                                appIcon.setBounds(0, 0, 110,110); // Set the correct size
                                app4Button.setCompoundDrawables(null,appIcon,null,null);
                                app4Button.setText(appName);
                                app4Button.setBackgroundColor(Color.TRANSPARENT);
                            } catch (PackageManager.NameNotFoundException e) {
                                e.printStackTrace();
                            }

                        }
                    });
                    builder.show();
                }
            }
        });
        app4Button.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // Fetch a list of all installed apps
                PackageManager pm = getPackageManager();
                List<ApplicationInfo> installedApps = pm.getInstalledApplications(PackageManager.GET_META_DATA);

                // List to hold non-launchable packages
                List<ApplicationInfo> nonLaunchablePackages = new ArrayList<>();

                // Filter out the non-Launchable packages
                for (ApplicationInfo packageInfo : installedApps) {
                    Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(packageInfo.packageName);
                    if (launchIntent == null) {
                        // This package is not Launchable, so add it to nonLaunchablePackages list
                        nonLaunchablePackages.add(packageInfo);
                    }
                }

                // Remove the non-Launchable packages from installedApps list
                installedApps.removeAll(nonLaunchablePackages);
                // Keeps installedApps aligned with the display names built below.
                Collections.sort(installedApps, new ApplicationInfo.DisplayNameComparator(pm));
                List<String> displayNames = new ArrayList<>();

                // Fetch the display names for the installed and launchable packages
                for (ApplicationInfo appInfo : installedApps) {
                    try {
                        ApplicationInfo ai = getPackageManager().getApplicationInfo(appInfo.packageName, 0);
                        String appName = getPackageManager().getApplicationLabel(ai).toString();
                        displayNames.add(appName);
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle("Select App");
                ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_dropdown_item, displayNames);
                builder.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();

                        // Remember the selected app
                        String appPackageName = installedApps.get(which).packageName;
                        Log.println(7,"Appbutton", "App Clicked Longclicked: " + appPackageName);
                        SharedPreferences.Editor editor = prefs.edit();
                        // Overwrites slot 4's stored package.
                        editor.putString("orbit24_btApp4Pref", appPackageName);
                        editor.apply();
                        try {
                            ApplicationInfo ai = getPackageManager().getApplicationInfo(appPackageName, 0);
                            Drawable appIcon = getPackageManager().getApplicationIcon(appPackageName);
                            String appName = getPackageManager().getApplicationLabel(ai).toString();
                            appIcon.setBounds(0, 0, 110,110); // Set the correct size
                            app4Button.setCompoundDrawables(null,appIcon,null,null);
                            app4Button.setText(appName);
                            app4Button.setBackgroundColor(Color.TRANSPARENT);
                        } catch (PackageManager.NameNotFoundException e) {
                            e.printStackTrace();
                        }

                    }
                });
                builder.show();
                // Consumes the long press.
                return true;
            }
        });

        // Slot 5 uses app5Button and the key orbit24_btApp5Pref.
        app5Button = (Button) findViewById(R.id.btApp5);
        app5Package = prefs.getString("orbit24_btApp5Pref", "");
        if(!app5Package.equals("")) {
            try {
                // A missing package leaves slot 5 as laid out.
                ApplicationInfo ai = getPackageManager().getApplicationInfo(app5Package, 0);
                Drawable appIcon = getPackageManager().getApplicationIcon(app5Package);
                String appName = getPackageManager().getApplicationLabel(ai).toString();
                appIcon.setBounds(0, 0, 110,110); // Set the correct size
                app5Button.setCompoundDrawables(null,appIcon,null,null);
                app5Button.setText(appName);
                app5Button.setBackgroundColor(Color.TRANSPARENT);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
        app5Button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Reloaded so that the latest saved choice is launched.
                app5Package = prefs.getString("orbit24_btApp5Pref", "");
                if(!app5Package.equals("")) {
                    try {
                        Intent i = getPackageManager().getLaunchIntentForPackage(app5Package);
                        startActivity(i);
                    } catch (Exception e) {
                        Toast.makeText(context, "App cannot be opened", Toast.LENGTH_SHORT).show();
                    }
                }
                else
                {
                    // Fetch a list of all installed apps
                    PackageManager pm = getPackageManager();
                    List<ApplicationInfo> installedApps = pm.getInstalledApplications(PackageManager.GET_META_DATA);

                    // List to hold non-launchable packages
                    List<ApplicationInfo> nonLaunchablePackages = new ArrayList<>();

                    // Filter out the non-Launchable packages
                    for (ApplicationInfo packageInfo : installedApps) {
                        Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(packageInfo.packageName);
                        if (launchIntent == null) {
                            // This package is not Launchable, so add it to nonLaunchablePackages list
                            nonLaunchablePackages.add(packageInfo);
                        }
                    }

                    // Remove the non-Launchable packages from installedApps list
                    installedApps.removeAll(nonLaunchablePackages);
                    // Sorted by label for the dialog.
                    Collections.sort(installedApps, new ApplicationInfo.DisplayNameComparator(pm));
                    List<String> displayNames = new ArrayList<>();

                    // Fetch the display names for the installed and launchable packages
                    for (ApplicationInfo appInfo : installedApps) {
                        try {
                            ApplicationInfo ai = getPackageManager().getApplicationInfo(appInfo.packageName, 0);
                            String appName = getPackageManager().getApplicationLabel(ai).toString();
                            displayNames.add(appName);
                        } catch (PackageManager.NameNotFoundException e) {
                            e.printStackTrace();
                        }
                    }
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setTitle("Select App");
                    ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_dropdown_item, displayNames);
                    builder.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();

                            // Remember the selected app
                            String appPackageName = installedApps.get(which).packageName;
                            Log.println(7,"Appbutton", "App Clicked: " + appPackageName);
                            SharedPreferences.Editor editor = prefs.edit();
                            // Stores slot 5's package.
                            editor.putString("orbit24_btApp5Pref", appPackageName);
                            editor.apply();
                            try {
                                ApplicationInfo ai = getPackageManager().getApplicationInfo(appPackageName, 0);
                                Drawable appIcon = getPackageManager().getApplicationIcon(appPackageName);
                                String appName = getPackageManager().getApplicationLabel(ai).toString();
                                appIcon.setBounds(0, 0, 110,110); // Set the correct size
                                app5Button.setCompoundDrawables(null,appIcon,null,null);
                                app5Button.setText(appName);
                                app5Button.setBackgroundColor(Color.TRANSPARENT);
                            } catch (PackageManager.NameNotFoundException e) {
                                e.printStackTrace();
                            }

                        }
                    });
                    builder.show();
                }
            }
        });
        app5Button.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // Fetch a list of all installed apps
                PackageManager pm = getPackageManager();
                List<ApplicationInfo> installedApps = pm.getInstalledApplications(PackageManager.GET_META_DATA);

                // List to hold non-launchable packages
                List<ApplicationInfo> nonLaunchablePackages = new ArrayList<>();

                // Filter out the non-Launchable packages
                for (ApplicationInfo packageInfo : installedApps) {
                    Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(packageInfo.packageName);
                    if (launchIntent == null) {
                        // This package is not Launchable, so add it to nonLaunchablePackages list
                        nonLaunchablePackages.add(packageInfo);
                    }
                }

                // Remove the non-Launchable packages from installedApps list
                installedApps.removeAll(nonLaunchablePackages);
                // The sort keeps the two lists in matching order.
                Collections.sort(installedApps, new ApplicationInfo.DisplayNameComparator(pm));
                List<String> displayNames = new ArrayList<>();

                // Fetch the display names for the installed and launchable packages
                for (ApplicationInfo appInfo : installedApps) {
                    try {
                        ApplicationInfo ai = getPackageManager().getApplicationInfo(appInfo.packageName, 0);
                        String appName = getPackageManager().getApplicationLabel(ai).toString();
                        displayNames.add(appName);
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle("Select App");
                ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_dropdown_item, displayNames);
                builder.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();

                        // Remember the selected app
                        String appPackageName = installedApps.get(which).packageName;
                        Log.println(7,"Appbutton", "App Clicked Longclicked: " + appPackageName);
                        SharedPreferences.Editor editor = prefs.edit();
                        // Overwrites slot 5's stored package.
                        editor.putString("orbit24_btApp5Pref", appPackageName);
                        editor.apply();
                        try {
                            ApplicationInfo ai = getPackageManager().getApplicationInfo(appPackageName, 0);
                            Drawable appIcon = getPackageManager().getApplicationIcon(appPackageName);
                            String appName = getPackageManager().getApplicationLabel(ai).toString();
                            appIcon.setBounds(0, 0, 110,110); // Set the correct size
                            app5Button.setCompoundDrawables(null,appIcon,null,null);
                            app5Button.setText(appName);
                            app5Button.setBackgroundColor(Color.TRANSPARENT);
                        } catch (PackageManager.NameNotFoundException e) {
                            e.printStackTrace();
                        }

                    }
                });
                builder.show();
                // Consumes the long press.
                return true;
            }
        });

        // Slot 6 uses app6Button and the key orbit24_btApp6Pref, and is the last slot.
        app6Button = (Button) findViewById(R.id.btApp6);
        app6Package = prefs.getString("orbit24_btApp6Pref", "");
        if(!app6Package.equals("")) {
            try {
                // A missing package leaves slot 6 as laid out.
                ApplicationInfo ai = getPackageManager().getApplicationInfo(app6Package, 0);
                Drawable appIcon = getPackageManager().getApplicationIcon(app6Package);
                String appName = getPackageManager().getApplicationLabel(ai).toString();
                appIcon.setBounds(0, 0, 110,110); // Set the correct size
                app6Button.setCompoundDrawables(null,appIcon,null,null);
                app6Button.setText(appName);
                app6Button.setBackgroundColor(Color.TRANSPARENT);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
        app6Button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Reloaded on each click.
                app6Package = prefs.getString("orbit24_btApp6Pref", "");
                if(!app6Package.equals("")) {
                    try {
                        Intent i = getPackageManager().getLaunchIntentForPackage(app6Package);
                        startActivity(i);
                    } catch (Exception e) {
                        Toast.makeText(context, "App cannot be opened", Toast.LENGTH_SHORT).show();
                    }
                }
                else
                {
                    // Fetch a list of all installed apps
                    PackageManager pm = getPackageManager();
                    List<ApplicationInfo> installedApps = pm.getInstalledApplications(PackageManager.GET_META_DATA);

                    // List to hold non-launchable packages
                    List<ApplicationInfo> nonLaunchablePackages = new ArrayList<>();

                    // Filter out the non-Launchable packages
                    for (ApplicationInfo packageInfo : installedApps) {
                        Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(packageInfo.packageName);
                        if (launchIntent == null) {
                            // This package is not Launchable, so add it to nonLaunchablePackages list
                            nonLaunchablePackages.add(packageInfo);
                        }
                    }

                    // Remove the non-Launchable packages from installedApps list
                    installedApps.removeAll(nonLaunchablePackages);
                    // Sorted by label for the dialog rows.
                    Collections.sort(installedApps, new ApplicationInfo.DisplayNameComparator(pm));
                    List<String> displayNames = new ArrayList<>();

                    // Fetch the display names for the installed and launchable packages
                    for (ApplicationInfo appInfo : installedApps) {
                        try {
                            ApplicationInfo ai = getPackageManager().getApplicationInfo(appInfo.packageName, 0);
                            String appName = getPackageManager().getApplicationLabel(ai).toString();
                            displayNames.add(appName);
                        } catch (PackageManager.NameNotFoundException e) {
                            e.printStackTrace();
                        }
                    }
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setTitle("Select App");
                    ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_dropdown_item, displayNames);
                    builder.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();

                            // Remember the selected app
                            String appPackageName = installedApps.get(which).packageName;
                            Log.println(7,"Appbutton", "App Clicked: " + appPackageName);
                            SharedPreferences.Editor editor = prefs.edit();
                            // Stores slot 6's package.
                            editor.putString("orbit24_btApp6Pref", appPackageName);
                            editor.apply();
                            try {
                                ApplicationInfo ai = getPackageManager().getApplicationInfo(appPackageName, 0);
                                Drawable appIcon = getPackageManager().getApplicationIcon(appPackageName);
                                String appName = getPackageManager().getApplicationLabel(ai).toString();
                                appIcon.setBounds(0, 0, 110,110); // Set the correct size
                                app6Button.setCompoundDrawables(null,appIcon,null,null);
                                app6Button.setText(appName);
                                app6Button.setBackgroundColor(Color.TRANSPARENT);
                            } catch (PackageManager.NameNotFoundException e) {
                                e.printStackTrace();
                            }

                        }
                    });
                    builder.show();
                }
            }
        });
        app6Button.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // Fetch a list of all installed apps
                PackageManager pm = getPackageManager();
                List<ApplicationInfo> installedApps = pm.getInstalledApplications(PackageManager.GET_META_DATA);

                // List to hold non-launchable packages
                List<ApplicationInfo> nonLaunchablePackages = new ArrayList<>();

                // Filter out the non-Launchable packages
                for (ApplicationInfo packageInfo : installedApps) {
                    Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(packageInfo.packageName);
                    if (launchIntent == null) {
                        // This package is not Launchable, so add it to nonLaunchablePackages list
                        nonLaunchablePackages.add(packageInfo);
                    }
                }

                // Remove the non-Launchable packages from installedApps list
                installedApps.removeAll(nonLaunchablePackages);
                // Keeps the list order equal to the dialog rows.
                Collections.sort(installedApps, new ApplicationInfo.DisplayNameComparator(pm));
                List<String> displayNames = new ArrayList<>();

                // Fetch the display names for the installed and launchable packages
                for (ApplicationInfo appInfo : installedApps) {
                    try {
                        ApplicationInfo ai = getPackageManager().getApplicationInfo(appInfo.packageName, 0);
                        String appName = getPackageManager().getApplicationLabel(ai).toString();
                        displayNames.add(appName);
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle("Select App");
                ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_dropdown_item, displayNames);
                builder.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();

                        // Remember the selected app
                        String appPackageName = installedApps.get(which).packageName;
                        Log.println(7,"Appbutton", "App Clicked Longclicked: " + appPackageName);
                        SharedPreferences.Editor editor = prefs.edit();
                        // Overwrites slot 6's stored package.
                        editor.putString("orbit24_btApp6Pref", appPackageName);
                        editor.apply();
                        try {
                            ApplicationInfo ai = getPackageManager().getApplicationInfo(appPackageName, 0);
                            Drawable appIcon = getPackageManager().getApplicationIcon(appPackageName);
                            String appName = getPackageManager().getApplicationLabel(ai).toString();
                            appIcon.setBounds(0, 0, 110,110); // Set the correct size
                            app6Button.setCompoundDrawables(null,appIcon,null,null);
                            app6Button.setText(appName);
                            app6Button.setBackgroundColor(Color.TRANSPARENT);
                        } catch (PackageManager.NameNotFoundException e) {
                            e.printStackTrace();
                        }

                    }
                });
                builder.show();
                // Consumes the long press.
                return true;
            }
        });

        // The saved text is restored before the watcher is attached, so setting it here does not
        // trigger a write back.
        String persistentText1 = prefs.getString("orbit24_perstext1", "");
        persistentText.setText(persistentText1);
        persistentText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Every edit, each keystroke included, stores the whole current text under
                // orbit24_perstext1 with an asynchronous apply.
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("orbit24_perstext1", s.toString());
                editor.apply();
            }
        });
        // Restored before the change listener is attached, so this setChecked does not write the
        // preference again; a missing key reads false.
        boolean secureSwitchStatus = prefs.getBoolean("orbit24_secswitch", false);
        if (secureSwitchStatus) {
            secureSwitch.setChecked(true);
        } else {
            secureSwitch.setChecked(false);
        }

        secureSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Both branches take a new editor on the same "CWW" file and store the new
                // isChecked value under orbit24_secswitch.
                SharedPreferences.Editor editor;

                if (isChecked) {
                    editor = getSharedPreferences("CWW", Context.MODE_PRIVATE).edit();
                    editor.putBoolean("orbit24_secswitch", true);
                } else {
                    editor = getSharedPreferences("CWW", Context.MODE_PRIVATE).edit();
                    editor.putBoolean("orbit24_secswitch", false);
                }
                editor.apply();
            }
        });
        // From here on the result is RESULT_OK with the widget id, so leaving the screen by any
        // route, back included, keeps the widget.
        setResult(RESULT_OK,resultIntent);

        // Only a real widget id is marked; the key format has to match removeUnconfiguredWidgets
        // exactly, Locale.ENGLISH included.
        if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
            SharedPreferences.Editor conf = getSharedPreferences("CWW", Context.MODE_PRIVATE).edit();
            String key = String.format(Locale.ENGLISH, "appwidget%d_configured", appWidgetId);
            conf.putBoolean(key, true).apply();
        }
        // Runs after the mark above, so the widget being configured is kept and only unmarked ids
        // are deleted.
        removeUnconfiguredWidgets();
    }
    /**
     * Runs once the decor view is attached, when its WindowManager.LayoutParams exist to be
     * edited; updateViewLayout then applies them. Example: a display 2400 pixels tall gives a
     * height of (int)(2400 * 0.6) = 1440 pixels.
     */
    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Anchor the window to the bottom, full width and 60% of the screen height
        View view = getWindow().getDecorView();
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) view.getLayoutParams();
        params.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        // x and y are offsets from the gravity edges; zero keeps the sheet flush with the bottom
        // and centred.
        params.x = 0;
        params.y = 0;
        params.width = ViewGroup.LayoutParams.MATCH_PARENT; // Keep the page at the same width
        params.height = (int) (getResources().getDisplayMetrics().heightPixels * 0.6); // Keep the page at the 60% height of the device
        // Strip the dim behind
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        // Without this call the edited params would not reach the window.
        getWindowManager().updateViewLayout(view, params);
    }

    /**
     * The order of steps matters. The cancel result is set before anything can fail,
     * appWidgetManager and widgetViews exist before setupViews wires the add button, and
     * appWidgetId is read before setupViews marks it configured.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set the result to CANCELED.  This will cause the widget host to cancel
        // out of the widget placement if the user presses the back button.
        setResult(RESULT_CANCELED);
        setContentView(R.layout.activity_orbit24_widget_configure);
        appWidgetManager = AppWidgetManager.getInstance(this);
        // Built once here and reused by the add button's delayed task.
        widgetViews = new RemoteViews(context.getPackageName(), R.layout.orbit24_widget);

        // Find the widget id from the intent.
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        // Default used when the intent has no extras or no widget id.
        appWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
        if (extras != null) {
            appWidgetId = extras.getInt(
                    AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        }
        resultIntent = new Intent();
        // The widget id is included even in the cancel result; the same intent is later returned
        // with RESULT_OK.
        resultIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        setResult(RESULT_CANCELED,resultIntent);

        // On API 26 and later startForegroundService is used, which obliges the started service to
        // call startForeground soon after starting; earlier versions use startService.
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            context.startForegroundService(new Intent(context, ForegroundService.class));
        } else {
            context.startService(new Intent(context, ForegroundService.class));
        }

        // This condition can never hold, so the activity also stays open without a widget id.
        if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID && appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            finish();
        }
        BatteryOptimizer.checkAndRequest( context );
        // Called last, because setupViews reads appWidgetId and switches the result to RESULT_OK.
        setupViews();
    }
    /**
     * Only logs. The delayed widget update posted by the add button is still queued on the main
     * looper and can run after this.
     */
    @Override
    public void onDestroy() {
        Log.println(Log.ASSERT, "clockwidget", "----------------------In ONDESTROY CONFIGURE starting alarm ------------------------------------");
        super.onDestroy();
        Log.println(Log.ASSERT, "clockwidget", "On Destroy - Configure");
    }
    @Override
    public void onPause() {
        super.onPause();
        // Logged before the rotation check, so every pause is recorded.
        Log.println(Log.ASSERT, "clockwidget", "On Pause - Configure");
        // A rotation pauses this screen only to make it again, so it commits nothing.
        if (isChangingConfigurations()) return;
        // Every other pause commits and closes the screen through the add button. Launching a
        // slot's app, the battery prompt, the purchase screen or the home button all end this
        // activity with RESULT_OK. A picker dialog does not pause it. addButton is set in
        // setupViews, which onCreate always calls, so it is not null by the first pause.
        addButton.performClick();
    }
    /**
     * Only logs. instanceof yields false when mainActivity is null, which prints the NOT ACTIVE
     * line.
     */
    @Override
    public void onStop() {
        super.onStop();
        Log.println(Log.ASSERT, "clockwidget", "On Stop - Configure");
        Log.println(Log.ASSERT, "clockwidget", (mainActivity instanceof PurchaseActivity) ? "***MainActivity is ACTIVE" : "***MainActivity is NOT ACTIVE");
    }
}
