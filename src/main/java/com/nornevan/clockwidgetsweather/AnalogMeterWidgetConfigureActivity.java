/*
 * Builds the settings screen for an analog meter home-screen widget. It offers six app shortcut
 * slots, two text fields, three switches, and buttons for battery settings, purchase and
 * confirming. Every control takes its starting state from the private "CWW" preferences and writes
 * each change straight back. onCreate records the widget id, starts ForegroundService and calls
 * setupViews, which wires the controls, marks the widget configured and then frees any ids of this
 * provider that were never marked configured. Any pause other than a rotation runs the add button,
 * which sets the result, finishes, and one second later pushes fresh views to the widgets.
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

import widget.AnalogMeterWidgetProvider;

import app.clockwidget.BatteryOptimizer;

/**
 * The configuration screen for the {@link AnalogMeterWidgetProvider AnalogMeterWidgetProvider} AppWidget.
 */
public class AnalogMeterWidgetConfigureActivity extends Activity {
    private final int requestCode = 123;
    /**
     * Holds this activity as a Context so the anonymous listeners and the delayed runnable can
     * reach it without qualifying this; it is the same object as
     * AnalogMeterWidgetConfigureActivity.this.
     */
    Context context = this;
    /**
     * Id of the widget being configured, read from the launch intent in onCreate. It stays
     * AppWidgetManager.INVALID_APPWIDGET_ID when the screen opens without that extra, as it does
     * from the widget's own imageView7 tap, and then no configured flag is written for it.
     */
    public int widgetId;
    int counter = 0;
    /**
     * Built once in onCreate from the analogmeter_widget layout; the add button's delayed runnable
     * sets a click intent on it and pushes it to widgetId.
     */
    private RemoteViews remoteViews;
    /**
     * Kept in a field because the delayed runnable uses it after finish() has been called; the
     * runnable's reference to this activity keeps it reachable until then.
     */
    private AppWidgetManager widgetManager;
    /**
     * The two text fields whose contents are saved under analogmeter_perstext1 and
     * analogmeter_perstext2 after every edit.
     */
    private EditText text1Input;
    private EditText text2Input;

    private Switch perspectiveSwitch;
    /**
     * Read from the switch before its saved state is restored further down, so it holds the
     * layout's initial checked state and not the stored preference.
     */
    private Boolean perspectiveEnabled;

    private Switch secondsSwitch;
    /**
     * Like perspectiveEnabled, taken from the switch before analogmeter_secswitch is applied to
     * it, so it reflects the layout default.
     */
    private Boolean secondsEnabled;

    /**
     * Switch for the analogmeter_24h preference; its state lives only in preferences and is not
     * mirrored in a field.
     */
    private Switch hour24Switch;


    /**
     * addButton is the one path that ends this screen: its click sets RESULT_OK, finishes and
     * schedules the widget refresh. mainButton and onPause both reach it through performClick.
     */
    private Button addButton;
    private Button mainButton;
    /**
     * Six shortcut slots. Each is paired with a preference key from analogmeter_btApp1Pref to
     * analogmeter_btApp6Pref that holds a package name, and an empty string means the slot is
     * unset.
     */
    private Button app1Button;
    private Button app2Button;
    private Button app3Button;
    private Button app4Button;

    private Button app5Button;
    private Button app6Button;
    /**
     * Either confirms with a toast that this package is already exempt from battery optimization,
     * or opens the system request to exempt it.
     */
    private Button powerButton;

    /**
     * Package names read from preferences when the screen is built. The click handlers reload them
     * from preferences before use, because a pick made in the dialog is written only to
     * preferences and the button.
     */
    private String app1Package;
    private String app2Package;
    private String app3Package;
    private String app4Package;
    private String app5Package;
    private String app6Package;

    /**
     * Captured from the seconds switch before the saved value is applied, so it matches
     * secondsEnabled.
     */
    private Boolean secondsChecked;
    /**
     * Built in onCreate with widgetId as its only extra; setupViews reports it with RESULT_OK once
     * the controls are wired.
     */
    public Intent resultIntent;

    /**
     * Tested in onStop against PurchaseActivity; while it is null the instanceof test is false and
     * the log reads NOT ACTIVE.
     */
    Activity mainActivity;


    /**
     * Walks every widget id bound to AnalogMeterWidgetProvider and deletes, through an
     * AppWidgetHost with host id 1, each one whose appwidgetN_configured flag is missing or false.
     * setupViews writes the flag for the current widget just before calling this, so the screen's
     * own widget survives. For example, with ids 7 and 9 and only appwidget7_configured stored as
     * true, id 9 is deleted and "WidgetId OK" is logged. When no id is flagged, including when the
     * provider has no ids at all, the NOT OK message is logged.
     */
    private void deletePhantomWidgets() {
        AppWidgetManager widgetManager = AppWidgetManager.getInstance(this);
        // The host object is created only so deleteAppWidgetId can be called on the ids that fail
        // the configured check.
        AppWidgetHost appWidgetHost = new AppWidgetHost(this, 1);

        // Get your SharedPreferences
        SharedPreferences prefs = getSharedPreferences("CWW", MODE_PRIVATE);

        // Log.ASSERT is the highest log priority, so this and the other trace lines show even when
        // lower levels are filtered out.
        Log.println(Log.ASSERT, "analogmeterconfigure", "in deletephantom");

        // List of your widget IDs
        int[] widgetIds = widgetManager.getAppWidgetIds(new ComponentName(this, AnalogMeterWidgetProvider.class));

        boolean hasConfiguredWidget = false;  // Flag to indicate whether any configured widget has been found

        // Check each widget ID
        for (int widgetId : widgetIds) {
            Log.println(Log.ASSERT, "configure", "Checking WidgetId " + widgetId);

            // Locale.ENGLISH keeps the digits ASCII whatever the device language, so this key
            // matches the one written at the end of setupViews character for character; with id 42
            // both sides produce appwidget42_configured.
            String key = String.format(Locale.ENGLISH, "appwidget%d_configured", widgetId);
            // A missing key reads as false, so a widget whose configuration never reached
            // setupViews counts as unconfigured and is deleted.
            boolean isConfigured = prefs.getBoolean(key, false);

            if (isConfigured) {
                // If a configured widget is found, set the flag to true
                hasConfiguredWidget = true;
            } else {
                // If a widget is NOT configured, delete it
                appWidgetHost.deleteAppWidgetId(widgetId);
            }
        }

        // After checking all the widgets, log the appropriate message
        if (hasConfiguredWidget) {
            Log.println(Log.ASSERT, "configure", "WidgetId OK");
        } else {
            Log.println(Log.ASSERT, "configure", "WidgetId NOT OK DELETED");
        }
    }


