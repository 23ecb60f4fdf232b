/*
 * Configures one instance of the DarkMinimalWidget home-screen widget, with six app shortcut
 * buttons, a personal text line and five display switches. onCreate reads the widget id, preloads
 * a cancel result, starts ForegroundService and calls setupViews. setupViews restores every
 * control from the "CWW" shared preferences and attaches listeners that write each change straight
 * back under "darkminimal_" keys. The add button's handler finishes with RESULT_OK and the widget
 * id, and onPause triggers it unless a location permission request is open or the screen is being
 * recreated. setupViews also marks the current id as configured, then deletes provider ids that
 * lack that mark.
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
import android.widget.Switch;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import widget.DarkMinimalWidget;

import app.clockwidget.WeatherFetcher;
import app.clockwidget.BatteryOptimizer;

public class DarkMinimalWidgetConfigureActivity extends Activity{

    /**
     * Opens the battery optimization exemption flow. Its listener checks the current exemption
     * first, so a press on an exempt app only shows a toast.
     */
    private Button powerButton;
    private Switch secondsSwitch;
    private Switch hour24Switch;
    private Switch dateSwitch;
    /**
     * The activity itself, kept in a field so that the anonymous listeners below can pass a
     * Context without writing DarkMinimalWidgetConfigureActivity.this.
     */
    Context context = this;
    private Switch weatherSwitch;
    private Switch fahrenheitSwitch;
    /**
     * Free text shown on the widget, persisted under "darkminimal_perstext1" on every edit.
     */
    private EditText textEdit;
    private Button addButton, mainButton, app1Button, app2Button, app3Button, app4Button;
    /**
     * Package names chosen for the shortcut buttons. Each one is re-read from preferences at click
     * time, so these fields only mirror what was last loaded.
     */
    private String app1Package, app2Package, app3Package, app4Package;
    private Button app5Button, app6Button;
    private String app5Package, app6Package;
    int counter=0;
    /**
     * Built in onCreate from the widget layout. The add handler's delayed runnable sets a click
     * target on it and pushes it to widgetId alone.
     */
    private RemoteViews remoteViews ;
    /**
     * Obtained in onCreate and used by the add handler's delayed runnable after the activity has
     * already finished.
     */
    private AppWidgetManager appWidgetManager;
    /**
     * Taken from EXTRA_APPWIDGET_ID of the launching intent, or INVALID_APPWIDGET_ID when that
     * extra is absent. It is written into both result intents and into the configured marker key.
     */
    public int widgetId;
    /**
     * Holds the widget id extra. It is set as the result with RESULT_CANCELED in onCreate and with
     * RESULT_OK at the end of setupViews.
     */
    public Intent resultIntent;
    Context toastContext;
    Activity mainActivity;
    private final int requestCode = 123;
    /**
     * True between the start of a location permission request and its answer. onPause reads it so
     * the system permission dialog, which pauses this screen, does not commit and finish it.
     */
    private boolean permissionPending = false;

/**
 * Deletes every widget id of the DarkMinimalWidget provider whose "appwidget<id>_configured" flag
 * is not true in "CWW". setupViews calls it only after writing the flag for the current id, so the
 * instance being configured survives. For example, with bound ids [12, 15] and only 15 marked, id
 * 12 is released through the host and the log reads "WidgetId OK".
 */
private void cleanupStaleWidgets() {
    AppWidgetManager mgr = AppWidgetManager.getInstance(this);
    AppWidgetHost host = new AppWidgetHost(this, 1);
    SharedPreferences prefs = getSharedPreferences("CWW", Context.MODE_PRIVATE);

    // Becomes 1 once any id is found configured. It only chooses which summary line is logged
    // after the loop.
    int OK = 0;
    int[] ids = mgr.getAppWidgetIds(new ComponentName(this, DarkMinimalWidget.class));
    for (int i = 0; i < ids.length; i++) {
        int id = ids[i];
        Log.println(Log.ASSERT, "configure", "Checking WidgetId " + id);

        // Locale.ENGLISH keeps %d in ASCII digits on any device locale, so the key matches the one
        // written in setupViews byte for byte. Id 42 gives "appwidget42_configured".
        String key = String.format(Locale.ENGLISH, "appwidget%d_configured", id);
        // A missing key reads as false, so an id that never reached the marking step in setupViews
        // is treated like one marked false and gets deleted.
        boolean configured = prefs.getBoolean(key, false);

        if (!configured) {
            // Releases the id from the AppWidgetHost. Ids that are kept are left untouched, so
            // this loop never re-marks or changes a configured id.
            host.deleteAppWidgetId(id);
        } else {
            OK = 1;
        }
    }
    if (OK==1) {Log.println(Log.ASSERT, "configure", "WidgetId OK");} else {Log.println(Log.ASSERT, "configure", "WidgetId NOT OK DELETED");}
}
/**
 * Binds the views of the configure layout and restores each one from "CWW" before attaching its
 * listener. It must run after setContentView in onCreate, since every findViewById here depends on
 * that layout. It ends by switching the result to RESULT_OK, marking the widget id configured and
 * pruning unmarked ids.
 */
