/*
 * Draws an analog chronograph face with hour, minute and second hands, a digital time, date,
 * battery level, a personal text line and an optional weather ring, all laid out in a fixed 1440
 * by 1440 design space scaled down to fit the parent view. onDraw loads resources on first use
 * through initResources, asks WeatherFetcher for a location update on the first frame and then
 * every 72000 frames, calls drawClock, and posts another invalidate so frames keep coming.
 * drawClock rereads every setting and weather string from the "CWW" preferences on each frame into
 * static fields that all instances share. The view must be attached to a parent before the first
 * draw, because initResources and drawClock size and center everything on the parent.
 */
package com.nornevan.clockwidgetsweather.Clocks;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.BatteryManager;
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

public class NornevanChronographPro extends View {

    static CountDownTimer countdownTimer = null;
    /**
     * The weather strings here are static, so every instance of this view shares them; drawClock
     * overwrites them from preferences on each frame.
     */
    public static String lastUpdated = "";    public static String forecastIcon1 = "";
    public static String forecastIcon2 = "";
    public static String forecastIcon3 = "";
    public static String forecastIcon4 = "";
    public static String forecastIcon5 = "";
    public static String forecastIcon6 = "";
    private final int magicNumber = 123;
    private final int maxCount = 10000;
    /**
     * Set only at the end of initResources; both onDraw and drawClock check it before touching
     * parentView, prefs or the drawables.
     */
    public boolean initialized;
    public boolean enabled = false;
    public String forecastTempText;
    public TextPaint textPaint;
    public Drawable plainBackground;
    public Resources resources;
    public SharedPreferences prefs;
    public Typeface highspeedFont;
    public DisplayMetrics displayMetrics;
    public int screenWidth;
    public int screenHeight;
    private Drawable backgroundSixHour;
    private Drawable backgroundTwelveHour;
    public Drawable faceCircle;
    private Drawable hour24Face;
    public Drawable hourHand;
    private Drawable hourShadow;
    public Drawable iconDrawable;
    public Drawable minuteHand;
    private Drawable minuteShadow;
    public Drawable secondHand;
    private Drawable secondShadow;
    public Date now;
    /**
     * Counts onDraw calls; it restarts from 1 on the first frame and after passing 72000, which is
     * when a weather location update is requested.
     */
    private int frameCount;
    /**
     * Hand positions including their fractional part, such as 30.5 seconds, so the hands sweep
     * rather than jump.
     */
    private float fractionalSecond;
    private float fractionalMinute;
    private float fractionalHour;
    /**
     * Starts each frame as the raw Celsius value from weatherText0 and is then rebuilt into the
     * display text with its unit.
     */
    public static String currentTemp = "NA";
    public static String forecastText1 = "NA";    long startNanos = System.nanoTime();
    public static String forecastText2 = "NA";
    public static String forecastText3 = "NA";
    public static String forecastText4 = "NA";
    public static String forecastText5 = "NA";
    public static String forecastText6 = "NA";
    public static String currentIcon = "";
    public static String temperatureValue = "";
    public static String fahrenheitText = "";
    public static Double fahrenheitValue = 0.0;
    public static Integer refreshDelay = 5000;
    public static boolean weatherRefreshing = false;
    /**
     * Static counter that cycles from 0 to 400 across frames; the lock overlay is drawn only while
     * it is below 200.
     */
    public static int lockedFrames = 0;
    /**
     * Gates the Log.e calls in drawClock and onDraw.
     */
    public static boolean debugLog = false;
    private int updateIntervalSec;
    View parentView;
    private Time time;
    private boolean allClocksPro;
    private int viewHeight;
    private int viewWidth;
    double zeroValue = 0;
    double minutesPerHour = 60.0;
    double degreeScale = 100000000.0 / minutesPerHour;
    private int offsetX = 0;
    private int offsetY = 0;
    private int scrollX = 0;
    private int scrollY = 0;
    private int ticks = 0;

    /**
     * Only passes through to View; resources are loaded lazily on the first draw, when getParent()
     * can return the enclosing view.
     */
    public NornevanChronographPro(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Static, so it holds the context of whichever instance ran initResources last; it is this
     * view's context, not the application context.
     */
    public static Context appContext;

    /**
     * Registering a null receiver for the sticky ACTION_BATTERY_CHANGED broadcast returns the
     * latest battery intent without subscribing to updates. The percentage is level divided by
     * scale, times 100 and truncated; for example level 45 with scale 100 gives 0.45 and then 45.
     */
    public static int getBatteryLevel(Context context) {
        Intent batteryIntent = context.getApplicationContext().registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        int level = batteryIntent != null ? batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) : -1;
        int scale = batteryIntent != null ? batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1) : -1;

