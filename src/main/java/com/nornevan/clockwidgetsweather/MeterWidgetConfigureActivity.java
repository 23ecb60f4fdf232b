/*
 * Lets the user configure a meter clock widget. The screen has six app shortcut buttons, a text
 * field and three switches, and it saves every change at once to the "CWW" SharedPreferences file
 * under meter_ keys. onCreate prepares a cancel result carrying the widget id, starts
 * ForegroundService and calls setupViews. setupViews restores the saved values before it attaches
 * any listener, then marks the incoming id as configured and deletes the provider's unconfigured
 * ids. The add button is the one exit path: it returns RESULT_OK with the id, finishes, and a
 * second later pushes RemoteViews whose imageView6 tap reopens this screen. onPause sends every
 * pause that is not a rotation through that same path.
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

import app.clockwidget.BatteryOptimizer;
import widget.MeterWidgetProvider;

/**
 * Shared state lives in fields that the anonymous listeners read. appWidgetId, resultIntent,
 * widgetManager and remoteViews are all set in onCreate. The last two are reused by the add
 * button's delayed runnable. Each appNPackage field holds the value last read from its
 * meter_btAppNPref key.
 */
public class MeterWidgetConfigureActivity extends Activity {
    /**
     * Free text field bound to the meter_perstext1 preference. setupViews fills it first and only
     * then starts watching it, so the restore does not echo a write.
     */
    private EditText personText;
    private Button addButton;
    private Button powerButton;
    private Button app1Button;
    private Button app2Button;
    private Button app3Button;
    private Button app4Button;
    private Button app5Button;
    private Button app6Button;
    private Button mainButton;
    /**
     * Carries EXTRA_APPWIDGET_ID back to the host that launched this screen. It is built in
     * onCreate, returned there with RESULT_CANCELED, and returned with RESULT_OK at the end of
     * setupViews.
     */
    public Intent resultIntent;
    /**
     * Id of the widget being configured. It is INVALID_APPWIDGET_ID (0) when the launching intent
     * had no id extra, which is the case when a widget tap reopens this screen.
     */
    public int appWidgetId;
    /**
     * Created once in onCreate. The add button's delayed runnable uses this and remoteViews one
     * second after the click, by which time the activity has already finished.
     */
    private AppWidgetManager widgetManager;
    /**
     * Built for the meter_widget layout in onCreate. Only the add button's runnable changes it, by
     * setting the imageView6 tap action and pushing it to appWidgetId.
     */
    private RemoteViews remoteViews;
    private Switch perspectiveSwitch;
    Activity mainActivity;
    private Switch secondsSwitch;
    private Switch hour24Switch;
    /**
     * These three are snapshots taken right after each switch is looked up. That happens before
     * the saved preferences are applied, so they hold the layout's initial checked states and not
     * the stored ones.
     */
    private Boolean perspectiveChecked;
    private Boolean secondsChecked;
    private Boolean hour24Checked;
    /**
     * Package names read from meter_btApp1Pref through meter_btApp6Pref. An empty string means the
     * slot has no app yet; a tap on such a slot opens the picker instead of launching anything.
     */
    private String app1Package;
    private String app2Package;
    private String app3Package;
    private String app4Package;
    private String app5Package;
    private String app6Package;
    /**
     * Field initializers run while the object is built, before onCreate, so this already refers to
     * the activity when any listener uses it. Anonymous listeners pass it wherever a Context is
     * needed, because inside them this means the listener.
     */
    Context context = this;
    int counter = 0;
    private final int requestId = 123;

