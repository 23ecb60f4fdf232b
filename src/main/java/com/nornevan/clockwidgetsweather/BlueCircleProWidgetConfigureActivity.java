/*
 * Configures one instance of the BlueCircleProWidget home-screen clock. It shows a bottom sheet
 * where the user sets several switches, a free text line and six app shortcut slots, and each
 * change is written at once to the shared preferences file "CWW" under keys that begin with
 * bluecirclepro. onCreate reads the widget id from the launch intent, starts ForegroundService and
 * hands off to setUpViews. setUpViews loads the saved values into the views, wires their
 * listeners, marks the id as configured and deletes any provider instance that was never marked.
 * The Add button commits: it sets RESULT_OK, schedules a widget refresh one second later, tries an
 * interstitial for unpaid users on the first commit of each day, and finishes. onPause and the
 * main and fullscreen buttons reach the same handler with showAd cleared, and pendingFlag stops a
 * pending location permission dialog from causing that commit.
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

import com.nornevan.clockwidgetsweather.Clocks.FullscreenBlueCirclePro;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;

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

import app.clockwidget.BatteryOptimizer;
import app.clockwidget.PurchaseHelper;
import app.clockwidget.WeatherFetcher;

import com.google.android.gms.ads.interstitial.InterstitialAd;

/**
 * Acts as the configure activity the widget host waits on. onCreate first reports RESULT_CANCELED,
 * and the end of setUpViews replaces that with RESULT_OK. So once setup has finished, leaving with
 * Back also reports the widget as configured, while an exception during setup leaves the cancelled
 * result in place.
 */
public class BlueCircleProWidgetConfigureActivity extends Activity {

    private Button addButton;
    private Button powerButton;
    private Button mainButton;
    private Button app1Button;
    private Button app2Button;
    private Button app3Button;
    private Button app4Button;
    private Button app5Button;
    private Button app6Button;
    private Button fullscreenButton;
    private Switch weatherSwitch;
    private Switch fahrenheitSwitch;
    private Switch sixHourSwitch;
    private Switch dateSwitch;
    private Switch secondsSwitch;
    private Switch use24hSwitch;
    private String app1Package;
    private String app2Package;
    private String app3Package;
    private String app4Package;
    private String app5Package;
    private String app6Package;
    /**
     * Held in a field so the delayed refresh posted by the Add button can still push updates after
     * this activity has finished.
     */
    private AppWidgetManager appWidgetManager;
    /**
     * Built once in onCreate from the bluecirclepro_widget layout. The delayed Add task sets a
     * click on imageView23 and pushes these views to appWidgetId alone.
     */
    private RemoteViews remoteViews;
    /**
     * Carries the widget id. onCreate sends it with RESULT_CANCELED, and the end of setUpViews
     * sends it with RESULT_OK.
     */
    public Intent resultIntent;
    private EditText textInput;
    /**
     * This is the activity itself, not the application context. The AlertDialog.Builder calls rely
     * on that, because a dialog needs an activity window to attach to.
     */
    Context appContext = this;
    Activity activity;
    Context toastContext;
    private AdView adView;
    private final int requestCode = 123;
    /**
     * The Java default of 0 equals AppWidgetManager.INVALID_APPWIDGET_ID, so when the intent has
     * no extras the id reads as invalid without any assignment.
     */
    public int appWidgetId;
    /**
     * Set once in setUpViews from PurchaseHelper. It decides whether the banner is requested,
     * whether an interstitial is preloaded and whether one is shown on commit.
     */
    private boolean isPaid;
    private String logTag = "bluecircleproconfigure";
    /**
     * Starts true and is cleared before every programmatic performClick of the Add button. Nothing
     * in this class sets it back, so once cleared no interstitial is shown for the rest of this
     * activity instance.
     */
    Boolean showAd = true;
    /**
     * Set to 1 while a location permission request from checkLocationPermission is outstanding,
     * and reset to 0 by onRequestPermissionsResult. While it is 1, onPause does not commit.
     */
    int pendingFlag = 0;
    /**
     * Stays null until the load callback delivers an ad. It is set back to null once the ad is
     * dismissed or fails to show, and also when the load fails.
     */
    private InterstitialAd interstitialAd;

