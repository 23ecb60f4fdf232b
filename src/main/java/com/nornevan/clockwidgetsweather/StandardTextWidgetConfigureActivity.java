/*
 * Lets the user configure a text clock widget from a panel at the bottom of the screen, and keeps
 * every choice in the "CWW" shared preferences under keys that begin with standardtext_. The
 * choices are three colours, a personal text, several display switches, a font and six app
 * shortcut buttons. onCreate reads the widget id from the launching intent, starts
 * ForegroundService and then calls setUpViews. setUpViews binds the views, writes stored values
 * into them before attaching the listeners that save later edits, then marks the id as configured
 * and deletes unflagged ids of the same provider. Edits are saved as they happen, with no separate
 * save step. The add flow returns RESULT_OK with the id, closes the screen and, one second later,
 * rebinds the widget's tap target; it runs from the add button, the main button or onPause.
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
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RemoteViews;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.Toast;

import com.nornevan.clockwidgetsweather.Util.ColorPickerActivity;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;

import com.google.android.gms.ads.AdRequest;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import widget.StandardTextWidget;

import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

import app.clockwidget.BatteryOptimizer;

/**
 * The result this activity reports tells the widget host whether to keep the new widget. It is
 * RESULT_CANCELED until setUpViews reaches its end, and RESULT_OK carrying the widget id after
 * that.
 */
public class StandardTextWidgetConfigureActivity extends Activity {

    /**
     * Spinner labels. Row position p stands for stored font number p + 1, so "Font 1" is saved as
     * 1, and the default stored value 1 selects position 0.
     */
    private static final String[] fontNames = new String[] {
            "Font 1", "Font 2", "Font 3", "Font 4", "Font 5", "Font 6", "Font 7", "Font 8", "Font 9", "Font 10"
    };
    /**
     * Assigned in setUpViews, which onCreate runs before the first onPause, so the performClick
     * calls in onPause and in the main button always find it set.
     */
    private Button addButton;
    private Button mainButton;
    private Button powerButton;
    private Button appButton1, appButton2, appButton3, appButton4, appButton5, appButton6;
    private Button colorButton1, colorButton2, colorButton3;
    private Switch perspectiveSwitch;
    private EditText persTextEdit, colorText1, colorText2, colorText3;
    private AdView adView;
    private Switch secondsSwitch;
    private Switch show24hSwitch;
    private Switch smallSecondsSwitch;
    private Switch smallDateSwitch;
    /**
     * Package names chosen for the six shortcut buttons, loaded from standardtext_btApp1Pref
     * through standardtext_btApp6Pref. An empty string means the slot has no app yet, and each tap
     * handler rereads its preference rather than relying on the value cached at start.
     */
    private String app1Package, app2Package, app3Package, app4Package, app5Package, app6Package;
    /**
     * Filled from the switches' layout state in setUpViews before the stored preferences are
     * applied to those switches. They therefore hold layout defaults, not saved settings, and the
     * switch listeners write to preferences without updating them.
     */
    private Boolean show24hEnabled, smallDateEnabled, secondsEnabled, smallSecondsEnabled, perspectiveEnabled;
    int count =0;
    private final int requestCode = 123;
    /**
     * RemoteViews of the widget layout, created in onCreate and changed by the delayed add task to
     * set the tap target of this one widget id.
     */
    private RemoteViews remoteViews;
    private AppWidgetManager appWidgetManager;
    Activity mainActivity;
    private Spinner fontSpinner;

    /**
     * The field initialiser runs when the activity is constructed, so this holds the activity
     * itself. The anonymous listeners use it wherever a Context is needed, because inside them
     * this refers to the listener.
     */
    Context context = this;
    /**
     * Carries EXTRA_APPWIDGET_ID; it is created in onCreate and set as the RESULT_OK result at the
     * end of setUpViews.
     */
    public Intent resultIntent;
    /**
     * Widget id from the launching intent. It stays 0 when the intent has no extras, and 0 is also
     * AppWidgetManager.INVALID_APPWIDGET_ID, so setUpViews then writes no configured flag.
     */
    public int appWidgetId;

    public StandardTextWidgetConfigureActivity() {
        super();
    }

