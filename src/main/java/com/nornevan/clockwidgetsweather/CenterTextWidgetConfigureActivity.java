/*
 * Lets the user set up one center-text clock widget instance. It reads the host's widget id, loads
 * every option from the private "CWW" preferences into switches, a font spinner, colour and text
 * fields and six app shortcut buttons, and writes each change back to those preferences at once.
 * onCreate sets a cancelled result, starts ForegroundService and calls setupViews. setupViews ends
 * by reporting success, flagging the id as configured and freeing ids that were never flagged. The
 * add button, which onPause also clicks, returns the id with RESULT_OK and finishes; one second
 * later it pushes click intents to the widget through the AppWidgetManager and RemoteViews kept in
 * fields.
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
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RemoteViews;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.Toast;

import com.nornevan.clockwidgetsweather.Util.ColorPickerActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import widget.CenterTextWidgetProvider;

import app.clockwidget.BatteryOptimizer;

/**
 * The configuration screen for the {@link CenterTextWidgetProvider CenterTextWidgetProvider} AppWidget.
 */
public class CenterTextWidgetConfigureActivity extends Activity {

   Activity mainActivity;

    /**
     * The activity itself, kept in a field so the anonymous listeners below can pass a Context
     * without writing the qualified CenterTextWidgetConfigureActivity.this. It is assigned during
     * construction, before any lifecycle callback or listener can run.
     */
    Context context = CenterTextWidgetConfigureActivity.this;
    int retryCount = 0;
    /**
     * Frees the ids of CenterTextWidgetProvider instances that were never marked configured in the
     * "CWW" preferences. The key is appwidget<id>_configured, e.g. appwidget42_configured for id
     * 42. With no instances the loop does not run and the not-OK line is logged. anyConfigured becomes true
     * as soon as one instance is flagged, and it only chooses which line is logged; deletion is
     * decided per id.
     */
    private void deleteUnusedWidgets() {
        // Only used to list the instance ids below; releasing an id goes through the AppWidgetHost
        // built on the next line.
        AppWidgetManager appWidgetManager =AppWidgetManager.getInstance(this);
        // Host id 1 is needed only to construct the AppWidgetHost. The object is used for nothing
        // but deleteAppWidgetId, which releases an id so the system drops that widget instance.
        AppWidgetHost mAppWidgetHost = new AppWidgetHost(this, 1);
        // Same file and mode that setupViews writes the configured flag into, so the lookups below
        // see the flag for the current id, which is written just before this method is called.
        SharedPreferences preferences = getSharedPreferences("CWW", MODE_PRIVATE);
        ComponentName thisWidget = new ComponentName(this, CenterTextWidgetProvider.class);
        // get the ids of all instances of this widget
        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);
        boolean anyConfigured = false;
        // Each id is judged on its own. An unflagged id is released even when other ids are
        // flagged, so an instance that was placed but never confirmed is dropped while confirmed
        // ones stay.
        for (int i = 0; i < appWidgetIds.length; i++) {
            int appWidgetId = appWidgetIds[i];
            Log.println(Log.ASSERT,"configure","Checking WidgetId "+appWidgetId);
            // Locale.ENGLISH keeps %d in ASCII digits, so this key matches the one built in
            // setupViews. A key that was never written reads as false and counts as unconfigured.
            boolean configured = preferences.getBoolean(String.format(Locale.ENGLISH, "appwidget%d_configured", appWidgetId), false);
            if ( !configured) {
                // Releasing the id removes that instance from the home screen; its flag key,
                // absent anyway, is left untouched in the preferences.
                mAppWidgetHost.deleteAppWidgetId(appWidgetId);
            } else {
                anyConfigured = true;
            }
        }
        // Logging only; the outcome of the loop above does not depend on this branch.
        if (anyConfigured) {
            Log.println(Log.ASSERT,"configure","WidgetId OK");
        }else {
            Log.println(Log.ASSERT,"configure","WidgetId NOT OK DELETED");
        }
    }

    /**
     * Widget id from the launching intent, or AppWidgetManager.INVALID_APPWIDGET_ID (0) when the
     * extra is absent. onCreate sets it before setupViews, which uses it to build the configured
     * key.
     */
    public int appWidgetId;
    /**
     * Result handed back to the widget host. onCreate fills it with the same widget id so the host
     * can match the result to the instance it is placing.
     */
    public Intent resultIntent;

    /**
     * Binds every control, loads its saved value, attaches listeners that save each change, then
     * reports success, flags this id and prunes unflagged ids. It needs setContentView done and
     * appWidgetId and resultIntent set first, which onCreate arranges.
     */
    private void setupViews() {

        // Cancelled while views are bound. The RESULT_OK set near the end of this method replaces
        // it, so from then on leaving the screen by any route reports success to the host.
        setResult(RESULT_CANCELED);
        personalText = (EditText) findViewById(R.id.ptext1);
        colorText1 = (EditText) findViewById(R.id.ColorText01);
        colorText2 = (EditText) findViewById(R.id.ColorText02);
        colorText3 = (EditText) findViewById(R.id.ColorText03);


        // Find the Switch view by its ID
        perspectiveSwitch = (Switch) findViewById(R.id.switch1);
        // Read before the saved state is applied further down with setChecked, so this holds the
        // layout's own initial value, not the stored preference.
        perspectiveChecked = perspectiveSwitch.isChecked();
        // Find the Switch view by its ID
        secondsSwitch = (Switch) findViewById(R.id.switch2);
        // Same as above: the layout default, captured before the stored seconds setting is
        // applied.
        secondsChecked = secondsSwitch.isChecked();
        // Find the Switch view by its ID
        hour24Switch = (Switch) findViewById(R.id.switch5);
        hour24Checked = hour24Switch.isChecked();
        // Find the Switch view by its ID
        smallDateSwitch = (Switch) findViewById(R.id.switch4);
        smallDateChecked = smallDateSwitch.isChecked();

        // Spinner that picks the font number stored under centertext_font.
        fontSpinner = findViewById(R.id.spinner1);
// Create an ArrayAdapter and set it to the spinner
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, fontNames);
        // simple_spinner_item shapes the closed spinner and this resource shapes the rows of the
        // open list.
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // The adapter shows the ten fontNames labels; the listener attached further down maps
        // position p to font number p + 1.
        fontSpinner.setAdapter(adapter);



        // Find the Switch view by its ID
        smallSecondsSwitch = (Switch) findViewById(R.id.switch3);
        smallSecondsChecked = smallSecondsSwitch.isChecked();

        // Button that checks and asks for this app's exemption from battery optimization.
        batteryButton = (Button) findViewById(R.id.btPower);
        batteryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                intent.setAction(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
                PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                // True when this package is already exempt, so only a toast is shown. Otherwise
                // the system's exemption prompt is opened for this package.
                if (pm.isIgnoringBatteryOptimizations(getPackageName())) {
                    Toast.makeText(context, "Battery Optimization is Off, Clocks should run fine", Toast.LENGTH_LONG).show();
                } else {
                    for(int i=0; i<2; i++) {
                        Toast.makeText(context, "Please Allow to stop Battery Optimization for Clocks to work", Toast.LENGTH_LONG).show();
                    }
                    // ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS takes a package: URI naming the
                    // app to exempt, here this app's own package name.
                    Intent p = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Uri.parse("package:" + getPackageName()));
                    // Opening the prompt pauses this screen, so onPause confirms and finishes it.
                    startActivity(p);
                }

            }
        });

        // The confirm button; onPause also clicks it programmatically.
        addButton = (Button) findViewById(R.id.btAdd);

        // Confirms the configuration. The result goes out and the screen finishes at once, while
        // the widget click targets are set one second later by a runnable posted on this thread's
        // message queue.
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // A Handler built with no arguments binds to the current thread's Looper, here the
                // main thread. The runnable therefore runs on the UI thread after finish(), and it
                // keeps this activity referenced until it runs.
                Handler handler = new Handler();
                // One second after the click, by which time finish() below has already been
                // requested.
                int delay = 1000; // delay in milliseconds

                Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        // The finally block runs on every call, since the try block is empty and
                        // cannot throw.
                        try {
                        } finally {
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(""));
                            // Request code 0 with FLAG_IMMUTABLE; an immutable flag is required
                            // for PendingIntents when targeting Android 12 or later.
                            PendingIntent pendingIntent = PendingIntent.getActivity(CenterTextWidgetConfigureActivity.this, 0, intent, PendingIntent.FLAG_IMMUTABLE);
                            // remoteViews here is the field built in onCreate, because the local
                            // of the same name is declared three lines below and is not yet in
                            // scope. This update reaches only the instance appWidgetId.
                            remoteViews.setOnClickPendingIntent(R.id.imageView15, pendingIntent);
                            appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
                            // The second update builds fresh RemoteViews for centertext_widget
                            // whose imageView15 opens this configure activity. It is applied to
                            // every instance of the provider through the ComponentName form of
                            // updateAppWidget.
                            ComponentName watchWidget = new ComponentName(context, CenterTextWidgetProvider.class);
                            RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.centertext_widget);
                            Intent updateIntent = new Intent(context, CenterTextWidgetConfigureActivity.class);
                            // An intent with the same component and request code 0 resolves to the
                            // same PendingIntent on each run, so repeated runs do not pile up
                            // distinct pending intents.
                            PendingIntent updatePendingIntent = PendingIntent.getActivity(context, 0, updateIntent, PendingIntent.FLAG_IMMUTABLE);
                            remoteViews.setOnClickPendingIntent(R.id.imageView15, updatePendingIntent);
                            // The ComponentName overload replaces the views of all instances of
                            // this provider, not only the one being configured.
                            appWidgetManager.updateAppWidget(watchWidget, remoteViews);
                        }
                    }

                };
                // Queued rather than run inline, so the code below returns the result and finishes
                // first.
                handler.postDelayed(runnable, delay);


                Intent intent2 = new Intent();
                // The host reads this extra to tie the result to the instance being placed;
                // RESULT_OK tells it to keep the widget.
                intent2.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
                setResult(RESULT_OK, intent2);
                // Ends the screen. The runnable posted above still fires a second later on the
                // main thread.
                finish();

            }
        });

        // Button that opens PurchaseActivity.
        mainButton = (Button) findViewById(R.id.btMain);

        mainButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(CenterTextWidgetConfigureActivity.this, PurchaseActivity.class);
                // Starting PurchaseActivity pauses this screen, and onPause then confirms and
                // finishes it.
                startActivity(intent);
            }
        });




        //------------------------------------------------------------------Application Buttons---------------

        SharedPreferences prefs = getSharedPreferences("CWW", MODE_PRIVATE);

