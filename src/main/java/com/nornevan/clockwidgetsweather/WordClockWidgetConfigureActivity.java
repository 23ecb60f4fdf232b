/*
 * Configuration screen for a word clock widget: it reads the widget id from the launching intent
 * and hands it back as the activity result, as an app widget host expects from a configure
 * activity. onCreate sets a cancel result, starts a foreground service and calls setupViews, which
 * ties each control to the shared preferences file CWW: a perspective switch, a font spinner, six
 * app-shortcut slots and a battery-optimization button, plus a banner ad. Each choice is written
 * with apply the moment it changes, so leaving the screen saves nothing. Leaving only settles the
 * result and schedules widget updates. The Add path (a tap, the purchase button, or any pause that
 * is not a rotation) returns RESULT_OK, finishes, and a second later pushes the wordclock_widget
 * layout to the widget. Before setup returns, the current id is flagged as configured in CWW and
 * checkWidgetIds frees every other id of this provider that lacks the flag.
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
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.RemoteViews;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.Toast;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;

import com.google.android.gms.ads.AdRequest;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import widget.WordClockWidget;

import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

import app.clockwidget.BatteryOptimizer;

/**
 * The configuration screen for the {@link widget.WordClockWidget WordClockWidget} AppWidget.
 */
public class WordClockWidgetConfigureActivity extends Activity {

    int counter =0;
    /**
     * Id of the widget being configured, read in onCreate from EXTRA_APPWIDGET_ID. It is
     * AppWidgetManager.INVALID_APPWIDGET_ID when the extra is absent, as when the screen is opened
     * by the widget's imageView5 tap, whose intent carries no id. The delayed Add runnable and the
     * configured-flag write at the end of setupViews both read it.
     */
    public int widgetId;
    /**
     * Result for the caller; it carries the widget id. onCreate sends it with RESULT_CANCELED and
     * setupViews sends it again with RESULT_OK, so once setup has finished a plain back press also
     * reports success.
     */
    public Intent resultIntent;
    /**
     * Assigned while the activity object is constructed, so it is this activity itself. The
     * anonymous listeners use it as their Context, interchangeably with
     * WordClockWidgetConfigureActivity.this.
     */
    Context context=this;
    /**
     * Mirrors the boolean wordclock_perspective in CWW: setupViews restores the switch from the
     * preference, and its listener writes every toggle back.
     */
    private Switch perspectiveSwitch;
    private Boolean perspectiveEnabled;
    /**
     * Font picker; spinner position p corresponds to the stored wordclock_font value p + 1, so
     * stored font numbers start at 1.
     */
    private Spinner fontSpinner;
    /**
     * Ten labels shown by the spinner; their order fixes the number saved, e.g. "Font 4" sits at
     * position 3 and is stored as 4.
     */
    private static final String[] fontNames = {"Font 1","Font 2","Font 3","Font 4","Font 5","Font 6","Font 7","Font 8","Font 9","Font 10"};

    /**
     * Only read by the onStop log, where instanceof yields false while the field holds null.
     */
    Activity mainActivity;

    /**
     * addButton is also clicked from code, by mainButton and by onPause, so its listener runs for
     * a manual tap, for the purchase button and for every pause that is not a rotation.
     */
    private Button addButton, mainButton;

    /**
     * Six app-shortcut slots. Slot N shows the icon and label of the package stored under
     * wordclock_btAppNPref, launches that package on tap, and opens an app picker on long press or
     * when the slot is empty.
     */
    private Button app1Button,app2Button,app3Button,app4Button,app5Button,app6Button;
    /**
     * Cached copies of the slot preferences. Each tap listener rereads its key into the field
     * before using it, so a pick made in the dialog is seen on the very next tap.
     */
    private String app1Package,app2Package,app3Package,app4Package,app5Package,app6Package;
    /**
     * Assigned in onCreate and again in setupViews; the delayed Add runnable still uses it after
     * the activity has finished.
     */
    private AppWidgetManager appWidgetManager;
    /**
     * The Add runnable reads this field when it fires, not when it is posted, so it sees whatever
     * layout object the field holds one second after the tap.
     */
    private RemoteViews remoteViews;
    private final int requestCode=123;
    /**
     * Banner ad view from the layout; setupViews loads one ad request into it.
     */
    private AdView adView;
    /**
     * Opens the system prompt that exempts this package from battery optimization, or confirms by
     * toast that the exemption is already in place.
     */
    private Button powerButton;

