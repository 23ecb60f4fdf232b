/*
 * Draws a gold analog clock face with optional digital time, a personal text line, the current
 * temperature and six forecast readings around the dial, plus a blinking lock overlay while the
 * clock is not unlocked. onDraw loads drawables and the "CWW" preferences on the first frame
 * through initResources, sometimes calls WeatherFetcher.updateLocation, then calls drawClock and
 * postInvalidate, so the view keeps redrawing. drawClock re-reads every setting and weather string
 * from preferences on each frame into public static fields shared by all instances. It lays
 * everything out on a fixed 1440-pixel grid centered on the parent view, scaled down when the
 * parent is smaller.
 */
package com.nornevan.clockwidgetsweather.Clocks;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.CountDownTimer;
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

public class GoldClock extends View {


    /**
     * Divides by the system display density and truncates toward zero, e.g. 1440 px at density 3.0
     * gives 480.
     */
    public static int pxToDp(int px) {
        return (int) (px / Resources.getSystem().getDisplayMetrics().density);
    }

    static CountDownTimer countDownTimer = null;
    private final int idValue = 123;
    public Drawable background;
    public SharedPreferences prefs;
    public DisplayMetrics displayMetrics;
    public Drawable weatherIconDrawable;
    public String tempText;
    public Resources resources;
    public TextPaint textPaint;
    public Drawable circle;
    public Typeface typeface;
    public boolean enabled;
    public Date now;
    public int screenWidth;
    public int screenHeight;
    public boolean initialized;
    View parentView;
    public Drawable hourArrow;
    private Drawable hourArrowShadow;
    public Drawable minuteArrow;
    private Drawable minuteArrowShadow;
    public Drawable secondArrow;
    private Drawable secondArrowShadow;
    private Drawable circleLarge;
    private Drawable circleGold;
    private Drawable circleGoldLarge;
    private Drawable centerDot;
    private boolean allClocksEnabled;
    private float hourFraction;
    private float minuteFraction;
    private final int timeoutMs = 1000 * 10;
    private Drawable backgroundSixHour;
    private Drawable backgroundPlain;
    private int width = 0;
    private int lastWidth = 0;
    private int lastHeight = 0;
    private int updatePeriodSec;
    private int drawCounter;
    private int lastHour = 0;
    private int lastMinute = 0;
    private int lastSecond = 0;
    private int height;
    private Time time;
    private float secondFraction;
    long startNanos = System.nanoTime();
    double elapsedTime = 0;
    double divisor = 60;
    double frameInterval = 100000000.00 / divisor;
    /// ------------ WIDGET SETTINGS -------------------- ///
    public static Integer updateIntervalMs = 5000;
    /**
     * Overwritten on every frame from the "goldclock" preference, so setting it directly lasts
     * only until the next drawClock.
     */
    public static boolean goldClockUnlocked = false;
    /**
     * Frame counter for the lock overlay's blink cycle, running 0 to 399 and then wrapping; being
     * static, every instance advances the same counter.
     */
    public static int lockFrameCount = 0;
    /**
     * Reset to false on each frame and set true only while a watched-video unlock is less than a
     * day old.
     */
    public static boolean videoActive = false;
    public static boolean hasVideo;

    /**
     * Assigned from getContext() in initResources, so it holds the context of the most recently
     * initialized instance.
     */
    public static Context appContext;

    public static boolean debugLogging = false;

    /// WEATHER VARIABLES
    public static boolean loaded = false;
    /**
     * Temperature strings from the "weatherText0".."weatherText6" preferences; index 0 is the
     * current reading and 1..6 are the forecasts, "NA" marks a missing value, and any other value
     * must parse as a Celsius number when Fahrenheit is shown.
     */
    public static String weatherTemp0 = "NA";
    public static String weatherTemp1 = "NA";
    public static String weatherTemp2 = "NA";
    public static String weatherTemp3 = "NA";
    public static String weatherTemp4 = "NA";
    public static String weatherTemp5 = "NA";
    public static String weatherTemp6 = "NA";
    /**
     * Drawable resource names looked up at draw time with getIdentifier; an empty string means no
     * icon.
     */
    public static String weatherIcon0 = "";
    public static String weatherIcon1 = "";
    public static String weatherIcon2 = "";
    public static String weatherIcon3 = "";
    public static String weatherIcon4 = "";
    public static String weatherIcon5 = "";
    public static String weatherIcon6 = "";
    public static String weatherUpdatedTime = "";
    /**
     * Scratch holder for the raw temperature string being drawn; its Fahrenheit conversion goes to
     * tempFahrenheit and, rounded, to currentTempFormatted.
     */
    public static String currentTemp = "";
    public static String currentTempFormatted = "";
    public static Double tempFahrenheit = 0.0;

