/*
 * Draws an analog-and-digital clock into a 1440-square bitmap and pushes it to every placed
 * instance of this widget through RemoteViews. A static CountDownTimer, started from onReceive,
 * redraws once a second while at least one widget exists and the screen is interactive. The
 * lifecycle callbacks start ForegroundService, trigger weather fetches through WeatherFetcher, and
 * carry the per-widget "configured" flags across a restore. Each draw reads settings and cached
 * weather text and icon names from the "CWW" shared preferences, so whatever writes those keys
 * decides the next frame.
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

import app.clockwidget.BatteryOptimizer;
import app.clockwidget.WeatherFetcher;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * Implementation of App Widget functionality.
 */
 public class BlueCircleWidget extends AppWidgetProvider {

     /**
      * Static and shared by every instance; onReceive overwrites it with Long.MAX_VALUE just
      * before the tick timer is built.
      */
     public static long timerMillis = 5000;
     private static Time receiveTime;
     private static Time tickTime;
     /**
      * onReceive stores the current minute here, and each timer tick overwrites it with
      * tickMinute.
      */
     public static int receiveMinute;
     public static int tickMinute;
     /**
      * Set at the start of every onReceive; isScreenOn and onRestored read it, so it is null until
      * the first broadcast arrives in this process.
      */
     public static Context appContext;
     public static boolean videoActive;
     public static boolean videoEnabled;
     /**
      * Replaced by 1000 before the timer is created, so the timer ticks once per second.
      */
     public static Integer tickInterval = 5000;
     public static Integer enabledCount = 0;
     public static boolean unlocked = false;
     public static int lockFrame = 0;
     /**
      * Static so that at most one timer runs per process whichever provider instance received the
      * broadcast; null means none is running, and onDisabled and onFinish reset it to null.
      */
     static CountDownTimer tickTimer = null;
     public static boolean debug=true;
     /**
      * Recomputed on every broadcast, before super.onReceive dispatches to onUpdate, which does
      * nothing unless this is true.
      */
     public static boolean widgetActive=false;
     /**
      * startAlarm and stopAlarm must use the same request code and action, otherwise cancel would
      * not match the scheduled PendingIntent.
      */
     private final int alarmRequestCode = 123;
     private final int timeoutMs = 10000;
     /**
      * These static weather strings default to "NA" or empty and are reloaded from preferences on
      * every draw; "NA" marks a temperature the Fahrenheit conversion must not parse.
      */
     public static String currentWeatherText = "NA";
     public static String forecastText1 = "NA";
     public static String forecastText2 = "NA";
     public static String forecastText3 = "NA";
     public static String forecastText4 = "NA";
     public static String forecastText5 = "NA";
     public static String forecastText6 = "NA";
     public static String currentWeatherIcon = "";
     public static String forecastIcon1 = "";
     public static String forecastIcon2 = "";
     public static String forecastIcon3 = "";
     public static String forecastIcon4 = "";
     public static String forecastIcon5 = "";
     public static String forecastIcon6 = "";
     public static String weatherUpdated = "";
     public static String currentTemp = "";
     /**
      * Only the Fahrenheit branches write this, so in Celsius mode it keeps whatever the last
      * Fahrenheit conversion left.
      */
     public static String tempFormatted = "";
     public static Double tempValue = 0.0;
     /**
      * Created by initResources and reused by every draw of this instance through setToNow.
      */
     private Time currentTime;
     public SimpleDateFormat dateFormat;
     /**
      * These three hold the time as fractions, so the hands move smoothly between whole minutes
      * and hours instead of jumping.
      */
     private float hourFloat;
    private  float minuteFloat;
     private float secondFloat;
     public DisplayMetrics displayMetrics;
     /**
      * Read only by the failure path after updateAppWidget, where narrow screens shrink the scale
      * faster.
      */
     public int screenWidth;
     public int screenHeight;
     public Typeface headerTypeface;
     private Typeface bodyTypeface;
     public TextPaint textPaint;
     public Canvas canvas;
     public Bitmap bitmap;
     public Drawable hourHandDrawable;
     public Drawable minuteHandDrawable;
     public Drawable minuteLinesDrawable;
     public Drawable faceDrawable;
     public Drawable hourShadowDrawable;
     public Drawable weatherIconDrawable;
     public Resources resources;
     public SharedPreferences prefs;
    /**
     * Percentage applied to the finished bitmap; values of 100 or more push it at full size.
     */
    private int scalePercent;
    /**
     * Per instance, so a new provider instance reloads drawables and fonts on its first drawWidget
     * call.
     */
    public boolean initialized;
    public String tempText;
    public Date now;

     public boolean busy = false;
    long lastNanoTime = System.nanoTime();
    double frameDelta = 0;
    double targetFps = 60;
    double frameNanos = 1E08 / targetFps;


    /**
     * Holds no Context here, so resources are loaded lazily by drawWidget through initResources.
     */
    public BlueCircleWidget() {

    }

     /**
      * Loads the preferences, drawables, fonts and display size this instance needs for drawing,
      * then sets initialized so drawWidget skips it afterwards.
      */
     private void initResources(Context context){

         // Mode 0 is Context.MODE_PRIVATE; every reader in this class uses the same "CWW" file.
         prefs = context.getSharedPreferences("CWW", 0);
         currentTime = new Time();

         resources = context.getResources();
         // drawWidget layers these as face, minute hand, minute lines, hour shadow and hour hand,
         // and the later ones cover the earlier.
         faceDrawable =resources.getDrawable(R.drawable.bluecircle_bkg_1440);
         minuteLinesDrawable =resources.getDrawable(R.drawable.bluecircle_minlines_1440);
         minuteHandDrawable =resources.getDrawable(R.drawable.bluecircle_min_1440);
         hourShadowDrawable =resources.getDrawable(R.drawable.bluecircle_hourshadow2_1440);
         hourHandDrawable =resources.getDrawable(R.drawable.bluecircle_hour_1440);
         textPaint = new TextPaint();
         displayMetrics = context.getResources().getDisplayMetrics();
         screenWidth = displayMetrics.widthPixels;
         screenHeight = displayMetrics.heightPixels;

         // The header font is used for the large time text and the body font for temperatures,
         // date and personal text.
         headerTypeface = ResourcesCompat.getFont(context,R.font.anton_regular);
         bodyTypeface = ResourcesCompat.getFont(context,R.font.opensans_regular);

         initialized=true;
     }

     /*
     * Converter method to get data about size in dp format
     *
     * @param px - Size in pixels
     */
     public static int pxToDp(int px) {
         // Truncates toward zero: 1440 px at density 2.625 gives 548.57, returned as 548.
         return (int) (px / Resources.getSystem().getDisplayMetrics().density);
     }



   /**
    * Renders one frame from the current time and stored settings, sets it on the widget's image
    * view together with a click intent for the configuration screen, and updates all instances. If
    * that update throws, it lowers the stored scale so the next frame is smaller. startAlarm is
    * passed on to startAlarm(context, false).
    */
   public void drawWidget(Context context,Boolean startAlarm) {

        // Must run before the preference reads below, because prefs and the drawables are null
        // until initResources has run on this instance.
        if(!initialized) {initResources(context);}

         long startTime;
         long drawStartTime;

         drawStartTime = System.nanoTime();
         frameDelta = (drawStartTime - lastNanoTime) / frameNanos;
         lastNanoTime = drawStartTime;
         // Start of the interval reported in the "End of Draw" log, in nanoseconds.
         startTime = System.nanoTime();

         unlocked=true;
         videoActive=false;

         videoEnabled = prefs.getBoolean("bluecircle_video", false);
         if(!unlocked && videoEnabled) {
             long timeEnabled;
             long currentTimeMillis;
             long currentTimeSeconds;
             timeEnabled = prefs.getLong("bluecircle_video_time",0);
             currentTimeMillis = System.currentTimeMillis();
             currentTimeSeconds = TimeUnit.MILLISECONDS.toSeconds(currentTimeMillis);
             if (currentTimeSeconds - timeEnabled < 86400) {
                 videoActive=true;
             } else {
                 videoActive=false;
                 prefs.edit().putBoolean("bluecircle_video", false).apply();
                 prefs.edit().putLong("bluecircle_video_time", 0).apply();
             }
         }

         int canvasHeight;
         int canvasWidth;
         int faceHeight;
         int faceWidth;
         int hourHeight;
         int hourWidth;
         int minuteHeight;
         int minuteLineHeight;
         int minuteLineWidth;
         int minuteWidth;
         int newWidth;
         int newHeight;
         int screenCenterX;
         int screenCenterY;
         
         // Reread on every draw because the failure path below may have lowered it since the last
         // frame.
         scalePercent=prefs.getInt("scaleToUsebluecircle", 100);
         boolean showSeconds = prefs.getBoolean("bluecircle_secswitch", true);
         boolean showDate = prefs.getBoolean("bluecircle_dateswitch", true);
         boolean is24hour = prefs.getBoolean("bluecircle_24h", true);
         String personalizedText = prefs.getString("bluecircle_perstext1", "");
         boolean showWeather = prefs.getBoolean("bluecircle_showWeather", false);
         boolean fahrenheit = prefs.getBoolean("bluecircle_fahrenheit", false);
         weatherUpdated = prefs.getString("weatherUpdated","");
         boolean sixhour = prefs.getBoolean("bluecircle_6hour", true);
         currentWeatherText = prefs.getString("weatherText0","NA");
         forecastText1 = prefs.getString("weatherText1","NA");
         forecastText2 = prefs.getString("weatherText2","NA");
         forecastText3 = prefs.getString("weatherText3","NA");
         forecastText4 = prefs.getString("weatherText4","NA");
         forecastText5 = prefs.getString("weatherText5","NA");
         forecastText6 = prefs.getString("weatherText6","NA");
         currentWeatherIcon = prefs.getString("weatherIcon0","");
         forecastIcon1 = prefs.getString("weatherIcon1","");
         forecastIcon2 = prefs.getString("weatherIcon2","");
         forecastIcon3 = prefs.getString("weatherIcon3","");
         forecastIcon4 = prefs.getString("weatherIcon4","");
         forecastIcon5 = prefs.getString("weatherIcon5","");
         forecastIcon6 = prefs.getString("weatherIcon6","");
         weatherUpdated = prefs.getString("weatherUpdated","");

         // A fresh RemoteViews per frame, so each update carries only this frame's bitmap and
         // click intent.
         RemoteViews views = new RemoteViews("com.nornevan.clockwidgetsweather", R.layout.bluecircle_widget);

         currentTime.setToNow();
         now= new Date();
         hourFloat = currentTime.hour;
         minuteFloat = currentTime.minute;
         secondFloat = currentTime.second;
         // The seconds fold into the minute and the minute into the hour: 14:30:45 gives a minute
         // of 30.75 and an hour of 14.5125.
         minuteFloat=minuteFloat+(secondFloat/60);
         hourFloat=hourFloat+(minuteFloat/60);


         canvasHeight=1440;
         canvasWidth=1440;
         // The round trip through dp truncates and then rounds back to pixels: at density 2.75,
         // 1440 px becomes 523 dp, then 1438.25 + 1.5 gives 1439 px.
         canvasHeight=pxToDp(canvasHeight);
         canvasHeight = (int)( TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,canvasHeight,resources.getDisplayMetrics()) +(float) 1.5);
         canvasWidth=pxToDp(canvasWidth);
         canvasWidth=(int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,canvasWidth,resources.getDisplayMetrics()) +(float) 1.5);

         // All drawables are centered on this point, and every rotation and scale pivots around
         // it.
         screenCenterX = canvasWidth/2;
         screenCenterY = canvasHeight/2;

         // A new bitmap every frame, so nothing drawn in the previous frame carries over.
         bitmap = Bitmap.createBitmap(canvasWidth, canvasHeight, Bitmap.Config.ARGB_8888);
         canvas = new Canvas(bitmap);
         int restoreCount = 0;

         // Scale the images if the canvas is too big for the size of device screen
         if(canvasWidth < 1440 || canvasHeight < 1440) {
             // Shrinks the 1440 design to fit; the 1439-pixel canvas from the example above gives
             // a factor of about 0.9993.
             float scaleFactor = Math.min(canvasWidth/(float)1440, canvasHeight/(float)1440);
             canvas.save();
             restoreCount++;
             canvas.scale(scaleFactor,scaleFactor,screenCenterX,screenCenterY);
         }
         // This save is popped by the face branch or, in the no-seconds case, by the restore after
         // the face.
         canvas.save();

         // With seconds on, the whole face turns 6 degrees per second, so at 30 seconds it is
         // rotated 180 degrees.
         if(showSeconds) {
             canvas.restore();
             canvas.save();
             canvas.rotate(secondFloat * 6, screenCenterX, screenCenterY);
             faceWidth = faceDrawable.getIntrinsicWidth();
             faceHeight = faceDrawable.getIntrinsicHeight();
             faceDrawable.setBounds(screenCenterX - (faceWidth / 2), screenCenterY - (faceHeight / 2), screenCenterX + (faceWidth / 2), screenCenterY + (faceHeight / 2));
         } else
         {
             // Without seconds the face is fixed in a 1440 box around the center instead of using
             // its intrinsic size.
             faceDrawable.setBounds(screenCenterX - 720,screenCenterY - 720,screenCenterX + 720 ,screenCenterY + 720);
         }

         faceDrawable.draw(canvas);

         // minute hand image
         canvas.restore();
         canvas.save();
         // 30.75 minutes gives 30.75 / 60 × 360 = 184.5 degrees clockwise.
         canvas.rotate(minuteFloat/60*360, screenCenterX, screenCenterY);
         minuteWidth = minuteHandDrawable.getIntrinsicWidth();
         minuteHeight = minuteHandDrawable.getIntrinsicHeight();
         minuteHandDrawable.setBounds(screenCenterX -(minuteWidth/2),screenCenterY-(minuteHeight/2),screenCenterX+(minuteWidth/2),screenCenterY+(minuteHeight/2));
         minuteHandDrawable.draw(canvas);
         canvas.restore();

         // This layer stays unrotated for the minute lines, the forecast ring and the hour shadow,
         // and it is popped after the shadow is drawn.
         canvas.save();
         minuteLineWidth = minuteLinesDrawable.getIntrinsicWidth();
         minuteLineHeight = minuteLinesDrawable.getIntrinsicHeight();
         minuteLinesDrawable.setBounds(screenCenterX -(minuteLineWidth/2),screenCenterY-(minuteLineHeight/2),screenCenterX+(minuteLineWidth/2),screenCenterY+(minuteLineHeight/2));
         minuteLinesDrawable.draw(canvas);

         int intHour;

         textPaint.setTextSize(80);
         textPaint.setTypeface(bodyTypeface);
         textPaint.setTextAlign(Paint.Align.CENTER);
         textPaint.setAntiAlias(true);
         textPaint.setColor(0xFF00F0FE);

         // The ring of six hourly forecasts is only drawn when weather is on and the six-hour
         // option is set.
         if (showWeather == true && sixhour) {
             double lat;
             double lon;
             double degrees;
             double y;
             double x;
             String[] forecastIcons = {forecastIcon1, forecastIcon2, forecastIcon3, forecastIcon4, forecastIcon5, forecastIcon6};
             String[] forecastTemps = {forecastText1, forecastText2, forecastText3, forecastText4, forecastText5, forecastText6};
             for (int i = 0; i < 6; i++) {
                 // For hour 14 and i = 0, intHour is 12, giving 360 degrees; the 15-degree offset
                 // then puts the point 15 degrees clockwise past the 3 o'clock direction, because
                 // canvas y grows downward.
                 intHour = (currentTime.hour + i) - 2;
                 degrees = 360.0 * (intHour / 12.0);
                 // 0.261799 rad is a 15 degree offset
                 lat = Math.toRadians(degrees) + 0.261799;
                 // Each forecast is placed 430 pixels from the center in the 1440 design space.
                 lon = 430.0;
                 x = lon * Math.cos(lat);
                 y = lon * Math.sin(lat);
                 // The sixth icon name is the gate for all six, so an empty slot 6 hides the whole
                 // ring.
                 if (forecastIcon6 != null && !"".equals(forecastIcon6)) {
                     // The stored string is looked up as a drawable resource name in this package.
                     weatherIconDrawable = resources.getDrawable(context.getResources().getIdentifier(forecastIcons[i], "drawable", context.getPackageName()));
                     // Each icon is a 100-pixel square centered on its ring point and raised 30
                     // pixels, with the temperature placed 70 pixels below the point.
                     weatherIconDrawable.setBounds((int) x - 50 + screenCenterX, (int) y - 50 + screenCenterY - 30, (int) x + 50 + screenCenterX, (int) y + 50 + screenCenterY - 30);
                     weatherIconDrawable.draw(canvas);
                     currentTemp = forecastTemps[i];
                     if (fahrenheit == true) {
                         if (!(currentTemp.equals("NA"))) {
                             // "21.4" becomes 21.4 × 1.8 + 32 = 70.52, which the "0" pattern
                             // formats as "71"; a Celsius reading is shown as stored, with no
                             // rounding.
                             tempValue = Double.parseDouble(currentTemp);
                             tempValue = (tempValue * 1.8) + 32;
                             DecimalFormat df = new DecimalFormat("0");
                             tempFormatted = df.format(tempValue);
                         } else {
                             tempFormatted = "NA";
                         }
                     }
                     if (fahrenheit == true) {
                         tempText = tempFormatted + "\u00ba" + "F ";
                     } else {
                         tempText = currentTemp + "\u00ba" + "C ";
                     }
                     textPaint.setTextSize(50);
                     canvas.drawText(tempText,(int) x + screenCenterX, (int) y + screenCenterY + 70, textPaint);
                 }
             }
         }

         // hour shadow image
         hourWidth = hourShadowDrawable.getIntrinsicWidth();
         hourHeight = hourShadowDrawable.getIntrinsicHeight();
         hourShadowDrawable.setBounds(screenCenterX-(hourWidth/2),screenCenterY-(hourHeight/2),screenCenterX+(hourWidth/2),screenCenterY+(hourHeight/2));
         // The alpha must be set back to opaque every frame because the drawable is reused, and a
         // previous six-hour frame left it at 150.
         hourShadowDrawable.setAlpha(255);
         if(sixhour) {
             hourShadowDrawable.setAlpha(150);
         }
         hourShadowDrawable.draw(canvas);
         canvas.restore();

         // hour hand image
         canvas.save();
         // An hour of 14.5125 gives 435.375 degrees, the same position as 75.375, since hours past
         // 12 wrap around the dial.
         canvas.rotate(hourFloat/12*360, screenCenterX, screenCenterY);
         hourWidth = hourHandDrawable.getIntrinsicWidth();
         hourHeight = hourHandDrawable.getIntrinsicHeight();
         hourHandDrawable.setBounds(screenCenterX -(hourWidth/2),screenCenterY-(hourHeight/2),screenCenterX+(hourWidth/2),screenCenterY+(hourHeight/2));
         hourHandDrawable.draw(canvas);

         canvas.restore();

         canvas.save();

         String hourText;
         String time;
         String minuteText;
         String dateText;
         if(is24hour) {
             // "H" gives 0 to 23 and "h" gives 1 to 12, both unpadded, so the check below pads
             // them to two digits.
             dateFormat = new SimpleDateFormat("H");
         } else {
             dateFormat = new SimpleDateFormat("h");
         }
         hourText = dateFormat.format(now);
         int intTime1 = Integer.valueOf(hourText);
         // A single digit gets a leading zero, so "7" becomes "07".
         if(intTime1 < 10) {
             hourText = String.format("0%s",hourText);
         }
         // The whole minute is taken after truncating the fraction: 9.75 becomes "09".
         if(minuteFloat < 10) {
             minuteText = String.format("0%s",Integer.toString((int) minuteFloat));
         } else {
             minuteText = Integer.toString((int) minuteFloat);
         }
         time =hourText + ":"+minuteText;
         textPaint.setTextAlign(Paint.Align.CENTER);
         textPaint.setAntiAlias(true);
         textPaint.setTextSize(200);
         textPaint.setColor(0xFF00F0FE);
         textPaint.setTypeface(headerTypeface);
         int timeX = canvas.getWidth()/2;
         // Subtracting half of descent plus ascent centers the glyphs vertically on the canvas
         // middle rather than on the baseline.
         float timeY = canvas.getHeight()/2 - ((textPaint.descent() + textPaint.ascent()) / 2);
         timeY = timeY - 10;
         // With weather on, the time moves 100 pixels down to leave room for the
         // current-conditions icon above it.
         if(showWeather) {
                 timeY = timeY + 100;
         }
         canvas.drawText(time,timeX,(int) timeY,textPaint);

         if(showWeather) {
             String currentTempText;
             // Converts the current temperature with the same rules as the forecast ring above.
             currentTemp = currentWeatherText;
             if (fahrenheit == true) {
                 if(!(currentTemp.equals("NA"))) {
                     tempValue = Double.parseDouble(currentTemp);
                     tempValue = (tempValue * 1.8) + 32;
                     DecimalFormat df = new DecimalFormat("0");
                     tempFormatted = df.format(tempValue);
                 } else
                     {
                     tempFormatted="NA";
                 }
             }
             if (currentWeatherIcon != null && !"".equals(currentWeatherIcon)) {
                 weatherIconDrawable = resources.getDrawable(context.getResources().getIdentifier(currentWeatherIcon, "drawable",context.getPackageName()));
             }
             if (currentWeatherIcon != null && !"".equals(currentWeatherIcon)) {
                 // The current icon is a 200-pixel square centered 230 pixels above the canvas
                 // center.
                 weatherIconDrawable.setBounds(screenCenterX - 100, screenCenterY - 100 - 230, screenCenterX + 100, screenCenterY + 100 - 230);
                 weatherIconDrawable.draw(canvas);
             }
             if(fahrenheit == true) {
                 currentTempText = tempFormatted +"\u00ba" +"F ";
             } else {
                 currentTempText = currentTemp + "\u00ba" + "C ";
             }
             textPaint.setTextSize(80);
             textPaint.setTypeface(bodyTypeface);
             // 670 is a fixed baseline in design space, below the shifted time text.
             canvas.drawText(currentTempText,timeX,670,textPaint);
             textPaint.setTextSize(50);
         }
         else
         {
             // With weather off, the personalized text takes the slot below the time.
             textPaint.setTextSize(60);
             textPaint.setTypeface(bodyTypeface);
             canvas.drawText(personalizedText,timeX,560,textPaint);
         }

         if(showDate) {
             // The pattern uses the default locale, so the day and month names are localized; they
             // are uppercased and any periods that locale puts in its abbreviations are removed.
             dateFormat = new SimpleDateFormat("E MMM d");
             textPaint.setTextSize(60);
             textPaint.setTypeface(bodyTypeface);
             dateText = dateFormat.format(now);
             dateText = dateText.toUpperCase();
             dateText = dateText.replace(".","");
             // The date sits 100 pixels lower when weather is shown, matching the lowered time.
             int yOffset = 890;
             if(showWeather) {
                 yOffset = 990;
             } else
             {
                 yOffset = 890;
             }
             canvas.drawText(dateText,timeX,yOffset,textPaint);
         }

         if(!unlocked) {
             if(!videoActive) {
                 if(lockFrame < 1) {
                     Drawable lockDrawable = resources.getDrawable(R.drawable.locked);
                     int lockWidth = lockDrawable.getIntrinsicWidth();
                     int lockHeight = lockDrawable.getIntrinsicHeight();
                     lockDrawable.setBounds(screenCenterX - (lockWidth / 2), screenCenterY - (lockHeight / 2), screenCenterX + (lockWidth / 2), screenCenterY + (lockHeight / 2));
                     lockDrawable.draw(canvas);
                     lockFrame++;
                 }
                 else
                 {
                     lockFrame = 0;
                 }
             }
         }

        // undo the scaling save
        if(restoreCount>0){canvas.restore();}

        if(debug)
        {
            Log.e("bluecircle", "scaleToUse: " + scalePercent);
        }
        // At 90 percent a 1440 bitmap becomes 1296 high, and the width is derived from that height
        // so the aspect ratio is kept: 1440 × 1296 / 1440 = 1296.
        if(scalePercent <100) {
            newHeight = (bitmap.getHeight() *  scalePercent) / 100;
            newWidth = (bitmap.getWidth() * newHeight) / bitmap.getHeight();
            views.setImageViewBitmap(R.id.imageView13, Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, false));
        } else
        {
            views.setImageViewBitmap(R.id.imageView13, bitmap);
        }

        // Updating by ComponentName applies the same views to every instance of this provider.
        ComponentName thisWidget = new ComponentName(context.getPackageName(), getClass().getName());
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context.getApplicationContext());

        // Converts the elapsed nanoseconds to whole milliseconds for the debug log.
        long diffInMillis = ((System.nanoTime() - startTime) / 1000000);
        if(debug) {
            Log.e("DRAW56", "End of Draw:  " + diffInMillis);
        }

        Intent configIntent = new Intent(context, BlueCircleWidgetConfigureActivity.class);
        // Tapping the image opens the configuration activity; request code 0 and FLAG_IMMUTABLE
        // are reused on every frame.
        views.setOnClickPendingIntent(R.id.imageView13, PendingIntent.getActivity(context, 0, configIntent, PendingIntent.FLAG_IMMUTABLE));
        try {
            appWidgetManager.updateAppWidget(thisWidget, views);
        } catch (Exception e) {
            e.printStackTrace();
            // Each failed update lowers the stored scale by 1, or by 10 in total on screens
            // narrower than 769 pixels, so 100 becomes 99 or 90; the next draw reads the new
            // value.
            scalePercent=scalePercent-1;
            if(screenWidth <769) {
                scalePercent=scalePercent-9;
            }
            if(debug)
            {
                 Log.e("bluecircle", "scaleToUse: " + scalePercent);
             }
            prefs.edit().putInt("scaleToUsebluecircle",scalePercent).apply();
        }

        // startAlarm with fireNow false builds the PendingIntent but schedules nothing.
        if(startAlarm) {startAlarm(context,false);}
    }

     public boolean isScreenOn() {

         // Depends on the static appContext, which onReceive sets before any caller here runs.
         PowerManager pm = (PowerManager) appContext.getSystemService(Context.POWER_SERVICE);

         return pm.isInteractive();
     }

     /**
      * Builds the AUTO_UPDATE broadcast for this class and, only when fireNow is true, schedules
      * it with AlarmManager.
      */
     public void startAlarm(Context context, Boolean fireNow) {
         if(debug)
         {
             Log.e("bluecircle", "startalarm - start - shouldstart: " + fireNow);
         }
         Intent autoUpdateIntent = new Intent(context, BlueCircleWidget.class) ;
         autoUpdateIntent.setAction("AUTO_UPDATE");
         // FLAG_UPDATE_CURRENT reuses any existing PendingIntent with this request code and action
         // instead of creating a second one.
         PendingIntent pendingIntent = PendingIntent.getBroadcast(context, alarmRequestCode, autoUpdateIntent, PendingIntent.FLAG_IMMUTABLE|PendingIntent.FLAG_UPDATE_CURRENT);
         AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
         if(fireNow) {
             // Trigger time 200 ms after the epoch is already past, so AlarmManager fires it
             // immediately. RTC does not wake the device. This only runs when fireNow is true.
             alarmManager.setExact(AlarmManager.RTC, 200, pendingIntent);
         }
     }

     /**
      * Cancels the AUTO_UPDATE broadcast; the intent, action and request code must match
      * startAlarm's so that AlarmManager finds the same PendingIntent.
      */
     public void stopAlarm(Context context) {
         if(debug)
         {
             Log.e("bluecircle", "stopalarm - start ");
         }
         Intent autoUpdateIntent = new Intent(context, BlueCircleWidget.class) ;
         autoUpdateIntent.setAction("AUTO_UPDATE");
         PendingIntent pendingIntent = PendingIntent.getBroadcast(context, alarmRequestCode, autoUpdateIntent, PendingIntent.FLAG_IMMUTABLE|PendingIntent.FLAG_UPDATE_CURRENT);
         AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
         alarmManager.cancel(pendingIntent);
     }

     @Override
     public void onDeleted(Context context, int[] appWidgetIds) {
         if(debug)
         {
             Log.e("bluecircle", "ondeleted - start - widgetids: " + appWidgetIds.length);
         }
         super.onDeleted(context, appWidgetIds);
     }

     @Override
     public void onDisabled(Context context) {
         if(debug)
         {
             Log.e("bluecircle", "ondisabled - start ");
         }
         drawWidget(context,true);
         stopAlarm(context);
         if(tickTimer != null) {
             tickTimer.cancel();
             tickTimer = null;
         }
     }

     @Override
     public void onEnabled(Context context) {
         if(debug)
         {
             Log.e("bluecircle", "onenabled - start");
         }
         // When the first widget is created, launch the foreground service.
         enabledCount=0;
         drawWidget(context, false);
         // Above Android 11 the service is started only when battery optimization is ignored for
         // this app; from Android 8 through 11 it is started as a foreground service, and below
         // that as a plain service.
         if (Build.VERSION.SDK_INT > Build.VERSION_CODES.R) {
             if(BatteryOptimizer.isIgnoringBatteryOptimization(context)) {
                 context.startForegroundService(new Intent(context, ForegroundService.class));
             }
         } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
             context.startForegroundService(new Intent(context, ForegroundService.class));
         } else {
             context.startService(new Intent(context, ForegroundService.class));
         }
     }

     @Override
     public void onReceive(final Context context, Intent intent) {
         // Set first, because isScreenOn below and onRestored, reached through super.onReceive,
         // both read it.
         appContext = context;
         receiveTime = new Time();
         receiveTime.setToNow();
         receiveMinute = receiveTime.minute;
         AppWidgetManager manager;
         int[] widgetids;

         String action = intent.getAction();
         manager = AppWidgetManager.getInstance(context);
         widgetids = manager.getAppWidgetIds(new ComponentName(context, BlueCircleWidget.class));
         // The widget only counts as active when it exists and the device is interactive
         if(widgetids.length > 0) {
             if(isScreenOn()) {
                 widgetActive = true;
             } else {
                 widgetActive = false;
             }
         } else
         {
             {widgetActive=false;}
         }
         if(debug)
         {
             Log.e("bluecircle", "onreceive - start - Intent: " + intent.getAction() + " " + widgetActive);
         }


         // This block only logs; the actual update work happens in onUpdate through
         // super.onReceive.
         if (AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(action)) {
             if(debug)
             {
                 Log.e("bluecircle", "onreceive - IF - APPWIDGET_UPDATE");
             }
         }

         if (intent.getAction().equals("AUTO_UPDATE_FOREGROUND_KILLED")) {
             if(debug)
             {
                 Log.e("bluecircle", "onreceive - IF - ACTION_AUTO_UPDATE_FOREGROUND_KILLED");
             }
             // restart the foreground service because the service has been killed.
             if (Build.VERSION.SDK_INT > Build.VERSION_CODES.R) {
                 if(BatteryOptimizer.isIgnoringBatteryOptimization(context)) {
                     context.startForegroundService(new Intent(context, ForegroundService.class));
                 }
             } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                 context.startForegroundService(new Intent(context, ForegroundService.class));
             } else {
                 context.startService(new Intent(context, ForegroundService.class));
             }
         }

         // Start the timer if it is not already running
         if(tickTimer == null) {
             if(debug)
             {
                 Log.e("bluecircle", "onreceive - countdowntimer - not null - starting");
             }
             context.getSharedPreferences("CWW", 0).getBoolean("bluecircle_secswitch", true);

             // Long.MAX_VALUE milliseconds is about 292 million years, so in practice the timer
             // only stops through cancel.
             timerMillis = Long.MAX_VALUE;

             tickInterval = 1000;

             // The anonymous timer keeps a reference to the provider instance that created it, so
             // ticks draw through that instance's already initialized resources.
             tickTimer = new CountDownTimer(timerMillis, tickInterval) {

                 @Override
                 public void onTick(long millisUntilFinished) {

                     tickTime = new Time();

                     tickTime.setToNow();
                     tickMinute = tickTime.minute;
                     AppWidgetManager manager = AppWidgetManager.getInstance(context);
                     int[] widgetids = manager.getAppWidgetIds(new ComponentName(context, BlueCircleWidget.class));

                     // Code to ensure that the widget is not drawn if it is not visible
                     if(widgetids.length > 0) {
                         if(isScreenOn()) {
                             drawWidget(context,false);
                         }
                     }

                     receiveMinute = tickMinute;
                 }
                 @Override
                 public void onFinish() {
                     if(debug)
                     {
                         Log.e("bluecircle", "onrecive - timer - onFinish");
                     }
                     AppWidgetManager manager = AppWidgetManager.getInstance(context);
                     int[] widgetids = manager.getAppWidgetIds(new ComponentName(context, BlueCircleWidget.class));
                     if(widgetids.length > 0) {
                         if(isScreenOn()) {
                             drawWidget(context,false);
                         }
                     }
                     tickTimer.cancel();
                     tickTimer = null;
                 }
             }.start();
         }
         if(intent.getAction().equals("AUTO_UPDATE_SAFETY")) {

         }
         // Runs last, so onUpdate and onRestored see the appContext and widgetActive values set
         // above for this same broadcast.
         super.onReceive(context, intent);
     }

     @Override
     public void onRestored(Context context, int[] oldWidgetIds, int[] newWidgetIds) {
         if(debug)
         {
             Log.e("bluecircle", "onrestored - start - newwidgetids: " + newWidgetIds.length);
         }
         // delete the widget ids that were never configured
         AppWidgetManager appWidgetmgr = AppWidgetManager.getInstance(context);
         AppWidgetHost host= new AppWidgetHost(context, 1);
         SharedPreferences widgetprefs = appContext.getSharedPreferences("CWW", 0);
         boolean anyConfigured=false;
         // Ids are paired by position: old[i] maps to new[i], and the loop stops at the shorter
         // array.
         for (int i = 0; i < oldWidgetIds.length && i < newWidgetIds.length; i++) {
             if (widgetprefs.getBoolean(String.format(Locale.ENGLISH, "appwidget%d_configured", oldWidgetIds[i]), false)) {
                 widgetprefs.edit().putBoolean(String.format(Locale.ENGLISH, "appwidget%d_configured", newWidgetIds[i]), true).apply();
             }
         }
         int[] arr = appWidgetmgr.getAppWidgetIds(new ComponentName(context, BlueCircleWidget.class));
         for (int n = 0; n < arr.length; n++) {
             int  gotWidgetId = arr[n];
             // Priority 7 is Log.ASSERT.
             Log.println(7,"onrestored","Checking WidgetId " + gotWidgetId);
             if (widgetprefs.getBoolean(String.format(Locale.ENGLISH, "appwidget%d_configured", gotWidgetId),false) != false) {
                 anyConfigured=true;
             } else {
                 // Ids without the flag are released through an AppWidgetHost with host id 1.
                 host.deleteAppWidgetId(gotWidgetId);
             }
         }
         if(anyConfigured) {
             Log.println(7,"onrestored","WidgetId OK");
         } else {
             Log.println(7,"onrestored","WidgetId NOT OK DELETED");
         }
         drawWidget(context,false);
         super.onRestored(context, oldWidgetIds, newWidgetIds);
     }

     @Override
     public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
         if(debug)
         {
             Log.e("bluecircle", "onupdate - start - widgetids: " + appWidgetIds.length + " widgetisactive: " + widgetActive);
         }
         if(widgetActive) {
             ComponentName thisWidget2 = new ComponentName(context, BlueCircleWidget.class);
             RemoteViews createviews = new RemoteViews(context.getPackageName(), R.layout.bluecircle_widget);
             Intent intent = new Intent(context, BlueCircleWidgetConfigureActivity.class);
             PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
             createviews.setOnClickPendingIntent(R.id.imageView13, pendingIntent);
             // Pushes a layout that only carries the click intent before the first bitmap arrives
             // from drawWidget.
             appWidgetManager.updateAppWidget(thisWidget2, createviews);
             if(debug)
             {
                 Log.e("bluecircle", "On update - widgetisactive: " + widgetActive);
             }
             drawWidget(context, false);
             if (Build.VERSION.SDK_INT > Build.VERSION_CODES.R) {
                 if(BatteryOptimizer.isIgnoringBatteryOptimization(context)) {
                     context.startForegroundService(new Intent(context, ForegroundService.class));
                 }
             } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                 context.startForegroundService(new Intent(context, ForegroundService.class));
             } else {
                 context.startService(new Intent(context, ForegroundService.class));
             }

             // if weather is active then fetch the weather on update of widget only if the last time it was fetched was more than 15 minutes ago.
             if(prefs.getBoolean("bluecircle_showWeather",false)) {
                 long timenow;
                 long timegot;
                 long timeperiod;

                 timegot = prefs.getLong("weatherTimeGot",0);
                 timenow = System.currentTimeMillis(); //Store current timestamp in timestamp Java variable
                 timeperiod = TimeUnit.MILLISECONDS.toSeconds(timenow); //Store current timestamp in seconds Java variable
                 // weatherTimeGot is in seconds; if it is 1000 seconds before now, 1000 > 900
                 // triggers a fetch, and a stored 0 always triggers one.
                 timeperiod = timeperiod - timegot;
                 long updatesec = 900;
                 if(prefs.getBoolean("weatherOverload",false))
                 {
                     // when overloaded, only pull the data every two hours
                     updatesec = 7200;
                 }
                 if(debug) {
                     Log.e("Weather", "timeperiod: " + timeperiod + " timegot: " + timegot + " Update Sec: " + updatesec);
                 }
                 if((timeperiod > updatesec || timegot == 0))
                 {
                     WeatherFetcher.updateLocation(context);
                 }
             }
             // The base onUpdate is reached only on the active path.
             super.onUpdate(context, appWidgetManager, appWidgetIds);
             }
     }

 }
