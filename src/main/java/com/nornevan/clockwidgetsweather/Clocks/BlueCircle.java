package com.nornevan.clockwidgetsweather.Clocks;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.text.TextPaint;
import android.text.format.Time;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;

import androidx.core.content.res.ResourcesCompat;

import com.nornevan.clockwidgetsweather.R;

import app.clockwidget.WeatherFetcher;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.TimeUnit;

/**
 * The implementation of the BlueCircle clock weather.
 */
public class BlueCircle extends View {
    private final int fixedIdentifier = 123;
    private int viewWidth = 0;
    private int viewHeight;
    public static Context appContext;
    //Time varaibles
    public Time time;
    public SimpleDateFormat dateFormat;
    public Date currentDate;
    public Drawable background, minLines, minuteHand, hourShadow, hourHand, weatherIconDrawable;
    public Drawable lockedDrawable;
    public SharedPreferences prefs;
    public Resources resources;
    public TextPaint textPaint;
    // For getting resolution
    public DisplayMetrics displayMetrics;
    public int screenWidth, screenHeight;
    private boolean allClocksEnabled;
    private int extraE = 0, extraA = 0, extraB = 0, extraC = 0, extraD = 0;
    // Numbering clock hand variables
    private int[] hourNumbers = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12};
    private Rect bounds = new Rect();
    // Fractional minute, hour and second values used to rotate the hands
    private float minuteFloat, hourFloat, secondFloat;
    private boolean initialized;
    public boolean pendingRedraw = false;
    private Handler mainHandler;
    private final int maxDelayMs = 10000;
    long lastNanoTime = System.nanoTime();
    double frameDelta = 0, targetFps = 60, nanosPerFrame;
    public static Integer defaultIntervalMs = 5000;
    public static Integer intervalMs = defaultIntervalMs;
    public static Integer updateCounter = 0;
    public static boolean blueCircleEnabled = false, videoEnabled, videoActive;
    private int redrawCount;
    public static int counter = 0;
    static CountDownTimer countDownTimer = null;
    public static boolean running = true;
    public static boolean refreshPending = false;
    private Typeface typeface;
    // Variables to store text and values for weather information
    public static String weatherText = "Updt..";
    public static String weatherIcon = "";
    public static String weatherUpdated = "";
    public static String weatherTemp = "";
    public static String fahrenheitText = "";
    public static Double fahrenheit = 0.0;
    View parentView;

    public BlueCircle(Context context, AttributeSet attrs) {
        super(context, attrs);
        nanosPerFrame = 100000000.0 / targetFps;
    }

    // Method for handling all bluecircle drawing
    private void drawClock(Canvas canvas) {
        // Everything below reads prefs, parentView and the drawables, so resources must be loaded
        // before the first frame.
        if (!initialized) {
            initResources();
        }
        //update dimensions here
        viewHeight = parentView.getHeight();
        viewWidth = parentView.getWidth();

        // Loop management
        long thisFrametime;
        thisFrametime = System.nanoTime();
        // Frames elapsed since the previous draw, measured in nanosPerFrame units; lastNanoTime
        // starts at construction, so the first value covers the wait before the first draw.
        frameDelta = (thisFrametime - lastNanoTime) / nanosPerFrame;
        lastNanoTime = thisFrametime;
        long startTime = System.nanoTime();

        // Preparing check boolean variables
        blueCircleEnabled = prefs.getBoolean("bluecircle", false);
        allClocksEnabled = prefs.getBoolean("allclocks", false);

        videoActive = false;
        videoEnabled = prefs.getBoolean("bluecircle_video", false);

        // Getting the Shared preference's boolean value of Video
        if (!blueCircleEnabled && videoEnabled) {
            // Getting the date of last video
            long videoSetTime = prefs.getLong("bluecircle_video_time", 0);
            long currentTime = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis());
            long deltaTime = currentTime - videoSetTime;

            if (deltaTime < 86400) {
                videoActive = true;
            } else {
                videoActive = false;
                // Both keys are cleared on expiry so the next frame skips this branch until a new
                // time is stored.
                prefs.edit().putBoolean("bluecircle_video", false).apply();
                prefs.edit().putLong("bluecircle_video_time", 0).apply();
            }
        }

        // Preparing check boolean values
        boolean blueCircleShowSeconds = prefs.getBoolean("bluecircle_secswitch", true);
        boolean blueCircleShowDate = prefs.getBoolean("bluecircle_dateswitch", true);
        boolean blueCircleFormat24Hour = prefs.getBoolean("bluecircle_24h", true);
        String blueCircleText = prefs.getString("bluecircle_perstext1", "Test");
        boolean blueCircleShowWeather = prefs.getBoolean("bluecircle_showWeather", true);
        boolean blueCircleConvertFahrenheit = prefs.getBoolean("bluecircle_fahrenheit", false);
        // Getting values of Weather and icon from preferences
        weatherText = prefs.getString("weatherText0", "Updt..");
        weatherIcon = prefs.getString("weatherIcon0", "");
        weatherUpdated = prefs.getString("weatherUpdated", "");
        weatherTemp = weatherText;

        // Converting weather temperature from Celsius to Fahrenheit
        if (blueCircleConvertFahrenheit) {
            // Here First we are getting temperature from weatherText0 and calculating it
            /// This check is needed to determine if the weather has not been fetched yet.
            if (!weatherText.equals("Updt..")) {
                // weatherText0 must hold a plain number here or parseDouble throws. Example: 20
                // gives 1.8*20+32 = 68.0, shown as "68.0".
                fahrenheit = (((1.8) * (Double.parseDouble(weatherTemp))) + 32);

                DecimalFormat formatter = new DecimalFormat("0.0");
                fahrenheitText = formatter.format(fahrenheit);
            } else {
                // setting the default weather text
                fahrenheitText = "Updt..";
            }
        }

        // Getting the Current Weather Icon
        if (weatherIcon != null) {
            if (!"".equals(weatherIcon)) {
                // Resolved by name every frame. An empty name keeps the previous drawable, which
                // is why the draw below checks the name again.
                weatherIconDrawable = resources.getDrawable(appContext.getResources().getIdentifier(weatherIcon, "drawable", appContext.getPackageName()));
            }
        }

        // Getting the date and time
        time.setToNow();
        currentDate = new Date();

        //Detecting the time
        Calendar cal = Calendar.getInstance();
        // Fractions keep the hands moving between ticks. At 3:15:30.500 this gives second 30.5,
        // minute 15.508 and hour 3.258. Calendar.HOUR runs 0-11, so noon is 0.
        double mSecond = cal.get(Calendar.MILLISECOND) * 1.0 / 1000;
        double second_frac = (cal.get(Calendar.SECOND)) + mSecond;
        double minute_frac = (cal.get(Calendar.MINUTE)) + second_frac / 60;
        int hour = cal.get(Calendar.HOUR);    //current hour (12-hour clock)
        double hour_frac = hour + minute_frac / 60;

        // The digits come from Time while the hands come from Calendar, so at a second boundary
        // the two can differ by one tick.
        int minute = time.minute;
        int second = time.second;

        //initializing timing variables
        minuteFloat = (float) minute_frac;
        hourFloat = (float) hour_frac;
        secondFloat = (float) second_frac;

        //Determine the true size of canvas available to us to draw on
        int x = parentView.getWidth();
        int y = parentView.getHeight();
        int centerX = x / 2;
        int centerY = y / 2;
        int measuredWidth = getWidth();
        int measuredHeight = getHeight();

        boolean didScale = false;
        // Only shrinks, never enlarges: 1080x1920 gives min(0.75, 1.333) = 0.75. Pivoting on the
        // centre keeps the 1440 artwork centred. This save is popped by the didScale restore at
        // the end.
        if (x < 1440 || y < 1440) {
            float is1440=1440;
            float scaleX = (x / is1440);
            float scaleY = (y / is1440);
            float scale = Math.min(scaleX, scaleY);
            canvas.save();
            canvas.scale(scale, scale, centerX, centerY);
            didScale = true;
        }

        //Below here the clock is drawn at a 1440x1440 scale

        canvas.save();
        // The restore and save pair leaves exactly one save open, so the restore after the draw
        // pops only the rotation and keeps the scale.
        if (blueCircleShowSeconds) {
            canvas.restore();
            canvas.save();
            // The whole background turns as the second hand, 6 degrees per second: 30.5 s gives
            // 183 degrees.
            canvas.rotate(secondFloat * 6f, centerX, centerY);
            //Draw base
            int bgWidth = (background.getIntrinsicWidth());
            int bgHeight = (background.getIntrinsicWidth());
            background.setBounds(centerX - (bgWidth / 2), centerY - (bgHeight / 2), centerX + (bgWidth / 2), centerY + (bgHeight / 2));
        } else {
            // 720 is half of 1440, so the unrotated background fills the full 1440 square.
            background.setBounds(centerX - 720, centerY - 720, centerX + 720, centerY + 720);
        }
        background.draw(canvas);
        canvas.restore();
        //Draw minutes hand
        canvas.save();
        // 6 degrees per minute: 15.508 min gives about 93 degrees.
        canvas.rotate(((minuteFloat / 60f) * 360f), centerX, centerY);
        int minWidth = (minuteHand.getIntrinsicWidth());
        int minHeight = (minuteHand.getIntrinsicHeight());
        minuteHand.setBounds(centerX - (minWidth / 2), centerY - (minHeight / 2), centerX + (minWidth / 2), centerY + (minHeight / 2));
        minuteHand.draw(canvas);
        canvas.restore();
        //Draw minute lines
        canvas.save();
        int minLinesWidth = (minLines.getIntrinsicWidth());
        int minLinesHeight = (minLines.getIntrinsicHeight());
        minLines.setBounds(centerX - (minLinesWidth / 2), centerY - (minLinesHeight / 2), centerX + (minLinesWidth / 2), centerY + (minLinesHeight / 2));
        minLines.draw(canvas);
        // Draw hour hand shadow
        int hourShadowWidth = (hourShadow.getIntrinsicWidth());
        int hourShadowHeight = (hourShadow.getIntrinsicHeight());
        hourShadow.setBounds(centerX - (hourShadowWidth / 2), centerY - (hourShadowHeight / 2), centerX + (hourShadowWidth / 2), centerY + (hourShadowHeight / 2));
        hourShadow.draw(canvas);
        canvas.restore();
        //Draw hour hand
        canvas.save();
        // 30 degrees per hour: 3.258 h gives about 97.7 degrees.
        canvas.rotate(((hourFloat / 12f) * 360f), centerX, centerY);
        int hourWidth = (hourHand.getIntrinsicWidth());
        int hourHeight = (hourHand.getIntrinsicHeight());
        hourHand.setBounds(centerX - (hourWidth / 2), centerY - (hourHeight / 2), centerX + (hourWidth / 2), centerY + (hourHeight / 2));
        hourHand.draw(canvas);
        canvas.restore();
        canvas.save();

        //This is the weather icon that displays along with the temperature text
        if (blueCircleShowWeather) {
            if (weatherIcon != null && !"".equals(weatherIcon)) {
                // A 200x200 square centred 240 units above the clock centre.
                weatherIconDrawable.setBounds(centerX - (50 * 2),
                        centerY - (50 * 2) - 240,
                        centerX + (50 * 2),
                        centerY + (50 * 2) - 240);
                weatherIconDrawable.draw(canvas);
            }
        }

        //Determine time format (12/24 hour)
        if (blueCircleFormat24Hour) {
            // "H" gives 0-23 and "h" gives 1-12; either way the result is numeric, so the parse
            // below cannot fail.
            dateFormat = new SimpleDateFormat("H");
        } else {
            dateFormat = new SimpleDateFormat("h");
        }

        //Draw whether to use single digit hours or double digit
        String newHourString = dateFormat.format(currentDate);
        int hourFormat = Integer.parseInt(newHourString);
        // Pads to two digits: "7" becomes "07".
        if (hourFormat < 10) {
            newHourString = String.format("0%s", newHourString);
        }

        //Formatting minutes to double digits
        String minuteString;
        if (minute >= 10) {
            minuteString = Integer.toString(minute);
        } else {
            minuteString = String.format("0%s", Integer.toString(minute));
        }

        //Setting the time (hour : minute)
        String timeText = String.format("%s:%s", newHourString, minuteString);

        //This code block is the text in the center of the bluecircle
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setAntiAlias(true);
        textPaint.setTextSize(150);
        if (!blueCircleShowWeather) {
            textPaint.setTextSize(180);
        }
        textPaint.setColor(0xff00F0FE);
        textPaint.setTypeface(typeface);

        // Text is positioned relative to the center of this view
        int textX = measuredWidth / 2;
        int textY = measuredHeight / 2;
        if (blueCircleShowWeather) {
            //This moves the time down if the weather is on (because of the weather icon & number)
            textY = textY + (int) (hourHand.getIntrinsicHeight() * .1);
        } else {
            textY = textY + (int) (hourHand.getIntrinsicHeight() * .02);
        }
        canvas.drawText(timeText, textX, textY, textPaint);

        //This is the weather temperature text that displays along with icon
        if (blueCircleShowWeather) {
            // The temperature sits 180 units above the time's baseline.
            textY = textY - 180;

            String str;
            if (blueCircleConvertFahrenheit) {
                str = fahrenheitText + "\u00ba" + "F ";
            } else {
                str = weatherTemp + "\u00ba" + "C ";
            }
            textPaint.setTextSize(100);
            canvas.drawText(str, textX + 20, textY, textPaint);
            textPaint.setTextSize(50);
        } else {
            //This code draws the user text if the weather option was deactivated
            int tOffset = viewHeight / 2 - 180;
            textPaint.setTextSize(60);
            canvas.drawText(blueCircleText, textX, tOffset, textPaint); //draw user text
        }

        //This is the code block for the date display
        if (blueCircleShowDate) {
            textPaint.setTextSize(60);
            // Uses the default locale. Periods are removed because some locales abbreviate with
            // them, e.g. "MON JAN 5".
            dateFormat = new SimpleDateFormat("E MMM d");
            String theDate = (dateFormat.format(currentDate)).toUpperCase();
            theDate = theDate.replace(".", "");
            int dateY = viewHeight / 2 + 120; //draw date
            if (!blueCircleShowWeather) {
                dateY = dateY + 40;
            } else {
                dateY = dateY + 110;
            }
            canvas.drawText(theDate, textX, dateY, textPaint);
        }

        // Static and shared by all instances; the next frame re-reads the preference before using
        // it.
        blueCircleEnabled = true;

        canvas.restore();

        if (didScale) {
            canvas.restore();
        }

        long endTime = System.nanoTime();
        long delta2 = (endTime - startTime) / 1000000;

    }


    /**
     * Needs the view attached, since getParent() must return a View here. It runs lazily from the
     * first draw for that reason.
     */
    private void initResources() {
        appContext = getContext();
        //update dimensions here
        parentView = (View) getParent();
        viewHeight = parentView.getHeight();
        viewWidth = parentView.getWidth();

        // Getting the BlueCircle Preferences
        prefs = appContext.getSharedPreferences("CWW", Context.MODE_PRIVATE);
        // All app resources get retrieved here for use in the clock.
        time = new Time();
        resources = appContext.getResources();
        background = resources.getDrawable(R.drawable.bluecircle_bkg_1440);
        minLines = ResourcesCompat.getDrawable(resources, R.drawable.bluecircle_minlines_1440, null);
        minuteHand = ResourcesCompat.getDrawable(resources, R.drawable.bluecircle_min_1440, null);
        hourShadow = ResourcesCompat.getDrawable(resources, R.drawable.bluecircle_hourshadow2_1440, null);
        hourHand = ResourcesCompat.getDrawable(resources, R.drawable.bluecircle_hour_1440, null);
        lockedDrawable = ResourcesCompat.getDrawable(resources, R.drawable.locked, null);
        // Getting the resources for time text
        textPaint = new TextPaint();
        // Getting the resources for determining the Screen density
        displayMetrics = appContext.getResources().getDisplayMetrics();
        screenWidth = displayMetrics.widthPixels;
        screenHeight = displayMetrics.heightPixels;

        //Create a handler to run on the main thread so we can call UI stuff easily
        mainHandler = new Handler(Looper.getMainLooper());

        // For getting font family
        typeface = ResourcesCompat.getFont(appContext, R.font.jura_regular);

        redrawCount = 0;
        initialized = true;
    }

    @Override
    /**
     * Draws the clock and schedules the next redraw.
     */
    protected void onDraw(Canvas canvas) {
        if (!initialized) {
            initResources();
        }
        // Fetch the weather on the first draw and again after every 72000 redraws
        if (this.redrawCount == 0 || this.redrawCount > (60 * 60 * 20)) {
            if (prefs.getBoolean("bluecircle_showWeather", true)) {
                Log.e("Weather", "Getting Weather from onDraw: ");
                WeatherFetcher.updateLocation(appContext);
            }
            // Reset to 1 and then incremented to 2, so the next fetch comes once the count passes
            // 72000.
            this.redrawCount = 1;
        }
        this.redrawCount++;

        drawClock(canvas);

        // Each draw requests another, so the view redraws continuously and redrawCount counts
        // frames; at 60 frames per second, 72000 frames is 20 minutes.
        postInvalidate();
    }
}
