package com.nornevan.clockwidgetsweather;

import android.Manifest;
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

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import app.clockwidget.BatteryOptimizer;
import app.clockwidget.WeatherFetcher;

/**
 * Configuration screen for an OrangeCircleWidget. It binds six app shortcut buttons, a personal
 * text field and display switches, all stored in the private "CWW" preferences under keys prefixed
 * "orangecircle". It also marks the widget as configured and shows ads unless the ad-free flag is
 * set.
 */
public class OrangeCircleWidgetConfigureActivity extends Activity {

    Activity mainActivity;
    private InterstitialAd interstitialAd;
    private RemoteViews remoteViews;
    private AppWidgetManager appWidgetManager;
    /**
     * Holds INVALID_APPWIDGET_ID when the launching intent has no widget ID extra, for example
     * when the screen is opened from a widget tap.
     */
    public int appWidgetId;
    private Button mainButton;
    private String app1Package;
    private String app2Package;
    private String app3Package;
    private String app4Package;
    private String app5Package;
    private String app6Package;
    private Boolean secondsOn;
    private Boolean dateOn;
    private Boolean format24hOn;
    private AdView adView;
    private boolean adFree;
    private Button powerButton;
    Context context;
    public Intent resultIntent;
    private Button appButton1;
    private Button appButton2;
    private Button appButton3;
    private Button appButton4;
    private Button appButton5;
    private Button appButton6;
    private Button addButton;
    private EditText personalText;
    private Switch secondsSwitch;

    private Switch dateSwitch;

    private Switch format24hSwitch;
    private Switch weatherSwitch;
    private Switch sixHourSwitch;
    private Switch fahrenheitSwitch;

