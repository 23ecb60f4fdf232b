/*
 * Draws an analog clock and gauge widget into a bitmap and pushes it to every placed instance of
 * this provider. Each broadcast first records whether any instance exists and the screen is on,
 * then lets the base class route it to the update, enable, disable or restore callbacks, each of
 * which can end in updateWidget. updateWidget reads the "CWW" preferences and sizes a canvas from
 * the background drawable, which it may warp with a perspective matrix. It then layers date,
 * battery and month text under rotated hour, minute, optional second and weekday hands. A static
 * one-second CountDownTimer, started by the first broadcast that finds none, keeps redrawing while
 * widgets exist and the screen is on; static fields carry that timer and the last context between
 * provider instances.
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
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.BatteryManager;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.PowerManager;
import android.text.TextPaint;
import android.text.format.Time;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.widget.RemoteViews;

import androidx.core.content.res.ResourcesCompat;

import com.nornevan.clockwidgetsweather.AnalogMeterWidgetConfigureActivity;
import com.nornevan.clockwidgetsweather.ForegroundService;
import com.nornevan.clockwidgetsweather.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * As an AppWidgetProvider this is a BroadcastReceiver, so a fresh instance normally handles each
 * broadcast. State that must outlive one broadcast (timer, context, activity flag, blink counter)
 * is therefore static, while instance fields such as calendar and the frame timing values start
 * over with each instance.
 */
public class AnalogMeterWidgetProvider extends AppWidgetProvider {
    /**
     * Starts at 5000 but is set to 1000 just before the update timer is built, so the timer always
     * ticks once per second.
     */
    public static Integer tickIntervalMs = 5000;
    public static Integer enableCount = 0;
    private final int updateIntervalMs = 10 * 1000;
    public boolean alarmSet = false;
    public static boolean useAnalogMeter = false;
    public static boolean videoActive;
    public static boolean videoPref = false;
    /**
     * Blink counter for the lock overlay: 0 means the next frame draws the lock and sets it to 1,
     * 1 means the next frame skips it and resets to 0.
     */
    public static int lockedFrames=0;

    public static boolean loggingEnabled = true;

    // countdown timer
    public static long countdownMillis = 5                              * 1000;
    public static int receiveMinute;
    public static int tickMinute;
    /**
     * Static so only one timer runs per process; onReceive creates it only while this is null, and
     * onDisabled or onFinish clear it so a later broadcast can start a new one.
     */
    static CountDownTimer updateTimer = null;
    private static Time tickTime;
    private static Time receiveTime;
    /**
     * Set in onReceive before the base class dispatches the broadcast, so onUpdate sees the value
     * for the current broadcast.
     */
    public static boolean widgetsActive=false;

    /**
     * Divides by the system density and truncates toward zero, e.g. 1440 px at density 3.0 gives
     * 480, and at density 2.75 gives 523 (523.6 truncated).
     */
    public static int pixelsToDp(int pixels) {
        return (int) (pixels / Resources.getSystem().getDisplayMetrics().density);
    }

