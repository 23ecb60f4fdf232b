/*
 * Configures a text-line home screen widget and keeps its settings in the "CWW" shared
 * preferences: six app shortcut packages, three colors, two personal texts and a perspective flag,
 * each saved as soon as it changes. onCreate reads the widget id from the launching intent,
 * prepares the widget manager, views and result intent, starts ForegroundService and then calls
 * setupViews. setupViews loads saved values into the controls, wires their listeners, marks the id
 * as configured and then prunes unmarked widget ids. Pressing Add, pressing the main button, or
 * any pause that is not a rotation returns RESULT_OK with the id and finishes, and a second later
 * the widget views are updated.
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
import android.util.DisplayMetrics;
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

import com.nornevan.clockwidgetsweather.Util.ColorPickerActivity;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;

import com.google.android.gms.ads.AdRequest;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import widget.TextLineWidget;

import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

import app.clockwidget.BatteryOptimizer;

/**
 * The configuration screen for the {@link TextLineWidget TextLineWidget} AppWidget.
 */
public class TextLineWidgetConfigureActivity extends Activity {
    /**
     * Banner ad view from the layout; setupViews loads a single ad request into it.
     */
    private AdView adView;
    /**
     * Id of the widget being configured, taken from EXTRA_APPWIDGET_ID in onCreate. It stays
     * AppWidgetManager.INVALID_APPWIDGET_ID when the activity is opened without that extra, as
     * happens from the widget's own click intent, and then no configured flag is written for it.
     */
    public int appWidgetId;
    private Button powerButton;
    private Button addButton;
    private Button mainButton;
    /**
     * Six shortcut slots. Each shows the icon and label of the package stored under its own
     * textline_btApp<n>Pref key, launches that package on a click and opens the app picker on a
     * long press.
     */
    private Button app1Button;
    private Button app2Button;
    private Button app3Button;
    private Button app4Button;
    private Button app5Button;
    private Button app6Button;
    /**
     * Each color button opens ColorPickerActivity and passes the preference key that the picker is
     * meant to edit.
     */
    private Button color1Button;
    private Button color2Button;
    private Button color3Button;
    /**
     * Package names of the six shortcuts. The click handlers read them again from preferences
     * before use, so a choice made in the picker is seen without rebuilding the screen. An empty
     * string means no app is assigned to the slot.
     */
    private String app1Package;
    private String app2Package;
    private String app3Package;
    private String app4Package;
    private String app5Package;
    private String app6Package;
    /**
     * Free-text fields whose whole contents are saved to textline_perstext1 and textline_perstext2
     * on every edit.
     */
    private EditText personalText1Edit;
    private EditText personalText2Edit;
    /**
     * Show colors as #AARRGGBB hex text. A complete nine-character value typed here is parsed and
     * stored under the matching textline_color key.
     */
    private EditText color1Edit;
    private EditText color2Edit;
    private EditText color3Edit;
    /**
     * Mirrors the textline_perspective boolean, and its listener writes every toggle back.
     */
    private Switch perspectiveSwitch;
    /**
     * Read from the switch before the saved flag is applied, so it holds the layout's initial
     * switch state.
     */
    private Boolean perspectiveChecked;

    /**
     * Created in onCreate and used by the delayed update posted from the Add button, which can run
     * after the activity has finished.
     */
    private AppWidgetManager appWidgetManager;
    /**
     * Views for the textline_widget layout, built once in onCreate. The delayed Add update sets a
     * click handler on it and pushes it to appWidgetId only.
     */
    private RemoteViews remoteViews;
    /**
     * Carries the widget id back to the host. onCreate sets it with RESULT_CANCELED, and
     * setupViews sets it again with RESULT_OK once the controls are ready.
     */
    public Intent resultIntent;
    /**
     * Set in the constructor to this activity, so toasts, dialogs and service starts made through
     * it use the activity itself as their context.
     */
    Context appContext;
    private final int fixedId = 123;
    Activity mainActivity;

    int unusedCounter = 0;

    /**
     * Only stores the self reference. The activity's base context is attached by the platform
     * after construction, so calls through appContext that need a context only work from onCreate
     * on.
     */
    public TextLineWidgetConfigureActivity() {
        super();
        this.appContext = this;
    }

    /**
     * Removes every placed instance of TextLineWidget whose id was never marked as configured. For
     * each id it reads the boolean appwidget<id>_configured; for id 42 the key is
     * "appwidget42_configured". Marked ids are kept and set widgetFound, and the rest are released
     * through an AppWidgetHost with host id 1.
     */
    private void deleteStaleWidgets() {
        AppWidgetManager appWidgets = AppWidgetManager.getInstance(this);
        AppWidgetHost appWidgetHost = new AppWidgetHost(this, 1);

        // The same preferences file the rest of the screen writes. Only the configured flags are
        // read here.
        SharedPreferences tabs = getSharedPreferences("CWW", 0);
        // Lists the ids of every placed widget bound to this provider. An empty array skips the
        // loop, so nothing is deleted.
        int[] appWidgetIds =
                appWidgets.getAppWidgetIds(new ComponentName(this, TextLineWidget.class));

        boolean widgetFound = false;
        for (int i = 0; i < appWidgetIds.length; i++) {
            int tmpId = appWidgetIds[i];
            Log.println(Log.ASSERT, "configure", "Checking WidgetId " + tmpId);
            // Locale.ENGLISH keeps the digits in the key ASCII on any device locale, so the key
            // matches the one setupViews writes with the same format. A missing key reads as
            // false, so an id is deleted unless its flag was written.
            if (tabs.getBoolean(String.format(Locale.ENGLISH, "appwidget%d_configured", tmpId), false)) {
                widgetFound = true;
            } else {
                // Releases the id so the host drops that widget instance.
                appWidgetHost.deleteAppWidgetId(tmpId);
            }
        }
        // Reports only whether at least one id was kept. With no placed widgets it logs the NOT OK
        // text even though nothing was deleted.
        Log.println(Log.ASSERT, "configure", (widgetFound ? "WidgetId OK" : "WidgetId NOT OK DELETED"));
    }

    /**
     * addButton is assigned in setupViews, which onCreate calls on every start, so it is set by
     * the time any pause arrives here.
     */
    @Override
    public void onPause() {
        super.onPause();
        Log.println(Log.ASSERT, "clockwidget", "On Pause - Configure");
        // A rotation pauses this screen only to make it again, so it commits nothing.
        if (isChangingConfigurations()) return;
        // Any other pause, including switching away or opening another screen, acts like pressing
        // Add. The result becomes RESULT_OK with the widget id, the delayed widget update is
        // posted, and the activity finishes.
        addButton.performClick();
    }

    /**
     * Binds every control to the CWW preferences and must run after setContentView, because all
     * views are looked up here. Saved values are loaded into the edits and the switch before their
     * listeners are attached, so the initial fill writes nothing back. It ends by setting
     * RESULT_OK, marking a real widget id as configured and pruning unmarked ids, in that order.
     */
    private void setupViews() {
        // Resets the result to canceled with no data. The RESULT_OK set at the end of this method
        // replaces it once all controls are ready.
        setResult(RESULT_CANCELED);

        personalText1Edit = findViewById(R.id.ptext1);
        personalText2Edit = findViewById(R.id.ptext2);
        color1Edit = findViewById(R.id.ColorText01);
        color2Edit = findViewById(R.id.ColorText02);
        color3Edit = findViewById(R.id.ColorText03);
        perspectiveSwitch = findViewById(R.id.switch1);
        perspectiveChecked = perspectiveSwitch.isChecked();

        // Ad library initialization starts with an empty completion callback, and the banner
        // request below is made right away instead of waiting for it.
        MobileAds.initialize(this,new
                OnInitializationCompleteListener() {
                    @Override
                    public void onInitializationComplete(InitializationStatus initializationStatus) {
                    }
                });


        adView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);

