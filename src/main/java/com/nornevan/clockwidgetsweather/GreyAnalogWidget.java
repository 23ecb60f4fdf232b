/*
 * Draws an analog clock face, optionally with cached weather, into a bitmap and pushes it to every
 * home-screen instance of this provider. updateWidget reads settings and weather text from the
 * "CWW" preferences, draws the layers onto a Canvas in a fixed order, and sends the result through
 * RemoteViews. onReceive records in static fields whether any instance exists while the screen is
 * interactive, starts one shared one-second CountDownTimer that keeps redrawing, and then lets the
 * base class dispatch to onUpdate, onEnabled, onDisabled or onRestored. onUpdate also starts
 * ForegroundService and asks WeatherFetcher for new data when the stored data is older than the
 * refresh period.
 */
package com.nornevan.clockwidgetsweather;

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

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * Static fields are shared by every receiver instance in the process, so values set during one
 * broadcast are seen by the next one. Instance fields such as the drawables and prefs are filled
 * lazily by initResources.
 */
public class GreyAnalogWidget extends AppWidgetProvider {
    private static Time sReceiveTime;
    private static Time sTickTime;
    /**
     * Both values are overwritten in onReceive, which sets them to Long.MAX_VALUE and 1000 just
     * before the shared timer is built.
     */
    public static long timerMillis = 5000;
    public static Integer tickInterval = 5000;
    public static boolean updating = false;
    public static int lastMinute;
    public static int lockFrames = 0;
    public static int tickMinute;
    public static boolean videoEnabled;
    public static boolean videoActive;

    public static boolean debugLog = true;
    /**
     * Set on every broadcast: true only when at least one instance of this provider exists and the
     * screen is interactive. onUpdate does nothing while it is false.
     */
    public static boolean widgetActive = false;

    /**
     * Index 0 holds the current reading and 1 to 6 hold the forecast slots. Each is reloaded from
     * the preference keys weatherText0..6 and weatherIcon0..6 at the start of every updateWidget
     * call.
     */
    public static String tempCelsius = "", currentTemp="NA",
            forecastTemp1 = "NA",forecastTemp2 = "NA",forecastTemp3 = "NA",forecastTemp4 = "NA",forecastTemp5 = "NA",forecastTemp6 = "NA",
    currentIcon="", forecastIcon1="",forecastIcon2="",forecastIcon3="",forecastIcon4="",forecastIcon5="",forecastIcon6="",
            lastUpdated="";

    public int screenWidth;
    public int screenHeight;

    public static String tempFahrenheit = "";
    public static Double fahrenheitValue = 0.0;
    /**
     * startAlarm and stopAlarm both use this code with the same intent action, so the
     * PendingIntent that stopAlarm cancels matches the one startAlarm schedules.
     */
    private final int alarmRequestCode = 123;
    private final int updateIntervalMs = 10000;
    public boolean alarmArmed = false;
    long lastFrameTime = System.nanoTime();
    double frameDelta = 0.0;
    double targetFps = 60.0;
    double frameInterval = 1E08 / 60.0;
    private int scaleToUse;
    private Time time;
    private float minuteFraction;
    private float hourFraction;
    private float seconds;
    public Typeface typeface;
    public Drawable bkgDrawable;
    public Drawable circleDrawable;
    public Drawable hourHand;
    public Drawable minHand;
    public Drawable secHand;
    public Drawable weatherIcon;
    public DisplayMetrics metrics;
    public TextPaint textPaint;
    public Resources resources;
    public boolean initialized;
    public SharedPreferences prefs;
    /**
     * Assigned at the top of onReceive. isScreenOn and onRestored read it, so they depend on a
     * broadcast having arrived first.
     */
    public static Context appContext;

    /**
     * Loads preferences, drawables, display size and the font once per instance. The initialized
     * flag keeps updateWidget from repeating this work, and updateWidget needs prefs and
     * circleDrawable to be set here before it uses them.
     */
    private void initResources(Context context) {
        prefs = context.getSharedPreferences("CWW", Context.MODE_PRIVATE);
        time = new Time();

        resources = context.getResources();
        bkgDrawable = resources.getDrawable(R.drawable.greyanalog_bkg_1440);
        secHand = resources.getDrawable(R.drawable.greyanalog_sec_1440);
        minHand = resources.getDrawable(R.drawable.greyanalog_min_1440);
        circleDrawable = resources.getDrawable(R.drawable.greyanalog_circle_1440);
        hourHand = resources.getDrawable(R.drawable.greyanalog_hour_1440);
        textPaint = new TextPaint();

        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        this.metrics = metrics;
        this.screenWidth = metrics.widthPixels;
        this.screenHeight = metrics.heightPixels;

        typeface = ResourcesCompat.getFont(context, R.font.anton_regular);
        initialized = true;
    }

