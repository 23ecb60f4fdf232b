/*
 * Runs the settings screen that finishes placing or re-opening a grey analog clock widget, storing
 * every choice in the "CWW" shared preferences file. onCreate reads the widget id from the
 * launching intent, starts the foreground service and hands off to initViews, which wires ad
 * loading, six app-shortcut buttons, five switches and a text field, each writing to its own
 * preference key. Every way out goes through the add button's handler: the add button itself, the
 * main button, and onPause when another screen takes over. That handler returns RESULT_OK with the
 * widget id, schedules a widget refresh one second later and finishes. Location permission state
 * is shared between ensureLocationWeather, onRequestPermissionsResult and onPause through
 * permissionRequestPending, so the permission dialog does not count as leaving the screen.
 */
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
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RemoteViews;
import android.widget.Switch;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;

import app.clockwidget.BatteryOptimizer;
import app.clockwidget.WeatherFetcher;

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

/**
 * The configuration screen for the {@link GreyAnalogWidget GreyAnalogWidget} AppWidget.
 */
public class GreyAnalogWidgetConfigureActivity extends Activity {

    int counter = 0;
    /**
     * The parameter of onRequestPermissionsResult has the same name and shadows this field inside
     * that method, so the check there compares against the literal 1 passed by
     * ensureLocationWeather, not against this value.
     */
    private final int requestCode = 123;
    /**
     * Read from EXTRA_APPWIDGET_ID of the launching intent in onCreate, defaulting to
     * INVALID_APPWIDGET_ID when the extra is absent. It goes into both result intents, into the
     * per-id "configured" key written at the end of initViews, and into the per-widget update in
     * the add button's delayed refresh.
     */
    public int widgetId;
    /**
     * Set in onCreate before initViews runs; the add button's delayed Runnable reads both this and
     * remoteViews, so they must be assigned before any click can happen.
     */
    private AppWidgetManager appWidgetManager;
    private RemoteViews remoteViews;
    /**
     * Holds only the widget id extra; onCreate returns it with RESULT_CANCELED and the end of
     * initViews returns it with RESULT_OK.
     */
    public Intent resultIntent;
    /**
     * The activity used as its own Context; field initializers run before onCreate, but the value
     * is only used from onCreate onward, once the activity is attached.
     */
    Context context = this;
    private Button mainButton;
    private Button addButton;
    private Switch secSwitch;
    private Switch weatherSwitch;
    private Switch fahrenheitSwitch;
    private Switch sixHourSwitch;
    private Switch locationSwitch;
    private Button powerButton;
    private Boolean secSwitchOn;
    private EditText personalText;
    private Button app1Button;
    private Button app2Button;
    private Button app3Button;
    private Button app4Button;
    private Button app5Button;
    private Button app6Button;
    /**
     * These six cache the package saved for each shortcut slot, but each click handler re-reads
     * its preference key first, so a choice made through the picker is seen on the next click even
     * without touching the field.
     */
    private String app1Package;
    private String app2Package;
    private String app3Package;
    private String app4Package;
    private String app5Package;
    private String app6Package;
    private String logTag = "greyanalogconfigure";
    private AdView adView;
    /**
     * Stays null until the asynchronous load succeeds, and is set back to null after the ad is
     * dismissed or fails to show, so a used interstitial is never shown a second time.
     */
    private InterstitialAd interstitialAd;
    /**
     * Starts true and is only ever set to false, by the main button and by onPause; once false,
     * the add button's handler skips the interstitial for the rest of this screen's life.
     */
    Boolean adAllowed = true;
    /**
     * True when the preference key "greyanalog" holds true; it then suppresses both the banner
     * request and the interstitial preload and show.
     */
    private boolean adsRemoved;
    /**
     * Only read in onStop; instanceof yields false whenever the field is null.
     */
    Activity mainActivity;