    /**
     * One-time setup run on the first draw. It needs the view to already have a parent, because it
     * caches that parent and reads its size.
     */
    private void initResources() {
        appContext = getContext();
        parentView =(View) this.getParent();
        // The parent's size, not this view's, sets the center that all clock parts are drawn
        // around.
        height = parentView.getHeight();
        width = parentView.getWidth();
        // Mode 0 is Context.MODE_PRIVATE; every setting, unlock flag and weather value below is
        // read from this one "CWW" file.
        prefs = appContext.getSharedPreferences("CWW", 0);
        time = new Time();
        resources = appContext.getResources();
        background = resources.getDrawable(R.drawable.goldclock_background_nologo_1440);
        backgroundPlain = resources.getDrawable(R.drawable.goldclock_background_nologo_1440);
        backgroundSixHour = resources.getDrawable(R.drawable.goldclock_background_nologo_1440);
        circle = resources.getDrawable(R.drawable.goldclock_circle_1440);
        circleLarge = resources.getDrawable(R.drawable.goldclock_circle_large_1440);
        circleGold = resources.getDrawable(R.drawable.goldclock_circle_gold_1440);
        circleGoldLarge = resources.getDrawable(R.drawable.goldclock_circle_gold_large_1440);
        secondArrow = resources.getDrawable(R.drawable.goldclock_second_arrow_black_1440);
        secondArrowShadow = resources.getDrawable(R.drawable.goldclock_second_arrow_shadow_1440);
        minuteArrow = resources.getDrawable(R.drawable.goldclock_minute_arrow_1440);
        minuteArrowShadow = resources.getDrawable(R.drawable.goldclock_minute_arrow_shadow_1440);
        hourArrow = resources.getDrawable(R.drawable.goldclock_hour_arrow_1440);
        hourArrowShadow = resources.getDrawable(R.drawable.goldclock_hour_arrow_shadow_1440);
        centerDot = resources.getDrawable(R.drawable.goldclock_center_dot_1440);
        textPaint = new TextPaint();
        displayMetrics = appContext.getResources().getDisplayMetrics();
        screenWidth = displayMetrics.widthPixels;
        screenHeight = displayMetrics.heightPixels;
        typeface = ResourcesCompat.getFont(appContext,R.font.highspeed);

        // Set last, so the onDraw and drawClock guards skip reloading on later frames.
        initialized = true;
    }


    /**
     * Two-argument constructor used when the view is inflated from a layout; drawables are loaded
     * later on the first draw, once a parent exists.
     */
    public GoldClock(Context ctx, AttributeSet attrs) {
        super(ctx, attrs);
    }

    /**
     * Renders one complete frame. It reads the settings, computes the fractional hand positions,
     * optionally scales the canvas, then draws background, circles, weather, text, the three hands
     * with shadows, and the lock overlay. Each save is paired with a restore, so the canvas leaves
     * in the state it arrived.
     */
    public void drawClock(Canvas canvas) {
        if (!initialized) {
            initResources();
        }

        /** GET THE SETTINGS FROM THE PREFERENCE FILE **/

        height = parentView.getHeight();
        // Re-read on each frame so the layout follows changes in the parent's size.
        width = parentView.getWidth();

        goldClockUnlocked = prefs.getBoolean("goldclock",false);

        // Gold Clock Locked //
        allClocksEnabled = prefs.getBoolean("allclocks",false);

        // Cleared before the check below so a stale true from an earlier frame cannot keep the
        // clock unlocked.
        videoActive = false;
        hasVideo = prefs.getBoolean("goldclock_video", false);

        // A watched video unlocks the clock for one day.
        if (!goldClockUnlocked && hasVideo) {
            // The stored unlock time is in epoch seconds (default 0), and 86400 seconds is 24
            // hours. E.g. stored 1000: at now 87399 the gap is 86399 and the clock stays unlocked,
            // at 87400 it expires.
            long premiumTime = prefs.getLong("goldclock_video_time", 0);

            if (TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis()) - premiumTime < 86400) {
                videoActive = true;
            } else {
                videoActive = false;
                // On expiry both keys are cleared, so hasVideo reads false on later frames and
                // this check is skipped until a new unlock is stored.
                prefs.edit().putBoolean("goldclock_video", false).apply();
                prefs.edit().putLong("goldclock_video_time", 0).apply();
            }
        }