    /**
     * Divides by the system display density and truncates toward zero. For example, 1440 px at
     * density 2.625 gives 548.57, which becomes 548.
     */
    public static int pxToDp(int px) {

        DisplayMetrics displayMetrics = Resources.getSystem().getDisplayMetrics();

        return (int) (px / displayMetrics.density);

    }

    /**
     * Redraws the whole face on each call: background, weather circle and icon, temperature text,
     * either the forecast ring or the personal text, the weekday, the second hand if enabled, then
     * the hour and minute hands. The Canvas save and restore calls must stay balanced with the
     * optional scale step. After drawing, it pushes the bitmap to every instance and, when
     * resetTimer is true, calls startAlarm.
     */
    public void updateWidget(Context context, Boolean resetTimer) {
        if (!initialized)
            initResources(context);
        // Construct the RemoteViews object
        updating = true;
        videoActive = false;
        videoEnabled = prefs.getBoolean("greyanalog_video", false);
        if (!updating && videoEnabled) {

            long vpl;
            vpl = prefs.getLong("greyanalog_video_time", 0);


            long time;
            time = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis());

            // Within 24 hours?
            long delta = time - vpl;
            if (delta < 86400) {
                videoActive = true;
            } else {
                {
                    videoActive = false;
                    prefs.edit().putBoolean("greyanalog_video", false).apply();
                    prefs.edit().putLong("greyanalog_video_time", 0).apply();
                }
            }


        }
        Boolean secSwitch = false;
        Boolean fahrenheit = false;
        Boolean showLocation = false;
        Boolean sixHour = true;
        // Stored percentage for the output bitmap, defaulting to 100. It drops whenever
        // updateAppWidget throws, further down in this method.
        scaleToUse = prefs.getInt("scaleToUsegreyanalog", 100);
        secSwitch = prefs.getBoolean("greyanalog_secswitch", false);
        Boolean showWeather = false;
        String personalText = "";
        personalText = prefs.getString("greyanalog_perstext1", "");

        showWeather = prefs.getBoolean("greyanalog_showWeather", true);
        fahrenheit = prefs.getBoolean("greyanalog_fahrenheit", false);
        sixHour = prefs.getBoolean("greyanalog_6hour", true);
        showLocation = prefs.getBoolean("greyanalog_showLocation", false);

        String address = prefs.getString("weatherAddress", "");
        // Reloading these on every call matters, because currentTemp is overwritten below with a
        // unit suffix. Without the reload, the suffix would be appended again on the next draw.
        currentTemp=prefs.getString("weatherText0","NA");
        forecastTemp1=prefs.getString("weatherText1","NA");
        forecastTemp2=prefs.getString("weatherText2","NA");
        forecastTemp3=prefs.getString("weatherText3","NA");
        forecastTemp4=prefs.getString("weatherText4","NA");
        forecastTemp5=prefs.getString("weatherText5","NA");
        forecastTemp6=prefs.getString("weatherText6","NA");

        currentIcon=prefs.getString("weatherIcon0","");
        forecastIcon1=prefs.getString("weatherIcon1","");
        forecastIcon2=prefs.getString("weatherIcon2","");
        forecastIcon3=prefs.getString("weatherIcon3","");
        forecastIcon4=prefs.getString("weatherIcon4","");
        forecastIcon5=prefs.getString("weatherIcon5","");
        forecastIcon6=prefs.getString("weatherIcon6","");

        lastUpdated=prefs.getString("weatherUpdated","");

        RemoteViews views = new RemoteViews(
                "com.nornevan.clockwidgetsweather", R.layout.greyanalog_widget);





        time = new Time();
        time.setToNow();

        int hour = time.hour;
        int minute = time.minute;
        int second = time.second;

        String hourText = hour < 10 ? String.format("0%s", hour) : Integer.toString(hour);
        String minuteText = minute < 10 ? String.format("0%s", minute) : Integer.toString(minute);




        // Fractional minute and hour values let the hands sit between marks. At 10:15:30, s =
        // 30/60 + 15 = 15.5, and hourFraction = 10 + 15.5/60 ≈ 10.258.
        float s = second / 60.0f + minute;
        minuteFraction = s;
        hourFraction = hour + minuteFraction / 60f;
        seconds = second;