        float batteryPct = level / (float) scale;

        return (int) (batteryPct * 100);
    }

    /**
     * Caches the parent, the "CWW" preferences, every drawable, the paint and the font, then marks
     * the view initialized. It dereferences the parent directly, so it must run only after the
     * view is attached.
     */
    private void initResources() {

        appContext = getContext();
        // The parent's size and center drive all layout; drawClock rereads its width and height on
        // each frame.
        parentView = (View) getParent();
        viewHeight = parentView.getHeight();
        viewWidth = parentView.getWidth();

        prefs = appContext.getSharedPreferences("CWW", Context.MODE_PRIVATE);

        time = new Time();

        resources = appContext.getResources();

        // All three backgrounds load the same drawable resource, so the six-hour or twelve-hour
        // choice only changes which instance gets bounds and is drawn.
        plainBackground = resources.getDrawable(R.drawable.byteninechronographpro_bkg_weather_no7_1440);
        backgroundTwelveHour = resources.getDrawable(R.drawable.byteninechronographpro_bkg_weather_no7_1440);
        backgroundSixHour = resources.getDrawable(R.drawable.byteninechronographpro_bkg_weather_no7_1440);

        faceCircle = resources.getDrawable(R.drawable.byteninechronographpro_circle_1440);


        secondHand = resources.getDrawable(R.drawable.byteninechronographpro_sec_1440);
        secondShadow = resources.getDrawable(R.drawable.byteninechronographpro_sec_shadow_1440);

        minuteHand = resources.getDrawable(R.drawable.byteninechronographpro_min_w_1440);
        minuteShadow = resources.getDrawable(R.drawable.byteninechronographpro_min_shadow_1440);

        hourHand = resources.getDrawable(R.drawable.byteninechronographpro_hour_w_1440);
        hourShadow = resources.getDrawable(R.drawable.byteninechronographpro_hour_shadow_1440);


        hour24Face = resources.getDrawable(R.drawable.byteninechronographpro_24hour_1440);

        textPaint = new TextPaint();

        displayMetrics = appContext.getResources().getDisplayMetrics();

        screenWidth = displayMetrics.widthPixels;
        screenHeight = displayMetrics.heightPixels;

        highspeedFont = ResourcesCompat.getFont(appContext, R.font.highspeed);

        initialized = true;
    }

    /**
     * Divides by the system display density and truncates; 1440 px at density 3.0 gives 480.
     */
    public static int pxToDp(int px) {
        DisplayMetrics displayMetrics = Resources.getSystem().getDisplayMetrics();
        return (int) (px / displayMetrics.density);
    }

    public static boolean proPurchased = false;
    public static boolean videoUnlocked = false;
    public static boolean videoPref = false;

    /**
     * Reads settings and weather from preferences, computes fractional hand positions, then draws
     * in layers: background, weather icon and temperature, forecast ring, personal text, battery,
     * digital time, date, hand shadows with hands, and finally the lock overlay. Each hand gets
     * its own save and restore so rotations do not add up.
     */
    public void drawClock(Canvas canvas) {

        if(!initialized) initResources();

        // Reread on each frame so a resized parent is picked up without reinitializing.
        viewHeight = parentView.getHeight();
        viewWidth = parentView.getWidth();

        // Unlock flags are read on every frame, so a change written to preferences takes effect on
        // the next draw.
        proPurchased = prefs.getBoolean("byteninechronographpro", false);
        allClocksPro = prefs.getBoolean("allclocks", false);
        // Cleared each frame; only the activation check below can set it to true.
        videoUnlocked = false;
        videoPref = prefs.getBoolean("byteninechronographpro_video", false);

        //check to see if video activation has expired
        if (!proPurchased && videoPref) {
            // The activation time is stored in seconds; a missing value reads as 0.
            long videoActTime = prefs.getLong("byteninechronographpro_video_time", 0);
            long currentTime = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis());

            // The window is 86400 seconds; activated at T, the clock is unlocked through T+86399,
            // and at T+86400 both preference entries are reset.
            if (currentTime - videoActTime < 60 * 60 * 24) {
                //activated
                videoUnlocked = true;

            } else {
                //expired
                videoUnlocked = false;
                prefs.edit().putBoolean("byteninechronographpro_video", false).apply();
                prefs.edit().putLong("byteninechronographpro_video_time", 0).apply();

            }
        }

        // Defaults are chosen for a first run: seconds hand on, weather on, six-hour ring on,
        // Celsius, 12-hour time, no location.
        boolean secSwitch = prefs.getBoolean("byteninechronographpro_secswitch", true);

        String perstext1 = prefs.getString("byteninechronographpro_perstext1", "");
        boolean showWeather = prefs.getBoolean("byteninechronographpro_showWeather", true);
        boolean fahrenheit = prefs.getBoolean("byteninechronographpro_fahrenheit", false);
        boolean sixHour = prefs.getBoolean("byteninechronographpro_6hour", true);
        boolean showLocation = prefs.getBoolean("byteninechronographpro_showLocation", false);
        boolean display24Hour = prefs.getBoolean("byteninechronographpro_24h", false);


        //Weather stuff
        String weatherAddress = prefs.getString("weatherAddress", "");
        // Index 0 is the current condition and 1 to 6 are the forecast slots; the defaults "NA"
        // and "" are what later code tests to skip conversion and icons.
        currentTemp = prefs.getString("weatherText0", "NA");
        forecastText1 = prefs.getString("weatherText1", "NA");
        forecastText2 = prefs.getString("weatherText2", "NA");
        forecastText3 = prefs.getString("weatherText3", "NA");
        forecastText4 = prefs.getString("weatherText4", "NA");
        forecastText5 = prefs.getString("weatherText5", "NA");
        forecastText6 = prefs.getString("weatherText6", "NA");
        currentIcon = prefs.getString("weatherIcon0", "");
        forecastIcon1 = prefs.getString("weatherIcon1", "");
        forecastIcon2 = prefs.getString("weatherIcon2", "");
        forecastIcon3 = prefs.getString("weatherIcon3", "");
        forecastIcon4 = prefs.getString("weatherIcon4", "");
        forecastIcon5 = prefs.getString("weatherIcon5", "");
        forecastIcon6 = prefs.getString("weatherIcon6", "");
        lastUpdated = prefs.getString("weatherUpdated", "");

        // Time and Calendar are both read: Calendar feeds the fractional hand angles, while Time
        // gives the integer hour and minute used for text and the forecast ring.
        time.setToNow();
        now = new Date();
        Calendar cal = Calendar.getInstance();
        int millis = cal.get(Calendar.MILLISECOND);


        // Each unit adds the next smaller one as a fraction; at 10:15:30.500, second is 30.5,
        // minute is 15 + 30.5/60 = 15.5083 and hour is 10 + 15.5083/60 = 10.2585. Calendar.HOUR
        // runs 0 to 11, so hour stays below 12.
        double milliSec = millis * 1.00 / 1000.00;
        double second = (double) cal.get(Calendar.SECOND) + milliSec;
        double minute = ((double) cal.get(Calendar.MINUTE) + second / 60);
        double hour = ((double) cal.get(Calendar.HOUR) + minute / 60);

        // Time.hour is 0 to 23 and is used as the anchor for the forecast ring.
        int hours = time.hour;
        int minutes = time.minute;
        int seconds = time.second;

        String hoursText = "";
        if (hours >= 10) {
            hoursText = Integer.toString(hours);
        } else {
            hoursText = String.format("0%s", hours);
        }
        // Zero-padded so 7 becomes "07"; this string supplies the minutes of the digital time.
        String minutesText = "";
        if (minutes >= 10) {
            minutesText = Integer.toString(minutes);
        } else {
            minutesText = String.format("0%s", minutes);
        }

        fractionalMinute = (float) minute;
        fractionalHour = (float) hour;
        fractionalSecond = (float) second;

        Resources res = this.appContext.getResources();
        // Starts as a freshly loaded plain background; it is only replaced when weather is shown.
        Drawable bg = res.getDrawable(R.drawable.byteninechronographpro_bkg_weather_no7_1440);

        // The circle's intrinsic size centers each forecast slot circle on its ring position.
        int faceWidth = faceCircle.getIntrinsicWidth();
        int faceHeight = faceCircle.getIntrinsicHeight();

        DisplayMetrics displayMetrics = this.appContext.getResources().getDisplayMetrics();
        this.displayMetrics = displayMetrics;
        int screenWidth = displayMetrics.widthPixels;
        int screenHeight = displayMetrics.heightPixels;

        int screenWidthDp = pxToDp(1440);
        int screenHeightDp = pxToDp(1440);

        // Artwork is centered on the parent's center, while several text lines use this view's own
        // center instead.
        int currentwidth = parentView.getWidth();
        int currentheight = parentView.getHeight();
        int currentwidthCtr = currentwidth / 2;
        int currentheightCtr = currentheight / 2;

        int width = getWidth();
        int height = getHeight();
        int widthCtr = width / 2;
        int heightCtr = height / 2;

        float canvasWidth = currentwidth;
        float canvasHeight = currentheight;
