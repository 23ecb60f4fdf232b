/*
 * Configures a BlueCircleWidget instance. Each option is stored in the CWW preferences under
 * bluecircle_ keys, six app-shortcut slots are filled from the installed launchable apps, location
 * is requested when weather is on, and ads are shown unless the purchase flag is set. onCreate
 * reads the widget id and calls initViews, which binds every control, marks the id configured and
 * releases unmarked ids of the same provider. Exits go through the Add handler, which Main,
 * Fullscreen and onPause trigger with performClick; it returns RESULT_OK, may show the day's
 * interstitial and finishes. Two shared flags guard this: showAdOnPause keeps those triggered Adds
 * from showing the ad, and permissionRequestPending holds a pause back while the permission dialog
 * is up.
 */
package com.nornevan.clockwidgetsweather;

import android.Manifest;
import android.annotation.SuppressLint;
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
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RemoteViews;
import android.widget.Switch;
import android.widget.Toast;

import com.nornevan.clockwidgetsweather.Clocks.FullscreenBlueCircle;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;

import app.clockwidget.BatteryOptimizer;
import app.clockwidget.WeatherFetcher;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

/**
 * The configuration screen for the {@link BlueCircleWidget BlueCircleWidget} AppWidget.
 */
public class BlueCircleWidgetConfigureActivity extends Activity {

    Activity mainActivity;

    /**
     * Mirrors bluecircle_perstext1. The field is filled from the stored value once, and every
     * later edit is written back.
     */
    private EditText personalTextEdit;
    /**
     * Each of the six switches mirrors one boolean key. initViews sets each switch from its stored
     * value before attaching the listener that writes later changes back.
     */
    private Switch secondsSwitch;
    private Switch hour24Switch;
    private Switch dateSwitch;
    private Switch weatherSwitch;
    private Switch fahrenheitSwitch;
    private Switch sixHourSwitch;
    private Button powerButton;
    /**
     * The Add button is the common exit. Main, Fullscreen and onPause all end by calling
     * performClick on it, so its handler must stay usable for as long as the activity lives.
     */
    private Button addButton;
    private Button mainButton;
    private Button fullscreenButton;
    /**
     * Slot N of these six buttons is bound to the preference bluecircle_btAppNPref, which holds a
     * package name.
     */
    private Button app1Button;
    private Button app2Button;
    private Button app3Button;
    private Button app4Button;
    private Button app5Button;
    private Button app6Button;
    /**
     * Filled from preferences when the views are built and reread on every click. The picker
     * dialogs write only the preference, never these fields.
     */
    private String app1Package;
    private String app2Package;
    private String app3Package;
    private String app4Package;
    private String app5Package;
    private String app6Package;
    private AdView adView;
    /**
     * Read once in initViews. Besides skipping both ad loads, it also gates the ad branch of the
     * Add handler.
     */
    private boolean purchased;
    /**
     * Null until the asynchronous load succeeds, and set back to null when the ad is dismissed or
     * fails to show. A non-null value therefore means an ad is ready to show once.
     */
    private InterstitialAd interstitialAd;
    int launchCount = 0;
    /**
     * Starts as INVALID_APPWIDGET_ID unless the launching intent carried EXTRA_APPWIDGET_ID. It is
     * set in onCreate before initViews reads it.
     */
    public int appWidgetId;
    private final int requestCode = 123;
    /**
     * Initialized at construction to this activity itself. Every later use of context is the
     * activity, so it can host dialogs, toasts and startActivity calls.
     */
    Context context = BlueCircleWidgetConfigureActivity.this;
    private String logTag = "bluecircleconfigure";
    /**
     * Built in onCreate with the widget id. The OK result at the end of initViews reuses it.
     */
    public Intent resultIntent;
    /**
     * appWidgetManager and remoteViews are created in onCreate. They are read later by the delayed
     * runnable of the Add handler.
     */
    private AppWidgetManager appWidgetManager;
    private RemoteViews remoteViews;
    Context toastContext;

    /**
     * Starts true and is set to false by Main, Fullscreen and onPause just before they trigger
     * Add. Nothing sets it back, so once false it stays false for this activity instance.
     */
    Boolean showAdOnPause = true;