        Resources res = context.getResources();
        Drawable bkg = res.getDrawable(R.drawable.greyanalog_bkg_1440);

        int bkgWidth = bkg.getIntrinsicWidth();
        int bkgHeight = bkg.getIntrinsicHeight();



        int circleWidth = circleDrawable.getIntrinsicWidth();
        int circleHeight = circleDrawable.getIntrinsicHeight();

        metrics = context.getResources().getDisplayMetrics();

        int displayWidth = metrics.widthPixels;
        int displayHeight = metrics.heightPixels;

        // The intrinsic size is turned into dp and back into pixels with rounding. Truncation in
        // pxToDp can lose a pixel: at density 2.625, 1440 px becomes 548 dp, and 548 dp becomes
        // 1439 px. That smaller bitmap is what triggers the scale step below.
        int width = pxToDp(bkgWidth);
        int height = pxToDp(bkgHeight);
        int widthinpixel = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, width, res.getDisplayMetrics()) + 0.5f);
        int heightinpixel = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, height, res.getDisplayMetrics()) + 0.5f);


        int x = widthinpixel / 2;
        int y = heightinpixel / 2;

        Bitmap bitmap = Bitmap.createBitmap(widthinpixel, heightinpixel, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        int xpos = canvas.getWidth() / 2;
        // Since ascent is negative, subtracting half of (descent + ascent) moves the baseline down
        // so the text is centred vertically on the canvas.
        int ypos = (int) ((canvas.getHeight() / 2) - ((textPaint.descent() + textPaint.ascent()) / 2)) ;


        // If the bitmap is too small,
        // draw the clock face at a smaller size, so its edges won't be cut off.
        boolean scaled = false;

        // True when the rounded bitmap is smaller than the background drawable in either
        // dimension. In that case the whole drawing is shrunk by the smaller of the two ratios, so
        // nothing is clipped.
        boolean isMdpi = widthinpixel < bkgWidth || heightinpixel < bkgHeight;

        if (isMdpi) {
            canvas.save();

            float sx = (float) widthinpixel / bkgWidth;
            float sy = (float) heightinpixel / bkgHeight;

            float scale = Math.min(sx, sy);

            // Scales around the centre (x, y), so the later drawables, which are all placed
            // relative to x and y, shrink toward the middle. The matching restore happens after
            // the hands and the lock overlay, when scaled is true.
            canvas.scale(scale, scale, x, y);
            scaled = true;
        }

        // Centres the drawable on (x, y) at its intrinsic size. Odd widths lose one pixel to
        // integer division.
        bkg.setBounds(x - bkgWidth / 2, y - bkgHeight / 2, x + bkgWidth / 2, y + bkgHeight / 2);
        bkg.draw(canvas);


        // The circle is centred 170 px above the middle of the face. Its bounds are set whether or
        // not weather is shown, but it is drawn only when weather is shown.
        circleDrawable.setBounds(x - circleWidth / 2, y - circleHeight / 2 - 170, x + circleWidth / 2, y + circleHeight / 2 - 170);

        if (showWeather) {circleDrawable.draw(canvas);}

        // This save is undone by the first restore in the hands section. That restore leaves only
        // the optional scale in effect for the hand rotations.
        canvas.save();

        Typeface typeface1 = ResourcesCompat.getFont(context,R.font.anton_regular);

        TextPaint paint = new TextPaint();

        paint.setTextAlign(Paint.Align.CENTER);
        paint.setAntiAlias(true);

        if (showWeather) {

            // The cached text is treated as degrees Celsius. The string "NA" means no data.
            tempCelsius = currentTemp;

                if (fahrenheit) {
                    // Round it off to integer if fahrenheit
                    if (!tempCelsius.equals("NA")) {
                        // Converts with F = C × 1.8 + 32, then rounds to a whole number with
                        // DecimalFormat's default half-even rounding. For example, "21" gives
                        // 69.8, which becomes "70". Any text other than "NA" that is not a number
                        // makes parseDouble throw.
                        fahrenheitValue = Double.parseDouble(tempCelsius) * 1.8 + 32;
                        tempFahrenheit = new DecimalFormat("0").format(fahrenheitValue);
                    } else {
                        tempFahrenheit = "NA";
                    }
                }




                // The icon name from preferences is resolved to a drawable resource in this
                // package. getIdentifier returns 0 for an unknown name, and getDrawable then
                // throws Resources.NotFoundException.
                if (currentIcon != null && !"".equals(currentIcon)) {
                    final Drawable icon = resources.getDrawable(context.getResources().getIdentifier(currentIcon, "drawable", context.getPackageName()));

                            weatherIcon = icon;

                }
                if (currentIcon != null && !"".equals(currentIcon)) {
                    // Draws a 180 × 180 px icon centred 240 px above the middle of the face.
                    weatherIcon.setBounds(x - 90, y - 90 - 240, x + 90, y + 90 - 240);
                    weatherIcon.draw(canvas);
                }
                String weatherStr;
                if (fahrenheit) {
                    weatherStr=tempFahrenheit + "º" + "F ";
                }
                else {
                    weatherStr=tempCelsius  + "º" + "C ";
                }
                // Replaces the stored reading with the display string, such as "21ºC ". This is
                // why the values are reloaded from preferences at the top of the method.
                currentTemp = weatherStr;

                paint.setTextSize(80);

                paint.setTypeface(typeface1);
                paint.setColor(Color.WHITE);
                // With CENTER alignment, xpos is the horizontal centre of the text. The baseline
                // sits at an absolute 650 px from the top of the bitmap, not relative to y.
                canvas.drawText(



                        currentTemp,
                        xpos,
                        650, paint);

                paint.setTextSize(60);

                // The location line uses a fixed baseline of 850 px at size 60 and is drawn only
                // when showLocation is set.
                if (showLocation) {canvas.drawText(

                                address,
                                xpos,
                                850, paint);
                }



                paint.setTextSize(50);

                if (sixHour) {
                    String[] iconArray = {forecastIcon1, forecastIcon2, forecastIcon3, forecastIcon4, forecastIcon5, forecastIcon6};
                    String[] tempsArray = {forecastTemp1, forecastTemp2, forecastTemp3, forecastTemp4, forecastTemp5, forecastTemp6};

                    // Places six forecast slots on a 450 px radius around the centre. Each slot
                    // gets a 120 × 120 icon and its temperature label, in the same units as the
                    // current reading.
                    for (int i = 0; i < 6; i++) {
                        int hourNum = hour + i - 2;
                        double hourAngle = hourNum / 12d * 360d;
                        // Canvas angle 0 points to three o'clock and grows clockwise. Adding
                        // 0.261799 rad (about 15°) puts slot i halfway between dial hours hour+i+1
                        // and hour+i+2. At hour 14 with i = 0, hourNum = 12, giving 360° + 15°,
                        // which lands between the 3 and the 4.
                        double angle = Math.toRadians(hourAngle) + 0.261799;
                        double tickX = Math.cos(angle) * 450d;
                        double tickY = Math.sin(angle) * 450d;


                        if (forecastIcon6 != null && !"".equals(forecastIcon6)) {
                            final Drawable icon = resources.getDrawable(context.getResources().getIdentifier(iconArray[i], "drawable", context.getPackageName()));
                            weatherIcon = icon;
                            // The icon is centred on the ring point, then lifted 40 px.
                            weatherIcon.setBounds((int) tickX - 60 + x, (int) tickY - 60 + y - 40, (int) tickX + 60 + x, (int) tickY + 60 + y - 40);
                            weatherIcon.draw(canvas);

                            tempCelsius=tempsArray[i];
                            if (fahrenheit) {
                                // Round it off to integer if fahrenheit
                                if (!tempCelsius.equals("NA")) {
                                    fahrenheitValue = Double.parseDouble(tempCelsius) * 1.8 + 32;
                                    tempFahrenheit = new DecimalFormat("0").format(fahrenheitValue);
                                } else {
                                    tempFahrenheit = "NA";
                                }
                            }
                            if (fahrenheit) {
                                forecastLabel = tempFahrenheit  + "º" + "F ";
                            }
                            else {
                                forecastLabel = tempCelsius  + "º" + "C ";
                            }

                            // The label baseline is 70 px below the ring point, so the text sits
                            // under its icon.
                            canvas.drawText(forecastLabel, x + (int) tickX, y + 70 + (int) tickY, paint);
                        }

                }
            }


        } else {
            // With weather hidden, the personal text is drawn instead. Its baseline is the
            // vertically centred position plus 200, minus 400, which is about 200 px above the
            // middle.
            xpos = canvas.getWidth() / 2;
            ypos = (int) ((canvas.getHeight() / 2) - ((paint.descent() + paint.ascent()) / 2)) + 200;
            paint.setTypeface(typeface1);
            paint.setColor(Color.WHITE);



            paint.setTextSize(90);
            canvas.drawText(personalText, xpos, ypos - 400, paint);


        }

        //Ready the Date
        Date date2 = new Date();
        TextPaint dateTextPaint = new TextPaint();
        dateTextPaint.setAntiAlias(true);
        dateTextPaint.setTextSize(100);
        dateTextPaint.setColor(Color.WHITE);
        dateTextPaint.setTypeface(typeface1);
        dateTextPaint.setTextAlign(Paint.Align.CENTER);
        // Uses the full weekday name in the default locale, upper-cased, with any dots removed.
        String dayOfTheWeek = new SimpleDateFormat("EEEE").format(date2).toUpperCase().replace(".","");

        float measuredDateWidth = paint.measureText(dayOfTheWeek);
        int xPos = (canvas.getWidth() / 2);
        int yPos = (int) ((canvas.getHeight() / 2) - ((dateTextPaint.descent() + dateTextPaint.ascent()) / 2)) + 200;
        // When a weather address is stored, the weekday is moved 50 px lower. This holds whether
        // or not the location line is actually shown.
        if (address.equals("")) {
            canvas.drawText(dayOfTheWeek, xPos, yPos, dateTextPaint);
        } else {
            canvas.drawText(dayOfTheWeek, xPos, yPos + 50, dateTextPaint);
        }





        canvas.save();
        canvas.restore();



        // Rotates 6° per second, so 60 seconds make 360°. The restore and save pair that follows
        // undoes the rotation and saves the state again, so the hour rotation starts from the same
        // base.
        if (secSwitch) {
            canvas.rotate(seconds * 6, x, y);
            Drawable secDrawable = resources.getDrawable(R.drawable.greyanalog_sec_1440);
            int secWidth = secDrawable.getIntrinsicWidth();
            int secHeight = secDrawable.getIntrinsicHeight();
            secDrawable.setBounds(x - secWidth / 2, y - secHeight / 2, x + secWidth / 2, y + secHeight / 2);
            secDrawable.draw(canvas);
            canvas.restore();
            canvas.save();
        }

        // Rotate the canvas to simulate hour movement
        canvas.rotate((hourFraction / 12f) * 360f, x, y);

        Drawable hourDrawable = resources.getDrawable(R.drawable.greyanalog_hour_1440);
        int hourWidth = hourDrawable.getIntrinsicWidth();
        int hourHeight = hourDrawable.getIntrinsicHeight();
        hourDrawable.setBounds(x - hourWidth / 2, y - hourHeight / 2, x + hourWidth / 2, y + hourHeight / 2);
        hourDrawable.draw(canvas);

        // Rotate the canvas to simulate minute movement
        canvas.restore();
        canvas.save();
        // The minute hand turns 6° per minute: minuteFraction 15.5 gives 93°.
        canvas.rotate((minuteFraction / 60f) * 360f, x, y);

        {
            Drawable minDrawable = resources.getDrawable(R.drawable.greyanalog_min_1440);
            int minWidth = minDrawable.getIntrinsicWidth();
            int minHeight = minDrawable.getIntrinsicHeight();
            minDrawable.setBounds(x - minWidth / 2, y - minHeight / 2, x + minWidth / 2, y + minHeight / 2);
            minDrawable.draw(canvas);
        }

        canvas.restore();

        if (!updating) {
            if (!videoActive) {
                if (lockFrames < 1) {
                    Drawable lockDrawable = resources.getDrawable(R.drawable.locked);
                    int lockWidth = lockDrawable.getIntrinsicWidth();
                    int lockHeight = lockDrawable.getIntrinsicHeight();
                    lockDrawable.setBounds(x - lockWidth / 2, y - lockHeight / 2, x + lockWidth / 2, y + lockHeight / 2);
                    lockDrawable.draw(canvas);
                    lockFrames++;
                } else
                    lockFrames = 0;
            }
        }
        // Pops the scale saved in the isMdpi branch. This is the last restore, so the save and
        // restore counts balance whether or not scaling ran.
        if (scaled)

        {
            canvas.restore();
        }

        if (debugLog) {
            Log.e("greyanalog", "scaleToUse: " + scaleToUse);
        }
        // Shrinks the bitmap while keeping its aspect ratio. At scaleToUse 90, a 1440 × 1440
        // bitmap becomes 1296 × 1296. At 100 or more, the full bitmap is sent.
        if (scaleToUse < 100) {
            int newHeight = bitmap.getHeight() * scaleToUse / 100;
            int newWidth = bitmap.getWidth() * newHeight / bitmap.getHeight();

            Bitmap smaller = Bitmap.createScaledBitmap(bitmap, newWidth,
                    newHeight, false);
            views.setImageViewBitmap(R.id.imageView1, smaller);
        } else
            views.setImageViewBitmap(R.id.imageView1, bitmap);




        // Tapping the clock opens the settings screen
        Intent settingsIntent = new Intent(context, GreyAnalogWidgetConfigureActivity.class);
        // A tap on the image opens GreyAnalogWidgetConfigureActivity. The PendingIntent is
        // immutable and uses request code 0.
        views.setOnClickPendingIntent(R.id.imageView1, PendingIntent.getActivity(context, 0, settingsIntent, PendingIntent.FLAG_IMMUTABLE));

        // Instruct the widget manager to update the widget
        ComponentName theWidget = new ComponentName(context.getPackageName(),
                this.getClass().getName());
        AppWidgetManager wm = AppWidgetManager.getInstance(context
                .getApplicationContext());

        // If the push throws, the stored scale is lowered by 1, or by 10 when the display is under
        // 769 px wide, so later calls send a smaller bitmap. For example, 100 becomes 99, or 90 on
        // a narrow display.
        try {
            wm.updateAppWidget(theWidget, views);
        } catch (Exception e) {
            e.printStackTrace();
            scaleToUse = scaleToUse - 1;
            if (displayWidth < 769) {
                scaleToUse = scaleToUse - 9;
            }
            if (debugLog) {
                Log.e("greyanalog", "scaleToUse: " + scaleToUse);
            }
            prefs.edit().putInt("scaleToUsegreyanalog", scaleToUse).apply();
        }
        // startAlarm is called with false here, so it builds the PendingIntent but does not
        // schedule an alarm.
        if (resetTimer)
            startAlarm(context,false);


    }
    /**
     * Reads the PowerManager through the static appContext, so it must run after onReceive has
     * stored a context.
     */
    public boolean isScreenOn()
    {

        PowerManager powerManager = (PowerManager) appContext.getSystemService(Context.POWER_SERVICE);
        return powerManager.isInteractive();

        }
    /**
     * Builds the AUTO_UPDATE broadcast that comes back to this provider. It schedules the alarm
     * only when newAlarm is true.
     */
    public void startAlarm(Context context, Boolean newAlarm) {
        if (debugLog) {
            Log.e("greyanalog", "startalarm - start - shouldstart: " + newAlarm);
        }


        Intent alarmIntent = new Intent(context, GreyAnalogWidget.class);
        alarmIntent.setAction("AUTO_UPDATE");
        // FLAG_CANCEL_CURRENT cancels any existing PendingIntent with this request code and intent
        // before creating a new one.
        PendingIntent pending = PendingIntent.getBroadcast(context, alarmRequestCode, alarmIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        AlarmManager alarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);


        // Schedule the AlarmManager
        if (newAlarm) {
            // An RTC trigger time of 200 ms after the epoch is already in the past, so the alarm
            // fires as soon as the system allows.
            alarm.setExact(AlarmManager.RTC, 200, pending);
        }


    }
    /**
     * Rebuilds the exact intent and request code used by startAlarm, so that cancel matches the
     * scheduled PendingIntent.
     */
    public void stopAlarm(Context context) {
        if (debugLog) {
            Log.e("greyanalog", "stopalarm - start ");
        }


        Intent alarmIntent = new Intent(context, GreyAnalogWidget.class);
        alarmIntent.setAction("AUTO_UPDATE");
        PendingIntent pending = PendingIntent.getBroadcast(context, alarmRequestCode, alarmIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);


        AlarmManager alarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);



        // Stop the AlarmManager
        alarm.cancel(pending);

    }

    /**
     * A single timer shared by all receiver instances. A null value means onReceive will create
     * and start a new one on the next broadcast.
     */
    static CountDownTimer minuteTimer = null;

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        if (debugLog) {
            Log.e("greyanalog", "ondeleted - start - widgetids: " + appWidgetIds.length);
        }


        super.onDeleted(context, appWidgetIds);
    }

    /**
     * Called when the last instance is removed. It draws one final frame, cancels any alarm and
     * stops the shared timer, so no more ticks redraw.
     */
    @Override
    public void onDisabled(Context context) {
        if (debugLog) {
            Log.e("greyanalog", "ondisabled - start ");
        }

        updateWidget(context, true);
        stopAlarm(context);
        if (minuteTimer != null) {
            minuteTimer.cancel();
            minuteTimer = null;
        }
    }

    /**
     * Draws immediately for the first instance and starts ForegroundService.
     */
    @Override
    public void onEnabled(Context context) {
        if (debugLog) {
            Log.e("greyanalog", "onenabled - start");
        }
        updateWidget(context, false);
        // From API 26, a background start of a service that will run in the foreground must use
        // startForegroundService.
        if (Build.VERSION.SDK_INT >= 26) {
            context.startForegroundService(new Intent(context, ForegroundService.class));
        } else {
            context.startService(new Intent(context, ForegroundService.class));
        }

    }

    /**
     * Holds the most recent forecast slot text built by the ring loop in updateWidget.
     */
    public String forecastLabel;

    /**
     * Runs for every broadcast to this provider. It refreshes the static context and widgetActive
     * before calling super.onReceive, so onUpdate and the other callbacks see current values.
     */
    @Override
    public void onReceive(Context context, Intent intent) {

        appContext = context;


        sReceiveTime = new Time();
        sReceiveTime.setToNow();
        lastMinute = sReceiveTime.minute;

        String whatAction = intent.getAction();



        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        ComponentName thisWidget= new ComponentName(context, GreyAnalogWidget.class);
        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);
        // widgetActive needs both at least one placed instance and an interactive screen.
        if (appWidgetIds.length>0 && isScreenOn()){
            widgetActive = true;
        } else
            widgetActive = false;

        if (debugLog) {
            Log.e("greyanalog", "onreceive - start - Intent: " + intent.getAction() + " " + widgetActive);
        }




        if (AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(whatAction)) {
            if (debugLog) {
                Log.e("greyanalog", "onreceive - IF - APPWIDGET_UPDATE");
            }
        }


                // The "AUTO_UPDATE_FOREGROUND_KILLED" action restarts ForegroundService, using the
                // same API 26 split as onEnabled.
                if (intent.getAction().equals("AUTO_UPDATE_FOREGROUND_KILLED")) {
                    if (debugLog) {
                        Log.e("greyanalog", "onreceive - IF - ACTION_AUTO_UPDATE_FOREGROUND_KILLED");
                    }
                    if (Build.VERSION.SDK_INT >= 26) {
                        context.startForegroundService(new Intent(context, ForegroundService.class));
                    } else {
                        context.startService(new Intent(context, ForegroundService.class));
                    }
                }

                // Any broadcast starts the timer if it is not already running. The total length is
                // Long.MAX_VALUE with a 1000 ms tick, so redraws happen about once per second.
                if (minuteTimer == null) {
                    if (debugLog) {
                        Log.e("greyanalog", "onreceive - countdowntimer - not null - starting");
                    }
                    SharedPreferences prefs = context.getSharedPreferences("CWW", Context.MODE_PRIVATE);
                    Boolean showSeconds = prefs.getBoolean("greyanalog_secswitch", false);


                    timerMillis = Long.MAX_VALUE;
                    tickInterval = 1000;

                    minuteTimer = new CountDownTimer(timerMillis, tickInterval) {

                        @Override
                        public void onFinish() {
                            if (debugLog) {
                                Log.e("greyanalog", "onrecive - timer - onFinish");
                            }
                            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
                            ComponentName thisWidget= new ComponentName(context, GreyAnalogWidget.class);
                            int[] appWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);
                            if (appWidgetIds.length>0 && isScreenOn()){
                                updateWidget(context, false);
                            }
                            minuteTimer.cancel();
                            minuteTimer = null;
                        }

                        @Override
                        public void onTick(long millisUntilFinished) {
                            sTickTime = new Time();
                            sTickTime.setToNow();
                            tickMinute = sTickTime.minute;
                            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
                            ComponentName thisWidget= new ComponentName(context, GreyAnalogWidget.class);
                            int[] appWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);
                            if (appWidgetIds.length>0 && isScreenOn()){
                                updateWidget(context, false);
                            }
                            lastMinute = tickMinute;
                        }
                    }.start();
                }

        if (intent.getAction().equals("AUTO_UPDATE_SAFETY")) {

        }

        // The base class turns the standard widget actions into calls to onUpdate, onDeleted,
        // onEnabled, onDisabled and onRestored.
        super.onReceive(context, intent);
    }

    /**
     * Runs after a backup restore assigns new widget ids. It carries the per-id configured flags
     * over to the new ids, deletes ids that are still unconfigured, then redraws.
     */
    @Override
    public void onRestored(Context context, int[] oldWidgetIds, int[] newWidgetIds) {
        if (debugLog) {
            Log.e("greyanalog", "onrestored - start - newwidgetids: " + newWidgetIds.length);
        }


        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        int appWidgetId;
        boolean isConfigured = false;
        AppWidgetHost appWidgetHost = new AppWidgetHost(context, 1);
        // Reads preferences through the static appContext, which the preceding onReceive has
        // already set.
        SharedPreferences sp = appContext.getSharedPreferences("CWW", Context.MODE_PRIVATE);

        // Pairs old and new ids by position, stopping at the shorter array. A configured old id
        // marks the matching new id as configured, and unconfigured old ids copy nothing.
        for (int i = 0; i < oldWidgetIds.length && i < newWidgetIds.length; i++) {
            if (sp.getBoolean(String.format(Locale.ENGLISH, "appwidget%d_configured", oldWidgetIds[i]), false)) {
                sp.edit().putBoolean(String.format(Locale.ENGLISH, "appwidget%d_configured", newWidgetIds[i]), true).apply();
            }
        }
        int[] allWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, GreyAnalogWidget.class));


        // Any current id without a configured flag is deleted through an AppWidgetHost with host
        // id 1. isConfigured ends up true if at least one id passes.
        for (int i = 0; i < allWidgetIds.length; i++) {
            appWidgetId = allWidgetIds[i];

            Log.println(Log.ASSERT, "onrestored", "Checking WidgetId " + appWidgetId);

            // Remember whether any widget was configured; delete the unconfigured ones
            if (sp.getBoolean(String.format(Locale.ENGLISH, "appwidget%d_configured", appWidgetId), false)) {
                isConfigured = true;
            } else {
                appWidgetHost.deleteAppWidgetId(appWidgetId);
            }
        }

        if (isConfigured)
            Log.println(Log.ASSERT, "onrestored", "WidgetId OK");
        else
            Log.println(Log.ASSERT, "onrestored", "WidgetId NOT OK DELETED");

        // resetTimer is false here, so startAlarm is not called from this redraw.
        updateWidget(context, false);

        super.onRestored(context, oldWidgetIds, newWidgetIds);

    }

    /**
     * Acts only while widgetActive is true. It first pushes a layout that carries only the tap
     * action, then does a full redraw, starts the foreground service and may refresh the weather.
     */
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager,
                         int[] appWidgetIds) {
        if (debugLog) {
            Log.e("greyanalog", "onupdate - start - widgetids: " + appWidgetIds.length);
        }

        if (widgetActive) {
                ComponentName thisWidget = new ComponentName(context, GreyAnalogWidget.class);


                RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.greyanalog_widget);

                // Tapping the clock opens the settings screen
                Intent settingsIntent = new Intent(context, GreyAnalogWidgetConfigureActivity.class);
                PendingIntent settingsPendingIntent = PendingIntent.getActivity(context, 0, settingsIntent, PendingIntent.FLAG_IMMUTABLE);
                remoteViews.setOnClickPendingIntent(R.id.imageView1, settingsPendingIntent);

                // Sets the layout and tap action on every instance before the full redraw, which
                // replaces the image with the drawn bitmap.
                appWidgetManager.updateAppWidget(thisWidget, remoteViews);
                updateWidget(context, false);

                // Start the foreground service
                if (Build.VERSION.SDK_INT >= 26) {
                    context.startForegroundService(new Intent(context, ForegroundService.class));
                } else {
                    context.startService(new Intent(context, ForegroundService.class));
                }

                // Refresh the weather when the stored data is too old
                Boolean showWeather = prefs.getBoolean("greyanalog_showWeather", true);
                if (showWeather) {
                    long vpl;
                    vpl = prefs.getLong("weatherTimeGot", 0);
                    long time, period;
                    Boolean overload;

                    time = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis());
                    overload = prefs.getBoolean("weatherOverload", false);
                    // Both the period and weatherTimeGot are in seconds. The period is 7200 when
                    // the overload flag is set and 900 otherwise.
                    if (overload) {
                        period = 7200; // How often the data gets fetched, in seconds
                    } else {
                        period = 900;
                    }
                    if (debugLog) {
                        Log.e("Weather", "timeperiod: " + ((time - vpl)) + " timegot: " + vpl + " Update Sec: " + period);

                    }
                    // A fetch happens when more seconds than the period have passed, or when no
                    // fetch time is stored. For example, got at 1000 and now 1950 gives 950, which
                    // is more than 900, so a fetch starts.
                    if (((time - vpl) > period) || vpl == 0) {

                        WeatherFetcher.updateLocation(context);
                    }
                }
                super.onUpdate(context, appWidgetManager, appWidgetIds);
        }
    }


}