// Scale the canvas to fit into a canvas of fixed size

        float designWidth = 1440;
        float designHeight = 1440;
        // Uniform scale keeps the square design undistorted; a 720 by 1080 parent gives scaleX 0.5
        // and scaleY 0.75, so scale is 0.5.
        float scaleX = canvasWidth / designWidth;
        float scaleY = canvasHeight / designHeight;
        float scale = Math.min(scaleX, scaleY);
        boolean isScaled = false;
        // Scaling applies only when a side is smaller than 1440; larger canvases draw the design
        // at its native pixel size around the center.
        if (canvasWidth < designWidth || canvasHeight < designHeight) {
            isScaled = true;

            // Scaling about the parent center keeps the 1440 square centered; this save is matched
            // by the isScaled restore at the end.
            canvas.save();
            canvas.scale(scale, scale, currentwidthCtr, currentheightCtr);
        }

        if (showWeather) {
            if (sixHour) {

                // The bounds form a 1440 square centered on the parent center, in design
                // coordinates.
                backgroundSixHour.setBounds(currentwidthCtr - (1440 / 2), currentheightCtr - (1440 / 2), currentwidthCtr + (1440 / 2), currentheightCtr + (1440 / 2));
                bg = backgroundSixHour;
            } else {

                backgroundTwelveHour.setBounds(currentwidthCtr - (1440 / 2), currentheightCtr - (1440 / 2), currentwidthCtr + (1440 / 2), currentheightCtr + (1440 / 2));
                bg = backgroundTwelveHour;
            }
        } else {
            //plain background
            bg.setBounds(currentwidthCtr - (1440 / 2), currentheightCtr - (1440 / 2), currentwidthCtr + (1440 / 2), currentheightCtr + (1440 / 2));

        }

        // Draw background
        bg.draw(canvas);
        // Opens the state that the day-of-month rotation later changes; the restores further down
        // remove that rotation before the hands are drawn.
        canvas.save();

        Typeface font = ResourcesCompat.getFont(this.appContext, R.font.highspeed);
        Typeface mplusFont = ResourcesCompat.getFont(this.appContext, R.font.sarpanch_regular);

        Paint txtPaint = new TextPaint();
        // With CENTER alignment, every x passed to drawText is the horizontal middle of the text.
        txtPaint.setTextAlign(Paint.Align.CENTER);
        txtPaint.setAntiAlias(true);


        //TEMPERATURE
        if (showWeather) {
            temperatureValue = currentTemp;

            // The value must be "NA" or text that Double.parseDouble accepts. Conversion is 9/5·C
            // + 32, and DecimalFormat "0" rounds to a whole number: 21.5 gives 70.7, shown as
            // "71".
            if (fahrenheit) {
                if (!temperatureValue.equals("NA")) {
                    double tempDouble = Double.parseDouble(temperatureValue);
                    fahrenheitValue = ((9.0 / 5.0) * tempDouble) + 32.0;
                    DecimalFormat df = new DecimalFormat("0");
                    fahrenheitText = df.format(fahrenheitValue);
                } else {
                    fahrenheitText = "NA";
                }

            }
            // The icon name is looked up as a drawable resource in this package, so it must match
            // an existing drawable's name.
            if (currentIcon != null && !"".equals(currentIcon)) {
                iconDrawable = res.getDrawable(this.appContext.getResources().getIdentifier(currentIcon, "drawable", this.appContext.getPackageName()));
            }
            if (currentIcon != null && !"".equals(currentIcon)) {
                // A 160 px icon centered horizontally, its center 220 px below the parent center.
                iconDrawable.setBounds(currentwidthCtr - (160 / 2), (currentheightCtr - (160 / 2)) + 220, currentwidthCtr + (160 / 2), (currentheightCtr + (160 / 2)) + 220);
                iconDrawable.draw(canvas);
            }

            // Overwriting the static value here is harmless because it is reloaded from
            // weatherText0 on the next frame.
            currentTemp = "";
            // Uses the parent height, not design coordinates; a 1440 px tall parent puts the
            // temperature baseline at 1080.
            int textVerticalAdjust = viewHeight / 2 + 360;

            if (fahrenheit) {
                currentTemp += new StringBuilder()
                        .append(fahrenheitText).append("\u00BA")
                        .append("F ")
                        .toString();
            } else {
                currentTemp += new StringBuilder()
                        .append(temperatureValue).append("\u00BA")
                        .append("C ")
                        .toString();
            }


            //Add temperature text and location
            txtPaint.setTextSize(60);
            txtPaint.setTypeface(mplusFont);
            txtPaint.setColor(0xffffffff);
            canvas.drawText(currentTemp, widthCtr, textVerticalAdjust, txtPaint);

            //Add Location
            txtPaint.setTextSize(40);
            txtPaint.setColor(0xddffffff);
            int locOffset = -520;

            if (showLocation) {
                canvas.drawText(weatherAddress, widthCtr, textVerticalAdjust + locOffset, txtPaint);
            }

            //Do Icons and forecast text
            txtPaint.setTextSize(45);
            // Only six-hour mode draws forecast slots; in twelve-hour mode only the background
            // marks the weather view.
            if (sixHour) {
                // 6 Hour forecast
                int radius = 580;
                String[] forecastIcons = {forecastIcon1, forecastIcon2, forecastIcon3, forecastIcon4, forecastIcon5, forecastIcon6};
                String[] forecastText = {forecastText1, forecastText2, forecastText3, forecastText4, forecastText5, forecastText6};

                for (int i = 0; i < 6; i++) {  // Loop six times
                    // Slots start two hours before the current hour; at hours = 14, slot 0 is hour
                    // 12, a fraction of 1.0 and 360 degrees, and slot 2 is hour 14, 420 degrees,
                    // which lands where 2 o'clock does. With y pointing down, angle 0 is the right
                    // side and angles grow clockwise.
                    int hourofday = hours + i - 2;

                    double hourFraction = hourofday / 12.0;
                    double angleDegrees = (hourFraction * 360.0);
                    double angleRadians = Math.toRadians(angleDegrees);
                    // Every slot is moved by the same fixed 0.261799 radians along the ring.
                    double labelAngleOffset = 0.261799;
                    double angledRadiansNew = angleRadians + labelAngleOffset;

                    // Cosine gives x and sine gives y, so each slot sits 580 px from the parent
                    // center at its angle.
                    double yPosition = radius * Math.sin(angledRadiansNew);
                    double xPosition = radius * Math.cos(angledRadiansNew);

                    // The whole ring is drawn only once the sixth icon is non-empty; each slot's
                    // icon name must then resolve to a drawable.
                    if (forecastIcon6 != null && !"".equals(forecastIcon6)) {

                        iconDrawable = res.getDrawable(this.appContext.getResources().getIdentifier(forecastIcons[i], "drawable", this.appContext.getPackageName()));
                        // The shared faceCircle drawable has its bounds moved for every slot
                        // before it is drawn.
                        faceCircle.setBounds((currentwidthCtr - faceWidth / 2) + (int) xPosition, (currentheightCtr - faceHeight / 2) + (int) yPosition, (currentwidthCtr + faceWidth / 2) + (int) xPosition, (currentheightCtr + faceHeight / 2) + (int) yPosition);
                        faceCircle.draw(canvas);

                        // An 80 px icon raised 40 px above the slot center; the temperature is
                        // drawn 55 px below it.
                        iconDrawable.setBounds((currentwidthCtr - 80 / 2) + (int) xPosition, (currentheightCtr - 80 / 2) + (int) yPosition - 40, (currentwidthCtr + 80 / 2) + (int) xPosition, (currentheightCtr + 80 / 2) + (int) yPosition - 40);
                        iconDrawable.draw(canvas);

                        // Each forecast value goes through the same "NA" check and
                        // Celsius-to-Fahrenheit rounding as the current temperature.
                        temperatureValue = forecastText[i];

                        if (fahrenheit) {
                            if (!temperatureValue.equals("NA")) {
                                double tempDouble = Double.parseDouble(temperatureValue);
                                fahrenheitValue = ((9.0 / 5.0) * tempDouble) + 32.0;
                                DecimalFormat df = new DecimalFormat("0");
                                fahrenheitText = df.format(fahrenheitValue);
                            } else {
                                fahrenheitText = "NA";
                            }
                        }
                        forecastTempText = "";
                        if (fahrenheit) {
                            forecastTempText += new StringBuilder()
                                    .append(fahrenheitText).append("\u00BA")
                                    .append("F ")
                                    .toString();
                        } else {
                            forecastTempText += new StringBuilder()
                                    .append(temperatureValue).append("\u00BA")
                                    .append("C ")
                                    .toString();
                        }

                        canvas.drawText(forecastTempText, (currentwidthCtr) + (int) xPosition, (currentheightCtr) + (int) yPosition + 55, txtPaint);
                    }
                }
            }
        } //End showWeather



        // The -(descent + ascent)/2 term centers text vertically on the canvas middle; the metrics
        // come from the paint's size before it changes to 50, so they depend on which weather
        // branch ran.
        int yPos = (int) ((canvas.getHeight() / 2) - ((txtPaint.descent() + txtPaint.ascent()) / 2)) + 200;
        txtPaint.setTypeface(mplusFont);
        txtPaint.setColor(0xff7ef8ff);
        txtPaint.setTextSize(50);
        // The personal text sits 590 px above yPos, that is, about 390 px above the canvas middle.
        canvas.drawText(perstext1, widthCtr, yPos - 590, txtPaint);


        //battery level
        Typeface sysFont = ResourcesCompat.getFont(this.appContext, R.font.highspeed);

        txtPaint.setTypeface(sysFont);

        // Read each frame from the sticky battery broadcast, so the number follows the charge
        // level without a listener.
        int battLevel = getBatteryLevel(appContext);

        String batteryLevel = "" + battLevel;

        int textWidth = (int) txtPaint.measureText(batteryLevel);
        // The battery text is centered 300 px left of the canvas middle; its vertical metrics are
        // taken before the size changes to 60.
        int xPos = ((canvas.getWidth() / 2)) - 300 ;
        int yPosBattery = (int) ((canvas.getHeight() / 2) - ((txtPaint.descent() + txtPaint.ascent()) / 2)) - 0 ;
        txtPaint.setTextSize(60);
        canvas.drawText(batteryLevel, xPos, yPosBattery, txtPaint);



        Date dateNow = new Date(); // Find today's date

        String timeBig = "";
        String hoursSmall;

        // Pattern "H" gives 0 to 23 and "h" gives 1 to 12; minutes come from Time, not from this
        // Date.
        if (display24Hour) {
            hoursSmall = (new SimpleDateFormat("H")).format(dateNow);
        } else {
            hoursSmall = (new SimpleDateFormat("h")).format(dateNow);
        }


        String minuteSmall = minutesText;

        // Pads single-digit hours, so 9:05 shows as "09:05" in both modes.
        if (Integer.parseInt(hoursSmall) < 10) {
            hoursSmall = String.format("0%s", hoursSmall);
        }
        timeBig = hoursSmall + ":" + minuteSmall;
        txtPaint.setTypeface(sysFont);
        txtPaint.setAntiAlias(true);
        float timeSize;

            timeSize = 95;

        txtPaint.setTextSize(timeSize);
        int shadowColor = 0x337ef8ff;
        // The time is drawn twice: first in a faint color shifted 3 px right and down as a shadow,
        // then in full color on top.
        txtPaint.setColor(shadowColor);
        int xPosTime = (canvas.getWidth() / 2);
        int yPosTime = (int) ((canvas.getHeight() / 2) - ((txtPaint.descent() + txtPaint.ascent()) / 2)) - 278;
        canvas.drawText(timeBig, xPosTime + 3, yPosTime + 3, txtPaint);
        txtPaint.setColor(0xff7ef8ff);
        canvas.drawText(timeBig, xPosTime, yPosTime, txtPaint);

        Date dateTodayo = new Date(); // Find today's date
        Paint paint7 = new TextPaint();
        paint7.setAntiAlias(true);
        paint7.setTextSize(50);
        paint7.setColor(0xff7ef8ff);
        paint7.setTypeface(sysFont);
        paint7.setTextAlign(Paint.Align.CENTER);
        // Day of month, drawn 315 px right of the canvas middle and rotated 30 degrees about its
        // own anchor; the rotation stays until the next restore.
        String date11 = (new SimpleDateFormat("d")).format(dateTodayo);
        int textWidth11 = (int) txtPaint.measureText(date11);
        int xPos7 = ((canvas.getWidth() / 2)) + 315;
        int yPos7 = (canvas.getHeight() / 2) + (300 - 95);
        if (debugLog)
            Log.e("grey-clockwidget", "xpos7: " + xPos7 + " yPos7: " + yPos7);
        canvas.rotate(30f, xPos7, yPos7);
        canvas.drawText(date11, xPos7, yPos7, paint7);


        // With weather hidden, the weekday abbreviation is drawn large, 110 px below yPos, after
        // first dropping the date rotation; periods are removed from it.
        if (!showWeather) {

            // Pops the state saved before the date rotation and saves again so the restore that
            // follows still has a state to pop.
            canvas.restore();
            canvas.save();

            String dateInfo = (new SimpleDateFormat("EEE"))
                    .format(dateTodayo);
            String m = dateInfo;
            m = m.replace(".", "");

            int xPos4 = (canvas.getWidth() / 2);
            int yPos4 = yPos + 110;
            paint7.setTextSize(110);
            canvas.drawText(m, xPos4, yPos4, paint7);


        }
        // Clears the date rotation so the hands rotate only about their own pivots.
        canvas.restore();
        canvas.save();

        // shadows are drawn offset by 15px from the center
        int shadowPivotX = currentwidthCtr + 15;
        int shadowPivotY = currentheightCtr + 15;

        // Hour angle is fractionalHour/12 of a turn; 10.2585 gives about 307.75 degrees.
        canvas.rotate(fractionalHour / 12.0F * 360.0F, shadowPivotX, shadowPivotY);

        int hourHandFaceWidth = hourHand.getIntrinsicWidth();
        int hourHandFaceHeight = hourHand.getIntrinsicHeight();

        int hsShadowWidth = hourShadow.getIntrinsicWidth();
        int hsShadowHeight = hourShadow.getIntrinsicHeight();


        hourShadow.setBounds(shadowPivotX - (hsShadowWidth / 2), shadowPivotY - (hsShadowHeight / 2), shadowPivotX + (hsShadowWidth / 2), shadowPivotY + (hsShadowHeight / 2));
        // Alpha 140 of 255 lets the background show through the shadow.
        hourShadow.setAlpha(140);

        hourShadow.draw(canvas);
        canvas.restore();

        canvas.save();
        // The hand is centered on the pivot, so its drawable's center is the point it turns about.
        canvas.rotate(fractionalHour / 12.0F * 360.0F, currentwidthCtr, currentheightCtr);

        hourHandFaceWidth = hourHand.getIntrinsicWidth();
        hourHandFaceHeight = hourHand.getIntrinsicHeight();


        hourHand.setBounds(currentwidthCtr - (hourHandFaceWidth / 2), currentheightCtr - (hourHandFaceHeight / 2), currentwidthCtr + (hourHandFaceWidth / 2), currentheightCtr + (hourHandFaceHeight / 2));

        hourHand.draw(canvas);
        canvas.restore();

        canvas.save();
        // Minute angle is fractionalMinute/60 of a turn; 15.5083 gives about 93.05 degrees.
        canvas.rotate(fractionalMinute / 60.0F * 360.0F, shadowPivotX, shadowPivotY);
        int smmShadowWidth = minuteShadow.getIntrinsicWidth();
        int smmShadowHeight = minuteShadow.getIntrinsicHeight();

        minuteShadow.setBounds(shadowPivotX - (smmShadowWidth / 2), shadowPivotY - (smmShadowHeight / 2), shadowPivotX + (smmShadowWidth / 2), shadowPivotY + (smmShadowHeight / 2));
        minuteShadow.setAlpha(140);
        minuteShadow.draw(canvas);
        canvas.restore();

        canvas.save();
        canvas.rotate(fractionalMinute / 60.0F * 360.0F, currentwidthCtr, currentheightCtr);
        int minuteHandFaceWidth = minuteHand.getIntrinsicWidth();
        int minuteHandFaceHeight = minuteHand.getIntrinsicHeight();
        minuteHand.setBounds(currentwidthCtr - (minuteHandFaceWidth / 2), currentheightCtr - (minuteHandFaceHeight / 2), currentwidthCtr + (minuteHandFaceWidth / 2), currentheightCtr + (minuteHandFaceHeight / 2));
        minuteHand.draw(canvas);
        canvas.restore();
        canvas.save();

        if (secSwitch) {

            // Six degrees per second; 30.5 seconds gives 183 degrees, and the millisecond part
            // makes the hand sweep.
            canvas.rotate(fractionalSecond * 6, shadowPivotX, shadowPivotY);

            int ssShadowWidth = secondShadow.getIntrinsicWidth();
            int ssShadowHeight = secondShadow.getIntrinsicHeight();


            secondShadow.setBounds(shadowPivotX - (ssShadowWidth / 2), shadowPivotY - (ssShadowHeight / 2), shadowPivotX + (ssShadowWidth / 2), shadowPivotY + (ssShadowHeight / 2));
            secondShadow.setAlpha(140);
            secondShadow.draw(canvas);

            canvas.restore();
            canvas.save();

            canvas.rotate(fractionalSecond * 6, currentwidthCtr, currentheightCtr);
            int secondHandFaceWidth = secondHand.getIntrinsicWidth();
            int secondHandFaceHeight = secondHand.getIntrinsicHeight();
            secondHand.setBounds(currentwidthCtr - (secondHandFaceWidth / 2), currentheightCtr - (secondHandFaceHeight / 2), currentwidthCtr + (secondHandFaceWidth / 2), currentheightCtr + (secondHandFaceHeight / 2));
            secondHand.draw(canvas);
            canvas.restore();
            canvas.save();

        }



                // The overlay shows only when none of the purchase, 24-hour video or all-clocks
                // flags is set. Since lockedFrames is static, the on and off phases are shared by
                // all instances: frames 0 to 199 draw the lock, 200 to 399 skip it, then the count
                // resets to 0.
                if (!proPurchased && !videoUnlocked && !allClocksPro){
                    Drawable lockedImage;
                    if (lockedFrames < 200  ) {
                        lockedImage = res.getDrawable(R.drawable.locked);
                        int lockedWidth = lockedImage.getIntrinsicWidth();
                        int lockedHeight = lockedImage.getIntrinsicHeight();
                        lockedImage.setBounds(currentwidthCtr - (lockedWidth / 2), currentheightCtr - (lockedHeight / 2), currentwidthCtr + (lockedWidth / 2), currentheightCtr + (lockedHeight / 2));
                        lockedImage.draw(canvas);
                        ++lockedFrames;
                    }else {
                        if (lockedFrames >= 200) {
                            if (++lockedFrames >= 400) {
                                lockedFrames = 0;
                            }
                        }
                    }
                }
            if (isScaled) {
                canvas.restore();
            }
    }

    /**
     * Each frame optionally requests a weather location update, draws the clock, and posts the
     * next invalidate, so the view animates continuously for as long as it is drawn.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        if(!initialized) initResources();


        // The update runs on the first frame and whenever the counter passes 72000; at 60 frames
        // per second that is about every 20 minutes.
        if ((this.frameCount == 0) || (this.frameCount > 72000)) {

            if (prefs.getBoolean("byteninechronographpro_showWeather", true)) {
                long timeGot = prefs.getLong("weatherTimeGot", 0);
                long currentTime = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis());

                boolean weatherOverload = prefs.getBoolean("weatherOverload", false);
                // 900 seconds normally and 7200 when weatherOverload is set; in this method the
                // value only feeds the debug log.
                updateIntervalSec = 60 * 15;

                if (weatherOverload) {
                    updateIntervalSec = 60 * 120;
                }

                if (debugLog)
                    Log.e("Weather", "timeperiod: " + (currentTime - timeGot) + " timegot: " + timeGot + " Update Sec: " + updateIntervalSec);
                // drawClock reads weather only from the weatherText and weatherIcon preference
                // keys, not from anything returned here.
                WeatherFetcher.updateLocation(appContext);


            }
            // Set to 1 and then incremented to 2, so the zero check above matches only the very
            // first frame.
            this.frameCount = 1;
        }
        this.frameCount += 1;
        this.drawClock(canvas);
        // Asking for another draw after every frame keeps the second hand sweeping and the frame
        // and lock counters advancing.
        this.postInvalidate();

        }

}
