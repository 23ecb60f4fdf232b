/*
 * Renders an analog-and-digital clock face into a bitmap and pushes it to every placed instance of
 * this widget provider through RemoteViews. Each broadcast enters through onReceive, which records
 * the context in a static field, checks whether any widgets exist and the screen is interactive,
 * and starts one shared CountDownTimer that redraws every second. The framework callbacks that
 * super.onReceive dispatches to (onUpdate, onEnabled, onDisabled, onRestored) also redraw.
 * drawWidget loads drawables, the font and display sizes on first use per instance, reads user
 * settings and cached weather from the "CWW" preferences, and paints overlay, hands, base image
 * and text in a fixed order. Static fields carry state across the short-lived provider instances,
 * so the timer and weather values outlive the object that created them.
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
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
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

import app.clockwidget.WeatherFetcher;

import com.nornevan.clockwidgetsweather.DarkMinimalWidgetConfigureActivity;
import com.nornevan.clockwidgetsweather.ForegroundService;
import com.nornevan.clockwidgetsweather.R;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class DarkMinimalWidget extends AppWidgetProvider {

    /**
     * Reused Time object, set to the current wall-clock time on each draw; it is created in
     * initialize, so drawWidget must initialize before reading it.
     */
    private Time time;

    /**
     * Shared by startAlarm and stopAlarm so both build matching broadcast PendingIntents; cancel
     * only finds the alarm when request code, component and action all agree.
     */
    private final int requestCode = 123;
    private final int updateInterval = 10000;

    public static Context appContext;
    /**
     * Both are overwritten in onReceive just before the timer is built, with a Long.MAX_VALUE
     * duration and ticks of 1000 ms.
     */
    public static long timerMillis = 5000;
    public static Integer tickInterval = 5000;
    public static Integer enabledCount = 0;
    public static boolean darkMinimalEnabled = false;
    public static boolean videoEnabled;
    public static boolean videoActive;
    public static int drawCount = 0;
    public SharedPreferences prefs;

    public boolean alarmStarted;

    /**
     * One timer for the whole process: it is static so that later broadcasts, each of which gets a
     * fresh provider instance, see the existing timer and start no second one. Its callbacks keep
     * a reference to the instance and context that created it.
     */
    static CountDownTimer updateTimer = null;

    public static boolean debugLogging = true;
    /**
     * Set by onReceive before the framework dispatches to onUpdate; true only when at least one
     * widget of this provider exists and the screen is interactive.
     */
    public static boolean widgetActive = false;

    /**
     * Placeholder until the first draw; drawWidget reloads these from the weatherText0,
     * weatherIcon0 and weatherUpdated keys on every draw, and the Fahrenheit text is recomputed
     * only while the Fahrenheit setting is on.
     */
    public static String weatherText = "Updt..";
    public static String weatherIcon = "";
    public static String weatherUpdated = "";
    public static String weatherCelsius = "";
    public static String weatherFahrenheit = "";
    public static Double fahrenheit = 0.0;

    public Bitmap bitmap;

    public Canvas canvas;

    private float minutesExact;
    private float hourOfDay;
    private float seconds;
    /**
     * False on each new provider instance; drawWidget checks it so preferences, drawables, paint
     * and font are loaded once per instance rather than on every tick.
     */
    public boolean initialized;

    public Drawable minuteHand;
    public Drawable secondHand;
    public Drawable hourHand;
    public Drawable background;
    public Drawable backgroundOverlay;
    public Drawable weatherIconDrawable;

    public Resources resources;
    public DisplayMetrics displayMetrics;

    public int screenWidth;
    public int screenHeight;

    public SimpleDateFormat dateFormat;


    public TextPaint textPaint;
    public Date now;

    public Typeface typeface;

    /**
     * Loads everything drawWidget relies on: the preferences handle, the Time object, the hand and
     * background drawables (all drawn for a 1440-pixel face), the paint, the device screen width
     * that picks the small-screen layout, and the bundled font.
     */
    private void initialize(Context context) {
        prefs = context.getSharedPreferences("CWW", Context.MODE_PRIVATE);
        time = new Time();

        resources = context.getResources();
        secondHand = resources.getDrawable(R.drawable.darkminimal_sec_1440);
        background = resources.getDrawable(R.drawable.darkminimal_bkg_1440);
        backgroundOverlay = resources.getDrawable(R.drawable.darkminimal_bkg2_1440);
        minuteHand = resources.getDrawable(R.drawable.darkminimal_min_1440);
        hourHand = resources.getDrawable(R.drawable.darkminimal_hour_1440);

        textPaint = new TextPaint();

        displayMetrics = context.getResources().getDisplayMetrics();
        screenWidth = displayMetrics.widthPixels;
        screenHeight = displayMetrics.heightPixels;

        typeface = ResourcesCompat.getFont(context, R.font.opensans_regular);

        initialized = true;
    }

    /**
     * Converts pixels to whole dp with the system density, truncating: at density 3.0, 1440 px
     * gives 480 dp, and at 2.625 it gives 548 (from 548.57).
     */
    public static int pxToDp(int px) {
        return (int) (px / Resources.getSystem().getDisplayMetrics().density);
    }

    /**
     * Builds the whole frame from scratch on each call and sends it to all instances of this
     * widget; setAlarm only decides whether startAlarm is called afterwards, and that call passes
     * false.
     */
    public void drawWidget(Context context, Boolean setAlarm) {

        if(!initialized){
            initialize(context);
        }

        // Measures time since the previous draw on this instance: nanoScale is 100000000 / 60,
        // about 1666666.7 ns, so a one-second gap of 1000000000 ns gives a frameDelta of about
        // 600.
        long currentTime = System.nanoTime();
        frameDelta = (currentTime - lastNanoTime) / nanoScale;
        lastNanoTime = currentTime;

        long startDraw = System.nanoTime();


        // The static flag is reread from preferences here, so its assignment to true at the end of
        // a draw only lasts until the next draw.
        darkMinimalEnabled = prefs.getBoolean("darkminimal", false);

        videoActive = false;
        videoEnabled = prefs.getBoolean("darkminimal_video", false);
        // Only while the dark minimal flag is off, the video flag expires one day (86400 seconds)
        // after its stored activation time in seconds: stored 1000 and now 50000 gives 49000,
        // still active; now 90000 gives 89000, so both keys are reset and the video setting is
        // turned off.
        if (!darkMinimalEnabled) {
            if (videoEnabled) {
                long timeSinceActive = prefs.getLong("darkminimal_video_time", 0);

                long currentSeconds = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis());

                long getTime = currentSeconds - timeSinceActive;

                if (getTime < 86400) {
                    videoActive = true;
                } else {
                    videoActive = false;
                    prefs.edit().putBoolean("darkminimal_video", false).apply();
                    prefs.edit().putLong("darkminimal_video_time", 0).apply();
                }
            }
        }

        boolean secondSwitch = prefs.getBoolean("darkminimal_secswitch", true);
        boolean dateSwitch = prefs.getBoolean("darkminimal_dateswitch", true);
        boolean sync24Pref = prefs.getBoolean("darkminimal_24h", true);
        String personalizedText1 = prefs.getString("darkminimal_perstext1", "");
        boolean weatherSwitch = prefs.getBoolean("darkminimal_showWeather", false);
        boolean fahrenheitSwitch = prefs.getBoolean("darkminimal_fahrenheit", false);

        weatherText = prefs.getString("weatherText0", "Updt..");
        weatherIcon = prefs.getString("weatherIcon0", "");
        weatherUpdated = prefs.getString("weatherUpdated", "");

        // Celsius is the stored text as-is; Fahrenheit is derived from it, e.g. "20" gives 20 ×
        // 1.8 + 32 = 68, formatted with one decimal as "68.0". A stored value that is neither the
        // placeholder nor numeric makes parseDouble throw NumberFormatException.
        weatherCelsius = weatherText;

        if (fahrenheitSwitch) {
            if (weatherText != "Updt..") {
                fahrenheit = (Double.parseDouble(weatherText) * 1.8) + 32;
                DecimalFormat df = new DecimalFormat("0.0");
                weatherFahrenheit = df.format(fahrenheit);
            } else {
                weatherFahrenheit = "Updt..";
            }

        }

        // The stored icon value is a drawable resource name, looked up by name in this package at
        // draw time; an empty value leaves whatever drawable an earlier draw loaded.
        if (weatherIcon != null && !"".equals(weatherIcon)) {
            weatherIconDrawable = resources.getDrawable(context.getResources().getIdentifier(weatherIcon, "drawable", context.getPackageName()));
        }

        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.darkminimal_widget);

        time.setToNow();
        now = new Date();

        // Fractional positions let the hands move smoothly: at 14:30:30, minutesExact is 30.5 and
        // hourOfDay is about 14.508.
        int hour = time.hour;
        int minute = time.minute;
        float second = time.second;

        minutesExact = minute + (second / 60f);
        hourOfDay = hour + ((minutesExact) / 60f);
        seconds = second;

        // The artwork is laid out on a 1440-pixel square. Converting to dp and back goes through
        // the display density with +1.5 before truncation: at density 3.0, 480 dp becomes 1441 px;
        // at 2.625, 548 dp becomes 1438.5 + 1.5 = 1440 px.
        int widgetSize = 1440;

        int width = widgetSize;
        int height = widgetSize;

        int widthDp = pxToDp(width);
        int heightDp = pxToDp(height);

        int widthReal = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, widthDp, resources.getDisplayMetrics()) + 1.5f);
        int heightReal = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, heightDp, resources.getDisplayMetrics()) + 1.5f);

        // Devices whose screen is narrower than 769 px get a half-size bitmap, e.g. 1441 becomes
        // 720.
        if (screenWidth < 769) {
            widthReal = widthReal / 2;
            heightReal = heightReal / 2;
        }

        int cx = widthReal / 2;
        int cy = heightReal / 2;

        bitmap = Bitmap.createBitmap(widthReal, heightReal, Bitmap.Config.ARGB_8888);

        canvas = new Canvas(bitmap);

        // When the bitmap is smaller than the artwork, the canvas is scaled about its centre by
        // the smaller ratio, e.g. 720 / 1440 = 0.5, so layers drawn at their intrinsic size still
        // fit. This save is matched by the restore after all drawing.
        boolean needsScaling = widthReal < widgetSize || heightReal < widgetSize;

        if (needsScaling) {
            float scaleX = widthReal / (float) widgetSize;
            float scaleY = heightReal / (float) widgetSize;

            float scaleFactor = Math.min(scaleX, scaleY);

            canvas.save();
            canvas.scale(scaleFactor, scaleFactor, cx, cy);
        }

        // Every layer is centred on cx, cy at its intrinsic size; the overlay goes first so all
        // later layers paint over it.
        int bkg2_drawable_Width = backgroundOverlay.getIntrinsicWidth();
        int bkg2_drawable_Height = backgroundOverlay.getIntrinsicHeight();

        backgroundOverlay.setBounds(cx - (bkg2_drawable_Width / 2), cy - (bkg2_drawable_Height / 2), cx + (bkg2_drawable_Width / 2), cy + (bkg2_drawable_Height / 2));
        backgroundOverlay.draw(canvas);

        // Each layer below is bracketed by save and restore so one hand's rotation does not carry
        // over into the next.
        canvas.save();

        // seconds × 3 sweeps 0 to 177 degrees across a minute, e.g. 30 s gives 90 degrees. With
        // seconds switched off, the hand image is still drawn, unrotated, fitted to the overlay's
        // bounds.
        if (secondSwitch) {
            canvas.restore();
            canvas.save();
            float degrees;
            degrees = seconds * 3f;

            int drawable_Width = secondHand.getIntrinsicWidth();
            int drawable_Height = secondHand.getIntrinsicHeight();

            canvas.rotate(degrees, cx, cy);

            secondHand.setBounds(cx - (drawable_Width / 2), cy - (drawable_Height / 2), cx + (drawable_Width / 2), cy + (drawable_Height / 2));
        } else {
            secondHand.setBounds(cx - (bkg2_drawable_Width / 2), cy - (bkg2_drawable_Height / 2), cx + (bkg2_drawable_Width / 2), cy + (bkg2_drawable_Height / 2));
        }

        secondHand.draw(canvas);

        canvas.restore();
        canvas.save();

        float degrees2;

        // The minute hand covers half a turn per hour: 30.5 minutes gives 30.5 / 60 × 360 / 2 =
        // 91.5 degrees.
        degrees2 = (minutesExact / 60f * 360f) / 2f;

        int drawable_Width;
        int drawable_Height;

        canvas.rotate(degrees2, cx, cy);

        drawable_Width = minuteHand.getIntrinsicWidth();
        drawable_Height = minuteHand.getIntrinsicHeight();


        minuteHand.setBounds(cx - (drawable_Width / 2), cy - (drawable_Height / 2), cx + (drawable_Width / 2), cy + (drawable_Height / 2));
        minuteHand.draw(canvas);

        canvas.restore();
        canvas.save();

        // The hour angle is a 24-hour sweep shifted by −90 degrees before 18:00 and by +90 from
        // 18:00 on: 12:00 gives 180 − 90 = 90 degrees, 17:00 gives 165, and 18:00 gives 270 + 90 =
        // 360.
        if (hourOfDay < 18.0f) {
            float degrees3;
            degrees3 = ((hourOfDay / 24f) * 360f) - 90f;

            canvas.rotate(degrees3, cx, cy);
        }
        if (hourOfDay >= 18.0f) {
            float degrees3;
            degrees3 = ((hourOfDay / 24f) * 360f) + 90f;

            canvas.rotate(degrees3, cx, cy);
        }

        // Logged on every draw, whatever debugLogging is set to.
        Log.e("Clock", "hour: " + hourOfDay);

        int drawable_Width2;
        int drawable_Height2;

        drawable_Width2 = hourHand.getIntrinsicWidth();
        drawable_Height2 = hourHand.getIntrinsicHeight();

        hourHand.setBounds(cx - (drawable_Width2 / 2), cy - (drawable_Height2 / 2), cx + (drawable_Width2 / 2), cy + (drawable_Height2 / 2));

        hourHand.draw(canvas);

        canvas.restore();
        canvas.save();

        int bkg_drawable_Width = background.getIntrinsicWidth();
        int bkg_drawable_Height = background.getIntrinsicHeight();

        // The base image is drawn after the hands, so it covers them wherever it is opaque; it
        // sits 360 px below centre in artwork coordinates.
        background.setBounds(cx - (bkg_drawable_Width / 2), (cy - (bkg_drawable_Height / 2)) + 360, cx + (bkg_drawable_Width / 2), (cy + (bkg_drawable_Height / 2)) + 360);

        background.draw(canvas);

        // The icon fills a 200-pixel square whose centre is 240 px above the face centre; it uses
        // the drawable loaded earlier in this draw from the same non-empty name.
        if (weatherSwitch) {
            if (weatherIcon != null && !"".equals(weatherIcon)) {
                int y_init = 240;

                weatherIconDrawable.setBounds(cx - 100, cy - 100 - y_init, cx + 100, cy + 100 - y_init);
                weatherIconDrawable.draw(canvas);
            }
        }

        // "H" gives 0–23 and "h" gives 1–12; single digits are padded, so 7 becomes "07". Minutes
        // are padded the same way, from the Time value rather than the formatted Date.
        if(sync24Pref) {
            dateFormat = new SimpleDateFormat("H");
        } else {
            dateFormat = new SimpleDateFormat("h");
        }

        String hour24 = dateFormat.format(now);
        String minuteFormat = "";
        String timeText = "";

        if(Integer.valueOf(hour24) < 10) {
            hour24 = String.format("0%s", hour24);
        }

        if(minute >= 10) {
            minuteFormat = (Integer.toString(minute));
        } else {
            minuteFormat = (String.format("0%s", Integer.toString(minute)));
        }

        timeText = hour24 + ":" + minuteFormat;

        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setAntiAlias(true);

        int verticalOffset = 100;

        textPaint.setTextSize(100f);
        textPaint.setColor(0xFFFBFFFF);

        textPaint.setTypeface(typeface);

        // Centring on the midpoint of ascent and descent puts the text's visual middle on the
        // canvas centre; it is then shifted down 100 px, plus another 100 when weather is shown.
        int x = (canvas.getWidth() / 2);
        int y = (int) ((canvas.getHeight() / 2) -
                ((textPaint.descent() + textPaint.ascent()) / 2)) + verticalOffset;

        if (weatherSwitch) {
            y = y + 100;
        }

        canvas.drawText(timeText, x, y, textPaint);

        // Vertical positions are fixed per screen class: 685, or 320 under 769 px of screen width.
        // The update time is drawn in smaller type 260 px right of centre on the same baseline as
        // the temperature.
        if (weatherSwitch) {

            int y2 = 0;

            if (screenWidth < 769) {
                y2 = 320;
            } else {
                y2 = 685;
            }

            String weatherTemperature = "";

            if(fahrenheitSwitch) {
                weatherTemperature = weatherFahrenheit + "º" + "F ";
            } else {
                weatherTemperature = weatherCelsius + "º" + "C ";
            }

            textPaint.setTextSize(150f);
            canvas.drawText(weatherTemperature, x, y2, textPaint);
            textPaint.setTextSize(50f);
            String weatherUpdatedText = weatherUpdated;

            int y3 = y2;

            canvas.drawText(weatherUpdatedText, x + 260, y3, textPaint);

        } else {
            // Without weather, the personalised text takes that row at 560, or 200 on narrow
            // screens; an empty string draws nothing.
            int y2 = 0;

            if (screenWidth < 769) {
                y2 = 200;
            } else {
                y2 = 560;
            }

            textPaint.setTextSize(60f);
            canvas.drawText(personalizedText1, x, y2, textPaint);
        }

        // The abbreviated day, month and day number are uppercased and stripped of periods, which
        // some locales add to abbreviations. The baseline is 1090 with weather or 990 without,
        // minus 360 on narrow screens.
        if(dateSwitch) {
            textPaint.setTextSize(60f);
            dateFormat = new SimpleDateFormat("E MMM d");

            String dateText = dateFormat.format(now);
            dateText = dateText.toUpperCase();
            dateText = dateText.replace(".", "");

            int y2 = 0;

            if (weatherSwitch) {
                y2 = 680 + 410;
            } else {
                y2 = 300 + 690;
            }

            if (screenWidth < 769) {
                y2 = y2 - 360;
            }

            canvas.drawText(dateText, x, y2, textPaint);
        }

        darkMinimalEnabled = true;

        // Closes the save opened for scaling; it comes after all drawing so the scale applies to
        // text as well as images.
        if (needsScaling) {
            canvas.restore();
        }

        // Tapping the image opens the configuration activity, through an immutable PendingIntent
        // with request code 0.
        views.setImageViewBitmap(R.id.imageView18, bitmap);
        views.setOnClickPendingIntent(R.id.imageView18, PendingIntent.getActivity(context, 0, new Intent(context, DarkMinimalWidgetConfigureActivity.class), PendingIntent.FLAG_IMMUTABLE));

        // Updating by component name pushes the same RemoteViews to every placed instance of this
        // provider.
        ComponentName theWidget = new ComponentName(context.getPackageName(), getClass().getName());
        AppWidgetManager manager = AppWidgetManager.getInstance(context.getApplicationContext());

        long endDraw = System.nanoTime();
        long duration = endDraw - startDraw;
        // Nanoseconds divided by 1000000 give the draw time in whole milliseconds.
        long timeStamp = duration / 1000000;

        if (debugLogging) {
            Log.e("DRAW56", "End of Draw:  " + timeStamp);
        }

        try {
            manager.updateAppWidget(theWidget, views);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (setAlarm) {
            startAlarm(context, false);
        }
    }

    /**
     * Reads interactivity through the static appContext, which onReceive sets at its start, so
     * this works only once a broadcast has arrived.
     */
    public boolean isScreenOn() {
        PowerManager powerManager = (PowerManager) appContext.getSystemService(Context.POWER_SERVICE);
        return powerManager.isInteractive();
    }


    /**
     * Builds the AUTO_UPDATE broadcast PendingIntent; FLAG_UPDATE_CURRENT reuses a matching
     * existing one. An exact RTC alarm is set only when canHaveAlarm is true, with a trigger time
     * of 200 ms after the epoch, which AlarmManager treats as already past and fires at once.
     */
    public void startAlarm(Context context, Boolean canHaveAlarm) {
        if (debugLogging) {
            Log.e("darkminimal", "startalarm - start - shouldstart: " + canHaveAlarm);
        }

        Intent intent = new Intent(context, DarkMinimalWidget.class);
        intent.setAction("AUTO_UPDATE");

        PendingIntent pending = PendingIntent.getBroadcast(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);


        AlarmManager alarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        if (canHaveAlarm) {
            alarm.setExact(AlarmManager.RTC, 200, pending);
        }
    }

    /**
     * Rebuilds the identical PendingIntent (same class, action and request code) so cancel removes
     * any alarm that startAlarm set.
     */
    public void stopAlarm(Context context) {
        if (debugLogging) {
            Log.e("darkminimal", "stopalarm - start ");
        }
        Intent intent = new Intent(context, DarkMinimalWidget.class);
        intent.setAction("AUTO_UPDATE");
        PendingIntent pending = PendingIntent.getBroadcast(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        //getting a reference to the service

        AlarmManager alarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarm.cancel(pending);
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        if (debugLogging) {
            Log.e("darkminimal", "ondeleted - start - widgetids: " + appWidgetIds.length);
        }

        super.onDeleted(context, appWidgetIds);
    }

    @Override
    public void onDisabled(Context context) {
        // Enter relevant functionality for when the last widget is disabled
        if (debugLogging) {
            Log.e("darkminimal", "ondisabled - start ");
        }

        // Draws once more, then stops the alarm and drops the shared timer so no further ticks
        // redraw; the next broadcast would create a new timer.
        drawWidget(context, true);

        stopAlarm(context);

        if (updateTimer != null) {
            updateTimer.cancel();
            updateTimer = null;
        }
    }

    @Override
    public void onEnabled(Context context) {
        // Enter relevant functionality for when the first widget is created

        if (debugLogging) {
            Log.e("darkminimal", "onenabled - start");
        }

        // Resets the static counter, draws the first frame, and starts the foreground service;
        // from API 26 a service started from the background must go through
        // startForegroundService.
        enabledCount = 0;

        drawWidget(context, false);

        if (Build.VERSION.SDK_INT >= 26) {
            context.startForegroundService(new Intent(context, ForegroundService.class));
        } else {
            context.startService(new Intent(context, ForegroundService.class));
        }
    }

    public static int currentMinute;
    public static int tickMinute;


    private static Time currentTime;
    private static Time tickTime;


    /**
     * Instance fields, so lastNanoTime starts at construction and the first frameDelta covers the
     * time since this provider object was created.
     */
    long lastNanoTime = System.nanoTime();
    double frameDelta = 0;
    double tickDivisor = 60;
    double nanoScale = (long) 1e8 / tickDivisor;

    @Override
    public void onReceive(Context context, Intent intent) {

        // Stored first because isScreenOn and onRestored read it, and both run later in this same
        // call, directly or through super.onReceive.
        appContext = context;
        currentTime = new Time();
        currentTime.setToNow();

        currentMinute = currentTime.minute;

        String AUTO_UPDATE_FOREGROUND_KILLED_ACTION = "AUTO_UPDATE_FOREGROUND_KILLED";
        final String AUTO_UPDATE_SAFETY_ACTION = "AUTO_UPDATE_SAFETY";

        String action = intent.getAction();

        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        ComponentName componentName = new ComponentName(context, DarkMinimalWidget.class);
        int[] widgetIds = manager.getAppWidgetIds(componentName);

        // widgetActive needs at least one placed widget and an interactive screen; onUpdate does
        // nothing without it.
        if ((widgetIds.length > 0)) {

            if (isScreenOn()) {
                widgetActive = true;
            } else {
                widgetActive = false;
            }

        } else {
            widgetActive = false;
        }


        if (debugLogging) {
            Log.e("darkminimal", "onreceive - start - Intent: " + intent.getAction() + " " + widgetActive);
        }

        if (AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(action)) {
            //When the widget is updated
            if (debugLogging) {
                Log.e("darkminimal", "onreceive - IF - APPWIDGET_UPDATE");
            }

        }


        // Restarts the foreground service after it reports being killed. getAction is called on
        // directly here, so each broadcast reaching this line is expected to carry an action.
        if (intent.getAction().equals(AUTO_UPDATE_FOREGROUND_KILLED_ACTION)) {
            if (debugLogging) {
                Log.e("darkminimal", "onreceive - IF - ACTION_AUTO_UPDATE_FOREGROUND_KILLED");
            }

            if (Build.VERSION.SDK_INT >= 26) {
                context.startForegroundService(new Intent(context, ForegroundService.class));
            } else {
                context.startService(new Intent(context, ForegroundService.class));
            }
        }

        // Only a broadcast that finds no running timer creates one: a Long.MAX_VALUE duration with
        // 1000 ms ticks, so in practice it ticks every second until cancelled.
        if (updateTimer == null) {
            if (debugLogging) {
                Log.e("darkminimal", "onreceive - countdowntimer - not null - starting");
            }

            boolean secondSwitch = context.getSharedPreferences("CWW", Context.MODE_PRIVATE).getBoolean("darkminimal_secswitch", true);


            timerMillis = Long.MAX_VALUE;
            tickInterval = 1000;

            updateTimer = new CountDownTimer(timerMillis, tickInterval) {
                // Each tick redraws only when widgets exist and the screen is interactive, so a
                // dark screen costs only the id lookup; tickMinute is then copied into
                // currentMinute.
                public void onTick(long millisUntilFinished) {

                    tickTime = new Time();
                    tickTime.setToNow();

                    tickMinute = tickTime.minute;

                    //Update Widget

                    AppWidgetManager manager = AppWidgetManager.getInstance(context);
                    ComponentName componentName = new ComponentName(context, DarkMinimalWidget.class);
                    int[] widgetIds = manager.getAppWidgetIds(componentName);

                    if ((widgetIds.length > 0)) {

                        if (isScreenOn()) {
                            drawWidget(context, false);
                        }
                    }
                    currentMinute = tickMinute;
                }

                // After a final redraw the static reference is cleared, so a later broadcast can
                // start a fresh timer.
                public void onFinish() {

                    if (debugLogging) {
                        Log.e("darkminimal", "onrecive - timer - onFinish");
                    }

                    //Update Widget

                    AppWidgetManager manager = AppWidgetManager.getInstance(context);
                    ComponentName componentName = new ComponentName(context, DarkMinimalWidget.class);
                    int[] widgetIds = manager.getAppWidgetIds(componentName);

                    if ((widgetIds.length > 0)) {

                        if (isScreenOn()) {
                            drawWidget(context, false);
                        }
                    }

                    updateTimer.cancel();
                    updateTimer = null;
                }
            }.start();
        }

        intent.getAction().equals(AUTO_UPDATE_SAFETY_ACTION);


        // super.onReceive dispatches to the matching callback such as onUpdate or onRestored,
        // after widgetActive and appContext have been set above.
        super.onReceive(context, intent);
    }

    @Override
    public void onRestored(Context context, int[] oldWidgetIds, int[] newWidgetIds) {
        if (debugLogging) {
            Log.e("darkminimal", "onrestored - start - newwidgetids: " + newWidgetIds.length);
        }

        AppWidgetManager widgetManager = AppWidgetManager.getInstance(context);
        AppWidgetHost widgetHost = new AppWidgetHost(context, 1); // the widget host ID
        SharedPreferences mPrefs = DarkMinimalWidget.appContext.getSharedPreferences("CWW", Context.MODE_PRIVATE);
        boolean validWidgetId = false;

        // Pairs old and new ids by position, up to the shorter array, carrying each configured
        // flag over to the new id; unconfigured old ids write nothing.
        for (int j = 0; j < oldWidgetIds.length && j < newWidgetIds.length; j++) {
            if (mPrefs.getBoolean(String.format(Locale.ENGLISH, "appwidget%d_configured", oldWidgetIds[j]), false)) {
                mPrefs.edit().putBoolean(String.format(Locale.ENGLISH, "appwidget%d_configured", newWidgetIds[j]), true).apply();
            }
        }

        // Any current id without a configured flag is deleted through an AppWidgetHost with host
        // id 1; validWidgetId ends true if at least one id was kept.
        int[] appWidgetIds = widgetManager.getAppWidgetIds(new ComponentName(context, DarkMinimalWidget.class));
        for (int i = 0; i < appWidgetIds.length; i++) {
            int id = appWidgetIds[i];

            Log.println(Log.ASSERT, "onrestored", "Checking WidgetId " + id);

            if (mPrefs.getBoolean(String.format(Locale.ENGLISH, "appwidget%d_configured", id), false)) {
                validWidgetId = true;
            } else {
                widgetHost.deleteAppWidgetId(id);
            }
        }

        Log.println(Log.ASSERT, "onrestored", (validWidgetId) ? "WidgetId OK" : "WidgetId NOT OK DELETED");


        drawWidget(context, false);

        super.onRestored(context, oldWidgetIds, newWidgetIds);


    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] widgetIds) {

        if (debugLogging) {
            Log.e("darkminimal", "onupdate - start - widgetids: " + widgetIds.length + " widgetisactive: " + widgetActive);
        }

        // Runs only when onReceive found widgets and an interactive screen.
        if (widgetActive) {
            ComponentName widgetName = new ComponentName(context, DarkMinimalWidget.class);

            RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.darkminimal_widget);
            Intent intent = new Intent(context, DarkMinimalWidgetConfigureActivity.class);
            PendingIntent configPendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
            remoteViews.setOnClickPendingIntent(R.id.imageView18, configPendingIntent);
            // Sets the click action on an empty view first; drawWidget then replaces it with the
            // full bitmap and the same click intent.
            appWidgetManager.updateAppWidget(widgetName, remoteViews);

            if (debugLogging) {
                Log.e("darkminimal", "On update - widgetisactive: " + widgetActive);
            }

            // drawWidget must run before the preference read below, because on a fresh provider
            // instance prefs is only set inside initialize.
            drawWidget(context, false);

            if (Build.VERSION.SDK_INT >= 26) {
                context.startForegroundService(new Intent(context, ForegroundService.class));
            } else {
                context.startService(new Intent(context, ForegroundService.class));
            }

            boolean showWeather = prefs.getBoolean("darkminimal_showWeather", false);

            if (showWeather) {
                long weatherTime = prefs.getLong("weatherTimeGot", 0);
                long nowTime = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis());

                long getTime = nowTime - weatherTime;

                if (debugLogging) {
                    Log.e("Weather", "timeperiod: " + getTime + " timegot: " + weatherTime);
                }

                // A location and weather refresh is requested when the last fetch is older than
                // 1800 seconds (30 minutes) or none is recorded; a fetch from 1000 s ago is kept.
                if ((getTime > 1800) || weatherTime == 0) {
                    WeatherFetcher.updateLocation(context);
                }
            }

            // super.onUpdate is reached only in the active branch.
            super.onUpdate(context, appWidgetManager, widgetIds);
        }
    }
}
