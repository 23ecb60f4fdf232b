/*
 * Runs the setup screen for a home-screen clock widget: it loads stored choices from the "CWW"
 * SharedPreferences into switches, a text field and six app-shortcut buttons, and writes each
 * change straight back with apply(). onCreate reads the widget id from the launching intent,
 * builds the RemoteViews used later, starts ForegroundService and then calls initViews, which
 * wires the views, marks the id as configured and prunes unconfigured ids of the same provider.
 * The Add path returns RESULT_OK, posts a delayed widget update, may show one interstitial per
 * calendar day when not purchased, and finishes; the purchase button and onPause reach that path
 * through performClick. requestLocation, onRequestPermissionsResult and onPause share
 * permissionRequestPending so that a pending location dialog does not close the screen.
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
import android.view.ViewGroup;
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
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

import app.clockwidget.BatteryOptimizer;
import app.clockwidget.WeatherFetcher;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Configure screen for NornevanChronographWidget. Every setting is stored in the "CWW" preferences
 * under keys starting with "byteninechronograph_". Per-widget "configured" flags live in the same
 * file, keyed by widget id.
 */
public class NornevanChronographWidgetConfigureActivity extends Activity {
    /**
     * Six shortcut buttons, app1Button to app6Button, each show and launch the package saved under
     * "byteninechronograph_btAppNPref", where N is the button's number; powerButton, addButton and
     * mainButton lead to battery settings, completing setup and the purchase screen.
     */
    private Button powerButton,addButton,mainButton,app5Button,app6Button,app1Button,app2Button,app3Button,app4Button;
    /**
     * Banner view from the layout; it only gets an ad request while purchASed is false.
     */
    private AdView adView;
    private Switch secondsSwitch,weatherSwitch,fahrenheitSwitch,sixHourSwitch,locationSwitch;
    private EditText ptext;
    /**
     * Captured from the seconds switch before initViews applies the stored value, so it holds the
     * layout's initial checked state rather than the saved preference.
     */
    private Boolean secondsEnabled;
    /**
     * In-memory copies of the six saved package names; each tap handler re-reads its key from
     * prefs first, so a choice saved by a picker dialog is seen on the next tap.
     */
    private String app1Package,app2Package,app3Package,app4Package,app5Package,app6Package;
    /**
     * Read once in initViews from the boolean key "byteninechronograph", default false; while true
     * neither the banner nor the interstitial is requested and the Add handler skips showAd.
     */
    private boolean purchASed;
    /**
     * Set by loadAd once an interstitial has loaded and reset to null after it is dismissed, fails
     * to show, or fails to load; showAd checks it for null before use.
     */
    private InterstitialAd mInterstitialAd;
    Activity mainActivity;
    /**
     * Both are created in onCreate; the delayed runnable in the Add handler uses them to push the
     * click target to this widget id.
     */
    private AppWidgetManager widgetManager;
    private RemoteViews remoteViews;
    /**
     * Widget id from the launching intent's EXTRA_APPWIDGET_ID, or INVALID_APPWIDGET_ID when the
     * extra is absent, for example when the widget's own tap target opens this screen with an
     * intent that carries no id.
     */
    public int appWidgetId;
    /**
     * Built in onCreate with the widget id; initViews hands it to setResult(RESULT_OK) so the host
     * receives the id it expects.
     */
    public Intent resultIntent;

    int counter = 0;
    private final int requestCode = 123;
    /**
     * The activity itself as a Context, so anonymous listeners can pass it where a bare this would
     * mean the listener object.
     */
    Context context = this;
    private String LOG_TAG = "chronographconfigure";
    /**
     * Stays true unless the purchase button or onPause clears it just before calling
     * addButton.performClick(), so only a direct tap on Add can reach showAd.
     */
    Boolean showAdOnAdd = true;

