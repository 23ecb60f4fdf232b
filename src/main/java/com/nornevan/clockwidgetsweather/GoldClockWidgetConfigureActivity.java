/*
 * Configuration screen for the gold clock home-screen widget, shown as an undimmed window anchored
 * to the bottom of the screen. onCreate reads the widget id from the launching intent, sets a
 * canceled result, starts ForegroundService and calls setupViews. setupViews restores switches, a
 * text field and six app-shortcut slots from the "CWW" preferences file and attaches listeners
 * that write each change straight back. The add button commits: it returns RESULT_OK with the id,
 * finishes, and one second later pushes RemoteViews to the widget. onPause sends most exits
 * through that button, and the id is flagged as configured so removeUnconfiguredWidgets keeps it.
 */
package com.nornevan.clockwidgetsweather;

import android.Manifest.permission;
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
import android.view.WindowManager.LayoutParams;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RemoteViews;
import android.widget.Switch;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.nornevan.clockwidgetsweather.Clocks.FullscreenGoldClock;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

import app.clockwidget.BatteryOptimizer;
import app.clockwidget.PurchaseHelper;
import app.clockwidget.WeatherFetcher;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * The configuration screen for the {@link GoldClockWidget GoldClockWidget} AppWidget.
 */
public class GoldClockWidgetConfigureActivity extends Activity {
    /**
     * Name of the one SharedPreferences file that every read and write in this class uses, each
     * time opened with mode 0 (MODE_PRIVATE). Unrelated settings share the file, so every key used
     * here starts with either goldclock or appwidget.
     */
    private static final String PREFS_NAME = "CWW";
    /**
     * Prefix of the per-widget configured flag. With the suffix "%d_configured" and widget id 42
     * the key becomes "appwidget42_configured". The writer at the end of setupViews and the reader
     * in removeUnconfiguredWidgets must build the key the same way.
     */
    private static final String PREF_PREFIX_KEY = "appwidget";

    /**
     * Key for the personal text. The field is restored through this constant, but the TextWatcher
     * writes the same string as a literal, so renaming the key means changing both places.
     */
    private static final String PREF_TEXT = "goldclock_perstext1";

    int counter = 0;
    /**
     * This is not the code used for the location request: checkLocationPermission passes the
     * literal 1, and onRequestPermissionsResult compares its own parameter, which shadows this
     * field, against 1.
     */
    private final int requestCode = 123;
    private Button addButton;
    private Button purchaseButton;
    /**
     * Six shortcut slots, each a Button paired with a String package name stored under
     * "goldclock_btApp1Pref" through "goldclock_btApp6Pref". An empty string marks an unassigned
     * slot. Each tap reloads the package field from preferences instead of relying on the value
     * read during setup.
     */
    private Button app1Button;
    private Button app2Button;
    private Button app3Button;

    private Button app4Button;
    private String app1Package;
    private String app2Package;
    private String app3Package;

    private String app4Package;
    private Button app5Button;
    private String app5Package;
    private Button app6Button;

    private String app6Package;
    /**
     * Obtained in onCreate. The add button's delayed runnable uses it after finish(); this works
     * because the runnable keeps a reference to this activity.
     */
    private AppWidgetManager appWidgetManager;
    /**
     * RemoteViews for the goldclock_widget layout, built once in onCreate and sent only to this
     * activity's appWidgetId by the add button's runnable. Actions added to it accumulate and are
     * sent together on each updateAppWidget call.
     */
    private RemoteViews remoteViews;
    /**
     * Package-private. onStop only logs whether it currently refers to a PurchaseActivity.
     */
    Activity mainActivity;
    private Button powerButton;
    private AdView adView;
    /**
     * Result of PurchaseHelper.isUnlocked(), read during setupViews. It decides whether the banner
     * ad is requested, and it is mirrored into the preference key "goldclock".
     */
    private boolean isPaid;
    private Switch hour24Switch;


    /**
     * Snapshot of hour24Switch taken in setupViews before the stored "goldclock_24h" value is
     * applied to the switch. It therefore holds the state the layout starts with, and later
     * toggles do not change it.
     */
    private boolean hour24Checked;





    private Button fullscreenButton;

    /**
     * Widget being configured, read from the launching intent's EXTRA_APPWIDGET_ID. When the extra
     * is missing, as when the screen is opened from the widget's own tap target, the value is
     * AppWidgetManager.INVALID_APPWIDGET_ID, which is 0. setupViews then writes no configured
     * flag.
     */
    public int appWidgetId;

    private EditText personalText;

    private Switch secondsSwitch;
    private Switch weatherSwitch;
    private Switch fahrenheitSwitch;
    private Switch sixHourSwitch;

    private Switch locationSwitch;
    /**
     * Same kind of snapshot as hour24Checked: it is read before "goldclock_secswitch" is applied,
     * so it reflects the layout's initial state. As a boxed Boolean it stays null until setupViews
     * runs.
     */
    private Boolean secondsChecked;


    private Switch digitalClockSwitch;


    /**
     * Result data carrying appWidgetId, built in onCreate. It is first returned with
     * RESULT_CANCELED and later with RESULT_OK at the end of setupViews. The add button instead
     * builds its own fresh intent with the same id.
     */
    public Intent resultIntent;

    /**
     * Holds the activity itself. The reference exists from construction, but calls through it such
     * as getSharedPreferences or getSystemService only work once the framework has attached the
     * base context, which happens before onCreate.
     */
    Context context;

    public GoldClockWidgetConfigureActivity() {
       context = this;
    }

    private String logTag = "goldclockconfigure";

