/*
 * Configures one flat weather home-screen widget. onCreate reads the widget ID, starts
 * ForegroundService and calls setupViews, which fills each control from the "CWW" preferences and
 * writes every change straight back. The Add button's listener is the single commit path: it
 * answers the host with RESULT_OK and the ID, posts a widget refresh a second later and finishes.
 * btMain and onPause reach it through performClick, so nearly any pause ends configuration. Banner
 * and interstitial ads load unless the "flatweather" purchase flag is set, and setupViews flags
 * this widget as configured and deletes unflagged provider IDs.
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
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RemoteViews;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.nornevan.clockwidgetsweather.Util.ColorPickerActivity;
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
 * Acts as the widget's configuration screen: the host starts it with EXTRA_APPWIDGET_ID and reads
 * back a result whose data carries that same ID. Every setResult call in this class that passes an
 * intent uses one built with widgetId, either resultIntent or the Add path's own.
 */
public class FlatWeatherWidgetConfigureActivity extends Activity {
    /**
     * Built in onCreate from the flatweather_widget layout and used only by the Add path's delayed
     * refresh, which sets imageView17's click on it and pushes it to widgetId. onCreate creates it
     * before setupViews runs, so it exists before Add can be pressed.
     */
    private RemoteViews remoteViews;

    /**
     * Assigned in onCreate and used by the Add path's delayed refresh; removeUnconfiguredWidgets
     * fetches its own local instance instead.
     */
    private AppWidgetManager appWidgetManager;
    /**
     * Read once in onCreate. When the intent has no EXTRA_APPWIDGET_ID, as with the click intent
     * the Add path sets on the widget, it stays INVALID_APPWIDGET_ID and setupViews writes no
     * configured flag.
     */
    public int widgetId;
    /**
     * Holds only the widget ID; onCreate sets it as a cancel result and setupViews turns it into
     * RESULT_OK once every control is bound.
     */
    public Intent resultIntent;

    Context appContext;

    int status = 0;
    private final int requestCode = 123;

    Activity mainActivity;

    private Button btColor;
    private Button btPower;

    /**
     * Cached package names for the six shortcut slots. Each is filled from its preference at setup
     * and refreshed from the preference on every tap, so the preference, not the field, is the
     * source of truth.
     */
    private String selectedApp1Package;
    private String selectedApp2Package;
    private String selectedApp3Package;
    private String selectedApp4Package;
    private String selectedApp5Package;
    private String selectedApp6Package;



    private Button btApp1;
    private Button btApp2;
    private Button btApp3;
    private Button btApp4;
    private Button btApp5;
    private Button btApp6;

    private Button btAdd;
    private Button btMain;

    /**
     * Initialized during construction, before onCreate, so listeners and helpers can use it as
     * their Context at any point; it always refers to this activity.
     */
    Context activityContext=this;

    /**
     * Null until loadAd's callback delivers an ad, and null again after that ad is dismissed or
     * fails to show. showInterstitialAd reads null as not loaded, which also covers the purchased
     * case, where loadAd is never called.
     */
    private InterstitialAd interstitialAd;

    private EditText personalText;

    private EditText colorText1;
    private EditText colorText2;


    /**
     * Both show the same integer, stored under flatweather_transparency; the listener and the two
     * presets set them together.
     */
    private SeekBar transparencySeekBar;
    private TextView transparencyText;

    /**
     * Each switch mirrors one boolean key: switch1 seconds, switch2 date, switch6 darkLight,
     * switch5 fahrenheit and switch3 24h, as bound in setupViews.
     */
    private Switch secondsSwitch;
    private Switch dateSwitch;
    private Switch darkLightSwitch;
    private Switch fahrenheitSwitch;
    private Switch format24hSwitch;

    private String logTag = "flatweatherconfigure";

    /**
     * Read once from the "flatweather" key in setupViews, default false. When it is true, neither
     * ad is requested and the Add path skips the interstitial.
     */
    private boolean purchased;

    /**
     * Boxed Boolean, true for each new instance. btMain and onPause set it to false right before
     * running the Add path, so those routes never show the interstitial; nothing in this class
     * sets it back to true.
     */
    Boolean adsAllowed = true;

    private AdView adView;

    /**
     * Deletes, through an AppWidgetHost with host ID 1, every FlatWeatherWidget ID whose
     * appwidget<ID>_configured flag is not true in "CWW". setupViews calls it last, after writing
     * the flag for the current widget, so the widget being configured is kept. For example, with
     * IDs 12 and 15 and only appwidget12_configured set to true, ID 15 is deleted.
     */
    private void removeUnconfiguredWidgets() {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);
        AppWidgetHost appWidgetHost = new AppWidgetHost(this, 1);
        SharedPreferences sharedPreferences = getSharedPreferences("CWW", MODE_PRIVATE);

