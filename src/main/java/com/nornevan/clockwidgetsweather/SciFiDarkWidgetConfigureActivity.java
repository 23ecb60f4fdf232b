/*
 * Configures one home-screen clock widget from a panel anchored to the bottom of the screen.
 * onCreate reads the widget id from the launching intent, starts ForegroundService and then calls
 * setupViews. setupViews wires six app-shortcut buttons, a perspective switch, a
 * battery-optimization button, a purchase button and an add button. All choices persist in the
 * private preferences file "CWW" under keys prefixed with scifidark_. setupViews ends by returning
 * RESULT_OK, flagging the widget id as configured and deleting every other provider id that lacks
 * the flag. The add button, which onPause also clicks on any pause other than a configuration
 * change, finishes the screen and one second later pushes RemoteViews to the widgets.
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
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.RemoteViews;
import android.widget.Switch;
import android.widget.Toast;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;

import com.google.android.gms.ads.AdRequest;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import widget.SciFiDarkWidgetProvider;

import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

import app.clockwidget.BatteryOptimizer;

/**
 * Every listener below is an anonymous inner class that reads and writes the fields of this
 * instance. They therefore share mAppWidgetId, the saved package names, appWidgetManager and the
 * remoteViews field with the lifecycle methods at the end of the class.
 */
public class SciFiDarkWidgetConfigureActivity extends Activity  {

    /**
     * Id of the widget being configured, read in onCreate from EXTRA_APPWIDGET_ID. It stays
     * AppWidgetManager.INVALID_APPWIDGET_ID when the launching intent has no such extra, and in
     * that case setupViews writes no configured flag for it.
     */
    public int mAppWidgetId;
    /**
     * Built in onCreate and holding the widget id. setupViews returns it with RESULT_OK, and the
     * add button builds an equivalent intent of its own before finishing.
     */
    public Intent resultValue;
    int pending_close =  0;
    /**
     * Bound to the preference key scifidark_perspective: it is restored from prefs near the end of
     * setupViews and written back on every change.
     */
    private Switch sw_perspective;
    /**
     * Captured from the switch right after lookup, before setupViews applies the saved preference,
     * so it reflects the layout's default checked state.
     */
    private Boolean perspective;

    private AdView mAdView;
    private Button btAdd;
    private Button btMain;

    private Button btApp1;
    /**
     * Package name assigned to shortcut button 1, read from key scifidark_btApp1Pref. An empty
     * string means no app is assigned, and a click then opens the picker instead of launching. The
     * fields for buttons 2 to 6 follow the same rule with their own numbered keys.
     */
    private String btApp1PrefValue;
    private String btApp2PrefValue;
    private String btApp3PrefValue;
    private String btApp4PrefValue;

    private Button btApp2;
    private Button btApp3;
    private Button btApp4;
    private Button btApp5;
    private Button btApp6;

    private Button btPower;
    private String btApp5PrefValue;
    private String btApp6PrefValue;

    /**
     * Set in onCreate. It is used by the add button's delayed Runnable, which can run after this
     * activity has already finished, because the Runnable keeps a reference to the activity.
     */
    private AppWidgetManager appWidgetManager;
    /**
     * Built once in onCreate from R.layout.scifidark_widget. The delayed update adds a click
     * PendingIntent to it and pushes it to mAppWidgetId alone.
     */
    private RemoteViews remoteViews;
    private final int OVERLAY_PERMISSION_REQ_CODE = 123;

    /**
     * Deletes every id of SciFiDarkWidgetProvider whose preference flag "appwidget<id>_configured"
     * is missing or false. It must run after the current id is flagged, as setupViews does, or the
     * widget being configured would be deleted as well.
     */
    private void cleanUpUnconfiguredWidgets()
    {
        // Used here only to list the ids currently bound to SciFiDarkWidgetProvider in this
        // package.
        AppWidgetManager appWidgetHost = AppWidgetManager.getInstance(this);
        // Host id 1 serves only to call deleteAppWidgetId on ids that fail the flag check; this
        // host is never started or listened to.
        AppWidgetHost host = new AppWidgetHost(this,1);
        SharedPreferences sp = getSharedPreferences("CWW", Context.MODE_PRIVATE);
        // Becomes true once any id carries the flag. Unflagged ids are deleted either way, so the
        // final log line does not tell how many were removed.
        boolean ok = false;
        int[] ids = appWidgetHost.getAppWidgetIds(new ComponentName(this, widget.SciFiDarkWidgetProvider.class));

        // Example: ids {7, 9} with only 9 flagged deletes 7, sets ok and logs "WidgetId OK". An
        // empty array skips the loop, deletes nothing and logs the NOT OK message.
        for (int i=0; i < ids.length; ++i)
        {
            int id = ids[i];
            Log.println(Log.ASSERT,"configure","Checking WidgetId " + id);
            // Example: id 42 is looked up as "appwidget42_configured". This must be built exactly
            // as in setupViews, with %d in ASCII digits whatever the device language, or a
            // configured widget will not match and will be deleted.
            if (sp.getBoolean(String.format(Locale.ENGLISH, "appwidget%d_configured", id), false))
            {
                ok = true;
            }
            else
            {
                // Reached for every unflagged id, including ids placed by the launcher whose
                // configuration screen never got as far as flagging them.
                host.deleteAppWidgetId(id);
            }
        }
        // Log.ASSERT is the highest priority, so this line shows in logcat under any filter level.
        Log.println(Log.ASSERT,"configure", ok ? "WidgetId OK" : "WidgetId NOT OK DELETED");
    }

