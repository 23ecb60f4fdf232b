/*
 * Runs the configuration screen for the SimpleBarWidget home-screen widget. onCreate reads the
 * widget id from the launching intent, starts ForegroundService, calls BatteryOptimizer and then
 * setupViews, which connects every control to the private "CWW" SharedPreferences file. That file
 * holds six app shortcut slots (simplebar_btApp1Pref to simplebar_btApp6Pref), a personal text and
 * several boolean switches, and each value is written as soon as the user changes it rather than
 * on confirm. The add button posts a widget update for one second later, sets RESULT_OK with the
 * widget id and finishes; onPause goes through the same path. setupViews also marks the current id
 * as configured and then deletes SimpleBarWidget ids that lack that mark.
 */
package com.nornevan.clockwidgetsweather;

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
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RemoteViews;
import android.widget.Switch;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import widget.SimpleBarWidget;

import app.clockwidget.BatteryOptimizer;

/**
 * The configuration screen for the {@link SimpleBarWidget SimpleBarWidget} AppWidget.
 */
public class SimpleBarWidgetConfigureActivity extends Activity{

    /**
     * Obtained in onCreate and used by the add button's delayed runnable to push RemoteViews to
     * one widget id and to all SimpleBarWidget instances.
     */
    private AppWidgetManager appWidgetManager;

    /**
     * Read in onCreate from the launching intent; it stays INVALID_APPWIDGET_ID when the intent
     * has no id extra. It goes into both result intents and into the appwidget<id>_configured
     * preference key.
     */
    public int appWidgetId;
    /**
     * Inflated in onCreate from the simplebar_widget layout; the add button's runnable attaches a
     * click action to it and sends it to appWidgetId only.
     */
    private RemoteViews remoteViews;
    /**
     * Carries EXTRA_APPWIDGET_ID. onCreate first sets it with RESULT_CANCELED, and the end of
     * setupViews sets it again with RESULT_OK.
     */
    public Intent resultIntent;

    Activity mainActivity;

    private Button addButton, btPower, mainButton, app1Button, app2Button, app3Button, app4Button, app5Button, app6Button;
    /**
     * Package names loaded from the slot preferences; an empty string means the slot has no app.
     * Each click handler reads the preference again before using the field, so a pick saved from a
     * dialog is seen on the next click.
     */
    private String app1Package, app2Package, app3Package, app4Package, app5Package, app6Package;
    private EditText personalTextField;
    /**
     * Each switch maps to one boolean preference: simplebar_perspective, simplebar_secswitch,
     * simplebar_24h, simplebar_miles, simplebar_moon and simplebar_mars.
     */
    private Switch perspectiveSwitch, format24hSwitch, secondsSwitch, milesSwitch, moonSwitch, marsSwitch;
    /**
     * Filled once in setupViews, before the saved preferences are applied to the switches. The
     * change listeners write only to SharedPreferences and never update these fields.
     */
    private Boolean perspectiveChecked;
    private Boolean format24hChecked;
    private Boolean secondsChecked;
    private Boolean milesChecked;
    private Boolean moonChecked;
    private Boolean marsChecked;

    /**
     * Walks every id that AppWidgetManager reports for SimpleBarWidget. It keeps an id whose
     * appwidget<id>_configured flag is true and releases every other id through AppWidgetHost.
     * Example: ids [5, 9] with only appwidget5_configured stored as true means id 9 is deleted, id
     * 5 stays, and "WidgetId OK" is logged.
     */
    private void removeStaleWidgets(){
        AppWidgetManager mgr = AppWidgetManager.getInstance(this);
        // Built with host id 1 only so the loop can call deleteAppWidgetId on it.
        AppWidgetHost mAppWidgetHost = new AppWidgetHost(this, 1);
        ComponentName thisWidget = new ComponentName(this, SimpleBarWidget.class);
        SharedPreferences prefs = getSharedPreferences("CWW", Context.MODE_PRIVATE);
        // When the array is empty the loop never runs, flag stays false, and the log says "NOT OK
        // DELETED" even though nothing was removed.
        int ids[] = mgr.getAppWidgetIds(thisWidget);
        boolean flag = false;

        for(int i=0; i<ids.length; i++){
            int id = ids[i];

            Log.println(Log.ASSERT, "configure", "Checking WidgetId " + id);
            // Locale.ENGLISH keeps the digits ASCII, so the key matches the one setupViews writes;
            // id 42 gives "appwidget42_configured".
            String key = String.format(Locale.ENGLISH, "appwidget%d_configured", id);

            // A missing key reads as false, so an id that setupViews never marked is treated as
            // stale.
            if(prefs.getBoolean(key, false)){
                flag = true;
            }else{
                mAppWidgetHost.deleteAppWidgetId(id);
            }
        }

        // flag is true when at least one id carried the configured mark, whether or not others
        // were deleted in the same pass.
        Log.println(Log.ASSERT, "configure", flag ? "WidgetId OK" : "WidgetId NOT OK DELETED");
    }

    /**
     * Set to the activity itself in the constructor; the anonymous listeners use it for toasts,
     * dialogs and PackageManager lookups.
     */
    Context context;

    int counter =0;
    private final int requestCode = 123;

    /**
     * Storing this before onCreate only keeps a reference; nothing uses it as a Context until
     * onCreate and the listeners run, and by then the activity is attached.
     */
    public SimpleBarWidgetConfigureActivity() {
        super();
        context = this;
    }