//appbutton1
        appButton1 = findViewById(R.id.btApp1);
        // Package saved for the first shortcut slot. The getString default is returned when
        // nothing was saved, and the button keeps its layout look in that case.
        appPackage1 = prefs.getString("centertext_btApp1Pref", "");
        if (!appPackage1.equals("")) {

            try {
                // If the saved package was uninstalled, these lookups throw NameNotFoundException.
                // The catch leaves the button with its layout text and background.
                ApplicationInfo info = getPackageManager().getApplicationInfo(appPackage1, 0);
                Drawable icon = getPackageManager().getApplicationIcon(appPackage1);
                String appName = getPackageManager().getApplicationLabel(info).toString();
                // setCompoundDrawables draws a drawable only within its bounds, so the icon is
                // given a 110 by 110 pixel box before it is placed above the button text.
                icon.setBounds(0, 0, 110, 110);
                appButton1.setCompoundDrawables(null, icon, null, null);
                appButton1.setText(appName);
                // Transparent background so that only the app's icon and label show on the button.
                appButton1.setBackgroundColor(Color.TRANSPARENT);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
        // A short click launches the saved app, or opens the app picker when the slot is still
        // empty.
        appButton1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Read again on every click because the picker dialog may have saved a new package
                // since setupViews ran. The field is refreshed as a side effect.
                appPackage1 = prefs.getString("centertext_btApp1Pref", "");
// get the stored package of this button
                if (!appPackage1.equals("")) {
                    try {
                        // getLaunchIntentForPackage returns null for a package that is gone or has
                        // no launcher entry. startActivity then throws, and the catch shows a
                        // toast.
                        Intent intent = getPackageManager().getLaunchIntentForPackage(appPackage1);
                        startActivity(intent);
                    } catch (Exception e) {
                        // app not installed
                        Toast.makeText(context, "App cannot be opened", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    // Get all installed applications
                    List<String> appsname = new ArrayList<>();
                    PackageManager pm = getPackageManager();
                    // Every installed application, launchable or not. The filter below keeps only
                    // those with a launcher entry.
                    List<ApplicationInfo> applications = pm.getInstalledApplications(PackageManager.GET_META_DATA);
                    // The same list object, not a copy, so the removal and sort below also apply
                    // to the list the dialog indexes into.
                    final List<ApplicationInfo> installedApplications = applications;
                    // Keep only the applications that can be launched
                    List<ApplicationInfo> remove = new ArrayList<>();
                    // Entries are collected first and removed after the loop, because removing
                    // from a list during a for-each over it throws
                    // ConcurrentModificationException.
                    for (ApplicationInfo info : applications) {
                        // A non-null launch intent means the package has a launcher activity and
                        // can be opened by the short click later.
                        if (context.getPackageManager().getLaunchIntentForPackage(info.packageName) != null) {
                            continue;
                        }
                        remove.add(info);
                    }
                    // removeAll drops exactly the objects gathered in the loop above, leaving only
                    // launchable apps.
                    applications.removeAll(remove);
                    // DisplayNameComparator orders entries by the label the PackageManager
                    // resolves for them, so the dialog lists apps by their visible names.
                    Collections.sort(applications, new ApplicationInfo.DisplayNameComparator(pm));

                    // Labels are added in the sorted order, so row n of the dialog names the entry
                    // at index n of the sorted list.
                    for (ApplicationInfo applicationInfo : applications) {
                        try {
                            ApplicationInfo info = getPackageManager().getApplicationInfo(applicationInfo.packageName, 0);
                            appsname.add(getPackageManager().getApplicationLabel(info).toString());
                        } catch (PackageManager.NameNotFoundException e) {
                            e.printStackTrace();
                        }
                    }

                    // Create an AlertDialog to display the list of apps
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    // Each time the picker opens, it is built from a fresh scan of installed apps,
                    // so newly installed apps appear.
                    builder.setTitle("Select App");
                    // Create a list adapter for the AlertDialog
                    ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_dropdown_item, appsname);
                    // With an adapter, a row click calls this listener with the row's position as
                    // which. The dialog is dismissed explicitly before the choice is saved.
                    builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            // Get the selected application
                            ApplicationInfo selectedApp = installedApplications.get(which);
                            // Store the package name of the selected application
                            String packageName = selectedApp.packageName;
                            Log.println(Log.ASSERT, "Appbutton", "App Clicked: " + packageName);
                            // apply writes to disk in the background but updates the in-memory
                            // preferences at once, so the next click's getString already returns
                            // the new package.
                            SharedPreferences.Editor editor = prefs.edit();
                            editor.putString("centertext_btApp1Pref", packageName);
                            editor.apply();
                            // Same display steps as at setup, so the button shows the newly chosen
                            // app without reopening the screen.
                            try {
                                ApplicationInfo info = getPackageManager().getApplicationInfo(packageName, 0);
                                Drawable icon = getPackageManager().getApplicationIcon(packageName);
                                String appName = getPackageManager().getApplicationLabel(info).toString();
                                icon.setBounds(0, 0, 110, 110);
                                appButton1.setCompoundDrawables(null, icon, null, null);
                                appButton1.setText(appName);
                                appButton1.setBackgroundColor(Color.TRANSPARENT);
                            } catch (PackageManager.NameNotFoundException e) {
                                e.printStackTrace();
                            }

                        }
                    });
                    // show builds and displays the dialog; the choice is handled later in the row
                    // listener.
                    builder.show();
                }
            }
        });
        // A long click always opens the picker, even when an app is saved, so the slot can be
        // reassigned.
        appButton1.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // Get all installed applications
                List<String> appsname = new ArrayList<>();
                PackageManager pm = getPackageManager();
                // Same scan, filter and sort as the short-click picker, so both dialogs list the
                // same apps in the same order.
                List<ApplicationInfo> applications = pm.getInstalledApplications(PackageManager.GET_META_DATA);
                final List<ApplicationInfo> installedApplications = applications;
                // Keep only the applications that can be launched
                List<ApplicationInfo> remove = new ArrayList<>();
                for (ApplicationInfo info : applications) {
                    if (context.getPackageManager().getLaunchIntentForPackage(info.packageName) != null) {
                        continue;
                    }
                    remove.add(info);
                }
                applications.removeAll(remove);
                Collections.sort(applications, new ApplicationInfo.DisplayNameComparator(pm));

                for (ApplicationInfo applicationInfo : applications) {
                    try {
                        ApplicationInfo info = getPackageManager().getApplicationInfo(applicationInfo.packageName, 0);
                        appsname.add(getPackageManager().getApplicationLabel(info).toString());
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }
                }

                // Create an AlertDialog to display the list of apps
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle("Select App");
                // Create a list adapter for the AlertDialog
                ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_dropdown_item, appsname);
                builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // Get the selected application
                        ApplicationInfo selectedApp = installedApplications.get(which);
                        // Store the package name of the selected application
                        String packageName = selectedApp.packageName;
                        Log.println(Log.ASSERT, "Appbutton", "App Clicked Longclicked: " + packageName);
                        SharedPreferences.Editor editor = prefs.edit();
                        // Overwrites any earlier package for this slot; the next short click
                        // launches the new choice.
                        editor.putString("centertext_btApp1Pref", packageName);
                        editor.apply();
                        try {
                            ApplicationInfo info = getPackageManager().getApplicationInfo(packageName, 0);
                            Drawable icon = getPackageManager().getApplicationIcon(packageName);
                            String appName = getPackageManager().getApplicationLabel(info).toString();
                            // The same 110 pixel bounds are needed here, because
                            // setCompoundDrawables ignores the drawable's own size.
                            icon.setBounds(0, 0, 110, 110);
                            appButton1.setCompoundDrawables(null, icon, null, null);
                            appButton1.setText(appName);
                            appButton1.setBackgroundColor(Color.TRANSPARENT);
                        } catch (PackageManager.NameNotFoundException e) {
                            e.printStackTrace();
                        }

                    }
                });
                builder.show();
                // Returning true marks the long press as consumed, so the short-click listener
                // does not also fire for it.
                return true;
            }
        });