        // Default values apply when a key is absent: seconds hand, weather and the six-hour ring
        // are on by default, while location styling, 24-hour time, Fahrenheit and the digital
        // clock are off.
        boolean g_secondsSwitch = prefs.getBoolean("goldclock_secswitch", true);
        String g_secondsBottom = prefs.getString("goldclock_perstext1", "");
        boolean g_weather = prefs.getBoolean("goldclock_showWeather", true);
        boolean g_fahrenheit = prefs.getBoolean("goldclock_fahrenheit", false);
        boolean g_6hour = prefs.getBoolean("goldclock_6hour", true);
        boolean g_showLocation = prefs.getBoolean("goldclock_showLocation", false);
        boolean _is24h = prefs.getBoolean("goldclock_24h", false);
        boolean g_digitalClock = prefs.getBoolean("goldclock_digitalClock", false);
        String weatherAddress = prefs.getString("weatherAddress", "");
        // Re-reading these on every frame also discards the unit suffix that is appended to
        // weatherTemp0 further down, so the suffix never accumulates.
        weatherTemp0 = prefs.getString("weatherText0", "NA");
        weatherTemp1 = prefs.getString("weatherText1", "NA");
        weatherTemp2 = prefs.getString("weatherText2", "NA");
        weatherTemp3 = prefs.getString("weatherText3", "NA");
        weatherTemp4 = prefs.getString("weatherText4", "NA");
        weatherTemp5 = prefs.getString("weatherText5", "NA");
        weatherTemp6 = prefs.getString("weatherText6", "NA");
        weatherIcon0 = prefs.getString("weatherIcon0", "");
        weatherIcon1 = prefs.getString("weatherIcon1", "");
        weatherIcon2 = prefs.getString("weatherIcon2", "");
        weatherIcon3 = prefs.getString("weatherIcon3", "");
        weatherIcon4 = prefs.getString("weatherIcon4", "");
        weatherIcon5 = prefs.getString("weatherIcon5", "");
        weatherIcon6 = prefs.getString("weatherIcon6", "");
        weatherUpdatedTime = prefs.getString("weatherUpdated", "");

        time.setToNow();

        /// ------ Load the clock hands ------ ///
        now = new Date();
        Calendar calendar = Calendar.getInstance();
        int millis = calendar.get(Calendar.MILLISECOND);

        // Fractional values let the hands sweep smoothly. E.g. at 3:15:30.500 this gives seconds
        // 30.5, minutes 15 + 30.5/60 = 15.508.
        double secondFraction = calendar.get(Calendar.SECOND) + (millis * 1.0 / 1000);
        double minuteFraction = calendar.get(Calendar.MINUTE) + (secondFraction / 60);
        // Calendar.HOUR runs 0 to 11, so 3:15:30.5 gives 3 + 15.508/60 = 3.2585 and the hour hand
        // completes one turn every 12 hours.
        double hourFraction = calendar.get(Calendar.HOUR) + (minuteFraction / 60);

        // time.hour is 0 to 23 and feeds the forecast angles; the padded hourString built here is
        // replaced later by the formatter result.
        int hour = time.hour;
        int minute = time.minute;
        int second = time.second;
        String hourString, minuteString;

        // Single digits get a leading zero, e.g. 7 becomes "07".
        if (hour >= 10) {
            hourString = Integer.toString(hour);
        } else {
            hourString = String.format("0%s",hour);
        }

        if (minute >= 10) {
            minuteString = Integer.toString(minute);
        } else {
            minuteString = String.format("0%s", minute);
        }

        // The local doubles shadow the float fields of the same names, so they are copied here for
        // the hand rotations drawn later in this method.
        this.secondFraction = (float) secondFraction;
        this.minuteFraction = (float) minuteFraction;
        this.hourFraction = (float) hourFraction;

        Resources res = appContext.getResources();
        Drawable actualClockInterface = res.getDrawable(R.drawable.goldclock_background_nologo_1440);