    /**
     * Scans every widget id bound to the WordClockWidget provider and frees each id whose
     * appwidget<id>_configured flag in CWW is false or missing, through an AppWidgetHost with host
     * id 1. setupViews calls it right after flagging the current widgetId, so a valid current id
     * survives. Example: ids {5, 7} with only appwidget5_configured true keep 5 and delete 7. The
     * outcome is only logged; an empty id array logs NOT OK and deletes nothing.
     */
    private void checkWidgetIds()
    {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);
        // A host object made only to call deleteAppWidgetId; it is never started and is dropped
        // when the method returns.
        AppWidgetHost appWidgetHost = new AppWidgetHost(this, 1);
        SharedPreferences prefs = getSharedPreferences("CWW", 0);
        int[] widgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(this, WordClockWidget.class));
        boolean isWidgetAlive = false;
        for (int widgetId : widgetIds) {
            Log.println(Log.ASSERT, "configure", "Checking WidgetId " + widgetId);
            // The key pattern and Locale.ENGLISH must stay identical to the writer at the end of
            // setupViews. If they differed, every configured widget would read false here and be
            // deleted.
            boolean isConfigured = prefs.getBoolean(String.format(Locale.ENGLISH, "appwidget%d_configured", widgetId), false);
            if (isConfigured) {
                // One configured id is enough to log OK, even if other ids in the same loop are
                // deleted.
                isWidgetAlive = true;
            } else {
                // The check looks only at the flag, so any id without it is freed. That includes
                // an id whose configure screen was cancelled and an id whose own screen has not
                // finished setup yet.
                appWidgetHost.deleteAppWidgetId(widgetId);
            }
        }
        // Log.ASSERT is the highest log priority, so this and the other ASSERT lines show in
        // logcat whatever the filter level.
        Log.println(Log.ASSERT, "configure", isWidgetAlive?"WidgetId OK":"WidgetId NOT OK DELETED");
    }

    /**
     * Binds every control after setContentView. It reads stored choices from CWW into the views,
     * attaches listeners that write changes back at once, and starts the ad. Then it sets
     * RESULT_OK, flags widgetId as configured and prunes unconfigured ids. It must run after
     * onCreate has read widgetId and built resultIntent, which its last steps use.
     */
    private void setupViews()
    {
        // The cancel result stands until the RESULT_OK near the end of this method.
        setResult(RESULT_CANCELED);
        appWidgetManager = AppWidgetManager.getInstance(this);
        // Replaces the wordclock_widget RemoteViews created in onCreate with a fresh one. The Add
        // runnable pushes it to widgetId.
        remoteViews = new RemoteViews(this.getPackageName(), R.layout.wordclock_widget);
        perspectiveSwitch = (Switch)findViewById(R.id.switch1);
        // Read before the stored preference is applied further down, so this captures the layout's
        // initial checked state, not the saved one.
        perspectiveEnabled = perspectiveSwitch.isChecked();
        fontSpinner= (Spinner)findViewById(R.id.spinner1);
        // The closed spinner uses simple_spinner_item and the open list uses the dropdown resource
        // set on the next line.
        ArrayAdapter adapter = new ArrayAdapter(this, android.R.layout.simple_spinner_item, fontNames);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        fontSpinner.setAdapter(adapter);
// Initialize the Mobile Ads SDK.
        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {}
        });
        //Banner Ad Code
        adView = findViewById(R.id.adView);
        // Built with default options and loaded at once, without waiting for MobileAds
        // initialization, whose completion callback above is empty.
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);

        powerButton=findViewById(R.id.btPower);
        // Works whether or not the exemption exists; the check is repeated on every tap, so
        // revoking it in system settings is noticed the next time.
        powerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // This settings intent is replaced below before any startActivity, so the
                // per-package request screen is the only one this listener opens.
                Intent intent = new Intent();
                intent.setAction(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
                PowerManager pm = (PowerManager) context.getSystemService(POWER_SERVICE);
                // True when the system already exempts this package from battery optimization;
                // then only the confirming toast is shown.
                boolean isIgnoringOptimizations = pm.isIgnoringBatteryOptimizations(getPackageName());
                if (isIgnoringOptimizations)
                    Toast.makeText(context, "Battery Optimization is Off, Clocks should run fine", Toast.LENGTH_LONG).show();
                else {
                    for (int i = 0; i < 2; i++)
                        Toast.makeText(context, "Please Allow to stop Battery Optimization for Clocks to work", Toast.LENGTH_LONG).show();
                    // The package: URI names this app for the system prompt. Starting it pauses
                    // this screen, and onPause then runs the Add path, so the screen returns
                    // RESULT_OK and closes behind the prompt.
                    intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                            Uri.parse("package:" + getPackageName()));
                    startActivity(intent);

                }
            }
        });
        addButton = (Button)findViewById(R.id.btAdd);
        // Schedules the widget update, then immediately sets the result and finishes. The update
        // therefore runs after the screen is gone, using only fields and the package name, never
        // views.
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)

            {
                // Handler() binds to the looper of the calling thread, here the UI thread, so the
                // runnable runs there 1000 ms later, well after finish() below has returned.
                Handler h=new Handler();
                h.postDelayed(new Runnable(){
                    @Override
                    public void run()
                    {
                        try
                        {

                            Intent intent=new Intent("android.intent.action.VIEW", Uri.parse(""));
                            // FLAG_IMMUTABLE lets the widget host fire this intent but not alter
                            // it. Both PendingIntents in this block use request code 0, but their
                            // intents differ in action and component, so they do not replace each
                            // other.
                            PendingIntent pendingIntent=PendingIntent.getActivity(WordClockWidgetConfigureActivity.this, 0, intent, PendingIntent.FLAG_IMMUTABLE);
                            // This refers to the field remoteViews, which holds the
                            // wordclock_widget layout set in setupViews, and applies it to this
                            // one widget id. The local of the same name declared a few lines below
                            // does not shadow it yet.
                            remoteViews.setOnClickPendingIntent(R.id.imageView5, pendingIntent);
                            // Applies the field layout to this one widget id. The provider-wide
                            // update below replaces the views of every instance, this one
                            // included, so this binding does not last.
                            appWidgetManager.updateAppWidget(widgetId, remoteViews);

                            // Addresses every instance of the WordClockWidget provider in one
                            // call.
                            ComponentName thisWidget = new ComponentName(context, WordClockWidget.class);
                            // A layout built from scratch, so it holds only the click binding
                            // added next; from here to the end of the try block, remoteViews names
                            // this local.
                            RemoteViews remoteViews = new RemoteViews(context.getPackageName(),R.layout.wordclock_widget);
                            // This intent carries no EXTRA_APPWIDGET_ID, so a screen opened from
                            // the widget reads INVALID_APPWIDGET_ID and skips the configured-flag
                            // write in setupViews.
                            Intent configIntent = new Intent(context, WordClockWidgetConfigureActivity.class);
                            PendingIntent pendingIntent1 = PendingIntent.getActivity(context, 0, configIntent, PendingIntent.FLAG_IMMUTABLE);
                            remoteViews.setOnClickPendingIntent(R.id.imageView5, pendingIntent1);
                            // This is the last update of the block, so on every instance a tap on
                            // imageView5 ends up reopening this configure screen.
                            appWidgetManager.updateAppWidget(thisWidget, remoteViews);
                        }
                        finally
                        {
                            // The finally block repeats both updates whether or not the try block
                            // threw, so on a normal run each widget receives the same pair of
                            // updates twice.
                            Intent intent=new Intent("android.intent.action.VIEW", Uri.parse(""));
                            PendingIntent pendingIntent=PendingIntent.getActivity(WordClockWidgetConfigureActivity.this, 0, intent, PendingIntent.FLAG_IMMUTABLE);
                            // The try block's local remoteViews is out of scope here, so this line
                            // again refers to the field.
                            remoteViews.setOnClickPendingIntent(R.id.imageView5, pendingIntent);
                            appWidgetManager.updateAppWidget(widgetId, remoteViews);

                            ComponentName thisWidget = new ComponentName(context, WordClockWidget.class);
                            RemoteViews remoteViews = new RemoteViews(context.getPackageName(),R.layout.wordclock_widget);
                            Intent configIntent = new Intent(context, WordClockWidgetConfigureActivity.class);
                            PendingIntent pendingIntent1 = PendingIntent.getActivity(context, 0, configIntent, PendingIntent.FLAG_IMMUTABLE);
                            remoteViews.setOnClickPendingIntent(R.id.imageView5, pendingIntent1);
                            // Same provider-wide update as in the try block; it leaves imageView5
                            // bound to this configure screen.
                            appWidgetManager.updateAppWidget(thisWidget, remoteViews);
                        }
                    }
                },1000);


                // Built fresh rather than reusing resultIntent, though it carries the same widget
                // id.
                Intent resultValue = new Intent();
                resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
                // The result must be set before finish() to reach the caller; the widget update
                // still follows a second later from the posted runnable.
                setResult(RESULT_OK, resultValue);
                // Finishing triggers onPause, which clicks Add again; one tap therefore sets the
                // result twice and posts two delayed updates.
                finish();
            }
        });


        mainButton = (Button)findViewById(R.id.btMain);
        // Opens PurchaseActivity and then runs the Add path, so this screen returns RESULT_OK and
        // finishes while the purchase screen comes up on top.
        mainButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(WordClockWidgetConfigureActivity.this, PurchaseActivity.class);
                startActivity(i);
                // Order matters only for what the user sees: the purchase screen is already
                // starting when this screen finishes, so the user lands there rather than back on
                // the home screen.
                addButton.performClick();
            }
        });

        // One handle to CWW, captured by every slot listener below; mode 0 is MODE_PRIVATE.
        final SharedPreferences prefs = getSharedPreferences("CWW", 0);

        app1Button = (Button) findViewById(R.id.btApp1);
        // An empty default means slot 1 has never been assigned; only a non-empty value is
        // resolved to an icon and label.
        app1Package = prefs.getString("wordclock_btApp1Pref", "");
        if (!app1Package.equals("")) {
            PackageManager packageManager = getPackageManager();
            try {

                // Throws NameNotFoundException when the stored package is no longer installed. The
                // catch leaves the button with its layout look while the preference keeps the old
                // name, so a tap then tries to launch it and shows the failure toast.
                ApplicationInfo appInfo = packageManager.getApplicationInfo(app1Package, 0);
                Drawable iconDrawable = packageManager.getApplicationIcon(app1Package);
                String label = packageManager.getApplicationLabel(appInfo).toString();
                // Size in raw pixels, not dp, so the icon looks smaller on denser screens.
                int iconSize = 110;

                // setCompoundDrawables draws the drawable with whatever bounds it already has, so
                // they must be set first; here they become a 110 by 110 square.
                iconDrawable.setBounds(0, 0, iconSize, iconSize);


                // Puts the icon in the top position, above the label text.
                app1Button.setCompoundDrawables(null, iconDrawable, null, null);

                app1Button.setText(label);
                // Clears the button background so only the icon and label show.
                app1Button.setBackgroundColor(Color.TRANSPARENT);


            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }

        // Tap on slot 1: launch the stored app when one is set, otherwise open the picker. A
        // filled slot never opens the picker from a tap; the long press below handles that.
        app1Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Rereads the preference so a package picked in the dialog since setup is used
                // without reopening the screen.
                app1Package = prefs.getString("wordclock_btApp1Pref", "");
                if(!app1Package.equals("")) {
                    // Launching another app pauses this screen, so onPause runs the Add path and
                    // closes it. Any exception thrown while resolving or starting the launch
                    // intent ends in the toast instead.
                    try {
                        // Retrieve the intent that launches the app
                        Intent launchIntent = getPackageManager().getLaunchIntentForPackage(app1Package);

                        // Start the app
                        startActivity(launchIntent);
                    } catch (Exception e) {
                        Toast.makeText(context, "App cannot be opened", Toast.LENGTH_SHORT).show();
                    }


                }
                else
                {
                    // Retrieve the list of installed apps
                    List<String> appList = new ArrayList<>();
                    PackageManager pManager = getPackageManager();
                    // The scan below asks the package manager once per installed app, all on the
                    // UI thread, so the dialog appears only after every app has been checked.
                    List<ApplicationInfo> installedApplications = pManager.getInstalledApplications(PackageManager.GET_META_DATA);
                    List<ApplicationInfo> nonLaunchableApps = new ArrayList<>();
                    for (ApplicationInfo app : installedApplications) {
                        // Apps with no launcher entry cannot be started from a slot, so they are
                        // collected here and removed after the loop; removing inside this for-each
                        // loop would break its iterator.
                        if (context.getPackageManager().getLaunchIntentForPackage(app.packageName) == null) {
                            nonLaunchableApps.add(app);
                        }
                    }
                    // Takes out exactly the entries gathered above, after the iteration has ended.
                    installedApplications.removeAll(nonLaunchableApps);
                    // DisplayNameComparator orders by the label the package manager reports, so
                    // the dialog lists apps in label order.
                    Collections.sort(installedApplications, new ApplicationInfo.DisplayNameComparator(pManager));
                    // appList must stay index-aligned with installedApplications, because the
                    // dialog reports only a row position and that position is looked up in this
                    // list.
                    for (ApplicationInfo app : installedApplications) {
                        try {
                            ApplicationInfo appInfo = getPackageManager().getApplicationInfo(app.packageName, 0);
                            String appLabel = getPackageManager().getApplicationLabel(appInfo).toString();
                            appList.add(appLabel);
                        } catch (PackageManager.NameNotFoundException e) {
                            e.printStackTrace();
                        }
                    }
                    // Create the dialog to select an app
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setTitle("Select App");
                    // The dialog listener resolves the tapped row through this list, so it must be
                    // the sorted, filtered list the labels were built from.
                    final List<ApplicationInfo> finalInstalledApplications = installedApplications;
                    // The adapter shows the labels in appList; which is the position of the tapped
                    // row.
                    builder.setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_spinner_dropdown_item, appList), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // Close the dialog
                            dialog.dismiss();

                            // Remember the selected app
                            String packageName = finalInstalledApplications.get(which).packageName;
                            // The choice is stored before the icon lookup, so the slot keeps the
                            // package even if that lookup fails.
                            Log.println(Log.ASSERT,"Appbutton","App Clicked: "+packageName);
                            SharedPreferences.Editor pEdit=prefs.edit();
                            pEdit.putString("wordclock_btApp1Pref",packageName);
                            // apply() writes to disk in the background, but the in-memory value is
                            // visible at once, so the next tap already reads the new package.
                            pEdit.apply();
                            try {
                                // Same icon-and-label update as at startup, applied now so the
                                // slot shows the pick without reopening the screen.
                                ApplicationInfo appInfo = getPackageManager().getApplicationInfo(packageName, 0);
                                Drawable iconDrawable = getPackageManager().getApplicationIcon(packageName);
                                String label = getPackageManager().getApplicationLabel(appInfo).toString();
                                int iconSize = 110;

                                iconDrawable.setBounds(0, 0, iconSize, iconSize);


                                app1Button.setCompoundDrawables(null, iconDrawable, null, null);

                                app1Button.setText(label);
                                app1Button.setBackgroundColor(Color.TRANSPARENT);


                            } catch (PackageManager.NameNotFoundException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                    // The dialog stays up until a row is tapped or it is dismissed; dismissal
                    // stores nothing and leaves the slot unchanged.
                    builder.show();
                }
            }
        });

        // The long press always opens the picker, even when a package is stored, so it is the only
        // way to change a filled slot. Returning true consumes the event, so no tap launch
        // follows.
        app1Button.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                List<String> appList = new ArrayList<>();
                PackageManager pManager = getPackageManager();
                // Builds the same filtered, label-sorted list as the tap path, freshly on each
                // long press, so newly installed apps appear.
                List<ApplicationInfo> installedApplications = pManager.getInstalledApplications(PackageManager.GET_META_DATA);
                List<ApplicationInfo> nonLaunchableApps = new ArrayList<>();
                for (ApplicationInfo app : installedApplications) {
                    if (context.getPackageManager().getLaunchIntentForPackage(app.packageName) == null) {
                        nonLaunchableApps.add(app);
                    }
                }
                installedApplications.removeAll(nonLaunchableApps);
                Collections.sort(installedApplications, new ApplicationInfo.DisplayNameComparator(pManager));
                for (ApplicationInfo app : installedApplications) {
                    try {
                        ApplicationInfo appInfo = getPackageManager().getApplicationInfo(app.packageName, 0);
                        String appLabel = getPackageManager().getApplicationLabel(appInfo).toString();
                        appList.add(appLabel);
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }
                }
                // Create the dialog to select an app
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle("Select App");
                // Each dialog keeps the list it was built from, so picks from this dialog always
                // index this long-press list.
                final List<ApplicationInfo> finalInstalledApplications1 = installedApplications;
                builder.setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_spinner_dropdown_item, appList), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Close the dialog
                        dialog.dismiss();

                        // Remember the selected app
                        String packageName = finalInstalledApplications1.get(which).packageName;
                        Log.println(Log.ASSERT,"Appbutton","App Clicked Longclicked: "+packageName);
                        SharedPreferences.Editor pEdit=prefs.edit();
                        // Overwrites whatever package slot 1 held before; the startup restore and
                        // the tap path both read this same key.
                        pEdit.putString("wordclock_btApp1Pref",packageName);
                        pEdit.apply();
                        try {
                            ApplicationInfo appInfo = getPackageManager().getApplicationInfo(packageName, 0);
                            Drawable iconDrawable = getPackageManager().getApplicationIcon(packageName);
                            String label = getPackageManager().getApplicationLabel(appInfo).toString();
                            int iconSize = 110;

                            iconDrawable.setBounds(0, 0, iconSize, iconSize);


                            // Replaces the previous slot icon in place, with the same 110-pixel
                            // bounds as at startup.
                            app1Button.setCompoundDrawables(null, iconDrawable, null, null);

                            app1Button.setText(label);
                            app1Button.setBackgroundColor(Color.TRANSPARENT);


                        } catch (PackageManager.NameNotFoundException e) {
                            e.printStackTrace();
                        }
                    }
                });
                builder.show();
                // True marks the long press as handled.
                return true;
            }
        });

        // Slot 2 repeats slot 1's restore, tap, picker and long-press logic with btApp2 and key
        // wordclock_btApp2Pref; the six slots share no helper, so a change to one must be copied
        // to all.
        app2Button = findViewById(R.id.btApp2);
        // Empty means slot 2 is unassigned and keeps its layout appearance.
        app2Package = prefs.getString("wordclock_btApp2Pref", "");
        if (!app2Package.equals("")) {
            PackageManager packageManager = getPackageManager();
            try {

                ApplicationInfo appInfo = packageManager.getApplicationInfo(app2Package, 0);
                Drawable iconDrawable = packageManager.getApplicationIcon(app2Package);
                String label = packageManager.getApplicationLabel(appInfo).toString();
                int iconSize = 110;

                iconDrawable.setBounds(0, 0, iconSize, iconSize);


                app2Button.setCompoundDrawables(null, iconDrawable, null, null);

                app2Button.setText(label);
                app2Button.setBackgroundColor(Color.TRANSPARENT);


            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }

        // Tap on slot 2: launches the stored package, or opens the picker when the key is still
        // empty.
        app2Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Fresh read of wordclock_btApp2Pref, so a pick from either dialog is used right
                // away.
                app2Package = prefs.getString("wordclock_btApp2Pref", "");
                if(!app2Package.equals("")) {
                    try {
                        // Retrieve the intent that launches the app
                        Intent launchIntent = getPackageManager().getLaunchIntentForPackage(app2Package);

                        // Start the app
                        startActivity(launchIntent);
                    } catch (Exception e) {
                        Toast.makeText(context, "App cannot be opened", Toast.LENGTH_SHORT).show();
                    }


                }
                else
                {
                    // Retrieve the list of installed apps
                    List<String> appList = new ArrayList<>();
                    PackageManager pManager = getPackageManager();
                    List<ApplicationInfo> installedApplications = pManager.getInstalledApplications(PackageManager.GET_META_DATA);
                    List<ApplicationInfo> nonLaunchableApps = new ArrayList<>();
                    for (ApplicationInfo app : installedApplications) {
                        if (context.getPackageManager().getLaunchIntentForPackage(app.packageName) == null) {
                            nonLaunchableApps.add(app);
                        }
                    }
                    // Same non-launchable filter as slot 1; only apps with a launch intent can be
                    // chosen.
                    installedApplications.removeAll(nonLaunchableApps);
                    Collections.sort(installedApplications, new ApplicationInfo.DisplayNameComparator(pManager));
                    for (ApplicationInfo app : installedApplications) {
                        try {
                            ApplicationInfo appInfo = getPackageManager().getApplicationInfo(app.packageName, 0);
                            String appLabel = getPackageManager().getApplicationLabel(appInfo).toString();
                            appList.add(appLabel);
                        } catch (PackageManager.NameNotFoundException e) {
                            e.printStackTrace();
                        }
                    }
                    // Create the dialog to select an app
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setTitle("Select App");
                    final List<ApplicationInfo> finalInstalledApplications = installedApplications;
                    builder.setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_spinner_dropdown_item, appList), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // Close the dialog
                            dialog.dismiss();

                            // Remember the selected app
                            String packageName = finalInstalledApplications.get(which).packageName;
                            Log.println(Log.ASSERT,"Appbutton","App Clicked: "+packageName);
                            SharedPreferences.Editor pEdit=prefs.edit();
                            // Writes wordclock_btApp2Pref. This key must match the one read at
                            // startup and on tap, or the pick would not be found again.
                            pEdit.putString("wordclock_btApp2Pref",packageName);
                            pEdit.apply();
                            try {
                                ApplicationInfo appInfo = getPackageManager().getApplicationInfo(packageName, 0);
                                Drawable iconDrawable = getPackageManager().getApplicationIcon(packageName);
                                String label = getPackageManager().getApplicationLabel(appInfo).toString();
                                int iconSize = 110;

                                iconDrawable.setBounds(0, 0, iconSize, iconSize);


                                app2Button.setCompoundDrawables(null, iconDrawable, null, null);

                                app2Button.setText(label);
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

        // Long press on slot 2 always reopens the picker and consumes the event.
        app2Button.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                List<String> appList = new ArrayList<>();
                PackageManager pManager = getPackageManager();
                List<ApplicationInfo> installedApplications = pManager.getInstalledApplications(PackageManager.GET_META_DATA);
                List<ApplicationInfo> nonLaunchableApps = new ArrayList<>();
                for (ApplicationInfo app : installedApplications) {
                    if (context.getPackageManager().getLaunchIntentForPackage(app.packageName) == null) {
                        nonLaunchableApps.add(app);
                    }
                }
                installedApplications.removeAll(nonLaunchableApps);
                Collections.sort(installedApplications, new ApplicationInfo.DisplayNameComparator(pManager));
                for (ApplicationInfo app : installedApplications) {
                    try {
                        ApplicationInfo appInfo = getPackageManager().getApplicationInfo(app.packageName, 0);
                        String appLabel = getPackageManager().getApplicationLabel(appInfo).toString();
                        appList.add(appLabel);
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }
                }
                // Create the dialog to select an app
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle("Select App");
                final List<ApplicationInfo> finalInstalledApplications1 = installedApplications;
                builder.setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_spinner_dropdown_item, appList), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Close the dialog
                        dialog.dismiss();

                        // Remember the selected app
                        String packageName = finalInstalledApplications1.get(which).packageName;
                        Log.println(Log.ASSERT,"Appbutton","App Clicked Longclicked: "+packageName);
                        SharedPreferences.Editor pEdit=prefs.edit();
                        // Long-press pick for slot 2, stored under the same key as the tap-path
                        // pick.
                        pEdit.putString("wordclock_btApp2Pref",packageName);
                        pEdit.apply();
                        try {
                            ApplicationInfo appInfo = getPackageManager().getApplicationInfo(packageName, 0);
                            Drawable iconDrawable = getPackageManager().getApplicationIcon(packageName);
                            String label = getPackageManager().getApplicationLabel(appInfo).toString();
                            int iconSize = 110;

                            iconDrawable.setBounds(0, 0, iconSize, iconSize);


                            app2Button.setCompoundDrawables(null, iconDrawable, null, null);

                            app2Button.setText(label);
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

        // Slot 3, same logic as slot 1, with btApp3 and key wordclock_btApp3Pref.
        app3Button = (Button) findViewById(R.id.btApp3);
        app3Package = prefs.getString("wordclock_btApp3Pref", "");
        if (!app3Package.equals("")) {
            PackageManager packageManager = getPackageManager();
            try {

                // A package stored for slot 3 but since uninstalled ends in the catch below,
                // leaving the slot's layout look.
                ApplicationInfo appInfo = packageManager.getApplicationInfo(app3Package, 0);
                Drawable iconDrawable = packageManager.getApplicationIcon(app3Package);
                String label = packageManager.getApplicationLabel(appInfo).toString();
                int iconSize = 110;

                iconDrawable.setBounds(0, 0, iconSize, iconSize);


                app3Button.setCompoundDrawables(null, iconDrawable, null, null);

                app3Button.setText(label);
                app3Button.setBackgroundColor(Color.TRANSPARENT);


            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }

        // Tap on slot 3: launch when the key holds a package, else show the picker.
        app3Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Rereads wordclock_btApp3Pref on every tap instead of trusting the cached field.
                app3Package = prefs.getString("wordclock_btApp3Pref", "");
                if(!app3Package.equals("")) {
                    try {
                        // Retrieve the intent that launches the app
                        Intent launchIntent = getPackageManager().getLaunchIntentForPackage(app3Package);

                        // Start the app
                        startActivity(launchIntent);
                    } catch (Exception e) {
                        Toast.makeText(context, "App cannot be opened", Toast.LENGTH_SHORT).show();
                    }


                }
                else
                {
                    // Retrieve the list of installed apps
                    List<String> appList = new ArrayList<>();
                    PackageManager pManager = getPackageManager();
                    List<ApplicationInfo> installedApplications = pManager.getInstalledApplications(PackageManager.GET_META_DATA);
                    List<ApplicationInfo> nonLaunchableApps = new ArrayList<>();
                    for (ApplicationInfo app : installedApplications) {
                        if (context.getPackageManager().getLaunchIntentForPackage(app.packageName) == null) {
                            nonLaunchableApps.add(app);
                        }
                    }
                    installedApplications.removeAll(nonLaunchableApps);
                    Collections.sort(installedApplications, new ApplicationInfo.DisplayNameComparator(pManager));
                    for (ApplicationInfo app : installedApplications) {
                        try {
                            ApplicationInfo appInfo = getPackageManager().getApplicationInfo(app.packageName, 0);
                            String appLabel = getPackageManager().getApplicationLabel(appInfo).toString();
                            appList.add(appLabel);
                        } catch (PackageManager.NameNotFoundException e) {
                            e.printStackTrace();
                        }
                    }
                    // Create the dialog to select an app
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setTitle("Select App");
                    final List<ApplicationInfo> finalInstalledApplications = installedApplications;
                    builder.setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_spinner_dropdown_item, appList), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // Close the dialog
                            dialog.dismiss();

                            // Remember the selected app
                            String packageName = finalInstalledApplications.get(which).packageName;
                            Log.println(Log.ASSERT,"Appbutton","App Clicked: "+packageName);
                            SharedPreferences.Editor pEdit=prefs.edit();
                            // Stores the slot 3 pick; the icon refresh follows even if it later
                            // fails.
                            pEdit.putString("wordclock_btApp3Pref",packageName);
                            pEdit.apply();
                            try {
                                ApplicationInfo appInfo = getPackageManager().getApplicationInfo(packageName, 0);
                                Drawable iconDrawable = getPackageManager().getApplicationIcon(packageName);
                                String label = getPackageManager().getApplicationLabel(appInfo).toString();
                                int iconSize = 110;

                                iconDrawable.setBounds(0, 0, iconSize, iconSize);


                                app3Button.setCompoundDrawables(null, iconDrawable, null, null);

                                app3Button.setText(label);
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

        // Long press on slot 3 always opens the picker; returning true stops the tap launch.
        app3Button.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                List<String> appList = new ArrayList<>();
                PackageManager pManager = getPackageManager();
                List<ApplicationInfo> installedApplications = pManager.getInstalledApplications(PackageManager.GET_META_DATA);
                List<ApplicationInfo> nonLaunchableApps = new ArrayList<>();
                for (ApplicationInfo app : installedApplications) {
                    if (context.getPackageManager().getLaunchIntentForPackage(app.packageName) == null) {
                        nonLaunchableApps.add(app);
                    }
                }
                installedApplications.removeAll(nonLaunchableApps);
                Collections.sort(installedApplications, new ApplicationInfo.DisplayNameComparator(pManager));
                for (ApplicationInfo app : installedApplications) {
                    try {
                        ApplicationInfo appInfo = getPackageManager().getApplicationInfo(app.packageName, 0);
                        String appLabel = getPackageManager().getApplicationLabel(appInfo).toString();
                        appList.add(appLabel);
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }
                }
                // Create the dialog to select an app
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle("Select App");
                final List<ApplicationInfo> finalInstalledApplications1 = installedApplications;
                builder.setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_spinner_dropdown_item, appList), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Close the dialog
                        dialog.dismiss();

                        // Remember the selected app
                        String packageName = finalInstalledApplications1.get(which).packageName;
                        Log.println(Log.ASSERT,"Appbutton","App Clicked Longclicked: "+packageName);
                        SharedPreferences.Editor pEdit=prefs.edit();
                        // Long-press pick for slot 3, under wordclock_btApp3Pref.
                        pEdit.putString("wordclock_btApp3Pref",packageName);
                        pEdit.apply();
                        try {
                            ApplicationInfo appInfo = getPackageManager().getApplicationInfo(packageName, 0);
                            Drawable iconDrawable = getPackageManager().getApplicationIcon(packageName);
                            String label = getPackageManager().getApplicationLabel(appInfo).toString();
                            int iconSize = 110;

                            iconDrawable.setBounds(0, 0, iconSize, iconSize);


                            app3Button.setCompoundDrawables(null, iconDrawable, null, null);

                            app3Button.setText(label);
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

        // Slot 4, same logic as slot 1, with btApp4 and key wordclock_btApp4Pref.
        app4Button = findViewById(R.id.btApp4);
        // Empty means slot 4 has never been picked.
        app4Package = prefs.getString("wordclock_btApp4Pref", "");
        if (!app4Package.equals("")) {
            PackageManager packageManager = getPackageManager();
            try {

                ApplicationInfo appInfo = packageManager.getApplicationInfo(app4Package, 0);
                Drawable iconDrawable = packageManager.getApplicationIcon(app4Package);
                String label = packageManager.getApplicationLabel(appInfo).toString();
                int iconSize = 110;

                iconDrawable.setBounds(0, 0, iconSize, iconSize);


                app4Button.setCompoundDrawables(null, iconDrawable, null, null);

                app4Button.setText(label);
                app4Button.setBackgroundColor(Color.TRANSPARENT);


            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }

        // Tap on slot 4: launch or pick, decided by the freshly read key.
        app4Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                app4Package = prefs.getString("wordclock_btApp4Pref", "");
                if(!app4Package.equals("")) {
                    try {
                        // Retrieve the intent that launches the app
                        Intent launchIntent = getPackageManager().getLaunchIntentForPackage(app4Package);

                        // Start the app
                        startActivity(launchIntent);
                    } catch (Exception e) {
                        Toast.makeText(context, "App cannot be opened", Toast.LENGTH_SHORT).show();
                    }


                }
                else
                {
                    // Retrieve the list of installed apps
                    List<String> appList = new ArrayList<>();
                    PackageManager pManager = getPackageManager();
                    List<ApplicationInfo> installedApplications = pManager.getInstalledApplications(PackageManager.GET_META_DATA);
                    List<ApplicationInfo> nonLaunchableApps = new ArrayList<>();
                    for (ApplicationInfo app : installedApplications) {
                        if (context.getPackageManager().getLaunchIntentForPackage(app.packageName) == null) {
                            nonLaunchableApps.add(app);
                        }
                    }
                    // Filtered list for the slot 4 picker; its order is the dialog's row order.
                    installedApplications.removeAll(nonLaunchableApps);
                    Collections.sort(installedApplications, new ApplicationInfo.DisplayNameComparator(pManager));
                    for (ApplicationInfo app : installedApplications) {
                        try {
                            ApplicationInfo appInfo = getPackageManager().getApplicationInfo(app.packageName, 0);
                            String appLabel = getPackageManager().getApplicationLabel(appInfo).toString();
                            appList.add(appLabel);
                        } catch (PackageManager.NameNotFoundException e) {
                            e.printStackTrace();
                        }
                    }
                    // Create the dialog to select an app
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setTitle("Select App");
                    final List<ApplicationInfo> finalInstalledApplications = installedApplications;
                    builder.setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_spinner_dropdown_item, appList), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // Close the dialog
                            dialog.dismiss();

                            // Remember the selected app
                            String packageName = finalInstalledApplications.get(which).packageName;
                            Log.println(Log.ASSERT,"Appbutton","App Clicked: "+packageName);
                            SharedPreferences.Editor pEdit=prefs.edit();
                            // Stores the slot 4 pick under wordclock_btApp4Pref.
                            pEdit.putString("wordclock_btApp4Pref",packageName);
                            pEdit.apply();
                            try {
                                ApplicationInfo appInfo = getPackageManager().getApplicationInfo(packageName, 0);
                                Drawable iconDrawable = getPackageManager().getApplicationIcon(packageName);
                                String label = getPackageManager().getApplicationLabel(appInfo).toString();
                                int iconSize = 110;

                                iconDrawable.setBounds(0, 0, iconSize, iconSize);


                                app4Button.setCompoundDrawables(null, iconDrawable, null, null);

                                app4Button.setText(label);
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

        // Long press on slot 4 replaces any stored package through the picker.
        app4Button.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                List<String> appList = new ArrayList<>();
                PackageManager pManager = getPackageManager();
                List<ApplicationInfo> installedApplications = pManager.getInstalledApplications(PackageManager.GET_META_DATA);
                List<ApplicationInfo> nonLaunchableApps = new ArrayList<>();
                for (ApplicationInfo app : installedApplications) {
                    if (context.getPackageManager().getLaunchIntentForPackage(app.packageName) == null) {
                        nonLaunchableApps.add(app);
                    }
                }
                installedApplications.removeAll(nonLaunchableApps);
                Collections.sort(installedApplications, new ApplicationInfo.DisplayNameComparator(pManager));
                for (ApplicationInfo app : installedApplications) {
                    try {
                        ApplicationInfo appInfo = getPackageManager().getApplicationInfo(app.packageName, 0);
                        String appLabel = getPackageManager().getApplicationLabel(appInfo).toString();
                        appList.add(appLabel);
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }
                }
                // Create the dialog to select an app
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle("Select App");
                final List<ApplicationInfo> finalInstalledApplications1 = installedApplications;
                builder.setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_spinner_dropdown_item, appList), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Close the dialog
                        dialog.dismiss();

                        // Remember the selected app
                        String packageName = finalInstalledApplications1.get(which).packageName;
                        Log.println(Log.ASSERT,"Appbutton","App Clicked Longclicked: "+packageName);
                        SharedPreferences.Editor pEdit=prefs.edit();
                        // Long-press pick for slot 4, under the same key as the tap-path pick.
                        pEdit.putString("wordclock_btApp4Pref",packageName);
                        pEdit.apply();
                        try {
                            ApplicationInfo appInfo = getPackageManager().getApplicationInfo(packageName, 0);
                            Drawable iconDrawable = getPackageManager().getApplicationIcon(packageName);
                            String label = getPackageManager().getApplicationLabel(appInfo).toString();
                            int iconSize = 110;

                            iconDrawable.setBounds(0, 0, iconSize, iconSize);


                            app4Button.setCompoundDrawables(null, iconDrawable, null, null);

                            app4Button.setText(label);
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

        // Slot 5, same logic as slot 1, with btApp5 and key wordclock_btApp5Pref.
        app5Button = findViewById(R.id.btApp5);
        app5Package = prefs.getString("wordclock_btApp5Pref", "");
        if (!app5Package.equals("")) {
            PackageManager packageManager = getPackageManager();
            try {

                ApplicationInfo appInfo = packageManager.getApplicationInfo(app5Package, 0);
                Drawable iconDrawable = packageManager.getApplicationIcon(app5Package);
                String label = packageManager.getApplicationLabel(appInfo).toString();
                int iconSize = 110;

                iconDrawable.setBounds(0, 0, iconSize, iconSize);


                app5Button.setCompoundDrawables(null, iconDrawable, null, null);

                app5Button.setText(label);
                app5Button.setBackgroundColor(Color.TRANSPARENT);


            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }

        // Tap on slot 5: launch the stored package or open the picker.
        app5Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Fresh read of wordclock_btApp5Pref for this tap.
                app5Package = prefs.getString("wordclock_btApp5Pref", "");
                if(!app5Package.equals("")) {
                    try {
                        // Retrieve the intent that launches the app
                        Intent launchIntent = getPackageManager().getLaunchIntentForPackage(app5Package);

                        // Start the app
                        startActivity(launchIntent);
                    } catch (Exception e) {
                        Toast.makeText(context, "App cannot be opened", Toast.LENGTH_SHORT).show();
                    }


                }
                else
                {
                    // Retrieve the list of installed apps
                    List<String> appList = new ArrayList<>();
                    PackageManager pManager = getPackageManager();
                    List<ApplicationInfo> installedApplications = pManager.getInstalledApplications(PackageManager.GET_META_DATA);
                    List<ApplicationInfo> nonLaunchableApps = new ArrayList<>();
                    for (ApplicationInfo app : installedApplications) {
                        if (context.getPackageManager().getLaunchIntentForPackage(app.packageName) == null) {
                            nonLaunchableApps.add(app);
                        }
                    }
                    installedApplications.removeAll(nonLaunchableApps);
                    Collections.sort(installedApplications, new ApplicationInfo.DisplayNameComparator(pManager));
                    for (ApplicationInfo app : installedApplications) {
                        try {
                            ApplicationInfo appInfo = getPackageManager().getApplicationInfo(app.packageName, 0);
                            String appLabel = getPackageManager().getApplicationLabel(appInfo).toString();
                            appList.add(appLabel);
                        } catch (PackageManager.NameNotFoundException e) {
                            e.printStackTrace();
                        }
                    }
                    // Create the dialog to select an app
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setTitle("Select App");
                    final List<ApplicationInfo> finalInstalledApplications = installedApplications;
                    builder.setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_spinner_dropdown_item, appList), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // Close the dialog
                            dialog.dismiss();

                            // Remember the selected app
                            String packageName = finalInstalledApplications.get(which).packageName;
                            Log.println(Log.ASSERT,"Appbutton","App Clicked: "+packageName);
                            SharedPreferences.Editor pEdit=prefs.edit();
                            // Stores the slot 5 pick; the label and icon update follows.
                            pEdit.putString("wordclock_btApp5Pref",packageName);
                            pEdit.apply();
                            try {
                                ApplicationInfo appInfo = getPackageManager().getApplicationInfo(packageName, 0);
                                Drawable iconDrawable = getPackageManager().getApplicationIcon(packageName);
                                String label = getPackageManager().getApplicationLabel(appInfo).toString();
                                int iconSize = 110;

                                iconDrawable.setBounds(0, 0, iconSize, iconSize);


                                app5Button.setCompoundDrawables(null, iconDrawable, null, null);

                                app5Button.setText(label);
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

        // Long press on slot 5 always opens the picker and consumes the event.
        app5Button.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                List<String> appList = new ArrayList<>();
                PackageManager pManager = getPackageManager();
                List<ApplicationInfo> installedApplications = pManager.getInstalledApplications(PackageManager.GET_META_DATA);
                List<ApplicationInfo> nonLaunchableApps = new ArrayList<>();
                for (ApplicationInfo app : installedApplications) {
                    if (context.getPackageManager().getLaunchIntentForPackage(app.packageName) == null) {
                        nonLaunchableApps.add(app);
                    }
                }
                installedApplications.removeAll(nonLaunchableApps);
                Collections.sort(installedApplications, new ApplicationInfo.DisplayNameComparator(pManager));
                for (ApplicationInfo app : installedApplications) {
                    try {
                        ApplicationInfo appInfo = getPackageManager().getApplicationInfo(app.packageName, 0);
                        String appLabel = getPackageManager().getApplicationLabel(appInfo).toString();
                        appList.add(appLabel);
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }
                }
                // Create the dialog to select an app
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle("Select App");
                final List<ApplicationInfo> finalInstalledApplications1 = installedApplications;
                builder.setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_spinner_dropdown_item, appList), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Close the dialog
                        dialog.dismiss();

                        // Remember the selected app
                        String packageName = finalInstalledApplications1.get(which).packageName;
                        Log.println(Log.ASSERT,"Appbutton","App Clicked Longclicked: "+packageName);
                        SharedPreferences.Editor pEdit=prefs.edit();
                        // Long-press pick for slot 5, under wordclock_btApp5Pref.
                        pEdit.putString("wordclock_btApp5Pref",packageName);
                        pEdit.apply();
                        try {
                            ApplicationInfo appInfo = getPackageManager().getApplicationInfo(packageName, 0);
                            Drawable iconDrawable = getPackageManager().getApplicationIcon(packageName);
                            String label = getPackageManager().getApplicationLabel(appInfo).toString();
                            int iconSize = 110;

                            iconDrawable.setBounds(0, 0, iconSize, iconSize);


                            app5Button.setCompoundDrawables(null, iconDrawable, null, null);

                            app5Button.setText(label);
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

        // Slot 6, the last, same logic as slot 1, with btApp6 and key wordclock_btApp6Pref.
        app6Button = (Button) findViewById(R.id.btApp6);
        app6Package = prefs.getString("wordclock_btApp6Pref", "");
        if (!app6Package.equals("")) {
            PackageManager packageManager = getPackageManager();
            try {

                ApplicationInfo appInfo = packageManager.getApplicationInfo(app6Package, 0);
                Drawable iconDrawable = packageManager.getApplicationIcon(app6Package);
                String label = packageManager.getApplicationLabel(appInfo).toString();
                int iconSize = 110;

                iconDrawable.setBounds(0, 0, iconSize, iconSize);


                app6Button.setCompoundDrawables(null, iconDrawable, null, null);

                app6Button.setText(label);
                app6Button.setBackgroundColor(Color.TRANSPARENT);


            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }

        // Tap on slot 6: launch when set, otherwise pick.
        app6Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Rereads wordclock_btApp6Pref so the latest pick is used.
                app6Package = prefs.getString("wordclock_btApp6Pref", "");
                if(!app6Package.equals("")) {
                    try {
                        // Retrieve the intent that launches the app
                        Intent launchIntent = getPackageManager().getLaunchIntentForPackage(app6Package);

                        // Start the app
                        startActivity(launchIntent);
                    } catch (Exception e) {
                        Toast.makeText(context, "App cannot be opened", Toast.LENGTH_SHORT).show();
                    }


                }
                else
                {
                    // Retrieve the list of installed apps
                    List<String> appList = new ArrayList<>();
                    PackageManager pManager = getPackageManager();
                    List<ApplicationInfo> installedApplications = pManager.getInstalledApplications(PackageManager.GET_META_DATA);
                    List<ApplicationInfo> nonLaunchableApps = new ArrayList<>();
                    for (ApplicationInfo app : installedApplications) {
                        if (context.getPackageManager().getLaunchIntentForPackage(app.packageName) == null) {
                            nonLaunchableApps.add(app);
                        }
                    }
                    installedApplications.removeAll(nonLaunchableApps);
                    Collections.sort(installedApplications, new ApplicationInfo.DisplayNameComparator(pManager));
                    for (ApplicationInfo app : installedApplications) {
                        try {
                            ApplicationInfo appInfo = getPackageManager().getApplicationInfo(app.packageName, 0);
                            String appLabel = getPackageManager().getApplicationLabel(appInfo).toString();
                            appList.add(appLabel);
                        } catch (PackageManager.NameNotFoundException e) {
                            e.printStackTrace();
                        }
                    }
                    // Create the dialog to select an app
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setTitle("Select App");
                    final List<ApplicationInfo> finalInstalledApplications = installedApplications;
                    builder.setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_spinner_dropdown_item, appList), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // Close the dialog
                            dialog.dismiss();

                            // Remember the selected app
                            String packageName = finalInstalledApplications.get(which).packageName;
                            Log.println(Log.ASSERT,"Appbutton","App Clicked: "+packageName);
                            SharedPreferences.Editor pEdit=prefs.edit();
                            // Stores the slot 6 pick under wordclock_btApp6Pref.
                            pEdit.putString("wordclock_btApp6Pref",packageName);
                            pEdit.apply();
                            try {
                                ApplicationInfo appInfo = getPackageManager().getApplicationInfo(packageName, 0);
                                Drawable iconDrawable = getPackageManager().getApplicationIcon(packageName);
                                String label = getPackageManager().getApplicationLabel(appInfo).toString();
                                int iconSize = 110;

                                iconDrawable.setBounds(0, 0, iconSize, iconSize);


                                app6Button.setCompoundDrawables(null, iconDrawable, null, null);

                                app6Button.setText(label);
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

        // Long press on slot 6 reopens the picker even when the slot is filled.
        app6Button.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                List<String> appList = new ArrayList<>();
                PackageManager pManager = getPackageManager();
                List<ApplicationInfo> installedApplications = pManager.getInstalledApplications(PackageManager.GET_META_DATA);
                List<ApplicationInfo> nonLaunchableApps = new ArrayList<>();
                for (ApplicationInfo app : installedApplications) {
                    if (context.getPackageManager().getLaunchIntentForPackage(app.packageName) == null) {
                        nonLaunchableApps.add(app);
                    }
                }
                installedApplications.removeAll(nonLaunchableApps);
                Collections.sort(installedApplications, new ApplicationInfo.DisplayNameComparator(pManager));
                for (ApplicationInfo app : installedApplications) {
                    try {
                        ApplicationInfo appInfo = getPackageManager().getApplicationInfo(app.packageName, 0);
                        String appLabel = getPackageManager().getApplicationLabel(appInfo).toString();
                        appList.add(appLabel);
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }
                }
                // Create the dialog to select an app
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle("Select App");
                final List<ApplicationInfo> finalInstalledApplications1 = installedApplications;
                builder.setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_spinner_dropdown_item, appList), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Close the dialog
                        dialog.dismiss();

                        // Remember the selected app
                        String packageName = finalInstalledApplications1.get(which).packageName;
                        Log.println(Log.ASSERT,"Appbutton","App Clicked Longclicked: "+packageName);
                        SharedPreferences.Editor pEdit=prefs.edit();
                        // Long-press pick for slot 6, under the same key the startup restore
                        // reads.
                        pEdit.putString("wordclock_btApp6Pref",packageName);
                        pEdit.apply();
                        try {
                            ApplicationInfo appInfo = getPackageManager().getApplicationInfo(packageName, 0);
                            Drawable iconDrawable = getPackageManager().getApplicationIcon(packageName);
                            String label = getPackageManager().getApplicationLabel(appInfo).toString();
                            int iconSize = 110;

                            iconDrawable.setBounds(0, 0, iconSize, iconSize);


                            app6Button.setCompoundDrawables(null, iconDrawable, null, null);

                            app6Button.setText(label);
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

        // Restored before the listener is attached, so setting the switch here does not write the
        // value straight back; a missing key reads as false.
        if(prefs.getBoolean("wordclock_perspective",false))
        {
            perspectiveSwitch.setChecked(true);
        }
        else
        {
            perspectiveSwitch.setChecked(false);
        }
        // Each toggle is saved at once, so the stored value matches the switch even if the screen
        // closes immediately afterwards.
        perspectiveSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked)
                {
                    // A fresh getSharedPreferences call on CWW returns the same file as prefs
                    // above.
                    SharedPreferences.Editor pEdit = getSharedPreferences("CWW", 0).edit();
                    pEdit.putBoolean("wordclock_perspective", true);
                    pEdit.apply();
                }
                else
                {
                    SharedPreferences.Editor pEdit = getSharedPreferences("CWW", 0).edit();
                    pEdit.putBoolean("wordclock_perspective", false);
                    pEdit.apply();
                }
            }
        });

        // A missing key defaults to font 1, which selects position 0; a stored 4 selects position
        // 3.
        int getFont = prefs.getInt("wordclock_font",1);
        // Applied before the listener is attached, so restoring the selection is not part of the
        // listener's own work.
        fontSpinner.setSelection(getFont-1);
        fontSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                int i=0;
                // Adds one to the position: position 0 stores 1 and position 9 stores 10. A
                // position with no case would leave i at 0.
                switch(position)
                {
                    case 0: i=1;break;
                    case 1: i=2;break;
                    case 2: i=3;break;
                    case 3: i=4;break;
                    case 4: i=5;break;
                    case 5: i=6;break;
                    case 6: i=7;break;
                    case 7: i=8;break;
                    case 8: i=9;break;
                    case 9: i=10;break;
                    case 10: i=11;break;
                }

                // Written on every selection, with no separate save step.
                SharedPreferences.Editor pEdit = getSharedPreferences("CWW", 0).edit();
                pEdit.putInt("wordclock_font", i);
                pEdit.apply();

            }

            // Nothing selected leaves the stored font as it was.
            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // resultIntent already holds widgetId; from here on even a back press reports success.
        setResult(RESULT_OK, resultIntent);
        // Only a real id is flagged; a screen opened from the widget tap has no id and marks
        // nothing.
        if (widgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
            // This writer and the reader in checkWidgetIds use the same pattern in Locale.ENGLISH,
            // so their keys agree even after the device language changes.
            String key = String.format(Locale.ENGLISH, "appwidget%d_configured", widgetId);
            getSharedPreferences("CWW", 0).edit().putBoolean(key, true).apply();
        }
        // Runs after the flag write. apply() updates the in-memory values at once, so
        // checkWidgetIds already sees the current id as configured and keeps it.
        checkWidgetIds();
    }
    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();

        View activityRootView = getWindow().getDecorView();
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) activityRootView.getLayoutParams();
        params.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        params.x = 0;
        params.y = 0;
        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        // Truncates toward zero: a 2400-pixel-tall display gives 1440, and 2401 pixels gives
        // 1440.6, stored as 1440.
        params.height = (int) (getResources().getDisplayMetrics().heightPixels * 0.6);
        // Without the dim flag, whatever lies behind the sheet stays at full brightness.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        // Hands the edited params back to the window manager; changing the params object alone
        // does not resize the window.
        getWindowManager().updateViewLayout(activityRootView, params);
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A cancel result is in place before anything can fail, so an early exit reports a cancel.
        setResult(RESULT_CANCELED);
        setContentView(R.layout.activity_wordclock_widget_configure);
        appWidgetManager = AppWidgetManager.getInstance(this);
        remoteViews = new RemoteViews(this.getPackageName(), R.layout.wordclock_widget);


        // INVALID_APPWIDGET_ID is the fallback when the launching intent carries no id.
        widgetId = getIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,AppWidgetManager.INVALID_APPWIDGET_ID);
        resultIntent= new Intent();
        // The widget host matches the returned result to its widget through this extra.
        resultIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        setResult(RESULT_CANCELED, resultIntent);

        // From Android O on, a service started with startForegroundService must call
        // startForeground shortly after starting or the system stops it; older versions use a
        // plain startService.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) context.startForegroundService(new Intent(context, ForegroundService.class));
        else context.startService(new Intent(context, ForegroundService.class));

        if(widgetId != AppWidgetManager.INVALID_APPWIDGET_ID)
        {
            if(widgetId == 0) finish();
        }
        BatteryOptimizer.checkAndRequest(context);
        // Runs after widgetId and resultIntent are set, which its closing steps read.
        setupViews();

        return;
    }

    @Override
    public void onDestroy()
    {
        Log.println(Log.ASSERT, "clockwidget",  "----------------------In ONDESTROY CONFIGURE starting alarm ------------------------------------");
        super.onDestroy();
        Log.println(Log.ASSERT, "clockwidget",  "On Destroy - Configure");
    }
    @Override
    public void onPause() {
        super.onPause();
        // A tap on Add finishes the activity, and that finish brings this pause, which clicks Add
        // once more; the second click sets the same result and finishes again, adding only a
        // second delayed update.
        Log.println(Log.ASSERT, "clockwidget",  "On Pause - Configure");
        // A rotation pauses this screen only to make it again, so it commits nothing.
        if (isChangingConfigurations()) return;
        // Every other pause acts like pressing Add: it sets RESULT_OK, finishes, and posts another
        // delayed widget update. Launching a shortcut app or the purchase screen therefore also
        // closes this screen. addButton is always assigned by now, because setupViews runs in
        // onCreate.
        addButton.performClick();
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.println(Log.ASSERT, "clockwidget",  "On Stop - Configure");
        Log.println(Log.ASSERT, "clockwidget", mainActivity instanceof PurchaseActivity?"***MainActivity is ACTIVE":"***MainActivity is NOT ACTIVE");
    }
}