    /**
     * Binds every control to its stored preference and wires the buttons. It must run after
     * setContentView, because each findViewById reads the inflated layout. It must also run after
     * appWidgetId is known, because its last steps mark that id configured and release unmarked
     * ids.
     */
    private void initViews() {
        // Replaces the result set in onCreate with one that carries no data. The OK result at the
        // end of this method replaces it again.
        setResult(RESULT_CANCELED);
        // One file, CWW opened in private mode (0), holds every setting, the purchase flag, the
        // app slots, the daily ad date and the configured-widget markers. The listeners below
        // capture this final reference.
        final SharedPreferences prefs = context.getSharedPreferences("CWW", 0);

        //Admob Banner Ad
        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
                Log.e("ads", MobileAds.getInitializationStatus().toString());
            }
        });
        adView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();

        // The "bluecircle" boolean marks a purchase. When it is true, neither adView.loadAd nor
        // loadInterstitialAd is called.
        purchased = prefs.getBoolean("bluecircle", false);
        if (!purchased) {
            adView.loadAd(adRequest);
        }

        if (!purchased) {
            loadInterstitialAd();
        }


        Log.e("ads", String.valueOf(adView.isActivated()));
        // Every callback of this banner listener only logs. None of them changes state or retries
        // a failed load.
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdClicked() {
                Log.e("ads", "onAdClicked");
            }

            @Override
            public void onAdClosed() {
                Log.e("ads", "onAdClosed");
            }

            @Override
            public void onAdFailedToLoad(LoadAdError adError) {
                Log.e("ads", "adError " + adError.toString());
            }

            @Override
            public void onAdImpression () {
                Log.e("ads", "");
            }

            @Override
            public void onAdOpened() {
                Log.e("ads", "onAdOpened");
            }

        });


        // Text edit for clock text 1
        personalTextEdit = findViewById(R.id.ptext1);
        // On switches
        secondsSwitch = findViewById(R.id.switch1);
        // The ids do not follow the field order: switch2 is the date switch, switch3 the 24-hour
        // switch, switch4 weather, switch5 Fahrenheit and switch6 the six-hour switch.
        dateSwitch = findViewById(R.id.switch2);
        weatherSwitch = findViewById(R.id.switch4);
        fahrenheitSwitch = findViewById(R.id.switch5);
        hour24Switch = findViewById(R.id.switch3);
        sixHourSwitch = findViewById(R.id.switch6);


        // Power Button Battery Optimization
        powerButton = findViewById(R.id.btPower);
        // Checks the exemption on each click. If the app is already exempt from battery
        // optimization, a confirmation toast is shown; otherwise the system dialog for exempting
        // this package opens.
        powerButton.setOnClickListener(new View.OnClickListener() {
            @SuppressLint("BatteryLife")
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setAction(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
                boolean hasIgnored = false;
                PowerManager powerManager = (PowerManager) context.getSystemService(POWER_SERVICE);
                // The result comes from PowerManager for this package name, so the check always
                // reflects the current system state rather than a stored value.
                hasIgnored = powerManager.isIgnoringBatteryOptimizations(getPackageName());
                if(hasIgnored) {
                    Toast.makeText(context, "Battery Optimization is Off, Clocks should run fine", Toast.LENGTH_LONG).show();
                }
                else{
                    for (int i = 0; i < 2; i++) {
                        Toast.makeText(context, "Please Allow to stop Battery Optimization for Clocks to work", Toast.LENGTH_LONG).show();
                    }
                    // The package: URI names this app as the one to exempt. Opening the system
                    // dialog pauses this screen, so onPause then runs the Add path.
                    startActivity(new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Uri.parse("package:" + getPackageName())));
                }
            }
        });



        // ADD CLOCK BUTTON
        addButton = findViewById(R.id.btAdd);
        // Sets RESULT_OK with the widget id, records the first Add of the day and may show the
        // interstitial, then finishes. Rebinding the widget's image tap is deferred by one second
        // through a Handler.
        addButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // A Handler created without a looper binds to the calling thread, which is the
                // main thread here. The runnable therefore runs on the UI thread about 1000 ms
                // later, after finish() below has already been called.
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {

                    @Override
                    public void run() {


                        //WHAT TO DO BEFORE ADDING CLOCK AFTER A SECOND

                        try {
                            Intent intent = new Intent(Intent.ACTION_VIEW,
                                    Uri.parse(""));
                            PendingIntent pendingIntent = PendingIntent.getActivity(BlueCircleWidgetConfigureActivity.this, 0,
                                    intent, PendingIntent.FLAG_IMMUTABLE);
                            remoteViews.setOnClickPendingIntent(R.id.imageView13, pendingIntent);
                            appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
                            ComponentName thisWidget = new ComponentName(context,
                                    BlueCircleWidget.class);


                            // A fresh RemoteViews rebinds imageView13 on every BlueCircleWidget
                            // instance, found through the provider ComponentName, so tapping the
                            // image opens this screen. intent2 carries no widget id extra, so a
                            // screen opened this way starts with appWidgetId invalid.
                            RemoteViews remoteViews = new RemoteViews(context.getPackageName(),
                                    R.layout.bluecircle_widget);
                            Intent intent2 = new Intent(context,
                                    BlueCircleWidgetConfigureActivity.class);
                            remoteViews.setOnClickPendingIntent(R.id.imageView13, PendingIntent.getActivity(context, 0,
                                    intent2, PendingIntent.FLAG_IMMUTABLE));
                            appWidgetManager.updateAppWidget(thisWidget, remoteViews);


                        } finally {
                            Intent intent = new Intent(Intent.ACTION_VIEW,
                                    Uri.parse(""));
                            PendingIntent pendingIntent = PendingIntent.getActivity(BlueCircleWidgetConfigureActivity.this, 0,
                                    intent, PendingIntent.FLAG_IMMUTABLE);
                            remoteViews.setOnClickPendingIntent(R.id.imageView13, pendingIntent);
                            appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
                            ComponentName thisWidget = new ComponentName(context,
                                    BlueCircleWidget.class);


                            RemoteViews remoteViews = new RemoteViews(context.getPackageName(),
                                    R.layout.bluecircle_widget);
                            Intent intent2 = new Intent(context,
                                    BlueCircleWidgetConfigureActivity.class);
                            remoteViews.setOnClickPendingIntent(R.id.imageView13, PendingIntent.getActivity(context, 0,
                                    intent2, PendingIntent.FLAG_IMMUTABLE));
                            appWidgetManager.updateAppWidget(thisWidget, remoteViews);
                        }


                    }
                }, 1000);


                //set result
                Intent resultValue = new Intent();
                // The host reads the widget id from EXTRA_APPWIDGET_ID. This result replaces
                // whatever initViews or onCreate set, and it is the one delivered when finish()
                // runs.
                resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
                setResult(RESULT_OK, resultValue);





                // WHAT TO DO AFTER AD
                String todayDate = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date());
                // Both values are yyyy-MM-dd strings in the default locale, so the comparison is a
                // plain string match. A missing key yields a default that never matches, so the
                // first Add ever also counts as the first of the day.
                String lastDate = prefs.getString("bluecircle_last_run_date", "");

                if (!todayDate.equals(lastDate)) {
                    // First run of the program today
                    Log.e(logTag, "run once pr day: ");

                    // Update the last run date to today's date; an interstitial that had not
                    // loaded clears it again
                    prefs.edit().putString("bluecircle_last_run_date", todayDate).apply();

            // The date above is stored even when this condition is false. An Add that comes from
            // onPause, Main or Fullscreen, or from a purchased user, still uses up the day, and no
            // ad is shown for the rest of it.
            if(!purchased && showAdOnPause){
                showInterstitialAd();
            }

                }
                // finish() runs on every Add, whether or not the ad branch ran, and it does not
                // cancel the runnable posted above. Finishing pauses the screen, so onPause calls
                // performClick once more; that repeat runs with showAdOnPause false and shows no
                // ad.
                finish();



            }
        });

        // Main Button
        mainButton = findViewById(R.id.btMain);
        // Opens the purchase screen, then leaves through the Add path.
        mainButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent myIntent = new Intent(BlueCircleWidgetConfigureActivity.this, PurchaseActivity.class);
                startActivity(myIntent);
                // Must be set before performClick below, because the Add handler reads it
                // synchronously inside that call.
                showAdOnPause = false;
                addButton.performClick();
            }


        });

        // Fullscreen Button
        fullscreenButton = findViewById(R.id.btFullscreen);
        // Opens FullscreenBlueCircle, then finishes this screen through the Add path, the same way
        // the Main button does.
        fullscreenButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent myIntent = new Intent(BlueCircleWidgetConfigureActivity.this, FullscreenBlueCircle.class);
                startActivity(myIntent);
                // Set first, so that the Add triggered on the next line skips the interstitial
                // even on the first Add of the day.
                showAdOnPause = false;
                addButton.performClick();
            }
        });


        // APPS

        //APP 1 BUTTON
        app1Button = findViewById(R.id.btApp1);
        // Slot 1 reads its package from bluecircle_btApp1Pref. When a package is stored, the
        // button shows that app's label and icon instead of its look from the layout.
        app1Package = prefs.getString("bluecircle_btApp1Pref", "");

        // A stored package that is no longer installed throws NameNotFoundException. The exception
        // is only printed, and the button keeps the look the layout gives it.
        if (!app1Package.equals("")) {
            try {
                ApplicationInfo info = getPackageManager().getApplicationInfo(app1Package, 0);
                Drawable icon = getPackageManager().getApplicationIcon(app1Package);
                String appName = getPackageManager().getApplicationLabel(info).toString();
                // setCompoundDrawables draws with the drawable's own bounds, so the bounds must be
                // set first or the icon gets no size. Every slot uses 110 by 110 pixels.
                icon.setBounds(0, 0, 110, 110); // set the desired width and height
                app1Button.setCompoundDrawables(null, icon, null, null);
                app1Button.setText(appName);
                // The transparent background lets the icon and label stand alone once a slot holds
                // an app.
                app1Button.setBackgroundColor(Color.TRANSPARENT);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }

        // A click launches the chosen app, or opens the picker when the slot is empty.
        app1Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Rereads the preference instead of the field, because the picker writes only the
                // preference. apply() updates the in-memory values at once, so a choice just made
                // is seen here.
                app1Package = prefs.getString("bluecircle_btApp1Pref", "");
                if (!app1Package.equals("")) {
                    try {
                        // getLaunchIntentForPackage returns null for a package without a launcher
                        // activity. startActivity then fails, and the catch below shows a toast.
                        Intent appIntent = getPackageManager().getLaunchIntentForPackage(app1Package);
                        startActivity(appIntent);
                    } catch (Exception e) {
                        Toast.makeText(context, "App cannot be opened", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    // no app selected, prompt user to select one
                    List<String> appNames = new ArrayList<>();
                    final PackageManager packageManager = getPackageManager();
                    // Lists every installed application. final lets the dialog listener below read
                    // the same list the dialog rows were built from.
                    final List<ApplicationInfo> installedApplications = packageManager.getInstalledApplications(PackageManager.GET_META_DATA);


                    // Entries to drop are collected first and removed after the loop, because
                    // removing from a list inside its for-each loop throws
                    // ConcurrentModificationException.
                    List<ApplicationInfo> unwantedApps = new ArrayList<>();

                    // Loop through the list of installed applications and check if each one has a launchable activity
                    for (ApplicationInfo app : installedApplications) {
                        // A null launch intent means the package has no launcher entry point, so
                        // it could not be started from this slot.
                        if (context.getPackageManager().getLaunchIntentForPackage(app.packageName) == null) {
                            unwantedApps.add(app);
                        }
                    }

                    installedApplications.removeAll(unwantedApps);


                    // Sorting by display label fixes the row order that the names list built next
                    // and the dialog share.
                    Collections.sort(installedApplications, new ApplicationInfo.DisplayNameComparator(packageManager));
                    // Labels are added in sorted order, so dialog row which selects
                    // installedApplications.get(which). Example: with apps labelled A, B and C,
                    // tapping row 1 stores B's package.
                    for (ApplicationInfo app : installedApplications) {
                        try {
                            ApplicationInfo info = getPackageManager().getApplicationInfo(app.packageName, 0);
                            String appName = getPackageManager().getApplicationLabel(info).toString();
                            appNames.add(appName);
                        } catch (PackageManager.NameNotFoundException e) {
                            e.printStackTrace();
                        }
                    }

                    // Built on context, which is this activity, because an AlertDialog needs an
                    // activity window.
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setTitle("Select App");
                    builder.setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_spinner_dropdown_item, appNames),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // user selected an app
                                    dialog.dismiss();
                                    // which is the zero-based index of the tapped row.
                                    String selectedApp = installedApplications.get(which).packageName;
                                    Log.println(Log.ASSERT, "Appbutton", "App Clicked: " + selectedApp);
                                    SharedPreferences.Editor editor = prefs.edit();
                                    // Only the preference is written. app1Package keeps its old
                                    // value until the next click rereads it.
                                    editor.putString("bluecircle_btApp1Pref", selectedApp);
                                    editor.apply();
                                    try {
                                        // Refreshes the button at once, using the same icon, label
                                        // and background steps as at startup.
                                        ApplicationInfo info = getPackageManager().getApplicationInfo(selectedApp, 0);
                                        Drawable icon = getPackageManager().getApplicationIcon(selectedApp);
                                        String appName = getPackageManager().getApplicationLabel(info).toString();
                                        icon.setBounds(0, 0, 110, 110); // set the desired width and height
                                        app1Button.setCompoundDrawables(null, icon, null, null);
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

        // A long press always opens the picker, even when the slot already holds an app, and the
        // choice replaces the stored package.
        app1Button.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                        // prompt user to select an app
                        List<String> appNames = new ArrayList<>();
                        final PackageManager packageManager = getPackageManager();
                        final List<ApplicationInfo> installedApplications = packageManager.getInstalledApplications(PackageManager.GET_META_DATA);


                        List<ApplicationInfo> unwantedApps = new ArrayList<>();

                        // Loop through the list of installed applications and check if each one has a launchable activity
                        for (ApplicationInfo app : installedApplications) {
                            if (context.getPackageManager().getLaunchIntentForPackage(app.packageName) == null) {
                                unwantedApps.add(app);
                            }
                        }

                        // Filters out the non-launchable packages collected above, exactly as the
                        // click path does.
                        installedApplications.removeAll(unwantedApps);


                        Collections.sort(installedApplications, new ApplicationInfo.DisplayNameComparator(packageManager));
                        for (ApplicationInfo app : installedApplications) {
                            try {
                                ApplicationInfo info = getPackageManager().getApplicationInfo(app.packageName, 0);
                                String appName = getPackageManager().getApplicationLabel(info).toString();
                                appNames.add(appName);
                            } catch (PackageManager.NameNotFoundException e) {
                                e.printStackTrace();
                            }
                        }

                        AlertDialog.Builder builder = new AlertDialog.Builder(context);
                        builder.setTitle("Select App");
                        builder.setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_spinner_dropdown_item, appNames),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // user selected an app
                                        dialog.dismiss();
                                        // The row index maps to the sorted, filtered list,
                                        // matching the order in which appNames was filled.
                                        String selectedApp = installedApplications.get(which).packageName;
                                        Log.println(Log.ASSERT, "Appbutton", "App Clicked Longclicked: " + selectedApp);
                                        SharedPreferences.Editor editor = prefs.edit();
                                        // Overwrites any previous choice for slot 1. The next
                                        // click launches the new app.
                                        editor.putString("bluecircle_btApp1Pref", selectedApp);
                                        editor.apply();
                                        try {
                                            ApplicationInfo info = getPackageManager().getApplicationInfo(selectedApp, 0);
                                            Drawable icon = getPackageManager().getApplicationIcon(selectedApp);
                                            String appName = getPackageManager().getApplicationLabel(info).toString();
                                            icon.setBounds(0, 0, 110, 110); // set the desired width and height
                                            app1Button.setCompoundDrawables(null, icon, null, null);
                                            app1Button.setText(appName);
                                            app1Button.setBackgroundColor(Color.TRANSPARENT);
                                        } catch (PackageManager.NameNotFoundException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                });
                        builder.show();



                // Returning true consumes the long press, so the ordinary click listener does not
                // also fire when the finger lifts.
                return true;
            }
        });



        // APP BUTTON 2
        app2Button = findViewById(R.id.btApp2);
        // Slot 2 works like slot 1 but is bound to bluecircle_btApp2Pref.
        app2Package = prefs.getString("bluecircle_btApp2Pref", "");

        // Only a stored package is looked up. With nothing stored, the button keeps its layout
        // look until a choice is made.
        if (!app2Package.equals("")) {
            try {
                ApplicationInfo info = getPackageManager().getApplicationInfo(app2Package, 0);
                Drawable icon = getPackageManager().getApplicationIcon(app2Package);
                String appName = getPackageManager().getApplicationLabel(info).toString();
                // The bounds must be set before setCompoundDrawables, as in slot 1, or the icon
                // draws with no size.
                icon.setBounds(0, 0, 110, 110); // set the desired width and height
                app2Button.setCompoundDrawables(null, icon, null, null);
                app2Button.setText(appName);
                app2Button.setBackgroundColor(Color.TRANSPARENT);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }

        app2Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reread on each click, because the picker dialogs of this slot write only the
                // preference.
                app2Package = prefs.getString("bluecircle_btApp2Pref", "");
                if (!app2Package.equals("")) {
                    try {
                        Intent appIntent = getPackageManager().getLaunchIntentForPackage(app2Package);
                        // startActivity fails when the launch intent is null, and the catch turns
                        // any such failure into a short toast.
                        startActivity(appIntent);
                    } catch (Exception e) {
                        Toast.makeText(context, "App cannot be opened", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    // no app selected, prompt user to select one
                    List<String> appNames = new ArrayList<>();
                    final PackageManager packageManager = getPackageManager();
                    final List<ApplicationInfo> installedApplications = packageManager.getInstalledApplications(PackageManager.GET_META_DATA);


                    // Packages without a launch intent are gathered here and removed after the
                    // loop ends.
                    List<ApplicationInfo> unwantedApps = new ArrayList<>();

                    // Loop through the list of installed applications and check if each one has a launchable activity
                    for (ApplicationInfo app : installedApplications) {
                        if (context.getPackageManager().getLaunchIntentForPackage(app.packageName) == null) {
                            unwantedApps.add(app);
                        }
                    }

                    installedApplications.removeAll(unwantedApps);


                    // The sort by display label fixes the order that the dialog rows and the
                    // position lookup below share.
                    Collections.sort(installedApplications, new ApplicationInfo.DisplayNameComparator(packageManager));
                    for (ApplicationInfo app : installedApplications) {
                        try {
                            ApplicationInfo info = getPackageManager().getApplicationInfo(app.packageName, 0);
                            String appName = getPackageManager().getApplicationLabel(info).toString();
                            appNames.add(appName);
                        } catch (PackageManager.NameNotFoundException e) {
                            e.printStackTrace();
                        }
                    }

                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setTitle("Select App");
                    builder.setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_spinner_dropdown_item, appNames),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // user selected an app
                                    dialog.dismiss();
                                    // Uses the same index rule as slot 1: row which maps to the
                                    // entry at the same position of the sorted list.
                                    String selectedApp = installedApplications.get(which).packageName;
                                    Log.println(Log.ASSERT, "Appbutton", "App Clicked: " + selectedApp);
                                    SharedPreferences.Editor editor = prefs.edit();
                                    // Stored under the slot 2 key only, so the other slots are
                                    // unaffected.
                                    editor.putString("bluecircle_btApp2Pref", selectedApp);
                                    editor.apply();
                                    try {
                                        ApplicationInfo info = getPackageManager().getApplicationInfo(selectedApp, 0);
                                        Drawable icon = getPackageManager().getApplicationIcon(selectedApp);
                                        String appName = getPackageManager().getApplicationLabel(info).toString();
                                        icon.setBounds(0, 0, 110, 110); // set the desired width and height
                                        app2Button.setCompoundDrawables(null, icon, null, null);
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

        // Long press on slot 2 always reopens the picker and replaces the stored app.
        app2Button.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // prompt user to select an app
                List<String> appNames = new ArrayList<>();
                final PackageManager packageManager = getPackageManager();
                final List<ApplicationInfo> installedApplications = packageManager.getInstalledApplications(PackageManager.GET_META_DATA);


                List<ApplicationInfo> unwantedApps = new ArrayList<>();

                // Loop through the list of installed applications and check if each one has a launchable activity
                for (ApplicationInfo app : installedApplications) {
                    if (context.getPackageManager().getLaunchIntentForPackage(app.packageName) == null) {
                        unwantedApps.add(app);
                    }
                }

                installedApplications.removeAll(unwantedApps);


                Collections.sort(installedApplications, new ApplicationInfo.DisplayNameComparator(packageManager));
                for (ApplicationInfo app : installedApplications) {
                    try {
                        ApplicationInfo info = getPackageManager().getApplicationInfo(app.packageName, 0);
                        String appName = getPackageManager().getApplicationLabel(info).toString();
                        appNames.add(appName);
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }
                }

                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle("Select App");
                builder.setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_spinner_dropdown_item, appNames),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // user selected an app
                                dialog.dismiss();
                                // The tapped row index selects the package from the filtered,
                                // sorted list.
                                String selectedApp = installedApplications.get(which).packageName;
                                Log.println(Log.ASSERT, "Appbutton", "App Clicked Longclicked: " + selectedApp);
                                SharedPreferences.Editor editor = prefs.edit();
                                editor.putString("bluecircle_btApp2Pref", selectedApp);
                                editor.apply();
                                try {
                                    ApplicationInfo info = getPackageManager().getApplicationInfo(selectedApp, 0);
                                    Drawable icon = getPackageManager().getApplicationIcon(selectedApp);
                                    String appName = getPackageManager().getApplicationLabel(info).toString();
                                    icon.setBounds(0, 0, 110, 110); // set the desired width and height
                                    app2Button.setCompoundDrawables(null, icon, null, null);
                                    app2Button.setText(appName);
                                    app2Button.setBackgroundColor(Color.TRANSPARENT);
                                } catch (PackageManager.NameNotFoundException e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                builder.show();



                // Consuming the long press keeps the click listener from also launching the old
                // app.
                return true;
            }
        });




        // APP 3 BUTTON
        app3Button = findViewById(R.id.btApp3);
        // Slot 3 works like slot 1, bound to bluecircle_btApp3Pref.
        app3Package = prefs.getString("bluecircle_btApp3Pref", "");

        // An uninstalled stored package is caught below, and the button keeps its default look.
        if (!app3Package.equals("")) {
            try {
                ApplicationInfo info = getPackageManager().getApplicationInfo(app3Package, 0);
                Drawable icon = getPackageManager().getApplicationIcon(app3Package);
                String appName = getPackageManager().getApplicationLabel(info).toString();
                // Bounds are required by setCompoundDrawables; 110 by 110 pixels matches the other
                // slots.
                icon.setBounds(0, 0, 110, 110); // set the desired width and height
                app3Button.setCompoundDrawables(null, icon, null, null);
                app3Button.setText(appName);
                app3Button.setBackgroundColor(Color.TRANSPARENT);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }

        app3Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reading the preference here picks up choices made through either picker of this
                // slot.
                app3Package = prefs.getString("bluecircle_btApp3Pref", "");
                if (!app3Package.equals("")) {
                    try {
                        Intent appIntent = getPackageManager().getLaunchIntentForPackage(app3Package);
                        // A null launch intent or a failed start ends in the toast below instead
                        // of a crash.
                        startActivity(appIntent);
                    } catch (Exception e) {
                        Toast.makeText(context, "App cannot be opened", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    // no app selected, prompt user to select one
                    List<String> appNames = new ArrayList<>();
                    final PackageManager packageManager = getPackageManager();
                    final List<ApplicationInfo> installedApplications = packageManager.getInstalledApplications(PackageManager.GET_META_DATA);


                    // Collected during the loop and removed afterwards, to avoid modifying the
                    // list while iterating it.
                    List<ApplicationInfo> unwantedApps = new ArrayList<>();

                    // Loop through the list of installed applications and check if each one has a launchable activity
                    for (ApplicationInfo app : installedApplications) {
                        if (context.getPackageManager().getLaunchIntentForPackage(app.packageName) == null) {
                            unwantedApps.add(app);
                        }
                    }

                    installedApplications.removeAll(unwantedApps);


                    // Alphabetical by display label. appNames below is filled in this same order.
                    Collections.sort(installedApplications, new ApplicationInfo.DisplayNameComparator(packageManager));
                    for (ApplicationInfo app : installedApplications) {
                        try {
                            ApplicationInfo info = getPackageManager().getApplicationInfo(app.packageName, 0);
                            String appName = getPackageManager().getApplicationLabel(info).toString();
                            appNames.add(appName);
                        } catch (PackageManager.NameNotFoundException e) {
                            e.printStackTrace();
                        }
                    }

                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setTitle("Select App");
                    builder.setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_spinner_dropdown_item, appNames),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // user selected an app
                                    dialog.dismiss();
                                    // Position which in the adapter equals position which in
                                    // installedApplications.
                                    String selectedApp = installedApplications.get(which).packageName;
                                    Log.println(Log.ASSERT, "Appbutton", "App Clicked: " + selectedApp);
                                    SharedPreferences.Editor editor = prefs.edit();
                                    // Saves the slot 3 choice; the button is refreshed right
                                    // after.
                                    editor.putString("bluecircle_btApp3Pref", selectedApp);
                                    editor.apply();
                                    try {
                                        ApplicationInfo info = getPackageManager().getApplicationInfo(selectedApp, 0);
                                        Drawable icon = getPackageManager().getApplicationIcon(selectedApp);
                                        String appName = getPackageManager().getApplicationLabel(info).toString();
                                        icon.setBounds(0, 0, 110, 110); // set the desired width and height
                                        app3Button.setCompoundDrawables(null, icon, null, null);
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

        // Long press on slot 3 opens the picker regardless of the current choice.
        app3Button.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // prompt user to select an app
                List<String> appNames = new ArrayList<>();
                final PackageManager packageManager = getPackageManager();
                final List<ApplicationInfo> installedApplications = packageManager.getInstalledApplications(PackageManager.GET_META_DATA);


                List<ApplicationInfo> unwantedApps = new ArrayList<>();

                // Loop through the list of installed applications and check if each one has a launchable activity
                for (ApplicationInfo app : installedApplications) {
                    if (context.getPackageManager().getLaunchIntentForPackage(app.packageName) == null) {
                        unwantedApps.add(app);
                    }
                }

                installedApplications.removeAll(unwantedApps);


                Collections.sort(installedApplications, new ApplicationInfo.DisplayNameComparator(packageManager));
                for (ApplicationInfo app : installedApplications) {
                    try {
                        ApplicationInfo info = getPackageManager().getApplicationInfo(app.packageName, 0);
                        String appName = getPackageManager().getApplicationLabel(info).toString();
                        appNames.add(appName);
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }
                }

                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle("Select App");
                builder.setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_spinner_dropdown_item, appNames),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // user selected an app
                                dialog.dismiss();
                                // Maps the tapped row back to its package through the shared
                                // order.
                                String selectedApp = installedApplications.get(which).packageName;
                                Log.println(Log.ASSERT, "Appbutton", "App Clicked Longclicked: " + selectedApp);
                                SharedPreferences.Editor editor = prefs.edit();
                                editor.putString("bluecircle_btApp3Pref", selectedApp);
                                editor.apply();
                                try {
                                    ApplicationInfo info = getPackageManager().getApplicationInfo(selectedApp, 0);
                                    Drawable icon = getPackageManager().getApplicationIcon(selectedApp);
                                    String appName = getPackageManager().getApplicationLabel(info).toString();
                                    icon.setBounds(0, 0, 110, 110); // set the desired width and height
                                    app3Button.setCompoundDrawables(null, icon, null, null);
                                    app3Button.setText(appName);
                                    app3Button.setBackgroundColor(Color.TRANSPARENT);
                                } catch (PackageManager.NameNotFoundException e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                builder.show();



                // Returning true stops the event here, so no click follows the long press.
                return true;
            }
        });




        // APP BUTTON 4
        app4Button = findViewById(R.id.btApp4);
        // Slot 4 works like slot 1, bound to bluecircle_btApp4Pref.
        app4Package = prefs.getString("bluecircle_btApp4Pref", "");

        // Skipped when nothing is stored; otherwise the stored app's icon and label replace the
        // default look.
        if (!app4Package.equals("")) {
            try {
                ApplicationInfo info = getPackageManager().getApplicationInfo(app4Package, 0);
                Drawable icon = getPackageManager().getApplicationIcon(app4Package);
                String appName = getPackageManager().getApplicationLabel(info).toString();
                // Without bounds, setCompoundDrawables would give the icon no size.
                icon.setBounds(0, 0, 110, 110); // set the desired width and height
                app4Button.setCompoundDrawables(null, icon, null, null);
                app4Button.setText(appName);
                app4Button.setBackgroundColor(Color.TRANSPARENT);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }

        app4Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Rereading the preference covers a choice just made in the long-press picker.
                app4Package = prefs.getString("bluecircle_btApp4Pref", "");
                if (!app4Package.equals("")) {
                    try {
                        Intent appIntent = getPackageManager().getLaunchIntentForPackage(app4Package);
                        // Starting another app pauses this screen, and onPause then commits and
                        // finishes it through Add.
                        startActivity(appIntent);
                    } catch (Exception e) {
                        Toast.makeText(context, "App cannot be opened", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    // no app selected, prompt user to select one
                    List<String> appNames = new ArrayList<>();
                    final PackageManager packageManager = getPackageManager();
                    final List<ApplicationInfo> installedApplications = packageManager.getInstalledApplications(PackageManager.GET_META_DATA);


                    // Non-launchable packages are removed after the scan, not during it.
                    List<ApplicationInfo> unwantedApps = new ArrayList<>();

                    // Loop through the list of installed applications and check if each one has a launchable activity
                    for (ApplicationInfo app : installedApplications) {
                        if (context.getPackageManager().getLaunchIntentForPackage(app.packageName) == null) {
                            unwantedApps.add(app);
                        }
                    }

                    installedApplications.removeAll(unwantedApps);


                    // This sort order is the one the dialog rows follow.
                    Collections.sort(installedApplications, new ApplicationInfo.DisplayNameComparator(packageManager));
                    for (ApplicationInfo app : installedApplications) {
                        try {
                            ApplicationInfo info = getPackageManager().getApplicationInfo(app.packageName, 0);
                            String appName = getPackageManager().getApplicationLabel(info).toString();
                            appNames.add(appName);
                        } catch (PackageManager.NameNotFoundException e) {
                            e.printStackTrace();
                        }
                    }

                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setTitle("Select App");
                    builder.setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_spinner_dropdown_item, appNames),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // user selected an app
                                    dialog.dismiss();
                                    // Index which selects the same entry whose label the dialog
                                    // showed at that row.
                                    String selectedApp = installedApplications.get(which).packageName;
                                    Log.println(Log.ASSERT, "Appbutton", "App Clicked: " + selectedApp);
                                    SharedPreferences.Editor editor = prefs.edit();
                                    // Writes only bluecircle_btApp4Pref; app4Package stays stale
                                    // until the next click.
                                    editor.putString("bluecircle_btApp4Pref", selectedApp);
                                    editor.apply();
                                    try {
                                        ApplicationInfo info = getPackageManager().getApplicationInfo(selectedApp, 0);
                                        Drawable icon = getPackageManager().getApplicationIcon(selectedApp);
                                        String appName = getPackageManager().getApplicationLabel(info).toString();
                                        icon.setBounds(0, 0, 110, 110); // set the desired width and height
                                        app4Button.setCompoundDrawables(null, icon, null, null);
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

        // Long press on slot 4 lets the user replace the stored app at any time.
        app4Button.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // prompt user to select an app
                List<String> appNames = new ArrayList<>();
                final PackageManager packageManager = getPackageManager();
                final List<ApplicationInfo> installedApplications = packageManager.getInstalledApplications(PackageManager.GET_META_DATA);


                List<ApplicationInfo> unwantedApps = new ArrayList<>();

                // Loop through the list of installed applications and check if each one has a launchable activity
                for (ApplicationInfo app : installedApplications) {
                    if (context.getPackageManager().getLaunchIntentForPackage(app.packageName) == null) {
                        unwantedApps.add(app);
                    }
                }

                installedApplications.removeAll(unwantedApps);


                Collections.sort(installedApplications, new ApplicationInfo.DisplayNameComparator(packageManager));
                for (ApplicationInfo app : installedApplications) {
                    try {
                        ApplicationInfo info = getPackageManager().getApplicationInfo(app.packageName, 0);
                        String appName = getPackageManager().getApplicationLabel(info).toString();
                        appNames.add(appName);
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }
                }

                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle("Select App");
                builder.setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_spinner_dropdown_item, appNames),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // user selected an app
                                dialog.dismiss();
                                // The row index picks the package from the sorted list.
                                String selectedApp = installedApplications.get(which).packageName;
                                Log.println(Log.ASSERT, "Appbutton", "App Clicked Longclicked: " + selectedApp);
                                SharedPreferences.Editor editor = prefs.edit();
                                editor.putString("bluecircle_btApp4Pref", selectedApp);
                                editor.apply();
                                try {
                                    ApplicationInfo info = getPackageManager().getApplicationInfo(selectedApp, 0);
                                    Drawable icon = getPackageManager().getApplicationIcon(selectedApp);
                                    String appName = getPackageManager().getApplicationLabel(info).toString();
                                    icon.setBounds(0, 0, 110, 110); // set the desired width and height
                                    app4Button.setCompoundDrawables(null, icon, null, null);
                                    app4Button.setText(appName);
                                    app4Button.setBackgroundColor(Color.TRANSPARENT);
                                } catch (PackageManager.NameNotFoundException e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                builder.show();



                // Consumes the long press so the click handler does not also run.
                return true;
            }
        });



        // APP BUTTON 5

        app5Button = findViewById(R.id.btApp5);
        // Slot 5 works like slot 1, bound to bluecircle_btApp5Pref.
        app5Package = prefs.getString("bluecircle_btApp5Pref", "");

        // When a package is stored, it is resolved to its label and icon; a missing package is
        // only logged.
        if (!app5Package.equals("")) {
            try {
                ApplicationInfo info = getPackageManager().getApplicationInfo(app5Package, 0);
                Drawable icon = getPackageManager().getApplicationIcon(app5Package);
                String appName = getPackageManager().getApplicationLabel(info).toString();
                // The same 110-pixel square bounds as every other slot, needed before
                // setCompoundDrawables.
                icon.setBounds(0, 0, 110, 110); // set the desired width and height
                app5Button.setCompoundDrawables(null, icon, null, null);
                app5Button.setText(appName);
                app5Button.setBackgroundColor(Color.TRANSPARENT);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }

        app5Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A fresh read, because neither picker of this slot updates app5Package.
                app5Package = prefs.getString("bluecircle_btApp5Pref", "");
                if (!app5Package.equals("")) {
                    try {
                        Intent appIntent = getPackageManager().getLaunchIntentForPackage(app5Package);
                        // Any exception from the start, including a null intent, becomes the toast
                        // below.
                        startActivity(appIntent);
                    } catch (Exception e) {
                        Toast.makeText(context, "App cannot be opened", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    // no app selected, prompt user to select one
                    List<String> appNames = new ArrayList<>();
                    final PackageManager packageManager = getPackageManager();
                    final List<ApplicationInfo> installedApplications = packageManager.getInstalledApplications(PackageManager.GET_META_DATA);


                    // Filtered in two steps, scan then removeAll, to keep the iteration valid.
                    List<ApplicationInfo> unwantedApps = new ArrayList<>();

                    // Loop through the list of installed applications and check if each one has a launchable activity
                    for (ApplicationInfo app : installedApplications) {
                        if (context.getPackageManager().getLaunchIntentForPackage(app.packageName) == null) {
                            unwantedApps.add(app);
                        }
                    }

                    installedApplications.removeAll(unwantedApps);


                    // The order set here is shared by the names list and the row lookup.
                    Collections.sort(installedApplications, new ApplicationInfo.DisplayNameComparator(packageManager));
                    for (ApplicationInfo app : installedApplications) {
                        try {
                            ApplicationInfo info = getPackageManager().getApplicationInfo(app.packageName, 0);
                            String appName = getPackageManager().getApplicationLabel(info).toString();
                            appNames.add(appName);
                        } catch (PackageManager.NameNotFoundException e) {
                            e.printStackTrace();
                        }
                    }

                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setTitle("Select App");
                    builder.setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_spinner_dropdown_item, appNames),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // user selected an app
                                    dialog.dismiss();
                                    // which indexes the sorted list in the same order the labels
                                    // were added.
                                    String selectedApp = installedApplications.get(which).packageName;
                                    Log.println(Log.ASSERT, "Appbutton", "App Clicked: " + selectedApp);
                                    SharedPreferences.Editor editor = prefs.edit();
                                    // Persists the slot 5 choice with apply(), which writes in the
                                    // background.
                                    editor.putString("bluecircle_btApp5Pref", selectedApp);
                                    editor.apply();
                                    try {
                                        ApplicationInfo info = getPackageManager().getApplicationInfo(selectedApp, 0);
                                        Drawable icon = getPackageManager().getApplicationIcon(selectedApp);
                                        String appName = getPackageManager().getApplicationLabel(info).toString();
                                        icon.setBounds(0, 0, 110, 110); // set the desired width and height
                                        app5Button.setCompoundDrawables(null, icon, null, null);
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

        // Long press on slot 5 always reopens the picker.
        app5Button.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // prompt user to select an app
                List<String> appNames = new ArrayList<>();
                final PackageManager packageManager = getPackageManager();
                final List<ApplicationInfo> installedApplications = packageManager.getInstalledApplications(PackageManager.GET_META_DATA);


                List<ApplicationInfo> unwantedApps = new ArrayList<>();

                // Loop through the list of installed applications and check if each one has a launchable activity
                for (ApplicationInfo app : installedApplications) {
                    if (context.getPackageManager().getLaunchIntentForPackage(app.packageName) == null) {
                        unwantedApps.add(app);
                    }
                }

                installedApplications.removeAll(unwantedApps);


                Collections.sort(installedApplications, new ApplicationInfo.DisplayNameComparator(packageManager));
                for (ApplicationInfo app : installedApplications) {
                    try {
                        ApplicationInfo info = getPackageManager().getApplicationInfo(app.packageName, 0);
                        String appName = getPackageManager().getApplicationLabel(info).toString();
                        appNames.add(appName);
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }
                }

                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle("Select App");
                builder.setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_spinner_dropdown_item, appNames),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // user selected an app
                                dialog.dismiss();
                                // The tapped row index is turned back into its package name.
                                String selectedApp = installedApplications.get(which).packageName;
                                Log.println(Log.ASSERT, "Appbutton", "App Clicked Longclicked: " + selectedApp);
                                SharedPreferences.Editor editor = prefs.edit();
                                editor.putString("bluecircle_btApp5Pref", selectedApp);
                                editor.apply();
                                try {
                                    ApplicationInfo info = getPackageManager().getApplicationInfo(selectedApp, 0);
                                    Drawable icon = getPackageManager().getApplicationIcon(selectedApp);
                                    String appName = getPackageManager().getApplicationLabel(info).toString();
                                    icon.setBounds(0, 0, 110, 110); // set the desired width and height
                                    app5Button.setCompoundDrawables(null, icon, null, null);
                                    app5Button.setText(appName);
                                    app5Button.setBackgroundColor(Color.TRANSPARENT);
                                } catch (PackageManager.NameNotFoundException e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                builder.show();



                // true marks the long press handled, so no click is delivered after it.
                return true;
            }
        });




        // APP BUTTON 6

        app6Button = findViewById(R.id.btApp6);
        // Slot 6 works like slot 1, bound to bluecircle_btApp6Pref.
        app6Package = prefs.getString("bluecircle_btApp6Pref", "");

        // A missing stored app leaves the button as the layout defines it.
        if (!app6Package.equals("")) {
            try {
                ApplicationInfo info = getPackageManager().getApplicationInfo(app6Package, 0);
                Drawable icon = getPackageManager().getApplicationIcon(app6Package);
                String appName = getPackageManager().getApplicationLabel(info).toString();
                // Sets the icon size that setCompoundDrawables relies on.
                icon.setBounds(0, 0, 110, 110); // set the desired width and height
                app6Button.setCompoundDrawables(null, icon, null, null);
                app6Button.setText(appName);
                app6Button.setBackgroundColor(Color.TRANSPARENT);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }

        app6Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Current value from preferences, so picks made in a dialog are honoured
                // immediately.
                app6Package = prefs.getString("bluecircle_btApp6Pref", "");
                if (!app6Package.equals("")) {
                    try {
                        Intent appIntent = getPackageManager().getLaunchIntentForPackage(app6Package);
                        // Opening the app pauses this screen, which then finishes through the Add
                        // path.
                        startActivity(appIntent);
                    } catch (Exception e) {
                        Toast.makeText(context, "App cannot be opened", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    // no app selected, prompt user to select one
                    List<String> appNames = new ArrayList<>();
                    final PackageManager packageManager = getPackageManager();
                    final List<ApplicationInfo> installedApplications = packageManager.getInstalledApplications(PackageManager.GET_META_DATA);


                    // Holds the packages without a launcher entry until the loop is done.
                    List<ApplicationInfo> unwantedApps = new ArrayList<>();

                    // Loop through the list of installed applications and check if each one has a launchable activity
                    for (ApplicationInfo app : installedApplications) {
                        if (context.getPackageManager().getLaunchIntentForPackage(app.packageName) == null) {
                            unwantedApps.add(app);
                        }
                    }

                    installedApplications.removeAll(unwantedApps);


                    // Sorting here fixes the order of the dialog rows built below.
                    Collections.sort(installedApplications, new ApplicationInfo.DisplayNameComparator(packageManager));
                    for (ApplicationInfo app : installedApplications) {
                        try {
                            ApplicationInfo info = getPackageManager().getApplicationInfo(app.packageName, 0);
                            String appName = getPackageManager().getApplicationLabel(info).toString();
                            appNames.add(appName);
                        } catch (PackageManager.NameNotFoundException e) {
                            e.printStackTrace();
                        }
                    }

                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setTitle("Select App");
                    builder.setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_spinner_dropdown_item, appNames),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // user selected an app
                                    dialog.dismiss();
                                    // Row which and list index which refer to the same app.
                                    String selectedApp = installedApplications.get(which).packageName;
                                    Log.println(Log.ASSERT, "Appbutton", "App Clicked: " + selectedApp);
                                    SharedPreferences.Editor editor = prefs.edit();
                                    // Stores the slot 6 package; the visible button is updated in
                                    // the try block below.
                                    editor.putString("bluecircle_btApp6Pref", selectedApp);
                                    editor.apply();
                                    try {
                                        ApplicationInfo info = getPackageManager().getApplicationInfo(selectedApp, 0);
                                        Drawable icon = getPackageManager().getApplicationIcon(selectedApp);
                                        String appName = getPackageManager().getApplicationLabel(info).toString();
                                        icon.setBounds(0, 0, 110, 110); // set the desired width and height
                                        app6Button.setCompoundDrawables(null, icon, null, null);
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

        // Long press on slot 6 replaces the stored app through the picker.
        app6Button.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // prompt user to select an app
                List<String> appNames = new ArrayList<>();
                final PackageManager packageManager = getPackageManager();
                final List<ApplicationInfo> installedApplications = packageManager.getInstalledApplications(PackageManager.GET_META_DATA);


                List<ApplicationInfo> unwantedApps = new ArrayList<>();

                // Loop through the list of installed applications and check if each one has a launchable activity
                for (ApplicationInfo app : installedApplications) {
                    if (context.getPackageManager().getLaunchIntentForPackage(app.packageName) == null) {
                        unwantedApps.add(app);
                    }
                }

                installedApplications.removeAll(unwantedApps);


                Collections.sort(installedApplications, new ApplicationInfo.DisplayNameComparator(packageManager));
                for (ApplicationInfo app : installedApplications) {
                    try {
                        ApplicationInfo info = getPackageManager().getApplicationInfo(app.packageName, 0);
                        String appName = getPackageManager().getApplicationLabel(info).toString();
                        appNames.add(appName);
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }
                }

                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle("Select App");
                builder.setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_spinner_dropdown_item, appNames),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // user selected an app
                                dialog.dismiss();
                                // Looks up the package for the tapped row in the sorted list.
                                String selectedApp = installedApplications.get(which).packageName;
                                Log.println(Log.ASSERT, "Appbutton", "App Clicked Longclicked: " + selectedApp);
                                SharedPreferences.Editor editor = prefs.edit();
                                editor.putString("bluecircle_btApp6Pref", selectedApp);
                                editor.apply();
                                try {
                                    ApplicationInfo info = getPackageManager().getApplicationInfo(selectedApp, 0);
                                    Drawable icon = getPackageManager().getApplicationIcon(selectedApp);
                                    String appName = getPackageManager().getApplicationLabel(info).toString();
                                    icon.setBounds(0, 0, 110, 110); // set the desired width and height
                                    app6Button.setCompoundDrawables(null, icon, null, null);
                                    app6Button.setText(appName);
                                    app6Button.setBackgroundColor(Color.TRANSPARENT);
                                } catch (PackageManager.NameNotFoundException e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                builder.show();



                // Consumes the event so the click listener stays silent after a long press.
                return true;
            }
        });





        // Set the personal text if it exists
        String personalText1 = (prefs.getString("bluecircle_perstext1", ""));
        // The stored text is set before the TextWatcher is attached, so filling the field at
        // startup writes nothing back.
        personalTextEdit.setText((personalText1));



        // Event to change text edit for clock text 1
        personalTextEdit.addTextChangedListener(new TextWatcher() {

            // Saves after every change to the text, using apply() so the write does not block the
            // UI thread.
            public void afterTextChanged(Editable s) {
                // The user's changes are saved
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("bluecircle_perstext1", (s.toString()));
                editor.apply();

            }

            // Left empty; TextWatcher requires all three methods, and only afterTextChanged does
            // work.
            public void beforeTextChanged(CharSequence s,
                                          int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s,
                                      int start, int before, int count) {
            }
        });




        // Show Weather switch initial check
        boolean showWeather = prefs.getBoolean("bluecircle_showWeather", false);


        //On or off for weather
        if (showWeather) {
            // With weather already on, the permission is checked again at startup. This may
            // request it and set permissionRequestPending before the first pause.
            weatherSwitch.setChecked(true);
            ensureLocationPermission(context);
        } else {
            weatherSwitch.setChecked(false);
        }

        // Enabling action when switch is turned on/off
        weatherSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            // Reopens the CWW file instead of using the captured prefs. getSharedPreferences
            // returns the same instance for the same name, so both write to one place.
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                if (isChecked) {
                    // Enable weather
                    SharedPreferences prefs = getSharedPreferences("CWW", 0);
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putBoolean("bluecircle_showWeather", true);
                    editor.apply();
                    // Turning weather on may open the system permission dialog. That pauses this
                    // activity, and onPause leaves the screen open until the answer arrives.
                    ensureLocationPermission(context);

                } else {
                    // Disable weather
                    SharedPreferences prefs = getSharedPreferences("CWW", 0);
                    // Turning weather off only clears the flag. The location permission is left as
                    // it is.
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putBoolean("bluecircle_showWeather", false);
                    editor.apply();
                }
            }
        });


        //Show bluecircle_fahrenheit switch inital check
        boolean showFahrenheit = prefs.getBoolean("bluecircle_fahrenheit", false);


        //On or off for Fahrenheit
        if (showFahrenheit) {
            // Missing keys default differently per switch: weather and Fahrenheit default to off,
            // while 24-hour, date, seconds and six-hour default to on.
            fahrenheitSwitch.setChecked(true);
        } else {
            fahrenheitSwitch.setChecked(false);
        }

        // Like every switch here, the checked state is set from the stored value before this
        // listener is attached, so startup writes nothing; each toggle stores the new boolean with
        // apply().
        fahrenheitSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                if (isChecked) {

                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putBoolean("bluecircle_fahrenheit", true);
                    editor.apply();

                } else {

                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putBoolean("bluecircle_fahrenheit", false);
                    editor.apply();
                }
            }
        });


        //Show 24 hour switch inital check
        boolean show24Hour = prefs.getBoolean("bluecircle_24h", true);


        //On or off for 24 hour clock
        if (show24Hour) {
            // The 24-hour flag defaults to true, so a fresh install starts with the switch on.
            hour24Switch.setChecked(true);
        } else {
            hour24Switch.setChecked(false);
        }

        hour24Switch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                if (isChecked) {

                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putBoolean("bluecircle_24h", true);
                    editor.apply();

                } else {

                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putBoolean("bluecircle_24h", false);
                    editor.apply();
                }
            }
        });


        //Show date switch inital check
        boolean showDate = prefs.getBoolean("bluecircle_dateswitch", true);


        //On or off for date switch
        if (showDate) {
            // The date flag also defaults to true when no value has been stored.
            dateSwitch.setChecked(true);
        } else {
            dateSwitch.setChecked(false);
        }

        dateSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                if (isChecked) {

                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putBoolean("bluecircle_dateswitch", true);
                    editor.apply();

                } else {

                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putBoolean("bluecircle_dateswitch", false);
                    editor.apply();
                }
            }
        });

        //Show seconds switch inital check
        boolean showSeconds = prefs.getBoolean("bluecircle_secswitch", true);


        //On or off for seconds switch
        if (showSeconds) {
            // The seconds flag defaults to true when no value has been stored.
            secondsSwitch.setChecked(true);
        } else {
            secondsSwitch.setChecked(false);
        }

        secondsSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                if (isChecked) {

                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putBoolean("bluecircle_secswitch", true);
                    editor.apply();

                } else {

                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putBoolean("bluecircle_secswitch", false);
                    editor.apply();
                }
            }
        });


        //Show 6 hours switch inital check
        boolean show6hour = prefs.getBoolean("bluecircle_6hour", true);


        //On or off for six hour switch
        if (show6hour) {
            // The six-hour flag defaults to true when no value has been stored.
            sixHourSwitch.setChecked(true);
        } else {
            sixHourSwitch.setChecked(false);
        }

        sixHourSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                if (isChecked) {

                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putBoolean("bluecircle_6hour", true);
                    editor.apply();

                } else {

                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putBoolean("bluecircle_6hour", false);
                    editor.apply();
                }
            }
        });


        // From here on the result is RESULT_OK carrying the widget id. It replaces the cancelled
        // result set at the top of this method and in onCreate.
        setResult(Activity.RESULT_OK, resultIntent);
        // An invalid id, as when the screen is opened from the widget's image tap, writes no
        // marker.
        if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
            // mark this widget as configured
            String message = String.format(Locale.ENGLISH, "appwidget%d_configured", appWidgetId);
            // Example: id 42 gives appwidget42_configured. Locale.ENGLISH keeps the digits ASCII,
            // so this writer and deleteStaleWidgets build the same key in any device locale. The
            // marker must be written before deleteStaleWidgets runs, or the widget being
            // configured would be released as unmarked.
            prefs.edit().putBoolean(message, true).apply();

        }

        //check for deleted widgets
        deleteStaleWidgets();

    }

    /**
     * Shows the loaded interstitial over this activity. The FullScreenContentCallback attached at
     * load time clears the reference after the ad closes or fails to show.
     */
    private void showInterstitialAd() {
        if (interstitialAd != null) {
            interstitialAd.show(BlueCircleWidgetConfigureActivity.this);
        } else {
            // Removing the date lets the next Add on the same day count as the first, so it
            // reaches the ad branch again.
            Log.e(logTag, "Ad did not load");
            SharedPreferences prefs = context.getSharedPreferences("CWW", 0);
            SharedPreferences.Editor editor = prefs.edit();
            editor.remove("bluecircle_last_run_date").apply();
        }
    }


    /**
     * Walks every widget id currently bound to BlueCircleWidget and releases each id for which no
     * run of initViews stored the configured marker.
     */
    private void deleteStaleWidgets() {
        boolean containsId = false;
        AppWidgetManager mAppWidgetManager = AppWidgetManager.getInstance(this);
        // A host object is created only to call deleteAppWidgetId. It is never started to listen
        // for updates.
        AppWidgetHost mAppWidgetHost = new AppWidgetHost(this, 1);

        SharedPreferences prefs = getSharedPreferences("CWW", 0);

        // An empty array, when no instance exists, skips the loop and logs the NOT OK line.
        int []appWidgetIds = mAppWidgetManager.
                getAppWidgetIds(new ComponentName(this, BlueCircleWidget.class));



        for (int i = 0; i < appWidgetIds.length; i++) {

            int widgetId = appWidgetIds[i];

            Log.println(Log.ASSERT, "configure", "Checking WidgetId " + widgetId);

            // Built exactly as the marker written in initViews, with the same format and locale,
            // so the lookup matches.
            String message = String.format(Locale.ENGLISH, "appwidget%d_configured", widgetId);
            //check if the widgetid is stored in the pref file from configure class
            if (prefs.getBoolean(message, false)){
                //widget config is stored for this widgetid
                containsId = true;
            } else {
                mAppWidgetHost.deleteAppWidgetId(widgetId); //Phantom widget deleted
            }
        }

        // containsId is true if at least one id had the marker. With one marked and one unmarked
        // id it is true even though the unmarked id was just deleted.
        if (containsId){
            Log.println(Log.ASSERT, "configure", "WidgetId OK");
        } else {
            Log.println(Log.ASSERT, "configure", "WidgetId NOT OK DELETED");
        }
    }

    /**
     * Returns true and refreshes the location when fine or coarse (approximate) location is granted.
     * If both are missing, both are requested with request code 1 and false is returned, with no
     * location fetched in that call.
     */
    public boolean ensureLocationPermission(Context context) {
        // The request is made only when both are denied. Holding either one, for example
        // approximate only, skips straight to the location update.
        if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                        checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {


            // Request both permissions to allow selecting either

            permissionRequestPending = true;
            // The flag is set before the request because the system dialog pauses this activity at
            // once, and onPause reads it to skip the Add path. onRequestPermissionsResult clears
            // it.
            androidx.core.app.ActivityCompat.requestPermissions(this, new String[]{
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION
            }, 1);

            return false;
        }

        // Permission already granted
        WeatherFetcher.updateLocation(context);
        return true;
    }

    /**
     * Starts an asynchronous load, and interstitialAd stays null until onAdLoaded runs. An Add
     * made before then takes the not-loaded branch of showInterstitialAd. This class calls it only
     * from initViews, so nothing reloads after a show.
     */
    public void loadInterstitialAd(){

        AdRequest adRequest = new AdRequest.Builder().build();
        InterstitialAd.load(this,"ca-app-pub-0000000000000000/0000000000",
                adRequest, new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                        // Handle the error
                        Log.i(logTag, loadAdError.getMessage());
                        // Clearing the reference on failure keeps showInterstitialAd on its
                        // not-loaded branch.
                        interstitialAd = null;

                        String error =
                                String.format(
                                        "domain: %s, code: %d, message: %s",
                                        loadAdError.getDomain(),
                                        loadAdError.getCode(),
                                        loadAdError.getMessage());
                        // Logs the domain, numeric code and message together in one line.
                        Log.e(logTag, error);
                    }

                    @Override
                    public void onAdLoaded(InterstitialAd ad) {
                        // Stores the ad for showInterstitialAd and attaches the callbacks that
                        // clear it after one use.
                        interstitialAd = ad;
                        Log.i(logTag, "onAdLoaded");



                        ad.setFullScreenContentCallback(new FullScreenContentCallback() {
                            @Override
                            public void onAdDismissedFullScreenContent() {
                                // Handle the event when the user closes the ad.
                                interstitialAd = null;
                                Log.d("TAG", "The ad was dismissed.");
                            }

                            @Override
                            public void onAdFailedToShowFullScreenContent(AdError adError) {
                                // Handle the event when the ad fails to show full screen content.
                                interstitialAd = null;
                                Log.d("TAG", "The ad failed to show.");
                            }

                            @Override
                            public void onAdShowedFullScreenContent() {
                                // Handle the event when the ad is shown.
                                Log.d("TAG", "The ad was shown.");
                            }
                        });
                    }
                });
    }

    /**
     * Resizes the window once it is attached to full width, anchored to the bottom, at 60% of the
     * display height. The decor view's params are changed in place and pushed back with
     * updateViewLayout.
     */
    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();

        // Set the window to cover 60% of the screen
        View view = getWindow().getDecorView();
        WindowManager.LayoutParams layoutParams = (WindowManager.LayoutParams) view.getLayoutParams();
        layoutParams.gravity = Gravity.BOTTOM | Gravity.CENTER;
        layoutParams.x = 0;
        layoutParams.y = 0;
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        // Example: a display 2400 pixels tall gives 0.6 × 2400 = 1440 pixels. The int cast drops
        // any fraction, so 2401 gives 1440.6, stored as 1440.
        layoutParams.height = (int) (0.6 * getResources().getDisplayMetrics().heightPixels);
        // Clearing FLAG_DIM_BEHIND leaves whatever is behind this shortened window at full
        // brightness.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        getWindowManager().updateViewLayout(view, layoutParams);
    }

    /**
     * Reads the widget id, sets a cancelled result carrying it, starts the foreground service and
     * then builds the views. initViews comes last because it reads appWidgetId, appWidgetManager
     * and remoteViews, which are set here.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set the result to CANCELED.  This will cause the widget host to cancel
        // out of the widget placement if the user presses the back button.
        setResult(RESULT_CANCELED);

        // The layout must be inflated before initViews, because its findViewById calls return null
        // otherwise.
        setContentView(R.layout.activity_bluecircle_widget_configure);// Execute layout initiation



        // Find the widget id from the intent.
        appWidgetManager = AppWidgetManager.getInstance(this);
        // Kept for the Add handler's delayed runnable, which binds a click on it for this widget
        // id.
        remoteViews = new RemoteViews(this.getPackageName(), R.layout.bluecircle_widget);
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        // Defaults to INVALID_APPWIDGET_ID. An intent without extras, or with extras lacking the
        // key, leaves it there.
        appWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;


        if (extras != null) {
            appWidgetId = extras.getInt(
                    AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        }

        // Make sure we pass back the original appWidgetId
        resultIntent = new Intent();
        resultIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        // A cancelled result, but with the id attached. initViews later replaces it.
        setResult(Activity.RESULT_CANCELED, resultIntent);

        // From API 26, a service started while the app may not be in the foreground has to be
        // started through startForegroundService; older versions use startService.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Start the foreground service
            context.startForegroundService(new Intent(context, ForegroundService.class));
        } else {
            // Pre-O behavior.
            context.startService(new Intent(context, ForegroundService.class));
        }

        if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
            if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
                Toast.makeText(toastContext,
                        "Wrong ID!: ",
                        Toast.LENGTH_LONG).show();
                finish();
            }
        }

        BatteryOptimizer.checkAndRequest(context);

        initViews();
    }

    /**
     * Only logs. Settings were saved as they changed, and the result was set on the Add path.
     */
    @Override
    public void onDestroy() {
        Log.println(Log.ASSERT, "clockwidget", "----------------------In ONDESTROY CONFIGURE starting alarm ------------------------------------");
        super.onDestroy();
        Log.println(Log.ASSERT, "clockwidget", "On Destroy - Configure");
    }

    /**
     * Declared after the methods that use it, but Java initializes it at construction, before
     * onCreate can call ensureLocationPermission.
     */
    private boolean permissionRequestPending = false;

    /**
     * Handles only request code 1, the one ensureLocationPermission uses. Example: granting
     * approximate location only gives grantResults of denied then granted, which passes the check
     * and refreshes the location. An empty array, as when the request is interrupted, fails the
     * length check.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 1) {
            // Cleared whatever the answer is, so the next pause runs the Add path again.
            permissionRequestPending = false;
            if (grantResults.length == 2 && (grantResults[0] == PackageManager.PERMISSION_GRANTED
                    || grantResults[1] == PackageManager.PERMISSION_GRANTED)) {
                WeatherFetcher.updateLocation(context);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.println(Log.ASSERT, "clockwidget", "On Pause - Configure");
        // The permission dialog and a rotation, which makes this screen again, commit nothing.
        if (permissionRequestPending || isChangingConfigurations()) return;
        // Set to false before the click, so an Add started by a pause never shows the
        // interstitial. It is never set back, so later Adds in this instance skip the ad as well.
        showAdOnPause = false;
        // Every pause runs the Add path, which returns RESULT_OK and finishes this screen. That
        // includes the Home key, an app launched from one of the app buttons, the purchase or
        // fullscreen screen, but not the system permission dialog opened by
        // ensureLocationPermission or a rotation. So no exit from this screen leaves the widget
        // unconfirmed once the views are set up.
        addButton.performClick();
    }

    /**
     * Only logs. In most exits onPause has already run the Add path by the time this is called,
     * except when a permission request or a rotation held it back.
     */
    @Override
    public void onStop() {
        super.onStop();

        Log.println(Log.ASSERT, "clockwidget", "On Stop - Configure");
        Log.println(Log.ASSERT, "clockwidget", (mainActivity instanceof PurchaseActivity) ? "***MainActivity is ACTIVE" : "***MainActivity is NOT ACTIVE");
    }
}