        displayMetrics = appContext.getResources().getDisplayMetrics();
        int displayWidth = displayMetrics.widthPixels;
        int displayHeight = displayMetrics.heightPixels;

        int dpWidth = pxToDp(1440);
        int dpHeight = pxToDp(1440);

        int parentWidth = (parentView.getWidth());
        int parentHeight = (parentView.getHeight());

        int centerX = parentWidth / 2;
        int centerY = parentHeight / 2;

        int viewWidth = (this.getWidth());
        int viewHeight = (this.getHeight());

        int centerViewX = viewWidth / 2;
        int centerViewY = viewHeight / 2;

        // All offsets in this method (720, 500, 510, 248 and so on) are in this 1440x1440 design
        // space.
        int drawWidth =  1440;
        int drawHeight = 1440;

        boolean scaled = false;

        // Scale the 1440px clock face down to fit a smaller parent.
        if (parentWidth < 1440 || parentHeight <  1440) {
            float scaleX = parentWidth / (float) drawWidth;
            float scaleY = parentHeight / (float)drawHeight;
            // The smaller factor keeps the whole square face visible. E.g. a 1080x1920 parent
            // gives scaleX 0.75 and scaleY 1.333, so 0.75 is used.
            float scale = (scaleX < scaleY ? scaleX : scaleY);
            // Paired with the restore at the very end, which runs only when scaled is true.
            canvas.save();
            canvas.scale(scale, scale, centerX, centerY);
            scaled = true;
        }

        if (g_weather ){
            if (g_6hour ){
                // A half-size of 720 makes the background exactly 1440x1440 around the parent
                // center.
                backgroundSixHour.setBounds(centerX - 720, centerY - 720,
                        centerX + 720, centerY + 720);
                actualClockInterface = backgroundSixHour;
            } else {
                backgroundPlain.setBounds(centerX - 720, centerY - 720,
                        centerX + 720, centerY + 720);
                actualClockInterface = backgroundPlain;
            }
        } else {
            actualClockInterface.setBounds(centerX - 720, centerY - 720,
                    centerX + 720, centerY + 720);
        }
        actualClockInterface.draw(canvas);

        // Paired with the restore before the hour hand, so the text drawing leaves no leftover
        // canvas state.
        canvas.save();

        Typeface riporno = ResourcesCompat.getFont(appContext,R.font.riporno);
        Typeface saira = ResourcesCompat.getFont(appContext,R.font.saira_medium);

        Paint temperaturePaint = new TextPaint();
        temperaturePaint.setTextAlign(Paint.Align.CENTER);
        temperaturePaint.setAntiAlias(true);

        int smallWidth = circle.getIntrinsicWidth();
        int smallHeight = circle.getIntrinsicHeight();

        // The small forecast circles are drawn 20 px smaller than their intrinsic size, and the
        // large circles below are drawn 50 px smaller than theirs.
        int widthSmall = smallWidth - 20;
        int heightSmall = smallHeight - 20;

        int largeWidth = circleLarge.getIntrinsicWidth();
        int largeHeight = circleLarge.getIntrinsicHeight();
        int drawableSixHourWidth = largeWidth - 50;
        int drawHeightSixHour = largeHeight - 50;


        // Draw background for the Time - Large Circle.
        if (g_digitalClock ){

            if (g_showLocation){
                // The digital-time circle sits 250 px (500 / 2) above center. The circleLarge
                // variant goes with white text when location styling is on, and the gold variant
                // with black text otherwise.
                circleLarge.setBounds(centerX - drawableSixHourWidth / 2, centerY - drawHeightSixHour / 2 - 500 / 2,
                        centerX + drawableSixHourWidth / 2, centerY + drawHeightSixHour / 2 - 500 / 2);
                circleLarge.draw(canvas);
            } else {

                // If NO Location
                circleGold.setBounds(centerX - drawableSixHourWidth / 2, centerY - drawHeightSixHour / 2 - 500 / 2,
                        centerX + drawableSixHourWidth / 2, centerY + drawHeightSixHour / 2 - 500 / 2);
                circleGold.draw(canvas);
            }

        }