    /**
     * Turns the activity window into a bottom sheet once the decor view is attached and carries
     * window layout params. The window is full width, sits at the bottom centre with no offset,
     * and takes 60% of the display height. FLAG_DIM_BEHIND is cleared so the home screen behind is
     * not darkened, and updateViewLayout applies the changed params to the live window.
     */
    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        View v = getWindow().getDecorView();
        WindowManager.LayoutParams lp = (WindowManager.LayoutParams) v.getLayoutParams();
        lp.gravity = android.view.Gravity.BOTTOM | android.view.Gravity.CENTER_HORIZONTAL;
        lp.x = 0;
        lp.y = 0;
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        // The int cast truncates. A display 2399 px tall gives 2399 * 0.60 = 1439.4, so the window
        // is 1439 px high.
        int height = (int)(getResources().getDisplayMetrics().heightPixels* 0.60);
        lp.height = height;
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        getWindowManager().updateViewLayout(v,lp);
    }

    /**
     * Reads the widget id and reports a cancelled result, which setUpViews later replaces. It then
     * keeps ForegroundService running, asks BatteryOptimizer to check the battery settings, and
     * builds the screen.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A result is set before anything else, so if the activity ends early the host is told the
        // widget was not configured and does not keep it.
        setResult(RESULT_CANCELED);
        setContentView(R.layout.activity_bluecirclepro_widget_configure);

        appWidgetManager = AppWidgetManager.getInstance(this);
        // These views are kept in the remoteViews field and are reused only by the delayed refresh
        // posted from the Add button.
        remoteViews = new RemoteViews(getPackageName(), R.layout.bluecirclepro_widget);

        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        // A launch without extras leaves appWidgetId at its default of 0, the invalid id. This
        // happens when a tap on the widget opens this screen, because the Add task gives
        // imageView23 a plain component intent.
        if (extras != null) {
            appWidgetId = extras.getInt(
                    AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        }
        // The id goes into resultIntent now so both the cancelled result here and the RESULT_OK at
        // the end of setUpViews name the same widget.
        resultIntent = new Intent();
        resultIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);

        setResult(RESULT_CANCELED, resultIntent);
        // From API 26 onward the service is started with startForegroundService; older releases
        // use plain startService.
        if (Build.VERSION.SDK_INT >= 26) {
            appContext.startForegroundService(new Intent(appContext, ForegroundService.class));
        } else {
            appContext.startService(new Intent(appContext, ForegroundService.class));
        }

        // An invalid id is not treated as an error. Setup still runs in full, but no configured
        // marker is written for it, and removeStaleWidgets still deletes every provider instance
        // that has no marker.
        if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID){
        } else {
            // The id is read again straight from the intent with 0 as the default, and a result of
            // 0 shows a toast and finishes the activity.
            appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
            if (appWidgetId == 0) {
                Toast.makeText(toastContext, "Wrong ID!: ", Toast.LENGTH_LONG).show();
                finish();
            }
        }

        BatteryOptimizer.checkAndRequest(appContext);

        setUpViews();
    }

    @Override
    public void onDestroy() {
        Log.println(Log.ASSERT, "clockwidget", "----------------------In ONDESTROY CONFIGURE starting alarm " + "------------------------------------");
        super.onDestroy();
        Log.println(Log.ASSERT, "clockwidget", "On Destroy - Configure");
    }

    /**
     * Leaving the screen commits the configuration through the Add button, which sets RESULT_OK
     * and finishes, except while a location permission request is pending. That includes home,
     * recents, the battery settings screen, or launching an app from a slot.
     * showAd is cleared first because performClick runs the handler synchronously, and it would
     * otherwise try to show an interstitial while the activity goes to the background.
     */
    @Override
    public void onPause() {
        super.onPause();
        Log.println(Log.ASSERT, "clockwidget", "On Pause - Configure");
        // A rotation pauses this screen only to make it again, so it commits nothing.
        if (pendingFlag == 0 && !isChangingConfigurations()) {
            showAd = false;
            addButton.performClick();
        }

    }

    /**
     * Handles the answer to request code 1, which checkLocationPermission uses. pendingFlag goes
     * back to 0 so that a later pause commits again. A location update runs when either fine or
     * coarse location was granted.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 1) {
            pendingFlag = 0;
            // The two results follow the order requested, fine then coarse. An interrupted request
            // can deliver an empty array, which fails the length check, so no location update
            // runs.
            if (grantResults.length == 2 && (grantResults[0] == PackageManager.PERMISSION_GRANTED
                    || grantResults[1] == PackageManager.PERMISSION_GRANTED)) {
                WeatherFetcher.updateLocation(appContext);
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.println(Log.ASSERT, "clockwidget", "On Stop - Configure");
        Log.println(Log.ASSERT, "clockwidget", activity instanceof PurchaseActivity ? "***MainActivity is ACTIVE" : "***MainActivity is NOT ACTIVE");
    }

    /**
     * Builds the whole screen from the CWW preferences in a fixed order: result reset, ads and
     * purchase state, view wiring, then RESULT_OK, the configured marker and pruning. Each switch
     * and the text field is filled from preferences before its listener is attached, so restoring
     * a saved value never writes it back.
     */
    private void setUpViews() {
        // Replaces the earlier result with a bare RESULT_CANCELED that has no id extra, until the
        // end of this method sets RESULT_OK with resultIntent.
        setResult(RESULT_CANCELED);
        final SharedPreferences prefs = appContext.getSharedPreferences("CWW", MODE_PRIVATE);

        // Mobile Ads initialization starts before any ad request is made. Its completion callback
        // only logs the adapter status.
        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
                Log.e("ads", MobileAds.getInitializationStatus().toString());
            }
        });

        adView = (AdView) findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();

        // isPaid is read right after refreshPurchases and is kept for the whole life of this
        // activity. It is also stored under the key bluecirclepro in CWW.
        PurchaseHelper purchaseHelper = new PurchaseHelper(appContext);
        purchaseHelper.refreshPurchases();

        isPaid = purchaseHelper.isUnlocked();

        Log.e(logTag, "IS PAIED FOR: " + isPaid);
        prefs.edit().putBoolean("bluecirclepro", isPaid).apply();
        Log.e(logTag, "IS PAIED FOR: " + isPaid);
        // Unpaid users get a banner request and an interstitial preload here. The preload gives
        // the interstitial time to arrive before the Add button is pressed. Paid users load no ads
        // from this screen.
        if (!isPaid) {
            adView.loadAd(adRequest);
        }
        if (!isPaid) {
            loadInterstitialAd();
        }
        Log.e("ads",String.valueOf(adView.isActivated()));
        // All banner callbacks only log, and a failed banner load does not change any other
        // behaviour.
        adView.setAdListener(new com.google.android.gms.ads.AdListener(){
            @Override
            public void onAdImpression() {
                Log.e("ads","");
            }

            @Override
            public void onAdFailedToLoad(LoadAdError adError) {
                Log.e("ads","adError "+adError.toString());
            }

            @Override
            public void onAdClosed() {
                Log.e("ads","onAdClosed");
            }

            @Override
            public void onAdOpened() {
                Log.e("ads","onAdOpened");
            }

            @Override
            public void onAdClicked() {
                Log.e("ads","onAdClicked");
            }
        });
        textInput = (EditText) findViewById(R.id.ptext1);

        secondsSwitch = (Switch) findViewById(R.id.switch1);
        dateSwitch = (Switch) findViewById(R.id.switch2);
        weatherSwitch = (Switch) findViewById(R.id.switch4);
        fahrenheitSwitch = (Switch) findViewById(R.id.switch5);
        use24hSwitch = (Switch) findViewById(R.id.switch3);
        sixHourSwitch = (Switch) findViewById(R.id.switch6);

        powerButton = (Button) findViewById(R.id.btPower);
        // When the app is already exempt from battery optimization, a toast only confirms it.
        // Otherwise the system request to exempt this package is opened.
        powerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent batteryOptimizationIntent = new Intent();
                batteryOptimizationIntent.setAction(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
                String packageName = getPackageName();
                PowerManager pm = (PowerManager) appContext.getSystemService(POWER_SERVICE);
                // PowerManager decides which branch runs by checking this app's package name.
                if (pm.isIgnoringBatteryOptimizations(packageName)) {
                    Toast.makeText(appContext, "Battery Optimization is Off, Clocks should run fine", Toast.LENGTH_LONG).show();
                } else {
                    // The same long toast is queued twice, so the request message stays up for two
                    // toast lengths in a row.
                    for(int i = 0; i < 2; i++){
                        Toast.makeText(appContext, "Please Allow to stop Battery Optimization for Clocks to work", Toast.LENGTH_LONG).show();
                    }
                    // The package: URI names this app as the one the system dialog asks to exempt.
                    Intent intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Uri.parse("package:" + getPackageName()));
                    startActivity(intent);
                }
            }
        });

        addButton = (Button) findViewById(R.id.btAdd);
        // Commits the configuration and closes the screen. Besides the button itself, onPause, the
        // main button and the fullscreen button call it through performClick, so it must stay safe
        // to run more than once. A second run resets the result to RESULT_OK, posts another
        // refresh, and shows no second ad.
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Refresh the widget's click intents after a short delay
                Handler handler = new Handler();
                // Runs one second later on the main looper, after finish() has been called, and
                // still uses this activity's fields. It first points imageView23 in remoteViews at
                // an ACTION_VIEW intent and pushes that to appWidgetId alone. It then builds fresh
                // views whose imageView23 opens this configure activity and pushes them to every
                // BlueCircleProWidget instance, which replaces the first update.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(""));
                            PendingIntent pendingIntent = PendingIntent.getActivity(BlueCircleProWidgetConfigureActivity.this, 0, intent, PendingIntent.FLAG_IMMUTABLE);
                            remoteViews.setOnClickPendingIntent(R.id.imageView23, pendingIntent);
                            appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
                            ComponentName appWidget = new ComponentName(appContext, BlueCircleProWidget.class);
                            RemoteViews views = new RemoteViews(appContext.getPackageName(), R.layout.bluecirclepro_widget);
                            Intent configureIntent = new Intent(appContext, BlueCircleProWidgetConfigureActivity.class);
                            // This intent has no widget id extra, so tapping imageView23 later
                            // opens this screen along the invalid-id path in onCreate.
                            views.setOnClickPendingIntent(R.id.imageView23, PendingIntent.getActivity(appContext, 0, configureIntent, PendingIntent.FLAG_IMMUTABLE));
                            appWidgetManager.updateAppWidget(appWidget, views);
                        } finally {
                            // The finally block repeats the same four steps. They therefore run
                            // twice when the try body succeeds, and the widgets still get the
                            // configure-activity tap when the try body throws.
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(""));
                            PendingIntent pendingIntent = PendingIntent.getActivity(BlueCircleProWidgetConfigureActivity.this, 0, intent, PendingIntent.FLAG_IMMUTABLE);
                            remoteViews.setOnClickPendingIntent(R.id.imageView23, pendingIntent);
                            appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
                            ComponentName appWidget = new ComponentName(appContext, BlueCircleProWidget.class);
                            RemoteViews views = new RemoteViews(appContext.getPackageName(), R.layout.bluecirclepro_widget);
                            Intent configureIntent = new Intent(appContext, BlueCircleProWidgetConfigureActivity.class);
                            views.setOnClickPendingIntent(R.id.imageView23, PendingIntent.getActivity(appContext, 0, configureIntent, PendingIntent.FLAG_IMMUTABLE));
                            appWidgetManager.updateAppWidget(appWidget, views);
                        }
                    }
                }, 1000);

                // Report the configured widget id back to the host
                Intent resultValue = new Intent();
                // resultValue carries the same id as resultIntent. RESULT_OK here tells the host
                // to keep the widget, and it becomes the final result because finish() follows in
                // this handler.
                resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
                setResult(RESULT_OK, resultValue);
                // The date is formatted as year-month-day in local time and compared as plain
                // text. The check therefore passes on the first commit of each calendar day, and
                // it always passes on the very first commit, when the stored value is the empty
                // default.
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
                String today = dateFormat.format(new Date());
                Log.e(logTag, " today: " + today);
                Log.e(logTag, " show ad on click: " + showAd);
                Log.e(logTag, " last_run_date: " + prefs.getString("bluecirclepro_last_run_date",""));
                // The date is saved before the ad is tried. If no interstitial has loaded,
                // showInterstitialAd removes the date again, so a later commit on the same day
                // passes this check once more.
                if (!today.equals(prefs.getString("bluecirclepro_last_run_date",""))) {
                    Log.e(logTag, "run once pr day: ");
                    // The interstitial shows only for unpaid users, and only when the click came
                    // from the Add button itself. Pause, the main button and the fullscreen button
                    // all clear showAd first.
                    // update the last launch date
                    prefs.edit().putString("bluecirclepro_last_run_date", today).apply();
                    if (!isPaid && showAd)  showInterstitialAd();
                }
                // Every path through this handler ends here, so any commit, including one started
                // by onPause, closes the activity.
                finish();
            }
        });

        mainButton = (Button) findViewById(R.id.btMain);
        // Opens PurchaseActivity, then commits and closes this screen through the Add handler with
        // the interstitial suppressed. startActivity comes first, so the new screen is already
        // launching when this one finishes.
        mainButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(BlueCircleProWidgetConfigureActivity.this, PurchaseActivity.class);
                startActivity(i);
                showAd = false;
                addButton.performClick();
            }
        });

        fullscreenButton = (Button) findViewById(R.id.btFullscreen);
        // Does the same as the main button, but opens FullscreenBlueCirclePro: start it, clear
        // showAd, then commit and finish through the Add handler.
        fullscreenButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(BlueCircleProWidgetConfigureActivity.this, FullscreenBlueCirclePro.class);
                startActivity(i);
                showAd = false;
                addButton.performClick();
            }
        });

        // Six shortcut slots follow one pattern, each with its own key from
        // bluecirclepro_btApp1Pref to bluecirclepro_btApp6Pref, which holds a package name or the
        // empty string when unset. On load, a set slot shows the app icon above its label on a
        // transparent background.
        app1Button = (Button) findViewById(R.id.btApp1);
        app1Package = prefs.getString("bluecirclepro_btApp1Pref", "");
        // An unset slot keeps the look given by the layout. A saved package that is no longer
        // installed throws NameNotFoundException, which is only printed, so the button also keeps
        // its layout look.
        if (!app1Package.equals("")) {
            try {
                ApplicationInfo appInfo1 = getPackageManager().getApplicationInfo(app1Package, 0);
                Drawable appIcon = getPackageManager().getApplicationIcon(app1Package);
                String title = getPackageManager().getApplicationLabel(appInfo1).toString();
                // setCompoundDrawables draws with the bounds already on the drawable, so the icon
                // needs them set first. 110 by 110 means a fixed pixel size whatever the screen
                // density.
                appIcon.setBounds(0, 0, 110, 110);
                app1Button.setCompoundDrawables(null, appIcon, null, null);
                app1Button.setText(title);
                app1Button.setBackgroundColor(0x00000000);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
        app1Button.setOnClickListener(new View.OnClickListener() {
            // A click reads the key again instead of using app1Package from setup, so a choice
            // just made in the picker works at once. A set slot launches its app, and any
            // exception while starting it becomes a short toast. An empty slot opens the picker
            // instead.
            @Override
            public void onClick(View view) {
                app1Package = prefs.getString("bluecirclepro_btApp1Pref", "");
                if (!app1Package.equals("")) {
                    try {
                        Intent intent1 = getPackageManager().getLaunchIntentForPackage(app1Package);
                        startActivity(intent1);
                    } catch (Exception e) {
                        Toast.makeText(appContext, "App cannot be opened", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    // Builds the picker list: all installed apps, minus those without a launch
                    // intent, sorted by display name with the same PackageManager.
                    final List<ApplicationInfo> installedApplications;
                    List<String> applicationNames = new ArrayList<>();
                    PackageManager packageManager = getPackageManager();
                    installedApplications = packageManager.getInstalledApplications(PackageManager.GET_META_DATA);
                    // Apps without a launch intent are collected first and removed after the loop.
                    // Removing them from installedApplications inside its own for-each loop would
                    // throw ConcurrentModificationException.
                    List nonLaunchableApps = new ArrayList<>();
                    for (ApplicationInfo info : installedApplications) {
                        if (appContext.getPackageManager().getLaunchIntentForPackage(info.packageName) != null) {
                            continue;
                        }
                        nonLaunchableApps.add(info);
                    }
                    installedApplications.removeAll(nonLaunchableApps);
                    Collections.sort(installedApplications, new
                            ApplicationInfo.DisplayNameComparator(packageManager));

                    // applicationNames must stay parallel to installedApplications, with one label
                    // per entry in the same sorted order. The dialog reports a row position, and
                    // that position is looked up in installedApplications.
                    for (ApplicationInfo info : installedApplications) {
                        try {
                            ApplicationInfo appInfo1 = getPackageManager().getApplicationInfo(info.packageName, 0);
                            String title = getPackageManager().getApplicationLabel(appInfo1).toString();
                            applicationNames.add(title);
                        } catch (PackageManager.NameNotFoundException e) {
                            e.printStackTrace();
                        }
                    }

                    // The dialog rows use the platform's simple_spinner_dropdown_item layout, one
                    // label per row, in the order of applicationNames.
                    AlertDialog.Builder builder = new AlertDialog.Builder(appContext);
                    builder.setTitle("Select App");
                    builder.setAdapter(new ArrayAdapter<String>(appContext, android.R.layout.simple_spinner_dropdown_item, applicationNames), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            // which is the tapped row's position, used as an index into the sorted
                            // list. The chosen package is saved under slot 1's key and the button
                            // is redrawn right away with the new icon and label.
                            ApplicationInfo selectedApp = installedApplications.get(which);
                            String packageName = selectedApp.packageName;
                            Log.println(Log.ASSERT,"Appbutton", "App Clicked: " + packageName);
                            SharedPreferences.Editor prefsPackage = prefs.edit();
                            prefsPackage.putString("bluecirclepro_btApp1Pref", packageName);
                            // apply() updates the in-memory preferences at once and writes to disk
                            // later, so the next click's getString already sees the new package.
                            prefsPackage.apply();
                            try {
                                ApplicationInfo appInfo1 = getPackageManager().getApplicationInfo(packageName, 0);
                                Drawable appIcon = getPackageManager().getApplicationIcon(packageName);
                                String title = getPackageManager().getApplicationLabel(appInfo1).toString();
                                appIcon.setBounds(0, 0, 110, 110);
                                app1Button.setCompoundDrawables(null, appIcon, null, null);
                                app1Button.setText(title);
                                app1Button.setBackgroundColor(0x00000000);
                            } catch (PackageManager.NameNotFoundException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                    builder.show();
                }
            }
        });
        // A long click always opens the picker, even for a set slot; in this file that is the way
        // to change a slot that already holds an app. Returning true consumes the event, so the
        // click listener does not also fire and launch the old app.
        app1Button.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                final List<ApplicationInfo> installedApplications;
                List<String> applicationNames = new ArrayList<>();
                PackageManager packageManager = getPackageManager();
                installedApplications = packageManager.getInstalledApplications(PackageManager.GET_META_DATA);
                List nonLaunchableApps = new ArrayList<>();
                for (ApplicationInfo info : installedApplications) {
                    if (appContext.getPackageManager().getLaunchIntentForPackage(info.packageName) != null) {
                        continue;
                    }
                    nonLaunchableApps.add(info);
                }
                installedApplications.removeAll(nonLaunchableApps);
                Collections.sort(installedApplications, new
                        ApplicationInfo.DisplayNameComparator(packageManager));

                for (ApplicationInfo info : installedApplications) {
                    try {
                        ApplicationInfo appInfo1 = getPackageManager().getApplicationInfo(info.packageName, 0);
                        String title = getPackageManager().getApplicationLabel(appInfo1).toString();
                        applicationNames.add(title);
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(appContext);
                builder.setTitle("Select App");
                builder.setAdapter(new ArrayAdapter<String>(appContext, android.R.layout.simple_spinner_dropdown_item, applicationNames), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        ApplicationInfo selectedApp = installedApplications.get(which);
                        String packageName = selectedApp.packageName;
                        Log.println(Log.ASSERT,"Appbutton", "App Clicked Longclicked: " + packageName);
                        SharedPreferences.Editor prefsPackage = prefs.edit();
                        prefsPackage.putString("bluecirclepro_btApp1Pref", packageName);
                        prefsPackage.apply();
                        try {
                            ApplicationInfo appInfo1 = getPackageManager().getApplicationInfo(packageName, 0);
                            Drawable appIcon = getPackageManager().getApplicationIcon(packageName);
                            String title = getPackageManager().getApplicationLabel(appInfo1).toString();
                            appIcon.setBounds(0, 0, 110, 110);
                            app1Button.setCompoundDrawables(null, appIcon, null, null);
                            app1Button.setText(title);
                            app1Button.setBackgroundColor(0x00000000);
                        } catch (PackageManager.NameNotFoundException e) {
                            e.printStackTrace();
                        }
                    }
                });
                builder.show();
                return true;
            }
        });

        // Slot 2 repeats slot 1 with app2Button and the key bluecirclepro_btApp2Pref. Every
        // occurrence of that key in its load, click, picker and long-click code must match, or a
        // pick would be saved under one key and read from another.
        app2Button = (Button) findViewById(R.id.btApp2);
        app2Package = prefs.getString("bluecirclepro_btApp2Pref", "");
        if (!app2Package.equals("")) {
            try {
                ApplicationInfo appInfo2 = getPackageManager().getApplicationInfo(app2Package, 0);
                Drawable appIcon = getPackageManager().getApplicationIcon(app2Package);
                String title = getPackageManager().getApplicationLabel(appInfo2).toString();
                appIcon.setBounds(0, 0, 110, 110);
                app2Button.setCompoundDrawables(null, appIcon, null, null);
                app2Button.setText(title);
                app2Button.setBackgroundColor(0x00000000);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
        app2Button.setOnClickListener(new View.OnClickListener() {
            // A stored package is launched through its launcher intent. An empty key falls through
            // to the same picker as the long click, built fresh on each click so newly installed
            // apps appear.
            @Override
            public void onClick(View view) {
                app2Package = prefs.getString("bluecirclepro_btApp2Pref", "");
                if (!app2Package.equals("")) {
                    try {
                        Intent intent2 = getPackageManager().getLaunchIntentForPackage(app2Package);
                        startActivity(intent2);
                    } catch (Exception e) {
                        Toast.makeText(appContext, "App cannot be opened", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    final List<ApplicationInfo> installedApplications;
                    List<String> applicationNames = new ArrayList<>();
                    PackageManager packageManager = getPackageManager();
                    // GET_META_DATA asks for each app's meta-data bundle along with the basic
                    // info. Only packageName and the display label are used afterwards.
                    installedApplications = packageManager.getInstalledApplications(PackageManager.GET_META_DATA);
                    List nonLaunchableApps = new ArrayList<>();
                    for (ApplicationInfo info : installedApplications) {
                        if (appContext.getPackageManager().getLaunchIntentForPackage(info.packageName) != null) {
                            continue;
                        }
                        nonLaunchableApps.add(info);
                    }
                    installedApplications.removeAll(nonLaunchableApps);
                    Collections.sort(installedApplications, new
                            ApplicationInfo.DisplayNameComparator(packageManager));

                    for (ApplicationInfo info : installedApplications) {
                        try {
                            ApplicationInfo appInfo1 = getPackageManager().getApplicationInfo(info.packageName, 0);
                            String title = getPackageManager().getApplicationLabel(appInfo1).toString();
                            applicationNames.add(title);
                        } catch (PackageManager.NameNotFoundException e) {
                            e.printStackTrace();
                        }
                    }

                    AlertDialog.Builder builder = new AlertDialog.Builder(appContext);
                    builder.setTitle("Select App");
                    builder.setAdapter(new ArrayAdapter<String>(appContext, android.R.layout.simple_spinner_dropdown_item, applicationNames), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            // The row position selects from the sorted, filtered list. Saving
                            // happens before the icon lookup, so a lookup failure still leaves the
                            // choice stored.
                            ApplicationInfo selectedApp = installedApplications.get(which);
                            String packageName = selectedApp.packageName;
                            Log.println(Log.ASSERT,"Appbutton", "App Clicked: " + packageName);
                            SharedPreferences.Editor prefsPackage = prefs.edit();
                            prefsPackage.putString("bluecirclepro_btApp2Pref", packageName);
                            prefsPackage.apply();
                            try {
                                ApplicationInfo appInfo1 = getPackageManager().getApplicationInfo(packageName, 0);
                                Drawable appIcon = getPackageManager().getApplicationIcon(packageName);
                                String title = getPackageManager().getApplicationLabel(appInfo1).toString();
                                appIcon.setBounds(0, 0, 110, 110);
                                app2Button.setCompoundDrawables(null, appIcon, null, null);
                                app2Button.setText(title);
                                app2Button.setBackgroundColor(0x00000000);
                            } catch (PackageManager.NameNotFoundException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                    builder.show();
                }
            }
        });
        app2Button.setOnLongClickListener(new View.OnLongClickListener() {
            // Opens the picker for slot 2 whatever the slot holds, and consumes the press so no
            // launch follows.
            @Override
            public boolean onLongClick(View view) {
                final List<ApplicationInfo> installedApplications;
                List<String> applicationNames = new ArrayList<>();
                PackageManager packageManager = getPackageManager();
                installedApplications = packageManager.getInstalledApplications(PackageManager.GET_META_DATA);
                List nonLaunchableApps = new ArrayList<>();
                for (ApplicationInfo info : installedApplications) {
                    if (appContext.getPackageManager().getLaunchIntentForPackage(info.packageName) != null) {
                        continue;
                    }
                    nonLaunchableApps.add(info);
                }
                installedApplications.removeAll(nonLaunchableApps);
                Collections.sort(installedApplications, new
                        ApplicationInfo.DisplayNameComparator(packageManager));

                for (ApplicationInfo info : installedApplications) {
                    try {
                        ApplicationInfo appInfo1 = getPackageManager().getApplicationInfo(info.packageName, 0);
                        String title = getPackageManager().getApplicationLabel(appInfo1).toString();
                        applicationNames.add(title);
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(appContext);
                builder.setTitle("Select App");
                builder.setAdapter(new ArrayAdapter<String>(appContext, android.R.layout.simple_spinner_dropdown_item, applicationNames), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        ApplicationInfo selectedApp = installedApplications.get(which);
                        String packageName = selectedApp.packageName;
                        Log.println(Log.ASSERT,"Appbutton", "App Clicked Longclicked: " + packageName);
                        SharedPreferences.Editor prefsPackage = prefs.edit();
                        prefsPackage.putString("bluecirclepro_btApp2Pref", packageName);
                        prefsPackage.apply();
                        try {
                            ApplicationInfo appInfo1 = getPackageManager().getApplicationInfo(packageName, 0);
                            Drawable appIcon = getPackageManager().getApplicationIcon(packageName);
                            String title = getPackageManager().getApplicationLabel(appInfo1).toString();
                            appIcon.setBounds(0, 0, 110, 110);
                            app2Button.setCompoundDrawables(null, appIcon, null, null);
                            app2Button.setText(title);
                            app2Button.setBackgroundColor(0x00000000);
                        } catch (PackageManager.NameNotFoundException e) {
                            e.printStackTrace();
                        }
                    }
                });
                builder.show();
                return true;
            }
        });

        // Slot 3 repeats the same pattern with app3Button and the key bluecirclepro_btApp3Pref.
        // The load step runs once per setUpViews, while the click re-reads the key each time.
        app3Button = (Button) findViewById(R.id.btApp3);
        app3Package = prefs.getString("bluecirclepro_btApp3Pref", "");
        if (!app3Package.equals("")) {
            try {
                ApplicationInfo appInfo3 = getPackageManager().getApplicationInfo(app3Package, 0);
                Drawable appIcon = getPackageManager().getApplicationIcon(app3Package);
                String title = getPackageManager().getApplicationLabel(appInfo3).toString();
                appIcon.setBounds(0, 0, 110, 110);
                app3Button.setCompoundDrawables(null, appIcon, null, null);
                app3Button.setText(title);
                app3Button.setBackgroundColor(0x00000000);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
        app3Button.setOnClickListener(new View.OnClickListener() {
            // The launch path reads app3Package fresh from preferences. Any failure to start the
            // app shows "App cannot be opened" instead of crashing the activity.
            @Override
            public void onClick(View view) {
                app3Package = prefs.getString("bluecirclepro_btApp3Pref", "");
                if (!app3Package.equals("")) {
                    try {
                        Intent intent3 = getPackageManager().getLaunchIntentForPackage(app3Package);
                        startActivity(intent3);
                    } catch (Exception e) {
                        Toast.makeText(appContext, "App cannot be opened", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    final List<ApplicationInfo> installedApplications;
                    List<String> applicationNames = new ArrayList<>();
                    PackageManager packageManager = getPackageManager();
                    installedApplications = packageManager.getInstalledApplications(PackageManager.GET_META_DATA);
                    List nonLaunchableApps = new ArrayList<>();
                    for (ApplicationInfo info : installedApplications) {
                        if (appContext.getPackageManager().getLaunchIntentForPackage(info.packageName) != null) {
                            continue;
                        }
                        nonLaunchableApps.add(info);
                    }
                    // After removeAll, only entries that have a launch intent remain, so every row
                    // the user can pick is an app that the click path can later start.
                    installedApplications.removeAll(nonLaunchableApps);
                    Collections.sort(installedApplications, new
                            ApplicationInfo.DisplayNameComparator(packageManager));

                    for (ApplicationInfo info : installedApplications) {
                        try {
                            ApplicationInfo appInfo1 = getPackageManager().getApplicationInfo(info.packageName, 0);
                            String title = getPackageManager().getApplicationLabel(appInfo1).toString();
                            applicationNames.add(title);
                        } catch (PackageManager.NameNotFoundException e) {
                            e.printStackTrace();
                        }
                    }

                    AlertDialog.Builder builder = new AlertDialog.Builder(appContext);
                    builder.setTitle("Select App");
                    builder.setAdapter(new ArrayAdapter<String>(appContext, android.R.layout.simple_spinner_dropdown_item, applicationNames), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            // Writes the chosen package under slot 3's key and redraws app3Button
                            // from the freshly looked-up icon and label.
                            ApplicationInfo selectedApp = installedApplications.get(which);
                            String packageName = selectedApp.packageName;
                            Log.println(Log.ASSERT,"Appbutton", "App Clicked: " + packageName);
                            SharedPreferences.Editor prefsPackage = prefs.edit();
                            prefsPackage.putString("bluecirclepro_btApp3Pref", packageName);
                            prefsPackage.apply();
                            try {
                                ApplicationInfo appInfo1 = getPackageManager().getApplicationInfo(packageName, 0);
                                Drawable appIcon = getPackageManager().getApplicationIcon(packageName);
                                String title = getPackageManager().getApplicationLabel(appInfo1).toString();
                                appIcon.setBounds(0, 0, 110, 110);
                                app3Button.setCompoundDrawables(null, appIcon, null, null);
                                app3Button.setText(title);
                                app3Button.setBackgroundColor(0x00000000);
                            } catch (PackageManager.NameNotFoundException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                    builder.show();
                }
            }
        });
        app3Button.setOnLongClickListener(new View.OnLongClickListener() {
            // A long press on slot 3 rebuilds the whole app list from scratch. With many apps
            // installed this work, including one launch-intent lookup per app, runs on the main
            // thread before the dialog appears.
            @Override
            public boolean onLongClick(View view) {
                final List<ApplicationInfo> installedApplications;
                List<String> applicationNames = new ArrayList<>();
                PackageManager packageManager = getPackageManager();
                installedApplications = packageManager.getInstalledApplications(PackageManager.GET_META_DATA);
                List nonLaunchableApps = new ArrayList<>();
                for (ApplicationInfo info : installedApplications) {
                    if (appContext.getPackageManager().getLaunchIntentForPackage(info.packageName) != null) {
                        continue;
                    }
                    nonLaunchableApps.add(info);
                }
                installedApplications.removeAll(nonLaunchableApps);
                Collections.sort(installedApplications, new
                        ApplicationInfo.DisplayNameComparator(packageManager));

                for (ApplicationInfo info : installedApplications) {
                    try {
                        ApplicationInfo appInfo1 = getPackageManager().getApplicationInfo(info.packageName, 0);
                        String title = getPackageManager().getApplicationLabel(appInfo1).toString();
                        applicationNames.add(title);
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(appContext);
                builder.setTitle("Select App");
                builder.setAdapter(new ArrayAdapter<String>(appContext, android.R.layout.simple_spinner_dropdown_item, applicationNames), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        ApplicationInfo selectedApp = installedApplications.get(which);
                        String packageName = selectedApp.packageName;
                        Log.println(Log.ASSERT,"Appbutton", "App Clicked Longclicked: " + packageName);
                        SharedPreferences.Editor prefsPackage = prefs.edit();
                        prefsPackage.putString("bluecirclepro_btApp3Pref", packageName);
                        prefsPackage.apply();
                        try {
                            ApplicationInfo appInfo1 = getPackageManager().getApplicationInfo(packageName, 0);
                            Drawable appIcon = getPackageManager().getApplicationIcon(packageName);
                            String title = getPackageManager().getApplicationLabel(appInfo1).toString();
                            appIcon.setBounds(0, 0, 110, 110);
                            app3Button.setCompoundDrawables(null, appIcon, null, null);
                            app3Button.setText(title);
                            app3Button.setBackgroundColor(0x00000000);
                        } catch (PackageManager.NameNotFoundException e) {
                            e.printStackTrace();
                        }
                    }
                });
                builder.show();
                return true;
            }
        });

        // Slot 4 uses app4Button and the key bluecirclepro_btApp4Pref, following the same load,
        // click, picker and long-click steps as the other slots.
        app4Button = (Button) findViewById(R.id.btApp4);
        app4Package = prefs.getString("bluecirclepro_btApp4Pref", "");
        if (!app4Package.equals("")) {
            try {
                ApplicationInfo appInfo4 = getPackageManager().getApplicationInfo(app4Package, 0);
                Drawable appIcon = getPackageManager().getApplicationIcon(app4Package);
                String title = getPackageManager().getApplicationLabel(appInfo4).toString();
                appIcon.setBounds(0, 0, 110, 110);
                app4Button.setCompoundDrawables(null, appIcon, null, null);
                app4Button.setText(title);
                app4Button.setBackgroundColor(0x00000000);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
        app4Button.setOnClickListener(new View.OnClickListener() {
            // An empty key means nothing has been picked for slot 4 yet, so the click opens the
            // picker instead of launching anything.
            @Override
            public void onClick(View view) {
                app4Package = prefs.getString("bluecirclepro_btApp4Pref", "");
                if (!app4Package.equals("")) {
                    try {
                        Intent intent4 = getPackageManager().getLaunchIntentForPackage(app4Package);
                        startActivity(intent4);
                    } catch (Exception e) {
                        Toast.makeText(appContext, "App cannot be opened", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    final List<ApplicationInfo> installedApplications;
                    List<String> applicationNames = new ArrayList<>();
                    PackageManager packageManager = getPackageManager();
                    installedApplications = packageManager.getInstalledApplications(PackageManager.GET_META_DATA);
                    List nonLaunchableApps = new ArrayList<>();
                    for (ApplicationInfo info : installedApplications) {
                        if (appContext.getPackageManager().getLaunchIntentForPackage(info.packageName) != null) {
                            continue;
                        }
                        nonLaunchableApps.add(info);
                    }
                    installedApplications.removeAll(nonLaunchableApps);
                    // Sorting by display name puts the picker rows in alphabetical order of what
                    // the user sees.
                    Collections.sort(installedApplications, new
                            ApplicationInfo.DisplayNameComparator(packageManager));

                    for (ApplicationInfo info : installedApplications) {
                        try {
                            ApplicationInfo appInfo1 = getPackageManager().getApplicationInfo(info.packageName, 0);
                            String title = getPackageManager().getApplicationLabel(appInfo1).toString();
                            applicationNames.add(title);
                        } catch (PackageManager.NameNotFoundException e) {
                            e.printStackTrace();
                        }
                    }

                    AlertDialog.Builder builder = new AlertDialog.Builder(appContext);
                    builder.setTitle("Select App");
                    builder.setAdapter(new ArrayAdapter<String>(appContext, android.R.layout.simple_spinner_dropdown_item, applicationNames), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            // The row index maps back to an ApplicationInfo in the sorted list.
                            // Its package name is stored, and app4Button gets the icon and label.
                            ApplicationInfo selectedApp = installedApplications.get(which);
                            String packageName = selectedApp.packageName;
                            Log.println(Log.ASSERT,"Appbutton", "App Clicked: " + packageName);
                            SharedPreferences.Editor prefsPackage = prefs.edit();
                            prefsPackage.putString("bluecirclepro_btApp4Pref", packageName);
                            prefsPackage.apply();
                            try {
                                ApplicationInfo appInfo1 = getPackageManager().getApplicationInfo(packageName, 0);
                                Drawable appIcon = getPackageManager().getApplicationIcon(packageName);
                                String title = getPackageManager().getApplicationLabel(appInfo1).toString();
                                appIcon.setBounds(0, 0, 110, 110);
                                app4Button.setCompoundDrawables(null, appIcon, null, null);
                                app4Button.setText(title);
                                app4Button.setBackgroundColor(0x00000000);
                            } catch (PackageManager.NameNotFoundException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                    builder.show();
                }
            }
        });
        app4Button.setOnLongClickListener(new View.OnLongClickListener() {
            // Long-pressing slot 4 offers the full picker to replace its current app.
            @Override
            public boolean onLongClick(View view) {
                final List<ApplicationInfo> installedApplications;
                List<String> applicationNames = new ArrayList<>();
                PackageManager packageManager = getPackageManager();
                installedApplications = packageManager.getInstalledApplications(PackageManager.GET_META_DATA);
                List nonLaunchableApps = new ArrayList<>();
                for (ApplicationInfo info : installedApplications) {
                    if (appContext.getPackageManager().getLaunchIntentForPackage(info.packageName) != null) {
                        continue;
                    }
                    nonLaunchableApps.add(info);
                }
                installedApplications.removeAll(nonLaunchableApps);
                Collections.sort(installedApplications, new
                        ApplicationInfo.DisplayNameComparator(packageManager));

                for (ApplicationInfo info : installedApplications) {
                    try {
                        ApplicationInfo appInfo1 = getPackageManager().getApplicationInfo(info.packageName, 0);
                        String title = getPackageManager().getApplicationLabel(appInfo1).toString();
                        applicationNames.add(title);
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(appContext);
                builder.setTitle("Select App");
                builder.setAdapter(new ArrayAdapter<String>(appContext, android.R.layout.simple_spinner_dropdown_item, applicationNames), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        ApplicationInfo selectedApp = installedApplications.get(which);
                        String packageName = selectedApp.packageName;
                        Log.println(Log.ASSERT,"Appbutton", "App Clicked Longclicked: " + packageName);
                        SharedPreferences.Editor prefsPackage = prefs.edit();
                        prefsPackage.putString("bluecirclepro_btApp4Pref", packageName);
                        prefsPackage.apply();
                        try {
                            ApplicationInfo appInfo1 = getPackageManager().getApplicationInfo(packageName, 0);
                            Drawable appIcon = getPackageManager().getApplicationIcon(packageName);
                            String title = getPackageManager().getApplicationLabel(appInfo1).toString();
                            appIcon.setBounds(0, 0, 110, 110);
                            app4Button.setCompoundDrawables(null, appIcon, null, null);
                            app4Button.setText(title);
                            app4Button.setBackgroundColor(0x00000000);
                        } catch (PackageManager.NameNotFoundException e) {
                            e.printStackTrace();
                        }
                    }
                });
                builder.show();
                return true;
            }
        });

        // Slot 5 uses app5Button and the key bluecirclepro_btApp5Pref. An uninstalled app leaves
        // the button as the layout draws it, while the key still holds the old package name.
        app5Button = (Button) findViewById(R.id.btApp5);
        app5Package = prefs.getString("bluecirclepro_btApp5Pref", "");
        if (!app5Package.equals("")) {
            try {
                ApplicationInfo appInfo5 = getPackageManager().getApplicationInfo(app5Package, 0);
                Drawable appIcon = getPackageManager().getApplicationIcon(app5Package);
                String title = getPackageManager().getApplicationLabel(appInfo5).toString();
                appIcon.setBounds(0, 0, 110, 110);
                app5Button.setCompoundDrawables(null, appIcon, null, null);
                app5Button.setText(title);
                app5Button.setBackgroundColor(0x00000000);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
        app5Button.setOnClickListener(new View.OnClickListener() {
            // Reads bluecirclepro_btApp5Pref on every click. A stored name whose app is gone fails
            // inside the try block and only shows a toast; the key is not cleared.
            @Override
            public void onClick(View view) {
                app5Package = prefs.getString("bluecirclepro_btApp5Pref", "");
                if (!app5Package.equals("")) {
                    try {
                        Intent intent5 = getPackageManager().getLaunchIntentForPackage(app5Package);
                        startActivity(intent5);
                    } catch (Exception e) {
                        Toast.makeText(appContext, "App cannot be opened", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    final List<ApplicationInfo> installedApplications;
                    List<String> applicationNames = new ArrayList<>();
                    PackageManager packageManager = getPackageManager();
                    installedApplications = packageManager.getInstalledApplications(PackageManager.GET_META_DATA);
                    List nonLaunchableApps = new ArrayList<>();
                    for (ApplicationInfo info : installedApplications) {
                        if (appContext.getPackageManager().getLaunchIntentForPackage(info.packageName) != null) {
                            continue;
                        }
                        nonLaunchableApps.add(info);
                    }
                    // Leaves only apps that the launcher can start, so the labels built next match
                    // launchable entries.
                    installedApplications.removeAll(nonLaunchableApps);
                    Collections.sort(installedApplications, new
                            ApplicationInfo.DisplayNameComparator(packageManager));

                    for (ApplicationInfo info : installedApplications) {
                        try {
                            ApplicationInfo appInfo1 = getPackageManager().getApplicationInfo(info.packageName, 0);
                            String title = getPackageManager().getApplicationLabel(appInfo1).toString();
                            applicationNames.add(title);
                        } catch (PackageManager.NameNotFoundException e) {
                            e.printStackTrace();
                        }
                    }

                    AlertDialog.Builder builder = new AlertDialog.Builder(appContext);
                    builder.setTitle("Select App");
                    builder.setAdapter(new ArrayAdapter<String>(appContext, android.R.layout.simple_spinner_dropdown_item, applicationNames), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            // Saving under slot 5's key happens before the button redraw. Both
                            // happen in the same dialog callback, right after the dialog is
                            // dismissed.
                            ApplicationInfo selectedApp = installedApplications.get(which);
                            String packageName = selectedApp.packageName;
                            Log.println(Log.ASSERT,"Appbutton", "App Clicked: " + packageName);
                            SharedPreferences.Editor prefsPackage = prefs.edit();
                            prefsPackage.putString("bluecirclepro_btApp5Pref", packageName);
                            prefsPackage.apply();
                            try {
                                ApplicationInfo appInfo1 = getPackageManager().getApplicationInfo(packageName, 0);
                                Drawable appIcon = getPackageManager().getApplicationIcon(packageName);
                                String title = getPackageManager().getApplicationLabel(appInfo1).toString();
                                appIcon.setBounds(0, 0, 110, 110);
                                app5Button.setCompoundDrawables(null, appIcon, null, null);
                                app5Button.setText(title);
                                app5Button.setBackgroundColor(0x00000000);
                            } catch (PackageManager.NameNotFoundException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                    builder.show();
                }
            }
        });
        app5Button.setOnLongClickListener(new View.OnLongClickListener() {
            // Long press for slot 5 repeats the picker and returns true so the short-click launch
            // does not also run.
            @Override
            public boolean onLongClick(View view) {
                final List<ApplicationInfo> installedApplications;
                List<String> applicationNames = new ArrayList<>();
                PackageManager packageManager = getPackageManager();
                installedApplications = packageManager.getInstalledApplications(PackageManager.GET_META_DATA);
                List nonLaunchableApps = new ArrayList<>();
                for (ApplicationInfo info : installedApplications) {
                    if (appContext.getPackageManager().getLaunchIntentForPackage(info.packageName) != null) {
                        continue;
                    }
                    nonLaunchableApps.add(info);
                }
                installedApplications.removeAll(nonLaunchableApps);
                Collections.sort(installedApplications, new
                        ApplicationInfo.DisplayNameComparator(packageManager));

                for (ApplicationInfo info : installedApplications) {
                    try {
                        ApplicationInfo appInfo1 = getPackageManager().getApplicationInfo(info.packageName, 0);
                        String title = getPackageManager().getApplicationLabel(appInfo1).toString();
                        applicationNames.add(title);
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(appContext);
                builder.setTitle("Select App");
                builder.setAdapter(new ArrayAdapter<String>(appContext, android.R.layout.simple_spinner_dropdown_item, applicationNames), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        ApplicationInfo selectedApp = installedApplications.get(which);
                        String packageName = selectedApp.packageName;
                        Log.println(Log.ASSERT,"Appbutton", "App Clicked Longclicked: " + packageName);
                        SharedPreferences.Editor prefsPackage = prefs.edit();
                        prefsPackage.putString("bluecirclepro_btApp5Pref", packageName);
                        prefsPackage.apply();
                        try {
                            ApplicationInfo appInfo1 = getPackageManager().getApplicationInfo(packageName, 0);
                            Drawable appIcon = getPackageManager().getApplicationIcon(packageName);
                            String title = getPackageManager().getApplicationLabel(appInfo1).toString();
                            appIcon.setBounds(0, 0, 110, 110);
                            app5Button.setCompoundDrawables(null, appIcon, null, null);
                            app5Button.setText(title);
                            app5Button.setBackgroundColor(0x00000000);
                        } catch (PackageManager.NameNotFoundException e) {
                            e.printStackTrace();
                        }
                    }
                });
                builder.show();
                return true;
            }
        });

        // Slot 6, the last one, uses app6Button and the key bluecirclepro_btApp6Pref with the same
        // steps as the other five.
        app6Button = (Button) findViewById(R.id.btApp6);
        app6Package = prefs.getString("bluecirclepro_btApp6Pref", "");
        if (!app6Package.equals("")) {
            try {
                ApplicationInfo appInfo6 = getPackageManager().getApplicationInfo(app6Package, 0);
                Drawable appIcon = getPackageManager().getApplicationIcon(app6Package);
                String title = getPackageManager().getApplicationLabel(appInfo6).toString();
                appIcon.setBounds(0, 0, 110, 110);
                app6Button.setCompoundDrawables(null, appIcon, null, null);
                app6Button.setText(title);
                app6Button.setBackgroundColor(0x00000000);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
        app6Button.setOnClickListener(new View.OnClickListener() {
            // When slot 6 holds a package its app is started; otherwise the picker lets the user
            // fill the slot.
            @Override
            public void onClick(View view) {
                app6Package = prefs.getString("bluecirclepro_btApp6Pref", "");
                if (!app6Package.equals("")) {
                    try {
                        Intent intent6 = getPackageManager().getLaunchIntentForPackage(app6Package);
                        startActivity(intent6);
                    } catch (Exception e) {
                        Toast.makeText(appContext, "App cannot be opened", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    final List<ApplicationInfo> installedApplications;
                    List<String> applicationNames = new ArrayList<>();
                    PackageManager packageManager = getPackageManager();
                    installedApplications = packageManager.getInstalledApplications(PackageManager.GET_META_DATA);
                    List nonLaunchableApps = new ArrayList<>();
                    for (ApplicationInfo info : installedApplications) {
                        if (appContext.getPackageManager().getLaunchIntentForPackage(info.packageName) != null) {
                            continue;
                        }
                        nonLaunchableApps.add(info);
                    }
                    // Filtering by launch intent keeps only apps that can be opened by the click
                    // path; the list is then put in display-name order.
                    installedApplications.removeAll(nonLaunchableApps);
                    Collections.sort(installedApplications, new
                            ApplicationInfo.DisplayNameComparator(packageManager));

                    for (ApplicationInfo info : installedApplications) {
                        try {
                            ApplicationInfo appInfo1 = getPackageManager().getApplicationInfo(info.packageName, 0);
                            String title = getPackageManager().getApplicationLabel(appInfo1).toString();
                            applicationNames.add(title);
                        } catch (PackageManager.NameNotFoundException e) {
                            e.printStackTrace();
                        }
                    }

                    AlertDialog.Builder builder = new AlertDialog.Builder(appContext);
                    builder.setTitle("Select App");
                    builder.setAdapter(new ArrayAdapter<String>(appContext, android.R.layout.simple_spinner_dropdown_item, applicationNames), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            // Stores the chosen package for slot 6 and shows its icon and label on
                            // app6Button straight away.
                            ApplicationInfo selectedApp = installedApplications.get(which);
                            String packageName = selectedApp.packageName;
                            Log.println(Log.ASSERT,"Appbutton", "App Clicked: " + packageName);
                            SharedPreferences.Editor prefsPackage = prefs.edit();
                            prefsPackage.putString("bluecirclepro_btApp6Pref", packageName);
                            prefsPackage.apply();
                            try {
                                ApplicationInfo appInfo1 = getPackageManager().getApplicationInfo(packageName, 0);
                                Drawable appIcon = getPackageManager().getApplicationIcon(packageName);
                                String title = getPackageManager().getApplicationLabel(appInfo1).toString();
                                appIcon.setBounds(0, 0, 110, 110);
                                app6Button.setCompoundDrawables(null, appIcon, null, null);
                                app6Button.setText(title);
                                app6Button.setBackgroundColor(0x00000000);
                            } catch (PackageManager.NameNotFoundException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                    builder.show();
                }
            }
        });
        app6Button.setOnLongClickListener(new View.OnLongClickListener() {
            // Long-pressing slot 6 always offers the picker so its current app can be replaced.
            @Override
            public boolean onLongClick(View view) {
                final List<ApplicationInfo> installedApplications;
                List<String> applicationNames = new ArrayList<>();
                PackageManager packageManager = getPackageManager();
                installedApplications = packageManager.getInstalledApplications(PackageManager.GET_META_DATA);
                List nonLaunchableApps = new ArrayList<>();
                for (ApplicationInfo info : installedApplications) {
                    if (appContext.getPackageManager().getLaunchIntentForPackage(info.packageName) != null) {
                        continue;
                    }
                    nonLaunchableApps.add(info);
                }
                installedApplications.removeAll(nonLaunchableApps);
                Collections.sort(installedApplications, new
                        ApplicationInfo.DisplayNameComparator(packageManager));

                for (ApplicationInfo info : installedApplications) {
                    try {
                        ApplicationInfo appInfo1 = getPackageManager().getApplicationInfo(info.packageName, 0);
                        String title = getPackageManager().getApplicationLabel(appInfo1).toString();
                        applicationNames.add(title);
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(appContext);
                builder.setTitle("Select App");
                builder.setAdapter(new ArrayAdapter<String>(appContext, android.R.layout.simple_spinner_dropdown_item, applicationNames), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        ApplicationInfo selectedApp = installedApplications.get(which);
                        String packageName = selectedApp.packageName;
                        Log.println(Log.ASSERT,"Appbutton", "App Clicked Longclicked: " + packageName);
                        SharedPreferences.Editor prefsPackage = prefs.edit();
                        prefsPackage.putString("bluecirclepro_btApp6Pref", packageName);
                        prefsPackage.apply();
                        try {
                            ApplicationInfo appInfo1 = getPackageManager().getApplicationInfo(packageName, 0);
                            Drawable appIcon = getPackageManager().getApplicationIcon(packageName);
                            String title = getPackageManager().getApplicationLabel(appInfo1).toString();
                            appIcon.setBounds(0, 0, 110, 110);
                            app6Button.setCompoundDrawables(null, appIcon, null, null);
                            app6Button.setText(title);
                            app6Button.setBackgroundColor(0x00000000);
                        } catch (PackageManager.NameNotFoundException e) {
                            e.printStackTrace();
                        }
                    }
                });
                builder.show();
                return true;
            }
        });

        // The text defaults to empty and is restored before the watcher is attached, so restoring
        // it does not write it back. From then on each edit is saved in afterTextChanged, so the
        // text persists even if the user leaves without pressing Add.
        String savedText = prefs.getString("bluecirclepro_perstext1", "");
        textInput.setText(savedText);
        textInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable editable) {
                SharedPreferences.Editor prefsPrivate = prefs.edit();
                prefsPrivate.putString("bluecirclepro_perstext1",editable.toString());
                prefsPrivate.apply();
            }

            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // unused
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // unused
            }
        });

        // Weather defaults to off. When it was saved as on, the location permission check runs
        // during setup, which may start a permission request and set pendingFlag before the screen
        // is first shown.
        if (prefs.getBoolean("bluecirclepro_showWeather", false)) {
            weatherSwitch.setChecked(true);
            checkLocationPermission(appContext);
        } else {
            weatherSwitch.setChecked(false);
        }
        weatherSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            // Turning weather on saves true and runs the permission check, which either updates
            // the location or requests permission. Turning it off only saves false.
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {

                if (isChecked) {
                    // getSharedPreferences("CWW") returns the same file as prefs, so these writes
                    // and the reads at setup share one store.
                    SharedPreferences sharedPref = getSharedPreferences("CWW", MODE_PRIVATE);
                    SharedPreferences.Editor editor = sharedPref.edit();
                    editor.putBoolean("bluecirclepro_showWeather",true);
                    editor.apply();
                    checkLocationPermission(appContext);
                } else {
                    SharedPreferences sharedPref = getSharedPreferences("CWW", MODE_PRIVATE);
                    SharedPreferences.Editor editor = sharedPref.edit();
                    editor.putBoolean("bluecirclepro_showWeather",false);
                    editor.apply();
                }
            }
        });

        // Fahrenheit defaults to off, unlike the 24-hour, date, seconds and six-hour switches
        // below, which default to on.
        if (prefs.getBoolean("bluecirclepro_fahrenheit", false)) {
            fahrenheitSwitch.setChecked(true);
        } else {
            fahrenheitSwitch.setChecked(false);
        }
        fahrenheitSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            // A single editor is chosen by the branch and applied once, so each toggle writes just
            // the new boolean under bluecirclepro_fahrenheit.
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                SharedPreferences.Editor editor;
                if (isChecked) {
                    SharedPreferences sharedPref = getSharedPreferences("CWW", MODE_PRIVATE);
                    editor = sharedPref.edit();
                    editor.putBoolean("bluecirclepro_fahrenheit",true);
                } else {
                    SharedPreferences sharedPref = getSharedPreferences("CWW", MODE_PRIVATE);
                    editor = sharedPref.edit();
                    editor.putBoolean("bluecirclepro_fahrenheit",false);
                }
                editor.apply();
            }
        });

        // The 24-hour format defaults to on when the key has never been written.
        if (prefs.getBoolean("bluecirclepro_24h", true)) {
            use24hSwitch.setChecked(true);
        } else {
            use24hSwitch.setChecked(false);
        }
        use24hSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                SharedPreferences.Editor editor;
                if (isChecked) {
                    SharedPreferences sharedPref = getSharedPreferences("CWW", MODE_PRIVATE);
                    editor = sharedPref.edit();
                    editor.putBoolean("bluecirclepro_24h",true);
                } else {
                    SharedPreferences sharedPref = getSharedPreferences("CWW", MODE_PRIVATE);
                    editor = sharedPref.edit();
                    editor.putBoolean("bluecirclepro_24h",false);
                }
                editor.apply();
            }
        });

        if (prefs.getBoolean("bluecirclepro_dateswitch", true)) {
            dateSwitch.setChecked(true);
        } else {
            dateSwitch.setChecked(false);
        }
        // Saves the date switch state under bluecirclepro_dateswitch on each toggle; the initial
        // setChecked above ran before this listener existed, so it wrote nothing.
        dateSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                SharedPreferences.Editor editor;
                if (isChecked) {
                    SharedPreferences sharedPref = getSharedPreferences("CWW", MODE_PRIVATE);
                    editor = sharedPref.edit();
                    editor.putBoolean("bluecirclepro_dateswitch",true);
                } else {
                    SharedPreferences sharedPref = getSharedPreferences("CWW", MODE_PRIVATE);
                    editor = sharedPref.edit();
                    editor.putBoolean("bluecirclepro_dateswitch",false);
                }
                editor.apply();
            }
        });

        // Seconds default to on, and the stored key is bluecirclepro_secswitch.
        if (prefs.getBoolean("bluecirclepro_secswitch", true)) {
            secondsSwitch.setChecked(true);
        } else {
            secondsSwitch.setChecked(false);
        }
        secondsSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                SharedPreferences.Editor editor;
                if (isChecked) {
                    SharedPreferences sharedPref = getSharedPreferences("CWW", MODE_PRIVATE);
                    editor = sharedPref.edit();
                    editor.putBoolean("bluecirclepro_secswitch",true);
                } else {
                    SharedPreferences sharedPref = getSharedPreferences("CWW", MODE_PRIVATE);
                    editor = sharedPref.edit();
                    editor.putBoolean("bluecirclepro_secswitch",false);
                }
                editor.apply();
            }
        });

        // The six-hour switch defaults to on and stores its state under bluecirclepro_6hour.
        if (prefs.getBoolean("bluecirclepro_6hour", true)) {
            sixHourSwitch.setChecked(true);
        } else {
            sixHourSwitch.setChecked(false);
        }
        sixHourSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                SharedPreferences.Editor editor;
                if (isChecked) {
                    SharedPreferences sharedPref = getSharedPreferences("CWW", MODE_PRIVATE);
                    editor = sharedPref.edit();
                    editor.putBoolean("bluecirclepro_6hour",true);
                } else {
                    SharedPreferences sharedPref = getSharedPreferences("CWW", MODE_PRIVATE);
                    editor = sharedPref.edit();
                    editor.putBoolean("bluecirclepro_6hour",false);
                }
                editor.apply();
            }
        });

        // Reports success once setup is complete, so the host keeps the widget even if the user
        // leaves with Back instead of Add.
        setResult(RESULT_OK, resultIntent);
        // Writes the configured marker for a valid id. For example, id 42 writes
        // appwidget42_configured = true. It must be written before removeStaleWidgets runs, or the
        // widget being set up would be deleted along with the unmarked ones.
        if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
            String widgetSpecificKey = String.format(Locale.ENGLISH, "appwidget%d_configured", appWidgetId);
            SharedPreferences preferences = getSharedPreferences("CWW", MODE_PRIVATE);
            preferences.edit().putBoolean(widgetSpecificKey, true).apply();
        }
        removeStaleWidgets();
    }

    /**
     * Shows the preloaded interstitial when the load callback has stored one. Otherwise it removes
     * the last-run date, so the next commit on the same day passes the date check again and gets
     * another chance at an ad.
     */
    private void showInterstitialAd() {
        if (interstitialAd != null) {
            interstitialAd.show(this);
        } else {
            Log.e(logTag, "Ad did not load");
            SharedPreferences sharedPreferences = appContext.getSharedPreferences("CWW", MODE_PRIVATE);
            sharedPreferences.edit().remove("bluecirclepro_last_run_date").apply();
        }
    }

    /**
     * Deletes each BlueCircleProWidget instance whose id has no configured marker in CWW. For
     * example, if the provider reports ids 7 and 9 and only appwidget7_configured is true, id 9 is
     * deleted through an AppWidgetHost and id 7 is kept. widgetConfigured only chooses the final
     * log line.
     */
    private void removeStaleWidgets() {
        final AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);
        final AppWidgetHost appWidgetHost = new AppWidgetHost(this, 1);
        SharedPreferences sharedPreferences = getSharedPreferences("CWW", Context.MODE_PRIVATE);
        final int[] allWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(this, BlueCircleProWidget.class));
        boolean widgetConfigured = false;
        for (int appWidgetId : allWidgetIds) {
            Log.println(Log.ASSERT, "configure", "Checking WidgetId " + appWidgetId);
            // This must build the same string as the writer in setUpViews. Both format the id in
            // Locale.ENGLISH, so a change of device language does not change the key.
            final String isConfiguredKey = String.format(Locale.ENGLISH, "appwidget%d_configured", appWidgetId);
            boolean isConfigured = sharedPreferences.getBoolean(isConfiguredKey, false);
            if (isConfigured) {
                widgetConfigured = true;
            } else {
                // deleteAppWidgetId releases the id through the host created above. Unmarked ids
                // go through this call whether or not they ever finished configuration.
                appWidgetHost.deleteAppWidgetId(appWidgetId);
            }
        }
        if (widgetConfigured) {
            Log.println(Log.ASSERT, "configure", "WidgetId OK");
        } else {
            Log.println(Log.ASSERT, "configure", "WidgetId NOT OK DELETED");
        }
    }

    /**
     * Fine or coarse location must be granted. If both are missing, both are requested with
     * request code 1 and false is returned without touching location.
     * WeatherFetcher.updateLocation runs only when one of them is granted.
     */
    public boolean checkLocationPermission(Context context) {

        if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // Permission not granted yet: ask for it

            pendingFlag = 1;
            // pendingFlag was set to 1 just before this call. That matters because the system
            // permission dialog pauses this activity, and onPause would otherwise commit and
            // finish underneath it.
            ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION }, 1);

            return false;
        }

        // permission allowed so use location
        WeatherFetcher.updateLocation(context);


        return true;
    }

    /**
     * Starts an asynchronous interstitial load and returns at once. The callback stores the ad in
     * interstitialAd, and until it runs, an Add commit finds the field null and takes the fallback
     * path in showInterstitialAd.
     */
    public void loadInterstitialAd() {
        String adUnitId = "ca-app-pub-0000000000000000/0000000000";
        AdRequest adRequest = new AdRequest.Builder().build();
        InterstitialAd.load(
                this,
                adUnitId,
                adRequest,
                new com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback() {
                    @Override
                    public void onAdLoaded(InterstitialAd ad) {
                        interstitialAd = ad;
                        Log.i(logTag, "onAdLoaded");
                        // The full-screen callback is attached as soon as the ad arrives, so
                        // dismissal and show failures can clear the field before another show is
                        // tried.
                        ad.setFullScreenContentCallback(new FullScreenContentCallback() {
                            @Override
                            public void onAdDismissedFullScreenContent() {
                                // Clearing the field after dismissal means a later show attempt
                                // takes the fallback branch in showInterstitialAd instead of
                                // reusing the same ad.
                                interstitialAd = null;
                                Log.d("TAG", "The ad was dismissed.");
                            }

                            @Override
                            public void onAdFailedToShowFullScreenContent(com.google.android.gms.ads.AdError adError) {
                                // An ad that fails to show is dropped the same way as a dismissed
                                // one.
                                interstitialAd = null;
                                Log.d("TAG", "The ad failed to show.");
                            }

                            @Override
                            public void onAdShowedFullScreenContent() {
                                Log.d("TAG", "The ad was shown.");
                            }
                        });
                    }

                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                        Log.i(logTag, loadAdError.getMessage());
                        // A failed load leaves the field null. The next commit of the day then
                        // finds no ad and removes the stored date.
                        interstitialAd = null;

                        String error = String.format("domain: %s, code: %d, message: %s", loadAdError.getDomain(), loadAdError.getCode(), loadAdError.getMessage());
                        Log.e(logTag, error);
                    }
                });
    }

}
