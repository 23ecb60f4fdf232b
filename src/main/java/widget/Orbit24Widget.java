/*
 * Draws a 24-hour clock face (hands, digital time, weekday, day of month, battery level and a
 * custom text line) into one bitmap and pushes it to every home-screen instance of this provider.
 * Broadcasts arrive at onReceive, which stores the context, works out whether widgets exist while
 * the screen is interactive, and starts one shared one-second CountDownTimer whose ticks call
 * updateWidget. It then hands the intent to the base class, which dispatches to onUpdate,
 * onEnabled, onDisabled or onRestored. updateWidget rereads the CWW SharedPreferences on each
 * call. Shared state lives in static fields, because a manifest receiver is normally re-created
 * for each broadcast.
 */
package widget;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetHost;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.BatteryManager;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.PowerManager;
import android.text.TextPaint;
import android.text.format.Time;
import android.util.Log;
import android.util.TypedValue;
import android.widget.RemoteViews;

import androidx.core.content.res.ResourcesCompat;

import com.nornevan.clockwidgetsweather.ForegroundService;
import com.nornevan.clockwidgetsweather.Orbit24WidgetConfigureActivity;
import com.nornevan.clockwidgetsweather.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class Orbit24Widget extends AppWidgetProvider {
    /**
     * Overwritten with 1000 in onReceive just before the shared timer is built, so that value sets
     * the tick rate in practice.
     */
    public static Integer tickInterval = 5000;
    /**
     * Only ever reset to zero, in onEnabled.
     */
    public  static Integer resetCounter = 0;
    /**
     * Refreshed from the "orbit24" preference on every redraw; while false the face counts as
     * locked unless the video grant is still active.
     */
    public static boolean orbit24Enabled = false;
    /**
     * Recomputed on each redraw: true only while the face is locked and the video grant is less
     * than a day old.
     */
    public static boolean videoActive;
    public static boolean videoEnabled;
    /**
     * Toggles between 0 and 1 on locked redraws, so the lock image is drawn on every other redraw.
     */
    public static int lockedCount = 0;
    /**
     * Static, so one timer serves all provider instances; null means onReceive should build and
     * start a new one.
     */
    static CountDownTimer updateTimer = null;
    public boolean started = false;
    /*UI*/
    private Time time;
    /**
     * Fractional minute, e.g. 30 min 30 s gives 30.5; it drives the minute hand.
     */
    private float minute;
    /**
     * Fractional hour on a 24-hour scale, e.g. 14:30:30 gives 14 + 30.5/60 ≈ 14.508.
     */
    private float fhour;
    private float second;

    /**
     * stopAlarm must use the same request code and action as startAlarm, so that cancel matches
     * the PendingIntent startAlarm created.
     */
    private final int alarmRequestCode = 123;
    private final int updateIntervalMs = 10000;

    /**
     * Gates every Log.e trace in this class.
     */
    public static boolean debugLog = true;
    /**
     * Set by onReceive before it calls super.onReceive, so onUpdate reads a value that matches the
     * current broadcast.
     */
    public static boolean active = false;

    /**
     * Reads the sticky ACTION_BATTERY_CHANGED broadcast by registering a null receiver, so no
     * receiver is left registered; the level is scaled to a percentage, e.g. level 45 with scale
     * 100 gives 45.
     */
    public static int getBatteryPercent(Context context) {
        IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        Intent batteryStatus =
                context.getApplicationContext().registerReceiver(null, ifilter);

        int level = batteryStatus != null ? batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) : -1;
        int scale = batteryStatus != null ? batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1) : -1;
        float battery = 100 * (level / (float) scale);

        return (int) battery;
    }
    /**
     * Divides by the system display density and truncates, e.g. 1440 px at density 3.0 gives 480
     * dp.
     */
    public static int pxToDp(final int px) {
        return (int) (px / Resources.getSystem().getDisplayMetrics().density);
    }

    /**
     * Set at the start of each onReceive; isScreenOn and onRestored use it, so they depend on a
     * broadcast having arrived first.
     */
    public static Context appContext;

    /**
     * Renders the full face and pushes it to all instances of this provider; foregroundservice
     * only decides whether startAlarm is called at the end, and that call passes false.
     */
    public void updateWidget(Context context, Boolean foregroundservice) {
        long timestamp = 0;
        SharedPreferences settings = context.getSharedPreferences("CWW", 0);
        orbit24Enabled = settings.getBoolean("orbit24", false);
        videoActive = false;
        videoEnabled = settings.getBoolean("orbit24_video", false);
        if (!orbit24Enabled) {
            if (videoEnabled) {
                // Compares in seconds, matching the stored "orbit24_video_time"; 86400 is the
                // number of seconds in a day. A grant stored at 1000 is still active at 1000 +
                // 3600.
                long nowTimestamp = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis());
                timestamp = settings.getLong("orbit24_video_time", 0);
                if (nowTimestamp - timestamp < 86400) { // within 1 day of last video play for widget
                    // within a day
                    videoActive = true;
                } else {
                    videoActive = false;
                    // Once the grant expires, both the flag and its timestamp are cleared, so
                    // later redraws skip this check until the flag is set again.
                    settings.edit().putBoolean("orbit24_video", false).apply();
                    settings.edit().putLong("orbit24_video_time", 0).apply();
                }
            }
        }
        boolean secswitch = settings.getBoolean("orbit24_secswitch", false);
        String perstext = settings.getString("orbit24_perstext1", "");

        RemoteViews views= new RemoteViews("com.nornevan.clockwidgetsweather",R.layout.orbit24_widget);

        time = new Time();
        time.setToNow();

        int _hours = time.hour;
        int _minutes = time.minute;
        int _seconds = time.second;

        String hour = Integer.toString(_hours);
        String minute = Integer.toString(_minutes);
        String hourToPrint, minuteToPrint;

        // Pads single digits to two, e.g. hour 7 prints as "07".
        if (_hours >= 10) {hourToPrint = hour;}
        else { hourToPrint = String.format("0%s", hour);}

        if (_minutes >= 10) {minuteToPrint = minute;}
        else { minuteToPrint = String.format("0%s", minute);}

        this.minute = _minutes + (float)_seconds / 60;
        fhour = _hours + this.minute / 60;
        second = _seconds;

        Resources res = context.getResources();
        Drawable drawable = res.getDrawable(R.drawable.orbit24_bkg_1440);
        int internalbackgroundWidth = drawable.getIntrinsicWidth();
        int internalbackgroundHeight = drawable.getIntrinsicHeight();

        // Converts the drawable's intrinsic size to dp and back to px with rounding; because the
        // dp value is truncated, the bitmap can come out a pixel smaller than the drawable, e.g.
        // 1441 px at density 3 becomes 480 dp and then 1440 px.
        int backgroundWidth=pxToDp(internalbackgroundWidth);
        int backgroundHeight=pxToDp(internalbackgroundHeight);

        int px_width = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, backgroundWidth, res.getDisplayMetrics()) + 0.5f);
        int px_height = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, backgroundHeight, res.getDisplayMetrics()) + 0.5f);
        int centerX = px_width / 2;
        int centerY = px_height / 2;
        Bitmap bgBitmap = Bitmap.createBitmap(px_width, px_height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bgBitmap);
        boolean translated = false;
        // When the bitmap is smaller than the artwork, the canvas is scaled around its center by
        // the smaller of the two ratios, so the whole drawable fits; every later drawing shares
        // this scale.
        if (px_width < internalbackgroundWidth || px_height < internalbackgroundHeight) {
            float scale;
            scale = Math.min(((float)px_width / internalbackgroundWidth), ((float)px_height / internalbackgroundHeight));
            canvas.save();
            canvas.scale(scale, scale, centerX, centerY);
            translated = true;
        }
        int width2 = internalbackgroundWidth / 2;
        int height2 = internalbackgroundHeight / 2;
        // Each drawable is centered on the bitmap center with its intrinsic size; the hands below
        // are positioned the same way so that they rotate about the dial's center.
        drawable.setBounds(centerX - width2, centerY - height2, centerX + width2, centerY + height2);
        drawable.draw(canvas);
        // Saves the state (with any scale) that each hand's restore returns to, so rotations never
        // add up.
        canvas.save();

        Typeface stylishWatchFont = ResourcesCompat.getFont(context, R.font.gruppo);

        String textToDisplay =  hourToPrint + ":" + minuteToPrint;

        /*DRAW CLOCK*/
        Paint paint = new TextPaint();
        paint.setAntiAlias(true);
        paint.setTextSize(130);
        paint.setColor(0xFF1D73FA);
        paint.setTypeface(stylishWatchFont);

        int startPositionX = (int)paint.measureText(textToDisplay);
        // Centers the time horizontally from its measured width; since ascent is negative,
        // subtracting (descent + ascent) / 2 centers it vertically, and +150 moves it below the
        // middle.
        startPositionX = (canvas.getWidth() / 2) - (startPositionX / 2);
        int startPositionY = (int) ((canvas.getHeight() / 2) - ((paint.descent() + paint.ascent()) / 2)) + 150;

        canvas.drawText(textToDisplay, startPositionX, startPositionY, paint);

        /*DRAW DATE*/
        Date date = new Date();
        Paint dayPaint = new TextPaint();
        dayPaint.setAntiAlias(true);
        dayPaint.setTextSize(70);
        dayPaint.setColor(0xFF1D73FA);
        dayPaint.setTypeface(stylishWatchFont);

        SimpleDateFormat dayDateFormatter = new SimpleDateFormat("EEE");
        String dayDate = dayDateFormatter.format(date);
        // Upper-cases the weekday abbreviation and drops periods, for locales whose abbreviations
        // end in one.
        String dayDateToPrint = dayDate.toUpperCase().replace(".", "");

        int dayPositionX = (int)dayPaint.measureText(dayDateToPrint);
        dayPositionX = (canvas.getWidth() / 2) - (dayPositionX / 2) - 120;
        int dayPositionY = (int) ((canvas.getHeight() / 2) - ((dayPaint.descent() + dayPaint.ascent()) / 2)) - 35;

        canvas.drawText(dayDateToPrint, dayPositionX, dayPositionY, dayPaint);

        /*DRAW DAY OF MONTH*/
        dayPaint.setTextSize(70);
        SimpleDateFormat monthDateFormatter = new SimpleDateFormat("d");
        String monthDate = monthDateFormatter.format(date);
        String monthDateToPrint = monthDate.toUpperCase().replace(".", "");

        dayPositionX = (int)dayPaint.measureText(monthDateToPrint);
        dayPositionX = (canvas.getWidth() / 2) - (dayPositionX / 2) - 160;
        // The day of month sits 60 px below the weekday and 40 px further left.
        dayPositionY = dayPositionY + 60;

        canvas.drawText(monthDateToPrint, dayPositionX, dayPositionY, dayPaint);

        /*DRAW BATTERY-TEXT*/
        int batteryPercent = getBatteryPercent(context);
        String battTextToDisplay = batteryPercent + "%";
        // The baseline uses the size-70 metrics set above; the size changes to 80 only afterwards,
        // for measuring and drawing the battery text.
        int battPositionY = (int) ((canvas.getHeight() / 2) - ((dayPaint.descent() + dayPaint.ascent()) / 2));
        dayPaint.setTextSize(80);
        int battPositionX = (int)dayPaint.measureText(battTextToDisplay);
        battPositionX = (canvas.getWidth() / 2) - (battPositionX / 2) + 220;
        canvas.drawText(battTextToDisplay, battPositionX, battPositionY, dayPaint);

        /*DRAW PERSISTENT-TEXT*/
        dayPaint.setTextAlign(Paint.Align.CENTER);
        int persTextSizeX = (int)paint.measureText(perstext);
        int persTextSizeY = persTextSizeX;
        persTextSizeX = (canvas.getWidth() / 2);
        persTextSizeY = battPositionY - 160;
        dayPaint.setTextSize(60);
        canvas.drawText(perstext, persTextSizeX, persTextSizeY, dayPaint);
        canvas.save();
        canvas.restore();

        /*DRAW SEC-ARROW*/
        if (secswitch == true) {
            // Write out the updated position of the hands:
            canvas.rotate(second * 6.0f, centerX, centerY);
            drawable = res.getDrawable(R.drawable.orbit24_sec_1440);
            internalbackgroundWidth = drawable.getIntrinsicWidth();
            internalbackgroundHeight = drawable.getIntrinsicHeight();

            width2 = internalbackgroundWidth / 2;
            height2 = internalbackgroundHeight / 2;
            drawable.setBounds(centerX - width2, centerY - height2, centerX + width2, centerY + height2);

            drawable.draw(canvas);
            // Restoring undoes this rotation, and the next save gives the following hand a fresh
            // state to return to.
            canvas.restore();
            canvas.save();
        }

        /*DRAW HOUR-ARROW*/
        canvas.rotate((fhour / 24 * 360) - 180, centerX, centerY);
        drawable = res.getDrawable(R.drawable.orbit24_hour_1440);
        internalbackgroundWidth = drawable.getIntrinsicWidth();
        internalbackgroundHeight = drawable.getIntrinsicHeight();

        width2 = internalbackgroundWidth / 2;
        height2 = internalbackgroundHeight / 2;
        drawable.setBounds(centerX - width2, centerY - height2, centerX + width2, centerY + height2);

        drawable.draw(canvas);
        canvas.restore();
        canvas.save();

        /*DRAW MIN-ARROW*/
        canvas.rotate(this.minute / 60 * 360, centerX, centerY);
        drawable = res.getDrawable(R.drawable.orbit24_min_1440);
        internalbackgroundWidth = drawable.getIntrinsicWidth();
        internalbackgroundHeight = drawable.getIntrinsicHeight();

        width2 = internalbackgroundWidth / 2;
        height2 = internalbackgroundHeight / 2;
        drawable.setBounds(centerX - width2, centerY - height2, centerX + width2, centerY + height2);

        drawable.draw(canvas);
        canvas.restore();
        canvas.save();

        /*DRAW LOCKED BITMAP*/
        if (!orbit24Enabled && !videoActive) {
            if (lockedCount < 1) {
                int lockedIntWidth;
                int lockedIntHeight;
                int lockedwidth2;
                int lockedheight2;
                drawable = res.getDrawable(R.drawable.locked);
                lockedIntWidth = drawable.getIntrinsicWidth();
                lockedIntHeight = drawable.getIntrinsicHeight();
                lockedwidth2 = lockedIntWidth / 2;
                lockedheight2 = lockedIntHeight / 2;
                drawable.setBounds(centerX - lockedwidth2, centerY - lockedheight2, centerX + lockedwidth2, centerY + lockedheight2);

                drawable.draw(canvas);

                lockedCount++;
            } else {
                lockedCount = 0;
            }
        }

        // Pops the scale state pushed at the start, which only exists when scaling was applied.
        if (translated) {
            canvas.restore();
        }
        views.setImageViewBitmap(R.id.imageView2, bgBitmap);
        Intent configIntent = new Intent(context, Orbit24WidgetConfigureActivity.class);
        // Tapping the image opens the configuration activity; request code 0 and FLAG_IMMUTABLE
        // are used here and in onUpdate.
        views.setOnClickPendingIntent(R.id.imageView2, PendingIntent.getActivity(context, 0, configIntent, PendingIntent.FLAG_IMMUTABLE));

        // Updating by ComponentName sends the same views to every instance of this provider, so
        // all copies show the same face.
        ComponentName appWidget = new ComponentName(context.getPackageName(), getClass().getName());
        AppWidgetManager manager = AppWidgetManager.getInstance(context.getApplicationContext());
        try {
            // A failed update is only printed; the optional startAlarm call below still runs.
            manager.updateAppWidget(appWidget, views);
        } catch (Exception e) {
            // Just sink the exception for now because we have no idea what to do with it
            e.printStackTrace();
        }

        if (foregroundservice) {
            startAlarm(context, false);
        }
    }

    /**
     * Relies on appContext, so it must run after onReceive has stored it; it reports whether the
     * device is interactive.
     */
    public boolean isScreenOn() {
        PowerManager pm = (PowerManager) appContext.getSystemService(Context.POWER_SERVICE);
        return pm.isInteractive();
    }

    /**
     * Always builds the AUTO_UPDATE PendingIntent, but schedules it only when start is true; the
     * trigger time of 200 ms since the epoch is long past, and AlarmManager fires past-due alarms
     * straight away.
     */
    public void startAlarm(Context context, Boolean start) {
        if (debugLog) {Log.e("orbit24", "startalarm - start - shouldstart: " +start);}

        Intent orbitintent = new Intent(context, Orbit24Widget.class);
        orbitintent.setAction("AUTO_UPDATE");
        PendingIntent updateIntent = PendingIntent.getBroadcast(context, alarmRequestCode, orbitintent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (start) {
            manager.setExact(AlarmManager.RTC, 200L, updateIntent);
        }
    }

    /**
     * Rebuilds an intent with the same target, action and request code as startAlarm, so the
     * PendingIntent matches and cancel removes the pending alarm.
     */
    public void stopAlarm(Context context) {
        if (debugLog) {Log.e("orbit24", "stopalarm - start ");}
        Intent intent = new Intent(context, Orbit24Widget.class);
        intent.setAction("AUTO_UPDATE");
        PendingIntent updateIntent = PendingIntent.getBroadcast(context, alarmRequestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager manager  = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        manager.cancel(updateIntent);
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        // Logs the deleted ids and leaves the rest to the base class.
        if (debugLog) {Log.e("orbit24", "ondeleted - start - widgetids: " + appWidgetIds.length);}
        super.onDeleted(context, appWidgetIds);
    }

    @Override
    public void onDisabled(Context context) {
        // Runs when the last instance is removed: it redraws once, cancels the AUTO_UPDATE alarm,
        // and stops and clears the shared timer, so a later onReceive starts a new one.
        if (debugLog) {Log.e("orbit24", "ondisabled - start ");}

        updateWidget(context, true);
        stopAlarm(context);
        if (updateTimer != null) {
            updateTimer.cancel();
            updateTimer = null;
        }
    }

    @Override
    public void onEnabled(Context context) {
        // Runs when the first instance is added: it draws right away, then starts
        // ForegroundService. From API 26, startForegroundService is the call that lets a service
        // start from the background.
        if (debugLog) {Log.e("orbit24", "onenabled - start");}
        resetCounter = 0;
        updateWidget(context, false);
        if (Build.VERSION.SDK_INT >= 26) {
            context.startForegroundService(new Intent(context, ForegroundService.class));
        } else {
            context.startService(new Intent(context, ForegroundService.class));
        }
    }

    @Override
    public void onReceive(final Context context, Intent intent) {
        // Stored first so that isScreenOn, the timer callbacks and onRestored, which run later in
        // this broadcast, can use it.
        appContext = context;

        currentTime = new Time();
        currentTime.setToNow();
        lastMinute = currentTime.minute;

        String action = intent.getAction();

        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, Orbit24Widget.class));

        // active is true only when at least one instance exists and the screen is interactive;
        // onUpdate checks it after super.onReceive dispatches.
        if (appWidgetIds.length > 0) { // there are widget(s)
            if(isScreenOn()) {
                active = true;
            } else {
                active = false;
            }
        } else {
            active = false;
        }

        if (debugLog) {Log.e("orbit24", "onreceive - start - Intent: " +intent.getAction() + " " + active);}

        String widgetAction = AppWidgetManager.ACTION_APPWIDGET_UPDATE;
        if (widgetAction.equals(action)) {
            if (debugLog) {Log.e("orbit24", "onreceive - IF - APPWIDGET_UPDATE");}
        }

        // This action restarts ForegroundService, using the same API-level split as onEnabled.
        if (intent.getAction().equals("AUTO_UPDATE_FOREGROUND_KILLED")) {
            if (debugLog) {Log.e("orbit24", "onreceive - IF - ACTION_AUTO_UPDATE_FOREGROUND_KILLED");}
            if (Build.VERSION.SDK_INT >= 26) {
                context.startForegroundService(new Intent(context, ForegroundService.class));
            } else {
                context.startService(new Intent(context, ForegroundService.class));
            }
        }

        // Only one timer is built at a time; later broadcasts find it non-null and leave it
        // running.
        if (updateTimer == null) {
            if (debugLog) {Log.e("orbit24", "onreceive - countdowntimer - not null - starting");}

            SharedPreferences settings = context.getSharedPreferences("CWW", 0);
            boolean secswitch = settings.getBoolean("orbit24_secswitch", false);

            // With a Long.MAX_VALUE duration the countdown never ends in practice, so the
            // one-second ticks act as a repeating clock.
            timerDuration = Long.MAX_VALUE;
            tickInterval = 1000;

            updateTimer = new CountDownTimer(timerDuration, tickInterval) {
                public void onTick(long millisUntilFinished) {
                    tickTime = new Time();
                    tickTime.setToNow();
                    tickMinute = tickTime.minute;

                    AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
                    int[] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, Orbit24Widget.class));

                    // Each tick redraws only when an instance exists and the screen is on, so no
                    // drawing happens while the display is off.
                    if (appWidgetIds.length > 0) { // there are widget(s)
                        if(isScreenOn()) {
                            updateWidget(context, false);
                        }
                    }
                    lastMinute = tickMinute;
                }

                // If the countdown does end, it draws a last frame and clears the shared
                // reference, so the next onReceive builds a fresh timer.
                public void onFinish() {
                    if (debugLog) {Log.e("orbit24", "onrecive - timer - onFinish");}

                    AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
                    int[] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, Orbit24Widget.class));

                    if (appWidgetIds.length > 0) { // there are widget(s)
                        if(isScreenOn()) {
                            updateWidget(context, false);
                        }
                    }

                    updateTimer.cancel();
                    updateTimer = null; // Making it null, so that it can be re initialized with new values
                }
            }.start();
        }

        if(intent.getAction().equals("AUTO_UPDATE_SAFETY")) {
        }
        // Dispatches to the on* callbacks last, after active, appContext and the timer have been
        // set up.
        super.onReceive(context, intent);
    }
    private static Time tickTime;
    public static int tickMinute;
    public static int lastMinute;
    private static Time currentTime;
    public static long timerDuration = 5000;

    @Override
    public void onRestored(Context context, int[] oldWidgetIds, int[] newWidgetIds) {
        if (debugLog) {Log.e("orbit24", "onrestored - start - newwidgetids: " + newWidgetIds.length);}
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        // The AppWidgetHost with host id 1 is used only to delete the ids of instances that were
        // never marked configured.
        AppWidgetHost mAppWidgetHost = new AppWidgetHost(context, 1);
        SharedPreferences settings = appContext.getSharedPreferences("CWW", 0);
        for (int i = 0; i < oldWidgetIds.length && i < newWidgetIds.length; i++) {
            if (settings.getBoolean(String.format(Locale.ENGLISH, "appwidget%d_configured", oldWidgetIds[i]), false)) {
                settings.edit().putBoolean(String.format(Locale.ENGLISH, "appwidget%d_configured", newWidgetIds[i]), true).apply();
            }
        }

        ComponentName appWidget = new ComponentName(context, Orbit24Widget.class);
        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(appWidget);
        boolean check_ok = false;
        // check_ok becomes true if at least one current instance is configured; every unconfigured
        // id is deleted, and the loop goes on.
        for (int i = 0; i < appWidgetIds.length; i++) {
            int appWidgetId = appWidgetIds[i];
            Log.println(Log.ASSERT, "onrestored", "Checking WidgetId " + appWidgetId);
            if (settings.getBoolean(String.format(Locale.ENGLISH, "appwidget%d_configured", appWidgetId), false)) {
                check_ok = true;
                continue;
            }
            else {mAppWidgetHost.deleteAppWidgetId(appWidgetId);}

        }
        Log.println(Log.ASSERT, "onrestored", (check_ok?"WidgetId OK":"WidgetId NOT OK DELETED"));
        // Redraws after the clean-up, so any remaining restored instances get the current face.
        updateWidget(context, false);
        super.onRestored(context, oldWidgetIds, newWidgetIds);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        if (debugLog) {Log.e("orbit24", "onupdate - start - widgetids: " + appWidgetIds.length);}
        // Does nothing unless onReceive found instances while the screen was on, so broadcasts
        // arriving with the screen off are ignored.
        if (active) {
            final ComponentName appWidget = new ComponentName(context, Orbit24Widget.class);

            // Pushes a view that has only the click handler, then draws the full face, then makes
            // sure ForegroundService is running.
            final RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.orbit24_widget);
            Intent intent = new Intent(context, Orbit24WidgetConfigureActivity.class);
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
            views.setOnClickPendingIntent(R.id.imageView2, pendingIntent);
            appWidgetManager.updateAppWidget(appWidget, views);
            updateWidget(context, false);

            if (Build.VERSION.SDK_INT >= 26) {
                context.startForegroundService(new Intent(context, ForegroundService.class));
            } else {
                context.startService(new Intent(context, ForegroundService.class));
            }
            super.onUpdate(context, appWidgetManager, appWidgetIds);
        }
    }
}
