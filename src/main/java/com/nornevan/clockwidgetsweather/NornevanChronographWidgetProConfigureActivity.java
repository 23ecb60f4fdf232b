/*
 * Runs the configuration screen for the NornevanChronographWidgetPro widget as a full-width panel
 * on the lower 60% of the screen. It loads saved settings from the CWW preferences into six
 * switches, a text field and six app shortcut buttons, and writes each change back as soon as it
 * happens. onCreate reads the widget id, starts ForegroundService and calls setupViews. setupViews
 * wires the controls, sets RESULT_OK, marks the id as configured and deletes placed instances
 * without that mark. The add button, the fullscreen and purchase buttons, and most pauses go
 * through one handler, which returns RESULT_OK, finishes and a second later pushes RemoteViews to
 * the widgets. The location permission runs through loadWeatherIfPermitted and
 * onRequestPermissionsResult, and permissionRequestPending keeps the pause caused by the
 * permission dialog from confirming the widget.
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
import android.util.DisplayMetrics;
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

import com.nornevan.clockwidgetsweather.Clocks.FullscreenChronographPro;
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

import app.clockwidget.BatteryOptimizer;
import app.clockwidget.PurchaseHelper;
import app.clockwidget.WeatherFetcher;

/**
 * Holds the state of one configuration session: the widget id from the launching intent, the
 * result sent back to the host, the view references set in setupViews, and the permission flag
 * that onPause reads. Every setting it edits is stored in the CWW preferences under keys that
 * contain no widget id, so all placed instances share them. Only the appwidget<id>_configured flag
 * is kept per instance, and cleanStaleWidgets relies on it.
 */
public class NornevanChronographWidgetProConfigureActivity extends Activity {
    /**
     * Read from EXTRA_APPWIDGET_ID in onCreate. It is INVALID_APPWIDGET_ID when the launching
     * intent has no such extra. It goes into every result and is the target of the single-instance
     * update in the add handler.
     */
    public int widgetId;
    /**
     * Carries EXTRA_APPWIDGET_ID for widgetId. It is built in onCreate, first returned with
     * RESULT_CANCELED, and returned again with RESULT_OK at the end of setupViews.
     */
    public Intent resultIntent;
    /**
     * Points at the activity itself, not the application context. That is what lets it host the
     * AlertDialog pickers and start activities without FLAG_ACTIVITY_NEW_TASK.
     */
    Context appContext = this;
    /**
     * app1Button through app6Button are the shortcut slots. Slot n pairs with the field
     * appnPackage and the key byteninechronographpro_btApp<n>Pref. The other four buttons start
     * screens or confirm the widget.
     */
    private Button fullButton, mainButton, addButton, powerButton, app1Button, app2Button, app3Button, app4Button, app5Button, app6Button;

    /**
     * Each switch mirrors one boolean key in CWW. setupViews sets its checked state from that key
     * before attaching its listener, so restoring it writes nothing.
     */
    private Switch secondsSwitch, hourFormatSwitch, weatherSwitch, fahrenheitSwitch, switch6Hour, locationSwitch;
    /**
     * Cached copies of the slot keys, where the empty string means no app is assigned. Each click
     * re-reads the key instead of trusting this cache.
     */
    private String app1Package, app2Package,app3Package,app4Package,app5Package,app6Package;
    final private int REQUEST_CODE_ASK_PERMISSIONS = 123;
    private Boolean secondsOn;
    private boolean switch8On;
    private AdView adView;
    private boolean isPaid;

    private AppWidgetManager appWidgetManager;
    /**
     * Created once in onCreate from the widget layout. The add handler's delayed task sets the
     * imageView20 click on this copy and sends it to widgetId.
     */
    private RemoteViews remoteViews;

    private EditText textEditor;

    private String logTag = "byteninechronographproconfigure";

    /**
     * Turns the activity window into a bottom-anchored panel. The decor view's existing parameters
     * are changed in place and then applied with updateViewLayout. Example: a display 2400 px tall
     * gives a window 2400 × 0.6 = 1440 px high, and the int cast drops any fraction. The width
     * always spans the screen, and the content behind is not dimmed.
     */
    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();