    /**
     * Walks every placed instance of the GoldClockWidget provider. Each id whose
     * "appwidget<id>_configured" flag is missing or false is passed to deleteAppWidgetId on an
     * AppWidgetHost created with host id 1. For ids [12, 15] with only 12 flagged, 15 is deleted
     * and widgetOn ends true. widgetOn only selects the log line. setupViews calls this after
     * flagging its own id, so the widget being configured is kept.
     */
    private void removeUnconfiguredWidgets(){
        AppWidgetManager appWidgetManager = AppWidgetManager
                .getInstance(GoldClockWidgetConfigureActivity.this);
        AppWidgetHost appWidgetHost = new AppWidgetHost(
                GoldClockWidgetConfigureActivity.this, 1);
        final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, 0);
        // Ids of all instances bound to the GoldClockWidget provider. With an empty array the loop
        // body never runs and the NOT OK line is logged.
        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(this,GoldClockWidget.class));
        boolean widgetOn = false;
        for (int i = 0; i < appWidgetIds.length; i++) {
            int widgetId = appWidgetIds[i];
            Log.println(Log.ASSERT, "configure", "Checking WidgetId " + widgetId);
            // Locale.ENGLISH keeps the digits in ASCII. Under a locale that formats %d with other
            // digits, the key would not match the one setupViews writes. The default false treats
            // ids that were never flagged as unconfigured.
            if (prefs.getBoolean(String.format(Locale.ENGLISH, PREF_PREFIX_KEY + "%d_configured", widgetId), false)) {
                widgetOn = true;
            } else {
                appWidgetHost.deleteAppWidgetId(widgetId);
            }
        }
        // Only the log line depends on this; no id is deleted or kept because of it.
        if (widgetOn) {
            Log.println(Log.ASSERT,"configure","WidgetId OK");
        } else {
            Log.println(Log.ASSERT,"configure","WidgetId NOT OK DELETED");
        }

    }

    /**
     * Builds the whole screen once. onCreate calls it after setContentView, because every
     * findViewById here needs that layout. Order matters: each switch and the text field get their
     * stored value before their listener is attached, so restoring does not trigger a write. The
     * configured flag is written before removeUnconfiguredWidgets, so this widget survives the
     * prune.
     */
    private void setupViews() {

        // Replaces the canceled result from onCreate with one that has no id extra. The RESULT_OK
        // set at the end of this method supersedes it once setup finishes.
        setResult(RESULT_CANCELED);

        // Declared final so the anonymous listeners below can capture it. Later listeners reopen
        // the same file with getSharedPreferences(PREFS_NAME, 0).
        final SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, 0);
        //load the adview




        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
                Log.e("ads",MobileAds.getInitializationStatus().toString());
            }
        });
        adView = findViewById(R.id.adView);

       AdRequest adRequest = new AdRequest.Builder().build();

        // isUnlocked() is read as soon as refreshPurchases() returns. That one value decides both
        // the stored "goldclock" flag and whether an ad is requested for this opening of the
        // screen.
        PurchaseHelper purchaseHelper = new PurchaseHelper(context);
        purchaseHelper.refreshPurchases();
        isPaid = purchaseHelper.isUnlocked();
        Log.e(logTag,"IS PAIED FOR: " + isPaid);

        // Written on every setup with apply(), so it is in memory at once and on disk later. A
        // false result from isUnlocked() overwrites an earlier true.
        prefs.edit().putBoolean("goldclock",isPaid).apply();
        Log.e(logTag,"IS PAIED FOR: " + isPaid);

        // When isPaid is true no ad request is made, so the AdView stays empty.
        if(!isPaid){
            adView.loadAd(adRequest);
        }

        Log.e("ads", String.valueOf(adView.isActivated()));

        // hour24Checked is taken right after this lookup, before the switch receives its stored
        // value further down.
        hour24Switch = findViewById(R.id.switch8);


        hour24Checked=hour24Switch.isChecked();

        // Each callback only logs; none of them changes the screen or the activity result.
        adView.setAdListener(new AdListener() {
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
                Log.e("ads","adError "+ adError.toString());
            }

            @Override
            public void onAdImpression() {
                Log.e("ads","");
            }

            @Override
            public void onAdOpened() {
                Log.e("ads","onAdOpened");
            }
        });

        // secondsChecked is read before the stored "goldclock_secswitch" value is applied later in
        // this method.
        secondsSwitch =  findViewById(R.id.switch1);
        secondsChecked = secondsSwitch.isChecked();

        personalText =  findViewById(R.id.ptext1);
        weatherSwitch = findViewById(R.id.switch4);
        fahrenheitSwitch = findViewById(R.id.switch5);
        sixHourSwitch = findViewById(R.id.switch6);

        digitalClockSwitch = findViewById(R.id.switch9);
        locationSwitch = findViewById(R.id.switch7);

        fullscreenButton=findViewById(R.id.btFull);
        // Starts the fullscreen clock, then commits and closes this screen through the add button.
        // addButton is assigned later in setupViews, but this handler can only run after
        // setupViews returns, so the field is set by then. finish() does not cancel the activity
        // that was just started.
        fullscreenButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent mainIntent = new Intent(GoldClockWidgetConfigureActivity.this,FullscreenGoldClock.class);
                startActivity(mainIntent);
                addButton.performClick();
            }
        });


        powerButton = findViewById(R.id.btPower);
        // Asks the PowerManager whether this package is exempt from battery optimization. If it
        // is, the handler only shows a toast. Otherwise it queues the same long toast twice and
        // opens the system request dialog for this package. That dialog action requires the
        // REQUEST_IGNORE_BATTERY_OPTIMIZATIONS permission to be declared in the manifest.
        powerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent powerIntent = new Intent();

                powerIntent.setAction(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
                // isIgnoringBatteryOptimizations exists from API 23 and is asked about this app's
                // own package name.
                PowerManager pMgr = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                if (pMgr.isIgnoringBatteryOptimizations(getPackageName())){
                    Toast toast = Toast.makeText(context, "Battery Optimization is Off, Clocks should run fine", Toast.LENGTH_LONG);
                    toast.show();
                } else {
                    for (int i = 0; i < 2; i++) {
                        Toast toast = Toast.makeText(context, "Please Allow to stop Battery Optimization for Clocks to work", Toast.LENGTH_LONG);
                        toast.show();
                    }
                    // The data URI "package:<name>" names the app that the system dialog asks
                    // about.
                    Intent intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Uri.parse("package:" + getPackageName()));
                    startActivity(intent);
                }
            }
        });


        // The commit action. Besides real taps, the fullscreen and purchase buttons and onPause
        // click it programmatically, so most ways of leaving the screen end here.
        addButton = findViewById(R.id.btAdd);

        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Handler() with no argument binds to the current thread's looper, which is the
                // main thread here. The runnable runs 1000 ms later, after the finish() below has
                // already run, and updates the widget through fields reached via this activity.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Intent mainIntent;

                        try {
                            // First update: imageView20 on this widget's remoteViews gets a
                            // PendingIntent for mainIntent, and the views are sent to appWidgetId
                            // only. The PendingIntent uses request code 0 and FLAG_IMMUTABLE; apps
                            // targeting Android 12 or later must state mutability explicitly.
                            mainIntent = new Intent(Intent.ACTION_VIEW,
                                    Uri.parse(""));

                            PendingIntent mainPendingIntent = PendingIntent
                                    .getActivity(GoldClockWidgetConfigureActivity.this,
                                            0, mainIntent,
                                            PendingIntent.FLAG_IMMUTABLE);

                            // imageView20 is the tap target in goldclock_widget; both updates in
                            // this block set its click action.
                            remoteViews.setOnClickPendingIntent(R.id.imageView20,
                                    mainPendingIntent);
                            appWidgetManager.updateAppWidget(appWidgetId,
                                    remoteViews);
                            // Second update: a fresh goldclock_widget RemoteViews whose
                            // imageView20 opens this configure activity is sent to every instance
                            // of the provider through its ComponentName. It is a full update sent
                            // after the per-id one, so it also replaces that widget's views, and
                            // imageView20 ends up opening this screen on every instance.
                            ComponentName watchWidget = new ComponentName(context, GoldClockWidget.class);
                            RemoteViews remoteViews2 = new RemoteViews(
                                    context.getPackageName(),
                                    R.layout.goldclock_widget);

                            Intent configIntent = new Intent(context,
                                    GoldClockWidgetConfigureActivity.class);
                            // The config intent carries no widget id, so a screen opened from that
                            // tap receives INVALID_APPWIDGET_ID. With request code 0 and an equal
                            // intent, getActivity hands back the same PendingIntent on each run.
                            PendingIntent configPendingIntent = PendingIntent.getActivity(context,
                                    0, configIntent, PendingIntent.FLAG_IMMUTABLE);
                            remoteViews2.setOnClickPendingIntent(R.id.imageView20,
                                    configPendingIntent);
                            appWidgetManager.updateAppWidget(watchWidget,
                                    remoteViews2);
                        } finally {
                            // The finally block issues the same two updates again, whether or not
                            // the try block completed. If the try threw, they run once more before
                            // the exception leaves run().
                            mainIntent = new Intent(Intent.ACTION_VIEW,
                                    Uri.parse(""));

                            PendingIntent mainPendingIntent = PendingIntent
                                    .getActivity(GoldClockWidgetConfigureActivity.this,
                                            0, mainIntent,
                                            PendingIntent.FLAG_IMMUTABLE);

                            remoteViews.setOnClickPendingIntent(R.id.imageView20,
                                    mainPendingIntent);
                            appWidgetManager.updateAppWidget(appWidgetId,
                                    remoteViews);
                            ComponentName watchWidget = new ComponentName(context, GoldClockWidget.class);
                            RemoteViews remoteViews2 = new RemoteViews(
                                    context.getPackageName(),
                                    R.layout.goldclock_widget);

                            Intent configIntent = new Intent(context,
                                    GoldClockWidgetConfigureActivity.class);
                            PendingIntent configPendingIntent = PendingIntent.getActivity(context,
                                    0, configIntent, PendingIntent.FLAG_IMMUTABLE);
                            remoteViews2.setOnClickPendingIntent(R.id.imageView20,
                                    configPendingIntent);
                            appWidgetManager.updateAppWidget(watchWidget,
                                    remoteViews2);
                        }
                    }
                }, 1000);

                // A configure activity must return RESULT_OK with EXTRA_APPWIDGET_ID for the host
                // to keep a newly placed widget, and finish() delivers that result. These lines
                // run immediately, before the delayed runnable.
                Intent resultValue = new Intent();
                resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
                setResult(RESULT_OK, resultValue);
                finish();
            }
        });

        purchaseButton = findViewById(R.id.btMain);
        // Opens PurchaseActivity and commits through the add button, like the fullscreen button.
        // The purchase state read in setupViews is not refreshed on return, because this screen
        // has already finished.
        purchaseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent mainIntent = new Intent(GoldClockWidgetConfigureActivity.this,PurchaseActivity.class);
                startActivity(mainIntent);
                addButton.performClick();
            }
        });

        // Slot 1 at startup: when a package is stored, the button shows that app's label with its
        // icon above it. setCompoundDrawables draws with the drawable's own bounds, so the
        // explicit 110 by 110 pixel bounds set the icon size. setBackgroundColor(0) makes the
        // background transparent. If the app is gone, NameNotFoundException leaves the button as
        // the layout defined it.
        app1Button = findViewById(R.id.btApp1);
        app1Package = prefs.getString("goldclock_btApp1Pref", "");
        if(!app1Package.equals("")){
            try {
                ApplicationInfo btapp = getPackageManager().getApplicationInfo(app1Package, 0);

                Drawable drawable = getPackageManager().getApplicationIcon(app1Package);
                String btappname = getPackageManager().getApplicationLabel(btapp).toString();
                drawable.setBounds(0, 0, 110, 110);
                app1Button.setCompoundDrawables( null, drawable, null, null );
                app1Button.setText(btappname);
                app1Button.setBackgroundColor(0);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }

        // Tap: reloads the stored package so that a choice made since setup, including one made
        // with a long press, is used. A stored package launches that app; an empty value opens the
        // picker instead.
        app1Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                app1Package = prefs.getString("goldclock_btApp1Pref", "");
                if(!app1Package.equals(""))
                    try
                    {
                        // getLaunchIntentForPackage can return null, for example once the stored
                        // app is uninstalled. startActivity then throws, and the catch shows a
                        // toast.
                        Intent intent = getPackageManager().getLaunchIntentForPackage(app1Package);
                        startActivity(intent);
                    } catch (Exception e) {
                        Toast.makeText(context, "App cannot be opened", Toast.LENGTH_SHORT).show();
                    }
                else {
                    List<String> nameList = new ArrayList<>();

                    final PackageManager packageManager = getPackageManager();

                    // Picker list: all installed applications minus those with no launcher entry,
                    // which getLaunchIntentForPackage reports as null. Non-launchable entries are
                    // collected in a second list and removed afterwards, because removing them
                    // inside the for-each would throw ConcurrentModificationException. On Android
                    // 11 and later the list only covers packages this app is allowed to see.
                    List<ApplicationInfo> installedApplications = packageManager.getInstalledApplications(PackageManager.GET_META_DATA);

                    List<ApplicationInfo> installedAppsList = new ArrayList<>();
                    for (ApplicationInfo info : installedApplications) {
                        if (context.getPackageManager().getLaunchIntentForPackage(info.packageName) == null) {
                            installedAppsList.add(info);
                        }
                    }

                    installedApplications.removeAll(installedAppsList);
                    // DisplayNameComparator sorts by the labels the PackageManager loads, so the
                    // order matches the names shown in the dialog.
                    Collections.sort(installedApplications, new ApplicationInfo.DisplayNameComparator(packageManager));
                    //convert installedApplications to appnames textlist
                    for (ApplicationInfo info : installedApplications) {
                        // Labels are looked up in the sorted order, so nameList position n
                        // normally names installedApplications element n. The dialog's click index
                        // is read back into installedApplications by that position.
                        try {
                            ApplicationInfo btapp = getPackageManager().getApplicationInfo(info.packageName, 0);
                            String btappname = getPackageManager().getApplicationLabel(btapp).toString();
                            nameList.add(btappname);
                        } catch (
                                PackageManager.NameNotFoundException e) {
                            e.printStackTrace();
                        }
                    }

                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setTitle("Select App");

                    // Each row of the simple dropdown layout is one label. installedApplications
                    // is captured by the anonymous listener, so it must stay effectively final.
                    builder.setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_spinner_dropdown_item, nameList), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int which) {
                            dialogInterface.dismiss();
                            // which is the clicked row position. The chosen package is stored with
                            // apply(), and then the button is redrawn with the new icon and label
                            // exactly as at startup.
                            String appname = installedApplications.get(which).packageName;
                            Log.println(Log.ASSERT, "Appbutton", "App Clicked: " + appname);
                            SharedPreferences.Editor editor = prefs.edit();
                            editor.putString("goldclock_btApp1Pref", appname);
                            editor.apply();
                            try {
                                ApplicationInfo btapp = getPackageManager().getApplicationInfo(appname, 0);

                                Drawable drawable = getPackageManager().getApplicationIcon(appname);
                                String btappname = getPackageManager().getApplicationLabel(btapp).toString();
                                drawable.setBounds(0, 0, 110, 110);
                                app1Button.setCompoundDrawables(null, drawable, null, null);
                                app1Button.setText(btappname);
                                app1Button.setBackgroundColor(0);
                            } catch (PackageManager.NameNotFoundException e) {
                                e.printStackTrace();
                            }
                        }

                    });

                    builder.show();
                }
            }
        });
        //long click button
        app1Button.setOnLongClickListener(new View.OnLongClickListener() {
            // A long press opens the same picker even when a package is stored, which makes it the
            // way to replace an assigned slot. Returning true consumes the event, so the tap
            // handler does not run as well.
            @Override
            public boolean onLongClick(View view) {
                List<String> nameList = new ArrayList<>();

                final PackageManager packageManager = getPackageManager();

                List<ApplicationInfo> installedApplications = packageManager.getInstalledApplications(PackageManager.GET_META_DATA);

                List<ApplicationInfo> installedAppsList = new ArrayList<>();
                for (ApplicationInfo info : installedApplications) {
                    if (context.getPackageManager().getLaunchIntentForPackage(info.packageName) == null) {
                        installedAppsList.add(info);
                    }
                }

                // Same filtering and sorting as the tap path, so the positions shown match the
                // list used for the selection.
                installedApplications.removeAll(installedAppsList);
                Collections.sort(installedApplications, new ApplicationInfo.DisplayNameComparator(packageManager));
                //convert installedApplications to appnames textlist
                for (ApplicationInfo info : installedApplications) {
                    try {
                        ApplicationInfo btapp = getPackageManager().getApplicationInfo(info.packageName, 0);
                        String btappname = getPackageManager().getApplicationLabel(btapp).toString();
                        nameList.add(btappname);
                    } catch (
                            PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }
                }

                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle("Select App");

                builder.setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_spinner_dropdown_item, nameList), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        dialogInterface.dismiss();
                        String appname = installedApplications.get(which).packageName;
                        Log.println(Log.ASSERT, "Appbutton", "App Clicked Longclicked: " + appname);
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putString("goldclock_btApp1Pref", appname);
                        editor.apply();
                        try {
                            ApplicationInfo btapp = getPackageManager().getApplicationInfo(appname, 0);

                            Drawable drawable = getPackageManager().getApplicationIcon(appname);
                            String btappname = getPackageManager().getApplicationLabel(btapp).toString();
                            drawable.setBounds(0, 0, 110, 110);
                            app1Button.setCompoundDrawables(null, drawable, null, null);
                            app1Button.setText(btappname);
                            app1Button.setBackgroundColor(0);
                        } catch (PackageManager.NameNotFoundException e) {
                            e.printStackTrace();
                        }
                    }

                });

                builder.show();


                return true;
            }

        });

        // Slot 2 repeats slot 1: the same startup decoration, tap and long-press logic, using
        // app2Button and the key "goldclock_btApp2Pref". Any change to slot behaviour has to be
        // made in all six copies.
        app2Button = findViewById(R.id.btApp2);
        app2Package = prefs.getString("goldclock_btApp2Pref", "");

        if(!app2Package.equals("")){
            try {
                ApplicationInfo btapp = getPackageManager().getApplicationInfo(app2Package, 0);

                Drawable drawable = getPackageManager().getApplicationIcon(app2Package);
                String btappname = getPackageManager().getApplicationLabel(btapp).toString();
                drawable.setBounds(0, 0, 110, 110);
                app2Button.setCompoundDrawables( null, drawable, null, null );
                app2Button.setText(btappname);
                app2Button.setBackgroundColor(0);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }

        // Tap for slot 2: launches the stored app, or opens the picker when the stored value is
        // empty.
        app2Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                app2Package = prefs.getString("goldclock_btApp2Pref", "");
                if(!app2Package.equals(""))
                    try
                    {
                        Intent intent = getPackageManager().getLaunchIntentForPackage(app2Package);
                        startActivity(intent);
                    } catch (Exception e) {
                        Toast.makeText(context, "App cannot be opened", Toast.LENGTH_SHORT).show();
                    }
                else {
                    List<String> nameList = new ArrayList<>();

                    final PackageManager packageManager = getPackageManager();

                    List<ApplicationInfo> installedApplications = packageManager.getInstalledApplications(PackageManager.GET_META_DATA);

                    List<ApplicationInfo> installedAppsList = new ArrayList<>();
                    for (ApplicationInfo info : installedApplications) {
                        if (context.getPackageManager().getLaunchIntentForPackage(info.packageName) == null) {
                            installedAppsList.add(info);
                        }
                    }

                    installedApplications.removeAll(installedAppsList);
                    Collections.sort(installedApplications, new ApplicationInfo.DisplayNameComparator(packageManager));

                    //convert installedApplications to appnames textlist
                    for (ApplicationInfo info : installedApplications) {
                        try {
                            ApplicationInfo btapp = getPackageManager().getApplicationInfo(info.packageName, 0);
                            String btappname = getPackageManager().getApplicationLabel(btapp).toString();
                            nameList.add(btappname);
                        } catch (
                                PackageManager.NameNotFoundException e) {
                            e.printStackTrace();
                        }
                    }

                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setTitle("Select App");

                    builder.setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_spinner_dropdown_item, nameList), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int which) {
                            dialogInterface.dismiss();
                            String appname = installedApplications.get(which).packageName;
                            Log.println(Log.ASSERT, "Appbutton", "App Clicked: " + appname);
                            SharedPreferences.Editor editor = prefs.edit();
                            editor.putString("goldclock_btApp2Pref", appname);
                            editor.apply();
                            try {
                                ApplicationInfo btapp = getPackageManager().getApplicationInfo(appname, 0);

                                Drawable drawable = getPackageManager().getApplicationIcon(appname);
                                String btappname = getPackageManager().getApplicationLabel(btapp).toString();
                                drawable.setBounds(0, 0, 110, 110);
                                app2Button.setCompoundDrawables(null, drawable, null, null);
                                app2Button.setText(btappname);
                                app2Button.setBackgroundColor(0);
                            } catch (PackageManager.NameNotFoundException e) {
                                e.printStackTrace();
                            }
                        }

                    });

                    builder.show();
                }

            }
        });
        //long click button
        app2Button.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                List<String> nameList = new ArrayList<>();

                final PackageManager packageManager = getPackageManager();

                List<ApplicationInfo> installedApplications = packageManager.getInstalledApplications(PackageManager.GET_META_DATA);


                List<ApplicationInfo> installedAppsList = new ArrayList<>();
                for (ApplicationInfo info : installedApplications) {
                    if (context.getPackageManager().getLaunchIntentForPackage(info.packageName) == null) {
                        installedAppsList.add(info);
                    }
                }

                installedApplications.removeAll(installedAppsList);
                Collections.sort(installedApplications, new ApplicationInfo.DisplayNameComparator(packageManager));
                //convert installedApplications to appnames textlist
                for (ApplicationInfo info : installedApplications) {
                    try {
                        ApplicationInfo btapp = getPackageManager().getApplicationInfo(info.packageName, 0);
                        String btappname = getPackageManager().getApplicationLabel(btapp).toString();
                        nameList.add(btappname);
                    } catch (
                            PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }
                }

                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle("Select App");

                builder.setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_spinner_dropdown_item, nameList), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        dialogInterface.dismiss();
                        String appname = installedApplications.get(which).packageName;
                        Log.println(Log.ASSERT, "Appbutton", "App Clicked Longclicked: " + appname);
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putString("goldclock_btApp2Pref", appname);
                        editor.apply();
                        try {
                            ApplicationInfo btapp = getPackageManager().getApplicationInfo(appname, 0);

                            Drawable drawable = getPackageManager().getApplicationIcon(appname);
                            String btappname = getPackageManager().getApplicationLabel(btapp).toString();
                            drawable.setBounds(0, 0, 110, 110);
                            app2Button.setCompoundDrawables(null, drawable, null, null);
                            app2Button.setText(btappname);
                            app2Button.setBackgroundColor(0);
                        } catch (PackageManager.NameNotFoundException e) {
                            e.printStackTrace();
                        }
                    }

                });

                builder.show();


                return true;
            }

        });

        // Slot 3, the same pattern with app3Button and "goldclock_btApp3Pref". An app stored there
        // that was uninstalled keeps the layout's default button look.
        app3Button = findViewById(R.id.btApp3);
        app3Package = prefs.getString("goldclock_btApp3Pref", "");
        if(!app3Package.equals("")){
            try {
                ApplicationInfo btapp = getPackageManager().getApplicationInfo(app3Package, 0);

                Drawable drawable = getPackageManager().getApplicationIcon(app3Package);
                String btappname = getPackageManager().getApplicationLabel(btapp).toString();
                drawable.setBounds(0, 0, 110, 110);
                app3Button.setCompoundDrawables( null, drawable, null, null );
                app3Button.setText(btappname);
                app3Button.setBackgroundColor(0);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }

        // Tap for slot 3 reloads "goldclock_btApp3Pref" first, so a choice made with a long press
        // is the one launched.
        app3Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                app3Package = prefs.getString("goldclock_btApp3Pref", "");
                if(!app3Package.equals(""))
                    try
                    {
                        Intent intent = getPackageManager().getLaunchIntentForPackage(app3Package);
                        startActivity(intent);
                    } catch (Exception e) {
                        Toast.makeText(context, "App cannot be opened", Toast.LENGTH_SHORT).show();
                    }
                else {
                    List<String> nameList = new ArrayList<>();

                    final PackageManager packageManager = getPackageManager();

                    List<ApplicationInfo> installedApplications = packageManager.getInstalledApplications(PackageManager.GET_META_DATA);

                    List<ApplicationInfo> installedAppsList = new ArrayList<>();
                    for (ApplicationInfo info : installedApplications) {
                        if (context.getPackageManager().getLaunchIntentForPackage(info.packageName) == null) {
                            installedAppsList.add(info);
                        }
                    }

                    installedApplications.removeAll(installedAppsList);
                    Collections.sort(installedApplications, new ApplicationInfo.DisplayNameComparator(packageManager));
                    //convert installedApplications to appnames textlist
                    for (ApplicationInfo info : installedApplications) {
                        try {
                            ApplicationInfo btapp = getPackageManager().getApplicationInfo(info.packageName, 0);
                            String btappname = getPackageManager().getApplicationLabel(btapp).toString();
                            nameList.add(btappname);
                        } catch (
                                PackageManager.NameNotFoundException e) {
                            e.printStackTrace();
                        }
                    }

                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setTitle("Select App");

                    builder.setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_spinner_dropdown_item, nameList), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int which) {
                            dialogInterface.dismiss();
                            String appname = installedApplications.get(which).packageName;
                            Log.println(Log.ASSERT, "Appbutton", "App Clicked: " + appname);
                            SharedPreferences.Editor editor = prefs.edit();
                            editor.putString("goldclock_btApp3Pref", appname);
                            editor.apply();
                            try {
                                ApplicationInfo btapp = getPackageManager().getApplicationInfo(appname, 0);

                                Drawable drawable = getPackageManager().getApplicationIcon(appname);
                                String btappname = getPackageManager().getApplicationLabel(btapp).toString();
                                drawable.setBounds(0, 0, 110, 110);
                                app3Button.setCompoundDrawables(null, drawable, null, null);
                                app3Button.setText(btappname);
                                app3Button.setBackgroundColor(0);
                            } catch (PackageManager.NameNotFoundException e) {
                                e.printStackTrace();
                            }
                        }

                    });

                    builder.show();

                }
            }
        });
        //long click button
        app3Button.setOnLongClickListener(new View.OnLongClickListener() {
            // Long press for slot 3; it returns true so the tap handler above is not triggered as
            // well.
            @Override
            public boolean onLongClick(View view) {
                List<String> nameList = new ArrayList<>();

                final PackageManager packageManager = getPackageManager();

                List<ApplicationInfo> installedApplications = packageManager.getInstalledApplications(PackageManager.GET_META_DATA);

                List<ApplicationInfo> installedAppsList = new ArrayList<>();
                for (ApplicationInfo info : installedApplications) {
                    if (context.getPackageManager().getLaunchIntentForPackage(info.packageName) == null) {
                        installedAppsList.add(info);
                    }
                }

                installedApplications.removeAll(installedAppsList);
                Collections.sort(installedApplications, new ApplicationInfo.DisplayNameComparator(packageManager));
                //convert installedApplications to appnames textlist
                for (ApplicationInfo info : installedApplications) {
                    try {
                        ApplicationInfo btapp = getPackageManager().getApplicationInfo(info.packageName, 0);
                        String btappname = getPackageManager().getApplicationLabel(btapp).toString();
                        nameList.add(btappname);
                    } catch (
                            PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }
                }

                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle("Select App");

                builder.setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_spinner_dropdown_item, nameList), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        dialogInterface.dismiss();
                        String appname = installedApplications.get(which).packageName;
                        Log.println(Log.ASSERT, "Appbutton", "App Clicked Longclicked: " + appname);
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putString("goldclock_btApp3Pref", appname);
                        editor.apply();
                        try {
                            ApplicationInfo btapp = getPackageManager().getApplicationInfo(appname, 0);

                            Drawable drawable = getPackageManager().getApplicationIcon(appname);
                            String btappname = getPackageManager().getApplicationLabel(btapp).toString();
                            drawable.setBounds(0, 0, 110, 110);
                            app3Button.setCompoundDrawables(null, drawable, null, null);
                            app3Button.setText(btappname);
                            app3Button.setBackgroundColor(0);
                        } catch (PackageManager.NameNotFoundException e) {
                            e.printStackTrace();
                        }
                    }

                });

                builder.show();


                return true;
            }

        });

        // Slot 4, the same pattern with app4Button and "goldclock_btApp4Pref".
        app4Button = findViewById(R.id.btApp4);
        app4Package = prefs.getString("goldclock_btApp4Pref", "");
        if(!app4Package.equals("")){
            try {
                ApplicationInfo btapp = getPackageManager().getApplicationInfo(app4Package, 0);

                Drawable drawable = getPackageManager().getApplicationIcon(app4Package);
                String btappname = getPackageManager().getApplicationLabel(btapp).toString();
                drawable.setBounds(0, 0, 110, 110);
                app4Button.setCompoundDrawables( null, drawable, null, null );
                app4Button.setText(btappname);
                app4Button.setBackgroundColor(0);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }

        // Tap for slot 4: an empty stored value opens the picker, and a stored one is launched.
        app4Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                app4Package = prefs.getString("goldclock_btApp4Pref", "");
                if(!app4Package.equals(""))
                    try
                    {
                        Intent intent = getPackageManager().getLaunchIntentForPackage(app4Package);
                        startActivity(intent);
                    } catch (Exception e) {
                        Toast.makeText(context, "App cannot be opened", Toast.LENGTH_SHORT).show();
                    }
                else {
                    List<String> nameList = new ArrayList<>();

                    final PackageManager packageManager = getPackageManager();

                    List<ApplicationInfo> installedApplications = packageManager.getInstalledApplications(PackageManager.GET_META_DATA);

                    List<ApplicationInfo> installedAppsList = new ArrayList<>();
                    for (ApplicationInfo info : installedApplications) {
                        if (context.getPackageManager().getLaunchIntentForPackage(info.packageName) == null) {
                            installedAppsList.add(info);
                        }
                    }

                    installedApplications.removeAll(installedAppsList);
                    Collections.sort(installedApplications, new ApplicationInfo.DisplayNameComparator(packageManager));

                    //convert installedApplications to appnames textlist
                    for (ApplicationInfo info : installedApplications) {
                        try {
                            ApplicationInfo btapp = getPackageManager().getApplicationInfo(info.packageName, 0);
                            String btappname = getPackageManager().getApplicationLabel(btapp).toString();
                            nameList.add(btappname);
                        } catch (
                                PackageManager.NameNotFoundException e) {
                            e.printStackTrace();
                        }
                    }

                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setTitle("Select App");

                    builder.setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_spinner_dropdown_item, nameList), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int which) {
                            dialogInterface.dismiss();
                            String appname = installedApplications.get(which).packageName;
                            Log.println(Log.ASSERT, "Appbutton", "App Clicked: " + appname);
                            SharedPreferences.Editor editor = prefs.edit();
                            editor.putString("goldclock_btApp4Pref", appname);
                            editor.apply();
                            try {
                                ApplicationInfo btapp = getPackageManager().getApplicationInfo(appname, 0);

                                Drawable drawable = getPackageManager().getApplicationIcon(appname);
                                String btappname = getPackageManager().getApplicationLabel(btapp).toString();
                                drawable.setBounds(0, 0, 110, 110);
                                app4Button.setCompoundDrawables(null, drawable, null, null);
                                app4Button.setText(btappname);
                                app4Button.setBackgroundColor(0);
                            } catch (PackageManager.NameNotFoundException e) {
                                e.printStackTrace();
                            }
                        }

                    });

                    builder.show();

                }
            }
        });
        //long click button
        app4Button.setOnLongClickListener(new View.OnLongClickListener() {
            // Long press for slot 4 rebuilds the filtered, sorted list on every press, so newly
            // installed apps appear without reopening the screen.
            @Override
            public boolean onLongClick(View view) {
                List<String> nameList = new ArrayList<>();

                final PackageManager packageManager = getPackageManager();

                List<ApplicationInfo> installedApplications = packageManager.getInstalledApplications(PackageManager.GET_META_DATA);

                List<ApplicationInfo> installedAppsList = new ArrayList<>();
                for (ApplicationInfo info : installedApplications) {
                    if (context.getPackageManager().getLaunchIntentForPackage(info.packageName) == null) {
                        installedAppsList.add(info);
                    }
                }

                installedApplications.removeAll(installedAppsList);
                Collections.sort(installedApplications, new ApplicationInfo.DisplayNameComparator(packageManager));
                //convert installedApplications to appnames textlist
                for (ApplicationInfo info : installedApplications) {
                    try {
                        ApplicationInfo btapp = getPackageManager().getApplicationInfo(info.packageName, 0);
                        String btappname = getPackageManager().getApplicationLabel(btapp).toString();
                        nameList.add(btappname);
                    } catch (
                            PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }
                }

                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle("Select App");

                builder.setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_spinner_dropdown_item, nameList), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        dialogInterface.dismiss();
                        String appname = installedApplications.get(which).packageName;
                        Log.println(Log.ASSERT, "Appbutton", "App Clicked Longclicked: " + appname);
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putString("goldclock_btApp4Pref", appname);
                        editor.apply();
                        try {
                            ApplicationInfo btapp = getPackageManager().getApplicationInfo(appname, 0);

                            Drawable drawable = getPackageManager().getApplicationIcon(appname);
                            String btappname = getPackageManager().getApplicationLabel(btapp).toString();
                            drawable.setBounds(0, 0, 110, 110);
                            app4Button.setCompoundDrawables(null, drawable, null, null);
                            app4Button.setText(btappname);
                            app4Button.setBackgroundColor(0);
                        } catch (PackageManager.NameNotFoundException e) {
                            e.printStackTrace();
                        }
                    }

                });

                builder.show();


                return true;
            }

        });

        // Slot 5, the same pattern with app5Button and "goldclock_btApp5Pref".
        app5Button = findViewById(R.id.btApp5);
        app5Package = prefs.getString("goldclock_btApp5Pref", "");
        if(!app5Package.equals("")){
            try {
                ApplicationInfo btapp = getPackageManager().getApplicationInfo(app5Package, 0);

                Drawable drawable = getPackageManager().getApplicationIcon(app5Package);
                String btappname = getPackageManager().getApplicationLabel(btapp).toString();
                drawable.setBounds(0, 0, 110, 110);
                app5Button.setCompoundDrawables( null, drawable, null, null );
                app5Button.setText(btappname);
                app5Button.setBackgroundColor(0);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }

        // Tap for slot 5; a failed launch shows the "App cannot be opened" toast and leaves the
        // stored package unchanged.
        app5Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                app5Package = prefs.getString("goldclock_btApp5Pref", "");
                if(!app5Package.equals(""))
                    try
                    {
                        Intent intent = getPackageManager().getLaunchIntentForPackage(app5Package);
                        startActivity(intent);
                    } catch (Exception e) {
                        Toast.makeText(context, "App cannot be opened", Toast.LENGTH_SHORT).show();
                    }
                else {
                    List<String> nameList = new ArrayList<>();

                    final PackageManager packageManager = getPackageManager();

                    List<ApplicationInfo> installedApplications = packageManager.getInstalledApplications(PackageManager.GET_META_DATA);

                    List<ApplicationInfo> installedAppsList = new ArrayList<>();
                    for (ApplicationInfo info : installedApplications) {
                        if (context.getPackageManager().getLaunchIntentForPackage(info.packageName) == null) {
                            installedAppsList.add(info);
                        }
                    }

                    installedApplications.removeAll(installedAppsList);
                    Collections.sort(installedApplications, new ApplicationInfo.DisplayNameComparator(packageManager));

                    //convert installedApplications to appnames textlist
                    for (ApplicationInfo info : installedApplications) {
                        try {
                            ApplicationInfo btapp = getPackageManager().getApplicationInfo(info.packageName, 0);
                            String btappname = getPackageManager().getApplicationLabel(btapp).toString();
                            nameList.add(btappname);
                        } catch (
                                PackageManager.NameNotFoundException e) {
                            e.printStackTrace();
                        }
                    }

                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setTitle("Select App");

                    builder.setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_spinner_dropdown_item, nameList), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int which) {
                            dialogInterface.dismiss();
                            String appname = installedApplications.get(which).packageName;
                            Log.println(Log.ASSERT, "Appbutton", "App Clicked: " + appname);
                            SharedPreferences.Editor editor = prefs.edit();
                            editor.putString("goldclock_btApp5Pref", appname);
                            editor.apply();
                            try {
                                ApplicationInfo btapp = getPackageManager().getApplicationInfo(appname, 0);

                                Drawable drawable = getPackageManager().getApplicationIcon(appname);
                                String btappname = getPackageManager().getApplicationLabel(btapp).toString();
                                drawable.setBounds(0, 0, 110, 110);
                                app5Button.setCompoundDrawables(null, drawable, null, null);
                                app5Button.setText(btappname);
                                app5Button.setBackgroundColor(0);
                            } catch (PackageManager.NameNotFoundException e) {
                                e.printStackTrace();
                            }
                        }

                    });

                    builder.show();

                }
            }
        });
        //long click button
        app5Button.setOnLongClickListener(new View.OnLongClickListener() {
            // Long press for slot 5 replaces the stored package with the picked one.
            @Override
            public boolean onLongClick(View view) {
                List<String> nameList = new ArrayList<>();

                final PackageManager packageManager = getPackageManager();

                List<ApplicationInfo> installedApplications = packageManager.getInstalledApplications(PackageManager.GET_META_DATA);

                List<ApplicationInfo> installedAppsList = new ArrayList<>();
                for (ApplicationInfo info : installedApplications) {
                    if (context.getPackageManager().getLaunchIntentForPackage(info.packageName) == null) {
                        installedAppsList.add(info);
                    }
                }

                installedApplications.removeAll(installedAppsList);
                Collections.sort(installedApplications, new ApplicationInfo.DisplayNameComparator(packageManager));
                //convert installedApplications to appnames textlist
                for (ApplicationInfo info : installedApplications) {
                    try {
                        ApplicationInfo btapp = getPackageManager().getApplicationInfo(info.packageName, 0);
                        String btappname = getPackageManager().getApplicationLabel(btapp).toString();
                        nameList.add(btappname);
                    } catch (
                            PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }
                }

                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle("Select App");

                builder.setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_spinner_dropdown_item, nameList), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        dialogInterface.dismiss();
                        String appname = installedApplications.get(which).packageName;
                        Log.println(Log.ASSERT, "Appbutton", "App Clicked Longclicked: " + appname);
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putString("goldclock_btApp5Pref", appname);
                        editor.apply();
                        try {
                            ApplicationInfo btapp = getPackageManager().getApplicationInfo(appname, 0);

                            Drawable drawable = getPackageManager().getApplicationIcon(appname);
                            String btappname = getPackageManager().getApplicationLabel(btapp).toString();
                            drawable.setBounds(0, 0, 110, 110);
                            app5Button.setCompoundDrawables(null, drawable, null, null);
                            app5Button.setText(btappname);
                            app5Button.setBackgroundColor(0);
                        } catch (PackageManager.NameNotFoundException e) {
                            e.printStackTrace();
                        }
                    }

                });

                builder.show();


                return true;
            }

        });

        // Slot 6, the last copy of the pattern, with app6Button and "goldclock_btApp6Pref".
        app6Button = findViewById(R.id.btApp6);
        app6Package = prefs.getString("goldclock_btApp6Pref", "");
        if(!app6Package.equals("")){
            try {
                ApplicationInfo btapp = getPackageManager().getApplicationInfo(app6Package, 0);

                Drawable drawable = getPackageManager().getApplicationIcon(app6Package);
                String btappname = getPackageManager().getApplicationLabel(btapp).toString();
                drawable.setBounds(0, 0, 110, 110);
                app6Button.setCompoundDrawables( null, drawable, null, null );
                app6Button.setText(btappname);
                app6Button.setBackgroundColor(0);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }

        // Tap for slot 6: launches the stored app or opens the picker, as in the other five slots.
        app6Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                app6Package = prefs.getString("goldclock_btApp6Pref", "");
                if(!app6Package.equals(""))
                    try
                    {
                        Intent intent = getPackageManager().getLaunchIntentForPackage(app6Package);
                        startActivity(intent);
                    } catch (Exception e) {
                        Toast.makeText(context, "App cannot be opened", Toast.LENGTH_SHORT).show();
                    }
                else {
                    List<String> nameList = new ArrayList<>();

                    final PackageManager packageManager = getPackageManager();

                    List<ApplicationInfo> installedApplications = packageManager.getInstalledApplications(PackageManager.GET_META_DATA);

                    List<ApplicationInfo> installedAppsList = new ArrayList<>();
                    for (ApplicationInfo info : installedApplications) {
                        if (context.getPackageManager().getLaunchIntentForPackage(info.packageName) == null) {
                            installedAppsList.add(info);
                        }
                    }

                    installedApplications.removeAll(installedAppsList);
                    Collections.sort(installedApplications, new ApplicationInfo.DisplayNameComparator(packageManager));

                    //convert installedApplications to appnames textlist
                    for (ApplicationInfo info : installedApplications) {
                        try {
                            ApplicationInfo btapp = getPackageManager().getApplicationInfo(info.packageName, 0);
                            String btappname = getPackageManager().getApplicationLabel(btapp).toString();
                            nameList.add(btappname);
                        } catch (
                                PackageManager.NameNotFoundException e) {
                            e.printStackTrace();
                        }
                    }

                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setTitle("Select App");

                    builder.setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_spinner_dropdown_item, nameList), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int which) {
                            dialogInterface.dismiss();
                            String appname = installedApplications.get(which).packageName;
                            Log.println(Log.ASSERT, "Appbutton", "App Clicked: " + appname);
                            SharedPreferences.Editor editor = prefs.edit();
                            editor.putString("goldclock_btApp6Pref", appname);
                            editor.apply();
                            try {
                                ApplicationInfo btapp = getPackageManager().getApplicationInfo(appname, 0);

                                Drawable drawable = getPackageManager().getApplicationIcon(appname);
                                String btappname = getPackageManager().getApplicationLabel(btapp).toString();
                                drawable.setBounds(0, 0, 110, 110);
                                app6Button.setCompoundDrawables(null, drawable, null, null);
                                app6Button.setText(btappname);
                                app6Button.setBackgroundColor(0);
                            } catch (PackageManager.NameNotFoundException e) {
                                e.printStackTrace();
                            }
                        }

                    });

                    builder.show();

                }
            }
        });
        //long click button
        app6Button.setOnLongClickListener(new View.OnLongClickListener() {
            // Long press for slot 6 replaces the stored choice and consumes the event.
            @Override
            public boolean onLongClick(View view) {
                List<String> nameList = new ArrayList<>();

                final PackageManager packageManager = getPackageManager();

                List<ApplicationInfo> installedApplications = packageManager.getInstalledApplications(PackageManager.GET_META_DATA);

                List<ApplicationInfo> installedAppsList = new ArrayList<>();
                for (ApplicationInfo info : installedApplications) {
                    if (context.getPackageManager().getLaunchIntentForPackage(info.packageName) == null) {
                        installedAppsList.add(info);
                    }
                }

                installedApplications.removeAll(installedAppsList);
                Collections.sort(installedApplications, new ApplicationInfo.DisplayNameComparator(packageManager));
                //convert installedApplications to appnames textlist
                for (ApplicationInfo info : installedApplications) {
                    try {
                        ApplicationInfo btapp = getPackageManager().getApplicationInfo(info.packageName, 0);
                        String btappname = getPackageManager().getApplicationLabel(btapp).toString();
                        nameList.add(btappname);
                    } catch (
                            PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }
                }

                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle("Select App");

                builder.setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_spinner_dropdown_item, nameList), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        dialogInterface.dismiss();
                        String appname = installedApplications.get(which).packageName;
                        Log.println(Log.ASSERT, "Appbutton", "App Clicked Longclicked: " + appname);
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putString("goldclock_btApp6Pref", appname);
                        editor.apply();
                        try {
                            ApplicationInfo btapp = getPackageManager().getApplicationInfo(appname, 0);

                            Drawable drawable = getPackageManager().getApplicationIcon(appname);
                            String btappname = getPackageManager().getApplicationLabel(btapp).toString();
                            drawable.setBounds(0, 0, 110, 110);
                            app6Button.setCompoundDrawables(null, drawable, null, null);
                            app6Button.setText(btappname);
                            app6Button.setBackgroundColor(0);
                        } catch (PackageManager.NameNotFoundException e) {
                            e.printStackTrace();
                        }
                    }

                });

                builder.show();


                return true;
            }

        });

        // A missing key counts as true, so seconds are shown until the user turns them off.
        boolean showSeconds = prefs.getBoolean("goldclock_secswitch",true);
        // The text is restored before its TextWatcher is attached, so this setText does not write
        // the value back.
        personalText.setText(prefs.getString(PREF_TEXT, ""));
        if (showSeconds) {
            secondsSwitch.setChecked(true);
        } else {
            secondsSwitch.setChecked(false);
        }

        // Each toggle is stored immediately with apply(). The setting therefore persists even if
        // the screen is never committed through the add button.
        secondsSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if(b){
                    // Reopens the file instead of using prefs. getSharedPreferences returns the
                    // same cached instance for a name, so both refer to the same data.
                    SharedPreferences.Editor editor = getSharedPreferences(PREFS_NAME, 0).edit();
                    editor.putBoolean("goldclock_secswitch", true);
                    editor.apply();
                } else {
                    SharedPreferences.Editor editor = getSharedPreferences(PREFS_NAME, 0).edit();
                    editor.putBoolean("goldclock_secswitch", false);
                    editor.apply();
                }
            }
        });

        // afterTextChanged runs on every edit, so each keystroke queues an asynchronous apply()
        // and the last one wins. Clearing the field stores an empty string.
        personalText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("goldclock_perstext1", editable.toString());
                editor.apply();
            }
        });

        // With no stored value, weather counts as on.
        if(prefs.getBoolean("goldclock_showWeather",true)) {
            weatherSwitch.setChecked(true);
            // On first start with weather enabled (the default), this requests location permission
            // during setup. The permission dialog pauses this activity, and onPause() leaves it
            // open until the answer arrives.
            checkLocationPermission(context);
        } else {
            weatherSwitch.setChecked(false);
        }

        // Turning weather on stores the flag first and then asks for location. Turning it off only
        // stores the flag and leaves any granted permission in place.
        weatherSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if(b) {

                    SharedPreferences.Editor editor = getSharedPreferences(PREFS_NAME, 0).edit();
                    editor.putBoolean("goldclock_showWeather", true);
                    editor.apply();
                    checkLocationPermission(context);
                }else {
                    SharedPreferences.Editor editor = getSharedPreferences(PREFS_NAME, 0).edit();
                    editor.putBoolean("goldclock_showWeather", false);
                    editor.apply();
                }
            }
        });

        // With no stored value, Fahrenheit counts as off.
        if(prefs.getBoolean("goldclock_fahrenheit",false)) {
            fahrenheitSwitch.setChecked(true);
        } else {
            fahrenheitSwitch.setChecked(false);
        }

        // The branch only picks the value to store; the editor is applied once after the if.
        fahrenheitSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                SharedPreferences.Editor editor;
                if(b) {
                    editor = getSharedPreferences(PREFS_NAME, 0).edit();
                    editor.putBoolean("goldclock_fahrenheit", true);
                } else {
                    editor = getSharedPreferences(PREFS_NAME, 0).edit();
                    editor.putBoolean("goldclock_fahrenheit", false);
                }
                editor.apply();
            }
        });


        // With no stored value, the six-hour setting counts as on.
        if(prefs.getBoolean("goldclock_6hour",true)) {
            sixHourSwitch.setChecked(true);
        } else {
            sixHourSwitch.setChecked(false);
        }

        sixHourSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                SharedPreferences.Editor editor;
                if(b) {
                    editor = getSharedPreferences(PREFS_NAME, 0).edit();
                    editor.putBoolean("goldclock_6hour", true);
                } else {
                    editor = getSharedPreferences(PREFS_NAME, 0).edit();
                    editor.putBoolean("goldclock_6hour", false);
                }
                editor.apply();
            }
        });


        // With no stored value, showing the location counts as off.
        if(prefs.getBoolean("goldclock_showLocation",false)) {
            locationSwitch.setChecked(true);
        } else {
            locationSwitch.setChecked(false);
        }

        locationSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                SharedPreferences.Editor editor;
                if(b) {
                    editor = getSharedPreferences(PREFS_NAME, 0).edit();
                    editor.putBoolean("goldclock_showLocation", true);
                } else {
                    editor = getSharedPreferences(PREFS_NAME, 0).edit();
                    editor.putBoolean("goldclock_showLocation", false);
                }
                editor.apply();
            }
        });



        // With no stored value, the 24-hour format counts as off.
        if(prefs.getBoolean("goldclock_24h",false)) {
            hour24Switch.setChecked(true);
        } else {
            hour24Switch.setChecked(false);
        }

        hour24Switch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                SharedPreferences.Editor editor;
                if(b) {
                    editor = getSharedPreferences(PREFS_NAME, 0).edit();
                    editor.putBoolean("goldclock_24h", true);
                } else {
                    editor = getSharedPreferences(PREFS_NAME, 0).edit();
                    editor.putBoolean("goldclock_24h", false);
                }
                editor.apply();
            }
        });

        // With no stored value, the digital clock counts as off.
        if(prefs.getBoolean("goldclock_digitalClock",false)) {
            digitalClockSwitch.setChecked(true);
        } else {
            digitalClockSwitch.setChecked(false);
        }

        digitalClockSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                SharedPreferences.Editor editor;
                if(b) {
                    editor = getSharedPreferences(PREFS_NAME, 0).edit();
                    editor.putBoolean("goldclock_digitalClock", true);
                } else {
                    editor = getSharedPreferences(PREFS_NAME, 0).edit();
                    editor.putBoolean("goldclock_digitalClock", false);
                }
                editor.apply();
            }
        });


        // From here on, leaving by any route, back included, returns RESULT_OK with the launch id.
        // The host then keeps the widget even if the add button is never pressed.
        setResult(RESULT_OK, resultIntent);
        // 0 is INVALID_APPWIDGET_ID, so only a real id gets flagged; id 42, for example, writes
        // "appwidget42_configured" = true. A screen opened from the widget's tap target has no id,
        // so nothing is flagged here, and the prune below relies on flags written earlier.
        if (appWidgetId != 0) {
            final SharedPreferences.Editor editor = getSharedPreferences(PREFS_NAME, 0).edit();
            String key = String.format(Locale.ENGLISH, PREF_PREFIX_KEY + "%d_configured", appWidgetId);
            editor.putBoolean(key, true).apply();

        }

        // apply() updates the in-memory preferences at once, so the prune sees the flag just
        // written even before it reaches disk.
        removeUnconfiguredWidgets();
    }

    /**
     * Turns the activity window into a bottom panel. This runs here because the decor view only
     * has window layout params once it is attached, and updateViewLayout applies the changed
     * params.
     */
    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        View v = getWindow().getDecorView();
        LayoutParams params = (LayoutParams) v.getLayoutParams();
        // The panel is anchored to the bottom centre; x and y of 0 mean no offset from that
        // anchor.
        params.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;

        params.x = 0;
        params.y = 0;
        params.width = LayoutParams.MATCH_PARENT;
        // The panel takes 60% of the display height; on a display 2400 pixels tall the height is
        // (int)(2400 * 0.6) = 1440.
        params.height = (int)(getResources().getDisplayMetrics().heightPixels*0.6);
        // Removing the dim keeps the home screen behind the panel at full brightness.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        this.getWindowManager().updateViewLayout(v, params);
    }

    /**
     * A canceled result is set first, so a host that sees this screen close before setup finishes
     * removes the new widget. The layout must be in place before setupViews looks up views.
     * appWidgetManager, remoteViews and appWidgetId must be set before any add-button click can
     * run.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setResult(RESULT_CANCELED);

        setContentView(R.layout.activity_goldclock_widget_configure);

        appWidgetManager = AppWidgetManager.getInstance(context);
        remoteViews = new RemoteViews(getPackageName(), R.layout.goldclock_widget);
        // Find the widget id from the intent.
        Intent intent = getIntent();
        // Without the extra this is INVALID_APPWIDGET_ID, 0.
        appWidgetId = intent.getIntExtra(
                AppWidgetManager.EXTRA_APPWIDGET_ID,
                AppWidgetManager.INVALID_APPWIDGET_ID
        );

        // Create an intent to show in AppWidgetManager.
        resultIntent = new Intent();
        resultIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        setResult(RESULT_CANCELED, resultIntent);

        // From Android 8.0 a service started this way must use startForegroundService, and the
        // service then has to call startForeground within a few seconds or the system raises an
        // error. Earlier versions use plain startService.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(new Intent(context, ForegroundService.class));
        } else {
            context.startService(new Intent(context, ForegroundService.class));
        }

        if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
            if(appWidgetId==0){
                finish();
            }
        }

        BatteryOptimizer.checkAndRequest(context);

        // Runs last, after the id, the result intent and the RemoteViews fields are ready.
        setupViews();

    }


    /**
     * Only logs around the superclass call. The widget update posted by the add button still runs
     * after this, because the Handler's queue holds the runnable.
     */
    @Override
    public void onDestroy() {
        Log.println(Log.ASSERT,"clockwidget","----------------------In ONDESTROY CONFIGURE starting alarm ------------------------------------");
        super.onDestroy();
        Log.println(Log.ASSERT,"clockwidget","On Destroy - Configure");
    }




    /**
     * Set by checkLocationPermission just before the system permission dialog is requested, and
     * cleared in onRequestPermissionsResult for code 1. onPause reads it, so the dialog does not
     * commit and close this screen.
     */
    private boolean permissionRequestPending = false;

    /**
     * Request code 1 is the one checkLocationPermission uses. An interrupted request can deliver
     * empty arrays; the location update is then skipped, but the pending flag is still cleared.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 1) {
            permissionRequestPending = false;
            // The length check expects the two results of the two-permission request, and either
            // grant is enough. For example, fine denied and coarse granted gives [DENIED,
            // GRANTED], and the location is refreshed.
            if (grantResults.length == 2 && (grantResults[0] == PackageManager.PERMISSION_GRANTED
                    || grantResults[1] == PackageManager.PERMISSION_GRANTED)) {
                WeatherFetcher.updateLocation(context);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.println(Log.ASSERT,"clockwidget","On Pause - Configure");
        // The permission dialog and a rotation, which makes this screen again, commit nothing.
        if (permissionRequestPending || isChangingConfigurations()) return;
        // Every pause commits and closes this screen through the add button's handler, which sets
        // RESULT_OK and calls finish(). Anything that opens another activity on top pauses this one
        // and so ends configuration: the battery settings screen, the fullscreen clock and the
        // purchase screen. The permission dialog and a rotation return above instead. addButton is
        // non-null here because setupViews() assigns it during onCreate().
        addButton.performClick();
    }

    /**
     * Only logs. instanceof is false for null, so an unset mainActivity logs NOT ACTIVE.
     */
    @Override
    public void onStop() {
        super.onStop();
        Log.println(Log.ASSERT,"clockwidget","On Stop - Configure");
        if (mainActivity instanceof PurchaseActivity) {
            Log.println(Log.ASSERT,"clockwidget","***MainActivity is " + "ACTIVE");
        } else {
            Log.println(Log.ASSERT,"clockwidget","***MainActivity is " + "NOT ACTIVE");
        }
    }

    /**
     * Returns true only when fine or coarse location is already granted, and in that case
     * refreshes the location through WeatherFetcher first. A false result means a request was just
     * issued, not that it was denied. The request is asynchronous and uses request code 1. The
     * context parameter shadows the field of the same name.
     */
    public boolean checkLocationPermission(Context context) {
        if (checkSelfPermission(permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED
                || checkSelfPermission(permission.ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
            // Permission already granted
            WeatherFetcher.updateLocation(context);
            return true;
        } else {
            // Request permissions
            permissionRequestPending = true;
            // The flag is set before the request, so it is already true when the dialog's pause
            // reaches onPause. Requesting fine and coarse together lets the user choose
            // approximate or precise location on Android 12 and later.
            ActivityCompat.requestPermissions(this,
                    new String[]{permission.ACCESS_FINE_LOCATION,
                            permission.ACCESS_COARSE_LOCATION},1);
            return false;
        }
    }

}
