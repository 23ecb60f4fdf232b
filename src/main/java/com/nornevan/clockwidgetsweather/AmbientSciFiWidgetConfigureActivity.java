package com.nornevan.clockwidgetsweather;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.appwidget.AppWidgetHost;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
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

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;

import app.clockwidget.BatteryOptimizer;
import app.clockwidget.WeatherFetcher;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

import com.google.android.gms.ads.interstitial.InterstitialAd;

public class AmbientSciFiWidgetConfigureActivity extends Activity {
    private final int requestCode = 123;
    private AppWidgetManager widgetManager;
    private RemoteViews widgetViews;
    public int widgetId;
    Activity mainActivity;
    public Intent resultIntent;
    int state = 0;


    Context fallbackContext;
    /**
     * appContext is this activity, not the application context. The dialogs below depend on that,
     * since an AlertDialog needs an activity window to attach to.
     */
    Context appContext = this;
    private Switch secondsSwitch;
    private Switch hour24Switch;
    private Switch dateSwitch;
    private Switch weatherSwitch;
    private Switch fahrenheitSwitch;
    private Button powerButton;
    private Button addButton;
    private Button mainButton;
    private String logTag = "ambientscificonfigure";
    private AdView adView;
    private InterstitialAd interstitialAd;
    /**
     * adsEnabled starts true and is only ever set to false in this class, never back to true.
     */
    Boolean adsEnabled = true;
    /**
     * Read once in setupViews from the "ambientscifi" key. It is not re-read if the preference
     * changes while this screen is open.
     */
    private boolean adsRemoved;


    private Button app1Button;
    private String app1Package;
    private Button app2Button;
    private String app2Package;
    private Button app3Button;
    private String app3Package;
    private Button app4Button;
    private String app4Package;
    private Button app5Button;
    private String app5Package;
    private EditText personalTextField;
    private Button app6Button;
    private String app6Package;


    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        // Cancelled is reported before anything else, so a back press before setupViews finishes
        // tells the host to drop the new widget.
        setResult(RESULT_CANCELED);
        setContentView(R.layout.activity_ambientscifi_widget_configure);
        widgetManager = AppWidgetManager.getInstance(this);
        widgetViews = new RemoteViews(getPackageName(), R.layout.ambientscifi_widget);
        // The host passes the id in EXTRA_APPWIDGET_ID. A launch without that extra yields
        // INVALID_APPWIDGET_ID, which stops the configured flag from being written later.
        widgetId = getIntent().getIntExtra(
                AppWidgetManager.EXTRA_APPWIDGET_ID,
                AppWidgetManager.INVALID_APPWIDGET_ID);
        resultIntent = new Intent();
        // The host expects the widget id echoed back in the result extras, for a cancelled result
        // as well as an OK one.
        resultIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        setResult(RESULT_CANCELED, resultIntent);