private void setupViews() {
    // Resets the result to cancelled while the views are being bound. The setResult call at the
    // end of this method replaces it with RESULT_OK.
    setResult(RESULT_CANCELED);

    textEdit=findViewById(R.id.ptext1);
    secondsSwitch = findViewById(R.id.switch1);
    dateSwitch = findViewById(R.id.switch2);
    weatherSwitch = findViewById(R.id.switch4);
    fahrenheitSwitch = findViewById(R.id.switch5);
    hour24Switch = findViewById(R.id.switch3);
    powerButton = findViewById(R.id.btPower);
    // If the package is already exempt from battery optimization, the listener only reports that
    // in a toast. Otherwise it asks the system, with the package URI, to grant the exemption.
    powerButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Intent intent = new Intent();
            intent.setAction(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
            PowerManager powerManager = (PowerManager) context.getSystemService(POWER_SERVICE);
            // PowerManager.isIgnoringBatteryOptimizations is the check that decides between the
            // toast-only path and launching the system request.
            if (powerManager.isIgnoringBatteryOptimizations(getPackageName())) {
                Toast.makeText(context,"Battery Optimization is Off, Clocks should run fine", Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(context,"Please Allow to stop Battery Optimization for Clocks to work", Toast.LENGTH_LONG).show();
                Toast.makeText(context,"Please Allow to stop Battery Optimization for Clocks to work", Toast.LENGTH_LONG).show();
                // ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS needs a "package:" URI naming the
                // app to exempt. getPackageName() supplies this app's own package.
                intent= new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                                Uri.parse("package:" + getPackageName()));
                startActivity(intent);
            }
        }
    });

    addButton = findViewById(R.id.btAdd);
    // Commits the configuration. It posts a widget click update to run 1000 ms later, then
    // immediately returns RESULT_OK with the widget id and finishes. onPause and the main button
    // both reach this code through performClick, so any change here changes how every exit
    // behaves.
    addButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // A Handler built with no arguments binds to the looper of the calling thread. Clicks
            // arrive on the UI thread, so the delayed runnable also runs there, after finish() has
            // returned.
            final Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
              @Override
              public void run() {
                  try {
                      // First update: imageView18 on the per-instance remoteViews field gets a
                      // VIEW intent, and the result goes only to widgetId.
                      Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(""));
                      // PendingIntent.getActivity with request code 0 and FLAG_IMMUTABLE. Matching
                      // intents with the same request code resolve to the same PendingIntent.
                      PendingIntent pendingIntent = PendingIntent.getActivity(DarkMinimalWidgetConfigureActivity.this, 0, intent, PendingIntent.FLAG_IMMUTABLE);
                      remoteViews.setOnClickPendingIntent(R.id.imageView18, pendingIntent);
                      appWidgetManager.updateAppWidget(widgetId, remoteViews);
                      // Second update: a fresh RemoteViews of the same layout makes imageView18
                      // open this configure activity and is applied to every instance of the
                      // provider. Because it runs after the first update, tapping imageView18 on
                      // any instance reopens this screen.
                      ComponentName widget = new ComponentName( context, DarkMinimalWidget.class);
                      // From here to the end of the try block, this local name hides the
                      // remoteViews field used two lines above.
                      RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.darkminimal_widget);
                      // This intent carries no EXTRA_APPWIDGET_ID, so a screen opened from the
                      // widget reads widgetId as INVALID_APPWIDGET_ID. In that case setupViews
                      // writes no configured marker.
                      Intent intent2 = new Intent(context, DarkMinimalWidgetConfigureActivity.class);
                      PendingIntent intent3 = PendingIntent.getActivity(context, 0, intent2, PendingIntent.FLAG_IMMUTABLE);
                      remoteViews.setOnClickPendingIntent(R.id.imageView18, intent3);
                      appWidgetManager.updateAppWidget(widget, remoteViews);
                  }
                  finally {

                          // The finally block runs the same two updates again once the try block
                          // completes. They are also attempted if the try block throws, and that
                          // exception then still propagates after them.
                          Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(""));
                          PendingIntent pendingIntent = PendingIntent.getActivity(DarkMinimalWidgetConfigureActivity.this, 0, intent, PendingIntent.FLAG_IMMUTABLE);
                          remoteViews.setOnClickPendingIntent(R.id.imageView18, pendingIntent);
                          appWidgetManager.updateAppWidget(widgetId, remoteViews);
                          // Provider-wide update again, so the reopen-configure click target is
                          // the last one written to all instances.
                          ComponentName widget = new ComponentName( context, DarkMinimalWidget.class);
                          RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.darkminimal_widget);
                          Intent intent2 = new Intent(context, DarkMinimalWidgetConfigureActivity.class);
                          PendingIntent intent3 = PendingIntent.getActivity(context, 0, intent2, PendingIntent.FLAG_IMMUTABLE);
                          remoteViews.setOnClickPendingIntent(R.id.imageView18, intent3);
                          appWidgetManager.updateAppWidget(widget, remoteViews);
                      }

                  }

          }, 1000);

            // An app widget host keeps a newly placed widget only when its configure activity
            // returns RESULT_OK with EXTRA_APPWIDGET_ID. This intent therefore carries widgetId.
            final Intent resultValue = new Intent();
            resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
            setResult(RESULT_OK, resultValue);
            // finish() runs right after the delayed post, so the runnable executes on a finished
            // activity through the fields it still holds.
            finish();
        }
    });

    mainButton = findViewById(R.id.btMain);
    // Starts PurchaseActivity first and then commits and finishes this screen through the add
    // handler, so the purchase screen is left in front.
    mainButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Intent intent = new Intent(DarkMinimalWidgetConfigureActivity.this, PurchaseActivity.class);
            startActivity(intent);
            addButton.performClick();
        }
    });

    // The one preferences handle shared by the shortcut buttons and the text field below. Their
    // listeners capture it, and each write uses apply(), which updates memory at once and saves to
    // disk in the background.
    SharedPreferences prefs = getSharedPreferences("CWW", Context.MODE_PRIVATE);
    app1Button = findViewById(R.id.btApp1);
    // The stored package for shortcut 1, or "" when none has been picked. "" is the value every
    // branch below tests for.
    app1Package = prefs.getString("darkminimal_btApp1Pref", "");
    if (!app1Package.equals("")) {
    try {
        // Uses the stored package to look up the button's label and icon. If the app has been
        // uninstalled, NameNotFoundException skips the rest and the button keeps its layout
        // default.
        ApplicationInfo ai1 = getPackageManager().getApplicationInfo(app1Package, 0);
        Drawable appIcon = DarkMinimalWidgetConfigureActivity.this.getPackageManager().getApplicationIcon(app1Package);
        String appName = DarkMinimalWidgetConfigureActivity.this.getPackageManager().getApplicationLabel(ai1).toString();
        // setCompoundDrawables draws with the bounds set here, unlike the WithIntrinsicBounds
        // variant, so every app icon is drawn at 110 by 110 pixels above the text.
        appIcon.setBounds(0, 0, 110, 110);
        app1Button.setCompoundDrawables(null, appIcon, null, null);
        app1Button.setText(appName);
        app1Button.setBackgroundColor(Color.TRANSPARENT);
    } catch (PackageManager.NameNotFoundException e) {
        e.printStackTrace();
    }
    }
    // Re-reads the preference on each click, because the picker may have saved a package since the
    // button was restored. A set package is launched, and an empty one opens the app picker.
    app1Button.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            app1Package = prefs.getString("darkminimal_btApp1Pref", "");
            if (!app1Package.equals("")) {
                try {
                    // getLaunchIntentForPackage returns null for a package with no launcher entry.
                    // startActivity then throws, and the catch shows a toast. ActivityNotFoundException
                    // is handled the same way.
                    Intent app1Intent = getPackageManager().getLaunchIntentForPackage(app1Package);
                    startActivity(app1Intent);
                } catch (Exception e) {
                    Toast.makeText(context, "App cannot be opened", Toast.LENGTH_SHORT).show();
                }
            } else {
            // The picker lists launchable apps sorted by display name. The chosen row position
            // then indexes installedApplications, so that list and appList must keep the same
            // order and length.
            final List<ApplicationInfo> installedApplications;
            List<String> appList = new ArrayList<String>();
            final PackageManager packageManager = getPackageManager();
            // GET_META_DATA also loads each app's metadata bundle. The picker itself only reads
            // packageName and the label.
            installedApplications = packageManager.getInstalledApplications(PackageManager.GET_META_DATA);
            List<ApplicationInfo> nonLaunchableApps = new ArrayList<ApplicationInfo>();
            for (ApplicationInfo ai : installedApplications) {
                // A package counts as launchable only when getLaunchIntentForPackage returns an
                // intent for it, meaning it has a launcher entry.
                if (context.getPackageManager().getLaunchIntentForPackage(ai.packageName) != null) {
                    continue;
                }
                nonLaunchableApps.add(ai);
            }
            // Non-launchable apps are gathered first and removed here in one call. Removing them
            // inside the for-each loop would throw ConcurrentModificationException.
            installedApplications.removeAll(nonLaunchableApps);
            // DisplayNameComparator orders by the label that PackageManager resolves, so the list
            // matches the names shown in the dialog.
            Collections.sort(installedApplications, new ApplicationInfo.DisplayNameComparator(packageManager));
            for (ApplicationInfo installedApp : installedApplications) {
                try {

                    ApplicationInfo ai = DarkMinimalWidgetConfigureActivity.this.getPackageManager().getApplicationInfo(installedApp.packageName, 0);
                    // Labels are added in the sorted order of installedApplications, so row i of
                    // the dialog names installedApplications.get(i).
                    appList.add(DarkMinimalWidgetConfigureActivity.this.getPackageManager().getApplicationLabel(ai).toString());
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
            }
            AlertDialog.Builder appSelectBuilder;
            appSelectBuilder = (AlertDialog.Builder) new AlertDialog.Builder(context);
            appSelectBuilder.setTitle("Select App");
            // The platform simple_spinner_dropdown_item layout shows each label as one row. The
            // listener receives the tapped row's position.
            appSelectBuilder.setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_spinner_dropdown_item, appList),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int pos) {
                            dialog.dismiss();
                            // Maps the tapped row back to its package through the shared index. If
                            // the user taps "Clock" at position 3, the package of
                            // installedApplications.get(3) is saved.
                            String packageName = installedApplications.get(pos).packageName;
                            Log.println(Log.ASSERT, "Appbutton", "App Clicked: " + packageName);
                            SharedPreferences.Editor editor = prefs.edit();
                            // Saves the choice under this button's key. Later clicks launch it
                            // instead of reopening the picker.
                            editor.putString("darkminimal_btApp1Pref", packageName);
                            editor.apply();
                            try {
                                ApplicationInfo ai1 = DarkMinimalWidgetConfigureActivity.this.getPackageManager().getApplicationInfo(packageName, 0);
                                Drawable appIcon = DarkMinimalWidgetConfigureActivity.this.getPackageManager().getApplicationIcon(packageName);
                                String appName = DarkMinimalWidgetConfigureActivity.this.getPackageManager().getApplicationLabel(ai1).toString();
                                appIcon.setBounds(0, 0, 110, 110);
                                // Refreshes the button right away with the same 110 by 110 icon
                                // and label treatment used when the screen is restored.
                                app1Button.setCompoundDrawables(null, appIcon, null, null);
                                app1Button.setText(appName);
                                app1Button.setBackgroundColor(Color.TRANSPARENT);

                            } catch (PackageManager.NameNotFoundException e) {
                                e.printStackTrace();
                            }
                        }
                    });
            appSelectBuilder.show();

                }
            }
        });
        // A long press always opens the picker, even when an app is already set, so it is the only
        // way to replace a shortcut. Returning true consumes the long press, so the normal click
        // handler does not also fire.
        app1Button.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                final List<ApplicationInfo> installedApplications;
                List<String> appList = new ArrayList<String>();
                final PackageManager packageManager = getPackageManager();
                installedApplications = packageManager.getInstalledApplications(PackageManager.GET_META_DATA);
                List<ApplicationInfo> nonLaunchableApps = new ArrayList<ApplicationInfo>();
                for (ApplicationInfo ai : installedApplications) {
                    if (context.getPackageManager().getLaunchIntentForPackage(ai.packageName) != null) {
                        continue;
                    }
                    nonLaunchableApps.add(ai);
                }
                installedApplications.removeAll(nonLaunchableApps);
                Collections.sort(installedApplications, new ApplicationInfo.DisplayNameComparator(packageManager));
                for (ApplicationInfo installedApp : installedApplications) {
                    try {

                        ApplicationInfo ai = DarkMinimalWidgetConfigureActivity.this.getPackageManager().getApplicationInfo(installedApp.packageName, 0);
                        appList.add(DarkMinimalWidgetConfigureActivity.this.getPackageManager().getApplicationLabel(ai).toString());
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }
                }
                AlertDialog.Builder appSelectBuilder;
                appSelectBuilder = (AlertDialog.Builder) new AlertDialog.Builder(context);
                appSelectBuilder.setTitle("Select App");
                appSelectBuilder.setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_spinner_dropdown_item, appList),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int pos) {
                                dialog.dismiss();
                                // The same position-to-package mapping as the click picker, and it
                                // writes the same key. A long-press choice simply overwrites the
                                // earlier one.
                                String packageName = installedApplications.get(pos).packageName;
                                Log.println(Log.ASSERT, "Appbutton", "App Clicked Longclicked: " + packageName);
                                SharedPreferences.Editor editor = prefs.edit();
                                editor.putString("darkminimal_btApp1Pref", packageName);
                                editor.apply();
                                try {
                                    ApplicationInfo ai1 = DarkMinimalWidgetConfigureActivity.this.getPackageManager().getApplicationInfo(packageName, 0);
                                    Drawable appIcon = DarkMinimalWidgetConfigureActivity.this.getPackageManager().getApplicationIcon(packageName);
                                    String appName = DarkMinimalWidgetConfigureActivity.this.getPackageManager().getApplicationLabel(ai1).toString();
                                    appIcon.setBounds(0, 0, 110, 110);
                                    app1Button.setCompoundDrawables(null, appIcon, null, null);
                                    app1Button.setText(appName);
                                    app1Button.setBackgroundColor(Color.TRANSPARENT);

                                } catch (PackageManager.NameNotFoundException e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                appSelectBuilder.show();
                return true;
            }
        });

    app2Button = findViewById(R.id.btApp2);
    // Shortcut 2 follows the same restore, launch and pick pattern as shortcut 1, under the key
    // "darkminimal_btApp2Pref".
    app2Package = prefs.getString("darkminimal_btApp2Pref", "");
    if (!app2Package.equals("")) {
        try {
            ApplicationInfo ai1 = getPackageManager().getApplicationInfo(app2Package, 0);
            Drawable appIcon = DarkMinimalWidgetConfigureActivity.this.getPackageManager().getApplicationIcon(app2Package);
            String appName = DarkMinimalWidgetConfigureActivity.this.getPackageManager().getApplicationLabel(ai1).toString();
            appIcon.setBounds(0, 0, 110, 110);
            app2Button.setCompoundDrawables(null, appIcon, null, null);
            app2Button.setText(appName);
            app2Button.setBackgroundColor(Color.TRANSPARENT);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }
    app2Button.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Reads the current value at click time. An empty value opens the picker, and any
            // other value is launched, with failures reported by toast.
            app2Package = prefs.getString("darkminimal_btApp2Pref", "");
            if (!app2Package.equals("")) {
                try {
                    // A null launch intent, for a package that has lost its launcher entry, makes
                    // startActivity throw. The catch below reports that.
                    Intent app1Intent = getPackageManager().getLaunchIntentForPackage(app2Package);
                    startActivity(app1Intent);
                } catch (Exception e) {
                    Toast.makeText(context, "App cannot be opened", Toast.LENGTH_SHORT).show();
                }
            } else {
                final List<ApplicationInfo> installedApplications;
                List<String> appList = new ArrayList<String>();
                final PackageManager packageManager = getPackageManager();
                installedApplications = packageManager.getInstalledApplications(PackageManager.GET_META_DATA);
                List<ApplicationInfo> nonLaunchableApps = new ArrayList<ApplicationInfo>();
                for (ApplicationInfo ai : installedApplications) {
                    if (context.getPackageManager().getLaunchIntentForPackage(ai.packageName) != null) {
                        continue;
                    }
                    nonLaunchableApps.add(ai);
                }
                // Drops apps without a launcher entry before sorting, in the same way as shortcut
                // 1.
                installedApplications.removeAll(nonLaunchableApps);
                Collections.sort(installedApplications, new ApplicationInfo.DisplayNameComparator(packageManager));
                for (ApplicationInfo installedApp : installedApplications) {
                    try {

                        ApplicationInfo ai = DarkMinimalWidgetConfigureActivity.this.getPackageManager().getApplicationInfo(installedApp.packageName, 0);
                        appList.add(DarkMinimalWidgetConfigureActivity.this.getPackageManager().getApplicationLabel(ai).toString());
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }
                }
                AlertDialog.Builder appSelectBuilder;
                appSelectBuilder = (AlertDialog.Builder) new AlertDialog.Builder(context);
                appSelectBuilder.setTitle("Select App");
                appSelectBuilder.setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_spinner_dropdown_item, appList),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int pos) {
                                dialog.dismiss();
                                // Row position indexes installedApplications, which must stay
                                // aligned with appList.
                                String packageName = installedApplications.get(pos).packageName;
                                Log.println(Log.ASSERT, "Appbutton", "App Clicked: " + packageName);
                                SharedPreferences.Editor editor = prefs.edit();
                                // Persists shortcut 2's package. The widget-side code reads it
                                // from the same "CWW" file.
                                editor.putString("darkminimal_btApp2Pref", packageName);
                                editor.apply();
                                try {
                                    ApplicationInfo ai1 = DarkMinimalWidgetConfigureActivity.this.getPackageManager().getApplicationInfo(packageName, 0);
                                    Drawable appIcon = DarkMinimalWidgetConfigureActivity.this.getPackageManager().getApplicationIcon(packageName);
                                    String appName = DarkMinimalWidgetConfigureActivity.this.getPackageManager().getApplicationLabel(ai1).toString();
                                    appIcon.setBounds(0, 0, 110, 110);
                                    app2Button.setCompoundDrawables(null, appIcon, null, null);
                                    app2Button.setText(appName);
                                    app2Button.setBackgroundColor(Color.TRANSPARENT);

                                } catch (PackageManager.NameNotFoundException e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                appSelectBuilder.show();

            }
        }
    });
        // A long press reopens the picker unconditionally and returns true, consuming the event.
        app2Button.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                final List<ApplicationInfo> installedApplications;
                List<String> appList = new ArrayList<String>();
                final PackageManager packageManager = getPackageManager();
                installedApplications = packageManager.getInstalledApplications(PackageManager.GET_META_DATA);
                List<ApplicationInfo> nonLaunchableApps = new ArrayList<ApplicationInfo>();
                for (ApplicationInfo ai : installedApplications) {
                    if (context.getPackageManager().getLaunchIntentForPackage(ai.packageName) != null) {
                        continue;
                    }
                    nonLaunchableApps.add(ai);
                }
                installedApplications.removeAll(nonLaunchableApps);
                Collections.sort(installedApplications, new ApplicationInfo.DisplayNameComparator(packageManager));
                for (ApplicationInfo installedApp : installedApplications) {
                    try {

                        ApplicationInfo ai = DarkMinimalWidgetConfigureActivity.this.getPackageManager().getApplicationInfo(installedApp.packageName, 0);
                        appList.add(DarkMinimalWidgetConfigureActivity.this.getPackageManager().getApplicationLabel(ai).toString());
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }
                }
                AlertDialog.Builder appSelectBuilder;
                appSelectBuilder = (AlertDialog.Builder) new AlertDialog.Builder(context);
                appSelectBuilder.setTitle("Select App");
                appSelectBuilder.setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_spinner_dropdown_item, appList),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int pos) {
                                dialog.dismiss();
                                String packageName = installedApplications.get(pos).packageName;
                                Log.println(Log.ASSERT, "Appbutton", "App Clicked Longclicked: " + packageName);
                                SharedPreferences.Editor editor = prefs.edit();
                                // Overwrites shortcut 2's stored package with the long-press
                                // choice.
                                editor.putString("darkminimal_btApp2Pref", packageName);
                                editor.apply();
                                try {
                                    ApplicationInfo ai1 = DarkMinimalWidgetConfigureActivity.this.getPackageManager().getApplicationInfo(packageName, 0);
                                    Drawable appIcon = DarkMinimalWidgetConfigureActivity.this.getPackageManager().getApplicationIcon(packageName);
                                    String appName = DarkMinimalWidgetConfigureActivity.this.getPackageManager().getApplicationLabel(ai1).toString();
                                    appIcon.setBounds(0, 0, 110, 110);
                                    app2Button.setCompoundDrawables(null, appIcon, null, null);
                                    app2Button.setText(appName);
                                    app2Button.setBackgroundColor(Color.TRANSPARENT);

                                } catch (PackageManager.NameNotFoundException e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                appSelectBuilder.show();
                return true;
            }
        });

        app3Button = findViewById(R.id.btApp3);
        // Shortcut 3 is restored from "darkminimal_btApp3Pref". An empty value leaves the layout's
        // default look.
        app3Package = prefs.getString("darkminimal_btApp3Pref", "");
        if (!app3Package.equals("")) {
            try {
                ApplicationInfo ai1 = getPackageManager().getApplicationInfo(app3Package, 0);
                Drawable appIcon = DarkMinimalWidgetConfigureActivity.this.getPackageManager().getApplicationIcon(app3Package);
                String appName = DarkMinimalWidgetConfigureActivity.this.getPackageManager().getApplicationLabel(ai1).toString();
                appIcon.setBounds(0, 0, 110, 110);
                app3Button.setCompoundDrawables(null, appIcon, null, null);
                app3Button.setText(appName);
                app3Button.setBackgroundColor(Color.TRANSPARENT);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
        app3Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clicking shortcut 3 launches its stored app, or opens the picker when nothing is
                // set.
                app3Package = prefs.getString("darkminimal_btApp3Pref", "");
                if (!app3Package.equals("")) {
                    try {
                        Intent app1Intent = getPackageManager().getLaunchIntentForPackage(app3Package);
                        startActivity(app1Intent);
                    } catch (Exception e) {
                        Toast.makeText(context, "App cannot be opened", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    final List<ApplicationInfo> installedApplications;
                    List<String> appList = new ArrayList<String>();
                    final PackageManager packageManager = getPackageManager();
                    installedApplications = packageManager.getInstalledApplications(PackageManager.GET_META_DATA);
                    List<ApplicationInfo> nonLaunchableApps = new ArrayList<ApplicationInfo>();
                    for (ApplicationInfo ai : installedApplications) {
                        if (context.getPackageManager().getLaunchIntentForPackage(ai.packageName) != null) {
                            continue;
                        }
                        nonLaunchableApps.add(ai);
                    }
                    // Removal happens after iteration so the list being iterated is not modified.
                    installedApplications.removeAll(nonLaunchableApps);
                    Collections.sort(installedApplications, new ApplicationInfo.DisplayNameComparator(packageManager));
                    for (ApplicationInfo installedApp : installedApplications) {
                        try {

                            ApplicationInfo ai = DarkMinimalWidgetConfigureActivity.this.getPackageManager().getApplicationInfo(installedApp.packageName, 0);
                            appList.add(DarkMinimalWidgetConfigureActivity.this.getPackageManager().getApplicationLabel(ai).toString());
                        } catch (PackageManager.NameNotFoundException e) {
                            e.printStackTrace();
                        }
                    }
                    AlertDialog.Builder appSelectBuilder;
                    appSelectBuilder = (AlertDialog.Builder) new AlertDialog.Builder(context);
                    appSelectBuilder.setTitle("Select App");
                    appSelectBuilder.setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_spinner_dropdown_item, appList),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int pos) {
                                    dialog.dismiss();
                                    String packageName = installedApplications.get(pos).packageName;
                                    Log.println(Log.ASSERT, "Appbutton", "App Clicked: " + packageName);
                                    SharedPreferences.Editor editor = prefs.edit();
                                    // Saves shortcut 3's pick. apply() returns before the disk
                                    // write completes.
                                    editor.putString("darkminimal_btApp3Pref", packageName);
                                    editor.apply();
                                    try {
                                        ApplicationInfo ai1 = DarkMinimalWidgetConfigureActivity.this.getPackageManager().getApplicationInfo(packageName, 0);
                                        Drawable appIcon = DarkMinimalWidgetConfigureActivity.this.getPackageManager().getApplicationIcon(packageName);
                                        String appName = DarkMinimalWidgetConfigureActivity.this.getPackageManager().getApplicationLabel(ai1).toString();
                                        appIcon.setBounds(0, 0, 110, 110);
                                        app3Button.setCompoundDrawables(null, appIcon, null, null);
                                        app3Button.setText(appName);
                                        app3Button.setBackgroundColor(Color.TRANSPARENT);
                                    } catch (PackageManager.NameNotFoundException e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                    appSelectBuilder.show();

                }
            }
        });
        // The long press replaces shortcut 3 through the same picker and consumes the event.
        app3Button.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                final List<ApplicationInfo> installedApplications;
                List<String> appList = new ArrayList<String>();
                final PackageManager packageManager = getPackageManager();
                installedApplications = packageManager.getInstalledApplications(PackageManager.GET_META_DATA);
                List<ApplicationInfo> nonLaunchableApps = new ArrayList<ApplicationInfo>();
                for (ApplicationInfo ai : installedApplications) {
                    if (context.getPackageManager().getLaunchIntentForPackage(ai.packageName) != null) {
                        continue;
                    }
                    nonLaunchableApps.add(ai);
                }
                installedApplications.removeAll(nonLaunchableApps);
                Collections.sort(installedApplications, new ApplicationInfo.DisplayNameComparator(packageManager));
                for (ApplicationInfo installedApp : installedApplications) {
                    try {

                        ApplicationInfo ai = DarkMinimalWidgetConfigureActivity.this.getPackageManager().getApplicationInfo(installedApp.packageName, 0);
                        appList.add(DarkMinimalWidgetConfigureActivity.this.getPackageManager().getApplicationLabel(ai).toString());
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }
                }
                AlertDialog.Builder appSelectBuilder;
                appSelectBuilder = (AlertDialog.Builder) new AlertDialog.Builder(context);
                appSelectBuilder.setTitle("Select App");
                appSelectBuilder.setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_spinner_dropdown_item, appList),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int pos) {
                                dialog.dismiss();
                                String packageName = installedApplications.get(pos).packageName;
                                Log.println(Log.ASSERT, "Appbutton", "App Clicked Longclicked: " + packageName);
                                SharedPreferences.Editor editor = prefs.edit();
                                // Writes the long-press choice for shortcut 3 under the same key
                                // used by its click picker.
                                editor.putString("darkminimal_btApp3Pref", packageName);
                                editor.apply();
                                try {
                                    ApplicationInfo ai1 = DarkMinimalWidgetConfigureActivity.this.getPackageManager().getApplicationInfo(packageName, 0);
                                    Drawable appIcon = DarkMinimalWidgetConfigureActivity.this.getPackageManager().getApplicationIcon(packageName);
                                    String appName = DarkMinimalWidgetConfigureActivity.this.getPackageManager().getApplicationLabel(ai1).toString();
                                    appIcon.setBounds(0, 0, 110, 110);
                                    app3Button.setCompoundDrawables(null, appIcon, null, null);
                                    app3Button.setText(appName);
                                    app3Button.setBackgroundColor(Color.TRANSPARENT);

                                } catch (PackageManager.NameNotFoundException e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                appSelectBuilder.show();
                return true;
            }
        });

        app4Button = findViewById(R.id.btApp4);
        // Shortcut 4 is restored from "darkminimal_btApp4Pref" with the same icon sizing as the
        // other buttons.
        app4Package = prefs.getString("darkminimal_btApp4Pref", "");
        if (!app4Package.equals("")) {
            try {
                ApplicationInfo ai1 = getPackageManager().getApplicationInfo(app4Package, 0);
                Drawable appIcon = DarkMinimalWidgetConfigureActivity.this.getPackageManager().getApplicationIcon(app4Package);
                String appName = DarkMinimalWidgetConfigureActivity.this.getPackageManager().getApplicationLabel(ai1).toString();
                appIcon.setBounds(0, 0, 110, 110);
                app4Button.setCompoundDrawables(null, appIcon, null, null);
                app4Button.setText(appName);
                app4Button.setBackgroundColor(Color.TRANSPARENT);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
        app4Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clicking shortcut 4 launches its stored app, or opens the picker when nothing is
                // set.
                app4Package = prefs.getString("darkminimal_btApp4Pref", "");
                if (!app4Package.equals("")) {
                    try {
                        Intent app1Intent = getPackageManager().getLaunchIntentForPackage(app4Package);
                        startActivity(app1Intent);
                    } catch (Exception e) {
                        Toast.makeText(context, "App cannot be opened", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    final List<ApplicationInfo> installedApplications;
                    List<String> appList = new ArrayList<String>();
                    final PackageManager packageManager = getPackageManager();
                    installedApplications = packageManager.getInstalledApplications(PackageManager.GET_META_DATA);
                    List<ApplicationInfo> nonLaunchableApps = new ArrayList<ApplicationInfo>();
                    for (ApplicationInfo ai : installedApplications) {
                        if (context.getPackageManager().getLaunchIntentForPackage(ai.packageName) != null) {
                            continue;
                        }
                        nonLaunchableApps.add(ai);
                    }
                    // Keeps only apps that getLaunchIntentForPackage can start, so anything picked
                    // here can be launched later unless it is uninstalled.
                    installedApplications.removeAll(nonLaunchableApps);
                    Collections.sort(installedApplications, new ApplicationInfo.DisplayNameComparator(packageManager));
                    for (ApplicationInfo installedApp : installedApplications) {
                        try {

                            ApplicationInfo ai = DarkMinimalWidgetConfigureActivity.this.getPackageManager().getApplicationInfo(installedApp.packageName, 0);
                            appList.add(DarkMinimalWidgetConfigureActivity.this.getPackageManager().getApplicationLabel(ai).toString());
                        } catch (PackageManager.NameNotFoundException e) {
                            e.printStackTrace();
                        }
                    }
                    AlertDialog.Builder appSelectBuilder;
                    appSelectBuilder = (AlertDialog.Builder) new AlertDialog.Builder(context);
                    appSelectBuilder.setTitle("Select App");
                    appSelectBuilder.setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_spinner_dropdown_item, appList),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int pos) {
                                    dialog.dismiss();
                                    String packageName = installedApplications.get(pos).packageName;
                                    Log.println(Log.ASSERT, "Appbutton", "App Clicked: " + packageName);
                                    SharedPreferences.Editor editor = prefs.edit();
                                    // Saves shortcut 4's pick under its own key.
                                    editor.putString("darkminimal_btApp4Pref", packageName);
                                    editor.apply();
                                    try {
                                        ApplicationInfo ai1 = DarkMinimalWidgetConfigureActivity.this.getPackageManager().getApplicationInfo(packageName, 0);
                                        Drawable appIcon = DarkMinimalWidgetConfigureActivity.this.getPackageManager().getApplicationIcon(packageName);
                                        String appName = DarkMinimalWidgetConfigureActivity.this.getPackageManager().getApplicationLabel(ai1).toString();
                                        appIcon.setBounds(0, 0, 110, 110);
                                        app4Button.setCompoundDrawables(null, appIcon, null, null);
                                        app4Button.setText(appName);
                                        app4Button.setBackgroundColor(Color.TRANSPARENT);
                                    } catch (PackageManager.NameNotFoundException e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                    appSelectBuilder.show();

                }
            }
        });
        // The long press replaces shortcut 4 and returns true so that no click follows.
        app4Button.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                final List<ApplicationInfo> installedApplications;
                List<String> appList = new ArrayList<String>();
                final PackageManager packageManager = getPackageManager();
                installedApplications = packageManager.getInstalledApplications(PackageManager.GET_META_DATA);
                List<ApplicationInfo> nonLaunchableApps = new ArrayList<ApplicationInfo>();
                for (ApplicationInfo ai : installedApplications) {
                    if (context.getPackageManager().getLaunchIntentForPackage(ai.packageName) != null) {
                        continue;
                    }
                    nonLaunchableApps.add(ai);
                }
                installedApplications.removeAll(nonLaunchableApps);
                Collections.sort(installedApplications, new ApplicationInfo.DisplayNameComparator(packageManager));
                for (ApplicationInfo installedApp : installedApplications) {
                    try {

                        ApplicationInfo ai = DarkMinimalWidgetConfigureActivity.this.getPackageManager().getApplicationInfo(installedApp.packageName, 0);
                        appList.add(DarkMinimalWidgetConfigureActivity.this.getPackageManager().getApplicationLabel(ai).toString());
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }
                }
                AlertDialog.Builder appSelectBuilder;
                appSelectBuilder = (AlertDialog.Builder) new AlertDialog.Builder(context);
                appSelectBuilder.setTitle("Select App");
                appSelectBuilder.setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_spinner_dropdown_item, appList),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int pos) {
                                dialog.dismiss();
                                String packageName = installedApplications.get(pos).packageName;
                                Log.println(Log.ASSERT, "Appbutton", "App Clicked Longclicked: " + packageName);
                                SharedPreferences.Editor editor = prefs.edit();
                                // Shortcut 4's long-press choice overwrites the stored package.
                                editor.putString("darkminimal_btApp4Pref", packageName);
                                editor.apply();
                                try {
                                    ApplicationInfo ai1 = DarkMinimalWidgetConfigureActivity.this.getPackageManager().getApplicationInfo(packageName, 0);
                                    Drawable appIcon = DarkMinimalWidgetConfigureActivity.this.getPackageManager().getApplicationIcon(packageName);
                                    String appName = DarkMinimalWidgetConfigureActivity.this.getPackageManager().getApplicationLabel(ai1).toString();
                                    appIcon.setBounds(0, 0, 110, 110);
                                    app4Button.setCompoundDrawables(null, appIcon, null, null);
                                    app4Button.setText(appName);
                                    app4Button.setBackgroundColor(Color.TRANSPARENT);

                                } catch (PackageManager.NameNotFoundException e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                appSelectBuilder.show();
                return true;
            }
        });

    app5Button = findViewById(R.id.btApp5);
    // Shortcut 5 is restored from "darkminimal_btApp5Pref". A package that is no longer installed
    // is only logged.
    app5Package = prefs.getString("darkminimal_btApp5Pref", "");
    if (!app5Package.equals("")) {
        try {
            ApplicationInfo ai1 = getPackageManager().getApplicationInfo(app5Package, 0);
            Drawable appIcon = DarkMinimalWidgetConfigureActivity.this.getPackageManager().getApplicationIcon(app5Package);
            String appName = DarkMinimalWidgetConfigureActivity.this.getPackageManager().getApplicationLabel(ai1).toString();
            appIcon.setBounds(0, 0, 110, 110);
            app5Button.setCompoundDrawables(null, appIcon, null, null);
            app5Button.setText(appName);
            app5Button.setBackgroundColor(Color.TRANSPARENT);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }
    app5Button.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Clicking shortcut 5 launches its stored app, or opens the picker when nothing is
            // set.
            app5Package = prefs.getString("darkminimal_btApp5Pref", "");
            if (!app5Package.equals("")) {
                try {
                    Intent app1Intent = getPackageManager().getLaunchIntentForPackage(app5Package);
                    startActivity(app1Intent);
                } catch (Exception e) {
                    Toast.makeText(context, "App cannot be opened", Toast.LENGTH_SHORT).show();
                }
            } else {
                final List<ApplicationInfo> installedApplications;
                List<String> appList = new ArrayList<String>();
                final PackageManager packageManager = getPackageManager();
                installedApplications = packageManager.getInstalledApplications(PackageManager.GET_META_DATA);
                List<ApplicationInfo> nonLaunchableApps = new ArrayList<ApplicationInfo>();
                for (ApplicationInfo ai : installedApplications) {
                    if (context.getPackageManager().getLaunchIntentForPackage(ai.packageName) != null) {
                        continue;
                    }
                    nonLaunchableApps.add(ai);
                }
                // Filters to launchable apps before the label list is built.
                installedApplications.removeAll(nonLaunchableApps);
                Collections.sort(installedApplications, new ApplicationInfo.DisplayNameComparator(packageManager));
                for (ApplicationInfo installedApp : installedApplications) {
                    try {

                        ApplicationInfo ai = DarkMinimalWidgetConfigureActivity.this.getPackageManager().getApplicationInfo(installedApp.packageName, 0);
                        appList.add(DarkMinimalWidgetConfigureActivity.this.getPackageManager().getApplicationLabel(ai).toString());
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }
                }
                AlertDialog.Builder appSelectBuilder;
                appSelectBuilder = (AlertDialog.Builder) new AlertDialog.Builder(context);
                appSelectBuilder.setTitle("Select App");
                appSelectBuilder.setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_spinner_dropdown_item, appList),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int pos) {
                                dialog.dismiss();
                                String packageName = installedApplications.get(pos).packageName;
                                Log.println(Log.ASSERT, "Appbutton", "App Clicked: " + packageName);
                                SharedPreferences.Editor editor = prefs.edit();
                                // Saves shortcut 5's pick.
                                editor.putString("darkminimal_btApp5Pref", packageName);
                                editor.apply();
                                try {
                                    ApplicationInfo ai1 = DarkMinimalWidgetConfigureActivity.this.getPackageManager().getApplicationInfo(packageName, 0);
                                    Drawable appIcon = DarkMinimalWidgetConfigureActivity.this.getPackageManager().getApplicationIcon(packageName);
                                    String appName = DarkMinimalWidgetConfigureActivity.this.getPackageManager().getApplicationLabel(ai1).toString();
                                    appIcon.setBounds(0, 0, 110, 110);
                                    app5Button.setCompoundDrawables(null, appIcon, null, null);
                                    app5Button.setText(appName);
                                    app5Button.setBackgroundColor(Color.TRANSPARENT);
                                } catch (PackageManager.NameNotFoundException e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                appSelectBuilder.show();

            }
        }
    });
        // The long press replaces shortcut 5 and consumes the event.
        app5Button.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                final List<ApplicationInfo> installedApplications;
                List<String> appList = new ArrayList<String>();
                final PackageManager packageManager = getPackageManager();
                installedApplications = packageManager.getInstalledApplications(PackageManager.GET_META_DATA);
                List<ApplicationInfo> nonLaunchableApps = new ArrayList<ApplicationInfo>();
                for (ApplicationInfo ai : installedApplications) {
                    if (context.getPackageManager().getLaunchIntentForPackage(ai.packageName) != null) {
                        continue;
                    }
                    nonLaunchableApps.add(ai);
                }
                installedApplications.removeAll(nonLaunchableApps);
                Collections.sort(installedApplications, new ApplicationInfo.DisplayNameComparator(packageManager));
                for (ApplicationInfo installedApp : installedApplications) {
                    try {

                        ApplicationInfo ai = DarkMinimalWidgetConfigureActivity.this.getPackageManager().getApplicationInfo(installedApp.packageName, 0);
                        appList.add(DarkMinimalWidgetConfigureActivity.this.getPackageManager().getApplicationLabel(ai).toString());
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }
                }
                AlertDialog.Builder appSelectBuilder;
                appSelectBuilder = (AlertDialog.Builder) new AlertDialog.Builder(context);
                appSelectBuilder.setTitle("Select App");
                appSelectBuilder.setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_spinner_dropdown_item, appList),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int pos) {
                                dialog.dismiss();
                                String packageName = installedApplications.get(pos).packageName;
                                Log.println(Log.ASSERT, "Appbutton", "App Clicked Longclicked: " + packageName);
                                SharedPreferences.Editor editor = prefs.edit();
                                // Shortcut 5's long-press choice overwrites the stored package.
                                editor.putString("darkminimal_btApp5Pref", packageName);
                                editor.apply();
                                try {
                                    ApplicationInfo ai1 = DarkMinimalWidgetConfigureActivity.this.getPackageManager().getApplicationInfo(packageName, 0);
                                    Drawable appIcon = DarkMinimalWidgetConfigureActivity.this.getPackageManager().getApplicationIcon(packageName);
                                    String appName = DarkMinimalWidgetConfigureActivity.this.getPackageManager().getApplicationLabel(ai1).toString();
                                    appIcon.setBounds(0, 0, 110, 110);
                                    app5Button.setCompoundDrawables(null, appIcon, null, null);
                                    app5Button.setText(appName);
                                    app5Button.setBackgroundColor(Color.TRANSPARENT);

                                } catch (PackageManager.NameNotFoundException e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                appSelectBuilder.show();
                return true;
            }
        });

    app6Button = findViewById(R.id.btApp6);
    // Shortcut 6 is restored from "darkminimal_btApp6Pref". It is the last of the six identical
    // button blocks.
    app6Package = prefs.getString("darkminimal_btApp6Pref", "");
    if (!app6Package.equals("")) {
        try {
            ApplicationInfo ai1 = getPackageManager().getApplicationInfo(app6Package, 0);
            Drawable appIcon = DarkMinimalWidgetConfigureActivity.this.getPackageManager().getApplicationIcon(app6Package);
            String appName = DarkMinimalWidgetConfigureActivity.this.getPackageManager().getApplicationLabel(ai1).toString();
            appIcon.setBounds(0, 0, 110, 110);
            app6Button.setCompoundDrawables(null, appIcon, null, null);
            app6Button.setText(appName);
            app6Button.setBackgroundColor(Color.TRANSPARENT);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }
    app6Button.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Clicking shortcut 6 launches its stored app, or opens the picker when nothing is
            // set.
            app6Package = prefs.getString("darkminimal_btApp6Pref", "");
            if (!app6Package.equals("")) {
                try {
                    Intent app1Intent = getPackageManager().getLaunchIntentForPackage(app6Package);
                    startActivity(app1Intent);
                } catch (Exception e) {
                    Toast.makeText(context, "App cannot be opened", Toast.LENGTH_SHORT).show();
                }
            } else {
            final List<ApplicationInfo> installedApplications;
            List<String> appList = new ArrayList<String>();
            final PackageManager packageManager = getPackageManager();
            installedApplications = packageManager.getInstalledApplications(PackageManager.GET_META_DATA);
            List<ApplicationInfo> nonLaunchableApps = new ArrayList<ApplicationInfo>();
            for (ApplicationInfo ai : installedApplications) {
                if (context.getPackageManager().getLaunchIntentForPackage(ai.packageName) != null) {
                    continue;
                }
                nonLaunchableApps.add(ai);
            }
            // Bulk removal after the scan avoids modifying the list during iteration.
            installedApplications.removeAll(nonLaunchableApps);
            Collections.sort(installedApplications, new ApplicationInfo.DisplayNameComparator(packageManager));
            for (ApplicationInfo installedApp : installedApplications) {
                try {

                    ApplicationInfo ai = DarkMinimalWidgetConfigureActivity.this.getPackageManager().getApplicationInfo(installedApp.packageName, 0);
                    appList.add(DarkMinimalWidgetConfigureActivity.this.getPackageManager().getApplicationLabel(ai).toString());
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
            }
            AlertDialog.Builder appSelectBuilder;
            appSelectBuilder = (AlertDialog.Builder) new AlertDialog.Builder(context);
            appSelectBuilder.setTitle("Select App");
            appSelectBuilder.setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_spinner_dropdown_item, appList),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int pos) {
                            dialog.dismiss();
                            String packageName = installedApplications.get(pos).packageName;
                            Log.println(Log.ASSERT, "Appbutton", "App Clicked: " + packageName);
                            SharedPreferences.Editor editor = prefs.edit();
                            // Saves shortcut 6's pick.
                            editor.putString("darkminimal_btApp6Pref", packageName);
                            editor.apply();
                            try {
                                ApplicationInfo ai1 = DarkMinimalWidgetConfigureActivity.this.getPackageManager().getApplicationInfo(packageName, 0);
                                Drawable appIcon = DarkMinimalWidgetConfigureActivity.this.getPackageManager().getApplicationIcon(packageName);
                                String appName = DarkMinimalWidgetConfigureActivity.this.getPackageManager().getApplicationLabel(ai1).toString();
                                appIcon.setBounds(0, 0, 110, 110);
                                app6Button.setCompoundDrawables(null, appIcon, null, null);
                                app6Button.setText(appName);
                                app6Button.setBackgroundColor(Color.TRANSPARENT);
                            } catch (PackageManager.NameNotFoundException e) {
                                e.printStackTrace();
                            }
                        }
                    });
            appSelectBuilder.show();

            }
        }
    });
        // The long press replaces shortcut 6 and returns true.
        app6Button.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                final List<ApplicationInfo> installedApplications;
                List<String> appList = new ArrayList<String>();
                final PackageManager packageManager = getPackageManager();
                installedApplications = packageManager.getInstalledApplications(PackageManager.GET_META_DATA);
                List<ApplicationInfo> nonLaunchableApps = new ArrayList<ApplicationInfo>();
                for (ApplicationInfo ai : installedApplications) {
                    if (context.getPackageManager().getLaunchIntentForPackage(ai.packageName) != null) {
                        continue;
                    }
                    nonLaunchableApps.add(ai);
                }
                installedApplications.removeAll(nonLaunchableApps);
                Collections.sort(installedApplications, new ApplicationInfo.DisplayNameComparator(packageManager));
                for (ApplicationInfo installedApp : installedApplications) {
                    try {

                        ApplicationInfo ai = DarkMinimalWidgetConfigureActivity.this.getPackageManager().getApplicationInfo(installedApp.packageName, 0);
                        appList.add(DarkMinimalWidgetConfigureActivity.this.getPackageManager().getApplicationLabel(ai).toString());
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }
                }
                AlertDialog.Builder appSelectBuilder;
                appSelectBuilder = (AlertDialog.Builder) new AlertDialog.Builder(context);
                appSelectBuilder.setTitle("Select App");
                appSelectBuilder.setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_spinner_dropdown_item, appList),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int pos) {
                                dialog.dismiss();
                                String packageName = installedApplications.get(pos).packageName;
                                Log.println(Log.ASSERT, "Appbutton", "App Clicked Longclicked: " + packageName);
                                SharedPreferences.Editor editor = prefs.edit();
                                // Shortcut 6's long-press choice overwrites the stored package.
                                editor.putString("darkminimal_btApp6Pref", packageName);
                                editor.apply();
                                try {
                                    ApplicationInfo ai1 = DarkMinimalWidgetConfigureActivity.this.getPackageManager().getApplicationInfo(packageName, 0);
                                    Drawable appIcon = DarkMinimalWidgetConfigureActivity.this.getPackageManager().getApplicationIcon(packageName);
                                    String appName = DarkMinimalWidgetConfigureActivity.this.getPackageManager().getApplicationLabel(ai1).toString();
                                    appIcon.setBounds(0, 0, 110, 110);
                                    app6Button.setCompoundDrawables(null, appIcon, null, null);
                                    app6Button.setText(appName);
                                    app6Button.setBackgroundColor(Color.TRANSPARENT);

                                } catch (PackageManager.NameNotFoundException e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                appSelectBuilder.show();
                return true;
            }
        });


    // Restores the personal text, or "" when none is saved.
    String personalText = prefs.getString("darkminimal_perstext1", "");
    // The text is set before the watcher is attached, so restoring it causes no write back to
    // preferences.
    textEdit.setText(personalText);
    // Only afterTextChanged acts. It saves the whole field on every edit, keystroke by keystroke,
    // so the stored text always matches what is shown.
    textEdit.addTextChangedListener(new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        }
        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        }
        @Override
        public void afterTextChanged(Editable editable) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("darkminimal_perstext1", editable.toString());
            editor.apply();
        }
    });

    // Weather switch
    boolean weatherSwitchValue = prefs.getBoolean("darkminimal_showWeather", false);
    // The switch is set before its listener is attached, so restoring the state neither rewrites
    // the preference nor starts a second permission request.
    if (weatherSwitchValue) {
        weatherSwitch.setChecked(true);
        // If either location permission is held, the location is refreshed. Otherwise the system
        // permission dialog appears and its answer is handled in onRequestPermissionsResult().
        ensureLocationAccess(context);
    } else {
        weatherSwitch.setChecked(false);
    }
    // Turning weather on saves the flag and then checks location access. Turning it off only
    // clears the flag and leaves any granted permission in place.
    weatherSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (isChecked) {
                // This is the same "CWW" file as the prefs handle above, opened again by name.
                SharedPreferences.Editor editor = (getSharedPreferences("CWW", MODE_PRIVATE)).edit();
                editor.putBoolean("darkminimal_showWeather", true);
                editor.apply();
                // A permission request started here sets permissionPending, which keeps the
                // dialog's pause from committing this screen.
                ensureLocationAccess(context);
            } else {
                SharedPreferences.Editor editor = (getSharedPreferences("CWW", MODE_PRIVATE)).edit();
                editor.putBoolean("darkminimal_showWeather", false);
                editor.apply();
            }
        }
    });


    // Fahrenheit switch
    boolean useFahrenheit = prefs.getBoolean("darkminimal_fahrenheit", false);
    // Fahrenheit defaults to off, so a fresh install shows Celsius unless this is switched on.
    if (useFahrenheit) {
        fahrenheitSwitch.setChecked(true);
    } else {
        fahrenheitSwitch.setChecked(false);
    }
    // Each toggle stores the new state immediately under "darkminimal_fahrenheit".
    fahrenheitSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (isChecked) {
                SharedPreferences.Editor editor = (getSharedPreferences("CWW", MODE_PRIVATE)).edit();
                editor.putBoolean("darkminimal_fahrenheit", true);
                editor.apply();
            } else {
                SharedPreferences.Editor editor = (getSharedPreferences("CWW", MODE_PRIVATE)).edit();
                editor.putBoolean("darkminimal_fahrenheit", false);
                editor.apply();
            }
        }
    });

    // 24h format switch
    boolean use24h = prefs.getBoolean("darkminimal_24h", true);
    // 24-hour time defaults to on when the key has never been written.
    if (use24h) {
        hour24Switch.setChecked(true);
    } else {
        hour24Switch.setChecked(false);
    }
    // Each toggle stores the new state immediately under "darkminimal_24h".
    hour24Switch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (isChecked) {
                SharedPreferences.Editor editor = (getSharedPreferences("CWW", MODE_PRIVATE)).edit();
                editor.putBoolean("darkminimal_24h", true);
                editor.apply();
            } else {
                SharedPreferences.Editor editor = (getSharedPreferences("CWW", MODE_PRIVATE)).edit();
                editor.putBoolean("darkminimal_24h", false);
                editor.apply();
            }
        }
    });

    // Date Switch
    boolean dt = prefs.getBoolean("darkminimal_dateswitch", true);
    // Date display defaults to on, unlike weather and Fahrenheit, which default to off.
    if (dt) {
        dateSwitch.setChecked(true);
    } else {
        dateSwitch.setChecked(false);
    }
    // Each toggle stores the new state immediately under "darkminimal_dateswitch".
    dateSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (isChecked) {
                SharedPreferences.Editor editor = getSharedPreferences("CWW", MODE_PRIVATE).edit();
                editor.putBoolean("darkminimal_dateswitch", true);
                editor.apply();
            }
            else {
                SharedPreferences.Editor editor = getSharedPreferences("CWW", MODE_PRIVATE).edit();
                editor.putBoolean("darkminimal_dateswitch", false);
                editor.apply();
            }
        }
 });

    // Seconds display defaults to on when the key has never been written.
    boolean showSeconds = prefs.getBoolean("darkminimal_secswitch", true);
    if (showSeconds) {
        secondsSwitch.setChecked(true);
    } else {
        secondsSwitch.setChecked(false);
    }
    // Each toggle stores the new state immediately under "darkminimal_secswitch".
    secondsSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (isChecked) {
                SharedPreferences.Editor editor = getSharedPreferences("CWW", MODE_PRIVATE).edit();
                editor.putBoolean("darkminimal_secswitch", true);
                editor.apply();
            } else {
                SharedPreferences.Editor editor = getSharedPreferences("CWW", MODE_PRIVATE).edit();
                editor.putBoolean("darkminimal_secswitch", false);
                editor.apply();
            }
        }
    });
    // From this point the result is RESULT_OK with the widget id, so leaving through Back also
    // keeps the widget and not only the add button.
    setResult(RESULT_OK, resultIntent);
    // No marker is written when the screen was opened without an id, for example from the widget's
    // own imageView18 tap, whose intent carries no extra.
    if (widgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
        String CONFIGURED_KEY_TEMPLATE = "appwidget%d_configured";
        // Uses the same template and locale as cleanupStaleWidgets, so the reader finds this key.
        // Id 7 gives "appwidget7_configured".
        String key = String.format(Locale.ENGLISH, CONFIGURED_KEY_TEMPLATE, widgetId);
        SharedPreferences globalPrefs = (getSharedPreferences("CWW", MODE_PRIVATE));
        globalPrefs.edit().putBoolean(key, true).apply();
    }
    // Runs after the marker is written, so the current widget counts as configured and only older
    // unmarked ids are removed.
    cleanupStaleWidgets();
}

    /**
     * Once the window is attached, it is resized into a bottom panel with full width and 60% of
     * the display height, and the background behind it is not dimmed. On a display 2400 pixels
     * tall the panel is (int)(2400 * 0.60) = 1440 pixels high.
     */
    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        View parent = this.getWindow().getDecorView();
        // After attachment the decor view's layout params are WindowManager.LayoutParams. The
        // changes take effect only through updateViewLayout below.
        WindowManager.LayoutParams layoutParams = (WindowManager.LayoutParams) parent.getLayoutParams();

        layoutParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
        layoutParams.x = 0;
        layoutParams.y = 0;
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;

        // Window takes 60% of the screen height
        layoutParams.height = (int)(this.getResources().getDisplayMetrics().heightPixels * 0.60);
        // Clearing FLAG_DIM_BEHIND leaves the content behind the panel at full brightness.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        getWindowManager().updateViewLayout(parent, layoutParams);
    }

    /**
     * Sets RESULT_CANCELED before doing anything else, so a crash or early exit makes the host
     * drop the widget that has not yet been configured. The window content, widget manager,
     * RemoteViews and widget id are all ready before setupViews runs.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_CANCELED);
        setContentView(R.layout.activity_darkminimal_widget_configure);
        appWidgetManager = AppWidgetManager.getInstance(this);
        // Built here rather than in setupViews so that the add handler's runnable has a
        // RemoteViews object for this layout.
        remoteViews = new RemoteViews(this.getPackageName(), R.layout.darkminimal_widget);
        Intent intent = getIntent();
        // INVALID_APPWIDGET_ID is the fallback when the activity is started without the extra.
        widgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);

        resultIntent= new Intent();
        resultIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        // Replaces the plain cancel result with one that names the widget id.
        setResult(RESULT_CANCELED, resultIntent);
        // From API 26 (O) onward the service is started with startForegroundService. Earlier
        // versions use plain startService.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(new Intent(context, ForegroundService.class));
        } else {
            context.startService(new Intent(context, ForegroundService.class));
        }
        if (widgetId != AppWidgetManager.INVALID_APPWIDGET_ID && widgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            Toast.makeText(toastContext, "Wrong ID!: ", Toast.LENGTH_LONG).show();
            finish();
        }

        // Runs before setupViews, so it happens before any view is bound.
        BatteryOptimizer.checkAndRequest(context);
        setupViews();


    }

    @Override
    public void onDestroy() {
        // Logging only. The activity releases nothing here.
        Log.println(Log.ASSERT, "clockwidget", "----------------------In ONDESTROY CONFIGURE starting alarm ------------------------------------");
        super.onDestroy();
        Log.println(Log.ASSERT, "clockwidget", "On Destroy - Configure");
    }

    /**
     * Leaving the screen in any way finishes it with RESULT_OK through the add handler. That
     * includes Home, the main button, and the battery dialog, but not a pending location
     * permission request. Each pause also
     * schedules another delayed widget update.
     */
    @Override
    public void onPause() {
        super.onPause();
        Log.println(Log.ASSERT, "clockwidget", "On Pause - Configure");
        // The add button is assigned in setupViews(), so this relies on onCreate having completed.
        // A rotation pauses this screen only to make it again, so it commits nothing.
        if (!permissionPending && !isChangingConfigurations()) {
            addButton.performClick();
        }
    }

    /**
     * Logs whether mainActivity holds a PurchaseActivity and does nothing else.
     */
    @Override
    public void onStop() {
        super.onStop();
        Log.println(Log.ASSERT, "clockwidget", "On Stop - Configure");
        Log.println(Log.ASSERT, "clockwidget", mainActivity instanceof PurchaseActivity ? "***MainActivity is ACTIVE" : "***MainActivity is NOT ACTIVE");
    }

    /**
     * Returns true and refreshes the weather location when fine or coarse location is already
     * granted. Otherwise it asks for both with request code 1 and returns false. The
     * user's answer arrives later, so false does not mean the request was denied.
     */
    public boolean ensureLocationAccess(Context context) {
        // Either permission is enough; coarse (approximate) location alone serves the weather.
        if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
            checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            WeatherFetcher.updateLocation(context);
            return true;
        }
        // Set before requestPermissions because the system dialog pauses this activity, and
        // onPause must already see the flag.
        permissionPending = true;
        // Request code 1 is the value that onRequestPermissionsResult checks.
        ActivityCompat.requestPermissions(this,
                new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
                1);
        return false;
    }

    @Override
    public void onRequestPermissionsResult(int code, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(code, permissions, grantResults);
        // Answers to other request codes are ignored and leave permissionPending unchanged.
        if (code != 1) {
            return;
        }
        // Cleared whether the user granted or denied, so the next pause commits the configuration
        // again.
        permissionPending = false;
        // Both permissions were requested, so a complete answer has two entries. An interrupted
        // request can return empty arrays and is ignored. Fine denied with coarse granted still
        // triggers a location update.
        if (grantResults.length == 2 && (grantResults[0] == PackageManager.PERMISSION_GRANTED
                || grantResults[1] == PackageManager.PERMISSION_GRANTED)) {
            WeatherFetcher.updateLocation(context);
        }
    }
}