    /**
     * Reads the sticky ACTION_BATTERY_CHANGED intent by registering a null receiver, which returns
     * the last broadcast without keeping any receiver registered.
     */
    public static int batteryLevel(Context context) {
        Intent batteryIntent = context.getApplicationContext().registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        int level = batteryIntent != null ? batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) : -1;
        int scale = batteryIntent != null ? batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1) : -1;

        // Converts level/scale to a whole percent, e.g. level 37 of scale 50 gives 74. When the
        // intent is missing both values are -1, and -1/-1 yields 100.
        return (int) (((float) level / (float) scale) * 100.0f);
    }


    /**
     * Assigned at the top of onReceive; isScreenOn and onRestored read it, so both depend on a
     * broadcast having arrived first in this process.
     */
    public static Context appContext = null;
    private Time currentTime;
    private  float hourAngle;
    private  float minuteFraction;
    private  float secondValue;

    /**
     * Shared by scheduleAlarm and stopAlarm so both build a matching PendingIntent, which lets
     * stopAlarm cancel the one scheduleAlarm set.
     */
    private final int alarmRequestCode = 123;
    /**
     * Rotation in degrees for the weekday hand, from -90 for the locale's first day to +90 for its
     * last, in 30-degree steps.
     */
    public static int dayRotation=0;


    /**
     * Renders one complete frame: it reads settings, sizes and optionally warps the canvas, then
     * draws the background, text, hands and lock overlay. It sends the bitmap to all widgets and,
     * when scheduleAlarm is true, calls scheduleAlarm with start false. Each layer that rotates is
     * drawn between a restore and a save, so every rotation starts from the unrotated canvas.
     */
    public void updateWidget(Context context, Boolean scheduleAlarm) {
        long loopNanos = System.nanoTime();
        deltaTicks = (loopNanos - lastFrameNanos) / nanosPerTick;
        lastFrameNanos = loopNanos;
        long frameStart = System.nanoTime();
        // Preferences file "CWW" in private mode (0); every drawing option below comes from keys
        // in this one file.
        SharedPreferences settings = context.getSharedPreferences("CWW", 0);
        useAnalogMeter = settings.getBoolean("analogmeter", false);
        videoActive=false;

        videoPref = settings.getBoolean("analogmeter_video", false);
        // The video unlock only matters when the full analog meter is off. It lasts 24 hours from
        // the saved epoch-second time, and once that expires both keys are cleared.
        if (!useAnalogMeter && videoPref) {
            long videoactivetime = settings.getLong("analogmeter_video_time", 0);

            long currentTime = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis());
            long videoactivelimit = 24 * 60 * 60;
            long elapsedTime = currentTime - videoactivetime;

            // With the default stored time of 0 the elapsed value equals the current epoch
            // seconds, far above 86400, so a missing timestamp always resets the flag.
            if (elapsedTime < videoactivelimit) {
               videoActive = true;
            } else {
                videoActive = false;
                settings.edit().putBoolean("analogmeter_video", false).apply();
                settings.edit().putLong("analogmeter_video_time", 0).apply();
            }
        }

        boolean secondsSwitch= settings.getBoolean("analogmeter_secswitch", false);
        boolean persActive = settings.getBoolean("analogmeter_perspective", false);
        boolean use24hFormat = settings.getBoolean("analogmeter_24h", false);
        String perspectiveTextLeft = settings.getString("analogmeter_perstext1", "");
        String perspectiveTextRight = settings.getString("analogmeter_perstext2", "");

        Date currentDate = new java.util.Date();
        calendar.setTime(currentDate);

        int firstDayOfWeek=calendar.getFirstDayOfWeek();

        // The layout is loaded from a fixed package name, not from context.getPackageName().
        RemoteViews views = new RemoteViews("com.nornevan.clockwidgetsweather", R.layout.analogmeter_widget);

        currentTime = new Time();
        currentTime.setToNow();
        int currentHour = currentTime.hour;
        int currentMinute = currentTime.minute;
        int currentSecond = currentTime.second;
        int DayInt = currentTime.monthDay;

        String Hournow;
        if (currentHour >= 10) {
            Hournow = Integer.toString(currentHour);
        } else {
            Hournow = String.format("0%s", Integer.toString(currentHour));
        }
        String minnow;
        if (currentMinute >= 10) {
            minnow = Integer.toString(currentMinute);
        } else {
            minnow = String.format("0%s", Integer.toString(currentMinute));
        }

        // Fractional positions for the hands, e.g. 14:30:30 gives minuteFraction 30.5 and
        // hourAngle 14 + 30.5/60 ≈ 14.508.
        minuteFraction = currentMinute+ (currentSecond/60.0f);
        hourAngle = currentHour + minuteFraction/60;
        secondValue= currentSecond;

        Resources resources = context.getResources();
        int drawableResourceId;

        // Locales whose week starts on Sunday get the second background, so the printed weekday
        // order matches the Sunday-first rotation table below.
        if (firstDayOfWeek == Calendar.SUNDAY) {
            drawableResourceId = R.drawable.analogmeter_bkg2_1440;
        } else {
            drawableResourceId = R.drawable.analogmeter_bkg_1440;
        }

        // Load the image to determine its dimensions
        Drawable drawable = resources.getDrawable(drawableResourceId);
        int imageWidth = drawable.getIntrinsicWidth();
        int imageHeight = drawable.getIntrinsicHeight();

        // The px to dp to px round trip loses the truncated fraction. For a 1440 px image at
        // density 2.75 it goes 1440 to 523 dp to 1438.25 px, rounded to 1438, so the canvas can
        // end up a few pixels smaller than the image.
        int imageWidthDp = pixelsToDp(imageWidth);
        int imageHeightDp = pixelsToDp(imageHeight);

        // Convert dp back to pixels
        float dpRatio = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, imageWidthDp, resources.getDisplayMetrics());
        int canvasSizeX = (int) (dpRatio + 0.5f); // Adding 0.5f for rounding
        float dpRatioY = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, imageHeightDp, resources.getDisplayMetrics());
        int canvasSizeY = (int) (dpRatioY + 0.5f);

        // Calculate the center coordinates
        int centerX = canvasSizeX / 2;
        int centerY = canvasSizeY / 2;

        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        int widthPixels = dm.widthPixels;
        // The centre is taken before this resize, so every later position still refers to the
        // unwarped image. Narrow screens (under 769 px) halve the canvas width, and wider ones
        // double its height to hold the stretched shape.
        if (persActive) {
            if (widthPixels < 769) {
                canvasSizeX = centerX;
            } else {
                canvasSizeY *= 2;
            }
        }

        Bitmap b = Bitmap.createBitmap(canvasSizeX, canvasSizeY, Bitmap.Config.ARGB_8888); // Use allocated image size


        Canvas canvas = new Canvas(b);

        if (persActive) {

            Matrix m = new Matrix();

            float[] src;
            float[] dst;

            // setPolyToPoly maps the four corners of the source rectangle onto a trapezoid. On
            // narrow screens the 1440x506 band's right edge shrinks from 0..506 to 100..406 at x
            // 720. On wide screens the left edge moves to 400..2440 and the right edge stretches
            // to 0..2880.
            if (widthPixels < 769) {
                src = new float[] {0, 0, 0, 506, 1440, 0, 1440, 506};
                dst = new float[] {0, 0, 0, 506, 720, 100, 720, 406};
            } else {
                src = new float[] {0, 0, 0, 1440, 1440, 0, 1440, 1440};
                dst = new float[] {0, 400, 0, 2440, 1440, 0, 1440, 2880};
            }

            m.setPolyToPoly(src, 0, dst, 0, 4);

            canvas.setMatrix(m);

        }

        boolean done=false;
        // Without perspective, an image larger than the rounded canvas is scaled down about the
        // centre by the tighter axis. In the 1438 vs 1440 example the scale is about 0.9986. done
        // records the extra save so it can be undone at the end.
        if (!persActive && (canvasSizeX < imageWidth || canvasSizeY < imageHeight)) {
            float scale = Math.min((float)canvasSizeX/imageWidth, (float)canvasSizeY/imageHeight);
            // Scale the canvas
            canvas.save();
            canvas.scale(scale, scale, centerX, centerY);
            done=true;
        }

        // Centres the drawable on the canvas at its intrinsic size; any scale or perspective
        // matrix set above is applied when it is drawn.
        drawable.setBounds(
                centerX - (imageWidth / 2),
                centerY - (imageHeight / 2),
                centerX + (imageWidth / 2),
                centerY + (imageHeight / 2)
        );
        drawable.draw(canvas);

        // day
        canvas.save();

        // The same loaded font is used for every text paint below.
        Typeface font = ResourcesCompat.getFont(context, R.font.opensans_regular);

        DateFormat dateFormat;
        if (use24hFormat) {
            dateFormat = new SimpleDateFormat("H");
        } else {
            dateFormat = new SimpleDateFormat("h");
        }

        String labelText = dateFormat.format(currentDate);

        // The two perspective labels are centred at a quarter and three quarters of the original
        // width, pulled 30 px toward the middle and 20 px above the centre line.
        Paint textPaint = new TextPaint();
        textPaint.setAntiAlias(true);
        textPaint.setLetterSpacing(0.1f);
        textPaint.setTextSize(50);
        textPaint.setColor(0xFF69696A); // Set text color
        textPaint.setTypeface(font);
        textPaint.setTextAlign(Paint.Align.CENTER);

        int quarterWidth = centerX/2;
        canvas.drawText(perspectiveTextLeft, quarterWidth + 30, centerY - 20, textPaint);
        canvas.drawText(perspectiveTextRight, quarterWidth + centerX - 30, centerY - 20, textPaint);


        Paint valueSmallPaint = new TextPaint();

        valueSmallPaint.setAntiAlias(true);
        valueSmallPaint.setLetterSpacing(0.0f);
        valueSmallPaint.setColor(0xFF69696A);
        valueSmallPaint.setTypeface(font);
        valueSmallPaint.setTextAlign(Paint.Align.CENTER);

        dateFormat = new SimpleDateFormat("d");

         labelText = dateFormat.format(currentDate);
        valueSmallPaint.setTextSize(100);
        // Text baselines are fixed canvas coordinates (496 for the day, 988 for battery, 570 for
        // the month). They rely on the background's layout and move with any scale or warp set on
        // the canvas.
        canvas.drawText(labelText, centerX, 496, valueSmallPaint);

        labelText=String.valueOf(batteryLevel(context))+"%";
        valueSmallPaint.setTextSize(80);
        canvas.drawText(labelText, centerX,988, valueSmallPaint);

        valueSmallPaint.setTextSize(35);
        SimpleDateFormat monthFormat = new SimpleDateFormat("MMMM"); // MMMM gives the full month name
        // Full month name in the default locale, upper-cased, with any period removed.
        String monthText = monthFormat.format(currentDate).toUpperCase().replace(".", "");
        float monthTextWidth = textPaint.measureText(monthText);
        canvas.drawText(monthText, centerX, 570, valueSmallPaint);

        //hours
        Date clockDate = new java.util.Date();

        // The hour hand makes one turn per 24 hours, offset by 180 degrees. For example, hourAngle
        // 14.508 gives 14.508/24*360 - 180 ≈ 37.6 degrees; noon gives 0 and midnight -180.
        canvas.rotate((hourAngle/24.0f)*360.0f-180, centerX, centerY);

        Drawable hourDrawable=resources.getDrawable(R.drawable.analogmeter_hour_1440);
        int imageHandWidth = hourDrawable.getIntrinsicWidth();
        int imageHandHeight = hourDrawable.getIntrinsicHeight();
        int centerHandX = imageHandWidth/2;
        int centerHandY = imageHandHeight/2;
        hourDrawable.setBounds(centerX-centerHandX,centerY-centerHandY,centerX+centerHandX,centerY+centerHandY);
        hourDrawable.draw(canvas);

        // Drops the hour rotation. The save right after gives the next layer a fresh level to
        // undo.
        canvas.restore();
        canvas.save();

        // The minute and second hands pivot 242 px below the centre, and the weekday hand 242 px
        // above it.
        int secCenterY = centerY + 242;

        // Second hand, shown only when the seconds option is on. It turns 6 degrees per second
        // (e.g. 45 s gives 270) and reuses the minute drawable inset by 30 px on each side, so it
        // draws narrower.
        if (secondsSwitch) {
            // second
            canvas.rotate(secondValue * 6.0f, centerX, secCenterY);

            Drawable minuteDrawable = resources.getDrawable(R.drawable.analogmeter_min_1440);
            int imageSecWidth = minuteDrawable.getIntrinsicWidth();
            int imageSecHeight = minuteDrawable.getIntrinsicHeight();
            int centerSecX = imageSecWidth / 2;
            int centerSecY = imageSecHeight / 2;
            // The bounds are centred on the lower pivot point so the rotation above turns the
            // image about its own middle.
            minuteDrawable.setBounds(centerX - centerSecX +30, secCenterY - centerSecY, centerX + centerSecX - 30, secCenterY + centerSecY);
            minuteDrawable.draw(canvas);

            canvas.restore();
            canvas.save();
        }

        // The minute hand then turns 6 degrees per minute including seconds, e.g. minuteFraction
        // 30.5 gives 183 degrees, about the same lower pivot.
        canvas.save();
        canvas.restore();

        // minutes
        canvas.rotate((minuteFraction/60.0f)*360.0f, centerX, secCenterY);

        Drawable minuteDrawable=resources.getDrawable(R.drawable.analogmeter_min_1440);
        int imageMinWidth = minuteDrawable.getIntrinsicWidth();
        int imageMinHeight = minuteDrawable.getIntrinsicHeight();
        int centerMinX = imageMinWidth/2;
        int centerMinY = imageMinHeight/2;
        minuteDrawable.setBounds(centerX-centerMinX,secCenterY-centerMinY,centerX+centerMinX,secCenterY+centerMinY);
        minuteDrawable.draw(canvas);

         canvas.restore();
         canvas.save();

        // weekday
        int currentDayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);
        // Maps today to a slot counted from the locale's first weekday. With a Monday start,
        // Thursday is the middle slot at 0 degrees and Sunday is +90. Any first day other than
        // Sunday uses the Monday table.
        switch (firstDayOfWeek) {
            case Calendar.SUNDAY:
                switch (currentDayOfWeek) {
                    case Calendar.SUNDAY:
                        dayRotation = -90;
                        break;
                    case Calendar.MONDAY:
                       dayRotation = -60;
                        break;
                    case Calendar.TUESDAY:
                        dayRotation = -30;
                        break;
                    case Calendar.WEDNESDAY:
                        dayRotation = 0;
                        break;
                    case Calendar.THURSDAY:
                        dayRotation = 30;
                        break;
                    case Calendar.FRIDAY:
                        dayRotation = 60;
                        break;
                    case Calendar.SATURDAY:
                        dayRotation = 90;
                        break;
                }
                break;

            case Calendar.MONDAY:
            default:
                switch (currentDayOfWeek) {
                    case Calendar.MONDAY:
                        dayRotation = -90;
                        break;
                    case Calendar.TUESDAY:
                        dayRotation = -60;
                        break;
                    case Calendar.WEDNESDAY:
                        dayRotation = -30;
                        break;
                    case Calendar.THURSDAY:
                        dayRotation = 0;
                        break;
                    case Calendar.FRIDAY:
                        dayRotation = 30;
                        break;
                    case Calendar.SATURDAY:
                        dayRotation = 60;
                        break;
                    case Calendar.SUNDAY:
                        dayRotation = 90;
                        break;
                }
                break;
        }

        // Pivots about the upper point 242 px above the centre, where the weekday drawable is
        // centred.
        canvas.rotate(dayRotation, centerX, centerY-242);

        Drawable dayDrawable=resources.getDrawable(R.drawable.analogmeter_day_1440);
        int imageDayWidth = dayDrawable.getIntrinsicWidth();
        int imageDayHeight = dayDrawable.getIntrinsicHeight();
        int centerDayX = imageDayWidth/2;
        int centerDayY = imageDayHeight/2;
        dayDrawable.setBounds(centerX-centerDayX,centerY-242 - centerDayY, centerX+centerDayX, centerY-242+centerDayY);
        dayDrawable.draw(canvas);


        canvas.restore();
        canvas.save();

        // When neither the analog meter nor the video unlock is active, the lock image is drawn on
        // alternate frames only. With one-second ticks it blinks on for one second and off for the
        // next.
        if (!useAnalogMeter && !videoActive) {
            if (lockedFrames < 1) {
                Drawable locked = resources.getDrawable(R.drawable.locked);
                int imageLockedWidth = locked.getIntrinsicWidth();
                int imageLockedHeight = locked.getIntrinsicHeight();
                int centerLockedX = imageLockedWidth / 2;
                int centerLockedY = imageLockedHeight / 2;

                locked.setBounds(centerX - centerLockedX, (centerY) - centerLockedY,
                        centerX + centerLockedX, centerY + centerLockedY);
                locked.draw(canvas);

                lockedFrames++;
            } else {
                lockedFrames = 0;
            }
        }

        // Pops a saved state only when the scale branch ran; the bitmap is already complete, so
        // this does not change what was drawn.
        if (done) {
            canvas.restore();
        }

        // Tapping the image opens the configuration activity. Request code 0 with FLAG_IMMUTABLE
        // is reused on each frame, so every frame refers to the same PendingIntent.
        views.setImageViewBitmap(R.id.imageView7, b);
        Intent configIntent = new Intent(context, AnalogMeterWidgetConfigureActivity.class);
        views.setOnClickPendingIntent(R.id.imageView7, PendingIntent.getActivity(context, 0, configIntent, PendingIntent.FLAG_IMMUTABLE));

        // Updating by ComponentName pushes the same views to every instance of this provider at
        // once.
        ComponentName thisWidget = new ComponentName(context.getPackageName(), getClass().getName());
        AppWidgetManager manager = AppWidgetManager.getInstance(context.getApplicationContext());
        long frameTimeNanos = System.nanoTime() - frameStart;
        long frameTimeMs = frameTimeNanos / 1000000;

        // Failures from the widget manager are printed and ignored, so one failed push does not
        // stop the timer's later frames.
        try {
            manager.updateAppWidget(thisWidget, views);
        } catch (Exception exception) {
            exception.printStackTrace();
        }

        // scheduleAlarm is called with start false, so it builds the PendingIntent but sets no
        // alarm.
        if (scheduleAlarm) {
            scheduleAlarm(context, false);
        }
    }

    /**
     * Re-set to the current date on every updateWidget call; its locale decides the first day of
     * the week.
     */
    Calendar calendar = Calendar.getInstance();

    /**
     * Only logs the number of removed ids before the base class handling; no stored state for
     * those ids is touched.
     */
    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        if (loggingEnabled) Log.e("analogmeter", "ondeleted - start - widgetids: " + appWidgetIds.length);
        super.onDeleted(context, appWidgetIds);
    }

    long lastFrameNanos = System.nanoTime();

    double deltaTicks = 0;
    double frameRate=60;
    double nanosPerTick = (100000000/frameRate);

    /**
     * Does nothing unless onReceive found at least one widget and the screen on for this
     * broadcast. When active it first pushes plain views carrying only the click intent, then a
     * full frame, then (re)starts the foreground service, using startForegroundService on Android
     * O and later.
     */
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        if (loggingEnabled) Log.e("analogmeter", "onupdate - start - widgetids: " + appWidgetIds.length);
        if (widgetsActive) {
            ComponentName thisWidget = new ComponentName(context, AnalogMeterWidgetProvider.class);
            RemoteViews updateViews = new RemoteViews(context.getPackageName(), R.layout.analogmeter_widget);
            Intent configIntent = new Intent(context, AnalogMeterWidgetConfigureActivity.class);
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, configIntent, PendingIntent.FLAG_IMMUTABLE);
            updateViews.setOnClickPendingIntent(R.id.imageView7, pendingIntent);
            appWidgetManager.updateAppWidget(thisWidget, updateViews);
            if (loggingEnabled) Log.e("analogmeter", "onupdate - widgetprovider");

            updateWidget(context, false);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                context.startForegroundService(new Intent(context, ForegroundService.class));
            else
                context.startService(new Intent(context, ForegroundService.class));

            super.onUpdate(context, appWidgetManager, appWidgetIds);
            }

    }

    /**
     * Uses appContext rather than a passed context, so it needs onReceive to have run in this
     * process first.
     */
    public boolean isScreenOn() {

    PowerManager pm = (PowerManager) appContext.getSystemService(Context.POWER_SERVICE);
    return pm.isInteractive();
}


    /**
     * Every broadcast to this provider passes through here. It saves the context, recomputes
     * widgetsActive, restarts the service for the killed-service action and starts the shared
     * timer if none runs. Only then does super.onReceive dispatch to onUpdate, onEnabled and the
     * other callbacks, which rely on those fields.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        appContext=context;
        receiveTime = new Time();
        receiveTime.setToNow();
        receiveMinute=receiveTime.minute;
        String action = intent.getAction();
        // Check whether any widget is placed and the screen is on
        AppWidgetManager widgetManager = AppWidgetManager.getInstance(context);

        // widgetsActive is true only if this provider has at least one placed widget and the
        // device is interactive.
        if (widgetManager.getAppWidgetIds(new ComponentName(context, AnalogMeterWidgetProvider.class)).length > 0 && isScreenOn()) {
            widgetsActive=true;
        } else {
            widgetsActive=false;
        }

        if (loggingEnabled) Log.e("analogmeter", "onreceive - start - Intent: " + intent.getAction() + " "+widgetsActive);

        if(AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(action)) {
            if (loggingEnabled) Log.e("analogmeter", "onreceive - IF - APPWIDGET_UPDATE");
        }

        if(intent.getAction().equals("AUTO_UPDATE_FOREGROUND_KILLED")){
            if (loggingEnabled) Log.e("analogmeter", "onreceive - IF - ACTION_AUTO_UPDATE_FOREGROUND_KILLED");

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                context.startForegroundService(new Intent(context, ForegroundService.class));
            else
                context.startService(new Intent(context, ForegroundService.class));
        }

        // Builds the one-second redraw timer once per process. Its effectively endless duration
        // keeps onFinish from arriving in practice, so redraws continue until onDisabled cancels
        // the timer.
        if (updateTimer == null) {
            Context mycontext = context;
            SharedPreferences settings = context.getSharedPreferences("CWW", 0);
            boolean SecondSwitch = settings.getBoolean("analogmeter_secswitch", false);

            // Long.MAX_VALUE milliseconds as the duration, together with the 1000 ms interval set
            // next.
            countdownMillis = Long.MAX_VALUE;
            tickIntervalMs = 1000;

            if (loggingEnabled) Log.e("analogmeter", "COUNTDOWN: start timer! chksec "+SecondSwitch);
            updateTimer = new CountDownTimer(countdownMillis, tickIntervalMs) {
                @Override
                public void onTick(long l) {
                    tickTime = new Time();
                    tickTime.setToNow();
                    tickMinute=tickTime.minute;

                    // Each tick re-checks for placed widgets and screen state, so ticks while the
                    // screen is off draw nothing but keep the timer alive.
                    if (AppWidgetManager.getInstance(mycontext).getAppWidgetIds(new ComponentName(mycontext, AnalogMeterWidgetProvider.class)).length > 0 && isScreenOn()) {
                        updateWidget(mycontext,false);
                    }

                    receiveMinute=tickMinute;
                }

                // If the duration ever ran out, this draws a last frame and clears the static
                // timer so the next broadcast creates a new one.
                @Override
                public void onFinish() {
                    if (loggingEnabled) Log.e("analogmeter", "onrecive - timer - onFinish");

                    if (AppWidgetManager.getInstance(context).getAppWidgetIds(new ComponentName(context, AnalogMeterWidgetProvider.class)).length > 0 && isScreenOn()) {
                        updateWidget(context,false);
                    }
                    updateTimer.cancel();
                    updateTimer=null;
                }
            }.start();
        }
            if(intent.getAction().equals("AUTO_UPDATE_SAFETY")) {
                // nothing to do for the safety broadcast
            }

        super.onReceive(context, intent);
    }

    /**
     * Builds the AUTO_UPDATE broadcast intent under alarmRequestCode; FLAG_UPDATE_CURRENT reuses
     * an existing matching PendingIntent.
     */
    public void scheduleAlarm(Context context, Boolean start)
    {
        Intent intent = new Intent(context, AnalogMeterWidgetProvider.class);
        intent.setAction("AUTO_UPDATE");

        PendingIntent pi = PendingIntent.getBroadcast(context, alarmRequestCode,
                intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);

       // An RTC trigger time of 200 ms after the epoch lies in the past, so when start is true the
       // alarm fires as soon as possible.
       if (start)
            am.setExact(AlarmManager.RTC, 200, pi);
    }
    /**
     * Rebuilds the same action, component and request code as scheduleAlarm, so the PendingIntent
     * matches and cancel removes any pending AUTO_UPDATE alarm.
     */
    public void stopAlarm(Context context)
    {
        if (loggingEnabled) Log.e("analogmeter", "stopalarm - start ");

        Intent intent = new Intent(context, AnalogMeterWidgetProvider.class);
        intent.setAction("AUTO_UPDATE");
        PendingIntent pi = PendingIntent.getBroadcast(context, alarmRequestCode,
                intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        am.cancel(pi);
    }

    /**
     * Runs when the first instance is placed: it draws an initial frame and starts the foreground
     * service.
     */
    @Override
    public void onEnabled(Context context) {
        if (loggingEnabled) Log.e("analogmeter", "onenabled - start");
        enableCount = 0;
        updateWidget(context, false);

        if (loggingEnabled) Log.e("analogmeter", "onenabled - foreground starting..");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            context.startForegroundService(new Intent(context, ForegroundService.class));
        else
            context.startService(new Intent(context, ForegroundService.class));

    }

    /**
     * Runs when the last instance is removed: it draws a final frame, cancels any AUTO_UPDATE
     * alarm and stops the shared timer, clearing it so a later placement starts a new one.
     */
    @Override
    public void onDisabled(Context context) {
        if (loggingEnabled) Log.e("analogmeter", "ondisabled - start ");
        updateWidget(context, true);
        stopAlarm(context);
        if (updateTimer != null) {
            updateTimer.cancel();
            updateTimer = null;
        }
    }

    /**
     * Restore takes two passes. First, each old id's configured flag is copied to the new id at
     * the same index. Then every current id without the flag is deleted from host 1. It reads
     * preferences through appContext, which onReceive set just before dispatching here.
     */
    @Override
    public void onRestored(Context context, int[] appWidgetIds, int[] newWidgetIds) {
        if (loggingEnabled) Log.e("analogmeter", "onrestored - start - newwidgetids: " + newWidgetIds.length);

        final AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        AppWidgetHost appWidgetHost = new AppWidgetHost(context, 1);
        SharedPreferences sp = appContext.getSharedPreferences("CWW", 0);

        // Carry the configured flag over from each old id to its restored id
        for (int i = 0; i < appWidgetIds.length && i < newWidgetIds.length; i++) {
            // Keys have the form "appwidget<id>_configured", formatted with Locale.ENGLISH so the
            // digits never depend on the device locale.
            if (sp.getBoolean(String.format(Locale.ENGLISH, "appwidget%d_configured", appWidgetIds[i]), false)) {
                sp.edit().putBoolean(String.format(Locale.ENGLISH, "appwidget%d_configured", newWidgetIds[i]), true).apply();
            }
        }

        // Get all AppWidget IDs for this widget
        int[] widgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, AnalogMeterWidgetProvider.class));
        // Stays true unless at least one current widget is configured, so the log reports a
        // deletion even when no ids exist at all.
        boolean needDelete = true;
        for (int i = 0; i < widgetIds.length; i++) {
            int appWidgetId = widgetIds[i];

            Log.println(Log.ASSERT, "onrestored", "Checking WidgetId " + appWidgetId);

            if (sp.getBoolean(String.format(Locale.ENGLISH, "appwidget%d_configured", appWidgetId), false)) {
                needDelete = false;

            } else {
                // Unconfigured ids are released from the host, so only configured widgets remain
                // bound after restore.
                appWidgetHost.deleteAppWidgetId(appWidgetId);

            }
        }

        String status = "WidgetId OK";
        if (needDelete)
            status = "WidgetId NOT OK DELETED";

        Log.println(Log.ASSERT, "onrestored", status);
        // Redraws after the cleanup so the surviving widgets show a current frame.
        updateWidget(context, false);
        super.onRestored(context, appWidgetIds, newWidgetIds);
    }


    }