//Appbutton2
        appButton2 = findViewById(R.id.btApp2);
        // Second slot, following the same flow as the first but keyed centertext_btApp2Pref and
        // shown on appButton2.
        appPackage2 = prefs.getString("centertext_btApp2Pref", "");
        if (!appPackage2.equals("")) {

            // A missing package is caught here, as in the first slot, and leaves the button's
            // layout look in place.
            try {
                ApplicationInfo info = getPackageManager().getApplicationInfo(appPackage2, 0);
                Drawable icon = getPackageManager().getApplicationIcon(appPackage2);
                String appName = getPackageManager().getApplicationLabel(info).toString();
                icon.setBounds(0, 0, 110, 110);
                appButton2.setCompoundDrawables(null, icon, null, null);
                appButton2.setText(appName);
                appButton2.setBackgroundColor(Color.TRANSPARENT);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
        // Launches the app saved under centertext_btApp2Pref, or opens the picker when none is
        // saved.
        appButton2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Re-read so that a choice made in this slot's dialog takes effect on the very
                // next click.
                appPackage2 = prefs.getString("centertext_btApp2Pref", "");
// get the stored package of this button
                if (!appPackage2.equals("")) {
                    try {
                        // A null launch intent for a removed package makes startActivity throw,
                        // which the catch turns into the "App cannot be opened" toast.
                        Intent intent = getPackageManager().getLaunchIntentForPackage(appPackage2);
                        startActivity(intent);
                    } catch (Exception e) {
                        // app not installed
                        Toast.makeText(context, "App cannot be opened", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    // Get all installed applications
                    List<String> appsname = new ArrayList<>();
                    PackageManager pm = getPackageManager();
                    // Fresh scan for the second slot's picker; the entries are filtered and sorted
                    // the same way as for the first slot.
                    List<ApplicationInfo> applications = pm.getInstalledApplications(PackageManager.GET_META_DATA);
                    final List<ApplicationInfo> installedApplications = applications;
                    // Keep only the applications that can be launched
                    List<ApplicationInfo> remove = new ArrayList<>();
                    for (ApplicationInfo info : applications) {
                        if (context.getPackageManager().getLaunchIntentForPackage(info.packageName) != null) {
                            continue;
                        }
                        remove.add(info);
                    }
                    applications.removeAll(remove);
                    Collections.sort(applications, new ApplicationInfo.DisplayNameComparator(pm));

                    for (ApplicationInfo applicationInfo : applications) {
                        try {
                            ApplicationInfo info = getPackageManager().getApplicationInfo(applicationInfo.packageName, 0);
                            appsname.add(getPackageManager().getApplicationLabel(info).toString());
                        } catch (PackageManager.NameNotFoundException e) {
                            e.printStackTrace();
                        }
                    }

                    // Create an AlertDialog to display the list of apps
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setTitle("Select App");
                    // Create a list adapter for the AlertDialog
                    ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_dropdown_item, appsname);
                    builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            // Get the selected application
                            ApplicationInfo selectedApp = installedApplications.get(which);
                            // Store the package name of the selected application
                            String packageName = selectedApp.packageName;
                            Log.println(Log.ASSERT, "Appbutton", "App Clicked: " + packageName);
                            SharedPreferences.Editor editor = prefs.edit();
                            // Saved under this slot's own key, so the six slots never overwrite
                            // one another.
                            editor.putString("centertext_btApp2Pref", packageName);
                            editor.apply();
                            try {
                                ApplicationInfo info = getPackageManager().getApplicationInfo(packageName, 0);
                                Drawable icon = getPackageManager().getApplicationIcon(packageName);
                                String appName = getPackageManager().getApplicationLabel(info).toString();
                                icon.setBounds(0, 0, 110, 110);
                                appButton2.setCompoundDrawables(null, icon, null, null);
                                appButton2.setText(appName);
                                appButton2.setBackgroundColor(Color.TRANSPARENT);
                            } catch (PackageManager.NameNotFoundException e) {
                                e.printStackTrace();
                            }

                        }
                    });
                    builder.show();
                }
            }
        });
        // Long click on the second slot always reopens the picker to replace its app.
        appButton2.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // Get all installed applications
                List<String> appsname = new ArrayList<>();
                PackageManager pm = getPackageManager();
                List<ApplicationInfo> applications = pm.getInstalledApplications(PackageManager.GET_META_DATA);
                final List<ApplicationInfo> installedApplications = applications;
                // Keep only the applications that can be launched
                List<ApplicationInfo> remove = new ArrayList<>();
                for (ApplicationInfo info : applications) {
                    if (context.getPackageManager().getLaunchIntentForPackage(info.packageName) != null) {
                        continue;
                    }
                    remove.add(info);
                }
                applications.removeAll(remove);
                Collections.sort(applications, new ApplicationInfo.DisplayNameComparator(pm));

                for (ApplicationInfo applicationInfo : applications) {
                    try {
                        ApplicationInfo info = getPackageManager().getApplicationInfo(applicationInfo.packageName, 0);
                        appsname.add(getPackageManager().getApplicationLabel(info).toString());
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }
                }

                // Create an AlertDialog to display the list of apps
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle("Select App");
                // Create a list adapter for the AlertDialog
                ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_dropdown_item, appsname);
                builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // Get the selected application
                        ApplicationInfo selectedApp = installedApplications.get(which);
                        // Store the package name of the selected application
                        String packageName = selectedApp.packageName;
                        Log.println(Log.ASSERT, "Appbutton", "App Clicked Longclicked: " + packageName);
                        SharedPreferences.Editor editor = prefs.edit();
                        // Replaces the second slot's package; the button's icon and label are
                        // updated just below.
                        editor.putString("centertext_btApp2Pref", packageName);
                        editor.apply();
                        try {
                            ApplicationInfo info = getPackageManager().getApplicationInfo(packageName, 0);
                            Drawable icon = getPackageManager().getApplicationIcon(packageName);
                            String appName = getPackageManager().getApplicationLabel(info).toString();
                            icon.setBounds(0, 0, 110, 110);
                            appButton2.setCompoundDrawables(null, icon, null, null);
                            appButton2.setText(appName);
                            appButton2.setBackgroundColor(Color.TRANSPARENT);
                        } catch (PackageManager.NameNotFoundException e) {
                            e.printStackTrace();
                        }

                    }
                });
                builder.show();
                // Consumes the long press so the short click does not follow it.
                return true;
            }
        });