    /**
     * Precondition: onCreate has already called setContentView and set appWidgetId and
     * resultIntent, because this method looks up views by id and ends by setting resultIntent as
     * the result.
     */
    private void setupViews(){
        // Until the final setResult near the end of this method, any exception leaves the activity
        // with RESULT_CANCELED.
        setResult(RESULT_CANCELED);

        // The field is restored from simplebar_perstext1 further down, only after all the app
        // slots are wired.
        personalTextField = (EditText) findViewById(R.id.ptext1);

        perspectiveSwitch = (Switch) findViewById(R.id.switch1);
        perspectiveChecked = perspectiveSwitch.isChecked();

        secondsSwitch = (Switch) findViewById(R.id.switch2);
        secondsChecked = secondsSwitch.isChecked();

        format24hSwitch = (Switch) findViewById(R.id.switch3);
        format24hChecked = secondsSwitch.isChecked();

        milesSwitch = (Switch) findViewById(R.id.switch6);
        milesChecked = secondsSwitch.isChecked();

        moonSwitch = (Switch) findViewById(R.id.switch4);
        moonChecked = secondsSwitch.isChecked();

        marsSwitch = (Switch) findViewById(R.id.switch5);
        marsChecked = secondsSwitch.isChecked();

        btPower = (Button) findViewById(R.id.btPower);
        // If the package is already exempt from battery optimization, a toast confirms it.
        // Otherwise the system dialog that asks to exempt this package is opened. The first intent
        // built here, with the settings-list action, is never started.
        btPower.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                String action = android.provider.Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS;
                intent.setAction(action);

                // isIgnoringBatteryOptimizations reports whether this app's package name is on the
                // system's exemption list.
                PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                boolean isIgnoringBatteryOptimizations = pm.isIgnoringBatteryOptimizations(getPackageName());

                if(isIgnoringBatteryOptimizations){
                    Toast.makeText(context, "Battery Optimization is Off, Clocks should run fine", Toast.LENGTH_LONG).show();
                }else {
                    // The same long toast is queued twice, so the message stays on screen for two
                    // LENGTH_LONG periods one after the other.
                    for(int i =0; i <2; i++)
                        Toast.makeText(context, "Please Allow to stop Battery Optimization for Clocks to work", Toast.LENGTH_LONG).show();
                    // ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS needs a "package:" URI naming
                    // the app, here this app's own package; the annotation silences the
                    // BatteryLife lint check for this intent.
                    @SuppressLint("BatteryLife") Intent intent2 = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Uri.parse("package:" + getPackageName()));
                    startActivity(intent2);
                }


            }
        });


        addButton = (Button) findViewById(R.id.btAdd);
        // The click posts the widget refresh for one second later and then finishes right away.
        // The Handler keeps the Runnable, so the refresh runs after the activity is gone and uses
        // the finished activity as its Context.
        addButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                //update the widget click intents after a short delay
                Handler handler = new Handler();
                Runnable run = new Runnable() {
                    public void run() {
                        // The finally block repeats the whole body. A normal run applies both
                        // updates twice, and if the try throws, the finally runs them again before
                        // the exception leaves run().
                        try{
                            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(""));

                            Context context = SimpleBarWidgetConfigureActivity.this;
                            PendingIntent pi = PendingIntent.getActivity(context, 0, i, PendingIntent.FLAG_IMMUTABLE);
                            // The click action goes on imageView12 of the activity's own
                            // RemoteViews, and the update reaches only the widget whose id came in
                            // the launching intent.
                            remoteViews.setOnClickPendingIntent(R.id.imageView12 , pi);
                            appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
                            ComponentName watchWidget;
                            watchWidget = new ComponentName(context, SimpleBarWidget.class);
                            // This local RemoteViews hides the field of the same name. It is a
                            // freshly inflated simplebar_widget layout carrying only the configure
                            // click action. Because updateAppWidget sends a complete layout, every
                            // SimpleBarWidget instance receives exactly this view tree.
                            RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.simplebar_widget);
                            // This intent carries no appWidgetId extra, so a tap on imageView12
                            // starts this screen with appWidgetId left at INVALID_APPWIDGET_ID,
                            // and setupViews then skips writing a configured flag.
                            Intent configIntent = new Intent(context, com.nornevan.clockwidgetsweather.SimpleBarWidgetConfigureActivity.class);
                            PendingIntent configPendingIntent = PendingIntent.getActivity(context, 0, configIntent, PendingIntent.FLAG_IMMUTABLE);
                            remoteViews.setOnClickPendingIntent(R.id.imageView12 , configPendingIntent);
                            // Passing the ComponentName instead of an id updates every placed
                            // instance of SimpleBarWidget at once.
                            appWidgetManager.updateAppWidget(watchWidget, remoteViews);
                        }finally {
                            // Same sequence as the try body: the single widget id first, then all
                            // instances of the provider.
                            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(""));

                            Context context = SimpleBarWidgetConfigureActivity.this;
                            PendingIntent pi = PendingIntent.getActivity(context, 0, i, PendingIntent.FLAG_IMMUTABLE);
                            remoteViews.setOnClickPendingIntent(R.id.imageView12 , pi);
                            appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
                            ComponentName watchWidget;
                            watchWidget = new ComponentName(context, SimpleBarWidget.class);
                            RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.simplebar_widget);
                            Intent configIntent = new Intent(context, com.nornevan.clockwidgetsweather.SimpleBarWidgetConfigureActivity.class);
                            PendingIntent configPendingIntent = PendingIntent.getActivity(context, 0, configIntent, PendingIntent.FLAG_IMMUTABLE);
                            remoteViews.setOnClickPendingIntent(R.id.imageView12 , configPendingIntent);
                            appWidgetManager.updateAppWidget(watchWidget, remoteViews);
                        }
                    }
                };

                // Delay in milliseconds before the RemoteViews are pushed.
                handler.postDelayed(run, 1000);


                // The host reads EXTRA_APPWIDGET_ID from the result to know which widget the
                // result applies to.
                Intent resultValue = new Intent();

                resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
                setResult(RESULT_OK, resultValue);
                // finish() leads to onPause, and onPause calls performClick on this button again.
                // One tap therefore posts two delayed refreshes and sets RESULT_OK twice with the
                // same id.
                finish();

            }


        });

        // Opens PurchaseActivity and then runs the add flow, so this screen returns RESULT_OK and
        // closes while PurchaseActivity stays on top.
        mainButton = (Button) findViewById(R.id.btMain);
        mainButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(SimpleBarWidgetConfigureActivity.this, PurchaseActivity.class);
                startActivity(intent);

                // performClick runs the add listener synchronously, including its finish(), right
                // after startActivity has queued the launch.
                addButton.performClick();
            }
        });
        // A single handle to the private "CWW" file, shared by every slot, text and switch
        // listener below; it is final so the anonymous classes can capture it.
        final SharedPreferences prefs = getSharedPreferences("CWW", Context.MODE_PRIVATE);

        // The six app slots follow one pattern. On setup a stored package fills the button's icon
        // and label. A click launches that app, or opens the picker when the slot is empty. A long
        // press always opens the picker so the user can replace the app. Slot 1 is annotated in
        // detail; slots 2 to 6 differ only in button and preference key.
        app1Button = (Button) findViewById(R.id.btApp1);
        app1Package = prefs.getString("simplebar_btApp1Pref", "");
        // An empty stored value leaves the button as the layout defines it.
        if(!app1Package.equals("")){
            Drawable icon;
            try {
                ApplicationInfo ai = getPackageManager().getApplicationInfo(app1Package, 0);
                icon = getPackageManager().getApplicationIcon(app1Package);
                String label = getPackageManager().getApplicationLabel(ai).toString();
                // setCompoundDrawables draws nothing unless the drawable has bounds, so the icon
                // is forced to 110 by 110 pixels whatever its intrinsic size.
                icon.setBounds(0, 0, 110, 110);
                // Passing the icon as the second argument places it above the label text.
                app1Button.setCompoundDrawables(null, icon, null, null);
                app1Button.setText(label);
                app1Button.setBackgroundColor(Color.TRANSPARENT);
            } catch (PackageManager.NameNotFoundException e) {
                // A stored package that is no longer installed throws here; the stack trace is
                // printed and the button keeps its layout default, while the stale value stays in
                // preferences.
                e.printStackTrace();
            }
        }
        app1Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Read from preferences again, not from the field, so an app picked through the
                // long-press dialog in this same session is launched.
                app1Package = prefs.getString("simplebar_btApp1Pref", "");
                if (!app1Package.equals("")) {
                    try {
                        // For a package with no launcher entry, or one that was uninstalled, the
                        // launch fails, and the catch says so in a toast. A
                        // successful launch pauses this screen, and onPause then finishes it.
                        Intent intent = getPackageManager().getLaunchIntentForPackage(app1Package);
                        startActivity(intent);
                    } catch (Exception e) {
                        Toast.makeText(context, "App cannot be opened", Toast.LENGTH_SHORT).show();
                    }
                }else {

                    // Holds the display labels shown in the dialog; its order follows the sorted
                    // packages list.
                    final List<String> list = new ArrayList<>();

                    final PackageManager pm = getPackageManager();
//get a list of installed apps.
                    List<ApplicationInfo> packages = pm.getInstalledApplications(PackageManager.GET_META_DATA);

                    //list of non launchable apps, so we can remove these before we sort and add to our main list
                    List<ApplicationInfo> nonLaunchableApps = new ArrayList<>();
//we really only want to see apps that are going to be launchable.
                    for (ApplicationInfo packageInfo : packages) {

                        // A null launch intent means the package has no launcher entry. Such
                        // packages are collected first and removed in one removeAll, because
                        // removing them during this for-each would throw
                        // ConcurrentModificationException.
                        if (context.getPackageManager().getLaunchIntentForPackage(packageInfo.packageName) == null) {
                            nonLaunchableApps.add(packageInfo);
                        }
                    }
                    // removeAll matches ApplicationInfo objects from the same list by equals, so
                    // exactly the collected entries are dropped.
                    packages.removeAll(nonLaunchableApps);
//then sort the list before you add it.
                    Collections.sort(packages, new ApplicationInfo.DisplayNameComparator(pm));

                    // Labels are added in the sorted order, so row which of the dialog corresponds
                    // to packages.get(which) in the selection handler.
                    for (ApplicationInfo packageInfo : packages) {
                        ApplicationInfo ai;
                        try {
                            ai = getPackageManager().getApplicationInfo(packageInfo.packageName, 0);
                            String label = getPackageManager().getApplicationLabel(ai).toString();
                            list.add(label);
                        } catch (PackageManager.NameNotFoundException e) {
                            e.printStackTrace();
                        }
                    }
                    // Built with the activity as context, so the dialog belongs to this screen's
                    // window.
                    AlertDialog.Builder b = new AlertDialog.Builder(context);
                    b.setTitle("Select App");

                    // simple_spinner_dropdown_item gives each label a single-line row in the
                    // dialog list.
                    ArrayAdapter<String> adapter = new ArrayAdapter(
                            context, android.R.layout.simple_spinner_dropdown_item, list);

                    // Selecting a row saves the package name under the slot's key and redraws the
                    // button at once. apply() updates the in-memory preferences immediately and
                    // writes to disk in the background, so the next click already sees the new
                    // value.
                    b.setAdapter(adapter, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            // packages is captured from the enclosing method, which Java allows
                            // because it is never reassigned after creation.
                            String app = packages.get(which).packageName;

                            Log.println(Log.ASSERT, "Appbutton", "App Clicked: " + app);

                            SharedPreferences.Editor editor = prefs.edit();
                            editor.putString("simplebar_btApp1Pref", app);
                            editor.apply();


                            Drawable icon;
                            String pkgnm = app;
                            try {
                                ApplicationInfo ai = getPackageManager().getApplicationInfo(pkgnm, 0);
                                icon = getPackageManager().getApplicationIcon(pkgnm);
                                String label = getPackageManager().getApplicationLabel(ai).toString();
                                icon.setBounds(0, 0, 110, 110);
                                app1Button.setCompoundDrawables(null, icon, null, null);
                                app1Button.setText(label);
                                app1Button.setBackgroundColor(Color.TRANSPARENT);
                            } catch (PackageManager.NameNotFoundException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                    b.show();
                }
            }
        });
        // Unlike the click handler, the long press ignores any stored package and always shows the
        // picker, which makes it the way to change a slot that is already set.
        app1Button.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // The list is rebuilt on every long press, so apps installed or removed since the
                // last time show up correctly.
                final List<String> list = new ArrayList<>();

                final PackageManager pm = getPackageManager();