    /**
     * Looks up every control, restores its state from the CWW preferences and attaches listeners
     * that write each change straight back. It must run after setContentView, because every
     * findViewById here reads that layout. It ends in a fixed order: it reports RESULT_OK with
     * resultIntent, flags widgetId as configured when the id is valid, and only then prunes
     * unconfigured widget ids, so the current widget is already flagged when the pruning pass
     * checks it.
     */
    private void setupViews() {
        // Starts from a cancelled result. The call near the end of this method replaces it with
        // RESULT_OK, so an exception thrown in between leaves the cancelled result in place.
        setResult(RESULT_CANCELED);
        text1Input = findViewById(R.id.ptext1);
        text2Input = findViewById(R.id.ptext2);

        perspectiveSwitch = findViewById(R.id.switch1);
        perspectiveEnabled = perspectiveSwitch.isChecked();

        secondsSwitch = findViewById(R.id.switch2);
        secondsEnabled = secondsSwitch.isChecked();

        hour24Switch = findViewById(R.id.switch3);
        secondsChecked = secondsSwitch.isChecked();

        powerButton = findViewById(R.id.btPower);
        // Battery button: the outcome depends only on whether the system already exempts this
        // package from battery optimization.
        powerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Intent intent = new Intent();
                String MANAGE_BATTERY = "android.settings.IGNORE_BATTERY_OPTIMIZATION_SETTINGS";
                intent.setAction(MANAGE_BATTERY);

                PowerManager powerManager = (PowerManager) context.getSystemService(POWER_SERVICE);
                // isIgnoringBatteryOptimizations answers for this package only. When it is true,
                // no settings screen opens and this activity stays in front.
                Boolean isWhitelisted = powerManager.isIgnoringBatteryOptimizations(getPackageName());

                if (isWhitelisted) {
                    Toast.makeText(AnalogMeterWidgetConfigureActivity.this.context, "Battery Optimization is Off, Clocks should run fine", Toast.LENGTH_LONG).show();
                } else {
                    // Queues the same long toast twice. Toasts from one app show one after
                    // another, so the message stays on screen for two long toast durations in a
                    // row.
                    for (int i = 0; i < 2; i++) {
                        Toast.makeText(AnalogMeterWidgetConfigureActivity.this.context, "Please Allow to stop Battery Optimization for Clocks to work", Toast.LENGTH_LONG).show();
                    }
                    // The package: URI names this app, so the system shows its direct allow prompt
                    // for this one package. Opening it pauses this screen, and onPause then closes
                    // the screen through the add button.
                    Intent batteryOptimizationIntent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Uri.parse("package:" + getPackageName()));
                    startActivity(batteryOptimizationIntent);
                }
            }
        });

        addButton = findViewById(R.id.btAdd);
        // Sets RESULT_OK with a new intent carrying widgetId and finishes at once. The widget
        // refresh is only posted here, so it runs one second after the activity has already
        // finished.
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Initialize a Handler and Runnable to update the widget after a 1000ms delay

                final Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // The try and finally blocks run the same two updates. When the try
                        // completes they are applied twice; when it throws part way, the finally
                        // still applies them once before the exception leaves the runnable.
                        try {
                            // Update your widget here
                            Intent intentClick = new Intent(Intent.ACTION_VIEW, Uri.parse(""));
                            // Request code 0 with FLAG_IMMUTABLE. Android 12 and later require
                            // every PendingIntent to state its mutability, and immutability also
                            // stops the sender from filling in fields of the wrapped intent.
                            PendingIntent pendingIntent = PendingIntent.getActivity(AnalogMeterWidgetConfigureActivity.this, 0, intentClick, PendingIntent.FLAG_IMMUTABLE);
                            remoteViews.setOnClickPendingIntent(R.id.imageView7, pendingIntent);
                            // This call updates only the widget being configured, using the views
                            // built in onCreate with the new click intent on imageView7.
                            widgetManager.updateAppWidget(widgetId, remoteViews);

                            // Updating by ComponentName pushes the new layout to every instance of
                            // AnalogMeterWidgetProvider. A full updateAppWidget replaces each
                            // widget's views rather than merging them, so afterwards every
                            // instance shows this fresh layout with only the imageView7 tap set.
                            ComponentName thisWidget = new ComponentName(context, AnalogMeterWidgetProvider.class);
                            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.analogmeter_widget);
                            // This intent carries no EXTRA_APPWIDGET_ID, so a tap on imageView7
                            // opens this screen with widgetId left at INVALID_APPWIDGET_ID, and no
                            // configured flag is written on that visit.
                            Intent settingsIntent = new Intent(context, AnalogMeterWidgetConfigureActivity.class);
                            // It uses the same request code 0 as the first PendingIntent, but the
                            // two wrapped intents differ in action and component. The system
                            // therefore keeps them as separate PendingIntents rather than reusing
                            // one.
                            PendingIntent pendingIntent1 = PendingIntent.getActivity(context, 0, settingsIntent, PendingIntent.FLAG_IMMUTABLE);
                            views.setOnClickPendingIntent(R.id.imageView7, pendingIntent1);
                            widgetManager.updateAppWidget(thisWidget, views);


                        } finally {
                            // The same click intent and update as the try block, applied again so
                            // the widgets still get the views when the try block throws.
                            Intent intentClick = new Intent(Intent.ACTION_VIEW, Uri.parse(""));
                            PendingIntent pendingIntent = PendingIntent.getActivity(AnalogMeterWidgetConfigureActivity.this, 0, intentClick, PendingIntent.FLAG_IMMUTABLE);
                            remoteViews.setOnClickPendingIntent(R.id.imageView7, pendingIntent);
                            widgetManager.updateAppWidget(widgetId, remoteViews);

                            // The same all-instance update as in the try block, reached even when
                            // an earlier step here threw.
                            ComponentName thisWidget = new ComponentName(context, AnalogMeterWidgetProvider.class);
                            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.analogmeter_widget);
                            Intent settingsIntent = new Intent(context, AnalogMeterWidgetConfigureActivity.class);
                            PendingIntent pendingIntent1 = PendingIntent.getActivity(context, 0, settingsIntent, PendingIntent.FLAG_IMMUTABLE);
                            views.setOnClickPendingIntent(R.id.imageView7, pendingIntent1);
                            widgetManager.updateAppWidget(thisWidget, views);
                        }
                    }
                }, 1000); // 1000ms = 1 second
                // Create an Intent with the widget's configuration
                Intent resultValue = new Intent();
                // A widget configuration result has to echo EXTRA_APPWIDGET_ID with RESULT_OK for
                // the host to keep the widget. This intent carries the same id as resultIntent and
                // replaces it as the result.
                resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
                // Set the result to RESULT_OK
                setResult(RESULT_OK, resultValue);

                // Finish the configuration activity
                finish();
            }
        });
        mainButton = findViewById(R.id.btMain);
        // Opens PurchaseActivity and then runs the add button, so this screen sets its result and
        // finishes underneath the purchase screen. The pause caused by the new activity would also
        // run the add button, through onPause.
        mainButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(AnalogMeterWidgetConfigureActivity.this, PurchaseActivity.class);
                startActivity(intent);
                addButton.performClick();
            }
        });

        // Store the SharedPreferences object in a variable called prefs
        SharedPreferences prefs = getSharedPreferences("CWW", MODE_PRIVATE);

        // Restore the state of your button from preferences
        app1Button = findViewById(R.id.btApp1);

        // Restores slot 1. The empty-string default marks an unset slot, which keeps the layout's
        // own button text and style.
        app1Package = prefs.getString("analogmeter_btApp1Pref", "");
        if (!app1Package.equals("")) {
            try {
                // getApplicationInfo throws NameNotFoundException when the saved package is no
                // longer installed. The catch then leaves the button in its default look while the
                // stale package stays stored, so a click still tries to launch it.
                ApplicationInfo appInfo = getPackageManager().getApplicationInfo(app1Package, 0);
                Drawable appIcon = getPackageManager().getApplicationIcon(app1Package);
                String appName = getPackageManager().getApplicationLabel(appInfo).toString();

                int width = 110;  // Desired width
                int height = 110; // Desired height

                // setCompoundDrawables draws nothing unless the drawable has bounds, so the icon
                // is given a 110 by 110 pixel box here. setCompoundDrawablesWithIntrinsicBounds
                // would use the icon's own size instead.
                appIcon.setBounds(0, 0, width, height); // You can adjust the size
                app1Button.setCompoundDrawables(null, appIcon, null, null); // Set icon on top
                app1Button.setText(appName); // Set the app name
                // A transparent background leaves only the app icon and label visible in place of
                // the default button style.
                app1Button.setBackgroundColor(android.graphics.Color.TRANSPARENT);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }

        // Click on slot 1: a stored package is launched, while an empty slot opens the picker. The
        // app chosen in the picker is saved and shown on the button but is not launched until the
        // next click.
        app1Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reloads from preferences rather than trusting the field, since the picker writes
                // only to preferences and the button, never to app1Package.
                app1Package = prefs.getString("analogmeter_btApp1Pref", "");
                if (!app1Package.equals("")) {
                    try {
                        // For a package that is gone or has no launcher entry the launch intent is
                        // null. Whatever startActivity then throws is caught and shown as a
                        // toast, and the saved package stays in preferences.
                        Intent intent = getPackageManager().getLaunchIntentForPackage(app1Package);
                        startActivity(intent);

                    } catch (Exception e) {
                        Toast.makeText(context, "App cannot be opened", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    final List<String> appNameList = new ArrayList<>();
                    PackageManager packageManager = getPackageManager();
                    // Starts from every installed package the package manager reports to this app;
                    // the next loop narrows it to launchable apps.
                    List<ApplicationInfo> installedApplications = packageManager.getInstalledApplications(PackageManager.GET_META_DATA);
                    List<ApplicationInfo> applicationsToRemove = new ArrayList<>();

                    // Apps with no launcher entry are collected here and removed in one removeAll
                    // afterwards, because removing them inside this for-each would throw
                    // ConcurrentModificationException.
                    for (ApplicationInfo app : installedApplications) {
                        if (context.getPackageManager().getLaunchIntentForPackage(app.packageName) == null) {
                            applicationsToRemove.add(app);
                        }
                    }
                    installedApplications.removeAll(applicationsToRemove);
                    // DisplayNameComparator orders the apps by the label the package manager
                    // reports, so the picker lists names alphabetically.
                    Collections.sort(installedApplications, new ApplicationInfo.DisplayNameComparator(packageManager));

                    // appNameList is filled in the same order as installedApplications, so a row
                    // position in the dialog also indexes the matching package.
                    for (ApplicationInfo app : installedApplications) {
                        try {
                            ApplicationInfo appInfo = getPackageManager().getApplicationInfo(app.packageName, 0);
                            String appName = getPackageManager().getApplicationLabel(appInfo).toString();
                            appNameList.add(appName);
                        } catch (PackageManager.NameNotFoundException e) {
                            e.printStackTrace();
                        }
                    }

                    AlertDialog.Builder builder = new AlertDialog.Builder(AnalogMeterWidgetConfigureActivity.this.context);
                    builder.setTitle("Select App");

                    // simple_spinner_dropdown_item gives one plain text row per app name.
                    ArrayAdapter<String> listAdapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_dropdown_item, appNameList);
                    builder.setAdapter(listAdapter, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            // which is the tapped row's position. It picks the package from
                            // installedApplications, which relies on the name list and the app
                            // list lining up one to one.
                            String selectedPackage = installedApplications.get(which).packageName;
                            Log.println(Log.ASSERT, "Appbutton", "App Clicked: " + selectedPackage);

                            // Save the selected package in SharedPreferences with a unique key based on the button
                            SharedPreferences.Editor editor = prefs.edit();
                            // apply() writes to disk in the background, but the in-memory store
                            // updates at once, so the next click in this session already sees the
                            // package.
                            editor.putString("analogmeter_btApp1Pref", selectedPackage);
                            editor.apply();

                            // Update the button text and icon (optional, if you want to reflect the selected app)
                            try {
                                ApplicationInfo appInfo = getPackageManager().getApplicationInfo(selectedPackage, 0);
                                Drawable appIcon = getPackageManager().getApplicationIcon(selectedPackage);
                                String appName = getPackageManager().getApplicationLabel(appInfo).toString();

                                int width = 110;  // Desired width
                                int height = 110; // Desired height

                                // The same 110 pixel bounds as the restore step, so a newly picked
                                // icon matches the size of one restored from preferences.
                                appIcon.setBounds(0, 0, width, height); // You can adjust the size
                                app1Button.setCompoundDrawables(null, appIcon, null, null); // Set icon on top
                                app1Button.setText(appName);
                                app1Button.setBackgroundColor(android.graphics.Color.TRANSPARENT);
                            } catch (PackageManager.NameNotFoundException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                    builder.show();
                }
            }
        });

        // Long press on slot 1 always opens the picker, even when the slot is set. On this screen
        // it is the only way to replace a chosen app, and returning true keeps the press from also
        // counting as a click.
        app1Button.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {

                final List<String> appNameList = new ArrayList<>();
                PackageManager packageManager = getPackageManager();
                // Builds the list the same way as the click picker: launchable apps only, sorted
                // by label.
                List<ApplicationInfo> installedApplications = packageManager.getInstalledApplications(PackageManager.GET_META_DATA);
                List<ApplicationInfo> applicationsToRemove = new ArrayList<>();

                for (ApplicationInfo app : installedApplications) {
                    if (context.getPackageManager().getLaunchIntentForPackage(app.packageName) == null) {
                        applicationsToRemove.add(app);
                    }
                }
                // This removal happens after the loop, for the same reason as in the click picker.
                installedApplications.removeAll(applicationsToRemove);
                Collections.sort(installedApplications, new ApplicationInfo.DisplayNameComparator(packageManager));

                for (ApplicationInfo app : installedApplications) {
                    try {
                        ApplicationInfo appInfo = getPackageManager().getApplicationInfo(app.packageName, 0);
                        String appName = getPackageManager().getApplicationLabel(appInfo).toString();
                        appNameList.add(appName);
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }
                }

                AlertDialog.Builder builder = new AlertDialog.Builder(AnalogMeterWidgetConfigureActivity.this.context);
                builder.setTitle("Select App");

                ArrayAdapter<String> listAdapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_dropdown_item, appNameList);
                builder.setAdapter(listAdapter, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // The same index lookup as the click picker; only the log text differs.
                        String selectedPackage = installedApplications.get(which).packageName;
                        Log.println(Log.ASSERT, "Appbutton", "App Clicked Longclicked: " + selectedPackage);

                        // Save the selected package in SharedPreferences with a unique key based on the button
                        SharedPreferences.Editor editor = prefs.edit();
                        // Overwrites any earlier choice for slot 1 under the same key.
                        editor.putString("analogmeter_btApp1Pref", selectedPackage);
                        editor.apply();

                        // Update the button text and icon (optional, if you want to reflect the selected app)
                        try {
                            ApplicationInfo appInfo = getPackageManager().getApplicationInfo(selectedPackage, 0);
                            Drawable appIcon = getPackageManager().getApplicationIcon(selectedPackage);
                            String appName = getPackageManager().getApplicationLabel(appInfo).toString();

                            int width = 110;  // Desired width
                            int height = 110; // Desired height

                            appIcon.setBounds(0, 0, width, height); // You can adjust the size
                            app1Button.setCompoundDrawables(null, appIcon, null, null); // Set icon on top
                            app1Button.setText(appName);
                            app1Button.setBackgroundColor(android.graphics.Color.TRANSPARENT);
                        } catch (PackageManager.NameNotFoundException e) {
                            e.printStackTrace();
                        }
                    }
                });
                builder.show();
                // Returning true consumes the long press.
                return true;
            }
        });

        app2Button = findViewById(R.id.btApp2);

        // Restores slot 2 from analogmeter_btApp2Pref, with an empty value leaving the default
        // button.
        app2Package = prefs.getString("analogmeter_btApp2Pref", "");
        if (!app2Package.equals("")) {
            try {
                // A package that has been removed since it was saved lands in the catch below, and
                // the stored name is kept.
                ApplicationInfo appInfo = getPackageManager().getApplicationInfo(app2Package, 0);
                Drawable appIcon = getPackageManager().getApplicationIcon(app2Package);
                String appName = getPackageManager().getApplicationLabel(appInfo).toString();

                int width = 110;  // Desired width
                int height = 110; // Desired height

                // The bounds are needed for setCompoundDrawables to draw the icon at all.
                appIcon.setBounds(0, 0, width, height); // You can adjust the size
                app2Button.setCompoundDrawables(null, appIcon, null, null); // Set icon on top
                app2Button.setText(appName);
                app2Button.setBackgroundColor(android.graphics.Color.TRANSPARENT);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }

        // Click on slot 2 follows the same rule as slot 1: launch when set, pick when empty.
        app2Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Read fresh, because the picker writes only to preferences.
                app2Package = prefs.getString("analogmeter_btApp2Pref", "");
                if (!app2Package.equals("")) {
                    try {
                        Intent intent = getPackageManager().getLaunchIntentForPackage(app2Package);
                        // A null launch intent for a vanished package makes this throw, and the
                        // catch turns that into a toast.
                        startActivity(intent);

                    } catch (Exception e) {
                        Toast.makeText(context, "App cannot be opened", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    final List<String> appNameList = new ArrayList<>();
                    PackageManager packageManager = getPackageManager();
                    List<ApplicationInfo> installedApplications = packageManager.getInstalledApplications(PackageManager.GET_META_DATA);
                    List<ApplicationInfo> applicationsToRemove = new ArrayList<>();

                    for (ApplicationInfo app : installedApplications) {
                        if (context.getPackageManager().getLaunchIntentForPackage(app.packageName) == null) {
                            applicationsToRemove.add(app);
                        }
                    }
                    // Non-launchable apps are dropped after the loop, outside the iteration.
                    installedApplications.removeAll(applicationsToRemove);
                    Collections.sort(installedApplications, new ApplicationInfo.DisplayNameComparator(packageManager));

                    // The names are kept in the same order as the sorted apps, so a dialog
                    // position maps back to a package.
                    for (ApplicationInfo app : installedApplications) {
                        try {
                            ApplicationInfo appInfo = getPackageManager().getApplicationInfo(app.packageName, 0);
                            String appName = getPackageManager().getApplicationLabel(appInfo).toString();
                            appNameList.add(appName);
                        } catch (PackageManager.NameNotFoundException e) {
                            e.printStackTrace();
                        }
                    }

                    AlertDialog.Builder builder = new AlertDialog.Builder(AnalogMeterWidgetConfigureActivity.this.context);
                    builder.setTitle("Select App");

                    ArrayAdapter<String> listAdapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_dropdown_item, appNameList);
                    builder.setAdapter(listAdapter, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            // The row index selects from the sorted, filtered app list.
                            String selectedPackage = installedApplications.get(which).packageName;
                            Log.println(Log.ASSERT, "Appbutton", "App Clicked: " + selectedPackage);

                            // Save the selected package in SharedPreferences with a unique key based on the button
                            SharedPreferences.Editor editor = prefs.edit();
                            // Stored under slot 2's own key, so the other slots are untouched.
                            editor.putString("analogmeter_btApp2Pref", selectedPackage);
                            editor.apply();

                            // Update the button text and icon (optional, if you want to reflect the selected app)
                            try {
                                ApplicationInfo appInfo = getPackageManager().getApplicationInfo(selectedPackage, 0);
                                Drawable appIcon = getPackageManager().getApplicationIcon(selectedPackage);
                                String appName = getPackageManager().getApplicationLabel(appInfo).toString();

                                int width = 110;  // Desired width
                                int height = 110; // Desired height

                                appIcon.setBounds(0, 0, width, height); // You can adjust the size
                                app2Button.setCompoundDrawables(null, appIcon, null, null); // Set icon on top
                                app2Button.setText(appName);
                                app2Button.setBackgroundColor(android.graphics.Color.TRANSPARENT);
                            } catch (PackageManager.NameNotFoundException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                    builder.show();
                }
            }
        });

        // Long press on slot 2 reopens the picker whatever is stored, so the choice can be
        // replaced.
        app2Button.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {

                final List<String> appNameList = new ArrayList<>();
                PackageManager packageManager = getPackageManager();
                List<ApplicationInfo> installedApplications = packageManager.getInstalledApplications(PackageManager.GET_META_DATA);
                List<ApplicationInfo> applicationsToRemove = new ArrayList<>();

                for (ApplicationInfo app : installedApplications) {
                    if (context.getPackageManager().getLaunchIntentForPackage(app.packageName) == null) {
                        applicationsToRemove.add(app);
                    }
                }
                // Removed after the loop, as for slot 1.
                installedApplications.removeAll(applicationsToRemove);
                Collections.sort(installedApplications, new ApplicationInfo.DisplayNameComparator(packageManager));

                for (ApplicationInfo app : installedApplications) {
                    try {
                        ApplicationInfo appInfo = getPackageManager().getApplicationInfo(app.packageName, 0);
                        String appName = getPackageManager().getApplicationLabel(appInfo).toString();
                        appNameList.add(appName);
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }
                }

                AlertDialog.Builder builder = new AlertDialog.Builder(AnalogMeterWidgetConfigureActivity.this.context);
                builder.setTitle("Select App");

                ArrayAdapter<String> listAdapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_dropdown_item, appNameList);
                builder.setAdapter(listAdapter, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // The same position-to-package lookup as the click picker.
                        String selectedPackage = installedApplications.get(which).packageName;
                        Log.println(Log.ASSERT, "Appbutton", "App Clicked Longclicked: " + selectedPackage);

                        // Save the selected package in SharedPreferences with a unique key based on the button
                        SharedPreferences.Editor editor = prefs.edit();
                        // Replaces slot 2's earlier choice.
                        editor.putString("analogmeter_btApp2Pref", selectedPackage);
                        editor.apply();

                        // Update the button text and icon (optional, if you want to reflect the selected app)
                        try {
                            ApplicationInfo appInfo = getPackageManager().getApplicationInfo(selectedPackage, 0);
                            Drawable appIcon = getPackageManager().getApplicationIcon(selectedPackage);
                            String appName = getPackageManager().getApplicationLabel(appInfo).toString();

                            int width = 110;  // Desired width
                            int height = 110; // Desired height

                            appIcon.setBounds(0, 0, width, height); // You can adjust the size
                            app2Button.setCompoundDrawables(null, appIcon, null, null); // Set icon on top
                            app2Button.setText(appName);
                            app2Button.setBackgroundColor(android.graphics.Color.TRANSPARENT);
                        } catch (PackageManager.NameNotFoundException e) {
                            e.printStackTrace();
                        }
                    }
                });
                builder.show();
                return true;
            }
        });

        app3Button = findViewById(R.id.btApp3);

        // Restores slot 3 from analogmeter_btApp3Pref; an empty value leaves the default button.
        app3Package = prefs.getString("analogmeter_btApp3Pref", "");
        if (!app3Package.equals("")) {
            try {
                // A removed package lands in the catch, leaving the default look and the stored
                // name.
                ApplicationInfo appInfo = getPackageManager().getApplicationInfo(app3Package, 0);
                Drawable appIcon = getPackageManager().getApplicationIcon(app3Package);
                String appName = getPackageManager().getApplicationLabel(appInfo).toString();

                int width = 110;  // Desired width
                int height = 110; // Desired height

                appIcon.setBounds(0, 0, width, height); // You can adjust the size
                app3Button.setCompoundDrawables(null, appIcon, null, null); // Set icon on top
                app3Button.setText(appName);
                app3Button.setBackgroundColor(android.graphics.Color.TRANSPARENT);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }

        // Click on slot 3: launch when set, otherwise open the picker.
        app3Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reloaded so that a pick made earlier in this session is seen.
                app3Package = prefs.getString("analogmeter_btApp3Pref", "");
                if (!app3Package.equals("")) {
                    try {
                        Intent intent = getPackageManager().getLaunchIntentForPackage(app3Package);
                        startActivity(intent);

                    } catch (Exception e) {
                        Toast.makeText(context, "App cannot be opened", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    final List<String> appNameList = new ArrayList<>();
                    PackageManager packageManager = getPackageManager();
                    List<ApplicationInfo> installedApplications = packageManager.getInstalledApplications(PackageManager.GET_META_DATA);
                    List<ApplicationInfo> applicationsToRemove = new ArrayList<>();

                    for (ApplicationInfo app : installedApplications) {
                        if (context.getPackageManager().getLaunchIntentForPackage(app.packageName) == null) {
                            applicationsToRemove.add(app);
                        }
                    }
                    // Apps without a launcher entry are dropped before sorting.
                    installedApplications.removeAll(applicationsToRemove);
                    Collections.sort(installedApplications, new ApplicationInfo.DisplayNameComparator(packageManager));

                    for (ApplicationInfo app : installedApplications) {
                        try {
                            ApplicationInfo appInfo = getPackageManager().getApplicationInfo(app.packageName, 0);
                            String appName = getPackageManager().getApplicationLabel(appInfo).toString();
                            appNameList.add(appName);
                        } catch (PackageManager.NameNotFoundException e) {
                            e.printStackTrace();
                        }
                    }

                    AlertDialog.Builder builder = new AlertDialog.Builder(AnalogMeterWidgetConfigureActivity.this.context);
                    builder.setTitle("Select App");

                    ArrayAdapter<String> listAdapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_dropdown_item, appNameList);
                    builder.setAdapter(listAdapter, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            // The position indexes the filtered, sorted list that the names were
                            // built from.
                            String selectedPackage = installedApplications.get(which).packageName;
                            Log.println(Log.ASSERT, "Appbutton", "App Clicked: " + selectedPackage);

                            // Save the selected package in SharedPreferences with a unique key based on the button
                            SharedPreferences.Editor editor = prefs.edit();
                            // Saved under slot 3's key.
                            editor.putString("analogmeter_btApp3Pref", selectedPackage);
                            editor.apply();

                            // Update the button text and icon (optional, if you want to reflect the selected app)
                            try {
                                ApplicationInfo appInfo = getPackageManager().getApplicationInfo(selectedPackage, 0);
                                Drawable appIcon = getPackageManager().getApplicationIcon(selectedPackage);
                                String appName = getPackageManager().getApplicationLabel(appInfo).toString();

                                int width = 110;  // Desired width
                                int height = 110; // Desired height

                                appIcon.setBounds(0, 0, width, height); // You can adjust the size
                                app3Button.setCompoundDrawables(null, appIcon, null, null); // Set icon on top
                                app3Button.setText(appName);
                                app3Button.setBackgroundColor(android.graphics.Color.TRANSPARENT);
                            } catch (PackageManager.NameNotFoundException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                    builder.show();
                }
            }
        });

        // Long press on slot 3 always offers a new choice.
        app3Button.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {

                final List<String> appNameList = new ArrayList<>();
                PackageManager packageManager = getPackageManager();
                List<ApplicationInfo> installedApplications = packageManager.getInstalledApplications(PackageManager.GET_META_DATA);
                List<ApplicationInfo> applicationsToRemove = new ArrayList<>();

                for (ApplicationInfo app : installedApplications) {
                    if (context.getPackageManager().getLaunchIntentForPackage(app.packageName) == null) {
                        applicationsToRemove.add(app);
                    }
                }
                // Filtered after the loop, outside the iteration.
                installedApplications.removeAll(applicationsToRemove);
                Collections.sort(installedApplications, new ApplicationInfo.DisplayNameComparator(packageManager));

                for (ApplicationInfo app : installedApplications) {
                    try {
                        ApplicationInfo appInfo = getPackageManager().getApplicationInfo(app.packageName, 0);
                        String appName = getPackageManager().getApplicationLabel(appInfo).toString();
                        appNameList.add(appName);
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }
                }

                AlertDialog.Builder builder = new AlertDialog.Builder(AnalogMeterWidgetConfigureActivity.this.context);
                builder.setTitle("Select App");

                ArrayAdapter<String> listAdapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_dropdown_item, appNameList);
                builder.setAdapter(listAdapter, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // The same index lookup; only the log differs.
                        String selectedPackage = installedApplications.get(which).packageName;
                        Log.println(Log.ASSERT, "Appbutton", "App Clicked Longclicked: " + selectedPackage);

                        // Save the selected package in SharedPreferences with a unique key based on the button
                        SharedPreferences.Editor editor = prefs.edit();
                        // Replaces slot 3's earlier choice.
                        editor.putString("analogmeter_btApp3Pref", selectedPackage);
                        editor.apply();

                        // Update the button text and icon (optional, if you want to reflect the selected app)
                        try {
                            ApplicationInfo appInfo = getPackageManager().getApplicationInfo(selectedPackage, 0);
                            Drawable appIcon = getPackageManager().getApplicationIcon(selectedPackage);
                            String appName = getPackageManager().getApplicationLabel(appInfo).toString();

                            int width = 110;  // Desired width
                            int height = 110; // Desired height

                            appIcon.setBounds(0, 0, width, height); // You can adjust the size
                            app3Button.setCompoundDrawables(null, appIcon, null, null); // Set icon on top
                            app3Button.setText(appName);
                            app3Button.setBackgroundColor(android.graphics.Color.TRANSPARENT);
                        } catch (PackageManager.NameNotFoundException e) {
                            e.printStackTrace();
                        }
                    }
                });
                builder.show();
                return true;
            }
        });


        app4Button = findViewById(R.id.btApp4);

        // Restores slot 4 from analogmeter_btApp4Pref; an empty value means unset.
        app4Package = prefs.getString("analogmeter_btApp4Pref", "");
        if (!app4Package.equals("")) {
            try {
                // A missing package is caught and the button keeps its default look.
                ApplicationInfo appInfo = getPackageManager().getApplicationInfo(app4Package, 0);
                Drawable appIcon = getPackageManager().getApplicationIcon(app4Package);
                String appName = getPackageManager().getApplicationLabel(appInfo).toString();

                int width = 110;  // Desired width
                int height = 110; // Desired height

                appIcon.setBounds(0, 0, width, height); // You can adjust the size
                app4Button.setCompoundDrawables(null, appIcon, null, null); // Set icon on top
                app4Button.setText(appName);
                app4Button.setBackgroundColor(android.graphics.Color.TRANSPARENT);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }

        // Click on slot 4: launch when set, otherwise pick.
        app4Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reloaded from preferences before deciding.
                app4Package = prefs.getString("analogmeter_btApp4Pref", "");
                if (!app4Package.equals("")) {
                    try {
                        Intent intent = getPackageManager().getLaunchIntentForPackage(app4Package);
                        startActivity(intent);

                    } catch (Exception e) {
                        Toast.makeText(context, "App cannot be opened", Toast.LENGTH_SHORT).show();
                    }

                } else {
                    final List<String> appNameList = new ArrayList<>();
                    PackageManager packageManager = getPackageManager();
                    List<ApplicationInfo> installedApplications = packageManager.getInstalledApplications(PackageManager.GET_META_DATA);
                    List<ApplicationInfo> applicationsToRemove = new ArrayList<>();

                    for (ApplicationInfo app : installedApplications) {
                        if (context.getPackageManager().getLaunchIntentForPackage(app.packageName) == null) {
                            applicationsToRemove.add(app);
                        }
                    }
                    // Non-launchable apps are removed in one pass after the loop.
                    installedApplications.removeAll(applicationsToRemove);
                    Collections.sort(installedApplications, new ApplicationInfo.DisplayNameComparator(packageManager));

                    for (ApplicationInfo app : installedApplications) {
                        try {
                            ApplicationInfo appInfo = getPackageManager().getApplicationInfo(app.packageName, 0);
                            String appName = getPackageManager().getApplicationLabel(appInfo).toString();
                            appNameList.add(appName);
                        } catch (PackageManager.NameNotFoundException e) {
                            e.printStackTrace();
                        }
                    }

                    AlertDialog.Builder builder = new AlertDialog.Builder(AnalogMeterWidgetConfigureActivity.this.context);
                    builder.setTitle("Select App");

                    ArrayAdapter<String> listAdapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_dropdown_item, appNameList);
                    builder.setAdapter(listAdapter, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            // The row position selects the matching app.
                            String selectedPackage = installedApplications.get(which).packageName;
                            Log.println(Log.ASSERT, "Appbutton", "App Clicked: " + selectedPackage);

                            // Save the selected package in SharedPreferences with a unique key based on the button
                            SharedPreferences.Editor editor = prefs.edit();
                            // Saved under slot 4's key.
                            editor.putString("analogmeter_btApp4Pref", selectedPackage);
                            editor.apply();

                            // Update the button text and icon (optional, if you want to reflect the selected app)
                            try {
                                ApplicationInfo appInfo = getPackageManager().getApplicationInfo(selectedPackage, 0);
                                Drawable appIcon = getPackageManager().getApplicationIcon(selectedPackage);
                                String appName = getPackageManager().getApplicationLabel(appInfo).toString();

                                int width = 110;  // Desired width
                                int height = 110; // Desired height

                                appIcon.setBounds(0, 0, width, height); // You can adjust the size
                                app4Button.setCompoundDrawables(null, appIcon, null, null); // Set icon on top
                                app4Button.setText(appName);
                                app4Button.setBackgroundColor(android.graphics.Color.TRANSPARENT);
                            } catch (PackageManager.NameNotFoundException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                    builder.show();
                }
            }
        });

        // Long press on slot 4 always opens the picker.
        app4Button.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {

                final List<String> appNameList = new ArrayList<>();
                PackageManager packageManager = getPackageManager();
                List<ApplicationInfo> installedApplications = packageManager.getInstalledApplications(PackageManager.GET_META_DATA);
                List<ApplicationInfo> applicationsToRemove = new ArrayList<>();

                for (ApplicationInfo app : installedApplications) {
                    if (context.getPackageManager().getLaunchIntentForPackage(app.packageName) == null) {
                        applicationsToRemove.add(app);
                    }
                }
                // Filtered outside the iteration.
                installedApplications.removeAll(applicationsToRemove);
                Collections.sort(installedApplications, new ApplicationInfo.DisplayNameComparator(packageManager));

                for (ApplicationInfo app : installedApplications) {
                    try {
                        ApplicationInfo appInfo = getPackageManager().getApplicationInfo(app.packageName, 0);
                        String appName = getPackageManager().getApplicationLabel(appInfo).toString();
                        appNameList.add(appName);
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }
                }

                AlertDialog.Builder builder = new AlertDialog.Builder(AnalogMeterWidgetConfigureActivity.this.context);
                builder.setTitle("Select App");

                ArrayAdapter<String> listAdapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_dropdown_item, appNameList);
                builder.setAdapter(listAdapter, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // The same lookup as the click picker.
                        String selectedPackage = installedApplications.get(which).packageName;
                        Log.println(Log.ASSERT, "Appbutton", "App Clicked Longclicked: " + selectedPackage);

                        // Save the selected package in SharedPreferences with a unique key based on the button
                        SharedPreferences.Editor editor = prefs.edit();
                        // Replaces slot 4's earlier choice.
                        editor.putString("analogmeter_btApp4Pref", selectedPackage);
                        editor.apply();

                        // Update the button text and icon (optional, if you want to reflect the selected app)
                        try {
                            ApplicationInfo appInfo = getPackageManager().getApplicationInfo(selectedPackage, 0);
                            Drawable appIcon = getPackageManager().getApplicationIcon(selectedPackage);
                            String appName = getPackageManager().getApplicationLabel(appInfo).toString();

                            int width = 110;  // Desired width
                            int height = 110; // Desired height

                            appIcon.setBounds(0, 0, width, height); // You can adjust the size
                            app4Button.setCompoundDrawables(null, appIcon, null, null); // Set icon on top
                            app4Button.setText(appName);
                            app4Button.setBackgroundColor(android.graphics.Color.TRANSPARENT);
                        } catch (PackageManager.NameNotFoundException e) {
                            e.printStackTrace();
                        }
                    }
                });
                builder.show();
                return true;
            }
        });

        app5Button = findViewById(R.id.btApp5);

        // Restores slot 5 from analogmeter_btApp5Pref; an empty value means unset.
        app5Package = prefs.getString("analogmeter_btApp5Pref", "");
        if (!app5Package.equals("")) {
            try {
                // A missing package is caught and the button keeps its default look.
                ApplicationInfo appInfo = getPackageManager().getApplicationInfo(app5Package, 0);
                Drawable appIcon = getPackageManager().getApplicationIcon(app5Package);
                String appName = getPackageManager().getApplicationLabel(appInfo).toString();

                int width = 110;  // Desired width
                int height = 110; // Desired height

                appIcon.setBounds(0, 0, width, height); // You can adjust the size
                app5Button.setCompoundDrawables(null, appIcon, null, null); // Set icon on top
                app5Button.setText(appName);
                app5Button.setBackgroundColor(android.graphics.Color.TRANSPARENT);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }

        // Click on slot 5: launch when set, otherwise pick.
        app5Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reloaded from preferences before deciding.
                app5Package = prefs.getString("analogmeter_btApp5Pref", "");
                if (!app5Package.equals("")) {
                    try {
                        Intent intent = getPackageManager().getLaunchIntentForPackage(app5Package);
                        startActivity(intent);

                    } catch (Exception e) {
                        Toast.makeText(context, "App cannot be opened", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    final List<String> appNameList = new ArrayList<>();
                    PackageManager packageManager = getPackageManager();
                    List<ApplicationInfo> installedApplications = packageManager.getInstalledApplications(PackageManager.GET_META_DATA);
                    List<ApplicationInfo> applicationsToRemove = new ArrayList<>();

                    for (ApplicationInfo app : installedApplications) {
                        if (context.getPackageManager().getLaunchIntentForPackage(app.packageName) == null) {
                            applicationsToRemove.add(app);
                        }
                    }
                    // Non-launchable apps are removed in one pass after the loop.
                    installedApplications.removeAll(applicationsToRemove);
                    Collections.sort(installedApplications, new ApplicationInfo.DisplayNameComparator(packageManager));

                    for (ApplicationInfo app : installedApplications) {
                        try {
                            ApplicationInfo appInfo = getPackageManager().getApplicationInfo(app.packageName, 0);
                            String appName = getPackageManager().getApplicationLabel(appInfo).toString();
                            appNameList.add(appName);
                        } catch (PackageManager.NameNotFoundException e) {
                            e.printStackTrace();
                        }
                    }

                    AlertDialog.Builder builder = new AlertDialog.Builder(AnalogMeterWidgetConfigureActivity.this.context);
                    builder.setTitle("Select App");

                    ArrayAdapter<String> listAdapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_dropdown_item, appNameList);
                    builder.setAdapter(listAdapter, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            // The row position selects the matching app.
                            String selectedPackage = installedApplications.get(which).packageName;
                            Log.println(Log.ASSERT, "Appbutton", "App Clicked: " + selectedPackage);

                            // Save the selected package in SharedPreferences with a unique key based on the button
                            SharedPreferences.Editor editor = prefs.edit();
                            // Saved under slot 5's key.
                            editor.putString("analogmeter_btApp5Pref", selectedPackage);
                            editor.apply();

                            // Update the button text and icon (optional, if you want to reflect the selected app)
                            try {
                                ApplicationInfo appInfo = getPackageManager().getApplicationInfo(selectedPackage, 0);
                                Drawable appIcon = getPackageManager().getApplicationIcon(selectedPackage);
                                String appName = getPackageManager().getApplicationLabel(appInfo).toString();

                                int width = 110;  // Desired width
                                int height = 110; // Desired height

                                appIcon.setBounds(0, 0, width, height); // You can adjust the size
                                app5Button.setCompoundDrawables(null, appIcon, null, null); // Set icon on top
                                app5Button.setText(appName);
                                app5Button.setBackgroundColor(android.graphics.Color.TRANSPARENT);
                            } catch (PackageManager.NameNotFoundException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                    builder.show();
                }
            }
        });

        // Long press on slot 5 always opens the picker.
        app5Button.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {

                final List<String> appNameList = new ArrayList<>();
                PackageManager packageManager = getPackageManager();
                List<ApplicationInfo> installedApplications = packageManager.getInstalledApplications(PackageManager.GET_META_DATA);
                List<ApplicationInfo> applicationsToRemove = new ArrayList<>();

                for (ApplicationInfo app : installedApplications) {
                    if (context.getPackageManager().getLaunchIntentForPackage(app.packageName) == null) {
                        applicationsToRemove.add(app);
                    }
                }
                // Filtered outside the iteration.
                installedApplications.removeAll(applicationsToRemove);
                Collections.sort(installedApplications, new ApplicationInfo.DisplayNameComparator(packageManager));

                for (ApplicationInfo app : installedApplications) {
                    try {
                        ApplicationInfo appInfo = getPackageManager().getApplicationInfo(app.packageName, 0);
                        String appName = getPackageManager().getApplicationLabel(appInfo).toString();
                        appNameList.add(appName);
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }
                }

                AlertDialog.Builder builder = new AlertDialog.Builder(AnalogMeterWidgetConfigureActivity.this.context);
                builder.setTitle("Select App");

                ArrayAdapter<String> listAdapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_dropdown_item, appNameList);
                builder.setAdapter(listAdapter, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // The same lookup as the click picker.
                        String selectedPackage = installedApplications.get(which).packageName;
                        Log.println(Log.ASSERT, "Appbutton", "App Clicked Longclicked: " + selectedPackage);

                        // Save the selected package in SharedPreferences with a unique key based on the button
                        SharedPreferences.Editor editor = prefs.edit();
                        // Replaces slot 5's earlier choice.
                        editor.putString("analogmeter_btApp5Pref", selectedPackage);
                        editor.apply();

                        // Update the button text and icon (optional, if you want to reflect the selected app)
                        try {
                            ApplicationInfo appInfo = getPackageManager().getApplicationInfo(selectedPackage, 0);
                            Drawable appIcon = getPackageManager().getApplicationIcon(selectedPackage);
                            String appName = getPackageManager().getApplicationLabel(appInfo).toString();

                            int width = 110;  // Desired width
                            int height = 110; // Desired height

                            appIcon.setBounds(0, 0, width, height); // You can adjust the size
                            app5Button.setCompoundDrawables(null, appIcon, null, null); // Set icon on top
                            app5Button.setText(appName);
                            app5Button.setBackgroundColor(android.graphics.Color.TRANSPARENT);
                        } catch (PackageManager.NameNotFoundException e) {
                            e.printStackTrace();
                        }
                    }
                });
                builder.show();
                return true;
            }
        });

        app6Button = findViewById(R.id.btApp6);

        // Restores slot 6, the last one, from analogmeter_btApp6Pref; an empty value means unset.
        app6Package = prefs.getString("analogmeter_btApp6Pref", "");
        if (!app6Package.equals("")) {
            try {
                // A missing package is caught and the button keeps its default look.
                ApplicationInfo appInfo = getPackageManager().getApplicationInfo(app6Package, 0);
                Drawable appIcon = getPackageManager().getApplicationIcon(app6Package);
                String appName = getPackageManager().getApplicationLabel(appInfo).toString();

                int width = 110;  // Desired width
                int height = 110; // Desired height

                appIcon.setBounds(0, 0, width, height); // You can adjust the size
                app6Button.setCompoundDrawables(null, appIcon, null, null); // Set icon on top
                app6Button.setText(appName);
                app6Button.setBackgroundColor(android.graphics.Color.TRANSPARENT);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }

        // Click on slot 6: launch when set, otherwise pick.
        app6Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reloaded from preferences before deciding.
                app6Package = prefs.getString("analogmeter_btApp6Pref", "");
                if (!app6Package.equals("")) {
                    try {
                        Intent intent = getPackageManager().getLaunchIntentForPackage(app6Package);
                        startActivity(intent);

                    } catch (Exception e) {
                        Toast.makeText(context, "App cannot be opened", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    final List<String> appNameList = new ArrayList<>();
                    PackageManager packageManager = getPackageManager();
                    List<ApplicationInfo> installedApplications = packageManager.getInstalledApplications(PackageManager.GET_META_DATA);
                    List<ApplicationInfo> applicationsToRemove = new ArrayList<>();

                    for (ApplicationInfo app : installedApplications) {
                        if (context.getPackageManager().getLaunchIntentForPackage(app.packageName) == null) {
                            applicationsToRemove.add(app);
                        }
                    }
                    // Non-launchable apps are removed in one pass after the loop.
                    installedApplications.removeAll(applicationsToRemove);
                    Collections.sort(installedApplications, new ApplicationInfo.DisplayNameComparator(packageManager));

                    for (ApplicationInfo app : installedApplications) {
                        try {
                            ApplicationInfo appInfo = getPackageManager().getApplicationInfo(app.packageName, 0);
                            String appName = getPackageManager().getApplicationLabel(appInfo).toString();
                            appNameList.add(appName);
                        } catch (PackageManager.NameNotFoundException e) {
                            e.printStackTrace();
                        }
                    }

                    AlertDialog.Builder builder = new AlertDialog.Builder(AnalogMeterWidgetConfigureActivity.this.context);
                    builder.setTitle("Select App");

                    ArrayAdapter<String> listAdapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_dropdown_item, appNameList);
                    builder.setAdapter(listAdapter, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            // The row position selects the matching app.
                            String selectedPackage = installedApplications.get(which).packageName;
                            Log.println(Log.ASSERT, "Appbutton", "App Clicked: " + selectedPackage);

                            // Save the selected package in SharedPreferences with a unique key based on the button
                            SharedPreferences.Editor editor = prefs.edit();
                            // Saved under slot 6's key.
                            editor.putString("analogmeter_btApp6Pref", selectedPackage);
                            editor.apply();

                            // Update the button text and icon (optional, if you want to reflect the selected app)
                            try {
                                ApplicationInfo appInfo = getPackageManager().getApplicationInfo(selectedPackage, 0);
                                Drawable appIcon = getPackageManager().getApplicationIcon(selectedPackage);
                                String appName = getPackageManager().getApplicationLabel(appInfo).toString();

                                int width = 110;  // Desired width
                                int height = 110; // Desired height

                                appIcon.setBounds(0, 0, width, height); // You can adjust the size
                                app6Button.setCompoundDrawables(null, appIcon, null, null); // Set icon on top
                                app6Button.setText(appName);
                                app6Button.setBackgroundColor(android.graphics.Color.TRANSPARENT);
                            } catch (PackageManager.NameNotFoundException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                    builder.show();
                }
            }
        });

        // Long press on slot 6 always opens the picker.
        app6Button.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {

                final List<String> appNameList = new ArrayList<>();
                PackageManager packageManager = getPackageManager();
                List<ApplicationInfo> installedApplications = packageManager.getInstalledApplications(PackageManager.GET_META_DATA);
                List<ApplicationInfo> applicationsToRemove = new ArrayList<>();

                for (ApplicationInfo app : installedApplications) {
                    if (context.getPackageManager().getLaunchIntentForPackage(app.packageName) == null) {
                        applicationsToRemove.add(app);
                    }
                }
                // Filtered outside the iteration.
                installedApplications.removeAll(applicationsToRemove);
                Collections.sort(installedApplications, new ApplicationInfo.DisplayNameComparator(packageManager));

                for (ApplicationInfo app : installedApplications) {
                    try {
                        ApplicationInfo appInfo = getPackageManager().getApplicationInfo(app.packageName, 0);
                        String appName = getPackageManager().getApplicationLabel(appInfo).toString();
                        appNameList.add(appName);
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }
                }

                AlertDialog.Builder builder = new AlertDialog.Builder(AnalogMeterWidgetConfigureActivity.this.context);
                builder.setTitle("Select App");

                ArrayAdapter<String> listAdapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_dropdown_item, appNameList);
                builder.setAdapter(listAdapter, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // The same lookup as the click picker.
                        String selectedPackage = installedApplications.get(which).packageName;
                        Log.println(Log.ASSERT, "Appbutton", "App Clicked Longclicked: " + selectedPackage);

                        // Save the selected package in SharedPreferences with a unique key based on the button
                        SharedPreferences.Editor editor = prefs.edit();
                        // Replaces slot 6's earlier choice.
                        editor.putString("analogmeter_btApp6Pref", selectedPackage);
                        editor.apply();

                        // Update the button text and icon (optional, if you want to reflect the selected app)
                        try {
                            ApplicationInfo appInfo = getPackageManager().getApplicationInfo(selectedPackage, 0);
                            Drawable appIcon = getPackageManager().getApplicationIcon(selectedPackage);
                            String appName = getPackageManager().getApplicationLabel(appInfo).toString();

                            int width = 110;  // Desired width
                            int height = 110; // Desired height

                            appIcon.setBounds(0, 0, width, height); // You can adjust the size
                            app6Button.setCompoundDrawables(null, appIcon, null, null); // Set icon on top
                            app6Button.setText(appName);
                            app6Button.setBackgroundColor(android.graphics.Color.TRANSPARENT);
                        } catch (PackageManager.NameNotFoundException e) {
                            e.printStackTrace();
                        }
                    }
                });
                builder.show();
                return true;
            }
        });

        // Both fields start from their saved text, which is empty on first use.
        String text1 = prefs.getString("analogmeter_perstext1", "");
        String text2 = prefs.getString("analogmeter_perstext2", "");

        // setText runs before the watchers are attached, so restoring the text does not write the
        // same values back.
        text1Input.setText(text1);
        text2Input.setText(text2);

        // Saves the whole field after every change, so each keystroke costs one apply(). There is
        // no separate save step, and the text is already stored when the add button finishes the
        // screen.
        text1Input.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Not used
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Not used
            }

            @Override
            public void afterTextChanged(Editable editable) {
                SharedPreferences.Editor editor = prefs.edit();
                // Stores the complete current text, not just the change; clearing the field stores
                // an empty string.
                editor.putString("analogmeter_perstext1", editable.toString());
                editor.apply();
            }
        });

        // The same save-on-every-edit rule for the second field, under analogmeter_perstext2.
        text2Input.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                SharedPreferences.Editor editor = prefs.edit();
                // The complete text of the second field replaces the stored value each time.
                editor.putString("analogmeter_perstext2", editable.toString());
                editor.apply();
            }
        });

        // A perspective setting that was never saved reads as false and leaves the switch off.
        boolean isSwitch1On = prefs.getBoolean("analogmeter_perspective", false);
        if (isSwitch1On) {
            perspectiveSwitch.setChecked(true);
        } else {
            perspectiveSwitch.setChecked(false);
        }

        // Attached after setChecked, so restoring the saved state above does not fire it and
        // rewrite the same value.
        perspectiveSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Both branches store the value they test, so the preference always equals
                // isChecked.
                if (isChecked) {
                    SharedPreferences.Editor editor = getSharedPreferences("CWW", MODE_PRIVATE).edit();
                    editor.putBoolean("analogmeter_perspective", true);
                    // Apply the changes effect.
                    editor.apply();
                } else {
                    SharedPreferences.Editor editor = getSharedPreferences("CWW", MODE_PRIVATE).edit();
                    editor.putBoolean("analogmeter_perspective", false);
                    // Apply the changes effect.
                    editor.apply();
                }
            }
        });


        // A seconds setting that was never saved reads as false.
        boolean isSwitch2On = prefs.getBoolean("analogmeter_secswitch", false);
        if (isSwitch2On) {
            secondsSwitch.setChecked(true);
        } else {
            secondsSwitch.setChecked(false);
        }

        // Attached after the restore, for the same reason as the perspective switch.
        secondsSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Stores isChecked under analogmeter_secswitch in either branch.
                if (isChecked) {
                    SharedPreferences.Editor editor = getSharedPreferences("CWW", MODE_PRIVATE).edit();
                    editor.putBoolean("analogmeter_secswitch", true);
                    // Apply the changes effect.
                    editor.apply();
                } else {
                    SharedPreferences.Editor editor = getSharedPreferences("CWW", MODE_PRIVATE).edit();
                    editor.putBoolean("analogmeter_secswitch", false);
                    // Apply the changes effect.
                    editor.apply();
                }
            }
        });

        // A 24-hour setting that was never saved reads as false.
        boolean isSwitch3On = prefs.getBoolean("analogmeter_24h", false);
        if (isSwitch3On) {
            hour24Switch.setChecked(true);
        } else {
            hour24Switch.setChecked(false);
        }

        // Attached after the restore, so only changes made by the user are written.
        hour24Switch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Stores isChecked under analogmeter_24h in either branch.
                if (isChecked) {
                    SharedPreferences.Editor editor = getSharedPreferences("CWW", MODE_PRIVATE).edit();
                    editor.putBoolean("analogmeter_24h", true);
                    // Apply the changes effect.
                    editor.apply();
                } else {
                    SharedPreferences.Editor editor = getSharedPreferences("CWW", MODE_PRIVATE).edit();
                    editor.putBoolean("analogmeter_24h", false);
                    // Apply the changes effect.
                    editor.apply();
                }
            }
        });

        // Reports success as soon as the controls are wired, so the result is already RESULT_OK
        // whichever way the screen is closed.
        setResult(RESULT_OK, resultIntent);
        // Only a real widget id gets a flag. With INVALID_APPWIDGET_ID, as when the screen is
        // opened from the widget's own tap, nothing is written here, and deletePhantomWidgets
        // judges every id by flags set on earlier visits.
        if (widgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
            SharedPreferences.Editor editor = getSharedPreferences("CWW", MODE_PRIVATE).edit();
            editor.putBoolean(String.format(Locale.ENGLISH, "appwidget%d_configured", widgetId), true);
            editor.apply();
        }
        Log.println(Log.ASSERT, "analogmeterconfigure", "deletephantom called");
        // Must come after the flag write above; called first, it would find the current widget
        // unflagged and delete its id.
        deletePhantomWidgets();
    }


    /**
     * Turns the activity window into a bottom sheet: it sits at the bottom centre, spans the full
     * width and takes 60 percent of the display height, with no dimming behind it. The cast
     * truncates, so a display 2401 pixels tall gives 1440.6 and a window height of 1440.
     */
    @Override
    public void onAttachedToWindow() {

        super.onAttachedToWindow();

        // Configure the window
        View decor = this.getWindow().getDecorView();
        // The decor view's layout params are the window's own WindowManager.LayoutParams, which is
        // why this cast holds. Edits to them take effect only through updateViewLayout at the end
        // of this method.
        WindowManager.LayoutParams controlWindow = (WindowManager.LayoutParams) decor.getLayoutParams();
        controlWindow.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        // x and y are offsets from the gravity edges, so zero keeps the sheet flush with the
        // bottom and centred.
        controlWindow.x = 0;
        controlWindow.y = 0;
        controlWindow.width = WindowManager.LayoutParams.MATCH_PARENT;
        controlWindow.height = (int) (getResources().getDisplayMetrics().heightPixels * 0.6); // 60% of screen height

        // Remove the background dimming
        this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

        // Pushes the edited parameters to the window manager; without this call the changes stay
        // on the object only.
        this.getWindowManager().updateViewLayout(decor, controlWindow);
    }

    /**
     * Sets up one configure session: it starts from a cancelled result, inflates the layout,
     * prepares the widget manager and views, reads the widget id, starts ForegroundService, runs
     * BatteryOptimizer.checkAndRequest and finally wires the screen in setupViews. The cancelled
     * result comes first, so a close before setupViews completes tells the host to drop the
     * widget.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set the result to RESULT_CANCELED
        setResult(RESULT_CANCELED);
        setContentView(R.layout.activity_analogmeter_widget_configure);

        // Both are kept in fields because the add button's delayed runnable uses them after this
        // method has returned.
        widgetManager = AppWidgetManager.getInstance(this);
        remoteViews = new RemoteViews(getPackageName(), R.layout.analogmeter_widget);

        // INVALID_APPWIDGET_ID is the fallback when the launching intent has no widget id extra.
        widgetId = getIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);

        // Create a resultIntent to be used later
        resultIntent = new Intent();
        // Carries the id back so the host can match the result to its widget; setupViews later
        // sends it with RESULT_OK.
        resultIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);

        // Set the initial result to RESULT_CANCELED
        setResult(RESULT_CANCELED, resultIntent);
        // From Android 8.0 a service started this way must go through startForegroundService, and
        // the service then has to call startForeground within a few seconds or the system raises
        // an error. Older versions use plain startService.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(new Intent(context, ForegroundService.class));
        } else {
            context.startService(new Intent(context, ForegroundService.class));
        }
        if (widgetId != AppWidgetManager.INVALID_APPWIDGET_ID && widgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            finish();
        }

        BatteryOptimizer.checkAndRequest(context);

        // Runs last because it needs the inflated layout, the widgetId read above and the result
        // intent built above.
        setupViews();
    }

    /**
     * Only logs, around the superclass call.
     */
    @Override
    public void onDestroy() {

        Log.println(Log.ASSERT, "clockwidget", "----------------------In ONDESTROY CONFIGURE starting alarm ------------------------------------");

        super.onDestroy(); // Call the superclass implementation
        Log.println(Log.ASSERT, "clockwidget", "On Destroy - Configure");
    }

    /**
     * Turns every pause into finishing the screen. addButton is already assigned, because onCreate
     * runs setupViews before the first pause can happen.
     */
    @Override
    public void onPause() {
        super.onPause();
        Log.println(Log.ASSERT, "clockwidget", "On Pause - Configure");
        // A rotation pauses this screen only to make it again, so it commits nothing.
        if (isChangingConfigurations()) return;
        // Every other pause ends this screen through the add button, which posts the delayed widget
        // update, sets RESULT_OK and calls finish(). Launching a chosen app, the battery request
        // dialog and the purchase screen all pause this activity, so each of them closes it.
        addButton.performClick();
    }

    /**
     * Logs the stop and whether mainActivity currently refers to a PurchaseActivity.
     */
    @Override
    public void onStop() {
        super.onStop();
        Log.println(Log.ASSERT, "clockwidget", "On Stop - Configure");
        Log.println(Log.ASSERT, "clockwidget", mainActivity instanceof PurchaseActivity ? "***MainActivity is ACTIVE" : "***MainActivity is NOT ACTIVE");
    }
}