        // start Foreground Service
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            appContext.startForegroundService(new Intent(appContext, ForegroundService.class));
        } else {
            appContext.startService(new Intent(appContext, ForegroundService.class));
        }

        if (widgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            if (widgetId!=0) {
                Toast.makeText(
                        fallbackContext,
                        "Wrong ID!: ",
                        Toast.LENGTH_LONG).show();
                finish();
            }
        }
        BatteryOptimizer.checkAndRequest(appContext);
        // setupViews must follow setContentView, since every findViewById in it reads this layout.
        setupViews();
    }


    /**
     * Wires every control to the "CWW" preferences, restores the saved values, sets up ads, and
     * marks this widget id as configured. It ends by removing widgets of this provider that were
     * never marked.
     */
    private void setupViews() {
        // This result carries no intent, and it only holds until the RESULT_OK calls at the end of
        // this method or in the add button replace it.
        setResult(RESULT_CANCELED);
        // Mode 0 is MODE_PRIVATE. Every listener below captures this one prefs object, so all
        // reads and writes go to the same file that the getSharedPreferences("CWW", 0) calls
        // elsewhere return.
        SharedPreferences prefs = appContext.getSharedPreferences("CWW", 0);

        MobileAds.initialize(AmbientSciFiWidgetConfigureActivity.this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
                String adInfo = MobileAds.getInitializationStatus().toString();
                Log.e("ads", adInfo);
            }
        });

        adView= findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        // A missing "ambientscifi" key reads as false, so ads load by default.
        adsRemoved = prefs.getBoolean("ambientscifi",false);
        // With the flag set, neither the banner request nor the interstitial load is made, and the
        // add button also skips showInterstitialAd.
        if (!adsRemoved) {adView.loadAd(adRequest);}
        if (!adsRemoved) {loadInterstitialAd();}
        Log.e("ads", String.valueOf(adView.isActivated()));

        // These callbacks only log; none of them changes any field or preference.
        adView.setAdListener((new com.google.android.gms.ads.AdListener() {
            @Override
            public void onAdClicked() {
                Log.e("ads","onAdClicked");
            }
            @Override
            public void onAdClosed() {
                Log.e("ads","onAdClosed");
            }
            @Override
            public void onAdFailedToLoad(LoadAdError adError) {
                Log.e("ads","adError " + adError.toString());
            }
            @Override
            public void onAdImpression() {
                Log.e("ads","");
            }
            @Override
            public void onAdOpened() {
                Log.e("ads","onAdOpened");
            }
        }));

        personalTextField = findViewById(R.id.ptext1);
        secondsSwitch = findViewById(R.id.switch1);
        dateSwitch = findViewById(R.id.switch2);
        weatherSwitch = findViewById(R.id.switch4);
        fahrenheitSwitch = findViewById(R.id.switch5);
        hour24Switch = findViewById(R.id.switch3);
        powerButton = findViewById(R.id.btPower);

        powerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setAction(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
                PowerManager pm = (PowerManager) appContext.getSystemService(POWER_SERVICE);
                // When the package already ignores battery optimizations, only a toast is shown
                // and no settings screen is opened.
                if (pm.isIgnoringBatteryOptimizations(getPackageName()))
                    Toast.makeText(appContext, "Battery Optimization is Off, Clocks should run fine", Toast.LENGTH_LONG).show();
                else {
                    // The same long toast is queued twice, so the message stays up for two toast
                    // durations in a row.
                    for (int i = 0; i < 2; i++) {
                        Toast.makeText(appContext, "Please Allow to stop Battery Optimization for Clocks to work", Toast.LENGTH_LONG).show();
                    }
                    // This action needs the REQUEST_IGNORE_BATTERY_OPTIMIZATIONS permission to be
                    // declared by the app. Opening the screen pauses this activity, and onPause
                    // then runs the add flow, which finishes it.
                    startActivity(new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Uri.parse("package:" + getPackageName())));


                }
            }
        });



        addButton = findViewById(R.id.btAdd);
        // Commits the configuration: it returns RESULT_OK, shows the interstitial on the first
        // commit of a day, and finishes. One second later it rebinds the widget's tap target.
        // onPause and the purchase button also run this through performClick.
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The Handler belongs to the main thread. It keeps the runnable and this
                // activity's fields reachable, so the widget update still runs one second after
                // finish() below has been called.
                final Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // The first update targets only widgetId through the long-lived
                        // widgetViews. The second builds fresh views for every instance of
                        // AmbientSciFiWidget so that each gets imageView19 bound to reopen this
                        // configure activity. updateAppWidget with a RemoteViews is a full update
                        // and replaces what each instance showed before.
                        try {
                            Intent dummy = new Intent(Intent.ACTION_VIEW, Uri.parse(""));
                            // From API 31 every PendingIntent must state its mutability, so
                            // FLAG_IMMUTABLE cannot be dropped. Both PendingIntents use request
                            // code 0, but their intents differ in action and component, so the
                            // system keeps them as two separate PendingIntents.
                            PendingIntent pendingIntent1 = PendingIntent.getActivity(AmbientSciFiWidgetConfigureActivity.this, 0, dummy, PendingIntent.FLAG_IMMUTABLE);
                            widgetViews.setOnClickPendingIntent(R.id.imageView19, pendingIntent1);
                            widgetManager.updateAppWidget(widgetId, widgetViews);
                            ComponentName thisWidget = new ComponentName(appContext,AmbientSciFiWidget.class);
                            RemoteViews remoteViews = new RemoteViews(appContext.getPackageName(), R.layout.ambientscifi_widget);
                            Intent dummy1 = new Intent(appContext, AmbientSciFiWidgetConfigureActivity.class);
                            PendingIntent pendingIntent2 = PendingIntent.getActivity(appContext, 0, dummy1, PendingIntent.FLAG_IMMUTABLE);
                            remoteViews.setOnClickPendingIntent(R.id.imageView19, pendingIntent2);
                            widgetManager.updateAppWidget(thisWidget, remoteViews);

                        } finally {
                            Intent dummy = new Intent(Intent.ACTION_VIEW, Uri.parse(""));
                            PendingIntent pendingIntent1 = PendingIntent.getActivity(AmbientSciFiWidgetConfigureActivity.this, 0, dummy, PendingIntent.FLAG_IMMUTABLE);
                            widgetViews.setOnClickPendingIntent(R.id.imageView19, pendingIntent1);
                            widgetManager.updateAppWidget(widgetId, widgetViews);
                            ComponentName thisWidget = new ComponentName(appContext,AmbientSciFiWidget.class);
                            RemoteViews remoteViews = new RemoteViews(appContext.getPackageName(), R.layout.ambientscifi_widget);
                            Intent dummy1 = new Intent(appContext, AmbientSciFiWidgetConfigureActivity.class);
                            PendingIntent pendingIntent2 = PendingIntent.getActivity(appContext, 0, dummy1, PendingIntent.FLAG_IMMUTABLE);
                            remoteViews.setOnClickPendingIntent(R.id.imageView19, pendingIntent2);
                            widgetManager.updateAppWidget(thisWidget, remoteViews);
                        }

                    }
                }, 1000); // 1000ms delay
                // RESULT_OK with the widget id tells the host to keep the widget. It overrides the
                // cancelled result set in onCreate.
                Intent resultValue = new Intent();
                resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
                setResult(RESULT_OK, resultValue);
                // Today's date is formatted year-month-day in the default locale, the same format
                // used when it is stored, so a plain string compare detects a new day. The new
                // date is stored whenever a new day is seen, even when ads are removed or
                // adsEnabled is false, so the interstitial is tried at most once per day.
                String currentDate = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date());
                String lastRunDate = prefs.getString("ambientscifi_last_run_date", ""); // Default is an empty string if the key is not found
                // Check if this is the first run of the day
                if (!currentDate.equals(lastRunDate)) {
                    Log.e(logTag, "run once pr day: " );
                    // This is the first run of the day, run once
                    // Update the last run date; an interstitial that had not loaded clears it again
                    prefs.edit().putString("ambientscifi_last_run_date", currentDate).apply();
                    if (!adsRemoved && adsEnabled) showInterstitialAd();
                }
                // finish() runs at once, while the delayed widget update above is still pending.
                finish();
        }
        });

        mainButton = findViewById(R.id.btMain);
        // Opens the purchase screen and then runs the add flow. adsEnabled is cleared before the
        // click so the daily interstitial is not shown over the purchase screen. The click also
        // finishes this activity.
        mainButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(AmbientSciFiWidgetConfigureActivity.this, PurchaseActivity.class);
                startActivity(intent);
                adsEnabled = false;
                addButton.performClick();
            }
        });

        // all app1 buttons
        app1Button = findViewById(R.id.btApp1);
        // Retrieve the packageName value from SharedPreferences
        app1Package = prefs.getString("ambientscifi_btApp1Pref", "");
        // If a package is saved, fetch its icon and name
        if (!(app1Package.equals(""))) {
            // Get the application information using the package name
            ApplicationInfo applicationInfo;
            // If the saved package has been uninstalled, NameNotFoundException leaves the button
            // with its layout's default icon and text. The saved preference is not cleared.
            try {
                applicationInfo = getPackageManager().getApplicationInfo(app1Package, 0);
                Drawable icon = getPackageManager().getApplicationIcon(app1Package);
                String appName = getPackageManager().getApplicationLabel(applicationInfo).toString();
                // setCompoundDrawables draws the drawable at its current bounds, so the bounds
                // must be set first, here 110 by 110 pixels. Without this step the icon has empty
                // bounds and does not appear.
                icon.setBounds(0,0,110,110);
                app1Button.setCompoundDrawables(null, icon, null, null);
                app1Button.setText(appName);
                app1Button.setBackgroundColor(Color.TRANSPARENT);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
        // A tap launches the saved app, or opens the picker when the slot is empty. The preference
        // is re-read on every tap, so a pick made in the dialog applies at once without rebuilding
        // this listener.
        app1Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Retrieve the packageName value from SharedPreferences
                app1Package = prefs.getString("ambientscifi_btApp1Pref", "");
                // Check if packageName is empty, show up all installed apps, else try and fetch icon and name and open app directly.
                if (!(app1Package.equals(""))) {
                    // getLaunchIntentForPackage returns null when the package is gone or has no
                    // launcher entry. Any exception from starting it is caught and shown as a
                    // toast. A successful launch pauses this activity, and
                    // onPause then finishes it.
                    try {
                        Intent launchIntent = getPackageManager().getLaunchIntentForPackage(app1Package);
                        startActivity(launchIntent);
                    } catch (Exception e) {
                        // Handle the case where the app is not installed
                        Toast.makeText(appContext, "App cannot be opened", Toast.LENGTH_SHORT).show();
                    }

                } else {
                    // list all apps allow to choose one
                    List<String> appNames = new ArrayList<String>();

                    final PackageManager pm = (PackageManager)getPackageManager();
                    // On API 30 and later this list only holds the packages this app is allowed to
                    // see under the package visibility rules.
                    List<ApplicationInfo> installedApplications = pm.getInstalledApplications(PackageManager.GET_META_DATA);
                    // Create a new ArrayList to store the ApplicationInfo objects to be removed from the original list
                    List<ApplicationInfo> applicationsToRemove = new ArrayList<>();
                    // Iterate through the list of installed applications
                    for (ApplicationInfo info : installedApplications) {
                        // Check if there is a launch activity associated with the application
                        Intent launchIntent = appContext.getPackageManager().getLaunchIntentForPackage(info.packageName);
                        // Entries are only collected here and removed after the loop ends, because
                        // removing from the list inside the for-each would throw
                        // ConcurrentModificationException.
                        if (launchIntent == null) {
                            // Add the ApplicationInfo object to the ArrayList of applications to be removed
                            applicationsToRemove.add(info);
                        }
                    }
                    // Remove the applications from the original list that don't have a launch activity
                    installedApplications.removeAll(applicationsToRemove);

                    // The sort by display label fixes the order shown in the dialog, and appNames
                    // below is built in this same order.
                    Collections.sort(installedApplications, new ApplicationInfo.DisplayNameComparator(pm));
                    // appNames must stay the same length and order as installedApplications,
                    // because a tapped row is mapped back through
                    // installedApplications.get(which).
                    for (ApplicationInfo applicationInfo : installedApplications) {
                        ApplicationInfo applicationInfo2;
                        try {
                        applicationInfo2 = getPackageManager().getApplicationInfo(applicationInfo.packageName, 0);
                            String appName = getPackageManager().getApplicationLabel(applicationInfo2).toString();
                            appNames.add(appName);
                        } catch (PackageManager.NameNotFoundException e) {
                            e.printStackTrace();
                        }
                    }

                    // The builder gets the activity as its context, which the dialog window
                    // requires.
                    AlertDialog.Builder builder = new AlertDialog.Builder(appContext);
                    builder.setTitle("Select App");
                    ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(appContext, android.R.layout.simple_spinner_dropdown_item, appNames);
                    // The lambda captures the same filtered, sorted list that built appNames, so
                    // which indexes both lists alike. apply() updates the in-memory preferences at
                    // once and writes to disk in the background, so the next tap's getString
                    // already sees the pick.
                    builder.setAdapter(arrayAdapter, (dialog, which) -> {
                        dialog.dismiss();
                        String packageName = installedApplications.get(which).packageName;
                        Log.println(Log.ASSERT, "Appbutton", "App Clicked: " + packageName);
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putString("ambientscifi_btApp1Pref", packageName);
                        editor.apply();
                        // Save this to a config and open the app in the future
                        // Get the application information using the package name
                        ApplicationInfo applicationInfo2;
                        // Same icon, label and background update as the restore at startup, now
                        // for the package just picked.
                        try {
                            applicationInfo2 = getPackageManager().getApplicationInfo(packageName, 0);
                            Drawable icon = getPackageManager().getApplicationIcon(packageName);
                            String appName = getPackageManager().getApplicationLabel(applicationInfo2).toString();
                            icon.setBounds(0,0,110,110);
                            app1Button.setCompoundDrawables(null, icon, null, null);
                            app1Button.setText(appName);
                            app1Button.setBackgroundColor(Color.TRANSPARENT);
                        } catch (PackageManager.NameNotFoundException e) {
                            e.printStackTrace();
                        }
                    });
                    builder.show();
                }
            }
        });

        // A long press always opens the picker, even when an app is saved, so the slot can be
        // reassigned. Returning true consumes the event, so the normal click does not also fire.
        app1Button.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // list all apps allow to choose one
                List<String> appNames = new ArrayList<String>();

                final PackageManager pm = (PackageManager)getPackageManager();
                List<ApplicationInfo> installedApplications = pm.getInstalledApplications(PackageManager.GET_META_DATA);
                // Create a new ArrayList to store the ApplicationInfo objects to be removed from the original list
                List<ApplicationInfo> applicationsToRemove = new ArrayList<>();
                // Iterate through the list of installed applications
                for (ApplicationInfo info : installedApplications) {
                    // Check if there is a launch activity associated with the application
                    Intent launchIntent = appContext.getPackageManager().getLaunchIntentForPackage(info.packageName);
                    if (launchIntent == null) {
                        // Add the ApplicationInfo object to the ArrayList of applications to be removed
                        applicationsToRemove.add(info);
                    }
                }
                // Remove the applications from the original list that don't have a launch activity
                installedApplications.removeAll(applicationsToRemove);

                // Same filtering and label-order rule as the tap picker: appNames must match
                // installedApplications index for index.
                Collections.sort(installedApplications, new ApplicationInfo.DisplayNameComparator(pm));
                for (ApplicationInfo applicationInfo : installedApplications) {
                    ApplicationInfo applicationInfo2;
                    try {
                        applicationInfo2 = getPackageManager().getApplicationInfo(applicationInfo.packageName, 0);
                        String appName = getPackageManager().getApplicationLabel(applicationInfo2).toString();
                        appNames.add(appName);
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(appContext);
                builder.setTitle("Select App");
                ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(appContext, android.R.layout.simple_spinner_dropdown_item, appNames);
                // Writes the same key as the tap picker, so either path overwrites the single
                // saved app for slot 1.
                builder.setAdapter(arrayAdapter, (dialog, which) -> {
                    dialog.dismiss();
                    String packageName = installedApplications.get(which).packageName;
                    Log.println(Log.ASSERT, "Appbutton", "App Clicked Longclicked: " + packageName );
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("ambientscifi_btApp1Pref", packageName);
                    editor.apply();
                    // Save this to a config and open the app in the future
                    // Get the application information using the package name
                    ApplicationInfo applicationInfo2;
                    try {
                        applicationInfo2 = getPackageManager().getApplicationInfo(packageName, 0);
                        Drawable icon = getPackageManager().getApplicationIcon(packageName);
                        String appName = getPackageManager().getApplicationLabel(applicationInfo2).toString();
                        icon.setBounds(0,0,110,110);
                        app1Button.setCompoundDrawables(null, icon, null, null);
                        app1Button.setText(appName);
                        app1Button.setBackgroundColor(Color.TRANSPARENT);
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }
                });
                builder.show();
                return true;
            }


        });

        //app2botton
        app2Button = findViewById(R.id.btApp2);
        // Retrieve the packageName value from SharedPreferences
        app2Package = prefs.getString("ambientscifi_btApp2Pref", "");
        // If a package is saved, fetch its icon and name
        if (!(app2Package.equals(""))) {
            // Get the application information using the package name
            ApplicationInfo applicationInfo;
            // Slot 2 restore, with the same rules as slot 1 under the key
            // "ambientscifi_btApp2Pref".
            try {
                applicationInfo = getPackageManager().getApplicationInfo(app2Package, 0);
                Drawable icon = getPackageManager().getApplicationIcon(app2Package);
                String appName = getPackageManager().getApplicationLabel(applicationInfo).toString();
                icon.setBounds(0,0,110,110);
                app2Button.setCompoundDrawables(null, icon, null, null);
                app2Button.setText(appName);
                app2Button.setBackgroundColor(Color.TRANSPARENT);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
        // Slot 2 tap: it launches the app saved under "ambientscifi_btApp2Pref", or opens the
        // picker when the slot is empty.
        app2Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Retrieve the packageName value from SharedPreferences
                app2Package = prefs.getString("ambientscifi_btApp2Pref", "");
                // Check if packageName is empty, show up all installed apps, else try and fetch icon and name and open app directly.
                if (!(app2Package.equals(""))) {
                    try {
                        Intent launchIntent = getPackageManager().getLaunchIntentForPackage(app2Package);
                        startActivity(launchIntent);
                    } catch (Exception e) {
                        // Handle the case where the app is not installed
                        Toast.makeText(appContext, "App cannot be opened", Toast.LENGTH_SHORT).show();
                    }

                } else {
                    // list all apps allow to choose one
                    List<String> appNames = new ArrayList<String>();

                    final PackageManager pm = (PackageManager)getPackageManager();
                    List<ApplicationInfo> installedApplications = pm.getInstalledApplications(PackageManager.GET_META_DATA);
                    // Create a new ArrayList to store the ApplicationInfo objects to be removed from the original list
                    List<ApplicationInfo> applicationsToRemove = new ArrayList<>();
                    // Iterate through the list of installed applications
                    for (ApplicationInfo info : installedApplications) {
                        // Check if there is a launch activity associated with the application
                        Intent launchIntent = appContext.getPackageManager().getLaunchIntentForPackage(info.packageName);
                        if (launchIntent == null) {
                            // Add the ApplicationInfo object to the ArrayList of applications to be removed
                            applicationsToRemove.add(info);
                        }
                    }
                    // Remove the applications from the original list that don't have a launch activity
                    installedApplications.removeAll(applicationsToRemove);
                    // appNames must stay index-aligned with this sorted list for the dialog's
                    // which to pick the right package.
                    Collections.sort(installedApplications, new ApplicationInfo.DisplayNameComparator(pm));
                    for (ApplicationInfo applicationInfo : installedApplications) {
                        ApplicationInfo applicationInfo2;
                        try {
                        applicationInfo2 = getPackageManager().getApplicationInfo(applicationInfo.packageName, 0);
                            String appName = getPackageManager().getApplicationLabel(applicationInfo2).toString();
                            appNames.add(appName);
                        } catch (PackageManager.NameNotFoundException e) {
                            e.printStackTrace();
                        }
                    }

                    AlertDialog.Builder builder = new AlertDialog.Builder(appContext);
                    builder.setTitle("Select App");
                    ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(appContext, android.R.layout.simple_spinner_dropdown_item, appNames);
                    builder.setAdapter(arrayAdapter, (dialog, which) -> {
                        dialog.dismiss();
                        String packageName = installedApplications.get(which).packageName;
                        Log.println(Log.ASSERT, "Appbutton", "App Clicked: " + packageName);
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putString("ambientscifi_btApp2Pref", packageName);
                        editor.apply();
                        // Save this to a config and open the app in the future
                        // Get the application information using the package name
                        ApplicationInfo applicationInfo;
                        try {
                            applicationInfo = getPackageManager().getApplicationInfo(packageName, 0);
                            Drawable icon = getPackageManager().getApplicationIcon(packageName);
                            String appName = getPackageManager().getApplicationLabel(applicationInfo).toString();
                            icon.setBounds(0,0,110,110);
                            app2Button.setCompoundDrawables(null, icon, null, null);
                            app2Button.setText(appName);
                            app2Button.setBackgroundColor(Color.TRANSPARENT);
                        } catch (PackageManager.NameNotFoundException e) {
                            e.printStackTrace();
                        }
                    });
                    builder.show();
                }
            }
        });

        // Slot 2 long press: it always opens the picker and consumes the event, so the tap
        // listener does not run.
        app2Button.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // list all apps allow to choose one
                List<String> appNames = new ArrayList<String>();

                final PackageManager pm = (PackageManager)getPackageManager();
                List<ApplicationInfo> installedApplications = pm.getInstalledApplications(PackageManager.GET_META_DATA);
                // Create a new ArrayList to store the ApplicationInfo objects to be removed from the original list
                List<ApplicationInfo> applicationsToRemove = new ArrayList<>();
                // Iterate through the list of installed applications
                for (ApplicationInfo info : installedApplications) {
                    // Check if there is a launch activity associated with the application
                    Intent launchIntent = appContext.getPackageManager().getLaunchIntentForPackage(info.packageName);
                    if (launchIntent == null) {
                        // Add the ApplicationInfo object to the ArrayList of applications to be removed
                        applicationsToRemove.add(info);
                    }
                }
                // Remove the applications from the original list that don't have a launch activity
                installedApplications.removeAll(applicationsToRemove);

                Collections.sort(installedApplications, new ApplicationInfo.DisplayNameComparator(pm));
                for (ApplicationInfo applicationInfo : installedApplications) {
                    ApplicationInfo applicationInfo2;
                    try {
                        applicationInfo2 = getPackageManager().getApplicationInfo(applicationInfo.packageName, 0);
                        String appName = getPackageManager().getApplicationLabel(applicationInfo2).toString();
                        appNames.add(appName);
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }
                }

                AlertDialog.Builder builder = new AlertDialog.Builder(appContext);
                builder.setTitle("Select App");
                ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(appContext, android.R.layout.simple_spinner_dropdown_item, appNames);
                builder.setAdapter(arrayAdapter, (dialog, which) -> {
                    dialog.dismiss();
                    String packageName = installedApplications.get(which).packageName;
                    Log.println(Log.ASSERT, "Appbutton", "App Clicked Longclicked: " + packageName );
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("ambientscifi_btApp2Pref", packageName);
                    editor.apply();
                    // Save this to a config and open the app in the future
                    // Get the application information using the package name
                    ApplicationInfo applicationInfo2;
                    try {
                        applicationInfo2 = getPackageManager().getApplicationInfo(packageName, 0);
                        Drawable icon = getPackageManager().getApplicationIcon(packageName);
                        String appName = getPackageManager().getApplicationLabel(applicationInfo2).toString();
                        icon.setBounds(0,0,110,110);
                        app2Button.setCompoundDrawables(null, icon, null, null);
                        app2Button.setText(appName);
                        app2Button.setBackgroundColor(Color.TRANSPARENT);
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }
                });
                builder.show();
                return true;
            }


        });

        // app3button
        app3Button = findViewById(R.id.btApp3);
        // Retrieve the packageName value from SharedPreferences
        app3Package = prefs.getString("ambientscifi_btApp3Pref", "");
        // If a package is saved, fetch its icon and name
        if (!(app3Package.equals(""))) {
            // Get the application information using the package name
            ApplicationInfo applicationInfo;
            // Slot 3 restore, with the same rules as slot 1 under the key
            // "ambientscifi_btApp3Pref".
            try {
                applicationInfo = getPackageManager().getApplicationInfo(app3Package, 0);
                Drawable icon = getPackageManager().getApplicationIcon(app3Package);
                String appName = getPackageManager().getApplicationLabel(applicationInfo).toString();
                icon.setBounds(0,0,110,110);
                app3Button.setCompoundDrawables(null, icon, null, null);
                app3Button.setText(appName);
                app3Button.setBackgroundColor(Color.TRANSPARENT);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
        // Slot 3 tap: it launches the saved app, or opens the picker when
        // "ambientscifi_btApp3Pref" is empty.
        app3Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Retrieve the packageName value from SharedPreferences
                app3Package = prefs.getString("ambientscifi_btApp3Pref", "");
                // Check if packageName is empty, show up all installed apps, else try and fetch icon and name and open app directly.
                if (!(app3Package.equals(""))) {
                    try {
                        Intent launchIntent = getPackageManager().getLaunchIntentForPackage(app3Package);
                        startActivity(launchIntent);
                    } catch (Exception e) {
                        // Handle the case where the app is not installed
                        Toast.makeText(appContext, "App cannot be opened", Toast.LENGTH_SHORT).show();
                    }

                } else {
                    // list all apps allow to choose one
                    List<String> appNames = new ArrayList<String>();

                    final PackageManager pm = (PackageManager)getPackageManager();
                    List<ApplicationInfo> installedApplications = pm.getInstalledApplications(PackageManager.GET_META_DATA);
                    // Create a new ArrayList to store the ApplicationInfo objects to be removed from the original list
                    List<ApplicationInfo> applicationsToRemove = new ArrayList<>();
                    // Iterate through the list of installed applications
                    for (ApplicationInfo info : installedApplications) {
                        // Check if there is a launch activity associated with the application
                        Intent launchIntent = appContext.getPackageManager().getLaunchIntentForPackage(info.packageName);
                        if (launchIntent == null) {
                            // Add the ApplicationInfo object to the ArrayList of applications to be removed
                            applicationsToRemove.add(info);
                        }
                    }
                    // Remove the applications from the original list that don't have a launch activity
                    installedApplications.removeAll(applicationsToRemove);
                    Collections.sort(installedApplications, new ApplicationInfo.DisplayNameComparator(pm));
                    for (ApplicationInfo applicationInfo : installedApplications) {
                        ApplicationInfo applicationInfo2;
                        try {
                            applicationInfo2 = getPackageManager().getApplicationInfo(applicationInfo.packageName, 0);
                            String appName = getPackageManager().getApplicationLabel(applicationInfo2).toString();
                            appNames.add(appName);
                        } catch (PackageManager.NameNotFoundException e) {
                            e.printStackTrace();
                        }
                    }

                    AlertDialog.Builder builder = new AlertDialog.Builder(appContext);
                    builder.setTitle("Select App");
                    ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(appContext, android.R.layout.simple_spinner_dropdown_item, appNames);
                    builder.setAdapter(arrayAdapter, (dialog, which) -> {
                        dialog.dismiss();
                        String packageName = installedApplications.get(which).packageName;
                        Log.println(Log.ASSERT, "Appbutton", "App Clicked: " + packageName);
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putString("ambientscifi_btApp3Pref", packageName);
                        editor.apply();
                        // Save this to a config and open the app in the future
                        // Get the application information using the package name
                        ApplicationInfo applicationInfo;
                        try {
                            applicationInfo = getPackageManager().getApplicationInfo(packageName, 0);
                            Drawable icon = getPackageManager().getApplicationIcon(packageName);

                            String appName = getPackageManager().getApplicationLabel(applicationInfo).toString();
                            icon.setBounds(0,0,110,110);
                            app3Button.setCompoundDrawables(null, icon, null, null);
                            app3Button.setText(appName);
                            app3Button.setBackgroundColor(Color.TRANSPARENT);
                        } catch (PackageManager.NameNotFoundException e) {
                            e.printStackTrace();
                        }
                    });
                    builder.show();
                }
            }
        });

        // Slot 3 long press: it always opens the picker, and the chosen package replaces the saved
        // one.
        app3Button.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // list all apps allow to choose one
                List<String> appNames = new ArrayList<String>();

                final PackageManager pm = (PackageManager)getPackageManager();
                List<ApplicationInfo> installedApplications = pm.getInstalledApplications(PackageManager.GET_META_DATA);
                // Create a new ArrayList to store the ApplicationInfo objects to be removed from the original list
                List<ApplicationInfo> applicationsToRemove = new ArrayList<>();
                // Iterate through the list of installed applications
                for (ApplicationInfo info : installedApplications) {
                    // Check if there is a launch activity associated with the application
                    Intent launchIntent = appContext.getPackageManager().getLaunchIntentForPackage(info.packageName);
                    if (launchIntent == null) {
                        // Add the ApplicationInfo object to the ArrayList of applications to be removed
                        applicationsToRemove.add(info);
                    }
                }
                // Remove the applications from the original list that don't have a launch activity
                installedApplications.removeAll(applicationsToRemove);
                Collections.sort(installedApplications, new ApplicationInfo.DisplayNameComparator(pm));
                for (ApplicationInfo applicationInfo : installedApplications) {
                    ApplicationInfo applicationInfo2;
                    try {
                        applicationInfo2 = getPackageManager().getApplicationInfo(applicationInfo.packageName, 0);
                        String appName = getPackageManager().getApplicationLabel(applicationInfo2).toString();
                        appNames.add(appName);
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }
                }

                AlertDialog.Builder builder = new AlertDialog.Builder(appContext);
                builder.setTitle("Select App");
                ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(appContext, android.R.layout.simple_spinner_dropdown_item, appNames);
                builder.setAdapter(arrayAdapter, (dialog, which) -> {
                    dialog.dismiss();
                    String packageName = installedApplications.get(which).packageName;
                    Log.println(Log.ASSERT, "Appbutton", "App Clicked Longclicked: " + packageName );
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("ambientscifi_btApp3Pref", packageName);
                    editor.apply();
                    // Save this to a config and open the app in the future
                    // Get the application information using the package name
                    ApplicationInfo applicationInfo2;
                    try {
                        applicationInfo2 = getPackageManager().getApplicationInfo(packageName, 0);
                        Drawable icon = getPackageManager().getApplicationIcon(packageName);
                        String appName = getPackageManager().getApplicationLabel(applicationInfo2).toString();
                        icon.setBounds(0,0,110,110);
                        app3Button.setCompoundDrawables(null, icon, null, null);
                        app3Button.setText(appName);
                        app3Button.setBackgroundColor(Color.TRANSPARENT);
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }
                });
                builder.show();
                return true;
            }


        });

        // app4button
        app4Button = findViewById(R.id.btApp4);
        // Retrieve the packageName value from SharedPreferences
        app4Package = prefs.getString("ambientscifi_btApp4Pref", "");
        // If a package is saved, fetch its icon and name
        if (!(app4Package.equals(""))) {
            // Get the application information using the package name
            ApplicationInfo applicationInfo;
            // Slot 4 restore, with the same rules as slot 1 under the key
            // "ambientscifi_btApp4Pref".
            try {
                applicationInfo = getPackageManager().getApplicationInfo(app4Package, 0);
                Drawable icon = getPackageManager().getApplicationIcon(app4Package);
                String appName = getPackageManager().getApplicationLabel(applicationInfo).toString();
                icon.setBounds(0,0,110,110);
                app4Button.setCompoundDrawables(null, icon, null, null);
                app4Button.setText(appName);
                app4Button.setBackgroundColor(Color.TRANSPARENT);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
        // Slot 4 tap: it launches the saved app, or opens the picker when
        // "ambientscifi_btApp4Pref" is empty.
        app4Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Retrieve the packageName value from SharedPreferences
                app4Package = prefs.getString("ambientscifi_btApp4Pref", "");
                // Check if packageName is empty, show up all installed apps, else try and fetch icon and name and open app directly.
                if (!(app4Package.equals(""))) {
                    try {
                        Intent launchIntent = getPackageManager().getLaunchIntentForPackage(app4Package);
                        startActivity(launchIntent);
                    } catch (Exception e) {
                        // Handle the case where the app is not installed
                        Toast.makeText(appContext, "App cannot be opened", Toast.LENGTH_SHORT).show();
                    }

                } else {
                    // list all apps allow to choose one
                    List<String> appNames = new ArrayList<String>();

                    final PackageManager pm = (PackageManager)getPackageManager();
                    List<ApplicationInfo> installedApplications = pm.getInstalledApplications(PackageManager.GET_META_DATA);
                    // Create a new ArrayList to store the ApplicationInfo objects to be removed from the original list
                    List<ApplicationInfo> applicationsToRemove = new ArrayList<>();
                    // Iterate through the list of installed applications
                    for (ApplicationInfo info : installedApplications) {
                        // Check if there is a launch activity associated with the application
                        Intent launchIntent = appContext.getPackageManager().getLaunchIntentForPackage(info.packageName);
                        if (launchIntent == null) {
                            // Add the ApplicationInfo object to the ArrayList of applications to be removed
                            applicationsToRemove.add(info);
                        }
                    }
                    // Remove the applications from the original list that don't have a launch activity
                    installedApplications.removeAll(applicationsToRemove);
                    Collections.sort(installedApplications, new ApplicationInfo.DisplayNameComparator(pm));
                    for (ApplicationInfo applicationInfo : installedApplications) {
                        ApplicationInfo applicationInfo2;
                        try {
                            applicationInfo2 = getPackageManager().getApplicationInfo(applicationInfo.packageName, 0);
                            String appName = getPackageManager().getApplicationLabel(applicationInfo2).toString();
                            appNames.add(appName);
                        } catch (PackageManager.NameNotFoundException e) {
                            e.printStackTrace();
                        }
                    }

                    AlertDialog.Builder builder = new AlertDialog.Builder(appContext);
                    builder.setTitle("Select App");
                    ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(appContext, android.R.layout.simple_spinner_dropdown_item, appNames);
                    builder.setAdapter(arrayAdapter, (dialog, which) -> {
                        dialog.dismiss();
                        String packageName = installedApplications.get(which).packageName;
                        Log.println(Log.ASSERT, "Appbutton", "App Clicked: " + packageName);
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putString("ambientscifi_btApp4Pref", packageName);
                        editor.apply();
                        // Save this to a config and open the app in the future
                        // Get the application information using the package name
                        ApplicationInfo applicationInfo2;
                        try {
                            applicationInfo2 = getPackageManager().getApplicationInfo(packageName, 0);
                            Drawable icon = getPackageManager().getApplicationIcon(packageName);
                            String appName = getPackageManager().getApplicationLabel(applicationInfo2).toString();
                            icon.setBounds(0,0,110,110);
                            app4Button.setCompoundDrawables(null, icon, null, null);
                            app4Button.setText(appName);
                            app4Button.setBackgroundColor(Color.TRANSPARENT);
                        } catch (PackageManager.NameNotFoundException e) {
                            e.printStackTrace();
                        }
                    });
                    builder.show();
                }
            }
        });

        // Slot 4 long press: it always opens the picker, and the chosen package replaces the saved
        // one.
        app4Button.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // list all apps allow to choose one
                List<String> appNames = new ArrayList<String>();

                final PackageManager pm = (PackageManager)getPackageManager();
                List<ApplicationInfo> installedApplications = pm.getInstalledApplications(PackageManager.GET_META_DATA);
                // Create a new ArrayList to store the ApplicationInfo objects to be removed from the original list
                List<ApplicationInfo> applicationsToRemove = new ArrayList<>();
                // Iterate through the list of installed applications
                for (ApplicationInfo info : installedApplications) {
                    // Check if there is a launch activity associated with the application
                    Intent launchIntent = appContext.getPackageManager().getLaunchIntentForPackage(info.packageName);
                    if (launchIntent == null) {
                        // Add the ApplicationInfo object to the ArrayList of applications to be removed
                        applicationsToRemove.add(info);
                    }
                }
                // Remove the applications from the original list that don't have a launch activity
                installedApplications.removeAll(applicationsToRemove);
                Collections.sort(installedApplications, new ApplicationInfo.DisplayNameComparator(pm));
                for (ApplicationInfo applicationInfo : installedApplications) {
                    ApplicationInfo applicationInfo2;
                    try {
                        applicationInfo2 = getPackageManager().getApplicationInfo(applicationInfo.packageName, 0);
                        String appName = getPackageManager().getApplicationLabel(applicationInfo2).toString();
                        appNames.add(appName);
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }
                }

                AlertDialog.Builder builder = new AlertDialog.Builder(appContext);
                builder.setTitle("Select App");
                ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(appContext, android.R.layout.simple_spinner_dropdown_item, appNames);
                builder.setAdapter(arrayAdapter, (dialog, which) -> {
                    dialog.dismiss();
                    String packageName = installedApplications.get(which).packageName;
                    Log.println(Log.ASSERT, "Appbutton", "App Clicked Longclicked: " + packageName );
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("ambientscifi_btApp4Pref", packageName);
                    editor.apply();
                    // Save this to a config and open the app in the future
                    // Get the application information using the package name
                    ApplicationInfo applicationInfo2;
                    try {
                        applicationInfo2 = getPackageManager().getApplicationInfo(packageName, 0);
                        Drawable icon = getPackageManager().getApplicationIcon(packageName);
                        String appName = getPackageManager().getApplicationLabel(applicationInfo2).toString();
                        icon.setBounds(0,0,110,110);
                        app4Button.setCompoundDrawables(null, icon, null, null);
                        app4Button.setText(appName);
                        app4Button.setBackgroundColor(Color.TRANSPARENT);
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }
                });
                builder.show();
                return true;
            }


        });

        // app5button
        app5Button = findViewById(R.id.btApp5);
        // Retrieve the packageName value from SharedPreferences
        app5Package = prefs.getString("ambientscifi_btApp5Pref", "");
        // If a package is saved, fetch its icon and name
        if (!(app5Package.equals(""))) {
            // Get the application information using the package name
            ApplicationInfo applicationInfo;
            // Slot 5 restore, with the same rules as slot 1 under the key
            // "ambientscifi_btApp5Pref".
            try {
                applicationInfo = getPackageManager().getApplicationInfo(app5Package, 0);
                Drawable icon = getPackageManager().getApplicationIcon(app5Package);
                String appName = getPackageManager().getApplicationLabel(applicationInfo).toString();
                icon.setBounds(0,0,110,110);
                app5Button.setCompoundDrawables(null, icon, null, null);
                app5Button.setText(appName);
                app5Button.setBackgroundColor(Color.TRANSPARENT);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
        // Slot 5 tap: it launches the saved app, or opens the picker when
        // "ambientscifi_btApp5Pref" is empty.
        app5Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Retrieve the packageName value from SharedPreferences
                app5Package = prefs.getString("ambientscifi_btApp5Pref", "");
                // Check if packageName is empty, show up all installed apps, else try and fetch icon and name and open app directly.
                if (!(app5Package.equals(""))) {
                    try {
                        Intent launchIntent = getPackageManager().getLaunchIntentForPackage(app5Package);
                        startActivity(launchIntent);
                    } catch (Exception e) {
                        // Handle the case where the app is not installed
                        Toast.makeText(appContext, "App cannot be opened", Toast.LENGTH_SHORT).show();
                    }

                } else {
                    // list all apps allow to choose one
                    List<String> appNames = new ArrayList<String>();

                    final PackageManager pm = (PackageManager)getPackageManager();
                    List<ApplicationInfo> installedApplications = pm.getInstalledApplications(PackageManager.GET_META_DATA);
                    // Create a new ArrayList to store the ApplicationInfo objects to be removed from the original list
                    List<ApplicationInfo> applicationsToRemove = new ArrayList<>();
                    // Iterate through the list of installed applications
                    for (ApplicationInfo info : installedApplications) {
                        // Check if there is a launch activity associated with the application
                        Intent launchIntent = appContext.getPackageManager().getLaunchIntentForPackage(info.packageName);
                        if (launchIntent == null) {
                            // Add the ApplicationInfo object to the ArrayList of applications to be removed
                            applicationsToRemove.add(info);
                        }
                    }
                    // Remove the applications from the original list that don't have a launch activity
                    installedApplications.removeAll(applicationsToRemove);
                    Collections.sort(installedApplications, new ApplicationInfo.DisplayNameComparator(pm));
                    for (ApplicationInfo applicationInfo : installedApplications) {
                        ApplicationInfo applicationInfo2;
                        try {
                            applicationInfo2 = getPackageManager().getApplicationInfo(applicationInfo.packageName, 0);
                            String appName = getPackageManager().getApplicationLabel(applicationInfo2).toString();
                            appNames.add(appName);
                        } catch (PackageManager.NameNotFoundException e) {
                            e.printStackTrace();
                        }
                    }

                    AlertDialog.Builder builder = new AlertDialog.Builder(appContext);
                    builder.setTitle("Select App");
                    ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(appContext, android.R.layout.simple_spinner_dropdown_item, appNames);
                    builder.setAdapter(arrayAdapter, (dialog, which) -> {
                        dialog.dismiss();
                        String packageName = installedApplications.get(which).packageName;
                        Log.println(Log.ASSERT, "Appbutton", "App Clicked: " + packageName);
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putString("ambientscifi_btApp5Pref", packageName);
                        editor.apply();
                        // Save this to a config and open the app in the future
                        // Get the application information using the package name
                        ApplicationInfo applicationInfo2;
                        try {
                            applicationInfo2 = getPackageManager().getApplicationInfo(packageName, 0);
                            Drawable icon = getPackageManager().getApplicationIcon(packageName);
                            String appName = getPackageManager().getApplicationLabel(applicationInfo2).toString();
                            icon.setBounds(0,0,110,110);
                            app5Button.setCompoundDrawables(null, icon, null, null);
                            app5Button.setText(appName);
                            app5Button.setBackgroundColor(Color.TRANSPARENT);
                        } catch (PackageManager.NameNotFoundException e) {
                            e.printStackTrace();
                        }
                    });
                    builder.show();
                }
            }
        });

        // Slot 5 long press: it always opens the picker, and the chosen package replaces the saved
        // one.
        app5Button.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // list all apps allow to choose one
                List<String> appNames = new ArrayList<String>();

                final PackageManager pm = (PackageManager)getPackageManager();
                List<ApplicationInfo> installedApplications = pm.getInstalledApplications(PackageManager.GET_META_DATA);
                // Create a new ArrayList to store the ApplicationInfo objects to be removed from the original list
                List<ApplicationInfo> applicationsToRemove = new ArrayList<>();
                // Iterate through the list of installed applications
                for (ApplicationInfo info : installedApplications) {
                    // Check if there is a launch activity associated with the application
                    Intent launchIntent = appContext.getPackageManager().getLaunchIntentForPackage(info.packageName);
                    if (launchIntent == null) {
                        // Add the ApplicationInfo object to the ArrayList of applications to be removed
                        applicationsToRemove.add(info);
                    }
                }
                // Remove the applications from the original list that don't have a launch activity
                installedApplications.removeAll(applicationsToRemove);
                Collections.sort(installedApplications, new ApplicationInfo.DisplayNameComparator(pm));
                for (ApplicationInfo applicationInfo : installedApplications) {
                    ApplicationInfo applicationInfo2;
                    try {
                        applicationInfo2 = getPackageManager().getApplicationInfo(applicationInfo.packageName, 0);
                        String appName = getPackageManager().getApplicationLabel(applicationInfo2).toString();
                        appNames.add(appName);
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }
                }

                AlertDialog.Builder builder = new AlertDialog.Builder(appContext);
                builder.setTitle("Select App");
                ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(appContext, android.R.layout.simple_spinner_dropdown_item, appNames);
                builder.setAdapter(arrayAdapter, (dialog, which) -> {
                    dialog.dismiss();
                    String packageName = installedApplications.get(which).packageName;
                    Log.println(Log.ASSERT, "Appbutton", "App Clicked Longclicked: " + packageName );
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("ambientscifi_btApp5Pref", packageName);
                    editor.apply();
                    // Save this to a config and open the app in the future
                    // Get the application information using the package name
                    ApplicationInfo applicationInfo2;
                    try {
                        applicationInfo2 = getPackageManager().getApplicationInfo(packageName, 0);
                        Drawable icon = getPackageManager().getApplicationIcon(packageName);
                        String appName = getPackageManager().getApplicationLabel(applicationInfo2).toString();
                        icon.setBounds(0,0,110,110);
                        app5Button.setCompoundDrawables(null, icon, null, null);
                        app5Button.setText(appName);
                        app5Button.setBackgroundColor(Color.TRANSPARENT);
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }
                });
                builder.show();
                return true;
            }


        });

        // app6button
        app6Button = findViewById(R.id.btApp6);
        // Retrieve the packageName value from SharedPreferences
        app6Package = prefs.getString("ambientscifi_btApp6Pref", "");
        // If a package is saved, fetch its icon and name
        if (!(app6Package.equals(""))) {
            // Get the application information using the package name
            ApplicationInfo applicationInfo;
            // Slot 6 restore, with the same rules as slot 1 under the key
            // "ambientscifi_btApp6Pref".
            try {
                applicationInfo = getPackageManager().getApplicationInfo(app6Package, 0);
                Drawable icon = getPackageManager().getApplicationIcon(app6Package);
                String appName = getPackageManager().getApplicationLabel(applicationInfo).toString();
                icon.setBounds(0,0,110,110);
                app6Button.setCompoundDrawables(null, icon, null, null);
                app6Button.setText(appName);
                app6Button.setBackgroundColor(Color.TRANSPARENT);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
        // Slot 6 tap: it launches the saved app, or opens the picker when
        // "ambientscifi_btApp6Pref" is empty.
        app6Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Retrieve the packageName value from SharedPreferences
                app6Package = prefs.getString("ambientscifi_btApp6Pref", "");
                // Check if packageName is empty, show up all installed apps, else try and fetch icon and name and open app directly.
                if (!(app6Package.equals(""))) {
                    try {
                        Intent launchIntent = getPackageManager().getLaunchIntentForPackage(app6Package);
                        startActivity(launchIntent);
                    } catch (Exception e) {
                        // Handle the case where the app is not installed
                        Toast.makeText(appContext, "App cannot be opened", Toast.LENGTH_SHORT).show();
                    }

                } else {
                    // list all apps allow to choose one
                    List<String> appNames = new ArrayList<String>();

                    final PackageManager pm = (PackageManager)getPackageManager();
                    List<ApplicationInfo> installedApplications = pm.getInstalledApplications(PackageManager.GET_META_DATA);
                    // Create a new ArrayList to store the ApplicationInfo objects to be removed from the original list
                    List<ApplicationInfo> applicationsToRemove = new ArrayList<>();
                    // Iterate through the list of installed applications
                    for (ApplicationInfo info : installedApplications) {
                        // Check if there is a launch activity associated with the application
                        Intent launchIntent = appContext.getPackageManager().getLaunchIntentForPackage(info.packageName);
                        if (launchIntent == null) {
                            // Add the ApplicationInfo object to the ArrayList of applications to be removed
                            applicationsToRemove.add(info);
                        }
                    }
                    // Remove the applications from the original list that don't have a launch activity
                    installedApplications.removeAll(applicationsToRemove);
                    Collections.sort(installedApplications, new ApplicationInfo.DisplayNameComparator(pm));
                    for (ApplicationInfo applicationInfo : installedApplications) {
                        ApplicationInfo applicationInfo2;
                        try {
                            applicationInfo2 = getPackageManager().getApplicationInfo(applicationInfo.packageName, 0);
                            String appName = getPackageManager().getApplicationLabel(applicationInfo2).toString();
                            appNames.add(appName);
                        } catch (PackageManager.NameNotFoundException e) {
                            e.printStackTrace();
                        }
                    }

                    AlertDialog.Builder builder = new AlertDialog.Builder(appContext);
                    builder.setTitle("Select App");
                    ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(appContext, android.R.layout.simple_spinner_dropdown_item, appNames);
                    builder.setAdapter(arrayAdapter, (dialog, which) -> {
                        dialog.dismiss();
                        String packageName = installedApplications.get(which).packageName;
                        Log.println(Log.ASSERT, "Appbutton", "App Clicked: " + packageName);
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putString("ambientscifi_btApp6Pref", packageName);
                        editor.apply();
                        // Save this to a config and open the app in the future
                        // Get the application information using the package name
                        ApplicationInfo applicationInfo2;
                        try {
                            applicationInfo2 = getPackageManager().getApplicationInfo(packageName, 0);
                            Drawable icon = getPackageManager().getApplicationIcon(packageName);
                            String appName = getPackageManager().getApplicationLabel(applicationInfo2).toString();
                            icon.setBounds(0,0,110,110);
                            app6Button.setCompoundDrawables(null, icon, null, null);
                            app6Button.setText(appName);
                            app6Button.setBackgroundColor(Color.TRANSPARENT);
                        } catch (PackageManager.NameNotFoundException e) {
                            e.printStackTrace();
                        }
                    });
                    builder.show();
                }
            }
        });

        // Slot 6 long press: it always opens the picker, and the chosen package replaces the saved
        // one.
        app6Button.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // list all apps allow to choose one
                List<String> appNames = new ArrayList<String>();

                final PackageManager pm = (PackageManager)getPackageManager();
                List<ApplicationInfo> installedApplications = pm.getInstalledApplications(PackageManager.GET_META_DATA);
                // Create a new ArrayList to store the ApplicationInfo objects to be removed from the original list
                List<ApplicationInfo> applicationsToRemove = new ArrayList<>();
                // Iterate through the list of installed applications
                for (ApplicationInfo info : installedApplications) {
                    // Check if there is a launch activity associated with the application
                    Intent launchIntent = appContext.getPackageManager().getLaunchIntentForPackage(info.packageName);
                    if (launchIntent == null) {
                        // Add the ApplicationInfo object to the ArrayList of applications to be removed
                        applicationsToRemove.add(info);
                    }
                }
                // Remove the applications from the original list that don't have a launch activity
                installedApplications.removeAll(applicationsToRemove);
                Collections.sort(installedApplications, new ApplicationInfo.DisplayNameComparator(pm));
                for (ApplicationInfo applicationInfo : installedApplications) {
                    ApplicationInfo applicationInfo2;
                    try {
                        applicationInfo2 = getPackageManager().getApplicationInfo(applicationInfo.packageName, 0);
                        String appName = getPackageManager().getApplicationLabel(applicationInfo2).toString();
                        appNames.add(appName);
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }
                }

                AlertDialog.Builder builder = new AlertDialog.Builder(appContext);
                builder.setTitle("Select App");
                ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(appContext, android.R.layout.simple_spinner_dropdown_item, appNames);
                builder.setAdapter(arrayAdapter, (dialog, which) -> {
                    dialog.dismiss();
                    String packageName = installedApplications.get(which).packageName;
                    Log.println(Log.ASSERT, "Appbutton", "App Clicked Longclicked: " + packageName );
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("ambientscifi_btApp6Pref", packageName);
                    editor.apply();
                    // Save this to a config and open the app in the future
                    // Get the application information using the package name
                    ApplicationInfo applicationInfo2;
                    try {
                        applicationInfo2 = getPackageManager().getApplicationInfo(packageName, 0);
                        Drawable icon = getPackageManager().getApplicationIcon(packageName);
                        String appName = getPackageManager().getApplicationLabel(applicationInfo2).toString();
                        icon.setBounds(0,0,110,110);
                        app6Button.setCompoundDrawables(null, icon, null, null);
                        app6Button.setText(appName);
                        app6Button.setBackgroundColor(Color.TRANSPARENT);
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }
                });
                builder.show();
                return true;
            }


        });


        // load personal text and switches
        String personalText = prefs.getString("ambientscifi_perstext1", "");
        // setText runs before the watcher is added, so restoring the saved text does not write it
        // back. A missing key shows an empty field.
        personalTextField.setText(personalText);
        // Only afterTextChanged acts, and it saves the full text on every edit. The other two
        // callbacks exist only because TextWatcher requires them.
        personalTextField.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                SharedPreferences.Editor editor = prefs.edit();
                String settingsText = s.toString();
                // the string will be im sharedPreferences
                editor.putString("ambientscifi_perstext1", settingsText);
                editor.apply();
            }
        });

        //display weather or not
        if (prefs.getBoolean("ambientscifi_showWeather", false)) {weatherSwitch.setChecked(true); enableWeather(appContext);}
        else {weatherSwitch.setChecked(false);}
        // The checked state is restored before this listener is attached, so restoring does not
        // fire it or rewrite the value. When the saved value is on, enableWeather already ran
        // during restore, so the permission check repeats each time the screen opens. Turning the
        // switch off only stores false.
        weatherSwitch.setOnCheckedChangeListener((new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {
                if (isChecked) {
                    SharedPreferences sharedPreferences = getSharedPreferences("CWW", 0);
                    SharedPreferences.Editor editor3 = sharedPreferences.edit();
                    editor3.putBoolean("ambientscifi_showWeather", true);
                    editor3.apply();
                    enableWeather(appContext);
                }
                else {
                    SharedPreferences sharedPreferences = getSharedPreferences("CWW", 0);
                    SharedPreferences.Editor editor4 = sharedPreferences.edit();
                    editor4.putBoolean("ambientscifi_showWeather", false);
                    editor4.apply();
                }
            }
        }));

        // The saved defaults differ: weather and fahrenheit default to off, while 24-hour, date
        // and seconds default to on.
        if (prefs.getBoolean("ambientscifi_fahrenheit", false)) {fahrenheitSwitch.setChecked(true);}
        else {fahrenheitSwitch.setChecked(false);}
        // The listener is attached after the restore, as with the weather switch. Each change is
        // stored at once with apply().
        fahrenheitSwitch.setOnCheckedChangeListener((new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {
                SharedPreferences sharedPreferences;
                if (isChecked) {
                    sharedPreferences = getSharedPreferences("CWW", 0);
                    SharedPreferences.Editor editor5 = sharedPreferences.edit();
                    editor5.putBoolean("ambientscifi_fahrenheit", true);
                    editor5.apply();
                }
                else {
                    sharedPreferences = getSharedPreferences("CWW", 0);
                    SharedPreferences.Editor editor6 = sharedPreferences.edit();
                    editor6.putBoolean("ambientscifi_fahrenheit", false);
                    editor6.apply();
                }
            }
        }));

        // A missing "ambientscifi_24h" key counts as on.
        if (prefs.getBoolean("ambientscifi_24h", true)) {hour24Switch.setChecked(true);}
        else {hour24Switch.setChecked(false);}
        hour24Switch.setOnCheckedChangeListener((new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {
                SharedPreferences sharedPreferences;
                if (isChecked) {
                    sharedPreferences = getSharedPreferences("CWW", 0);
                    SharedPreferences.Editor editor5 = sharedPreferences.edit();
                    editor5.putBoolean("ambientscifi_24h", true);
                    editor5.apply();
                }
                else {
                    sharedPreferences = getSharedPreferences("CWW", 0);
                    SharedPreferences.Editor editor6 = sharedPreferences.edit();
                    editor6.putBoolean("ambientscifi_24h", false);
                    editor6.apply();
                }
            }
        }));

        // A missing "ambientscifi_dateswitch" key counts as on.
        if (prefs.getBoolean("ambientscifi_dateswitch", true)) {dateSwitch.setChecked(true);}
        else {dateSwitch.setChecked(false);}
        dateSwitch.setOnCheckedChangeListener((new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {
                SharedPreferences sharedPreferences;
                if (isChecked) {
                    sharedPreferences = getSharedPreferences("CWW", 0);
                    SharedPreferences.Editor editor5 = sharedPreferences.edit();
                    editor5.putBoolean("ambientscifi_dateswitch", true);
                    editor5.apply();
                }
                else {
                    sharedPreferences = getSharedPreferences("CWW", 0);
                    SharedPreferences.Editor editor6 = sharedPreferences.edit();
                    editor6.putBoolean("ambientscifi_dateswitch", false);
                    editor6.apply();
                }
            }
        }));

        // A missing "ambientscifi_secswitch" key counts as on.
        if (prefs.getBoolean("ambientscifi_secswitch", true)) {secondsSwitch.setChecked(true);}
        else {secondsSwitch.setChecked(false);}
        secondsSwitch.setOnCheckedChangeListener((new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {
                SharedPreferences sharedPreferences;
                if (isChecked) {
                    sharedPreferences = getSharedPreferences("CWW", 0);
                    SharedPreferences.Editor editor5 = sharedPreferences.edit();
                    editor5.putBoolean("ambientscifi_secswitch", true);
                    editor5.apply();
                }
                else {
                    sharedPreferences = getSharedPreferences("CWW", 0);
                    SharedPreferences.Editor editor6 = sharedPreferences.edit();
                    editor6.putBoolean("ambientscifi_secswitch", false);
                    editor6.apply();
                }
            }
        }));

        // From here on the result is RESULT_OK with the widget id. Leaving by the back key after
        // this point also keeps the widget on the home screen, not only tapping the add button.
        // Only the last setResult before finish() reaches the host.
        setResult(RESULT_OK, resultIntent);

        if (widgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
            // With widgetId 42 the key is "appwidget42_configured". cleanupStaleWidgets builds the
            // same key with the same format, so the two format strings must stay identical or
            // every widget would look unconfigured.
            String key = (String.format(Locale.ENGLISH, "appwidget%d_configured", widgetId));
            SharedPreferences widgetIds = getSharedPreferences("CWW", 0);
            widgetIds.edit().putBoolean(key, true).apply();
        }
        // This must run after the current id is marked configured above. Run earlier, the widget
        // being configured right now would have no flag yet and would be deleted with the stale
        // ones.
        cleanupStaleWidgets();


    }

    /**
     * Shows the interstitial only when the asynchronous load has already delivered it. A call
     * before that, or after a failed load, takes the else branch and shows nothing.
     */
    private void showInterstitialAd() {
        if (interstitialAd != null) {
            interstitialAd.show(this);
        } else {
            Log.e(logTag, "Ad did not load");
            SharedPreferences prefs = appContext.getSharedPreferences("CWW", 0);
            prefs.edit().remove("ambientscifi_last_run_date").apply();
        }
    }

    /**
     * Walks every id bound to AmbientSciFiWidget and deletes each one whose
     * "appwidget<id>_configured" flag was never set to true in "CWW". Ids that have the flag are
     * kept. widgetExists only feeds the log line at the end and changes nothing else.
     */
    private void cleanupStaleWidgets() {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);

        AppWidgetHost mAppWidgetHost = new AppWidgetHost(this, 1);

        SharedPreferences widgetIds = getSharedPreferences("CWW", 0);
        int[] ids = appWidgetManager.getAppWidgetIds(new ComponentName(this, AmbientSciFiWidget.class));

        boolean widgetExists = false;
        for (int i = 0; i < ids.length; i++) {
            int ID = ids[i];
            Log.println(Log.ASSERT, "configure", "Checking WidgetId " + ID);
            String key = (String.format(Locale.ENGLISH, "appwidget%d_configured", ID));
            // A missing flag reads as false, so an id this screen never marked is treated the same
            // as one marked false.
            if (!widgetIds.getBoolean(key, false)) {
                // Widget is not configured
                mAppWidgetHost.deleteAppWidgetId(ID);
            } else {
                widgetExists = true;
            }
        }

        Log.println(Log.ASSERT, "configure", widgetExists ? "WidgetId OK" : "WidgetId NOT OK DELETED");

    }
    /**
     * Refreshes the location and returns true when fine or coarse location is already
     * granted. Otherwise it starts the permission request with request code 1 and returns false,
     * and no location update happens in this call. The permission dialog pauses this activity
     * without finishing it, and onRequestPermissionsResult refreshes the location once granted.
     */
    public boolean enableWeather(Context appContext) {
        boolean permissionGranted = true;
        // Check whether location permissions are granted
        if(checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED){
            permissionRequestPending = true;
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,}, 1);
            permissionGranted = false;
        }
        else {
            WeatherFetcher.updateLocation(appContext);}
        return permissionGranted;
    }

    /**
     * Loading is asynchronous: interstitialAd stays null until onAdLoaded(...) delivers a result, and
     * onAdFailedToLoad(...) sets it back to null. A commit that happens before the load finishes therefore shows
     * nothing.
     */
    public void loadInterstitialAd() {


                            AdRequest adRequest = new AdRequest.Builder().build();

        InterstitialAd.load(this,"ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX", adRequest, new com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback() {
                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                        Log.i(logTag, loadAdError.getMessage());
                        interstitialAd = null;
                        String error = String.format("domain: %s, code: %d, message: %s", loadAdError.getDomain(), loadAdError.getCode(), loadAdError.getMessage());
                        Log.e(logTag, error);
                    }

                    @Override
                    public void onAdLoaded(InterstitialAd interstitialAdUpdate) {
                        // Once assigned, interstitialAd is set back to null only by the dismiss
                        // and failure callbacks below, or by a later failed load.
                        interstitialAd = interstitialAdUpdate;
                        Log.i(logTag, "onAdLoaded");
                        interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback(){
                            @Override
                            public void onAdDismissedFullScreenContent() {
                                // Called when fullscreen content is dismissed.
                                // Make sure to set your reference to null so you don't
                                // show it a second time.
                                interstitialAd = null;
                                Log.d("TAG", "The ad was dismissed.");
                            }

                            @Override
                            public void onAdFailedToShowFullScreenContent(com.google.android.gms.ads.AdError adError) {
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
    public void onDestroy() {
        Log.println(Log.ASSERT, "clockwidget", "----------------------In ONDESTROY CONFIGURE starting alarm ------------------------------------");
        super.onDestroy();
        Log.println(Log.ASSERT, "clockwidget", "On Destroy - Configure");

    }

    @Override
    public void onStop() {
        super.onStop();
        Log.println(Log.ASSERT, "clockwidget", "On Stop - Configure");
        Log.println(Log.ASSERT, "clockwidget", mainActivity instanceof PurchaseActivity ? "***MainActivity is ACTIVE" : "***MainActivity is NOT ACTIVE");

    }

    private boolean permissionRequestPending = false;

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 1) {
            permissionRequestPending = false;
            if (grantResults.length == 2 && (grantResults[0] == PackageManager.PERMISSION_GRANTED
                    || grantResults[1] == PackageManager.PERMISSION_GRANTED)) {
                WeatherFetcher.updateLocation(appContext);
            }
        }
    }

    /**
     * Every pause commits the settings through the add button, and that click finishes this
     * screen, except while a location permission request is pending. So launching a chosen app,
     * or opening the battery settings or the purchase screen, all end this activity. adsEnabled is cleared first so this path
     * never shows an interstitial, and it stays cleared for the rest of this instance. addButton
     * is assigned in setupViews during onCreate, so it is set before any pause.
     */
    @Override
    public void onPause() {
        super.onPause();
        Log.println(Log.ASSERT, "clockwidget", "On Pause - Configure");
        // The permission dialog and a rotation, which makes this screen again, commit nothing.
        if (permissionRequestPending || isChangingConfigurations()) return;
        adsEnabled=false; addButton.performClick(); // load the new settings into the clock widget
    }

    /**
     * Turns the window into a full-width panel anchored to the bottom, 60 percent of the screen
     * height. For example, on a 2400-pixel-tall screen the height is 1440 pixels.
     */
    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        Window window = this.getWindow();
        View decorView = window.getDecorView();
        WindowManager.LayoutParams lp = (WindowManager.LayoutParams) decorView.getLayoutParams();
        // Dialog's position
        lp.gravity = Gravity.BOTTOM | Gravity.CENTER;
        lp.x = 0;
        lp.y = 0;
        lp.width = WindowManager.LayoutParams.MATCH_PARENT; // Width
        int screenHeight = getResources().getDisplayMetrics().heightPixels; // current device screen height
        // The cast to int truncates, so a height of 2401 gives 1440, not 1440.6.
        lp.height = (int) (screenHeight * 0.60); // Height, 0.0 -> 1.0 (0% -> 100% screen height)
        // Clears the dim flag so the home screen behind shows at full brightness. It only has an
        // effect if the window theme set that flag.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        // The decor view is already attached at this point, so the changed params take effect only
        // through updateViewLayout.
        getWindowManager().updateViewLayout(decorView, lp);

    }
}