    /**
     * Builds the whole screen and must run after setContentView, because every findViewById here
     * depends on it, and after widgetId is read, because the configured marker written at the end
     * uses it. It first sets up ads, then attaches handlers for the power, add and main buttons,
     * then the six shortcut slots, then restores and watches the switches and text field. It ends
     * by reporting RESULT_OK and removing stale widget ids.
     */
    private void initViews() {

        // Sets a cancelled result without the widget id extra, overriding the one onCreate set; it
        // stays in force until the RESULT_OK call at the end of this method.
        this.setResult(RESULT_CANCELED);

        // Mode 0 is MODE_PRIVATE. Every key this screen writes is either prefixed "greyanalog_" or
        // is the per-widget "appwidgetN_configured" marker, so these settings sit beside other
        // keys in the same "CWW" file without clashing.
        SharedPreferences settings = context.getSharedPreferences("CWW", 0);

        // Initialization completes asynchronously; the callback only logs the adapter status, and
        // the ad requests below are issued without waiting for it.
        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
                Log.e("ads", MobileAds.getInitializationStatus().toString());
            }
        });
        adView = (AdView) findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder()
                .build();
        // A missing key reads as false, so ads are shown until something stores true under
        // "greyanalog".
        adsRemoved = settings.getBoolean("greyanalog", false);
        // The banner view is still found and given a listener below even when ads are removed; it
        // simply never receives a request.
        if (!adsRemoved) {
            adView.loadAd(adRequest);
        }
        // Starts the interstitial download as early as possible, so there is a chance it has
        // finished by the time the add button tries to show it; loading is asynchronous and may
        // still be in flight.
        if (!adsRemoved) {
            loadInterstitial();
        }
        Log.e("ads", String.valueOf(adView.isActivated()));


        // Logging only; no banner event changes state in this screen.
        adView.setAdListener(new com.google.android.gms.ads.AdListener() {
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
            public void onAdImpression() {
                Log.e("ads", "");
            }

            @Override
            public void onAdOpened() {
                Log.e("ads", "onAdOpened");
            }
        });


        //Retrieve the switch state


        this.secSwitch = (Switch) findViewById(R.id.switch1);
        secSwitchOn = secSwitch.isChecked();

        // The text field is restored from "greyanalog_perstext1" further down, before its watcher
        // is attached.
        this.personalText = findViewById(R.id.ptext1);

        this.weatherSwitch = (Switch) findViewById(R.id.switch4);
        this.fahrenheitSwitch = (Switch) findViewById(R.id.switch5);
        this.sixHourSwitch = (Switch) findViewById(R.id.switch6);
        this.locationSwitch = (Switch) findViewById(R.id.switch7);

        // Opens the system prompt that lets the user exempt this package from battery
        // optimization, unless it is already exempt.
        powerButton = (Button) findViewById(R.id.btPower);
        powerButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                Intent intent = new Intent();

                intent.setAction(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);

                PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);

                // When the package is already exempt only a toast is shown and no screen is
                // opened, so the screen does not pause.
                if (pm.isIgnoringBatteryOptimizations(getPackageName())) {

                    Toast.makeText(GreyAnalogWidgetConfigureActivity.this.context, "Battery Optimization is Off, Clocks should run fine", Toast.LENGTH_LONG).show();
                } else {
                    for (int i = 0; i < 2; i++) {
                        Toast.makeText(GreyAnalogWidgetConfigureActivity.this.context, "Please Allow to stop Battery Optimization for Clocks to work", Toast.LENGTH_LONG).show();
                    }

                    // Starting this system dialog pauses the screen, and onPause then treats the
                    // pause as leaving and commits the widget through the add button.
                    startActivity(new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Uri.parse("package:" + getPackageName())));

                }
            }
        });

        // The single commit path: the add button itself, the main button and onPause all end up in
        // this handler through performClick. It schedules the widget refresh, sets RESULT_OK with
        // the widget id, spends the once-a-day interstitial chance and finishes the activity.
        // Because onPause also calls it, the handler can run more than once in a screen's
        // lifetime, and each run schedules its own refresh.
        addButton = (Button) findViewById(R.id.btAdd);
        addButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {


                /////////Refresh Widget
                new Handler().postDelayed(new Runnable() {
                    // Posted to a Handler built on the current (main) thread's looper with a 1000
                    // ms delay, so it runs after finish() below; the Handler keeps the Runnable,
                    // so the refresh still happens once the activity is closing.
                    public void run() {
                        try {
                            // Builds a view intent wrapped as an immutable PendingIntent with
                            // request code 0, to be attached to imageView1 of this one widget.
                            Intent emailIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(
                                    ""));
                            int intentId = 0;
                            final PendingIntent emailPendingIntent = PendingIntent.getActivity(
                                    GreyAnalogWidgetConfigureActivity.this,
                                    intentId,
                                    emailIntent,
                                    PendingIntent.FLAG_IMMUTABLE
                            );

                            // At this point remoteViews is still the field created in onCreate,
                            // because the local of the same name is only declared further down in
                            // this block.
                            remoteViews.setOnClickPendingIntent(
                                    R.id.imageView1,
                                    emailPendingIntent
                            );

                            // Pushes that layout to the single widget whose id this screen was
                            // opened for.
                            appWidgetManager.updateAppWidget(widgetId,
                                    remoteViews);
                            // Then builds a fresh layout for every widget of the GreyAnalogWidget
                            // provider, whose imageView1 reopens this configure screen. Updating
                            // by ComponentName applies to all instances, so it replaces the per-id
                            // layout pushed just above.
                            ComponentName componentName = new ComponentName(GreyAnalogWidgetConfigureActivity.this.context, GreyAnalogWidget.class);
                            RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.greyanalog_widget);
                            // This intent carries no EXTRA_APPWIDGET_ID, so a screen opened from
                            // the widget tap reads INVALID_APPWIDGET_ID in onCreate.
                            Intent configIntent = new Intent(context, GreyAnalogWidgetConfigureActivity.class);
                            // FLAG_IMMUTABLE is required for PendingIntents on API 31 and later;
                            // request code 0 with an equal intent makes the system hand back the
                            // same PendingIntent token each time.
                            PendingIntent configPendingIntent = PendingIntent.getActivity(context, 0, configIntent, PendingIntent.FLAG_IMMUTABLE);
                            remoteViews.setOnClickPendingIntent(R.id.imageView1, configPendingIntent);
                            appWidgetManager.updateAppWidget(componentName, remoteViews);
                        } finally {
                            // The finally block repeats the same two updates after the try block
                            // ends, whether it completed normally or threw.
                            Intent emailIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(
                                    ""));
                            int intentId = 0;
                            final PendingIntent emailPendingIntent = PendingIntent.getActivity(
                                    GreyAnalogWidgetConfigureActivity.this,
                                    intentId,
                                    emailIntent,
                                    PendingIntent.FLAG_IMMUTABLE
                            );

                            remoteViews.setOnClickPendingIntent(
                                    R.id.imageView1,
                                    emailPendingIntent
                            );

                            appWidgetManager.updateAppWidget(widgetId,
                                    remoteViews);
                            ComponentName componentName = new ComponentName(GreyAnalogWidgetConfigureActivity.this.context, GreyAnalogWidget.class);
                            RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.greyanalog_widget);
                            Intent configIntent = new Intent(context, GreyAnalogWidgetConfigureActivity.class);
                            PendingIntent configPendingIntent = PendingIntent.getActivity(context, 0, configIntent, PendingIntent.FLAG_IMMUTABLE);
                            remoteViews.setOnClickPendingIntent(R.id.imageView1, configPendingIntent);
                            appWidgetManager.updateAppWidget(componentName, remoteViews);
                        }
                    }
                }, 1000);

                // The host reads the widget id from this result to decide that placement
                // succeeded; RESULT_OK without the id would not identify the widget.
                Intent resultValue = new Intent();

                resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
                setResult(RESULT_OK, resultValue);

                // A yyyy-MM-dd string in the device's default locale, compared as plain text with
                // the stored day, so a different stored string or none at all counts as a new day
                // and allows one interstitial.
                String today = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date());
                // A missing key reads as the empty default, which never equals a formatted date,
                // so the first run always takes this branch.
                String lastRunDate = settings.getString("greyanalog_last_run_date", "");

                if (!today.equals(lastRunDate)) {
                    Log.e(logTag, "run once pr day: ");

                    // Written before any ad is shown. adsRemoved or adAllowed being false still
                    // uses up the day's chance; an interstitial that had not loaded clears it again.
                    settings.edit().putString("greyanalog_last_run_date", today).apply();

                    // Both conditions must hold for an ad: ads not removed and no earlier pause or
                    // main-button press in this screen's lifetime.
                    if (!adsRemoved) {
                        if (adAllowed) {
                            showInterstitial();
                        }
                    }
                }

                // Runs right after showInterstitial returns; the interstitial is shown in its own
                // full-screen activity, and the delayed refresh posted above still fires.
                finish();
            }
        });

        // Opens the purchase screen and then commits through the add button, with adAllowed
        // cleared first so no interstitial appears on top of the purchase screen.
        mainButton = (Button) findViewById(R.id.btMain);
        mainButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                {

                    Intent intent = new Intent(GreyAnalogWidgetConfigureActivity.this, PurchaseActivity.class);
                    startActivity(intent);
                    // Must come before performClick, because the add handler reads adAllowed
                    // synchronously during that call.
                    adAllowed = false;
                    // performClick runs the add handler at once, which sets RESULT_OK and finishes
                    // this screen while the purchase screen is starting.
                    addButton.performClick();
                }
            }
        });

        // Slot 1 of six identical shortcut slots, each keyed by "greyanalog_btAppNPref". On start
        // a saved package is shown as its icon above its label, a short click launches it or opens
        // the picker if nothing is saved, and a long click always opens the picker to replace it.
        app1Button = (Button) findViewById(R.id.btApp1);

        // The empty default marks a slot with no saved app, so only a stored package name takes
        // the branch below.
        app1Package = settings.getString("greyanalog_btApp1Pref", "");
        if (!app1Package.equals("")) {
            try {
                // Throws NameNotFoundException when the saved package is no longer installed; the
                // catch only prints the trace, so the button keeps its layout look while the stale
                // name stays saved.
                ApplicationInfo applicationInfo = GreyAnalogWidgetConfigureActivity.this.getPackageManager().getApplicationInfo(app1Package, 0);
                final Drawable icon = GreyAnalogWidgetConfigureActivity.this.getPackageManager().getApplicationIcon(app1Package);
                String appName = GreyAnalogWidgetConfigureActivity.this.getPackageManager().getApplicationLabel(applicationInfo).toString();
                // Compound drawables need explicit bounds; setCompoundDrawables, unlike the
                // WithIntrinsicBounds variant, uses these, so every slot icon is drawn 110 by 110
                // pixels.
                icon.setBounds(0, 0, 110, 110);
                // The icon goes in the top position, above the label set on the next line.
                app1Button.setCompoundDrawables(null, icon, null, null);
                app1Button.setText(appName);
                // The transparent background makes a filled slot look like a launcher icon instead
                // of a button.
                app1Button.setBackgroundColor(Color.TRANSPARENT);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }

        // A short click launches the saved app; with nothing saved it behaves like the long click
        // and opens the picker.
        app1Button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Re-read on every click so a choice saved by either picker in this session is
                // launched without restarting the screen.
                app1Package = settings.getString("greyanalog_btApp1Pref", "");
                if (!app1Package.equals("")) {
                    try {

                        Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(app1Package);
                        // If the saved package has no launch intent, the failure shows a toast and
                        // the choice stays saved. Long press is the only way to replace it. A
                        // successful launch pauses this screen, and onPause commits and finishes.
                        startActivity(launchIntent);
                    } catch (Exception e) {
                        Toast.makeText(context, "App cannot be opened", Toast.LENGTH_SHORT).show();
                    }
                } else {

                    // Builds two lists that must stay in the same order and length: packages holds
                    // the launchable apps and appNames their labels, because the dialog's position
                    // index is applied directly to the package list.
                    List<String> appNames = new ArrayList<>();
                    final PackageManager pm = getPackageManager();
                    List<ApplicationInfo> packages = pm.getInstalledApplications(PackageManager.GET_META_DATA);
                    List<ApplicationInfo> toBeRemoved = new ArrayList<>();
                    // An app counts as launchable only when the package manager returns a launch
                    // intent for it; apps without one are marked for removal.
                    for (ApplicationInfo packageItem : packages) {

                        PackageManager packageManager = context.getPackageManager();

                        Intent intent2 = packageManager.getLaunchIntentForPackage(packageItem.packageName);

                        if (intent2 == null) {
                            toBeRemoved.add(packageItem);
                        }
                    }
                    // Removal happens after the loop because removing from the list inside its own
                    // for-each would throw ConcurrentModificationException.
                    packages.removeAll(toBeRemoved);
                    // DisplayNameComparator orders by the label the package manager resolves, so
                    // the list reads alphabetically by what the user sees, not by package name.
                    Collections.sort(packages, new ApplicationInfo.DisplayNameComparator(pm));
                    // Looks each label up again by package name; an app whose lookup throws is
                    // skipped in appNames while staying in packages.
                    for (ApplicationInfo packageItem : packages) {

                        ApplicationInfo applicationInfo = null;
                        try {
                            applicationInfo = GreyAnalogWidgetConfigureActivity.this.getPackageManager().getApplicationInfo(packageItem.packageName, 0);
                            String appName = GreyAnalogWidgetConfigureActivity.this.getPackageManager().getApplicationLabel(applicationInfo).toString();
                            appNames.add(appName);
                        } catch (PackageManager.NameNotFoundException e) {
                            e.printStackTrace();
                        }
                    }

                    // Built on the activity context so the dialog shows over this screen.
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setTitle("Select App");

                    // A final alias is needed for the anonymous listener below to capture the list
                    // under Java's effectively-final rule.
                    final List<ApplicationInfo> finalApps = packages;
                    // The adapter shows one row per label; tapping a row calls the listener with
                    // that row's position.
                    builder.setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_spinner_dropdown_item, appNames), new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            // Maps the tapped row back to its app through the shared index, which
                            // is why the two lists are built in the same order.
                            ApplicationInfo selectedApp = finalApps.get(which);
                            String packageName = selectedApp.packageName;
                            Log.println(Log.ASSERT, "Appbutton", "App Clicked: " + packageName);

                            // apply() writes asynchronously but updates the in-memory preferences
                            // at once, so the next click's getString already sees the new package.
                            SharedPreferences.Editor prefserino = settings.edit();
                            prefserino.putString("greyanalog_btApp1Pref", packageName);
                            prefserino.apply();

                            // Refreshes the button right away with the same icon, bound and label
                            // steps used at startup, so the slot shows its new app without
                            // reopening the screen.
                            ApplicationInfo applicationInfo = null;
                            try {
                                applicationInfo = GreyAnalogWidgetConfigureActivity.this.getPackageManager().getApplicationInfo(packageName, 0);
                                final Drawable icon = GreyAnalogWidgetConfigureActivity.this.getPackageManager().getApplicationIcon(packageName);
                                String appName = GreyAnalogWidgetConfigureActivity.this.getPackageManager().getApplicationLabel(applicationInfo).toString();
                                icon.setBounds(0, 0, 110, 110);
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

        // Always opens the picker, even when a package is saved; this is the only way to replace a
        // saved shortcut, because a short click on a filled slot launches instead.
        app1Button.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Same launchable-app list as the short click: filter by launch intent, remove
                // after the loop, sort by label, then collect labels in that order.
                List<String> appNames = new ArrayList<>();
                final PackageManager pm = getPackageManager();
                List<ApplicationInfo> packages = pm.getInstalledApplications(PackageManager.GET_META_DATA);
                List<ApplicationInfo> toBeRemoved = new ArrayList<>();
                for (ApplicationInfo packageItem : packages) {

                    PackageManager packageManager = context.getPackageManager();

                    Intent intent2 = packageManager.getLaunchIntentForPackage(packageItem.packageName);

                    if (intent2 == null) {
                        toBeRemoved.add(packageItem);
                    }
                }
                packages.removeAll(toBeRemoved);
                Collections.sort(packages, new ApplicationInfo.DisplayNameComparator(pm));
                for (ApplicationInfo packageItem : packages) {

                    ApplicationInfo applicationInfo = null;
                    try {
                        applicationInfo = GreyAnalogWidgetConfigureActivity.this.getPackageManager().getApplicationInfo(packageItem.packageName, 0);
                        String appName = GreyAnalogWidgetConfigureActivity.this.getPackageManager().getApplicationLabel(applicationInfo).toString();
                        appNames.add(appName);
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }
                }

                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle("Select App");

                final List<ApplicationInfo> finalApps = packages;
                builder.setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_spinner_dropdown_item, appNames), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        ApplicationInfo selectedApp = finalApps.get(which);
                        String packageName = selectedApp.packageName;
                        Log.println(Log.ASSERT, "Appbutton", "App Clicked Longclicked: " + packageName);

                        // Overwrites any earlier choice for slot 1; there is no path here that
                        // clears the key back to empty.
                        SharedPreferences.Editor prefserino = settings.edit();
                        prefserino.putString("greyanalog_btApp1Pref", packageName);
                        prefserino.apply();

                        ApplicationInfo applicationInfo = null;
                        try {
                            applicationInfo = GreyAnalogWidgetConfigureActivity.this.getPackageManager().getApplicationInfo(packageName, 0);
                            final Drawable icon = GreyAnalogWidgetConfigureActivity.this.getPackageManager().getApplicationIcon(packageName);
                            String appName = GreyAnalogWidgetConfigureActivity.this.getPackageManager().getApplicationLabel(applicationInfo).toString();
                            icon.setBounds(0, 0, 110, 110);
                            app1Button.setCompoundDrawables(null, icon, null, null);
                            app1Button.setText(appName);
                            app1Button.setBackgroundColor(Color.TRANSPARENT);
                        } catch (PackageManager.NameNotFoundException e) {
                            e.printStackTrace();
                        }
                    }
                });

                builder.show();
                // Returning true consumes the long press, so the short-click listener does not
                // also fire and launch the old app.
                return true;
            }
        });

        // Slot 2 mirrors slot 1 with key "greyanalog_btApp2Pref" and app2Button; a change to one
        // slot's logic has to be repeated in each of the six.
        app2Button = (Button) findViewById(R.id.btApp2);
        app2Package = settings.getString("greyanalog_btApp2Pref", "");
        // The saved app's icon and label are restored only when the package is still installed;
        // otherwise the trace is printed and the button keeps its default look.
        if (!app2Package.equals("")) {
            try {
                ApplicationInfo applicationInfo = GreyAnalogWidgetConfigureActivity.this.getPackageManager().getApplicationInfo(app2Package, 0);
                final Drawable icon = GreyAnalogWidgetConfigureActivity.this.getPackageManager().getApplicationIcon(app2Package);
                String appName = GreyAnalogWidgetConfigureActivity.this.getPackageManager().getApplicationLabel(applicationInfo).toString();
                icon.setBounds(0, 0, 110, 110);
                app2Button.setCompoundDrawables(null, icon, null, null);
                app2Button.setText(appName);
                app2Button.setBackgroundColor(Color.TRANSPARENT);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
        // Launches the saved app, or lists launchable apps when the slot is empty.
        app2Button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                app2Package = settings.getString("greyanalog_btApp2Pref", "");
                if (!app2Package.equals("")) {
                    try {

                        // A package with no launch intent makes startActivity fail, which the
                        // catch turns into a toast while the saved name stays in place.
                        Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(app2Package);
                        startActivity(launchIntent);
                    } catch (Exception e) {
                        Toast.makeText(context, "App cannot be opened", Toast.LENGTH_SHORT).show();
                    }
                } else {

                    // The labels must line up one-to-one with packages, since the tapped position
                    // indexes packages directly.
                    List<String> appNames = new ArrayList<>();
                    final PackageManager pm = getPackageManager();
                    List<ApplicationInfo> packages = pm.getInstalledApplications(PackageManager.GET_META_DATA);
                    List<ApplicationInfo> toBeRemoved = new ArrayList<>();
                    for (ApplicationInfo packageItem : packages) {

                        PackageManager packageManager = context.getPackageManager();

                        Intent intent2 = packageManager.getLaunchIntentForPackage(packageItem.packageName);

                        if (intent2 == null) {
                            toBeRemoved.add(packageItem);
                        }
                    }
                    // Removed after the loop so the for-each over the same list is not modified
                    // while iterating.
                    packages.removeAll(toBeRemoved);
                    Collections.sort(packages, new ApplicationInfo.DisplayNameComparator(pm));
                    for (ApplicationInfo packageItem : packages) {

                        ApplicationInfo applicationInfo = null;
                        try {
                            applicationInfo = GreyAnalogWidgetConfigureActivity.this.getPackageManager().getApplicationInfo(packageItem.packageName, 0);
                            String appName = GreyAnalogWidgetConfigureActivity.this.getPackageManager().getApplicationLabel(applicationInfo).toString();
                            appNames.add(appName);
                        } catch (PackageManager.NameNotFoundException e) {
                            e.printStackTrace();
                        }
                    }
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setTitle("Select App");

                    final List<ApplicationInfo> finalApps = packages;
                    builder.setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_spinner_dropdown_item, appNames), new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            ApplicationInfo selectedApp = finalApps.get(which);
                            String packageName = selectedApp.packageName;
                            Log.println(Log.ASSERT, "Appbutton", "App Clicked: " + packageName);

                            // Saves the pick for slot 2 before the button is redrawn, so even if
                            // the redraw's lookup fails the choice is kept.
                            SharedPreferences.Editor prefserino = settings.edit();
                            prefserino.putString("greyanalog_btApp2Pref", packageName);
                            prefserino.apply();

                            ApplicationInfo applicationInfo = null;
                            try {
                                applicationInfo = GreyAnalogWidgetConfigureActivity.this.getPackageManager().getApplicationInfo(packageName, 0);
                                final Drawable icon = GreyAnalogWidgetConfigureActivity.this.getPackageManager().getApplicationIcon(packageName);
                                String appName = GreyAnalogWidgetConfigureActivity.this.getPackageManager().getApplicationLabel(applicationInfo).toString();
                                icon.setBounds(0, 0, 110, 110);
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

        // Long press on slot 2 always opens the picker so a saved shortcut can be replaced.
        app2Button.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                List<String> appNames = new ArrayList<>();
                final PackageManager pm = getPackageManager();
                List<ApplicationInfo> packages = pm.getInstalledApplications(PackageManager.GET_META_DATA);

                List<ApplicationInfo> toBeRemoved = new ArrayList<>();
                for (ApplicationInfo packageItem : packages) {

                    PackageManager packageManager = context.getPackageManager();

                    Intent intent2 = packageManager.getLaunchIntentForPackage(packageItem.packageName);

                    if (intent2 == null) {
                        toBeRemoved.add(packageItem);
                    }
                }


                // Drops apps without a launch intent only after the scan, keeping the iteration
                // over packages intact.
                packages.removeAll(toBeRemoved);

                Collections.sort(packages, new ApplicationInfo.DisplayNameComparator(pm));

                for (ApplicationInfo packageItem : packages) {

                    ApplicationInfo applicationInfo = null;
                    try {
                        applicationInfo = GreyAnalogWidgetConfigureActivity.this.getPackageManager().getApplicationInfo(packageItem.packageName, 0);
                        String appName = GreyAnalogWidgetConfigureActivity.this.getPackageManager().getApplicationLabel(applicationInfo).toString();
                        appNames.add(appName);
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }
                }

                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle("Select App");

                final List<ApplicationInfo> finalApps = packages;
                builder.setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_spinner_dropdown_item, appNames), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        ApplicationInfo selectedApp = finalApps.get(which);
                        String packageName = selectedApp.packageName;

                        Log.println(Log.ASSERT, "Appbutton", "App Clicked Longclicked: " + packageName);

                        SharedPreferences.Editor prefserino = settings.edit();
                        // Replaces whatever slot 2 held before.
                        prefserino.putString("greyanalog_btApp2Pref", packageName);
                        prefserino.apply();

                        ApplicationInfo applicationInfo = null;
                        try {
                            applicationInfo = GreyAnalogWidgetConfigureActivity.this.getPackageManager().getApplicationInfo(packageName, 0);
                            final Drawable icon = GreyAnalogWidgetConfigureActivity.this.getPackageManager().getApplicationIcon(packageName);
                            String appName = GreyAnalogWidgetConfigureActivity.this.getPackageManager().getApplicationLabel(applicationInfo).toString();
                            icon.setBounds(0, 0, 110, 110);
                            app2Button.setCompoundDrawables(null, icon, null, null);
                            app2Button.setText(appName);
                            app2Button.setBackgroundColor(Color.TRANSPARENT);
                        } catch (PackageManager.NameNotFoundException e) {
                            e.printStackTrace();
                        }
                    }
                });

                builder.show();
                // Consumes the long press so the short click does not launch the previous app as
                // well.
                return true;
            }
        });


        // Slot 3, same scheme with key "greyanalog_btApp3Pref".
        app3Button = (Button) findViewById(R.id.btApp3);
        app3Package = settings.getString("greyanalog_btApp3Pref", "");
        // Only a non-empty saved package triggers the icon and label lookup.
        if (!app3Package.equals("")) {
            try {
                ApplicationInfo applicationInfo = GreyAnalogWidgetConfigureActivity.this.getPackageManager().getApplicationInfo(app3Package, 0);
                final Drawable icon = GreyAnalogWidgetConfigureActivity.this.getPackageManager().getApplicationIcon(app3Package);
                String appName = GreyAnalogWidgetConfigureActivity.this.getPackageManager().getApplicationLabel(applicationInfo).toString();
                icon.setBounds(0, 0, 110, 110);
                app3Button.setCompoundDrawables(null, icon, null, null);
                app3Button.setText(appName);
                app3Button.setBackgroundColor(Color.TRANSPARENT);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
        // Short click on slot 3: launch the saved app, or pick one when empty.
        app3Button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                app3Package = settings.getString("greyanalog_btApp3Pref", "");
                if (!app3Package.equals("")) {
                    try {

                        // A missing launch intent surfaces as an exception from startActivity,
                        // caught below with a toast.
                        Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(app3Package);
                        startActivity(launchIntent);
                    } catch (Exception e) {
                        Toast.makeText(context, "App cannot be opened", Toast.LENGTH_SHORT).show();
                    }
                } else {

                    // The label list is kept in the sorted order of packages so the dialog
                    // position can index packages.
                    List<String> appNames = new ArrayList<>();
                    final PackageManager pm = getPackageManager();
                    List<ApplicationInfo> packages = pm.getInstalledApplications(PackageManager.GET_META_DATA);
                    List<ApplicationInfo> toBeRemoved = new ArrayList<>();
                    for (ApplicationInfo packageItem : packages) {

                        PackageManager packageManager = context.getPackageManager();

                        Intent intent2 = packageManager.getLaunchIntentForPackage(packageItem.packageName);

                        if (intent2 == null) {
                            toBeRemoved.add(packageItem);
                        }
                    }
                    packages.removeAll(toBeRemoved);
                    Collections.sort(packages, new ApplicationInfo.DisplayNameComparator(pm));
                    for (ApplicationInfo packageItem : packages) {

                        ApplicationInfo applicationInfo = null;
                        try {
                            applicationInfo = GreyAnalogWidgetConfigureActivity.this.getPackageManager().getApplicationInfo(packageItem.packageName, 0);
                            String appName = GreyAnalogWidgetConfigureActivity.this.getPackageManager().getApplicationLabel(applicationInfo).toString();
                            appNames.add(appName);
                        } catch (PackageManager.NameNotFoundException e) {
                            e.printStackTrace();
                        }
                    }
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setTitle("Select App");

                    final List<ApplicationInfo> finalApps = packages;
                    builder.setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_spinner_dropdown_item, appNames), new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            ApplicationInfo selectedApp = finalApps.get(which);
                            String packageName = selectedApp.packageName;
                            Log.println(Log.ASSERT, "Appbutton", "App Clicked: " + packageName);

                            SharedPreferences.Editor prefserino = settings.edit();
                            // Stores the chosen package for slot 3; apply() makes it visible to
                            // the next read immediately.
                            prefserino.putString("greyanalog_btApp3Pref", packageName);
                            prefserino.apply();

                            ApplicationInfo applicationInfo = null;
                            try {
                                applicationInfo = GreyAnalogWidgetConfigureActivity.this.getPackageManager().getApplicationInfo(packageName, 0);
                                final Drawable icon = GreyAnalogWidgetConfigureActivity.this.getPackageManager().getApplicationIcon(packageName);
                                String appName = GreyAnalogWidgetConfigureActivity.this.getPackageManager().getApplicationLabel(applicationInfo).toString();
                                icon.setBounds(0, 0, 110, 110);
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
        // Long press on slot 3 opens the picker regardless of the saved value.
        app3Button.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                List<String> appNames = new ArrayList<>();
                final PackageManager pm = getPackageManager();
                List<ApplicationInfo> packages = pm.getInstalledApplications(PackageManager.GET_META_DATA);

                List<ApplicationInfo> toBeRemoved = new ArrayList<>();
                for (ApplicationInfo packageItem : packages) {

                    PackageManager packageManager = context.getPackageManager();

                    Intent intent2 = packageManager.getLaunchIntentForPackage(packageItem.packageName);

                    if (intent2 == null) {
                        toBeRemoved.add(packageItem);
                    }
                }


                packages.removeAll(toBeRemoved);

                // Sorting by display label keeps the dialog alphabetical by what the user sees.
                Collections.sort(packages, new ApplicationInfo.DisplayNameComparator(pm));

                for (ApplicationInfo packageItem : packages) {

                    ApplicationInfo applicationInfo = null;
                    try {
                        applicationInfo = GreyAnalogWidgetConfigureActivity.this.getPackageManager().getApplicationInfo(packageItem.packageName, 0);
                        String appName = GreyAnalogWidgetConfigureActivity.this.getPackageManager().getApplicationLabel(applicationInfo).toString();
                        appNames.add(appName);
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }
                }

                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle("Select App");

                final List<ApplicationInfo> finalApps = packages;
                builder.setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_spinner_dropdown_item, appNames), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        ApplicationInfo selectedApp = finalApps.get(which);
                        String packageName = selectedApp.packageName;

                        Log.println(Log.ASSERT, "Appbutton", "App Clicked Longclicked: " + packageName);

                        SharedPreferences.Editor prefserino = settings.edit();
                        // Overwrites the saved package for slot 3.
                        prefserino.putString("greyanalog_btApp3Pref", packageName);
                        prefserino.apply();

                        ApplicationInfo applicationInfo = null;
                        try {
                            applicationInfo = GreyAnalogWidgetConfigureActivity.this.getPackageManager().getApplicationInfo(packageName, 0);
                            final Drawable icon = GreyAnalogWidgetConfigureActivity.this.getPackageManager().getApplicationIcon(packageName);
                            String appName = GreyAnalogWidgetConfigureActivity.this.getPackageManager().getApplicationLabel(applicationInfo).toString();
                            icon.setBounds(0, 0, 110, 110);
                            app3Button.setCompoundDrawables(null, icon, null, null);
                            app3Button.setText(appName);
                            app3Button.setBackgroundColor(Color.TRANSPARENT);
                        } catch (PackageManager.NameNotFoundException e) {
                            e.printStackTrace();
                        }
                    }
                });

                builder.show();
                // Returning true stops the short-click listener from also running.
                return true;
            }
        });

        // Slot 4, same scheme with key "greyanalog_btApp4Pref".
        app4Button = (Button) findViewById(R.id.btApp4);
        app4Package = settings.getString("greyanalog_btApp4Pref", "");
        // An uninstalled saved package lands in the catch and leaves the button unchanged.
        if (!app4Package.equals("")) {
            try {
                ApplicationInfo applicationInfo = GreyAnalogWidgetConfigureActivity.this.getPackageManager().getApplicationInfo(app4Package, 0);
                final Drawable icon = GreyAnalogWidgetConfigureActivity.this.getPackageManager().getApplicationIcon(app4Package);
                String appName = GreyAnalogWidgetConfigureActivity.this.getPackageManager().getApplicationLabel(applicationInfo).toString();
                icon.setBounds(0, 0, 110, 110);
                app4Button.setCompoundDrawables(null, icon, null, null);
                app4Button.setText(appName);
                app4Button.setBackgroundColor(Color.TRANSPARENT);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
        // Short click on slot 4 launches the saved app or opens the picker when none is saved.
        app4Button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                app4Package = settings.getString("greyanalog_btApp4Pref", "");
                if (!app4Package.equals("")) {
                    try {

                        Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(app4Package);
                        startActivity(launchIntent);
                    } catch (Exception e) {
                        Toast.makeText(context, "App cannot be opened", Toast.LENGTH_SHORT).show();
                    }
                } else {

                    // Same filtered, label-sorted list as the other slots, with labels collected
                    // in matching order.
                    List<String> appNames = new ArrayList<>();
                    final PackageManager pm = getPackageManager();
                    List<ApplicationInfo> packages = pm.getInstalledApplications(PackageManager.GET_META_DATA);
                    List<ApplicationInfo> toBeRemoved = new ArrayList<>();
                    for (ApplicationInfo packageItem : packages) {

                        PackageManager packageManager = context.getPackageManager();

                        Intent intent2 = packageManager.getLaunchIntentForPackage(packageItem.packageName);

                        if (intent2 == null) {
                            toBeRemoved.add(packageItem);
                        }
                    }
                    packages.removeAll(toBeRemoved);
                    Collections.sort(packages, new ApplicationInfo.DisplayNameComparator(pm));
                    for (ApplicationInfo packageItem : packages) {

                        ApplicationInfo applicationInfo = null;
                        try {
                            applicationInfo = GreyAnalogWidgetConfigureActivity.this.getPackageManager().getApplicationInfo(packageItem.packageName, 0);
                            String appName = GreyAnalogWidgetConfigureActivity.this.getPackageManager().getApplicationLabel(applicationInfo).toString();
                            appNames.add(appName);
                        } catch (PackageManager.NameNotFoundException e) {
                            e.printStackTrace();
                        }
                    }
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setTitle("Select App");

                    final List<ApplicationInfo> finalApps = packages;
                    builder.setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_spinner_dropdown_item, appNames), new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            ApplicationInfo selectedApp = finalApps.get(which);
                            String packageName = selectedApp.packageName;
                            Log.println(Log.ASSERT, "Appbutton", "App Clicked: " + packageName);

                            SharedPreferences.Editor prefserino = settings.edit();
                            // Saves the pick for slot 4.
                            prefserino.putString("greyanalog_btApp4Pref", packageName);
                            prefserino.apply();

                            ApplicationInfo applicationInfo = null;
                            try {
                                applicationInfo = GreyAnalogWidgetConfigureActivity.this.getPackageManager().getApplicationInfo(packageName, 0);
                                final Drawable icon = GreyAnalogWidgetConfigureActivity.this.getPackageManager().getApplicationIcon(packageName);
                                String appName = GreyAnalogWidgetConfigureActivity.this.getPackageManager().getApplicationLabel(applicationInfo).toString();
                                icon.setBounds(0, 0, 110, 110);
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
        // Long press on slot 4 always offers the picker.
        app4Button.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                List<String> appNames = new ArrayList<>();
                final PackageManager pm = getPackageManager();
                List<ApplicationInfo> packages = pm.getInstalledApplications(PackageManager.GET_META_DATA);

                List<ApplicationInfo> toBeRemoved = new ArrayList<>();
                for (ApplicationInfo packageItem : packages) {

                    PackageManager packageManager = context.getPackageManager();

                    Intent intent2 = packageManager.getLaunchIntentForPackage(packageItem.packageName);

                    if (intent2 == null) {
                        toBeRemoved.add(packageItem);
                    }
                }


                packages.removeAll(toBeRemoved);

                Collections.sort(packages, new ApplicationInfo.DisplayNameComparator(pm));

                for (ApplicationInfo packageItem : packages) {

                    ApplicationInfo applicationInfo = null;
                    try {
                        applicationInfo = GreyAnalogWidgetConfigureActivity.this.getPackageManager().getApplicationInfo(packageItem.packageName, 0);
                        String appName = GreyAnalogWidgetConfigureActivity.this.getPackageManager().getApplicationLabel(applicationInfo).toString();
                        appNames.add(appName);
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }
                }

                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle("Select App");

                final List<ApplicationInfo> finalApps = packages;
                builder.setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_spinner_dropdown_item, appNames), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        ApplicationInfo selectedApp = finalApps.get(which);
                        String packageName = selectedApp.packageName;

                        Log.println(Log.ASSERT, "Appbutton", "App Clicked Longclicked: " + packageName);

                        SharedPreferences.Editor prefserino = settings.edit();
                        // Replaces the saved package for slot 4.
                        prefserino.putString("greyanalog_btApp4Pref", packageName);
                        prefserino.apply();

                        ApplicationInfo applicationInfo = null;
                        try {
                            applicationInfo = GreyAnalogWidgetConfigureActivity.this.getPackageManager().getApplicationInfo(packageName, 0);
                            final Drawable icon = GreyAnalogWidgetConfigureActivity.this.getPackageManager().getApplicationIcon(packageName);
                            String appName = GreyAnalogWidgetConfigureActivity.this.getPackageManager().getApplicationLabel(applicationInfo).toString();
                            icon.setBounds(0, 0, 110, 110);
                            app4Button.setCompoundDrawables(null, icon, null, null);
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

        // Slot 5, same scheme with key "greyanalog_btApp5Pref".
        app5Button = (Button) findViewById(R.id.btApp5);
        app5Package = settings.getString("greyanalog_btApp5Pref", "");
        // Restores icon and label only when a package is saved and still installed.
        if (!app5Package.equals("")) {
            try {
                ApplicationInfo applicationInfo = GreyAnalogWidgetConfigureActivity.this.getPackageManager().getApplicationInfo(app5Package, 0);
                final Drawable icon = GreyAnalogWidgetConfigureActivity.this.getPackageManager().getApplicationIcon(app5Package);
                String appName = GreyAnalogWidgetConfigureActivity.this.getPackageManager().getApplicationLabel(applicationInfo).toString();
                icon.setBounds(0, 0, 110, 110);
                app5Button.setCompoundDrawables(null, icon, null, null);
                app5Button.setText(appName);
                app5Button.setBackgroundColor(Color.TRANSPARENT);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
        // Short click on slot 5.
        app5Button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                app5Package = settings.getString("greyanalog_btApp5Pref", "");
                if (!app5Package.equals("")) {
                    try {

                        Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(app5Package);
                        // Launch failures, including a null launch intent, end in the catch and a
                        // toast.
                        startActivity(launchIntent);
                    } catch (Exception e) {
                        Toast.makeText(context, "App cannot be opened", Toast.LENGTH_SHORT).show();
                    }
                } else {

                    // The picker list for slot 5, built the same way as the other slots.
                    List<String> appNames = new ArrayList<>();
                    final PackageManager pm = getPackageManager();
                    List<ApplicationInfo> packages = pm.getInstalledApplications(PackageManager.GET_META_DATA);
                    List<ApplicationInfo> toBeRemoved = new ArrayList<>();
                    for (ApplicationInfo packageItem : packages) {

                        PackageManager packageManager = context.getPackageManager();

                        Intent intent2 = packageManager.getLaunchIntentForPackage(packageItem.packageName);

                        if (intent2 == null) {
                            toBeRemoved.add(packageItem);
                        }
                    }
                    packages.removeAll(toBeRemoved);
                    Collections.sort(packages, new ApplicationInfo.DisplayNameComparator(pm));
                    for (ApplicationInfo packageItem : packages) {

                        ApplicationInfo applicationInfo = null;
                        try {
                            applicationInfo = GreyAnalogWidgetConfigureActivity.this.getPackageManager().getApplicationInfo(packageItem.packageName, 0);
                            String appName = GreyAnalogWidgetConfigureActivity.this.getPackageManager().getApplicationLabel(applicationInfo).toString();
                            appNames.add(appName);
                        } catch (PackageManager.NameNotFoundException e) {
                            e.printStackTrace();
                        }
                    }
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setTitle("Select App");

                    final List<ApplicationInfo> finalApps = packages;
                    builder.setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_spinner_dropdown_item, appNames), new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            ApplicationInfo selectedApp = finalApps.get(which);
                            String packageName = selectedApp.packageName;
                            Log.println(Log.ASSERT, "Appbutton", "App Clicked: " + packageName);

                            SharedPreferences.Editor prefserino = settings.edit();
                            // Saves the pick for slot 5.
                            prefserino.putString("greyanalog_btApp5Pref", packageName);
                            prefserino.apply();

                            ApplicationInfo applicationInfo = null;
                            try {
                                applicationInfo = GreyAnalogWidgetConfigureActivity.this.getPackageManager().getApplicationInfo(packageName, 0);
                                final Drawable icon = GreyAnalogWidgetConfigureActivity.this.getPackageManager().getApplicationIcon(packageName);
                                String appName = GreyAnalogWidgetConfigureActivity.this.getPackageManager().getApplicationLabel(applicationInfo).toString();
                                icon.setBounds(0, 0, 110, 110);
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
        // Long press on slot 5 always opens the picker.
        app5Button.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                List<String> appNames = new ArrayList<>();
                final PackageManager pm = getPackageManager();
                List<ApplicationInfo> packages = pm.getInstalledApplications(PackageManager.GET_META_DATA);

                List<ApplicationInfo> toBeRemoved = new ArrayList<>();
                for (ApplicationInfo packageItem : packages) {

                    PackageManager packageManager = context.getPackageManager();

                    Intent intent2 = packageManager.getLaunchIntentForPackage(packageItem.packageName);

                    if (intent2 == null) {
                        toBeRemoved.add(packageItem);
                    }
                }


                packages.removeAll(toBeRemoved);

                Collections.sort(packages, new ApplicationInfo.DisplayNameComparator(pm));

                for (ApplicationInfo packageItem : packages) {

                    ApplicationInfo applicationInfo = null;
                    try {
                        applicationInfo = GreyAnalogWidgetConfigureActivity.this.getPackageManager().getApplicationInfo(packageItem.packageName, 0);
                        String appName = GreyAnalogWidgetConfigureActivity.this.getPackageManager().getApplicationLabel(applicationInfo).toString();
                        appNames.add(appName);
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }
                }

                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle("Select App");

                final List<ApplicationInfo> finalApps = packages;
                builder.setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_spinner_dropdown_item, appNames), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        ApplicationInfo selectedApp = finalApps.get(which);
                        String packageName = selectedApp.packageName;

                        Log.println(Log.ASSERT, "Appbutton", "App Clicked Longclicked: " + packageName);

                        SharedPreferences.Editor prefserino = settings.edit();
                        // Replaces the saved package for slot 5.
                        prefserino.putString("greyanalog_btApp5Pref", packageName);
                        prefserino.apply();

                        ApplicationInfo applicationInfo = null;
                        try {
                            applicationInfo = GreyAnalogWidgetConfigureActivity.this.getPackageManager().getApplicationInfo(packageName, 0);
                            final Drawable icon = GreyAnalogWidgetConfigureActivity.this.getPackageManager().getApplicationIcon(packageName);
                            String appName = GreyAnalogWidgetConfigureActivity.this.getPackageManager().getApplicationLabel(applicationInfo).toString();
                            icon.setBounds(0, 0, 110, 110);
                            app5Button.setCompoundDrawables(null, icon, null, null);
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

        // Slot 6, the last one, same scheme with key "greyanalog_btApp6Pref".
        app6Button = (Button) findViewById(R.id.btApp6);
        app6Package = settings.getString("greyanalog_btApp6Pref", "");
        // The empty default means nothing saved yet, so the lookup is skipped.
        if (!app6Package.equals("")) {
            try {
                ApplicationInfo applicationInfo = GreyAnalogWidgetConfigureActivity.this.getPackageManager().getApplicationInfo(app6Package, 0);
                final Drawable icon = GreyAnalogWidgetConfigureActivity.this.getPackageManager().getApplicationIcon(app6Package);
                String appName = GreyAnalogWidgetConfigureActivity.this.getPackageManager().getApplicationLabel(applicationInfo).toString();
                icon.setBounds(0, 0, 110, 110);
                app6Button.setCompoundDrawables(null, icon, null, null);
                app6Button.setText(appName);
                app6Button.setBackgroundColor(Color.TRANSPARENT);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
        // Short click on slot 6.
        app6Button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                app6Package = settings.getString("greyanalog_btApp6Pref", "");
                if (!app6Package.equals("")) {
                    try {

                        Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(app6Package);
                        // startActivity with no launch intent throws, shown to the user as a
                        // toast.
                        startActivity(launchIntent);
                    } catch (Exception e) {
                        Toast.makeText(context, "App cannot be opened", Toast.LENGTH_SHORT).show();
                    }
                } else {

                    // The picker list for slot 6, with labels kept parallel to packages.
                    List<String> appNames = new ArrayList<>();
                    final PackageManager pm = getPackageManager();
                    List<ApplicationInfo> packages = pm.getInstalledApplications(PackageManager.GET_META_DATA);
                    List<ApplicationInfo> toBeRemoved = new ArrayList<>();
                    for (ApplicationInfo packageItem : packages) {

                        PackageManager packageManager = context.getPackageManager();

                        Intent intent2 = packageManager.getLaunchIntentForPackage(packageItem.packageName);

                        if (intent2 == null) {
                            toBeRemoved.add(packageItem);
                        }
                    }
                    packages.removeAll(toBeRemoved);
                    Collections.sort(packages, new ApplicationInfo.DisplayNameComparator(pm));
                    for (ApplicationInfo packageItem : packages) {

                        ApplicationInfo applicationInfo = null;
                        try {
                            applicationInfo = GreyAnalogWidgetConfigureActivity.this.getPackageManager().getApplicationInfo(packageItem.packageName, 0);
                            String appName = GreyAnalogWidgetConfigureActivity.this.getPackageManager().getApplicationLabel(applicationInfo).toString();
                            appNames.add(appName);
                        } catch (PackageManager.NameNotFoundException e) {
                            e.printStackTrace();
                        }
                    }
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setTitle("Select App");

                    final List<ApplicationInfo> finalApps = packages;
                    builder.setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_spinner_dropdown_item, appNames), new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            ApplicationInfo selectedApp = finalApps.get(which);
                            String packageName = selectedApp.packageName;
                            Log.println(Log.ASSERT, "Appbutton", "App Clicked: " + packageName);

                            SharedPreferences.Editor prefserino = settings.edit();
                            // Saves the pick for slot 6.
                            prefserino.putString("greyanalog_btApp6Pref", packageName);
                            prefserino.apply();

                            ApplicationInfo applicationInfo = null;
                            try {
                                applicationInfo = GreyAnalogWidgetConfigureActivity.this.getPackageManager().getApplicationInfo(packageName, 0);
                                final Drawable icon = GreyAnalogWidgetConfigureActivity.this.getPackageManager().getApplicationIcon(packageName);
                                String appName = GreyAnalogWidgetConfigureActivity.this.getPackageManager().getApplicationLabel(applicationInfo).toString();
                                icon.setBounds(0, 0, 110, 110);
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
        // Long press on slot 6 always opens the picker.
        app6Button.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                List<String> appNames = new ArrayList<>();
                final PackageManager pm = getPackageManager();
                List<ApplicationInfo> packages = pm.getInstalledApplications(PackageManager.GET_META_DATA);

                List<ApplicationInfo> toBeRemoved = new ArrayList<>();
                for (ApplicationInfo packageItem : packages) {

                    PackageManager packageManager = context.getPackageManager();

                    Intent intent2 = packageManager.getLaunchIntentForPackage(packageItem.packageName);

                    if (intent2 == null) {
                        toBeRemoved.add(packageItem);
                    }
                }


                packages.removeAll(toBeRemoved);

                Collections.sort(packages, new ApplicationInfo.DisplayNameComparator(pm));

                for (ApplicationInfo packageItem : packages) {

                    ApplicationInfo applicationInfo = null;
                    try {
                        applicationInfo = GreyAnalogWidgetConfigureActivity.this.getPackageManager().getApplicationInfo(packageItem.packageName, 0);
                        String appName = GreyAnalogWidgetConfigureActivity.this.getPackageManager().getApplicationLabel(applicationInfo).toString();
                        appNames.add(appName);
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }
                }

                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle("Select App");

                final List<ApplicationInfo> finalApps = packages;
                builder.setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_spinner_dropdown_item, appNames), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        ApplicationInfo selectedApp = finalApps.get(which);
                        String packageName = selectedApp.packageName;

                        Log.println(Log.ASSERT, "Appbutton", "App Clicked Longclicked: " + packageName);

                        SharedPreferences.Editor prefserino = settings.edit();
                        // Replaces the saved package for slot 6.
                        prefserino.putString("greyanalog_btApp6Pref", packageName);
                        prefserino.apply();

                        ApplicationInfo applicationInfo = null;
                        try {
                            applicationInfo = GreyAnalogWidgetConfigureActivity.this.getPackageManager().getApplicationInfo(packageName, 0);
                            final Drawable icon = GreyAnalogWidgetConfigureActivity.this.getPackageManager().getApplicationIcon(packageName);
                            String appName = GreyAnalogWidgetConfigureActivity.this.getPackageManager().getApplicationLabel(applicationInfo).toString();
                            icon.setBounds(0, 0, 110, 110);
                            app6Button.setCompoundDrawables(null, icon, null, null);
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


        // Check saved preferences
        SharedPreferences settingsx = getSharedPreferences("CWW", 0);
        // settingsx reads the same "CWW" file as settings, so the two names are interchangeable
        // here.
        boolean secSwitchSaved = settingsx.getBoolean("greyanalog_secswitch", false);
        String personalTextSaved = settings.getString("greyanalog_perstext1", "");

        // Set toggle button state based on saved preferences
        this.personalText.setText(personalTextSaved);


        // Restored before the listener below is attached, so setting the saved state does not fire
        // the listener and write the same value back.
        if (secSwitchSaved) {
            secSwitch.setChecked(true);
        } else {
            secSwitch.setChecked(false);
        }

        // Save new toggle button state to preferences when toggled

        secSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Each toggle writes the new state at once with apply(), so the stored value
                // always matches the switch without a separate save step.
                if (isChecked) {
                    SharedPreferences settingisOn = GreyAnalogWidgetConfigureActivity.this.getSharedPreferences("CWW", 0);
                    SharedPreferences.Editor editor = settingisOn.edit();
                    editor.putBoolean("greyanalog_secswitch", true);
                    editor.apply();
                } else {
                    SharedPreferences settingisOff = GreyAnalogWidgetConfigureActivity.this.getSharedPreferences("CWW", 0);
                    SharedPreferences.Editor editor = settingisOff.edit();
                    editor.putBoolean("greyanalog_secswitch", false);
                    editor.apply();
                }
            }
        });


        // Attached after setText above, so restoring the saved text does not trigger a write; from
        // then on every edit, including clearing the field, is stored under
        // "greyanalog_perstext1".
        personalText.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable editable) {
                SharedPreferences.Editor prefserino = settings.edit();
                prefserino.putString("greyanalog_perstext1", editable.toString());
                prefserino.apply();


            }

            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
            }
        });


        // Missing key defaults to true, so weather is on for a widget that was never configured.
        boolean weatherSaved = settingsx.getBoolean("greyanalog_showWeather", true);


        // Set toggle button state based on saved preferences
        if (weatherSaved) {
            weatherSwitch.setChecked(true);
            // With weather on at startup this either updates the location at once or opens the
            // permission dialog, whose pause onPause ignores because of the pending flag.
            ensureLocationWeather(context);
        } else {
            weatherSwitch.setChecked(false);
        }

        // Save new toggle button state to preferences when toggled

        weatherSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                // Listener attached after the restore above, so only a real toggle by the user
                // reaches ensureLocationWeather here.
                if (isChecked) {
                    SharedPreferences settingisOn = GreyAnalogWidgetConfigureActivity.this.getSharedPreferences("CWW", 0);
                    SharedPreferences.Editor editor = settingisOn.edit();
                    editor.putBoolean("greyanalog_showWeather", true);
                    editor.apply();
                    // Turning weather on asks for location permission if it is missing; turning it
                    // off only stores false and does not revoke anything.
                    ensureLocationWeather(context);
                } else {
                    SharedPreferences settingisOff = GreyAnalogWidgetConfigureActivity.this.getSharedPreferences("CWW", 0);
                    SharedPreferences.Editor editor = settingisOff.edit();
                    editor.putBoolean("greyanalog_showWeather", false);
                    editor.apply();
                }
            }
        });

        // Missing key defaults to false.
        boolean fahrenheitSaved = settingsx.getBoolean("greyanalog_fahrenheit", false);


        // Set toggle button state based on saved preferences
        if (fahrenheitSaved) {
            // Restored before the listener is attached, so restoring does not write back.
            fahrenheitSwitch.setChecked(true);
        } else {
            fahrenheitSwitch.setChecked(false);
        }

        // Save new toggle button state to preferences when toggled

        fahrenheitSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    SharedPreferences settingisOn = GreyAnalogWidgetConfigureActivity.this.getSharedPreferences("CWW", 0);
                    SharedPreferences.Editor editor = settingisOn.edit();
                    editor.putBoolean("greyanalog_fahrenheit", true);
                    editor.apply();
                } else {
                    SharedPreferences settingisOff = GreyAnalogWidgetConfigureActivity.this.getSharedPreferences("CWW", 0);
                    SharedPreferences.Editor editor = settingisOff.edit();
                    editor.putBoolean("greyanalog_fahrenheit", false);
                    editor.apply();
                }
            }
        });


        // Missing key defaults to true.
        boolean sixHourSaved = settingsx.getBoolean("greyanalog_6hour", true);


        // Set toggle button state based on saved preferences
        if (sixHourSaved) {
            // Restored before the listener is attached, like the other switches.
            sixHourSwitch.setChecked(true);
        } else {
            sixHourSwitch.setChecked(false);
        }

        // Save new toggle button state to preferences when toggled

        sixHourSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    SharedPreferences settingisOn = GreyAnalogWidgetConfigureActivity.this.getSharedPreferences("CWW", 0);
                    SharedPreferences.Editor editor = settingisOn.edit();
                    editor.putBoolean("greyanalog_6hour", true);
                    editor.apply();
                } else {
                    SharedPreferences settingisOff = GreyAnalogWidgetConfigureActivity.this.getSharedPreferences("CWW", 0);
                    SharedPreferences.Editor editor = settingisOff.edit();
                    editor.putBoolean("greyanalog_6hour", false);
                    editor.apply();
                }
            }
        });

        // Missing key defaults to false.
        boolean locationSaved = settingsx.getBoolean("greyanalog_showLocation", false);


        // Set toggle button state based on saved preferences
        if (locationSaved) {
            // Restored before the listener is attached, like the other switches.
            locationSwitch.setChecked(true);
        } else {
            locationSwitch.setChecked(false);
        }

        // Save new toggle button state to preferences when toggled

        locationSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    SharedPreferences settingisOn = GreyAnalogWidgetConfigureActivity.this.getSharedPreferences("CWW", 0);
                    SharedPreferences.Editor editor = settingisOn.edit();
                    editor.putBoolean("greyanalog_showLocation", true);
                    editor.apply();
                } else {
                    SharedPreferences settingisOff = GreyAnalogWidgetConfigureActivity.this.getSharedPreferences("CWW", 0);
                    SharedPreferences.Editor editor = settingisOff.edit();
                    editor.putBoolean("greyanalog_showLocation", false);
                    editor.apply();
                }
            }
        });


        // Replaces the cancelled result from the start of this method, so once the screen is built
        // even leaving with the back button returns RESULT_OK with the widget id.
        this.setResult(Activity.RESULT_OK, resultIntent);
        // Only a real widget id gets a configured marker; a screen opened without an id writes
        // nothing here.
        if (widgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
            // Locale.ENGLISH keeps the digits ASCII on every device, so the key matches the one
            // cleanUpWidgets builds: widget id 42 gives "appwidget42_configured".
            String keyconfigured = String.format(Locale.ENGLISH, "appwidget%d_configured", widgetId);
            getSharedPreferences("CWW", 0).edit().putBoolean(keyconfigured, true).apply();
        }
        // Runs after the marker is written; apply() updates the in-memory preferences immediately,
        // so the current widget reads as configured and is not deleted.
        cleanUpWidgets();


    }


    /**
     * Shows the preloaded interstitial if the asynchronous load has finished; if it has not, the
     * day's chance is given back.
     */
    private void showInterstitial() {
        if (interstitialAd != null) {
            interstitialAd.show(GreyAnalogWidgetConfigureActivity.this);
        } else {
            Log.e(logTag, "Ad did not load");
            // Removing the stored day makes the next add-button run see a new day and try again,
            // so a load still in flight does not use up the day.
            context.getSharedPreferences("CWW", 0).edit().remove("greyanalog_last_run_date").apply();
        }
    }

    /**
     * Compares every id bound to the GreyAnalogWidget provider with its "appwidgetN_configured"
     * marker; an id without the marker is released through an AppWidgetHost. The current screen's
     * id is marked just before this is called, so it survives.
     */
    private void cleanUpWidgets() {
        // Delete widget ids of this provider that were never configured
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);
        // The host is created with id 1 only so that deleteAppWidgetId can be called on it.
        AppWidgetHost appWidgetHost = new AppWidgetHost(this, 1);
        SharedPreferences sharedPreferences = getSharedPreferences("CWW", Context.MODE_PRIVATE);
        // The array may be empty, in which case the loop does nothing and the log reports not OK.
        int[] widgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(this, GreyAnalogWidget.class));
        // Ends true as soon as at least one id is configured; it only chooses the log message and
        // has no effect on which ids are deleted.
        boolean isConfigured = false;
        for (int i = 0; i < widgetIds.length; i++) {
            int widgetId = widgetIds[i];
            Log.println(Log.ASSERT, "configure", "Checking WidgetId " + widgetId);
            if (sharedPreferences.getBoolean(String.format(Locale.ENGLISH, "appwidget%d_configured", widgetId), false)) {
                isConfigured = true;
            } else {
                // Deletion is decided per id from the stored marker alone; an id without a marker
                // is deleted even if its widget is still on screen.
                appWidgetHost.deleteAppWidgetId(widgetId);
            }
        }
        Log.println(Log.ASSERT, "configure", isConfigured ? "WidgetId OK" : "WidgetId NOT OK DELETED");
    }

    /**
     * Returns true only when fine or coarse location is already granted, and only then
     * triggers a location update. Otherwise it asks for both with request code 1 and returns
     * false, and onRequestPermissionsResult updates the location once one is granted.
     */
    public boolean ensureLocationWeather(Context context){
        // Index 0 is fine and index 1 coarse location; onRequestPermissionsResult reads
        // grantResults in this same order.
        final String[] reqPermissions = new String[]{
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION
        };

        // 已获取任一定位权限，则直接执行定位，否则先申请权限
        if (checkSelfPermission(reqPermissions[0]) == PackageManager.PERMISSION_GRANTED ||
                checkSelfPermission(reqPermissions[1]) == PackageManager.PERMISSION_GRANTED) {
            WeatherFetcher.updateLocation(context);
            return true;
        }
        else {
            // Asks for both permissions together.
            permissionRequestPending = true;
            // Request code 1 is what onRequestPermissionsResult checks for; the dialog pauses this
            // screen while the flag set above is true.
            ActivityCompat.requestPermissions(this, reqPermissions, 1);
            return false;
        }
    }

    /**
     * Starts an asynchronous interstitial load for this ad unit id; the result arrives later in
     * one of the two callbacks, which set or clear interstitialAd, and showInterstitial reads that
     * field.
     */
    public void loadInterstitial() {

        AdRequest adRequest = new AdRequest.Builder().build();


        InterstitialAd.load(this,"ca-app-pub-0000000000000000/0000000000", adRequest,
                new com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback() {
                    @Override
                    public void onAdFailedToLoad(LoadAdError adError) {
                        // On failure the field is cleared, so a later showInterstitial takes its
                        // no-ad branch and gives back the day's chance.
                        Log.i(logTag, adError.getMessage());
                        interstitialAd = null;

                        String error =
                                String.format(
                                        "domain: %s, code: %d, message: %s",
                                        adError.getDomain(),
                                        adError.getCode(),
                                        adError.getMessage());
                        Log.e(logTag, error);
                    }

                    @Override
                    public void onAdLoaded(InterstitialAd ad) {
                        // Stored only once loaded, so showInterstitial sees a non-null value only
                        // when an ad is ready to show.
                        interstitialAd = ad;
                        Log.i(logTag, "onAdLoaded");

                        // Attached before the ad is shown so that dismissal or a show failure
                        // clears the field.
                        ad.setFullScreenContentCallback(new FullScreenContentCallback() {
                            @Override
                            public void onAdDismissedFullScreenContent() {
                                // Called when fullscreen content is dismissed.
                                interstitialAd = null;
                                Log.d("TAG", "The ad was dismissed.");
                            }

                            @Override
                            public void onAdFailedToShowFullScreenContent(com.google.android.gms.ads.AdError adError) {
                                // Called when fullscreen content failed to show.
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

    /**
     * Turns the window into a bottom panel: full width, 60 percent of the display height, anchored
     * to the bottom centre.
     */
    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();

        Window window = getWindow();
        View view = window.getDecorView();
        // The decor view's layout params exist only once the window is attached, which is why this
        // runs here and not in onCreate.
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) view.getLayoutParams();
        params.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        params.x = 0;
        params.y = 0;
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        // Truncated to int, so a display 2000 pixels tall gives a window 1200 pixels high.
        params.height = (int) (getResources().getDisplayMetrics().heightPixels * 0.6);

        window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND); // remove dim

        // Changing the params object alone has no effect; the window manager re-lays out the decor
        // view only when handed the params again.
        getWindowManager().updateViewLayout(view, params);
    }

    /**
     * Order matters: the layout is set before initViews looks up views, and the widget id, manager
     * and remote views are ready before any handler can use them.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set the result to CANCELED. This will cause the widget host to cancel
        // out of the widget placement if the user presses the back button.
        setResult(RESULT_CANCELED);

        setContentView(R.layout.activity_grey_analog_widget_configure);
        // The widget manager and the layout built here are used later by the add button's delayed
        // refresh.
        appWidgetManager = AppWidgetManager.getInstance(context);
        remoteViews = new RemoteViews(getPackageName(), R.layout.greyanalog_widget);

        // Find the widget id from the intent.
        Intent intent = getIntent();
        // INVALID_APPWIDGET_ID when the extra is missing, as when the screen is opened from the
        // widget's own tap intent.
        widgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        resultIntent = new Intent();
        resultIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        // Replaces the plain cancelled result with one that also names the widget, so the host
        // knows which placement to abandon.
        setResult(RESULT_CANCELED, resultIntent);


        // API 26 and later require startForegroundService for a service started while the app may
        // be in the background; earlier versions use startService.
        if (Build.VERSION.SDK_INT >= 26) {
            context.startForegroundService(new Intent(context, ForegroundService.class));
        } else {
            context.startService(new Intent(context, ForegroundService.class));
        }


        if (widgetId != AppWidgetManager.INVALID_APPWIDGET_ID && widgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            finish();
        }

        // Called on every open of this screen, before the views are built.
        BatteryOptimizer.checkAndRequest(context);

        // Builds the screen; nothing before this line depends on the views.
        initViews();
    }

    /**
     * Only logs; no state is saved or released here.
     */
    @Override
    public void onDestroy() {
        Log.println(Log.ASSERT, "clockwidget", "----------------------In ONDESTROY CONFIGURE starting alarm ------------------------------------");
        super.onDestroy();

        Log.println(Log.ASSERT, "clockwidget", "On Destroy - Configure");

    }

    /**
     * True from the permission request in ensureLocationWeather until its result arrives; onPause
     * reads it to tell the permission dialog apart from really leaving.
     */
    private boolean permissionRequestPending = false;

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only request code 1 is handled, which is the code ensureLocationWeather uses.
        if (requestCode == 1) {
            // Cleared whatever the user chose, so the next real pause commits again.
            permissionRequestPending = false;
            // Both permissions were requested together, so two results are expected; either one
            // granted is enough to update the location.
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
        // Cleared before the commit so the add handler skips the interstitial, which would
        // otherwise appear on top of whatever screen caused the pause.
        adAllowed = false;
        // Any other pause commits the widget. This includes starting another activity from this
        // screen: the purchase screen, a picked app, or the battery settings. The add-button
        // handler sets RESULT_OK with the widget id, schedules the widget refresh and calls
        // finish(). Whatever the user changed before leaving is what the widget keeps.
        addButton.performClick();
    }

    /**
     * Only logs; committing happens in onPause, which always runs before onStop.
     */
    @Override
    public void onStop() {
        super.onStop();
        Log.println(Log.ASSERT, "clockwidget", "On Stop - Configure");
        // Reports on mainActivity, which is false whenever that field is null.
        Log.println(Log.ASSERT, "clockwidget", (mainActivity instanceof PurchaseActivity) ? "***MainActivity is ACTIVE" : "***MainActivity is NOT ACTIVE");
    }


}
