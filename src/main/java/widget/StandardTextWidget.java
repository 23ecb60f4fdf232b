/*
 * Renders a text clock widget (time, date and a user-written line) into a bitmap and pushes it to
 * every placed instance of this provider through AppWidgetManager, rereading the "CWW" shared
 * preferences on each draw. onReceive stores the context in a static field and decides whether the
 * widget is active, meaning instances exist and the screen is interactive. On the first broadcast
 * it also starts a static CountDownTimer that redraws the widget every second while those
 * conditions hold. The enable, update and service-killed paths start ForegroundService, and
 * onRestored carries per-widget configured flags over to restored ids.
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
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.PowerManager;
import android.text.TextPaint;
import android.text.format.Time;
import android.util.Log;
import android.util.TypedValue;
import android.widget.RemoteViews;
import android.widget.Toast;

import androidx.core.content.res.ResourcesCompat;

import com.nornevan.clockwidgetsweather.ForegroundService;
import com.nornevan.clockwidgetsweather.R;
import com.nornevan.clockwidgetsweather.StandardTextWidgetConfigureActivity;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 
 * Class containing the logic and functions to draw the whole Standard Text Widget
 *  
 *
 */

public class StandardTextWidget extends AppWidgetProvider {

    /**
     * Overwritten with Long.MAX_VALUE in onReceive just before the timer is built, so 5000 only
     * holds until the first broadcast.
     */
    public static long timerDurationMs = 5000L;
    /**
     * startAlarm and stopAlarm must use this same request code together with the same action and
     * component; otherwise AlarmManager.cancel would not match the scheduled PendingIntent.
     */
    private final int pendingRequestCode = 123;
    private final int requestTimeout = 10000;
    private static Time currentTime;
    private static Time tickTime;
    /**
     * Set from the clock on every onReceive and again on every timer tick; updateWidget declares a
     * local of the same name, so drawing never reads this field.
     */
    public static int minute = 0;
    public static int tickMinute = 0;
    private Time time;

    /**
     * Assigned first thing in onReceive; isScreenOn, the error Toast and onRestored read it, so
     * they depend on a broadcast having reached this process before they run.
     */
    public static Context appContext;

    /**
     * Replaced by 1000 in onReceive before the timer starts, which gives the one-second redraw
     * cadence.
     */
    public static Integer tickIntervalMs = 5000;
    public static Integer updateCount = 0;
    public static boolean standardTextEnabled = false;

    private float hourFraction;
    private float minuteFraction;
    private float seconds;

    public static int lastCount = 0;

    /**
     * Static so that a single timer outlives the short-lived provider objects the system creates
     * for each broadcast; null means no timer is running and the next onReceive will start one.
     */
    static CountDownTimer timer = null;

    public boolean pendingRefresh = false;

    public static boolean debugLogging = true;

    /**
     * Recomputed at the start of each onReceive, before super.onReceive dispatches to onUpdate, so
     * onUpdate sees the value for the current broadcast.
     */
    public static boolean widgetActive = false;

    /**
     * Divides by density and truncates. For example, 1440 px at density 3.0 gives 480; at density
     * 2.625 it gives 548.57, which truncates to 548.
     */
    public static int toDp(int px) {
        return (int) (px / Resources.getSystem().getDisplayMetrics().density);
    }

    /**
     * Capitalize the first letter of every word and lower-case the rest. This is used in the date text.
     * 
     * @param str String to be processed (capitalised)
     * @return the capitalised string
     */
    private String capitalizeWords(String str) {
        // Splits on single spaces after trimming and rebuilds each word with an upper-case first
        // letter and a lower-case rest, so "fri, MARCH 01" becomes "Fri, March 01"; an empty input
        // yields [""] and returns "".
        String words[]=str.trim().split(" ");
        StringBuilder capitalizeWord=new StringBuilder();
        if(words[0].length()>0) {
            capitalizeWord.append(Character.toUpperCase(words[0].charAt(0)) + words[0].subSequence(1, words[0].length()).toString().toLowerCase());
            for(int i=1;i< words.length;i++) {
                capitalizeWord.append(" ");
                capitalizeWord.append(Character.toUpperCase(words[i].charAt(0)) + words[i].subSequence(1, words[i].length()).toString().toLowerCase());
            }
        }
        return  capitalizeWord.toString();

    }

