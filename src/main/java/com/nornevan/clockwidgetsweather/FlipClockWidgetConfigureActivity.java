/*
 * Configures a flip-clock home-screen widget from a window that sits on the bottom part of the
 * screen. onCreate reads the widget id, arms the host result and starts ForegroundService, then
 * setupViews restores state from the "CWW" shared preferences and wires every control. Six
 * app-slot buttons store a package name each under "flipclock_btApp1Pref" to
 * "flipclock_btApp6Pref"; a tap launches the stored app or opens a picker when the slot is empty,
 * and a long press always opens the picker. Two switches persist boolean flags, one button asks
 * for a battery-optimization exemption, and a banner ad loads. Leaving the screen runs the add
 * button, which returns RESULT_OK and one second later pushes new RemoteViews to the widget.
 */
package com.nornevan.clockwidgetsweather;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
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
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.RemoteViews;
import android.widget.Switch;
import android.widget.Toast;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;

import app.clockwidget.BatteryOptimizer;

import com.google.android.gms.ads.AdRequest;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

import widget.FlipClockWidgetProvider;

/**
 * Reached in two ways: from the widget host during placement, with EXTRA_APPWIDGET_ID in the
 * intent, and from the widget's imageView8 tap, whose intent (built in the add button's delayed
 * task) carries no id. Every shown path out of the screen ends in addButton.performClick(), either
 * from a button or from onPause.
 */
public class FlipClockWidgetConfigureActivity extends Activity {

    /**
     * Read from the launching intent in onCreate and set to AppWidgetManager.INVALID_APPWIDGET_ID
     * when that extra is absent. It is echoed back in each result intent and names the single
     * widget that the add button's delayed task updates with remoteViews.
     */
    public int appWidgetId;
    int state = 0;

    Activity mainActivity;

    private Button batteryButton;

    private Button addButton;
    private Button mainButton;
    private AdView adView;

    private final int requestCode = 123;

    private Button app1Button;
    private Button app2Button;
    private Button app3Button;
    private Button app4Button;
    private Button app5Button;
    private Button app6Button;

    /**
     * Package name for each slot, loaded from its preference during setupViews; an empty string
     * means no app has been assigned. The picker dialogs write only the preference, never these
     * fields, so each click handler reads the preference again instead of relying on the value
     * held here.
     */
    private String app1Package;
    private String app2Package;
    private String app3Package;
    private String app4Package;
    private String app5Package;
    private String app6Package;

    private Switch flipSwitch;
    /**
     * Holds the switch state read right after the view lookup, before the saved preference is
     * applied further down, so it reflects the checked state from the layout rather than the
     * stored one.
     */
    private Boolean flipSwitchOn;


    private Switch switch24h;
    private Boolean switch24hOn;

    /**
     * The field initializer runs when the object is constructed, so this is the activity itself;
     * the anonymous listeners use it for toasts, dialogs, system services and intents, where a
     * bare this would name the listener.
     */
    Context context = this;
    /**
     * Built in onCreate with the widget id as its only extra; setupViews passes it with RESULT_OK
     * as its final step, so the host receives the id once setup has finished.
     */
    public Intent resultIntent;