        //Weather items
        if (g_weather ) {

            currentTemp = weatherTemp0;
            if (g_fahrenheit) {
                if (!currentTemp .equals("NA")) {
                    // Celsius to Fahrenheit, rounded to a whole number by DecimalFormat("0"), e.g.
                    // "20" gives 68. A string that is neither "NA" nor numeric makes parseDouble
                    // throw NumberFormatException.
                    tempFahrenheit = Double.parseDouble(currentTemp) * 1.8 + 32;
                    currentTempFormatted = new DecimalFormat("0").format(tempFahrenheit);
                } else
                    currentTempFormatted = "NA";
            }

            if (g_showLocation){
                // Mirrors the digital-time circle, placed 250 px below center instead of above it.
                circleLarge.setBounds(centerX - drawableSixHourWidth / 2, centerY - drawHeightSixHour / 2 + 500 / 2,
                        centerX + drawableSixHourWidth / 2, centerY + drawHeightSixHour / 2 + 500 / 2);
                circleLarge.draw(canvas);
                temperaturePaint .setColor(0xFFFFFFFF);
            } else {

                // If NO Location
                circleGold.setBounds(centerX - drawableSixHourWidth / 2, centerY - drawHeightSixHour / 2 + 500 / 2,
                        centerX + drawableSixHourWidth / 2, centerY + drawHeightSixHour / 2 + 500 / 2);
                circleGold.draw(canvas);
                temperaturePaint.setColor(0xFF000000);
            }



            ///IMAGE FOR CURRENT TEMP ///
            if (weatherIcon0 != null && !"".equals(weatherIcon0)) {
                // getIdentifier returns 0 for an unknown name, and getDrawable(0) then throws
                // Resources.NotFoundException, so each stored icon name must match an existing
                // drawable.
                weatherIconDrawable = res.getDrawable(appContext.getResources().getIdentifier(weatherIcon0, "drawable", appContext.getPackageName()));
            }
            if (weatherIcon0 != null && !"".equals(weatherIcon0)) {
                // A 160x160 icon centered 200 px below the clock center, inside the lower circle.
                weatherIconDrawable.setBounds(centerX - 80, centerY + 200 - 80,
                        centerX + 80, centerY + 200 + 80);
                weatherIconDrawable.draw(canvas);
            }



            //////// Main Temp
            int locationY = (height / 2) + 325;

            // weatherTemp0 now holds display text such as "20ºC "; this is only safe because it is
            // re-read from preferences at the start of the next frame.
            if (g_fahrenheit)
                weatherTemp0 = currentTempFormatted + "\u00baF ";
            else
                weatherTemp0 = currentTemp + "\u00baC ";

            temperaturePaint.setTextSize(50);
            temperaturePaint.setTypeface(saira);
            canvas.drawText(weatherTemp0, centerViewX, locationY, temperaturePaint);


            //////// Temp1  ///////

            temperaturePaint.setTextSize(30);
            // Lifts each forecast icon 40 px above its circle center, leaving room for the
            // temperature drawn 55 px below the center.
            int iconHeight = 40;
            temperaturePaint .setColor(0xFFFFFFFF );

            temperaturePaint.setTextSize(40);

            if (g_6hour ) {
                String[] weatherIconList = {
                        weatherIcon1,
                        weatherIcon2,
                        weatherIcon3,
                        weatherIcon4,
                        weatherIcon5,
                        weatherIcon6
                };
                String[] weatherTempList = {
                        weatherTemp1,
                        weatherTemp2,
                        weatherTemp3,
                        weatherTemp4,
                        weatherTemp5,
                        weatherTemp6
                };

                // Place the next six hourly forecasts around the dial.
                for (int i = 0 ; i < 6; i++ ) {

                    // Canvas angles start at 3 o'clock and run clockwise, where dial hour h sits
                    // at (h-3)*30 degrees. Adding 15 degrees gives (hour+i-3)*30+45, i.e. about
                    // 1.5 hour marks past hour+i. E.g. hour 14, i 0: 360+15 = 375 ≡ 15 degrees,
                    // between 3 and 4 o'clock.
                    double angle = Math.toRadians(((  ((hour ) + i - 2)) * 30));
                    // 0.261799 rad is π/12, i.e. 15 degrees.
                    angle = angle + 0.261799;

                    // A 510 px radius from the parent center, truncated to whole pixels. E.g. 15
                    // degrees gives x 492, y 131.
                    int xPos = (int) (510 * Math.cos(angle));
                    int yPos = (int) (510 * Math.sin(angle));

                    // The sixth icon name gates the whole ring: when it is empty, none of the six
                    // forecasts is drawn, even if the others are set.
                    if (weatherIcon6 != null && !"".equals(weatherIcon6) ) {
                        weatherIconDrawable = res.getDrawable(appContext.getResources().getIdentifier(weatherIconList[i], "drawable", appContext.getPackageName()));


                            if (g_showLocation ){
                                circle.setBounds((xPos - widthSmall / 2) + centerX, (yPos - heightSmall / 2) + centerY,
                                        xPos + widthSmall / 2 + centerX, yPos + heightSmall / 2 + centerY);
                                circle.draw(canvas);
                                temperaturePaint. setColor(0xFFFFFFFF );
                            } else {

                                // If NO Location
                                circleGold.setBounds((xPos  - widthSmall / 2) + centerX, (yPos - heightSmall / 2) + centerY,
                                        xPos + widthSmall / 2  + centerX, yPos + heightSmall / 2 + centerY);
                                circleGold.draw(canvas);
                                temperaturePaint. setColor(0xFF000000 );
                            }

                        // Each icon is 80x80, shifted up by iconHeight from its circle center.
                        weatherIconDrawable.setBounds((xPos - 40)  + centerX , ((yPos - 40 + centerY) - iconHeight ),
                                xPos + 40 + centerX, (yPos + 40 + centerY) - iconHeight);

                        weatherIconDrawable.draw(canvas);

                        currentTemp = weatherTempList[i];
                        if (g_fahrenheit) {
                            if (!currentTemp .equals("NA")) {
                                tempFahrenheit = Double.parseDouble(currentTemp) * 1.8 + 32;
                                currentTempFormatted = new DecimalFormat("0").format(tempFahrenheit);
                            } else {
                                currentTempFormatted = "NA";
                            }
                        }

                        if (g_fahrenheit)
                            tempText = currentTempFormatted + "\u00baF ";
                        else tempText = currentTemp + "\u00baC ";

                        // The temperature baseline sits 55 px below the circle center, in the
                        // color chosen with that circle's background.
                        canvas.drawText(tempText, (xPos  + centerX) , (yPos + centerY + 55), temperaturePaint);
                    }
                }
            }
        }

