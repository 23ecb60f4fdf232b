/*
 * Draws a clock face into a bitmap and pushes it to every home-screen widget of this provider
 * through RemoteViews. updateWidget reads the "CWW" preferences and draws the background, the
 * date, the weekday, the digital time, an optional Mars or Moon image with its distance, and
 * rotated second, hour and minute hand images around one shared pivot. It then publishes the
 * bitmap with a tap action that opens the configuration activity. onReceive stores the context in
 * static appContext, sets widgetActive, and creates a single static CountDownTimer whose
 * one-second ticks redraw while a widget exists and the screen is interactive. The static fields
 * are shared by every provider instance the system creates, so the timer, counters and texts carry
 * over between broadcasts in the same process.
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
import android.graphics.drawable.Drawable;
import android.os.CountDownTimer;
import android.os.PowerManager;
import android.text.TextPaint;
import android.text.format.Time;
import android.util.Log;
import android.util.TypedValue;
import android.widget.RemoteViews;
import android.widget.Toast;

import androidx.core.content.res.ResourcesCompat;

import app.clockwidget.MarsDistance;
import app.clockwidget.MoonDistance;

import com.nornevan.clockwidgetsweather.ForegroundService;
import com.nornevan.clockwidgetsweather.R;
import com.nornevan.clockwidgetsweather.SimpleBarWidgetConfigureActivity;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class SimpleBarWidget extends AppWidgetProvider {

    /**
     * Clock reading taken at the start of each onReceive; tickTime below is the one taken on each
     * timer tick.
     */
    private static Time currentTime;
    private static Time tickTime;
    public static int tickMinute;
    public static int minute;
    public static Context appContext;
    public static boolean videoActive;
    public static boolean videoPref;

    /**
     * Starting values of five seconds; onReceive overwrites both with Long.MAX_VALUE and 1000 just
     * before it builds the timer.
     */
    public static Integer tickInterval =1000*5;
    public static long timerDuration = 1000*5;
    public static Integer updateCount = 0;
    public static boolean simpleBarMode = false;
    /**
     * Alternates between 0 and 1 on each locked render so the lock icon is drawn on every other
     * redraw.
     */
    public static int lockedCount = 0;
    /**
     * Alternates between 0 and 1 on each Mars render so MarsDistance.update runs on every second
     * one.
     */
    public static int distanceCount = 0;

    /**
     * Divides pixels by the system display density and truncates toward zero, e.g. 1440 px at
     * density 3.0 gives 480.
     */
    public static int toDp(int px) {
        float dp = px / Resources.getSystem().getDisplayMetrics().density;
        return (int)dp;
    }

    /**
     * One timer for the whole process; null means none is running, and onReceive creates a new one
     * only in that case.
     */
    static CountDownTimer timer = null;
    public static boolean debugLog = true;

    /**
     * Set from MarsDistance.julianDate whenever the Mars distance is recomputed.
     */
    public static  String distanceText = "NA";


    /**
     * Per-render values that updateWidget writes and then reads back later in the same call to
     * rotate the hands.
     */
    private Time nowTime;
    private float hourFraction;
    private float minuteFraction;
    private float seconds;

    /**
     * Shared by startAlarm and stopAlarm so both build the same PendingIntent, which lets the
     * cancel call match the scheduled alarm.
     */
    private final int requestCode = 123;
    private final int updateInterval = 10000;
    public boolean alarmRunning = false;

    /**
     * Computed in onReceive before super.onReceive dispatches the broadcast, so onUpdate sees the
     * value for the broadcast it is handling.
     */
    public static boolean widgetActive = false;


    /**
     * Builds the full widget image on a fresh bitmap on each call and pushes it to all instances
     * of this provider; when regularUpdate is true it then calls startAlarm with start false.
     */
    public void updateWidget(Context context, Boolean regularUpdate){

        SharedPreferences prefs = context.getSharedPreferences("CWW", Context.MODE_PRIVATE);
        simpleBarMode =  prefs.getBoolean("simplebar",false);

        videoActive =  false;
        videoPref =  prefs.getBoolean("simplebar_video",false);


        // The timed video unlock is only checked when simple bar mode is off; in simple bar mode
        // videoActive stays false and the lock icon is skipped anyway.
        if(!simpleBarMode){
            // the video unlock is valid for 24 hours
            if (videoPref){
                long ExpireVideoTime = prefs.getLong("simplebar_video_time",0);

                // if more than 24 hours has passed.
                long currentTime = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis());

                // The stored time and the current time are both in epoch seconds and 86400 is one
                // day; e.g. a stored 1000 is still active at 87399 but expires at 87400, and then
                // both preferences are reset so later calls skip this check.
                if (currentTime - ExpireVideoTime < 86400) {
                    videoActive = true;
                } else {
                    videoActive= false;

                    prefs.edit().putBoolean("simplebar_video", false).apply();
                    prefs.edit().putLong("simplebar_video_time", 0).apply();
                }

            }


        }


        // The seconds-hand switch, the perspective, 24-hour, Mars, Moon and miles choices are all
        // read fresh on each render, so a change made in the configuration screen shows on the
        // next redraw.
        boolean enabled_chk =  prefs.getBoolean("simplebar_secswitch",false);
        boolean simplebar_perspective =  prefs.getBoolean("simplebar_perspective",false);
        boolean simplebar_24h =  prefs.getBoolean("simplebar_24h",false);

        boolean moon =  prefs.getBoolean("simplebar_moon",false);
        boolean mars =  prefs.getBoolean("simplebar_mars",false);
        boolean miles =  prefs.getBoolean("simplebar_miles",false);

        String perstext1 = prefs.getString("simplebar_perstext1","");

        int nowHour = 0;
        int nowMinute = 0;
        int nowSecond = 0;
        int nowDay = 0;

        // A new RemoteViews is built on each render and replaces the widget's whole content when
        // pushed.
        RemoteViews view = new RemoteViews(context.getPackageName(), R.layout.simplebar_widget);

        nowTime = new Time();
        nowTime.setToNow();

        nowHour = nowTime.hour;
        nowMinute = nowTime.minute;
        nowSecond = nowTime.second;
        nowDay = nowTime.monthDay;

        String fmtHour = nowHour >= 10 ? Integer.toString(nowHour) : String.format("0%s", Integer.toString(nowHour));
        String fmtMinute = nowMinute >= 10 ? Integer.toString(nowMinute) : String.format("0%s", Integer.toString(nowMinute));

        // Fractional positions that let the hands move smoothly, e.g. 10:30:30 gives fracMinute
        // 30.5 and fracHour 10 + 30.5/60 ≈ 10.508.
        float fracMinute = nowMinute + (float)nowSecond/60.0f;
        float fracHour = nowHour + fracMinute/60.0f;
        float fracSec = nowSecond;

        minuteFraction = fracMinute;
        hourFraction = fracHour;
        seconds = fracSec;

        Resources resources = context.getResources();
        // The background's intrinsic size decides the bitmap size and the center used for every
        // other element.
        Drawable bitmapDrawable = resources.getDrawable(R.drawable.simplebar_bkg_1440);

        int width = bitmapDrawable.getIntrinsicWidth();
        int height = bitmapDrawable.getIntrinsicHeight();

        // Converts to dp and then back to pixels with the app's display metrics, rounding by
        // adding 0.5; e.g. 1440 px at density 3 gives 480 dp and then 1440 px again.
        width = toDp(width);
        height = toDp(height);

        width = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, width, resources.getDisplayMetrics()) + 0.5f);

        height = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, height, resources.getDisplayMetrics()) + 0.5f);

        // The center is taken from the size before the perspective branch changes width or height,
        // so the drawing is still placed against the unmodified layout.
        int w2 = width/2;
        int h2 = height/2;

        int pixelWidth = context.getResources().getDisplayMetrics().widthPixels;

        // With perspective on, screens up to 768 pixels wide get a half-width bitmap and wider
        // screens a double-height one, to hold the tilted drawing.
        if(simplebar_perspective) {
            if (pixelWidth < 769) {
                width = w2;
            } else {
                height = height * 2;
            }
        }

        Bitmap canvasBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(canvasBitmap);

        if(simplebar_perspective) {

            Matrix matrix = new Matrix();


            if (pixelWidth < 769) {

                // Maps the 1440 by 506 face so its right edge moves to x 720 and narrows to y 100
                // to 406, making the face recede toward the right.
                float[] src = {0,0, 0, 506, 1440, 0, 1440, 506};
                float[] dst = {0,0, 0, 506, 720, 100, 720, 406};

                matrix.setPolyToPoly(src, 0, dst, 0, 4);

            } else {

                // On wide screens the left edge stretches to 0 to 1012 and the right edge stays at
                // x 1440 but spans 200 to 812, a trapezoid in the doubled height.
                float[] src = {0,0, 0, 506, 1440, 0, 1440, 506};
                float[] dst = {0,0, 0, 1012, 1440, 200, 1440, 812};

                matrix.setPolyToPoly(src, 0, dst, 0, 4);

            }

            // setMatrix replaces the canvas transform, so every later draw, rotations included,
            // goes through this mapping.
            canvas.setMatrix(matrix);

        }


        boolean needsScale = false;

        if(!simplebar_perspective) {

            // Without perspective, a bitmap smaller than the background is drawn scaled down
            // uniformly about its center by the smaller ratio, e.g. 1080 of 1440 wide gives 0.75;
            // needsScale records the extra save so it is restored at the end.
            if (width < bitmapDrawable.getIntrinsicWidth() || height < bitmapDrawable.getIntrinsicHeight()) {
                float scale = Math.min((float) width / (float) bitmapDrawable.getIntrinsicWidth(), (float) height / (float) bitmapDrawable.getIntrinsicHeight());
                canvas.save();
                canvas.scale(scale, scale, w2, h2);
                needsScale = true;
            }


        }



        int bitmapDrawableWidth = bitmapDrawable.getIntrinsicWidth();
        int bitmapDrawableHeight = bitmapDrawable.getIntrinsicHeight();

        bitmapDrawableWidth = bitmapDrawableWidth / 2;
        bitmapDrawableHeight = bitmapDrawableHeight / 2;

        // Centers the background at its intrinsic size on (w2, h2).
        bitmapDrawable.setBounds(w2 - bitmapDrawableWidth, h2 - bitmapDrawableHeight, w2 + bitmapDrawableWidth, h2 + bitmapDrawableHeight);
        bitmapDrawable.draw(canvas);



        // This save is undone at the restore after the seconds hand, which removes its rotation
        // before the hour hand is drawn.
        canvas.save();

        Date currentDate = new Date();

        // Date and weekday use dateFont; the clock paint switches to clockFont just before the
        // digital time is drawn.
        Typeface clockFont = ResourcesCompat.getFont(context, R.font.ralewaydots_regular);
        Typeface dateFont = ResourcesCompat.getFont(context, R.font.raleway_regular);
        Paint mPaint;
        Paint mPaintClock;

        mPaint = new TextPaint();
        mPaint.setAntiAlias(true);
        mPaint.setTextSize(35);
        mPaint.setColor(0xFF151518);
        mPaint.setTypeface(dateFont);
        mPaint.setTextAlign(Paint.Align.CENTER);


        mPaintClock = new TextPaint();
        mPaintClock.setAntiAlias(true);
        mPaintClock.setTextSize(50);
        mPaintClock.setColor(0xFFebebeb);
        mPaintClock.setTypeface(dateFont);
        mPaintClock.setTextAlign(Paint.Align.CENTER);


        // An empty or missing caption falls back to a fixed default text.
        if(perstext1 == null || perstext1.isEmpty()) {
            perstext1 = "SAMPLESITE.EXAMPLE";
        }

        // The caption shares the bottom-left area with the Mars and Moon distance text, so it is
        // drawn only when neither is enabled.
        if(!mars && !moon)
        {
            canvas.drawText(perstext1, 360, 565, mPaint);
        }

        // Uses the default locale; the month name is uppercased and any periods are removed before
        // drawing.
        SimpleDateFormat formatDate = new SimpleDateFormat("MMMM d yyyy");
        String fmtDate = formatDate.format(currentDate).toUpperCase();

        fmtDate = fmtDate.replace(".","");

        float mPaintDateWidth = mPaint.measureText(fmtDate);

        // All right-column text is centered on x 1080: weekday at y 138, time at y 370 and date at
        // y 515.
        int dateCanvasPos = 1080;

        mPaintClock.setTextSize(40);
        canvas.drawText(fmtDate, dateCanvasPos, 515, mPaintClock);

        SimpleDateFormat formatDay = new SimpleDateFormat("EEEE");
        String fmtDay = formatDay.format(currentDate).toUpperCase();

        fmtDay = fmtDay.replace(".","");

        mPaintClock.setTextSize(65);
        canvas.drawText(fmtDay, dateCanvasPos, 138, mPaintClock);

        mPaintClock.setColor(0xFFebebeb);
        mPaintClock.setTextSize(235);
        mPaintClock.setTypeface(clockFont);

        SimpleDateFormat formatHour;

        // HH gives 00 to 23 and hh gives 01 to 12, both zero-padded to two digits.
        if(simplebar_24h) {
            formatHour = new SimpleDateFormat("HH");
        } else {
            formatHour = new SimpleDateFormat("hh");
        }

        String formatHourText = formatHour.format(currentDate);

        mPaintClock.setColor(0xFFebebeb);

        SimpleDateFormat formatMinute = new SimpleDateFormat("mm");
        String formatMinuteText = formatMinute.format(currentDate);

        float col1width = mPaintDateWidth;
        float col2width = mPaint.measureText(formatHourText);

        // The digital time is drawn as hour:minute in clockFont at size 235.
        canvas.drawText(formatHourText + ":" + formatMinuteText, dateCanvasPos, 370, mPaintClock);


        new Date();

        // MARS HERE

        if(mars)
        {
            // The Mars and Moon images are both centered on the hands' pivot so the hands draw
            // over them; if both are enabled the Moon is drawn over Mars.
            Drawable sunDrawable = resources.getDrawable(R.drawable.simplebar_mars_1440);

            int sunWidth = sunDrawable.getIntrinsicWidth();
            int sunHeight = sunDrawable.getIntrinsicHeight();

            sunWidth = sunWidth/2;
            sunHeight = sunHeight/2;

            sunDrawable.setBounds(w2 - sunWidth - 360, h2 - sunHeight - 20, w2 + sunWidth -360, h2 + sunHeight - 20);
            sunDrawable.draw(canvas);

        }

        // MOON HERE

        if(moon)
        {
            Drawable sunDrawable = resources.getDrawable(R.drawable.simplebar_moon_1440);

            int sunWidth = sunDrawable.getIntrinsicWidth();
            int sunHeight = sunDrawable.getIntrinsicHeight();

            sunWidth = sunWidth/2;
            sunHeight = sunHeight/2;

            sunDrawable.setBounds(w2 - sunWidth - 360, h2 - sunHeight - 20, w2 + sunWidth -360, h2 + sunHeight - 20);
            sunDrawable.draw(canvas);

        }

        // SEC HERE


        int pivotX = w2 - 360;
        // The pivot is the center of the left column, 360 px left of and 20 px above the bitmap
        // center.
        int pivotY = h2 - 20;

        // When enabled the seconds hand turns 6 degrees per second, e.g. 15 s gives 90°; when
        // disabled the same image is drawn unrotated.
        if(enabled_chk){

            float degrees = 0;

            degrees = seconds * 6;

            canvas.rotate(degrees, (float)pivotX, (float)pivotY);

            Drawable clockDrawable = resources.getDrawable(R.drawable.simplebar_sec_1440);

            int bitWidth = clockDrawable.getIntrinsicWidth();
            int bitHeight = clockDrawable.getIntrinsicHeight();

            bitWidth = bitWidth / 2;
            bitHeight = bitHeight / 2;

            clockDrawable.setBounds(pivotX - bitWidth, pivotY - bitHeight, pivotX + bitWidth, pivotY + bitHeight);
            clockDrawable.draw(canvas);

        } else {

            Drawable clockDrawable = resources.getDrawable(R.drawable.simplebar_sec_1440);

            int bitWidth = clockDrawable.getIntrinsicWidth();
            int bitHeight = clockDrawable.getIntrinsicHeight();

            bitWidth = bitWidth / 2;
            bitHeight = bitHeight / 2;

            clockDrawable.setBounds(pivotX - bitWidth, pivotY - bitHeight, pivotX + bitWidth, pivotY + bitHeight);
            clockDrawable.draw(canvas);

        }

        // Pops the save taken before the date text, removing the seconds rotation but keeping any
        // scale or perspective set earlier.
        canvas.restore();

        // HOURS HERE

        canvas.save();

        float h = hourFraction;

        // hourFraction runs 0 to 24 and turns 30 degrees per hour, e.g. 10.5 gives 315°; 13.5
        // gives 405°, the same position as 1:30.
        float degrees = (h / 12.0f) * 360.0f;

        canvas.rotate(degrees, (float)pivotX, (float)pivotY);

        Drawable clockDrawable = resources.getDrawable(R.drawable.simplebar_hour_1440);

        int bitWidth = clockDrawable.getIntrinsicWidth();
        int bitHeight = clockDrawable.getIntrinsicHeight();

        bitWidth = bitWidth / 2;
        bitHeight = bitHeight / 2;

        clockDrawable.setBounds(pivotX - bitWidth, pivotY - bitHeight, pivotX + bitWidth, pivotY + bitHeight);
        clockDrawable.draw(canvas);

        canvas.restore();

        // MINUTES HERE
        canvas.save();


        float m = minuteFraction;
        // Six degrees per minute including the seconds fraction, e.g. 30.5 gives 183°.
        float degreesM = (m / 60.0f) * 360.0f;

        canvas.rotate(degreesM, (float)pivotX, (float)pivotY);

        Drawable clockMinuteDrawable = resources.getDrawable(R.drawable.simplebar_min_1440);

        int bitWidthM = clockMinuteDrawable.getIntrinsicWidth();
        int bitHeightM = clockMinuteDrawable.getIntrinsicHeight();

        bitWidthM = bitWidthM / 2;
        bitHeightM = bitHeightM / 2;

        clockMinuteDrawable.setBounds(pivotX - bitWidthM, pivotY - bitHeightM, pivotX + bitWidthM, pivotY + bitHeightM);
        clockMinuteDrawable.draw(canvas);

        canvas.restore();


        // FULL CANVAS MARS
        if(mars) {

            // the Mars distance is recomputed only on every second update
            if (distanceCount < 1) {
                // The first Mars render only counts up and the next one recomputes and resets, so
                // the distance is refreshed on every second Mars render; the text drawn below
                // comes from MarsDistance's stored values each time.
                distanceCount++;
            } else {
                MarsDistance.update();

                distanceText = Double.toString(MarsDistance.julianDate);
                distanceCount = 0;
            }

            mPaintClock.setTypeface(dateFont);
            mPaintClock.setTextSize(40);

            mPaint.setTextSize(35);
            canvas.drawText("DIST FROM EARTH:", 230, 565, mPaint);


            mPaint.setTextSize(40);
            // The miles switch picks the unit; the km and miles texts both come from MarsDistance.
            if (!miles) {
                canvas.drawText(MarsDistance.distanceKmText + " KM", 540, 562, mPaint);
            }
            if (miles) {
                canvas.drawText(MarsDistance.distanceMilesText + " MI", 540, 562, mPaint);
            }
        }

        if(moon) {

            // Unlike Mars, the Moon distance is recomputed on every render.
            MoonDistance.update();

            mPaintClock.setTypeface(dateFont);

            mPaint.setTextSize(35);
            canvas.drawText("DIST FROM EARTH:", 250, 565, mPaint);


            mPaint.setTextSize(40);
            if (!miles) {
            canvas.drawText(MoonDistance.moonDistanceKmText + " KM", 530, 562, mPaint);
            }
            if (miles) {
                canvas.drawText(MoonDistance.moonDistanceMilesText + " MI", 530, 562, mPaint);
            }

        }


        canvas.save();

        canvas.restore();


        // The lock icon appears only when simple bar mode is off and no unlock is active.
        if(!simpleBarMode)
        {


           if(!videoActive) {

               // while locked, the lock icon is drawn on every other update
               if(lockedCount < 1){
                   Drawable diamondIcon = resources.getDrawable(R.drawable.locked);

                   int iconWidth = diamondIcon.getIntrinsicWidth();
                   int iconHeight = diamondIcon.getIntrinsicHeight();

                   iconWidth = iconWidth / 2;
                   iconHeight = iconHeight / 2;



                   diamondIcon.setBounds(w2 - iconWidth, h2 - iconHeight, w2 + iconWidth, h2 + iconHeight);
                   diamondIcon.draw(canvas);
                   lockedCount++;
               } else { lockedCount = 0;}

           }

        }


        // Pops the scale save taken when the bitmap was smaller than the background.
        if (needsScale) {
            canvas.restore();
        }

        view.setImageViewBitmap(R.id.imageView12, canvasBitmap);

        // Tapping the image opens the configuration activity.
        Intent configIntent = new Intent(context, SimpleBarWidgetConfigureActivity.class);
        view.setOnClickPendingIntent(R.id.imageView12, PendingIntent.getActivity(context, 0, configIntent,
                PendingIntent.FLAG_IMMUTABLE));

        ComponentName watchWidget;
        AppWidgetManager appWidgetManager;

        // Building the ComponentName from getClass() updates every placed instance of this
        // provider with the same view.
        watchWidget = new ComponentName(context.getPackageName(), getClass().getName());
        appWidgetManager = AppWidgetManager.getInstance(context.getApplicationContext());


        try
        {
            appWidgetManager.updateAppWidget(watchWidget, view);

        } catch(Exception ex){
            ex.printStackTrace();


            // The toast uses the static appContext, which onReceive sets before any redraw it
            // triggers.
            Toast.makeText(appContext, "Error: " + ex.getMessage(), Toast.LENGTH_LONG).show();

        }

        if(regularUpdate){
            startAlarm(context, false);
        }

    }



    /**
     * Reads the static appContext, so it needs onReceive to have run at least once in this
     * process.
     */
    public boolean isScreenOn() {
        return ((PowerManager) appContext.getSystemService(Context.POWER_SERVICE)).isInteractive();

    }

    /**
     * Builds a broadcast with action AUTO_UPDATE aimed at this provider; the alarm is scheduled
     * only when start is true.
     */
    public void startAlarm(Context context, Boolean start) {

        if(debugLog) {
            Log.e("simplebar", "startalarm - start" + " - shouldstart: " + start);
        }


        AlarmManager alarmMgr;
        PendingIntent alarmIntent;

        Intent intent2 = new Intent(context, SimpleBarWidget.class);
        intent2.setAction("AUTO_UPDATE");

        alarmIntent = PendingIntent.getBroadcast(
                context,
                requestCode,
                intent2,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
        );

        alarmMgr = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);

        // An AUTO_UPDATE delivery runs onReceive, which has no branch for that action but creates
        // the tick timer if none exists.
        if(start){
            // the trigger time lies in the past, so the alarm fires right away
            alarmMgr.setExact(AlarmManager.RTC, 200, alarmIntent);
        }

    }

    /**
     * The component, action and request code must match startAlarm's for AlarmManager.cancel to
     * find the scheduled alarm.
     */
    public void stopAlarm(Context context) {

        if(debugLog) {
            Log.e("simplebar", "stopalarm - start ");
        }

        AlarmManager alarmMgr;
        PendingIntent alarmIntent;

        Intent intent2 = new Intent(context, SimpleBarWidget.class);
        intent2.setAction("AUTO_UPDATE");

        alarmIntent = PendingIntent.getBroadcast(
                context,
                requestCode,
                intent2,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
        );
        alarmMgr = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        alarmMgr.cancel(alarmIntent);

    }

    /**
     * Only logs; deleting instances does not stop the timer or the alarm.
     */
    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {

        if(debugLog) {
            Log.e("simplebar", "ondeleted - start" + " - widgetids: " +appWidgetIds.length);
        }

        super.onDeleted(context, appWidgetIds);

    }

    /**
     * Called when the last instance is removed: it renders once more, cancels the alarm, then
     * cancels and clears the timer so the next onReceive starts a fresh one.
     */
    @Override
    public void onDisabled(Context context) {

        if(debugLog) {
            Log.e("simplebar", "ondisabled - start ");
        }

        updateWidget(context, true);

        stopAlarm(context);
        if (timer != null) {
            timer.cancel();
            timer = null;
        }

    }

    /**
     * Called when the first instance is placed: it resets updateCount, renders once without
     * scheduling, then starts ForegroundService, through startForegroundService from API 26
     * (Android O).
     */
    @Override
    public void onEnabled(Context context) {

        if(debugLog) {
            Log.e("simplebar", "onenabled - start");
        }

        updateCount = 0;
        updateWidget(context, false);

        if(debugLog) {
            Log.e("simplebar", "onenabled - foreground starting..");
        }

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O)
        {
            // Context.startForegroundService(Context, Intent)
            Intent intent = new Intent(context, ForegroundService.class);
            context.startForegroundService(intent);

        } else {

            context.startService(new Intent(context, ForegroundService.class));
        }

    }

    /**
     * appContext is set first because isScreenOn, the error toast and onRestored all read it while
     * handling this broadcast.
     */
    @Override
    public void onReceive(Context context, Intent intent) {



        appContext = context;

        currentTime = new Time();
        currentTime.setToNow();
        int currentMinute;
        currentMinute = currentTime.minute;
        minute = currentMinute;



        String receivedAction = intent.getAction();


        // widgetActive is true only when at least one instance is placed and the screen is
        // interactive.
        if((AppWidgetManager.getInstance(context).getAppWidgetIds(new ComponentName(context, SimpleBarWidget.class)).length > 0) && isScreenOn()){
            widgetActive = true;
        } else widgetActive = false;

        if(debugLog) {
            Log.e("simplebar", "onreceive - start" + " - Intent: " + intent.getAction() + " " +widgetActive);
        }


        if (AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(receivedAction)) {
            if(debugLog) {
                Log.e("simplebar", "onreceive - IF - APPWIDGET_UPDATE");
            }
        }


        // This action restarts ForegroundService, using the same API-level split as onEnabled.
        if (intent.getAction().equals("AUTO_UPDATE_FOREGROUND_KILLED")) {
            if(debugLog) {
                Log.e("simplebar", "onreceive - IF - ACTION_AUTO_UPDATE_FOREGROUND_KILLED");
            }

            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O)
            {
                // Context.startForegroundService(Context, Intent)
                Intent intent2 = new Intent(context, ForegroundService.class);
                context.startForegroundService(intent2);

            } else {
                context.startService(new Intent(context, ForegroundService.class));
            }

        }


        // The timer is created once and reused across broadcasts; the preference read here only
        // feeds the log line.
        if (timer == null) {
            if (debugLog) {
                Log.e("simplebar", "onreceive - countdowntimer - not null - starting");
            }

            boolean enabled_chk = context.getSharedPreferences("CWW", Context.MODE_PRIVATE).getBoolean("simplebar_secswitch", false);

            // The countdown duration is set to Long.MAX_VALUE with one tick each 1000 ms.
            timerDuration = Long.MAX_VALUE;
            tickInterval = 1000;

            if(debugLog) {
                Log.e("simplebar", "COUNTDOWN: start timer!" +  " chksec " + enabled_chk);
            }

            timer = new CountDownTimer(timerDuration, tickInterval) {

                // Redraws once more if any instance exists and the screen is on, then clears the
                // static timer so the next broadcast creates a new one.
                public void onFinish() {
                    if(debugLog) {
                        Log.e("simplebar", "onrecive - timer - onFinish");
                    }



                    int[] ids = AppWidgetManager.getInstance(context).getAppWidgetIds(new ComponentName(context, SimpleBarWidget.class));


                    if((ids.length > 0) && isScreenOn()){
                        updateWidget(context, false);
                    }


                    timer.cancel();
                    timer = null;


                }


                // Each tick re-reads the placed ids and the screen state, so no redraw happens
                // while the screen is off or no instance exists.
                @Override
                public void onTick(long millisUntilFinished) {

                    tickTime = new Time();
                    tickTime.setToNow();

                    tickMinute = tickTime.minute;

                    int[] ids = AppWidgetManager.getInstance(context).getAppWidgetIds(new ComponentName(context, SimpleBarWidget.class));


                    if((ids.length > 0) && isScreenOn()){
                        updateWidget(context, false);
                    }

                    minute = tickMinute;

                }
            }.start();

        }

        if (receivedAction.equals("AUTO_UPDATE_SAFETY")) {
            // no extra handling for safety updates
        }

        // The base class dispatches the standard widget broadcasts to onUpdate, onEnabled,
        // onDisabled, onDeleted and onRestored after the work above.
        super.onReceive(context, intent);

    }

    // **************************************************
    // **************************************************
    // ON RESTORE
    // **************************************************
    // **************************************************

    @Override
    public void onRestored(Context context, int[] oldWidgetIds, int[] newWidgetIds) {
        // Moves the configured flags from the old ids to the restored ids, deletes any bound id
        // still lacking a configured flag, then renders.
        if(debugLog) {
            Log.e("simplebar", "onrestored - start" + " - newwidgetids: " +newWidgetIds.length);
        }

        AppWidgetManager mAppWidgetManager = AppWidgetManager.getInstance(context);
        AppWidgetHost mAppWidgetHost = new AppWidgetHost(context, 1); // 1 is just a number

        int wid;
        boolean allOK = false;

        // Uses the static appContext, which onReceive sets before the base class dispatches this
        // callback.
        SharedPreferences sharedPreferences = appContext.getSharedPreferences("CWW",Context.MODE_PRIVATE);

        // carry the configured flags over from the old ids to the restored ids
        for (int j=0; j<oldWidgetIds.length && j<newWidgetIds.length; j++) {
            // Old and new ids are paired by index up to the shorter array; e.g. old id 7 mapped to
            // new id 12 copies "appwidget7_configured" to "appwidget12_configured".
            if (sharedPreferences.getBoolean(String.format(Locale.ENGLISH, "appwidget%d_configured",oldWidgetIds[j]),false)) {
                sharedPreferences.edit().putBoolean(String.format(Locale.ENGLISH, "appwidget%d_configured",newWidgetIds[j]), true).apply();
            }
        }

        // widget ids currently bound to this provider
        int allCurrentWidgetId[] =
                mAppWidgetManager.getAppWidgetIds(
                        new ComponentName(context, SimpleBarWidget.class));

        for (int i=0; i<allCurrentWidgetId.length; i++) {

            wid = allCurrentWidgetId[i];

            Log.println(Log.ASSERT,"onrestored","Checking WidgetId "+wid);

            // An id with the configured flag counts toward allOK; an id without it is released
            // through the host.
            if (sharedPreferences.getBoolean(String.format(Locale.ENGLISH, "appwidget%d_configured",wid),false)) {

                allOK = true;

            } else {

                mAppWidgetHost.deleteAppWidgetId(wid);
            }
        }

        // allOK is true when at least one id had the flag, not only when every id had it.
        Log.println(Log.ASSERT,"onrestored",allOK?"WidgetId OK":"WidgetId NOT OK DELETED");

        updateWidget(context, false);

        super.onRestored(context, oldWidgetIds, newWidgetIds);
    }

    /**
     * Acts only when onReceive found a placed instance and an interactive screen; otherwise the
     * update is ignored.
     */
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {

        if(debugLog) {
            Log.e("simplebar", "onupdate - start" + " - widgetids: " +appWidgetIds.length);
        }


        if(widgetActive) {

            ComponentName thisWidget = new ComponentName(context, SimpleBarWidget.class);
            // Pushes a view holding only the tap action first; updateWidget then replaces it with
            // the drawn bitmap.
            RemoteViews remoteViews1 = new RemoteViews(context.getPackageName(), R.layout.simplebar_widget);

            Intent configIntent = new Intent(context, SimpleBarWidgetConfigureActivity.class);
            PendingIntent configPendingIntent = PendingIntent.getActivity(context, 0, configIntent,
                    PendingIntent.FLAG_IMMUTABLE);

            remoteViews1.setOnClickPendingIntent(R.id.imageView12, configPendingIntent);

            // Instruct the widget manager to update the widget

            appWidgetManager.updateAppWidget(thisWidget, remoteViews1);

            if(debugLog) {
                Log.e("simplebar", "On update - widgetprovider");
            }

            updateWidget(context, false);

            // Starts ForegroundService after the render, with the same API-level split as
            // onEnabled.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                // Context.startForegroundService(Context, Intent)
                Intent intent = new Intent(context, ForegroundService.class);
                context.startForegroundService(intent);

            } else {
                context.startService(new Intent(context, ForegroundService.class));

            }

            super.onUpdate(context, appWidgetManager, appWidgetIds);

        }

    }



}