        powerButton =  findViewById(R.id.btPower);
        // Checks whether the system already exempts this package from battery optimization. If it
        // does, only a confirming toast is shown; otherwise a warning is shown and the system
        // request screen for this package is opened.
        powerButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
              Intent intent = new Intent();
                String packageName = getPackageName();
                intent.setAction(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
                PowerManager pm = (PowerManager) appContext.getSystemService(Context.POWER_SERVICE);
                // PowerManager answers for the package name passed in, here this app's own
                // package.
                if (pm.isIgnoringBatteryOptimizations(getPackageName())) {
                    Toast.makeText(appContext,
                            "Battery Optimization is Off, Clocks should run fine",
                            Toast.LENGTH_LONG)
                            .show();
                } else {
                    // Two long toasts with the same text are queued one after the other, so the
                    // message stays on screen longer while the request screen opens.
                    for (int i = 0; i < 2; i++) {
                        Toast.makeText(
                                appContext,
                                "Please Allow to stop Battery Optimization for Clocks to work",
                                Toast.LENGTH_LONG)
                                .show();
                    }
                    // The request action asks the user to exempt one package, named in the intent
                    // data.
                    Intent intentBatt = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                    // The action expects the target as a package URI, built as "package:" followed
                    // by this app's package name.
                    Uri runtimeUri = Uri.parse("package:" + packageName);
                    intentBatt.setData(runtimeUri);
                    // Starting another screen pauses this one, and by the onPause rule that
                    // commits the result and finishes this activity.
                    startActivity(intentBatt);
                }
            }
        });

        addButton =  findViewById(R.id.btAdd);
        // Commits the configuration. It posts the widget update to run 1000 ms later, then returns
        // RESULT_OK with appWidgetId at once and finishes. The delayed runnable still runs after
        // finish because the handler's queue holds it, and it uses only the appWidgetManager and
        // remoteViews fields set in onCreate.
        addButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Created on the UI thread, so the Handler is bound to the main looper and the
                // runnable later runs there.
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Update the widget and its click handlers after a short delay
                        try {
                            // The first update sets a view-action click on imageView11 in the
                            // shared remoteViews and pushes it to this widget id alone.
                            Intent facebookIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(""));
                            // FLAG_IMMUTABLE states the PendingIntent's mutability, which Android
                            // 12 and later require. With request code 0, an equal intent returns
                            // the same PendingIntent instead of a new one.
                            PendingIntent pendingIntent = PendingIntent.getActivity(TextLineWidgetConfigureActivity.this, 0, facebookIntent, PendingIntent.FLAG_IMMUTABLE);
                            remoteViews.setOnClickPendingIntent(R.id.imageView11, pendingIntent);
                            // Applies to appWidgetId only. If the id is INVALID_APPWIDGET_ID no
                            // placed widget has it, so no widget changes.
                            appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
                            // The second update targets every instance of the provider through its
                            // ComponentName and uses a fresh RemoteViews. updateAppWidget replaces
                            // the views, so those instances get the layout with only the click
                            // below set on it.
                            ComponentName componentName = new ComponentName(appContext, TextLineWidget.class);
                            RemoteViews view = new RemoteViews(appContext.getPackageName(), R.layout.textline_widget);

                            // The onClick will start this activity:
                            Intent intent = new Intent(appContext, TextLineWidgetConfigureActivity.class);
                            // This intent has no EXTRA_APPWIDGET_ID, so a tap on imageView11 opens
                            // this screen with appWidgetId left invalid, and setupViews then
                            // writes no configured flag.
                            view.setOnClickPendingIntent(R.id.imageView11, PendingIntent.getActivity(appContext, 0, intent, PendingIntent.FLAG_IMMUTABLE));
                            appWidgetManager.updateAppWidget(componentName, view);
                        } finally {
                            // The finally block repeats both updates, so they are applied even if
                            // a step in the try block throws. When the try block completes, they
                            // are applied a second time with the same values.
                            Intent facebookIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(""));
                            PendingIntent pendingIntent = PendingIntent.getActivity(TextLineWidgetConfigureActivity.this, 0, facebookIntent, PendingIntent.FLAG_IMMUTABLE);
                            remoteViews.setOnClickPendingIntent(R.id.imageView11, pendingIntent);
                            appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
                            ComponentName componentName = new ComponentName(appContext, TextLineWidget.class);
                            RemoteViews view = new RemoteViews(appContext.getPackageName(), R.layout.textline_widget);

                            // The onClick will start this activity:
                            Intent intent = new Intent(appContext, TextLineWidgetConfigureActivity.class);
                            view.setOnClickPendingIntent(R.id.imageView11, PendingIntent.getActivity(appContext, 0, intent, PendingIntent.FLAG_IMMUTABLE));
                            appWidgetManager.updateAppWidget(componentName, view);
                        }
                    }
                }, 1000);

                // Built fresh instead of reusing resultIntent, but it carries the same widget id
                // extra.
                Intent resultValue = new Intent();
                resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
                // The result must be set before finish for the host to receive RESULT_OK together
                // with the id.
                setResult(RESULT_OK, resultValue);
                finish();
            }
        });

        // Main App Launch Button
        mainButton = findViewById(R.id.btMain);
        // Opens PurchaseActivity and then commits the configuration through the Add button, so
        // this screen finishes while the new one starts.
        mainButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent i = new Intent(TextLineWidgetConfigureActivity.this, PurchaseActivity.class);
                startActivity(i);
                addButton.performClick();
            }
        });


        // configure the app shortcut buttons
        final SharedPreferences prefs = getSharedPreferences("CWW",0);
        // Shortcut slot 1. An empty textline_btApp1Pref value means the slot is unassigned, and
        // the button keeps its layout look until an app is picked.
        app1Button = (Button) this.findViewById(R.id.btApp1);
        app1Package = prefs.getString("textline_btApp1Pref","");
        if (!app1Package.equals("")) {
            try {
                // Label and icon are both looked up by package name, and a missing package throws
                // before the button is changed.
                ApplicationInfo ai = getPackageManager().getApplicationInfo(app1Package, 0);
                Drawable temp = getPackageManager().getApplicationIcon(app1Package);
                String title = getPackageManager().getApplicationLabel(ai).toString();
                // setCompoundDrawables draws the drawable at the bounds it already has, and a
                // drawable with no bounds set draws nothing, so the icon is sized here to 110 by
                // 110 pixels and placed above the text.
                temp.setBounds(0, 0, 110, 110);
                app1Button.setCompoundDrawables(null, temp, null, null);
                app1Button.setText(title);
                // Alpha 0 makes the button background fully transparent, so only the icon and the
                // label show.
                app1Button.setBackgroundColor(0x00000000);
            } catch (final PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
        app1Button.setOnClickListener(
                new Button.OnClickListener() {
                    public void onClick(View v) {
                        // Read again at click time so a package just chosen in the picker dialog
                        // is used.
                        app1Package = prefs.getString("textline_btApp1Pref","");
                        if (!app1Package.equals("")) {
                            try {
                                // Any failure to start the launch intent, for example for an app
                                // removed since it was chosen, is caught and reported with a
                                // toast.
                                Intent i = getPackageManager().getLaunchIntentForPackage(app1Package);
                                startActivity(i);
                            } catch (Exception e) {
                                Toast.makeText(appContext, "App cannot be opened", Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            // No app is assigned yet, so this branch builds the picker list of
                            // launchable apps.
                            final List<String> itemList = new ArrayList<>();
                            final PackageManager pm = getPackageManager();
                            // Every installed application is queried. Those without a launcher
                            // intent are first collected and then removed in one call, so the list
                            // is not changed while it is being iterated.
                            List<ApplicationInfo> installedApplications = pm.getInstalledApplications(PackageManager.GET_META_DATA);
                            List<ApplicationInfo> nonLaunchableApps = new ArrayList<>();
                            for (ApplicationInfo app : installedApplications) {
                                if(appContext.getPackageManager().getLaunchIntentForPackage(app.packageName) == null) {
                                    nonLaunchableApps.add(app);
                                }
                            }
                            installedApplications.removeAll(nonLaunchableApps);
                            // Sorted by display label, so the dialog lists apps alphabetically by
                            // their visible names.
                            Collections.sort(installedApplications,
                                    new ApplicationInfo.DisplayNameComparator(pm));
                            // Labels are added in the same order as installedApplications because
                            // the dialog's chosen position is used directly as an index into that
                            // list.
                            for (ApplicationInfo app : installedApplications) {
                                ApplicationInfo ai;
                                try {
                                    ai = getPackageManager().getApplicationInfo(app.packageName, 0);
                                    itemList.add(getPackageManager().getApplicationLabel(ai).toString());
                                } catch (final PackageManager.NameNotFoundException e) {
                                    e.printStackTrace();
                                }
                            }
                            AlertDialog.Builder builder = new AlertDialog.Builder(appContext);
                            builder.setTitle("Select App");
                            // simple_spinner_dropdown_item gives one text row per label, and
                            // tapping a row calls the listener with that row's position.
                            builder.setAdapter(new ArrayAdapter<String>(appContext, android.R.layout.simple_spinner_dropdown_item, itemList), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    // which is the tapped row; for example, 0 selects the first
                                    // app in sorted order.
                                    ApplicationInfo app = installedApplications.get(which);
                                    String appPackage = app.packageName;
                                    Log.println(Log.ASSERT,"Appbutton","App Clicked: " + appPackage);
                                    SharedPreferences.Editor editor = prefs.edit();
                                    editor.putString("textline_btApp1Pref",appPackage);
                                    // apply writes to disk asynchronously, but the in-memory
                                    // preferences already hold the new value, so the next click
                                    // reads it at once.
                                    editor.apply();
                                    try {
                                        // The button is refreshed the same way as at setup, so the
                                        // choice shows without reopening the screen.
                                        ApplicationInfo ai = getPackageManager().getApplicationInfo(appPackage, 0);
                                        Drawable temp = getPackageManager().getApplicationIcon(appPackage);
                                        String title = getPackageManager().getApplicationLabel(ai).toString();
                                        temp.setBounds(0, 0, 110, 110);
                                        app1Button.setCompoundDrawables(null, temp, null, null);
                                        app1Button.setText(title);
                                        app1Button.setBackgroundColor(0x00000000);
                                    } catch (final PackageManager.NameNotFoundException e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                            builder.show();
                        }
                    }
                }
        );
        app1Button.setOnLongClickListener(
                new Button.OnLongClickListener() {
                    // A long press always opens the picker, even when an app is assigned, and it
                    // is the only way to replace that app. Returning true consumes the press so
                    // the normal click does not fire as well.
                    public boolean onLongClick(View v) {
                        final List<String> itemList = new ArrayList<>();
                        final PackageManager pm = getPackageManager();
                        List<ApplicationInfo> installedApplications = pm.getInstalledApplications(PackageManager.GET_META_DATA);
                        List<ApplicationInfo> nonLaunchableApps = new ArrayList<>();
                        for (ApplicationInfo app : installedApplications) {
                            if(appContext.getPackageManager().getLaunchIntentForPackage(app.packageName) == null) {
                                nonLaunchableApps.add(app);
                            }
                        }
                        // Same filtering as the click picker: only packages with a launcher intent
                        // stay selectable.
                        installedApplications.removeAll(nonLaunchableApps);
                        Collections.sort(installedApplications,
                                new ApplicationInfo.DisplayNameComparator(pm));
                        for (ApplicationInfo app : installedApplications) {
                            ApplicationInfo ai;
                            try {
                                ai = getPackageManager().getApplicationInfo(app.packageName, 0);
                                itemList.add(getPackageManager().getApplicationLabel(ai).toString());
                            } catch (final PackageManager.NameNotFoundException e) {
                                e.printStackTrace();
                            }
                        }
                        AlertDialog.Builder builder = new AlertDialog.Builder(appContext);
                        builder.setTitle("Select App");
                        builder.setAdapter(new ArrayAdapter<String>(appContext, android.R.layout.simple_spinner_dropdown_item, itemList), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                // The position indexes the list sorted just above, matching the
                                // label order shown in the dialog.
                                ApplicationInfo app = installedApplications.get(which);
                                String appPackage = app.packageName;
                                Log.println(Log.ASSERT, "Appbutton", "App Clicked Longclicked: " + appPackage);
                                SharedPreferences.Editor editor = prefs.edit();
                                // Writes the same key as the click picker, replacing any earlier
                                // choice for slot 1.
                                editor.putString("textline_btApp1Pref", appPackage);
                                editor.apply();
                                try {
                                    ApplicationInfo ai = getPackageManager().getApplicationInfo(appPackage, 0);
                                    Drawable temp = getPackageManager().getApplicationIcon(appPackage);
                                    String title = getPackageManager().getApplicationLabel(ai).toString();
                                    temp.setBounds(0, 0, 110, 110);
                                    app1Button.setCompoundDrawables(null, temp, null, null);
                                    app1Button.setText(title);
                                    app1Button.setBackgroundColor(0x00000000);
                                } catch (final PackageManager.NameNotFoundException e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                        builder.show();
                        return true;
                    }
                }
        );

        // Slot 2 repeats slot 1 with the textline_btApp2Pref key. All six slots have this logic
        // written out separately, so a change to it affects only the copy that is edited.
        app2Button = (Button) this.findViewById(R.id.btApp2);
        app2Package = prefs.getString("textline_btApp2Pref","");
        if (!app2Package.equals("")) {
            try {
                ApplicationInfo ai = getPackageManager().getApplicationInfo(app2Package, 0);
                Drawable temp = getPackageManager().getApplicationIcon(app2Package);
                String title = getPackageManager().getApplicationLabel(ai).toString();
                temp.setBounds(0, 0, 110, 110);
                app2Button.setCompoundDrawables(null, temp, null, null);
                app2Button.setText(title);
                app2Button.setBackgroundColor(0x00000000);
            } catch (final PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
        app2Button.setOnClickListener(
                new Button.OnClickListener() {
                    public void onClick(View v) {
                        // Read from preferences at click time, like slot 1, so a pick made a
                        // moment earlier launches at once.
                        app2Package = prefs.getString("textline_btApp2Pref","");
                        if (!app2Package.equals("")) {
                            try {
                                Intent i = getPackageManager().getLaunchIntentForPackage(app2Package);
                                startActivity(i);
                            } catch (Exception e) {
                                Toast.makeText(appContext, "App cannot be opened", Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            final List<String> itemList = new ArrayList<>();
                            final PackageManager pm = getPackageManager();
                            List<ApplicationInfo> installedApplications = pm.getInstalledApplications(PackageManager.GET_META_DATA);
                            List<ApplicationInfo> nonLaunchableApps = new ArrayList<>();
                            for (ApplicationInfo app : installedApplications) {
                                if(appContext.getPackageManager().getLaunchIntentForPackage(app.packageName) == null) {
                                    nonLaunchableApps.add(app);
                                }
                            }
                            // Non-launchable packages are dropped so that every row in the dialog
                            // can later be started with getLaunchIntentForPackage.
                            installedApplications.removeAll(nonLaunchableApps);
                            Collections.sort(installedApplications,
                                    new ApplicationInfo.DisplayNameComparator(pm));
                            for (ApplicationInfo app : installedApplications) {
                                ApplicationInfo ai;
                                try {
                                    ai = getPackageManager().getApplicationInfo(app.packageName, 0);
                                    itemList.add(getPackageManager().getApplicationLabel(ai).toString());
                                } catch (final PackageManager.NameNotFoundException e) {
                                    e.printStackTrace();
                                }
                            }
                            AlertDialog.Builder builder = new AlertDialog.Builder(appContext);
                            builder.setTitle("Select App");
                            builder.setAdapter(new ArrayAdapter<String>(appContext, android.R.layout.simple_spinner_dropdown_item, itemList), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    // Index into the sorted list that produced the dialog rows.
                                    ApplicationInfo app = installedApplications.get(which);
                                    String appPackage = app.packageName;
                                    Log.println(Log.ASSERT,"Appbutton","App Clicked: " + appPackage);
                                    SharedPreferences.Editor editor = prefs.edit();
                                    editor.putString("textline_btApp2Pref",appPackage);
                                    editor.apply();
                                    try {
                                        ApplicationInfo ai = getPackageManager().getApplicationInfo(appPackage, 0);
                                        Drawable temp = getPackageManager().getApplicationIcon(appPackage);
                                        String title = getPackageManager().getApplicationLabel(ai).toString();
                                        temp.setBounds(0, 0, 110, 110);
                                        app2Button.setCompoundDrawables(null, temp, null, null);
                                        app2Button.setText(title);
                                        app2Button.setBackgroundColor(0x00000000);
                                    } catch (final PackageManager.NameNotFoundException e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                            builder.show();
                        }

                    }
                }
        );
        app2Button.setOnLongClickListener(
                new Button.OnLongClickListener() {

                    @Override
                    public boolean onLongClick(View v) {
                        // The long press rebuilds the list on each press, so newly installed apps
                        // appear without restarting the screen.
                        final List<String> itemList = new ArrayList<>();
                        final PackageManager pm = getPackageManager();
                        List<ApplicationInfo> installedApplications = pm.getInstalledApplications(PackageManager.GET_META_DATA);
                        List<ApplicationInfo> nonLaunchableApps = new ArrayList<>();
                        for (ApplicationInfo app : installedApplications) {
                            if(appContext.getPackageManager().getLaunchIntentForPackage(app.packageName) == null) {
                                nonLaunchableApps.add(app);
                            }
                        }
                        installedApplications.removeAll(nonLaunchableApps);
                        Collections.sort(installedApplications,
                                new ApplicationInfo.DisplayNameComparator(pm));
                        for (ApplicationInfo app : installedApplications) {
                            ApplicationInfo ai;
                            try {
                                ai = getPackageManager().getApplicationInfo(app.packageName, 0);
                                itemList.add(getPackageManager().getApplicationLabel(ai).toString());
                            } catch (final PackageManager.NameNotFoundException e) {
                                e.printStackTrace();
                            }
                        }
                        AlertDialog.Builder builder = new AlertDialog.Builder(appContext);
                        builder.setTitle("Select App");
                        builder.setAdapter(new ArrayAdapter<String>(appContext, android.R.layout.simple_spinner_dropdown_item, itemList), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                ApplicationInfo app = installedApplications.get(which);
                                String appPackage = app.packageName;
                                Log.println(Log.ASSERT, "Appbutton", "App Clicked Longclicked: " + appPackage);
                                SharedPreferences.Editor editor = prefs.edit();
                                // Overwrites slot 2's stored package regardless of what was there
                                // before.
                                editor.putString("textline_btApp2Pref", appPackage);
                                editor.apply();
                                try {
                                    ApplicationInfo ai = getPackageManager().getApplicationInfo(appPackage, 0);
                                    Drawable temp = getPackageManager().getApplicationIcon(appPackage);
                                    String title = getPackageManager().getApplicationLabel(ai).toString();
                                    temp.setBounds(0, 0, 110, 110);
                                    app2Button.setCompoundDrawables(null, temp, null, null);
                                    app2Button.setText(title);
                                    app2Button.setBackgroundColor(0x00000000);
                                } catch (final PackageManager.NameNotFoundException e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                        builder.show();
                        return true;
                    }
                }
        );

        // App 3

        app3Button = (Button) this.findViewById(R.id.btApp3);
        // Slot 3 loads from textline_btApp3Pref, and an empty value leaves the button untouched.
        app3Package = prefs.getString("textline_btApp3Pref","");
        if (!app3Package.equals("")) {
            try {
                ApplicationInfo ai = getPackageManager().getApplicationInfo(app3Package, 0);
                Drawable temp = getPackageManager().getApplicationIcon(app3Package);
                String title = getPackageManager().getApplicationLabel(ai).toString();
                temp.setBounds(0, 0, 110, 110);
                app3Button.setCompoundDrawables(null, temp, null, null);
                app3Button.setText(title);
                app3Button.setBackgroundColor(0x00000000);
            } catch (final PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
        app3Button.setOnClickListener(
                new Button.OnClickListener() {
                    public void onClick(View v) {
                        app3Package = prefs.getString("textline_btApp3Pref","");
                        // An assigned slot launches directly, and an empty one falls through to
                        // the picker.
                        if (!app3Package.equals("")) {
                            try {
                                Intent i = getPackageManager().getLaunchIntentForPackage(app3Package);
                                startActivity(i);
                            } catch (Exception e) {
                                Toast.makeText(appContext, "App cannot be opened", Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            final List<String> itemList = new ArrayList<>();
                            final PackageManager pm = getPackageManager();
                            List<ApplicationInfo> installedApplications = pm.getInstalledApplications(PackageManager.GET_META_DATA);
                            List<ApplicationInfo> nonLaunchableApps = new ArrayList<>();
                            for (ApplicationInfo app : installedApplications) {
                                if(appContext.getPackageManager().getLaunchIntentForPackage(app.packageName) == null) {
                                    nonLaunchableApps.add(app);
                                }
                            }
                            // Filtering and sorting match the other slots, so the row order
                            // follows display labels.
                            installedApplications.removeAll(nonLaunchableApps);
                            Collections.sort(installedApplications,
                                    new ApplicationInfo.DisplayNameComparator(pm));
                            for (ApplicationInfo app : installedApplications) {
                                ApplicationInfo ai;
                                try {
                                    ai = getPackageManager().getApplicationInfo(app.packageName, 0);
                                    itemList.add(getPackageManager().getApplicationLabel(ai).toString());
                                } catch (final PackageManager.NameNotFoundException e) {
                                    e.printStackTrace();
                                }
                            }
                            AlertDialog.Builder builder = new AlertDialog.Builder(appContext);
                            builder.setTitle("Select App");
                            builder.setAdapter(new ArrayAdapter<String>(appContext, android.R.layout.simple_spinner_dropdown_item, itemList), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    // The chosen row's package becomes slot 3's value.
                                    ApplicationInfo app = installedApplications.get(which);
                                    String appPackage = app.packageName;
                                    Log.println(Log.ASSERT,"Appbutton","App Clicked: " + appPackage);
                                    SharedPreferences.Editor editor = prefs.edit();
                                    editor.putString("textline_btApp3Pref",appPackage);
                                    editor.apply();
                                    try {
                                        ApplicationInfo ai = getPackageManager().getApplicationInfo(appPackage, 0);
                                        Drawable temp = getPackageManager().getApplicationIcon(appPackage);
                                        String title = getPackageManager().getApplicationLabel(ai).toString();
                                        temp.setBounds(0, 0, 110, 110);
                                        app3Button.setCompoundDrawables(null, temp, null, null);
                                        app3Button.setText(title);
                                        app3Button.setBackgroundColor(0x00000000);
                                    } catch (final PackageManager.NameNotFoundException e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                            builder.show();
                        }
                    }
                }
        );
        app3Button.setOnLongClickListener(
                new Button.OnLongClickListener() {
                    // Reassigns slot 3 on a long press, consuming the event so no launch happens.
                    public boolean onLongClick(View v) {
                        final List<String> itemList = new ArrayList<>();
                        final PackageManager pm = getPackageManager();
                        List<ApplicationInfo> installedApplications = pm.getInstalledApplications(PackageManager.GET_META_DATA);
                        List<ApplicationInfo> nonLaunchableApps = new ArrayList<>();
                        for (ApplicationInfo app : installedApplications) {
                            if(appContext.getPackageManager().getLaunchIntentForPackage(app.packageName) == null) {
                                nonLaunchableApps.add(app);
                            }
                        }
                        installedApplications.removeAll(nonLaunchableApps);
                        Collections.sort(installedApplications,
                                new ApplicationInfo.DisplayNameComparator(pm));
                        for (ApplicationInfo app : installedApplications) {
                            ApplicationInfo ai;
                            try {
                                ai = getPackageManager().getApplicationInfo(app.packageName, 0);
                                itemList.add(getPackageManager().getApplicationLabel(ai).toString());
                            } catch (final PackageManager.NameNotFoundException e) {
                                e.printStackTrace();
                            }
                        }
                        AlertDialog.Builder builder = new AlertDialog.Builder(appContext);
                        builder.setTitle("Select App");
                        builder.setAdapter(new ArrayAdapter<String>(appContext, android.R.layout.simple_spinner_dropdown_item, itemList), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                ApplicationInfo app = installedApplications.get(which);
                                String appPackage = app.packageName;
                                Log.println(Log.ASSERT, "Appbutton", "App Clicked Longclicked: " + appPackage);
                                SharedPreferences.Editor editor = prefs.edit();
                                // Stored under slot 3's key, and the button shows the new icon and
                                // label right away.
                                editor.putString("textline_btApp3Pref", appPackage);
                                editor.apply();
                                try {
                                    ApplicationInfo ai = getPackageManager().getApplicationInfo(appPackage, 0);
                                    Drawable temp = getPackageManager().getApplicationIcon(appPackage);
                                    String title = getPackageManager().getApplicationLabel(ai).toString();
                                    temp.setBounds(0, 0, 110, 110);
                                    app3Button.setCompoundDrawables(null, temp, null, null);
                                    app3Button.setText(title);
                                    app3Button.setBackgroundColor(0x00000000);
                                } catch (final PackageManager.NameNotFoundException e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                        builder.show();
                        return true;
                    }
                }
        );

        // App 4

        app4Button = (Button) this.findViewById(R.id.btApp4);
        // Slot 4 loads from textline_btApp4Pref using the same icon sizing and transparent
        // background as the other slots.
        app4Package = prefs.getString("textline_btApp4Pref","");
        if (!app4Package.equals("")) {
            try {
                ApplicationInfo ai = getPackageManager().getApplicationInfo(app4Package, 0);
                Drawable temp = getPackageManager().getApplicationIcon(app4Package);
                String title = getPackageManager().getApplicationLabel(ai).toString();
                temp.setBounds(0, 0, 110, 110);
                app4Button.setCompoundDrawables(null, temp, null, null);
                app4Button.setText(title);
                app4Button.setBackgroundColor(0x00000000);
            } catch (final PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
        app4Button.setOnClickListener(
                new Button.OnClickListener() {
                    public void onClick(View v) {
                        app4Package = prefs.getString("textline_btApp4Pref","");
                        // Empty means unassigned, and the picker opens instead of a launch.
                        if (!app4Package.equals("")) {
                            try {
                                Intent i = getPackageManager().getLaunchIntentForPackage(app4Package);
                                startActivity(i);
                            } catch (Exception e) {
                                Toast.makeText(appContext, "App cannot be opened", Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            final List<String> itemList = new ArrayList<>();
                            final PackageManager pm = getPackageManager();
                            List<ApplicationInfo> installedApplications = pm.getInstalledApplications(PackageManager.GET_META_DATA);
                            List<ApplicationInfo> nonLaunchableApps = new ArrayList<>();
                            for (ApplicationInfo app : installedApplications) {
                                if (appContext.getPackageManager().getLaunchIntentForPackage(app.packageName) == null) {
                                    nonLaunchableApps.add(app);
                                }
                            }
                            // Removal happens after the scan completes, keeping iteration over
                            // installedApplications valid.
                            installedApplications.removeAll(nonLaunchableApps);
                            Collections.sort(installedApplications,
                                    new ApplicationInfo.DisplayNameComparator(pm));
                            for (ApplicationInfo app : installedApplications) {
                                ApplicationInfo ai;
                                try {
                                    ai = getPackageManager().getApplicationInfo(app.packageName, 0);
                                    itemList.add(getPackageManager().getApplicationLabel(ai).toString());
                                } catch (final PackageManager.NameNotFoundException e) {
                                    e.printStackTrace();
                                }
                            }
                            AlertDialog.Builder builder = new AlertDialog.Builder(appContext);
                            builder.setTitle("Select App");
                            builder.setAdapter(new ArrayAdapter<String>(appContext, android.R.layout.simple_spinner_dropdown_item, itemList), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    // The tapped row's position selects the package from the
                                    // sorted list.
                                    ApplicationInfo app = installedApplications.get(which);
                                    String appPackage = app.packageName;
                                    Log.println(Log.ASSERT,"Appbutton","App Clicked: " + appPackage);
                                    SharedPreferences.Editor editor = prefs.edit();
                                    editor.putString("textline_btApp4Pref",appPackage);
                                    editor.apply();
                                    try {
                                        ApplicationInfo ai = getPackageManager().getApplicationInfo(appPackage, 0);
                                        Drawable temp = getPackageManager().getApplicationIcon(appPackage);
                                        String title = getPackageManager().getApplicationLabel(ai).toString();
                                        temp.setBounds(0, 0, 110, 110);
                                        app4Button.setCompoundDrawables(null, temp, null, null);
                                        app4Button.setText(title);
                                        app4Button.setBackgroundColor(0x00000000);
                                    } catch (final PackageManager.NameNotFoundException e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                            builder.show();
                        }
                    }
                }
        );
        app4Button.setOnLongClickListener(
                new Button.OnLongClickListener() {
                    // A long press on slot 4 always shows the picker and returns true.
                    public boolean onLongClick(View v) {
                        final List<String> itemList = new ArrayList<>();
                        final PackageManager pm = getPackageManager();
                        List<ApplicationInfo> installedApplications = pm.getInstalledApplications(PackageManager.GET_META_DATA);
                        List<ApplicationInfo> nonLaunchableApps = new ArrayList<>();
                        for (ApplicationInfo app : installedApplications) {
                            if(appContext.getPackageManager().getLaunchIntentForPackage(app.packageName) == null) {
                                nonLaunchableApps.add(app);
                            }
                        }
                        installedApplications.removeAll(nonLaunchableApps);
                        Collections.sort(installedApplications,
                                new ApplicationInfo.DisplayNameComparator(pm));
                        for (ApplicationInfo app : installedApplications) {
                            ApplicationInfo ai;
                            try {
                                ai = getPackageManager().getApplicationInfo(app.packageName, 0);
                                itemList.add(getPackageManager().getApplicationLabel(ai).toString());
                            } catch (final PackageManager.NameNotFoundException e) {
                                e.printStackTrace();
                            }
                        }
                        AlertDialog.Builder builder = new AlertDialog.Builder(appContext);
                        builder.setTitle("Select App");
                        builder.setAdapter(new ArrayAdapter<String>(appContext, android.R.layout.simple_spinner_dropdown_item, itemList), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                ApplicationInfo app = installedApplications.get(which);
                                String appPackage = app.packageName;
                                Log.println(Log.ASSERT, "Appbutton", "App Clicked Longclicked: " + appPackage);
                                SharedPreferences.Editor editor = prefs.edit();
                                // Replaces slot 4's stored package.
                                editor.putString("textline_btApp4Pref", appPackage);
                                editor.apply();
                                try {
                                    ApplicationInfo ai = getPackageManager().getApplicationInfo(appPackage, 0);
                                    Drawable temp = getPackageManager().getApplicationIcon(appPackage);
                                    String title = getPackageManager().getApplicationLabel(ai).toString();
                                    temp.setBounds(0, 0, 110, 110);
                                    app4Button.setCompoundDrawables(null, temp, null, null);
                                    app4Button.setText(title);
                                    app4Button.setBackgroundColor(0x00000000);
                                } catch (final PackageManager.NameNotFoundException e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                        builder.show();
                        return true;
                    }
                }
        );

        // App 5

        app5Button = (Button) this.findViewById(R.id.btApp5);
        // Slot 5 loads from textline_btApp5Pref; a package that is no longer installed leaves the
        // default look.
        app5Package = prefs.getString("textline_btApp5Pref","");
        if (!app5Package.equals("")) {
            try {
                ApplicationInfo ai = getPackageManager().getApplicationInfo(app5Package, 0);
                Drawable temp = getPackageManager().getApplicationIcon(app5Package);
                String title = getPackageManager().getApplicationLabel(ai).toString();
                temp.setBounds(0, 0, 110, 110);
                app5Button.setCompoundDrawables(null, temp, null, null);
                app5Button.setText(title);
                app5Button.setBackgroundColor(0x00000000);
            } catch (final PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
        app5Button.setOnClickListener(
                new Button.OnClickListener() {
                    public void onClick(View v) {
                        app5Package = prefs.getString("textline_btApp5Pref","");
                        // Launches the stored package, or opens the picker when none is stored.
                        if (!app5Package.equals("")) {
                            try {
                                Intent i = getPackageManager().getLaunchIntentForPackage(app5Package);
                                startActivity(i);
                            } catch (Exception e) {
                                Toast.makeText(appContext, "App cannot be opened", Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            final List<String> itemList = new ArrayList<>();
                            final PackageManager pm = getPackageManager();
                            List<ApplicationInfo> installedApplications = pm.getInstalledApplications(PackageManager.GET_META_DATA);
                            List<ApplicationInfo> nonLaunchableApps = new ArrayList<>();
                            for (ApplicationInfo app : installedApplications) {
                                if(appContext.getPackageManager().getLaunchIntentForPackage(app.packageName) == null) {
                                    nonLaunchableApps.add(app);
                                }
                            }
                            installedApplications.removeAll(nonLaunchableApps);
                            Collections.sort(installedApplications,
                                    new ApplicationInfo.DisplayNameComparator(pm));
                            for (ApplicationInfo app : installedApplications) {
                                ApplicationInfo ai;
                                try {
                                    ai = getPackageManager().getApplicationInfo(app.packageName, 0);
                                    itemList.add(getPackageManager().getApplicationLabel(ai).toString());
                                } catch (final PackageManager.NameNotFoundException e) {
                                    e.printStackTrace();
                                }
                            }
                            AlertDialog.Builder builder = new AlertDialog.Builder(appContext);
                            builder.setTitle("Select App");
                            builder.setAdapter(new ArrayAdapter<String>(appContext, android.R.layout.simple_spinner_dropdown_item, itemList), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    // Row position maps straight into installedApplications, as in
                                    // the other slots.
                                    ApplicationInfo app = installedApplications.get(which);
                                    String appPackage = app.packageName;
                                    Log.println(Log.ASSERT,"Appbutton","App Clicked: " + appPackage);
                                    SharedPreferences.Editor editor = prefs.edit();
                                    editor.putString("textline_btApp5Pref",appPackage);
                                    editor.apply();
                                    try {
                                        ApplicationInfo ai = getPackageManager().getApplicationInfo(appPackage, 0);
                                        Drawable temp = getPackageManager().getApplicationIcon(appPackage);
                                        String title = getPackageManager().getApplicationLabel(ai).toString();
                                        temp.setBounds(0, 0, 110, 110);
                                        app5Button.setCompoundDrawables(null, temp, null, null);
                                        app5Button.setText(title);
                                        app5Button.setBackgroundColor(0x00000000);
                                    } catch (final PackageManager.NameNotFoundException e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                            builder.show();
                        }
                    }
                }
        );
        app5Button.setOnLongClickListener(
                new Button.OnLongClickListener() {
                    // Long press opens the picker for slot 5 even when an app is already assigned.
                    public boolean onLongClick(View v) {
                        final List<String> itemList = new ArrayList<>();
                        final PackageManager pm = getPackageManager();
                        List<ApplicationInfo> installedApplications = pm.getInstalledApplications(PackageManager.GET_META_DATA);
                        List<ApplicationInfo> nonLaunchableApps = new ArrayList<>();
                        for (ApplicationInfo app : installedApplications) {
                            if(appContext.getPackageManager().getLaunchIntentForPackage(app.packageName) == null) {
                                nonLaunchableApps.add(app);
                            }
                        }
                        installedApplications.removeAll(nonLaunchableApps);
                        Collections.sort(installedApplications,
                                new ApplicationInfo.DisplayNameComparator(pm));
                        for (ApplicationInfo app : installedApplications) {
                            ApplicationInfo ai;
                            try {
                                ai = getPackageManager().getApplicationInfo(app.packageName, 0);
                                itemList.add(getPackageManager().getApplicationLabel(ai).toString());
                            } catch (final PackageManager.NameNotFoundException e) {
                                e.printStackTrace();
                            }
                        }
                        AlertDialog.Builder builder = new AlertDialog.Builder(appContext);
                        builder.setTitle("Select App");
                        builder.setAdapter(new ArrayAdapter<String>(appContext, android.R.layout.simple_spinner_dropdown_item, itemList), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                ApplicationInfo app = installedApplications.get(which);
                                String appPackage = app.packageName;
                                Log.println(Log.ASSERT, "Appbutton", "App Clicked Longclicked: " + appPackage);
                                SharedPreferences.Editor editor = prefs.edit();
                                // Saves the pick for slot 5 under its own key.
                                editor.putString("textline_btApp5Pref", appPackage);
                                editor.apply();
                                try {
                                    ApplicationInfo ai = getPackageManager().getApplicationInfo(appPackage, 0);
                                    Drawable temp = getPackageManager().getApplicationIcon(appPackage);
                                    String title = getPackageManager().getApplicationLabel(ai).toString();
                                    temp.setBounds(0, 0, 110, 110);
                                    app5Button.setCompoundDrawables(null, temp, null, null);
                                    app5Button.setText(title);
                                    app5Button.setBackgroundColor(0x00000000);
                                } catch (final PackageManager.NameNotFoundException e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                        builder.show();
                        return true;
                    }
                }
        );

        // App 6

        app6Button = (Button) this.findViewById(R.id.btApp6);
        // Slot 6, the last shortcut, loads from textline_btApp6Pref.
        app6Package = prefs.getString("textline_btApp6Pref","");
        if (!app6Package.equals("")) {
            try {
                ApplicationInfo ai = getPackageManager().getApplicationInfo(app6Package, 0);
                Drawable temp = getPackageManager().getApplicationIcon(app6Package);
                String title = getPackageManager().getApplicationLabel(ai).toString();
                temp.setBounds(0, 0, 110, 110);
                app6Button.setCompoundDrawables(null, temp, null, null);
                app6Button.setText(title);
                app6Button.setBackgroundColor(0x00000000);
            } catch (final PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
        app6Button.setOnClickListener(
                new Button.OnClickListener() {
                    public void onClick(View v) {
                        app6Package = prefs.getString("textline_btApp6Pref","");
                        // Same choice as the other slots: launch when assigned, pick when empty.
                        if (!app6Package.equals("")) {
                            try {
                                Intent i = getPackageManager().getLaunchIntentForPackage(app6Package);
                                startActivity(i);
                            } catch (Exception e) {
                                Toast.makeText(appContext, "App cannot be opened", Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            final List<String> itemList = new ArrayList<>();
                            final PackageManager pm = getPackageManager();
                            List<ApplicationInfo> installedApplications = pm.getInstalledApplications(PackageManager.GET_META_DATA);
                            List<ApplicationInfo> nonLaunchableApps = new ArrayList<>();
                            for (ApplicationInfo app : installedApplications) {
                                if(appContext.getPackageManager().getLaunchIntentForPackage(app.packageName) == null) {
                                    nonLaunchableApps.add(app);
                                }
                            }
                            installedApplications.removeAll(nonLaunchableApps);
                            Collections.sort(installedApplications,
                                    new ApplicationInfo.DisplayNameComparator(pm));
                            for (ApplicationInfo app : installedApplications) {
                                ApplicationInfo ai;
                                try {
                                    ai = getPackageManager().getApplicationInfo(app.packageName, 0);
                                    itemList.add(getPackageManager().getApplicationLabel(ai).toString());
                                } catch (final PackageManager.NameNotFoundException e) {
                                    e.printStackTrace();
                                }
                            }
                            AlertDialog.Builder builder = new AlertDialog.Builder(appContext);
                            builder.setTitle("Select App");
                            builder.setAdapter(new ArrayAdapter<String>(appContext, android.R.layout.simple_spinner_dropdown_item, itemList), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    // Picks the package at the tapped row's sorted position.
                                    ApplicationInfo app = installedApplications.get(which);
                                    String appPackage = app.packageName;
                                    Log.println(Log.ASSERT,"Appbutton","App Clicked: " + appPackage);
                                    SharedPreferences.Editor editor = prefs.edit();
                                    editor.putString("textline_btApp6Pref",appPackage);
                                    editor.apply();
                                    try {
                                        ApplicationInfo ai = getPackageManager().getApplicationInfo(appPackage, 0);
                                        Drawable temp = getPackageManager().getApplicationIcon(appPackage);
                                        String title = getPackageManager().getApplicationLabel(ai).toString();
                                        temp.setBounds(0, 0, 110, 110);
                                        app6Button.setCompoundDrawables(null, temp, null, null);
                                        app6Button.setText(title);
                                        app6Button.setBackgroundColor(0x00000000);
                                    } catch (final PackageManager.NameNotFoundException e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                            builder.show();
                        }
                    }
                }
        );
        app6Button.setOnLongClickListener(
                new Button.OnLongClickListener() {
                    // Long press reassigns slot 6 and consumes the event.
                    public boolean onLongClick(View v) {
                        final List<String> itemList = new ArrayList<>();
                        final PackageManager pm = getPackageManager();
                        List<ApplicationInfo> installedApplications = pm.getInstalledApplications(PackageManager.GET_META_DATA);
                        List<ApplicationInfo> nonLaunchableApps = new ArrayList<>();
                        for (ApplicationInfo app : installedApplications) {
                            if(appContext.getPackageManager().getLaunchIntentForPackage(app.packageName) == null) {
                                nonLaunchableApps.add(app);
                            }
                        }
                        installedApplications.removeAll(nonLaunchableApps);
                        Collections.sort(installedApplications,
                                new ApplicationInfo.DisplayNameComparator(pm));
                        for (ApplicationInfo app : installedApplications) {
                            ApplicationInfo ai;
                            try {
                                ai = getPackageManager().getApplicationInfo(app.packageName, 0);
                                itemList.add(getPackageManager().getApplicationLabel(ai).toString());
                            } catch (final PackageManager.NameNotFoundException e) {
                                e.printStackTrace();
                            }
                        }
                        AlertDialog.Builder builder = new AlertDialog.Builder(appContext);
                        builder.setTitle("Select App");
                        builder.setAdapter(new ArrayAdapter<String>(appContext, android.R.layout.simple_spinner_dropdown_item, itemList), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                ApplicationInfo app = installedApplications.get(which);
                                String appPackage = app.packageName;
                                Log.println(Log.ASSERT, "Appbutton", "App Clicked Longclicked: " + appPackage);
                                SharedPreferences.Editor editor = prefs.edit();
                                // Stores slot 6's package, and the button is refreshed below.
                                editor.putString("textline_btApp6Pref", appPackage);
                                editor.apply();
                                try {
                                    ApplicationInfo ai = getPackageManager().getApplicationInfo(appPackage, 0);
                                    Drawable temp = getPackageManager().getApplicationIcon(appPackage);
                                    String title = getPackageManager().getApplicationLabel(ai).toString();
                                    temp.setBounds(0, 0, 110, 110);
                                    app6Button.setCompoundDrawables(null, temp, null, null);
                                    app6Button.setText(title);
                                    app6Button.setBackgroundColor(0x00000000);
                                } catch (final PackageManager.NameNotFoundException e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                        builder.show();
                        return true;
                    }
                }
        );

        // Color Buttons
        color1Button =  findViewById(R.id.btColor);
        // The extra names the preference key for the picker; the three color buttons differ only
        // in that key.
        color1Button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent i = new Intent(TextLineWidgetConfigureActivity.this, ColorPickerActivity.class);
                i.putExtra("color", "textline_color1");
                startActivity(i);
            }
        });
        color2Button =  findViewById(R.id.btColor2);
        color2Button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent i = new Intent(TextLineWidgetConfigureActivity.this, ColorPickerActivity.class);
                i.putExtra("color", "textline_color2");
                startActivity(i);
            }
        });
        color3Button =  findViewById(R.id.btColor3);
        color3Button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent i = new Intent(TextLineWidgetConfigureActivity.this, ColorPickerActivity.class);
                i.putExtra("color", "textline_color3");
                startActivity(i);
            }
        });

        // White with full alpha, 0xFFFFFFFF, is the default when no color was saved. %08X prints
        // all eight hex digits, so it shows as "#FFFFFFFF" and a saved 0x80FF0000 shows as
        // "#80FF0000", always nine characters with the '#'.
        int color1 = prefs.getInt("textline_color1",0xFFFFFFFF);
        int color2 = prefs.getInt("textline_color2",0xFFFFFFFF);
        int color3 = prefs.getInt("textline_color3",0xFFFFFFFF);
        color1Edit.setText(String.format("#%08X",color1));
        color2Edit.setText(String.format("#%08X",color2));
        color3Edit.setText(String.format("#%08X",color3));

        // Texts are filled before their watchers are attached, so this initial load does not write
        // back to preferences.
        String temp1 = prefs.getString("textline_perstext1","");
        String temp2 = prefs.getString("textline_perstext2","");
        personalText1Edit.setText(temp1);
        personalText2Edit.setText(temp2);
        color1Edit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Only a complete value of nine characters that starts with '#' is parsed, so
                // partial typing such as "#FF12" is ignored instead of rejected. Color.parseColor
                // reads it as #AARRGGBB, and a non-hex digit makes it throw, which shows a toast
                // instead of saving.
                if (s.length()==9 && s.charAt(0)=='#') {
                    try {
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putInt("textline_color1", Color.parseColor(s.toString()));
                        editor.apply();
                    } catch (Exception e) {Toast.makeText(appContext, "Wrong Color Format", Toast.LENGTH_LONG).show();}
                }
            }
        });
        color2Edit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Same rule as the first color field, saving to textline_color2.
                if (s.length()==9 && s.charAt(0)=='#') {
                    try {
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putInt("textline_color2", Color.parseColor(s.toString()));
                        editor.apply();
                    } catch (Exception e) {Toast.makeText(appContext, "Wrong Color Format", Toast.LENGTH_LONG).show();}
                }
            }
        });
        color3Edit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Saves to textline_color3 under the same nine-character rule.
                if (s.length()==9 && s.charAt(0)=='#') {
                    try {
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putInt("textline_color3", Color.parseColor(s.toString()));
                        editor.apply();
                    } catch (Exception e) {Toast.makeText(appContext, "Wrong Color Format", Toast.LENGTH_LONG).show();}
                }
            }
        });

        personalText1Edit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Every change stores the whole text, including an empty string when the field is
                // cleared.
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("textline_perstext1",s.toString());
                editor.apply();
            }
        });
        personalText2Edit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Stores the second text in full on each edit, in the same way as the first.
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("textline_perstext2",s.toString());
                editor.apply();
            }
        });

        // Perspective switch
        if (prefs.getBoolean("textline_perspective",false)) {
            // Applied before the listener is set, so restoring the saved state does not trigger a
            // write.
            perspectiveSwitch.setChecked(true);
        } else {
            perspectiveSwitch.setChecked(false);
        }
        perspectiveSwitch.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {
                // Each toggle writes the new state, and both branches write the same key with the
                // value of isChecked.
                if (isChecked) {
                    // Fetches the same CWW file again instead of using the outer prefs; both refer
                    // to the same preferences.
                    SharedPreferences prefs = getSharedPreferences("CWW",0);
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putBoolean("textline_perspective",true);
                    editor.apply();
                } else {
                    SharedPreferences prefs = getSharedPreferences("CWW",0);
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putBoolean("textline_perspective",false);
                    editor.apply();
                }
            }
        });

        // register widget id in preferences if it is a real widget
        setResult(RESULT_OK, resultIntent);
        // From here on the result is RESULT_OK with the id, so any way out of the screen reports
        // success to the host. The flag is written only for a real id, and before
        // deleteStaleWidgets, which would otherwise release the widget being configured.
        if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
            SharedPreferences tabs = getSharedPreferences("CWW",0);
            // Same key format as deleteStaleWidgets reads; for id 7 it is "appwidget7_configured".
            String key = String.format(Locale.ENGLISH, "appwidget%d_configured",appWidgetId);
            tabs.edit().putBoolean(key,true).apply();
        }
        // Runs after the flag is written, so pruning sees the current id as configured and removes
        // only other unmarked ids.
        deleteStaleWidgets();
    }

    // Show the activity as a panel over the lower part of the screen
    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();

        Window window = this.getWindow();
        View decorView = window.getDecorView();
        // Window attributes are read from the decor view once it is attached, then changed and
        // pushed back through the window manager.
        WindowManager.LayoutParams layoutParams = (WindowManager.LayoutParams)decorView.getLayoutParams();

        layoutParams.gravity = Gravity.BOTTOM|Gravity.CENTER_HORIZONTAL;
        layoutParams.x = 0;
        layoutParams.y = 0;
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // Height is 60 percent of the display height in pixels; on a screen 2400 pixels tall the
        // panel is 1440 pixels, anchored to the bottom at full width.
        layoutParams.height = (int)(metrics.heightPixels*0.6);
        // Clearing the dim flag leaves the content behind the panel at full brightness.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        getWindowManager().updateViewLayout(decorView, layoutParams);
    }

    @Override
    public void onRestart() {
        // Reloads the three colors into their fields when the activity comes back after being
        // stopped, so values saved elsewhere under these keys appear. setText fires the color
        // watchers, which store the same nine-character values again.
        Log.println(Log.ASSERT, "clockwidget", "On Restart - Configure");
        final SharedPreferences prefs = getSharedPreferences("CWW",0);
        int color1 = prefs.getInt("textline_color1",0xFFFFFFFF);
        int color2 = prefs.getInt("textline_color2",0xFFFFFFFF);
        int color3 = prefs.getInt("textline_color3",0xFFFFFFFF);
        color1Edit.setText(String.format("#%08X",color1));
        color2Edit.setText(String.format("#%08X",color2));
        color3Edit.setText(String.format("#%08X",color3));
        super.onRestart();
    }

    @Override
    public void onStop(){
        super.onStop();
        Log.println(Log.ASSERT, "clockwidget", "On Stop - Configure");
        // Only logs. instanceof is false when mainActivity is null, so the NOT ACTIVE message is
        // logged in that case.
        if (!(mainActivity instanceof PurchaseActivity)) {
            Log.println(Log.ASSERT, "clockwidget", "***MainActivity is NOT ACTIVE");
        } else {
            Log.println(Log.ASSERT, "clockwidget", "***MainActivity is ACTIVE");
        }

    }

    @Override
    public void onDestroy(){
        // Only logs before and after the base call. Nothing is released here, and an Add update
        // that is still pending runs after destruction.
        Log.println(Log.ASSERT, "clockwidget", "----------------------In ONDESTROY CONFIGURE starting alarm ------------------------------------");
        super.onDestroy();
        Log.println(Log.ASSERT, "clockwidget", "On Destroy - Configure");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Order matters: the canceled result is set before anything can fail, the layout is set
        // before setupViews looks up views, and the fields used by the Add handler are set before
        // setupViews wires it.
        super.onCreate(savedInstanceState);

        // in case the activity fails, we can return setResult(RESULT_CANCELED);
        setResult(RESULT_CANCELED);

        setContentView(R.layout.activity_textline_widget_configure);

        // Kept in a field for the delayed update posted by the Add button.
        appWidgetManager = AppWidgetManager.getInstance(this);
        // Built from this app's package and the widget layout, then reused by the first update in
        // the Add runnable.
        remoteViews = new RemoteViews(getPackageName(), R.layout.textline_widget);

        Intent intent = getIntent();
        // Hosts pass the new widget's id in this extra; without it the id stays
        // INVALID_APPWIDGET_ID.
        appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);

        // define intent for result
        resultIntent = new Intent();
        resultIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        // A canceled result tells the host not to keep the new widget. It stays in force until
        // setupViews replaces it with RESULT_OK.
        setResult(RESULT_CANCELED, resultIntent);

        // Launch foreground service
        if (Build.VERSION.SDK_INT >= 26) {
            // From API 26, a service started this way must call startForeground soon after it
            // starts; older releases use a plain start.
            appContext.startForegroundService(new Intent(appContext, ForegroundService.class));
        } else {
            appContext.startService(new Intent(appContext, ForegroundService.class));
        }

        if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID && appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            finish();
        }

        BatteryOptimizer.checkAndRequest(appContext);
        // Called last, once appWidgetId, resultIntent, appWidgetManager and remoteViews are set,
        // because setupViews and the handlers it installs use all of them.
        setupViews();
    }


}