        // Subtracting half of (descent + ascent), where ascent is negative, moves the baseline so
        // the text's vertical middle lands on the canvas center.
        int yPos = (int) ((canvas.getHeight() / 2) - ((temperaturePaint.descent() + temperaturePaint.ascent()) / 2)) ;

        temperaturePaint.setTypeface(riporno);
        temperaturePaint.setColor(0xFF000000 );
        temperaturePaint.setTextSize(40);

        // Personal text line.
        int xDate;
        int clockY;
        // The paint is center-aligned, so xDate is the text's center. With the digital clock on,
        // the line moves 220 px left of the time, and 10 px down when weather is off; otherwise it
        // is centered and 280 px above the middle.
        if (g_digitalClock){
            if (g_weather){
                xDate = centerViewX - 220;
                clockY = yPos;
            } else {
                xDate = centerViewX - 220;
                yPos = yPos + 10;
                clockY = yPos;
            }
        } else {
            xDate = centerViewX;
            yPos = yPos - 280;
            clockY = yPos;
        }

        canvas.drawText(g_secondsBottom, xDate, clockY , temperaturePaint);

        ///////////////
        // TIME  //
        /////////////////
        Date Now = new Date();

        SimpleDateFormat formatter;
        if (_is24h ) {
            // "H" gives 0 to 23 and "h" gives 1 to 12, so 12-hour mode never shows 00.
            formatter = new SimpleDateFormat("H");
        } else {
            formatter = new SimpleDateFormat("h");
        }
        hourString = formatter.format(Now);

        // The formatter yields only digits, so parseInt succeeds; e.g. "9" is padded to "09".
        if(Integer.parseInt(hourString) < 10  ) {
            hourString = String.format("0%s", hourString);
        }

        String timeText = hourString + ":" + minuteString ;

        temperaturePaint.setTypeface(riporno);
        temperaturePaint.setAntiAlias(true);
        temperaturePaint.setTextSize(50);

        temperaturePaint.setColor(0xFF000000 );

        // White text matches the circleLarge background used when location styling is on; the gold
        // circle uses black.
        if (g_showLocation ){
            temperaturePaint.setColor(0xFFFFFFFF);
        }