        // Get all App Widget Ids for the FlatWeatherWidget
        int[] allWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(this, FlatWeatherWidget.class));

        // Becomes true once any widget is found configured
        boolean configured = false;
        for (int widgetId : allWidgetIds) {
            Log.println(Log.ASSERT,"configure","Checking WidgetId " + widgetId);
            // Locale.ENGLISH keeps %d in ASCII digits, so this key matches the one setupViews
            // writes under any default locale; ID 42 gives appwidget42_configured.
            String key = String.format(Locale.ENGLISH, "appwidget%d_configured", widgetId);
            if (sharedPreferences.getBoolean(key, false)) {
                configured = true;
            } else {
                appWidgetHost.deleteAppWidgetId(widgetId);
            }
        }
        // The log reports only whether at least one ID was flagged; the IDs that were deleted are
        // not listed, only each ID checked above.
        Log.println(Log.ASSERT,"configure",(configured ? "WidgetId OK" : "WidgetId NOT OK DELETED"));

}



    /**
     * Binds every control to its key in "CWW": each one is first filled from the stored value and
     * then given a listener that writes each change back with apply(). Order matters: setText,
     * setProgress and setChecked run before their listeners are attached, so loading values does
     * not write them again. It ends by setting RESULT_OK, flagging this widget as configured and
     * pruning unflagged IDs.
     */
    private void setupViews() {
        // A plain cancel with no data. It stands only if something throws before the RESULT_OK
        // near the end of this method.
        setResult(RESULT_CANCELED);
        final SharedPreferences prefs = activityContext.getSharedPreferences("CWW", Context.MODE_PRIVATE);



        // Initialize the Mobile Ads SDK.
        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
                Log.e("ads", MobileAds.getInitializationStatus().toString());
            }
        });

        adView =  findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder()
                .build();
        purchased = prefs.getBoolean("flatweather",false);
        // Both checks test the same flag. When purchased is true, no banner and no interstitial is
        // requested, so interstitialAd stays null and adView stays empty.
        if(!purchased) {
            adView.loadAd(adRequest);
        }
        if(!purchased) {
            loadAd();
        }
        Log.e("ads",String.valueOf(adView.isActivated()));
        // Banner callbacks only log; no field or preference depends on them, so a failed banner
        // load has no effect on configuration.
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
            public void onAdFailedToLoad(LoadAdError error) {
                Log.e("ads", "adError "+ error.toString());
            }

            @Override
            public void onAdImpression() {
                Log.e("ads","");

            }

            @Override
            public void onAdOpened() {
                Log.e("ads", "onAdOpened");

            }
        });

        personalText = findViewById(R.id.ptext1);

        secondsSwitch = findViewById(R.id.switch1);

        colorText1 = findViewById(R.id.ColorText01);
        colorText2 = findViewById(R.id.ColorText02);

        transparencySeekBar = findViewById(R.id.seekbar);
        transparencyText = findViewById(R.id.transparent);

        dateSwitch = findViewById(R.id.switch2);

        darkLightSwitch = findViewById(R.id.switch6);

        fahrenheitSwitch = findViewById(R.id.switch5);
        format24hSwitch = findViewById(R.id.switch3);


        btPower = findViewById(R.id.btPower);
        // Only checks and asks. If the app is already exempt from battery optimization, a toast
        // says so. Otherwise the system request screen for this package opens, which pauses this
        // activity so that onPause commits and finishes it.
        btPower.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                intent.setAction(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
                PowerManager pm = (PowerManager) activityContext.getSystemService(Context.POWER_SERVICE);
                // isIgnoringBatteryOptimizations exists from API 23 and reports whether this
                // package is already exempt.
                boolean isIgnoringBatteryOptimizations = pm.isIgnoringBatteryOptimizations(getPackageName());
                if(isIgnoringBatteryOptimizations) {
                    Toast.makeText(activityContext, "Battery Optimization is Off, Clocks should run fine", Toast.LENGTH_LONG).show();
                }else {
                    // Two long toasts with the same text are queued back to back, so the request
                    // message stays up for two long durations while the system prompt opens.
                    for(int cnt=0; cnt<2; cnt++) {
                        Toast.makeText(activityContext, "Please Allow to stop Battery Optimization for Clocks to work", Toast.LENGTH_LONG).show();
                    }
                    // The package: Uri names this app, so the system prompt asks about this
                    // package only.
                    startActivity(new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Uri.parse("package:" + getPackageName())));
                }
                
            }
        });

        btAdd = findViewById(R.id.btAdd);
        // The single commit path, reached by a tap and by performClick from btMain and onPause. It
        // posts a widget refresh, sets RESULT_OK with the widget ID, may show the day's
        // interstitial and finishes. performClick runs it synchronously, so callers carry on after
        // finish() has been requested.
        btAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A no-argument Handler binds to the looper of the thread that creates it, here
                // the main thread. The refresh therefore runs there 1000 ms later, after finish()
                // below has been requested, and it uses only the remoteViews and appWidgetManager
                // fields with this activity as Context.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(""));
                            // FLAG_IMMUTABLE meets the Android 12 (API 31) rule that a
                            // PendingIntent must state its mutability when the app targets that
                            // level; both click intents here use request code 0.
                            PendingIntent pendingIntent = PendingIntent.getActivity(FlatWeatherWidgetConfigureActivity.this, 0, intent,
                                    PendingIntent.FLAG_IMMUTABLE);
                            remoteViews.setOnClickPendingIntent(R.id.imageView17, pendingIntent);
                            // First update: only the widget being configured gets remoteViews,
                            // with imageView17's click replaced.
                            appWidgetManager.updateAppWidget(widgetId, remoteViews);
                            ComponentName widget = new ComponentName(activityContext, FlatWeatherWidget.class);
                            RemoteViews updateviews = new RemoteViews(activityContext.getPackageName(), R.layout.flatweather_widget);
                            Intent thisintent = new Intent(activityContext, FlatWeatherWidgetConfigureActivity.class);
                            updateviews.setOnClickPendingIntent(R.id.imageView17,
                                    PendingIntent.getActivity(activityContext, 0, thisintent, PendingIntent.FLAG_IMMUTABLE));
                            // Second update: updateAppWidget with a ComponentName replaces the
                            // views of every instance of the provider with this freshly inflated
                            // layout, whose only change is an imageView17 click that opens this
                            // configure activity. That intent carries no EXTRA_APPWIDGET_ID, so a
                            // launch from the widget starts with INVALID_APPWIDGET_ID.
                            appWidgetManager.updateAppWidget(widget, updateviews);
                        } finally {
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(""));
                            PendingIntent pendingIntent = PendingIntent.getActivity(FlatWeatherWidgetConfigureActivity.this, 0, intent,
                                    PendingIntent.FLAG_IMMUTABLE);
                            remoteViews.setOnClickPendingIntent(R.id.imageView17, pendingIntent);
                            appWidgetManager.updateAppWidget(widgetId, remoteViews);
                            ComponentName widget = new ComponentName(activityContext, FlatWeatherWidget.class);
                            RemoteViews updateviews = new RemoteViews(activityContext.getPackageName(), R.layout.flatweather_widget);
                            Intent thisintent = new Intent(activityContext, FlatWeatherWidgetConfigureActivity.class);
                            updateviews.setOnClickPendingIntent(R.id.imageView17,
                                    PendingIntent.getActivity(activityContext, 0, thisintent, PendingIntent.FLAG_IMMUTABLE));
                            appWidgetManager.updateAppWidget(widget, updateviews);
                        }
                    }
                }, 1000);
                Intent resultValue = new Intent();
                resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
                // A fresh intent carrying the widget ID. The host keeps a newly placed widget only
                // on RESULT_OK with this ID, and a later setResult before finish() replaces the
                // earlier result.
                setResult(RESULT_OK, resultValue);
                // Once per day, in the default locale. For example, the first Add on a day formats
                // "yyyy-MM-dd", finds no match with the stored day, and may show an ad; later Adds
                // that day match and skip it. The date is stored even when no ad is shown
                // (purchased, or adsAllowed false), so a pause-driven Add uses up that day's slot;
                // an interstitial that had not loaded clears it again.
                String lastRunDate = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date());
                if (!lastRunDate.equals(prefs.getString("flatweather_last_run_date", ""))) {
                    Log.e(logTag, "run once pr day: ");
                    prefs.edit().putString("flatweather_last_run_date", lastRunDate).apply();
                    // adsAllowed is false whenever btMain or onPause triggered this click, so only
                    // a direct tap on Add can reach showInterstitialAd.
                    if (!purchased && adsAllowed) {
                        showInterstitialAd();
                    }
                }
                // The posted Runnable keeps this activity reachable, so the refresh still runs
                // after finish().
                finish();
            }
        });

        btMain = findViewById(R.id.btMain);
        
        // Opens PurchaseActivity and then commits through the Add path with adsAllowed cleared, so
        // this screen finishes behind the purchase screen without showing an interstitial. The
        // pause that follows runs the Add path once more from onPause: another refresh is posted
        // and the same result is set again. Its date check matches the day that the first run
        // stored or found, so it does nothing further.
        btMain.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(FlatWeatherWidgetConfigureActivity.this, PurchaseActivity.class);
                startActivity(intent);
                adsAllowed = false;
                btAdd.performClick();
            }
        });

        // First of six shortcut slots that share one pattern. The preference
        // flatweather_btAppNPref (N from 1 to 6) holds a package name or the empty string. A tap
        // launches the stored app, or opens a picker when the slot is empty, and a long press
        // always opens the picker.
        btApp1 = findViewById(R.id.btApp1);
         

        selectedApp1Package = prefs.getString("flatweather_btApp1Pref", "");
        // Startup restore: the button shows the stored app's icon above its label on a transparent
        // background. A package that is no longer installed throws NameNotFoundException, which is
        // printed; the button keeps its laid-out look and the preference keeps the old name.
        if(!selectedApp1Package.equals("")) {
            try {
                ApplicationInfo applicationInfo = getPackageManager().getApplicationInfo(selectedApp1Package, 0);
                Drawable appIcon = getPackageManager().getApplicationIcon(selectedApp1Package);
                String appLabel = getPackageManager().getApplicationLabel(applicationInfo).toString();
                appIcon.setBounds(0, 0, 110, 110);
                btApp1.setCompoundDrawables(null, appIcon, null, null);
                btApp1.setText(appLabel);
                btApp1.setBackgroundColor(Color.TRANSPARENT);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }

        // Reads the preference again instead of trusting selectedApp1Package, because the pickers
        // write only the preference. The first tap on an empty slot therefore assigns an app, and
        // every later tap launches it.
        btApp1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectedApp1Package = prefs.getString("flatweather_btApp1Pref", "");
                if (!selectedApp1Package.equals("")) {
                    // Button clicked
                    try {
                        // Exceptions from launching are caught, and a tap that cannot start the
                        // app shows a toast.
                        Intent launchIntent = getPackageManager().getLaunchIntentForPackage(selectedApp1Package);
                        startActivity(launchIntent);
                    } catch (Exception e) {
                        Toast.makeText(activityContext, "App cannot be opened", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    // Gather installed apps
                    List<String> applications = new ArrayList<>();

                    PackageManager pm = getPackageManager();
                    // On Android 11 and later, which packages this returns depends on the app's
                    // declared package visibility, so the picker can list fewer apps than are
                    // installed.
                    List<ApplicationInfo> packages = pm.getInstalledApplications(PackageManager.GET_META_DATA);
                    List<ApplicationInfo> packagesToRemove = new ArrayList<>();

                    for (ApplicationInfo packageInfo : packages) {
                        // Packages with no launcher entry are collected and removed after the
                        // loop, because removing from packages inside the for-each would throw
                        // ConcurrentModificationException. Each listed app therefore had a launch
                        // intent when the list was built, the same call the tap path launches
                        // with.
                        if (getPackageManager().getLaunchIntentForPackage(packageInfo.packageName) == null) {
                            packagesToRemove.add(packageInfo);
                        }
                    }

                    packages.removeAll(packagesToRemove);

                    // DisplayNameComparator compares the labels PackageManager loads using a
                    // locale Collator, so the order follows the user's language rather than raw
                    // character codes; for example, calculator sorts before Camera.
                    Collections.sort(packages, new ApplicationInfo.DisplayNameComparator(pm));

                    // Builds the labels in the same order as packages. The dialog reports only a
                    // row position, so row i of applications has to name packages.get(i), and the
                    // two lists must stay one entry each, in step.
                    for (ApplicationInfo packageInfo : packages) {
                        try {
                            ApplicationInfo applicationInfo = getPackageManager().getApplicationInfo(packageInfo.packageName, 0);
                            String appLabel = getPackageManager().getApplicationLabel(applicationInfo).toString();
                            applications.add(appLabel);
                        } catch (PackageManager.NameNotFoundException e) {
                            e.printStackTrace();
                        }
                    }

                    // Create dialog
                    AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activityContext);
                    dialogBuilder.setTitle("Select App");
                    // simple_spinner_dropdown_item is a platform single-text row, so each label
                    // shows as plain text without an icon.
                    ArrayAdapter<String> adapter = new ArrayAdapter<String>(activityContext, android.R.layout.simple_spinner_dropdown_item, applications);
                    dialogBuilder.setAdapter(adapter, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            // which is the tapped row. It indexes packages, the sorted list this
                            // click captured, so a choice maps to the package at that position.
                            String packageName = packages.get(which).packageName;
                            Log.println(Log.ASSERT,"Appbutton", "App Clicked: " + packageName);
                            SharedPreferences.Editor editor = prefs.edit();
                            editor.putString("flatweather_btApp1Pref", packageName);
                            // apply() updates the in-memory preferences at once and writes the
                            // file in the background, so the next tap on this slot already reads
                            // the new package.
                            editor.apply();

                            // Same icon-and-label refresh as at startup, so the slot shows its new
                            // app right away without reopening the screen.
                            try {
                                ApplicationInfo applicationInfo = getPackageManager().getApplicationInfo(packageName, 0);
                                Drawable appIcon = getPackageManager().getApplicationIcon(packageName);
                                String appLabel = getPackageManager().getApplicationLabel(applicationInfo).toString();
                                appIcon.setBounds(0, 0, 110, 110);
                                btApp1.setCompoundDrawables(null, appIcon, null, null);
                                btApp1.setText(appLabel);
                                btApp1.setBackgroundColor(Color.TRANSPARENT);
                            } catch (PackageManager.NameNotFoundException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                    dialogBuilder.show();
                }
            }
        });

        // A long press always opens the picker, even for a filled slot, and it is the only way
        // here to change an app already assigned. Returning true consumes the gesture, so the
        // click listener does not also fire and launch the old app.
        btApp1.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // Gather installed apps
                List<String> applications = new ArrayList<>();

                PackageManager pm = getPackageManager();
                List<ApplicationInfo> packages = pm.getInstalledApplications(PackageManager.GET_META_DATA);
                List<ApplicationInfo> packagesToRemove = new ArrayList<>();

                for (ApplicationInfo packageInfo : packages) {
                    if (getPackageManager().getLaunchIntentForPackage(packageInfo.packageName) == null) {
                        packagesToRemove.add(packageInfo);
                    }
                }

                packages.removeAll(packagesToRemove);

                Collections.sort(packages, new ApplicationInfo.DisplayNameComparator(pm));

                for (ApplicationInfo packageInfo : packages) {
                    try {
                        ApplicationInfo applicationInfo = getPackageManager().getApplicationInfo(packageInfo.packageName, 0);
                        String appLabel = getPackageManager().getApplicationLabel(applicationInfo).toString();
                        applications.add(appLabel);
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }
                }

                // Create dialog
                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activityContext);
                dialogBuilder.setTitle("Select App");
                ArrayAdapter<String> adapter = new ArrayAdapter<String>(activityContext, android.R.layout.simple_spinner_dropdown_item,
                        applications);
                dialogBuilder.setAdapter(adapter, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // Saves and refreshes exactly as the tap picker does; only the log text
                        // differs.
                        String packageName = packages.get(which).packageName;
                        Log.println(Log.ASSERT,"Appbutton", "App Clicked Longclicked: " + packageName);

                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putString("flatweather_btApp1Pref", packageName);
                        editor.apply();

                        try {
                            ApplicationInfo applicationInfo = getPackageManager().getApplicationInfo(packageName, 0);
                            Drawable appIcon = getPackageManager().getApplicationIcon(packageName);
                            String appLabel = getPackageManager().getApplicationLabel(applicationInfo).toString();
                            appIcon.setBounds(0, 0, 110, 110);
                            btApp1.setCompoundDrawables(null, appIcon, null, null);
                            btApp1.setText(appLabel);
                            btApp1.setBackgroundColor(Color.TRANSPARENT);
                        } catch (PackageManager.NameNotFoundException e) {
                            e.printStackTrace();
                        }
                    }
                });
                dialogBuilder.show();
                return true;
            }
        });

        // Second button:

        btApp2 = findViewById(R.id.btApp2);
        // Slot two restores from flatweather_btApp2Pref the same way as slot one; the empty-string
        // check skips the PackageManager lookups when nothing is assigned.
        selectedApp2Package = prefs.getString("flatweather_btApp2Pref", "");
        if(!selectedApp2Package.equals("")) {
            try {
                ApplicationInfo applicationInfo = getPackageManager().getApplicationInfo(selectedApp2Package, 0);
                Drawable appIcon = getPackageManager().getApplicationIcon(selectedApp2Package);
                String appLabel = getPackageManager().getApplicationLabel(applicationInfo).toString();
                appIcon.setBounds(0, 0, 110, 110);
                btApp2.setCompoundDrawables(null, appIcon, null, null);
                btApp2.setText(appLabel);
                btApp2.setBackgroundColor(Color.TRANSPARENT);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }

        btApp2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // selectedApp2Package is overwritten with the stored value on each tap, so a
                // choice made through either picker for slot two counts from the next tap.
                selectedApp2Package = prefs.getString("flatweather_btApp2Pref", "");
                if (!selectedApp2Package.equals("")) {
                    // Button clicked
                    try {
                        Intent launchIntent = getPackageManager().getLaunchIntentForPackage(selectedApp2Package);
                        // A failed start, for example when no activity accepts the intent, lands
                        // in the catch and shows the cannot-open toast instead of propagating.
                        startActivity(launchIntent);
                    } catch (Exception e) {
                        Toast.makeText(activityContext, "App cannot be opened", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    // Gather installed apps
                    List<String> applications = new ArrayList<>();

                    PackageManager pm = getPackageManager();
                    // The list is rebuilt from PackageManager on each open, so apps installed
                    // since the previous open appear and removed ones drop out.
                    List<ApplicationInfo> packages = pm.getInstalledApplications(PackageManager.GET_META_DATA);
                    List<ApplicationInfo> packagesToRemove = new ArrayList<>();

                    for (ApplicationInfo packageInfo : packages) {
                        if (getPackageManager().getLaunchIntentForPackage(packageInfo.packageName) == null) {
                            packagesToRemove.add(packageInfo);
                        }
                    }

                    packages.removeAll(packagesToRemove);

                    Collections.sort(packages, new ApplicationInfo.DisplayNameComparator(pm));

                    for (ApplicationInfo packageInfo : packages) {
                        try {
                            ApplicationInfo applicationInfo = getPackageManager().getApplicationInfo(packageInfo.packageName, 0);
                            String appLabel = getPackageManager().getApplicationLabel(applicationInfo).toString();
                            applications.add(appLabel);
                        } catch (PackageManager.NameNotFoundException e) {
                            e.printStackTrace();
                        }
                    }

                    // Create dialog
                    AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activityContext);
                    dialogBuilder.setTitle("Select App");
                    ArrayAdapter<String> adapter = new ArrayAdapter<String>(activityContext, android.R.layout.simple_spinner_dropdown_item, applications);
                    dialogBuilder.setAdapter(adapter, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            String packageName = packages.get(which).packageName;
                            Log.println(Log.ASSERT,"Appbutton", "App Clicked: " + packageName);
                            SharedPreferences.Editor editor = prefs.edit();
                            editor.putString("flatweather_btApp2Pref", packageName);
                            editor.apply();

                            try {
                                ApplicationInfo applicationInfo = getPackageManager().getApplicationInfo(packageName, 0);
                                Drawable appIcon = getPackageManager().getApplicationIcon(packageName);
                                String appLabel = getPackageManager().getApplicationLabel(applicationInfo).toString();
                                appIcon.setBounds(0, 0, 110, 110);
                                btApp2.setCompoundDrawables(null, appIcon, null, null);
                                btApp2.setText(appLabel);
                                btApp2.setBackgroundColor(Color.TRANSPARENT);
                            } catch (PackageManager.NameNotFoundException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                    dialogBuilder.show();
                }
            }
        });

        // Long press on slot two: picker only, whatever is stored, and true is returned so the tap
        // listener stays silent.
        btApp2.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // Gather installed apps
                List<String> applications = new ArrayList<>();

                PackageManager pm = getPackageManager();
                List<ApplicationInfo> packages = pm.getInstalledApplications(PackageManager.GET_META_DATA);
                List<ApplicationInfo> packagesToRemove = new ArrayList<>();

                for (ApplicationInfo packageInfo : packages) {
                    if (getPackageManager().getLaunchIntentForPackage(packageInfo.packageName) == null) {
                        packagesToRemove.add(packageInfo);
                    }
                }

                packages.removeAll(packagesToRemove);

                Collections.sort(packages, new ApplicationInfo.DisplayNameComparator(pm));

                for (ApplicationInfo packageInfo : packages) {
                    try {
                        ApplicationInfo applicationInfo = getPackageManager().getApplicationInfo(packageInfo.packageName, 0);
                        String appLabel = getPackageManager().getApplicationLabel(applicationInfo).toString();
                        applications.add(appLabel);
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }
                }

                // Create dialog
                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activityContext);
                dialogBuilder.setTitle("Select App");
                ArrayAdapter<String> adapter = new ArrayAdapter<String>(activityContext, android.R.layout.simple_spinner_dropdown_item,
                        applications);
                dialogBuilder.setAdapter(adapter, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        String packageName = packages.get(which).packageName;
                        Log.println(Log.ASSERT,"Appbutton", "App Clicked Longclicked: " + packageName);

                        SharedPreferences.Editor editor = prefs.edit();
                        // Overwrites any earlier choice for slot two; the old package name is not
                        // kept anywhere.
                        editor.putString("flatweather_btApp2Pref", packageName);
                        editor.apply();

                        try {
                            ApplicationInfo applicationInfo = getPackageManager().getApplicationInfo(packageName, 0);
                            Drawable appIcon = getPackageManager().getApplicationIcon(packageName);
                            String appLabel = getPackageManager().getApplicationLabel(applicationInfo).toString();
                            appIcon.setBounds(0, 0, 110, 110);
                            btApp2.setCompoundDrawables(null, appIcon, null, null);
                            btApp2.setText(appLabel);
                            btApp2.setBackgroundColor(Color.TRANSPARENT);
                        } catch (PackageManager.NameNotFoundException e) {
                            e.printStackTrace();
                        }
                    }
                });
                dialogBuilder.show();
                return true;
            }
        });

        btApp3 = findViewById(R.id.btApp3);

        // Slot three restore. A drawable from PackageManager starts with empty bounds, and
        // setCompoundDrawables draws with the bounds it is given, so setBounds to 110 by 110 is
        // what makes the icon visible.
        selectedApp3Package = prefs.getString("flatweather_btApp3Pref", "");
        if(!selectedApp3Package.equals("")) {
            try {
                ApplicationInfo applicationInfo = getPackageManager().getApplicationInfo(selectedApp3Package, 0);
                Drawable appIcon = getPackageManager().getApplicationIcon(selectedApp3Package);
                String appLabel = getPackageManager().getApplicationLabel(applicationInfo).toString();
                appIcon.setBounds(0, 0, 110, 110);
                btApp3.setCompoundDrawables(null, appIcon, null, null);
                btApp3.setText(appLabel);
                btApp3.setBackgroundColor(Color.TRANSPARENT);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }

        btApp3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Same launch-or-pick decision as the other slots, keyed on
                // flatweather_btApp3Pref.
                selectedApp3Package = prefs.getString("flatweather_btApp3Pref", "");
                if (!selectedApp3Package.equals("")) {
                    // Button clicked
                    try {
                        Intent launchIntent = getPackageManager().getLaunchIntentForPackage(selectedApp3Package);
                        startActivity(launchIntent);
                    } catch (Exception e) {
                        Toast.makeText(activityContext, "App cannot be opened", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    // Gather installed apps
                    List<String> applications = new ArrayList<>();

                    PackageManager pm = getPackageManager();
                    List<ApplicationInfo> packages = pm.getInstalledApplications(PackageManager.GET_META_DATA);
                    List<ApplicationInfo> packagesToRemove = new ArrayList<>();

                    for (ApplicationInfo packageInfo : packages) {
                        // Each installed app costs one getLaunchIntentForPackage call here, and
                        // each survivor one more lookup below, all on the main thread during the
                        // tap, so the dialog appears only after the whole scan.
                        if (getPackageManager().getLaunchIntentForPackage(packageInfo.packageName) == null) {
                            packagesToRemove.add(packageInfo);
                        }
                    }

                    packages.removeAll(packagesToRemove);

                    Collections.sort(packages, new ApplicationInfo.DisplayNameComparator(pm));

                    for (ApplicationInfo packageInfo : packages) {
                        try {
                            ApplicationInfo applicationInfo = getPackageManager().getApplicationInfo(packageInfo.packageName, 0);
                            String appLabel = getPackageManager().getApplicationLabel(applicationInfo).toString();
                            applications.add(appLabel);
                        } catch (PackageManager.NameNotFoundException e) {
                            e.printStackTrace();
                        }
                    }

                    // Create dialog
                    AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activityContext);
                    dialogBuilder.setTitle("Select App");
                    ArrayAdapter<String> adapter = new ArrayAdapter<String>(activityContext, android.R.layout.simple_spinner_dropdown_item, applications);
                    dialogBuilder.setAdapter(adapter, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The dialog is dismissed before the preference write and the icon
                            // lookup run; nothing after this needs it to be visible.
                            dialog.dismiss();
                            String packageName = packages.get(which).packageName;
                            Log.println(Log.ASSERT,"Appbutton", "App Clicked: " + packageName);
                            SharedPreferences.Editor editor = prefs.edit();
                            editor.putString("flatweather_btApp3Pref", packageName);
                            editor.apply();

                            try {
                                ApplicationInfo applicationInfo = getPackageManager().getApplicationInfo(packageName, 0);
                                Drawable appIcon = getPackageManager().getApplicationIcon(packageName);
                                String appLabel = getPackageManager().getApplicationLabel(applicationInfo).toString();
                                appIcon.setBounds(0, 0, 110, 110);
                                btApp3.setCompoundDrawables(null, appIcon, null, null);
                                btApp3.setText(appLabel);
                                btApp3.setBackgroundColor(Color.TRANSPARENT);
                            } catch (PackageManager.NameNotFoundException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                    dialogBuilder.show();
                }
            }
        });

        // Long press for slot three follows slot one's long-press path with this slot's key.
        btApp3.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // Gather installed apps
                List<String> applications = new ArrayList<>();

                PackageManager pm = getPackageManager();
                List<ApplicationInfo> packages = pm.getInstalledApplications(PackageManager.GET_META_DATA);
                List<ApplicationInfo> packagesToRemove = new ArrayList<>();

                for (ApplicationInfo packageInfo : packages) {
                    if (getPackageManager().getLaunchIntentForPackage(packageInfo.packageName) == null) {
                        packagesToRemove.add(packageInfo);
                    }
                }

                packages.removeAll(packagesToRemove);

                Collections.sort(packages, new ApplicationInfo.DisplayNameComparator(pm));

                for (ApplicationInfo packageInfo : packages) {
                    try {
                        ApplicationInfo applicationInfo = getPackageManager().getApplicationInfo(packageInfo.packageName, 0);
                        String appLabel = getPackageManager().getApplicationLabel(applicationInfo).toString();
                        applications.add(appLabel);
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }
                }

                // Create dialog
                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activityContext);
                dialogBuilder.setTitle("Select App");
                ArrayAdapter<String> adapter = new ArrayAdapter<String>(activityContext, android.R.layout.simple_spinner_dropdown_item,
                        applications);
                dialogBuilder.setAdapter(adapter, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        String packageName = packages.get(which).packageName;
                        Log.println(Log.ASSERT,"Appbutton", "App Clicked Longclicked: " + packageName);

                        SharedPreferences.Editor editor = prefs.edit();
                        // The key written here must match the one read at startup and on tap,
                        // flatweather_btApp3Pref, for the choice to show up in either place.
                        editor.putString("flatweather_btApp3Pref", packageName);
                        editor.apply();

                        try {
                            ApplicationInfo applicationInfo = getPackageManager().getApplicationInfo(packageName, 0);
                            Drawable appIcon = getPackageManager().getApplicationIcon(packageName);
                            String appLabel = getPackageManager().getApplicationLabel(applicationInfo).toString();
                            appIcon.setBounds(0, 0, 110, 110);
                            btApp3.setCompoundDrawables(null, appIcon, null, null);
                            btApp3.setText(appLabel);
                            btApp3.setBackgroundColor(Color.TRANSPARENT);
                        } catch (PackageManager.NameNotFoundException e) {
                            e.printStackTrace();
                        }
                    }
                });
                dialogBuilder.show();
                return true;
            }
        });

        // Fourth button:

        btApp4 = findViewById(R.id.btApp4);

        // Slot four restore. The 110 bounds are raw pixels, not density-independent units, so the
        // icon looks smaller on denser screens.
        selectedApp4Package = prefs.getString("flatweather_btApp4Pref", "");
        if(!selectedApp4Package.equals("")) {
            try {
                ApplicationInfo applicationInfo = getPackageManager().getApplicationInfo(selectedApp4Package, 0);
                Drawable appIcon = getPackageManager().getApplicationIcon(selectedApp4Package);
                String appLabel = getPackageManager().getApplicationLabel(applicationInfo).toString();
                appIcon.setBounds(0, 0, 110, 110);
                btApp4.setCompoundDrawables(null, appIcon, null, null);
                btApp4.setText(appLabel);
                btApp4.setBackgroundColor(Color.TRANSPARENT);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }

        btApp4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Slot four's tap reads flatweather_btApp4Pref afresh; the empty string is the
                // only value treated as unassigned.
                selectedApp4Package = prefs.getString("flatweather_btApp4Pref", "");
                if (!selectedApp4Package.equals("")) {
                    // Button clicked
                    try {
                        Intent launchIntent = getPackageManager().getLaunchIntentForPackage(selectedApp4Package);
                        startActivity(launchIntent);
                    } catch (Exception e) {
                        Toast.makeText(activityContext, "App cannot be opened", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    // Gather installed apps
                    List<String> applications = new ArrayList<>();

                    PackageManager pm = getPackageManager();
                    List<ApplicationInfo> packages = pm.getInstalledApplications(PackageManager.GET_META_DATA);
                    List<ApplicationInfo> packagesToRemove = new ArrayList<>();

                    for (ApplicationInfo packageInfo : packages) {
                        if (getPackageManager().getLaunchIntentForPackage(packageInfo.packageName) == null) {
                            packagesToRemove.add(packageInfo);
                        }
                    }

                    // packagesToRemove holds the very objects taken from packages, so removeAll
                    // drops exactly those entries and keeps the rest in their original order until
                    // the sort below.
                    packages.removeAll(packagesToRemove);

                    Collections.sort(packages, new ApplicationInfo.DisplayNameComparator(pm));

                    for (ApplicationInfo packageInfo : packages) {
                        try {
                            ApplicationInfo applicationInfo = getPackageManager().getApplicationInfo(packageInfo.packageName, 0);
                            String appLabel = getPackageManager().getApplicationLabel(applicationInfo).toString();
                            applications.add(appLabel);
                        } catch (PackageManager.NameNotFoundException e) {
                            e.printStackTrace();
                        }
                    }

                    // Create dialog
                    AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activityContext);
                    dialogBuilder.setTitle("Select App");
                    ArrayAdapter<String> adapter = new ArrayAdapter<String>(activityContext, android.R.layout.simple_spinner_dropdown_item, applications);
                    dialogBuilder.setAdapter(adapter, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            // Log.ASSERT is the highest log priority, so these selection lines
                            // print under any logcat filter level.
                            String packageName = packages.get(which).packageName;
                            Log.println(Log.ASSERT,"Appbutton", "App Clicked: " + packageName);
                            SharedPreferences.Editor editor = prefs.edit();
                            editor.putString("flatweather_btApp4Pref", packageName);
                            editor.apply();

                            try {
                                ApplicationInfo applicationInfo = getPackageManager().getApplicationInfo(packageName, 0);
                                Drawable appIcon = getPackageManager().getApplicationIcon(packageName);
                                String appLabel = getPackageManager().getApplicationLabel(applicationInfo).toString();
                                appIcon.setBounds(0, 0, 110, 110);
                                btApp4.setCompoundDrawables(null, appIcon, null, null);
                                btApp4.setText(appLabel);
                                btApp4.setBackgroundColor(Color.TRANSPARENT);
                            } catch (PackageManager.NameNotFoundException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                    dialogBuilder.show();
                }
            }
        });

        // Slot four long press: always the picker, with the click suppressed by returning true.
        btApp4.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // Gather installed apps
                List<String> applications = new ArrayList<>();

                PackageManager pm = getPackageManager();
                List<ApplicationInfo> packages = pm.getInstalledApplications(PackageManager.GET_META_DATA);
                List<ApplicationInfo> packagesToRemove = new ArrayList<>();

                for (ApplicationInfo packageInfo : packages) {
                    if (getPackageManager().getLaunchIntentForPackage(packageInfo.packageName) == null) {
                        packagesToRemove.add(packageInfo);
                    }
                }

                packages.removeAll(packagesToRemove);

                Collections.sort(packages, new ApplicationInfo.DisplayNameComparator(pm));

                for (ApplicationInfo packageInfo : packages) {
                    try {
                        ApplicationInfo applicationInfo = getPackageManager().getApplicationInfo(packageInfo.packageName, 0);
                        String appLabel = getPackageManager().getApplicationLabel(applicationInfo).toString();
                        applications.add(appLabel);
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }
                }

                // Create dialog
                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activityContext);
                dialogBuilder.setTitle("Select App");
                ArrayAdapter<String> adapter = new ArrayAdapter<String>(activityContext, android.R.layout.simple_spinner_dropdown_item,
                        applications);
                dialogBuilder.setAdapter(adapter, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        String packageName = packages.get(which).packageName;
                        Log.println(Log.ASSERT,"Appbutton", "App Clicked Longclicked: " + packageName);

                        SharedPreferences.Editor editor = prefs.edit();
                        // Stores the chosen package for slot four; the restore block above reads
                        // this key on the next setup.
                        editor.putString("flatweather_btApp4Pref", packageName);
                        editor.apply();

                        try {
                            ApplicationInfo applicationInfo = getPackageManager().getApplicationInfo(packageName, 0);
                            Drawable appIcon = getPackageManager().getApplicationIcon(packageName);
                            String appLabel = getPackageManager().getApplicationLabel(applicationInfo).toString();
                            appIcon.setBounds(0, 0, 110, 110);
                            btApp4.setCompoundDrawables(null, appIcon, null, null);
                            btApp4.setText(appLabel);
                            btApp4.setBackgroundColor(Color.TRANSPARENT);
                        } catch (PackageManager.NameNotFoundException e) {
                            e.printStackTrace();
                        }
                    }
                });
                dialogBuilder.show();
                return true;
            }
        });

        // 5th Button:

        btApp5 = findViewById(R.id.btApp5);

        // Slot five restore, key flatweather_btApp5Pref. An error is printed only when a stored
        // package cannot be found, never for an empty slot.
        selectedApp5Package = prefs.getString("flatweather_btApp5Pref", "");
        if(!selectedApp5Package.equals("")) {
            try {
                ApplicationInfo applicationInfo = getPackageManager().getApplicationInfo(selectedApp5Package, 0);
                Drawable appIcon = getPackageManager().getApplicationIcon(selectedApp5Package);
                String appLabel = getPackageManager().getApplicationLabel(applicationInfo).toString();
                appIcon.setBounds(0, 0, 110, 110);
                btApp5.setCompoundDrawables(null, appIcon, null, null);
                btApp5.setText(appLabel);
                btApp5.setBackgroundColor(Color.TRANSPARENT);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }

        btApp5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Slot five tap: launch when a package is stored, picker otherwise.
                selectedApp5Package = prefs.getString("flatweather_btApp5Pref", "");
                if (!selectedApp5Package.equals("")) {
                    // Button clicked
                    try {
                        Intent launchIntent = getPackageManager().getLaunchIntentForPackage(selectedApp5Package);
                        startActivity(launchIntent);
                    } catch (Exception e) {
                        Toast.makeText(activityContext, "App cannot be opened", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    // Gather installed apps
                    List<String> applications = new ArrayList<>();

                    PackageManager pm = getPackageManager();
                    List<ApplicationInfo> packages = pm.getInstalledApplications(PackageManager.GET_META_DATA);
                    List<ApplicationInfo> packagesToRemove = new ArrayList<>();

                    for (ApplicationInfo packageInfo : packages) {
                        if (getPackageManager().getLaunchIntentForPackage(packageInfo.packageName) == null) {
                            packagesToRemove.add(packageInfo);
                        }
                    }

                    packages.removeAll(packagesToRemove);

                    // Sorting happens before the labels are collected, so label order and package
                    // order come out the same by construction.
                    Collections.sort(packages, new ApplicationInfo.DisplayNameComparator(pm));

                    for (ApplicationInfo packageInfo : packages) {
                        try {
                            ApplicationInfo applicationInfo = getPackageManager().getApplicationInfo(packageInfo.packageName, 0);
                            String appLabel = getPackageManager().getApplicationLabel(applicationInfo).toString();
                            applications.add(appLabel);
                        } catch (PackageManager.NameNotFoundException e) {
                            e.printStackTrace();
                        }
                    }

                    // Create dialog
                    AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activityContext);
                    dialogBuilder.setTitle("Select App");
                    ArrayAdapter<String> adapter = new ArrayAdapter<String>(activityContext, android.R.layout.simple_spinner_dropdown_item, applications);
                    dialogBuilder.setAdapter(adapter, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            // packages here is the list built for this tap and captured by the
                            // dialog listener; a second tap builds and captures a new one.
                            String packageName = packages.get(which).packageName;
                            Log.println(Log.ASSERT,"Appbutton", "App Clicked: " + packageName);
                            SharedPreferences.Editor editor = prefs.edit();
                            editor.putString("flatweather_btApp5Pref", packageName);
                            editor.apply();

                            try {
                                ApplicationInfo applicationInfo = getPackageManager().getApplicationInfo(packageName, 0);
                                Drawable appIcon = getPackageManager().getApplicationIcon(packageName);
                                String appLabel = getPackageManager().getApplicationLabel(applicationInfo).toString();
                                appIcon.setBounds(0, 0, 110, 110);
                                btApp5.setCompoundDrawables(null, appIcon, null, null);
                                btApp5.setText(appLabel);
                                btApp5.setBackgroundColor(Color.TRANSPARENT);
                            } catch (PackageManager.NameNotFoundException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                    dialogBuilder.show();
                }
            }
        });

        // Slot five long press, same shape as the others; the list is built on the main thread
        // before the dialog can open.
        btApp5.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // Gather installed apps
                List<String> applications = new ArrayList<>();

                PackageManager pm = getPackageManager();
                List<ApplicationInfo> packages = pm.getInstalledApplications(PackageManager.GET_META_DATA);
                List<ApplicationInfo> packagesToRemove = new ArrayList<>();

                for (ApplicationInfo packageInfo : packages) {
                    if (getPackageManager().getLaunchIntentForPackage(packageInfo.packageName) == null) {
                        packagesToRemove.add(packageInfo);
                    }
                }

                packages.removeAll(packagesToRemove);

                Collections.sort(packages, new ApplicationInfo.DisplayNameComparator(pm));

                for (ApplicationInfo packageInfo : packages) {
                    try {
                        ApplicationInfo applicationInfo = getPackageManager().getApplicationInfo(packageInfo.packageName, 0);
                        String appLabel = getPackageManager().getApplicationLabel(applicationInfo).toString();
                        applications.add(appLabel);
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }
                }

                // Create dialog
                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activityContext);
                dialogBuilder.setTitle("Select App");
                ArrayAdapter<String> adapter = new ArrayAdapter<String>(activityContext, android.R.layout.simple_spinner_dropdown_item,
                        applications);
                dialogBuilder.setAdapter(adapter, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        String packageName = packages.get(which).packageName;
                        Log.println(Log.ASSERT,"Appbutton", "App Clicked Longclicked: " + packageName);

                        SharedPreferences.Editor editor = prefs.edit();
                        // Slot five's choice persists in "CWW" and outlives this activity
                        // finishing.
                        editor.putString("flatweather_btApp5Pref", packageName);
                        editor.apply();

                        try {
                            ApplicationInfo applicationInfo = getPackageManager().getApplicationInfo(packageName, 0);
                            Drawable appIcon = getPackageManager().getApplicationIcon(packageName);
                            String appLabel = getPackageManager().getApplicationLabel(applicationInfo).toString();
                            appIcon.setBounds(0, 0, 110, 110);
                            btApp5.setCompoundDrawables(null, appIcon, null, null);
                            btApp5.setText(appLabel);
                            btApp5.setBackgroundColor(Color.TRANSPARENT);
                        } catch (PackageManager.NameNotFoundException e) {
                            e.printStackTrace();
                        }
                    }
                });
                dialogBuilder.show();
                return true;
            }
        });

        // Button 6
        btApp6 = findViewById(R.id.btApp6);
        // Last shortcut slot, key flatweather_btApp6Pref; it is restored before its listeners are
        // set, like the others.
        selectedApp6Package = prefs.getString("flatweather_btApp6Pref", "");
        if(!selectedApp6Package.equals("")) {
            try {
                ApplicationInfo applicationInfo = getPackageManager().getApplicationInfo(selectedApp6Package, 0);
                Drawable appIcon = getPackageManager().getApplicationIcon(selectedApp6Package);
                String appLabel = getPackageManager().getApplicationLabel(applicationInfo).toString();
                appIcon.setBounds(0, 0, 110, 110);
                btApp6.setCompoundDrawables(null, appIcon, null, null);
                btApp6.setText(appLabel);
                btApp6.setBackgroundColor(Color.TRANSPARENT);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }

        btApp6.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Slot six tap. The intent from getLaunchIntentForPackage targets the package's
                // main launcher activity.
                selectedApp6Package = prefs.getString("flatweather_btApp6Pref", "");
                if (!selectedApp6Package.equals("")) {
                    // Button clicked
                    try {
                        Intent launchIntent = getPackageManager().getLaunchIntentForPackage(selectedApp6Package);
                        startActivity(launchIntent);
                    } catch (Exception e) {
                        Toast.makeText(activityContext, "App cannot be opened", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    // Gather installed apps
                    List<String> applications = new ArrayList<>();

                    PackageManager pm = getPackageManager();
                    List<ApplicationInfo> packages = pm.getInstalledApplications(PackageManager.GET_META_DATA);
                    List<ApplicationInfo> packagesToRemove = new ArrayList<>();

                    for (ApplicationInfo packageInfo : packages) {
                        if (getPackageManager().getLaunchIntentForPackage(packageInfo.packageName) == null) {
                            packagesToRemove.add(packageInfo);
                        }
                    }

                    packages.removeAll(packagesToRemove);

                    // Collections.sort is stable, so apps whose labels compare equal keep the
                    // order they had in the installed list.
                    Collections.sort(packages, new ApplicationInfo.DisplayNameComparator(pm));

                    for (ApplicationInfo packageInfo : packages) {
                        try {
                            ApplicationInfo applicationInfo = getPackageManager().getApplicationInfo(packageInfo.packageName, 0);
                            String appLabel = getPackageManager().getApplicationLabel(applicationInfo).toString();
                            applications.add(appLabel);
                        } catch (PackageManager.NameNotFoundException e) {
                            e.printStackTrace();
                        }
                    }

                    // Create dialog
                    AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activityContext);
                    dialogBuilder.setTitle("Select App");
                    ArrayAdapter<String> adapter = new ArrayAdapter<String>(activityContext, android.R.layout.simple_spinner_dropdown_item, applications);
                    dialogBuilder.setAdapter(adapter, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            // The row index selects from packages, not from the label list, so two
                            // apps with the same label still resolve to different packages.
                            String packageName = packages.get(which).packageName;
                            Log.println(Log.ASSERT,"Appbutton", "App Clicked: " + packageName);
                            SharedPreferences.Editor editor = prefs.edit();
                            editor.putString("flatweather_btApp6Pref", packageName);
                            editor.apply();

                            try {
                                ApplicationInfo applicationInfo = getPackageManager().getApplicationInfo(packageName, 0);
                                Drawable appIcon = getPackageManager().getApplicationIcon(packageName);
                                String appLabel = getPackageManager().getApplicationLabel(applicationInfo).toString();
                                appIcon.setBounds(0, 0, 110, 110);
                                btApp6.setCompoundDrawables(null, appIcon, null, null);
                                btApp6.setText(appLabel);
                                btApp6.setBackgroundColor(Color.TRANSPARENT);
                            } catch (PackageManager.NameNotFoundException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                    dialogBuilder.show();
                }
            }
        });

        // Slot six long press, the final copy of the shared picker pattern; it returns true to
        // consume the press.
        btApp6.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // Gather installed apps
                List<String> applications = new ArrayList<>();

                PackageManager pm = getPackageManager();
                List<ApplicationInfo> packages = pm.getInstalledApplications(PackageManager.GET_META_DATA);
                List<ApplicationInfo> packagesToRemove = new ArrayList<>();

                for (ApplicationInfo packageInfo : packages) {
                    if (getPackageManager().getLaunchIntentForPackage(packageInfo.packageName) == null) {
                        packagesToRemove.add(packageInfo);
                    }
                }

                packages.removeAll(packagesToRemove);

                Collections.sort(packages, new ApplicationInfo.DisplayNameComparator(pm));

                for (ApplicationInfo packageInfo : packages) {
                    try {
                        ApplicationInfo applicationInfo = getPackageManager().getApplicationInfo(packageInfo.packageName, 0);
                        String appLabel = getPackageManager().getApplicationLabel(applicationInfo).toString();
                        applications.add(appLabel);
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }
                }

                // Create dialog
                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activityContext);
                dialogBuilder.setTitle("Select App");
                ArrayAdapter<String> adapter = new ArrayAdapter<String>(activityContext, android.R.layout.simple_spinner_dropdown_item,
                        applications);
                dialogBuilder.setAdapter(adapter, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        String packageName = packages.get(which).packageName;
                        Log.println(Log.ASSERT,"Appbutton", "App Clicked Longclicked: " + packageName);

                        SharedPreferences.Editor editor = prefs.edit();
                        // The last of the six slot keys; the stored package name is what later
                        // taps launch.
                        editor.putString("flatweather_btApp6Pref", packageName);
                        editor.apply();

                        try {
                            ApplicationInfo applicationInfo = getPackageManager().getApplicationInfo(packageName, 0);
                            Drawable appIcon = getPackageManager().getApplicationIcon(packageName);
                            String appLabel = getPackageManager().getApplicationLabel(applicationInfo).toString();
                            appIcon.setBounds(0, 0, 110, 110);
                            btApp6.setCompoundDrawables(null, appIcon, null, null);
                            btApp6.setText(appLabel);
                            btApp6.setBackgroundColor(Color.TRANSPARENT);
                        } catch (PackageManager.NameNotFoundException e) {
                            e.printStackTrace();
                        }
                    }
                });
                dialogBuilder.show();
                return true;
            }
        });

        // The personal text loads before its watcher is attached, so setup writes nothing. After
        // that, each edit stores the whole current text, and clearing the field stores the empty
        // string, the same as the unset default.
        String savedText = prefs.getString("flatweather_perstext1", "");
        personalText.setText(savedText);
        personalText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("flatweather_perstext1", s.toString());
                editor.apply();
            }
        });
        // Stored as an ARGB int, default Color.WHITE. %08X prints it as eight hex digits, with
        // negative ints in two's complement, so white (0xFFFFFFFF, which is -1) shows as
        // #FFFFFFFF. That is the nine-character form the watcher below accepts.
        int color1 = prefs.getInt("flatweather_color1", Color.WHITE);
        
        String colorStr1 = String.format("#%08X", color1);
        colorText1.setText(colorStr1);

        colorText1.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Only a complete #AARRGGBB entry is parsed. Any other length, including the
                // #RRGGBB form, is ignored while typing, so partial edits never raise the toast.
                // For example, #80FF0000 stores 0x80FF0000, while #80GG0000 makes parseColor throw
                // and shows the toast.
                if (s.length() == 9 && s.charAt(0) == '#') {
                    try {
                        // Parse the color string and set it in SharedPreferences
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putInt("flatweather_color1", Color.parseColor(s.toString()));
                        editor.apply();
                    } catch (Exception e) {
                        Toast.makeText(activityContext, "Wrong Color Format", Toast.LENGTH_LONG).show();
                    }
                }
            }
        });

        btColor = findViewById(R.id.btColor);
        btColor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent1 = new Intent(FlatWeatherWidgetConfigureActivity.this, ColorPickerActivity.class);
                // The "color" extra carries the preference key flatweather_color1 rather than a
                // color value.
                intent1.putExtra("color", "flatweather_color1");
                startActivity(intent1);
            }
        });

        // Transparency defaults to 200 when unset. The label and seek bar are set before the
        // listener exists, so loading writes nothing. If the stored value exceeds the seek bar's
        // maximum, setProgress clamps the bar while the label still shows the stored number.
        int transparency = prefs.getInt("flatweather_transparency", 200);
        transparencyText.setText(String.valueOf(transparency));
        transparencySeekBar.setProgress(transparency);
        transparencySeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // Fires for user drags and also for programmatic setProgress, since fromUser is not
            // checked. Every step of a drag stores a value with apply(), and the presets'
            // setProgress also stores theirs here whenever the value changes, before their own
            // write.
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Save the progress to SharedPreferences
                SharedPreferences.Editor editor = prefs.edit();
                editor.putInt("flatweather_transparency", progress);
                editor.apply();

                // Update the transparencyText TextView
                transparencyText.setText(String.valueOf(progress));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Do nothing
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Do nothing
            }
        });

        // Default false. It is set before its listener, so the loaded state is not written back.
        darkLightSwitch.setChecked(prefs.getBoolean("flatweather_darkLight", false));

        // Asks for location permission in the middle of setup. If it is missing, the flag set
        // inside makes onPause skip the commit while the system dialog covers this screen. The
        // returned boolean is ignored here, and a grant is handled by onRequestPermissionsResult.
        checkLocationPermission(activityContext);

        // getSharedPreferences returns one shared instance per file name within a process, so
        // writing through a new lookup of "CWW" changes the same data that prefs reads.
        darkLightSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    SharedPreferences.Editor editor = getSharedPreferences("CWW", MODE_PRIVATE).edit();
                    editor.putBoolean("flatweather_darkLight", true);
                    editor.apply();
                } else {
                    SharedPreferences.Editor editor = getSharedPreferences("CWW", MODE_PRIVATE).edit();
                    editor.putBoolean("flatweather_darkLight", false);
                    editor.apply();
                }
            }
        });

        // Default Celsius: the switch is checked only when flatweather_fahrenheit is stored as
        // true. It is set before its listener, so the load writes nothing.
        boolean fahrenheit = prefs.getBoolean("flatweather_fahrenheit", false);
        if (fahrenheit) {
            fahrenheitSwitch.setChecked(true);
        } else {
            fahrenheitSwitch.setChecked(false);
        }

        fahrenheitSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    SharedPreferences.Editor editor = getSharedPreferences("CWW", MODE_PRIVATE).edit();
                    editor.putBoolean("flatweather_fahrenheit", true);
                    editor.apply();
                } else {
                    SharedPreferences.Editor editor = getSharedPreferences("CWW", MODE_PRIVATE).edit();
                    editor.putBoolean("flatweather_fahrenheit", false);
                    editor.apply();

                }
            }
        });

        // 24-hour display defaults to on when the key is absent; unchecking stores false under
        // flatweather_24h.
        boolean format24h = prefs.getBoolean("flatweather_24h", true);
        if (format24h) {
            format24hSwitch.setChecked(true);
        } else {
            format24hSwitch.setChecked(false);
        }

        format24hSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    SharedPreferences.Editor editor = getSharedPreferences("CWW", MODE_PRIVATE).edit();
                    editor.putBoolean("flatweather_24h", true);
                    editor.apply();
                } else {
                    SharedPreferences.Editor editor = getSharedPreferences("CWW", MODE_PRIVATE).edit();
                    editor.putBoolean("flatweather_24h", false);
                    editor.apply();
                }
            }
        });

        // Date display defaults to on. The listener stores isChecked directly, which writes the
        // same values as the two-branch form of the other switches.
        dateSwitch.setChecked(prefs.getBoolean("flatweather_dateswitch", true));
        dateSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                getSharedPreferences("CWW", MODE_PRIVATE).edit().putBoolean("flatweather_dateswitch", isChecked).apply();
            }
        });

        // Seconds display defaults to on; the same load-then-listen order keeps setup from writing
        // the key.
        boolean secswitch = prefs.getBoolean("flatweather_secswitch", true);
        if (secswitch) {
            secondsSwitch.setChecked(true);
        } else {
            secondsSwitch.setChecked(false);
        }

        secondsSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    SharedPreferences.Editor editor = getSharedPreferences("CWW", MODE_PRIVATE).edit();
                    editor.putBoolean("flatweather_secswitch", true);
                    editor.apply();
                } else {
                    SharedPreferences.Editor editor = getSharedPreferences("CWW", MODE_PRIVATE).edit();
                    editor.putBoolean("flatweather_secswitch", false);
                    editor.apply();
                }
            }
        });

        // From here on, a back press or any finish reports RESULT_OK with the widget ID even if
        // Add was never pressed. The plain cancel set at the start of this method stands only if
        // setup throws before this line.
        setResult(RESULT_OK, resultIntent);

        // Writes the flag that removeUnconfiguredWidgets checks, for example
        // appwidget42_configured for ID 42. With an invalid ID, as when the widget's own click
        // opened the screen, nothing is written and the pruning below keeps only IDs flagged
        // earlier.
        if (widgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
            String key = String.format(Locale.ENGLISH, "appwidget%d_configured", widgetId);
            getSharedPreferences("CWW", MODE_PRIVATE).edit().putBoolean(key, true).apply();
        }

        // Must come after the flag write: run earlier, it would find the current widget unflagged
        // and delete it.
        removeUnconfiguredWidgets();

    }


    /**
     * Called only from the Add path, right before finish(). show takes this activity as the host
     * for the full-screen ad, and the else branch is the only place that removes
     * flatweather_last_run_date.
     */
    private void showInterstitialAd() {
        if (interstitialAd != null) {
            interstitialAd.show(FlatWeatherWidgetConfigureActivity.this);
        } else {
            Log.e(logTag, "Ad did not load");
            activityContext.getSharedPreferences("CWW", Context.MODE_PRIVATE).edit().remove("flatweather_last_run_date").apply();
        }
    }

    /**
     * Needs fine or coarse location. When one is granted, the weather location is
     * refreshed and true is returned. Otherwise both are requested with request code 1 and false
     * is returned at once, without waiting for the user's answer.
     */
    public boolean checkLocationPermission(Context context) {
        boolean result = false;
        // Either permission is enough, so approximate location alone triggers the refresh.
        // Requesting both together lets Android 12 and later offer the choice between precise and
        // approximate.
        if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            result = true;
            // Runs every time setup finds a location permission, so each opening of this screen
            // asks WeatherFetcher to refresh the location.
            WeatherFetcher.updateLocation(context);
        } else {
            // Set before the request, so the pause caused by the system dialog finds it true and
            // onPause skips the commit.
            permissionRequestPending = true;
            androidx.core.app.ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, 1);
        }
        return result;
    }


    /**
     * Requests one interstitial. The result arrives later through the callback, so an Add tapped
     * before then finds interstitialAd null. Only one ad is held at a time, and this class calls
     * loadAd once per setup, so after an ad is dismissed a second Add in the same instance has
     * nothing to show.
     */
    public void loadAd() {
        AdRequest adRequest = new AdRequest.Builder().build();
        InterstitialAd.load(FlatWeatherWidgetConfigureActivity.this, "ca-app-pub-0000000000000000/0000000000", adRequest,
                new com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback() {
                    @Override
                    public void onAdLoaded(InterstitialAd ad) {
                        // The ad is stored first and then its full-screen callback is attached;
                        // the callback has to be in place before show() for the dismiss handler to
                        // clear the field.
                        interstitialAd = ad;
                        Log.i(logTag, "onAdLoaded");
                        interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                            @Override
                            public void onAdDismissedFullScreenContent() {
                                // Clearing the field on dismiss and on show failure keeps the same
                                // ad object from being shown twice; a later show in this instance
                                // then takes the not-loaded branch.
                                interstitialAd = null;
                                Log.d("TAG", "The ad was dismissed.");
                            }

                            @Override
                            public void onAdFailedToShowFullScreenContent(com.google.android.gms.ads.AdError adError) {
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
                        // Null here makes a later showInterstitialAd take the not-loaded branch,
                        // which clears the stored date.
                        interstitialAd = null;
                        // The %d slot needs an integral value from getCode(); any other type makes
                        // String.format throw.
                        String error =
                                String.format(
                                        "domain: %s, code: %d, message: %s",
                                        loadAdError.getDomain(), loadAdError.getCode(), loadAdError.getMessage());
                        Log.e(logTag, error);
                    }
                });
    }


    /**
     * Preset applied from a click; the (View) parameter matches a layout click handler. It sets
     * transparency 200, color1 #DDFFFFFF (white with alpha 0xDD) and darkLight false. setText and
     * setProgress fire the color watcher and the seek-bar listener, which store the color and,
     * when it changes, the transparency. The editor then writes all three keys again in one
     * apply().
     */
    public void darkDefault(View view) {
        int transparency;
        int color1;
        SharedPreferences.Editor editor = getSharedPreferences("CWW", MODE_PRIVATE).edit();
        transparency = 200;
        transparencyText.setText(String.valueOf(transparency));
        transparencySeekBar.setProgress(transparency);
        // The formatted text is nine characters starting with #, so the watcher accepts it and
        // parses it back to 0xDDFFFFFF.
        colorText1.setText(String.format("#%08X", 0xDDFFFFFF));
        color1 = 0xDDFFFFFF;
        editor.putInt("flatweather_transparency", transparency);
        editor.putInt("flatweather_color1", color1);
        editor.putBoolean("flatweather_darkLight", false);
        editor.apply();
    }



    /**
     * Opposite preset: transparency 150, color1 #CC000000 (black with alpha 0xCC) and darkLight
     * true, with the same listener side effects as darkDefault.
     */
    public void lightDefault(View view) {
        int transparency;
        int color1;
        SharedPreferences.Editor editor = getSharedPreferences("CWW", MODE_PRIVATE).edit();
        transparency = 150;
        transparencyText.setText(String.valueOf(transparency));
        transparencySeekBar.setProgress(transparency);
        colorText1.setText(String.format("#%08X", 0xCC000000));
        color1 = 0xCC000000;
        editor.putInt("flatweather_transparency", transparency);
        editor.putInt("flatweather_color1", color1);
        editor.putBoolean("flatweather_darkLight", true);
        editor.apply();
    }

    
    /**
     * Order matters. The result defaults to cancel before anything can fail, and the layout is set
     * before setupViews looks up views. widgetId, remoteViews and appWidgetManager are assigned
     * before setupViews, whose Add listener and configured-flag write read them.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_CANCELED);
        setContentView(R.layout.activity_flatweather_widget_configure);

        appWidgetManager = AppWidgetManager.getInstance(this);
        remoteViews = new RemoteViews(getPackageName(), R.layout.flatweather_widget);

        widgetId = getIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
                AppWidgetManager.INVALID_APPWIDGET_ID);
        resultIntent = new Intent();
        resultIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        // The cancel result now carries the widget ID; setupViews replaces it with a plain cancel
        // on entry and with RESULT_OK at its end.
        setResult(RESULT_CANCELED, resultIntent);

        // From API 26 the foreground variant is used, which obliges ForegroundService to call
        // startForeground shortly after starting; older versions use a plain startService.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            activityContext.startForegroundService(new Intent(activityContext, ForegroundService.class));
        } else {
            activityContext.startService(new Intent(activityContext, ForegroundService.class));
        }
        if (widgetId != AppWidgetManager.INVALID_APPWIDGET_ID && widgetId == 0) {
            Toast.makeText(appContext, "Wrong ID!: ", Toast.LENGTH_LONG).show();
            finish();
        }
        BatteryOptimizer.checkAndRequest(activityContext);
        setupViews();
    }
    @Override
    public void onDestroy() {
        // Only logs. The refresh posted by the Add path holds its own reference to this activity
        // and still runs if destruction comes first.
        android.util.Log.println(android.util.Log.ASSERT, "clockwidget", "----------------------In ONDESTROY CONFIGURE starting alarm ------------------------------------");

        super.onDestroy();
        Log.println(Log.ASSERT,"clockwidget", "On Destroy - Configure" );

    }

    /**
     * Set by checkLocationPermission just before it requests, and cleared by
     * onRequestPermissionsResult for request code 1. While it is true, onPause returns without
     * committing, so the system permission dialog does not finish this activity.
     */
    private boolean permissionRequestPending = false;

    /**
     * Handles only request code 1, the code checkLocationPermission uses; other codes reach only
     * the super call.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 1) {
            permissionRequestPending = false;
            // Two entries are expected because two permissions were requested; an interrupted
            // request can return empty arrays, which the length check skips. Either grant is
            // enough, matching checkLocationPermission.
            if (grantResults.length == 2 && (grantResults[0] == PackageManager.PERMISSION_GRANTED
                    || grantResults[1] == PackageManager.PERMISSION_GRANTED)) {
                WeatherFetcher.updateLocation(activityContext);
            }
        }
    }

    @Override
    public void onPause() {
        // The platform requires the super call in onPause and throws SuperNotCalledException
        // without it.
        super.onPause();
        Log.println(Log.ASSERT,"clockwidget", "On Pause - Configure" );
        // The permission dialog and a rotation, which makes this screen again, commit nothing.
        if (permissionRequestPending || isChangingConfigurations()) return;
        adsAllowed = false;
        // Any pause but these two runs the Add path and finishes this
        // activity. Opening the color picker, the battery settings or a launched app all end
        // configuration here. adsAllowed is cleared first, so this path never shows an interstitial.
        btAdd.performClick();
    }

    /**
     * Logging only; no state changes here.
     */
    @Override
    public void onStop() {
        super.onStop();
        Log.println(Log.ASSERT,"clockwidget", "On Stop - Configure" );
        Log.println(Log.ASSERT,"clockwidget", mainActivity instanceof PurchaseActivity ? "***MainActivity is ACTIVE" : "***MainActivity is NOT ACTIVE");
    }

    /**
     * Turns the window into a bottom sheet: full width, anchored bottom-center, 60% of the display
     * height and no dimming of what lies behind. updateViewLayout applies the changed parameters
     * to the decor view already in the window manager.
     */
    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();

        // Set the window properties
        View decorView = getWindow().getDecorView();
        // The cast holds because an activity window's decor view is added with
        // WindowManager.LayoutParams, and by onAttachedToWindow those parameters exist.
        WindowManager.LayoutParams layoutParams = (WindowManager.LayoutParams) decorView.getLayoutParams();
        layoutParams.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        layoutParams.x = 0;
        layoutParams.y = 0;
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        // 60% of the display height in pixels, truncated by the int cast: a 2400-pixel-tall
        // display gives 1440, and a 2340-pixel one gives 1404.
        layoutParams.height = (int) (getResources().getDisplayMetrics().heightPixels * 0.6);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        getWindowManager().updateViewLayout(decorView, layoutParams);
    }

}