    /**
     * Expects onCreate to have called setContentView and assigned appWidgetManager and remoteViews
     * first: the lookups below need the inflated layout, and the add button's delayed task reads
     * both fields. It restores each control's state from the "CWW" preferences, attaches the
     * listeners, then switches the pending result to RESULT_OK and marks the widget as configured.
     */
    private void setupViews() {

        // Flip Switch

            flipSwitch = findViewById(R.id.switch2);
            // Captured before the saved "flipclock_flipswitch" value is applied near the end of
            // this method, so this is the layout's initial checked state.
            flipSwitchOn = flipSwitch.isChecked();

        // 24mode switch

            switch24h = findViewById(R.id.switch3);
            // Same timing as flipSwitchOn: the stored "flipclock_24h" value is applied only later,
            // so this records the layout default.
            switch24hOn = switch24h.isChecked();


        // Setting Ads

                MobileAds.initialize(this, new OnInitializationCompleteListener() {
                    @Override
                    public void onInitializationComplete(InitializationStatus initializationStatus) {}
                });

                // The AdView comes from the inflated layout and gets one default request per
                // setupViews run, which means once per creation of this activity.
                adView = this.findViewById(R.id.adView);
                AdRequest adRequest = new AdRequest.Builder().build();
                adView.loadAd(adRequest);

        // Battery Optimization

        batteryButton = (Button) findViewById(R.id.btPower);

        // Checks whether this package is already exempt from battery optimization and only sends
        // the user to the system prompt when it is not.
        batteryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent siIntent = new Intent();
                siIntent.setAction(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);

                // Get and check power manager
                    PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                    // Asks PowerManager about this app's own package name; true means the user has
                    // already exempted it, so the branch below only informs.
                    boolean ignoringOptimization = pm
                            .isIgnoringBatteryOptimizations(getPackageName());

                if (ignoringOptimization) {
                    Toast.makeText(context, "Battery Optimization is Off, Clocks should run fine", Toast.LENGTH_LONG).show();
                } else {

                    // Queues the same LENGTH_LONG toast twice, so the message stays on screen for
                    // two consecutive toast durations.
                    for(int i = 0; i < 2; i++) {
                        Toast.makeText(context, "Please Allow to stop Battery Optimization for Clocks to work", Toast.LENGTH_LONG).show();
                    }

                    // ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS needs the target package as a
                    // "package:" URI in the data, for example "package:" followed by
                    // getPackageName(), so the system dialog asks about this app alone.
                    Intent intent = new Intent(
                            Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                    intent.setData(Uri.parse("package:" + getPackageName()));
                    startActivity(intent);
                }
            }
        });

        // Add Button
            addButton = findViewById(R.id.btAdd);
            // Ends configuration: it schedules a widget refresh one second later, then immediately
            // returns RESULT_OK with the widget id and finishes. The mainButton handler and
            // onPause both invoke this through performClick.
            addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Created on the main thread, so the Handler binds to the main looper; the task
                // posted below therefore runs on the main thread after this activity has been
                // asked to finish.
                final Handler handler = new Handler();
                // The 1000 ms delay places the widget updates after finish() and the setResult
                // call below, so the host has already received its result when the RemoteViews are
                // sent.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // First update targets only the widget with this id; the pending
                            // intent is immutable, as the platform requires an explicit mutability
                            // flag on newer API levels.
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(""));
                            PendingIntent pendingIntent = PendingIntent.getActivity(
                                    FlipClockWidgetConfigureActivity.this,
                                    0,
                                    intent,
                                    PendingIntent.FLAG_IMMUTABLE
                            );

                            // remoteViews is the field created in onCreate and reused by every run
                            // of this task, so each run records another click action on the same
                            // object before it is sent.
                            remoteViews.setOnClickPendingIntent(R.id.imageView8, pendingIntent);
                            appWidgetManager.updateAppWidget(appWidgetId, remoteViews);

                        // Second update covers every widget instance backed by
                        // FlipClockWidgetProvider. It comes after the per-id update, so the layout
                        // sent here is what each of those widgets shows last.
                        ComponentName componentName = new ComponentName(context, FlipClockWidgetProvider.class);
                            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.flipclock_widget);
                            // This intent has no EXTRA_APPWIDGET_ID, so when the widget's
                            // imageView8 opens this screen, onCreate reads INVALID_APPWIDGET_ID
                            // and setupViews skips writing a configured key.
                            Intent configIntent = new Intent(context, FlipClockWidgetConfigureActivity.class);
                        views.setOnClickPendingIntent(R.id.imageView8, PendingIntent.getActivity(context, 0, configIntent, PendingIntent.FLAG_IMMUTABLE));
                        // updateAppWidget with a ComponentName replaces the views of all the
                        // provider's instances in one call, freshly inflated from flipclock_widget
                        // with only the imageView8 click action set.
                        appWidgetManager.updateAppWidget(componentName, views);
                        } finally {
                            // The finally block performs the same two updates again, so they are
                            // attempted even if a step in the try block throws; after a normal run
                            // each update has been sent twice in a row.
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(""));
                            PendingIntent pendingIntent = PendingIntent.getActivity(
                                    FlipClockWidgetConfigureActivity.this,
                                    0,
                                    intent,
                                    PendingIntent.FLAG_IMMUTABLE
                            );

                            remoteViews.setOnClickPendingIntent(R.id.imageView8, pendingIntent);
                            appWidgetManager.updateAppWidget(appWidgetId, remoteViews);

                            ComponentName componentName = new ComponentName(context, FlipClockWidgetProvider.class);
                            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.flipclock_widget);
                            Intent configIntent = new Intent(context, FlipClockWidgetConfigureActivity.class);
                            views.setOnClickPendingIntent(R.id.imageView8, PendingIntent.getActivity(context, 0, configIntent, PendingIntent.FLAG_IMMUTABLE));
                            appWidgetManager.updateAppWidget(componentName, views);
                         }
                    }

                }, 1000);

                // A new intent carrying only the widget id replaces any result set earlier, so the
                // host always sees RESULT_OK from this path, even when appWidgetId is
                // INVALID_APPWIDGET_ID.
                Intent intent = new Intent();
                intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
                setResult(RESULT_OK, intent);
                // finish() only requests teardown; the callback posted above still runs after it,
                // because it sits in the main looper's queue and uses no views of this activity.
                finish();

            }

            });

            mainButton = findViewById(R.id.btMain);
            // Opens PurchaseActivity and then finishes this screen through the add button, so the
            // purchase screen replaces this one instead of stacking on top of it.
            mainButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent mainIntent = new Intent(FlipClockWidgetConfigureActivity.this, PurchaseActivity.class);
                startActivity(mainIntent);
                // performClick runs synchronously, before this activity is paused for
                // PurchaseActivity, so setResult and finish() have already been called by the time
                // onPause issues its own add-button click.
                addButton.performClick();
            }
        });

        // App Button
        SharedPreferences prefs = getSharedPreferences(("CWW"), MODE_PRIVATE);
        // Slot 1 restore: an empty preference leaves the button exactly as the layout defines it;
        // a stored package turns it into an icon-over-label shortcut.
        app1Button = (Button) findViewById(R.id.btApp1);
        app1Package = prefs.getString("flipclock_btApp1Pref", "");
        if(!app1Package.equals("")) {
            try {
                // All three lookups use the same package name; if the package is no longer
                // installed, the first one throws NameNotFoundException and the button keeps its
                // layout appearance.
                ApplicationInfo ai = getPackageManager().getApplicationInfo(app1Package, 0);
                Drawable appicon = getPackageManager().getApplicationIcon(app1Package);
                String appName = getPackageManager().getApplicationLabel(ai).toString();

                // setCompoundDrawables draws the drawable at its current bounds, unlike the
                // WithIntrinsicBounds variant, so the icon must be sized first; here it becomes a
                // 110 by 110 pixel square whatever the source icon's size.
                appicon.setBounds(0, 0, 110, 110);
                // Places the icon in the top slot with the other three positions cleared, so the
                // label set next sits below the icon.
                app1Button.setCompoundDrawables(null, appicon, null, null);
                app1Button.setText(appName);
                app1Button.setBackgroundColor(Color.TRANSPARENT);

            } catch (PackageManager.NameNotFoundException e) {
                // A missing package is only logged; the preference keeps the stale name, so the
                // click handler will try to launch it and fall back to its toast.
                e.printStackTrace();
            }
        }

        // Tap behaviour depends on the stored preference: with a package it launches that app, and
        // with an empty value it opens the picker so the first tap assigns the slot.
        app1Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reread on every tap because the picker below writes only to the preference;
                // without this, a slot assigned during this session would still look empty here
                // and reopen the picker.
                app1Package = prefs.getString("flipclock_btApp1Pref", "");

                if (!app1Package.equals("")) {
                try {
                    // getLaunchIntentForPackage returns null for a package that has no launcher
                    // entry or is no longer installed; startActivity then throws, and the broad
                    // catch turns that into the toast.
                    Intent launchIntent = getPackageManager().getLaunchIntentForPackage(app1Package);
                    startActivity(launchIntent);

                } catch (Exception e) {
                    Toast.makeText(context, "App cannot be opened", Toast.LENGTH_SHORT).show();
                }
            } else {
                // Builds two parallel lists: installedApplications holds the launchable apps
                // sorted by label, and appNames holds their labels in the same order for the
                // dialog rows.
                List<String> appNames = new ArrayList<String>();
                final PackageManager pm = getPackageManager();
                // Under package-visibility rules on newer Android releases this list contains only
                // the packages this app is allowed to see.
                List<ApplicationInfo> installedApplications = pm.getInstalledApplications(PackageManager.GET_META_DATA);
                List<ApplicationInfo> appsToRemove = new ArrayList<ApplicationInfo>();
                // Apps without a launch intent are gathered in a separate list rather than removed
                // inside the loop, because removing from a list during a for-each over it throws
                // ConcurrentModificationException.
                for (ApplicationInfo app: installedApplications) {
                    if (FlipClockWidgetConfigureActivity.this.context.getPackageManager().getLaunchIntentForPackage(app.packageName) != null)
                        continue;
                    appsToRemove.add(app);
                }
                // After removal only packages with a launcher entry remain, so any row picked in
                // the dialog can later be launched by the tap handler.
                installedApplications.removeAll(appsToRemove);
                // DisplayNameComparator orders the apps by their display labels, so the dialog
                // rows appear alphabetically by name rather than by package.
                Collections.sort(installedApplications, new ApplicationInfo.DisplayNameComparator(pm));

                // Each label lookup that throws is skipped; the dialog's row positions match
                // installedApplications only while every lookup here adds an entry.
                for (ApplicationInfo app: installedApplications) {
                    try {
                        ApplicationInfo ai = getPackageManager().getApplicationInfo(app.packageName, 0);
                        String appName = getPackageManager().getApplicationLabel(ai).toString();
                        appNames.add(appName);
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }
                }

            AlertDialog.Builder builder = new AlertDialog.Builder(context);

            builder.setTitle("Select App");
            // The adapter shows appNames, but the click handler maps the tapped row straight onto
            // installedApplications by position; with apps labelled A, B and C in sorted order,
            // tapping row 1 selects B's package.
            builder.setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_spinner_dropdown_item, appNames), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    // Despite its name, appName holds the package name; that is what gets stored
                    // and later passed to getLaunchIntentForPackage.
                    String appName = installedApplications.get(which).packageName;
                    Log.println(Log.ASSERT, "Appbutton", "App Clicked: " + appName);

                    // apply() updates the in-memory preferences at once and writes the file in the
                    // background, so the next tap's getString already sees the new package.
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("flipclock_btApp1Pref", appName);
                    editor.apply();

                    try {
                        // Refreshes the button with the same icon, label and background treatment
                        // as the restore step above, so the new choice is visible without
                        // recreating the activity.
                        ApplicationInfo ai = getPackageManager().getApplicationInfo(appName, 0);
                        Drawable appicon = getPackageManager().getApplicationIcon(appName);
                        String setAppName = getPackageManager().getApplicationLabel(ai).toString();

                        appicon.setBounds(0, 0, 110, 110);
                        app1Button.setCompoundDrawables(null, appicon, null, null);
                        app1Button.setText(setAppName);
                        app1Button.setBackgroundColor(Color.TRANSPARENT);

                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }
                }
            });

                // show() returns immediately; the selection is handled later in the dialog
                // callback, so nothing after this line may depend on the choice.
                builder.show();

            }
            }
        });

        // Long press always opens the picker, even when the slot already holds an app, so this is
        // the only way to replace an assigned app.
        app1Button.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {

            // The candidate list is rebuilt on every long press, so apps installed or removed
            // since the last press are reflected.
            List<String> appNames = new ArrayList<String>();
            final PackageManager pm = getPackageManager();
            List<ApplicationInfo> installedApplications = pm.getInstalledApplications(PackageManager.GET_META_DATA);
            List<ApplicationInfo> appsToRemove = new ArrayList<ApplicationInfo>();
            for (ApplicationInfo app: installedApplications) {
                if (FlipClockWidgetConfigureActivity.this.context.getPackageManager().getLaunchIntentForPackage(app.packageName) != null)
                    continue;
                appsToRemove.add(app);
            }
            installedApplications.removeAll(appsToRemove);
            Collections.sort(installedApplications, new ApplicationInfo.DisplayNameComparator(pm));

            for (ApplicationInfo app: installedApplications) {
                try {
                    ApplicationInfo ai = getPackageManager().getApplicationInfo(app.packageName, 0);
                    String appName = getPackageManager().getApplicationLabel(ai).toString();
                    appNames.add(appName);
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(context);

            builder.setTitle("Select App");
            builder.setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_spinner_dropdown_item, appNames), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    // Row position indexes installedApplications as in the tap handler's dialog;
                    // the log line differs only by its "Longclicked" marker.
                    String appName = installedApplications.get(which).packageName;
                    Log.println(Log.ASSERT, "Appbutton", "App Clicked Longclicked: " + appName);

                    SharedPreferences.Editor editor = prefs.edit();
                    // Writes the same key as the tap handler, so a long-press choice overwrites
                    // any app assigned earlier.
                    editor.putString("flipclock_btApp1Pref", appName);
                    editor.apply();

                    try {
                        ApplicationInfo ai = getPackageManager().getApplicationInfo(appName, 0);
                        Drawable appicon = getPackageManager().getApplicationIcon(appName);
                        String setAppName = getPackageManager().getApplicationLabel(ai).toString();

                        appicon.setBounds(0, 0, 110, 110);
                        app1Button.setCompoundDrawables(
                                null,
                                appicon,
                                null,
                                null
                        );
                        app1Button.setText(setAppName);
                        app1Button.setBackgroundColor(Color.TRANSPARENT);

                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }
                }
            });

            builder.show();

            // Returning true consumes the long press, so the button does not also deliver a normal
            // click and launch the old app when the finger lifts.
            return true;
            }
        });

        // Slot 2 follows the slot 1 pattern with its own key "flipclock_btApp2Pref"; changing how
        // one slot behaves means changing all six blocks.
        app2Button = (Button) findViewById(R.id.btApp2);
        app2Package = prefs.getString("flipclock_btApp2Pref", "");
        if(!app2Package.equals("")) {
            try {
                ApplicationInfo ai = getPackageManager().getApplicationInfo(app2Package, 0);
                Drawable appicon = getPackageManager().getApplicationIcon(app2Package);
                String appName = getPackageManager().getApplicationLabel(ai).toString();

                appicon.setBounds(0, 0, 110, 110);
                app2Button.setCompoundDrawables(null, appicon, null, null);
                app2Button.setText(appName);
                app2Button.setBackgroundColor(Color.TRANSPARENT);

            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }

        // Tap on slot 2: launch the stored package or, if none is stored, pick one; the choice is
        // saved under "flipclock_btApp2Pref".
        app2Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reread for the same reason as slot 1: the picker updates only the preference,
                // never app2Package.
                app2Package = prefs.getString("flipclock_btApp2Pref", "");

                if (!app2Package.equals("")) {
                try {
                    Intent launchIntent = getPackageManager().getLaunchIntentForPackage(app2Package);
                    startActivity(launchIntent);

                } catch (Exception e) {
                    Toast.makeText(context, "App cannot be opened", Toast.LENGTH_SHORT).show();
                }
                } else {
                    List<String> appNames = new ArrayList<String>();
                    final PackageManager pm = getPackageManager();
                    List<ApplicationInfo> installedApplications = pm.getInstalledApplications(PackageManager.GET_META_DATA);
                    List<ApplicationInfo> appsToRemove = new ArrayList<ApplicationInfo>();
                    for (ApplicationInfo app: installedApplications) {
                        if (FlipClockWidgetConfigureActivity.this.context.getPackageManager().getLaunchIntentForPackage(app.packageName) != null)
                            continue;
                        appsToRemove.add(app);
                    }
                    installedApplications.removeAll(appsToRemove);
                    Collections.sort(installedApplications, new ApplicationInfo.DisplayNameComparator(pm));

                    for (ApplicationInfo app: installedApplications) {
                        try {
                            ApplicationInfo ai = getPackageManager().getApplicationInfo(app.packageName, 0);
                            String appName = getPackageManager().getApplicationLabel(ai).toString();
                            appNames.add(appName);
                        } catch (PackageManager.NameNotFoundException e) {
                            e.printStackTrace();
                        }
                    }

                    AlertDialog.Builder builder = new AlertDialog.Builder(context);

                    builder.setTitle("Select App");
                    builder.setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_spinner_dropdown_item, appNames), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            // The package at the tapped row position; the stored value is a
                            // package name, not the label shown in the row.
                            String appName = installedApplications.get(which).packageName;
                            Log.println(Log.ASSERT, "Appbutton", "App Clicked: " + appName);

                            SharedPreferences.Editor editor = prefs.edit();
                            editor.putString("flipclock_btApp2Pref", appName);
                            editor.apply();

                            try {
                                ApplicationInfo ai = getPackageManager().getApplicationInfo(appName, 0);
                                Drawable appicon = getPackageManager().getApplicationIcon(appName);
                                String setAppName = getPackageManager().getApplicationLabel(ai).toString();

                                appicon.setBounds(0, 0, 110, 110);
                                app2Button.setCompoundDrawables(
                                        null,
                                        appicon,
                                        null,
                                        null
                                );
                                app2Button.setText(setAppName);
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

        // Long press on slot 2 always offers the picker and consumes the event, so an assigned app
        // can be replaced.
        app2Button.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {

                List<String> appNames = new ArrayList<String>();
                final PackageManager pm = getPackageManager();
                List<ApplicationInfo> installedApplications = pm.getInstalledApplications(PackageManager.GET_META_DATA);
                List<ApplicationInfo> appsToRemove = new ArrayList<ApplicationInfo>();
                for (ApplicationInfo app: installedApplications) {
                    if (FlipClockWidgetConfigureActivity.this.context.getPackageManager().getLaunchIntentForPackage(app.packageName) != null)
                        continue;
                    appsToRemove.add(app);
                }
                installedApplications.removeAll(appsToRemove);
                Collections.sort(installedApplications, new ApplicationInfo.DisplayNameComparator(pm));

                for (ApplicationInfo app: installedApplications) {
                    try {
                        ApplicationInfo ai = getPackageManager().getApplicationInfo(app.packageName, 0);
                        String appName = getPackageManager().getApplicationLabel(ai).toString();
                        appNames.add(appName);
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }
                }

                AlertDialog.Builder builder = new AlertDialog.Builder(context);

                builder.setTitle("Select App");
                builder.setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_spinner_dropdown_item, appNames), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        String appName = installedApplications.get(which).packageName;
                        Log.println(Log.ASSERT, "Appbutton", "App Clicked Longclicked: " + appName);

                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putString("flipclock_btApp2Pref", appName);
                        editor.apply();

                        try {
                            ApplicationInfo ai = getPackageManager().getApplicationInfo(appName, 0);
                            Drawable appicon = getPackageManager().getApplicationIcon(appName);
                            String setAppName = getPackageManager().getApplicationLabel(ai).toString();

                            appicon.setBounds(0, 0, 110, 110);
                            app2Button.setCompoundDrawables(
                                    null,
                                    appicon,
                                    null,
                                    null
                            );
                            app2Button.setText(setAppName);
                            app2Button.setBackgroundColor(Color.TRANSPARENT);

                        } catch (PackageManager.NameNotFoundException e) {
                            e.printStackTrace();
                        }
                    }
                });

                builder.show();

                return true;
            }
        });

        // Slot 3 restores its shortcut from "flipclock_btApp3Pref"; an uninstalled package leaves
        // the layout's default look.
        app3Button = (Button) findViewById(R.id.btApp3);
        app3Package = prefs.getString("flipclock_btApp3Pref", "");
        if(!app3Package.equals("")) {
            try {
                ApplicationInfo ai = getPackageManager().getApplicationInfo(app3Package, 0);
                Drawable appicon = getPackageManager().getApplicationIcon(app3Package);
                String appName = getPackageManager().getApplicationLabel(ai).toString();

                appicon.setBounds(0, 0, 110, 110);
                app3Button.setCompoundDrawables(null, appicon, null, null);
                app3Button.setText(appName);
                app3Button.setBackgroundColor(Color.TRANSPARENT);

            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }

        // Tap on slot 3 launches the stored app, with a toast when the launch throws, or opens the
        // picker when the slot is empty.
        app3Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                app3Package = prefs.getString("flipclock_btApp3Pref", "");

                if (!app3Package.equals("")) {
                try {
                    Intent launchIntent = getPackageManager().getLaunchIntentForPackage(app3Package);
                    startActivity(launchIntent);

                } catch (Exception e) {
                    Toast.makeText(context, "App cannot be opened", Toast.LENGTH_SHORT).show();
                }
                } else {
                    List<String> appNames = new ArrayList<String>();
                    final PackageManager pm = getPackageManager();
                    List<ApplicationInfo> installedApplications = pm.getInstalledApplications(PackageManager.GET_META_DATA);
                    List<ApplicationInfo> appsToRemove = new ArrayList<ApplicationInfo>();
                    for (ApplicationInfo app: installedApplications) {
                        if (FlipClockWidgetConfigureActivity.this.context.getPackageManager().getLaunchIntentForPackage(app.packageName) != null)
                            continue;
                        appsToRemove.add(app);
                    }
                    installedApplications.removeAll(appsToRemove);
                    Collections.sort(installedApplications, new ApplicationInfo.DisplayNameComparator(pm));

                    for (ApplicationInfo app: installedApplications) {
                        try {
                            ApplicationInfo ai = getPackageManager().getApplicationInfo(app.packageName, 0);
                            String appName = getPackageManager().getApplicationLabel(ai).toString();
                            appNames.add(appName);
                        } catch (PackageManager.NameNotFoundException e) {
                            e.printStackTrace();
                        }
                    }

                    AlertDialog.Builder builder = new AlertDialog.Builder(context);

                    builder.setTitle("Select App");
                    builder.setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_spinner_dropdown_item, appNames), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            // Index mapping holds only while appNames and installedApplications
                            // have the same length, which is the case when every label lookup
                            // above succeeded.
                            String appName = installedApplications.get(which).packageName;
                            Log.println(Log.ASSERT, "Appbutton", "App Clicked: " + appName);

                            SharedPreferences.Editor editor = prefs.edit();
                            editor.putString("flipclock_btApp3Pref", appName);
                            editor.apply();

                            try {
                                ApplicationInfo ai = getPackageManager().getApplicationInfo(appName, 0);
                                Drawable appicon = getPackageManager().getApplicationIcon(appName);
                                String setAppName = getPackageManager().getApplicationLabel(ai).toString();

                                appicon.setBounds(0, 0, 110, 110);
                                app3Button.setCompoundDrawables(
                                        null,
                                        appicon,
                                        null,
                                        null
                                );
                                app3Button.setText(setAppName);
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

        // Long press on slot 3 reopens the picker unconditionally and returns true to suppress the
        // click.
        app3Button.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {

                List<String> appNames = new ArrayList<String>();
                final PackageManager pm = getPackageManager();
                List<ApplicationInfo> installedApplications = pm.getInstalledApplications(PackageManager.GET_META_DATA);
                List<ApplicationInfo> appsToRemove = new ArrayList<ApplicationInfo>();
                for (ApplicationInfo app: installedApplications) {
                    if (FlipClockWidgetConfigureActivity.this.context.getPackageManager().getLaunchIntentForPackage(app.packageName) != null)
                        continue;
                    appsToRemove.add(app);
                }
                installedApplications.removeAll(appsToRemove);
                Collections.sort(installedApplications, new ApplicationInfo.DisplayNameComparator(pm));

                for (ApplicationInfo app: installedApplications) {
                    try {
                        ApplicationInfo ai = getPackageManager().getApplicationInfo(app.packageName, 0);
                        String appName = getPackageManager().getApplicationLabel(ai).toString();
                        appNames.add(appName);
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }
                }

                AlertDialog.Builder builder = new AlertDialog.Builder(context);

                builder.setTitle("Select App");
                builder.setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_spinner_dropdown_item, appNames), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        String appName = installedApplications.get(which).packageName;
                        Log.println(Log.ASSERT, "Appbutton", "App Clicked Longclicked: " + appName);

                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putString("flipclock_btApp3Pref", appName);
                        editor.apply();

                        try {
                            ApplicationInfo ai = getPackageManager().getApplicationInfo(appName, 0);
                            Drawable appicon = getPackageManager().getApplicationIcon(appName);
                            String setAppName = getPackageManager().getApplicationLabel(ai).toString();

                            appicon.setBounds(0, 0, 110, 110);
                            app3Button.setCompoundDrawables(
                                    null,
                                    appicon,
                                    null,
                                    null
                            );
                            app3Button.setText(setAppName);
                            app3Button.setBackgroundColor(Color.TRANSPARENT);

                        } catch (PackageManager.NameNotFoundException e) {
                            e.printStackTrace();
                        }
                    }
                });

                builder.show();

                return true;
            }
        });

        // Slot 4 restores from "flipclock_btApp4Pref"; the 110 pixel icon bounds match the other
        // slots.
        app4Button = (Button) findViewById(R.id.btApp4);
        app4Package = prefs.getString("flipclock_btApp4Pref", "");
        if(!app4Package.equals("")) {
            try {
                ApplicationInfo ai = getPackageManager().getApplicationInfo(app4Package, 0);
                Drawable appicon = getPackageManager().getApplicationIcon(app4Package);
                String appName = getPackageManager().getApplicationLabel(ai).toString();

                appicon.setBounds(0, 0, 110, 110);
                app4Button.setCompoundDrawables(null, appicon, null, null);
                app4Button.setText(appName);
                app4Button.setBackgroundColor(Color.TRANSPARENT);

            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }

        // Tap on slot 4, same two branches as the other slots, keyed on "flipclock_btApp4Pref".
        app4Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                app4Package = prefs.getString("flipclock_btApp4Pref", "");

                if (!app4Package.equals("")) {
                try {
                    Intent launchIntent = getPackageManager().getLaunchIntentForPackage(app4Package);
                    startActivity(launchIntent);

                } catch (Exception e) {
                    Toast.makeText(context, "App cannot be opened", Toast.LENGTH_SHORT).show();
                }
                } else {
                    List<String> appNames = new ArrayList<String>();
                    final PackageManager pm = getPackageManager();
                    List<ApplicationInfo> installedApplications = pm.getInstalledApplications(PackageManager.GET_META_DATA);
                    List<ApplicationInfo> appsToRemove = new ArrayList<ApplicationInfo>();
                    for (ApplicationInfo app: installedApplications) {
                        if (FlipClockWidgetConfigureActivity.this.context.getPackageManager().getLaunchIntentForPackage(app.packageName) != null)
                            continue;
                        appsToRemove.add(app);
                    }
                    installedApplications.removeAll(appsToRemove);
                    Collections.sort(installedApplications, new ApplicationInfo.DisplayNameComparator(pm));

                    for (ApplicationInfo app: installedApplications) {
                        try {
                            ApplicationInfo ai = getPackageManager().getApplicationInfo(app.packageName, 0);
                            String appName = getPackageManager().getApplicationLabel(ai).toString();
                            appNames.add(appName);
                        } catch (PackageManager.NameNotFoundException e) {
                            e.printStackTrace();
                        }
                    }

                    AlertDialog.Builder builder = new AlertDialog.Builder(context);

                    builder.setTitle("Select App");
                    builder.setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_spinner_dropdown_item, appNames), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            String appName = installedApplications.get(which).packageName;
                            Log.println(Log.ASSERT, "Appbutton", "App Clicked: " + appName);

                            SharedPreferences.Editor editor = prefs.edit();
                            editor.putString("flipclock_btApp4Pref", appName);
                            editor.apply();

                            try {
                                ApplicationInfo ai = getPackageManager().getApplicationInfo(appName, 0);
                                Drawable appicon = getPackageManager().getApplicationIcon(appName);
                                String setAppName = getPackageManager().getApplicationLabel(ai).toString();

                                appicon.setBounds(0, 0, 110, 110);
                                app4Button.setCompoundDrawables(
                                        null,
                                        appicon,
                                        null,
                                        null
                                );
                                app4Button.setText(setAppName);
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

        // Long press on slot 4 lets the user replace the stored app.
        app4Button.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {

                List<String> appNames = new ArrayList<String>();
                final PackageManager pm = getPackageManager();
                List<ApplicationInfo> installedApplications = pm.getInstalledApplications(PackageManager.GET_META_DATA);
                List<ApplicationInfo> appsToRemove = new ArrayList<ApplicationInfo>();
                for (ApplicationInfo app: installedApplications) {
                    if (FlipClockWidgetConfigureActivity.this.context.getPackageManager().getLaunchIntentForPackage(app.packageName) != null)
                        continue;
                    appsToRemove.add(app);
                }
                installedApplications.removeAll(appsToRemove);
                Collections.sort(installedApplications, new ApplicationInfo.DisplayNameComparator(pm));

                for (ApplicationInfo app: installedApplications) {
                    try {
                        ApplicationInfo ai = getPackageManager().getApplicationInfo(app.packageName, 0);
                        String appName = getPackageManager().getApplicationLabel(ai).toString();
                        appNames.add(appName);
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }
                }

                AlertDialog.Builder builder = new AlertDialog.Builder(context);

                builder.setTitle("Select App");
                builder.setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_spinner_dropdown_item, appNames), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        String appName = installedApplications.get(which).packageName;
                        Log.println(Log.ASSERT, "Appbutton", "App Clicked Longclicked: " + appName);

                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putString("flipclock_btApp4Pref", appName);
                        editor.apply();

                        try {
                            ApplicationInfo ai = getPackageManager().getApplicationInfo(appName, 0);
                            Drawable appicon = getPackageManager().getApplicationIcon(appName);
                            String setAppName = getPackageManager().getApplicationLabel(ai).toString();

                            appicon.setBounds(0, 0, 110, 110);
                            app4Button.setCompoundDrawables(
                                    null,
                                    appicon,
                                    null,
                                    null
                            );
                            app4Button.setText(setAppName);
                            app4Button.setBackgroundColor(Color.TRANSPARENT);

                        } catch (PackageManager.NameNotFoundException e) {
                            e.printStackTrace();
                        }
                    }
                });

                builder.show();

                return true;
            }
        });

        // Slot 5 restores from "flipclock_btApp5Pref".
        app5Button = (Button) findViewById(R.id.btApp5);
        app5Package = prefs.getString("flipclock_btApp5Pref", "");
        if(!app5Package.equals("")) {
            try {
                ApplicationInfo ai = getPackageManager().getApplicationInfo(app5Package, 0);
                Drawable appicon = getPackageManager().getApplicationIcon(app5Package);
                String appName = getPackageManager().getApplicationLabel(ai).toString();

                appicon.setBounds(0, 0, 110, 110);
                app5Button.setCompoundDrawables(null, appicon, null, null);
                app5Button.setText(appName);
                app5Button.setBackgroundColor(Color.TRANSPARENT);

            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }

        // Tap on slot 5: launch or pick, depending on whether the preference is empty.
        app5Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                app5Package = prefs.getString("flipclock_btApp5Pref", "");

                if (!app5Package.equals("")) {
                try {
                    Intent launchIntent = getPackageManager().getLaunchIntentForPackage(app5Package);
                    startActivity(launchIntent);

                } catch (Exception e) {
                    Toast.makeText(context, "App cannot be opened", Toast.LENGTH_SHORT).show();
                }
                } else {
                    List<String> appNames = new ArrayList<String>();
                    final PackageManager pm = getPackageManager();
                    List<ApplicationInfo> installedApplications = pm.getInstalledApplications(PackageManager.GET_META_DATA);
                    List<ApplicationInfo> appsToRemove = new ArrayList<ApplicationInfo>();
                    for (ApplicationInfo app: installedApplications) {
                        if (FlipClockWidgetConfigureActivity.this.context.getPackageManager().getLaunchIntentForPackage(app.packageName) != null)
                            continue;
                        appsToRemove.add(app);
                    }
                    installedApplications.removeAll(appsToRemove);
                    Collections.sort(installedApplications, new ApplicationInfo.DisplayNameComparator(pm));

                    for (ApplicationInfo app: installedApplications) {
                        try {
                            ApplicationInfo ai = getPackageManager().getApplicationInfo(app.packageName, 0);
                            String appName = getPackageManager().getApplicationLabel(ai).toString();
                            appNames.add(appName);
                        } catch (PackageManager.NameNotFoundException e) {
                            e.printStackTrace();
                        }
                    }

                    AlertDialog.Builder builder = new AlertDialog.Builder(context);

                    builder.setTitle("Select App");
                    builder.setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_spinner_dropdown_item, appNames), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            String appName = installedApplications.get(which).packageName;
                            Log.println(Log.ASSERT, "Appbutton", "App Clicked: " + appName);

                            SharedPreferences.Editor editor = prefs.edit();
                            editor.putString("flipclock_btApp5Pref", appName);
                            editor.apply();

                            try {
                                ApplicationInfo ai = getPackageManager().getApplicationInfo(appName, 0);
                                Drawable appicon = getPackageManager().getApplicationIcon(appName);
                                String setAppName = getPackageManager().getApplicationLabel(ai).toString();

                                appicon.setBounds(0, 0, 110, 110);
                                app5Button.setCompoundDrawables(
                                        null,
                                        appicon,
                                        null,
                                        null
                                );
                                app5Button.setText(setAppName);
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

        // Long press on slot 5 always opens the picker.
        app5Button.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {

                List<String> appNames = new ArrayList<String>();
                final PackageManager pm = getPackageManager();
                List<ApplicationInfo> installedApplications = pm.getInstalledApplications(PackageManager.GET_META_DATA);
                List<ApplicationInfo> appsToRemove = new ArrayList<ApplicationInfo>();
                for (ApplicationInfo app: installedApplications) {
                    if (FlipClockWidgetConfigureActivity.this.context.getPackageManager().getLaunchIntentForPackage(app.packageName) != null)
                        continue;
                    appsToRemove.add(app);
                }
                installedApplications.removeAll(appsToRemove);
                Collections.sort(installedApplications, new ApplicationInfo.DisplayNameComparator(pm));

                for (ApplicationInfo app: installedApplications) {
                    try {
                        ApplicationInfo ai = getPackageManager().getApplicationInfo(app.packageName, 0);
                        String appName = getPackageManager().getApplicationLabel(ai).toString();
                        appNames.add(appName);
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }
                }

                AlertDialog.Builder builder = new AlertDialog.Builder(context);

                builder.setTitle("Select App");
                builder.setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_spinner_dropdown_item, appNames), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        String appName = installedApplications.get(which).packageName;
                        Log.println(Log.ASSERT, "Appbutton", "App Clicked Longclicked: " + appName);

                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putString("flipclock_btApp5Pref", appName);
                        editor.apply();

                        try {
                            ApplicationInfo ai = getPackageManager().getApplicationInfo(appName, 0);
                            Drawable appicon = getPackageManager().getApplicationIcon(appName);
                            String setAppName = getPackageManager().getApplicationLabel(ai).toString();

                            appicon.setBounds(0, 0, 110, 110);
                            app5Button.setCompoundDrawables(
                                    null,
                                    appicon,
                                    null,
                                    null
                            );
                            app5Button.setText(setAppName);
                            app5Button.setBackgroundColor(Color.TRANSPARENT);

                        } catch (PackageManager.NameNotFoundException e) {
                            e.printStackTrace();
                        }
                    }
                });

                builder.show();

                return true;
            }
        });

        // Slot 6 restores from "flipclock_btApp6Pref", the last of the six keys.
        app6Button = (Button) findViewById(R.id.btApp6);
        app6Package = prefs.getString("flipclock_btApp6Pref", "");
        if(!app6Package.equals("")) {
            try {
                ApplicationInfo ai = getPackageManager().getApplicationInfo(app6Package, 0);
                Drawable appicon = getPackageManager().getApplicationIcon(app6Package);
                String appName = getPackageManager().getApplicationLabel(ai).toString();

                appicon.setBounds(0, 0, 110, 110);
                app6Button.setCompoundDrawables(null, appicon, null, null);
                app6Button.setText(appName);
                app6Button.setBackgroundColor(Color.TRANSPARENT);

            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }

        // Tap on slot 6: launch the stored app or assign one through the picker.
        app6Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                app6Package = prefs.getString("flipclock_btApp6Pref", "");

                if (!app6Package.equals("")) {
                try {
                    Intent launchIntent = getPackageManager().getLaunchIntentForPackage(app6Package);
                    startActivity(launchIntent);

                } catch (Exception e) {
                    Toast.makeText(context, "App cannot be opened", Toast.LENGTH_SHORT).show();
                }
                } else {
                    List<String> appNames = new ArrayList<String>();
                    final PackageManager pm = getPackageManager();
                    List<ApplicationInfo> installedApplications = pm.getInstalledApplications(PackageManager.GET_META_DATA);
                    List<ApplicationInfo> appsToRemove = new ArrayList<ApplicationInfo>();
                    for (ApplicationInfo app: installedApplications) {
                        if (FlipClockWidgetConfigureActivity.this.context.getPackageManager().getLaunchIntentForPackage(app.packageName) != null)
                            continue;
                        appsToRemove.add(app);
                    }
                    installedApplications.removeAll(appsToRemove);
                    Collections.sort(installedApplications, new ApplicationInfo.DisplayNameComparator(pm));

                    for (ApplicationInfo app: installedApplications) {
                        try {
                            ApplicationInfo ai = getPackageManager().getApplicationInfo(app.packageName, 0);
                            String appName = getPackageManager().getApplicationLabel(ai).toString();
                            appNames.add(appName);
                        } catch (PackageManager.NameNotFoundException e) {
                            e.printStackTrace();
                        }
                    }

                    AlertDialog.Builder builder = new AlertDialog.Builder(context);

                    builder.setTitle("Select App");
                    builder.setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_spinner_dropdown_item, appNames), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            String appName = installedApplications.get(which).packageName;
                            Log.println(Log.ASSERT, "Appbutton", "App Clicked: " + appName);

                            SharedPreferences.Editor editor = prefs.edit();
                            editor.putString("flipclock_btApp6Pref", appName);
                            editor.apply();

                            try {
                                ApplicationInfo ai = getPackageManager().getApplicationInfo(appName, 0);
                                Drawable appicon = getPackageManager().getApplicationIcon(appName);
                                String setAppName = getPackageManager().getApplicationLabel(ai).toString();

                                appicon.setBounds(0, 0, 110, 110);
                                app6Button.setCompoundDrawables(
                                        null,
                                        appicon,
                                        null,
                                        null
                                );
                                app6Button.setText(setAppName);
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

        // Long press on slot 6 replaces the assignment and consumes the event.
        app6Button.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {

                List<String> appNames = new ArrayList<String>();
                final PackageManager pm = getPackageManager();
                List<ApplicationInfo> installedApplications = pm.getInstalledApplications(PackageManager.GET_META_DATA);
                List<ApplicationInfo> appsToRemove = new ArrayList<ApplicationInfo>();
                for (ApplicationInfo app: installedApplications) {
                    if (FlipClockWidgetConfigureActivity.this.context.getPackageManager().getLaunchIntentForPackage(app.packageName) != null)
                        continue;
                    appsToRemove.add(app);
                }
                installedApplications.removeAll(appsToRemove);
                Collections.sort(installedApplications, new ApplicationInfo.DisplayNameComparator(pm));

                for (ApplicationInfo app: installedApplications) {
                    try {
                        ApplicationInfo ai = getPackageManager().getApplicationInfo(app.packageName, 0);
                        String appName = getPackageManager().getApplicationLabel(ai).toString();
                        appNames.add(appName);
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }
                }

                AlertDialog.Builder builder = new AlertDialog.Builder(context);

                builder.setTitle("Select App");
                builder.setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_spinner_dropdown_item, appNames), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        String appName = installedApplications.get(which).packageName;
                        Log.println(Log.ASSERT, "Appbutton", "App Clicked Longclicked: " + appName);

                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putString("flipclock_btApp6Pref", appName);
                        editor.apply();

                        try {
                            ApplicationInfo ai = getPackageManager().getApplicationInfo(appName, 0);
                            Drawable appicon = getPackageManager().getApplicationIcon(appName);
                            String setAppName = getPackageManager().getApplicationLabel(ai).toString();

                            appicon.setBounds(0, 0, 110, 110);
                            app6Button.setCompoundDrawables(
                                    null,
                                    appicon,
                                    null,
                                    null
                            );
                            app6Button.setText(setAppName);
                            app6Button.setBackgroundColor(Color.TRANSPARENT);

                        } catch (PackageManager.NameNotFoundException e) {
                            e.printStackTrace();
                        }
                    }
                });

                builder.show();

                return true;
            }
        });

        // The saved value is applied before the listener is attached below, so restoring it does
        // not fire onCheckedChanged and rewrite the same value; an absent key counts as true, so
        // the switch starts on.
        if(prefs.getBoolean("flipclock_flipswitch", true)) {
            flipSwitch.setChecked(true);
        } else {
            flipSwitch.setChecked(false);
        }

        // Each toggle immediately persists the new state under "flipclock_flipswitch"; both
        // branches write the same key and differ only in the value.
        flipSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked) {
                    SharedPreferences prefs = getSharedPreferences(("CWW"), MODE_PRIVATE);
                    SharedPreferences.Editor edit = prefs.edit();
                            edit.putBoolean("flipclock_flipswitch", true);
                    edit.apply();
                } else {

                    SharedPreferences prefs = getSharedPreferences(("CWW"), MODE_PRIVATE);
                    SharedPreferences.Editor edit = prefs.edit();
                            edit.putBoolean("flipclock_flipswitch", false);
                    edit.apply();
                }
            }
        });

        // 24 hour clock
        if(prefs.getBoolean("flipclock_24h", false)) {
            // An absent "flipclock_24h" key counts as false, so the switch starts off until the
            // user turns it on; as with the flip switch, this happens before the listener exists.
            switch24h.setChecked(true);
        } else {
            switch24h.setChecked(false);
        }

        // Persists the 24-hour flag on every toggle; apply() makes the new value visible to later
        // reads of the "CWW" preferences at once.
        switch24h.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked) {
                    SharedPreferences prefs = getSharedPreferences(("CWW"), MODE_PRIVATE);
                    SharedPreferences.Editor edit = prefs.edit();
                    edit.putBoolean("flipclock_24h", true);
                    edit.apply();
                } else {

                    SharedPreferences prefs = getSharedPreferences(("CWW"), MODE_PRIVATE);
                    SharedPreferences.Editor edit = prefs.edit();
                    edit.putBoolean("flipclock_24h", false);
                    edit.apply();
                }
            }
        });

        // Replaces the RESULT_CANCELED set in onCreate, so from this point the host receives
        // RESULT_OK with the widget id unless a later setResult call overrides it.
        setResult(RESULT_OK, resultIntent);
        // Mark this widget as configured
        if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
            final String PREFS_NAME = "CWW";
            // Locale.ENGLISH keeps %d in ASCII digits whatever the device locale; for widget id 42
            // the key is "appwidget42_configured".
            String key = String.format(Locale.ENGLISH, "appwidget%d_configured", appWidgetId);
            // Mode 0 is MODE_PRIVATE, so this opens the same "CWW" file that holds the slot and
            // switch preferences.
            SharedPreferences prefs2 = getSharedPreferences(PREFS_NAME, 0);
            prefs2.edit().putBoolean(key, true).apply();
        }
    }
    /**
     * Assigned in onCreate before setupViews runs and read by the add button's delayed task, which
     * fires after finish(); it must be set before that task can run.
     */
    private AppWidgetManager appWidgetManager;

    /**
     * One RemoteViews for flipclock_widget, created once per activity instance and reused by every
     * add-button run to update the widget with this activity's appWidgetId.
     */
    private RemoteViews remoteViews;

    /**
     * Runs once the window is attached, when its layout parameters exist and can be changed: it
     * anchors the window to the bottom, full width, at 60 percent of the screen height, with no
     * dimming behind it.
     */
    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();

        View decorView = getWindow().getDecorView();
        // The decor view's parameters are the window's own WindowManager.LayoutParams, so edits
        // here take effect through updateViewLayout below.
        WindowManager.LayoutParams lp = (WindowManager.LayoutParams) decorView.getLayoutParams();

        lp.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        lp.x = 0;
        lp.y = 0;
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;

        // The cast truncates: a 2400 pixel tall display gives 1440, and 2341 pixels gives 1404.6,
        // stored as 1404.
        int desiredHeight = (int) (getResources().getDisplayMetrics().heightPixels * 0.6);
        lp.height = desiredHeight;

        // Clearing FLAG_DIM_BEHIND leaves whatever is under the window undimmed, so the home
        // screen stays fully visible above the panel.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        // Pushes the edited gravity, offsets, width and height to the window manager; changing lp
        // alone would not resize the window.
        getWindowManager().updateViewLayout(decorView, lp);
    }

    /**
     * Order matters: the result is armed before any view exists, the layout is inflated before
     * setupViews looks views up, and the widget fields are set before any listener can use them.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set the result to CANCELED. This will cause the widget host to cancel
        // out of the widget placement if the user presses the back button.
        setResult(RESULT_CANCELED);

        // Set the content view
        setContentView(R.layout.activity_flipclock_widget_configure);

        // Both fields are needed only by the add button's delayed task, but they are created here
        // so they exist before setupViews attaches that button's listener.
        appWidgetManager = AppWidgetManager.getInstance(this);
        remoteViews = new RemoteViews(getPackageName(), R.layout.flipclock_widget);
        // Find the widget id from the intent.
        Intent intent = getIntent();
        // When the extra is absent, as with the launch from the widget's imageView8, the id stays
        // INVALID_APPWIDGET_ID and setupViews skips the configured key.
        appWidgetId = intent.getIntExtra(
                AppWidgetManager.EXTRA_APPWIDGET_ID,
                AppWidgetManager.INVALID_APPWIDGET_ID);

        // Create a return intent for successful configuration
        resultIntent = new Intent();
        resultIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        // Result is still RESULT_CANCELED, but now carries the widget id; setupViews later reuses
        // this same intent when it switches the result to RESULT_OK.
        setResult(RESULT_CANCELED, resultIntent);
        // Start the ForegroundService
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // From API 26 a background-capable start needs startForegroundService, and the started
            // service must then call startForeground within a few seconds or the system stops it;
            // older releases use plain startService.
            context.startForegroundService(new Intent(context, ForegroundService.class));
        } else {
            context.startService(new Intent(context, ForegroundService.class));
        }

        if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID && appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            finish();
        }
        BatteryOptimizer.checkAndRequest(context);

        // Last step, after the result, the widget fields and the service start are in place; it
        // wires all controls and switches the result to OK.
        setupViews();
    }

    @Override
    public void onDestroy() {
        // Log.ASSERT is the highest log priority, so these lifecycle lines appear under any logcat
        // priority filter.
        Log.println(Log.ASSERT, "clockwidget", "----------------------In ONDESTROY CONFIGURE starting alarm ------------------------------------");
        super.onDestroy();
        Log.println(Log.ASSERT, "clockwidget", "On Destroy - Configure");
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.println(Log.ASSERT, "clockwidget", "On Pause - Configure");
        // A rotation pauses this screen only to make it again, so it commits nothing.
        if (isChangingConfigurations()) return;
        // Every other pause goes through the add button: the home key, a launched app, the battery
        // settings screen or the purchase screen. So the activity always finishes with RESULT_OK
        // and schedules another delayed widget update. addButton is assigned in setupViews, so
        // this relies on onCreate having reached that call.
        addButton.performClick();

    }

    @Override
    public void onStop() {
        super.onStop();
        // Logs at ASSERT priority under the "clockwidget" tag, like the other lifecycle callbacks,
        // so the stop can be matched with the pause and destroy lines.
        Log.println(Log.ASSERT, "clockwidget", "On Stop - Configure");
        Log.println(Log.ASSERT, "clockwidget", (mainActivity instanceof PurchaseActivity)?"***MainActivity is ACTIVE":"***MainActivity is NOT ACTIVE");
    }
}
