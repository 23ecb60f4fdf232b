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
 * Analog clock widget. It draws its face into a bitmap, redraws every second from a static timer
 * while visible, and can place current and six-slot weather around the dial.
 */
public class OrangeCircleWidget extends AppWidgetProvider {
    public static long timerMillis = 5000;              //Update Speed in Milliseconds
    public static Integer timerIntervalMillis = 5000;   //Update Speed in Milliseconds

    public static Integer enabledCount = 0;
    public static boolean drawn = false;                //Widget was drawn

    public static int unusedIndex = 0;
    public static Context appContext;

    private static Time receiveTime;
    public static int receiveMinute;

    private static Time tickTime;

    public static int tickMinute;
    public static boolean hasVideo;
    public static boolean videoActive;

    private final int alarmRequestCode = 123;
    private final int updateIntervalMillis = 10000;
    public boolean updating = false;
    long lastNanoTime = System.nanoTime();
    double elapsedFrames = 0;
    double secondsPerMinute = 60;
    double nanosPerFrame = 1E08 / 60.0;

    // Declare member variables
    static CountDownTimer countDownTimer = null;
    private Time time;
    private int scaleToUse;
    private float minuteFraction;
    private float hourFraction;
    private float secondValue;

    private Typeface bodyFont;
    public boolean initialized;
    public SharedPreferences prefs;
    public Drawable backgroundDrawable;
    public Resources resources;
    public Bitmap bitmap;
    public Drawable minLinesDrawable;
    public Drawable minuteHandDrawable;
    public Drawable hourShadowDrawable;
    public Drawable hourHandDrawable;
    public Canvas canvas;
    public TextPaint textPaint;
    public SimpleDateFormat dateFormat;
    public Date date;
    public Drawable iconDrawable;
    public DisplayMetrics displayMetrics;
    public int screenWidth;
    public int screenHeight;
    public static boolean debug = true;
    public String unitLabel;
    public Typeface rajdhaniFont;

    public static boolean widgetActive = false;

    public static String weatherText0 = "NA";
    public static String weatherText1 = "NA";
    public static String weatherText2 = "NA";
    public static String weatherText3 = "NA";
    public static String weatherText4 = "NA";
    public static String weatherText5 = "NA";
    public static String weatherText6 = "NA";
    public static String weatherIcon0 = "";
    public static String weatherIcon1 = "";
    public static String weatherIcon2 = "";
    public static String weatherIcon3 = "";
    public static String weatherIcon4 = "";
    public static String weatherIcon5 = "";
    public static String weatherIcon6 = "";
    public static String weatherUpdated = "";
    public static String currentText = "";
    public static String convertedText = "";
    public static Double tempFahrenheit = 0.0;

    // Constructor
    public OrangeCircleWidget() {
        // Empty constructor
    }

    // Define a method to initialize drawables
    private void initDrawables(Context context) {
        // Mode 0 is MODE_PRIVATE. Settings and weather texts are both read from this one "CWW"
        // file.
        prefs = context.getSharedPreferences("CWW", 0);
        time = new Time();
        resources = context.getResources();

        backgroundDrawable = resources.getDrawable(R.drawable.orangecircle_bkg_1440);
        minLinesDrawable = resources.getDrawable(R.drawable.orangecircle_minlines_1440);
        minuteHandDrawable = resources.getDrawable(R.drawable.orangecircle_min_1440);
        hourShadowDrawable = resources.getDrawable(R.drawable.orangecircle_hourshadow2_1440);
        hourHandDrawable = resources.getDrawable(R.drawable.orangecircle_hour_1440);
        textPaint = new TextPaint();

        displayMetrics = context.getResources().getDisplayMetrics();
        screenWidth = displayMetrics.widthPixels;
        screenHeight = displayMetrics.heightPixels;

        rajdhaniFont = ResourcesCompat.getFont(context, R.font.rajdhani_bold);
        bodyFont = ResourcesCompat.getFont(context, R.font.opensans_regular);

        initialized = true;
    }
    // Define a method to convert pixels to dp
    public static int toDp(int px) {
        // The result is truncated toward zero, so 1440 px at density 3.5 gives 411 dp.
        return (int) (px / Resources.getSystem().getDisplayMetrics().density);
    }