        int xPos = canvas.getWidth() / 2;
        // 248 px above the vertical middle lines the time up with the digital-time circle placed
        // 250 px above center.
        yPos = (int) ((canvas.getHeight() / 2) - ((temperaturePaint.descent() + temperaturePaint.ascent()) / 2)) - 248;

        if (g_digitalClock){
            // The time is drawn shifted 3 px right and down, and only when the digital clock is
            // enabled.
            canvas.drawText(timeText, xPos + 3, yPos + 3, temperaturePaint);
        }
        temperaturePaint.setColor(0xFF000000 );

        Date currentTime = new Date();

        Paint datePaint = new TextPaint();
        datePaint.setAntiAlias(true);
        datePaint.setTextSize(50);
        temperaturePaint.setColor(0xFF000000 );
        datePaint.setTypeface(saira);
        datePaint.setTextAlign(Paint.Align.CENTER);

        // Closes the save taken before the fonts were loaded.
        canvas.restore();

        // Draw hour arrow shadow, offset from the center.
        canvas.save();

        // Twelve hours make a full turn. E.g. hourFraction 3.2585 gives 97.76 degrees clockwise.
        float rotationAngle = (this.hourFraction / 12) * 360;
        // Rotating the shadows about a pivot 15 px right and down offsets them from the hand. They
        // are drawn before the hands so the hands cover them.
        int shadowX = centerX + 15;
        int shadowY = centerY + 15;
        canvas.rotate(rotationAngle, shadowX, shadowY);

        hourArrow.getIntrinsicWidth();
        hourArrow.getIntrinsicHeight();

        // Bounds are shrunk from the intrinsic size (19 px narrower, 170 px shorter), and the hand
        // and its shadow are centered on their own pivots.
        int widthHour = hourArrowShadow.getIntrinsicWidth() - 19;
        int heightHour = hourArrowShadow.getIntrinsicHeight() - 170;

        /// Draw the hour Arrow shadow
        hourArrowShadow.setBounds(shadowX - widthHour / 2, shadowY - heightHour / 2,
                shadowX + widthHour / 2, shadowY + heightHour / 2);

        // Alpha 140 of 255 draws the shadow at about 55% opacity.
        hourArrowShadow.setAlpha(140);
        hourArrowShadow.draw(canvas);
        canvas.restore();

        // Each shadow and hand gets its own save/restore so the rotations never add up.
        canvas.save();
        rotationAngle = (this.hourFraction / 12) * 360;
        canvas.rotate(rotationAngle, centerX, centerY);
        //Draw hour arrow.
        widthHour = hourArrow.getIntrinsicWidth() - 19;
        heightHour = hourArrow.getIntrinsicHeight() - 170;
        hourArrow.setBounds(centerX - widthHour / 2, centerY - heightHour / 2,
                centerX + widthHour / 2, centerY + heightHour / 2);

        hourArrow.draw(canvas);
        canvas.restore();

        // Draw minute arrow  minuteArrowShadow
        canvas.save();
        // Sixty minutes make a full turn. E.g. 15.508 gives 93.05 degrees.
        rotationAngle = (this.minuteFraction / 60) * 360;
        canvas.rotate(rotationAngle, shadowX, shadowY);

        //Draw minute shadow.
        int frameWidth =  minuteArrowShadow.getIntrinsicWidth() - 11;
        int frameHeight = minuteArrowShadow.getIntrinsicHeight() - 170;
        minuteArrowShadow.setBounds(shadowX - frameWidth / 2, shadowY - frameHeight / 2,
                shadowX + frameWidth / 2, shadowY + frameHeight / 2);
        minuteArrowShadow.setAlpha(140);
        minuteArrowShadow.draw(canvas);
        canvas.restore();

        // Draw minute arrow
        canvas.save();
        rotationAngle = (this.minuteFraction / 60) * 360;
        canvas.rotate(rotationAngle, centerX, centerY);

        //Draw minute arrow.
        frameWidth =  minuteArrow.getIntrinsicWidth() - 11;
        frameHeight = minuteArrow.getIntrinsicHeight() - 170;
        minuteArrow.setBounds(centerX - frameWidth / 2, centerY - frameHeight / 2,
                centerX + frameWidth / 2, centerY + frameHeight / 2);
        minuteArrow.draw(canvas);
        canvas.restore();

        // Paired with the restore after the seconds block, which runs whether or not the second
        // hand is enabled.
        canvas.save();

