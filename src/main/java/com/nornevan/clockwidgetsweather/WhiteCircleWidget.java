/*
 * Renders an analog clock face, with optional weekday, custom text, current weather and a ring of
 * six forecast icons, into one bitmap and pushes it to every instance of this home-screen widget
 * through RemoteViews. onReceive records the context and whether instances exist on an interactive
 * screen, starts a single process-wide CountDownTimer that re-renders once a second, and only then
 * hands the broadcast to the base class, which dispatches to onUpdate, onEnabled, onDisabled,
 * onRestored or onDeleted. updateWidget does all the drawing. It reads its settings and cached
 * weather from the "CWW" SharedPreferences on every call and loads drawables the first time an
 * object renders. The static fields carry state shared between the timer, the lifecycle callbacks
 * and the render.
 */
package com.nornevan.clockwidgetsweather;

import android.annotation.SuppressLint;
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
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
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

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import app.clockwidget.BatteryOptimizer;
import app.clockwidget.WeatherFetcher;

/**
 * The system creates a new receiver object for each broadcast, so instance fields such as prefs
 * and the drawables live only as long as that object; the exception is the object captured by the
 * running timer, which keeps rendering with its own loaded resources.
 */
public class WhiteCircleWidget extends AppWidgetProvider {
    public static long interval = 5000L;
    public static int lastMinute;
    public static boolean videoActive;
    private static Time currentTime;
    public static Integer timerInterval = 5000;
    public static boolean whiteCircleEnabled = false;
    public static int tickMinute;
    private static Time tickTime;
    public static boolean videoEnabled;
    public static boolean allClocksEnabled = false;
    /**
     * Counts renders since the lock overlay was last drawn; it toggles between 0 and 1 so the
     * overlay shows on every other render.
     */
    public static int lockFrames = 0;
    /**
     * Shared by startAlarm and stopAlarm so both build a matching PendingIntent and the cancel
     * reaches the alarm that was set.
     */
    private final int alarmRequestCode = 123;
    public Resources resources;
    public Drawable background;
    public Drawable iconDrawable;
    private Drawable weatherBkgAlt;
    private Drawable weatherBkg;
    public Drawable weatherSizeRef;
    private Drawable weatherRing;

    public Drawable secondHand;
    private Drawable secondHandAlt;
    public Drawable minuteHand;
    private Drawable minuteShadow;
    public Drawable hourHand;
    private Drawable hourShadow;
    private Drawable centerCap;

    public DisplayMetrics metrics;

    public Typeface font;

    public SharedPreferences prefs;
    public TextPaint textPaint;

    private Time time;
    private float hourFloat;
    private float minuteFloat;
    private float secondFloat;
    public boolean initialized;
    public boolean started;

    public int screenHeight;
    public int screenWidth;

    private int scale;
    public static boolean debugLogging = true;

    public static boolean widgetsPresent = false;

    /**
     * Set at the start of each onReceive; isScreenInteractive and onRestored read it, so they need
     * a broadcast to have stored a context first.
     */
    public static Context lastContext;

    /**
     * These weather values mirror the weatherText0..6 and weatherIcon0..6 preferences;
     * updateWidget reloads them on every render, so the unit suffix it appends to currentTemp does
     * not build up across renders.
     */
    public static String currentTemp = "NA";
    public static String forecastTemp1 = "NA";
    public static String forecastTemp2 = "NA";
    public static String forecastTemp3 = "NA";
    public static String forecastTemp4 = "NA";
    public static String forecastTemp5 = "NA";
    public static String forecastTemp6 = "NA";

    public static String currentIcon = "";
    public static String forecastIcon1 = "";
    public static String forecastIcon2 = "";
    public static String forecastIcon3 = "";
    public static String forecastIcon4 = "";
    public static String forecastIcon5 = "";
    public static String forecastIcon6 = "";

    public static String weatherUpdatedAt = "";

    public String forecastLabel;

    public static String tempCelsius = "";
    public static String tempFahrenheit = "";
    public static Double tempValue = 0.0;

    /**
     * One timer per process, created by the first onReceive that finds it null and cleared by
     * onDisabled or onFinish so that a later broadcast starts a fresh one.
     */
    static CountDownTimer countdownTimer = null;
    private final int updatePeriod = 10000;

    {
        started = false;
        startNanos = System.nanoTime();
        angleOffset = 0;
        secondsPerMinute = 60;
        // 100000000 / 60 as a double gives about 1666666.67.
        tickRate = 100000000 / this.secondsPerMinute;
    }

    long startNanos;
    double angleOffset;
    double secondsPerMinute;
    double tickRate;

    /**
     * Loads the preferences, drawables, display size and font once per object; updateWidget calls
     * it while initialized is false, so prefs and the drawables must not be read before the first
     * updateWidget on this object.
     */
    private void initResources(Context context)
    {
        prefs = context.getSharedPreferences("CWW", Context.MODE_PRIVATE);
        time = new Time();
        resources = context.getResources();
        background = resources.getDrawable(R.drawable.whitecircle_bkg3);
        weatherBkgAlt = resources.getDrawable(R.drawable.whitecircle_bkg_weather);
        weatherBkg = resources.getDrawable(R.drawable.whitecircle_bkg_weather);
        weatherSizeRef = resources.getDrawable(R.drawable.whitecircle_weather_new);
        weatherRing = resources.getDrawable(R.drawable.whitecircle_weather_new);

        secondHand = resources.getDrawable(R.drawable.whitecircle_sec2);
        secondHandAlt = resources.getDrawable(R.drawable.whitecircle_sec2);
        minuteHand = resources.getDrawable(R.drawable.whitecircle_minute_new);
        minuteShadow = resources.getDrawable(R.drawable.whitecircle_minute_new_shadow);
        hourHand = resources.getDrawable(R.drawable.whitecircle_hour3);
        hourShadow = resources.getDrawable(R.drawable.whitecircle_hour_new_shadow);
        centerCap = resources.getDrawable(R.drawable.whitecircle_center);

        textPaint = new TextPaint();
        metrics = context.getResources().getDisplayMetrics();
        screenWidth = metrics.widthPixels;
        screenHeight = metrics.heightPixels;

        font = ResourcesCompat.getFont(context, R.font.highspeed);

        initialized = true;
    }