//Appbutton3
        appButton3 = findViewById(R.id.btApp3);
        // Third slot, keyed centertext_btApp3Pref and shown on appButton3.
        appPackage3 = prefs.getString("centertext_btApp3Pref", "");
        if (!appPackage3.equals("")) {

            try {
                ApplicationInfo info = getPackageManager().getApplicationInfo(appPackage3, 0);
                Drawable icon = getPackageManager().getApplicationIcon(appPackage3);
                String appName = getPackageManager().getApplicationLabel(info).toString();
                icon.setBounds(0, 0, 110, 110);
                appButton3.setCompoundDrawables(null, icon, null, null);
                appButton3.setText(appName);
                appButton3.setBackgroundColor(Color.TRANSPARENT);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
        // Launches the app saved under centertext_btApp3Pref, or offers the picker when the slot
        // is empty.
        appButton3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                appPackage3 = prefs.getString("centertext_btApp3Pref", "");
// get the stored package of this button
                if (!appPackage3.equals("")) {
                    try {
                        // See the first slot: a null intent for a missing package ends in the
                        // toast through the catch.
                        Intent intent = getPackageManager().getLaunchIntentForPackage(appPackage3);
                        startActivity(intent);
                    } catch (Exception e) {
                        // app not installed
                        Toast.makeText(context, "App cannot be opened", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    // Get all installed applications
                    List<String> appsname = new ArrayList<>();
                    PackageManager pm = getPackageManager();
                    // The third slot's picker rebuilds the app list from scratch on each open.
                    List<ApplicationInfo> applications = pm.getInstalledApplications(PackageManager.GET_META_DATA);
                    final List<ApplicationInfo> installedApplications = applications;
                    // Keep only the applications that can be launched
                    List<ApplicationInfo> remove = new ArrayList<>();
                    for (ApplicationInfo info : applications) {
                        if (context.getPackageManager().getLaunchIntentForPackage(info.packageName) != null) {
                            continue;
                        }
                        remove.add(info);
                    }
                    applications.removeAll(remove);
                    Collections.sort(applications, new ApplicationInfo.DisplayNameComparator(pm));

                    for (ApplicationInfo applicationInfo : applications) {
                        try {
                            ApplicationInfo info = getPackageManager().getApplicationInfo(applicationInfo.packageName, 0);
                            appsname.add(getPackageManager().getApplicationLabel(info).toString());
                        } catch (PackageManager.NameNotFoundException e) {
                            e.printStackTrace();
                        }
                    }

                    // Create an AlertDialog to display the list of apps
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setTitle("Select App");
                    // Create a list adapter for the AlertDialog
                    ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_dropdown_item, appsname);
                    builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            // Get the selected application
                            ApplicationInfo selectedApp = installedApplications.get(which);
                            // Store the package name of the selected application
                            String packageName = selectedApp.packageName;
                            Log.println(Log.ASSERT, "Appbutton", "App Clicked: " + packageName);
                            SharedPreferences.Editor editor = prefs.edit();
                            // Stored under the third slot's key and applied to appButton3 below.
                            editor.putString("centertext_btApp3Pref", packageName);
                            editor.apply();
                            try {
                                ApplicationInfo info = getPackageManager().getApplicationInfo(packageName, 0);
                                Drawable icon = getPackageManager().getApplicationIcon(packageName);
                                String appName = getPackageManager().getApplicationLabel(info).toString();
                                icon.setBounds(0, 0, 110, 110);
                                appButton3.setCompoundDrawables(null, icon, null, null);
                                appButton3.setText(appName);
                                appButton3.setBackgroundColor(Color.TRANSPARENT);
                            } catch (PackageManager.NameNotFoundException e) {
                                e.printStackTrace();
                            }

                        }
                    });
                    builder.show();
                }
            }
        });
        // Long click on the third slot reopens the picker even when an app is already saved.
        appButton3.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // Get all installed applications
                List<String> appsname = new ArrayList<>();
                PackageManager pm = getPackageManager();
                List<ApplicationInfo> applications = pm.getInstalledApplications(PackageManager.GET_META_DATA);
                final List<ApplicationInfo> installedApplications = applications;
                // Keep only the applications that can be launched
                List<ApplicationInfo> remove = new ArrayList<>();
                for (ApplicationInfo info : applications) {
                    if (context.getPackageManager().getLaunchIntentForPackage(info.packageName) != null) {
                        continue;
                    }
                    remove.add(info);
                }
                applications.removeAll(remove);
                Collections.sort(applications, new ApplicationInfo.DisplayNameComparator(pm));

                for (ApplicationInfo applicationInfo : applications) {
                    try {
                        ApplicationInfo info = getPackageManager().getApplicationInfo(applicationInfo.packageName, 0);
                        appsname.add(getPackageManager().getApplicationLabel(info).toString());
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }
                }

                // Create an AlertDialog to display the list of apps
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle("Select App");
                // Create a list adapter for the AlertDialog
                ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_dropdown_item, appsname);
                builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // Get the selected application
                        ApplicationInfo selectedApp = installedApplications.get(which);
                        // Store the package name of the selected application
                        String packageName = selectedApp.packageName;
                        Log.println(Log.ASSERT, "Appbutton", "App Clicked Longclicked: " + packageName);
                        SharedPreferences.Editor editor = prefs.edit();
                        // Overwrites the third slot's saved package.
                        editor.putString("centertext_btApp3Pref", packageName);
                        editor.apply();
                        try {
                            ApplicationInfo info = getPackageManager().getApplicationInfo(packageName, 0);
                            Drawable icon = getPackageManager().getApplicationIcon(packageName);
                            String appName = getPackageManager().getApplicationLabel(info).toString();
                            icon.setBounds(0, 0, 110, 110);
                            appButton3.setCompoundDrawables(null, icon, null, null);
                            appButton3.setText(appName);
                            appButton3.setBackgroundColor(Color.TRANSPARENT);
                        } catch (PackageManager.NameNotFoundException e) {
                            e.printStackTrace();
                        }

                    }
                });
                builder.show();
                return true;
            }
        });