    /**
     * Wires the whole screen and must run after setContentView, because every view is found by id.
     * It starts by setting RESULT_CANCELED and ends by setting RESULT_OK, so a close during setup
     * reports cancel while any close after it returns reports success. Switches and the text field
     * get their stored values before their listeners are attached, so restoring them writes
     * nothing back.
     */
    private void initViews() {
        this.setResult(RESULT_CANCELED);
        SharedPreferences prefs = context.getSharedPreferences("CWW", Context.MODE_PRIVATE);

        // Initialization runs asynchronously and its callback only logs; the ad requests below are
        // issued without waiting for it.
        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus status) {
                Log.e("ads", MobileAds.getInitializationStatus().toString());
            }
        });

        adView = (AdView)findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        // The purchase flag gates both ad types: the banner request right here and the
        // interstitial preload in loadAd, which starts now so an ad may be ready by the time Add
        // is tapped.
        purchASed = prefs.getBoolean("byteninechronograph",false);
        if(!purchASed)
            adView.loadAd(adRequest);
        if(!purchASed)
            loadAd();

        Log.e("ads",String.valueOf(adView.isActivated()));

        // Every callback of this banner listener only logs, so no banner event changes what this
        // screen or the widget does.
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdClicked() {
                // Code to be executed when the user clicks on an ad.
                Log.e("ads", "onAdClicked");
            }

            @Override
            public void onAdClosed() {
                // Code to be executed when the user is about to return
                // to the app after tapping on an ad.
                Log.e("ads", "onAdClosed");
            }

            @Override
            public void onAdFailedToLoad(LoadAdError adError) {
                // Code to be executed when an ad request fails.
                Log.e("ads", "adError "+adError.toString());
            }

            @Override
            public void onAdImpression() {
                // Code to be executed when an impression is recorded
                // for an ad.
                Log.e("ads", "");
            }

            @Override
            public void onAdOpened() {
                // Code to be executed when an ad opens an overlay that
                // covers the screen.
                Log.e("ads", "onAdOpened");
            }
        });

        // The switch ids do not follow the order of the settings: switch1 is seconds, switch4
        // weather, switch5 Fahrenheit, switch6 the six-hour setting and switch7 location, matching
        // the preference keys used further down.
        secondsSwitch = findViewById(R.id.switch1);
        secondsEnabled = secondsSwitch.isChecked();
        ptext = findViewById(R.id.ptext1);



        weatherSwitch = findViewById(R.id.switch4);
        fahrenheitSwitch = findViewById(R.id.switch5);
        sixHourSwitch = findViewById(R.id.switch6);
        locationSwitch = findViewById(R.id.switch7);






        powerButton = findViewById(R.id.btPower);

        // Checks with PowerManager whether this package is already exempt from battery
        // optimization; if so it only shows a toast, otherwise it opens the system request dialog
        // for this package.
        powerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent power = new Intent ();
                power.setAction(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
                PowerManager pm = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
                if(pm.isIgnoringBatteryOptimizations(getPackageName())){
                    Toast.makeText(context,"Battery Optimization is Off, Clocks should run fine",Toast.LENGTH_LONG).show();
                } else{
                    for(int i=0; i<2;i++){
                    Toast.makeText(context,"Please Allow to stop Battery Optimization for Clocks to work",Toast.LENGTH_LONG).show();}
                    // The package: URI names this app, so the system dialog asks about exempting
                    // this package only.
                    Intent intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Uri.parse("package:" + getPackageName()));
                    startActivity(intent);
                }
            }
        });

        addButton = findViewById(R.id.btAdd);
        // Completes configuration: it posts the widget update for one second later, sets RESULT_OK
        // with the widget id, handles the once-per-day interstitial, then finishes. The same
        // handler runs when mainButton or onPause call performClick, with showAdOnAdd already
        // false in both cases.
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Handler() with no argument binds to the calling thread's Looper, here the main
                // thread; finish() does not cancel the post, so the runnable still runs about 1000
                // ms later, after this screen has closed.
                int delay = 1000; // delay for 1 sec.
                Handler handler = new Handler();
                Runnable runnable = new Runnable() {
                    public void run() {
                        // The try block and the finally block perform the same pair of updates;
                        // the last update applied is the ComponentName form, which points
                        // imageView20 on the widget instances of this provider at this configure
                        // activity.
                        try {
                            {

                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(""));
                                // Request code 0 with FLAG_IMMUTABLE; apps targeting Android 12 or
                                // later must state mutability on each PendingIntent, and an
                                // immutable one suits a fixed click target.
                                PendingIntent pendingIntent = PendingIntent.getActivity(NornevanChronographWidgetConfigureActivity.this, 0, intent, PendingIntent.FLAG_IMMUTABLE);
                                remoteViews.setOnClickPendingIntent(R.id.imageView20, pendingIntent);

                                // This first update targets only the widget with appWidgetId,
                                // using the RemoteViews built in onCreate.
                                widgetManager.updateAppWidget(appWidgetId, remoteViews);

                                // Updating by ComponentName applies the views to every widget
                                // instance of NornevanChronographWidget at once, not just the one
                                // being configured.
                                ComponentName thisWidget = new ComponentName(context,
                                        NornevanChronographWidget.class);
                                // This local shadows the remoteViews field, so the field built in
                                // onCreate is left untouched by this update.
                                RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.byteninechronograph_widget);

                                // configIntent carries no EXTRA_APPWIDGET_ID, so opening this
                                // screen from the widget gives appWidgetId INVALID_APPWIDGET_ID,
                                // and initViews then skips writing a configured flag.
                                Intent configIntent = new Intent(context, NornevanChronographWidgetConfigureActivity.class);

                                PendingIntent configPendingIntent = PendingIntent.getActivity(context, 0, configIntent, PendingIntent.FLAG_IMMUTABLE);

                                remoteViews.setOnClickPendingIntent(R.id.imageView20, configPendingIntent);

                                widgetManager.updateAppWidget(thisWidget, remoteViews);


                            }
                        } finally {
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(""));
                            PendingIntent pendingIntent = PendingIntent.getActivity(NornevanChronographWidgetConfigureActivity.this, 0, intent,PendingIntent.FLAG_IMMUTABLE);
                            remoteViews.setOnClickPendingIntent(R.id.imageView20, pendingIntent);

                            widgetManager.updateAppWidget(appWidgetId, remoteViews);

                            ComponentName thisWidget = new ComponentName(context,
                                    NornevanChronographWidget.class);
                            RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.byteninechronograph_widget);

                            Intent configIntent = new Intent(context, NornevanChronographWidgetConfigureActivity.class);

                            PendingIntent configPendingIntent = PendingIntent.getActivity(context, 0, configIntent, PendingIntent.FLAG_IMMUTABLE);

                            remoteViews.setOnClickPendingIntent(R.id.imageView20, configPendingIntent);

                            widgetManager.updateAppWidget(thisWidget, remoteViews);

                        }
                    }
                };
                // Runs delay, 1000 ms, after the click; finish() below runs first, so the update
                // lands after the configure screen is gone.
                handler.postDelayed(runnable, delay);

                // Local copy shadowing the field and carrying the same widget id; setting the
                // result here, before finish(), is what the host reads when the screen closes.
                Intent resultIntent = new Intent();
                resultIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
                setResult(RESULT_OK, resultIntent);
                //determine if this is the first display of the current app today
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
                // Today's date formatted as year-month-day in the default locale; a plain string
                // compare against the stored value detects the first Add of each calendar day, and
                // a missing key is also treated as a new day.
                String currentDateAndTime = sdf.format(new Date());
                String last_date = prefs.getString("byteninechronograph_last_run_date","");
                // For the first Add on a given day the stored date differs, so the date is written
                // and, when not purchased and showAdOnAdd is true, showAd runs; a second Add the
                // same day finds the strings equal and skips the whole block.
                if(!(currentDateAndTime.equals(last_date))) {
                    Log.e(LOG_TAG,"run once pr day: ");
                    // The date is saved even when no ad is shown. So an add that comes from
                    // onPause or the purchase button, or one made while purchased, uses up that
                    // day's slot; an interstitial that had not loaded clears it again.
                    prefs.edit().putString("byteninechronograph_last_run_date",currentDateAndTime).apply();
                    if(!purchASed) {
                       if(showAdOnAdd){showAd();}

                    }
                }

                // finish() makes the activity pause, and onPause calls performClick again. That
                // second pass sets the same result, posts a second delayed update and calls
                // finish() on an activity already finishing; showAdOnAdd is false by then, so no
                // ad is shown, and if showAd had removed the date this pass stores today's date
                // again.
                finish();
            }

        });

        mainButton = findViewById(R.id.btMain);
        // Opens PurchaseActivity, then completes setup without an interstitial; the purchase
        // screen stays in front while this one finishes.
        mainButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(NornevanChronographWidgetConfigureActivity.this,PurchaseActivity.class);
                startActivity(intent);
                showAdOnAdd = false;
                addButton.performClick();
            }
        });
        app1Button = findViewById(R.id.btApp1);
        // Restores slot 1 from prefs: when a package is stored, its icon and label replace the
        // button's look. setCompoundDrawables uses the drawable's own bounds, hence the explicit
        // 110 by 110 pixel bounds; a package no longer installed throws NameNotFoundException and
        // the button keeps its layout appearance.
        app1Package = prefs.getString("byteninechronograph_btApp1Pref", "");
        if(!app1Package.equals("")){
            try {
                ApplicationInfo ai = getPackageManager().getApplicationInfo(app1Package, 0);
                Drawable appIcon = getPackageManager().getApplicationIcon(app1Package);
                String appname = getPackageManager().getApplicationLabel(ai).toString();
                appIcon.setBounds(0,0,110,110);
                app1Button.setCompoundDrawables(null, appIcon, null, null);
                app1Button.setText(appname);
                app1Button.setBackgroundColor(Color.TRANSPARENT);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
        // A tap on a filled slot launches the saved app; a tap on an empty slot opens the picker
        // instead. The key is re-read here rather than trusting app1Package, because the picker
        // only writes prefs.
        app1Button.setOnClickListener(new View.OnClickListener() {
            @Override

            public void onClick(View v) {

                app1Package = prefs.getString("byteninechronograph_btApp1Pref", "");
                if(!app1Package.equals("")){
                    try{
                        // For a package without a launch activity this returns null; any exception
                        // while starting the app is turned into the toast below.
                        Intent intent = getPackageManager().getLaunchIntentForPackage(app1Package);
                        startActivity(intent);

                    }
                    catch (Exception e){
                        Toast.makeText(context, "App cannot be opened", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    // appNames holds the labels shown in the dialog and packages the matching
                    // entries, which are filtered and sorted before any label is read.
                    List<String> appNames = new ArrayList<>();
                    final PackageManager pm = getPackageManager();
//get a list of installed apps.
                    List<ApplicationInfo> packages = pm.getInstalledApplications(PackageManager.GET_META_DATA);
                    List<ApplicationInfo> noneLaunchablePackages = new ArrayList<>();
                    for (ApplicationInfo packageInfo : packages) {
                        if (context.getPackageManager().getLaunchIntentForPackage(packageInfo.packageName) == null) {
                            noneLaunchablePackages.add(packageInfo);
                        }
                    }
                    packages.removeAll(noneLaunchablePackages);

                    // Sort the list by application name
                    Collections.sort(packages, new ApplicationInfo.DisplayNameComparator(pm));
                    for (ApplicationInfo packageInfo : packages) {
                        try {
                            ApplicationInfo ai = getPackageManager().getApplicationInfo(packageInfo.packageName, 0);

                            String appname = getPackageManager().getApplicationLabel(ai).toString();
                            appNames.add(appname);
                        } catch (PackageManager.NameNotFoundException e) {
                            e.printStackTrace();
                        }
                    }

                    // The dialog is built on the activity context; a tap on a row both dismisses
                    // it and saves the pick.
                    AlertDialog.Builder appPickerDialog = new AlertDialog.Builder(context);

                    appPickerDialog.setTitle("Select App");
                    // Row text comes from appNames through the ArrayAdapter, one row per label, in
                    // the sorted order.
                    ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_dropdown_item, appNames);
                    appPickerDialog.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {
                        @SuppressLint("NewApi")
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            // which is the tapped row, mapped back through packages; the choice is
                            // saved with apply(), which writes in the background, and the button
                            // is redrawn with the new icon and label at once.
                            String packageName = packages.get(which).packageName;
                            Log.println(Log.ASSERT, "Appbutton", "App Clicked: "+packageName);
                            SharedPreferences.Editor editor = prefs.edit();
                            editor.putString("byteninechronograph_btApp1Pref", packageName). apply();
                            try {
                                ApplicationInfo ai = getPackageManager().getApplicationInfo(packageName, 0);
                                Drawable appIcon = getPackageManager().getApplicationIcon(packageName);
                                String appname = getPackageManager().getApplicationLabel(ai).toString();
                                appIcon.setBounds(0,0,110,110);
                                app1Button.setCompoundDrawables(null, appIcon, null, null);
                                app1Button.setText(appname);
                                app1Button.setBackgroundColor(Color.TRANSPARENT);
                            } catch (PackageManager.NameNotFoundException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                    appPickerDialog.show();
                }

            }

        });

        // The long press opens the picker even when a package is already saved, so it is the way
        // to replace a slot's app. Returning true consumes the event, so the normal click handler
        // does not also fire.
        app1Button.setOnLongClickListener((new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                List<String> appNames = new ArrayList<>();
                final PackageManager pm = getPackageManager();
//get a list of installed apps.
                List<ApplicationInfo> packages = pm.getInstalledApplications(PackageManager.GET_META_DATA);
                List<ApplicationInfo> noneLaunchablePackages = new ArrayList<>();
                for (ApplicationInfo packageInfo : packages) {
                    if (context.getPackageManager().getLaunchIntentForPackage(packageInfo.packageName) == null) {
                        noneLaunchablePackages.add(packageInfo);
                    }
                }
                packages.removeAll(noneLaunchablePackages);

                // Sort the list by application name
                Collections.sort(packages, new ApplicationInfo.DisplayNameComparator(pm));
                for (ApplicationInfo packageInfo : packages) {
                    try {
                        ApplicationInfo ai = getPackageManager().getApplicationInfo(packageInfo.packageName, 0);

                        String appname = getPackageManager().getApplicationLabel(ai).toString();
                        appNames.add(appname);
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }
                }

                AlertDialog.Builder appPickerDialog = new AlertDialog.Builder(context);

                appPickerDialog.setTitle("Select App");
                ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_dropdown_item, appNames);
                appPickerDialog.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {
                    @SuppressLint("NewApi")
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        String packageName = packages.get(which).packageName;
                        Log.println(Log.ASSERT, "Appbutton", "App Clicked Longclicked: "+packageName);
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putString("byteninechronograph_btApp1Pref", packageName). apply();
                        try {
                            ApplicationInfo ai = getPackageManager().getApplicationInfo(packageName, 0);
                            Drawable appIcon = getPackageManager().getApplicationIcon(packageName);
                            String appname = getPackageManager().getApplicationLabel(ai).toString();
                            appIcon.setBounds(0,0,110,110);
                            app1Button.setCompoundDrawables(null, appIcon, null, null);
                            app1Button.setText(appname);
                            app1Button.setBackgroundColor(Color.TRANSPARENT);
                        } catch (PackageManager.NameNotFoundException e) {
                            e.printStackTrace();
                        }
                    }
                });
                appPickerDialog.show();

                return true;
            }
        }));

        // Slot 2 repeats slot 1 with app2Button and the key "byteninechronograph_btApp2Pref":
        // restore at start, tap to launch or pick, long press to re-pick.
        app2Button = findViewById(R.id.btApp2);
        app2Package = prefs.getString("byteninechronograph_btApp2Pref", "");
        if(!app2Package.equals("")){
            try {
                ApplicationInfo ai = getPackageManager().getApplicationInfo(app2Package, 0);
                Drawable appIcon = getPackageManager().getApplicationIcon(app2Package);
                String appname = getPackageManager().getApplicationLabel(ai).toString();
                appIcon.setBounds(0,0,110,110);
                app2Button.setCompoundDrawables(null, appIcon, null, null);
                app2Button.setText(appname);
                app2Button.setBackgroundColor(Color.TRANSPARENT);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
        // Same launch-or-pick logic as slot 1, reading slot 2's own key fresh on each tap.
        app2Button.setOnClickListener(new View.OnClickListener() {
            @Override

            public void onClick(View v) {

                app2Package = prefs.getString("byteninechronograph_btApp2Pref", "");
                if(!app2Package.equals("")){
                    try{

                        Intent intent = getPackageManager().getLaunchIntentForPackage(app2Package);
                        startActivity(intent);

                    }
                    catch (Exception e){
                        Toast.makeText(context, "App cannot be opened", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    List<String> appNames = new ArrayList<>();
                    final PackageManager pm = getPackageManager();
//get a list of installed apps.
                    List<ApplicationInfo> packages = pm.getInstalledApplications(PackageManager.GET_META_DATA);
                    List<ApplicationInfo> noneLaunchablePackages = new ArrayList<>();
                    for (ApplicationInfo packageInfo : packages) {
                        if (context.getPackageManager().getLaunchIntentForPackage(packageInfo.packageName) == null) {
                            noneLaunchablePackages.add(packageInfo);
                        }
                    }
                    packages.removeAll(noneLaunchablePackages);

                    // Sort the list by application name
                    Collections.sort(packages, new ApplicationInfo.DisplayNameComparator(pm));
                    for (ApplicationInfo packageInfo : packages) {
                        try {
                            ApplicationInfo ai = getPackageManager().getApplicationInfo(packageInfo.packageName, 0);

                            String appname = getPackageManager().getApplicationLabel(ai).toString();
                            appNames.add(appname);
                        } catch (PackageManager.NameNotFoundException e) {
                            e.printStackTrace();
                        }
                    }

                    AlertDialog.Builder appPickerDialog = new AlertDialog.Builder(context);

                    appPickerDialog.setTitle("Select App");
                    ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_dropdown_item, appNames);
                    appPickerDialog.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {
                        @SuppressLint("NewApi")
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            // The row index maps into packages, which was sorted in the same order
                            // as the labels shown.
                            String packageName = packages.get(which).packageName;
                            Log.println(Log.ASSERT, "Appbutton", "App Clicked: "+packageName);
                            SharedPreferences.Editor editor = prefs.edit();
                            editor.putString("byteninechronograph_btApp2Pref", packageName). apply();
                            try {
                                ApplicationInfo ai = getPackageManager().getApplicationInfo(packageName, 0);
                                Drawable appIcon = getPackageManager().getApplicationIcon(packageName);
                                String appname = getPackageManager().getApplicationLabel(ai).toString();
                                appIcon.setBounds(0,0,110,110);
                                app2Button.setCompoundDrawables(null, appIcon, null, null);
                                app2Button.setText(appname);
                                app2Button.setBackgroundColor(Color.TRANSPARENT);
                            } catch (PackageManager.NameNotFoundException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                    appPickerDialog.show();
                }

            }

        });

        // Long press re-picks slot 2 whatever is saved and consumes the event so no launch
        // follows.
        app2Button.setOnLongClickListener((new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                List<String> appNames = new ArrayList<>();
                final PackageManager pm = getPackageManager();
//get a list of installed apps.
                List<ApplicationInfo> packages = pm.getInstalledApplications(PackageManager.GET_META_DATA);
                List<ApplicationInfo> noneLaunchablePackages = new ArrayList<>();
                for (ApplicationInfo packageInfo : packages) {
                    if (context.getPackageManager().getLaunchIntentForPackage(packageInfo.packageName) == null) {
                        noneLaunchablePackages.add(packageInfo);
                    }
                }
                packages.removeAll(noneLaunchablePackages);

                // Sort the list by application name
                Collections.sort(packages, new ApplicationInfo.DisplayNameComparator(pm));
                for (ApplicationInfo packageInfo : packages) {
                    try {
                        ApplicationInfo ai = getPackageManager().getApplicationInfo(packageInfo.packageName, 0);

                        String appname = getPackageManager().getApplicationLabel(ai).toString();
                        appNames.add(appname);
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }
                }

                AlertDialog.Builder appPickerDialog = new AlertDialog.Builder(context);

                appPickerDialog.setTitle("Select App");
                ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_dropdown_item, appNames);
                appPickerDialog.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {
                    @SuppressLint("NewApi")
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        String packageName = packages.get(which).packageName;
                        Log.println(Log.ASSERT, "Appbutton", "App Clicked Longclicked: "+packageName);
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putString("byteninechronograph_btApp2Pref", packageName). apply();
                        try {
                            ApplicationInfo ai = getPackageManager().getApplicationInfo(packageName, 0);
                            Drawable appIcon = getPackageManager().getApplicationIcon(packageName);
                            String appname = getPackageManager().getApplicationLabel(ai).toString();
                            appIcon.setBounds(0,0,110,110);
                            app2Button.setCompoundDrawables(null, appIcon, null, null);
                            app2Button.setText(appname);
                            app2Button.setBackgroundColor(Color.TRANSPARENT);
                        } catch (PackageManager.NameNotFoundException e) {
                            e.printStackTrace();
                        }
                    }
                });
                appPickerDialog.show();

                return true;
            }
        }));

        // Slot 3 follows the same pattern, with the key "byteninechronograph_btApp3Pref" and
        // app3Button.
        app3Button = findViewById(R.id.btApp3);
        app3Package = prefs.getString("byteninechronograph_btApp3Pref", "");
        if(!app3Package.equals("")){
            try {
                ApplicationInfo ai = getPackageManager().getApplicationInfo(app3Package, 0);
                Drawable appIcon = getPackageManager().getApplicationIcon(app3Package);
                String appname = getPackageManager().getApplicationLabel(ai).toString();
                appIcon.setBounds(0,0,110,110);
                app3Button.setCompoundDrawables(null, appIcon, null, null);
                app3Button.setText(appname);
                app3Button.setBackgroundColor(Color.TRANSPARENT);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
        // Launches the saved slot 3 app, or opens the picker when nothing is stored under its key.
        app3Button.setOnClickListener(new View.OnClickListener() {
            @Override

            public void onClick(View v) {

                app3Package = prefs.getString("byteninechronograph_btApp3Pref", "");
                if(!app3Package.equals("")){
                    try{

                        Intent intent = getPackageManager().getLaunchIntentForPackage(app3Package);
                        startActivity(intent);

                    }
                    catch (Exception e){
                        Toast.makeText(context, "App cannot be opened", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    List<String> appNames = new ArrayList<>();
                    final PackageManager pm = getPackageManager();
//get a list of installed apps.
                    List<ApplicationInfo> packages = pm.getInstalledApplications(PackageManager.GET_META_DATA);
                    List<ApplicationInfo> noneLaunchablePackages = new ArrayList<>();
                    for (ApplicationInfo packageInfo : packages) {
                        if (context.getPackageManager().getLaunchIntentForPackage(packageInfo.packageName) == null) {
                            noneLaunchablePackages.add(packageInfo);
                        }
                    }
                    packages.removeAll(noneLaunchablePackages);

                    // Sort the list by application name
                    Collections.sort(packages, new ApplicationInfo.DisplayNameComparator(pm));
                    for (ApplicationInfo packageInfo : packages) {
                        try {
                            ApplicationInfo ai = getPackageManager().getApplicationInfo(packageInfo.packageName, 0);

                            String appname = getPackageManager().getApplicationLabel(ai).toString();
                            appNames.add(appname);
                        } catch (PackageManager.NameNotFoundException e) {
                            e.printStackTrace();
                        }
                    }

                    AlertDialog.Builder appPickerDialog = new AlertDialog.Builder(context);

                    appPickerDialog.setTitle("Select App");
                    ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_dropdown_item, appNames);
                    appPickerDialog.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {
                        @SuppressLint("NewApi")
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            // Saves the tapped entry for slot 3 and redraws app3Button with its
                            // icon and label.
                            String packageName = packages.get(which).packageName;
                            Log.println(Log.ASSERT, "Appbutton", "App Clicked: "+packageName);
                            SharedPreferences.Editor editor = prefs.edit();
                            editor.putString("byteninechronograph_btApp3Pref", packageName). apply();
                            try {
                                ApplicationInfo ai = getPackageManager().getApplicationInfo(packageName, 0);
                                Drawable appIcon = getPackageManager().getApplicationIcon(packageName);
                                String appname = getPackageManager().getApplicationLabel(ai).toString();
                                appIcon.setBounds(0,0,110,110);
                                app3Button.setCompoundDrawables(null, appIcon, null, null);
                                app3Button.setText(appname);
                                app3Button.setBackgroundColor(Color.TRANSPARENT);
                            } catch (PackageManager.NameNotFoundException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                    appPickerDialog.show();
                }

            }

        });

        // Long press re-picks slot 3 regardless of the stored value and consumes the event.
        app3Button.setOnLongClickListener((new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                List<String> appNames = new ArrayList<>();
                final PackageManager pm = getPackageManager();
//get a list of installed apps.
                List<ApplicationInfo> packages = pm.getInstalledApplications(PackageManager.GET_META_DATA);
                List<ApplicationInfo> noneLaunchablePackages = new ArrayList<>();
                for (ApplicationInfo packageInfo : packages) {
                    if (context.getPackageManager().getLaunchIntentForPackage(packageInfo.packageName) == null) {
                        noneLaunchablePackages.add(packageInfo);
                    }
                }
                packages.removeAll(noneLaunchablePackages);

                // Sort the list by application name
                Collections.sort(packages, new ApplicationInfo.DisplayNameComparator(pm));
                for (ApplicationInfo packageInfo : packages) {
                    try {
                        ApplicationInfo ai = getPackageManager().getApplicationInfo(packageInfo.packageName, 0);

                        String appname = getPackageManager().getApplicationLabel(ai).toString();
                        appNames.add(appname);
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }
                }

                AlertDialog.Builder appPickerDialog = new AlertDialog.Builder(context);

                appPickerDialog.setTitle("Select App");
                ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_dropdown_item, appNames);
                appPickerDialog.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {
                    @SuppressLint("NewApi")
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        String packageName = packages.get(which).packageName;
                        Log.println(Log.ASSERT, "Appbutton", "App Clicked Longclicked: "+packageName);
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putString("byteninechronograph_btApp3Pref", packageName). apply();
                        try {
                            ApplicationInfo ai = getPackageManager().getApplicationInfo(packageName, 0);
                            Drawable appIcon = getPackageManager().getApplicationIcon(packageName);
                            String appname = getPackageManager().getApplicationLabel(ai).toString();
                            appIcon.setBounds(0,0,110,110);
                            app3Button.setCompoundDrawables(null, appIcon, null, null);
                            app3Button.setText(appname);
                            app3Button.setBackgroundColor(Color.TRANSPARENT);
                        } catch (PackageManager.NameNotFoundException e) {
                            e.printStackTrace();
                        }
                    }
                });
                appPickerDialog.show();

                return true;
            }
        }));


        // Slot 4 follows the same pattern, with the key "byteninechronograph_btApp4Pref" and
        // app4Button.
        app4Button = findViewById(R.id.btApp4);
        app4Package = prefs.getString("byteninechronograph_btApp4Pref", "");
        if(!app4Package.equals("")){
            try {
                ApplicationInfo ai = getPackageManager().getApplicationInfo(app4Package, 0);
                Drawable appIcon = getPackageManager().getApplicationIcon(app4Package);
                String appname = getPackageManager().getApplicationLabel(ai).toString();
                appIcon.setBounds(0,0,110,110);
                app4Button.setCompoundDrawables(null, appIcon, null, null);
                app4Button.setText(appname);
                app4Button.setBackgroundColor(Color.TRANSPARENT);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
        // Launches the saved slot 4 app, or opens the picker when nothing is stored under its key.
        app4Button.setOnClickListener(new View.OnClickListener() {
            @Override

            public void onClick(View v) {

                app4Package = prefs.getString("byteninechronograph_btApp4Pref", "");
                if(!app4Package.equals("")){
                    try{

                        Intent intent = getPackageManager().getLaunchIntentForPackage(app4Package);
                        startActivity(intent);

                    }
                    catch (Exception e){
                        Toast.makeText(context, "App cannot be opened", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    List<String> appNames = new ArrayList<>();
                    final PackageManager pm = getPackageManager();
//get a list of installed apps.
                    List<ApplicationInfo> packages = pm.getInstalledApplications(PackageManager.GET_META_DATA);
                    List<ApplicationInfo> noneLaunchablePackages = new ArrayList<>();
                    for (ApplicationInfo packageInfo : packages) {
                        if (context.getPackageManager().getLaunchIntentForPackage(packageInfo.packageName) == null) {
                            noneLaunchablePackages.add(packageInfo);
                        }
                    }
                    packages.removeAll(noneLaunchablePackages);

                    // Sort the list by application name
                    Collections.sort(packages, new ApplicationInfo.DisplayNameComparator(pm));
                    for (ApplicationInfo packageInfo : packages) {
                        try {
                            ApplicationInfo ai = getPackageManager().getApplicationInfo(packageInfo.packageName, 0);

                            String appname = getPackageManager().getApplicationLabel(ai).toString();
                            appNames.add(appname);
                        } catch (PackageManager.NameNotFoundException e) {
                            e.printStackTrace();
                        }
                    }

                    AlertDialog.Builder appPickerDialog = new AlertDialog.Builder(context);

                    appPickerDialog.setTitle("Select App");
                    ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_dropdown_item, appNames);
                    appPickerDialog.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {
                        @SuppressLint("NewApi")
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            // Saves the tapped entry for slot 4 and redraws app4Button with its
                            // icon and label.
                            String packageName = packages.get(which).packageName;
                            Log.println(Log.ASSERT, "Appbutton", "App Clicked: "+packageName);
                            SharedPreferences.Editor editor = prefs.edit();
                            editor.putString("byteninechronograph_btApp4Pref", packageName). apply();
                            try {
                                ApplicationInfo ai = getPackageManager().getApplicationInfo(packageName, 0);
                                Drawable appIcon = getPackageManager().getApplicationIcon(packageName);
                                String appname = getPackageManager().getApplicationLabel(ai).toString();
                                appIcon.setBounds(0,0,110,110);
                                app4Button.setCompoundDrawables(null, appIcon, null, null);
                                app4Button.setText(appname);
                                app4Button.setBackgroundColor(Color.TRANSPARENT);
                            } catch (PackageManager.NameNotFoundException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                    appPickerDialog.show();
                }

            }

        });

        // Long press re-picks slot 4 regardless of the stored value and consumes the event.
        app4Button.setOnLongClickListener((new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                List<String> appNames = new ArrayList<>();
                final PackageManager pm = getPackageManager();
//get a list of installed apps.
                List<ApplicationInfo> packages = pm.getInstalledApplications(PackageManager.GET_META_DATA);
                List<ApplicationInfo> noneLaunchablePackages = new ArrayList<>();
                for (ApplicationInfo packageInfo : packages) {
                    if (context.getPackageManager().getLaunchIntentForPackage(packageInfo.packageName) == null) {
                        noneLaunchablePackages.add(packageInfo);
                    }
                }
                packages.removeAll(noneLaunchablePackages);

                // Sort the list by application name
                Collections.sort(packages, new ApplicationInfo.DisplayNameComparator(pm));
                for (ApplicationInfo packageInfo : packages) {
                    try {
                        ApplicationInfo ai = getPackageManager().getApplicationInfo(packageInfo.packageName, 0);

                        String appname = getPackageManager().getApplicationLabel(ai).toString();
                        appNames.add(appname);
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }
                }

                AlertDialog.Builder appPickerDialog = new AlertDialog.Builder(context);

                appPickerDialog.setTitle("Select App");
                ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_dropdown_item, appNames);
                appPickerDialog.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {
                    @SuppressLint("NewApi")
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        String packageName = packages.get(which).packageName;
                        Log.println(Log.ASSERT, "Appbutton", "App Clicked Longclicked: "+packageName);
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putString("byteninechronograph_btApp4Pref", packageName). apply();
                        try {
                            ApplicationInfo ai = getPackageManager().getApplicationInfo(packageName, 0);
                            Drawable appIcon = getPackageManager().getApplicationIcon(packageName);
                            String appname = getPackageManager().getApplicationLabel(ai).toString();
                            appIcon.setBounds(0,0,110,110);
                            app4Button.setCompoundDrawables(null, appIcon, null, null);
                            app4Button.setText(appname);
                            app4Button.setBackgroundColor(Color.TRANSPARENT);
                        } catch (PackageManager.NameNotFoundException e) {
                            e.printStackTrace();
                        }
                    }
                });
                appPickerDialog.show();

                return true;
            }
        }));




        // Slot 5 follows the same pattern, with the key "byteninechronograph_btApp5Pref" and
        // app5Button.
        app5Button = findViewById(R.id.btApp5);
        app5Package = prefs.getString("byteninechronograph_btApp5Pref", "");
        if(!app5Package.equals("")){
            try {
                ApplicationInfo ai = getPackageManager().getApplicationInfo(app5Package, 0);
                Drawable appIcon = getPackageManager().getApplicationIcon(app5Package);
                String appname = getPackageManager().getApplicationLabel(ai).toString();
                appIcon.setBounds(0,0,110,110);
                app5Button.setCompoundDrawables(null, appIcon, null, null);
                app5Button.setText(appname);
                app5Button.setBackgroundColor(Color.TRANSPARENT);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
        // Launches the saved slot 5 app, or opens the picker when nothing is stored under its key.
        app5Button.setOnClickListener(new View.OnClickListener() {
            @Override

            public void onClick(View v) {

                app5Package = prefs.getString("byteninechronograph_btApp5Pref", "");
                if(!app5Package.equals("")){
                    try{

                        Intent intent = getPackageManager().getLaunchIntentForPackage(app5Package);
                        startActivity(intent);

                    }
                    catch (Exception e){
                        Toast.makeText(context, "App cannot be opened", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    List<String> appNames = new ArrayList<>();
                    final PackageManager pm = getPackageManager();
//get a list of installed apps.
                    List<ApplicationInfo> packages = pm.getInstalledApplications(PackageManager.GET_META_DATA);
                    List<ApplicationInfo> noneLaunchablePackages = new ArrayList<>();
                    for (ApplicationInfo packageInfo : packages) {
                        if (context.getPackageManager().getLaunchIntentForPackage(packageInfo.packageName) == null) {
                            noneLaunchablePackages.add(packageInfo);
                        }
                    }
                    packages.removeAll(noneLaunchablePackages);

                    // Sort the list by application name
                    Collections.sort(packages, new ApplicationInfo.DisplayNameComparator(pm));
                    for (ApplicationInfo packageInfo : packages) {
                        try {
                            ApplicationInfo ai = getPackageManager().getApplicationInfo(packageInfo.packageName, 0);

                            String appname = getPackageManager().getApplicationLabel(ai).toString();
                            appNames.add(appname);
                        } catch (PackageManager.NameNotFoundException e) {
                            e.printStackTrace();
                        }
                    }

                    AlertDialog.Builder appPickerDialog = new AlertDialog.Builder(context);

                    appPickerDialog.setTitle("Select App");
                    ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_dropdown_item, appNames);
                    appPickerDialog.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {
                        @SuppressLint("NewApi")
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            // Saves the tapped entry for slot 5 and redraws app5Button with its
                            // icon and label.
                            String packageName = packages.get(which).packageName;
                            Log.println(Log.ASSERT, "Appbutton", "App Clicked: "+packageName);
                            SharedPreferences.Editor editor = prefs.edit();
                            editor.putString("byteninechronograph_btApp5Pref", packageName). apply();
                            try {
                                ApplicationInfo ai = getPackageManager().getApplicationInfo(packageName, 0);
                                Drawable appIcon = getPackageManager().getApplicationIcon(packageName);
                                String appname = getPackageManager().getApplicationLabel(ai).toString();
                                appIcon.setBounds(0,0,110,110);
                                app5Button.setCompoundDrawables(null, appIcon, null, null);
                                app5Button.setText(appname);
                                app5Button.setBackgroundColor(Color.TRANSPARENT);
                            } catch (PackageManager.NameNotFoundException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                    appPickerDialog.show();
                }

            }

        });

        // Long press re-picks slot 5 regardless of the stored value and consumes the event.
        app5Button.setOnLongClickListener((new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                List<String> appNames = new ArrayList<>();
                final PackageManager pm = getPackageManager();
//get a list of installed apps.
                List<ApplicationInfo> packages = pm.getInstalledApplications(PackageManager.GET_META_DATA);
                List<ApplicationInfo> noneLaunchablePackages = new ArrayList<>();
                for (ApplicationInfo packageInfo : packages) {
                    if (context.getPackageManager().getLaunchIntentForPackage(packageInfo.packageName) == null) {
                        noneLaunchablePackages.add(packageInfo);
                    }
                }
                packages.removeAll(noneLaunchablePackages);

                // Sort the list by application name
                Collections.sort(packages, new ApplicationInfo.DisplayNameComparator(pm));
                for (ApplicationInfo packageInfo : packages) {
                    try {
                        ApplicationInfo ai = getPackageManager().getApplicationInfo(packageInfo.packageName, 0);

                        String appname = getPackageManager().getApplicationLabel(ai).toString();
                        appNames.add(appname);
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }
                }

                AlertDialog.Builder appPickerDialog = new AlertDialog.Builder(context);

                appPickerDialog.setTitle("Select App");
                ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_dropdown_item, appNames);
                appPickerDialog.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {
                    @SuppressLint("NewApi")
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        String packageName = packages.get(which).packageName;
                        Log.println(Log.ASSERT, "Appbutton", "App Clicked Longclicked: "+packageName);
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putString("byteninechronograph_btApp5Pref", packageName). apply();
                        try {
                            ApplicationInfo ai = getPackageManager().getApplicationInfo(packageName, 0);
                            Drawable appIcon = getPackageManager().getApplicationIcon(packageName);
                            String appname = getPackageManager().getApplicationLabel(ai).toString();
                            appIcon.setBounds(0,0,110,110);
                            app5Button.setCompoundDrawables(null, appIcon, null, null);
                            app5Button.setText(appname);
                            app5Button.setBackgroundColor(Color.TRANSPARENT);
                        } catch (PackageManager.NameNotFoundException e) {
                            e.printStackTrace();
                        }
                    }
                });
                appPickerDialog.show();

                return true;
            }
        }));


        // Slot 6, the last one, follows the same pattern, with the key
        // "byteninechronograph_btApp6Pref" and app6Button.
        app6Button = findViewById(R.id.btApp6);
        app6Package = prefs.getString("byteninechronograph_btApp6Pref", "");
        if(!app6Package.equals("")){
            try {
                ApplicationInfo ai = getPackageManager().getApplicationInfo(app6Package, 0);
                Drawable appIcon = getPackageManager().getApplicationIcon(app6Package);
                String appname = getPackageManager().getApplicationLabel(ai).toString();
                appIcon.setBounds(0,0,110,110);
                app6Button.setCompoundDrawables(null, appIcon, null, null);
                app6Button.setText(appname);
                app6Button.setBackgroundColor(Color.TRANSPARENT);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
        // Launches the saved slot 6 app, or opens the picker when nothing is stored under its key.
        app6Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                app6Package = prefs.getString("byteninechronograph_btApp6Pref", "");
                if(!app6Package.equals("")){
                    try{

                        Intent intent = getPackageManager().getLaunchIntentForPackage(app6Package);
                        startActivity(intent);

                    }
                    catch (Exception e){
                        Toast.makeText(context, "App cannot be opened", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    List<String> appNames = new ArrayList<>();
                    final PackageManager pm = getPackageManager();
//get a list of installed apps.
                    List<ApplicationInfo> packages = pm.getInstalledApplications(PackageManager.GET_META_DATA);
                    List<ApplicationInfo> noneLaunchablePackages = new ArrayList<>();
                    for (ApplicationInfo packageInfo : packages) {
                        if (context.getPackageManager().getLaunchIntentForPackage(packageInfo.packageName) == null) {
                            noneLaunchablePackages.add(packageInfo);
                        }
                    }
                    packages.removeAll(noneLaunchablePackages);

                    // Sort the list by application name
                    Collections.sort(packages, new ApplicationInfo.DisplayNameComparator(pm));
                    for (ApplicationInfo packageInfo : packages) {
                        try {
                            ApplicationInfo ai = getPackageManager().getApplicationInfo(packageInfo.packageName, 0);

                            String appname = getPackageManager().getApplicationLabel(ai).toString();
                            appNames.add(appname);
                        } catch (PackageManager.NameNotFoundException e) {
                            e.printStackTrace();
                        }
                    }

                    AlertDialog.Builder appPickerDialog = new AlertDialog.Builder(context);

                    appPickerDialog.setTitle("Select App");
                    ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_dropdown_item, appNames);
                    appPickerDialog.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {
                        @SuppressLint("NewApi")
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            // Saves the tapped entry for slot 6 and redraws app6Button with its
                            // icon and label.
                            String packageName = packages.get(which).packageName;
                            Log.println(Log.ASSERT, "Appbutton", "App Clicked: "+packageName);
                            SharedPreferences.Editor editor = prefs.edit();
                            editor.putString("byteninechronograph_btApp6Pref", packageName). apply();
                            try {
                                ApplicationInfo ai = getPackageManager().getApplicationInfo(packageName, 0);
                                Drawable appIcon = getPackageManager().getApplicationIcon(packageName);
                                String appname = getPackageManager().getApplicationLabel(ai).toString();
                                appIcon.setBounds(0,0,110,110);
                                app6Button.setCompoundDrawables(null, appIcon, null, null);
                                app6Button.setText(appname);
                                app6Button.setBackgroundColor(Color.TRANSPARENT);
                            } catch (PackageManager.NameNotFoundException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                    appPickerDialog.show();
                }

            }

        });

        // Long press re-picks slot 6 regardless of the stored value and consumes the event.
        app6Button.setOnLongClickListener((new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                List<String> appNames = new ArrayList<>();
                final PackageManager pm = getPackageManager();
//get a list of installed apps.
                List<ApplicationInfo> packages = pm.getInstalledApplications(PackageManager.GET_META_DATA);
                List<ApplicationInfo> noneLaunchablePackages = new ArrayList<>();
                for (ApplicationInfo packageInfo : packages) {
                    if (context.getPackageManager().getLaunchIntentForPackage(packageInfo.packageName) == null) {
                        noneLaunchablePackages.add(packageInfo);
                    }
                }
                packages.removeAll(noneLaunchablePackages);

                // Sort the list by application name
                Collections.sort(packages, new ApplicationInfo.DisplayNameComparator(pm));
                for (ApplicationInfo packageInfo : packages) {
                    try {
                        ApplicationInfo ai = getPackageManager().getApplicationInfo(packageInfo.packageName, 0);

                        String appname = getPackageManager().getApplicationLabel(ai).toString();
                        appNames.add(appname);
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }
                }

                AlertDialog.Builder appPickerDialog = new AlertDialog.Builder(context);

                appPickerDialog.setTitle("Select App");
                ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_dropdown_item, appNames);
                appPickerDialog.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {
                    @SuppressLint("NewApi")
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        String packageName = packages.get(which).packageName;
                        Log.println(Log.ASSERT, "Appbutton", "App Clicked Longclicked: "+packageName);
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putString("byteninechronograph_btApp6Pref", packageName). apply();
                        try {
                            ApplicationInfo ai = getPackageManager().getApplicationInfo(packageName, 0);
                            Drawable appIcon = getPackageManager().getApplicationIcon(packageName);
                            String appname = getPackageManager().getApplicationLabel(ai).toString();
                            appIcon.setBounds(0,0,110,110);
                            app6Button.setCompoundDrawables(null, appIcon, null, null);
                            app6Button.setText(appname);
                            app6Button.setBackgroundColor(Color.TRANSPARENT);
                        } catch (PackageManager.NameNotFoundException e) {
                            e.printStackTrace();
                        }
                    }
                });
                appPickerDialog.show();

                return true;
            }
        }));

        // Missing keys fall back to defaults: seconds shown, personal text empty. The values are
        // applied with setChecked and setText before the listeners are attached below, so
        // restoring the state causes no write.
        boolean showSeconds = prefs.getBoolean("byteninechronograph_secswitch", true);
        String perstext = prefs.getString("byteninechronograph_perstext1", "");
        ptext.setText(perstext);
        if(showSeconds)
            secondsSwitch.setChecked(true);
        else
            secondsSwitch.setChecked(false);
       // Each toggle stores the new state under "byteninechronograph_secswitch" through a fresh
       // editor on the same "CWW" file that prefs reads.
       secondsSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
           @SuppressLint("ApplySharedPref")
           @Override
           public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
               SharedPreferences.Editor editor;
               if(b) {
                   editor = getSharedPreferences("CWW", Context.MODE_PRIVATE).edit();
                   editor.putBoolean("byteninechronograph_secswitch", true);

               } else {
                   editor = getSharedPreferences("CWW", Context.MODE_PRIVATE).edit();
                   editor.putBoolean("byteninechronograph_secswitch", false);
               }
               editor.apply();
           }
       });
       // Only afterTextChanged acts: every edit stores the whole current text, one apply() per
       // keystroke, so the saved value tracks the field as typed.
       ptext.addTextChangedListener(new TextWatcher() {
           @Override
           public void beforeTextChanged(CharSequence s, int start, int count, int after) {

           }

           @Override
           public void onTextChanged(CharSequence s, int start, int before, int count) {

           }

           @Override
           public void afterTextChanged(Editable s) {
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("byteninechronograph_perstext1", s.toString());
                    editor.apply();
           }
       });

        // Weather defaults to on; when it is on at start, requestLocation runs immediately, which
        // can open the permission dialog during setup.
        boolean showWeather = prefs.getBoolean("byteninechronograph_showWeather", true);
        if(showWeather){
            weatherSwitch.setChecked(true);
            requestLocation(context);
        }
        else
            weatherSwitch.setChecked(false);
        // Switching weather on saves the flag and asks for location again; switching it off only
        // saves the flag and leaves any granted permission in place.
        weatherSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @SuppressLint("ApplySharedPref")
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if(b) {


                    SharedPreferences.Editor editor = getSharedPreferences("CWW", Context.MODE_PRIVATE).edit();
                    editor.putBoolean("byteninechronograph_showWeather",true);
                    editor.apply();
                    requestLocation(context);

                } else {


                    SharedPreferences.Editor editor = getSharedPreferences("CWW", Context.MODE_PRIVATE).edit();
                    editor.putBoolean("byteninechronograph_showWeather",false);
                    editor.apply();

                }

            }
        });
        // Fahrenheit defaults to off when the key is missing; the listener below stores each
        // toggle under "byteninechronograph_fahrenheit".
        boolean useFahrenheit = prefs.getBoolean("byteninechronograph_fahrenheit", false);
        if(useFahrenheit)
            fahrenheitSwitch.setChecked(true);
        else
            fahrenheitSwitch.setChecked(false);
        fahrenheitSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @SuppressLint("ApplySharedPref")
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                SharedPreferences.Editor editor;
                if(b) {

                    editor = getSharedPreferences("CWW", Context.MODE_PRIVATE).edit();
                    editor.putBoolean("byteninechronograph_fahrenheit",true);

                } else {

                    editor = getSharedPreferences("CWW", Context.MODE_PRIVATE).edit();
                    editor.putBoolean("byteninechronograph_fahrenheit",false);
                }
                editor.apply();
            }
        });

        // The six-hour setting defaults to on when the key is missing; each toggle is stored under
        // "byteninechronograph_6hour".
        boolean show6Hour = prefs.getBoolean("byteninechronograph_6hour", true);
        if(show6Hour)
            sixHourSwitch.setChecked(true);
        else
            sixHourSwitch.setChecked(false);
        sixHourSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @SuppressLint("ApplySharedPref")
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                SharedPreferences.Editor editor;
                if(b) {

                    editor = getSharedPreferences("CWW", Context.MODE_PRIVATE).edit();
                    editor.putBoolean("byteninechronograph_6hour",true);

                } else {
                    editor = getSharedPreferences("CWW", Context.MODE_PRIVATE).edit();
                    editor.putBoolean("byteninechronograph_6hour",false);
                }
                editor.apply();
            }
        });

        // Showing the location defaults to off; its listener stores each toggle under
        // "byteninechronograph_showLocation" the same way as the other switches.
        boolean showLocation = prefs.getBoolean("byteninechronograph_showLocation", false);
        if(showLocation)
            locationSwitch.setChecked(true);
        else
            locationSwitch.setChecked(false);
        locationSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @SuppressLint("ApplySharedPref")
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                SharedPreferences.Editor editor;
                if(b) {

                    editor = getSharedPreferences("CWW", Context.MODE_PRIVATE).edit();
                    editor.putBoolean("byteninechronograph_showLocation",true);
                } else {
                    editor = getSharedPreferences("CWW", Context.MODE_PRIVATE).edit();
                    editor.putBoolean("byteninechronograph_showLocation",false);
                }


                editor.apply();
            }
        });

        // From here on the host receives RESULT_OK with the widget id however the screen closes,
        // replacing the RESULT_CANCELED set at the top of this method.
        setResult(RESULT_OK, resultIntent);
        // Mark this widget as configured so it is not removed as unconfigured
        if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
            // For widget id 42 the key is "appwidget42_configured"; Locale.ENGLISH keeps the
            // digits ASCII whatever the device locale, so the key matches the one
            // deleteUnconfiguredWidgets builds.
            String configuredKey = String.format(Locale.ENGLISH, "appwidget%d_configured", appWidgetId);
            getSharedPreferences("CWW", Context.MODE_PRIVATE).edit().putBoolean(configuredKey, true).apply();
        }
        // Called after the flag above is written, so the widget being configured is kept while
        // other ids of this provider without a flag are deleted.
        deleteUnconfiguredWidgets();
    }

    /**
     * Shows the preloaded interstitial over this activity when loadAd has one ready;
     * mInterstitialAd is non-null only between a successful load and its dismissal or failed show.
     * Otherwise it logs and removes the "byteninechronograph_last_run_date" key.
     */
    private void showAd() {
        if (mInterstitialAd != null) {
            mInterstitialAd.show(this);
        } else {
            Log.e(LOG_TAG,"Ad did not load");
            context.getSharedPreferences("CWW", Context.MODE_PRIVATE).edit().remove("byteninechronograph_last_run_date").apply();
        }
    }

    /**
     * For each id of NornevanChronographWidget, an id whose "appwidget%d_configured" key is true
     * counts as configured; any other id is released through AppWidgetHost.deleteAppWidgetId.
     * widgetIdsAreOk only chooses the log line: true when at least one id is configured, and with
     * no ids at all the loop does not run and the NOT OK line is logged.
     */
    private void deleteUnconfiguredWidgets(){
        AppWidgetManager mAppWidgetManager   = AppWidgetManager.getInstance(this);
        AppWidgetHost    mAppWidgetHost      = new AppWidgetHost(this, 1);
        SharedPreferences prefs = getSharedPreferences("CWW", Context.MODE_PRIVATE);
        boolean widgetIdsAreOk = false;
        // Get all Ids for this widget.
        ComponentName thisAppWidget = new ComponentName(this, NornevanChronographWidget.class);
        int[] appWidgetIds = mAppWidgetManager.getAppWidgetIds(thisAppWidget);
        for (int appWidgetId : appWidgetIds) {
            Log.println(Log.ASSERT,"configure","Checking WidgetId "+appWidgetId);
            boolean widgetIsConfigured = prefs.getBoolean(String.format(Locale.ENGLISH, "appwidget%d_configured",appWidgetId), false);
            if (widgetIsConfigured)
                widgetIdsAreOk = true;
            else mAppWidgetHost.deleteAppWidgetId(appWidgetId);
        }
        if (widgetIdsAreOk)
            Log.println(Log.ASSERT,"configure","WidgetId OK");
        else
            Log.println(Log.ASSERT,"configure","WidgetId NOT OK DELETED");
    }

    /**
     * Returns true only when fine or coarse location is granted already, and only then
     * refreshes the location. Otherwise it asks for both with request code 1 and returns false
     * while the dialog is pending.
     */
    public boolean requestLocation(Context context) {
        // Either location permission is enough; when one is already granted, the location update
        // runs at once and nothing is asked.
        if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            WeatherFetcher.updateLocation(context);
            return true;
        } else {
            // Set before the request so that the pause caused by the permission dialog makes
            // onPause return early instead of finishing setup.
            permissionRequestPending = true;
            // Request code 1 is the value onRequestPermissionsResult checks to clear the pending
            // flag and act on the answer.
            ActivityCompat.requestPermissions(this, new String[]{ Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION }, 1);
            return false;
        }
    }

    /**
     * Starts an asynchronous load of one interstitial; the result arrives through the callback, so
     * a tap on Add before it arrives finds mInterstitialAd null and showAd shows nothing.
     */
    public void loadAd(){
        AdRequest adRequest = new AdRequest.Builder().build();
        InterstitialAd.load(this,"YOUR_AD_UNIT_ID", adRequest,
                new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdLoaded(@NonNull InterstitialAd interstitialAd) {
                        // The mInterstitialAd reference will be null until
                        // an ad is loaded.
                        mInterstitialAd = interstitialAd;
                        Log.i(LOG_TAG, "onAdLoaded");
                        // Full-screen callbacks are attached as soon as the ad loads, so they are
                        // in place before showAd can present it.
                        mInterstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                            @Override
                            public void onAdDismissedFullScreenContent() {
                                // Called when fullscreen content is dismissed.
                                // Make sure to set your reference to null so you don't
                                // show it a second time.
                                mInterstitialAd = null;
                                Log.d("TAG", "The ad was dismissed.");
                            }

                            @Override
                            public void onAdFailedToShowFullScreenContent(AdError adError) {
                                // Called when fullscreen content failed to show.
                                // Make sure to set your reference to null so you don't
                                // show it a second time.
                                mInterstitialAd = null;
                                Log.d("TAG", "The ad failed to show.");
                            }

                            @Override
                            public void onAdShowedFullScreenContent() {
                                // Called when fullscreen content is shown.
                                Log.d("TAG", "The ad was shown.");
                            }
                        });
                    }

                    @Override
                    public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                        // Handle the error
                        Log.i(LOG_TAG, loadAdError.getMessage());
                        // On a failed load the reference is cleared and the domain, code and
                        // message are logged; no retry is made here.
                        mInterstitialAd = null;

                        String error =
                                String.format(
                                        "domain: %s, code: %d, message: %s",
                                        loadAdError.getDomain(), loadAdError.getCode(), loadAdError.getMessage());
                        Log.e(LOG_TAG,error);
                        
                    }
                });
    }

    /**
     * Turns the window into a bottom panel: full width, bottom-centre gravity, and a height of 60
     * percent of the display, so a display 2000 pixels tall gives (int)(2000 * 0.60) = 1200.
     * Clearing FLAG_DIM_BEHIND leaves the content behind undimmed. It runs here because
     * updateViewLayout needs the decor view to be attached to the window manager.
     */
    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        View view = getWindow().getDecorView();
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) view.getLayoutParams();
        params.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        params.x = 0;
        params.y = 0;
        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        params.height = (int)(getResources().getDisplayMetrics().heightPixels*0.60);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        getWindowManager().updateViewLayout(view, params);
    }

    /**
     * Order matters: the cancel result goes first, then the layout, then the fields initViews
     * reads (widgetManager, remoteViews, appWidgetId, resultIntent), and initViews comes last.
     */
    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        // Setting RESULT_CANCELED right away means a screen closed before the result intent exists
        // reports cancel.
        setResult(RESULT_CANCELED);
        setContentView(R.layout.activity_byteninechronograph_widget_configure);

        widgetManager = AppWidgetManager.getInstance(this);
        remoteViews = new RemoteViews(getPackageName(),R.layout.byteninechronograph_widget);

        appWidgetId = getIntent().getIntExtra(
                AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        resultIntent = new Intent();
        // The id is attached even to the cancel result, so the host can match the reply to the
        // widget being placed.
        resultIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        setResult(RESULT_CANCELED, resultIntent);
        // startForegroundService is used from Android 8.0, API 26, where apps in the background
        // may not start plain services; earlier versions use startService.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(new Intent(context, ForegroundService.class));
        } else {
            context.startService(new Intent(context, ForegroundService.class));
        }

        if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID
                && appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            finish();
        }


        BatteryOptimizer.checkAndRequest (context);


        initViews();
    }


    /**
     * Only logs before and after the framework's own teardown; no state is saved or released here.
     */
    @SuppressLint("ApplySharedPref")
    @Override
    public void onDestroy() {
        Log.println(Log.ASSERT,"clockwidget","----------------------In ONDESTROY CONFIGURE starting alarm ------------------------------------");


        super.onDestroy();
        Log.println(Log.ASSERT,"clockwidget","On Destroy - Configure");

    }

    /**
     * True from requestPermissions until onRequestPermissionsResult reports request code 1;
     * onPause reads it to avoid completing setup while the system dialog covers this screen.
     */
    private boolean permissionRequestPending = false;

    /**
     * Results come in the order asked for, fine then coarse, so either index being granted starts
     * a location update. If the request is interrupted the arrays can be empty, and the length
     * check keeps the indexes in range.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 1) {
            permissionRequestPending = false;
            if (grantResults.length == 2 && (grantResults[0] == PackageManager.PERMISSION_GRANTED
                    || grantResults[1] == PackageManager.PERMISSION_GRANTED)) {
                WeatherFetcher.updateLocation(context);
            }
        }
    }

    /**
     * onPause runs not only when the user leaves but also after finish() from the Add handler, so
     * the Add path must cope with running a second time.
     */
    @Override
    public void onPause() {
        super.onPause();
        Log.println(Log.ASSERT,"clockwidget","On Pause - Configure");
        // The permission dialog and a rotation, which makes this screen again, commit nothing.
        if (permissionRequestPending || isChangingConfigurations()) return;
        showAdOnAdd = false;
        // Any pause finishes configuration with RESULT_OK, and no interstitial is shown. This
        // includes the battery settings screen from the power button and the purchase screen,
        // but not the location permission dialog from requestLocation, which returns above.
        addButton.performClick();

    }





    /**
     * Only logs; mainActivity is compared with PurchaseActivity just to choose the log message.
     */
    @Override
    public void onStop() {

        super.onStop();
        Log.println(Log.ASSERT,"clockwidget","On Stop - Configure");
        if(mainActivity instanceof PurchaseActivity)
            Log.println(Log.ASSERT,"clockwidget","***MainActivity is ACTIVE");
        else
            Log.println(Log.ASSERT,"clockwidget","***MainActivity is NOT ACTIVE");

    }

}