    /**
     * Called once, as the last step of onCreate, after the content view, mAppWidgetId,
     * appWidgetManager, remoteViews and resultValue all exist. It binds every control and restores
     * saved choices from "CWW". Its final steps then hand back RESULT_OK, flag this widget id and
     * prune unflagged ids, in that order.
     */
    private void setupViews() {

        // Cancelled is the result until the end of this method, where RESULT_OK with resultValue
        // replaces it. The value set last before finish is what the host receives.
        setResult(RESULT_CANCELED);

        // The layout must contain R.id.switch1, or findViewById returns null and the isChecked
        // call below throws.
        sw_perspective = findViewById(R.id.switch1);
        perspective = sw_perspective.isChecked();

        // The completion listener is empty, and loadAd below is called right away without waiting
        // for initialization to finish.
        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
            }
        });
        // The layout must contain an AdView with id adView; one request is built and loaded each
        // time setupViews runs.
        mAdView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);

        //Button to set the permissions to OVERRIDE battery saving.
        btPower = findViewById(R.id.btPower);
        // Each tap checks the battery exemption afresh. If it already applies, the tap only
        // confirms it in a toast; otherwise it warns and opens the system request for this
        // package.
        btPower.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //check the current power permission setting for this app.
                Intent intent = new Intent();
                intent.setAction(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);

                // Uses the activity itself through the context field; POWER_SERVICE is inherited
                // from Context.
                PowerManager powerManager = (PowerManager) context.getSystemService(POWER_SERVICE);
                boolean isIgnoringBatteryOptimizations = powerManager.isIgnoringBatteryOptimizations(getPackageName());
                // isIgnoringBatteryOptimizations answers for this app's own package, taken from
                // getPackageName.
                if (isIgnoringBatteryOptimizations) {
                    Toast.makeText(context,"Battery Optimization is Off, Clocks should run fine",
                            Toast.LENGTH_LONG).show();
                } else {
                    // Shows the same LENGTH_LONG toast twice. Toasts queue one after another, so
                    // the warning stays up for about two long durations.
                    for (int i = 0; i< 2; i++)
                        Toast.makeText(context,"Please Allow to stop Battery Optimization for Clocks to work",
                            Toast.LENGTH_LONG).show();
                    // The package: URI names this app, so the system dialog asks about exempting
                    // only this package; startActivity leaves this screen paused behind it.
                    Intent intent2 = new Intent();
                    intent2.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                    intent2.setData(Uri.parse("package:" + getPackageName()));
                    // Starting the request pauses this activity, and onPause then clicks btAdd, so
                    // the configure screen finishes while the system dialog is in front.
                    startActivity(intent2);
                }
            }
        });


        //Button to add the widget (onto the home screen in this case)
        btAdd = findViewById(R.id.btAdd);
        // Commits the configuration. It posts the widget update for one second later, returns
        // RESULT_OK with the widget id and finishes. finish pauses the activity, and onPause
        // clicks this button once more, so a second delayed update is also posted.
        btAdd.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // The no-argument Handler binds to the Looper of the thread running this click,
                // here the main thread. The Runnable therefore runs on the main thread about 1000
                // ms later, even after finish.
                final Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try{
                            Intent mainActivity = new Intent(Intent.ACTION_VIEW, Uri.parse(""));
                            // Request code 0 with FLAG_IMMUTABLE; Android 12 and later require a
                            // mutability flag on every PendingIntent.
                            PendingIntent pendingIntent = PendingIntent.getActivity(
                                    SciFiDarkWidgetConfigureActivity.this, 0, mainActivity, PendingIntent.FLAG_IMMUTABLE
                            );
                            // remoteViews here is still the field, since the local of the same
                            // name declared a few statements below only shadows it from its
                            // declaration on.
                            remoteViews.setOnClickPendingIntent(R.id.imageView4, pendingIntent);
                            // Pushes the field views to mAppWidgetId alone. When that id is
                            // INVALID_APPWIDGET_ID, the manager has no widget to apply them to.
                            appWidgetManager.updateAppWidget(mAppWidgetId, remoteViews);
                            // Addresses every instance of the provider at once, not only the
                            // widget configured here.
                            ComponentName componentName = new ComponentName(context, SciFiDarkWidgetProvider.class);
                            // A fresh RemoteViews replaces all views of each instance. After this
                            // call every instance shows the layout with only this click handler
                            // set on imageView4.
                            RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.scifidark_widget);
                            // This intent names the configure activity but carries no
                            // EXTRA_APPWIDGET_ID. Opening the screen from a widget therefore
                            // leaves mAppWidgetId at INVALID_APPWIDGET_ID, and setupViews then
                            // flags nothing before pruning.
                            Intent myIntent = new Intent(context, SciFiDarkWidgetConfigureActivity.class);
                            remoteViews.setOnClickPendingIntent(R.id.imageView4, PendingIntent.getActivity(context, 0, myIntent, PendingIntent.FLAG_IMMUTABLE));
                            // Applied last, so the tap target on imageView4 for every instance
                            // ends up being this configure screen.
                            appWidgetManager.updateAppWidget(componentName, remoteViews);
                        } finally {
                            // finally runs after the try body in every case, repeating its
                            // updates. When the try body throws, these updates run before the
                            // exception leaves run on the main thread.
                            Intent mainActivity = new Intent(Intent.ACTION_VIEW, Uri.parse(""));
                            PendingIntent pendingIntent = PendingIntent.getActivity(
                                    SciFiDarkWidgetConfigureActivity.this, 0, mainActivity, PendingIntent.FLAG_IMMUTABLE
                            );
                            remoteViews.setOnClickPendingIntent(R.id.imageView4, pendingIntent);
                            appWidgetManager.updateAppWidget(mAppWidgetId,remoteViews);

                            //Update the settings
                            ComponentName componentName = new ComponentName(context, SciFiDarkWidgetProvider.class);
                            // Shadows the field from here to the end of the finally block, as in
                            // the try body.
                            RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.scifidark_widget);
                            Intent myIntent = new Intent(context, SciFiDarkWidgetConfigureActivity.class);
                            remoteViews.setOnClickPendingIntent(R.id.imageView4, PendingIntent.getActivity(context, 0, myIntent, PendingIntent.FLAG_IMMUTABLE));
                            // Final state after the delayed run: all provider instances hold fresh
                            // views whose imageView4 opens this configure activity.
                            appWidgetManager.updateAppWidget(componentName, remoteViews);
                        }
                    }
                }, 1000);

                // A new intent with the same widget id as resultValue, so the host gets the id it
                // must keep even if resultValue were changed.
                Intent resultvalue = new Intent();
                resultvalue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,  mAppWidgetId);
                setResult(RESULT_OK, resultvalue);
                // finish triggers onPause, which calls performClick on this button again. That
                // second pass posts another delayed update and calls setResult and finish once
                // more on an activity that is already finishing.
                finish();
            }
        });


        //Full version
        btMain = (Button) findViewById(R.id.btMain);
        // Opens the purchase screen first, then commits and closes this screen through btAdd, so
        // the purchase screen remains on top.
        btMain.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Launched from this activity's task; PurchaseActivity is not referenced by the
                // purchaseActivity field here.
                Intent intent = new Intent(SciFiDarkWidgetConfigureActivity.this, PurchaseActivity.class);
                startActivity(intent);
                // performClick runs btAdd's listener synchronously: RESULT_OK is set and finish is
                // called before this handler returns.
                btAdd.performClick();
            }
        });



        //Read button preferences
        SharedPreferences prefs = getSharedPreferences("CWW", Context.MODE_PRIVATE);

        //App app1
        btApp1 = findViewById(R.id.btApp1);

        // Reads the saved package for button 1 from the "CWW" prefs obtained just above; the empty
        // default leaves the button with its layout look.
        btApp1PrefValue = prefs.getString( "scifidark_btApp1Pref", "");
        // Restores the icon and label of an app chosen in an earlier session, so the button shows
        // it before any click.
        if (!btApp1PrefValue.equals("")) {
            //we've already set up a Button

            String packageName = btApp1PrefValue;
            try {
                // Throws NameNotFoundException when the saved package has been uninstalled since
                // it was chosen. The catch then leaves the layout's look, and the pref keeps the
                // stale name.
                ApplicationInfo appInfo = getPackageManager().getApplicationInfo(packageName, 0);
                Drawable icon = getPackageManager().getApplicationIcon(packageName);
                String appName = getPackageManager().getApplicationLabel(appInfo).toString();

                // setCompoundDrawables draws a drawable at its own bounds, so without setBounds
                // the icon has zero size and does not appear. 110 is in pixels, not dp.
                icon.setBounds(0, 0, 110, 110);
                btApp1.setCompoundDrawables(null, icon, null, null);
                btApp1.setText(appName);
                // A transparent background lets the top compound icon and label stand alone
                // instead of on the button's default shape.
                btApp1.setBackgroundColor(Color.TRANSPARENT);

            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }

        // A click re-reads the pref each time, because a dialog choice or a long-click change may
        // have updated it since setup. A saved package is launched; an empty value opens the app
        // picker.
        btApp1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                //Allow button to launch app
                btApp1PrefValue = prefs.getString( "scifidark_btApp1Pref", "");

                // Any non-empty value is treated as a package to launch; no check is made here
                // that it is still installed.
                if (!btApp1PrefValue.equals("")) {
                    try {
                        // Returns null when the package has no launcher entry or is gone.
                        // startActivity then throws, and the catch below says so in a toast. A
                        // successful launch pauses this activity, and onPause finishes it.
                        Intent launchIntent = getPackageManager().getLaunchIntentForPackage(btApp1PrefValue);
                        // Any exception, including one from a null launch intent, ends in the
                        // toast below instead of crashing the screen.
                        startActivity(launchIntent);
                    } catch (Exception e) {
                        Toast.makeText(context, "App cannot be opened", Toast.LENGTH_SHORT).show();
                    }
                }
                else {
                    // Builds the picker. It takes the installed packages, drops those without a
                    // launcher activity, sorts them by display label and lists their labels in the
                    // same order.
                    List<String> appNames = new ArrayList<>();

                    PackageManager pm = getPackageManager();
                    // On Android 11 and later this list holds only the packages visible to this
                    // app under the platform's package-visibility rules.
                    List<ApplicationInfo> packages = pm.getInstalledApplications(PackageManager.GET_META_DATA);
                    List<ApplicationInfo> packages_without_launch_intent = new ArrayList<>();

                     // Iterate over all installed packages
                    for (ApplicationInfo appInfo : packages) {
                        // Check if the package has a launch intent. If not, it's not a user app.
                        Intent launch_intent = context.getPackageManager().getLaunchIntentForPackage(appInfo.packageName);
                        // getLaunchIntentForPackage returns null for packages with no launcher
                        // entry, such as many system services. Such packages are collected here
                        // and removed after the loop.
                        if (launch_intent == null) {
                            //remove it from packages
                            packages_without_launch_intent.add(appInfo);
                        }
                    }

                    // Removing after the loop, not inside it, avoids the
                    // ConcurrentModificationException that removing from a list during its
                    // for-each would throw. removeAll matches the very objects collected from this
                    // list. The sort that follows orders them by label, for example Maps,
                    // Calculator and Zoo become Calculator, Maps and Zoo.
                    packages.removeAll(packages_without_launch_intent);

                    // Sort the packages by their app name
                    Collections.sort(packages, new ApplicationInfo.DisplayNameComparator(pm));

                     // Iterate over all installed packages again to populate the appNames list
                    for (ApplicationInfo appInfo : packages) {
                        try {
                            // A second label lookup per package. appNames gets one entry per
                            // package in the sorted order, which is what lets a row index select a
                            // package.
                            ApplicationInfo appInformation = getPackageManager().getApplicationInfo(appInfo.packageName, 0);
                            String appName = getPackageManager().getApplicationLabel(appInformation).toString();
                            appNames.add(appName);
                        } catch (PackageManager.NameNotFoundException e) {
                            e.printStackTrace();
                        }
                    }

                     // Create and show the AlertDialog
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setTitle("Select App");
                    // simple_spinner_dropdown_item renders each label as one row. The listener
                    // gets the row index as which and maps it back through packages.
                    builder.setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_spinner_dropdown_item, appNames), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The dialog is dismissed before saving, so it closes even if the icon
                            // lookup below throws.
                            dialog.dismiss();

                            // Depends on appNames and packages sharing the same order and length.
                            // Example: with labels Calculator, Maps and Zoo, tapping the second
                            // row (which = 1) selects the package whose label is Maps.
                            String packageName = packages.get(which).packageName;
                            Log.println(Log.ASSERT, "Appbutton", "App Clicked: " + packageName);

                            // apply updates the in-memory prefs at once and writes to disk in the
                            // background, so the next click already sees the new package.
                            SharedPreferences.Editor editor = prefs.edit();
                            editor.putString("scifidark_btApp1Pref", packageName);
                            editor.apply();

                            try {
                                //update the button image and label
                                ApplicationInfo appInfo2 = getPackageManager().getApplicationInfo(packageName, 0);
                                // Updates the button at once with the same icon, size and label
                                // logic as the restore at setup.
                                Drawable icon = getPackageManager().getApplicationIcon(packageName);
                                String appName = getPackageManager().getApplicationLabel(appInfo2).toString();

                                icon.setBounds(0, 0, 110, 110);
                                btApp1.setCompoundDrawables(null, icon, null, null);
                                btApp1.setText(appName);
                                btApp1.setBackgroundColor(Color.TRANSPARENT);

                            } catch (PackageManager.NameNotFoundException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                    // Shows the dialog on this activity's window; nothing is saved until a row is
                    // tapped, and cancelling leaves the pref empty.
                    builder.show();
                }
            } // onClick
        }); //btApp1.OnClickListener

        //Handling long click for selecting different app
        btApp1.setOnLongClickListener(new View.OnLongClickListener() {
            // The long click always opens the picker, even when an app is already assigned. This
            // is the only way to replace a saved choice for button 1.
            @Override
            public boolean onLongClick(View v) {
             // Show a menu to select another app for button 1.

                List<String> appNames = new ArrayList<>();

                PackageManager pm = getPackageManager();
                // Queried on each long click, so apps installed or removed while the screen is
                // open are reflected.
                List<ApplicationInfo> packages = pm.getInstalledApplications(PackageManager.GET_META_DATA);
                List<ApplicationInfo> packages_without_launch_intent = new ArrayList<>();

                // Iterate over all installed packages
                for (ApplicationInfo appInfo : packages) {
                    // Check if the package has a launch intent. If not, it's not a user app.
                    Intent launch_intent = context.getPackageManager().getLaunchIntentForPackage(appInfo.packageName);
                    // Same launcher filter as the click path. Example: with 120 installed
                    // packages, of which 70 lack a launch intent, the picker lists 50 rows.
                    if (launch_intent == null) {
                        //remove it from packages
                        packages_without_launch_intent.add(appInfo);
                    }
                }

                // The for-each over packages is finished here, so removing from the list at this
                // point cannot disturb that iteration.
                packages.removeAll(packages_without_launch_intent);

                // Sort the packages by their app name
                Collections.sort(packages, new ApplicationInfo.DisplayNameComparator(pm));

                // Iterate over all installed packages again to populate the appNames list
                for (ApplicationInfo appInfo : packages) {
                    try {
                        // The label lookup can throw NameNotFoundException only if the package
                        // disappears between the two queries; the catch logs the trace and skips
                        // that label.
                        ApplicationInfo appInformation = getPackageManager().getApplicationInfo(appInfo.packageName, 0);
                        String appName = getPackageManager().getApplicationLabel(appInformation).toString();
                        appNames.add(appName);
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }
                }

                // Create and show the AlertDialog
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle("Select App");
                // The anonymous listener captures the local packages list, which is effectively
                // final, so a tapped row resolves against the list built for this dialog.
                builder.setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_spinner_dropdown_item, appNames), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();

                        // which counts from 0, so the first row selects packages.get(0), the app
                        // whose label sorts first.
                        String packageName = packages.get(which).packageName;
                        Log.println(Log.ASSERT, "Appbutton", "App Clicked Longclicked: " + packageName);

                        SharedPreferences.Editor editor = prefs.edit();
                        // Overwrites any earlier choice for button 1; the old package name is not
                        // kept.
                        editor.putString("scifidark_btApp1Pref", packageName);
                        editor.apply();

                        try {
                            //update the button image and label
                            ApplicationInfo appInfo2 = getPackageManager().getApplicationInfo(packageName, 0);
                            Drawable icon = getPackageManager().getApplicationIcon(packageName);
                            String appName = getPackageManager().getApplicationLabel(appInfo2).toString();

                            // Same 110 by 110 pixel bounds as the restore path, so the button
                            // looks the same after a restart.
                            icon.setBounds(0, 0, 110, 110);
                            btApp1.setCompoundDrawables(null, icon, null, null);
                            btApp1.setText(appName);
                            btApp1.setBackgroundColor(Color.TRANSPARENT);

                            } catch (PackageManager.NameNotFoundException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                builder.show();
                // Returning true consumes the long press, so the click listener does not also fire
                // and does not launch the old app while the picker opens.
                return true;
            } //onLongClick
        });


    //App app2
        btApp2 = findViewById(R.id.btApp2);

        // Button 2 follows the same three-part pattern as button 1: restore at setup, launch or
        // pick on click, re-pick on long click. It uses the key scifidark_btApp2Pref.
        btApp2PrefValue = prefs.getString("scifidark_btApp2Pref", "");
        if (!btApp2PrefValue.equals("")) {
            //we've already set up a Button
            String packageName = btApp2PrefValue;

            try {
                // If the saved package is missing, the NameNotFoundException stops the whole
                // block, so neither icon nor label changes.
                ApplicationInfo appInfo = getPackageManager().getApplicationInfo(packageName, 0);
                Drawable icon = getPackageManager().getApplicationIcon(packageName);
                String appName = getPackageManager().getApplicationLabel(appInfo).toString();
                icon.setBounds(0, 0, 110, 110);
                btApp2.setCompoundDrawables(null, icon, null, null);
                btApp2.setText(appName);
                btApp2.setBackgroundColor(Color.TRANSPARENT);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
       // Button 2 click. The saved value is re-read, so a package chosen by the long click takes
       // effect on the next tap without recreating the screen.
       btApp2.setOnClickListener(new View.OnClickListener() {
           @Override
           public void onClick(View v) {

               //Allow button to launch app
               btApp2PrefValue = prefs.getString( "scifidark_btApp2Pref", "");

               if (!btApp2PrefValue.equals("")) {
                   try {
                       // The launch intent comes from the package manager at click time rather
                       // than being stored, so it follows the app's current launcher activity.
                       Intent launchIntent = getPackageManager().getLaunchIntentForPackage(btApp2PrefValue);
                       // Launching another app pauses this screen, and onPause then clicks btAdd,
                       // so the configuration is committed and this screen closes.
                       startActivity(launchIntent);
                   } catch (Exception e) {
                       Toast.makeText(context, "App cannot be opened", Toast.LENGTH_SHORT).show();
                   }
               }
               else {
                   List<String> appNames = new ArrayList<>();

                   PackageManager pm = getPackageManager();
                   // GET_META_DATA asks for each package's meta-data bundle as well; the picker
                   // itself uses only packageName and the label.
                   List<ApplicationInfo> packages = pm.getInstalledApplications(PackageManager.GET_META_DATA);
                   List<ApplicationInfo> packages_without_launch_intent = new ArrayList<>();

                   // Iterate over all installed packages
                   for (ApplicationInfo appInfo : packages) {
                       // Check if the package has a launch intent. If not, it's not a user app.
                       Intent launch_intent = context.getPackageManager().getLaunchIntentForPackage(appInfo.packageName);
                       if (launch_intent == null) {
                           //remove it from packages
                           packages_without_launch_intent.add(appInfo);
                       }
                   }

                   // After this call packages holds only apps that can be launched, which is also
                   // what the button's click path needs later.
                   packages.removeAll(packages_without_launch_intent);

                   // Sort the packages by their app name
                   Collections.sort(packages, new ApplicationInfo.DisplayNameComparator(pm));

                   // Iterate over all installed packages again to populate the appNames list
                   for (ApplicationInfo appInfo : packages) {
                       try {
                           ApplicationInfo appInformation = getPackageManager().getApplicationInfo(appInfo.packageName, 0);
                           String appName = getPackageManager().getApplicationLabel(appInformation).toString();
                           // Names are added in sorted package order; a duplicate label from two
                           // different packages produces two separate rows.
                           appNames.add(appName);
                       } catch (PackageManager.NameNotFoundException e) {
                           e.printStackTrace();
                       }
                   }

                   // Create and show the AlertDialog
                   AlertDialog.Builder builder = new AlertDialog.Builder(context);
                   builder.setTitle("Select App");
                   builder.setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_spinner_dropdown_item, appNames), new DialogInterface.OnClickListener() {
                       @Override
                       public void onClick(DialogInterface dialog, int which) {
                           dialog.dismiss();

                           // Row index to package for button 2. Example: with rows Calculator,
                           // Maps and Zoo, which = 2 saves Zoo's package.
                           String packageName = packages.get(which).packageName;
                           Log.println(Log.ASSERT, "Appbutton", "App Clicked: " + packageName);

                           SharedPreferences.Editor editor = prefs.edit();
                           // Written under the button 2 key only; the keys of the other buttons
                           // are untouched.
                           editor.putString("scifidark_btApp2Pref", packageName);
                           editor.apply();

                           try {
                               //update the button image and label
                               ApplicationInfo appInfo2 = getPackageManager().getApplicationInfo(packageName, 0);
                               Drawable icon = getPackageManager().getApplicationIcon(packageName);
                               String appName = getPackageManager().getApplicationLabel(appInfo2).toString();

                               icon.setBounds(0, 0, 110, 110);
                               // The icon sits above the text because it is passed as the top
                               // compound drawable.
                               btApp2.setCompoundDrawables(null, icon, null, null);
                               btApp2.setText(appName);
                               btApp2.setBackgroundColor(Color.TRANSPARENT);

                           } catch (PackageManager.NameNotFoundException e) {
                               e.printStackTrace();
                           }
                       }
                   });
                   builder.show();
               }
           } // onClick
       }); //btApp2.OnClickListener

       //Handling long click for selecting different app for Button2
       btApp2.setOnLongClickListener(new View.OnLongClickListener() {
           // Long press on button 2 re-opens the picker whatever is already saved.
           @Override
           public boolean onLongClick(View v) {

               //Show a menu to select another app for button 2.
               List<String> appNames = new ArrayList<>();

               PackageManager pm = getPackageManager();
               // A fresh list for this long press; the click path builds its own separate copy.
               List<ApplicationInfo> packages = pm.getInstalledApplications(PackageManager.GET_META_DATA);
               List<ApplicationInfo> packages_without_launch_intent = new ArrayList<>();

               // Iterate over all installed packages
               for (ApplicationInfo appInfo : packages) {
                   // Check if the package has a launch intent. If not, it's not a user app.
                   Intent launch_intent = context.getPackageManager().getLaunchIntentForPackage(appInfo.packageName);
                   // Only packages without a launcher activity are collected here; apps the user
                   // launches from the home screen stay in the list.
                   if (launch_intent == null) {
                       //remove it from packages
                       packages_without_launch_intent.add(appInfo);
                   }
               }

               packages.removeAll(packages_without_launch_intent);

               // Sort the packages by their app name
               Collections.sort(packages, new ApplicationInfo.DisplayNameComparator(pm));

               // Iterate over all installed packages again to populate the appNames list
               for (ApplicationInfo appInfo : packages) {
                   try {
                       ApplicationInfo appInformation = getPackageManager().getApplicationInfo(appInfo.packageName, 0);
                       String appName = getPackageManager().getApplicationLabel(appInformation).toString();
                       appNames.add(appName);
                   } catch (PackageManager.NameNotFoundException e) {
                       e.printStackTrace();
                   }
               }

               // Create and show the AlertDialog
               AlertDialog.Builder builder = new AlertDialog.Builder(context);
               builder.setTitle("Select App");
               builder.setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_spinner_dropdown_item, appNames), new DialogInterface.OnClickListener() {
                   @Override
                   public void onClick(DialogInterface dialog, int which) {

                       dialog.dismiss();

                       // The lookup uses the list captured when the dialog was built, so apps
                       // installed afterwards cannot be chosen until the picker is opened again.
                       String packageName = packages.get(which).packageName;
                       Log.println(Log.ASSERT, "Appbutton", "App Clicked Longclicked: " + packageName);

                       SharedPreferences.Editor editor = prefs.edit();
                       // apply does not block the main thread; the in-memory value is current
                       // right after this call.
                       editor.putString("scifidark_btApp2Pref", packageName);
                       editor.apply();

                       try {
                           //update the button image and label
                           ApplicationInfo appInfo2 = getPackageManager().getApplicationInfo(packageName, 0);
                           Drawable icon = getPackageManager().getApplicationIcon(packageName);
                           String appName = getPackageManager().getApplicationLabel(appInfo2).toString();

                           icon.setBounds(0, 0, 110, 110);
                           btApp2.setCompoundDrawables(null, icon, null, null);
                           btApp2.setText(appName);
                           btApp2.setBackgroundColor(Color.TRANSPARENT);

                       } catch (PackageManager.NameNotFoundException e) {
                           e.printStackTrace();
                       }
                   }
               });
               builder.show();
               // The long press is consumed, so releasing the finger does not trigger the launch
               // path of button 2.
               return true;
           } //onLongClick
       });


        //App app3
        btApp3 = findViewById(R.id.btApp3);

        // Button 3 uses the key scifidark_btApp3Pref, with an empty string meaning unassigned.
        btApp3PrefValue = prefs.getString( "scifidark_btApp3Pref", "");

        if (!btApp3PrefValue.equals("")) {
            //we've already set up a Button

            String packageName = btApp3PrefValue;
            try {
                // Resolves the saved package to icon and label once at setup; a failure leaves
                // button 3 as the layout drew it.
                ApplicationInfo appInfo = getPackageManager().getApplicationInfo(packageName, 0);
                Drawable icon = getPackageManager().getApplicationIcon(packageName);
                String appName = getPackageManager().getApplicationLabel(appInfo).toString();

                icon.setBounds(0, 0, 110, 110);
                btApp3.setCompoundDrawables(null,icon, null, null);
                btApp3.setText(appName);
                btApp3.setBackgroundColor(Color.TRANSPARENT);

            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
        // Button 3 click: launch when assigned, otherwise the first-time picker.
        btApp3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                //Allow button to launch app
                btApp3PrefValue = prefs.getString( "scifidark_btApp3Pref", "");

                if (!btApp3PrefValue.equals("")) {
                    try {
                        // For a package that is installed but has no launcher entry, this returns
                        // null, and the resulting exception leads to the toast.
                        Intent launchIntent = getPackageManager().getLaunchIntentForPackage(btApp3PrefValue);
                        startActivity(launchIntent);
                    } catch (Exception e) {
                        // LENGTH_SHORT because it reports a single failed tap.
                        Toast.makeText(context, "App cannot be opened", Toast.LENGTH_SHORT).show();
                    }
                }
                else {
                    List<String> appNames = new ArrayList<>();

                    PackageManager pm = getPackageManager();
                    // Every call queries the package manager again; nothing is cached between
                    // clicks or buttons.
                    List<ApplicationInfo> packages = pm.getInstalledApplications(PackageManager.GET_META_DATA);
                    List<ApplicationInfo> packages_without_launch_intent = new ArrayList<>();

                    // Iterate over all installed packages
                    for (ApplicationInfo appInfo : packages) {
                        // Check if the package has a launch intent. If not, it's not a user app.
                        Intent launch_intent = context.getPackageManager().getLaunchIntentForPackage(appInfo.packageName);
                        if (launch_intent == null) {
                            //remove it from packages
                            packages_without_launch_intent.add(appInfo);
                        }
                    }

                    // The filtered list must be complete before sorting and before labels are
                    // read, because the dialog rows come from this final order.
                    packages.removeAll(packages_without_launch_intent);

                    // Sort the packages by their app name
                    Collections.sort(packages, new ApplicationInfo.DisplayNameComparator(pm));

                    // Iterate over all installed packages again to populate the appNames list
                    for (ApplicationInfo appInfo : packages) {
                        try {
                            ApplicationInfo appInformation = getPackageManager().getApplicationInfo(appInfo.packageName, 0);
                            String appName = getPackageManager().getApplicationLabel(appInformation).toString();
                            appNames.add(appName);
                        } catch (PackageManager.NameNotFoundException e) {
                            e.printStackTrace();
                        }
                    }

                    // Create and show the AlertDialog
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setTitle("Select App");
                    builder.setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_spinner_dropdown_item, appNames), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();

                            // which indexes the sorted, filtered packages list for button 3.
                            String packageName = packages.get(which).packageName;
                            Log.println(Log.ASSERT, "Appbutton", "App Clicked: " + packageName);

                            SharedPreferences.Editor editor = prefs.edit();
                            // Saved under button 3's key; the next click on button 3 launches this
                            // package.
                            editor.putString("scifidark_btApp3Pref", packageName);
                            editor.apply();

                            try {
                                //update the button image and label
                                ApplicationInfo appInfo2 = getPackageManager().getApplicationInfo(packageName, 0);
                                Drawable icon = getPackageManager().getApplicationIcon(packageName);
                                String appName = getPackageManager().getApplicationLabel(appInfo2).toString();

                                icon.setBounds(0, 0, 110, 110);
                                // The icon and label are refreshed right away, without waiting for
                                // the screen to be recreated.
                                btApp3.setCompoundDrawables(null, icon, null, null);
                                btApp3.setText(appName);
                                btApp3.setBackgroundColor(Color.TRANSPARENT);

                            } catch (PackageManager.NameNotFoundException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                    builder.show();
                }
            } // onClick
        }); //btApp3.OnClickListener

        //Handling long click for selecting different app, for Button3
        btApp3.setOnLongClickListener(new View.OnLongClickListener() {
            // Long press on button 3 always shows the picker, so an assigned app can be replaced.
            @Override
            public boolean onLongClick(View v) {
                //Show a menu to select another app for button 3.
                List<String> appNames = new ArrayList<>();

                PackageManager pm = getPackageManager();
                List<ApplicationInfo> packages = pm.getInstalledApplications(PackageManager.GET_META_DATA);
                List<ApplicationInfo> packages_without_launch_intent = new ArrayList<>();

                // Iterate over all installed packages
                for (ApplicationInfo appInfo : packages) {
                    // Check if the package has a launch intent. If not, it's not a user app.
                    Intent launch_intent = context.getPackageManager().getLaunchIntentForPackage(appInfo.packageName);
                    // Example: three packages A, B and C where only B has no launch intent leave A
                    // and C in the picker.
                    if (launch_intent == null) {
                        //remove it from packages
                        packages_without_launch_intent.add(appInfo);
                    }
                }

                packages.removeAll(packages_without_launch_intent);

                // Sort the packages by their app name
                Collections.sort(packages, new ApplicationInfo.DisplayNameComparator(pm));

                // Iterate over all installed packages again to populate the appNames list
                for (ApplicationInfo appInfo : packages) {
                    try {
                        ApplicationInfo appInformation = getPackageManager().getApplicationInfo(appInfo.packageName, 0);
                        String appName = getPackageManager().getApplicationLabel(appInformation).toString();
                        appNames.add(appName);
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }
                }

                // Create and show the AlertDialog
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle("Select App");
                builder.setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_spinner_dropdown_item, appNames), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        dialog.dismiss();

                        // The same index mapping as the click path; both paths write the same key,
                        // so the later choice wins.
                        String packageName = packages.get(which).packageName;
                        Log.println(Log.ASSERT, "Appbutton", "App Clicked Longclicked: " + packageName);

                        SharedPreferences.Editor editor = prefs.edit();
                        // Replaces button 3's saved package whether it was empty or set.
                        editor.putString("scifidark_btApp3Pref", packageName);
                        editor.apply();

                        try {
                            //update the button image and label
                            ApplicationInfo appInfo2 = getPackageManager().getApplicationInfo(packageName, 0);
                            Drawable icon = getPackageManager().getApplicationIcon(packageName);
                            String appName = getPackageManager().getApplicationLabel(appInfo2).toString();

                            icon.setBounds(0, 0, 110, 110);
                            btApp3.setCompoundDrawables(null, icon, null, null);
                            btApp3.setText(appName);
                            btApp3.setBackgroundColor(Color.TRANSPARENT);

                        } catch (PackageManager.NameNotFoundException e) {
                            e.printStackTrace();
                        }
                    }
                });
                builder.show();

                // true consumes the long press.
                return true;
            } //onLongClick
        });


        //App app4
        btApp4 = findViewById(R.id.btApp4);

        // Button 4 uses the key scifidark_btApp4Pref.
        btApp4PrefValue = prefs.getString( "scifidark_btApp4Pref", "");

        if (!btApp4PrefValue.equals("")) {
            //we've already set up a Button
            String packageName = btApp4PrefValue;
            try {
                // An uninstalled package ends in the catch; the stale name stays saved and the
                // click path then shows the failure toast.
                ApplicationInfo appInfo = getPackageManager().getApplicationInfo(packageName, 0);
                Drawable icon = getPackageManager().getApplicationIcon(packageName);
                String appName = getPackageManager().getApplicationLabel(appInfo).toString();

                icon.setBounds(0, 0, 110, 110);
                btApp4.setCompoundDrawables(null, icon, null, null);
                btApp4.setText(appName);
                btApp4.setBackgroundColor(Color.TRANSPARENT);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
        // Button 4 click, with the same launch-or-pick rule.
        btApp4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                //Allow button to launch app
                btApp4PrefValue = prefs.getString( "scifidark_btApp4Pref", "");

                if (!btApp4PrefValue.equals("")) {
                    try {
                        // The saved package name is used as stored, with no extra checks before
                        // launching.
                        Intent launchIntent = getPackageManager().getLaunchIntentForPackage(btApp4PrefValue);
                        startActivity(launchIntent);
                    } catch (Exception e) {
                        Toast.makeText(context, "App cannot be opened", Toast.LENGTH_SHORT).show();
                    }
                }
                else {
                    List<String> appNames = new ArrayList<>();

                    PackageManager pm = getPackageManager();
                    // The picker for button 4 is built only when nothing is saved yet; otherwise
                    // the click launches.
                    List<ApplicationInfo> packages = pm.getInstalledApplications(PackageManager.GET_META_DATA);
                    List<ApplicationInfo> packages_without_launch_intent = new ArrayList<>();

                    // Iterate over all installed packages
                    for (ApplicationInfo appInfo : packages) {
                        // Check if the package has a launch intent. If not, it's not a user app.
                        Intent launch_intent = context.getPackageManager().getLaunchIntentForPackage(appInfo.packageName);
                        if (launch_intent == null) {
                            //remove it from packages
                            packages_without_launch_intent.add(appInfo);
                        }
                    }

                    // Removal of non-launchable packages happens in one pass after the scan.
                    packages.removeAll(packages_without_launch_intent);

                    // Sort the packages by their app name
                    Collections.sort(packages, new ApplicationInfo.DisplayNameComparator(pm));

                    // Iterate over all installed packages again to populate the appNames list
                    for (ApplicationInfo appInfo : packages) {
                        try {
                            ApplicationInfo appInformation = getPackageManager().getApplicationInfo(appInfo.packageName, 0);
                            String appName = getPackageManager().getApplicationLabel(appInformation).toString();
                            appNames.add(appName);
                        } catch (PackageManager.NameNotFoundException e) {
                            e.printStackTrace();
                        }
                    }

                    // Create and show the AlertDialog
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setTitle("Select App");
                    builder.setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_spinner_dropdown_item, appNames), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();

                            // Maps the tapped row of button 4's dialog to its package.
                            String packageName = packages.get(which).packageName;
                            Log.println(Log.ASSERT, "Appbutton", "App Clicked: " + packageName);

                            SharedPreferences.Editor editor = prefs.edit();
                            // The package name, not the label, is saved, so renaming or
                            // relocalizing the app does not break the link.
                            editor.putString("scifidark_btApp4Pref", packageName);
                            editor.apply();

                            try {
                                //update the button image and label
                                ApplicationInfo appInfo2 = getPackageManager().getApplicationInfo(packageName, 0);
                                Drawable icon = getPackageManager().getApplicationIcon(packageName);
                                String appName = getPackageManager().getApplicationLabel(appInfo2).toString();

                                icon.setBounds(0, 0, 110, 110);
                                // Updates only button 4's look; the other buttons keep theirs.
                                btApp4.setCompoundDrawables(null, icon, null, null);
                                btApp4.setText(appName);
                                btApp4.setBackgroundColor(Color.TRANSPARENT);

                            } catch (PackageManager.NameNotFoundException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                    builder.show();
                }
            } // onClick
        }); //btApp4.OnClickListener

        //Handling long click for selecting different app, for Button4
        btApp4.setOnLongClickListener(new View.OnLongClickListener() {
            // Long press on button 4 always opens the picker.
            @Override
            public boolean onLongClick(View v) {
                //Show a menu to select another app for button 4.
                List<String> appNames = new ArrayList<>();

                PackageManager pm = getPackageManager();
                List<ApplicationInfo> packages = pm.getInstalledApplications(PackageManager.GET_META_DATA);
                List<ApplicationInfo> packages_without_launch_intent = new ArrayList<>();

                // Iterate over all installed packages
                for (ApplicationInfo appInfo : packages) {
                    // Check if the package has a launch intent. If not, it's not a user app.
                    Intent launch_intent = context.getPackageManager().getLaunchIntentForPackage(appInfo.packageName);
                    // A null launch intent marks a package that the picker leaves out.
                    if (launch_intent == null) {
                        //remove it from packages
                        packages_without_launch_intent.add(appInfo);
                    }
                }

                packages.removeAll(packages_without_launch_intent);

                // Sort the packages by their app name
                Collections.sort(packages, new ApplicationInfo.DisplayNameComparator(pm));

                // Iterate over all installed packages again to populate the appNames list
                for (ApplicationInfo appInfo : packages) {
                    try {
                        ApplicationInfo appInformation = getPackageManager().getApplicationInfo(appInfo.packageName, 0);
                        String appName = getPackageManager().getApplicationLabel(appInformation).toString();
                        appNames.add(appName);
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }
                }

                // Create and show the AlertDialog
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle("Select App");
                builder.setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_spinner_dropdown_item, appNames), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();

                        // Resolved against the list captured for this dialog.
                        String packageName = packages.get(which).packageName;
                        Log.println(Log.ASSERT, "Appbutton", "App Clicked Longclicked: " + packageName);

                        SharedPreferences.Editor editor = prefs.edit();
                        // Overwrites button 4's saved choice.
                        editor.putString("scifidark_btApp4Pref", packageName);
                        editor.apply();

                        try {
                            //update the button image and label
                            ApplicationInfo appInfo2 = getPackageManager().getApplicationInfo(packageName, 0);
                            Drawable icon = getPackageManager().getApplicationIcon(packageName);
                            String appName = getPackageManager().getApplicationLabel(appInfo2).toString();

                            icon.setBounds(0, 0, 110, 110);
                            btApp4.setCompoundDrawables(null, icon, null, null);
                            btApp4.setText(appName);
                            btApp4.setBackgroundColor(Color.TRANSPARENT);

                        } catch (PackageManager.NameNotFoundException e) {
                            e.printStackTrace();
                        }
                    }
                });
                builder.show();

                // Consumes the long press so no launch follows.
                return true;
            } //onLongClick
        });

        //App app5
        btApp5 = findViewById(R.id.btApp5);
        // Button 5 uses the key scifidark_btApp5Pref.
        btApp5PrefValue = prefs.getString( "scifidark_btApp5Pref", "");
        if (!btApp5PrefValue.equals("")) {
            //we've already set up a Button

            String packageName = btApp5PrefValue;
            try {
                // Restores button 5's icon and label from the saved package, if it still resolves.
                ApplicationInfo appInfo = getPackageManager().getApplicationInfo(packageName, 0);
                Drawable icon = getPackageManager().getApplicationIcon(packageName);
                String appName = getPackageManager().getApplicationLabel(appInfo).toString();

                icon.setBounds(0, 0, 110, 110);
                btApp5.setCompoundDrawables(null, icon, null, null);
                btApp5.setText(appName);
                btApp5.setBackgroundColor(Color.TRANSPARENT);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
        // Button 5 click: launch the saved app or open the picker.
        btApp5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                //Allow button to launch app
                btApp5PrefValue = prefs.getString( "scifidark_btApp5Pref", "");

                if (!btApp5PrefValue.equals("")) {
                    try {
                        // Launch intent looked up at click time for button 5.
                        Intent launchIntent = getPackageManager().getLaunchIntentForPackage(btApp5PrefValue);
                        startActivity(launchIntent);
                    } catch (Exception e) {
                        Toast.makeText(context, "App cannot be opened", Toast.LENGTH_SHORT).show();
                    }
                }
                else {
                    List<String> appNames = new ArrayList<>();

                    PackageManager pm = getPackageManager();
                    // Fresh installed-package query for button 5's picker.
                    List<ApplicationInfo> packages = pm.getInstalledApplications(PackageManager.GET_META_DATA);
                    List<ApplicationInfo> packages_without_launch_intent = new ArrayList<>();

                    // Iterate over all installed packages
                    for (ApplicationInfo appInfo : packages) {
                        // Check if the package has a launch intent. If not, it's not a user app.
                        Intent launch_intent = context.getPackageManager().getLaunchIntentForPackage(appInfo.packageName);
                        if (launch_intent == null) {
                            //remove it from packages
                            packages_without_launch_intent.add(appInfo);
                        }
                    }

                    // Example: 40 packages with 15 non-launchable leave 25 rows for button 5.
                    packages.removeAll(packages_without_launch_intent);

                    // Sort the packages by their app name
                    Collections.sort(packages, new ApplicationInfo.DisplayNameComparator(pm));

                    // Iterate over all installed packages again to populate the appNames list
                    for (ApplicationInfo appInfo : packages) {
                        try {
                            ApplicationInfo appInformation = getPackageManager().getApplicationInfo(appInfo.packageName, 0);
                            String appName = getPackageManager().getApplicationLabel(appInformation).toString();
                            appNames.add(appName);
                        } catch (PackageManager.NameNotFoundException e) {
                            e.printStackTrace();
                        }
                    }

                    // Create and show the AlertDialog
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setTitle("Select App");
                    builder.setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_spinner_dropdown_item, appNames), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();

                            // Row index to package for button 5's dialog.
                            String packageName = packages.get(which).packageName;
                            Log.println(Log.ASSERT, "Appbutton", "App Clicked: " + packageName);

                            SharedPreferences.Editor editor = prefs.edit();
                            // Saved under button 5's key.
                            editor.putString("scifidark_btApp5Pref", packageName);
                            editor.apply();

                            try {
                                //update the button image and label
                                ApplicationInfo appInfo2 = getPackageManager().getApplicationInfo(packageName, 0);
                                Drawable icon = getPackageManager().getApplicationIcon(packageName);
                                String appName = getPackageManager().getApplicationLabel(appInfo2).toString();

                                icon.setBounds(0, 0, 110, 110);
                                // Refreshes button 5's look immediately.
                                btApp5.setCompoundDrawables(null, icon, null, null);
                                btApp5.setText(appName);
                                btApp5.setBackgroundColor(Color.TRANSPARENT);

                            } catch (PackageManager.NameNotFoundException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                    builder.show();
                }
            } // onClick
        }); //btApp5.OnClickListener

        //Handling long click for selecting different app, for Button5
        btApp5.setOnLongClickListener(new View.OnLongClickListener() {
            // Long press on button 5 re-opens the picker even when an app is assigned.
            @Override
            public boolean onLongClick(View v) {
                //Show a menu to select another app for button 5.
                List<String> appNames = new ArrayList<>();

                PackageManager pm = getPackageManager();
                List<ApplicationInfo> packages = pm.getInstalledApplications(PackageManager.GET_META_DATA);
                List<ApplicationInfo> packages_without_launch_intent = new ArrayList<>();

                // Iterate over all installed packages
                for (ApplicationInfo appInfo : packages) {
                    // Check if the package has a launch intent. If not, it's not a user app.
                    Intent launch_intent = context.getPackageManager().getLaunchIntentForPackage(appInfo.packageName);
                    // Collected for removal after the scan.
                    if (launch_intent == null) {
                        //remove it from packages
                        packages_without_launch_intent.add(appInfo);
                    }
                }

                packages.removeAll(packages_without_launch_intent);

                // Sort the packages by their app name
                Collections.sort(packages, new ApplicationInfo.DisplayNameComparator(pm));

                // Iterate over all installed packages again to populate the appNames list
                for (ApplicationInfo appInfo : packages) {
                    try {
                        ApplicationInfo appInformation = getPackageManager().getApplicationInfo(appInfo.packageName, 0);
                        String appName = getPackageManager().getApplicationLabel(appInformation).toString();
                        appNames.add(appName);
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }
                }

                // Create and show the AlertDialog
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle("Select App");
                builder.setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_spinner_dropdown_item, appNames), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();

                        // The index comes from the dialog row and must match the sorted list.
                        String packageName = packages.get(which).packageName;
                        Log.println(Log.ASSERT, "Appbutton", "App Clicked Longclicked: " + packageName);

                        SharedPreferences.Editor editor = prefs.edit();
                        // Replaces button 5's choice.
                        editor.putString("scifidark_btApp5Pref", packageName);
                        editor.apply();

                        try {
                            //update the button image and label
                            ApplicationInfo appInfo2 = getPackageManager().getApplicationInfo(packageName, 0);
                            Drawable icon = getPackageManager().getApplicationIcon(packageName);
                            String appName = getPackageManager().getApplicationLabel(appInfo2).toString();

                            icon.setBounds(0, 0, 110, 110);
                            btApp5.setCompoundDrawables(null, icon, null, null);
                            btApp5.setText(appName);
                            btApp5.setBackgroundColor(Color.TRANSPARENT);

                        } catch (PackageManager.NameNotFoundException e) {
                            e.printStackTrace();
                        }
                    }
                });
                builder.show();

                // The long press is consumed.
                return true;
            } //onLongClick
        });

        //App app6
        btApp6 = findViewById(R.id.btApp6);
        // Button 6 uses the key scifidark_btApp6Pref, the last of the six shortcut keys.
        btApp6PrefValue = prefs.getString( "scifidark_btApp6Pref", "");
        if (!btApp6PrefValue.equals("")) {
            //we've already set up a Button

            String packageName = btApp6PrefValue;
            try {
                // Restores button 6 from its saved package; a missing package leaves the layout's
                // look.
                ApplicationInfo appInfo = getPackageManager().getApplicationInfo(packageName, 0);
                Drawable icon = getPackageManager().getApplicationIcon(packageName);
                String appName = getPackageManager().getApplicationLabel(appInfo).toString();

                icon.setBounds(0, 0, 110, 110);
                btApp6.setCompoundDrawables(null, icon, null, null);
                btApp6.setText(appName);
                btApp6.setBackgroundColor(Color.TRANSPARENT);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
        // Button 6 click: launch the saved app or show the picker.
        btApp6.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                //Allow button to launch app
                btApp6PrefValue = prefs.getString( "scifidark_btApp6Pref", "");

                if (!btApp6PrefValue.equals("")) {
                    try {
                        // Same click-time lookup as the other buttons.
                        Intent launchIntent = getPackageManager().getLaunchIntentForPackage(btApp6PrefValue);
                        startActivity(launchIntent);
                    } catch (Exception e) {
                        Toast.makeText(context, "App cannot be opened", Toast.LENGTH_SHORT).show();
                    }
                }
                else {
                    List<String> appNames = new ArrayList<>();

                    PackageManager pm = getPackageManager();
                    // Picker source for button 6, queried on demand.
                    List<ApplicationInfo> packages = pm.getInstalledApplications(PackageManager.GET_META_DATA);
                    List<ApplicationInfo> packages_without_launch_intent = new ArrayList<>();

                    // Iterate over all installed packages
                    for (ApplicationInfo appInfo : packages) {
                        // Check if the package has a launch intent. If not, it's not a user app.
                        Intent launch_intent = context.getPackageManager().getLaunchIntentForPackage(appInfo.packageName);
                        if (launch_intent == null) {
                            //remove it from packages
                            packages_without_launch_intent.add(appInfo);
                        }
                    }

                    // Non-launchable packages removed for button 6.
                    packages.removeAll(packages_without_launch_intent);

                    // Sort the packages by their app name
                    Collections.sort(packages, new ApplicationInfo.DisplayNameComparator(pm));

                    // Iterate over all installed packages again to populate the appNames list
                    for (ApplicationInfo appInfo : packages) {
                        try {
                            ApplicationInfo appInformation = getPackageManager().getApplicationInfo(appInfo.packageName, 0);
                            String appName = getPackageManager().getApplicationLabel(appInformation).toString();
                            appNames.add(appName);
                        } catch (PackageManager.NameNotFoundException e) {
                            e.printStackTrace();
                        }
                    }

                    // Create and show the AlertDialog
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setTitle("Select App");
                    builder.setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_spinner_dropdown_item, appNames), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();

                            // Maps the tapped row to button 6's package.
                            String packageName = packages.get(which).packageName;
                            Log.println(Log.ASSERT, "Appbutton", "App Clicked: " + packageName);

                            SharedPreferences.Editor editor = prefs.edit();
                            // Saved under button 6's key.
                            editor.putString("scifidark_btApp6Pref", packageName);
                            editor.apply();

                            try {
                                //update the button image and label
                                ApplicationInfo appInfo2 = getPackageManager().getApplicationInfo(packageName, 0);
                                Drawable icon = getPackageManager().getApplicationIcon(packageName);
                                String appName = getPackageManager().getApplicationLabel(appInfo2).toString();

                                icon.setBounds(0, 0, 110, 110);
                                // Updates button 6's icon and text.
                                btApp6.setCompoundDrawables(null, icon, null, null);
                                btApp6.setText(appName);
                                btApp6.setBackgroundColor(Color.TRANSPARENT);

                            } catch (PackageManager.NameNotFoundException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                    builder.show();
                }
            } // onClick
        }); //btApp6.OnClickListener

        //Handling long click for selecting different app, for Button6
        btApp6.setOnLongClickListener(new View.OnLongClickListener() {
            // Long press on button 6 always shows the picker.
            @Override
            public boolean onLongClick(View v) {
                //Show a menu to select another app for button 6.
                List<String> appNames = new ArrayList<>();

                PackageManager pm = getPackageManager();
                List<ApplicationInfo> packages = pm.getInstalledApplications(PackageManager.GET_META_DATA);
                List<ApplicationInfo> packages_without_launch_intent = new ArrayList<>();

                // Iterate over all installed packages
                for (ApplicationInfo appInfo : packages) {
                    // Check if the package has a launch intent. If not, it's not a user app.
                    Intent launch_intent = context.getPackageManager().getLaunchIntentForPackage(appInfo.packageName);
                    // Filter as in the other pickers.
                    if (launch_intent == null) {
                        //remove it from packages
                        packages_without_launch_intent.add(appInfo);
                    }
                }

                packages.removeAll(packages_without_launch_intent);

                // Sort the packages by their app name
                Collections.sort(packages, new ApplicationInfo.DisplayNameComparator(pm));

                // Iterate over all installed packages again to populate the appNames list
                for (ApplicationInfo appInfo : packages) {
                    try {
                        ApplicationInfo appInformation = getPackageManager().getApplicationInfo(appInfo.packageName, 0);
                        String appName = getPackageManager().getApplicationLabel(appInformation).toString();
                        appNames.add(appName);
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }
                }

                // Create and show the AlertDialog
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle("Select App");
                builder.setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_spinner_dropdown_item, appNames), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();

                        // Resolved in the dialog's own captured list.
                        String packageName = packages.get(which).packageName;
                        Log.println(Log.ASSERT, "Appbutton", "App Clicked Longclicked: " + packageName);

                        SharedPreferences.Editor editor = prefs.edit();
                        // Replaces button 6's choice.
                        editor.putString("scifidark_btApp6Pref", packageName);
                        editor.apply();

                        try {
                            //update the button image and label
                            ApplicationInfo appInfo2 = getPackageManager().getApplicationInfo(packageName, 0);
                            Drawable icon = getPackageManager().getApplicationIcon(packageName);
                            String appName = getPackageManager().getApplicationLabel(appInfo2).toString();

                            icon.setBounds(0, 0, 110, 110);
                            btApp6.setCompoundDrawables(null, icon, null, null);
                            btApp6.setText(appName);
                            btApp6.setBackgroundColor(Color.TRANSPARENT);

                        } catch (PackageManager.NameNotFoundException e) {
                            e.printStackTrace();
                        }
                    }
                });
                builder.show();

                // Consumes the long press.
                return true;
            } //onLongClick
        });


        // The saved state is restored before the listener is attached. Setting it afterwards would
        // fire onCheckedChanged and write back the value that was just read.
        if (prefs.getBoolean("scifidark_perspective", false)) {
            sw_perspective.setChecked(true);
        } else {
            sw_perspective.setChecked(false);
        }

        // Every toggle persists at once; the widget reads scifidark_perspective elsewhere, and
        // nothing here redraws it.
        sw_perspective.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                SharedPreferences.Editor editor;

                // Both branches write the same key, one with true and one with false, using a
                // freshly fetched handle to "CWW".
                if (isChecked) {
                    SharedPreferences prefs = getSharedPreferences("CWW",Context.MODE_PRIVATE);
                    editor = prefs.edit();
                    editor.putBoolean( "scifidark_perspective", true);
                    editor.apply();
                } else
                {
                    SharedPreferences prefs = getSharedPreferences("CWW",Context.MODE_PRIVATE);
                    editor = prefs.edit();
                    editor.putBoolean( "scifidark_perspective", false);
                    editor.apply();
                }
            }
        });

    //IMPORTANT  Make sure we pass back the original appWidgetId

        setResult(RESULT_OK,resultValue);

        // RESULT_OK with resultValue has just replaced the earlier cancellation, so after setup
        // any way of leaving reports success. The flag below is written only for a real id.
        if (mAppWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID)
        {
            // Example: id 42 gives "appwidget42_configured". Locale.ENGLISH keeps the digits ASCII
            // so cleanUpUnconfiguredWidgets builds the same key.
            String key = String.format(Locale.ENGLISH, "appwidget%d_configured", mAppWidgetId);
            getSharedPreferences("CWW",Context.MODE_PRIVATE).edit()
                    .putBoolean(key, true)
                    .apply();
        }

        // Runs after the flag write. apply has already updated the in-memory prefs, so the current
        // id reads as configured and survives while other unflagged ids are deleted.
        cleanUpUnconfiguredWidgets();
    }

        /**
         * Reshapes this activity's window into a bottom sheet once its decor view is attached, so
         * it shows over the home screen instead of as a full screen.
         */
        @Override
        public void onAttachedToWindow() {
            super.onAttachedToWindow();

            View decorView = getWindow().getDecorView();
            WindowManager.LayoutParams wlp = (WindowManager.LayoutParams) decorView.getLayoutParams();
            // Anchors the window to the bottom edge and centres it horizontally; the x and y
            // offsets of 0 keep it flush with that edge.
            wlp.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
            wlp.x = 0; // x position
            wlp.y = 0; // y position
            // Full screen width, with the height set as a share of the display height below.
            wlp.width = WindowManager.LayoutParams.MATCH_PARENT;
            double heightFactor = 0.6; // Adjust this value to set the popup height. 0.8 means 80% of the screen height.
            // Example: a display 2400 pixels tall gives (int)(2400 * 0.6) = 1440 pixels of window
            // height.
            wlp.height = (int) (getResources().getDisplayMetrics().heightPixels * heightFactor);

            // Clearing FLAG_DIM_BEHIND leaves the home screen behind the panel at full brightness.
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            // Applies the changed parameters to the window that is already attached; editing wlp
            // alone would not update the displayed window.
            getWindowManager().updateViewLayout(decorView, wlp);
        }


    /**
     * Fixes the setup order: content view, widget manager and remoteViews, widget id, cancelled
     * result intent, foreground service, battery check, then setupViews, which depends on all of
     * them.
     */
    @Override
        public void onCreate (Bundle savedInstanceState){

            super.onCreate(savedInstanceState);
            // Cancelled first, so if anything below throws before a result is set again, the host
            // drops the widget.
            setResult(RESULT_CANCELED);
            // Must come before setupViews, whose findViewById calls need this layout.
            setContentView(R.layout.activity_scifidark_widget_configure); //set the reference to the layout

            // Kept in fields so the delayed Runnable in btAdd can still reach them after this
            // activity finishes.
            appWidgetManager = AppWidgetManager.getInstance(this);
            // Built once and used only by the add button's delayed update.
            remoteViews = new RemoteViews(getPackageName(), R.layout.scifidark_widget);

            //Retrieve the AppWidgetID
            mAppWidgetId = getIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,AppWidgetManager.INVALID_APPWIDGET_ID);

                //create return intent and set the result to CANCELLED in the event that the user
            // backs out of the process after this point

            resultValue = new Intent();
            // The result intent carries the widget id even when cancelling, so the host knows
            // which widget to drop.
            resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,mAppWidgetId);
            setResult(RESULT_CANCELED, resultValue);

            // From Android 8.0 (API 26) a background-restricted app must use
            // startForegroundService. The service then has to call startForeground soon after it
            // starts.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(new Intent(context, ForegroundService.class));
            } else {
                // Before Android 8.0 a plain startService is used instead.
                context.startService(new Intent(context, ForegroundService.class));
            }

            // This condition is never true, so the activity also stays open without a widget id
            if (mAppWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID && mAppWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
                finish();
            }

            // Called with the activity itself as context, after the service has been started and
            // before the views are set up.
            BatteryOptimizer.checkAndRequest(context);


            //Set up the views
            setupViews();
        }

        /**
         * Only logs, before and after the platform teardown.
         */
        @Override
        public void onDestroy () {
            Log.println(Log.ASSERT,"clockwidget","----------------------In ONDESTROY CONFIGURE starting alarm ------------------------------------");
            super.onDestroy();

            Log.println(Log.ASSERT,"clockwidget","On Destroy - Configure");
        }


        /**
         * Any pause except a configuration change commits through btAdd. Pressing home, launching
         * a shortcut app, or opening the purchase or battery screens therefore all finish this
         * activity with RESULT_OK.
         */
        @Override
        public void onPause(){
            super.onPause();
            Log.println(Log.ASSERT,"clockwidget","On Pause - Configure");
            // A rotation pauses this screen only to make it again, so it commits nothing.
            if (isChangingConfigurations()) return;
            // Runs btAdd's listener synchronously: it posts the delayed widget update, sets
            // RESULT_OK and calls finish.
            btAdd.performClick();
        }

        /**
         * Only logs; it writes no result or prefs.
         */
        @Override
        public void onStop() {
            super.onStop();
            Log.println(Log.ASSERT,"clockwidget","On Stop - Configure");
            // instanceof is false while purchaseActivity is null, so the log then reports the
            // screen as not active.
            Log.println(Log.ASSERT,"clockwidget", (purchaseActivity instanceof PurchaseActivity) ? "***MainActivity is ACTIVE" : "***MainActivity is NOT ACTIVE" );
        }

    /**
     * Read only by onStop's log line in this class.
     */
    Activity purchaseActivity;
    /**
     * The field initializer runs during construction, so context already refers to this activity
     * when onCreate runs. The dialogs and toasts built with it use this activity's window and
     * theme.
     */
    Context context = this;
}