    /**
     * Walks every widget id the system holds for MeterWidgetProvider. Each id whose
     * appwidget<id>_configured flag is not true in CWW is deleted through an AppWidgetHost with
     * host id 1. For ids [12, 15] with only appwidget12_configured set, 15 is deleted and 12 is
     * kept. setupViews calls this only after writing the flag for the current id; run earlier, it
     * would treat the widget being configured as stale.
     */
    private void removeStaleWidgets() {
        // Get all the app widgets for your app
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);
        AppWidgetHost appWidgetHost = new AppWidgetHost(this, 1);
        // Mode 0 is MODE_PRIVATE. This opens the same file that every other call in this class
        // reaches by the name CWW.
        SharedPreferences prefs = getSharedPreferences("CWW", 0);
        ComponentName componentName = new ComponentName(this, MeterWidgetProvider.class);
        // With no widgets of this provider placed, the array is empty, the loop does nothing, and
        // the log line reports NOT OK.
        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(componentName);
        // Keep configured widget ids, delete the ones that were never configured
        boolean wfound = false;
        for (int i = 0; i < appWidgetIds.length; i++) {
            int widget = appWidgetIds[i];
            Log.println(Log.ASSERT, "configure", "Checking WidgetId " + widget);
            // Locale.ENGLISH keeps the digits in the key the same as the key setupViews writes,
            // whatever the device locale is. A missing key reads as false, so an id that was never
            // configured counts as stale.
            if (prefs.getBoolean(String.format(Locale.ENGLISH, "appwidget%d_configured", widget), false)) {
                wfound = true;
            }else{
                 // Deletes the id on the spot inside the loop. The ids come from the array fetched
                 // above, so a deletion does not change what the loop walks next.
                 appWidgetHost.deleteAppWidgetId(widget);
            }
        }
        Log.println(Log.ASSERT, "configure",  wfound ? "WidgetId OK" : "WidgetId NOT OK DELETED");
    }
    private void setupViews() {
        // Sets a plain cancel result with no data. The end of this same method replaces it with
        // RESULT_OK and resultIntent once every view is wired.
        setResult(RESULT_CANCELED);
        personText = findViewById(R.id.ptext1);
        perspectiveSwitch = findViewById(R.id.switch1);
        perspectiveChecked = perspectiveSwitch.isChecked();
        secondsSwitch = findViewById(R.id.switch2);
        secondsChecked = secondsSwitch.isChecked();
        hour24Switch = findViewById(R.id.switch3);
        hour24Checked = hour24Switch.isChecked();
        powerButton = findViewById(R.id.btPower);
        // Asks the power manager whether this package is exempt from battery optimization. If it
        // is exempt, one long toast confirms it. If not, the request toast is shown twice and the
        // system request screen opens for this package, which pauses this screen.
        powerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                String packageName = getPackageName();
                intent.setAction(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
                PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                // The check is made for this app's own package name, the same name placed in the
                // request URI below.
                if (pm.isIgnoringBatteryOptimizations(getPackageName())) {
                    int duration = Toast.LENGTH_LONG;
                    Toast toast = Toast.makeText(context, "Battery Optimization is Off, Clocks should run fine", duration);
                    toast.show();
                } else {
                    // Two passes of the loop call show on the same message twice. Each call queues
                    // its own long toast.
                    for (int i = 0; i < 2; i++) {
                        int duration = Toast.LENGTH_LONG;
                        Toast toast = Toast.makeText(context, "Please Allow to stop Battery Optimization for Clocks to work", duration);
                        toast.show();
                    }
                    // Replaces the settings intent built above with a request intent whose data is
                    // package:<this package>. The system reads the package from that URI for its
                    // prompt.
                    intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Uri.parse("package:" + packageName));
                    startActivity(intent);
                }
            }
        });
        addButton = findViewById(R.id.btAdd);
        // This is the exit path, also used by the Main button and by onPause. It first schedules
        // the widget update for one second later, then sets RESULT_OK with appWidgetId and
        // finishes. The update still runs after finish because the Handler keeps the runnable and
        // the runnable reaches the fields it needs through the activity.
        addButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // new Handler() binds to the looper of the thread that creates it. Click handlers
                // run on the main thread, so the runnable runs there 1000 ms later.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            String url = "";
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                            // Wraps a view intent in an immutable PendingIntent with request code
                            // 0. FLAG_IMMUTABLE stops whoever fires it from changing the wrapped
                            // intent.
                            PendingIntent pendingIntent = PendingIntent.getActivity(MeterWidgetConfigureActivity.this, 0, intent, PendingIntent.FLAG_IMMUTABLE);
                            // Sets the imageView6 tap action on the RemoteViews kept from onCreate
                            // and pushes it to this one widget id only.
                            remoteViews.setOnClickPendingIntent(R.id.imageView6, pendingIntent);
                            widgetManager.updateAppWidget(appWidgetId, remoteViews);
                            // Builds a fresh meter_widget RemoteViews and applies it to every
                            // instance of MeterWidgetProvider in one call. Because it comes after
                            // the single-id update, its layout is what each widget shows
                            // afterwards.
                            ComponentName componentName2 = new ComponentName(context, MeterWidgetProvider.class);
                            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.meter_widget);
                            // launchIntent carries no EXTRA_APPWIDGET_ID, so a widget tap opens
                            // this screen with appWidgetId at INVALID_APPWIDGET_ID. In that case
                            // setupViews writes no configured flag but still clears the
                            // unconfigured ids.
                            Intent launchIntent = new Intent(context, MeterWidgetConfigureActivity.class);
                            // Same request code 0 as the view intent above. The two PendingIntents
                            // stay separate because their intents differ in action and component.
                            PendingIntent pendingIntent2 = PendingIntent.getActivity(context, 0, launchIntent, PendingIntent.FLAG_IMMUTABLE);
                            views.setOnClickPendingIntent(R.id.imageView6, pendingIntent2);
                            widgetManager.updateAppWidget(componentName2, views);
                        } finally {
                            String url = "";
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                            PendingIntent pendingIntent = PendingIntent.getActivity(MeterWidgetConfigureActivity.this, 0, intent, PendingIntent.FLAG_IMMUTABLE);
                            remoteViews.setOnClickPendingIntent(R.id.imageView6, pendingIntent);
                            widgetManager.updateAppWidget(appWidgetId, remoteViews);
                            ComponentName componentName2 = new ComponentName(context, MeterWidgetProvider.class);
                            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.meter_widget);
                            Intent launchIntent = new Intent(context, MeterWidgetConfigureActivity.class);
                            PendingIntent pendingIntent2 = PendingIntent.getActivity(context, 0, launchIntent, PendingIntent.FLAG_IMMUTABLE);
                            views.setOnClickPendingIntent(R.id.imageView6, pendingIntent2);
                            widgetManager.updateAppWidget(componentName2, views);
                        }
                    }
                }, 1000);


                // Builds a new result intent holding the same widget id. The widget host reads
                // EXTRA_APPWIDGET_ID from the result to know which widget finished configuration.
                Intent intent = new Intent();
                intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
                setResult(RESULT_OK, intent);
                // finish delivers the result set just above to the host and starts the exit, which
                // pauses this screen on the way out.
                finish();
            }
        });

        // Opens PurchaseActivity and then runs the add handler directly. The result and finish
        // therefore happen within this same click, before the new screen's arrival pauses this
        // one.
        mainButton = findViewById(R.id.btMain);
        mainButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(MeterWidgetConfigureActivity.this, PurchaseActivity.class);
                startActivity(intent);
                addButton.performClick();
            }
        });
        // The listeners below capture this reference. Java allows that only because the variable
        // is never reassigned, so it must stay effectively final.
        SharedPreferences prefs = getSharedPreferences("CWW", 0);
        // Show icon and label of the app saved for each shortcut button
        app1Button = findViewById(R.id.btApp1);
        // An empty default means no app has been chosen yet. The button then keeps its layout look
        // and a tap opens the picker.
        app1Package = (prefs.getString("meter_btApp1Pref", ""));
        if (!app1Package.equals("")) {
            try {
                // MODE_PRIVATE is 0, so no extra lookup flags are passed. A package uninstalled
                // since it was saved throws NameNotFoundException, which is printed and leaves the
                // button as laid out.
                ApplicationInfo appInfo = getPackageManager().getApplicationInfo(app1Package, MODE_PRIVATE);
                Drawable appIcon = getPackageManager().getApplicationIcon(app1Package);
                String appname = getPackageManager().getApplicationLabel(appInfo).toString();
                // setCompoundDrawables draws a drawable at its bounds, which start empty, so the
                // icon gets a fixed 110 by 110 pixel box. The second argument puts it above the
                // label.
                appIcon.setBounds(0, 0, 110, 110);
                app1Button.setCompoundDrawables(null, appIcon, null, null);
                app1Button.setText(appname);
                // A transparent background makes an assigned slot show just the icon and the app
                // label.
                app1Button.setBackgroundColor(Color.TRANSPARENT);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
        // Reads the preference again at tap time instead of trusting app1Package. The picker
        // dialog writes the preference but not the field, so a pick just made takes effect on the
        // next tap. A saved package is launched; an empty value opens the picker.
        app1Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                app1Package = (prefs.getString("meter_btApp1Pref", ""));
                if (!app1Package.equals("")) {
                    try {
                        // This returns null when the package is gone or has no launcher activity.
                        // startActivity then throws and the catch below says so in a toast.
                        // Starting another app pauses this screen, which finishes it through
                        // onPause.
                        Intent intent = getPackageManager().getLaunchIntentForPackage(app1Package);
                        startActivity(intent);
                    } catch (Exception e) {
                        // A failed launch leaves the saved choice unchanged, so the next tap tries
                        // the same package again. The only way to replace it is a long press.
                        Toast.makeText(context, "App cannot be opened", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    List<String> applicationNames = new ArrayList<>();
                    PackageManager packageManager = getPackageManager();
                    // Returns every installed package, launchable or not. GET_META_DATA also fills
                    // each entry's metadata bundle.
                    List<ApplicationInfo> installedApplications = packageManager.getInstalledApplications(
                            PackageManager.GET_META_DATA);
                    List<ApplicationInfo> notLaunchable = new ArrayList<>();
                    // Collects the entries that have no launcher intent, then drops them with one
                    // removeAll after the loop. The list is not changed while the for-each walks
                    // it.
                    for (ApplicationInfo application : installedApplications) {
                        // check non launchable applications
                        if (context.getPackageManager()
                                .getLaunchIntentForPackage(application.packageName) != null) {
                            continue;
                        }

                        notLaunchable.add(application);
                    }

                    // remove non launchable applications from list of installed applications
                    installedApplications.removeAll(notLaunchable);

                    // sort in alphabet order
                    Collections.sort(installedApplications, new ApplicationInfo.DisplayNameComparator(packageManager));
                    // Builds one label per sorted entry, in the same order. The dialog's which
                    // index points into installedApplications, so the two lists must stay in step,
                    // one label for each entry.
                    for (ApplicationInfo applicationInfo : installedApplications) {
                        try {
                            ApplicationInfo application = getPackageManager().getApplicationInfo(applicationInfo.packageName, MODE_PRIVATE);
                            String appname = getPackageManager().getApplicationLabel(application).toString();
                            applicationNames.add(appname);

                        } catch (PackageManager.NameNotFoundException e) {
                            e.printStackTrace();
                        }
                    }
                    // A tap in the dialog dismisses it, saves the chosen package under
                    // meter_btApp1Pref and redraws the button with that app's icon and label.
                    // Choosing the third label, for example, saves
                    // installedApplications.get(2).packageName.
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setTitle("Select App");
                    builder.setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_spinner_dropdown_item, applicationNames), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            String appsel = installedApplications.get(which).packageName;
                            Log.println(Log.ASSERT, "Appbutton", "App Clicked: " + appsel);
                            SharedPreferences.Editor editor = prefs.edit();
                            editor.putString("meter_btApp1Pref", appsel);
                            // apply updates the in-memory preferences at once and writes to disk
                            // in the background. The click handler's next getString therefore
                            // already sees the new package.
                            editor.apply();
                            try {
                                // Draws the chosen app the same way the restore step does: 110
                                // pixel icon on top, app label as text, transparent background.
                                ApplicationInfo appInfo = getPackageManager().getApplicationInfo(appsel, MODE_PRIVATE);
                                Drawable appIcon = getPackageManager().getApplicationIcon(appsel);
                                String appname = getPackageManager().getApplicationLabel(appInfo).toString();
                                appIcon.setBounds(0, 0, 110, 110);
                                app1Button.setCompoundDrawables(null, appIcon, null, null);
                                app1Button.setText(appname);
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
        // Always opens the picker, even when a package is saved, so a long press is how an
        // assigned slot gets changed. Returning true consumes the press, so no click and no launch
        // follows it.
        app1Button.setOnLongClickListener(new View.OnLongClickListener()
        {
            @Override
            public boolean onLongClick(View v)
            {
                List<String> applicationNames = new ArrayList<>();
                PackageManager packageManager = getPackageManager();
                List<ApplicationInfo> installedApplications = packageManager.getInstalledApplications(
                        PackageManager.GET_META_DATA);
                List<ApplicationInfo> notLaunchable = new ArrayList<>();
                for (ApplicationInfo application : installedApplications) {
                    // check non launchable applications
                    if (context.getPackageManager()
                            .getLaunchIntentForPackage(application.packageName) != null) {
                        continue;
                    }
                    notLaunchable.add(application);
                }
                // remove non launchable applications from list of installed applications
                installedApplications.removeAll(notLaunchable);
                // sort in alphabet order
                Collections.sort(installedApplications, new ApplicationInfo.DisplayNameComparator(packageManager));
                for (ApplicationInfo applicationInfo : installedApplications) {
                    try {
                        ApplicationInfo application = getPackageManager().getApplicationInfo(applicationInfo.packageName, MODE_PRIVATE);
                        String appname = getPackageManager().getApplicationLabel(application).toString();
                        applicationNames.add(appname);
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle("Select App");
                builder.setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_spinner_dropdown_item, applicationNames), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // Same selection flow as the click picker. Only the log text differs, so
                        // the two paths can be told apart in the log.
                        String appsel = installedApplications.get(which).packageName;
                        Log.println(Log.ASSERT, "Appbutton", "App Clicked Longclicked: " + appsel);
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putString("meter_btApp1Pref", appsel);
                        editor.apply();
                        try {
                            ApplicationInfo appInfo = getPackageManager().getApplicationInfo(appsel, MODE_PRIVATE);
                            Drawable appIcon = getPackageManager().getApplicationIcon(appsel);
                            String appname = getPackageManager().getApplicationLabel(appInfo).toString();
                            appIcon.setBounds(0, 0, 110, 110);
                            app1Button.setCompoundDrawables(null, appIcon, null, null);
                            app1Button.setText(appname);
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
        // Slot 2 repeats slot 1 with app2Button and the key meter_btApp2Pref. Restore, launch or
        // pick on click, and re-pick on long press all behave the same way.
        app2Button = findViewById(R.id.btApp2);
        app2Package = (prefs.getString("meter_btApp2Pref", ""));
        if (!app2Package.equals("")) {
            try {
                ApplicationInfo appInfo = getPackageManager().getApplicationInfo(app2Package, MODE_PRIVATE);
                Drawable appIcon = getPackageManager().getApplicationIcon(app2Package);
                String appname = getPackageManager().getApplicationLabel(appInfo).toString();
                appIcon.setBounds(0, 0, 110, 110);
                app2Button.setCompoundDrawables(null, appIcon, null, null);
                app2Button.setText(appname);
                app2Button.setBackgroundColor(Color.TRANSPARENT);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
        // Reads meter_btApp2Pref at tap time, as slot 1 does, so a choice just made in the dialog
        // is used right away.
        app2Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                app2Package = (prefs.getString("meter_btApp2Pref", ""));
                if (!app2Package.equals("")) {
                    try {
                        // The launch leaves this screen. Its pause then finishes the configuration
                        // with RESULT_OK through onPause.
                        Intent intent = getPackageManager().getLaunchIntentForPackage(app2Package);
                        startActivity(intent);
                    } catch (Exception e) {
                        Toast.makeText(context, "App cannot be opened", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    List<String> applicationNames = new ArrayList<>();
                    PackageManager packageManager = getPackageManager();
                    // The picker list is rebuilt on every tap, so apps installed or removed while
                    // this screen is open show up correctly.
                    List<ApplicationInfo> installedApplications = packageManager.getInstalledApplications(
                            PackageManager.GET_META_DATA);
                    List<ApplicationInfo> notLaunchable = new ArrayList<>();
                    for (ApplicationInfo application : installedApplications) {
                        // check non launchable applications
                        if (context.getPackageManager()
                                .getLaunchIntentForPackage(application.packageName) != null) {
                            continue;
                        }

                        notLaunchable.add(application);
                    }

                    // remove non launchable applications from list of installed applications
                    installedApplications.removeAll(notLaunchable);

                    // sort in alphabet order
                    Collections.sort(installedApplications, new ApplicationInfo.DisplayNameComparator(packageManager));
                    for (ApplicationInfo applicationInfo : installedApplications) {
                        try {
                            ApplicationInfo application = getPackageManager().getApplicationInfo(applicationInfo.packageName, MODE_PRIVATE);
                            String appname = getPackageManager().getApplicationLabel(application).toString();
                            applicationNames.add(appname);

                        } catch (PackageManager.NameNotFoundException e) {
                            e.printStackTrace();
                        }
                    }
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setTitle("Select App");
                    builder.setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_spinner_dropdown_item, applicationNames), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            String appsel = installedApplications.get(which).packageName;
                            Log.println(Log.ASSERT, "Appbutton", "App Clicked: " + appsel);
                            SharedPreferences.Editor editor = prefs.edit();
                            // Writes only the slot 2 key. The other five slots keep their own
                            // choices, and one app may be assigned to several slots.
                            editor.putString("meter_btApp2Pref", appsel);
                            editor.apply();
                            try {
                                ApplicationInfo appInfo = getPackageManager().getApplicationInfo(appsel, MODE_PRIVATE);
                                Drawable appIcon = getPackageManager().getApplicationIcon(appsel);
                                String appname = getPackageManager().getApplicationLabel(appInfo).toString();
                                appIcon.setBounds(0, 0, 110, 110);
                                app2Button.setCompoundDrawables(null, appIcon, null, null);
                                app2Button.setText(appname);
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
        // A long press re-picks slot 2 and consumes the event, so the saved app is not launched as
        // well.
        app2Button.setOnLongClickListener(new View.OnLongClickListener()
        {
            @Override
            public boolean onLongClick(View v)
            {
                List<String> applicationNames = new ArrayList<>();
                PackageManager packageManager = getPackageManager();
                List<ApplicationInfo> installedApplications = packageManager.getInstalledApplications(
                        PackageManager.GET_META_DATA);
                List<ApplicationInfo> notLaunchable = new ArrayList<>();
                for (ApplicationInfo application : installedApplications) {
                    // check non launchable applications
                    if (context.getPackageManager()
                            .getLaunchIntentForPackage(application.packageName) != null) {
                        continue;
                    }
                    notLaunchable.add(application);
                }
                // remove non launchable applications from list of installed applications
                installedApplications.removeAll(notLaunchable);
                // sort in alphabet order
                Collections.sort(installedApplications, new ApplicationInfo.DisplayNameComparator(packageManager));
                for (ApplicationInfo applicationInfo : installedApplications) {
                    try {
                        ApplicationInfo application = getPackageManager().getApplicationInfo(applicationInfo.packageName, MODE_PRIVATE);
                        String appname = getPackageManager().getApplicationLabel(application).toString();
                        applicationNames.add(appname);
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle("Select App");
                builder.setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_spinner_dropdown_item, applicationNames), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // Index into the sorted, launchable-only list. It lines up with the labels
                        // only while each label lookup above has succeeded.
                        String appsel = installedApplications.get(which).packageName;
                        Log.println(Log.ASSERT, "Appbutton", "App Clicked Longclicked: " + appsel);
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putString("meter_btApp2Pref", appsel);
                        editor.apply();
                        try {
                            ApplicationInfo appInfo = getPackageManager().getApplicationInfo(appsel, MODE_PRIVATE);
                            Drawable appIcon = getPackageManager().getApplicationIcon(appsel);
                            String appname = getPackageManager().getApplicationLabel(appInfo).toString();
                            appIcon.setBounds(0, 0, 110, 110);
                            app2Button.setCompoundDrawables(null, appIcon, null, null);
                            app2Button.setText(appname);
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
        // Slot 3 follows the same pattern with app3Button and meter_btApp3Pref. An app removed
        // since it was saved leaves the button in its layout look.
        app3Button = findViewById(R.id.btApp3);
        app3Package = (prefs.getString("meter_btApp3Pref", ""));
        if (!app3Package.equals("")) {
            try {
                ApplicationInfo appInfo = getPackageManager().getApplicationInfo(app3Package, MODE_PRIVATE);
                Drawable appIcon = getPackageManager().getApplicationIcon(app3Package);
                String appname = getPackageManager().getApplicationLabel(appInfo).toString();
                appIcon.setBounds(0, 0, 110, 110);
                app3Button.setCompoundDrawables(null, appIcon, null, null);
                app3Button.setText(appname);
                app3Button.setBackgroundColor(Color.TRANSPARENT);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
        // A tap launches the saved slot 3 app, or opens the picker when meter_btApp3Pref is still
        // empty.
        app3Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                app3Package = (prefs.getString("meter_btApp3Pref", ""));
                if (!app3Package.equals("")) {
                    try {
                        Intent intent = getPackageManager().getLaunchIntentForPackage(app3Package);
                        startActivity(intent);
                    } catch (Exception e) {
                        Toast.makeText(context, "App cannot be opened", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    List<String> applicationNames = new ArrayList<>();
                    PackageManager packageManager = getPackageManager();
                    List<ApplicationInfo> installedApplications = packageManager.getInstalledApplications(
                            PackageManager.GET_META_DATA);
                    List<ApplicationInfo> notLaunchable = new ArrayList<>();
                    for (ApplicationInfo application : installedApplications) {
                        // check non launchable applications
                        if (context.getPackageManager()
                                .getLaunchIntentForPackage(application.packageName) != null) {
                            continue;
                        }

                        notLaunchable.add(application);
                    }

                    // remove non launchable applications from list of installed applications
                    installedApplications.removeAll(notLaunchable);

                    // sort in alphabet order
                    Collections.sort(installedApplications, new ApplicationInfo.DisplayNameComparator(packageManager));
                    for (ApplicationInfo applicationInfo : installedApplications) {
                        try {
                            ApplicationInfo application = getPackageManager().getApplicationInfo(applicationInfo.packageName, MODE_PRIVATE);
                            String appname = getPackageManager().getApplicationLabel(application).toString();
                            applicationNames.add(appname);

                        } catch (PackageManager.NameNotFoundException e) {
                            e.printStackTrace();
                        }
                    }
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setTitle("Select App");
                    builder.setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_spinner_dropdown_item, applicationNames), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            String appsel = installedApplications.get(which).packageName;
                            Log.println(Log.ASSERT, "Appbutton", "App Clicked: " + appsel);
                            SharedPreferences.Editor editor = prefs.edit();
                            // Saves the slot 3 choice. The next tap's fresh getString reads it
                            // back immediately.
                            editor.putString("meter_btApp3Pref", appsel);
                            editor.apply();
                            try {
                                ApplicationInfo appInfo = getPackageManager().getApplicationInfo(appsel, MODE_PRIVATE);
                                Drawable appIcon = getPackageManager().getApplicationIcon(appsel);
                                String appname = getPackageManager().getApplicationLabel(appInfo).toString();
                                appIcon.setBounds(0, 0, 110, 110);
                                app3Button.setCompoundDrawables(null, appIcon, null, null);
                                app3Button.setText(appname);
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
        // Long press always offers the picker for slot 3 and returns true to stop a click from
        // following.
        app3Button.setOnLongClickListener(new View.OnLongClickListener()
        {
            @Override
            public boolean onLongClick(View v)
            {
                List<String> applicationNames = new ArrayList<>();
                PackageManager packageManager = getPackageManager();
                List<ApplicationInfo> installedApplications = packageManager.getInstalledApplications(
                        PackageManager.GET_META_DATA);
                List<ApplicationInfo> notLaunchable = new ArrayList<>();
                for (ApplicationInfo application : installedApplications) {
                    // check non launchable applications
                    if (context.getPackageManager()
                            .getLaunchIntentForPackage(application.packageName) != null) {
                        continue;
                    }
                    notLaunchable.add(application);
                }
                // remove non launchable applications from list of installed applications
                installedApplications.removeAll(notLaunchable);
                // sort in alphabet order
                Collections.sort(installedApplications, new ApplicationInfo.DisplayNameComparator(packageManager));
                for (ApplicationInfo applicationInfo : installedApplications) {
                    try {
                        ApplicationInfo application = getPackageManager().getApplicationInfo(applicationInfo.packageName, MODE_PRIVATE);
                        String appname = getPackageManager().getApplicationLabel(application).toString();
                        applicationNames.add(appname);
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle("Select App");
                builder.setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_spinner_dropdown_item, applicationNames), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        String appsel = installedApplications.get(which).packageName;
                        Log.println(Log.ASSERT, "Appbutton", "App Clicked Longclicked: " + appsel);
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putString("meter_btApp3Pref", appsel);
                        editor.apply();
                        try {
                            ApplicationInfo appInfo = getPackageManager().getApplicationInfo(appsel, MODE_PRIVATE);
                            Drawable appIcon = getPackageManager().getApplicationIcon(appsel);
                            String appname = getPackageManager().getApplicationLabel(appInfo).toString();
                            appIcon.setBounds(0, 0, 110, 110);
                            app3Button.setCompoundDrawables(null, appIcon, null, null);
                            app3Button.setText(appname);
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
        // Slot 4 follows the same pattern with app4Button and meter_btApp4Pref.
        app4Button = findViewById(R.id.btApp4);
        app4Package = (prefs.getString("meter_btApp4Pref", ""));
        if (!app4Package.equals("")) {
            try {
                ApplicationInfo appInfo = getPackageManager().getApplicationInfo(app4Package, MODE_PRIVATE);
                Drawable appIcon = getPackageManager().getApplicationIcon(app4Package);
                String appname = getPackageManager().getApplicationLabel(appInfo).toString();
                appIcon.setBounds(0, 0, 110, 110);
                app4Button.setCompoundDrawables(null, appIcon, null, null);
                app4Button.setText(appname);
                app4Button.setBackgroundColor(Color.TRANSPARENT);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
        // The tap path for slot 4: launch when a package is saved, picker otherwise. A failed
        // launch shows a toast and keeps the choice.
        app4Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                app4Package = (prefs.getString("meter_btApp4Pref", ""));
                if (!app4Package.equals("")) {
                    try {
                        Intent intent = getPackageManager().getLaunchIntentForPackage(app4Package);
                        startActivity(intent);
                    } catch (Exception e) {
                        Toast.makeText(context, "App cannot be opened", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    List<String> applicationNames = new ArrayList<>();
                    PackageManager packageManager = getPackageManager();
                    List<ApplicationInfo> installedApplications = packageManager.getInstalledApplications(
                            PackageManager.GET_META_DATA);
                    List<ApplicationInfo> notLaunchable = new ArrayList<>();
                    for (ApplicationInfo application : installedApplications) {
                        // check non launchable applications
                        if (context.getPackageManager()
                                .getLaunchIntentForPackage(application.packageName) != null) {
                            continue;
                        }

                        notLaunchable.add(application);
                    }

                    // remove non launchable applications from list of installed applications
                    installedApplications.removeAll(notLaunchable);

                    // sort in alphabet order
                    Collections.sort(installedApplications, new ApplicationInfo.DisplayNameComparator(packageManager));
                    // One label per remaining entry, in sorted order, so list position and dialog
                    // position match.
                    for (ApplicationInfo applicationInfo : installedApplications) {
                        try {
                            ApplicationInfo application = getPackageManager().getApplicationInfo(applicationInfo.packageName, MODE_PRIVATE);
                            String appname = getPackageManager().getApplicationLabel(application).toString();
                            applicationNames.add(appname);

                        } catch (PackageManager.NameNotFoundException e) {
                            e.printStackTrace();
                        }
                    }
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setTitle("Select App");
                    builder.setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_spinner_dropdown_item, applicationNames), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            String appsel = installedApplications.get(which).packageName;
                            Log.println(Log.ASSERT, "Appbutton", "App Clicked: " + appsel);
                            SharedPreferences.Editor editor = prefs.edit();
                            // Saves the slot 4 choice under its own key and then redraws only
                            // app4Button.
                            editor.putString("meter_btApp4Pref", appsel);
                            editor.apply();
                            try {
                                ApplicationInfo appInfo = getPackageManager().getApplicationInfo(appsel, MODE_PRIVATE);
                                Drawable appIcon = getPackageManager().getApplicationIcon(appsel);
                                String appname = getPackageManager().getApplicationLabel(appInfo).toString();
                                appIcon.setBounds(0, 0, 110, 110);
                                app4Button.setCompoundDrawables(null, appIcon, null, null);
                                app4Button.setText(appname);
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
        // Long press re-picks slot 4 and consumes the event.
        app4Button.setOnLongClickListener(new View.OnLongClickListener()
        {
            @Override
            public boolean onLongClick(View v)
            {
                List<String> applicationNames = new ArrayList<>();
                PackageManager packageManager = getPackageManager();
                List<ApplicationInfo> installedApplications = packageManager.getInstalledApplications(
                        PackageManager.GET_META_DATA);
                List<ApplicationInfo> notLaunchable = new ArrayList<>();
                for (ApplicationInfo application : installedApplications) {
                    // check non launchable applications
                    if (context.getPackageManager()
                            .getLaunchIntentForPackage(application.packageName) != null) {
                        continue;
                    }
                    notLaunchable.add(application);
                }
                // remove non launchable applications from list of installed applications
                installedApplications.removeAll(notLaunchable);
                // sort in alphabet order
                Collections.sort(installedApplications, new ApplicationInfo.DisplayNameComparator(packageManager));
                for (ApplicationInfo applicationInfo : installedApplications) {
                    try {
                        ApplicationInfo application = getPackageManager().getApplicationInfo(applicationInfo.packageName, MODE_PRIVATE);
                        String appname = getPackageManager().getApplicationLabel(application).toString();
                        applicationNames.add(appname);
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle("Select App");
                builder.setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_spinner_dropdown_item, applicationNames), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        String appsel = installedApplications.get(which).packageName;
                        Log.println(Log.ASSERT, "Appbutton", "App Clicked Longclicked: " + appsel);
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putString("meter_btApp4Pref", appsel);
                        editor.apply();
                        try {
                            ApplicationInfo appInfo = getPackageManager().getApplicationInfo(appsel, MODE_PRIVATE);
                            Drawable appIcon = getPackageManager().getApplicationIcon(appsel);
                            String appname = getPackageManager().getApplicationLabel(appInfo).toString();
                            appIcon.setBounds(0, 0, 110, 110);
                            app4Button.setCompoundDrawables(null, appIcon, null, null);
                            app4Button.setText(appname);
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
        // Slot 5 follows the same pattern with app5Button and meter_btApp5Pref.
        app5Button = findViewById(R.id.btApp5);
        app5Package = (prefs.getString("meter_btApp5Pref", ""));
        if (!app5Package.equals("")) {
            try {
                ApplicationInfo appInfo = getPackageManager().getApplicationInfo(app5Package, MODE_PRIVATE);
                Drawable appIcon = getPackageManager().getApplicationIcon(app5Package);
                String appname = getPackageManager().getApplicationLabel(appInfo).toString();
                appIcon.setBounds(0, 0, 110, 110);
                app5Button.setCompoundDrawables(null, appIcon, null, null);
                app5Button.setText(appname);
                app5Button.setBackgroundColor(Color.TRANSPARENT);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
        // Reads meter_btApp5Pref fresh on each tap. An empty value opens the picker.
        app5Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                app5Package = (prefs.getString("meter_btApp5Pref", ""));
                if (!app5Package.equals("")) {
                    try {
                        Intent intent = getPackageManager().getLaunchIntentForPackage(app5Package);
                        startActivity(intent);
                    } catch (Exception e) {
                        Toast.makeText(context, "App cannot be opened", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    List<String> applicationNames = new ArrayList<>();
                    PackageManager packageManager = getPackageManager();
                    List<ApplicationInfo> installedApplications = packageManager.getInstalledApplications(
                            PackageManager.GET_META_DATA);
                    List<ApplicationInfo> notLaunchable = new ArrayList<>();
                    for (ApplicationInfo application : installedApplications) {
                        // check non launchable applications
                        if (context.getPackageManager()
                                .getLaunchIntentForPackage(application.packageName) != null) {
                            continue;
                        }

                        notLaunchable.add(application);
                    }

                    // remove non launchable applications from list of installed applications
                    installedApplications.removeAll(notLaunchable);

                    // sort in alphabet order
                    Collections.sort(installedApplications, new ApplicationInfo.DisplayNameComparator(packageManager));
                    for (ApplicationInfo applicationInfo : installedApplications) {
                        try {
                            ApplicationInfo application = getPackageManager().getApplicationInfo(applicationInfo.packageName, MODE_PRIVATE);
                            String appname = getPackageManager().getApplicationLabel(application).toString();
                            applicationNames.add(appname);

                        } catch (PackageManager.NameNotFoundException e) {
                            e.printStackTrace();
                        }
                    }
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setTitle("Select App");
                    builder.setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_spinner_dropdown_item, applicationNames), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            String appsel = installedApplications.get(which).packageName;
                            Log.println(Log.ASSERT, "Appbutton", "App Clicked: " + appsel);
                            SharedPreferences.Editor editor = prefs.edit();
                            // Saves the slot 5 choice. The icon redraw after it uses the same 110
                            // pixel bounds as the restore step.
                            editor.putString("meter_btApp5Pref", appsel);
                            editor.apply();
                            try {
                                ApplicationInfo appInfo = getPackageManager().getApplicationInfo(appsel, MODE_PRIVATE);
                                Drawable appIcon = getPackageManager().getApplicationIcon(appsel);
                                String appname = getPackageManager().getApplicationLabel(appInfo).toString();
                                appIcon.setBounds(0, 0, 110, 110);
                                app5Button.setCompoundDrawables(null, appIcon, null, null);
                                app5Button.setText(appname);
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
        // Long press re-picks slot 5 and returns true, so no launch follows.
        app5Button.setOnLongClickListener(new View.OnLongClickListener()
        {
            @Override
            public boolean onLongClick(View v) {
                List<String> applicationNames = new ArrayList<>();
                PackageManager packageManager = getPackageManager();
                List<ApplicationInfo> installedApplications = packageManager.getInstalledApplications(
                        PackageManager.GET_META_DATA);
                List<ApplicationInfo> notLaunchable = new ArrayList<>();
                for (ApplicationInfo application : installedApplications) {
                    // check non launchable applications
                    if (context.getPackageManager()
                            .getLaunchIntentForPackage(application.packageName) != null) {
                        continue;
                    }
                    notLaunchable.add(application);
                }
                // remove non launchable applications from list of installed applications
                installedApplications.removeAll(notLaunchable);
                // sort in alphabet order
                Collections.sort(installedApplications, new ApplicationInfo.DisplayNameComparator(packageManager));
                for (ApplicationInfo applicationInfo : installedApplications) {
                    try {
                        ApplicationInfo application = getPackageManager().getApplicationInfo(applicationInfo.packageName, MODE_PRIVATE);
                        String appname = getPackageManager().getApplicationLabel(application).toString();
                        applicationNames.add(appname);
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle("Select App");
                builder.setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_spinner_dropdown_item, applicationNames), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        String appsel = installedApplications.get(which).packageName;
                        Log.println(Log.ASSERT, "Appbutton", "App Clicked Longclicked: " + appsel);
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putString("meter_btApp5Pref", appsel);
                        editor.apply();
                        try {
                            ApplicationInfo appInfo = getPackageManager().getApplicationInfo(appsel, MODE_PRIVATE);
                            Drawable appIcon = getPackageManager().getApplicationIcon(appsel);
                            String appname = getPackageManager().getApplicationLabel(appInfo).toString();
                            appIcon.setBounds(0, 0, 110, 110);
                            app5Button.setCompoundDrawables(null, appIcon, null, null);
                            app5Button.setText(appname);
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
        // Slot 6, the last shortcut, follows the same pattern with app6Button and
        // meter_btApp6Pref.
        app6Button = findViewById(R.id.btApp6);
        app6Package = (prefs.getString("meter_btApp6Pref", ""));
        if (!app6Package.equals("")) {
            try {
                ApplicationInfo appInfo = getPackageManager().getApplicationInfo(app6Package, MODE_PRIVATE);
                Drawable appIcon = getPackageManager().getApplicationIcon(app6Package);
                String appname = getPackageManager().getApplicationLabel(appInfo).toString();
                appIcon.setBounds(0, 0, 110, 110);
                app6Button.setCompoundDrawables(null, appIcon, null, null);
                app6Button.setText(appname);
                app6Button.setBackgroundColor(Color.TRANSPARENT);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
        // Tap path for slot 6, identical to the other slots apart from its button and key.
        app6Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                app6Package = (prefs.getString("meter_btApp6Pref", ""));
                if (!app6Package.equals("")) {
                    try {
                        Intent intent = getPackageManager().getLaunchIntentForPackage(app6Package);
                        startActivity(intent);
                    } catch (Exception e) {
                        Toast.makeText(context, "App cannot be opened", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    List<String> applicationNames = new ArrayList<>();
                    PackageManager packageManager = getPackageManager();
                    List<ApplicationInfo> installedApplications = packageManager.getInstalledApplications(
                            PackageManager.GET_META_DATA);
                    List<ApplicationInfo> notLaunchable = new ArrayList<>();
                    for (ApplicationInfo application : installedApplications) {
                        // check non launchable applications
                        if (context.getPackageManager()
                                .getLaunchIntentForPackage(application.packageName) != null) {
                            continue;
                        }

                        notLaunchable.add(application);
                    }

                    // remove non launchable applications from list of installed applications
                    installedApplications.removeAll(notLaunchable);

                    // sort in alphabet order
                    Collections.sort(installedApplications, new ApplicationInfo.DisplayNameComparator(packageManager));
                    for (ApplicationInfo applicationInfo : installedApplications) {
                        try {
                            ApplicationInfo application = getPackageManager().getApplicationInfo(applicationInfo.packageName, MODE_PRIVATE);
                            String appname = getPackageManager().getApplicationLabel(application).toString();
                            applicationNames.add(appname);

                        } catch (PackageManager.NameNotFoundException e) {
                            e.printStackTrace();
                        }
                    }
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setTitle("Select App");
                    builder.setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_spinner_dropdown_item, applicationNames), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            String appsel = installedApplications.get(which).packageName;
                            Log.println(Log.ASSERT, "Appbutton", "App Clicked: " + appsel);
                            SharedPreferences.Editor editor = prefs.edit();
                            // Saves the slot 6 choice under its own key.
                            editor.putString("meter_btApp6Pref", appsel);
                            editor.apply();
                            try {
                                ApplicationInfo appInfo = getPackageManager().getApplicationInfo(appsel, MODE_PRIVATE);
                                Drawable appIcon = getPackageManager().getApplicationIcon(appsel);
                                String appname = getPackageManager().getApplicationLabel(appInfo).toString();
                                appIcon.setBounds(0, 0, 110, 110);
                                app6Button.setCompoundDrawables(null, appIcon, null, null);
                                app6Button.setText(appname);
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
        // Long press re-picks slot 6 and consumes the event.
        app6Button.setOnLongClickListener(new View.OnLongClickListener()
        {
            @Override
            public boolean onLongClick(View v) {
                List<String> applicationNames = new ArrayList<>();
                PackageManager packageManager = getPackageManager();
                List<ApplicationInfo> installedApplications = packageManager.getInstalledApplications(
                        PackageManager.GET_META_DATA);
                List<ApplicationInfo> notLaunchable = new ArrayList<>();
                for (ApplicationInfo application : installedApplications) {
                    // check non launchable applications
                    if (context.getPackageManager()
                            .getLaunchIntentForPackage(application.packageName) != null) {
                        continue;
                    }
                    notLaunchable.add(application);
                }
                // remove non launchable applications from list of installed applications
                installedApplications.removeAll(notLaunchable);
                // sort in alphabet order
                Collections.sort(installedApplications, new ApplicationInfo.DisplayNameComparator(packageManager));
                for (ApplicationInfo applicationInfo : installedApplications) {
                    try {
                        ApplicationInfo application = getPackageManager().getApplicationInfo(applicationInfo.packageName, MODE_PRIVATE);
                        String appname = getPackageManager().getApplicationLabel(application).toString();
                        applicationNames.add(appname);
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle("Select App");
                builder.setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_spinner_dropdown_item, applicationNames), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        String appsel = installedApplications.get(which).packageName;
                        Log.println(Log.ASSERT, "Appbutton", "App Clicked Longclicked: " + appsel);
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putString("meter_btApp6Pref", appsel);
                        editor.apply();
                        try {
                            ApplicationInfo appInfo = getPackageManager().getApplicationInfo(appsel, MODE_PRIVATE);
                            Drawable appIcon = getPackageManager().getApplicationIcon(appsel);
                            String appname = getPackageManager().getApplicationLabel(appInfo).toString();
                            appIcon.setBounds(0, 0, 110, 110);
                            app6Button.setCompoundDrawables(null, appIcon, null, null);
                            app6Button.setText(appname);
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

        // Loads the saved text before the watcher is attached, so setting it here does not write
        // the same value back. A missing key gives an empty field.
        String meter_perstext1 = prefs.getString("meter_perstext1", "");
        personText.setText(meter_perstext1);
        personText.addTextChangedListener(new TextWatcher() {
            // Writes the full field text to meter_perstext1 after every edit, so each keystroke
            // produces one apply. Clearing the field stores an empty string, which reads back the
            // same as never set.
            public void afterTextChanged(Editable s) {
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("meter_perstext1", s.toString());
                editor.apply();
            }

            // Required by the TextWatcher interface; only afterTextChanged does any work.
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

        });

        // Applies the saved state before the listener is set, so restoring the switch does not
        // fire onCheckedChanged and rewrite the value. A missing key reads as false and leaves the
        // switch off.
        if (prefs.getBoolean("meter_perspective", false)) {
            perspectiveSwitch.setChecked(true);
        } else {
            perspectiveSwitch.setChecked(false);
        }
        // Saves meter_perspective equal to the new checked state. Both branches open the same CWW
        // file and differ only in the boolean they store.
        perspectiveSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SharedPreferences.Editor editor;
                if (isChecked) {
                    editor = getSharedPreferences("CWW", MODE_PRIVATE).edit();
                    editor.putBoolean("meter_perspective", true);

                } else {
                    editor = getSharedPreferences("CWW", MODE_PRIVATE).edit();
                    editor.putBoolean("meter_perspective", false);

                }
                editor.apply();
            }
        });

        // Same restore-then-listen order for meter_secswitch. The default false leaves the seconds
        // switch off.
        if (prefs.getBoolean("meter_secswitch", false)) {
            secondsSwitch.setChecked(true);
        } else {
            secondsSwitch.setChecked(false);
        }
        // Saves the seconds switch under meter_secswitch. apply keeps the disk write off the main
        // thread.
        secondsSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SharedPreferences.Editor editor;
                if (isChecked) {
                    editor = getSharedPreferences("CWW", MODE_PRIVATE).edit();
                    editor.putBoolean("meter_secswitch", true);

                } else {
                    editor = getSharedPreferences("CWW", MODE_PRIVATE).edit();
                    editor.putBoolean("meter_secswitch", false);

                }
                editor.apply();
            }
        });

        // Same restore-then-listen order for meter_24h. The default false leaves the switch off.
        if (prefs.getBoolean("meter_24h", false)) {
            hour24Switch.setChecked(true);
        } else {
            hour24Switch.setChecked(false);
        }
        // Saves the 24-hour switch under meter_24h with the same two-branch pattern as the other
        // switches.
        hour24Switch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SharedPreferences.Editor editor;
                if (isChecked) {
                    editor = getSharedPreferences("CWW", MODE_PRIVATE).edit();
                    editor.putBoolean("meter_24h", true);

                } else {
                    editor = getSharedPreferences("CWW", MODE_PRIVATE).edit();
                    editor.putBoolean("meter_24h", false);

                }
                editor.apply();
            }
        });


        // Replaces the earlier cancel with RESULT_OK and resultIntent now that setup has
        // succeeded. Leaving with back from here on also reports success and the widget id to the
        // host.
        setResult(RESULT_OK, resultIntent);
        // Marks the id as configured so removeStaleWidgets keeps it. When the id is
        // INVALID_APPWIDGET_ID, as after a widget tap reopens this screen, no flag is written.
        if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
            // The key format matches removeStaleWidgets exactly; id 42, for example, gives
            // appwidget42_configured.
            String widgetPrefKey = String.format(Locale.ENGLISH, "appwidget%d_configured", appWidgetId);
            getSharedPreferences("CWW", MODE_PRIVATE).edit().putBoolean(widgetPrefKey, true).apply();
        }

        // Runs after the flag write. apply has already updated the in-memory preferences, so the
        // current id reads as configured here.
        removeStaleWidgets();
    }

    /**
     * Reshapes the window once it is attached, when the decor view has WindowManager layout params
     * to change. The window gets full screen width, 60 percent of the display height and no
     * dimming behind it. On a display 2400 pixels high, the height becomes 1440.
     */
    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        View view = getWindow().getDecorView();
        WindowManager.LayoutParams layoutParams = (WindowManager.LayoutParams) view.getLayoutParams();
        // A raw gravity value, used as it is. The x and y offsets of 0 leave the window exactly
        // where that gravity places it.
        layoutParams.gravity = 81;
        layoutParams.x =0;
        layoutParams.y = 0;
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        // The int cast truncates, so 2341 * 0.6 = 1404.6 becomes a height of 1404.
        layoutParams.height = (int) (getResources().getDisplayMetrics().heightPixels * 0.6);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        // The params were edited in place after the window was added, so updateViewLayout must be
        // called for the window to take the new size, position and flags.
        getWindowManager().updateViewLayout(view, layoutParams);
    }

    /**
     * Order matters. The cancel result, widgetManager and remoteViews must exist before
     * setupViews, which sets RESULT_OK and installs the add handler that uses both objects.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Sets a cancel result first. A host that launched this screen for a new widget then
        // receives RESULT_CANCELED if the activity ends before any later result is set.
        setResult(RESULT_CANCELED);
        setContentView(R.layout.activity_meter_widget_configure);
        widgetManager = AppWidgetManager.getInstance(this);
        remoteViews = new RemoteViews(getPackageName(), R.layout.meter_widget);
        // A launch without the extra, such as the widget tap set up by the add button, yields
        // INVALID_APPWIDGET_ID.
        appWidgetId = this.getIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        resultIntent = new Intent();
        resultIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        // Sets the same cancel result again, now carrying the id, so the host can match the cancel
        // to its widget.
        setResult(RESULT_CANCELED, resultIntent);
        // From API 26 on, a service meant to run in the foreground is started with
        // startForegroundService. Older releases only have startService.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            MeterWidgetConfigureActivity.this.context.startForegroundService(
                    new Intent(MeterWidgetConfigureActivity.this.context, ForegroundService.class));
        }else
        {

            MeterWidgetConfigureActivity.this.context.startService(
                    new Intent(MeterWidgetConfigureActivity.this.context, ForegroundService.class));
        }
        // Never true, so the screen also stays open without a widget id
        if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID && appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            finish();
        }

        BatteryOptimizer.checkAndRequest(context);

        // Called last, because setupViews reads appWidgetId and resultIntent and needs the content
        // view set above.
        setupViews();
    }

    /**
     * Only logs before and after the superclass call. Nothing is released here, so a runnable
     * already posted by the add button still runs after destruction.
     */
    @Override
    public void onDestroy() {
        Log.println(Log.ASSERT, "clockwidget", "----------------------In ONDESTROY CONFIGURE starting alarm ------------------------------------");
        super.onDestroy();
        Log.println(Log.ASSERT, "clockwidget", "On Destroy - Configure");
    }

    /**
     * Runs on every pause, including the one that finish itself causes when the add button exits.
     */
    @Override
    public void onPause() {
        super.onPause();
        Log.println(Log.ASSERT, "clockwidget", "On Pause - Configure");
        // A rotation pauses this screen only to make it again, so it commits nothing.
        if (isChangingConfigurations()) return;
        // Any other pause runs the add-button path, which finishes this screen with RESULT_OK and
        // posts another delayed widget update. Pauses include launching a shortcut app, opening the
        // battery dialog and opening the purchase screen. Each pause posts its own update.
        addButton.performClick();
    }

    /**
     * Logs the stop and whether mainActivity is a PurchaseActivity. instanceof yields false for a
     * null reference, so a null field logs the NOT ACTIVE line.
     */
    @Override
    public void onStop() {
        super.onStop();
        Log.println(Log.ASSERT, "clockwidget", "On Stop - Configure");
        Log.println(Log.ASSERT, "clockwidget", mainActivity instanceof PurchaseActivity ? "***MainActivity is ACTIVE" : "***MainActivity is NOT ACTIVE");
    }

}