    /**
     * Deletes every id of the StandardTextWidget provider that lacks its appwidget<id>_configured
     * flag in "CWW", such as ids left by configurations that were never completed. It must run
     * after setUpViews writes the flag for the current id, or the widget being configured would be
     * treated as stale and deleted. apply() updates the in-memory map at once, so the flag is
     * already visible here even before it reaches disk.
     */
    private void removeStaleWidgets() {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);
        // A host object with id 1 is created only to call deleteAppWidgetId, which frees an id and
        // its binding in the system.
        AppWidgetHost mAppWidgetHost = new AppWidgetHost(this, 1);
        // Get all widget ids for this widget provider
        SharedPreferences prefs;
        // All ids the system currently holds for this provider, including ones whose configuration
        // never finished.
        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(this, StandardTextWidget.class));
        prefs = this.getSharedPreferences("CWW", 0);
        // Becomes true once any id carries the flag. The log line after the loop reports only
        // that, not how many ids were deleted.
        boolean getPrefsBoolean = false;

        for (int i=0; i < appWidgetIds.length; i++) {

            int appWidgetId = appWidgetIds[i];
            Log.println(Log.ASSERT,"configure","Checking WidgetId " + appWidgetId);
            // Key example: id 42 gives "appwidget42_configured". Locale.ENGLISH keeps the digits
            // ASCII whatever the device locale is, so the key written in setUpViews and the key
            // read here always match.
            if (prefs.getBoolean(String.format(Locale.ENGLISH, "appwidget%d_configured", appWidgetId), false)) {
                getPrefsBoolean = true;
            } else {
                mAppWidgetHost.deleteAppWidgetId(appWidgetId);
            }
        }
        Log.println(Log.ASSERT,"configure", getPrefsBoolean ? "WidgetId OK" : "WidgetId NOT OK DELETED");
    }

    /**
     * Binds each control, restores its stored value, attaches the listener that saves later edits,
     * and finally sets the result and the configured flag. It needs setContentView to have run,
     * because findViewById searches that layout. It also needs appWidgetId and resultIntent, which
     * onCreate sets before calling it.
     */
    private void setUpViews() {
        // Set the result to CANCELED at first. This lets the host know that the user did not complete the configuration processs.
        setResult(RESULT_CANCELED);
        persTextEdit = (EditText) findViewById(R.id.ptext1);
        colorText1 = (EditText) findViewById(R.id.ColorText01);
        colorText2 = (EditText) findViewById(R.id.ColorText02);
        colorText3 = (EditText) findViewById(R.id.ColorText03);
        perspectiveSwitch = (Switch) findViewById(R.id.switch1);
        // Reads the checked state from the layout only; the stored value is applied to this switch
        // further down, after this read.
        perspectiveEnabled = perspectiveSwitch.isChecked();
        secondsSwitch = (Switch) findViewById(R.id.switch2);
        secondsEnabled = secondsSwitch.isChecked();
        show24hSwitch = (Switch) findViewById(R.id.switch5);
        show24hEnabled = show24hSwitch.isChecked();
        smallDateSwitch = (Switch) findViewById(R.id.switch4);
        smallDateEnabled = smallDateSwitch.isChecked();
        fontSpinner = (Spinner) findViewById(R.id.spinner1);
        // The adapter shows the ten fontNames labels, with the platform's standard row layouts for
        // the closed spinner and its dropdown.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, fontNames);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        fontSpinner.setAdapter(adapter);
        smallSecondsSwitch = (Switch) findViewById(R.id.switch3);
        smallSecondsEnabled = smallSecondsSwitch.isChecked();

        // Show ads
        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {

            }
        });
        adView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        // Loads a banner into the layout's ad view with a default request that has no extra
        // targeting set.
        adView.loadAd(adRequest);

        powerButton = (Button) findViewById(R.id.btPower);
        // If the app is already exempt from battery optimisation, this only shows a toast.
        // Otherwise it opens the system dialog that asks for the exemption for this package.
        // isIgnoringBatteryOptimizations exists from API 23.
        powerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setAction(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
                PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                if (pm.isIgnoringBatteryOptimizations(getPackageName())) {
                    Toast.makeText(context, "Battery Optimization is Off, Clocks should run fine", Toast.LENGTH_LONG).show();
                } else {
                    // Queues the same long toast twice, so the message stays on screen for two
                    // toast durations in a row.
                    for (int i = 0; i<2; i++) {
                        Toast.makeText(context, "Please Allow to stop Battery Optimization for Clocks to work", Toast.LENGTH_LONG).show();
                    }
                    // The package: URI names this app as the one the system dialog asks about.
                    intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Uri.parse("package:" + getPackageName()));
                    startActivity(intent);
                }


            }
        });
        addButton = (Button) findViewById(R.id.btAdd);
        // Posts a task that rewires the widget's tap target one second later, then returns
        // RESULT_OK with the id and closes. The task runs on the main thread after finish(), so it
        // uses only appWidgetManager, remoteViews and context and never the views of this
        // activity.
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A Handler created with no arguments binds to the Looper of the current thread,
                // here the main thread, where click callbacks run.
                final Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // here your code which executed after delay
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(""));
                            // Request code 0 with FLAG_IMMUTABLE. The flag declares the
                            // PendingIntent's mutability, which API 31 and later require to be
                            // stated.
                            PendingIntent pendingIntent = PendingIntent.getActivity(StandardTextWidgetConfigureActivity.this, 0, intent, PendingIntent.FLAG_IMMUTABLE);
                            remoteViews.setOnClickPendingIntent(R.id.imageView14, pendingIntent);
                            // Updates only this widget id with the per-id layout, whose
                            // imageView14 now fires the view intent.
                            appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
                            ComponentName thisWidget = new ComponentName(context, StandardTextWidget.class);
                            // A fresh RemoteViews of the widget layout that carries a single
                            // action, so the update below sends this tap target and nothing else.
                            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.standardtext_widget);
                            Intent intent1 = new Intent(context, StandardTextWidgetConfigureActivity.class);
                            PendingIntent pendingIntent1 = PendingIntent.getActivity(context, 0, intent1, PendingIntent.FLAG_IMMUTABLE);
                            views.setOnClickPendingIntent(R.id.imageView14, pendingIntent1);
                            // updateAppWidget with a ComponentName sends the views to every
                            // instance of the provider. It is a full update, so afterwards the
                            // imageView14 of each instance opens this configure activity,
                            // replacing the target set just above for this id.
                            appWidgetManager.updateAppWidget(thisWidget, views);
                        }
                        finally {
                            // The finally block runs the same steps again. After a normal try it
                            // repeats them with the same end result, and after an exception in the
                            // try it still attempts them before the exception leaves run().
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(""));
                            PendingIntent pendingIntent = PendingIntent.getActivity(StandardTextWidgetConfigureActivity.this, 0, intent, PendingIntent.FLAG_IMMUTABLE);
                            remoteViews.setOnClickPendingIntent(R.id.imageView14, pendingIntent);
                            appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
                            ComponentName thisWidget = new ComponentName(context, StandardTextWidget.class);
                            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.standardtext_widget);
                            Intent intent1 = new Intent(context, StandardTextWidgetConfigureActivity.class);
                            PendingIntent pendingIntent1 = PendingIntent.getActivity(context, 0, intent1, PendingIntent.FLAG_IMMUTABLE);
                            views.setOnClickPendingIntent(R.id.imageView14, pendingIntent1);
                            appWidgetManager.updateAppWidget(thisWidget, views);

                        }
                    }
                }, 1000);
                // Make sure we pass back the original appWidgetId
                final Intent resultValue = new Intent();
                // The host reads EXTRA_APPWIDGET_ID from the result to know which widget the OK
                // applies to.
                resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
                setResult(RESULT_OK, resultValue);
                // finish() returns at once; the posted task still runs a second later, because the
                // main Handler's queue holds it independently of this activity.
                finish();
            }
        });

        mainButton = (Button) findViewById(R.id.btMain);
        // Opens PurchaseActivity, then runs the add flow synchronously, so this activity sets
        // RESULT_OK and finishes while the new screen is starting.
        mainButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent = new Intent(StandardTextWidgetConfigureActivity.this, PurchaseActivity.class);
                startActivity(intent);
                // performClick calls the add listener directly on the main thread, which sets the
                // result, queues the delayed task and calls finish() before this handler returns.
                addButton.performClick();

            }
        });

        // The "CWW" file in mode 0, which is MODE_PRIVATE. Every setting below uses it, and the
        // listeners that call getSharedPreferences("CWW") again receive the same instance, because
        // the platform caches one instance per file name.
        final SharedPreferences prefs =
                this.getSharedPreferences("CWW", 0);
        appButton1 = (Button) findViewById(R.id.btApp1);
        // The default empty string means slot 1 has no app yet; in that case the button keeps its
        // layout look.
        app1Package = prefs.getString("standardtext_btApp1Pref", "");
        if (!app1Package.equals("")) {
            try {
                // Loads the stored app's label and icon onto the button. If the package is no
                // longer installed, NameNotFoundException is printed and the button keeps its
                // layout appearance.
                ApplicationInfo app = getPackageManager().getApplicationInfo(app1Package, 0);
                Drawable icon = getPackageManager().getApplicationIcon(app1Package);
                String name = getPackageManager().getApplicationLabel(app).toString();
                // setCompoundDrawables draws a drawable at the bounds already set on it, so
                // without this 110 by 110 box the icon would have zero size. Placing it in the top
                // slot puts the icon above the label.
                icon.setBounds(0, 0, 110, 110);
                appButton1.setCompoundDrawables(null, icon, null, null);
                appButton1.setText(name);
                appButton1.setBackgroundColor(Color.TRANSPARENT);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }

        }
        // A tap launches the stored app, or opens the picker when nothing is stored yet. The
        // preference is reread on each tap, so a choice made in the dialog or by a long press
        // takes effect on the next tap.
        appButton1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                app1Package = prefs.getString("standardtext_btApp1Pref", "");
                if (!app1Package.equals("")) {
                    try {
                        // If the stored package is no longer installed, the launch intent is null.
                        // startActivity then throws, and the catch shows a toast.
                        Intent launchIntent = getPackageManager().getLaunchIntentForPackage(app1Package);
                        startActivity(launchIntent);
                    } catch (Exception e) {
                        // The stored key is not cleared here, so later taps fail the same way
                        // until a long press picks another app.
                        Toast.makeText(context, "App cannot be opened", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    // Builds the picker list from installed apps that have a launch intent, sorted
                    // by display label, with their labels collected in the same order.
                    List<String> applist = new ArrayList<String>();
                    PackageManager pm = getPackageManager();
                    List<ApplicationInfo> packages = pm.getInstalledApplications(PackageManager.GET_META_DATA);
                    List<ApplicationInfo> toRemove = new ArrayList<>();
                    for (ApplicationInfo packageInfo : packages) {
                        // Apps with no launch intent could not be started from the button. They
                        // are collected first and removed in one call after the loop, because
                        // removing them from the list inside the for-each would throw
                        // ConcurrentModificationException.
                        if (context.getPackageManager().getLaunchIntentForPackage(packageInfo.packageName) != null) continue;
                        toRemove.add(packageInfo);
                    }
                    packages.removeAll(toRemove);
                    // DisplayNameComparator orders by the label the PackageManager loads, so rows
                    // read alphabetically by the names the user sees.
                    Collections.sort(packages, new ApplicationInfo.DisplayNameComparator(pm));
                    for (ApplicationInfo packageInfo : packages) {
                        try {
                            // Each label is added at the same index as its entry in packages,
                            // because the dialog maps the tapped row back through
                            // packages.get(which).
                            ApplicationInfo app = getPackageManager().getApplicationInfo(packageInfo.packageName, 0);
                            String name = getPackageManager().getApplicationLabel(app).toString();
                            applist.add(name);
                        } catch (PackageManager.NameNotFoundException e) {
                            e.printStackTrace();
                        }
                    }
                    // The dialog lists applist in a simple dropdown-row layout; which in the click
                    // callback is the tapped row's position.
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setTitle("Select App");
                    ArrayAdapter<String> adapter = new ArrayAdapter<String>(context,
                            android.R.layout.simple_spinner_dropdown_item, applist);
                    builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            // which selects from the filtered, sorted packages list that the label
                            // rows were built from.
                            String packageName = packages.get(which).packageName;
                            Log.println(Log.ASSERT,"Appbutton", "App Clicked: " + packageName);
                            SharedPreferences.Editor editor = prefs.edit();
                            // apply() writes to disk asynchronously but updates the in-memory
                            // value immediately, so the next tap already sees the new package.
                            editor.putString("standardtext_btApp1Pref", packageName);
                            editor.apply();
                            try {
                                // Redraws the button right away with the chosen app's label and
                                // its 110 by 110 icon, the same way the stored app was shown when
                                // the screen opened.
                                ApplicationInfo app = getPackageManager().getApplicationInfo(packageName, 0);
                                Drawable icon = getPackageManager().getApplicationIcon(packageName);
                                String name = getPackageManager().getApplicationLabel(app).toString();
                                icon.setBounds(0, 0, 110, 110);
                                appButton1.setCompoundDrawables(null, icon, null, null);
                                appButton1.setText(name);
                                appButton1.setBackgroundColor(Color.TRANSPARENT);
                            } catch (PackageManager.NameNotFoundException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                    builder.show();
                }
            }
        });
        // A long press always opens the picker, even when an app is already stored, so it is the
        // only way to replace slot 1's app. It builds the same filtered, sorted list as the tap
        // handler.
        appButton1.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                List<String> applist = new ArrayList<>();
                PackageManager pm = getPackageManager();
                // GET_META_DATA only adds meta-data to each ApplicationInfo; the launch-intent
                // filter below decides which apps are listed.
                List<ApplicationInfo> packages = pm.getInstalledApplications(PackageManager.GET_META_DATA);
                List<ApplicationInfo> toRemove = new ArrayList<>();
                for (ApplicationInfo packageInfo : packages) {
                    if (context.getPackageManager().getLaunchIntentForPackage(packageInfo.packageName) != null) continue;
                    toRemove.add(packageInfo);
                }
                packages.removeAll(toRemove);
                Collections.sort(packages, new ApplicationInfo.DisplayNameComparator(pm));
                for (ApplicationInfo packageInfo : packages) {
                    try {
                        ApplicationInfo app = getPackageManager().getApplicationInfo(packageInfo.packageName, 0);
                        String name = getPackageManager().getApplicationLabel(app).toString();
                        applist.add(name);
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle("Select App");
                ArrayAdapter<String> adapter = new ArrayAdapter<String>(context,
                        android.R.layout.simple_spinner_dropdown_item, applist);
                builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // Overwrites whatever package slot 1 held; the log text marks the choice
                        // as made by a long press.
                        String packageName = packages.get(which).packageName;
                        Log.println(Log.ASSERT,"Appbutton", "App Clicked Longclicked: " + packageName);
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putString("standardtext_btApp1Pref", packageName);
                        editor.apply();
                        try {
                            ApplicationInfo app = getPackageManager().getApplicationInfo(packageName, 0);
                            Drawable icon = getPackageManager().getApplicationIcon(packageName);
                            String name = getPackageManager().getApplicationLabel(app).toString();
                            icon.setBounds(0, 0, 110, 110);
                            appButton1.setCompoundDrawables(null, icon, null, null);
                            appButton1.setText(name);
                            appButton1.setBackgroundColor(Color.TRANSPARENT);
                        } catch (PackageManager.NameNotFoundException e) {
                            e.printStackTrace();
                        }
                    }
                });
                builder.show();
                // Returning true consumes the long press, so the tap listener does not also fire
                // when the finger lifts.
                return true;
            }
        });

        // Slot 2 follows the same rules with key standardtext_btApp2Pref: show the stored app on
        // load, launch it on tap or pick one if none is stored, and re-pick on a long press.
        appButton2 = (Button) findViewById(R.id.btApp2);
        app2Package = prefs.getString("standardtext_btApp2Pref", "");
        if (!app2Package.equals("")) {
            try {
                ApplicationInfo app = getPackageManager().getApplicationInfo(app2Package, 0);
                Drawable icon = getPackageManager().getApplicationIcon(app2Package);
                String name = getPackageManager().getApplicationLabel(app).toString();
                icon.setBounds(0, 0, 110, 110);
                appButton2.setCompoundDrawables(null, icon, null, null);
                appButton2.setText(name);
                appButton2.setBackgroundColor(Color.TRANSPARENT);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }

        }
        appButton2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Rereads standardtext_btApp2Pref, so a package picked through the long press is
                // used on the next tap without reopening the screen.
                app2Package = prefs.getString("standardtext_btApp2Pref", "");
                if (!app2Package.equals("")) {
                    try {
                        Intent launchIntent = getPackageManager().getLaunchIntentForPackage(app2Package);
                        // Any exception from startActivity, including a null intent for an app
                        // that is no longer installed, ends in the "App cannot be opened" toast.
                        startActivity(launchIntent);
                    } catch (Exception e) {
                        Toast.makeText(context, "App cannot be opened", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    // The picker list is built exactly as for slot 1: keep launchable apps, sort
                    // by label, and collect the labels in that order.
                    List<String> applist = new ArrayList<String>();
                    PackageManager pm = getPackageManager();
                    List<ApplicationInfo> packages = pm.getInstalledApplications(PackageManager.GET_META_DATA);
                    List<ApplicationInfo> toRemove = new ArrayList<>();
                    for (ApplicationInfo packageInfo : packages) {
                        if (context.getPackageManager().getLaunchIntentForPackage(packageInfo.packageName) != null) continue;
                        toRemove.add(packageInfo);
                    }
                    packages.removeAll(toRemove);
                    Collections.sort(packages, new ApplicationInfo.DisplayNameComparator(pm));
                    for (ApplicationInfo packageInfo : packages) {
                        try {
                            ApplicationInfo app = getPackageManager().getApplicationInfo(packageInfo.packageName, 0);
                            String name = getPackageManager().getApplicationLabel(app).toString();
                            applist.add(name);
                        } catch (PackageManager.NameNotFoundException e) {
                            e.printStackTrace();
                        }
                    }
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setTitle("Select App");
                    ArrayAdapter<String> adapter = new ArrayAdapter<String>(context,
                            android.R.layout.simple_spinner_dropdown_item, applist);
                    builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            // The index into packages matches the applist row only while every
                            // label lookup in the list-building loop succeeds.
                            String packageName = packages.get(which).packageName;
                            Log.println(Log.ASSERT,"Appbutton", "App Clicked: " + packageName);
                            SharedPreferences.Editor editor = prefs.edit();
                            editor.putString("standardtext_btApp2Pref", packageName);
                            editor.apply();
                            try {
                                ApplicationInfo app = getPackageManager().getApplicationInfo(packageName, 0);
                                Drawable icon = getPackageManager().getApplicationIcon(packageName);
                                String name = getPackageManager().getApplicationLabel(app).toString();
                                icon.setBounds(0, 0, 110, 110);
                                appButton2.setCompoundDrawables(null, icon, null, null);
                                appButton2.setText(name);
                                appButton2.setBackgroundColor(Color.TRANSPARENT);
                            } catch (PackageManager.NameNotFoundException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                    builder.show();
                }
            }
        });
        // The long press on slot 2 always opens the picker and overwrites standardtext_btApp2Pref
        // with the chosen package.
        appButton2.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                List<String> applist = new ArrayList<String>();
                PackageManager pm = getPackageManager();
                List<ApplicationInfo> packages = pm.getInstalledApplications(PackageManager.GET_META_DATA);
                List<ApplicationInfo> toRemove = new ArrayList<>();
                for (ApplicationInfo packageInfo : packages) {
                    if (context.getPackageManager().getLaunchIntentForPackage(packageInfo.packageName) != null) continue;
                    toRemove.add(packageInfo);
                }
                packages.removeAll(toRemove);
                Collections.sort(packages, new ApplicationInfo.DisplayNameComparator(pm));
                for (ApplicationInfo packageInfo : packages) {
                    try {
                        ApplicationInfo app = getPackageManager().getApplicationInfo(packageInfo.packageName, 0);
                        String name = getPackageManager().getApplicationLabel(app).toString();
                        applist.add(name);
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle("Select App");
                ArrayAdapter<String> adapter = new ArrayAdapter<String>(context,
                        android.R.layout.simple_spinner_dropdown_item, applist);
                builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // The package is taken from the sorted list captured when this dialog was
                        // built, not from a fresh scan.
                        String packageName = packages.get(which).packageName;
                        Log.println(Log.ASSERT,"Appbutton", "App Clicked Longclicked: " + packageName);
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putString("standardtext_btApp2Pref", packageName);
                        editor.apply();
                        try {
                            ApplicationInfo app = getPackageManager().getApplicationInfo(packageName, 0);
                            Drawable icon = getPackageManager().getApplicationIcon(packageName);
                            String name = getPackageManager().getApplicationLabel(app).toString();
                            icon.setBounds(0, 0, 110, 110);
                            appButton2.setCompoundDrawables(null, icon, null, null);
                            appButton2.setText(name);
                            appButton2.setBackgroundColor(Color.TRANSPARENT);
                        } catch (PackageManager.NameNotFoundException e) {
                            e.printStackTrace();
                        }
                    }
                });
                builder.show();
                return true;
            }
        });

        // Slot 3 uses standardtext_btApp3Pref with the same load, tap and long-press rules as the
        // first two slots.
        appButton3 = (Button) findViewById(R.id.btApp3);
        app3Package = prefs.getString("standardtext_btApp3Pref", "");
        if (!app3Package.equals("")) {
            try {
                ApplicationInfo app = getPackageManager().getApplicationInfo(app3Package, 0);
                Drawable icon = getPackageManager().getApplicationIcon(app3Package);
                String name = getPackageManager().getApplicationLabel(app).toString();
                icon.setBounds(0, 0, 110, 110);
                appButton3.setCompoundDrawables(null, icon, null, null);
                appButton3.setText(name);
                appButton3.setBackgroundColor(Color.TRANSPARENT);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
        appButton3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // An empty value sends the tap to the picker; any other value is treated as a
                // package to launch.
                app3Package = prefs.getString("standardtext_btApp3Pref", "");
                if (!app3Package.equals("")) {
                    try {
                        Intent launchIntent = getPackageManager().getLaunchIntentForPackage(app3Package);
                        startActivity(launchIntent);
                    } catch (Exception e) {
                        Toast.makeText(context, "App cannot be opened", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    List<String> applist = new ArrayList<String>();
                    PackageManager pm = getPackageManager();
                    List<ApplicationInfo> packages = pm.getInstalledApplications(PackageManager.GET_META_DATA);
                    List<ApplicationInfo> toRemove = new ArrayList<>();
                    for (ApplicationInfo packageInfo : packages) {
                        if (context.getPackageManager().getLaunchIntentForPackage(packageInfo.packageName) != null) continue;
                        toRemove.add(packageInfo);
                    }
                    // Removing after the scan keeps the for-each iterator above valid.
                    packages.removeAll(toRemove);
                    Collections.sort(packages, new ApplicationInfo.DisplayNameComparator(pm));
                    for (ApplicationInfo packageInfo : packages) {
                        try {
                            ApplicationInfo app = getPackageManager().getApplicationInfo(packageInfo.packageName, 0);
                            String name = getPackageManager().getApplicationLabel(app).toString();
                            applist.add(name);
                        } catch (PackageManager.NameNotFoundException e) {
                            e.printStackTrace();
                        }
                    }

                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setTitle("Select App");
                    ArrayAdapter<String> adapter = new ArrayAdapter<String>(context,
                            android.R.layout.simple_spinner_dropdown_item, applist);
                    builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            // The picked package is stored before the button is redrawn, so a
                            // failed icon lookup below still leaves the choice saved.
                            String packageName = packages.get(which).packageName;
                            Log.println(Log.ASSERT,"Appbutton", "App Clicked: " + packageName);
                            SharedPreferences.Editor editor = prefs.edit();
                            editor.putString("standardtext_btApp3Pref", packageName);
                            editor.apply();
                            try {
                                ApplicationInfo app = getPackageManager().getApplicationInfo(packageName, 0);
                                Drawable icon = getPackageManager().getApplicationIcon(packageName);
                                String name = getPackageManager().getApplicationLabel(app).toString();
                                icon.setBounds(0, 0, 110, 110);
                                appButton3.setCompoundDrawables(null, icon, null, null);
                                appButton3.setText(name);
                                appButton3.setBackgroundColor(Color.TRANSPARENT);
                            } catch (PackageManager.NameNotFoundException e) {
                                e.printStackTrace();
                            }
                        }
                    });

                    builder.show();
                }
            }
        });
        // The long press on slot 3 replaces its app; the tap path picks an app only while the slot
        // is empty.
        appButton3.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                List<String> applist = new ArrayList<String>();
                PackageManager pm = getPackageManager();
                List<ApplicationInfo> packages = pm.getInstalledApplications(PackageManager.GET_META_DATA);
                List<ApplicationInfo> toRemove = new ArrayList<>();
                for (ApplicationInfo packageInfo : packages) {
                    if (context.getPackageManager().getLaunchIntentForPackage(packageInfo.packageName) != null) continue;
                    toRemove.add(packageInfo);
                }
                packages.removeAll(toRemove);
                Collections.sort(packages, new ApplicationInfo.DisplayNameComparator(pm));
                for (ApplicationInfo packageInfo : packages) {
                    try {
                        ApplicationInfo app = getPackageManager().getApplicationInfo(packageInfo.packageName, 0);
                        String name = getPackageManager().getApplicationLabel(app).toString();
                        applist.add(name);
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle("Select App");
                ArrayAdapter<String> adapter = new ArrayAdapter<String>(context,
                        android.R.layout.simple_spinner_dropdown_item, applist);
                builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        String packageName = packages.get(which).packageName;
                        Log.println(Log.ASSERT,"Appbutton", "App Clicked Longclicked: " + packageName);
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putString("standardtext_btApp3Pref", packageName);
                        editor.apply();
                        try {
                            ApplicationInfo app = getPackageManager().getApplicationInfo(packageName, 0);
                            Drawable icon = getPackageManager().getApplicationIcon(packageName);
                            String name = getPackageManager().getApplicationLabel(app).toString();
                            icon.setBounds(0, 0, 110, 110);
                            appButton3.setCompoundDrawables(null, icon, null, null);
                            appButton3.setText(name);
                            appButton3.setBackgroundColor(Color.TRANSPARENT);
                        } catch (PackageManager.NameNotFoundException e) {
                            e.printStackTrace();
                        }
                    }
                });
                builder.show();
                // Consuming the event stops the button's click from firing and launching the old
                // app.
                return true;
            }
        });

        // Slot 4 uses standardtext_btApp4Pref; the block restores its icon and label, and the two
        // listeners below handle launching and picking.
        appButton4 = (Button) findViewById(R.id.btApp4);
        app4Package = prefs.getString("standardtext_btApp4Pref", "");
        if (!app4Package.equals("")) {
            try {
                ApplicationInfo app = getPackageManager().getApplicationInfo(app4Package, 0);
                Drawable icon = getPackageManager().getApplicationIcon(app4Package);
                String name = getPackageManager().getApplicationLabel(app).toString();
                icon.setBounds(0, 0, 110, 110);
                appButton4.setCompoundDrawables(null, icon, null, null);
                appButton4.setText(name);
                appButton4.setBackgroundColor(Color.TRANSPARENT);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }

        }
        appButton4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                app4Package = prefs.getString("standardtext_btApp4Pref", "");
                if (!app4Package.equals("")) {
                    try {
                        // getLaunchIntentForPackage returns the launcher activity intent for the
                        // package, the same check that decided which apps the picker lists.
                        Intent launchIntent = getPackageManager().getLaunchIntentForPackage(app4Package);
                        startActivity(launchIntent);
                    } catch (Exception e) {
                        Toast.makeText(context, "App cannot be opened", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    List<String> applist = new ArrayList<String>();
                    PackageManager pm = getPackageManager();
                    List<ApplicationInfo> packages = pm.getInstalledApplications(PackageManager.GET_META_DATA);
                    List<ApplicationInfo> toRemove = new ArrayList<>();
                    for (ApplicationInfo packageInfo : packages) {
                        if (context.getPackageManager().getLaunchIntentForPackage(packageInfo.packageName) != null) continue;
                        toRemove.add(packageInfo);
                    }
                    packages.removeAll(toRemove);
                    Collections.sort(packages, new ApplicationInfo.DisplayNameComparator(pm));
                    for (ApplicationInfo packageInfo : packages) {
                        try {
                            ApplicationInfo app = getPackageManager().getApplicationInfo(packageInfo.packageName, 0);
                            String name = getPackageManager().getApplicationLabel(app).toString();
                            applist.add(name);
                        } catch (PackageManager.NameNotFoundException e) {
                            e.printStackTrace();
                        }
                    }
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setTitle("Select App");
                    ArrayAdapter<String> adapter = new ArrayAdapter<String>(context,
                            android.R.layout.simple_spinner_dropdown_item, applist);
                    builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            // The tapped row's position selects the package, which is then logged
                            // and saved for slot 4.
                            String packageName = packages.get(which).packageName;
                            Log.println(Log.ASSERT,"Appbutton", "App Clicked: " + packageName);
                            SharedPreferences.Editor editor = prefs.edit();
                            editor.putString("standardtext_btApp4Pref", packageName);
                            editor.apply();
                            try {
                                ApplicationInfo app = getPackageManager().getApplicationInfo(packageName, 0);
                                Drawable icon = getPackageManager().getApplicationIcon(packageName);
                                String name = getPackageManager().getApplicationLabel(app).toString();
                                icon.setBounds(0, 0, 110, 110);
                                appButton4.setCompoundDrawables(null, icon, null, null);
                                appButton4.setText(name);
                                appButton4.setBackgroundColor(Color.TRANSPARENT);
                            } catch (PackageManager.NameNotFoundException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                    builder.show();
                }
            }
        });
        // Opens the slot 4 picker whatever is stored; a choice overwrites standardtext_btApp4Pref.
        appButton4.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                List<String> applist = new ArrayList<String>();
                PackageManager pm = getPackageManager();
                List<ApplicationInfo> packages = pm.getInstalledApplications(PackageManager.GET_META_DATA);
                List<ApplicationInfo> toRemove = new ArrayList<>();
                for (ApplicationInfo packageInfo : packages) {
                    if (context.getPackageManager().getLaunchIntentForPackage(packageInfo.packageName) != null) continue;
                    toRemove.add(packageInfo);
                }
                packages.removeAll(toRemove);
                Collections.sort(packages, new ApplicationInfo.DisplayNameComparator(pm));
                for (ApplicationInfo packageInfo : packages) {
                    try {
                        ApplicationInfo app = getPackageManager().getApplicationInfo(packageInfo.packageName, 0);
                        String name = getPackageManager().getApplicationLabel(app).toString();
                        applist.add(name);
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle("Select App");
                ArrayAdapter<String> adapter = new ArrayAdapter<String>(context,
                        android.R.layout.simple_spinner_dropdown_item, applist);
                builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        String packageName = packages.get(which).packageName;
                        Log.println(Log.ASSERT,"Appbutton", "App Clicked Longclicked: " + packageName);
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putString("standardtext_btApp4Pref", packageName);
                        editor.apply();
                        try {
                            ApplicationInfo app = getPackageManager().getApplicationInfo(packageName, 0);
                            Drawable icon = getPackageManager().getApplicationIcon(packageName);
                            String name = getPackageManager().getApplicationLabel(app).toString();
                            icon.setBounds(0, 0, 110, 110);
                            appButton4.setCompoundDrawables(null, icon, null, null);
                            appButton4.setText(name);
                            appButton4.setBackgroundColor(Color.TRANSPARENT);
                        } catch (PackageManager.NameNotFoundException e) {
                            e.printStackTrace();
                        }
                    }
                });
                builder.show();
                return true;
            }
        });

        // Slot 5 uses standardtext_btApp5Pref with the same rules; a stored package that is no
        // longer installed leaves the button with its layout look.
        appButton5 = (Button) findViewById(R.id.btApp5);
        app5Package = prefs.getString("standardtext_btApp5Pref", "");
        if (!app5Package.equals("")) {
            try {
                ApplicationInfo app = getPackageManager().getApplicationInfo(app5Package, 0);
                Drawable icon = getPackageManager().getApplicationIcon(app5Package);
                String name = getPackageManager().getApplicationLabel(app).toString();
                icon.setBounds(0, 0, 110, 110);
                appButton5.setCompoundDrawables(null, icon, null, null);
                appButton5.setText(name);
                appButton5.setBackgroundColor(Color.TRANSPARENT);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
        appButton5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                app5Package = prefs.getString("standardtext_btApp5Pref", "");
                if (!app5Package.equals("")) {
                    try {
                        // Launches the stored app in its own task flow; since another activity
                        // takes the foreground, this screen is paused, which runs the add flow.
                        Intent launchIntent = getPackageManager().getLaunchIntentForPackage(app5Package);
                        startActivity(launchIntent);
                    } catch (Exception e) {
                        Toast.makeText(context, "App cannot be opened", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    List<String> applist = new ArrayList<String>();
                    PackageManager pm = getPackageManager();
                    List<ApplicationInfo> packages = pm.getInstalledApplications(PackageManager.GET_META_DATA);
                    List<ApplicationInfo> toRemove = new ArrayList<>();
                    for (ApplicationInfo packageInfo : packages) {
                        if (context.getPackageManager().getLaunchIntentForPackage(packageInfo.packageName) != null) continue;
                        toRemove.add(packageInfo);
                    }
                    packages.removeAll(toRemove);
                    Collections.sort(packages, new ApplicationInfo.DisplayNameComparator(pm));
                    for (ApplicationInfo packageInfo : packages) {
                        try {
                            ApplicationInfo app = getPackageManager().getApplicationInfo(packageInfo.packageName, 0);
                            String name = getPackageManager().getApplicationLabel(app).toString();
                            applist.add(name);
                        } catch (PackageManager.NameNotFoundException e) {
                            e.printStackTrace();
                        }
                    }
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setTitle("Select App");
                    ArrayAdapter<String> adapter = new ArrayAdapter<String>(context,
                            android.R.layout.simple_spinner_dropdown_item, applist);
                    builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            // If the app is removed between building the list and tapping its row,
                            // the redraw throws NameNotFoundException, which is printed while the
                            // saved package stays.
                            String packageName = packages.get(which).packageName;
                            Log.println(Log.ASSERT,"Appbutton", "App Clicked: " + packageName);
                            SharedPreferences.Editor editor = prefs.edit();
                            editor.putString("standardtext_btApp5Pref", packageName);
                            editor.apply();
                            try {
                                ApplicationInfo app = getPackageManager().getApplicationInfo(packageName, 0);
                                Drawable icon = getPackageManager().getApplicationIcon(packageName);
                                String name = getPackageManager().getApplicationLabel(app).toString();
                                icon.setBounds(0, 0, 110, 110);
                                appButton5.setCompoundDrawables(null, icon, null, null);
                                appButton5.setText(name);
                                appButton5.setBackgroundColor(Color.TRANSPARENT);
                            } catch (PackageManager.NameNotFoundException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                    builder.show();
                }
            }
        });
        // Long press for slot 5: the same list and the same save-then-redraw order as the tap
        // path.
        appButton5.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                List<String> applist = new ArrayList<String>();
                PackageManager pm = getPackageManager();
                List<ApplicationInfo> packages = pm.getInstalledApplications(PackageManager.GET_META_DATA);
                List<ApplicationInfo> toRemove = new ArrayList<>();
                for (ApplicationInfo packageInfo : packages) {
                    if (context.getPackageManager().getLaunchIntentForPackage(packageInfo.packageName) != null) continue;
                    toRemove.add(packageInfo);
                }
                packages.removeAll(toRemove);
                Collections.sort(packages, new ApplicationInfo.DisplayNameComparator(pm));
                for (ApplicationInfo packageInfo : packages) {
                    try {
                        ApplicationInfo app = getPackageManager().getApplicationInfo(packageInfo.packageName, 0);
                        String name = getPackageManager().getApplicationLabel(app).toString();
                        applist.add(name);
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle("Select App");
                ArrayAdapter<String> adapter = new ArrayAdapter<String>(context,
                        android.R.layout.simple_spinner_dropdown_item, applist);
                builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        String packageName = packages.get(which).packageName;
                        Log.println(Log.ASSERT,"Appbutton", "App Clicked Longclicked: " + packageName);
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putString("standardtext_btApp5Pref", packageName);
                        editor.apply();
                        try {
                            ApplicationInfo app = getPackageManager().getApplicationInfo(packageName, 0);
                            Drawable icon = getPackageManager().getApplicationIcon(packageName);
                            String name = getPackageManager().getApplicationLabel(app).toString();
                            icon.setBounds(0, 0, 110, 110);
                            appButton5.setCompoundDrawables(null, icon, null, null);
                            appButton5.setText(name);
                            appButton5.setBackgroundColor(Color.TRANSPARENT);
                        } catch (PackageManager.NameNotFoundException e) {
                            e.printStackTrace();
                        }
                    }
                });
                builder.show();
                return true;
            }
        });

        // Slot 6, the last shortcut, uses standardtext_btApp6Pref with the same rules as the other
        // five.
        appButton6 = (Button) findViewById(R.id.btApp6);
        app6Package = prefs.getString("standardtext_btApp6Pref", "");
        if (!app6Package.equals("")) {
            try {
                ApplicationInfo app = getPackageManager().getApplicationInfo(app6Package, 0);
                Drawable icon = getPackageManager().getApplicationIcon(app6Package);
                String name = getPackageManager().getApplicationLabel(app).toString();
                icon.setBounds(0, 0, 110, 110);
                appButton6.setCompoundDrawables(null, icon, null, null);
                appButton6.setText(name);
                appButton6.setBackgroundColor(Color.TRANSPARENT);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }

        }
        appButton6.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                app6Package = prefs.getString("standardtext_btApp6Pref", "");
                if (!app6Package.equals("")) {
                    try {
                        // A null launch intent from an uninstalled package makes startActivity
                        // throw, and the catch turns that into a toast.
                        Intent launchIntent = getPackageManager().getLaunchIntentForPackage(app6Package);
                        startActivity(launchIntent);
                    } catch (Exception e) {
                        Toast.makeText(context, "App cannot be opened", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    List<String> applist = new ArrayList<String>();
                    PackageManager pm = getPackageManager();
                    List<ApplicationInfo> packages = pm.getInstalledApplications(PackageManager.GET_META_DATA);
                    List<ApplicationInfo> toRemove = new ArrayList<>();
                    for (ApplicationInfo packageInfo : packages) {
                        if (context.getPackageManager().getLaunchIntentForPackage(packageInfo.packageName) != null) continue;
                        toRemove.add(packageInfo);
                    }
                    packages.removeAll(toRemove);
                    Collections.sort(packages, new ApplicationInfo.DisplayNameComparator(pm));
                    for (ApplicationInfo packageInfo : packages) {
                        try {
                            ApplicationInfo app = getPackageManager().getApplicationInfo(packageInfo.packageName, 0);
                            String name = getPackageManager().getApplicationLabel(app).toString();
                            applist.add(name);
                        } catch (PackageManager.NameNotFoundException e) {
                            e.printStackTrace();
                        }
                    }
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setTitle("Select App");
                    ArrayAdapter<String> adapter = new ArrayAdapter<String>(context,
                            android.R.layout.simple_spinner_dropdown_item, applist);
                    builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            // Saved under standardtext_btApp6Pref, the same key the load block and
                            // the tap handler read.
                            String packageName = packages.get(which).packageName;
                            Log.println(Log.ASSERT,"Appbutton", "App Clicked: " + packageName);
                            SharedPreferences.Editor editor = prefs.edit();
                            editor.putString("standardtext_btApp6Pref", packageName);
                            editor.apply();
                            try {
                                ApplicationInfo app = getPackageManager().getApplicationInfo(packageName, 0);
                                Drawable icon = getPackageManager().getApplicationIcon(packageName);
                                String name = getPackageManager().getApplicationLabel(app).toString();
                                icon.setBounds(0, 0, 110, 110);
                                appButton6.setCompoundDrawables(null, icon, null, null);
                                appButton6.setText(name);
                                appButton6.setBackgroundColor(Color.TRANSPARENT);
                            } catch (PackageManager.NameNotFoundException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                    builder.show();
                }
            }
        });
        // Long press for slot 6 always shows the picker and replaces the stored app.
        appButton6.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                List<String> applist = new ArrayList<String>();
                PackageManager pm = getPackageManager();
                List<ApplicationInfo> packages = pm.getInstalledApplications(PackageManager.GET_META_DATA);
                List<ApplicationInfo> toRemove = new ArrayList<>();
                for (ApplicationInfo packageInfo : packages) {
                    if (context.getPackageManager().getLaunchIntentForPackage(packageInfo.packageName) != null) continue;
                    toRemove.add(packageInfo);
                }
                packages.removeAll(toRemove);
                Collections.sort(packages, new ApplicationInfo.DisplayNameComparator(pm));
                for (ApplicationInfo packageInfo : packages) {
                    try {
                        ApplicationInfo app = getPackageManager().getApplicationInfo(packageInfo.packageName, 0);
                        String name = getPackageManager().getApplicationLabel(app).toString();
                        applist.add(name);
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle("Select App");
                ArrayAdapter<String> adapter = new ArrayAdapter<String>(context,
                        android.R.layout.simple_spinner_dropdown_item, applist);
                builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        String packageName = packages.get(which).packageName;
                        Log.println(Log.ASSERT,"Appbutton", "App Clicked Longclicked: " + packageName);
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putString("standardtext_btApp6Pref", packageName);
                        editor.apply();
                        try {
                            ApplicationInfo app = getPackageManager().getApplicationInfo(packageName, 0);
                            Drawable icon = getPackageManager().getApplicationIcon(packageName);
                            String name = getPackageManager().getApplicationLabel(app).toString();
                            icon.setBounds(0, 0, 110, 110);
                            appButton6.setCompoundDrawables(null, icon, null, null);
                            appButton6.setText(name);
                            appButton6.setBackgroundColor(Color.TRANSPARENT);
                        } catch (PackageManager.NameNotFoundException e) {
                            e.printStackTrace();
                        }
                    }
                });
                builder.show();
                // true marks the long press as handled, so no click follows.
                return true;
            }
        });

        // The three colour buttons open ColorPickerActivity and pass, in the "color" extra, the
        // preference key of the colour being edited: standardtext_color1, 2 or 3. The matching
        // text field below reads and writes that same key.
        colorButton1 = (Button) findViewById(R.id.btColor);
        colorButton1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(StandardTextWidgetConfigureActivity.this, ColorPickerActivity.class);
                intent.putExtra("color", "standardtext_color1");
                startActivity(intent);
            }
        });

        colorButton2 = (Button) findViewById(R.id.btColor2);
        colorButton2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(StandardTextWidgetConfigureActivity.this, ColorPickerActivity.class);
                intent.putExtra("color", "standardtext_color2");
                startActivity(intent);
            }
        });

        colorButton3 = (Button) findViewById(R.id.btColor3);
        colorButton3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(StandardTextWidgetConfigureActivity.this, ColorPickerActivity.class);
                intent.putExtra("color", "standardtext_color3");
                startActivity(intent);
            }
        });

        // Stored colours are ARGB ints; white is the default for a colour that has never been set.
        int color1 = prefs.getInt("standardtext_color1", Color.WHITE);
        int color2 = prefs.getInt("standardtext_color2", Color.WHITE);
        int color3 = prefs.getInt("standardtext_color3", Color.WHITE);

        // %08X writes all four ARGB bytes as eight upper-case hex digits, so Color.WHITE,
        // 0xFFFFFFFF, becomes "#FFFFFFFF", nine characters, which is the form the watchers accept.
        // A negative int is printed as its unsigned bits, so no minus sign appears.
        String hex1 = String.format("#%08X", color1);
        String hex2 = String.format("#%08X", color2);
        String hex3 = String.format("#%08X", color3);

        // The text is set before the watchers are attached, so restoring it here stores nothing.
        colorText1.setText(hex1);
        colorText2.setText(hex2);
        colorText3.setText(hex3);

        // The personal text is restored before its watcher is attached, so loading it does not
        // trigger a write.
        String perstext1 = prefs.getString("standardtext_perstext1", "");
        persTextEdit.setText(perstext1 );

        // Add onChange listeners to EditText View
        colorText1.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Only a complete "#AARRGGBB" entry is parsed. Shorter or longer text while typing
                // is ignored, and so is a six-digit "#RRGGBB", even though parseColor would accept
                // it. Example: "#80FF0000" parses to 0x80FF0000 and is stored. Nine characters
                // that include a non-hex digit make parseColor throw IllegalArgumentException,
                // which is caught to show the toast.
                if (s.length() == 9 && s.charAt(0) == '#') {
                    try {
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putInt("standardtext_color1", Color.parseColor(s.toString()));
                        editor.apply(); // Where the preferences are applied

                    } catch (Exception ex) {
                        Toast.makeText(context, "Wrong Color Format", Toast.LENGTH_LONG).show();
                    }
                }
            }
        });

        // Add onChange listeners to EditText View
        colorText2.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Same rule as the first field, stored under standardtext_color2; a rejected value
                // leaves the previously stored colour in place.
                if (s.length() == 9 && s.charAt(0) == '#') {
                    try {
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putInt("standardtext_color2", Color.parseColor(s.toString()));
                        editor.apply(); // Where the preferences are applied

                    } catch (Exception ex) {
                        Toast.makeText(context, "Wrong Color Format", Toast.LENGTH_LONG).show();
                    }
                }
            }
        });

        // Add onChange listeners to EditText View
        colorText3.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Same rule for standardtext_color3. Because setText in onRestart also fires this
                // watcher, a reloaded value is written back unchanged.
                if (s.length() == 9 && s.charAt(0) == '#') {
                    try {
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putInt("standardtext_color3", Color.parseColor(s.toString()));
                        editor.apply(); // Where the preferences are applied

                    } catch (Exception ex) {
                        Toast.makeText(context, "Wrong Color Format", Toast.LENGTH_LONG).show();
                    }
                }
            }
        });

        // Saves the personal text on every change, including an emptied field, which replaces any
        // earlier text with an empty string.
        persTextEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("standardtext_perstext1", s.toString());
                    editor.apply(); // Where the preferences are applied
            }
        });

        // Applies the stored state before the listener is attached, so setChecked here writes
        // nothing back. The default is off.
        if (prefs.getBoolean("standardtext_perspective", false)) {
            // Switch is ON
            perspectiveSwitch.setChecked(true);
        } else {
            // Switch is OFF
            perspectiveSwitch.setChecked(false);
        }

        // Saves the new state under standardtext_perspective as soon as it changes. Each branch
        // fetches "CWW" again, which returns the same cached instance as prefs.
        perspectiveSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    // Switch is ON
                    SharedPreferences prefs = getSharedPreferences("CWW", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putBoolean("standardtext_perspective", true);
                    editor.apply();
                    
                } else {
                    // Switch is OFF
                    SharedPreferences prefs = getSharedPreferences("CWW", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putBoolean("standardtext_perspective", false);
                    editor.apply();
                }
            }
        });

        // The 24-hour switch defaults to on when nothing is stored, unlike the perspective switch.
        if (prefs.getBoolean("standardtext_24h", true)) {
            // Switch is ON
            show24hSwitch.setChecked(true);
        } else {
            // Switch is OFF
            show24hSwitch.setChecked(false);
        }

        // Saves the switch state as standardtext_24h immediately, the same pattern as the
        // perspective switch.
        show24hSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    // Switch is ON
                    SharedPreferences prefs = getSharedPreferences("CWW", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putBoolean("standardtext_24h", true);
                    editor.apply();

                } else {
                    // Switch is OFF
                    SharedPreferences prefs = getSharedPreferences("CWW", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putBoolean("standardtext_24h", false);
                    editor.apply();
                }
            }
        });

        // The seconds switch also defaults to on; it is restored before its listener is attached.
        if (prefs.getBoolean("standardtext_secswitch", true)) {
            // Switch is ON
            secondsSwitch.setChecked(true);
        } else {
            // Switch is OFF
            secondsSwitch.setChecked(false);
        }

        // Saves the seconds switch under standardtext_secswitch on each change.
        secondsSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    // Switch is ON
                    SharedPreferences prefs = getSharedPreferences("CWW", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putBoolean("standardtext_secswitch", true);
                    editor.apply();

                } else {
                    // Switch is OFF
                    SharedPreferences prefs = getSharedPreferences("CWW", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putBoolean("standardtext_secswitch", false);
                    editor.apply();
                }
            }
        });

        // Get the saved font number from SharedPreferences
        int savedFontNumber = prefs.getInt("standardtext_font", 1);

        // Set the selected item in the spinner based on the saved font number
        fontSpinner.setSelection(savedFontNumber - 1);

        // Set the listener for the spinner
        fontSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            // For the ten rows, the switch stores position + 1; picking "Font 5" at position 4
            // saves 5, which is the inverse of the setSelection(saved - 1) above.
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                int fontNumber = 0;
                switch (position) {
                    case 0:
                        fontNumber = 1;
                        break;
                    case 1:
                        fontNumber = 2;
                        break;
                    case 2:
                        fontNumber = 3;
                        break;
                    case 3:
                        fontNumber = 4;
                        break;
                    case 4:
                        fontNumber = 5;
                        break;
                    case 5:
                        fontNumber = 6;
                        break;
                    case 6:
                        fontNumber = 7;
                        break;
                    case 7:
                        fontNumber = 8;
                        break;
                    case 8:
                        fontNumber = 9;
                        break;
                    case 9:
                        fontNumber = 10;
                        break;
                    case 10:
                        fontNumber = 11;
                        break;
                }
                // Save the selected font number to SharedPreferences
                SharedPreferences.Editor editor = getSharedPreferences("CWW", Context.MODE_PRIVATE).edit();
                editor.putInt("standardtext_font", fontNumber);
                editor.apply();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // Do nothing
            }
        });

        // The small-seconds switch defaults to on when nothing is stored.
        if (prefs.getBoolean("standardtext_smallsec", true)) {
            // Switch is ON
            smallSecondsSwitch.setChecked(true);
        } else {
            // Switch is OFF
            smallSecondsSwitch.setChecked(false);
        }

        // Saves the small-seconds state under standardtext_smallsec on each change.
        smallSecondsSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    // Switch is ON
                    SharedPreferences prefs = getSharedPreferences("CWW", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putBoolean("standardtext_smallsec", true);
                    editor.apply();

                } else {
                    // Switch is OFF
                    SharedPreferences prefs = getSharedPreferences("CWW", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putBoolean("standardtext_smallsec", false);
                    editor.apply();
                }
            }
        });

        // The small-date switch defaults to off, like the perspective switch.
        if (prefs.getBoolean("standardtext_smalldate", false)) {
            // Switch is ON
            smallDateSwitch.setChecked(true);
        } else {
            // Switch is OFF
            smallDateSwitch.setChecked(false);
        }

        // Saves the small-date state under standardtext_smalldate on each change.
        smallDateSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    // Switch is ON
                    SharedPreferences prefs = getSharedPreferences("CWW", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putBoolean("standardtext_smalldate", true);
                    editor.apply();
                } else {
                    // Switch is OFF
                    SharedPreferences prefs = getSharedPreferences("CWW", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putBoolean("standardtext_smalldate", false);
                    editor.apply();
                }
            }
        });
        // Set widget configured to true if existing id
        setResult(RESULT_OK, resultIntent);
        // From the setResult just above onward, leaving by Back still reports RESULT_OK with the
        // id, so the widget is kept. Id 0 is INVALID_APPWIDGET_ID, so a launch without an id
        // writes no flag.
        if (appWidgetId != 0) {
            // Same key format and locale as the check in removeStaleWidgets; for id 42 both use
            // "appwidget42_configured".
            String key = String.format(Locale.ENGLISH, "appwidget%d_configured", appWidgetId);
            prefs.edit().putBoolean(key, true).apply();
        }
        // Runs last, after the flag is written, so only ids that were never flagged are removed.
        removeStaleWidgets();
    }

    /**
     * Turns the window into a bottom panel: full width, 60 percent of the display height, anchored
     * at the bottom centre, with no dimming, so the home screen stays visible and undimmed above
     * it. This runs once the decor view is attached, which is when its WindowManager.LayoutParams
     * exist to be changed.
     */
    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();

        // Get the current window parameters
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) getWindow().getDecorView().getLayoutParams();

        // Align the window to the bottom center
        params.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;

        // Set the x and y coordinates to 0 to align the activity with the bottom of the screen
        params.x = 0;
        // Zero offsets keep the panel flush with the bottom edge and centred horizontally under
        // the gravity set above.
        params.y = 0;

        // Full width, 60% of the screen height
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        // Example: a display 2400 pixels high gives (int)(2400 * 0.6) = 1440 pixels; the cast
        // drops any fraction.
        params.height = (int)(getResources().getDisplayMetrics().heightPixels * 0.6);

        // Update the window parameters
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        WindowManager windowManager = getWindowManager();
        // Pushes the edited params to the already attached decor view so the new size, position
        // and flags take effect.
        windowManager.updateViewLayout(getWindow().getDecorView(), params);
    }

    /**
     * Sets a cancelled result first, so an early exit reports cancellation, then gets the widget
     * manager and layout, reads the id, starts ForegroundService, and calls setUpViews last, once
     * the layout and the id exist.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The host removes a new widget whose configure activity ends with RESULT_CANCELED, so
        // this stays in force until setUpViews changes it.
        setResult(RESULT_CANCELED);
        setContentView(R.layout.activity_standardtext_widget_configure);

        appWidgetManager = AppWidgetManager.getInstance(this);
        // Kept in a field for the delayed add task, which updates this widget id with it.
        remoteViews = new RemoteViews(getPackageName(), R.layout.standardtext_widget);
        Intent intent = getIntent();
        final Bundle extras = intent.getExtras();
        if (extras != null) {
            // getInt falls back to INVALID_APPWIDGET_ID when the extras lack the key.
            appWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        }
        // Make sure we pass back the original appWidgetId
        resultIntent = new Intent();
        // The result carries the id so the host can match it to the widget; with no id supplied it
        // carries 0.
        resultIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        // Replaces the bare cancelled result set above with one that also carries the id.
        setResult(RESULT_CANCELED, resultIntent);

        // From API 26, background service starts are limited, and startForegroundService is the
        // call for a service that will run in the foreground; earlier versions use startService.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // call startForegroundService method for devices that use Android 8.0 or higher
            context.startForegroundService(new Intent(context, ForegroundService.class));
        } else {
            // call startService method for devices that use Android 7.1.1 or lower
            context.startService(new Intent(context, ForegroundService.class));
        }
        // This condition is never true, so the activity stays open without a widget id
        if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID && appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            finish();
        }
        BatteryOptimizer.checkAndRequest(context);
        // Runs last, because it needs the content view, appWidgetId and resultIntent that the
        // steps above prepare.
        setUpViews();
    }

    /**
     * Only logs before and after the base call; no preference or widget work happens here.
     */
    @Override
    public void onDestroy() {
        Log.println(Log.ASSERT,"clockwidget","----------------------In ONDESTROY CONFIGURE starting alarm ------------------------------------");
        super.onDestroy();
        Log.println(Log.ASSERT,"clockwidget","On Destroy - Configure");
    }


    /**
     * Runs only after onCreate has finished setUpViews, so addButton is always assigned when it is
     * clicked here.
     */
    @Override
    public void onPause() {
        super.onPause();
        Log.println(Log.ASSERT,"clockwidget","On Pause - Configure");
        // A rotation pauses this screen only to make it again, so it commits nothing.
        if (isChangingConfigurations()) return;
        // Any other pause runs the add flow, including opening the colour picker or the purchase
        // screen. That flow stores RESULT_OK, queues the widget refresh and calls finish(), so
        // whatever screen takes the foreground also ends this activity.
        addButton.performClick();
    }

    /**
     * Reloads the three colours into their fields when the activity restarts, so values written
     * while it was stopped, such as by the colour picker, are shown. setText fires the colour
     * watchers, which store the same values back unchanged. The fields exist because setUpViews
     * ran in onCreate.
     */
    @Override
    public void onRestart() {
        Log.println(Log.ASSERT,"clockwidget","On Restart - Configure");
        final SharedPreferences prefs =
                this.getSharedPreferences("CWW", 0);
        int color1 = prefs.getInt("standardtext_color1", Color.WHITE);
        int color2 = prefs.getInt("standardtext_color2", Color.WHITE);
        int color3 = prefs.getInt("standardtext_color3", Color.WHITE);
        // Same eight-digit ARGB format as in setUpViews, so each string passes the watchers'
        // nine-character check.
        String hex1 = String.format("#%08X", color1);
        String hex2 = String.format("#%08X", color2);
        String hex3 = String.format("#%08X", color3);
        colorText1.setText(hex1);
        colorText2.setText(hex2);
        colorText3.setText(hex3);
        super.onRestart();
    }

    /**
     * Logs whether mainActivity holds a PurchaseActivity; instanceof is false for null, so a null
     * field logs the NOT ACTIVE line.
     */
    @Override
    public void onStop() {
        super.onStop();
        Log.println(Log.ASSERT,"clockwidget","On Stop - Configure");
        if  (mainActivity instanceof PurchaseActivity) {
            Log.println(Log.ASSERT,"clockwidget", "***MainActivity is ACTIVE");
        } else {
            Log.println(Log.ASSERT,"clockwidget", "***MainActivity is NOT ACTIVE");
        }

    }

}