    /**
     * Redraws the whole face from the current time into one bitmap and pushes it to every
     * instance. Settings and weather texts are re-read from prefs on each call, so changes show on
     * the next redraw.
     */
    public void updateWidget(Context context, Boolean newAutoUpdate) {

        // Initialize resources on first use
        if (!initialized) {
            // Drawables, fonts and prefs are loaded once per provider instance.
            initDrawables(context);
        }
        // get current time in nanoseconds
        long currentNanoTime = System.nanoTime();
        // calculate elapsed frames since last call
        elapsedFrames = (currentNanoTime - lastNanoTime) / nanosPerFrame;
        // update lastNanoTime to current time
        lastNanoTime = currentNanoTime;
        long startTime = System.nanoTime();

        drawn = true;

        videoActive = false;
        hasVideo = prefs.getBoolean("orangecircle_video",false);
        if (!drawn && hasVideo) {
            long viewTime = prefs.getLong("orangecircle_video_time",0);
            long currentTime = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis());
            // Check if the current time is less than or equal to the specified time
            if ((currentTime - viewTime) < 86400) {
                videoActive = true;
            } else {
                videoActive = false;
                prefs.edit().putBoolean("orangecircle_video", false).apply();
                prefs.edit().putLong("orangecircle_video_time", 0).apply();
            }
        }

        scaleToUse = prefs.getInt("scaleToUseorangecircle",100); //Get scale factor
        boolean secSwitch = prefs.getBoolean("orangecircle_secswitch",true);
        boolean dateSwitch = prefs.getBoolean("orangecircle_dateswitch",true);
        boolean timeSwitch24 = prefs.getBoolean("orangecircle_24h",true);
        String perstext = prefs.getString("orangecircle_perstext1","");
        boolean weatherSwitch = prefs.getBoolean("orangecircle_showWeather",false);
        boolean fahrenheitSwitch = prefs.getBoolean("orangecircle_fahrenheit",false);
        weatherUpdated = prefs.getString("weatherUpdated","");
        boolean sixhourSwitch = prefs.getBoolean("orangecircle_6hour",true);

        weatherText0 = prefs.getString("weatherText0", "NA");
        weatherText1 = prefs.getString("weatherText1", "NA");
        weatherText2 = prefs.getString("weatherText2", "NA");
        weatherText3 = prefs.getString("weatherText3", "NA");
        weatherText4 = prefs.getString("weatherText4", "NA");
        weatherText5 = prefs.getString("weatherText5", "NA");
        weatherText6 = prefs.getString("weatherText6", "NA");
        weatherIcon0 = prefs.getString("weatherIcon0", "");
        weatherIcon1 = prefs.getString("weatherIcon1", "");
        weatherIcon2 = prefs.getString("weatherIcon2", "");
        weatherIcon3 = prefs.getString("weatherIcon3", "");
        weatherIcon4 = prefs.getString("weatherIcon4", "");
        weatherIcon5 = prefs.getString("weatherIcon5", "");
        weatherIcon6 = prefs.getString("weatherIcon6", "");
        weatherUpdated = prefs.getString("weatherUpdated", "");

        // Create a new RemoteViews object from the widget layout
        RemoteViews view1 = new RemoteViews("com.nornevan.clockwidgetsweather", R.layout.orangecircle_widget);

        // Get the hour, minute and second for the time
        time.setToNow();
        date = new Date();
        int hh = time.hour;
        int mm = time.minute;
        int ss = time.second;
        // Seconds carry into the minute hand and minutes into the hour hand. At 10:15:30,
        // minuteFraction is 15.5 and hourFraction is 10 + 15.5 / 60 ≈ 10.258.
        this.minuteFraction = mm + ss / 60.0f;
        this.hourFraction = hh + minuteFraction / 60.f; // fractional hours
        secondValue = ss;

        // Get the screen resolution
        int screen_x = 1440;  //x-Resolution of the image
        int screen_y = 1440;  //y-Resolution of the image