    int pendingCount = 0;
    private boolean permissionRequestPending = false;
    /**
     * This is the activity itself, not the application context, so the dialogs built from it have
     * a window to attach to.
     */
    Context appContext = this;
    private String logTag = "orangecircleconfigure";
    /**
     * Cleared before every programmatic click on the add button so that only a real tap can
     * trigger the daily interstitial.
     */
    Boolean adEnabled = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A bare cancel is set first, so if the activity ends before any ID-bearing result is set,
        // the host treats the placement as abandoned.
        setResult(RESULT_CANCELED);
        //set the content view
        setContentView(R.layout.activity_orangecircle_widget_configure);
        //initialise - Appwidgetmanager and Remoteviews
        appWidgetManager = AppWidgetManager.getInstance(this);
        // Built once and reused by every delayed update the add button posts.
        remoteViews = new RemoteViews(getPackageName(), R.layout.orangecircle_widget);
        //get app widget id from intent - set at config time by the framework
        appWidgetId = getIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);

        resultIntent = new Intent();
        // The host reads EXTRA_APPWIDGET_ID from the result. The cancel result carries the same
        // ID, so the host knows which placement it refers to.
        resultIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        setResult(RESULT_CANCELED, resultIntent);

        //Start the foreground service
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // From Android 8.0 a service started this way must be started with
            // startForegroundService. The service then has to call startForeground within a few
            // seconds, or the system stops the app. This runs every time the screen opens, not
            // only on the first placement.
            appContext.startForegroundService(new Intent(appContext, ForegroundService.class));
        } else
            appContext.startService(new Intent(appContext, ForegroundService.class));

        if (appWidgetId != 0) {
            if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
                //finish the activity as we got incorrect ID
                Toast.makeText(context, "Wrong ID!: " , Toast.LENGTH_LONG).show();
                finish();
            } // else we got right ID we can continue
        }

        BatteryOptimizer.checkAndRequest(appContext);

        //setup all elements
        setupViews();
    }

    private final int requestCode = 123;

    /**
     * Binds all views, restores stored settings and attaches the listeners. Several steps are
     * order-dependent: each switch's value is restored before its listener is added, the
     * configured flag is written before unconfigured IDs are removed, and the OK result is set
     * only at the end.
     */
    private void setupViews() {
        // Resets to cancel while setup runs, so a failure before the final setResult leaves the
        // placement cancelled.
        setResult(RESULT_CANCELED);

        personalText = findViewById(R.id.ptext1);

        secondsSwitch = findViewById(R.id.switch1);
        // This reads the switch's initial state from the layout, before the saved preference is
        // applied near the end of setupViews. secondsOn therefore reflects the layout default, not
        // the stored setting.
        secondsOn = secondsSwitch.isChecked();

        dateSwitch = findViewById(R.id.switch2);
        // Also read from the layout's initial state, before the "orangecircle_dateswitch" value is
        // applied below.
        dateOn = dateSwitch.isChecked();

        weatherSwitch = findViewById(R.id.switch4);
        fahrenheitSwitch = findViewById(R.id.switch5);

        format24hSwitch = findViewById(R.id.switch3);
        // Also taken before the "orangecircle_24h" value is restored below, so it holds the layout
        // default.
        format24hOn = format24hSwitch.isChecked();

        sixHourSwitch = findViewById(R.id.switch6);

        // Ads
        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
            }
        });

        adView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        // All settings and per-widget flags share this one private file. Keys for this widget
        // style start with "orangecircle", while the configured flags use
        // "appwidget<ID>_configured".
        final SharedPreferences prefs = appContext.getSharedPreferences("CWW", MODE_PRIVATE);
        // The ad-free flag lives under the key "orangecircle" in the same "CWW" file. A missing
        // key reads false, so ads load until the flag has been stored.
        adFree = prefs.getBoolean("orangecircle", false);

        // The interstitial is only loaded when not ad-free, which leaves interstitialAd null for
        // buyers.
        if (!adFree) {
            loadInterstitialAd();
        }


        if (!adFree)
            adView.loadAd(adRequest);

        powerButton = findViewById(R.id.btPower);

        powerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setAction(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);

                PowerManager pm = (PowerManager) appContext.getSystemService(POWER_SERVICE);
                // If the app is already exempt from battery optimization, only a toast is shown
                // and no settings screen opens.
                if (pm.isIgnoringBatteryOptimizations(getPackageName()))
                    Toast.makeText(appContext, "Battery Optimization is Off, Clocks should run fine", Toast.LENGTH_LONG).show();
                else {
                    // The same LENGTH_LONG toast is queued twice, which roughly doubles how long
                    // the message stays on screen.
                    for (int i = 0; i < 2; i++) {
                        Toast.makeText(appContext, "Please Allow to stop Battery Optimization for Clocks to work", Toast.LENGTH_LONG).show();
                    }
                    // This system dialog asks for the exemption for this package only. Starting it
                    // requires the app to declare the REQUEST_IGNORE_BATTERY_OPTIMIZATIONS
                    // permission.
                    intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Uri.parse("package:" + getPackageName()));
                    startActivity(intent);
                }
            }

        });

        addButton = findViewById(R.id.btAdd);
        addButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                //update the widgets after a short delay
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {

                            final Intent clickIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(""));
                            // Apps targeting Android 12 or later must state mutability on every
                            // PendingIntent, otherwise creation throws. Both intents here carry no
                            // extras and stay immutable.
                            final PendingIntent clickPendingIntent = PendingIntent.getActivity(OrangeCircleWidgetConfigureActivity.this,
                                    0, clickIntent, PendingIntent.FLAG_IMMUTABLE);

                            remoteViews.setOnClickPendingIntent(R.id.imageView16, clickPendingIntent);
                            // This first update applies to this widget ID only.
                            appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
                            //update the widget here
                            ComponentName thisWidget = new ComponentName(appContext, OrangeCircleWidget.class);

                            RemoteViews remoteViews2 = new RemoteViews(appContext.getPackageName(), R.layout.orangecircle_widget);
                            Intent configIntent = new Intent(appContext, OrangeCircleWidgetConfigureActivity.class);
                            PendingIntent pendingIntent2 = PendingIntent.getActivity(appContext, 0, configIntent, PendingIntent.FLAG_IMMUTABLE);
                            remoteViews2.setOnClickPendingIntent(R.id.imageView16, pendingIntent2);
                            // This update replaces the whole RemoteViews of every
                            // OrangeCircleWidget instance. It runs after the per-ID update above,
                            // so the tap target that remains on imageView16 is this configure
                            // activity for all instances. configIntent carries no
                            // EXTRA_APPWIDGET_ID, so opening the screen from a tap gives
                            // appWidgetId as INVALID_APPWIDGET_ID.
                            appWidgetManager.updateAppWidget(thisWidget, remoteViews2);

                        } finally {
                            //update remote view element
                            //update widget
                            final Intent clickIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(""));
                            // The finally block repeats the same two updates. They therefore run
                            // twice on the normal path, and are still attempted if anything in the
                            // try body throws.
                            final PendingIntent clickPendingIntent = PendingIntent.getActivity(OrangeCircleWidgetConfigureActivity.this,
                                    0, clickIntent, PendingIntent.FLAG_IMMUTABLE);
                            remoteViews.setOnClickPendingIntent(R.id.imageView16, clickPendingIntent);
                            appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
                            //update the widget here
                            ComponentName thisWidget = new ComponentName(appContext, OrangeCircleWidget.class);
                            RemoteViews remoteViews2 = new RemoteViews(appContext.getPackageName(), R.layout.orangecircle_widget);
                            Intent configIntent = new Intent(appContext, OrangeCircleWidgetConfigureActivity.class);
                            PendingIntent pendingIntent2 = PendingIntent.getActivity(appContext, 0, configIntent, PendingIntent.FLAG_IMMUTABLE);
                            remoteViews2.setOnClickPendingIntent(R.id.imageView16, pendingIntent2);
                            appWidgetManager.updateAppWidget(thisWidget, remoteViews2);

                        }
                    }
                }, 1000);

                final Intent resultValue = new Intent();
                resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
                // The result is set before finish() so the host receives RESULT_OK with the widget
                // ID and keeps the widget.
                setResult(RESULT_OK, resultValue);

                // The date is a four-digit year, a two-digit month and a two-digit day joined by
                // hyphens. It is compared as a string, so it changes at local midnight in the
                // device time zone.
                final String currentDate = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date());

                // Stored values are compared by exact string. A missing value reads as the
                // default, so the very first add always counts as a new day.
                if (!currentDate.equals(prefs.getString("orangecircle_last_run_date", ""))) {
                    // Code to run once per day
                    Log.e(logTag, "run once pr day: ");
                    // The interstitial is shown at most once per calendar day. It needs the user
                    // not to have bought the ad-free flag, and the click must be a real tap on the
                    // add button, because both programmatic callers clear adEnabled first. The
                    // date is stored first, and showInterstitialAd removes it again when no ad
                    // was loaded, so a day with no ready ad does not count as used.
                    // Update the last run date
                    prefs.edit().putString("orangecircle_last_run_date", currentDate).apply();
                    if (!adFree && adEnabled) showInterstitialAd();
                }
                // Finishing does not cancel the delayed widget update posted above.
                finish();
            }
        });

        mainButton = (Button) findViewById(R.id.btMain);
        mainButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(OrangeCircleWidgetConfigureActivity.this, PurchaseActivity.class);
                startActivity(intent);
                // adEnabled must be cleared before the synthetic click, or the purchase path could
                // show an interstitial. The click also finishes this activity while
                // PurchaseActivity starts on top.
                adEnabled = false;
                // The add flow is reused here so opening the purchase screen still confirms and
                // refreshes the widget.
                addButton.performClick();
            }

        });


        appButton1 = findViewById(R.id.btApp1);

        // Load the package name from SharedPreferences
        app1Package = prefs.getString("orangecircle_btApp1Pref", "");
        // An empty string means the slot has no app assigned. If the stored package is no longer
        // installed, NameNotFoundException leaves the button with its layout look, and the stored
        // name is kept.
        if (!app1Package.equals("")) {
            try {
                ApplicationInfo appInfo = getPackageManager().getApplicationInfo(app1Package, 0);
                Drawable appIcon = getPackageManager().getApplicationIcon(app1Package);
                // Get the application name
                String appName = getPackageManager().getApplicationLabel(appInfo).toString();
                // Resize the drawable to the desired size
                int width = 110; // width in pixels
                int height = 110; // height in pixels
                // setCompoundDrawables draws using the drawable's own bounds, so the bounds have
                // to be set before the icon is attached. 110 is in raw pixels, not dp, so the
                // icon's physical size changes with screen density.
                appIcon.setBounds(0, 0, width, height);

                // Set the icon as the top drawable and the name as the text
                appButton1.setCompoundDrawables(null, appIcon, null, null);
                appButton1.setText(appName);
                // A color value of 0 is fully transparent ARGB, so only the icon and label remain
                // visible.
                appButton1.setBackgroundColor(0);

            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }

        appButton1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The stored value is re-read on every tap, so a pick made through the dialog
                // takes effect on the next tap without reopening the screen.
                app1Package = prefs.getString("orangecircle_btApp1Pref", "");
                if (app1Package.equals("")) {
                    // App has not been set yet, prompt the user to select an app
                    List<String> appNamesList = new ArrayList<String>();
                    //sort the listapps
                    PackageManager packageManager = getPackageManager();
                    final List<ApplicationInfo> installedApplications = packageManager.getInstalledApplications(PackageManager.GET_META_DATA);
                    Collections.sort(installedApplications, new ApplicationInfo.DisplayNameComparator(packageManager));
                    // Filter out apps that cannot be launched
                    List<ApplicationInfo> nonSystemApps = new ArrayList<ApplicationInfo>();
                    // This collects every app that has no launch intent. removeAll below then
                    // leaves only launchable apps, still in sorted label order.
                    for (ApplicationInfo appInfo : installedApplications) {
                        if (appContext.getPackageManager().getLaunchIntentForPackage(appInfo.packageName) != null) {
                            continue;
                        }
                        nonSystemApps.add(appInfo);
                    }
                    installedApplications.removeAll(nonSystemApps);
                    // The dialog's row index is used to look up installedApplications, so this
                    // list must hold exactly one name per remaining entry, in the same order.
                    for (ApplicationInfo appInfo : installedApplications) {
                        try {
                            ApplicationInfo appInfo2 = getPackageManager().getApplicationInfo(appInfo.packageName, 0);
                            String appName = getPackageManager().getApplicationLabel(appInfo2).toString();
                            appNamesList.add(appName);
                        } catch (PackageManager.NameNotFoundException e) {
                            e.printStackTrace();
                        }
                    }
                    AlertDialog.Builder builder = new AlertDialog.Builder(appContext);
                    builder.setTitle("Select App");
                    builder.setAdapter(new ArrayAdapter<String>(appContext, android.R.layout.simple_spinner_dropdown_item, appNamesList),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Get the package name of the selected app from the installedApplications list
                                    dialog.dismiss();
                                    // which is the row position in appNamesList and is used
                                    // unchanged as an index into installedApplications.
                                    String packageName = installedApplications.get(which).packageName;
                                    Log.println(Log.ASSERT, "Appbutton", "App Clicked: " + packageName);
                                    // Save the package name to SharedPreferences
                                    SharedPreferences.Editor editor = prefs.edit();
                                    editor.putString("orangecircle_btApp1Pref", packageName);
                                    editor.apply();
                                    // Set the selected app's icon and name on the button
                                    try {
                                        ApplicationInfo appInfo = getPackageManager().getApplicationInfo(packageName, 0);
                                        Drawable appIcon = getPackageManager().getApplicationIcon(packageName);
                                        // Get the application name
                                        String appName = getPackageManager().getApplicationLabel(appInfo).toString();
                                        // Resize the drawable to the desired size
                                        int width = 110; // width in pixels
                                        int height = 110; // height in pixels
                                        appIcon.setBounds(0, 0, width, height);

                                        // Set the icon as the top drawable and the name as the text
                                        appButton1.setCompoundDrawables(null, appIcon, null, null);
                                        appButton1.setText(appName);
                                        appButton1.setBackgroundColor(0);

                                    } catch (PackageManager.NameNotFoundException e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                    builder.show();






                } else {
                    // App has already been set, launch the app
                    try {
                        // getLaunchIntentForPackage returns null for an app that is gone or has no
                        // launcher entry. Any exception from the launch shows a toast. A
                        // successful launch pauses this activity, which
                        // finishes the configuration through onPause.
                        Intent intent = getPackageManager().getLaunchIntentForPackage(app1Package);
                        startActivity(intent);
                    } catch (Exception e) {
                        // Handle the case when the app is not available or cannot be launched
                        Toast.makeText(appContext, "App cannot be opened", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

        // Long click lets the user pick another app for the button
        appButton1.setOnLongClickListener(new View.OnLongClickListener() {
            // A long press always opens the picker, even for an assigned slot. It is the only way
            // to change or replace the app in a slot.
            public boolean onLongClick(View v) {
                // Show a dialog with a list of all installed apps
                List<String> appNamesListL = new ArrayList<String>();
                PackageManager packageManagerL = getPackageManager();
                final List<ApplicationInfo> installedApplicationsL = packageManagerL.getInstalledApplications(PackageManager.GET_META_DATA);
                Collections.sort(installedApplicationsL, new ApplicationInfo.DisplayNameComparator(packageManagerL));
                // Filter out apps that cannot be launched
                List<ApplicationInfo> nonSystemAppsL = new ArrayList<ApplicationInfo>();
                for (ApplicationInfo appInfoL : installedApplicationsL) {
                    if (appContext.getPackageManager().getLaunchIntentForPackage(appInfoL.packageName) != null) {
                        continue;
                    }
                    nonSystemAppsL.add(appInfoL);
                }
                // Same launchable-only filter as the tap path, keeping the sorted label order.
                installedApplicationsL.removeAll(nonSystemAppsL);
                // The names must line up one-to-one with installedApplicationsL because the dialog
                // index is looked up there.
                for (ApplicationInfo appInfoL : installedApplicationsL) {
                    try {
                        ApplicationInfo appInfoL2 = getPackageManager().getApplicationInfo(appInfoL.packageName, 0);
                        String appNameL = getPackageManager().getApplicationLabel(appInfoL2).toString();
                        appNamesListL.add(appNameL);
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }
                }
                AlertDialog.Builder builderL = new AlertDialog.Builder(appContext);
                builderL.setTitle("Select App");
                builderL.setAdapter(new ArrayAdapter<String>(appContext, android.R.layout.simple_spinner_dropdown_item, appNamesListL),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Get the package name of the selected app from the installedApplicationsL list
                                dialog.dismiss();
                                String packageNameL = installedApplicationsL.get(which).packageName;
                                Log.println(Log.ASSERT, "Appbutton", "App Clicked Longclicked: " + packageNameL);
                                // Save the package name to SharedPreferences
                                SharedPreferences.Editor editor = prefs.edit();
                                // Overwrites whatever app was stored for slot 1 before.
                                editor.putString("orangecircle_btApp1Pref", packageNameL);
                                editor.apply();

                                // Set the selected app's icon and name on the button
                                try {
                                    ApplicationInfo appInfoL = getPackageManager().getApplicationInfo(packageNameL, 0);
                                    Drawable appIconL = getPackageManager().getApplicationIcon(packageNameL);
                                    // Get the application name
                                    String appNameL = getPackageManager().getApplicationLabel(appInfoL).toString();
                                    // Resize the drawable to the desired size
                                    int widthL = 110; // width in pixels
                                    int heightL = 110; // height in pixels
                                    appIconL.setBounds(0, 0, widthL, heightL);

                                    // Set the icon as the top drawable and the name as the text
                                    appButton1.setCompoundDrawables(null, appIconL, null, null);
                                    appButton1.setText(appNameL);
                                    appButton1.setBackgroundColor(0);
                                } catch (PackageManager.NameNotFoundException e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                builderL.show();
                // Returning true consumes the long press, so the normal click handler does not
                // also run and launch the old app.
                return true;
            }
        });

        appButton2 = findViewById(R.id.btApp2);

        // Load the package name from SharedPreferences
        app2Package = prefs.getString("orangecircle_btApp2Pref", "");
        // Same restore as slot 1, using the key "orangecircle_btApp2Pref". An uninstalled package
        // leaves the button with its layout look.
        if (!app2Package.equals("")) {
            try {
                ApplicationInfo appInfo = getPackageManager().getApplicationInfo(app2Package, 0);
                Drawable appIcon = getPackageManager().getApplicationIcon(app2Package);
                // Get the application name
                String appName = getPackageManager().getApplicationLabel(appInfo).toString();
                // Resize the drawable to the desired size
                int width = 110; // width in pixels
                int height = 110; // height in pixels
                // Bounds must be set before setCompoundDrawables. The 110 is in pixels, not dp.
                appIcon.setBounds(0, 0, width, height);

                // Set the icon as the top drawable and the name as the text
                appButton2.setCompoundDrawables(null, appIcon, null, null);
                appButton2.setText(appName);
                appButton2.setBackgroundColor(0);

            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }

        appButton2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Re-read on every tap so a choice made in the dialog applies at once.
                app2Package = prefs.getString("orangecircle_btApp2Pref", "");
                if (app2Package.equals("")) {
                    // App has not been set yet, prompt the user to select an app
                    List<String> appNamesList = new ArrayList<String>();
                    //sort the listapps
                    PackageManager packageManager = getPackageManager();
                    final List<ApplicationInfo> installedApplications = packageManager.getInstalledApplications(PackageManager.GET_META_DATA);
                    Collections.sort(installedApplications, new ApplicationInfo.DisplayNameComparator(packageManager));
                    // Filter out apps that cannot be launched
                    List<ApplicationInfo> nonSystemApps = new ArrayList<ApplicationInfo>();
                    for (ApplicationInfo appInfo : installedApplications) {
                        if (appContext.getPackageManager().getLaunchIntentForPackage(appInfo.packageName) != null) {
                            continue;
                        }
                        nonSystemApps.add(appInfo);
                    }
                    installedApplications.removeAll(nonSystemApps);
                    for (ApplicationInfo appInfo : installedApplications) {
                        try {
                            ApplicationInfo appInfo2 = getPackageManager().getApplicationInfo(appInfo.packageName, 0);
                            String appName = getPackageManager().getApplicationLabel(appInfo2).toString();
                            // One name per remaining application, in the same order, because the
                            // dialog index selects from installedApplications.
                            appNamesList.add(appName);
                        } catch (PackageManager.NameNotFoundException e) {
                            e.printStackTrace();
                        }
                    }
                    AlertDialog.Builder builder = new AlertDialog.Builder(appContext);
                    builder.setTitle("Select App");
                    builder.setAdapter(new ArrayAdapter<String>(appContext, android.R.layout.simple_spinner_dropdown_item, appNamesList),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Get the package name of the selected app from the installedApplications list
                                    dialog.dismiss();
                                    String packageName = installedApplications.get(which).packageName;
                                    Log.println(Log.ASSERT, "Appbutton", "App Clicked: " + packageName);
                                    // Save the package name to SharedPreferences
                                    SharedPreferences.Editor editor = prefs.edit();
                                    editor.putString("orangecircle_btApp2Pref", packageName);
                                    editor.apply();
                                    // Set the selected app's icon and name on the button
                                    try {
                                        ApplicationInfo appInfo = getPackageManager().getApplicationInfo(packageName, 0);
                                        Drawable appIcon = getPackageManager().getApplicationIcon(packageName);
                                        // Get the application name
                                        String appName = getPackageManager().getApplicationLabel(appInfo).toString();
                                        // Resize the drawable to the desired size
                                        int width = 110; // width in pixels
                                        int height = 110; // height in pixels
                                        appIcon.setBounds(0, 0, width, height);

                                        // Set the icon as the top drawable and the name as the text
                                        appButton2.setCompoundDrawables(null, appIcon, null, null);
                                        appButton2.setText(appName);
                                        appButton2.setBackgroundColor(0);

                                    } catch (PackageManager.NameNotFoundException e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                    builder.show();
                } else {
                    // App has already been set, launch the app
                    try {
                        Intent intent = getPackageManager().getLaunchIntentForPackage(app2Package);
                        // A null or failing launch intent shows a toast. A successful launch pauses
                        // and so finishes this screen.
                        startActivity(intent);
                    } catch (Exception e) {
                        // Handle the case when the app is not available or cannot be launched
                        Toast.makeText(appContext, "App cannot be opened", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

        // Long click lets the user pick another app for the button
        appButton2.setOnLongClickListener(new View.OnLongClickListener() {
            public boolean onLongClick(View v) {
                // Show a dialog with a list of all installed apps
                List<String> appNamesListL = new ArrayList<String>();
                PackageManager packageManagerL = getPackageManager();
                final List<ApplicationInfo> installedApplicationsL = packageManagerL.getInstalledApplications(PackageManager.GET_META_DATA);
                Collections.sort(installedApplicationsL, new ApplicationInfo.DisplayNameComparator(packageManagerL));
                // Filter out apps that cannot be launched
                List<ApplicationInfo> nonSystemAppsL = new ArrayList<ApplicationInfo>();
                for (ApplicationInfo appInfoL : installedApplicationsL) {
                    if (appContext.getPackageManager().getLaunchIntentForPackage(appInfoL.packageName) != null) {
                        continue;
                    }
                    nonSystemAppsL.add(appInfoL);
                }
                installedApplicationsL.removeAll(nonSystemAppsL);
                for (ApplicationInfo appInfoL : installedApplicationsL) {
                    try {
                        ApplicationInfo appInfoL2 = getPackageManager().getApplicationInfo(appInfoL.packageName, 0);
                        String appNameL = getPackageManager().getApplicationLabel(appInfoL2).toString();
                        appNamesListL.add(appNameL);
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }
                }
                AlertDialog.Builder builderL = new AlertDialog.Builder(appContext);
                builderL.setTitle("Select App");
                builderL.setAdapter(new ArrayAdapter<String>(appContext, android.R.layout.simple_spinner_dropdown_item, appNamesListL),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Get the package name of the selected app from the installedApplicationsL list
                                dialog.dismiss();
                                // The row index must line up with installedApplicationsL for slot
                                // 2's key to get the intended package.
                                String packageNameL = installedApplicationsL.get(which).packageName;
                                Log.println(Log.ASSERT, "Appbutton", "App Clicked Longclicked: " + packageNameL);
                                // Save the package name to SharedPreferences
                                SharedPreferences.Editor editor = prefs.edit();
                                editor.putString("orangecircle_btApp2Pref", packageNameL);
                                editor.apply();

                                // Set the selected app's icon and name on the button
                                try {
                                    ApplicationInfo appInfoL = getPackageManager().getApplicationInfo(packageNameL, 0);
                                    Drawable appIconL = getPackageManager().getApplicationIcon(packageNameL);
                                    // Get the application name
                                    String appNameL = getPackageManager().getApplicationLabel(appInfoL).toString();
                                    // Resize the drawable to the desired size
                                    int widthL = 110; // width in pixels
                                    int heightL = 110; // height in pixels
                                    appIconL.setBounds(0, 0, widthL, heightL);

                                    // Set the icon as the top drawable and the name as the text
                                    appButton2.setCompoundDrawables(null, appIconL, null, null);
                                    appButton2.setText(appNameL);
                                    appButton2.setBackgroundColor(0);
                                } catch (PackageManager.NameNotFoundException e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                builderL.show();
                // Consuming the long press keeps the tap handler from also firing.
                return true;
            }
        });

        appButton3 = findViewById(R.id.btApp3);

        // Load the package name from SharedPreferences
        app3Package = prefs.getString("orangecircle_btApp3Pref", "");
        // Slot 3 is restored from "orangecircle_btApp3Pref". An empty string means unassigned.
        if (!app3Package.equals("")) {
            try {
                ApplicationInfo appInfo = getPackageManager().getApplicationInfo(app3Package, 0);
                Drawable appIcon = getPackageManager().getApplicationIcon(app3Package);
                // Get the application name
                String appName = getPackageManager().getApplicationLabel(appInfo).toString();
                // Resize the drawable to the desired size
                int width = 110; // width in pixels
                int height = 110; // height in pixels
                // Bounds are required by setCompoundDrawables. 110 raw pixels, not density-scaled.
                appIcon.setBounds(0, 0, width, height);

                // Set the icon as the top drawable and the name as the text
                appButton3.setCompoundDrawables(null, appIcon, null, null);
                appButton3.setText(appName);
                appButton3.setBackgroundColor(0);

            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }

        appButton3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Re-read on each tap so a just-saved choice is used.
                app3Package = prefs.getString("orangecircle_btApp3Pref", "");
                if (app3Package.equals("")) {
                    // App has not been set yet, prompt the user to select an app
                    List<String> appNamesList = new ArrayList<String>();
                    //sort the listapps
                    PackageManager packageManager = getPackageManager();
                    final List<ApplicationInfo> installedApplications = packageManager.getInstalledApplications(PackageManager.GET_META_DATA);
                    Collections.sort(installedApplications, new ApplicationInfo.DisplayNameComparator(packageManager));
                    // Filter out apps that cannot be launched
                    List<ApplicationInfo> nonSystemApps = new ArrayList<ApplicationInfo>();
                    for (ApplicationInfo appInfo : installedApplications) {
                        if (appContext.getPackageManager().getLaunchIntentForPackage(appInfo.packageName) != null) {
                            continue;
                        }
                        nonSystemApps.add(appInfo);
                    }
                    installedApplications.removeAll(nonSystemApps);
                    for (ApplicationInfo appInfo : installedApplications) {
                        try {
                            ApplicationInfo appInfo2 = getPackageManager().getApplicationInfo(appInfo.packageName, 0);
                            String appName = getPackageManager().getApplicationLabel(appInfo2).toString();
                            // This list and installedApplications must stay index-aligned for the
                            // dialog selection.
                            appNamesList.add(appName);
                        } catch (PackageManager.NameNotFoundException e) {
                            e.printStackTrace();
                        }
                    }
                    AlertDialog.Builder builder = new AlertDialog.Builder(appContext);
                    builder.setTitle("Select App");
                    builder.setAdapter(new ArrayAdapter<String>(appContext, android.R.layout.simple_spinner_dropdown_item, appNamesList),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Get the package name of the selected app from the installedApplications list
                                    dialog.dismiss();
                                    String packageName = installedApplications.get(which).packageName;
                                    Log.println(Log.ASSERT, "Appbutton", "App Clicked: " + packageName);
                                    // Save the package name to SharedPreferences
                                    SharedPreferences.Editor editor = prefs.edit();
                                    editor.putString("orangecircle_btApp3Pref", packageName);
                                    editor.apply();
                                    // Set the selected app's icon and name on the button
                                    try {
                                        ApplicationInfo appInfo = getPackageManager().getApplicationInfo(packageName, 0);
                                        Drawable appIcon = getPackageManager().getApplicationIcon(packageName);
                                        // Get the application name
                                        String appName = getPackageManager().getApplicationLabel(appInfo).toString();
                                        // Resize the drawable to the desired size
                                        int width = 110; // width in pixels
                                        int height = 110; // height in pixels
                                        appIcon.setBounds(0, 0, width, height);

                                        // Set the icon as the top drawable and the name as the text
                                        appButton3.setCompoundDrawables(null, appIcon, null, null);
                                        appButton3.setText(appName);
                                        appButton3.setBackgroundColor(0);

                                    } catch (PackageManager.NameNotFoundException e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                    builder.show();
                } else {
                    // App has already been set, launch the app
                    try {
                        Intent intent = getPackageManager().getLaunchIntentForPackage(app3Package);
                        // Launch failures are ignored. A successful launch pauses and finishes
                        // configuration.
                        startActivity(intent);
                    } catch (Exception e) {
                        // Handle the case when the app is not available or cannot be launched
                        Toast.makeText(appContext, "App cannot be opened", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

        // Long click lets the user pick another app for the button
        appButton3.setOnLongClickListener(new View.OnLongClickListener() {
            public boolean onLongClick(View v) {
                // Show a dialog with a list of all installed apps
                List<String> appNamesListL = new ArrayList<String>();
                PackageManager packageManagerL = getPackageManager();
                final List<ApplicationInfo> installedApplicationsL = packageManagerL.getInstalledApplications(PackageManager.GET_META_DATA);
                Collections.sort(installedApplicationsL, new ApplicationInfo.DisplayNameComparator(packageManagerL));
                // Filter out apps that cannot be launched
                List<ApplicationInfo> nonSystemAppsL = new ArrayList<ApplicationInfo>();
                for (ApplicationInfo appInfoL : installedApplicationsL) {
                    if (appContext.getPackageManager().getLaunchIntentForPackage(appInfoL.packageName) != null) {
                        continue;
                    }
                    nonSystemAppsL.add(appInfoL);
                }
                installedApplicationsL.removeAll(nonSystemAppsL);
                for (ApplicationInfo appInfoL : installedApplicationsL) {
                    try {
                        ApplicationInfo appInfoL2 = getPackageManager().getApplicationInfo(appInfoL.packageName, 0);
                        String appNameL = getPackageManager().getApplicationLabel(appInfoL2).toString();
                        appNamesListL.add(appNameL);
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }
                }
                AlertDialog.Builder builderL = new AlertDialog.Builder(appContext);
                builderL.setTitle("Select App");
                builderL.setAdapter(new ArrayAdapter<String>(appContext, android.R.layout.simple_spinner_dropdown_item, appNamesListL),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Get the package name of the selected app from the installedApplicationsL list
                                dialog.dismiss();
                                // The row index selects from installedApplicationsL, so the names
                                // must match it in order.
                                String packageNameL = installedApplicationsL.get(which).packageName;
                                Log.println(Log.ASSERT, "Appbutton", "App Clicked Longclicked: " + packageNameL);
                                // Save the package name to SharedPreferences
                                SharedPreferences.Editor editor = prefs.edit();
                                editor.putString("orangecircle_btApp3Pref", packageNameL);
                                editor.apply();

                                // Set the selected app's icon and name on the button
                                try {
                                    ApplicationInfo appInfoL = getPackageManager().getApplicationInfo(packageNameL, 0);
                                    Drawable appIconL = getPackageManager().getApplicationIcon(packageNameL);
                                    // Get the application name
                                    String appNameL = getPackageManager().getApplicationLabel(appInfoL).toString();
                                    // Resize the drawable to the desired size
                                    int widthL = 110; // width in pixels
                                    int heightL = 110; // height in pixels
                                    appIconL.setBounds(0, 0, widthL, heightL);

                                    // Set the icon as the top drawable and the name as the text
                                    appButton3.setCompoundDrawables(null, appIconL, null, null);
                                    appButton3.setText(appNameL);
                                    appButton3.setBackgroundColor(0);
                                } catch (PackageManager.NameNotFoundException e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                builderL.show();
                // Returning true stops the click handler from also running.
                return true;
            }

        });
        appButton4 = findViewById(R.id.btApp4);

        // Load the package name from SharedPreferences
        app4Package = prefs.getString("orangecircle_btApp4Pref", "");
        // Slot 4 is restored from "orangecircle_btApp4Pref". An uninstalled package leaves the
        // default button look.
        if (!app4Package.equals("")) {
            try {
                ApplicationInfo appInfo = getPackageManager().getApplicationInfo(app4Package, 0);
                Drawable appIcon = getPackageManager().getApplicationIcon(app4Package);
                // Get the application name
                String appName = getPackageManager().getApplicationLabel(appInfo).toString();
                // Resize the drawable to the desired size
                int width = 110; // width in pixels
                int height = 110; // height in pixels
                // Explicit bounds are needed because setCompoundDrawables uses the drawable's
                // bounds. 110 pixels, not dp.
                appIcon.setBounds(0, 0, width, height);

                // Set the icon as the top drawable and the name as the text
                appButton4.setCompoundDrawables(null, appIcon, null, null);
                appButton4.setText(appName);
                appButton4.setBackgroundColor(0);

            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }


        appButton4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Re-read on every tap so a dialog choice is picked up immediately.
                app4Package = prefs.getString("orangecircle_btApp4Pref", "");
                if (app4Package.equals("")) {
                    // App has not been set yet, prompt the user to select an app
                    List<String> appNamesList = new ArrayList<String>();
                    //sort the listapps
                    PackageManager packageManager = getPackageManager();
                    final List<ApplicationInfo> installedApplications = packageManager.getInstalledApplications(PackageManager.GET_META_DATA);
                    Collections.sort(installedApplications, new ApplicationInfo.DisplayNameComparator(packageManager));
                    // Filter out apps that cannot be launched
                    List<ApplicationInfo> nonSystemApps = new ArrayList<ApplicationInfo>();
                    for (ApplicationInfo appInfo : installedApplications) {
                        if (appContext.getPackageManager().getLaunchIntentForPackage(appInfo.packageName) != null) {
                            continue;
                        }
                        nonSystemApps.add(appInfo);
                    }
                    installedApplications.removeAll(nonSystemApps);
                    for (ApplicationInfo appInfo : installedApplications) {
                        try {
                            ApplicationInfo appInfo2 = getPackageManager().getApplicationInfo(appInfo.packageName, 0);
                            String appName = getPackageManager().getApplicationLabel(appInfo2).toString();
                            // One label per entry of installedApplications, in the same order, for
                            // the dialog index lookup.
                            appNamesList.add(appName);
                        } catch (PackageManager.NameNotFoundException e) {
                            e.printStackTrace();
                        }
                    }
                    AlertDialog.Builder builder = new AlertDialog.Builder(appContext);
                    builder.setTitle("Select App");
                    builder.setAdapter(new ArrayAdapter<String>(appContext, android.R.layout.simple_spinner_dropdown_item, appNamesList),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Get the package name of the selected app from the installedApplications list
                                    dialog.dismiss();
                                    String packageName = installedApplications.get(which).packageName;
                                    Log.println(Log.ASSERT, "Appbutton", "App Clicked: " + packageName);
                                    // Save the package name to SharedPreferences
                                    SharedPreferences.Editor editor = prefs.edit();
                                    editor.putString("orangecircle_btApp4Pref", packageName);
                                    editor.apply();
                                    // Set the selected app's icon and name on the button
                                    try {
                                        ApplicationInfo appInfo = getPackageManager().getApplicationInfo(packageName, 0);
                                        Drawable appIcon = getPackageManager().getApplicationIcon(packageName);
                                        // Get the application name
                                        String appName = getPackageManager().getApplicationLabel(appInfo).toString();
                                        // Resize the drawable to the desired size
                                        int width = 110; // width in pixels
                                        int height = 110; // height in pixels
                                        appIcon.setBounds(0, 0, width, height);

                                        // Set the icon as the top drawable and the name as the text
                                        appButton4.setCompoundDrawables(null, appIcon, null, null);
                                        appButton4.setText(appName);
                                        appButton4.setBackgroundColor(0);

                                    } catch (PackageManager.NameNotFoundException e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                    builder.show();
                } else {
                    // App has already been set, launch the app
                    try {
                        Intent intent = getPackageManager().getLaunchIntentForPackage(app4Package);
                        // Launch errors show a toast. A successful launch pauses and finishes
                        // this screen.
                        startActivity(intent);
                    } catch (Exception e) {
                        // Handle the case when the app is not available or cannot be launched
                        Toast.makeText(appContext, "App cannot be opened", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

        // Long click lets the user pick another app for the button
        appButton4.setOnLongClickListener(new View.OnLongClickListener() {
            public boolean onLongClick(View v) {
                // Show a dialog with a list of all installed apps
                List<String> appNamesListL = new ArrayList<String>();
                PackageManager packageManagerL = getPackageManager();
                final List<ApplicationInfo> installedApplicationsL = packageManagerL.getInstalledApplications(PackageManager.GET_META_DATA);
                Collections.sort(installedApplicationsL, new ApplicationInfo.DisplayNameComparator(packageManagerL));
                // Filter out apps that cannot be launched
                List<ApplicationInfo> nonSystemAppsL = new ArrayList<ApplicationInfo>();
                for (ApplicationInfo appInfoL : installedApplicationsL) {
                    if (appContext.getPackageManager().getLaunchIntentForPackage(appInfoL.packageName) != null) {
                        continue;
                    }
                    nonSystemAppsL.add(appInfoL);
                }
                installedApplicationsL.removeAll(nonSystemAppsL);
                for (ApplicationInfo appInfoL : installedApplicationsL) {
                    try {
                        ApplicationInfo appInfoL2 = getPackageManager().getApplicationInfo(appInfoL.packageName, 0);
                        String appNameL = getPackageManager().getApplicationLabel(appInfoL2).toString();
                        appNamesListL.add(appNameL);
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }
                }
                AlertDialog.Builder builderL = new AlertDialog.Builder(appContext);
                builderL.setTitle("Select App");
                builderL.setAdapter(new ArrayAdapter<String>(appContext, android.R.layout.simple_spinner_dropdown_item, appNamesListL),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Get the package name of the selected app from the installedApplicationsL list
                                dialog.dismiss();
                                // The row index maps into installedApplicationsL, so both lists
                                // must keep the same order.
                                String packageNameL = installedApplicationsL.get(which).packageName;
                                Log.println(Log.ASSERT, "Appbutton", "App Clicked Longclicked: " + packageNameL);
                                // Save the package name to SharedPreferences
                                SharedPreferences.Editor editor = prefs.edit();
                                editor.putString("orangecircle_btApp4Pref", packageNameL);
                                editor.apply();

                                // Set the selected app's icon and name on the button
                                try {
                                    ApplicationInfo appInfoL = getPackageManager().getApplicationInfo(packageNameL, 0);
                                    Drawable appIconL = getPackageManager().getApplicationIcon(packageNameL);
                                    // Get the application name
                                    String appNameL = getPackageManager().getApplicationLabel(appInfoL).toString();
                                    // Resize the drawable to the desired size
                                    int widthL = 110; // width in pixels
                                    int heightL = 110; // height in pixels
                                    appIconL.setBounds(0, 0, widthL, heightL);

                                    // Set the icon as the top drawable and the name as the text
                                    appButton4.setCompoundDrawables(null, appIconL, null, null);
                                    appButton4.setText(appNameL);
                                    appButton4.setBackgroundColor(0);
                                } catch (PackageManager.NameNotFoundException e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                builderL.show();
                // The consumed long press keeps the tap handler from launching the previous app.
                return true;
            }
        });
        appButton5 = findViewById(R.id.btApp5);

        // Load the package name from SharedPreferences
        app5Package = prefs.getString("orangecircle_btApp5Pref", "");
        // Slot 5 is restored from "orangecircle_btApp5Pref". An empty string means no app is
        // assigned.
        if (!app5Package.equals("")) {
            try {
                ApplicationInfo appInfo = getPackageManager().getApplicationInfo(app5Package, 0);
                Drawable appIcon = getPackageManager().getApplicationIcon(app5Package);
                // Get the application name
                String appName = getPackageManager().getApplicationLabel(appInfo).toString();
                // Resize the drawable to the desired size
                int width = 110; // width in pixels
                int height = 110; // height in pixels
                // Bounds are set first because setCompoundDrawables draws with them. Raw 110
                // pixels.
                appIcon.setBounds(0, 0, width, height);

                // Set the icon as the top drawable and the name as the text
                appButton5.setCompoundDrawables(null, appIcon, null, null);
                appButton5.setText(appName);
                appButton5.setBackgroundColor(0);

            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }

        appButton5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Re-read per tap so a saved choice applies without reopening.
                app5Package = prefs.getString("orangecircle_btApp5Pref", "");
                if (app5Package.equals("")) {
                    // App has not been set yet, prompt the user to select an app
                    List<String> appNamesList = new ArrayList<String>();
                    //sort the listapps
                    PackageManager packageManager = getPackageManager();
                    final List<ApplicationInfo> installedApplications = packageManager.getInstalledApplications(PackageManager.GET_META_DATA);
                    Collections.sort(installedApplications, new ApplicationInfo.DisplayNameComparator(packageManager));
                    // Filter out apps that cannot be launched
                    List<ApplicationInfo> nonSystemApps = new ArrayList<ApplicationInfo>();
                    for (ApplicationInfo appInfo : installedApplications) {
                        if (appContext.getPackageManager().getLaunchIntentForPackage(appInfo.packageName) != null) {
                            continue;
                        }
                        nonSystemApps.add(appInfo);
                    }
                    installedApplications.removeAll(nonSystemApps);
                    for (ApplicationInfo appInfo : installedApplications) {
                        try {
                            ApplicationInfo appInfo2 = getPackageManager().getApplicationInfo(appInfo.packageName, 0);
                            String appName = getPackageManager().getApplicationLabel(appInfo2).toString();
                            // These labels must line up one-to-one with installedApplications for
                            // the dialog index.
                            appNamesList.add(appName);
                        } catch (PackageManager.NameNotFoundException e) {
                            e.printStackTrace();
                        }
                    }
                    AlertDialog.Builder builder = new AlertDialog.Builder(appContext);
                    builder.setTitle("Select App");
                    builder.setAdapter(new ArrayAdapter<String>(appContext, android.R.layout.simple_spinner_dropdown_item, appNamesList),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Get the package name of the selected app from the installedApplications list
                                    dialog.dismiss();
                                    String packageName = installedApplications.get(which).packageName;
                                    Log.println(Log.ASSERT, "Appbutton", "App Clicked: " + packageName);
                                    // Save the package name to SharedPreferences
                                    SharedPreferences.Editor editor = prefs.edit();
                                    editor.putString("orangecircle_btApp5Pref", packageName);
                                    editor.apply();
                                    // Set the selected app's icon and name on the button
                                    try {
                                        ApplicationInfo appInfo = getPackageManager().getApplicationInfo(packageName, 0);
                                        Drawable appIcon = getPackageManager().getApplicationIcon(packageName);
                                        // Get the application name
                                        String appName = getPackageManager().getApplicationLabel(appInfo).toString();
                                        // Resize the drawable to the desired size
                                        int width = 110; // width in pixels
                                        int height = 110; // height in pixels
                                        appIcon.setBounds(0, 0, width, height);

                                        // Set the icon as the top drawable and the name as the text
                                        appButton5.setCompoundDrawables(null, appIcon, null, null);
                                        appButton5.setText(appName);
                                        appButton5.setBackgroundColor(0);

                                    } catch (PackageManager.NameNotFoundException e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                    builder.show();
                } else {
                    // App has already been set, launch the app
                    try {
                        Intent intent = getPackageManager().getLaunchIntentForPackage(app5Package);
                        // Any launch exception is ignored. A successful launch pauses and finishes
                        // configuration.
                        startActivity(intent);
                    } catch (Exception e) {
                        // Handle the case when the app is not available or cannot be launched
                        Toast.makeText(appContext, "App cannot be opened", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

        // Long click lets the user pick another app for the button
        appButton5.setOnLongClickListener(new View.OnLongClickListener() {
            public boolean onLongClick(View v) {
                // Show a dialog with a list of all installed apps
                List<String> appNamesListL = new ArrayList<String>();
                PackageManager packageManagerL = getPackageManager();
                final List<ApplicationInfo> installedApplicationsL = packageManagerL.getInstalledApplications(PackageManager.GET_META_DATA);
                Collections.sort(installedApplicationsL, new ApplicationInfo.DisplayNameComparator(packageManagerL));
                // Filter out apps that cannot be launched
                List<ApplicationInfo> nonSystemAppsL = new ArrayList<ApplicationInfo>();
                for (ApplicationInfo appInfoL : installedApplicationsL) {
                    if (appContext.getPackageManager().getLaunchIntentForPackage(appInfoL.packageName) != null) {
                        continue;
                    }
                    nonSystemAppsL.add(appInfoL);
                }
                installedApplicationsL.removeAll(nonSystemAppsL);
                for (ApplicationInfo appInfoL : installedApplicationsL) {
                    try {
                        ApplicationInfo appInfoL2 = getPackageManager().getApplicationInfo(appInfoL.packageName, 0);
                        String appNameL = getPackageManager().getApplicationLabel(appInfoL2).toString();
                        appNamesListL.add(appNameL);
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }
                }
                AlertDialog.Builder builderL = new AlertDialog.Builder(appContext);
                builderL.setTitle("Select App");
                builderL.setAdapter(new ArrayAdapter<String>(appContext, android.R.layout.simple_spinner_dropdown_item, appNamesListL),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Get the package name of the selected app from the installedApplicationsL list
                                dialog.dismiss();
                                // which selects from installedApplicationsL, matching the order of
                                // the names shown.
                                String packageNameL = installedApplicationsL.get(which).packageName;
                                Log.println(Log.ASSERT, "Appbutton", "App Clicked Longclicked: " + packageNameL);
                                // Save the package name to SharedPreferences
                                SharedPreferences.Editor editor = prefs.edit();
                                editor.putString("orangecircle_btApp5Pref", packageNameL);
                                editor.apply();

                                // Set the selected app's icon and name on the button
                                try {
                                    ApplicationInfo appInfoL = getPackageManager().getApplicationInfo(packageNameL, 0);
                                    Drawable appIconL = getPackageManager().getApplicationIcon(packageNameL);
                                    // Get the application name
                                    String appNameL = getPackageManager().getApplicationLabel(appInfoL).toString();
                                    // Resize the drawable to the desired size
                                    int widthL = 110; // width in pixels
                                    int heightL = 110; // height in pixels
                                    appIconL.setBounds(0, 0, widthL, heightL);

                                    // Set the icon as the top drawable and the name as the text
                                    appButton5.setCompoundDrawables(null, appIconL, null, null);
                                    appButton5.setText(appNameL);
                                    appButton5.setBackgroundColor(0);
                                } catch (PackageManager.NameNotFoundException e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                builderL.show();
                // Returning true keeps the click handler from also firing.
                return true;
            }
        });
        appButton6 = findViewById(R.id.btApp6);

        // Load the package name from SharedPreferences
        app6Package = prefs.getString("orangecircle_btApp6Pref", "");
        // Slot 6 is restored from "orangecircle_btApp6Pref". A missing package leaves the button
        // with its layout look.
        if (!app6Package.equals("")) {
            try {
                ApplicationInfo appInfo = getPackageManager().getApplicationInfo(app6Package, 0);
                Drawable appIcon = getPackageManager().getApplicationIcon(app6Package);
                // Get the application name
                String appName = getPackageManager().getApplicationLabel(appInfo).toString();
                // Resize the drawable to the desired size
                int width = 110; // width in pixels
                int height = 110; // height in pixels
                // setCompoundDrawables needs these bounds. 110 pixels regardless of density.
                appIcon.setBounds(0, 0, width, height);

                // Set the icon as the top drawable and the name as the text
                appButton6.setCompoundDrawables(null, appIcon, null, null);
                appButton6.setText(appName);
                appButton6.setBackgroundColor(0);

            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }


        appButton6.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Re-read on every tap so the latest dialog choice is used.
                app6Package = prefs.getString("orangecircle_btApp6Pref", "");
                if (app6Package.equals("")) {
                    // App has not been set yet, prompt the user to select an app
                    List<String> appNamesList = new ArrayList<String>();
                    //sort the listapps
                    PackageManager packageManager = getPackageManager();
                    final List<ApplicationInfo> installedApplications = packageManager.getInstalledApplications(PackageManager.GET_META_DATA);
                    Collections.sort(installedApplications, new ApplicationInfo.DisplayNameComparator(packageManager));
                    // Filter out apps that cannot be launched
                    List<ApplicationInfo> nonSystemApps = new ArrayList<ApplicationInfo>();
                    for (ApplicationInfo appInfo : installedApplications) {
                        if (appContext.getPackageManager().getLaunchIntentForPackage(appInfo.packageName) != null) {
                            continue;
                        }
                        nonSystemApps.add(appInfo);
                    }
                    installedApplications.removeAll(nonSystemApps);
                    for (ApplicationInfo appInfo : installedApplications) {
                        try {
                            ApplicationInfo appInfo2 = getPackageManager().getApplicationInfo(appInfo.packageName, 0);
                            String appName = getPackageManager().getApplicationLabel(appInfo2).toString();
                            // One label per remaining application, in order, because the dialog
                            // index selects from installedApplications.
                            appNamesList.add(appName);
                        } catch (PackageManager.NameNotFoundException e) {
                            e.printStackTrace();
                        }
                    }
                    AlertDialog.Builder builder = new AlertDialog.Builder(appContext);
                    builder.setTitle("Select App");
                    builder.setAdapter(new ArrayAdapter<String>(appContext, android.R.layout.simple_spinner_dropdown_item, appNamesList),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Get the package name of the selected app from the installedApplications list
                                    dialog.dismiss();
                                    String packageName = installedApplications.get(which).packageName;
                                    Log.println(Log.ASSERT, "Appbutton", "App Clicked: " + packageName);
                                    // Save the package name to SharedPreferences
                                    SharedPreferences.Editor editor = prefs.edit();
                                    editor.putString("orangecircle_btApp6Pref", packageName);
                                    editor.apply();
                                    // Set the selected app's icon and name on the button
                                    try {
                                        ApplicationInfo appInfo = getPackageManager().getApplicationInfo(packageName, 0);
                                        Drawable appIcon = getPackageManager().getApplicationIcon(packageName);
                                        // Get the application name
                                        String appName = getPackageManager().getApplicationLabel(appInfo).toString();
                                        // Resize the drawable to the desired size
                                        int width = 110; // width in pixels
                                        int height = 110; // height in pixels
                                        appIcon.setBounds(0, 0, width, height);

                                        // Set the icon as the top drawable and the name as the text
                                        appButton6.setCompoundDrawables(null, appIcon, null, null);
                                        appButton6.setText(appName);
                                        appButton6.setBackgroundColor(0);

                                    } catch (PackageManager.NameNotFoundException e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                    builder.show();
                } else {
                    // App has already been set, launch the app
                    try {
                        Intent intent = getPackageManager().getLaunchIntentForPackage(app6Package);
                        // Launch failures show a toast. A successful launch pauses and so
                        // finishes this screen.
                        startActivity(intent);
                    } catch (Exception e) {
                        // Handle the case when the app is not available or cannot be launched
                        Toast.makeText(appContext, "App cannot be opened", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

        // Long click lets the user pick another app for the button
        appButton6.setOnLongClickListener(new View.OnLongClickListener() {
            public boolean onLongClick(View v) {
                // Show a dialog with a list of all installed apps
                List<String> appNamesListL = new ArrayList<String>();
                PackageManager packageManagerL = getPackageManager();
                final List<ApplicationInfo> installedApplicationsL = packageManagerL.getInstalledApplications(PackageManager.GET_META_DATA);
                Collections.sort(installedApplicationsL, new ApplicationInfo.DisplayNameComparator(packageManagerL));
                // Filter out apps that cannot be launched
                List<ApplicationInfo> nonSystemAppsL = new ArrayList<ApplicationInfo>();
                for (ApplicationInfo appInfoL : installedApplicationsL) {
                    if (appContext.getPackageManager().getLaunchIntentForPackage(appInfoL.packageName) != null) {
                        continue;
                    }
                    nonSystemAppsL.add(appInfoL);
                }
                installedApplicationsL.removeAll(nonSystemAppsL);
                for (ApplicationInfo appInfoL : installedApplicationsL) {
                    try {
                        ApplicationInfo appInfoL2 = getPackageManager().getApplicationInfo(appInfoL.packageName, 0);
                        String appNameL = getPackageManager().getApplicationLabel(appInfoL2).toString();
                        appNamesListL.add(appNameL);
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }
                }
                AlertDialog.Builder builderL = new AlertDialog.Builder(appContext);
                builderL.setTitle("Select App");
                builderL.setAdapter(new ArrayAdapter<String>(appContext, android.R.layout.simple_spinner_dropdown_item, appNamesListL),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Get the package name of the selected app from the installedApplicationsL list
                                dialog.dismiss();
                                // The row index must match installedApplicationsL for the correct
                                // package to be stored under slot 6's key.
                                String packageNameL = installedApplicationsL.get(which).packageName;
                                Log.println(Log.ASSERT, "Appbutton", "App Clicked Longclicked: " + packageNameL);
                                // Save the package name to SharedPreferences
                                SharedPreferences.Editor editor = prefs.edit();
                                editor.putString("orangecircle_btApp6Pref", packageNameL);
                                editor.apply();

                                // Set the selected app's icon and name on the button
                                try {
                                    ApplicationInfo appInfoL = getPackageManager().getApplicationInfo(packageNameL, 0);
                                    Drawable appIconL = getPackageManager().getApplicationIcon(packageNameL);
                                    // Get the application name
                                    String appNameL = getPackageManager().getApplicationLabel(appInfoL).toString();
                                    // Resize the drawable to the desired size
                                    int widthL = 110; // width in pixels
                                    int heightL = 110; // height in pixels
                                    appIconL.setBounds(0, 0, widthL, heightL);

                                    // Set the icon as the top drawable and the name as the text
                                    appButton6.setCompoundDrawables(null, appIconL, null, null);
                                    appButton6.setText(appNameL);
                                    appButton6.setBackgroundColor(0);
                                } catch (PackageManager.NameNotFoundException e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                builderL.show();
                // Consuming the long press prevents the tap handler from also running.
                return true;
            }
        });
        // Load the personal text from SharedPreferences
        String personalTextStr = prefs.getString("orangecircle_perstext1", "");
        // The saved text is set before the watcher is added, so restoring it does not write it
        // straight back.
        personalText.setText(personalTextStr);

        // Add a TextWatcher to the EditText
        personalText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Save the updated personal text to SharedPreferences
                SharedPreferences.Editor editor = prefs.edit();
                // Every keystroke writes the full current text. Clearing the field stores an empty
                // string, which reads the same as never having saved.
                editor.putString("orangecircle_perstext1", s.toString());
                editor.apply();
            }
        });

        if (prefs.getBoolean("orangecircle_showWeather", false)) {
            weatherSwitch.setChecked(true);
            // The saved weather setting is restored before the listener below is attached, so
            // restoring it does not fire the listener. The permission check is therefore called
            // directly, and a prompt can appear as soon as the screen opens.
            checkLocationPermission(appContext);
        } else weatherSwitch.setChecked(false);
        // Turning weather on stores the flag first and then checks permissions, so the flag stays
        // on even if the user refuses the prompt. Turning it off only stores false and requests
        // nothing.
        weatherSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                SharedPreferences.Editor editor;
                if (isChecked) {
                    editor = getSharedPreferences("CWW", MODE_PRIVATE).edit();
                    editor.putBoolean("orangecircle_showWeather", true);
                    editor.apply();
                    checkLocationPermission(appContext);
                } else {
                    editor = getSharedPreferences("CWW", MODE_PRIVATE).edit();
                    editor.putBoolean("orangecircle_showWeather", false);
                    editor.apply();
                }

            }

        });

        // The Fahrenheit default is off. As with the other switches, the stored value is applied
        // before the listener exists, so restoring it writes nothing.
        if (prefs.getBoolean("orangecircle_fahrenheit", false)) {
            fahrenheitSwitch.setChecked(true);

        } else fahrenheitSwitch.setChecked(false);
        fahrenheitSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                SharedPreferences.Editor editor;
                if (isChecked) {
                    editor = getSharedPreferences("CWW", MODE_PRIVATE).edit();
                    editor.putBoolean("orangecircle_fahrenheit", true);
                } else {
                    editor = getSharedPreferences("CWW", MODE_PRIVATE).edit();
                    editor.putBoolean("orangecircle_fahrenheit", false);
                }

                // apply() updates the in-memory preferences at once and writes to disk in the
                // background. A read right after this already sees the new value.
                editor.apply();
            }
        });

        // The 24-hour format, date, seconds and six-hour switches all default to on, while weather
        // and Fahrenheit default to off. A key that has never been written reads as these
        // defaults.
        if (prefs.getBoolean("orangecircle_24h", true)) {
            format24hSwitch.setChecked(true);
        } else format24hSwitch.setChecked(false);
        format24hSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                SharedPreferences.Editor editor;
                if (isChecked) {
                    editor = getSharedPreferences("CWW", MODE_PRIVATE).edit();
                    editor.putBoolean("orangecircle_24h", true);
                } else {
                    editor = getSharedPreferences("CWW", MODE_PRIVATE).edit();
                    editor.putBoolean("orangecircle_24h", false);
                }

                editor.apply();
            }
        });
        if (prefs.getBoolean("orangecircle_dateswitch", true)) {
            dateSwitch.setChecked(true);
        } else dateSwitch.setChecked(false);
        dateSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                SharedPreferences.Editor editor;
                if (isChecked) {
                    editor = getSharedPreferences("CWW", MODE_PRIVATE).edit();
                    editor.putBoolean("orangecircle_dateswitch", true);
                } else {
                    editor = getSharedPreferences("CWW", MODE_PRIVATE).edit();
                    editor.putBoolean("orangecircle_dateswitch", false);
                }

                editor.apply();
            }
        });

        // The seconds switch defaults to on when "orangecircle_secswitch" has never been written.
        if (prefs.getBoolean("orangecircle_secswitch", true)) {
            secondsSwitch.setChecked(true);
        } else secondsSwitch.setChecked(false);
        secondsSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                SharedPreferences.Editor editor;
                if (isChecked) {
                    editor = getSharedPreferences("CWW", MODE_PRIVATE).edit();
                    editor.putBoolean("orangecircle_secswitch", true);
                } else {
                    editor = getSharedPreferences("CWW", MODE_PRIVATE).edit();
                    editor.putBoolean("orangecircle_secswitch", false);
                }

                editor.apply();
            }
        });
        // The six-hour switch defaults to on when "orangecircle_6hour" has never been written.
        if (prefs.getBoolean("orangecircle_6hour", true)) {
            sixHourSwitch.setChecked(true);
        } else sixHourSwitch.setChecked(false);
        sixHourSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SharedPreferences.Editor editor;
                if (isChecked) {
                    editor = getSharedPreferences("CWW", MODE_PRIVATE).edit();
                    editor.putBoolean("orangecircle_6hour", true);
                } else {
                    editor = getSharedPreferences("CWW", MODE_PRIVATE).edit();
                    editor.putBoolean("orangecircle_6hour", false);
                }

                editor.apply();
            }
        });

        // From here on the result is RESULT_OK with the widget ID, so backing out once setup has
        // finished keeps the widget on the home screen. If anything above throws first, the
        // earlier RESULT_CANCELED calls stand and the host drops the widget.
        setResult(RESULT_OK, resultIntent);

        // Mark this widget as configured
        if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
            // This flag has to be written before removeUnconfiguredWidgets runs below. Without it,
            // the widget being set up now would count as unconfigured and its ID would be deleted.
            // Widget ID 42 gives the key "appwidget42_configured", and removeUnconfiguredWidgets
            // builds its lookup key with the same pattern. When the screen is opened from a widget
            // tap, the intent has no ID extra, appWidgetId is INVALID_APPWIDGET_ID, and no flag is
            // written.
            String key = String.format(Locale.ENGLISH, "appwidget%d_configured", appWidgetId);
            SharedPreferences.Editor editor = getSharedPreferences("CWW", MODE_PRIVATE).edit();
            editor.putBoolean(key, true);
            editor.apply();
        }

        // Remove any pending widget IDs that have not been properly configured
        removeUnconfiguredWidgets();
    }

    //----------------------- for interstitial ad ------------------------------------------------//
    private void showInterstitialAd() {
        // interstitialAd is non-null only between onAdLoaded and the dismissal or show failure, so
        // each loaded ad is shown at most once.
        if (interstitialAd != null) {
            interstitialAd.show(this);
        } else {
            Log.e(logTag, "Ad did not load");
            SharedPreferences prefs = appContext.getSharedPreferences("CWW", MODE_PRIVATE);
            prefs.edit().remove("orangecircle_last_run_date").apply();
        }
    }

    /**
     * Walks every placed OrangeCircleWidget ID and calls deleteAppWidgetId for each one that has
     * no "appwidget<ID>_configured" flag in "CWW". Only IDs whose flag is missing or false are
     * touched; flagged IDs are left alone.
     */
    private void removeUnconfiguredWidgets() {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);
        AppWidgetHost appWidgetHost = new AppWidgetHost(this, 1); // 1 is the host ID
        SharedPreferences prefs = getSharedPreferences("CWW", MODE_PRIVATE);

        int[] widgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(this, OrangeCircleWidget.class));
        boolean someWidgetok = false;
        for (int widgetId : widgetIds) {
            Log.println(Log.ASSERT, "configure", "Checking WidgetId " + widgetId);
            // A missing key reads false, so any ID never marked through this screen counts as
            // unconfigured.
            boolean wasPlaced = prefs.getBoolean(String.format(Locale.ENGLISH, "appwidget%d_configured", widgetId), false);
            if (!wasPlaced) {
                // Remove this widget ID as it is not properly configured
                appWidgetHost.deleteAppWidgetId(widgetId);
            } else someWidgetok = true;
        }
        // If the ID list is empty, or none of the IDs carries the flag, the log reports NOT OK
        // even though nothing may have been deleted.
        Log.println(Log.ASSERT, "configure", someWidgetok ? "WidgetId OK" : "WidgetId NOT OK DELETED");
    }

    /**
     * Returns true only when fine or coarse location is granted, and only then asks
     * WeatherFetcher to update the location right away. Otherwise it requests both permissions in
     * one prompt with request code 1 and returns false without updating.
     */
    public boolean checkLocationPermission(final Context context) {
        if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            WeatherFetcher.updateLocation(context);
            return true;
        } else
        // Request both permissions at once
        {
            permissionRequestPending = true;
            ActivityCompat.requestPermissions(this,
                    new String[]{
                            Manifest.permission.ACCESS_FINE_LOCATION,
                            Manifest.permission.ACCESS_COARSE_LOCATION
                    },
                    1);
            return false;
        }
    }

    public void loadInterstitialAd() {
        AdRequest adRequest = new AdRequest.Builder().build();
        InterstitialAd.load(this, "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX", adRequest, new InterstitialAdLoadCallback() {
            @Override
            public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                Log.i(logTag, loadAdError.getMessage());
                // A failed load leaves the field null, so showInterstitialAd takes its no-ad
                // branch.
                interstitialAd = null;

                String error =
                        String.format(
                                "domain: %s, code: %d, message: %s",
                                loadAdError.getDomain(), loadAdError.getCode(), loadAdError.getMessage());
                Log.e(logTag, error);
            }

            @Override
            public void onAdLoaded(@NonNull InterstitialAd ad) {
                // The callback is attached before any show call can reach this ad, so dismissal
                // always clears the reference.
                interstitialAd = ad;
                Log.i(logTag, "onAdLoaded");
                interstitialAd.setFullScreenContentCallback(
                        new FullScreenContentCallback() {
                            @Override
                            public void onAdDismissedFullScreenContent() {
                                // Called when fullscreen content is dismissed.
                                // Make sure to set your reference to null so you don't
                                // show it a second time.
                                interstitialAd = null;
                                Log.d("TAG", "The ad was dismissed.");
                            }

                            @Override
                            public void onAdFailedToShowFullScreenContent(AdError adError) {
                                // Called when fullscreen content failed to show.
                                // Make sure to set your reference to null so you don't
                                // show it a second time.
                                interstitialAd = null;
                                Log.d("TAG", "The ad failed to show.");
                            }

                            @Override
                            public void onAdShowedFullScreenContent() {
                                // Called when fullscreen content is shown.
                                Log.d("TAG", "The ad was shown.");
                            }
                        });
            }
        });
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // -1 is WindowManager.LayoutParams.MATCH_PARENT, so the window spans the full screen
        // width.
        int desiredWidth = -1;
        // The height is 60 percent of the display height in pixels, with the fraction truncated by
        // the int cast. For example, 2400 px gives 1440 px and 2201 px gives 1320.
        int desiredHeight = (int) (0.6 * getResources().getDisplayMetrics().heightPixels);
        View decorView = getWindow().getDecorView();
        WindowManager.LayoutParams layoutParams = (WindowManager.LayoutParams) decorView.getLayoutParams();
        // Gravity is centered and at the bottom, so the window sits as a panel along the bottom
        // edge.
        layoutParams.gravity = Gravity.CENTER | Gravity.BOTTOM;
        layoutParams.x = 0;
        layoutParams.y = 0;
        layoutParams.width = desiredWidth;
        layoutParams.height = desiredHeight;
        // The dim flag is cleared so the home screen behind the panel stays fully visible.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        // The window is already attached at this point, so new layout params only take effect
        // through updateViewLayout.
        getWindowManager().updateViewLayout(decorView, layoutParams);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 1) permissionRequestPending = false;
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.println(Log.ASSERT, "clockwidget", "On Pause - Configure");
        // The permission dialog and a rotation, which makes this screen again, commit nothing.
        if (permissionRequestPending || isChangingConfigurations()) return;
        adEnabled = false;
        // Any pause other than these two runs the whole add flow: it stores
        // RESULT_OK, posts the delayed widget refresh and finishes this activity. Leaving the
        // screen by any other route therefore confirms the widget. This includes opening a chosen app from a slot button or starting
        // PurchaseActivity. adEnabled is cleared just before, so the once-a-day interstitial never
        // shows on this path.
        addButton.performClick();
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.println(Log.ASSERT, "clockwidget", "On Stop - Configure");
        Log.println(Log.ASSERT, "clockwidget", ((mainActivity instanceof PurchaseActivity) ? "***MainActivity is ACTIVE" : "***MainActivity is NOT ACTIVE"));

    }

    @Override
    public void onDestroy() {
        Log.println(Log.ASSERT, "clockwidget", "----------------------In ONDESTROY CONFIGURE starting alarm ------------------------------------");
        super.onDestroy();
        Log.println(Log.ASSERT, "clockwidget", "On Destroy - Configure");
    }
}