    /**
     * Divides a pixel count by the system density and truncates, e.g. 1001 px at density 3.0 gives
     * 333.
     */
    public static int toDp(int intDp)
    {
        return (int)(((float)intDp / Resources.getSystem().getDisplayMetrics().density));
    }

    /**
     * Builds the full widget image from the current time and stored settings, sends it to all
     * instances of this provider, and on a failed send lowers the stored scale for the next
     * render. When startAlarm is true it calls startAlarm with onFinishInit false, which schedules
     * nothing.
     */
    public void updateWidget(Context context, Boolean startAlarm) {
        if (!initialized) {
            initResources(context);
        }

        // Either of these two settings, or an unexpired video period, keeps the lock overlay off
        // at the end of the render.
        whiteCircleEnabled = prefs.getBoolean("whitecircle", false);

        allClocksEnabled = prefs.getBoolean("allclocks", false);

        // Reset on each render so a true value from an earlier call cannot carry over; it is only
        // set again below while whiteCircleEnabled is false.
        videoActive = false;
        videoEnabled = prefs.getBoolean("whitecircle_video", false);
        if(!whiteCircleEnabled) {
            if (videoEnabled) {
                long videoTimeStart = prefs.getLong("whitecircle_video_time", 0);
                // Both sides are in seconds: the stored start is subtracted from the current epoch
                // seconds, e.g. a start 3600 s ago gives 3600, still under the 86400 limit.
                long videoDuration = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis()) - videoTimeStart;
                if(videoDuration < 86400) // 24 hours
                {
                    videoActive = true;
                }
                else
                {
                    videoActive = false;
                    // Once the period has run out both keys are cleared, so later renders skip
                    // this branch until the flag is stored again.
                    prefs.edit().putBoolean("whitecircle_video", false).apply();
                    prefs.edit().putLong("whitecircle_video_time", 0).apply();
                }
            } else {
                videoActive = false;
            }
        }

        // Scale factor for clock size
        scale = prefs.getInt("scaleToUsewhitecircle", 100);

        boolean secsOn = prefs.getBoolean("whitecircle_secswitch", true);

        String persStr = prefs.getString("whitecircle_perstext1", "");

        boolean showWeather = prefs.getBoolean("whitecircle_showWeather", true);

        boolean showFahrenheit = prefs.getBoolean("whitecircle_fahrenheit", false);

        boolean showSixHours = prefs.getBoolean("whitecircle_6hour", true);

        prefs.getBoolean("whitecircle_showLocation", false);

        // 24 hour time display format
        boolean show24hour = prefs.getBoolean("whitecircle_24h", false);

        prefs.getBoolean("whitecircle_digitalClock", false);

        prefs.getString("weatherAddress", "");

        // Stored temperatures in Celsius
        String tempInCelsius = prefs.getString("weatherText0", "NA");
        String tempInCelsius1 = prefs.getString("weatherText1", "NA");
        String tempInCelsius2 = prefs.getString("weatherText2", "NA");
        String tempInCelsius3 = prefs.getString("weatherText3", "NA");
        String tempInCelsius4 = prefs.getString("weatherText4", "NA");
        String tempInCelsius5 = prefs.getString("weatherText5", "NA");
        String tempInCelsius6 = prefs.getString("weatherText6", "NA");

        currentTemp = tempInCelsius;
        forecastTemp1 = tempInCelsius1;
        forecastTemp2 = tempInCelsius2;
        forecastTemp3 = tempInCelsius3;
        forecastTemp4 = tempInCelsius4;
        forecastTemp5 = tempInCelsius5;
        forecastTemp6 = tempInCelsius6;

        currentIcon = prefs.getString("weatherIcon0", "");
        forecastIcon1 = prefs.getString("weatherIcon1", "");
        forecastIcon2 = prefs.getString("weatherIcon2", "");
        forecastIcon3 = prefs.getString("weatherIcon3", "");
        forecastIcon4 = prefs.getString("weatherIcon4", "");
        forecastIcon5 = prefs.getString("weatherIcon5", "");
        forecastIcon6 = prefs.getString("weatherIcon6", "");

        weatherUpdatedAt = prefs.getString("weatherUpdated", "");

        RemoteViews views = new RemoteViews("com.nornevan.clockwidgetsweather", R.layout.whitecircle_widget);
        time = new Time();
        time.setToNow();
        int hour = time.hour;
        int minute = time.minute;
        int second = time.second;
        String hourStr = "";
        String minuteStr = "";
        if (hour >= 10){
            hourStr = Integer.toString(hour);
        }
        else{
            hourStr = String.format("0%s", hour);
        }

        if (minute >= 10){
            minuteStr = Integer.toString(minute);
        }
        else{
            minuteStr = String.format("0%s", minute);
        }

        // Fractional minutes and hours let the hands sit between marks; e.g. 14:30:30 gives
        // minuteFloat 30.5 and hourFloat about 14.508.
        minuteFloat = minute + ((float)second / 60);
        hourFloat = hour + (minuteFloat / 60);