        // Draw second arrow
        if (g_secondsSwitch ) {
            // 6 degrees per second. E.g. 30.5 gives 183 degrees.
            rotationAngle = (this.secondFraction) * 6;
            canvas.rotate(rotationAngle, shadowX, shadowY);
            //Draw second shadow.
            frameWidth = secondArrowShadow.getIntrinsicWidth() - 8;
            frameHeight = secondArrowShadow.getIntrinsicHeight() - 170;

            secondArrowShadow.setBounds(shadowX - frameWidth / 2, shadowY - frameHeight / 2,
                    shadowX + frameWidth / 2, shadowY + frameHeight / 2);
            secondArrowShadow.setAlpha(140);
            secondArrowShadow.draw(canvas);
            // Each restore here is followed by a new save, so the restore after this block always
            // has a save to match.
            canvas.restore();
            canvas.save();
            rotationAngle = (this.secondFraction) * 6;
            canvas.rotate(rotationAngle, centerX, centerY);

            //Draw Second arrow.
            frameWidth = secondArrow.getIntrinsicWidth() - 8;
            frameHeight = secondArrow.getIntrinsicHeight() - 170;

            secondArrow.setBounds(centerX - frameWidth / 2, centerY - frameHeight / 2,
                    centerX + frameWidth / 2, centerY + frameHeight / 2);

            secondArrow.draw(canvas);
            canvas.restore();
            canvas.save();

            //Draw Center Dot
            frameWidth =  centerDot.getIntrinsicWidth() - 5;
            frameHeight = centerDot.getIntrinsicHeight() - 5;
            centerDot.setBounds(centerX - frameWidth / 2, centerY - frameHeight / 2,
                    centerX + frameWidth / 2, centerY + frameHeight / 2);
            centerDot.draw(canvas);
        }
        canvas.restore();

        //Draw Lock Overlay
        if (!goldClockUnlocked && !videoActive && !allClocksEnabled ) {

            // The lock blinks: shown for 200 frames, hidden for the next 200.
            if (lockFrameCount < 200) {

                Drawable lock = res.getDrawable(R.drawable.locked);
                int lockWidth = lock.getIntrinsicWidth();
                int lockHeight = lock.getIntrinsicHeight();
                lock.setBounds(centerX - lockWidth / 2, centerY - lockHeight / 2, centerX + lockWidth / 2, centerY + lockHeight / 2);
                lock.draw(canvas);
                lockFrameCount = lockFrameCount + 1;
            } else if (lockFrameCount >= 200) {
                lockFrameCount = lockFrameCount + 1;
                if (lockFrameCount >= 400) {
                    lockFrameCount = 0;
                }
            }
        }

        // Restore the scaled canvas.
        if (scaled){
            // Undoes the scale applied at the top, restoring the caller's canvas.
            canvas.restore();
        }
    }


    /**
     * Drives the continuous redraw loop. It loads resources if needed, asks for a weather update
     * on the first frame and periodically after that, draws a frame, and schedules the next one.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        if (!initialized) {
            initResources();
        }
        // Check the weather on the first frame and then every 72000 frames.
        if (drawCounter ==0 || drawCounter > 60 * 20 * 60){
            /** GET THE SETTINGS FROM THE PREFERENCE FILE **/
            boolean g_weather = prefs.getBoolean("goldclock_showWeather", true);

                if (g_weather){
                    long timeGot = prefs.getLong("weatherTimeGot",0);
                    long timePeriod = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis()) - timeGot;
                    boolean weatherOverload = prefs.getBoolean("weatherOverload",false);
                    // 900 seconds (15 minutes) normally, or 7200 seconds (2 hours) when the
                    // weatherOverload preference is set.
                    updatePeriodSec = 60 * 15;
                    if (weatherOverload){
                        updatePeriodSec = 60*120;
                    }
                    if (debugLogging){
                        Log.e("Weather", "timeperiod: " + timePeriod +
                                " timegot: " +  timeGot +
                                " Update Sec: " + updatePeriodSec);
                    }
                    WeatherFetcher.updateLocation (appContext) ;
                }
            // Reset here and incremented just below, so the first-frame test drawCounter == 0
            // never passes again.
            drawCounter = 1;
        }
        drawCounter++;
        drawClock(canvas);
        // Requests another draw right after this one, so the clock animates continuously instead
        // of waiting for an outside invalidate.
        postInvalidate();
    }/// On Draw loop end

}