        // Convert the width and height to pixels
        int widthInPixels = (int)(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, toDp(screen_x), resources.getDisplayMetrics()) + 1.5f);
        int heightInPixels = (int)(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, toDp(screen_y), resources.getDisplayMetrics()) + 1.5f);

        // Get the center of the image
        int centerX = widthInPixels / 2;
        int centerY = heightInPixels / 2;

        // Create a bitmap to draw on
        bitmap = Bitmap.createBitmap(widthInPixels, heightInPixels, Bitmap.Config.ARGB_8888);
        // Scale the bitmap if necessary
        boolean scaled = false;
        canvas = new Canvas(bitmap);
        // All drawing below uses coordinates of the 1440 x 1440 artwork. When the bitmap came out
        // smaller, the canvas is shrunk about its center by the smaller ratio, e.g. 1439 / 1440 ≈
        // 0.9993. A larger bitmap is never scaled up.
        if ((widthInPixels < screen_x) || (heightInPixels < screen_y)) {
            float scale = Math.min(widthInPixels / (float) screen_x, heightInPixels / (float) screen_y);
            // This is the outermost save level. Only the restore guarded by scaled near the end
            // pops it. Every later save is paired with the next restore, and the secSwitch branch
            // pops one save and pushes a fresh one, so the depth stays the same.
            canvas.save();
            canvas.scale(scale, scale, centerX, centerY);
            scaled = true;
        }
        // Save the canvas state
        canvas.save();

        // Rotate the canvas if the second switch is on
        if (secSwitch) {
            // Restore the canvas state
            canvas.restore();

            // Save the canvas state again
            canvas.save();

            // Rotate the canvas based on the current second
            canvas.rotate(secondValue * 6.0f, centerX, centerY);

            // Get the intrinsic width and height of the background drawable
            int intrinsicWidth = backgroundDrawable.getIntrinsicWidth();
            // The background was just turned six degrees per second, a full turn each minute (180
            // degrees at 30 s). Here it is centered at its intrinsic size, while with seconds off
            // it fills a fixed box of ±720.
            int intrinsicHeight = backgroundDrawable.getIntrinsicHeight();

            // Set the bounds for the background drawable
            backgroundDrawable.setBounds(centerX - intrinsicWidth / 2, centerY - intrinsicHeight / 2,
                    centerX + intrinsicWidth / 2, centerY + intrinsicHeight / 2);
        } else {
            // Get the bounds for the background drawable
            backgroundDrawable.setBounds(centerX - 720, centerY - 720, centerX + 720, centerY + 720);
        }

        // Draw the background drawable
        backgroundDrawable.draw(canvas);

        // Restore the canvas state
        canvas.restore();

        // Save the canvas state again
        canvas.save();

        // Rotate the canvas
        canvas.rotate(this.minuteFraction / 60.0f * 360.0f, centerX, centerY);

        // Get the intrinsic width and height of the minute hand drawable
        int minuteHandWidth = minuteHandDrawable.getIntrinsicWidth();
        // The minute hand turns six degrees per minute, so 15.5 minutes gives 93 degrees.
        int minuteHandHeight = minuteHandDrawable.getIntrinsicHeight();

        // Set the bounds for the minute hand drawable
        minuteHandDrawable.setBounds(centerX - minuteHandWidth / 2, centerY - minuteHandHeight / 2,
                centerX + minuteHandWidth / 2, centerY + minuteHandHeight / 2);

        // Draw the minute hand drawable
        minuteHandDrawable.draw(canvas);

        // Restore the canvas state
        canvas.restore();

        // Save the canvas state again
        canvas.save();

        // Get the intrinsic width and height of the min lines drawable
        int minLinesWidth = minLinesDrawable.getIntrinsicWidth();
        // The minute lines are drawn unrotated. The save pushed just before stays open through the
        // weather slots and the hour shadow, so those are unrotated too.
        int minLinesHeight = minLinesDrawable.getIntrinsicHeight();

        // Set the bounds for the min lines drawable
        minLinesDrawable.setBounds(centerX - minLinesWidth / 2, centerY - minLinesHeight / 2,
                centerX + minLinesWidth / 2, centerY + minLinesHeight / 2);

        // Draw the min lines drawable
        minLinesDrawable.draw(canvas);

        // Set the text size
        textPaint.setTextSize(80);
        textPaint.setTypeface(rajdhaniFont);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setAntiAlias(true);
        textPaint.setColor(0xFFFF7700);

        if ((weatherSwitch) && (sixhourSwitch)) {

            // Create an array of the weather icons to draw
            String[] weatherIcons = {weatherIcon1, weatherIcon2, weatherIcon3,
                    weatherIcon4, weatherIcon5, weatherIcon6};
            // Create an array of the weather texts to draw
            String[] weatherTexts = {weatherText1, weatherText2, weatherText3,
                    weatherText4, weatherText5, weatherText6};
            for (int i = 0; i < 6; i++) {
                // Set the graphical position of each weather icon
                double angle = Math.toRadians((hh + i - 2) / 12.0 * 360.0) + 0.261799; // 15 degrees in radians
                double radius = 430.0;
                double offsetX = Math.cos(angle) * radius;
                double offsetY = Math.sin(angle) * radius;

                // All six slots are drawn only when the sixth icon name is non-empty. The other
                // five names go to getIdentifier as they are.
                if (weatherIcon6 !=null && !"".equals(weatherIcon6)) {
                    // Use the icon to find res id
                    iconDrawable = resources.getDrawable(context.getResources().getIdentifier(weatherIcons[i], "drawable",
                            context.getPackageName()));

                    // Draw the weather icon at the specified position on the canvas
                    iconDrawable.setBounds((int) offsetX - 50 + centerX, (int) offsetY - 50 + centerY - 30,
                            (int) offsetX + 50 + centerX, (int) offsetY + 50 + centerY - 30);
                    iconDrawable.draw(canvas);

                    // Get the current temperature text
                    currentText = weatherTexts[i];
                    if (fahrenheitSwitch) {
                        // Stored texts are read as Celsius. Any text other than "NA" must parse as
                        // a number, or parseDouble throws. For example, 21.5 becomes 70.7 and is
                        // formatted as "71".
                        if (!currentText.equals("NA")) {
                            // Convert the temperature to Fahrenheit
                            tempFahrenheit = Double.parseDouble(currentText) * 1.8 + 32.0;
                            // Convert the temperature to a decimal
                            // format with no decimal places
                            convertedText = new DecimalFormat("0").format(tempFahrenheit);
                        } else {
                            convertedText = "NA";
                        }
                    }

                    // Set the unit label based on whether Fahrenheit switch is on

                    if (fahrenheitSwitch) {

                        unitLabel = convertedText + "\u00BA" + "F ";

                    } else {

                        unitLabel = currentText + "\u00BA" + "C ";

                    }

                    // Set the text size for the unit label
                    textPaint.setTextSize(50);

                    // Draw the unit label on the canvas
                    canvas.drawText(unitLabel, (int) offsetX + centerX, (int) offsetY + centerY + 70, textPaint);

                }
            }
        }

        // Get the intrinsic width and height of the hour shadow drawable
        int hourShadowWidth = hourShadowDrawable.getIntrinsicWidth();
        int hourShadowHeight = hourShadowDrawable.getIntrinsicHeight();

        // Set the bounds for the hour shadow drawable
        hourShadowDrawable.setBounds(centerX - hourShadowWidth / 2, centerY - hourShadowHeight / 2,
                centerX + hourShadowWidth / 2, centerY + hourShadowHeight / 2);

        //Set Opacity of the Shadow
        hourShadowDrawable.setAlpha(255);
        // Alpha was just reset to 255 because a drawable keeps its alpha between calls. Without
        // that reset, turning the six-hour mode off would leave the shadow at 150.
        if (sixhourSwitch) {
            hourShadowDrawable.setAlpha(150);
        }

        // Draw the hour shadow drawable
        hourShadowDrawable.draw(canvas);

        // Restore the canvas state
        canvas.restore();

        // Save the canvas state again
        canvas.save();

        // Rotate the canvas
        canvas.rotate(hourFraction / 12.0f * 360.0f, centerX, centerY);

        // Get the intrinsic width and height of the hour hand drawable
        int hourHandWidth = hourHandDrawable.getIntrinsicWidth();
        // The hour hand was turned thirty degrees per hour, so 10.258 gives about 307.75 degrees.
        // hh runs 0 to 23, so afternoon values pass 360 and land on the same spot.
        int hourHandHeight = hourHandDrawable.getIntrinsicHeight();

        // Set the bounds for the hour hand drawable
        hourHandDrawable.setBounds(centerX - hourHandWidth / 2, centerY - hourHandHeight / 2,
                centerX + hourHandWidth / 2, centerY + hourHandHeight / 2);

        // Draw the hour hand drawable
        hourHandDrawable.draw(canvas);

        // Restore the canvas state
        canvas.restore();

        // Save the canvas state again
        canvas.save();

        // Format the time string
        if (timeSwitch24) {
            // "H" yields 0 to 23 and "h" yields 1 to 12. Values below 10 are padded just after
            // this, so 9 becomes "09".
            dateFormat = new SimpleDateFormat("H");
        } else {
            dateFormat = new SimpleDateFormat("h");
        }
        String formattedHour = dateFormat.format(date);

        if (Integer.valueOf(formattedHour) < 10) {
            formattedHour = String.format("0%s", formattedHour);
        }

        String formattedMin = (mm >= 10) ? Integer.toString(mm) : String.format("0%s", Integer.toString(mm));

        String timeString = formattedHour + ":" + formattedMin;

        // Draw the time string on the canvas

        // Set the color and size of the TextPaint object
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setAntiAlias(true);
        textPaint.setTextSize(200);
        if(weatherSwitch) {
            textPaint.setTextSize(180);
        }
        textPaint.setColor(0xFFFF7700);
        textPaint.setTypeface(rajdhaniFont);

        // Get the width and height of the canvas and the text
        int canvasWidth = canvas.getWidth();
        int canvasHeight = canvas.getHeight();

        // Get the position of the text
        int textX = canvasWidth / 2;
        // Ascent is negative and descent positive, so subtracting their half-sum moves the
        // baseline down until the glyphs are centered vertically.
        int textY = (int) (canvasHeight / 2 - (textPaint.descent() + textPaint.ascent()) / 2);

        if (weatherSwitch) {
            // This leaves room above the time for the current weather icon.
            textY = textY + 80;
        }

        // Draw the text on the canvas
        canvas.drawText(timeString, (float) textX, (float) textY - 6, textPaint);

        if (weatherSwitch) {
            currentText = weatherText0;
            if (fahrenheitSwitch) {
                if (!currentText.equals("NA")) {
                    // Convert the temperature to Fahrenheit
                    tempFahrenheit = Double.parseDouble(currentText) * 1.8 + 32.0;
                    // Convert the temperature to a decimal
                    // format with no decimal places
                    convertedText = new DecimalFormat("0").format(tempFahrenheit);
                } else {
                    convertedText = "NA";
                }
            }

            if (weatherIcon0 !=null && !"".equals(weatherIcon0)) {
                // Use the icon to find res id
                iconDrawable = resources.getDrawable(context.getResources().getIdentifier(weatherIcon0, "drawable",
                        context.getPackageName()));
            }

            if (weatherIcon0 !=null && !"".equals(weatherIcon0)) {
                // The current weather icon fills a 200 x 200 box centered 200 pixels above the
                // middle.
                iconDrawable.setBounds(centerX - 100, centerY - 100 - 200, centerX + 100, centerY + 100 - 200);
                iconDrawable.draw(canvas);
            }

            // Set the unit label based on whether Fahrenheit switch is on
            String currentLabel;
            if (fahrenheitSwitch) {
                currentLabel = convertedText + "\u00BA" + "F ";
            } else {
                currentLabel = currentText + "\u00BA" + "C ";
            }

            // Set the text size for the unit label
            textPaint.setTextSize(80);
            // Text from here on uses fixed y values in the 1440 artwork space, where the center is
            // 720.
            textPaint.setTypeface(rajdhaniFont);

            // Draw the unit label on the canvas
            canvas.drawText(currentLabel, textX, 670, textPaint);

            // Set the text size for the text info
            textPaint.setTextSize(50);
        } else {
            textPaint.setTextSize(60);
            canvas.drawText(perstext, textX, 560, textPaint);
        }
        if (dateSwitch) {
            dateFormat = new SimpleDateFormat("E MMM d");
            textPaint.setTextSize(60);
            // Abbreviations follow the default locale and are upper-cased with periods removed,
            // e.g. "Tue Mar 5" becomes "TUE MAR 5".
            String formattedDate = dateFormat.format(date).toUpperCase().replace(".", "");

            if (weatherSwitch) {
                textY = 940;
            } else {
                textY = 890;
            }

            canvas.drawText(formattedDate, textX, textY, textPaint);
        }


        drawn = true;

        // Restore the canvas state
        if (scaled) {
            // Restore the canvas state
            canvas.restore();
        }

        if (debug) Log.e("orangecircle", "scaleToUse: " + scaleToUse);
        // scaleToUse is a percentage of the drawn bitmap, and the aspect ratio is kept. At 90, a
        // 1440 pixel bitmap becomes 1296 x 1296. Integer division rounds down.
        if (scaleToUse < 100) {
            // Calculate the new dimensions
            int height = (bitmap.getHeight() * scaleToUse) / 100;
            int width = bitmap.getWidth() * height / bitmap.getHeight();
            view1.setImageViewBitmap(R.id.imageView16, Bitmap.createScaledBitmap(bitmap, width, height, false));
        } else {
            view1.setImageViewBitmap(R.id.imageView16, bitmap);
        }


        // Get the app widget manager
        ComponentName thisWidget = new ComponentName(context.getPackageName(), getClass().getName());
        // Naming the provider class pushes the same bitmap to every placed instance of this
        // widget.
        AppWidgetManager widgetManager = AppWidgetManager.getInstance(context.getApplicationContext());
        long endTime = System.nanoTime();
        long duration = (endTime - startTime) / 1000000 ; // divide by 1000000 to get milliseconds.

        Intent intent = new Intent(context, OrangeCircleWidgetConfigureActivity.class);
        view1.setOnClickPendingIntent(R.id.imageView16, PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE));
        // Update the widget with the new views
        try {
            widgetManager.updateAppWidget(thisWidget, view1);
        } catch (Exception e) {
            e.printStackTrace();
            // Any exception from the update lowers the stored scale by one percent, or by ten on
            // screens narrower than 769 pixels, so the next redraw sends a smaller bitmap. Nothing
            // in this class raises the value again.
            scaleToUse = scaleToUse - 1;
            if(screenWidth<769) {
                scaleToUse = scaleToUse - 9;
            }
            if (debug) Log.e("orangecircle", "scaleToUse: " + scaleToUse);
            prefs.edit().putInt("scaleToUseorangecircle",scaleToUse).apply();
        }
        if (newAutoUpdate) startAlarm(context,false);

    }


    /**
     * This relies on appContext, which is set only in onReceive and stays null until the first
     * broadcast arrives.
     */
    public boolean isScreenOn() {
        PowerManager powerManager = (PowerManager) appContext.getSystemService(Context.POWER_SERVICE);
        return powerManager.isInteractive();
    }


    /**
     * The alarm is set only when start is true. Its trigger time is 200 ms after the epoch, which
     * is already past, so it fires as soon as it is set. RTC does not wake a sleeping device.
     */
    public void startAlarm(Context context, Boolean start) {
        if (debug) Log.e("orangecircle", "startalarm - start - shouldstart: " + start);
        // Create an Intent with a custom action
        Intent autoUpdateIntent = new Intent(context, OrangeCircleWidget.class);
        autoUpdateIntent.setAction("AUTO_UPDATE");

        // Create a PendingIntent using FLAG_UPDATE_CURRENT and FLAG_IMMUTABLE
        int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        // The class, action and request code match stopAlarm exactly, so cancel there finds this
        // same PendingIntent.
        PendingIntent autoUpdatePendingIntent = PendingIntent.getBroadcast(context, alarmRequestCode, autoUpdateIntent, flags);

        // Get the AlarmManager instance
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        // Update the alarm
        if (start) alarmManager.setExact(AlarmManager.RTC, 200, autoUpdatePendingIntent);

    }

    public void stopAlarm(Context context) {
        if (debug) Log.e("orangecircle", "stopalarm - start ");
        // Create an Intent with a custom action
        Intent autoUpdateIntent = new Intent(context, OrangeCircleWidget.class);
        autoUpdateIntent.setAction("AUTO_UPDATE");

        // Create a PendingIntent using FLAG_UPDATE_CURRENT and FLAG_IMMUTABLE
        int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        PendingIntent autoUpdatePendingIntent = PendingIntent.getBroadcast(context, alarmRequestCode, autoUpdateIntent, flags);

        // Get the AlarmManager instance
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        // Cancel the alarm
        alarmManager.cancel(autoUpdatePendingIntent);
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        if (debug) Log.e("orangecircle", "ondeleted - start - widgetids: " + appWidgetIds.length);
        super.onDeleted(context, appWidgetIds);
    }

    @Override
    public void onDisabled(Context context) {
        if (debug) Log.e("orangecircle", "ondisabled - start ");
        // Passing true here reaches startAlarm with start false, which schedules nothing. The
        // alarm is then cancelled.
        updateWidget(context, true); //redraw so that user see the Widget isn't running anymore.
        stopAlarm(context);
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }
    }

    @Override
    public void onEnabled(Context context) {
        if (debug) Log.e("orangecircle", "onenabled - start");
        enabledCount=0;
        updateWidget(context, false);
        // On Android 12 and later, the foreground service is started only when the app is exempt
        // from battery optimization. Below Android 8, startForegroundService does not exist, so a
        // plain service is started.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.R) {
            // Call a method to check if the app is exempted from battery optimization
            boolean isExempted = BatteryOptimizer.isIgnoringBatteryOptimization(context);
            // If the app is exempted, start the foreground service otherwise do nothing
            if (isExempted) {
                context.startForegroundService(new Intent(context, ForegroundService.class));
            }
        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            context.startService(new Intent(context, ForegroundService.class));
        } else {
            context.startForegroundService(new Intent(context, ForegroundService.class));
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // These are set before super.onReceive, at the end of this method, dispatches to onUpdate
        // and onRestored, which read widgetActive and appContext.
        appContext = context;
        receiveTime = new Time();
        receiveTime.setToNow();
        receiveMinute = receiveTime.minute;
        String action = intent.getAction();
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);

        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, OrangeCircleWidget.class));
        int screenWidgetCount = appWidgetIds.length;
        if (screenWidgetCount > 0 && isScreenOn()) {
            widgetActive = true;
        } else {
            widgetActive = false;
        }

        if (debug) Log.e("orangecircle", "onreceive - start - Intent: " + intent.getAction() +" ");
        if (AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(action)) {
            if (debug) Log.e("orangecircle", "onreceive - IF - APPWIDGET_UPDATE");
        }

        if (intent.getAction().equals("AUTO_UPDATE_FOREGROUND_KILLED")) {
            if (debug) Log.e("orangecircle", "onreceive - IF - ACTION_AUTO_UPDATE_FOREGROUND_KILLED");
            // These are the same version rules as in onEnabled.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.R) {
                // Call a method to check if the app is exempted from battery optimization
                boolean isExempted = BatteryOptimizer.isIgnoringBatteryOptimization(context);
                // If the app is exempted, start the foreground service otherwise do nothing
                if (isExempted) {
                    context.startForegroundService(new Intent(context, ForegroundService.class));
                }
            } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                context.startService(new Intent(context, ForegroundService.class));
            } else {
                context.startForegroundService(new Intent(context, ForegroundService.class));
            }
        }

        // One static timer per process ticks every 1000 ms for Long.MAX_VALUE ms, so in practice
        // it never finishes. Ticks call updateWidget on the provider instance that created the
        // timer, which reuses that instance's loaded drawables. A tick redraws only while at least
        // one widget is placed and the screen is interactive.
        if(countDownTimer==null)
            {
            if (debug) Log.e("orangecircle", "onreceive - countdowntimer - not null - starting");
                context.getSharedPreferences("CWW", 0).getBoolean("orangecircle_secswitch",true);
                // These static fields are overwritten here, so their initial 5000 values never
                // reach the timer.
                timerMillis = Long.MAX_VALUE;
                timerIntervalMillis = 1000;

                countDownTimer = new CountDownTimer(timerMillis, timerIntervalMillis) {

                    @Override
                    public void onTick(long millisUntilFinished) {
                        tickTime = new Time();
                        tickTime.setToNow();
                        tickMinute = tickTime.minute;
                        if (AppWidgetManager.getInstance(context).getAppWidgetIds(new ComponentName(context, OrangeCircleWidget.class)).length > 0
                                && isScreenOn()) updateWidget(context, false);
                        receiveMinute = tickMinute;
                    }

                    @Override
                    public void onFinish() {
                        if (debug) Log.e("orangecircle", "onrecive - timer - onFinish");
                        if (AppWidgetManager.getInstance(context).getAppWidgetIds(new ComponentName(context, OrangeCircleWidget.class)).length > 0
                                && isScreenOn()) updateWidget(context, false);
                        // Clearing the field lets the next broadcast start a new timer.
                        countDownTimer.cancel();
                        countDownTimer = null;
                    }
                }.start();
            }


        switch (intent.getAction()) {
            case "AUTO_UPDATE_SAFETY":

                break;


        }
        // Call the superclass to handle other types of actions
        super.onReceive(context, intent);
    }

    @Override
    public void onRestored(Context context, int[] oldWidgetIds, int[] newWidgetIds) {
        if (debug) Log.e("orangecircle", "onrestored - start - newwidgetids: " + newWidgetIds.length);

        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        // The host, with id 1, is used only to delete ids. A widget id whose flag key, e.g.
        // "appwidget42_configured", is missing or false is deleted.
        AppWidgetHost appWidgetHost = new AppWidgetHost(context, 1);
        // appContext is already set because onReceive runs before dispatching here.
        SharedPreferences prefs = appContext.getSharedPreferences("CWW", Context.MODE_PRIVATE);

        for (int i = 0; i < oldWidgetIds.length && i < newWidgetIds.length; i++) {
            if (prefs.getBoolean(String.format(Locale.ENGLISH, "appwidget%d_configured", oldWidgetIds[i]), false)) {
                prefs.edit().putBoolean(String.format(Locale.ENGLISH, "appwidget%d_configured", newWidgetIds[i]), true).apply();
            }
        }
        int[] ids = appWidgetManager.getAppWidgetIds(new ComponentName(context,
                OrangeCircleWidget.class));

        boolean aKeyWasFound = false;

        int size = ids.length;
        for (int i = 0; i < size; i++) {
            int appWidgetId = ids[i];
            Log.println(Log.ASSERT, "onrestored", "Checking WidgetId " + appWidgetId);
            boolean configured = prefs.getBoolean(String.format(Locale.ENGLISH, "appwidget%d_configured", appWidgetId), false);
            if (!configured) {
                appWidgetHost.deleteAppWidgetId(appWidgetId);
            } else {
                aKeyWasFound = true;
            }
        }

        Log.println(Log.ASSERT, "onrestored", aKeyWasFound ? "WidgetId OK" : "WidgetId NOT OK DELETED");

        updateWidget(context, false); //redraw so Widget is shown on Home Screen again
        super.onRestored(context, oldWidgetIds, newWidgetIds);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        if (debug) Log.e("orangecircle", "onupdate - start - widgetids: " + appWidgetIds.length + " widgetisactive: " + widgetActive);
        // Nothing is drawn, started or fetched when no widget is placed or the screen is off, as
        // recorded in onReceive.
        if (widgetActive) {
            ComponentName thisWidget = new ComponentName(context, OrangeCircleWidget.class);

            // Get the layout for the App Widget and attach an on-click listener
            // to the image
            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.orangecircle_widget);
            Intent intent = new Intent(context, OrangeCircleWidgetConfigureActivity.class);
            // Tapping the clock image opens the configure activity.
            views.setOnClickPendingIntent(R.id.imageView16, PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE));

            appWidgetManager.updateAppWidget(thisWidget, views); // initial setting onclickevent

            if (debug) Log.e("orangecircle", "On update - widgetisactive: " + widgetActive);
            updateWidget(context, false);

            // These are the same version rules as in onEnabled.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.R) {
                // Call a method to check if the app is exempted from battery optimization
                boolean isExempted = BatteryOptimizer.isIgnoringBatteryOptimization(context);
                // If the app is exempted, start the foreground service otherwise do nothing
                if (isExempted) {
                    context.startForegroundService(new Intent(context, ForegroundService.class));
                }
            } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                context.startService(new Intent(context, ForegroundService.class));
            } else {
                context.startForegroundService(new Intent(context, ForegroundService.class));
            }

            boolean showWeather = prefs.getBoolean("orangecircle_showWeather",false);
            if (showWeather) {
                // weatherTimeGot and the current time are both in seconds.
                long weatherTimeGot = prefs.getLong("weatherTimeGot",0);
                // get the current time in milliseconds
                long currentTimeMillis = System.currentTimeMillis();
                // convert milliseconds to seconds
                long currentTimeInMins = TimeUnit.MILLISECONDS.toSeconds(currentTimeMillis);

                // calculate the time elapsed since the weather was obtained
                long timePeriod = currentTimeInMins - weatherTimeGot;

                // Define default weather update frequency
                long weatherUpdateSec = 900;
                boolean overload = prefs.getBoolean("weatherOverload",false);
                if (overload) {
                    weatherUpdateSec = 10800;
                }

                if (debug) Log.e("Weather","timeperiod: " + timePeriod + " timegot: " + weatherTimeGot + " Update Sec: " + weatherUpdateSec);
                // Weather is fetched again after 900 s (15 minutes), after 10800 s (3 hours) when
                // weatherOverload is set, or when no fetch time was ever stored.
                if (timePeriod > weatherUpdateSec || weatherTimeGot == 0) {
                    WeatherFetcher.updateLocation(context);
                }
            }

            super.onUpdate(context, appWidgetManager, appWidgetIds);
            }
    }
}
