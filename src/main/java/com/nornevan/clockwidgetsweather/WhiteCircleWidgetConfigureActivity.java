/*
 * Runs the settings screen for one WhiteCircleWidget and writes each choice straight into the
 * "CWW" SharedPreferences under "whitecircle_" keys. onCreate reads the widget id from the
 * "appWidgetId" extra, prepares an AppWidgetManager and a RemoteViews, starts ForegroundService
 * and calls initViews. initViews wires six app-shortcut slots, switches, a text field and an ad
 * banner that loads only when PurchaseHelper reports no unlock. It then flags the id as configured
 * and drops provider ids that carry no flag. The Add handler reports RESULT_OK, finishes, and a
 * second later pushes RemoteViews to the widget. onPause runs that handler too, except while
 * refreshWeather's permissionRequestPending flag is set.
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
import com.google.android.gms.ads.LoadAdError;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

import app.clockwidget.PurchaseHelper;
import app.clockwidget.WeatherFetcher;
import app.clockwidget.BatteryOptimizer;

public class WhiteCircleWidgetConfigureActivity extends Activity {
    /**
     * Read in onCreate from the "appWidgetId" extra, defaulting to
     * AppWidgetManager.INVALID_APPWIDGET_ID. The same value feeds the result intents, the per-id
     * widget update and the "appwidget<id>_configured" flag.
     */
    public int appWidgetId;
    private final int requestCode = 123;
    int counter = 0;
    /**
     * Set in onCreate before initViews runs. The delayed runnable posted by the Add handler uses
     * these two fields after finish(), so they have to be ready before any button can be pressed.
     */
    private AppWidgetManager appWidgetManager;
    private RemoteViews remoteViews;
    /**
     * Built in onCreate with the widget id under "appWidgetId". initViews hands it to
     * setResult(RESULT_OK, ...) once every control is wired.
     */
    public Intent resultIntent;
    /**
     * Forwards its click to addButton, so it closes the screen exactly as Add does.
     */
    private Button fullButton;
    private Button addButton;
    private Button mainButton;
    private Button powerButton;



    /**
     * Each slot pairs a button with a package name stored under "whitecircle_btApp<N>Pref". The
     * empty string means no app has been chosen. Click handlers reload the field from prefs before
     * using it, so the stored preference, not this field, decides what a click does.
     */
    private Button app1Button;
    private String app1PackageName;
    private Button app2Button;
    private String app2PackageName;
    private Button app3Button;
    private String app3PackageName;
    private Button app4Button;
    private String app4PackageName;
    private Button app5Button;
    private String app5PackageName;
    private Button app6Button;
    private String app6PackageName;

    /**
     * Snapshot of the layout's default state, taken before the saved preference is applied. The
     * switch listener writes prefs directly and never updates this field.
     */
    private Boolean secureSwitchChecked;
    private Switch secureSwitch;
    private EditText personalTextInput;
    /**
     * Each switch maps to one boolean pref in "CWW": switch4 to "whitecircle_showWeather" (default
     * true), switch5 to "whitecircle_fahrenheit" (default false), switch6 to "whitecircle_6hour"
     * (default true), switch8 to "whitecircle_24h" (default false).
     */
    private Switch showWeatherSwitch;
    private Switch fahrenheitSwitch;
    private Switch sixHourSwitch;
    private Switch switch9Toggle;
    private Switch switch7Toggle;
    private Switch timeFormat24hSwitch;
    /**
     * Like secureSwitchChecked, this holds the layout default of switch8 read in initViews, not
     * the stored "whitecircle_24h" value.
     */
    private boolean switch8Checked;
    private AdView adView;
    /**
     * Result of PurchaseHelper.isUnlocked() right after refreshPurchases(). It decides whether the
     * banner loads and is copied to the "whitecircle" pref.
     */
    private boolean isPaid;
    Activity mainActivity;


    /**
     * The field initializer runs while the activity is constructed, so this always refers to the
     * activity itself. As an Activity context it can back AlertDialog.Builder, toasts, prefs and
     * service starts.
     */
    Context context = this;
    private String logTag = "whitecircleconfigure";



    /**
     * Walks every id the system has bound to the WhiteCircleWidget provider. It deletes those
     * whose "appwidget<id>_configured" flag is missing or false. Example: ids {12, 15} with only
     * 12 flagged releases 15 and logs "WidgetId OK". With no ids, the loop is skipped and the "NOT
     * OK DELETED" message is logged even though nothing was deleted.
     */
    private void cleanStaleWidgets() {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);
        // The host object is created only so deleteAppWidgetId can be called. It never starts
        // listening.
        AppWidgetHost appWidgetHost = new AppWidgetHost(this,1);
        SharedPreferences prefs = getSharedPreferences("CWW", MODE_PRIVATE);

        ComponentName cn = new ComponentName(this, WhiteCircleWidget.class);
        boolean atLeastOne = false;
        int [] appWidgetIds = appWidgetManager.getAppWidgetIds(cn);

        for (int i=0; i< appWidgetIds.length; i++) {
            int appWidgetId = appWidgetIds[i];
            Log.println(Log.ASSERT,
                    "configure",
                    "Checking WidgetId " + appWidgetId);
            // Locale.ENGLISH keeps the digits ASCII, so the key matches the one written in
            // initViews on any device locale. Id 42 gives "appwidget42_configured".
            if (prefs.getBoolean(String.format(Locale.ENGLISH, "appwidget%d_configured", appWidgetId), false)) {
                // atLeastOne only chooses the log message below. It does not change which ids are
                // deleted.
                atLeastOne = true;
            } else {
                appWidgetHost.deleteAppWidgetId(appWidgetId);
            }
        }

        String msg;
        if (atLeastOne) {
            msg = "WidgetId OK";
        } else {
            msg = "WidgetId NOT OK DELETED";
        }
        Log.println(Log.ASSERT, "configure", msg);
    }



    /**
     * Wires every control and its preference, so it must run after setContentView and after
     * onCreate has set appWidgetId, resultIntent, appWidgetManager and remoteViews. Saved values
     * are pushed into controls before their listeners are attached, so restoring state never
     * writes back to prefs. At the end it sets RESULT_OK, flags the widget id and prunes unflagged
     * ids.
     */
    private void initViews() {
        setResult(RESULT_CANCELED);
        SharedPreferences prefs = context.getSharedPreferences("CWW", MODE_PRIVATE);

        // Initialization runs asynchronously. The callback only logs the adapter status and does
        // not gate the ad request below.
        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
                Log.e("ads", MobileAds.getInitializationStatus().toString());
            }
        });
        adView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();

        //check purchase
        PurchaseHelper check = new PurchaseHelper(context);
        // The unlock state is read immediately after refreshPurchases() returns and then stored
        // under the "whitecircle" key in "CWW".
        check.refreshPurchases();
        isPaid = check.isUnlocked();
        Log.e(logTag, "IS PAIED FOR: " + isPaid);
        prefs.edit().putBoolean("whitecircle", isPaid).apply();
        Log.e(logTag, "IS PAIED FOR: " + isPaid);

        // The banner is requested only for users without the unlock. For unlocked users, adView
        // stays in the layout with nothing loaded.
        if (!isPaid) {
            adView.loadAd(adRequest);
        }
        Log.e("ads", String.valueOf(adView.isActivated()));
        timeFormat24hSwitch = findViewById(R.id.switch8);
        switch8Checked = timeFormat24hSwitch.isChecked();
        // Every callback here only writes to the log. Ad failures do not affect the rest of the
        // screen.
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


        secureSwitch = findViewById(R.id.switch1);
        secureSwitchChecked = secureSwitch.isChecked();

        personalTextInput = findViewById(R.id.ptext1);


        showWeatherSwitch = findViewById(R.id.switch4);
        fahrenheitSwitch = findViewById(R.id.switch5);
        sixHourSwitch = findViewById(R.id.switch6);
        switch9Toggle = findViewById(R.id.switch9);
        switch7Toggle = findViewById(R.id.switch7);


        fullButton = findViewById(R.id.btFull);
        fullButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addButton.performClick();
            }
        });


        // If the package is already exempt from battery optimization, only a confirming toast is
        // shown. Otherwise two warning toasts are queued and the system dialog for this package
        // opens. That dialog pauses this activity, and onPause then closes the configuration
        // screen.
        powerButton = findViewById(R.id.btPower);
        powerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setAction(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);

                PowerManager pwMng = (PowerManager) context.getSystemService(Context.POWER_SERVICE);

                // Needs API 23+, where PowerManager.isIgnoringBatteryOptimizations exists.
                if (pwMng.isIgnoringBatteryOptimizations(getPackageName())) {
                    Toast.makeText(context, "Battery Optimization is Off, Clocks should run fine",
                            Toast.LENGTH_LONG).show();
                } else {
                    // The same toast is queued twice, so the message stays up for two LENGTH_LONG
                    // periods in a row.
                    for(int i=0; i<2; i++)Toast.makeText(context, "Please Allow to stop Battery Optimization for Clocks to work",
                            Toast.LENGTH_LONG).show();
                    Intent powerIntent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                            Uri.parse("package:"+getPackageName()));
                    startActivity(powerIntent);
                }

            }
        });


        // The exit used by the Full and Main buttons and by onPause. The result and finish()
        // happen at once; the widget updates run later from the posted runnable.
        addButton = findViewById(R.id.btAdd);
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // put here final actions
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(""));
                            // Request code 0 with FLAG_IMMUTABLE. An explicit mutability flag is
                            // required when targeting Android 12 and later.
                            PendingIntent intent1 = PendingIntent.getActivity(WhiteCircleWidgetConfigureActivity.this, 0, intent, PendingIntent.FLAG_IMMUTABLE);
                            remoteViews.setOnClickPendingIntent(R.id.imageView24, intent1);
                            // This per-id update is followed by a layout-wide update for every
                            // WhiteCircleWidget instance. That update replaces these views with
                            // remoteViews2, so the imageView24 handler left on screen is the one
                            // that opens this activity.
                            appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
                            // Targeting the ComponentName applies remoteViews2 to every
                            // WhiteCircleWidget instance, not only appWidgetId.
                            ComponentName myWidget = new ComponentName(context, WhiteCircleWidget.class);
                            RemoteViews remoteViews2 = new RemoteViews(context.getPackageName(), R.layout.whitecircle_widget);
                            // configIntent carries no extras. A tap on imageView24 therefore
                            // reopens this screen with appWidgetId set to INVALID_APPWIDGET_ID, so
                            // no configured flag is written for that visit.
                            Intent configIntent = new Intent(context, WhiteCircleWidgetConfigureActivity.class);
                            PendingIntent configPendingIntent = PendingIntent.getActivity(context, 0, configIntent, PendingIntent.FLAG_IMMUTABLE);
                            remoteViews2.setOnClickPendingIntent(R.id.imageView24, configPendingIntent);
                            appWidgetManager.updateAppWidget(myWidget, remoteViews2);
                        } finally {
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(""));
                            PendingIntent intent1 = PendingIntent.getActivity(WhiteCircleWidgetConfigureActivity.this, 0, intent, PendingIntent.FLAG_IMMUTABLE);
                            remoteViews.setOnClickPendingIntent(R.id.imageView24, intent1);
                            appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
                            ComponentName myWidget = new ComponentName(context, WhiteCircleWidget.class);
                            RemoteViews remoteViews2 = new RemoteViews(context.getPackageName(), R.layout.whitecircle_widget);
                            Intent configIntent = new Intent(context, WhiteCircleWidgetConfigureActivity.class);
                            PendingIntent configPendingIntent = PendingIntent.getActivity(context, 0, configIntent, PendingIntent.FLAG_IMMUTABLE);
                            remoteViews2.setOnClickPendingIntent(R.id.imageView24, configPendingIntent);
                            appWidgetManager.updateAppWidget(myWidget, remoteViews2);
                        }
                    }
                }, 1000);

                //pass the successful result to the starting intent and finish this activity
                Intent resultIntent1 = new Intent();
                // AppWidgetManager.EXTRA_APPWIDGET_ID is the string "appWidgetId", the same key
                // onCreate reads and resultIntent uses.
                resultIntent1.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
                // setResult must come before finish() for the caller to receive RESULT_OK.
                setResult(RESULT_OK, resultIntent1);
                finish();
            }//close button actions
        });



        // Opens PurchaseActivity, then closes this screen through the Add handler. The purchase
        // screen stays on top, and the widget is still reported as configured.
        mainButton = findViewById(R.id.btMain);
        mainButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent purchaseIntent = new Intent(WhiteCircleWidgetConfigureActivity.this, PurchaseActivity.class);
                startActivity(purchaseIntent);
                addButton.performClick();
            }
        });



        // Restores slot 1 from its saved package name. For an uninstalled package,
        // NameNotFoundException is caught and the button keeps its layout look.
        app1Button = findViewById(R.id.btApp1);
        app1PackageName = prefs.getString("whitecircle_btApp1Pref", "");
        if (!app1PackageName.equals("")) {
            ApplicationInfo info = null;
            try {
                info = getPackageManager().getApplicationInfo(app1PackageName, 0);
                Drawable appIcon = getPackageManager().getApplicationIcon(app1PackageName);
                String appName = getPackageManager().getApplicationLabel(info).toString();
                // setCompoundDrawables draws the drawable with the bounds it already has, so the
                // icon is sized here to 110 x 110 pixels. Without setBounds it would have empty
                // bounds and not show.
                appIcon.setBounds(0,0,110,110);
                app1Button.setCompoundDrawables(null, appIcon , null, null);
                app1Button.setText(appName);
                app1Button.setBackgroundColor(Color.TRANSPARENT);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
        // With an app saved, a tap launches it. With the pref empty, a tap opens the picker
        // instead. The picker is an AlertDialog inside this activity's window, so showing it does
        // not pause the activity and the screen stays open.
        app1Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //Button actions
                app1PackageName = prefs.getString("whitecircle_btApp1Pref", "");
                if (!app1PackageName.equals("")) { // app1 pref is set,!=null
                    try {
                        // For a package without a launch intent this returns null and
                        // startActivity throws. The catch shows a toast, and the picker does not
                        // open.
                        Intent launchAppIntent = getPackageManager().getLaunchIntentForPackage(app1PackageName);
                        startActivity(launchAppIntent);
                    } catch (Exception e) {
                        Toast.makeText(context, "App cannot be opened", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    // Builds the picker list. Installed apps without a launcher intent are
                    // dropped, the rest are sorted by label, and the labels are collected in that
                    // order.
                    List<String> apps = new ArrayList<>();;
                    final PackageManager pm = getPackageManager();
                    //get a list of installed apps.
                    List<ApplicationInfo> packages = pm.getInstalledApplications(PackageManager.GET_META_DATA);
                    List<ApplicationInfo> packagestoremove = new ArrayList<>();
                    for (ApplicationInfo appInfo : packages) {
                        if (context.getPackageManager().getLaunchIntentForPackage(appInfo.packageName) != null) {
                            continue;
                        }
                        // Apps to drop are gathered in a second list and removed after the loop,
                        // because removing from packages inside its own for-each would throw
                        // ConcurrentModificationException.
                        packagestoremove.add(appInfo);
                    }
                    packages.removeAll(packagestoremove);

                    // DisplayNameComparator orders by the label the PackageManager reports, the
                    // same text shown in the dialog, so the list reads alphabetically by label.
                    Collections.sort(packages, new ApplicationInfo.DisplayNameComparator(pm));
                    // The label list is built in the same order as packages. Index i of the dialog
                    // therefore refers to packages.get(i) as long as every label lookup succeeds.
                    for (ApplicationInfo packageInfo : packages) {
                        ApplicationInfo info = null;
                        try {
                            info = getPackageManager().getApplicationInfo(packageInfo.packageName, 0);
                            String appName = getPackageManager().getApplicationLabel(info).toString();
                            apps.add(appName);
                        } catch (PackageManager.NameNotFoundException e) {
                            e.printStackTrace();
                        }
                    }


                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setTitle("Select App");
                    builder.setAdapter(new ArrayAdapter<String>(
                            context, android.R.layout.simple_spinner_dropdown_item, apps),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // The ‘which’ argument contains the index position of the selected item
                                    dialog.dismiss();
                                    // packages is an effectively final local, so the anonymous
                                    // listener can read it after initViews has returned.
                                    String packageName = packages.get(which).packageName;
                                    Log.println(Log.ASSERT, "Appbutton",
                                            "App Clicked: " + packageName);
                                    // apply() writes to disk in the background. The in-memory
                                    // value updates at once, so the next tap's getString already
                                    // sees the new package.
                                    SharedPreferences.Editor editor = prefs.edit();
                                    editor.putString("whitecircle_btApp1Pref", packageName); // Storing string
                                    editor.apply(); // Commit changes to SharedPreferences.
                                    ApplicationInfo info = null;
                                    try {
                                        info = getPackageManager().getApplicationInfo(packageName, 0);
                                        Drawable appIcon = getPackageManager().getApplicationIcon(packageName);
                                        String appName = getPackageManager().getApplicationLabel(info).toString();
                                        appIcon.setBounds(0,0,110,110);
                                        app1Button.setCompoundDrawables(null, appIcon, null, null);
                                        app1Button.setText(appName);
                                        app1Button.setBackgroundColor(Color.TRANSPARENT);
                                    } catch (PackageManager.NameNotFoundException e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                    builder.show();
                }
            }//onclick
        });
        // A long press always opens the picker, even when an app is already saved, so this is how
        // a slot is reassigned. Returning true consumes the gesture, so the click listener does
        // not also fire.
        app1Button.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                //return true if you are done handling the event and no further action should be performed
                List<String> apps = new ArrayList<>();;
                final PackageManager pm = getPackageManager();
                //get a list of installed apps.
                List<ApplicationInfo> packages = pm.getInstalledApplications(PackageManager.GET_META_DATA);
                List<ApplicationInfo> packagestoremove = new ArrayList<>();
                for (ApplicationInfo appInfo : packages) {
                    if (context.getPackageManager().getLaunchIntentForPackage(appInfo.packageName) != null) {
                        continue;
                    }
                    packagestoremove.add(appInfo);
                }
                packages.removeAll(packagestoremove);

                Collections.sort(packages, new ApplicationInfo.DisplayNameComparator(pm));
                for (ApplicationInfo packageInfo : packages) {
                    ApplicationInfo info = null;
                    try {
                        info = getPackageManager().getApplicationInfo(packageInfo.packageName, 0);
                        String appName = getPackageManager().getApplicationLabel(info).toString();
                        apps.add(appName);
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }
                }


                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle("Select App");
                builder.setAdapter(new ArrayAdapter<String>(
                                context, android.R.layout.simple_spinner_dropdown_item, apps),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The ‘which’ argument contains the index position of the selected item
                                dialog.dismiss();
                                String packageName = packages.get(which).packageName;
                                Log.println(Log.ASSERT, "Appbutton",
                                        "App Clicked Longclicked: " + packageName);
                                SharedPreferences.Editor editor = prefs.edit();
                                editor.putString("whitecircle_btApp1Pref", packageName); // Storing string
                                editor.apply(); // Commit changes to SharedPreferences.
                                ApplicationInfo info = null;
                                try {
                                    info = getPackageManager().getApplicationInfo(packageName, 0);
                                    Drawable appIcon = getPackageManager().getApplicationIcon(packageName);
                                    String appName = getPackageManager().getApplicationLabel(info).toString();
                                    appIcon.setBounds(0,0,110,110);
                                    app1Button.setCompoundDrawables(null, appIcon, null, null);
                                    app1Button.setText(appName);
                                    app1Button.setBackgroundColor(Color.TRANSPARENT);
                                } catch (PackageManager.NameNotFoundException e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                builder.show();

                return true;
            }
        });



        // Slot 2 follows the slot 1 flow, keyed by "whitecircle_btApp2Pref" and bound to btApp2.
        app2Button = findViewById(R.id.btApp2);
        app2PackageName = prefs.getString("whitecircle_btApp2Pref", "");
        if (!app2PackageName.equals("")) {
            ApplicationInfo info = null;
            try {
                info = getPackageManager().getApplicationInfo(app2PackageName, 0);
                Drawable appIcon = getPackageManager().getApplicationIcon(app2PackageName);
                String appName = getPackageManager().getApplicationLabel(info).toString();
                appIcon.setBounds(0,0,110,110);
                app2Button.setCompoundDrawables(null, appIcon , null, null);
                app2Button.setText(appName);
                app2Button.setBackgroundColor(Color.TRANSPARENT);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
        // Tap launches the saved package. With "whitecircle_btApp2Pref" empty, it opens the picker
        // instead.
        app2Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //Button actions
                app2PackageName = prefs.getString("whitecircle_btApp2Pref", "");
                if (!app2PackageName.equals("")) { // app2 pref is set,!=null
                    try {
                        // With no launch intent this is null, startActivity throws, and the catch
                        // turns that into a short toast.
                        Intent launchAppIntent = getPackageManager().getLaunchIntentForPackage(app2PackageName);
                        startActivity(launchAppIntent);
                    } catch (Exception e) {
                        Toast.makeText(context, "App cannot be opened", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    List<String> apps = new ArrayList<>();;
                    final PackageManager pm = getPackageManager();
                    //get a list of installed apps.
                    List<ApplicationInfo> packages = pm.getInstalledApplications(PackageManager.GET_META_DATA);
                    List<ApplicationInfo> packagestoremove = new ArrayList<>();
                    for (ApplicationInfo appInfo : packages) {
                        if (context.getPackageManager().getLaunchIntentForPackage(appInfo.packageName) != null) {
                            continue;
                        }
                        packagestoremove.add(appInfo);
                    }
                    packages.removeAll(packagestoremove);

                    Collections.sort(packages, new ApplicationInfo.DisplayNameComparator(pm));
                    for (ApplicationInfo packageInfo : packages) {
                        ApplicationInfo info = null;
                        try {
                            info = getPackageManager().getApplicationInfo(packageInfo.packageName, 0);
                            String appName = getPackageManager().getApplicationLabel(info).toString();
                            apps.add(appName);
                        } catch (PackageManager.NameNotFoundException e) {
                            e.printStackTrace();
                        }
                    }


                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setTitle("Select App");
                    builder.setAdapter(new ArrayAdapter<String>(
                                    context, android.R.layout.simple_spinner_dropdown_item, apps),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // The ‘which’ argument contains the index position of the selected item
                                    dialog.dismiss();
                                    // Saves the chosen package for slot 2 and updates this button
                                    // in place. No widget update is sent until the Add handler
                                    // runs.
                                    String packageName = packages.get(which).packageName;
                                    Log.println(Log.ASSERT, "Appbutton",
                                            "App Clicked: " + packageName);
                                    SharedPreferences.Editor editor = prefs.edit();
                                    editor.putString("whitecircle_btApp2Pref", packageName); // Storing string
                                    editor.apply(); // Commit changes to SharedPreferences.
                                    ApplicationInfo info = null;
                                    try {
                                        info = getPackageManager().getApplicationInfo(packageName, 0);
                                        Drawable appIcon = getPackageManager().getApplicationIcon(packageName);
                                        String appName = getPackageManager().getApplicationLabel(info).toString();
                                        appIcon.setBounds(0,0,110,110);
                                        app2Button.setCompoundDrawables(null, appIcon, null, null);
                                        app2Button.setText(appName);
                                        app2Button.setBackgroundColor(Color.TRANSPARENT);
                                    } catch (PackageManager.NameNotFoundException e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                    builder.show();
                }
            }//onclick
        });
        // The long press for slot 2 opens the picker unconditionally and overwrites
        // "whitecircle_btApp2Pref" with the selection.
        app2Button.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                //return true if you are done handling the event and no further action should be performed
                List<String> apps = new ArrayList<>();;
                final PackageManager pm = getPackageManager();
                //get a list of installed apps.
                List<ApplicationInfo> packages = pm.getInstalledApplications(PackageManager.GET_META_DATA);
                List<ApplicationInfo> packagestoremove = new ArrayList<>();
                for (ApplicationInfo appInfo : packages) {
                    if (context.getPackageManager().getLaunchIntentForPackage(appInfo.packageName) != null) {
                        continue;
                    }
                    packagestoremove.add(appInfo);
                }
                packages.removeAll(packagestoremove);

                Collections.sort(packages, new ApplicationInfo.DisplayNameComparator(pm));
                for (ApplicationInfo packageInfo : packages) {
                    ApplicationInfo info = null;
                    try {
                        info = getPackageManager().getApplicationInfo(packageInfo.packageName, 0);
                        String appName = getPackageManager().getApplicationLabel(info).toString();
                        apps.add(appName);
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }
                }


                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle("Select App");
                builder.setAdapter(new ArrayAdapter<String>(
                                context, android.R.layout.simple_spinner_dropdown_item, apps),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The ‘which’ argument contains the index position of the selected item
                                dialog.dismiss();
                                String packageName = packages.get(which).packageName;
                                Log.println(Log.ASSERT, "Appbutton",
                                        "App Clicked Longclicked: " + packageName);
                                SharedPreferences.Editor editor = prefs.edit();
                                editor.putString("whitecircle_btApp2Pref", packageName); // Storing string
                                editor.apply(); // Commit changes to SharedPreferences.
                                ApplicationInfo info = null;
                                try {
                                    info = getPackageManager().getApplicationInfo(packageName, 0);
                                    Drawable appIcon = getPackageManager().getApplicationIcon(packageName);
                                    String appName = getPackageManager().getApplicationLabel(info).toString();
                                    appIcon.setBounds(0,0,110,110);
                                    app2Button.setCompoundDrawables(null, appIcon, null, null);
                                    app2Button.setText(appName);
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



        // Slot 3 follows the slot 1 flow, using "whitecircle_btApp3Pref" and btApp3.
        app3Button = findViewById(R.id.btApp3);
        app3PackageName = prefs.getString("whitecircle_btApp3Pref", "");
        if (!app3PackageName.equals("")) {
            ApplicationInfo info = null;
            try {
                info = getPackageManager().getApplicationInfo(app3PackageName, 0);
                Drawable appIcon = getPackageManager().getApplicationIcon(app3PackageName);
                String appName = getPackageManager().getApplicationLabel(info).toString();
                appIcon.setBounds(0,0,110,110);
                app3Button.setCompoundDrawables(null, appIcon , null, null);
                app3Button.setText(appName);
                app3Button.setBackgroundColor(Color.TRANSPARENT);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
        // Reloads "whitecircle_btApp3Pref" on every tap, so a selection made by a long press
        // earlier in this visit takes effect.
        app3Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //Button actions
                app3PackageName = prefs.getString("whitecircle_btApp3Pref", "");
                if (!app3PackageName.equals("")) { // app3 pref is set,!=null
                    try {
                        Intent launchAppIntent = getPackageManager().getLaunchIntentForPackage(app3PackageName);
                        startActivity(launchAppIntent);
                    } catch (Exception e) {
                        Toast.makeText(context, "App cannot be opened", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    List<String> apps = new ArrayList<>();;
                    final PackageManager pm = getPackageManager();
                    //get a list of installed apps.
                    List<ApplicationInfo> packages = pm.getInstalledApplications(PackageManager.GET_META_DATA);
                    List<ApplicationInfo> packagestoremove = new ArrayList<>();
                    for (ApplicationInfo appInfo : packages) {
                        if (context.getPackageManager().getLaunchIntentForPackage(appInfo.packageName) != null) {
                            continue;
                        }
                        packagestoremove.add(appInfo);
                    }
                    packages.removeAll(packagestoremove);

                    Collections.sort(packages, new ApplicationInfo.DisplayNameComparator(pm));
                    for (ApplicationInfo packageInfo : packages) {
                        ApplicationInfo info = null;
                        try {
                            info = getPackageManager().getApplicationInfo(packageInfo.packageName, 0);
                            String appName = getPackageManager().getApplicationLabel(info).toString();
                            apps.add(appName);
                        } catch (PackageManager.NameNotFoundException e) {
                            e.printStackTrace();
                        }
                    }


                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setTitle("Select App");
                    builder.setAdapter(new ArrayAdapter<String>(
                                    context, android.R.layout.simple_spinner_dropdown_item, apps),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // The ‘which’ argument contains the index position of the selected item
                                    dialog.dismiss();
                                    // Saves the chosen package for slot 3 and refreshes the
                                    // button's icon, label and background.
                                    String packageName = packages.get(which).packageName;
                                    Log.println(Log.ASSERT, "Appbutton",
                                            "App Clicked: " + packageName);
                                    SharedPreferences.Editor editor = prefs.edit();
                                    editor.putString("whitecircle_btApp3Pref", packageName); // Storing string
                                    editor.apply(); // Commit changes to SharedPreferences.
                                    ApplicationInfo info = null;
                                    try {
                                        info = getPackageManager().getApplicationInfo(packageName, 0);
                                        Drawable appIcon = getPackageManager().getApplicationIcon(packageName);
                                        String appName = getPackageManager().getApplicationLabel(info).toString();
                                        appIcon.setBounds(0,0,110,110);
                                        app3Button.setCompoundDrawables(null, appIcon, null, null);
                                        app3Button.setText(appName);
                                        app3Button.setBackgroundColor(Color.TRANSPARENT);
                                    } catch (PackageManager.NameNotFoundException e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                    builder.show();
                }
            }//onclick
        });
        // The long press for slot 3 reassigns it through the picker and returns true so no launch
        // follows.
        app3Button.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                //return true if you are done handling the event and no further action should be performed
                List<String> apps = new ArrayList<>();;
                final PackageManager pm = getPackageManager();
                //get a list of installed apps.
                List<ApplicationInfo> packages = pm.getInstalledApplications(PackageManager.GET_META_DATA);
                List<ApplicationInfo> packagestoremove = new ArrayList<>();
                for (ApplicationInfo appInfo : packages) {
                    if (context.getPackageManager().getLaunchIntentForPackage(appInfo.packageName) != null) {
                        continue;
                    }
                    packagestoremove.add(appInfo);
                }
                packages.removeAll(packagestoremove);

                Collections.sort(packages, new ApplicationInfo.DisplayNameComparator(pm));
                for (ApplicationInfo packageInfo : packages) {
                    ApplicationInfo info = null;
                    try {
                        info = getPackageManager().getApplicationInfo(packageInfo.packageName, 0);
                        String appName = getPackageManager().getApplicationLabel(info).toString();
                        apps.add(appName);
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }
                }


                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle("Select App");
                builder.setAdapter(new ArrayAdapter<String>(
                                context, android.R.layout.simple_spinner_dropdown_item, apps),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The ‘which’ argument contains the index position of the selected item
                                dialog.dismiss();
                                String packageName = packages.get(which).packageName;
                                Log.println(Log.ASSERT, "Appbutton",
                                        "App Clicked Longclicked: " + packageName);
                                SharedPreferences.Editor editor = prefs.edit();
                                editor.putString("whitecircle_btApp3Pref", packageName); // Storing string
                                editor.apply(); // Commit changes to SharedPreferences.
                                ApplicationInfo info = null;
                                try {
                                    info = getPackageManager().getApplicationInfo(packageName, 0);
                                    Drawable appIcon = getPackageManager().getApplicationIcon(packageName);
                                    String appName = getPackageManager().getApplicationLabel(info).toString();
                                    appIcon.setBounds(0,0,110,110);
                                    app3Button.setCompoundDrawables(null, appIcon, null, null);
                                    app3Button.setText(appName);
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





        // Slot 4 follows the slot 1 flow, using "whitecircle_btApp4Pref" and btApp4.
        app4Button = findViewById(R.id.btApp4);
        app4PackageName = prefs.getString("whitecircle_btApp4Pref", "");
        if (!app4PackageName.equals("")) {
            ApplicationInfo info = null;
            try {
                info = getPackageManager().getApplicationInfo(app4PackageName, 0);
                Drawable appIcon = getPackageManager().getApplicationIcon(app4PackageName);
                String appName = getPackageManager().getApplicationLabel(info).toString();
                appIcon.setBounds(0,0,110,110);
                app4Button.setCompoundDrawables(null, appIcon , null, null);
                app4Button.setText(appName);
                app4Button.setBackgroundColor(Color.TRANSPARENT);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
        // Launches the slot 4 app when one is saved. Otherwise it builds the launcher-app list and
        // shows the picker.
        app4Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //Button actions
                app4PackageName = prefs.getString("whitecircle_btApp4Pref", "");
                if (!app4PackageName.equals("")) { // app4 pref is set,!=null
                    try {
                        Intent launchAppIntent = getPackageManager().getLaunchIntentForPackage(app4PackageName);
                        startActivity(launchAppIntent);
                    } catch (Exception e) {
                        Toast.makeText(context, "App cannot be opened", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    List<String> apps = new ArrayList<>();;
                    final PackageManager pm = getPackageManager();
                    //get a list of installed apps.
                    List<ApplicationInfo> packages = pm.getInstalledApplications(PackageManager.GET_META_DATA);
                    List<ApplicationInfo> packagestoremove = new ArrayList<>();
                    for (ApplicationInfo appInfo : packages) {
                        if (context.getPackageManager().getLaunchIntentForPackage(appInfo.packageName) != null) {
                            continue;
                        }
                        packagestoremove.add(appInfo);
                    }
                    packages.removeAll(packagestoremove);

                    Collections.sort(packages, new ApplicationInfo.DisplayNameComparator(pm));
                    for (ApplicationInfo packageInfo : packages) {
                        ApplicationInfo info = null;
                        try {
                            info = getPackageManager().getApplicationInfo(packageInfo.packageName, 0);
                            String appName = getPackageManager().getApplicationLabel(info).toString();
                            apps.add(appName);
                        } catch (PackageManager.NameNotFoundException e) {
                            e.printStackTrace();
                        }
                    }


                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setTitle("Select App");
                    builder.setAdapter(new ArrayAdapter<String>(
                                    context, android.R.layout.simple_spinner_dropdown_item, apps),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // The ‘which’ argument contains the index position of the selected item
                                    dialog.dismiss();
                                    // The dialog index selects from the filtered, sorted packages
                                    // list. The label list is built in that order.
                                    String packageName = packages.get(which).packageName;
                                    Log.println(Log.ASSERT, "Appbutton",
                                            "App Clicked: " + packageName);
                                    SharedPreferences.Editor editor = prefs.edit();
                                    editor.putString("whitecircle_btApp4Pref", packageName); // Storing string
                                    editor.apply(); // Commit changes to SharedPreferences.
                                    ApplicationInfo info = null;
                                    try {
                                        info = getPackageManager().getApplicationInfo(packageName, 0);
                                        Drawable appIcon = getPackageManager().getApplicationIcon(packageName);
                                        String appName = getPackageManager().getApplicationLabel(info).toString();
                                        appIcon.setBounds(0,0,110,110);
                                        app4Button.setCompoundDrawables(null, appIcon, null, null);
                                        app4Button.setText(appName);
                                        app4Button.setBackgroundColor(Color.TRANSPARENT);
                                    } catch (PackageManager.NameNotFoundException e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                    builder.show();
                }
            }//onclick
        });
        // The long press for slot 4 opens the picker whatever is saved and writes the new choice
        // to "whitecircle_btApp4Pref".
        app4Button.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                //return true if you are done handling the event and no further action should be performed
                List<String> apps = new ArrayList<>();;
                final PackageManager pm = getPackageManager();
                //get a list of installed apps.
                List<ApplicationInfo> packages = pm.getInstalledApplications(PackageManager.GET_META_DATA);
                List<ApplicationInfo> packagestoremove = new ArrayList<>();
                for (ApplicationInfo appInfo : packages) {
                    if (context.getPackageManager().getLaunchIntentForPackage(appInfo.packageName) != null) {
                        continue;
                    }
                    packagestoremove.add(appInfo);
                }
                packages.removeAll(packagestoremove);

                Collections.sort(packages, new ApplicationInfo.DisplayNameComparator(pm));
                for (ApplicationInfo packageInfo : packages) {
                    ApplicationInfo info = null;
                    try {
                        info = getPackageManager().getApplicationInfo(packageInfo.packageName, 0);
                        String appName = getPackageManager().getApplicationLabel(info).toString();
                        apps.add(appName);
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }
                }


                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle("Select App");
                builder.setAdapter(new ArrayAdapter<String>(
                                context, android.R.layout.simple_spinner_dropdown_item, apps),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The ‘which’ argument contains the index position of the selected item
                                dialog.dismiss();
                                String packageName = packages.get(which).packageName;
                                Log.println(Log.ASSERT, "Appbutton",
                                        "App Clicked Longclicked: " + packageName);
                                SharedPreferences.Editor editor = prefs.edit();
                                editor.putString("whitecircle_btApp4Pref", packageName); // Storing string
                                editor.apply(); // Commit changes to SharedPreferences.
                                ApplicationInfo info = null;
                                try {
                                    info = getPackageManager().getApplicationInfo(packageName, 0);
                                    Drawable appIcon = getPackageManager().getApplicationIcon(packageName);
                                    String appName = getPackageManager().getApplicationLabel(info).toString();
                                    appIcon.setBounds(0,0,110,110);
                                    app4Button.setCompoundDrawables(null, appIcon, null, null);
                                    app4Button.setText(appName);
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






        // Slot 5 follows the slot 1 flow, keyed by "whitecircle_btApp5Pref" and bound to btApp5.
        app5Button = findViewById(R.id.btApp5);
        app5PackageName = prefs.getString("whitecircle_btApp5Pref", "");
        if (!app5PackageName.equals("")) {
            ApplicationInfo info = null;
            try {
                info = getPackageManager().getApplicationInfo(app5PackageName, 0);
                Drawable appIcon = getPackageManager().getApplicationIcon(app5PackageName);
                String appName = getPackageManager().getApplicationLabel(info).toString();
                appIcon.setBounds(0,0,110,110);
                app5Button.setCompoundDrawables(null, appIcon , null, null);
                app5Button.setText(appName);
                app5Button.setBackgroundColor(Color.TRANSPARENT);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
        // Empty pref opens the picker. A saved package is launched, and a failure shows "App
        // cannot be opened".
        app5Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //Button actions
                app5PackageName = prefs.getString("whitecircle_btApp5Pref", "");
                if (!app5PackageName.equals("")) { // app5 pref is set,!=null
                    try {
                        Intent launchAppIntent = getPackageManager().getLaunchIntentForPackage(app5PackageName);
                        startActivity(launchAppIntent);
                    } catch (Exception e) {
                        Toast.makeText(context, "App cannot be opened", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    List<String> apps = new ArrayList<>();;
                    final PackageManager pm = getPackageManager();
                    //get a list of installed apps.
                    List<ApplicationInfo> packages = pm.getInstalledApplications(PackageManager.GET_META_DATA);
                    List<ApplicationInfo> packagestoremove = new ArrayList<>();
                    for (ApplicationInfo appInfo : packages) {
                        if (context.getPackageManager().getLaunchIntentForPackage(appInfo.packageName) != null) {
                            continue;
                        }
                        packagestoremove.add(appInfo);
                    }
                    packages.removeAll(packagestoremove);

                    Collections.sort(packages, new ApplicationInfo.DisplayNameComparator(pm));
                    for (ApplicationInfo packageInfo : packages) {
                        ApplicationInfo info = null;
                        try {
                            info = getPackageManager().getApplicationInfo(packageInfo.packageName, 0);
                            String appName = getPackageManager().getApplicationLabel(info).toString();
                            apps.add(appName);
                        } catch (PackageManager.NameNotFoundException e) {
                            e.printStackTrace();
                        }
                    }


                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setTitle("Select App");
                    builder.setAdapter(new ArrayAdapter<String>(
                                    context, android.R.layout.simple_spinner_dropdown_item, apps),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // The ‘which’ argument contains the index position of the selected item
                                    dialog.dismiss();
                                    // Saves the selection for slot 5. If the package disappears
                                    // before the icon lookup, the catch leaves the button as it
                                    // was, but the pref keeps the new name.
                                    String packageName = packages.get(which).packageName;
                                    Log.println(Log.ASSERT, "Appbutton",
                                            "App Clicked: " + packageName);
                                    SharedPreferences.Editor editor = prefs.edit();
                                    editor.putString("whitecircle_btApp5Pref", packageName); // Storing string
                                    editor.apply(); // Commit changes to SharedPreferences.
                                    ApplicationInfo info = null;
                                    try {
                                        info = getPackageManager().getApplicationInfo(packageName, 0);
                                        Drawable appIcon = getPackageManager().getApplicationIcon(packageName);
                                        String appName = getPackageManager().getApplicationLabel(info).toString();
                                        appIcon.setBounds(0,0,110,110);
                                        app5Button.setCompoundDrawables(null, appIcon, null, null);
                                        app5Button.setText(appName);
                                        app5Button.setBackgroundColor(Color.TRANSPARENT);
                                    } catch (PackageManager.NameNotFoundException e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                    builder.show();
                }
            }//onclick
        });
        // The long press for slot 5 reassigns it through the same picker and returns true.
        app5Button.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                //return true if you are done handling the event and no further action should be performed
                List<String> apps = new ArrayList<>();;
                final PackageManager pm = getPackageManager();
                //get a list of installed apps.
                List<ApplicationInfo> packages = pm.getInstalledApplications(PackageManager.GET_META_DATA);
                List<ApplicationInfo> packagestoremove = new ArrayList<>();
                for (ApplicationInfo appInfo : packages) {
                    if (context.getPackageManager().getLaunchIntentForPackage(appInfo.packageName) != null) {
                        continue;
                    }
                    packagestoremove.add(appInfo);
                }
                packages.removeAll(packagestoremove);

                Collections.sort(packages, new ApplicationInfo.DisplayNameComparator(pm));
                for (ApplicationInfo packageInfo : packages) {
                    ApplicationInfo info = null;
                    try {
                        info = getPackageManager().getApplicationInfo(packageInfo.packageName, 0);
                        String appName = getPackageManager().getApplicationLabel(info).toString();
                        apps.add(appName);
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }
                }


                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle("Select App");
                builder.setAdapter(new ArrayAdapter<String>(
                                context, android.R.layout.simple_spinner_dropdown_item, apps),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The ‘which’ argument contains the index position of the selected item
                                dialog.dismiss();
                                String packageName = packages.get(which).packageName;
                                Log.println(Log.ASSERT, "Appbutton",
                                        "App Clicked Longclicked: " + packageName);
                                SharedPreferences.Editor editor = prefs.edit();
                                editor.putString("whitecircle_btApp5Pref", packageName); // Storing string
                                editor.apply(); // Commit changes to SharedPreferences.
                                ApplicationInfo info = null;
                                try {
                                    info = getPackageManager().getApplicationInfo(packageName, 0);
                                    Drawable appIcon = getPackageManager().getApplicationIcon(packageName);
                                    String appName = getPackageManager().getApplicationLabel(info).toString();
                                    appIcon.setBounds(0,0,110,110);
                                    app5Button.setCompoundDrawables(null, appIcon, null, null);
                                    app5Button.setText(appName);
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







        // Slot 6 follows the slot 1 flow, using "whitecircle_btApp6Pref" and btApp6.
        app6Button = findViewById(R.id.btApp6);
        app6PackageName = prefs.getString("whitecircle_btApp6Pref", "");
        if (!app6PackageName.equals("")) {
            ApplicationInfo info = null;
            try {
                info = getPackageManager().getApplicationInfo(app6PackageName, 0);
                Drawable appIcon = getPackageManager().getApplicationIcon(app6PackageName);
                String appName = getPackageManager().getApplicationLabel(info).toString();
                appIcon.setBounds(0,0,110,110);
                app6Button.setCompoundDrawables(null, appIcon , null, null);
                app6Button.setText(appName);
                app6Button.setBackgroundColor(Color.TRANSPARENT);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
        // Reloads "whitecircle_btApp6Pref" on each tap before choosing between launching the app
        // and opening the picker.
        app6Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //Button actions
                app6PackageName = prefs.getString("whitecircle_btApp6Pref", "");
                if (!app6PackageName.equals("")) { // app6 pref is set,!=null
                    try {
                        Intent launchAppIntent = getPackageManager().getLaunchIntentForPackage(app6PackageName);
                        startActivity(launchAppIntent);
                    } catch (Exception e) {
                        Toast.makeText(context, "App cannot be opened", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    List<String> apps = new ArrayList<>();;
                    final PackageManager pm = getPackageManager();
                    //get a list of installed apps.
                    List<ApplicationInfo> packages = pm.getInstalledApplications(PackageManager.GET_META_DATA);
                    List<ApplicationInfo> packagestoremove = new ArrayList<>();
                    for (ApplicationInfo appInfo : packages) {
                        if (context.getPackageManager().getLaunchIntentForPackage(appInfo.packageName) != null) {
                            continue;
                        }
                        packagestoremove.add(appInfo);
                    }
                    packages.removeAll(packagestoremove);

                    Collections.sort(packages, new ApplicationInfo.DisplayNameComparator(pm));
                    for (ApplicationInfo packageInfo : packages) {
                        ApplicationInfo info = null;
                        try {
                            info = getPackageManager().getApplicationInfo(packageInfo.packageName, 0);
                            String appName = getPackageManager().getApplicationLabel(info).toString();
                            apps.add(appName);
                        } catch (PackageManager.NameNotFoundException e) {
                            e.printStackTrace();
                        }
                    }


                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setTitle("Select App");
                    builder.setAdapter(new ArrayAdapter<String>(
                                    context, android.R.layout.simple_spinner_dropdown_item, apps),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // The ‘which’ argument contains the index position of the selected item
                                    dialog.dismiss();
                                    // Saves the chosen package for slot 6 and updates the button
                                    // in place.
                                    String packageName = packages.get(which).packageName;
                                    Log.println(Log.ASSERT, "Appbutton",
                                            "App Clicked: " + packageName);
                                    SharedPreferences.Editor editor = prefs.edit();
                                    editor.putString("whitecircle_btApp6Pref", packageName); // Storing string
                                    editor.apply(); // Commit changes to SharedPreferences.
                                    ApplicationInfo info = null;
                                    try {
                                        info = getPackageManager().getApplicationInfo(packageName, 0);
                                        Drawable appIcon = getPackageManager().getApplicationIcon(packageName);
                                        String appName = getPackageManager().getApplicationLabel(info).toString();
                                        appIcon.setBounds(0,0,110,110);
                                        app6Button.setCompoundDrawables(null, appIcon, null, null);
                                        app6Button.setText(appName);
                                        app6Button.setBackgroundColor(Color.TRANSPARENT);
                                    } catch (PackageManager.NameNotFoundException e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                    builder.show();
                }
            }//onclick
        });
        // The long press for slot 6 reassigns it through the picker and consumes the gesture.
        app6Button.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                //return true if you are done handling the event and no further action should be performed
                List<String> apps = new ArrayList<>();;
                final PackageManager pm = getPackageManager();
                //get a list of installed apps.
                List<ApplicationInfo> packages = pm.getInstalledApplications(PackageManager.GET_META_DATA);
                List<ApplicationInfo> packagestoremove = new ArrayList<>();
                for (ApplicationInfo appInfo : packages) {
                    if (context.getPackageManager().getLaunchIntentForPackage(appInfo.packageName) != null) {
                        continue;
                    }
                    packagestoremove.add(appInfo);
                }
                packages.removeAll(packagestoremove);

                Collections.sort(packages, new ApplicationInfo.DisplayNameComparator(pm));
                for (ApplicationInfo packageInfo : packages) {
                    ApplicationInfo info = null;
                    try {
                        info = getPackageManager().getApplicationInfo(packageInfo.packageName, 0);
                        String appName = getPackageManager().getApplicationLabel(info).toString();
                        apps.add(appName);
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }
                }


                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle("Select App");
                builder.setAdapter(new ArrayAdapter<String>(
                                context, android.R.layout.simple_spinner_dropdown_item, apps),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The ‘which’ argument contains the index position of the selected item
                                dialog.dismiss();
                                String packageName = packages.get(which).packageName;
                                Log.println(Log.ASSERT, "Appbutton",
                                        "App Clicked Longclicked: " + packageName);
                                SharedPreferences.Editor editor = prefs.edit();
                                editor.putString("whitecircle_btApp6Pref", packageName); // Storing string
                                editor.apply(); // Commit changes to SharedPreferences.
                                ApplicationInfo info = null;
                                try {
                                    info = getPackageManager().getApplicationInfo(packageName, 0);
                                    Drawable appIcon = getPackageManager().getApplicationIcon(packageName);
                                    String appName = getPackageManager().getApplicationLabel(info).toString();
                                    appIcon.setBounds(0,0,110,110);
                                    app6Button.setCompoundDrawables(null, appIcon, null, null);
                                    app6Button.setText(appName);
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


        // Defaults to true, so on a first visit the switch shows checked and the pref stays
        // unwritten until the user toggles it.
        boolean secSwitchPref = prefs.getBoolean("whitecircle_secswitch", true);
        String pText1 = prefs.getString("whitecircle_perstext1", "");
        // The saved text is loaded before the TextWatcher is attached, so filling the field here
        // does not trigger a write.
        personalTextInput.setText(pText1);


        // Runs before the listener is attached, so setChecked here does not reach
        // onCheckedChanged.
        if (secSwitchPref) {
            secureSwitch.setChecked(true);
        } else {
            secureSwitch.setChecked(false);
        }
        // Writes the new state on every toggle. Each branch fetches the same "CWW" prefs the outer
        // prefs variable points to.
        secureSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    SharedPreferences prefs = getSharedPreferences("CWW", MODE_PRIVATE);
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putBoolean("whitecircle_secswitch", true);
                    editor.apply();
                } else {
                    SharedPreferences prefs = getSharedPreferences("CWW", MODE_PRIVATE);
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putBoolean("whitecircle_secswitch", false);
                    editor.apply();
                }
            }
        });

        // afterTextChanged writes the whole text on each edit, keystroke by keystroke. Clearing
        // the field stores an empty string rather than removing the key.
        personalTextInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }
            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }
            @Override
            public void afterTextChanged(Editable editable) {
                String newText = editable.toString();
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("whitecircle_perstext1", newText);
                editor.apply();
            }
        });



        // Weather is on by default. The first visit therefore calls refreshWeather, which may show
        // the location permission dialog and set permissionRequestPending, so the pause that
        // dialog causes does not close the screen.
        if (prefs.getBoolean("whitecircle_showWeather", true)) {
            showWeatherSwitch.setChecked(true);
            refreshWeather(context);
        } else {
            showWeatherSwitch.setChecked(false);
        }
        showWeatherSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    SharedPreferences prefs = getSharedPreferences("CWW", MODE_PRIVATE);
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putBoolean("whitecircle_showWeather", true);
                    editor.apply();
                    // Turning weather back on triggers another refresh, with the same permission
                    // handling as on open.
                    refreshWeather(context);
                } else {
                    SharedPreferences prefs = getSharedPreferences("CWW", MODE_PRIVATE);
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putBoolean("whitecircle_showWeather", false);
                    editor.apply();
                }
            }
        });



        // Fahrenheit is off by default. The state is restored before the listener is attached so
        // the restore is not written back.
        if (prefs.getBoolean("whitecircle_fahrenheit", false)) {
            fahrenheitSwitch.setChecked(true);
        } else {
            fahrenheitSwitch.setChecked(false);
        }
        fahrenheitSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    SharedPreferences prefs = getSharedPreferences("CWW", MODE_PRIVATE);
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putBoolean("whitecircle_fahrenheit", true);
                    editor.apply();
                } else {
                    SharedPreferences prefs = getSharedPreferences("CWW", MODE_PRIVATE);
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putBoolean("whitecircle_fahrenheit", false);
                    editor.apply();
                }
            }
        });



        // The six-hour option is on by default when no value has been stored.
        if (prefs.getBoolean("whitecircle_6hour", true)) {
            sixHourSwitch.setChecked(true);
        } else {
            sixHourSwitch.setChecked(false);
        }
        sixHourSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    SharedPreferences prefs = getSharedPreferences("CWW", MODE_PRIVATE);
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putBoolean("whitecircle_6hour", true);
                    editor.apply();
                } else {
                    SharedPreferences prefs = getSharedPreferences("CWW", MODE_PRIVATE);
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putBoolean("whitecircle_6hour", false);
                    editor.apply();
                }
            }
        });



        // The 24-hour format is off by default. The listener below persists each later toggle.
        if (prefs.getBoolean("whitecircle_24h", false)) {
            timeFormat24hSwitch.setChecked(true);
        } else {
            timeFormat24hSwitch.setChecked(false);
        }
        timeFormat24hSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    SharedPreferences prefs = getSharedPreferences("CWW", MODE_PRIVATE);
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putBoolean("whitecircle_24h", true);
                    editor.apply();
                } else {
                    SharedPreferences prefs = getSharedPreferences("CWW", MODE_PRIVATE);
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putBoolean("whitecircle_24h", false);
                    editor.apply();
                }
            }
        });



        // Replaces the cancelled result from the top of initViews. From here on, leaving the
        // screen reports success with resultIntent unless a later setResult overrides it.
        setResult(RESULT_OK, resultIntent);

        // Only a real id is flagged. This must happen before cleanStaleWidgets, or the current
        // widget would be counted as unconfigured and deleted. Id 42 gives the key
        // "appwidget42_configured".
        if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID){
            String appActivityWidgetMappings = String.format(Locale.ENGLISH, "appwidget%d_configured", appWidgetId);
            SharedPreferences myPrefs = getSharedPreferences("CWW", MODE_PRIVATE);
            SharedPreferences.Editor edit = myPrefs.edit();
            edit.putBoolean(appActivityWidgetMappings, true);
            edit.apply();
        }

        cleanStaleWidgets(); // deletes widget ids that were never configured

    }



    /**
     * Turns the window into a full-width bottom sheet once it is attached. Height is 60% of the
     * display: a 2400 px tall screen gives (int)(2400 * 0.6) = 1440 px.
     */
    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        View decorView = getWindow().getDecorView();
        WindowManager.LayoutParams layoutParams =
                (WindowManager.LayoutParams) decorView.getLayoutParams();
        layoutParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
        layoutParams.x = 0;
        layoutParams.y = 0;
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        double height = 0.6;
        layoutParams.height = (int) (getResources().getDisplayMetrics().heightPixels * height);

        // Clearing FLAG_DIM_BEHIND keeps the home screen behind the sheet at full brightness.
        // updateViewLayout is needed because changing the LayoutParams object alone does not
        // relayout an attached window.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        getWindowManager().updateViewLayout(decorView,layoutParams);

    }


    /**
     * The order matters. A cancelled result is set first so an early exit reports failure, and
     * setContentView must precede initViews because initViews uses findViewById.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setResult(RESULT_CANCELED);
        setContentView(R.layout.activity_whitecircle_widget_configure);

        // remoteViews is built once here and reused by the delayed update in the Add handler,
        // which changes only imageView24 on it.
        appWidgetManager = AppWidgetManager.getInstance(this);
        remoteViews = new RemoteViews(getPackageName(), R.layout.whitecircle_widget);

        // Get the widget id out of the intent
        appWidgetId = getIntent().getIntExtra("appWidgetId", AppWidgetManager.INVALID_APPWIDGET_ID);

        // The extra uses the literal key "appWidgetId", which matches
        // AppWidgetManager.EXTRA_APPWIDGET_ID.
        resultIntent = new Intent();
        resultIntent.putExtra("appWidgetId", appWidgetId);
        setResult(RESULT_CANCELED, resultIntent);
        // On API 26+ the service is started with startForegroundService, which requires
        // ForegroundService to call startForeground shortly after starting. Earlier releases use
        // startService.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(new Intent(context, ForegroundService.class));
        } else {
            context.startService(new Intent(context, ForegroundService.class));
        }

        if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID
                && appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID){ finish();  }

        BatteryOptimizer.checkAndRequest(context);

        initViews();
    }



    @Override
    public void onDestroy() {
        // Only writes two log lines around super.onDestroy(). The log text mentions an alarm, but
        // nothing is scheduled here.
        Log.println(Log.ASSERT, "clockwidget", "----------------------In ONDESTROY CONFIGURE starting alarm ------------------------------------");

        super.onDestroy();
        Log.println(Log.ASSERT, "clockwidget", "On Destroy - Configure");
    }


    /**
     * Set to true in refreshWeather just before the permission request. onRequestPermissionsResult
     * sets it back to false for request code 1, and onPause reads it.
     */
    private boolean permissionRequestPending = false;

    /**
     * The requestCode parameter hides the field of the same name, so the check compares against 1,
     * the code refreshWeather uses. Location is fetched only when both results came back and at
     * least one of fine or coarse was granted.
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

    @Override
    public void onPause() {
        super.onPause();
        Log.println(Log.ASSERT, "clockwidget", "On Pause - Configure");
        // The permission dialog and a rotation, which makes this screen again, commit nothing.
        if (permissionRequestPending || isChangingConfigurations()) return;
        // Every other pause runs the Add handler, which sets RESULT_OK and finishes. Launching a
        // picked app, opening PurchaseActivity or the battery settings screen all pause this
        // activity. So each of them also closes this screen and schedules
        // one more delayed widget update.
        addButton.performClick();
    }

    /**
     * Only logs which branch applies, depending on whether mainActivity holds a PurchaseActivity.
     */
    @Override
    public void onStop() {
        super.onStop();
        Log.println(Log.ASSERT, "clockwidget", "On Stop - Configure");
        if (mainActivity instanceof PurchaseActivity) {
            Log.println(Log.ASSERT, "clockwidget", "***MainActivity is ACTIVE");
        } else {
            Log.println(Log.ASSERT, "clockwidget", "***MainActivity is NOT ACTIVE");
        }
    }


    /**
     * Needs fine or coarse location. If both are missing, it requests both with request
     * code 1 and returns false without fetching. It returns true only after
     * WeatherFetcher.updateLocation has been called.
     */
    public boolean refreshWeather(Context context) {

        // The request is made only when neither location permission is held. With coarse granted
        // and fine denied, the condition is false and the fetch runs directly.
        if (checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION) !=
                PackageManager.PERMISSION_GRANTED &&
                checkSelfPermission(android.Manifest.permission.ACCESS_COARSE_LOCATION) !=
                        PackageManager.PERMISSION_GRANTED) {
            String[] perms = {android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION};
            // The flag must be set before requestPermissions, because the system dialog pauses
            // this activity at once. If it were set later, onPause would run the Add handler and
            // finish the screen.
            permissionRequestPending = true;
            ActivityCompat.requestPermissions(this, perms, 1);
            return false;
        }
            // Uses the context argument. Both callers in this class pass the activity itself.
            WeatherFetcher.updateLocation(context);

        return true;
    }
}