//Appbutton4
        appButton4 = findViewById(R.id.btApp4);
        // Fourth slot, keyed centertext_btApp4Pref and shown on appButton4.
        appPackage4 = prefs.getString("centertext_btApp4Pref", "");
        if (!appPackage4.equals("")) {

            try {
                ApplicationInfo info = getPackageManager().getApplicationInfo(appPackage4, 0);
                Drawable icon = getPackageManager().getApplicationIcon(appPackage4);
                String appName = getPackageManager().getApplicationLabel(info).toString();
                icon.setBounds(0, 0, 110, 110);
                appButton4.setCompoundDrawables(null, icon, null, null);
                appButton4.setText(appName);
                appButton4.setBackgroundColor(Color.TRANSPARENT);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
        // Launches the app saved under centertext_btApp4Pref, or opens the picker when the slot is
        // empty.
        appButton4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                appPackage4 = prefs.getString("centertext_btApp4Pref", "");
// get the stored package of this button
                if (!appPackage4.equals("")) {
                    try {
                        // Launch failures, including a null intent, are caught below and shown as
                        // a toast.
                        Intent intent = getPackageManager().getLaunchIntentForPackage(appPackage4);
                        startActivity(intent);
                    } catch (Exception e) {
                        // app not installed
                        Toast.makeText(context, "App cannot be opened", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    // Get all installed applications
                    List<String> appsname = new ArrayList<>();
                    PackageManager pm = getPackageManager();
                    // The fourth slot's picker uses the same filtered, label-sorted list as the
                    // other slots.
                    List<ApplicationInfo> applications = pm.getInstalledApplications(PackageManager.GET_META_DATA);
                    final List<ApplicationInfo> installedApplications = applications;
                    // Keep only the applications that can be launched
                    List<ApplicationInfo> remove = new ArrayList<>();
                    for (ApplicationInfo info : applications) {
                        if (context.getPackageManager().getLaunchIntentForPackage(info.packageName) != null) {
                            continue;
                        }
                        remove.add(info);
                    }
                    applications.removeAll(remove);
                    Collections.sort(applications, new ApplicationInfo.DisplayNameComparator(pm));

                    for (ApplicationInfo applicationInfo : applications) {
                        try {
                            ApplicationInfo info = getPackageManager().getApplicationInfo(applicationInfo.packageName, 0);
                            appsname.add(getPackageManager().getApplicationLabel(info).toString());
                        } catch (PackageManager.NameNotFoundException e) {
                            e.printStackTrace();
                        }
                    }

                    // Create an AlertDialog to display the list of apps
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setTitle("Select App");
                    // Create a list adapter for the AlertDialog
                    ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_dropdown_item, appsname);
                    builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            // Get the selected application
                            ApplicationInfo selectedApp = installedApplications.get(which);
                            // Store the package name of the selected application
                            String packageName = selectedApp.packageName;
                            Log.println(Log.ASSERT, "Appbutton", "App Clicked: " + packageName);
                            SharedPreferences.Editor editor = prefs.edit();
                            // Saved under the fourth slot's key.
                            editor.putString("centertext_btApp4Pref", packageName);
                            editor.apply();
                            try {
                                ApplicationInfo info = getPackageManager().getApplicationInfo(packageName, 0);
                                Drawable icon = getPackageManager().getApplicationIcon(packageName);
                                String appName = getPackageManager().getApplicationLabel(info).toString();
                                icon.setBounds(0, 0, 110, 110);
                                appButton4.setCompoundDrawables(null, icon, null, null);
                                appButton4.setText(appName);
                                appButton4.setBackgroundColor(Color.TRANSPARENT);
                            } catch (PackageManager.NameNotFoundException e) {
                                e.printStackTrace();
                            }

                        }
                    });
                    builder.show();
                }
            }
        });
        // Long click on the fourth slot always reopens the picker.
        appButton4.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // Get all installed applications
                List<String> appsname = new ArrayList<>();
                PackageManager pm = getPackageManager();
                List<ApplicationInfo> applications = pm.getInstalledApplications(PackageManager.GET_META_DATA);
                final List<ApplicationInfo> installedApplications = applications;
                // Keep only the applications that can be launched
                List<ApplicationInfo> remove = new ArrayList<>();
                for (ApplicationInfo info : applications) {
                    if (context.getPackageManager().getLaunchIntentForPackage(info.packageName) != null) {
                        continue;
                    }
                    remove.add(info);
                }
                applications.removeAll(remove);
                Collections.sort(applications, new ApplicationInfo.DisplayNameComparator(pm));

                for (ApplicationInfo applicationInfo : applications) {
                    try {
                        ApplicationInfo info = getPackageManager().getApplicationInfo(applicationInfo.packageName, 0);
                        appsname.add(getPackageManager().getApplicationLabel(info).toString());
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }
                }

                // Create an AlertDialog to display the list of apps
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle("Select App");
                // Create a list adapter for the AlertDialog
                ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_dropdown_item, appsname);
                builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // Get the selected application
                        ApplicationInfo selectedApp = installedApplications.get(which);
                        // Store the package name of the selected application
                        String packageName = selectedApp.packageName;
                        Log.println(Log.ASSERT, "Appbutton", "App Clicked Longclicked: " + packageName);
                        SharedPreferences.Editor editor = prefs.edit();
                        // Replaces the fourth slot's package.
                        editor.putString("centertext_btApp4Pref", packageName);
                        editor.apply();
                        try {
                            ApplicationInfo info = getPackageManager().getApplicationInfo(packageName, 0);
                            Drawable icon = getPackageManager().getApplicationIcon(packageName);
                            String appName = getPackageManager().getApplicationLabel(info).toString();
                            icon.setBounds(0, 0, 110, 110);
                            appButton4.setCompoundDrawables(null, icon, null, null);
                            appButton4.setText(appName);
                            appButton4.setBackgroundColor(Color.TRANSPARENT);
                        } catch (PackageManager.NameNotFoundException e) {
                            e.printStackTrace();
                        }

                    }
                });
                builder.show();
                return true;
            }
        });


//Appbutton5
        appButton5 = findViewById(R.id.btApp5);
        // Fifth slot, keyed centertext_btApp5Pref and shown on appButton5.
        appPackage5 = prefs.getString("centertext_btApp5Pref", "");
        if (!appPackage5.equals("")) {

            try {
                ApplicationInfo info = getPackageManager().getApplicationInfo(appPackage5, 0);
                Drawable icon = getPackageManager().getApplicationIcon(appPackage5);
                String appName = getPackageManager().getApplicationLabel(info).toString();
                icon.setBounds(0, 0, 110, 110);
                appButton5.setCompoundDrawables(null, icon, null, null);
                appButton5.setText(appName);
                appButton5.setBackgroundColor(Color.TRANSPARENT);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
        // Launches the app saved under centertext_btApp5Pref, or opens the picker when the slot is
        // empty.
        appButton5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                appPackage5 = prefs.getString("centertext_btApp5Pref", "");
// get the stored package of this button
                if (!appPackage5.equals("")) {
                    try {
                        // As in the other slots, a failed launch is reported by the toast in the
                        // catch.
                        Intent intent = getPackageManager().getLaunchIntentForPackage(appPackage5);
                        startActivity(intent);
                    } catch (Exception e) {
                        // app not installed
                        Toast.makeText(context, "App cannot be opened", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    // Get all installed applications
                    List<String> appsname = new ArrayList<>();
                    PackageManager pm = getPackageManager();
                    // The fifth slot's picker scans, filters and sorts the installed apps again.
                    List<ApplicationInfo> applications = pm.getInstalledApplications(PackageManager.GET_META_DATA);
                    final List<ApplicationInfo> installedApplications = applications;
                    // Keep only the applications that can be launched
                    List<ApplicationInfo> remove = new ArrayList<>();
                    for (ApplicationInfo info : applications) {
                        if (context.getPackageManager().getLaunchIntentForPackage(info.packageName) != null) {
                            continue;
                        }
                        remove.add(info);
                    }
                    applications.removeAll(remove);
                    Collections.sort(applications, new ApplicationInfo.DisplayNameComparator(pm));

                    for (ApplicationInfo applicationInfo : applications) {
                        try {
                            ApplicationInfo info = getPackageManager().getApplicationInfo(applicationInfo.packageName, 0);
                            appsname.add(getPackageManager().getApplicationLabel(info).toString());
                        } catch (PackageManager.NameNotFoundException e) {
                            e.printStackTrace();
                        }
                    }

                    // Create an AlertDialog to display the list of apps
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setTitle("Select App");
                    // Create a list adapter for the AlertDialog
                    ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_dropdown_item, appsname);
                    builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            // Get the selected application
                            ApplicationInfo selectedApp = installedApplications.get(which);
                            // Store the package name of the selected application
                            String packageName = selectedApp.packageName;
                            Log.println(Log.ASSERT, "Appbutton", "App Clicked: " + packageName);
                            SharedPreferences.Editor editor = prefs.edit();
                            // Saved under the fifth slot's key.
                            editor.putString("centertext_btApp5Pref", packageName);
                            editor.apply();
                            try {
                                ApplicationInfo info = getPackageManager().getApplicationInfo(packageName, 0);
                                Drawable icon = getPackageManager().getApplicationIcon(packageName);
                                String appName = getPackageManager().getApplicationLabel(info).toString();
                                icon.setBounds(0, 0, 110, 110);
                                appButton5.setCompoundDrawables(null, icon, null, null);
                                appButton5.setText(appName);
                                appButton5.setBackgroundColor(Color.TRANSPARENT);
                            } catch (PackageManager.NameNotFoundException e) {
                                e.printStackTrace();
                            }

                        }
                    });
                    builder.show();
                }
            }
        });
        // Long click on the fifth slot always reopens the picker.
        appButton5.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // Get all installed applications
                List<String> appsname = new ArrayList<>();
                PackageManager pm = getPackageManager();
                List<ApplicationInfo> applications = pm.getInstalledApplications(PackageManager.GET_META_DATA);
                final List<ApplicationInfo> installedApplications = applications;
                // Keep only the applications that can be launched
                List<ApplicationInfo> remove = new ArrayList<>();
                for (ApplicationInfo info : applications) {
                    if (context.getPackageManager().getLaunchIntentForPackage(info.packageName) != null) {
                        continue;
                    }
                    remove.add(info);
                }
                applications.removeAll(remove);
                Collections.sort(applications, new ApplicationInfo.DisplayNameComparator(pm));

                for (ApplicationInfo applicationInfo : applications) {
                    try {
                        ApplicationInfo info = getPackageManager().getApplicationInfo(applicationInfo.packageName, 0);
                        appsname.add(getPackageManager().getApplicationLabel(info).toString());
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }
                }

                // Create an AlertDialog to display the list of apps
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle("Select App");
                // Create a list adapter for the AlertDialog
                ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_dropdown_item, appsname);
                builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // Get the selected application
                        ApplicationInfo selectedApp = installedApplications.get(which);
                        // Store the package name of the selected application
                        String packageName = selectedApp.packageName;
                        Log.println(Log.ASSERT, "Appbutton", "App Clicked Longclicked: " + packageName);
                        SharedPreferences.Editor editor = prefs.edit();
                        // Replaces the fifth slot's package.
                        editor.putString("centertext_btApp5Pref", packageName);
                        editor.apply();
                        try {
                            ApplicationInfo info = getPackageManager().getApplicationInfo(packageName, 0);
                            Drawable icon = getPackageManager().getApplicationIcon(packageName);
                            String appName = getPackageManager().getApplicationLabel(info).toString();
                            icon.setBounds(0, 0, 110, 110);
                            appButton5.setCompoundDrawables(null, icon, null, null);
                            appButton5.setText(appName);
                            appButton5.setBackgroundColor(Color.TRANSPARENT);
                        } catch (PackageManager.NameNotFoundException e) {
                            e.printStackTrace();
                        }

                    }
                });
                builder.show();
                return true;
            }
        });