    /**
     * Draws the widget
     * 
     * @param context Application context
     * @param isStartingUp if true, startAlarm is called after drawing
     */
    public void updateWidget(Context context, Boolean isStartingUp) {

        SharedPreferences sp = context.getSharedPreferences("CWW", Context.MODE_PRIVATE);

        // Read here, but set to true again after drawing further down, so the field ends each draw
        // as true.
        standardTextEnabled = sp.getBoolean("standardtext", false);

        boolean standardtext_secswitch = sp.getBoolean("standardtext_secswitch", true);
        boolean standardtext_perspective = sp.getBoolean("standardtext_perspective", false);
        boolean standardtext_smallsecs = sp.getBoolean("standardtext_smallsec", true);
        boolean standardtext_smalldate = sp.getBoolean("standardtext_smalldate", false);
        boolean standardtext_24h = sp.getBoolean("standardtext_24h", true);
        int standardtext_perstextcolor = sp.getInt("standardtext_color1", 0xffffffff);
        int standardtext_datetextcolor = sp.getInt("standardtext_color2", 0xffffffff);
        int standardtext_persdatetextcolor = sp.getInt("standardtext_color3", 0xffffffff);
        String standardtext_perstext = sp.getString("standardtext_perstext1", "");
        // Selects one of ten typefaces in the switch below; any other value keeps the default
        // assigned before the switch.
        int standardtext_font = sp.getInt("standardtext_font", 1);

        // Construct the RemoteViews object
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.standardtext_widget);

        time = new Time();
        time.setToNow();

        String minuteString;
        String hourString;
        String secondString;

        int hour = time.hour;
        int minute = time.minute;
        int second = time.second;

        if (hour >= 10) {
            hourString = Integer.toString(hour);
        } else {
            hourString = String.format("0%s", Integer.toString(hour));
        }

        // Pads single digits, so minute 7 becomes "07"; seconds are padded the same way below.
        if (minute >= 10) {
            minuteString = Integer.toString(minute);
        } else {
            minuteString = String.format("0%s", Integer.toString(minute));
        }

        if (second >= 10) {
            secondString = Integer.toString(second);
        } else {
            secondString = String.format("0%s", Integer.toString(second));
        }

        float shour = hour;
        float sminute = minute;
        float ssec = second;

        // Builds fractional positions from the current time; for 14:30:45, minuteFraction becomes
        // 30.75 and hourFraction becomes 14 + 30.75/60 = 14.5125.
        sminute = sminute + ssec/60;
        minuteFraction = sminute;

        shour = shour + sminute/60;
        hourFraction = shour;
        seconds = ssec;

        Resources r = context.getResources();