//get a list of installed apps.
                List<ApplicationInfo> packages = pm.getInstalledApplications(PackageManager.GET_META_DATA);

                //list of non launchable apps, so we can remove these before we sort and add to our main list
                List<ApplicationInfo> nonLaunchableApps = new ArrayList<>();
//we really only want to see apps that are going to be launchable.
                for (ApplicationInfo packageInfo : packages) {

                    if (context.getPackageManager().getLaunchIntentForPackage(packageInfo.packageName) == null) {
                        nonLaunchableApps.add(packageInfo);
                    }
                }
                packages.removeAll(nonLaunchableApps);
//then sort the list before you add it.
                Collections.sort(packages, new ApplicationInfo.DisplayNameComparator(pm));

                for (ApplicationInfo packageInfo : packages) {
                    ApplicationInfo ai;
                    try {
                        ai = getPackageManager().getApplicationInfo(packageInfo.packageName, 0);
                        String label = getPackageManager().getApplicationLabel(ai).toString();
                        list.add(label);
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }
                }
                AlertDialog.Builder b = new AlertDialog.Builder(context);
                b.setTitle("Select App");

                ArrayAdapter<String> adapter = new ArrayAdapter(
                        context, android.R.layout.simple_spinner_dropdown_item, list);

                b.setAdapter(adapter, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // The chosen row is looked up in packages, so the stored value is a
                        // package name, never the label the user saw.
                        String app = packages.get(which).packageName;

                        Log.println(Log.ASSERT, "Appbutton", "App Clicked Longclicked: " + app);

                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putString("simplebar_btApp1Pref", app);
                        editor.apply();


                        Drawable icon;
                        String pkgnm = app;
                        try {
                            ApplicationInfo ai = getPackageManager().getApplicationInfo(pkgnm, 0);
                            icon = getPackageManager().getApplicationIcon(pkgnm);
                            String label = getPackageManager().getApplicationLabel(ai).toString();
                            icon.setBounds(0, 0, 110, 110);
                            app1Button.setCompoundDrawables(null, icon, null, null);
                            app1Button.setText(label);
                            app1Button.setBackgroundColor(Color.TRANSPARENT);
                        } catch (PackageManager.NameNotFoundException e) {
                            e.printStackTrace();
                        }
                    }
                });
                b.show();

                // Returning true consumes the long press, so the click listener does not also fire
                // when the finger lifts.
                return true;
            }
        });

        // Slot 2: the same restore, click and long-press handling as slot 1, bound to app2Button
        // and the simplebar_btApp2Pref key.
        app2Button = (Button) findViewById(R.id.btApp2);
        app2Package = prefs.getString("simplebar_btApp2Pref", "");
        if(!app2Package.equals("")){
            Drawable icon;
            try {
                ApplicationInfo ai = getPackageManager().getApplicationInfo(app2Package, 0);
                icon = getPackageManager().getApplicationIcon(app2Package);
                String label = getPackageManager().getApplicationLabel(ai).toString();
                icon.setBounds(0, 0, 110, 110);
                app2Button.setCompoundDrawables(null, icon, null, null);
                app2Button.setText(label);
                app2Button.setBackgroundColor(Color.TRANSPARENT);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
        // When the slot is set, the click launches the stored app and does not open the picker.
        app2Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Read again from preferences for the same reason as slot 1: the long-press dialog
                // may have changed it in this session.
                app2Package = prefs.getString("simplebar_btApp2Pref", "");
                if (!app2Package.equals("")) {
                    try {
                        Intent intent = getPackageManager().getLaunchIntentForPackage(app2Package);
                        startActivity(intent);
                    } catch (Exception e) {
                        Toast.makeText(context, "App cannot be opened", Toast.LENGTH_SHORT).show();
                    }
                }else {

                    final List<String> list = new ArrayList<>();

                    final PackageManager pm = getPackageManager();
//get a list of installed apps.
                    List<ApplicationInfo> packages = pm.getInstalledApplications(PackageManager.GET_META_DATA);

                    //list of non launchable apps, so we can remove these before we sort and add to our main list
                    List<ApplicationInfo> nonLaunchableApps = new ArrayList<>();
//we really only want to see apps that are going to be launchable.
                    for (ApplicationInfo packageInfo : packages) {

                        if (context.getPackageManager().getLaunchIntentForPackage(packageInfo.packageName) == null) {
                            nonLaunchableApps.add(packageInfo);
                        }
                    }
                    packages.removeAll(nonLaunchableApps);
//then sort the list before you add it.
                    Collections.sort(packages, new ApplicationInfo.DisplayNameComparator(pm));

                    for (ApplicationInfo packageInfo : packages) {
                        ApplicationInfo ai;
                        try {
                            ai = getPackageManager().getApplicationInfo(packageInfo.packageName, 0);
                            String label = getPackageManager().getApplicationLabel(ai).toString();
                            list.add(label);
                        } catch (PackageManager.NameNotFoundException e) {
                            e.printStackTrace();
                        }
                    }
                    AlertDialog.Builder b = new AlertDialog.Builder(context);
                    b.setTitle("Select App");

                    ArrayAdapter<String> adapter = new ArrayAdapter(
                            context, android.R.layout.simple_spinner_dropdown_item, list);

                    b.setAdapter(adapter, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            String app = packages.get(which).packageName;

                            Log.println(Log.ASSERT, "Appbutton", "App Clicked: " + app);

                            SharedPreferences.Editor editor = prefs.edit();
                            editor.putString("simplebar_btApp2Pref", app);
                            editor.apply();


                            Drawable icon;
                            String pkgnm = app;
                            try {
                                ApplicationInfo ai = getPackageManager().getApplicationInfo(pkgnm, 0);
                                icon = getPackageManager().getApplicationIcon(pkgnm);
                                String label = getPackageManager().getApplicationLabel(ai).toString();
                                icon.setBounds(0, 0, 110, 110);
                                app2Button.setCompoundDrawables(null, icon, null, null);
                                app2Button.setText(label);
                                app2Button.setBackgroundColor(Color.TRANSPARENT);
                            } catch (PackageManager.NameNotFoundException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                    b.show();
                }
            }
        });
        // Long press always replaces slot 2, whatever is stored, and consumes the event.
        app2Button.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                final List<String> list = new ArrayList<>();

                final PackageManager pm = getPackageManager();
//get a list of installed apps.
                List<ApplicationInfo> packages = pm.getInstalledApplications(PackageManager.GET_META_DATA);

                //list of non launchable apps, so we can remove these before we sort and add to our main list
                List<ApplicationInfo> nonLaunchableApps = new ArrayList<>();
//we really only want to see apps that are going to be launchable.
                for (ApplicationInfo packageInfo : packages) {

                    if (context.getPackageManager().getLaunchIntentForPackage(packageInfo.packageName) == null) {
                        nonLaunchableApps.add(packageInfo);
                    }
                }
                packages.removeAll(nonLaunchableApps);
//then sort the list before you add it.
                Collections.sort(packages, new ApplicationInfo.DisplayNameComparator(pm));

                for (ApplicationInfo packageInfo : packages) {
                    ApplicationInfo ai;
                    try {
                        ai = getPackageManager().getApplicationInfo(packageInfo.packageName, 0);
                        String label = getPackageManager().getApplicationLabel(ai).toString();
                        list.add(label);
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }
                }
                AlertDialog.Builder b = new AlertDialog.Builder(context);
                b.setTitle("Select App");

                ArrayAdapter<String> adapter = new ArrayAdapter(
                        context, android.R.layout.simple_spinner_dropdown_item, list);

                b.setAdapter(adapter, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        String app = packages.get(which).packageName;

                        Log.println(Log.ASSERT, "Appbutton", "App Clicked Longclicked: " + app);

                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putString("simplebar_btApp2Pref", app);
                        editor.apply();


                        Drawable icon;
                        String pkgnm = app;
                        try {
                            ApplicationInfo ai = getPackageManager().getApplicationInfo(pkgnm, 0);
                            icon = getPackageManager().getApplicationIcon(pkgnm);
                            String label = getPackageManager().getApplicationLabel(ai).toString();
                            icon.setBounds(0, 0, 110, 110);
                            app2Button.setCompoundDrawables(null, icon, null, null);
                            app2Button.setText(label);
                            app2Button.setBackgroundColor(Color.TRANSPARENT);
                        } catch (PackageManager.NameNotFoundException e) {
                            e.printStackTrace();
                        }
                    }
                });
                b.show();

                return true;
            }
        });

        // Slot 3: the same handling as slot 1, bound to app3Button and the simplebar_btApp3Pref
        // key.
        app3Button = (Button) findViewById(R.id.btApp3);
        app3Package = prefs.getString("simplebar_btApp3Pref", "");
        if(!app3Package.equals("")){
            Drawable icon;
            try {
                ApplicationInfo ai = getPackageManager().getApplicationInfo(app3Package, 0);
                icon = getPackageManager().getApplicationIcon(app3Package);
                String label = getPackageManager().getApplicationLabel(ai).toString();
                icon.setBounds(0, 0, 110, 110);
                app3Button.setCompoundDrawables(null, icon, null, null);
                app3Button.setText(label);
                app3Button.setBackgroundColor(Color.TRANSPARENT);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
        // An empty simplebar_btApp3Pref opens the picker; any other value is passed to
        // getLaunchIntentForPackage.
        app3Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                app3Package = prefs.getString("simplebar_btApp3Pref", "");
                if (!app3Package.equals("")) {
                    try {
                        Intent intent = getPackageManager().getLaunchIntentForPackage(app3Package);
                        startActivity(intent);
                    } catch (Exception e) {
                        Toast.makeText(context, "App cannot be opened", Toast.LENGTH_SHORT).show();
                    }
                }else {

                    final List<String> list = new ArrayList<>();

                    final PackageManager pm = getPackageManager();
//get a list of installed apps.
                    List<ApplicationInfo> packages = pm.getInstalledApplications(PackageManager.GET_META_DATA);

                    //list of non launchable apps, so we can remove these before we sort and add to our main list
                    List<ApplicationInfo> nonLaunchableApps = new ArrayList<>();
//we really only want to see apps that are going to be launchable.
                    for (ApplicationInfo packageInfo : packages) {

                        if (context.getPackageManager().getLaunchIntentForPackage(packageInfo.packageName) == null) {
                            nonLaunchableApps.add(packageInfo);
                        }
                    }
                    packages.removeAll(nonLaunchableApps);
//then sort the list before you add it.
                    Collections.sort(packages, new ApplicationInfo.DisplayNameComparator(pm));

                    for (ApplicationInfo packageInfo : packages) {
                        ApplicationInfo ai;
                        try {
                            ai = getPackageManager().getApplicationInfo(packageInfo.packageName, 0);
                            String label = getPackageManager().getApplicationLabel(ai).toString();
                            list.add(label);
                        } catch (PackageManager.NameNotFoundException e) {
                            e.printStackTrace();
                        }
                    }
                    AlertDialog.Builder b = new AlertDialog.Builder(context);
                    b.setTitle("Select App");

                    ArrayAdapter<String> adapter = new ArrayAdapter(
                            context, android.R.layout.simple_spinner_dropdown_item, list);

                    b.setAdapter(adapter, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            String app = packages.get(which).packageName;

                            Log.println(Log.ASSERT, "Appbutton", "App Clicked: " + app);

                            SharedPreferences.Editor editor = prefs.edit();
                            editor.putString("simplebar_btApp3Pref", app);
                            editor.apply();


                            Drawable icon;
                            String pkgnm = app;
                            try {
                                ApplicationInfo ai = getPackageManager().getApplicationInfo(pkgnm, 0);
                                icon = getPackageManager().getApplicationIcon(pkgnm);
                                String label = getPackageManager().getApplicationLabel(ai).toString();
                                icon.setBounds(0, 0, 110, 110);
                                app3Button.setCompoundDrawables(null, icon, null, null);
                                app3Button.setText(label);
                                app3Button.setBackgroundColor(Color.TRANSPARENT);
                            } catch (PackageManager.NameNotFoundException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                    b.show();
                }
            }
        });
        // The long-press picker writes simplebar_btApp3Pref, so the click handler launches the new
        // app on the next tap.
        app3Button.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                final List<String> list = new ArrayList<>();

                final PackageManager pm = getPackageManager();
//get a list of installed apps.
                List<ApplicationInfo> packages = pm.getInstalledApplications(PackageManager.GET_META_DATA);

                //list of non launchable apps, so we can remove these before we sort and add to our main list
                List<ApplicationInfo> nonLaunchableApps = new ArrayList<>();
//we really only want to see apps that are going to be launchable.
                for (ApplicationInfo packageInfo : packages) {

                    if (context.getPackageManager().getLaunchIntentForPackage(packageInfo.packageName) == null) {
                        nonLaunchableApps.add(packageInfo);
                    }
                }
                packages.removeAll(nonLaunchableApps);
//then sort the list before you add it.
                Collections.sort(packages, new ApplicationInfo.DisplayNameComparator(pm));

                for (ApplicationInfo packageInfo : packages) {
                    ApplicationInfo ai;
                    try {
                        ai = getPackageManager().getApplicationInfo(packageInfo.packageName, 0);
                        String label = getPackageManager().getApplicationLabel(ai).toString();
                        list.add(label);
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }
                }
                AlertDialog.Builder b = new AlertDialog.Builder(context);
                b.setTitle("Select App");

                ArrayAdapter<String> adapter = new ArrayAdapter(
                        context, android.R.layout.simple_spinner_dropdown_item, list);

                b.setAdapter(adapter, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        String app = packages.get(which).packageName;

                        Log.println(Log.ASSERT, "Appbutton", "App Clicked Longclicked: " + app);

                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putString("simplebar_btApp3Pref", app);
                        editor.apply();


                        Drawable icon;
                        String pkgnm = app;
                        try {
                            ApplicationInfo ai = getPackageManager().getApplicationInfo(pkgnm, 0);
                            icon = getPackageManager().getApplicationIcon(pkgnm);
                            String label = getPackageManager().getApplicationLabel(ai).toString();
                            icon.setBounds(0, 0, 110, 110);
                            app3Button.setCompoundDrawables(null, icon, null, null);
                            app3Button.setText(label);
                            app3Button.setBackgroundColor(Color.TRANSPARENT);
                        } catch (PackageManager.NameNotFoundException e) {
                            e.printStackTrace();
                        }
                    }
                });
                b.show();

                return true;
            }
        });

        // Slot 4: the same handling as slot 1, bound to app4Button and the simplebar_btApp4Pref
        // key.
        app4Button = (Button) findViewById(R.id.btApp4);
        app4Package = prefs.getString("simplebar_btApp4Pref", "");
        if(!app4Package.equals("")){
            Drawable icon;
            try {
                ApplicationInfo ai = getPackageManager().getApplicationInfo(app4Package, 0);
                icon = getPackageManager().getApplicationIcon(app4Package);
                String label = getPackageManager().getApplicationLabel(ai).toString();
                icon.setBounds(0, 0, 110, 110);
                app4Button.setCompoundDrawables(null, icon, null, null);
                app4Button.setText(label);
                app4Button.setBackgroundColor(Color.TRANSPARENT);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
        // The click handler reads simplebar_btApp4Pref at tap time, not the value cached when
        // setup ran.
        app4Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                app4Package = prefs.getString("simplebar_btApp4Pref", "");
                if (!app4Package.equals("")) {
                    try {
                        Intent intent = getPackageManager().getLaunchIntentForPackage(app4Package);
                        startActivity(intent);
                    } catch (Exception e) {
                        Toast.makeText(context, "App cannot be opened", Toast.LENGTH_SHORT).show();
                    }
                }else {

                    final List<String> list = new ArrayList<>();

                    final PackageManager pm = getPackageManager();
//get a list of installed apps.
                    List<ApplicationInfo> packages = pm.getInstalledApplications(PackageManager.GET_META_DATA);

                    //list of non launchable apps, so we can remove these before we sort and add to our main list
                    List<ApplicationInfo> nonLaunchableApps = new ArrayList<>();
//we really only want to see apps that are going to be launchable.
                    for (ApplicationInfo packageInfo : packages) {

                        if (context.getPackageManager().getLaunchIntentForPackage(packageInfo.packageName) == null) {
                            nonLaunchableApps.add(packageInfo);
                        }
                    }
                    packages.removeAll(nonLaunchableApps);
//then sort the list before you add it.
                    Collections.sort(packages, new ApplicationInfo.DisplayNameComparator(pm));

                    for (ApplicationInfo packageInfo : packages) {
                        ApplicationInfo ai;
                        try {
                            ai = getPackageManager().getApplicationInfo(packageInfo.packageName, 0);
                            String label = getPackageManager().getApplicationLabel(ai).toString();
                            list.add(label);
                        } catch (PackageManager.NameNotFoundException e) {
                            e.printStackTrace();
                        }
                    }
                    AlertDialog.Builder b = new AlertDialog.Builder(context);
                    b.setTitle("Select App");

                    ArrayAdapter<String> adapter = new ArrayAdapter(
                            context, android.R.layout.simple_spinner_dropdown_item, list);

                    b.setAdapter(adapter, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            String app = packages.get(which).packageName;

                            Log.println(Log.ASSERT, "Appbutton", "App Clicked: " + app);

                            SharedPreferences.Editor editor = prefs.edit();
                            editor.putString("simplebar_btApp4Pref", app);
                            editor.apply();


                            Drawable icon;
                            String pkgnm = app;
                            try {
                                ApplicationInfo ai = getPackageManager().getApplicationInfo(pkgnm, 0);
                                icon = getPackageManager().getApplicationIcon(pkgnm);
                                String label = getPackageManager().getApplicationLabel(ai).toString();
                                icon.setBounds(0, 0, 110, 110);
                                app4Button.setCompoundDrawables(null, icon, null, null);
                                app4Button.setText(label);
                                app4Button.setBackgroundColor(Color.TRANSPARENT);
                            } catch (PackageManager.NameNotFoundException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                    b.show();
                }
            }
        });
        // Long press opens the picker for slot 4 even when an app is already set.
        app4Button.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                final List<String> list = new ArrayList<>();

                final PackageManager pm = getPackageManager();
//get a list of installed apps.
                List<ApplicationInfo> packages = pm.getInstalledApplications(PackageManager.GET_META_DATA);

                //list of non launchable apps, so we can remove these before we sort and add to our main list
                List<ApplicationInfo> nonLaunchableApps = new ArrayList<>();
//we really only want to see apps that are going to be launchable.
                for (ApplicationInfo packageInfo : packages) {

                    if (context.getPackageManager().getLaunchIntentForPackage(packageInfo.packageName) == null) {
                        nonLaunchableApps.add(packageInfo);
                    }
                }
                packages.removeAll(nonLaunchableApps);
//then sort the list before you add it.
                Collections.sort(packages, new ApplicationInfo.DisplayNameComparator(pm));

                for (ApplicationInfo packageInfo : packages) {
                    ApplicationInfo ai;
                    try {
                        ai = getPackageManager().getApplicationInfo(packageInfo.packageName, 0);
                        String label = getPackageManager().getApplicationLabel(ai).toString();
                        list.add(label);
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }
                }
                AlertDialog.Builder b = new AlertDialog.Builder(context);
                b.setTitle("Select App");

                ArrayAdapter<String> adapter = new ArrayAdapter(
                        context, android.R.layout.simple_spinner_dropdown_item, list);

                b.setAdapter(adapter, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        String app = packages.get(which).packageName;

                        Log.println(Log.ASSERT, "Appbutton", "App Clicked Longclicked: " + app);

                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putString("simplebar_btApp4Pref", app);
                        editor.apply();


                        Drawable icon;
                        String pkgnm = app;
                        try {
                            ApplicationInfo ai = getPackageManager().getApplicationInfo(pkgnm, 0);
                            icon = getPackageManager().getApplicationIcon(pkgnm);
                            String label = getPackageManager().getApplicationLabel(ai).toString();
                            icon.setBounds(0, 0, 110, 110);
                            app4Button.setCompoundDrawables(null, icon, null, null);
                            app4Button.setText(label);
                            app4Button.setBackgroundColor(Color.TRANSPARENT);
                        } catch (PackageManager.NameNotFoundException e) {
                            e.printStackTrace();
                        }
                    }
                });
                b.show();

                return true;
            }
        });

        // Slot 5: the same handling as slot 1, bound to app5Button and the simplebar_btApp5Pref
        // key.
        app5Button = (Button) findViewById(R.id.btApp5);
        app5Package = prefs.getString("simplebar_btApp5Pref", "");
        if(!app5Package.equals("")){
            Drawable icon;
            try {
                ApplicationInfo ai = getPackageManager().getApplicationInfo(app5Package, 0);
                icon = getPackageManager().getApplicationIcon(app5Package);
                String label = getPackageManager().getApplicationLabel(ai).toString();
                icon.setBounds(0, 0, 110, 110);
                app5Button.setCompoundDrawables(null, icon, null, null);
                app5Button.setText(label);
                app5Button.setBackgroundColor(Color.TRANSPARENT);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
        // Launching the stored app pauses this screen, and onPause then runs the add flow and
        // finishes it.
        app5Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                app5Package = prefs.getString("simplebar_btApp5Pref", "");
                if (!app5Package.equals("")) {
                    try {
                        Intent intent = getPackageManager().getLaunchIntentForPackage(app5Package);
                        startActivity(intent);
                    } catch (Exception e) {
                        Toast.makeText(context, "App cannot be opened", Toast.LENGTH_SHORT).show();
                    }
                }else {

                    final List<String> list = new ArrayList<>();

                    final PackageManager pm = getPackageManager();
//get a list of installed apps.
                    List<ApplicationInfo> packages = pm.getInstalledApplications(PackageManager.GET_META_DATA);

                    //list of non launchable apps, so we can remove these before we sort and add to our main list
                    List<ApplicationInfo> nonLaunchableApps = new ArrayList<>();
//we really only want to see apps that are going to be launchable.
                    for (ApplicationInfo packageInfo : packages) {

                        if (context.getPackageManager().getLaunchIntentForPackage(packageInfo.packageName) == null) {
                            nonLaunchableApps.add(packageInfo);
                        }
                    }
                    packages.removeAll(nonLaunchableApps);
//then sort the list before you add it.
                    Collections.sort(packages, new ApplicationInfo.DisplayNameComparator(pm));

                    for (ApplicationInfo packageInfo : packages) {
                        ApplicationInfo ai;
                        try {
                            ai = getPackageManager().getApplicationInfo(packageInfo.packageName, 0);
                            String label = getPackageManager().getApplicationLabel(ai).toString();
                            list.add(label);
                        } catch (PackageManager.NameNotFoundException e) {
                            e.printStackTrace();
                        }
                    }
                    AlertDialog.Builder b = new AlertDialog.Builder(context);
                    b.setTitle("Select App");

                    ArrayAdapter<String> adapter = new ArrayAdapter(
                            context, android.R.layout.simple_spinner_dropdown_item, list);

                    b.setAdapter(adapter, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            String app = packages.get(which).packageName;

                            Log.println(Log.ASSERT, "Appbutton", "App Clicked: " + app);

                            SharedPreferences.Editor editor = prefs.edit();
                            editor.putString("simplebar_btApp5Pref", app);
                            editor.apply();


                            Drawable icon;
                            String pkgnm = app;
                            try {
                                ApplicationInfo ai = getPackageManager().getApplicationInfo(pkgnm, 0);
                                icon = getPackageManager().getApplicationIcon(pkgnm);
                                String label = getPackageManager().getApplicationLabel(ai).toString();
                                icon.setBounds(0, 0, 110, 110);
                                app5Button.setCompoundDrawables(null, icon, null, null);
                                app5Button.setText(label);
                                app5Button.setBackgroundColor(Color.TRANSPARENT);
                            } catch (PackageManager.NameNotFoundException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                    b.show();
                }
            }
        });
        // The slot 5 picker filters out packages without a launcher entry and sorts by display
        // name, the same as the other slots.
        app5Button.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                final List<String> list = new ArrayList<>();

                final PackageManager pm = getPackageManager();
//get a list of installed apps.
                List<ApplicationInfo> packages = pm.getInstalledApplications(PackageManager.GET_META_DATA);

                //list of non launchable apps, so we can remove these before we sort and add to our main list
                List<ApplicationInfo> nonLaunchableApps = new ArrayList<>();
//we really only want to see apps that are going to be launchable.
                for (ApplicationInfo packageInfo : packages) {

                    if (context.getPackageManager().getLaunchIntentForPackage(packageInfo.packageName) == null) {
                        nonLaunchableApps.add(packageInfo);
                    }
                }
                packages.removeAll(nonLaunchableApps);
//then sort the list before you add it.
                Collections.sort(packages, new ApplicationInfo.DisplayNameComparator(pm));

                for (ApplicationInfo packageInfo : packages) {
                    ApplicationInfo ai;
                    try {
                        ai = getPackageManager().getApplicationInfo(packageInfo.packageName, 0);
                        String label = getPackageManager().getApplicationLabel(ai).toString();
                        list.add(label);
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }
                }
                AlertDialog.Builder b = new AlertDialog.Builder(context);
                b.setTitle("Select App");

                ArrayAdapter<String> adapter = new ArrayAdapter(
                        context, android.R.layout.simple_spinner_dropdown_item, list);

                b.setAdapter(adapter, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        String app = packages.get(which).packageName;

                        Log.println(Log.ASSERT, "Appbutton", "App Clicked Longclicked: " + app);

                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putString("simplebar_btApp5Pref", app);
                        editor.apply();


                        Drawable icon;
                        String pkgnm = app;
                        try {
                            ApplicationInfo ai = getPackageManager().getApplicationInfo(pkgnm, 0);
                            icon = getPackageManager().getApplicationIcon(pkgnm);
                            String label = getPackageManager().getApplicationLabel(ai).toString();
                            icon.setBounds(0, 0, 110, 110);
                            app5Button.setCompoundDrawables(null, icon, null, null);
                            app5Button.setText(label);
                            app5Button.setBackgroundColor(Color.TRANSPARENT);
                        } catch (PackageManager.NameNotFoundException e) {
                            e.printStackTrace();
                        }
                    }
                });
                b.show();

                return true;
            }
        });

        // Slot 6: the same handling as slot 1, bound to app6Button and the simplebar_btApp6Pref
        // key.
        app6Button = (Button) findViewById(R.id.btApp6);
        app6Package = prefs.getString("simplebar_btApp6Pref", "");
        if(!app6Package.equals("")){
            Drawable icon;
            try {
                ApplicationInfo ai = getPackageManager().getApplicationInfo(app6Package, 0);
                icon = getPackageManager().getApplicationIcon(app6Package);
                String label = getPackageManager().getApplicationLabel(ai).toString();
                icon.setBounds(0, 0, 110, 110);
                app6Button.setCompoundDrawables(null, icon, null, null);
                app6Button.setText(label);
                app6Button.setBackgroundColor(Color.TRANSPARENT);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
        // Empty slot opens the picker; a set slot launches its app and shows the "App cannot be
        // opened" toast on failure.
        app6Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                app6Package = prefs.getString("simplebar_btApp6Pref", "");
                if (!app6Package.equals("")) {
                    try {
                        Intent intent = getPackageManager().getLaunchIntentForPackage(app6Package);
                        startActivity(intent);
                    } catch (Exception e) {
                        Toast.makeText(context, "App cannot be opened", Toast.LENGTH_SHORT).show();
                    }
                }else {
                    final List<String> list = new ArrayList<>();

                    final PackageManager pm = getPackageManager();
//get a list of installed apps.
                    List<ApplicationInfo> packages = pm.getInstalledApplications(PackageManager.GET_META_DATA);

                    //list of non launchable apps, so we can remove these before we sort and add to our main list
                    List<ApplicationInfo> nonLaunchableApps = new ArrayList<>();
//we really only want to see apps that are going to be launchable.
                    for (ApplicationInfo packageInfo : packages) {

                        if (context.getPackageManager().getLaunchIntentForPackage(packageInfo.packageName) == null) {
                            nonLaunchableApps.add(packageInfo);
                        }
                    }
                    packages.removeAll(nonLaunchableApps);
//then sort the list before you add it.
                    Collections.sort(packages, new ApplicationInfo.DisplayNameComparator(pm));

                    for (ApplicationInfo packageInfo : packages) {
                        ApplicationInfo ai;
                        try {
                            ai = getPackageManager().getApplicationInfo(packageInfo.packageName, 0);
                            String label = getPackageManager().getApplicationLabel(ai).toString();
                            list.add(label);
                        } catch (PackageManager.NameNotFoundException e) {
                            e.printStackTrace();
                        }
                    }
                    AlertDialog.Builder b = new AlertDialog.Builder(context);
                    b.setTitle("Select App");

                    ArrayAdapter<String> adapter = new ArrayAdapter(
                            context, android.R.layout.simple_spinner_dropdown_item, list);

                    b.setAdapter(adapter, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            String app = packages.get(which).packageName;

                            Log.println(Log.ASSERT, "Appbutton", "App Clicked: " + app);

                            SharedPreferences.Editor editor = prefs.edit();
                            editor.putString("simplebar_btApp6Pref", app);
                            editor.apply();


                            Drawable icon;
                            String pkgnm = app;
                            try {
                                ApplicationInfo ai = getPackageManager().getApplicationInfo(pkgnm, 0);
                                icon = getPackageManager().getApplicationIcon(pkgnm);
                                String label = getPackageManager().getApplicationLabel(ai).toString();
                                icon.setBounds(0, 0, 110, 110);
                                app6Button.setCompoundDrawables(null, icon, null, null);
                                app6Button.setText(label);
                                app6Button.setBackgroundColor(Color.TRANSPARENT);
                            } catch (PackageManager.NameNotFoundException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                    b.show();
                }
            }
        });
        // The last long-press picker, writing simplebar_btApp6Pref.
        app6Button.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                final List<String> list = new ArrayList<>();

                final PackageManager pm = getPackageManager();
//get a list of installed apps.
                List<ApplicationInfo> packages = pm.getInstalledApplications(PackageManager.GET_META_DATA);

                //list of non launchable apps, so we can remove these before we sort and add to our main list
                List<ApplicationInfo> nonLaunchableApps = new ArrayList<>();
//we really only want to see apps that are going to be launchable.
                for (ApplicationInfo packageInfo : packages) {

                    if (context.getPackageManager().getLaunchIntentForPackage(packageInfo.packageName) == null) {
                        nonLaunchableApps.add(packageInfo);
                    }
                }
                packages.removeAll(nonLaunchableApps);
//then sort the list before you add it.
                Collections.sort(packages, new ApplicationInfo.DisplayNameComparator(pm));

                for (ApplicationInfo packageInfo : packages) {
                    ApplicationInfo ai;
                    try {
                        ai = getPackageManager().getApplicationInfo(packageInfo.packageName, 0);
                        String label = getPackageManager().getApplicationLabel(ai).toString();
                        list.add(label);
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }
                }
                AlertDialog.Builder b = new AlertDialog.Builder(context);
                b.setTitle("Select App");

                ArrayAdapter<String> adapter = new ArrayAdapter(
                        context, android.R.layout.simple_spinner_dropdown_item, list);

                b.setAdapter(adapter, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        String app = packages.get(which).packageName;

                        Log.println(Log.ASSERT, "Appbutton", "App Clicked Longclicked: " + app);

                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putString("simplebar_btApp6Pref", app);
                        editor.apply();


                        Drawable icon;
                        String pkgnm = app;
                        try {
                            ApplicationInfo ai = getPackageManager().getApplicationInfo(pkgnm, 0);
                            icon = getPackageManager().getApplicationIcon(pkgnm);
                            String label = getPackageManager().getApplicationLabel(ai).toString();
                            icon.setBounds(0, 0, 110, 110);
                            app6Button.setCompoundDrawables(null, icon, null, null);
                            app6Button.setText(label);
                            app6Button.setBackgroundColor(Color.TRANSPARENT);
                        } catch (PackageManager.NameNotFoundException e) {
                            e.printStackTrace();
                        }
                    }
                });
                b.show();

                // Consumes the long press so the slot 6 click handler does not run after it.
                return true;
            }
        });


        // The text is restored before the watcher is attached, so setText here does not trigger a
        // redundant write.
        String persText = prefs.getString("simplebar_perstext1", "");
        personalTextField.setText(persText);

        // Only afterTextChanged does work; the other two callbacks are required by the TextWatcher
        // interface.
        personalTextField.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Saves on every keystroke; clearing the field stores an empty string under
                // simplebar_perstext1.
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("simplebar_perstext1", s.toString());
                editor.apply();
            }
        });

        // Each switch is set from its stored value before its listener is attached, so restoring
        // the state does not fire a write back to preferences.
        if (prefs.getBoolean("simplebar_perspective", false)) {
            perspectiveSwitch.setChecked(true); } else {
            perspectiveSwitch.setChecked(false); }
        perspectiveSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Both branches write isChecked to the same key; a missing key reads as false, so
                // every switch starts off until the user turns it on.
                if (isChecked) {
                    SharedPreferences.Editor editor = getSharedPreferences("CWW", MODE_PRIVATE).edit();
                    editor.putBoolean("simplebar_perspective", true);
                    editor.apply();
                    } else {
                        SharedPreferences.Editor editor = getSharedPreferences("CWW", MODE_PRIVATE).edit();
                        editor.putBoolean("simplebar_perspective", false);
                        editor.apply();
                    }
                 }
            });

        // Seconds switch mirrors simplebar_secswitch, restored before its listener for the same
        // reason as perspective.
        if (prefs.getBoolean("simplebar_secswitch", false)) {
            secondsSwitch.setChecked(true); } else {
            secondsSwitch.setChecked(false); }
            secondsSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        SharedPreferences.Editor editor = getSharedPreferences("CWW", MODE_PRIVATE).edit();
                        editor.putBoolean("simplebar_secswitch", true);
                        editor.apply();
                    } else {
                        SharedPreferences.Editor editor = getSharedPreferences("CWW", MODE_PRIVATE).edit();
                        editor.putBoolean("simplebar_secswitch", false);
                        editor.apply();
                    }
                }
            });

        // 24-hour switch mirrors simplebar_24h.
        if (prefs.getBoolean("simplebar_24h", false)) {
            format24hSwitch.setChecked(true); } else {
            format24hSwitch.setChecked(false); }
        format24hSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    SharedPreferences.Editor editor = getSharedPreferences("CWW", MODE_PRIVATE).edit();
                    editor.putBoolean("simplebar_24h", true);
                    editor.apply();
                } else {
                    SharedPreferences.Editor editor = getSharedPreferences("CWW", MODE_PRIVATE).edit();
                    editor.putBoolean("simplebar_24h", false);
                    editor.apply();
                }
            }
        });

        // Miles switch mirrors simplebar_miles.
        if (prefs.getBoolean("simplebar_miles", false)) {
            milesSwitch.setChecked(true); } else {
            milesSwitch.setChecked(false); }
            milesSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        SharedPreferences.Editor editor = getSharedPreferences("CWW", MODE_PRIVATE).edit();
                        editor.putBoolean("simplebar_miles", true);
                        editor.apply();
                    } else {
                        SharedPreferences.Editor editor = getSharedPreferences("CWW", MODE_PRIVATE).edit();
                        editor.putBoolean("simplebar_miles", false);
                        editor.apply();
                    }
                }
            });

        // Both values are read before either listener exists, so restoring them cannot trigger the
        // moon and mars cross-unchecking below; if both were stored as true, both switches show
        // checked.
        boolean moon = prefs.getBoolean("simplebar_moon",false);
        boolean mars = prefs.getBoolean("simplebar_mars", false);
        if (moon) {
            moonSwitch.setChecked(true); } else {
            moonSwitch.setChecked(false); }
        // Moon and mars exclude each other. Example: with mars on, turning moon on writes
        // simplebar_moon=true and unchecks mars, which fires the mars listener with false and
        // writes simplebar_mars=false. The unchecked branches touch only their own key, so the two
        // listeners never call each other in a loop.
        moonSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    SharedPreferences.Editor editor = getSharedPreferences("CWW", MODE_PRIVATE).edit();
                    editor.putBoolean("simplebar_moon", true);
                    editor.apply();
                    // Called after the moon write is queued, so the mars listener's write comes
                    // second and both keys end consistent.
                    marsSwitch.setChecked(false);
                } else {
                    SharedPreferences.Editor editor = getSharedPreferences("CWW", MODE_PRIVATE).edit();
                    editor.putBoolean("simplebar_moon", false);
                    editor.apply();
                }
            }
        });
        if (mars) {
            marsSwitch.setChecked(true); } else {
            marsSwitch.setChecked(false); }
        // Attached only after marsSwitch.setChecked(mars) above, so restoring the mars state
        // writes nothing and does not touch the moon switch.
        marsSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    SharedPreferences.Editor editor = getSharedPreferences("CWW", MODE_PRIVATE).edit();
                    editor.putBoolean("simplebar_mars", true);
                    editor.apply();
                    // The mirror of the moon rule: checking mars forces moon off through the moon
                    // listener's unchecked branch.
                    moonSwitch.setChecked(false);
                } else {
                    SharedPreferences.Editor editor = getSharedPreferences("CWW", MODE_PRIVATE).edit();
                    editor.putBoolean("simplebar_mars", false);
                    editor.apply();
                }
            }
        });

        // From here on, backing out of the screen also reports RESULT_OK with the widget id,
        // because this replaces the canceled result set in onCreate.
        setResult(RESULT_OK, resultIntent);
        // Skipped when the launching intent had no id, for example when the screen is opened from
        // the widget's own click action, which carries no extra.
        if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
            // Same key format that removeStaleWidgets reads, built with the same locale.
            String key = String.format(Locale.ENGLISH, "appwidget%d_configured", appWidgetId);
            getSharedPreferences("CWW", Context.MODE_PRIVATE)
                    .edit()
                    .putBoolean(key, true)
                    .apply();
        }

        // Runs after the current id is marked, so the widget being configured is not among those
        // deleted.
        removeStaleWidgets();
    }

    /**
     * Reshapes this activity's window into a bottom-anchored, full-width panel that covers 60
     * percent of the screen height and does not dim what lies behind it.
     */
    @Override
    public void onAttachedToWindow ()
    {
        super.onAttachedToWindow();

        View v = getWindow().getDecorView();

        WindowManager.LayoutParams wlp = (WindowManager.LayoutParams)v.getLayoutParams();

        // Gravity BOTTOM with x and y at zero places the window flush with the bottom edge,
        // centred horizontally.
        wlp.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        wlp.x = 0;
        wlp.y = 0;
        wlp.width = WindowManager.LayoutParams.MATCH_PARENT;
        // Example: a display 2000 pixels tall gives a window 1200 pixels high; the cast to int
        // drops any fraction.
        wlp.height = (int)(getResources().getDisplayMetrics().heightPixels*.60);

        // Without FLAG_DIM_BEHIND the home screen above the panel stays at full brightness.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        WindowManager wm = getWindowManager();
        // The decor view is already attached by the time this callback runs, so updateViewLayout
        // applies the new parameters to the live window.
        wm.updateViewLayout(v, wlp);
    }


    /**
     * Order matters: the content view, the widget manager, the RemoteViews, the id and the result
     * intent must all exist before setupViews runs at the end.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // BY default set the result to be cancelled
        setResult(RESULT_CANCELED);

        // Must come before setupViews, whose findViewById calls look in this layout.
        setContentView(R.layout.activity_simplebar_widget_configure);
        appWidgetManager = AppWidgetManager.getInstance(this);
        // Created here once and reused by the add button's runnable after the activity has
        // finished.
        remoteViews = new RemoteViews(this.getPackageName(), R.layout.simplebar_widget);
        // The literal "appWidgetId" is the string value of AppWidgetManager.EXTRA_APPWIDGET_ID, so
        // this reads the id the host supplies.
        appWidgetId = getIntent().getIntExtra("appWidgetId", AppWidgetManager.INVALID_APPWIDGET_ID);
        resultIntent = new Intent();
        // The canceled result still names the widget, so the host can tell which widget the cancel
        // applies to.
        resultIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        setResult(Activity.RESULT_CANCELED, resultIntent);

        //Start the foreground service
        Intent startServiceIntent = new Intent(context, ForegroundService.class);
        // From Android 8.0 (API 26) on, startForegroundService is the call that starts a service
        // meant to run in the foreground; older versions use plain startService.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(startServiceIntent);
        }else{
            context.startService(startServiceIntent);
        }

        if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID && appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            finish();
        }

        // Called with the activity as context, before the views exist, so whatever it shows
        // appears on top of this configuration screen.
        BatteryOptimizer.checkAndRequest(context);

        // Last step, so the id and resultIntent it writes into preferences and the result are
        // already set.
        setupViews();
    }



    /**
     * Only logs; the widget refresh posted by the add button is held by a Handler and still runs
     * after this.
     */
    @Override
    public void onDestroy() {
        Log.println(Log.ASSERT, "clockwidget", "----------------------In ONDESTROY CONFIGURE starting alarm ------------------------------------");

        super.onDestroy();
        Log.println(Log.ASSERT, "clockwidget","On Destroy - Configure");
    }

    /**
     * addButton is assigned in setupViews, which onCreate finishes before the activity can ever be
     * paused.
     */
    @Override
    public void onPause() {
        super.onPause();

        Log.println(Log.ASSERT, "clockwidget", "On Pause - Configure");
        // A rotation pauses this screen only to make it again, so it commits nothing.
        if (isChangingConfigurations()) return;
        // Every other pause runs the add flow: a widget update is posted for one second later,
        // RESULT_OK is set and the screen finishes. Launching a picked app, opening
        // PurchaseActivity or leaving for the home screen therefore all close this screen with
        // RESULT_OK.
        addButton.performClick();
    }
    /**
     * Only logs the lifecycle step and whether mainActivity is a PurchaseActivity.
     */
    @Override
    public void onStop() {
        super.onStop();

        Log.println(Log.ASSERT, "clockwidget", "On Stop - Configure");
        // instanceof is false for null, so the log reads "NOT ACTIVE" whenever the field holds no
        // PurchaseActivity.
        Log.println(Log.ASSERT, "clockwidget",mainActivity instanceof PurchaseActivity ? "***MainActivity is ACTIVE" : "***MainActivity is NOT ACTIVE");
    }
}