        // Get the window's decor view and its layout parameters.
        View decorView = getWindow().getDecorView();
        // The cast holds because the decor view of an attached activity window always carries
        // WindowManager.LayoutParams.
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) decorView.getLayoutParams();

        // Set the gravity to BOTTOM|CENTER_HORIZONTAL.
        params.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        // Zero offsets keep the panel flush with the bottom edge and centred, as the gravity above
        // places it.
        params.x = 0;
        params.y = 0;

        // Set the width to MATCH_PARENT.
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        params.width = ViewGroup.LayoutParams.MATCH_PARENT;

        // Set the height to 60% of the screen height.
        params.height = (int) (displayMetrics.heightPixels * 0.6);

        // Remove the FLAG_DIM_BEHIND flag.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

        // Apply the modified layout parameters.
        getWindowManager().updateViewLayout(decorView, params);
    }


    /**
     * Fixes a cancelling result before anything else runs, resolves the widget id, starts the
     * app's ForegroundService and then builds the UI through setupViews. A back press before
     * setupViews finishes therefore cancels, and one after it confirms.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A widget host treats RESULT_CANCELED from a configure activity as "do not keep the
        // widget". Setting it first means leaving at any earlier point drops the new widget.
        setResult(RESULT_CANCELED);
        setContentView(R.layout.activity_byteninechronographpro_widget_configure);
        appWidgetManager = AppWidgetManager.getInstance(this);
        // The layout id here must be the same one the delayed update in the add handler rebuilds.
        // Otherwise the two pushes would send different layouts to the same widget.
        remoteViews = new RemoteViews(getPackageName(), R.layout.byteninechronographpro_widget);



        Intent intent = getIntent();
        // Example: a launcher that opens this screen for a new widget with id 42 yields 42. The
        // configIntent placed on the widget's image carries no extras, so a launch from there
        // yields INVALID_APPWIDGET_ID.
        widgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        resultIntent = new Intent();
        resultIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        // Repeats the cancel, now with the widget id attached. setupViews later replaces it with
        // RESULT_OK.
        setResult(RESULT_CANCELED, resultIntent);


        // From API 26 an ordinary service start from the background can be refused, so
        // startForegroundService is used there. That call obliges the started service to call
        // startForeground shortly afterwards.
        if (Build.VERSION.SDK_INT >= 26) {
            appContext.startForegroundService(new Intent(appContext, ForegroundService.class));
        } else {
            appContext.startService(new Intent(appContext, ForegroundService.class));
        }
        if (widgetId != AppWidgetManager.INVALID_APPWIDGET_ID && widgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            finish();
        }
        BatteryOptimizer.checkAndRequest(appContext);
        // setupViews also records this id as configured and prunes unflagged instances, so that
        // cleanup happens on every open of the screen.
        setupViews();
    }

    /**
     * Only logs. Nothing here removes the refresh that the add handler posted, so that task still
     * runs on the main looper even if destruction comes first.
     */
    @Override
    public void onDestroy() {
        Log.println(Log.ASSERT, "clockwidget", "----------------------In ONDESTROY CONFIGURE starting alarm ------------------------------------");
        super.onDestroy();
        Log.println(Log.ASSERT, "clockwidget", "On Destroy - Configure");
    }

    /**
     * Set by loadWeatherIfPermitted just before it asks for location, and cleared when
     * onRequestPermissionsResult receives request code 1. While it is true, onPause does not
     * confirm the widget.
     */
    private boolean permissionRequestPending = false;

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 1) {
            permissionRequestPending = false;
            // Fine and coarse location were requested together, so a completed answer has two
            // entries in that order, and either grant is enough. An interrupted request delivers
            // an empty array, which fails the length check and triggers no update.
            if (grantResults.length == 2 && (grantResults[0] == PackageManager.PERMISSION_GRANTED
                    || grantResults[1] == PackageManager.PERMISSION_GRANTED)) {
                WeatherFetcher.updateLocation(appContext);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.println(Log.ASSERT, "clockwidget", "On Pause - Configure");
        // The permission dialog and a rotation, which makes this screen again, commit nothing.
        if (permissionRequestPending || isChangingConfigurations()) return;
        // Any other pause commits the widget, because the add handler sets RESULT_OK, posts the
        // widget refresh and finishes. Starting the fullscreen or purchase screen, pressing Home or
        // turning the screen off all count as confirming. addButton is assigned in setupViews,
        // which onCreate always calls, so it is set before the first pause.
        addButton.performClick();
    }

    /**
     * Only logs. The line chosen depends on whether mainActivity holds a PurchaseActivity. A null
     * field logs the NOT ACTIVE line, because instanceof is false for null.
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
     * onStop reads it to choose its log line.
     */
    Activity mainActivity;
    /**
     * Deletes every placed instance of NornevanChronographWidgetPro whose id has no
     * appwidget<id>_configured flag in the CWW preferences. An instance counts as configured only
     * once setupViews has run to its end for that id. The cleaned flag turns true as soon as one
     * id is kept, and it only decides which summary line is logged. An empty id array logs the not
     * OK line and deletes nothing.
     */
    private void cleanStaleWidgets() {
        AppWidgetManager manager = AppWidgetManager.getInstance(this);
        // Host id 1 is used here only to reach deleteAppWidgetId. The host is not started for
        // listening.
        AppWidgetHost host = new AppWidgetHost(this, 1);
        boolean cleaned = false;
        SharedPreferences prefs = getSharedPreferences("CWW", Context.MODE_PRIVATE);
        // Lists the ids currently bound to this provider. With no placed instance the array is
        // empty, the loop does nothing and the NOT OK line is logged.
        int[] ids = manager.getAppWidgetIds(new ComponentName(this, NornevanChronographWidgetPro.class));
        for (int id : ids) {
            Log.println(Log.ASSERT, "configure", "Checking WidgetId " + id);
            // The key is built with String.format in Locale.ENGLISH, the same way setupViews
            // writes it. Both places must format it identically, or every instance reads as
            // unconfigured and is deleted. Example: id 7 gives appwidget7_configured.
            if (prefs.getBoolean(String.format(Locale.ENGLISH, "appwidget%d_configured", id), false)) {
                //Config Data preserved
                cleaned = true;
            } else {
                // setupViews writes the configured flag for the current widgetId just before it
                // calls this method, so the instance being set up is kept while older unflagged
                // ones are removed.
                host.deleteAppWidgetId(id);
            }
        }
        if (cleaned) {
            Log.println(Log.ASSERT, "configure", "WidgetId OK");
        } else {
            Log.println(Log.ASSERT, "configure", "WidgetId NOT OK DELETED");
        }
    }

    /**
     * Wires every control and restores its saved state in this order: ads and purchase state, the
     * four action buttons, the six app slots, then the text field and the switches. It ends by
     * setting RESULT_OK, flagging widgetId as configured and calling cleanStaleWidgets. Each
     * control gets its stored value before its listener is attached, so restoring never writes
     * back to CWW. Reopening the screen runs this again, so the slots and switches show the latest
     * stored values.
     */
    private void setupViews() {
        // Clears the earlier result, so nothing counts as confirmed until the RESULT_OK at the end
        // of this method. If the method stops early, the cancel stands.
        setResult(RESULT_CANCELED);
        SharedPreferences preferences = appContext.getSharedPreferences("CWW", MODE_PRIVATE);

        // Initialization runs asynchronously, and the callback only logs the status. The ad
        // request below does not wait for the callback.
        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
                Log.e("ads",  MobileAds.getInitializationStatus().toString());

            }
        });

        // The banner view is looked up on every open. Whether it gets a request depends on isPaid
        // below.
        adView = findViewById(R.id.adView);
        // Create an ad request.

        AdRequest adRequest = new AdRequest.Builder().build();

        // isPaid is whatever PurchaseHelper reports right after refreshPurchases. It is stored under
        // byteninechronographpro on every open, so a purchase that is no longer reported resets
        // the stored flag to false.
        PurchaseHelper purchaseHelper = new PurchaseHelper(appContext);
        purchaseHelper.refreshPurchases();
        isPaid = purchaseHelper.isUnlocked();
        Log.e(logTag, "IS PAIED FOR: " + isPaid);
        preferences.edit().putBoolean("byteninechronographpro", isPaid).apply();
        Log.e(logTag, "IS PAIED FOR: " + isPaid);

        // Paid users get no ad request here, and unpaid users get one request per run of
        // setupViews.
        if (isPaid == false) {
            adView.loadAd(adRequest);
        }

        // isActivated reports the view's activated state, not whether an ad loaded, and the value
        // is only logged.
        Log.e("ads", String.valueOf(adView.isActivated()));

        hourFormatSwitch = findViewById(R.id.switch8);
        // Read before the saved byteninechronographpro_24h value is applied further down, so
        // switch8On holds the layout's initial checked state.
        switch8On = hourFormatSwitch.isChecked();

        // Every callback only logs under the ads tag. None retries, hides the banner or changes
        // the layout.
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

        secondsSwitch = findViewById(R.id.switch1);
        // Like switch8On, captured before the saved byteninechronographpro_secswitch value is
        // applied, so it reflects the layout default.
        secondsOn = secondsSwitch.isChecked();

        // Bound to byteninechronographpro_perstext1. Its saved text is set before the TextWatcher
        // is added further down.
        textEditor = findViewById(R.id.ptext1);

        weatherSwitch = findViewById(R.id.switch4);
        fahrenheitSwitch = findViewById(R.id.switch5);
        switch6Hour = findViewById(R.id.switch6);
        locationSwitch = findViewById(R.id.switch7);


        // Opens the fullscreen clock, then confirms the widget through addButton. The new screen
        // is started first, so it is on top once this one finishes.
        fullButton = (Button) findViewById(R.id.btFull);
        fullButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Intent intent = new Intent(NornevanChronographWidgetProConfigureActivity.this, FullscreenChronographPro.class);
                startActivity(intent);
                // This sets RESULT_OK, posts the refresh and finishes straight away, so going to
                // the fullscreen clock keeps the widget.
                addButton.performClick();
            }
        });

        // Checks the exemption from battery optimization first. If the app already has it, the
        // button only shows a toast and starts nothing. Otherwise it asks the system to grant it
        // for this package.
        powerButton = (Button) findViewById(R.id.btPower);
        powerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final Intent intent = new Intent();
                intent.setAction(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
                PowerManager pm = (PowerManager) appContext.getSystemService(Context.POWER_SERVICE);
                // getPackageName is this app's package, so the check is about the app's own
                // exemption.
                if (pm.isIgnoringBatteryOptimizations(getPackageName())) {
                    Toast.makeText(appContext, "Battery Optimization is Off, Clocks should run fine", Toast.LENGTH_LONG).show();


                } else {
                    // Two LONG toasts with the same text queue one after the other, keeping the
                    // message on screen for two toast durations.
                    for (int i = 0; i < 2; i++) {
                        Toast.makeText(appContext, "Please Allow to stop Battery Optimization for Clocks to work", Toast.LENGTH_LONG).show();
                    }
                    // This replaces the settings-list action set above. The system opens a prompt
                    // for the package named in the package: URI, and the platform allows this
                    // action only when the REQUEST_IGNORE_BATTERY_OPTIMIZATIONS permission is
                    // declared.
                    intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                    intent.setData(Uri.parse("package:" + getPackageName()));
                    startActivity(intent);
                }


            }
        });

        // The confirm path for the whole screen: onPause, the fullscreen button and the purchase
        // button all reach it through performClick. Any change here changes what each of those
        // does.
        addButton = (Button) findViewById(R.id.btAdd);
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // new Handler() binds to the looper of the calling thread. That is the main
                // looper, because clicks arrive on the UI thread. The posted task keeps a
                // reference to this activity until it runs.
                Handler handler = new Handler();
                // The refresh runs 1000 ms after the click, so it always starts after finish below
                // has been called.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {

                        // The task pushes RemoteViews in two steps: the field remoteViews to
                        // widgetId, then a newly built layout to every instance of the provider.
                        // updateAppWidget replaces the whole layout, so the widgets end up with
                        // the provider-wide layout, whose imageView20 click opens this configure
                        // activity. The finally block runs the same sequence again, including when
                        // the try part throws.
                        try {
                            // Create a URI for your desired web page
                            Uri webpage = Uri.parse("");

                            // Create an Intent to open the web page
                            Intent browserIntent = new Intent(Intent.ACTION_VIEW, webpage);

                            // Create a PendingIntent
                            PendingIntent pendingIntent = PendingIntent.getActivity(NornevanChronographWidgetProConfigureActivity.this, 0, browserIntent, PendingIntent.FLAG_IMMUTABLE);

                            // Set the PendingIntent on the image view
                            remoteViews.setOnClickPendingIntent(R.id.imageView20, pendingIntent);

                            // Update the Android Widget
                            appWidgetManager.updateAppWidget(widgetId, remoteViews);

                            ComponentName thisWidget = new ComponentName(appContext, NornevanChronographWidgetPro.class);
                            // This local hides the field remoteViews until the end of the try
                            // block. The lines above it use the field.
                            RemoteViews remoteViews = new RemoteViews(appContext.getPackageName(), R.layout.byteninechronographpro_widget);

                            // configIntent has no extras, so a tap on the widget opens this screen
                            // with widgetId at INVALID_APPWIDGET_ID, and no configured flag is
                            // written for that session.
                            Intent configIntent = new Intent(appContext, NornevanChronographWidgetProConfigureActivity.class);
                            // FLAG_IMMUTABLE meets the rule that every PendingIntent declare its
                            // mutability from API 31. Request code 0 with an intent equal to an
                            // earlier one reuses the same PendingIntent.
                            PendingIntent configPendingIntent = PendingIntent.getActivity(appContext, 0, configIntent, PendingIntent.FLAG_IMMUTABLE);
                            //Set the click handler for the image


                            remoteViews.setOnClickPendingIntent(R.id.imageView20, configPendingIntent);


                            // The ComponentName form sends this layout to every placed instance of
                            // NornevanChronographWidgetPro, widgetId included.
                            appWidgetManager.updateAppWidget(thisWidget, remoteViews);

                        } finally {
                            // Create a URI for your desired web page
                            Uri webpage = Uri.parse("");

                            // Create an Intent to open the web page
                            Intent browserIntent = new Intent(Intent.ACTION_VIEW, webpage);

                            // Create a PendingIntent
                            PendingIntent pendingIntent = PendingIntent.getActivity(NornevanChronographWidgetProConfigureActivity.this, 0, browserIntent,
                                    PendingIntent.FLAG_IMMUTABLE);

                            // Set the PendingIntent on the image view
                            remoteViews.setOnClickPendingIntent(R.id.imageView20, pendingIntent);

                            // Update the Android Widget
                            appWidgetManager.updateAppWidget(widgetId, remoteViews);


                            // Same shadowing as in the try block: from here on, remoteViews names
                            // this local, not the field.
                            ComponentName thisWidget = new ComponentName(appContext, NornevanChronographWidgetPro.class);
                            RemoteViews remoteViews = new RemoteViews(appContext.getPackageName(), R.layout.byteninechronographpro_widget);

                            Intent configIntent = new Intent(appContext, NornevanChronographWidgetProConfigureActivity.class);
                            PendingIntent configPendingIntent = PendingIntent.getActivity(appContext, 0, configIntent, PendingIntent.FLAG_IMMUTABLE);
                            //Set the click handler for the image


                            remoteViews.setOnClickPendingIntent(R.id.imageView20, configPendingIntent);


                            // This is the last update the task makes, so every instance keeps this
                            // layout with the configure click on imageView20.
                            appWidgetManager.updateAppWidget(thisWidget, remoteViews);

                        }
                    }
                }, 1000);


                // A fresh intent with the same extra as resultIntent. RESULT_OK with
                // EXTRA_APPWIDGET_ID tells the host to keep the widget.
                Intent resultValue = new Intent();
                resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
                setResult(RESULT_OK, resultValue);
                // Finishing delivers the result at once. The posted refresh runs later, against an
                // activity that has already finished.
                finish();
            }
        });

        // Opens PurchaseActivity, then confirms through addButton. The widget is therefore kept
        // even if the user never comes back from the purchase screen.
        mainButton = (Button) findViewById(R.id.btMain);
        mainButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Intent intent = new Intent(NornevanChronographWidgetProConfigureActivity.this, PurchaseActivity.class);
                startActivity(intent);
                addButton.performClick();
            }

        });


        // At startup, an assigned slot shows the saved app's icon above its label on a transparent
        // background. If the saved package is no longer installed, NameNotFoundException leaves
        // the button as the layout defines it while the key keeps the old name.
        app1Button = (Button) findViewById(R.id.btApp1);
        app1Package = preferences.getString("byteninechronographpro_btApp1Pref", "");
        if (!app1Package.equals("")) {
            try {
                ApplicationInfo app = getPackageManager().getApplicationInfo(app1Package, 0);
                Drawable appIcon = getPackageManager().getApplicationIcon(app1Package);
                String applicationName = getPackageManager().getApplicationLabel(app).toString();
                // setCompoundDrawables draws using the drawable's own bounds, unlike the
                // WithIntrinsicBounds variant, so the icon is given explicit 110 by 110 pixel
                // bounds.
                appIcon.setBounds(0, 0, 110, 110);
                app1Button.setCompoundDrawables(null, appIcon, null, null);
                app1Button.setText(applicationName);
                app1Button.setBackgroundColor(Color.TRANSPARENT);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
        // A short click launches the assigned app. When the slot is empty it opens the app picker,
        // whose choice is saved and shown.
        app1Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Re-read on each click, so a choice made in the picker since startup is used. An
                // unset key reads as the empty default and opens the picker.
                app1Package = preferences.getString("byteninechronographpro_btApp1Pref", "");
                if (!app1Package.equals("")) {
                    try {   // Launch the app using its package name
                        Intent launchIntent = getPackageManager().getLaunchIntentForPackage(app1Package);
                        // For an app that is gone or has no launcher activity,
                        // getLaunchIntentForPackage returns null and startActivity throws. The
                        // exception shows a toast. An assigned slot can
                        // only be changed through the long-press picker.
                        startActivity(launchIntent);

                    } catch (Exception e) {
                        Toast.makeText(appContext, "App cannot be opened", Toast.LENGTH_SHORT).show();
                    }
                    // TODO: handle exception

                } else {

                    // Builds the picker list: all installed applications, minus those without a
                    // launcher entry, sorted by display name. Entries without a launcher entry are
                    // collected in a separate list during the loop and removed in one call
                    // afterwards. Removing them from packages inside the for-each would throw
                    // ConcurrentModificationException.
                    List<String> appNames = new ArrayList<>();
                    final PackageManager pm = getPackageManager();
                    List<ApplicationInfo> packages = pm.getInstalledApplications(PackageManager.GET_META_DATA);
                    List<ApplicationInfo> launchPackages1 = new ArrayList<>();
                    for (ApplicationInfo packageInfo : packages) {
                        Intent intent = appContext.getPackageManager().getLaunchIntentForPackage(packageInfo.packageName);
                        if (intent != null) {
                            continue;
                        } else {
                            launchPackages1.add(packageInfo);
                        }
                    }
                    packages.removeAll(launchPackages1);

                    // DisplayNameComparator orders the entries by the labels the package manager
                    // reports, the same labels the list shows.
                    Collections.sort(packages, new ApplicationInfo.DisplayNameComparator(pm));
                    // The dialog maps row i back to packages.get(i), so appNames must get exactly
                    // one label per remaining entry, in the same order as packages.
                    for (ApplicationInfo packageInfo : packages) {
                        String packageName = packageInfo.packageName;
                        try {
                            ApplicationInfo app = getPackageManager().getApplicationInfo(packageName, 0);
                            String appName = getPackageManager().getApplicationLabel(app).toString();
                            appNames.add(appName);
                        } catch (PackageManager.NameNotFoundException e) {
                            e.printStackTrace();
                        }
                    }
                    // appContext is the activity, which an AlertDialog needs for its window.
                    AlertDialog.Builder builder = new AlertDialog.Builder(appContext);
                    builder.setTitle("Select App");


                    // Each label appears as a single text row. If no app has a launcher entry, the
                    // list is empty and the dialog shows only its title.
                    ArrayAdapter<String> adapter = new ArrayAdapter<>(appContext,
                            android.R.layout.simple_spinner_dropdown_item, appNames);
                    builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                            // Get the package name of the selected app
                            String packageName = packages.get(i).packageName;
                            // packageName is taken from packages.get(i) just before this line, so
                            // the row index alone decides which app is saved.
                            Log.println(Log.ASSERT, "Appbutton", "App Clicked: " + packageName);
                            //Save the Package name
                            SharedPreferences.Editor editor = preferences.edit();
                            // apply updates the in-memory preferences at once and writes to disk
                            // in the background. The next click on this slot therefore already
                            // reads the new package.
                            editor.putString("byteninechronographpro_btApp1Pref", packageName);
                            editor.apply();
                            // Get the app icon and display name for the selected app
                            try {
                                ApplicationInfo app = getPackageManager().getApplicationInfo(packageName, 0);
                                Drawable appIcon = getPackageManager().getApplicationIcon(packageName);
                                String applicationName = getPackageManager().getApplicationLabel(app).toString();
                                appIcon.setBounds(0, 0, 110, 110);
                                // The button is redrawn at once with the chosen app's icon and
                                // label, using the same 110 pixel bounds as at startup.
                                app1Button.setCompoundDrawables(null, appIcon, null, null);
                                app1Button.setText(applicationName);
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
        // A long press opens the same picker as an empty-slot click, whether or not the slot is
        // assigned, and overwrites the slot key with the choice. Returning true consumes the
        // press, so the short-click listener does not also fire.
        app1Button.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {

                List<String> appNames = new ArrayList<>();
                final PackageManager pm = getPackageManager();
                List<ApplicationInfo> packages = pm.getInstalledApplications(PackageManager.GET_META_DATA);
                List<ApplicationInfo> launchPackages1 = new ArrayList<>();
                for (ApplicationInfo packageInfo : packages) {
                    Intent intent = appContext.getPackageManager().getLaunchIntentForPackage(packageInfo.packageName);
                    if (intent != null) {
                        continue;
                    } else {
                        launchPackages1.add(packageInfo);
                    }
                }
                // Example: with 120 installed applications, 45 of them with a launcher entry, 75
                // are collected and removed, leaving 45 rows.
                packages.removeAll(launchPackages1);

                Collections.sort(packages, new ApplicationInfo.DisplayNameComparator(pm));
                for (ApplicationInfo packageInfo : packages) {
                    String packageName = packageInfo.packageName;
                    try {
                        ApplicationInfo app = getPackageManager().getApplicationInfo(packageName, 0);
                        String appName = getPackageManager().getApplicationLabel(app).toString();
                        appNames.add(appName);
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(appContext);
                builder.setTitle("Select App");


                ArrayAdapter<String> adapter = new ArrayAdapter<>(appContext,
                        android.R.layout.simple_spinner_dropdown_item, appNames);
                builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                        // Get the package name of the selected app
                        String packageName = packages.get(i).packageName;
                        // Saves the choice the same way as the click path. Only the log text
                        // differs.
                        Log.println(Log.ASSERT, "Appbutton", "App Clicked Longclicked: " + packageName);
                        //Save the Package name
                        SharedPreferences.Editor editor = preferences.edit();
                        editor.putString("byteninechronographpro_btApp1Pref", packageName);
                        editor.apply();
                        // Get the app icon and display name for the selected app
                        try {
                            ApplicationInfo app = getPackageManager().getApplicationInfo(packageName, 0);
                            Drawable appIcon = getPackageManager().getApplicationIcon(packageName);
                            String applicationName = getPackageManager().getApplicationLabel(app).toString();
                            appIcon.setBounds(0, 0, 110, 110);
                            app1Button.setCompoundDrawables(null, appIcon, null, null);
                            app1Button.setText(applicationName);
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


        // Slot 2 repeats slot 1 with app2Button and byteninechronographpro_btApp2Pref. A change to
        // the slot logic must be made in all six copies, each with its own button, field and key.
        app2Button = (Button) findViewById(R.id.btApp2);
        app2Package = preferences.getString("byteninechronographpro_btApp2Pref", "");
        if (!app2Package.equals("")) {
            try {
                ApplicationInfo app = getPackageManager().getApplicationInfo(app2Package, 0);
                Drawable appIcon = getPackageManager().getApplicationIcon(app2Package);
                String applicationName = getPackageManager().getApplicationLabel(app).toString();
                appIcon.setBounds(0, 0, 110, 110);
                app2Button.setCompoundDrawables(null, appIcon, null, null);
                app2Button.setText(applicationName);
                app2Button.setBackgroundColor(Color.TRANSPARENT);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
        // The short-click behaviour is the same as slot 1: launch when assigned, picker when the
        // key is empty.
        app2Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                app2Package = preferences.getString("byteninechronographpro_btApp2Pref", "");
                if (!app2Package.equals("")) {
                    try {   // Launch the app using its package name
                        Intent launchIntent = getPackageManager().getLaunchIntentForPackage(app2Package);
                        // A null launch intent makes startActivity throw, and the catch below
                        // turns that into a short toast.
                        startActivity(launchIntent);

                    } catch (Exception e) {
                        Toast.makeText(appContext, "App cannot be opened", Toast.LENGTH_SHORT).show();
                    }

                } else {

                    List<String> appNames = new ArrayList<>();
                    final PackageManager pm = getPackageManager();
                    // Lists every installed application before filtering. GET_META_DATA only adds
                    // metadata to each entry and does not change which applications are returned.
                    List<ApplicationInfo> packages = pm.getInstalledApplications(PackageManager.GET_META_DATA);
                    List<ApplicationInfo> launchPackages1 = new ArrayList<>();
                    for (ApplicationInfo packageInfo : packages) {
                        Intent intent = appContext.getPackageManager().getLaunchIntentForPackage(packageInfo.packageName);
                        if (intent != null) {
                            continue;
                        } else {
                            launchPackages1.add(packageInfo);
                        }
                    }
                    packages.removeAll(launchPackages1);

                    Collections.sort(packages, new ApplicationInfo.DisplayNameComparator(pm));
                    for (ApplicationInfo packageInfo : packages) {
                        String packageName = packageInfo.packageName;
                        try {
                            ApplicationInfo app = getPackageManager().getApplicationInfo(packageName, 0);
                            String appName = getPackageManager().getApplicationLabel(app).toString();
                            appNames.add(appName);
                        } catch (PackageManager.NameNotFoundException e) {
                            e.printStackTrace();
                        }
                    }
                    AlertDialog.Builder builder = new AlertDialog.Builder(appContext);
                    builder.setTitle("Select App");


                    ArrayAdapter<String> adapter = new ArrayAdapter<>(appContext,
                            android.R.layout.simple_spinner_dropdown_item, appNames);
                    builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                            // Get the package name of the selected app
                            String packageName = packages.get(i).packageName;
                            Log.println(Log.ASSERT, "Appbutton", "App Clicked: " + packageName);
                            //Save the Package name
                            SharedPreferences.Editor editor = preferences.edit();
                            // Writes only the slot 2 key, leaving the other five slots untouched.
                            editor.putString("byteninechronographpro_btApp2Pref", packageName);
                            editor.apply();
                            // Get the app icon and display name for the selected app
                            try {
                                ApplicationInfo app = getPackageManager().getApplicationInfo(packageName, 0);
                                Drawable appIcon = getPackageManager().getApplicationIcon(packageName);
                                String applicationName = getPackageManager().getApplicationLabel(app).toString();
                                appIcon.setBounds(0, 0, 110, 110);
                                app2Button.setCompoundDrawables(null, appIcon, null, null);
                                app2Button.setText(applicationName);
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
        // The long press replaces slot 2's app no matter what is stored, and returns true to stop
        // the click listener.
        app2Button.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                List<String> appNames = new ArrayList<>();
                final PackageManager pm = getPackageManager();
                List<ApplicationInfo> packages = pm.getInstalledApplications(PackageManager.GET_META_DATA);
                List<ApplicationInfo> launchPackages1 = new ArrayList<>();
                for (ApplicationInfo packageInfo : packages) {
                    Intent intent = appContext.getPackageManager().getLaunchIntentForPackage(packageInfo.packageName);
                    if (intent != null) {
                        continue;
                    } else {
                        launchPackages1.add(packageInfo);
                    }
                }
                // Removes every entry for which getLaunchIntentForPackage returned null. The
                // entries left are the ones a later click can start.
                packages.removeAll(launchPackages1);

                Collections.sort(packages, new ApplicationInfo.DisplayNameComparator(pm));
                for (ApplicationInfo packageInfo : packages) {
                    String packageName = packageInfo.packageName;
                    try {
                        ApplicationInfo app = getPackageManager().getApplicationInfo(packageName, 0);
                        String appName = getPackageManager().getApplicationLabel(app).toString();
                        appNames.add(appName);
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(appContext);
                builder.setTitle("Select App");


                ArrayAdapter<String> adapter = new ArrayAdapter<>(appContext,
                        android.R.layout.simple_spinner_dropdown_item, appNames);
                builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                        // Get the package name of the selected app
                        String packageName = packages.get(i).packageName;
                        // Only the log text tells this long-press save apart from the click-path
                        // save.
                        Log.println(Log.ASSERT, "Appbutton", "App Clicked Longclicked: " + packageName);
                        //Save the Package name
                        SharedPreferences.Editor editor = preferences.edit();
                        editor.putString("byteninechronographpro_btApp2Pref", packageName);
                        editor.apply();
                        // Get the app icon and display name for the selected app
                        try {
                            ApplicationInfo app = getPackageManager().getApplicationInfo(packageName, 0);
                            Drawable appIcon = getPackageManager().getApplicationIcon(packageName);
                            String applicationName = getPackageManager().getApplicationLabel(app).toString();
                            appIcon.setBounds(0, 0, 110, 110);
                            app2Button.setCompoundDrawables(null, appIcon, null, null);
                            app2Button.setText(applicationName);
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


        // Slot 3, stored under byteninechronographpro_btApp3Pref and shown on app3Button, follows
        // the same restore, launch and picker steps as slot 1.
        app3Button = (Button) findViewById(R.id.btApp3);
        app3Package = preferences.getString("byteninechronographpro_btApp3Pref", "");
        if (!app3Package.equals("")) {
            try {
                ApplicationInfo app = getPackageManager().getApplicationInfo(app3Package, 0);
                Drawable appIcon = getPackageManager().getApplicationIcon(app3Package);
                String applicationName = getPackageManager().getApplicationLabel(app).toString();
                appIcon.setBounds(0, 0, 110, 110);
                app3Button.setCompoundDrawables(null, appIcon, null, null);
                app3Button.setText(applicationName);
                app3Button.setBackgroundColor(Color.TRANSPARENT);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
        app3Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                app3Package = preferences.getString("byteninechronographpro_btApp3Pref", "");
                if (!app3Package.equals("")) {
                    try {   // Launch the app using its package name
                        Intent launchIntent = getPackageManager().getLaunchIntentForPackage(app3Package);
                        // Launches the saved app as a new activity on top of this screen. The
                        // resulting pause confirms the widget through onPause.
                        startActivity(launchIntent);

                    } catch (Exception e) {
                        Toast.makeText(appContext, "App cannot be opened", Toast.LENGTH_SHORT).show();
                    }
                    // TODO: handle exception

                } else {

                    List<String> appNames = new ArrayList<>();
                    final PackageManager pm = getPackageManager();
                    List<ApplicationInfo> packages = pm.getInstalledApplications(PackageManager.GET_META_DATA);
                    List<ApplicationInfo> launchPackages1 = new ArrayList<>();
                    for (ApplicationInfo packageInfo : packages) {
                        Intent intent = appContext.getPackageManager().getLaunchIntentForPackage(packageInfo.packageName);
                        if (intent != null) {
                            continue;
                        } else {
                            launchPackages1.add(packageInfo);
                        }
                    }
                    packages.removeAll(launchPackages1);

                    Collections.sort(packages, new ApplicationInfo.DisplayNameComparator(pm));
                    for (ApplicationInfo packageInfo : packages) {
                        String packageName = packageInfo.packageName;
                        try {
                            ApplicationInfo app = getPackageManager().getApplicationInfo(packageName, 0);
                            String appName = getPackageManager().getApplicationLabel(app).toString();
                            // Example: if the user taps the third row, i is 2, and packages.get(2)
                            // gives the package whose label was added to appNames third.
                            appNames.add(appName);
                        } catch (PackageManager.NameNotFoundException e) {
                            e.printStackTrace();
                        }
                    }
                    AlertDialog.Builder builder = new AlertDialog.Builder(appContext);
                    builder.setTitle("Select App");


                    ArrayAdapter<String> adapter = new ArrayAdapter<>(appContext,
                            android.R.layout.simple_spinner_dropdown_item, appNames);
                    builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                            // Get the package name of the selected app
                            String packageName = packages.get(i).packageName;
                            Log.println(Log.ASSERT, "Appbutton", "App Clicked: " + packageName);
                            //Save the Package name
                            SharedPreferences.Editor editor = preferences.edit();
                            // Only the slot 3 key changes. Slots with the same package in another
                            // key are independent.
                            editor.putString("byteninechronographpro_btApp3Pref", packageName);
                            editor.apply();
                            // Get the app icon and display name for the selected app
                            try {
                                ApplicationInfo app = getPackageManager().getApplicationInfo(packageName, 0);
                                Drawable appIcon = getPackageManager().getApplicationIcon(packageName);
                                String applicationName = getPackageManager().getApplicationLabel(app).toString();
                                appIcon.setBounds(0, 0, 110, 110);
                                app3Button.setCompoundDrawables(null, appIcon, null, null);
                                app3Button.setText(applicationName);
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
        // The long press for slot 3 always offers the full picker and consumes the event.
        app3Button.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {

                List<String> appNames = new ArrayList<>();
                final PackageManager pm = getPackageManager();
                List<ApplicationInfo> packages = pm.getInstalledApplications(PackageManager.GET_META_DATA);
                List<ApplicationInfo> launchPackages1 = new ArrayList<>();
                for (ApplicationInfo packageInfo : packages) {
                    Intent intent = appContext.getPackageManager().getLaunchIntentForPackage(packageInfo.packageName);
                    if (intent != null) {
                        continue;
                    } else {
                        launchPackages1.add(packageInfo);
                    }
                }
                packages.removeAll(launchPackages1);

                Collections.sort(packages, new ApplicationInfo.DisplayNameComparator(pm));
                for (ApplicationInfo packageInfo : packages) {
                    String packageName = packageInfo.packageName;
                    try {
                        ApplicationInfo app = getPackageManager().getApplicationInfo(packageName, 0);
                        String appName = getPackageManager().getApplicationLabel(app).toString();
                        appNames.add(appName);
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(appContext);
                builder.setTitle("Select App");


                ArrayAdapter<String> adapter = new ArrayAdapter<>(appContext,
                        android.R.layout.simple_spinner_dropdown_item, appNames);
                builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                        // Get the package name of the selected app
                        String packageName = packages.get(i).packageName;
                        Log.println(Log.ASSERT, "Appbutton", "App Clicked Longclicked: " + packageName);
                        //Save the Package name
                        SharedPreferences.Editor editor = preferences.edit();
                        // Overwrites any earlier choice for slot 3 without asking for
                        // confirmation.
                        editor.putString("byteninechronographpro_btApp3Pref", packageName);
                        editor.apply();
                        // Get the app icon and display name for the selected app
                        try {
                            ApplicationInfo app = getPackageManager().getApplicationInfo(packageName, 0);
                            Drawable appIcon = getPackageManager().getApplicationIcon(packageName);
                            String applicationName = getPackageManager().getApplicationLabel(app).toString();
                            appIcon.setBounds(0, 0, 110, 110);
                            app3Button.setCompoundDrawables(null, appIcon, null, null);
                            app3Button.setText(applicationName);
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

        // Slot 4 uses app4Button and byteninechronographpro_btApp4Pref, with logic identical to
        // the other slots.
        app4Button = (Button) findViewById(R.id.btApp4);
        app4Package = preferences.getString("byteninechronographpro_btApp4Pref", "");
        if (!app4Package.equals("")) {
            try {
                ApplicationInfo app = getPackageManager().getApplicationInfo(app4Package, 0);
                Drawable appIcon = getPackageManager().getApplicationIcon(app4Package);
                String applicationName = getPackageManager().getApplicationLabel(app).toString();
                appIcon.setBounds(0, 0, 110, 110);
                app4Button.setCompoundDrawables(null, appIcon, null, null);
                app4Button.setText(applicationName);
                app4Button.setBackgroundColor(Color.TRANSPARENT);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
        // An assigned slot launches directly. The picker appears only while the key is unset or
        // empty.
        app4Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                app4Package = preferences.getString("byteninechronographpro_btApp4Pref", "");
                if (!app4Package.equals("")) {
                    try {   // Launch the app using its package name
                        Intent launchIntent = getPackageManager().getLaunchIntentForPackage(app4Package);
                        startActivity(launchIntent);

                    } catch (Exception e) {
                        Toast.makeText(appContext, "App cannot be opened", Toast.LENGTH_SHORT).show();
                    }
                    // TODO: handle exception

                } else {

                    List<String> appNames = new ArrayList<>();
                    final PackageManager pm = getPackageManager();
                    List<ApplicationInfo> packages = pm.getInstalledApplications(PackageManager.GET_META_DATA);
                    List<ApplicationInfo> launchPackages1 = new ArrayList<>();
                    for (ApplicationInfo packageInfo : packages) {
                        Intent intent = appContext.getPackageManager().getLaunchIntentForPackage(packageInfo.packageName);
                        if (intent != null) {
                            continue;
                        } else {
                            launchPackages1.add(packageInfo);
                        }
                    }
                    packages.removeAll(launchPackages1);

                    // The comparator uses the package manager passed in, the same one that
                    // supplies the labels below.
                    Collections.sort(packages, new ApplicationInfo.DisplayNameComparator(pm));
                    for (ApplicationInfo packageInfo : packages) {
                        String packageName = packageInfo.packageName;
                        try {
                            ApplicationInfo app = getPackageManager().getApplicationInfo(packageName, 0);
                            String appName = getPackageManager().getApplicationLabel(app).toString();
                            appNames.add(appName);
                        } catch (PackageManager.NameNotFoundException e) {
                            e.printStackTrace();
                        }
                    }
                    AlertDialog.Builder builder = new AlertDialog.Builder(appContext);
                    builder.setTitle("Select App");


                    ArrayAdapter<String> adapter = new ArrayAdapter<>(appContext,
                            android.R.layout.simple_spinner_dropdown_item, appNames);
                    builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                            // Get the package name of the selected app
                            String packageName = packages.get(i).packageName;
                            Log.println(Log.ASSERT, "Appbutton", "App Clicked: " + packageName);
                            //Save the Package name
                            SharedPreferences.Editor editor = preferences.edit();
                            // Stored as the raw package name, which the next startup and the next
                            // click both resolve through the package manager.
                            editor.putString("byteninechronographpro_btApp4Pref", packageName);
                            editor.apply();
                            // Get the app icon and display name for the selected app
                            try {
                                ApplicationInfo app = getPackageManager().getApplicationInfo(packageName, 0);
                                Drawable appIcon = getPackageManager().getApplicationIcon(packageName);
                                String applicationName = getPackageManager().getApplicationLabel(app).toString();
                                appIcon.setBounds(0, 0, 110, 110);
                                app4Button.setCompoundDrawables(null, appIcon, null, null);
                                app4Button.setText(applicationName);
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
        // The long press for slot 4 rebuilds the installed-app list each time, so newly installed
        // apps appear without reopening the screen.
        app4Button.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {

                List<String> appNames = new ArrayList<>();
                final PackageManager pm = getPackageManager();
                List<ApplicationInfo> packages = pm.getInstalledApplications(PackageManager.GET_META_DATA);
                List<ApplicationInfo> launchPackages1 = new ArrayList<>();
                for (ApplicationInfo packageInfo : packages) {
                    Intent intent = appContext.getPackageManager().getLaunchIntentForPackage(packageInfo.packageName);
                    if (intent != null) {
                        continue;
                    } else {
                        launchPackages1.add(packageInfo);
                    }
                }
                packages.removeAll(launchPackages1);

                Collections.sort(packages, new ApplicationInfo.DisplayNameComparator(pm));
                for (ApplicationInfo packageInfo : packages) {
                    String packageName = packageInfo.packageName;
                    try {
                        ApplicationInfo app = getPackageManager().getApplicationInfo(packageName, 0);
                        String appName = getPackageManager().getApplicationLabel(app).toString();
                        appNames.add(appName);
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(appContext);
                builder.setTitle("Select App");


                ArrayAdapter<String> adapter = new ArrayAdapter<>(appContext,
                        android.R.layout.simple_spinner_dropdown_item, appNames);
                builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                        // Get the package name of the selected app
                        String packageName = packages.get(i).packageName;
                        Log.println(Log.ASSERT, "Appbutton", "App Clicked Longclicked: " + packageName);
                        //Save the Package name
                        SharedPreferences.Editor editor = preferences.edit();
                        // Saving here is what an assigned slot 4 relies on when it is later
                        // clicked.
                        editor.putString("byteninechronographpro_btApp4Pref", packageName);
                        editor.apply();
                        // Get the app icon and display name for the selected app
                        try {
                            ApplicationInfo app = getPackageManager().getApplicationInfo(packageName, 0);
                            Drawable appIcon = getPackageManager().getApplicationIcon(packageName);
                            String applicationName = getPackageManager().getApplicationLabel(app).toString();
                            appIcon.setBounds(0, 0, 110, 110);
                            app4Button.setCompoundDrawables(null, appIcon, null, null);
                            app4Button.setText(applicationName);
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

        // Slot 5 uses app5Button and byteninechronographpro_btApp5Pref, with the same startup
        // restore as slot 1.
        app5Button = (Button) findViewById(R.id.btApp5);
        app5Package = preferences.getString("byteninechronographpro_btApp5Pref", "");
        if (!app5Package.equals("")) {
            try {
                ApplicationInfo app = getPackageManager().getApplicationInfo(app5Package, 0);
                Drawable appIcon = getPackageManager().getApplicationIcon(app5Package);
                String applicationName = getPackageManager().getApplicationLabel(app).toString();
                appIcon.setBounds(0, 0, 110, 110);
                app5Button.setCompoundDrawables(null, appIcon, null, null);
                app5Button.setText(applicationName);
                app5Button.setBackgroundColor(Color.TRANSPARENT);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
        app5Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                app5Package = preferences.getString("byteninechronographpro_btApp5Pref", "");
                if (!app5Package.equals("")) {
                    try {   // Launch the app using its package name
                        Intent launchIntent = getPackageManager().getLaunchIntentForPackage(app5Package);
                        // Any failure during the launch, including a package removed after it was
                        // saved, ends in the toast instead of crashing the screen.
                        startActivity(launchIntent);

                    } catch (Exception e) {
                        Toast.makeText(appContext, "App cannot be opened", Toast.LENGTH_SHORT).show();
                    }
                    // TODO: handle exception

                } else {

                    List<String> appNames = new ArrayList<>();
                    final PackageManager pm = getPackageManager();
                    List<ApplicationInfo> packages = pm.getInstalledApplications(PackageManager.GET_META_DATA);
                    List<ApplicationInfo> launchPackages1 = new ArrayList<>();
                    for (ApplicationInfo packageInfo : packages) {
                        Intent intent = appContext.getPackageManager().getLaunchIntentForPackage(packageInfo.packageName);
                        if (intent != null) {
                            continue;
                        } else {
                            launchPackages1.add(packageInfo);
                        }
                    }
                    // After this call, packages holds only applications with a launcher entry, and
                    // the dialog's row positions index into this list.
                    packages.removeAll(launchPackages1);

                    Collections.sort(packages, new ApplicationInfo.DisplayNameComparator(pm));
                    for (ApplicationInfo packageInfo : packages) {
                        String packageName = packageInfo.packageName;
                        try {
                            ApplicationInfo app = getPackageManager().getApplicationInfo(packageName, 0);
                            String appName = getPackageManager().getApplicationLabel(app).toString();
                            appNames.add(appName);
                        } catch (PackageManager.NameNotFoundException e) {
                            e.printStackTrace();
                        }
                    }
                    AlertDialog.Builder builder = new AlertDialog.Builder(appContext);
                    builder.setTitle("Select App");


                    ArrayAdapter<String> adapter = new ArrayAdapter<>(appContext,
                            android.R.layout.simple_spinner_dropdown_item, appNames);
                    builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                            // Get the package name of the selected app
                            String packageName = packages.get(i).packageName;
                            Log.println(Log.ASSERT, "Appbutton", "App Clicked: " + packageName);
                            //Save the Package name
                            SharedPreferences.Editor editor = preferences.edit();
                            // Writes the slot 5 key with apply.
                            editor.putString("byteninechronographpro_btApp5Pref", packageName);
                            editor.apply();
                            // Get the app icon and display name for the selected app
                            try {
                                ApplicationInfo app = getPackageManager().getApplicationInfo(packageName, 0);
                                Drawable appIcon = getPackageManager().getApplicationIcon(packageName);
                                String applicationName = getPackageManager().getApplicationLabel(app).toString();
                                appIcon.setBounds(0, 0, 110, 110);
                                app5Button.setCompoundDrawables(null, appIcon, null, null);
                                app5Button.setText(applicationName);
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
        // The long press for slot 5 is the way to change an app that is already assigned.
        app5Button.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {

                List<String> appNames = new ArrayList<>();
                final PackageManager pm = getPackageManager();
                List<ApplicationInfo> packages = pm.getInstalledApplications(PackageManager.GET_META_DATA);
                List<ApplicationInfo> launchPackages1 = new ArrayList<>();
                for (ApplicationInfo packageInfo : packages) {
                    Intent intent = appContext.getPackageManager().getLaunchIntentForPackage(packageInfo.packageName);
                    if (intent != null) {
                        continue;
                    } else {
                        launchPackages1.add(packageInfo);
                    }
                }
                packages.removeAll(launchPackages1);

                Collections.sort(packages, new ApplicationInfo.DisplayNameComparator(pm));
                for (ApplicationInfo packageInfo : packages) {
                    String packageName = packageInfo.packageName;
                    try {
                        ApplicationInfo app = getPackageManager().getApplicationInfo(packageName, 0);
                        String appName = getPackageManager().getApplicationLabel(app).toString();
                        appNames.add(appName);
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(appContext);
                builder.setTitle("Select App");


                ArrayAdapter<String> adapter = new ArrayAdapter<>(appContext,
                        android.R.layout.simple_spinner_dropdown_item, appNames);
                builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                        // Get the package name of the selected app
                        String packageName = packages.get(i).packageName;
                        Log.println(Log.ASSERT, "Appbutton", "App Clicked Longclicked: " + packageName);
                        //Save the Package name
                        SharedPreferences.Editor editor = preferences.edit();
                        // The long-press save for slot 5 updates the same key as its click path.
                        editor.putString("byteninechronographpro_btApp5Pref", packageName);
                        editor.apply();
                        // Get the app icon and display name for the selected app
                        try {
                            ApplicationInfo app = getPackageManager().getApplicationInfo(packageName, 0);
                            Drawable appIcon = getPackageManager().getApplicationIcon(packageName);
                            String applicationName = getPackageManager().getApplicationLabel(app).toString();
                            appIcon.setBounds(0, 0, 110, 110);
                            app5Button.setCompoundDrawables(null, appIcon, null, null);
                            app5Button.setText(applicationName);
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

        // Slot 6, the last copy, uses app6Button and byteninechronographpro_btApp6Pref.
        app6Button = (Button) findViewById(R.id.btApp6);
        app6Package = preferences.getString("byteninechronographpro_btApp6Pref", "");
        if (!app6Package.equals("")) {
            try {
                ApplicationInfo app = getPackageManager().getApplicationInfo(app6Package, 0);
                Drawable appIcon = getPackageManager().getApplicationIcon(app6Package);
                String applicationName = getPackageManager().getApplicationLabel(app).toString();
                appIcon.setBounds(0, 0, 110, 110);
                app6Button.setCompoundDrawables(null, appIcon, null, null);
                app6Button.setText(applicationName);
                app6Button.setBackgroundColor(Color.TRANSPARENT);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
        app6Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                app6Package = preferences.getString("byteninechronographpro_btApp6Pref", "");
                // An empty package means slot 6 has no app yet, so the picker opens instead of a
                // launch.
                if (!app6Package.equals("")) {
                    try {   // Launch the app using its package name
                        Intent launchIntent = getPackageManager().getLaunchIntentForPackage(app6Package);
                        startActivity(launchIntent);

                    } catch (Exception e) {
                        Toast.makeText(appContext, "App cannot be opened", Toast.LENGTH_SHORT).show();
                    }
                    // TODO: handle exception

                } else {

                    List<String> appNames = new ArrayList<>();
                    final PackageManager pm = getPackageManager();
                    List<ApplicationInfo> packages = pm.getInstalledApplications(PackageManager.GET_META_DATA);
                    List<ApplicationInfo> launchPackages1 = new ArrayList<>();
                    for (ApplicationInfo packageInfo : packages) {
                        Intent intent = appContext.getPackageManager().getLaunchIntentForPackage(packageInfo.packageName);
                        if (intent != null) {
                            continue;
                        } else {
                            launchPackages1.add(packageInfo);
                        }
                    }
                    packages.removeAll(launchPackages1);

                    // Sorting runs after filtering, so only rows that will be shown are compared.
                    Collections.sort(packages, new ApplicationInfo.DisplayNameComparator(pm));
                    for (ApplicationInfo packageInfo : packages) {
                        String packageName = packageInfo.packageName;
                        try {
                            ApplicationInfo app = getPackageManager().getApplicationInfo(packageName, 0);
                            String appName = getPackageManager().getApplicationLabel(app).toString();
                            appNames.add(appName);
                        } catch (PackageManager.NameNotFoundException e) {
                            e.printStackTrace();
                        }
                    }
                    AlertDialog.Builder builder = new AlertDialog.Builder(appContext);
                    builder.setTitle("Select App");


                    ArrayAdapter<String> adapter = new ArrayAdapter<>(appContext,
                            android.R.layout.simple_spinner_dropdown_item, appNames);
                    builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                            // Get the package name of the selected app
                            String packageName = packages.get(i).packageName;
                            Log.println(Log.ASSERT, "Appbutton", "App Clicked: " + packageName);
                            //Save the Package name
                            SharedPreferences.Editor editor = preferences.edit();
                            // Writes only the slot 6 key.
                            editor.putString("byteninechronographpro_btApp6Pref", packageName);
                            editor.apply();
                            // Get the app icon and display name for the selected app
                            try {
                                ApplicationInfo app = getPackageManager().getApplicationInfo(packageName, 0);
                                Drawable appIcon = getPackageManager().getApplicationIcon(packageName);
                                String applicationName = getPackageManager().getApplicationLabel(app).toString();
                                appIcon.setBounds(0, 0, 110, 110);
                                app6Button.setCompoundDrawables(null, appIcon, null, null);
                                app6Button.setText(applicationName);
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
        // The long press for slot 6 mirrors the other five long-press handlers and consumes the
        // event.
        app6Button.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {

                List<String> appNames = new ArrayList<>();
                final PackageManager pm = getPackageManager();
                List<ApplicationInfo> packages = pm.getInstalledApplications(PackageManager.GET_META_DATA);
                List<ApplicationInfo> launchPackages1 = new ArrayList<>();
                for (ApplicationInfo packageInfo : packages) {
                    Intent intent = appContext.getPackageManager().getLaunchIntentForPackage(packageInfo.packageName);
                    if (intent != null) {
                        continue;
                    } else {
                        launchPackages1.add(packageInfo);
                    }
                }
                packages.removeAll(launchPackages1);

                Collections.sort(packages, new ApplicationInfo.DisplayNameComparator(pm));
                for (ApplicationInfo packageInfo : packages) {
                    String packageName = packageInfo.packageName;
                    try {
                        ApplicationInfo app = getPackageManager().getApplicationInfo(packageName, 0);
                        String appName = getPackageManager().getApplicationLabel(app).toString();
                        appNames.add(appName);
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(appContext);
                builder.setTitle("Select App");


                ArrayAdapter<String> adapter = new ArrayAdapter<>(appContext,
                        android.R.layout.simple_spinner_dropdown_item, appNames);
                builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                        // Get the package name of the selected app
                        String packageName = packages.get(i).packageName;
                        Log.println(Log.ASSERT, "Appbutton", "App Clicked Longclicked: " + packageName);
                        //Save the Package name
                        SharedPreferences.Editor editor = preferences.edit();
                        // After this save, a short click on slot 6 launches the newly chosen app.
                        editor.putString("byteninechronographpro_btApp6Pref", packageName);
                        editor.apply();
                        // Get the app icon and display name for the selected app
                        try {
                            ApplicationInfo app = getPackageManager().getApplicationInfo(packageName, 0);
                            Drawable appIcon = getPackageManager().getApplicationIcon(packageName);
                            String applicationName = getPackageManager().getApplicationLabel(app).toString();
                            appIcon.setBounds(0, 0, 110, 110);
                            app6Button.setCompoundDrawables(null, appIcon, null, null);
                            app6Button.setText(applicationName);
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

        //RESTORE PREVIOUS SETTINGS FOR THIS WIDGET
        Boolean secSwitch = preferences.getBoolean("byteninechronographpro_secswitch", true);
        // When the keys were never written, seconds default to on and the text defaults to empty.
        String savedText = preferences.getString("byteninechronographpro_perstext1", "");
        // The text is set before the TextWatcher is added below, so restoring does not save it
        // straight back.
        textEditor.setText(savedText);
        if (secSwitch == true) {
            secondsSwitch.setChecked(true);
        } else {
            secondsSwitch.setChecked(false);
        }
        // Stores the new state at once. getSharedPreferences with mode 0 is MODE_PRIVATE on the
        // same CWW file that preferences reads.
        secondsSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (b) {
                    SharedPreferences.Editor editor = getSharedPreferences("CWW", 0).edit();
                    editor.putBoolean("byteninechronographpro_secswitch", true);
                    editor.apply();
                } else {
                    SharedPreferences.Editor editor = getSharedPreferences("CWW", 0).edit();
                    editor.putBoolean("byteninechronographpro_secswitch", false);
                    editor.apply();
                }
            }
        });
        // Only afterTextChanged saves. Every edit rewrites byteninechronographpro_perstext1 with
        // the whole current text, so clearing the field stores the empty string.
        textEditor.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Do nothing
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Save the text to SharedPreferences
                SharedPreferences.Editor editor = preferences.edit();
                editor.putString("byteninechronographpro_perstext1", s.toString());
                editor.apply();
            }
        });


        //RESTORE PREVIOUS SETTINGS FOR THIS WIDGET
        Boolean secSwitch4 = preferences.getBoolean("byteninechronographpro_showWeather", true);
        // Weather defaults to on. When it is on, setup already starts the location update or the
        // permission request, and a request sets permissionRequestPending so the dialog's pause
        // does not confirm the widget.
        if (secSwitch4 == true) {
            weatherSwitch.setChecked(true);
            loadWeatherIfPermitted(appContext);
        } else {
            weatherSwitch.setChecked(false);
        }
        // Turning weather on runs the permission check again and may show the request. Turning it
        // off only stores false and stops nothing already started.
        weatherSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (b) {
                    SharedPreferences.Editor editor = getSharedPreferences("CWW", 0).edit();
                    editor.putBoolean("byteninechronographpro_showWeather", true);
                    editor.apply();
                    loadWeatherIfPermitted(appContext);
                } else {
                    SharedPreferences.Editor editor = getSharedPreferences("CWW", 0).edit();
                    editor.putBoolean("byteninechronographpro_showWeather", false);
                    editor.apply();
                }
            }
        });

        //RESTORE PREVIOUS SETTINGS FOR THIS WIDGET
        Boolean secSwitch5 = preferences.getBoolean("byteninechronographpro_fahrenheit", false);
        // Fahrenheit defaults to false when the key is unset.
        if (secSwitch5 == true) {
            fahrenheitSwitch.setChecked(true);
        } else {
            fahrenheitSwitch.setChecked(false);
        }
        // Each change is written at once. There is no save step when the screen closes.
        fahrenheitSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (b) {
                    SharedPreferences.Editor editor = getSharedPreferences("CWW", 0).edit();
                    editor.putBoolean("byteninechronographpro_fahrenheit", true);
                    editor.apply();
                } else {
                    SharedPreferences.Editor editor = getSharedPreferences("CWW", 0).edit();
                    editor.putBoolean("byteninechronographpro_fahrenheit", false);
                    editor.apply();
                }
            }
        });


        //RESTORE PREVIOUS SETTINGS FOR THIS WIDGET
        Boolean secSwitch6 = preferences.getBoolean("byteninechronographpro_6hour", true);
        // byteninechronographpro_6hour defaults to true when unset.
        if (secSwitch6 == true) {
            switch6Hour.setChecked(true);
        } else {
            switch6Hour.setChecked(false);
        }
        switch6Hour.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (b) {
                    SharedPreferences.Editor editor = getSharedPreferences("CWW", 0).edit();
                    editor.putBoolean("byteninechronographpro_6hour", true);
                    editor.apply();
                } else {
                    SharedPreferences.Editor editor = getSharedPreferences("CWW", 0).edit();
                    editor.putBoolean("byteninechronographpro_6hour", false);
                    editor.apply();
                }
            }
        });

        //RESTORE PREVIOUS SETTINGS FOR THIS WIDGET
        Boolean secSwitch7 = preferences.getBoolean("byteninechronographpro_showLocation", false);
        // byteninechronographpro_showLocation defaults to false when unset.
        if (secSwitch7 == true) {
            locationSwitch.setChecked(true);
        } else {
            locationSwitch.setChecked(false);
        }
        // The listener only stores the flag. Turning it on does not ask for location permission;
        // only the weather switch does that.
        locationSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (b) {
                    SharedPreferences.Editor editor = getSharedPreferences("CWW", 0).edit();
                    editor.putBoolean("byteninechronographpro_showLocation", true);
                    editor.apply();
                } else {
                    SharedPreferences.Editor editor = getSharedPreferences("CWW", 0).edit();
                    editor.putBoolean("byteninechronographpro_showLocation", false);
                    editor.apply();
                }
            }
        });

        // Applied after switch8On was captured, so that field does not follow the stored 24-hour
        // value.
        Boolean hourFormat = preferences.getBoolean("byteninechronographpro_24h", false);
        if (hourFormat == true) {
            hourFormatSwitch.setChecked(true);
        } else {
            hourFormatSwitch.setChecked(false);
        }
        // Writes byteninechronographpro_24h on each change, in the same way as the other switches.
        hourFormatSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (b) {
                    SharedPreferences.Editor editor = getSharedPreferences("CWW", 0).edit();
                    editor.putBoolean("byteninechronographpro_24h", true);
                    editor.apply();
                } else {
                    SharedPreferences.Editor editor = getSharedPreferences("CWW", 0).edit();
                    editor.putBoolean("byteninechronographpro_24h", false);
                    editor.apply();
                }
            }
        });
        // From here a back press returns RESULT_OK, so opening the screen and backing out keeps
        // the widget.
        setResult(RESULT_OK, resultIntent);
        if (widgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
            // Example: widget id 42 gives appwidget42_configured. A launch without an id writes
            // nothing and keeps the flags that earlier sessions left.
            String key = String.format(Locale.ENGLISH, "appwidget%d_configured", widgetId);
            getSharedPreferences("CWW", MODE_PRIVATE).edit().putBoolean(key, true).apply();
        }
        // Runs after the flag is queued with apply. apply updates the in-memory preferences at
        // once, so cleanStaleWidgets already sees the flag for widgetId.
        cleanStaleWidgets();

    }

    /**
     * Updates the location when either location permission is granted,
     * otherwise requests them.
     */
    public boolean loadWeatherIfPermitted(Context context) {
        // Fine or coarse location is enough. Holding neither falls through to the request.
        if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            // With either permission already held, the update starts at once, no dialog appears,
            // and the flag that blocks onPause stays as it was.
            WeatherFetcher.updateLocation(context);
            return true;
        }
        // Set before the request because the system permission dialog pauses this activity.
        // Without it, onPause would click addButton and finish the screen in the middle of the
        // request.
        permissionRequestPending = true;
        // Request code 1 is the one onRequestPermissionsResult checks. Asking for both permissions
        // lets the user grant either precise or approximate location.
        androidx.core.app.ActivityCompat.requestPermissions(this,
                new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_COARSE_LOCATION}, 1);
        // false means the update now waits for onRequestPermissionsResult, which calls
        // WeatherFetcher.updateLocation when either permission is granted.
        return false;
    }
}