//Appbutton6
        appButton6 = findViewById(R.id.btApp6);
        // Sixth and last slot, keyed centertext_btApp6Pref and shown on appButton6.
        appPackage6 = prefs.getString("centertext_btApp6Pref", "");
        if (!appPackage6.equals("")) {

            try {
                ApplicationInfo info = getPackageManager().getApplicationInfo(appPackage6, 0);
                Drawable icon = getPackageManager().getApplicationIcon(appPackage6);
                String appName = getPackageManager().getApplicationLabel(info).toString();
                icon.setBounds(0, 0, 110, 110);
                appButton6.setCompoundDrawables(null, icon, null, null);
                appButton6.setText(appName);
                appButton6.setBackgroundColor(Color.TRANSPARENT);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
        // Launches the app saved under centertext_btApp6Pref, or opens the picker when the slot is
        // empty.
        appButton6.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                appPackage6 = prefs.getString("centertext_btApp6Pref", "");
// get the stored package of this button
                if (!appPackage6.equals("")) {
                    try {
                        // A null launch intent makes startActivity throw; the catch shows the
                        // toast.
                        Intent intent = getPackageManager().getLaunchIntentForPackage(appPackage6);
                        startActivity(intent);
                    } catch (Exception e) {
                        // app not installed
                        Toast.makeText(context, "App cannot be opened", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    // Get all installed applications
                    List<String> appsname = new ArrayList<>();
                    PackageManager pm = getPackageManager();
                    // The sixth slot's picker uses the same scan, filter and sort as the others.
                    List<ApplicationInfo> applications = pm.getInstalledApplications(PackageManager.GET_META_DATA);
                    final List<ApplicationInfo> installedApplications = applications;
                    // Keep only the applications that can be launched
                    List<ApplicationInfo> remove = new ArrayList<>();
                    for (ApplicationInfo info : applications) {
                        if (context.getPackageManager().getLaunchIntentForPackage(info.packageName) != null) {
                            continue;
                        }
                        remove.add(info);
                    }
                    applications.removeAll(remove);
                    Collections.sort(applications, new ApplicationInfo.DisplayNameComparator(pm));

                    for (ApplicationInfo applicationInfo : applications) {
                        try {
                            ApplicationInfo info = getPackageManager().getApplicationInfo(applicationInfo.packageName, 0);
                            appsname.add(getPackageManager().getApplicationLabel(info).toString());
                        } catch (PackageManager.NameNotFoundException e) {
                            e.printStackTrace();
                        }
                    }

                    // Create an AlertDialog to display the list of apps
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setTitle("Select App");
                    // Create a list adapter for the AlertDialog
                    ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_dropdown_item, appsname);
                    builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            // Get the selected application
                            ApplicationInfo selectedApp = installedApplications.get(which);
                            // Store the package name of the selected application
                            String packageName = selectedApp.packageName;
                            Log.println(Log.ASSERT, "Appbutton", "App Clicked: " + packageName);
                            SharedPreferences.Editor editor = prefs.edit();
                            // Saved under the sixth slot's key.
                            editor.putString("centertext_btApp6Pref", packageName);
                            editor.apply();
                            try {
                                ApplicationInfo info = getPackageManager().getApplicationInfo(packageName, 0);
                                Drawable icon = getPackageManager().getApplicationIcon(packageName);
                                String appName = getPackageManager().getApplicationLabel(info).toString();
                                icon.setBounds(0, 0, 110, 110);
                                appButton6.setCompoundDrawables(null, icon, null, null);
                                appButton6.setText(appName);
                                appButton6.setBackgroundColor(Color.TRANSPARENT);
                            } catch (PackageManager.NameNotFoundException e) {
                                e.printStackTrace();
                            }

                        }
                    });
                    builder.show();
                }
            }
        });
        // Long click on the sixth slot always reopens the picker.
        appButton6.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // Get all installed applications
                List<String> appsname = new ArrayList<>();
                PackageManager pm = getPackageManager();
                List<ApplicationInfo> applications = pm.getInstalledApplications(PackageManager.GET_META_DATA);
                final List<ApplicationInfo> installedApplications = applications;
                // Keep only the applications that can be launched
                List<ApplicationInfo> remove = new ArrayList<>();
                for (ApplicationInfo info : applications) {
                    if (context.getPackageManager().getLaunchIntentForPackage(info.packageName) != null) {
                        continue;
                    }
                    remove.add(info);
                }
                applications.removeAll(remove);
                Collections.sort(applications, new ApplicationInfo.DisplayNameComparator(pm));

                for (ApplicationInfo applicationInfo : applications) {
                    try {
                        ApplicationInfo info = getPackageManager().getApplicationInfo(applicationInfo.packageName, 0);
                        appsname.add(getPackageManager().getApplicationLabel(info).toString());
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }
                }

                // Create an AlertDialog to display the list of apps
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle("Select App");
                // Create a list adapter for the AlertDialog
                ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_dropdown_item, appsname);
                builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // Get the selected application
                        ApplicationInfo selectedApp = installedApplications.get(which);
                        // Store the package name of the selected application
                        String packageName = selectedApp.packageName;
                        Log.println(Log.ASSERT, "Appbutton", "App Clicked Longclicked: " + packageName);
                        SharedPreferences.Editor editor = prefs.edit();
                        // Replaces the sixth slot's package.
                        editor.putString("centertext_btApp6Pref", packageName);
                        editor.apply();
                        try {
                            ApplicationInfo info = getPackageManager().getApplicationInfo(packageName, 0);
                            Drawable icon = getPackageManager().getApplicationIcon(packageName);
                            String appName = getPackageManager().getApplicationLabel(info).toString();
                            icon.setBounds(0, 0, 110, 110);
                            appButton6.setCompoundDrawables(null, icon, null, null);
                            appButton6.setText(appName);
                            appButton6.setBackgroundColor(Color.TRANSPARENT);
                        } catch (PackageManager.NameNotFoundException e) {
                            e.printStackTrace();
                        }

                    }
                });
                builder.show();
                return true;
            }
        });


        // Each of the three colour buttons opens ColorPickerActivity and passes, as the "color"
        // extra, the preferences key of the colour it belongs to.
        colorButton1 = findViewById(R.id.btColor);
        colorButton1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent2 = new Intent(CenterTextWidgetConfigureActivity.this, ColorPickerActivity.class);
                // The key string itself is passed, not a colour value; this button's colour is
                // stored under centertext_color1.
                intent2.putExtra("color", "centertext_color1");
                // Starting the picker pauses this screen, so onPause confirms the setup and
                // finishes it.
                startActivity(intent2);

            }
        });

        colorButton2 = findViewById(R.id.btColor2);
        colorButton2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent2 = new Intent(CenterTextWidgetConfigureActivity.this, ColorPickerActivity.class);
                // Second colour, stored under centertext_color2.
                intent2.putExtra("color", "centertext_color2");
                startActivity(intent2);

            }
        });
        colorButton3 = findViewById(R.id.btColor3);
        colorButton3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent2 = new Intent(CenterTextWidgetConfigureActivity.this, ColorPickerActivity.class);
                // Third colour, stored under centertext_color3.
                intent2.putExtra("color", "centertext_color3");
                startActivity(intent2);

            }
        });

        // Each colour falls back to Color.WHITE when nothing has been saved yet.
        int colorcode1 = prefs.getInt("centertext_color1", Color.WHITE);
        int colorcode2 = prefs.getInt("centertext_color2", Color.WHITE);
        int colorcode3 = prefs.getInt("centertext_color3", Color.WHITE);

        // "#%08X" prints all 32 bits as eight upper-case hex digits, alpha first, and a negative
        // int prints as its unsigned form. Color.WHITE (-1) shows as #FFFFFFFF, and opaque red as
        // #FFFF0000. These fields are filled before their watchers are attached, so loading stores
        // nothing.
        colorText1.setText(String.format("#%08X", (colorcode1)));
        colorText2.setText(String.format("#%08X", (colorcode2)));
        colorText3.setText(String.format("#%08X", (colorcode3)));

        String perstext = prefs.getString("centertext_perstext1", "");
        // Filled before the watcher below is attached, so loading the saved text does not write it
        // back.
        personalText.setText(perstext);

        // Saves the first colour whenever the field holds a complete, valid entry.
        colorText1.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }
            @Override
            public void afterTextChanged(Editable s) {
                // Only a full #AARRGGBB entry of 9 characters is parsed, so partial typing such as
                // "#FF00" is skipped rather than rejected. Color.parseColor throws
                // IllegalArgumentException on a bad digit, as in "#FFGG0000", and the catch shows
                // the toast.
                if (s.length() == 9 && s.charAt(0) == '#') {
                    try {
                        SharedPreferences.Editor editor = prefs.edit();
                        // For example, "#80FF0000" parses to 0x80FF0000, a half-transparent red,
                        // and is stored as an int so that the "#%08X" format used above shows it
                        // the same way.
                        editor.putInt("centertext_color1", Color.parseColor(s.toString()));
                        editor.apply();
                    } catch (Exception e){
                        Toast.makeText(context, "Wrong Color Format", Toast.LENGTH_LONG).show();
                    }
                }
            }
        });
        colorText2.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }
            @Override
            public void afterTextChanged(Editable s) {
                // Same 9-character rule for the second colour, stored under centertext_color2.
                if (s.length() == 9 && s.charAt(0) == '#') {
                    try {
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putInt("centertext_color2", Color.parseColor(s.toString()));
                        editor.apply();
                    } catch (Exception e){
                        Toast.makeText(context, "Wrong Color Format", Toast.LENGTH_LONG).show();
                    }
                }
            }
        });

        colorText3.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }
            @Override
            public void afterTextChanged(Editable s) {
                // Same 9-character rule for the third colour, stored under centertext_color3.
                if (s.length() == 9 && s.charAt(0) == '#') {
                    try {
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putInt("centertext_color3", Color.parseColor(s.toString()));
                        editor.apply();
                    } catch (Exception e){
                        Toast.makeText(context, "Wrong Color Format", Toast.LENGTH_LONG).show();
                    }
                }
            }
        });
        personalText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }
            @Override
            public void afterTextChanged(Editable s) {
                        // Runs after every edit, including one that clears the field, so the
                        // stored text always equals the field's content.
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putString("centertext_perstext1", s.toString());
                        editor.apply();
            }
        });

        // The saved state is applied before the listener is attached, so loading causes no write.
        // The 24-hour setting defaults to on.
        if(prefs.getBoolean("centertext_24h", true)) {
            hour24Switch.setChecked(true);
        }else{
            hour24Switch.setChecked(false);
        }
        hour24Switch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    // getSharedPreferences returns the same "CWW" instance that prefs holds. Both
                    // branches store the new checked state.
                    SharedPreferences sharedPreferences = getSharedPreferences("CWW", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putBoolean("centertext_24h", true);
                    editor.apply();
                } else {
                    SharedPreferences sharedPreferences = getSharedPreferences("CWW", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putBoolean("centertext_24h", false);
                    editor.apply();
                }
            }
        });

        // Perspective defaults to off when nothing is saved. Its listener is attached only after
        // this, as with the other switches.
        if(prefs.getBoolean("centertext_perspective", false)) {
            perspectiveSwitch.setChecked(true);
        }else{
            perspectiveSwitch.setChecked(false);
        }
        perspectiveSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Stores the switch's new state under centertext_perspective.
                if (isChecked) {
                    SharedPreferences sharedPreferences = getSharedPreferences("CWW", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putBoolean("centertext_perspective", true);
                    editor.apply();
                } else {
                    SharedPreferences sharedPreferences = getSharedPreferences("CWW", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putBoolean("centertext_perspective", false);
                    editor.apply();
                }
            }
        });

        // The seconds setting defaults to on when nothing is saved.
        if(prefs.getBoolean("centertext_secswitch", true)) {
            secondsSwitch.setChecked(true);
        }else{
            secondsSwitch.setChecked(false);
        }

        secondsSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Stores the new state under centertext_secswitch.
                if (isChecked) {
                    SharedPreferences sharedPreferences = getSharedPreferences("CWW", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putBoolean("centertext_secswitch", true);
                    editor.apply();
                } else {
                    SharedPreferences sharedPreferences = getSharedPreferences("CWW", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putBoolean("centertext_secswitch", false);
                    editor.apply();
                }
            }
        });
        // Stored font numbers start at 1, so setSelection(font_id - 1) inverts the mapping in
        // onItemSelected. With nothing saved, the default 1 selects position 0; a stored 4 selects
        // position 3.
        int font_id= prefs.getInt("centertext_font",1);
        fontSpinner.setSelection(font_id - 1);
        fontSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                int selectedFont;
                // For each listed case, position p stores font p + 1; for example, the fifth
                // label, at position 4, stores 5.
                switch (position){
                    case 0:
                        selectedFont = 1;
                        break;
                    case 1:
                        selectedFont = 2;
                        break;
                    case 2:
                        selectedFont = 3;
                        break;
                    case 3:
                        selectedFont = 4;
                        break;
                    case 4:
                        selectedFont = 5;
                        break;
                    case 5:
                        selectedFont = 6;
                        break;
                    case 6:
                        selectedFont = 7;
                        break;
                    case 7:
                        selectedFont = 8;
                        break;
                    case 8:
                        selectedFont = 9;
                        break;
                    case 9:
                        selectedFont = 10;
                        break;
                    case 10:
                        selectedFont = 11;
                        break;
                    default:
                        selectedFont = 0;
                }
                // store the selected font
                SharedPreferences sharedPreferences = getSharedPreferences("CWW", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPreferences.edit();
                // Stored as soon as an entry is picked. A Spinner also reports its initial
                // selection once laid out, which writes the loaded value back unchanged.
                editor.putInt("centertext_font", selectedFont);
                editor.apply();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });


        // Small seconds default to on when nothing is saved.
        if(prefs.getBoolean("centertext_smallsec", true)) {
            smallSecondsSwitch.setChecked(true);
        }else{
            smallSecondsSwitch.setChecked(false);
        }

        smallSecondsSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Stores the new state under centertext_smallsec.
                if (isChecked) {
                    SharedPreferences sharedPreferences = getSharedPreferences("CWW", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putBoolean("centertext_smallsec", true);
                    editor.apply();
                } else {
                    SharedPreferences sharedPreferences = getSharedPreferences("CWW", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putBoolean("centertext_smallsec", false);
                    editor.apply();
                }
            }
        });

        // Small date defaults to off when nothing is saved.
        if(prefs.getBoolean("centertext_smalldate", false)) {
            smallDateSwitch.setChecked(true);
        }else{
            smallDateSwitch.setChecked(false);
        }
        smallDateSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Stores the new state under centertext_smalldate.
                if (isChecked) {
                    SharedPreferences sharedPreferences = getSharedPreferences("CWW", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putBoolean("centertext_smalldate", true);
                    editor.apply();
                } else {
                    SharedPreferences sharedPreferences = getSharedPreferences("CWW", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putBoolean("centertext_smalldate", false);
                    editor.apply();
                }
            }
        });


        // Return Ok Result to the widget
        setResult(RESULT_OK, resultIntent);
        // SharedPref write
        if (appWidgetId != 0) {
            // INVALID_APPWIDGET_ID is 0, so the guard above skips this step for a launch without
            // an id. For id 42 the key is appwidget42_configured, set true so that
            // deleteUnusedWidgets keeps this instance.
            String key = String.format(Locale.ENGLISH, "appwidget%d_configured", appWidgetId);
            SharedPreferences config = getSharedPreferences("CWW", MODE_PRIVATE);
            config.edit().putBoolean(key, true).apply();
        }

        // Runs only after the flag is written. Called earlier, it would find the current id
        // unflagged and release the very instance being configured.
        deleteUnusedWidgets();

   }



    ///------------------------variables


     private EditText personalText;
     /**
      * Hex colour fields, one per stored colour key, reloaded in onRestart.
      */
     private EditText colorText1;
     private EditText colorText2;
     private EditText colorText3;


    private Button addButton;
    private Button mainButton;

    private Button appButton1;
    private Button appButton2;
    private Button appButton3;
    private Button appButton4;
    private Button appButton5;
    private Button appButton6;


    /**
     * Last package read for each shortcut slot, refreshed on every short click from that slot's
     * preferences key.
     */
    private String appPackage1;
    private String appPackage2;
    private String appPackage3;
    private String appPackage4;
    private String appPackage5;
    private String appPackage6;


    private final int requestCode = 123;
    private Switch perspectiveSwitch;
    private Switch smallSecondsSwitch;
    private Switch smallDateSwitch;
    private Switch hour24Switch;
    private Switch secondsSwitch;
    private Button batteryButton;
    private Button colorButton1;
    private Button colorButton2;
    private Button colorButton3;
    private Spinner fontSpinner;
    /**
     * Set in onCreate and used by the add button's delayed runnable to push views to the widget.
     */
    private AppWidgetManager appWidgetManager;
    /**
     * Views for centertext_widget built in onCreate; the delayed runnable sets a click intent on
     * it for this widget id only.
     */
    private RemoteViews remoteViews;
    /**
     * Ten labels, so the spinner's positions run from 0 to 9 and store fonts 1 to 10.
     */
    private static final String[] fontNames = {
            "Font 1", "Font 2", "Font 3", "Font 4", "Font 5",
            "Font 6", "Font 7", "Font 8", "Font 9", "Font 10"
    };
    private Boolean smallDateChecked;
    private Boolean secondsChecked;
    private Boolean smallSecondsChecked;
    private Boolean perspectiveChecked;
    private Boolean hour24Checked;


    /**
     * Resizes this screen's window once it is attached: anchored at the bottom, full width, 60
     * percent of the display height, and with nothing behind it dimmed.
     */
    @Override
    public void onAttachedToWindow(){

        super.onAttachedToWindow();
        View view = getWindow().getDecorView();
        // The decor view's parameters are the window's own WindowManager.LayoutParams, so the cast
        // holds once the view is attached, which is why this runs here and not in onCreate.
        WindowManager.LayoutParams layoutParams = (WindowManager.LayoutParams)view.getLayoutParams();
        layoutParams.gravity = Gravity.BOTTOM|Gravity.CENTER;

        // With bottom gravity, x and y are offsets from that edge; zero keeps the window flush
        // with the bottom.
        layoutParams.x = 0;
        layoutParams.y = 0;

        layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
        // For example, a 2400 pixel tall display gives 1440; the int cast truncates, so 2401
        // pixels gives 1440.6 and then 1440.
        layoutParams.height = (int) (getResources().getDisplayMetrics().heightPixels*0.60);
        // Clearing FLAG_DIM_BEHIND leaves whatever lies behind the window at full brightness.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

        WindowManager windowManager = getWindowManager();
        // Edited parameters take effect only once they are passed back to the WindowManager for
        // the decor view.
        windowManager.updateViewLayout(view, layoutParams);

    }


    /**
     * Sets up the result, the foreground service and the layout in that order, then hands off to
     * setupViews, which relies on the fields filled here.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Cancelled first, so if the screen closes before the setup completes, the host discards
        // the widget instead of placing it.
        setResult(RESULT_CANCELED);
        // Must come before setupViews, whose findViewById calls look the views up in this layout.
        setContentView(R.layout.activity_centertext_widget_configure);

        appWidgetManager = AppWidgetManager.getInstance(this);
        remoteViews = new RemoteViews(getPackageName(), R.layout.centertext_widget);
        // Defaults to INVALID_APPWIDGET_ID (0) when the launching intent carries no id; setupViews
        // skips the configured flag in that case.
        appWidgetId = getIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        resultIntent = new Intent();
        resultIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        // Replaces the bare cancelled result with one that also carries the widget id.
        setResult(RESULT_CANCELED, resultIntent);


        // From Android 8.0 (API 26), a service started while the app may be in the background must
        // go through startForegroundService and then call startForeground soon after; older
        // releases use startService.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Call foreground service
            Intent intent = new Intent(context, ForegroundService.class);
            context.startForegroundService(intent);
        }else {
            // Start the service on older versions
            Context context = CenterTextWidgetConfigureActivity.this;
            Intent intent = new Intent(context, ForegroundService.class);
            context.startService(intent);
        }

        if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID && appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            finish();
        }

        BatteryOptimizer.checkAndRequest(context);

        //Main
        setupViews();

    }

    /**
     * Logging only; super.onDestroy runs between the two log lines.
     */
    @Override
    public void onDestroy() {
        Log.println(Log.ASSERT, "clockwidget", "----------------------In ONDESTROY CONFIGURE starting alarm ------------------------------------");
        super.onDestroy();
        Log.println(Log.ASSERT, "clockwidget", "On Destroy - Configure");
    }



    /**
     * Confirms the configuration by clicking the add button when the screen is paused.
     */
    @Override
    public void onPause() {
        super.onPause();
        Log.println(Log.ASSERT, "clockwidget", "On Pause - Configure");
        // A rotation pauses this screen only to make it again, so it commits nothing.
        if (isChangingConfigurations()) return;
        // Any other pause, including going home or opening the colour picker, the purchase screen
        // or a shortcut app from this screen, runs the add handler. That handler reports
        // RESULT_OK, finishes this screen and posts the widget update.
        addButton.performClick();
    }

    /**
     * Reloads the three colour fields from preferences whenever the screen comes back from being
     * stopped.
     */
    @Override
    public void onRestart() {
        Log.println(Log.ASSERT, "clockwidget", "On Restart - Configure");

        SharedPreferences prefs = getSharedPreferences("CWW", MODE_PRIVATE);
        int colorcode1 = prefs.getInt("centertext_color1", Color.WHITE);
        int colorcode2 = prefs.getInt("centertext_color2", Color.WHITE);
        int colorcode3 = prefs.getInt("centertext_color3", Color.WHITE);

        // The watchers are attached by now, so each setText runs afterTextChanged, which parses
        // the 9-character text and stores the same colour back.
        colorText1.setText(String.format("#%08X", (colorcode1)));
        colorText2.setText(String.format("#%08X", (colorcode2)));
        colorText3.setText(String.format("#%08X", (colorcode3)));
        super.onRestart();
    }


    @Override
    public void onStop() {
        super.onStop();
        Log.println(Log.ASSERT, "clockwidget", "On Stop - Configure");

        // instanceof is false for null, so the NOT ACTIVE line is logged whenever the field does
        // not hold a PurchaseActivity.
        if (mainActivity instanceof PurchaseActivity) {
            Log.println(Log.ASSERT, "clockwidget", "***MainActivity is ACTIVE");
        } else{
            Log.println(Log.ASSERT, "clockwidget", "***MainActivity is NOT ACTIVE");

        }

    }


}