        // Converting to dp with truncation and back to px gives the 1440×430 design size minus
        // rounding loss: at density 2.625, 548 dp × 2.625 + 0.5 = 1439 px.
        int width = (int) (TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, toDp(1440), r.getDisplayMetrics()) + 0.5f);

        int height = (int) (TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, toDp(430), r.getDisplayMetrics()) + 0.5f);

        // Taken before any perspective resizing, so the scale pivot below uses the unmodified
        // centre.
        int halfWidth = width / 2;
        int halfHeight = height / 2;

        int widthPixels = context.getResources().getDisplayMetrics().widthPixels;

        // With perspective on, screens narrower than 769 px halve the width (1440 becomes 720) to
        // match the 720-wide target quad; wider screens double the height instead (430 becomes
        // 860).
        if (standardtext_perspective) {
            if (widthPixels < 769) {
                width = halfWidth;
            } else {
                height = height * 2;
            }
        }

        // Construct the Bitmap
        Bitmap myBitmap = Bitmap.createBitmap(width, height,
                Bitmap.Config.ARGB_8888);

        Canvas myCanvas = new Canvas(myBitmap);
        Matrix m;
        float sx;
        float sy;

        if (standardtext_perspective) {


            m = new Matrix();

            if (widthPixels < 769 ) {
                // Maps the corners (0,0), (0,561), (1440,0) and (1440,561) onto a trapezoid whose
                // left edge spans 0–506 and whose right edge, at x=720, spans 100–406. Text
                // therefore shrinks toward the right, giving the receding look.
                float src[] = { 0, 0, 0, 561, 1440, 0, 1440, 561 };
                float dst[] = { 0, 0, 0, 506, 720, 100, 720, 406 };

                m.setPolyToPoly(src, 0, dst, 0, 4);

            } else {
                float src[] = { 0, 0, 0, 561, 1440, 0, 1440, 561 };
                // Same corner order as above; the left edge stretches to 0–1122 and the right edge
                // spans 200–922 at the full 1440 width.
                float dst[] = { 0, 0, 0, 1122, 1440, 200, 1440, 922 };

                m.setPolyToPoly(src, 0, dst, 0, 4);

            }

            myCanvas.setMatrix(m);

        }


        sx = 1f;
        sy = 1f;

        boolean scalingneeded = false;

        // Scaling applies only without perspective, and uses the smaller factor so the aspect
        // ratio is kept. For width 1439 and height 430: sx = 0.99931 and sy = 1, so everything is
        // scaled by 0.99931 about (719, 215).
        if (!standardtext_perspective) {
            if ( width < 1440 || height < 430 ) {
                scalingneeded = true;
                sx =  (float) width / 1440;
                sy =  (float) height / 430;


                float sxy = Math.min(sx, sy);

                // Paired with the restore guarded by scalingneeded after all text is drawn.
                myCanvas.save();

                myCanvas.scale(sxy,sxy, halfWidth, halfHeight);

            }
        }

        myCanvas.save();

        myCanvas.save();

        myCanvas.restore();

        ///// time text digit
        Typeface timeTextTypeface = ResourcesCompat.getFont(context, R.font.saira_extralight);

        switch (standardtext_font) {
            case 1:
                timeTextTypeface = ResourcesCompat.getFont(context, R.font.saira_extralight);
                break;
            case 2:
                timeTextTypeface = ResourcesCompat.getFont(context, R.font.indieflower_regular);
                break;
            case 3:
                timeTextTypeface = ResourcesCompat.getFont(context, R.font.ralewaydots_regular);
                break;
            case 4:
                timeTextTypeface = ResourcesCompat.getFont(context, R.font.londrinashadow_regular);
                break;
            case 5:
                timeTextTypeface = ResourcesCompat.getFont(context, R.font.jura_regular);
                break;
            case 6:
                timeTextTypeface = ResourcesCompat.getFont(context, R.font.anton_regular);
                break;
            case 7:
                timeTextTypeface = ResourcesCompat.getFont(context, R.font.martianbthai_thin);
                break;
            case 8:
                timeTextTypeface = ResourcesCompat.getFont(context, R.font.sacramento_regular);
                break;
            case 9:
                timeTextTypeface = ResourcesCompat.getFont(context, R.font.vt323_regular);
                break;
            case 10:
                timeTextTypeface = ResourcesCompat.getFont(context, R.font.zillaslabhighlight_regular);
                break;
        }

        String currentTimeText;
        String currentDateText;

        Date actualDate = new Date();


        SimpleDateFormat hourFormat;

        // "H" gives 0–23 and "h" gives 1–12, both without padding, so the parse-and-pad step below
        // turns 3 PM in 12-hour mode into "03". Both formatters use the default locale.
        if (standardtext_24h) {
            hourFormat = new SimpleDateFormat("H");
        } else {
            hourFormat = new SimpleDateFormat("h");
        }

        // Time in format hh:mm
        String hourText = hourFormat.format(actualDate);

        int currentHour = Integer.parseInt(hourText);

        if (currentHour < 10) {
            hourText = String.format("0%s", hourText);
        }

        // With small seconds on, the main text stays hh:mm even when seconds are enabled, and the
        // seconds are drawn separately in a smaller size. If small seconds are on but seconds are
        // off, no seconds appear at all.
        currentTimeText = hourText +  ":" + minuteString;

        if (standardtext_secswitch) {
            currentTimeText = hourText +  ":" + minuteString +  ":" +  secondString;
        }

        // small seconds are drawn separately below
        if (standardtext_smallsecs) {
            currentTimeText = hourText +  ":" + minuteString;
        }

        // One paint is reused for every string, so each size and colour change must come before
        // the drawText it is meant for.
        Paint currentTextPaint = new TextPaint();
        currentTextPaint.setAntiAlias(true);
        currentTextPaint.setTextSize(150);
        currentTextPaint.setColor(standardtext_perstextcolor);

        currentTextPaint.setTypeface(timeTextTypeface);

        // Date in format Mon, March 01
        SimpleDateFormat dateFormat = new SimpleDateFormat("E, MMMM dd");

        if (standardtext_smalldate) {
            dateFormat = new SimpleDateFormat("E, MMM dd");
        }

        currentDateText = dateFormat.format(actualDate);

        // remove dots (eg. Fr., Mar., ...)
        currentDateText = currentDateText.replace(".", "");

        // correct capitalization
        currentDateText = capitalizeWords(currentDateText);

        // Text baselines sit at x=60 and y=130, 300 and 400, all inside the 430-px design height;
        // the canvas matrix set above applies scaling or perspective to every draw.
        myCanvas.drawText(currentTimeText, 60, 130, currentTextPaint);


        if ( standardtext_smallsecs && standardtext_secswitch ) {
            currentTextPaint.setTextSize(90);

            // The hh:mm width is measured at size 90, doubled, reduced by a per-font offset and
            // shifted by the 60-px margin. For a 200-px measurement with font 1: 200 × 2 − 65 + 60
            // = 395, which becomes the x of ":ss".
            int posInt = (int) currentTextPaint.measureText(currentTimeText);
            int offSet = 60;

            if (standardtext_font == 4) {
                offSet = 55;
            } else if (standardtext_font == 2) {
                offSet = 50;
            }  else if (standardtext_font == 8) {
                offSet = 70;
            } else if ( standardtext_font == 1 || standardtext_font == 5 ) {
                offSet = 65;
            }

            posInt = ( posInt * 2) - offSet;

            posInt = 60 + posInt;

            myCanvas.drawText(":" +  secondString, posInt, 130, currentTextPaint);
        }

        currentTextPaint.setTextSize(150);
        currentTextPaint.setColor(standardtext_datetextcolor);

        myCanvas.drawText(currentDateText, 60, 300, currentTextPaint);

        currentTextPaint.setTextSize(60);
        currentTextPaint.setColor(standardtext_persdatetextcolor);

        myCanvas.drawText(standardtext_perstext, 60, 400, currentTextPaint);

        myCanvas.save();

        myCanvas.restore();


        standardTextEnabled = true;

        if (scalingneeded) {
            myCanvas.restore();
        }

        // The click PendingIntent opens the configuration activity. Passing the ComponentName to
        // updateAppWidget applies the same views to every instance of this provider.
        views.setImageViewBitmap(R.id.imageView14, myBitmap);

        ComponentName appWidget = new ComponentName(context.getPackageName(), getClass().getName());

        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context.getApplicationContext());

        PendingIntent clickIntent = PendingIntent.getActivity(context, 0, new Intent(context, StandardTextWidgetConfigureActivity.class), PendingIntent.FLAG_IMMUTABLE);
        views.setOnClickPendingIntent(R.id.imageView14, clickIntent);

        // Any failure while pushing the views is caught, printed and shown as a Toast through
        // appContext, which onReceive sets.
        try {
            appWidgetManager.updateAppWidget(appWidget, views);
        } catch (Exception e) {
            e.printStackTrace();
            String errorMessage = e.getMessage();
            Toast.makeText(appContext, "Error: " + errorMessage, Toast.LENGTH_LONG).show();
        }

        // startAlarm is called with false here, and with false it only logs and schedules nothing.
        if (isStartingUp) {
            startAlarm(context, false);
        }

    }

    /**
     * isInteractive reports whether the device is ready for user interaction; the timer uses it to
     * skip redraws while the screen is off.
     */
    public boolean isScreenOn() {
        PowerManager pw = (PowerManager) appContext.getSystemService(Context.POWER_SERVICE);
        return pw.isInteractive();
    }

    public void startAlarm(Context context,  Boolean startFirst) {
        if (debugLogging) { Log.e("standardtext", "startalarm - start - shouldstart: " + startFirst); };

        Intent alarmIntent = new Intent(context, StandardTextWidget.class);
        alarmIntent.setAction("AUTO_UPDATE");

        // FLAG_UPDATE_CURRENT reuses a matching existing PendingIntent, and the AUTO_UPDATE
        // broadcast returns to this provider's onReceive.
        PendingIntent alarmPendingIntent = PendingIntent.getBroadcast(context, pendingRequestCode, alarmIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        if (startFirst) {
            // A trigger time of 200 ms after the epoch is already in the past, so the system
            // delivers the broadcast right away.
            alarmManager.setExact(
                    AlarmManager.RTC,
                    200,
                    alarmPendingIntent
            );
        }
    }

    public void stopAlarm(Context context) {

        if (debugLogging) { Log.e("standardtext", "stopalarm - start "); };

        // Rebuilds the same action, component and request code used in startAlarm so that cancel
        // matches the scheduled alarm.
        Intent myIntent = new Intent(context, StandardTextWidget.class);
        myIntent.setAction("AUTO_UPDATE");

        PendingIntent pendingIntent
                = PendingIntent.getBroadcast(context, pendingRequestCode, myIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(pendingIntent);
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {

        if (debugLogging) { Log.e("standardtext", "ondeleted - start - widgetids: " + appWidgetIds.length); };

        super.onDeleted(context, appWidgetIds);
    }

    /**
     * Runs when the last instance is removed. It draws once more, cancels the alarm, then cancels
     * the timer and nulls it so that a later broadcast can create a fresh one.
     */
    @Override
    public void  onDisabled(Context context) {

        if (debugLogging) { Log.e("standardtext", "ondisabled - start "); };

        updateWidget(context, true);
        stopAlarm(context);

        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    /**
     * Runs when the first instance is placed. From API 26, a background start needs
     * startForegroundService, while earlier releases use startService.
     */
    @Override
    public void onEnabled(Context context) {

        if (debugLogging) { Log.e("standardtext", "onenabled - start"); };

        updateCount = 0;
        updateWidget(context, false);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(
                    new Intent(context, ForegroundService.class));
        } else {
            context.startService(new Intent(context, ForegroundService.class));
        }
    }

    @Override
    public void onReceive(final Context context, Intent intent) {

        // Must come before isScreenOn below, which reads appContext.
        appContext = context;

        currentTime = new Time();
        currentTime.setToNow();
        minute = currentTime.minute;

        String intentAction = intent.getAction();
        String appWidgetAction = AppWidgetManager.ACTION_APPWIDGET_UPDATE;

        AppWidgetManager widgetManager = AppWidgetManager.getInstance(context);
        ComponentName widgetComponent = new ComponentName(context, StandardTextWidget.class);
        int[] widgetIds = widgetManager.getAppWidgetIds(widgetComponent);

        // Active only when at least one instance is placed and the device is interactive.
        if (widgetIds.length > 0 && isScreenOn()) {
            widgetActive = true;
        } else {
            widgetActive = false;
        }

        if (debugLogging) { Log.e("standardtext", "onreceive - start - Intent: " + intent.getAction() + " " + widgetActive); };

        if (appWidgetAction.equals(intentAction)) {
            if (debugLogging) { Log.e("standardtext", "onreceive - IF - APPWIDGET_UPDATE"); };
        }

        if (intent.getAction().equals("AUTO_UPDATE_FOREGROUND_KILLED")) {

            if (debugLogging) { Log.e("standardtext", "onreceive - IF - ACTION_AUTO_UPDATE_FOREGROUND_KILLED"); };

            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(
                        new Intent(context, ForegroundService.class));
            } else {
                context.startService(new Intent(context, ForegroundService.class));
            }
        }

        // Only the first broadcast with no running timer gets here. A duration of Long.MAX_VALUE
        // means onFinish is practically never reached, so ticks continue every 1000 ms. The
        // callbacks keep the context, manager and component captured from this broadcast.
        if (timer == null) {
            if (debugLogging) { Log.e("standardtext", "onreceive - countdowntimer - not null - starting"); };

            SharedPreferences sp = context.getSharedPreferences("CWW", Context.MODE_PRIVATE);
            boolean standardtext_secswitch = sp.getBoolean("standardtext_secswitch", true);

            tickIntervalMs = 1000;
            timerDurationMs = Long.MAX_VALUE;

            // ticks every second, redrawing the widget while it exists and the screen is on
            timer = new CountDownTimer(timerDurationMs, tickIntervalMs) {

                @Override
                public void onTick(long millisUntilFinished) {

                    tickTime = new Time();
                    tickTime.setToNow();
                    tickMinute = tickTime.minute;

                    // The instance count and screen state are checked again on every tick, so
                    // redraws pause while the screen is off or no instance is placed, but the
                    // timer itself keeps running.
                    if (widgetManager.getAppWidgetIds(widgetComponent).length > 0 && isScreenOn()) {
                        updateWidget(context, false);
                    }

                    minute = tickMinute;

                }

                @Override
                public void onFinish() {

                    if (debugLogging) { Log.e("standardtext", "onrecive - timer - onFinish"); };

                    // Draws once more and clears the static reference, so the next onReceive
                    // starts a new timer.
                    if (widgetManager.getAppWidgetIds(widgetComponent).length > 0 && isScreenOn()) {
                        updateWidget(context, false);
                    }

                    timer.cancel();
                    timer = null;
                }
            }.start();
        }


        intent.getAction().equals("AUTO_UPDATE_SAFETY");

        // Called after widgetActive and the timer are set up, so the lifecycle callbacks it
        // dispatches, such as onUpdate and onRestored, see the state prepared above.
        super.onReceive(context, intent);

    }

    @Override
    public void onRestored(Context context, int[] oldWidgetIds, int[] newWidgetIds) {

        if (debugLogging) { Log.e("standardtext", "onrestored - start - newwidgetids: " + newWidgetIds.length); };

        final String TAG = "onrestored";

        AppWidgetManager wm = AppWidgetManager.getInstance(context);
        AppWidgetHost wh = new AppWidgetHost(context, 1);

        int[] cwwwidgetids = wm.getAppWidgetIds(new ComponentName(context, StandardTextWidget.class));
        SharedPreferences prefs = appContext.getSharedPreferences("CWW", Context.MODE_PRIVATE);

        boolean widgetOK = false;

        // oldWidgetIds and newWidgetIds are read as parallel arrays: a configured flag under an
        // old id, for example "appwidget42_configured", is copied to the key of the new id at the
        // same index. Locale.ENGLISH keeps the digits ASCII.
        for (int i = 0; i < oldWidgetIds.length; i++) {
            if (prefs.getBoolean(String.format(Locale.ENGLISH, "appwidget%d_configured", oldWidgetIds[i]), false)) {
                prefs.edit().putBoolean(String.format(Locale.ENGLISH, "appwidget%d_configured", newWidgetIds[i]), true).apply();
            }
        }

        // Each current instance without a configured flag is removed through an AppWidgetHost with
        // host id 1; widgetOK only records whether any configured instance was found, for the log.
        for (int i = 0; i < cwwwidgetids.length; i++) {

            int appWidgetId = cwwwidgetids[i];

            Log.println(Log.ASSERT, TAG, "Checking WidgetId " + appWidgetId);

            boolean configured = prefs.getBoolean(String.format(Locale.ENGLISH, "appwidget%d_configured", appWidgetId), false);

            if (configured)
            {
                widgetOK = true;
            } else {
                wh.deleteAppWidgetId(appWidgetId);
            }
        }

        if (widgetOK) {
            Log.println(Log.ASSERT, TAG, "WidgetId OK");
        } else {
            Log.println(Log.ASSERT, TAG, "WidgetId NOT OK DELETED");
        }

        updateWidget(context, false);

        super.onRestored(context, oldWidgetIds, newWidgetIds);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {

        if (debugLogging) { Log.e("standardtext", "onupdate - start - widgetids: " + appWidgetIds.length); };

        // Does nothing unless the preceding onReceive found instances and an interactive screen.
        // It first pushes a plain layout with the click intent, then redraws the full bitmap, then
        // starts the foreground service.
        if (widgetActive) {
            ComponentName theWidget = new ComponentName( context, StandardTextWidget.class);

            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.standardtext_widget);

            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, new Intent(context, StandardTextWidgetConfigureActivity.class), PendingIntent.FLAG_IMMUTABLE);
            views.setOnClickPendingIntent(R.id.imageView14, pendingIntent);

            appWidgetManager.updateAppWidget(theWidget, views);

            updateWidget(context, false);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(
                        new Intent(context, ForegroundService.class));
            } else {
                context.startService(new Intent(context, ForegroundService.class));
            }

            super.onUpdate(context, appWidgetManager, appWidgetIds);
        }
    }
}