        secondFloat = second;

        Resources resources = context.getResources();
        // A fresh copy of the plain dial supplies the intrinsic size that defines the canvas and
        // the bounds of every background.
        Drawable clock = resources.getDrawable(R.drawable.whitecircle_bkg3);
        int intrinsicWidth = clock.getIntrinsicWidth();
        int intrinsicHeight = clock.getIntrinsicHeight();

        weatherSizeRef.getIntrinsicWidth();
        weatherSizeRef.getIntrinsicHeight();

        metrics = context.getResources().getDisplayMetrics();
        int widthPixels = metrics.widthPixels;
        int heightPixels = metrics.heightPixels;

        int canvasWidth = widthPixels;
        int canvasHeight = heightPixels;

        // Pixels go to dp by integer truncation and back to pixels with rounding, so the canvas
        // can come out a few pixels smaller than the drawable, e.g. 1001 px at density 3.0 becomes
        // 333 dp and then 999 px; that difference is what sets off the fit-scaling below.
        int intrinsicWidthDP = toDp(intrinsicWidth);
        int intrinsicHeightDP = toDp(intrinsicHeight);

        canvasWidth = (int)(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, intrinsicWidthDP, resources.getDisplayMetrics())+0.5f);
        canvasHeight = (int)(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, intrinsicHeightDP, resources.getDisplayMetrics())+0.5f);

        int canvasWidthPix = canvasWidth;
        int canvasHeightPix = canvasHeight;

        // centerX and centerY come from the computed size, newCenterX and newCenterY from the
        // created canvas; both name the same middle point.
        int centerX = canvasWidthPix / 2;
        int centerY = canvasHeightPix / 2;
        Bitmap myBitmap = Bitmap.createBitmap(canvasWidthPix, canvasHeightPix, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(myBitmap);

        int newCenterX = canvas.getWidth() / 2;
        int newCenterY = canvas.getHeight() / 2;

        textPaint.descent();
        textPaint.ascent();
        boolean resized = false;

        // When the canvas is smaller than the dial, all later drawing is scaled about the center
        // by the smaller of the two ratios, e.g. 999 / 1001 ≈ 0.998, so full-size coordinates
        // still fit; every later save is made after this scale, so restoring to them keeps it in
        // force.
        if (canvasWidthPix < intrinsicWidth || canvasHeightPix < intrinsicHeight) {
            resized = true;
            float scaleToFit;
            float fitHorizontal = (float) canvasWidthPix / intrinsicWidth;
            float fitVertical = (float) canvasHeightPix / intrinsicHeight;
            scaleToFit = Math.min(fitHorizontal, fitVertical);
            canvas.save();
            canvas.scale(scaleToFit, scaleToFit, centerX, centerY);
        }

        // Exactly one background is drawn, centered at the dial's intrinsic size: one of the two
        // weather dials, which are both loaded from whitecircle_bkg_weather and chosen by the
        // six-hour setting, or the plain dial.
        if (showWeather) {
            if (showSixHours)
            {
                weatherBkg.setBounds(centerX - (intrinsicWidth / 2), centerY - (intrinsicHeight / 2), centerX + (intrinsicWidth / 2), centerY + (intrinsicHeight / 2));
                weatherBkg.draw(canvas);
            }
            else {
                weatherBkgAlt.setBounds(centerX - (intrinsicWidth / 2), centerY - (intrinsicHeight / 2), centerX + (intrinsicWidth / 2), centerY + (intrinsicHeight / 2));
                weatherBkgAlt.draw(canvas);
            }
        }
        else
        {
            clock.setBounds(centerX - (intrinsicWidth / 2), centerY - (intrinsicHeight / 2), centerX + (intrinsicWidth / 2), centerY + (intrinsicHeight / 2));
            clock.draw(canvas);
        }

        // Marks the state that the restore after the text drawing returns to.
        canvas.save();

        Typeface tf = ResourcesCompat.getFont(context, R.font.riporno);
        Typeface tf2 = ResourcesCompat.getFont(context, R.font.saira_medium);
        Paint tpaint = new TextPaint();
        tpaint.setTextAlign(Paint.Align.CENTER);
        tpaint.setAntiAlias(true);

        // Build the time string
        String hourString;
        Date d = new Date();
        SimpleDateFormat sdf;
        // "H" yields 0-23 and "h" yields 1-12, both unpadded, so single digits get a leading zero
        // below, e.g. 9 becomes "09".
        if (show24hour) {
            sdf = new SimpleDateFormat("H");
            hourString = sdf.format(d);
        } else {
            sdf = new SimpleDateFormat("h");
            hourString = sdf.format(d);
        }

        if(Integer.parseInt(hourString) < 10)
        {
            hourString = String.format("0%s", hourString);
        }

        String temp = ":";

        String secondString = String.valueOf(second);

        // Pads the seconds to two digits, e.g. 7 becomes "07".
        if (Integer.parseInt(secondString) >= 10){
            secondString = String.valueOf(second);
        }
        else{
            secondString = String.format("0%s", second);
        }

        String timeString = hourString + temp + minuteStr + temp + secondString;
        String timeStringNoSecs = hourString + temp + minuteStr;

        if (!secsOn) {
            timeString = timeStringNoSecs;
        }

        tpaint.setTypeface(tf);
        tpaint.setAntiAlias(true);
        tpaint.setTextSize(80);
        tpaint.setColor(Color.WHITE);
        // mFontHeight is half the canvas height after integer division; subtracting half of
        // descent plus ascent centers the glyphs vertically on that line, and the fixed offsets
        // then push the time below the center, 10 px less far when the weather is shown.
        float mFontHeight = canvas.getHeight() / 2;
        int xPos = canvas.getWidth() / 2;
        int yPos = (int) (mFontHeight - ((tpaint.descent() + tpaint.ascent()) / 2)) + 177;

        // The time sits a little higher when the weather is shown
        if(showWeather) {
            yPos = (int) (mFontHeight - ((tpaint.descent() + tpaint.ascent()) / 2)) + 167;
        }
        // The time is drawn in white at size 80, 3 px right of and below the computed point.
        canvas.drawText(timeString, xPos + 3, yPos + 3, tpaint);

        tpaint.setColor(Color.BLACK);

        if (showWeather) {
            // Convert temperature to Fahrenheit if needed
            tempCelsius = currentTemp;

            if (showFahrenheit) {
                if (!tempCelsius.equals("NA")) {
                    // Only "NA" is passed through unchanged; any other value must parse as a
                    // number, e.g. "20" gives 68.0, formatted with no decimals as "68".
                    tempValue = (Double.parseDouble(tempCelsius) * 1.8) + 32;
                    DecimalFormat df = new DecimalFormat("0");
                    tempFahrenheit = df.format(tempValue);
                }
                else
                {
                    tempFahrenheit = "NA";
                }
            }

            // The ring is a 250 px square centered 300 px below the dial center; the current icon
            // is a 150 px square centered 240 px below it.
            int weatherWidthHeight = 250;
            int weatherYOffset = 300;
            weatherRing.setBounds(centerX - (weatherWidthHeight / 2), centerY - (weatherWidthHeight / 2) + weatherYOffset, centerX + (weatherWidthHeight / 2), centerY + (weatherWidthHeight / 2) + weatherYOffset);
            weatherRing.draw(canvas);

            tpaint.setColor(Color.BLACK);
            // The icon name is looked up as a drawable resource of this package; a name with no
            // matching drawable gives id 0, which getDrawable rejects with an exception.
            if (currentIcon != null && !"".equals(currentIcon)) {
                iconDrawable = resources.getDrawable(context.getResources().getIdentifier(currentIcon, "drawable", context.getPackageName()));
            }

            int iconSizeWidth = 150;
            int iconSizeHeight = 150;
            int yOffset = 300;
            if (currentIcon != null && !"".equals(currentIcon)) {
                iconDrawable.setBounds(centerX - (iconSizeWidth / 2), centerY - (iconSizeHeight / 2) + (weatherYOffset - 60), centerX + (iconSizeWidth / 2), centerY + (iconSizeHeight / 2) + (weatherYOffset - 60));
                iconDrawable.draw(canvas);
            }

            // currentTemp now gets the unit suffix, e.g. "68ºF "; the next render replaces it from
            // preferences.
            if (showFahrenheit) {
                currentTemp = tempFahrenheit + "\u00ba" + "F ";
            } else {
                currentTemp = tempCelsius + "\u00ba" + "C ";
            }

            tpaint.setTextSize(55);
            tpaint.setTypeface(tf2);
            // The temperature's baseline is a fixed y of 1070 px, not an offset from the center.
            canvas.drawText(currentTemp, newCenterX, yOffset + 770, tpaint);

            // The loop sets the color back to black before each label, so forecast text is drawn
            // black at size 50.
            tpaint.setTextSize(40);
            tpaint.setColor(Color.WHITE);
            tpaint.setTextSize(50);
            if (showSixHours) {
                String[] forecastIcons = {forecastIcon1, forecastIcon2, forecastIcon3, forecastIcon4, forecastIcon5, forecastIcon6};
                String[] forecastTemps = {forecastTemp1, forecastTemp2, forecastTemp3, forecastTemp4, forecastTemp5, forecastTemp6};
                int arrayLength = forecastTemps.length;
                for (int i = 0; i < arrayLength; ++i) {
                    // Place each forecast around the dial at its hour
                    double hourSlot = hour + i - 2;
                    double angleRad = Math.toRadians((hourSlot / 12.0) * 360.0) + 0.261799;
                    double radiusX = 490;
                    double offsetX = Math.cos(angleRad) * radiusX;
                    double radiusY = 490;
                    double offsetY = Math.sin(angleRad) * radiusY;

                    int fourHourIconSizeWidthHeight = 100;
                    // All six slots are drawn only when the sixth icon is set, and each slot's own
                    // name must then resolve to a drawable.
                    if (forecastIcon6 != null && !"".equals(forecastIcon6)) {
                        iconDrawable = resources.getDrawable(context.getResources().getIdentifier(forecastIcons[i], "drawable", context.getPackageName()));
                        tpaint.setColor(Color.BLACK);
                        int halfIcon = fourHourIconSizeWidthHeight / 2;
                        int iconX = (int) offsetX;
                        int iconY = (int) offsetY;
                        // Each icon is a 100 px square centered on the slot point raised by 40 px;
                        // its label baseline is 55 px below the slot point.
                        iconDrawable.setBounds(iconX - halfIcon + centerX, iconY - halfIcon + centerY - 40, iconX + halfIcon + centerX, iconY + halfIcon + centerY - 40);
                        iconDrawable.draw(canvas);
                        // Convert temperature to Fahrenheit if needed
                        tempCelsius = forecastTemps[i];
                        if (showFahrenheit) {
                            if (!tempCelsius.equals("NA")) {
                                tempValue = (Double.parseDouble(tempCelsius) * 1.8) + 32;
                                DecimalFormat df = new DecimalFormat("0");
                                tempFahrenheit = df.format(tempValue);
                            }
                            else
                            {
                                tempFahrenheit = "NA";
                            }
                        }

                        if (showFahrenheit) {
                            forecastLabel = tempFahrenheit + "\u00ba" + "F ";
                        } else {
                            forecastLabel = tempCelsius + "\u00ba" + "C ";
                        }

                        canvas.drawText(forecastLabel, iconX + centerX, iconY + centerY + 55, tpaint);
                    }
                }
            }
        }
        // The baseline uses whatever the paint holds now: size 50 in tf2 after the weather branch,
        // or size 80 in tf when weather is off, so the custom text and weekday sit at slightly
        // different heights in the two cases.
        mFontHeight = canvas.getHeight() / 2;
        yPos = (int) (mFontHeight - ((tpaint.descent() + tpaint.ascent()) / 2));

        tpaint.setTypeface(tf);
        tpaint.setColor(Color.BLACK);
        tpaint.setTextSize(50);

        // The custom text sits 250 px above that baseline and the weekday 117 px above it.
        int textPosY = yPos - 250;

        // Persistent text
        tpaint.setColor(Color.BLACK);
        tpaint.setTextSize(50);
        canvas.drawText(persStr, newCenterX, textPosY, tpaint);

        // Day of the week
        Paint txtPaint2 = new TextPaint();
        txtPaint2.setAntiAlias(true);

        txtPaint2.setTextSize(50);
        txtPaint2.setColor(Color.WHITE);
        txtPaint2.setTypeface(tf);

        txtPaint2.setTextAlign(Paint.Align.CENTER);

        // Returns to the state saved before the text; each rotation that follows is undone by its
        // own restore, so the rotations do not build on each other, while the fit scale still
        // applies.
        canvas.restore();
        canvas.save();

        SimpleDateFormat sdf2 = new SimpleDateFormat("EEE");
        // "EEE" gives the short weekday name in the default locale, which is then upper-cased and
        // stripped of any dots.
        String dayString = sdf2.format(d).toUpperCase();

        dayString = dayString.replace(".", "");

        int centerXText = canvas.getWidth() / 2;

        txtPaint2.setTextSize(60);
        canvas.drawText(dayString, centerXText, yPos - 117, txtPaint2);

        canvas.restore();
        canvas.save();

        int drawableWidth = 0;
        int drawableHeight = 0;
        // hourFloat runs up to 24, so afternoon angles pass 360, e.g. 14.508 gives about 435.25
        // degrees, which the rotation treats the same as 75.25.
        float angle = hourFloat / 12 * 360; // Pie Slice to angle

        // Shadow offset from the center
        int shSize = 15;
        // The shadow is the hand shifted 15 px right and down: the rotation pivot and the bounds
        // are offset by the same amount, so the shadow turns in step with the hand.
        canvas.rotate(angle, centerX + shSize, centerY + shSize);

        drawableWidth = hourHand.getIntrinsicWidth();

        // The hour shadow is drawn at 1/1.3 of its intrinsic size, the same scaling as the hour
        // hand; the width read from hourHand just before is replaced here.
        drawableWidth = (int)(hourShadow.getIntrinsicWidth()/1.3);
        drawableHeight = (int)(hourShadow.getIntrinsicHeight()/1.3);

        float r = (float) 0.0;
        // Saturation 0 turns the shadows gray, and alpha 100 of 255 makes them translucent; the
        // same matrix is reused for the minute shadow.
        ColorMatrix cm = new ColorMatrix();
        cm.setSaturation(r);

        hourShadow.setBounds(centerX - (drawableWidth / 2) + shSize, centerY - (drawableHeight / 2) + shSize, centerX + (drawableWidth / 2) + shSize, centerY + (drawableHeight / 2) + shSize);
        hourShadow.setAlpha(100);
        hourShadow.setColorFilter(new ColorMatrixColorFilter(cm));
        hourShadow.draw(canvas);
        canvas.restore();
        canvas.save();

        angle = hourFloat / 12 * 360; // Pie Slice to angle
        canvas.rotate(angle, centerX, centerY);

        drawableWidth = (int)(hourHand.getIntrinsicWidth()/1.3);
        drawableHeight = (int)(hourHand.getIntrinsicHeight()/1.3);

        hourHand.setBounds(centerX - (drawableWidth / 2), centerY - (drawableHeight / 2), centerX + (drawableWidth / 2), centerY + (drawableHeight / 2));
        // The hour hand is drawn fully opaque.
        hourHand.setAlpha(255);
        hourHand.draw(canvas);
        canvas.restore();
        canvas.save();


        int shSizeM = 15;
        // The minute angle is 6 degrees per minute, e.g. 30.5 gives 183.
        angle = minuteFloat / 60 * 360; // Pie Slice to angle
        canvas.rotate(angle, centerX + shSizeM, centerY + shSizeM);

        // The minute hand and its shadow use 1/1.5 of their intrinsic size.
        drawableWidth = (int)(minuteShadow.getIntrinsicWidth()/1.5);
        drawableHeight = (int)(minuteShadow.getIntrinsicHeight()/1.5);

        // Set the mDrawable bounds, then draw it with the canvas
        minuteShadow.setBounds(centerX - (drawableWidth / 2) + shSizeM, centerY - (drawableHeight / 2) + shSizeM, centerX + (drawableWidth / 2) + shSizeM, centerY + (drawableHeight / 2) + shSizeM);
        minuteShadow.setAlpha(100);
        minuteShadow.setColorFilter(new ColorMatrixColorFilter(cm));
        minuteShadow.draw(canvas);
        canvas.restore();
        canvas.save();

        angle = minuteFloat / 60 * 360; // Pie Slice to angle
        canvas.rotate(angle, centerX, centerY);

        drawableWidth = (int)(minuteHand.getIntrinsicWidth()/1.5);
        drawableHeight = (int)(minuteHand.getIntrinsicHeight()/1.5);

        // Set the mDrawable bounds, then draw it with the canvas
        minuteHand.setBounds(centerX - (drawableWidth / 2), centerY - (drawableHeight / 2), centerX + (drawableWidth / 2), centerY + (drawableHeight / 2));
        minuteHand.draw(canvas);
        canvas.restore();
        canvas.save();

        if (secsOn) {

            final int TOTAL_SECONDS = 60;               // 60 seconds on a watch
            final int TOTAL_DEGREES = 360;              // 360 degrees on a watch
            // 360 / 60 is integer division giving 6, and secondFloat holds whole seconds, so the
            // hand jumps 6 degrees per second.
            final float DEGREES_PER_SECOND = TOTAL_DEGREES / TOTAL_SECONDS;

            float angle2 = secondFloat * DEGREES_PER_SECOND;

            canvas.rotate(angle2, centerX, centerY);

            drawableWidth = secondHand.getIntrinsicWidth();

            // Set the mDrawable bounds, then draw it with the canvas
            secondHand.setBounds(centerX - (drawableWidth / 2), centerY - 720, centerX + (drawableWidth / 2), centerY + 720);
            secondHand.draw(canvas);
            canvas.restore();
            canvas.save();

            // The center cap is drawn only while seconds are on.
            drawableWidth = centerCap.getIntrinsicWidth();
            drawableHeight = centerCap.getIntrinsicHeight();

            // Set the mDrawable bounds, then draw it with the canvas
            centerCap.setBounds(centerX - (drawableWidth / 2), centerY - (drawableHeight / 2), centerX + (drawableWidth / 2), centerY + (drawableHeight / 2));
            centerCap.draw(canvas);
        }

        // When no unlock setting applies, lockFrames toggles: a render with 0 draws the locked
        // image on top and sets it to 1, the next render resets it to 0 without drawing, so the
        // overlay blinks on alternate renders.
        if(!whiteCircleEnabled && !videoActive && !allClocksEnabled) {
            if (lockFrames < 1) {
                clock = resources.getDrawable(R.drawable.locked);
                intrinsicWidth = clock.getIntrinsicWidth();
                intrinsicHeight = clock.getIntrinsicHeight();

                clock.setBounds(centerX - (intrinsicWidth / 2), centerY - (intrinsicHeight / 2), centerX + (intrinsicWidth / 2), centerY + (intrinsicHeight / 2));
                clock.draw(canvas);

                lockFrames++;
            } else {
                lockFrames = 0;
            }
        }

        if(resized)
        {
            canvas.restore();
        }
        if(debugLogging) {
            Log.e("whitecircle", "scaleToUse: " + scale);
        }

        // Scales the finished bitmap while keeping its aspect ratio, e.g. 1080 x 1080 at scale 90
        // becomes 972 x 972.
        if (scale < 100) {
            int scaledHeight = myBitmap.getHeight() * scale / 100;
            myBitmap = Bitmap.createScaledBitmap(myBitmap, myBitmap.getWidth() * scaledHeight / myBitmap.getHeight(), scaledHeight, false);
        }
        views.setImageViewBitmap(R.id.imageView24, myBitmap);
        Intent intent = new Intent(context, WhiteCircleWidgetConfigureActivity.class);
        // Tapping the image opens the configuration activity.
        views.setOnClickPendingIntent(R.id.imageView24, PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE));
        // The update addresses every instance of this provider class at once, not a single widget
        // id.
        ComponentName thisWidget = new ComponentName(context.getPackageName(), this.getClass().getName());
        AppWidgetManager manager = AppWidgetManager.getInstance(context.getApplicationContext());

        // If the host rejects the update, the stored scale drops by 1, or by 10 on screens under
        // 769 px wide, e.g. 100 becomes 90, so the next render sends a smaller bitmap.
        try {
            manager.updateAppWidget(thisWidget, views);
        } catch (Exception e) {
            e.printStackTrace();

            --scale;
            if (widthPixels < 769) {
                scale -= 9;
            }
            if(debugLogging)
            {
                Log.e("whitecircle", "scaleToUse: " + scale);
            }

            prefs.edit().putInt("scaleToUsewhitecircle", scale).apply();
        }

        if (startAlarm)
        {
            startAlarm(context, false);
        }
    }

    /**
     * Reads lastContext, so onReceive must have stored a context before this is called.
     */
    public boolean isScreenInteractive(){
        PowerManager powerManager = (PowerManager) lastContext.getSystemService(Context.POWER_SERVICE);
        return powerManager.isInteractive();
    }

    /**
     * Builds the AUTO_UPDATE broadcast PendingIntent but only schedules it when onFinishInit is
     * true; a trigger time 200 ms after the epoch is already past, so the alarm goes off as soon
     * as it is set, and RTC does not wake the device.
     */
    @SuppressLint("ScheduleExactAlarm")
    public void startAlarm(Context context, Boolean onFinishInit)
    {
        if(debugLogging) {
            Log.e("whitecircle", "startalarm - start - shouldstart: " + onFinishInit);
        }

        Intent intent = new Intent(context, WhiteCircleWidget.class);
        intent.setAction("AUTO_UPDATE");
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, alarmRequestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);

        if (onFinishInit) {
            alarmManager.setExact(AlarmManager.RTC, 200, pendingIntent);
        }
    }

    /**
     * Recreates the same intent, action and request code as startAlarm, so the PendingIntent
     * matches and cancel removes any alarm it scheduled.
     */
    public  void stopAlarm(Context context) {
        if(debugLogging) {
            Log.e("whitecircle", "stopalarm - start ");
        }

        Intent intent = new Intent(context, WhiteCircleWidget.class);
        intent.setAction("AUTO_UPDATE");
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, alarmRequestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(pendingIntent);
    }

    /**
     * Logs the number of removed ids and defers to the base implementation.
     */
    @Override
    public void onDeleted(Context context, int[] widgetIds) {
        if(debugLogging) {
            Log.e("whitecircle", "ondeleted - start - widgetids: " + widgetIds.length);
        }
        super.onDeleted(context, widgetIds);
    }

    @Override
    public void onDisabled(Context context) {
        if(debugLogging) {
            Log.e("whitecircle", "ondisabled - start ");
        }
        // Renders once more, then cancels the alarm and the tick timer, once the last instance is gone.
        updateWidget(context, true);
        stopAlarm(context);
        if (countdownTimer != null) {
            countdownTimer.cancel();
            countdownTimer = null;
        }
    }

    /**
     * Renders once, then starts ForegroundService: above API 30 only when the app is exempt from
     * battery optimization, on API 26 to 30 always as a foreground service, and below 26 as a
     * plain service, because startForegroundService exists only from API 26.
     */
    @Override
    public void onEnabled(Context context) {
        if(debugLogging) {
            Log.e("whitecircle", "onenabled - start");
        }

        updateWidget(context, false);
        if (Build.VERSION.SDK_INT > 30) {
            if (BatteryOptimizer.isIgnoringBatteryOptimization(context) == true) {
                Intent foregroundIntent = new Intent(context, ForegroundService.class);
                context.startForegroundService(foregroundIntent);
            }
        } else if (Build.VERSION.SDK_INT < 31 && Build.VERSION.SDK_INT >= 26) {
            Intent foregroundIntent = new Intent(context, ForegroundService.class);
            context.startForegroundService(foregroundIntent);
        } else if (Build.VERSION.SDK_INT < 26){
            Intent serviceIntent = new Intent(context, ForegroundService.class);
            context.startService(serviceIntent);
        }
    }

    /**
     * Each broadcast first records the context and time, then refreshes widgetsPresent, and only
     * at the end passes the intent to the base class; the base class then calls onUpdate and the
     * other callbacks, so they see the flag and lastContext from this same broadcast.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        lastContext = context;
        currentTime = new Time();
        currentTime.setToNow();
        lastMinute = currentTime.minute;

        String action = intent.getAction();
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        int ids[] = appWidgetManager.getAppWidgetIds(new ComponentName(context, WhiteCircleWidget.class));

        // widgetsPresent is true only when at least one instance exists and the screen is
        // interactive; onUpdate does nothing while it is false.
        if(ids.length > 0 && isScreenInteractive())
        {
            widgetsPresent = true;
        }
        else{
            widgetsPresent = false;
        }

        if(debugLogging) {
            Log.e("whitecircle", "onreceive - start - Intent: " + intent.getAction() + " " + widgetsPresent);
        }

        if (AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(action)) {
            if(debugLogging) {
                Log.e("whitecircle", "onreceive - IF - APPWIDGET_UPDATE");
            }
        }

        // This restarts the service under the same API-level rules as onEnabled.
        if(intent.getAction().equals("AUTO_UPDATE_FOREGROUND_KILLED")) {
            if (debugLogging) {
                Log.e("whitecircle", "onreceive - IF - ACTION_AUTO_UPDATE_FOREGROUND_KILLED");
            }
            if (Build.VERSION.SDK_INT > 30) {
                if (BatteryOptimizer.isIgnoringBatteryOptimization(context) == true) {
                    Intent foregroundIntent = new Intent(context, ForegroundService.class);
                    context.startForegroundService(foregroundIntent);
                }
            } else if (Build.VERSION.SDK_INT < 31 && Build.VERSION.SDK_INT >= 26) {
                Intent foregroundIntent = new Intent(context, ForegroundService.class);
                context.startForegroundService(foregroundIntent);
            } else if (Build.VERSION.SDK_INT < 26) {
                Intent serviceIntent = new Intent(context, ForegroundService.class);
                context.startService(serviceIntent);
            }
        }

        // The timer runs for Long.MAX_VALUE ms with a 1000 ms tick, so in practice it ticks once a
        // second until it is cancelled; both branches of the seconds setting give the same values.
        if(countdownTimer == null) {
            if (debugLogging) {
                Log.e("whitecircle", "onreceive - countdowntimer - not null - starting");
            }

            boolean secsOn = context.getSharedPreferences("CWW", Context.MODE_PRIVATE).getBoolean("whitecircle_secswitch", false);
            if (secsOn) {
                interval = Long.MAX_VALUE;
                timerInterval = 1000;
            } else {
                interval = Long.MAX_VALUE;
                timerInterval = 1000;
            }

            // CountDownTimer calls back on the thread that created it, here the one running
            // onReceive, and the callbacks use the context and provider object captured from this
            // broadcast.
            countdownTimer = new CountDownTimer(interval, timerInterval) {

                @Override
                public void onTick(long millisUntilFinished) {

                    tickTime = new Time();
                    tickTime.setToNow();
                    tickMinute = tickTime.minute;

                    // Renders only while an instance exists and the screen is on; with the screen
                    // off the timer keeps ticking but draws nothing.
                    int ids[] = AppWidgetManager.getInstance(context).getAppWidgetIds(new ComponentName(context, WhiteCircleWidget.class));
                    if (ids.length > 0 && isScreenInteractive())
                    {
                        updateWidget(context, false);
                    }

                    lastMinute = tickMinute;
                }

                @Override
                public void onFinish() {

                    if (debugLogging) {
                        Log.e("whitecircle", "onrecive - timer - onFinish");
                    }
                    int ids[] = AppWidgetManager.getInstance(context).getAppWidgetIds(new ComponentName(context, WhiteCircleWidget.class));
                    if (ids.length > 0 && isScreenInteractive()) {
                        updateWidget(context, false);
                    }
                    // Clearing the static field lets the next onReceive create a new timer.
                    countdownTimer.cancel();
                    countdownTimer = null;
                }
            }.start();
        }

        if (intent.getAction().equals("AUTO_UPDATE_SAFETY") ) {

            // Nothing extra to do for safety updates

        }

        super.onReceive(context, intent);
    }

    @Override
    public void onRestored(Context context, int[] oldWidgetIds, int[] newWidgetIds) {
        if(debugLogging) {
            Log.e("whitecircle", "onrestored - start - newwidgetids: " + newWidgetIds.length);
        }
        final AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        final AppWidgetHost widgetHost = new AppWidgetHost(context, 0x1);
        // Reads through lastContext, which onReceive sets before the base class dispatches here.
        SharedPreferences widgetSettings = lastContext.getSharedPreferences("CWW", Context.MODE_PRIVATE);
        boolean isStillValid = false;
        // Pairs ids by index up to the shorter array, e.g. old {5, 7} and new {12, 14} copy
        // "appwidget5_configured" to "appwidget12_configured".
        for (int i = 0; i < oldWidgetIds.length && i < newWidgetIds.length; i++) {
            if (widgetSettings.getBoolean(String.format(Locale.ENGLISH, "appwidget%d_configured", oldWidgetIds[i]), false)) {
                widgetSettings.edit().putBoolean(String.format(Locale.ENGLISH, "appwidget%d_configured", newWidgetIds[i]), true).apply();
            }
        }
        int[] widgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, WhiteCircleWidget.class));
        int index = 0;
        while (index < widgetIds.length) {
            int widgetId = widgetIds[index];
            Log.println(Log.ASSERT, "onrestored", "Checking WidgetId " + widgetId);
            if (widgetSettings.getBoolean(String.format(Locale.ENGLISH, "appwidget%d_configured", widgetId), false)) {

                isStillValid = true;
            } else {
                widgetHost.deleteAppWidgetId(widgetId);
            }
            ++index;
        }
        // isStillValid reports whether at least one instance kept its configured flag.
        Log.println(Log.ASSERT, "onrestored", (isStillValid ? "WidgetId OK" : "WidgetId NOT OK DELETED"));

        updateWidget(context, false);

        super.onRestored(context, oldWidgetIds, newWidgetIds);

    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        if(debugLogging) {
            Log.e("whitecircle", "onupdate - start - widgetids: " + appWidgetIds.length);
        }
        if(widgetsPresent) {
            ComponentName widget = new ComponentName(context, WhiteCircleWidget.class);
            // This first update only attaches the tap action; updateWidget then replaces the views
            // with the full bitmap.
            RemoteViews updateViews = new RemoteViews(context.getPackageName(), R.layout.whitecircle_widget);

            Intent intent = new Intent(context, WhiteCircleWidgetConfigureActivity.class);
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);

            updateViews.setOnClickPendingIntent(R.id.imageView24, pendingIntent);
            appWidgetManager.updateAppWidget(widget, updateViews);

            // Must run before prefs is read below, because it loads prefs on this fresh object.
            updateWidget(context, false);

            if (Build.VERSION.SDK_INT > 30) {
                if (BatteryOptimizer.isIgnoringBatteryOptimization(context) == true) {
                    Intent foregroundIntent = new Intent(context, ForegroundService.class);
                    context.startForegroundService(foregroundIntent);
                }
            } else if (Build.VERSION.SDK_INT < 31 && Build.VERSION.SDK_INT >= 26) {
                Intent foregroundIntent = new Intent(context, ForegroundService.class);
                context.startForegroundService(foregroundIntent);
            } else if (Build.VERSION.SDK_INT < 26) {
                Intent serviceIntent = new Intent(context, ForegroundService.class);
                context.startService(serviceIntent);
            }

            SharedPreferences widgetSettings = prefs;

            // Weather code
            boolean showWeather = widgetSettings.getBoolean("whitecircle_showWeather", true);
            if(showWeather)
            {
                long timeLastGot = widgetSettings.getLong("weatherTimeGot", 0);// Seconds since epoch of the last weather fetch
                long timeSinceUpdate = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis()) - timeLastGot;// Seconds since the last weather fetch
                long secondsToUpdate = 900;// Update every 15 minutes by default
                boolean weatherOverload = widgetSettings.getBoolean("weatherOverload", false);
                if(weatherOverload)
                {
                    secondsToUpdate = 7200; // Every 2 hours when overloaded
                }
                if(debugLogging) {
                    Log.e("Weather", "timeperiod: " + timeSinceUpdate + " timegot: " + timeLastGot + " Update Sec: " + secondsToUpdate);
                }

                // Fetches when more than the period has passed or nothing was ever fetched, e.g. a
                // fetch 1000 s ago exceeds 900 and triggers one, but would not under the 7200 s
                // overload period.
                if ((timeSinceUpdate > secondsToUpdate) || timeLastGot == 0) {
                    WeatherFetcher.updateLocation(context);
                }
            }
            // The base onUpdate is reached only inside this branch.
            super.onUpdate(context, appWidgetManager, appWidgetIds);
        }
    }

}
