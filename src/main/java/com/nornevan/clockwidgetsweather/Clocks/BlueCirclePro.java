/*
 * Draws a clock face with a six-slot weather ring as a custom View, taking every setting and
 * weather value from the "CWW" shared preferences on each frame. onDraw loads resources through
 * initResources on first use, sometimes asks WeatherFetcher for a location and weather update,
 * then calls drawClock and postInvalidate, so the view keeps redrawing itself. drawClock scales
 * the 1440-pixel design to the parent view and layers, in order, the background, the forecast
 * ring, the minute hand, the minute lines, the hour shadow, the hour hand, the time, the current
 * weather or custom text, the date and a blinking lock icon. Static fields such as the weather
 * strings and lockFrames are rewritten or advanced on each frame and are shared by every instance.
 */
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

public class BlueCirclePro extends View {

    public DisplayMetrics displayMetrics;
    public int screenWidth;
    public int screenHeight;

    public TextPaint textPaint;
    public Resources resources;
    public String displayText;
    public Drawable backgroundDrawable;
    public Drawable minuteLines;
    public Drawable minuteHand;
    public Drawable hourShadow;
    public Drawable hourHand;
    public Drawable weatherIcon;
    /**
     * Set in initResources to this view's context and passed to WeatherFetcher.updateLocation;
     * being static, the most recently initialised instance sets it.
     */
    public static Context appContext;
    public Time time;
    public Date currentDate;
    public SimpleDateFormat dateFormat;
    public static boolean debugMode = false;
    public static boolean autoRefresh = true;

    public static Integer delayMillis = 5000, defaultDelayMillis = 5000;
    public static Integer counter = 0;

    public static boolean proPurchased = false;

    // Lock icon state
    public Drawable lockedIcon;
    /**
     * Frame counter for the lock icon, cycling 0 to 399: the icon is drawn while it is below 200
     * and hidden from 200 to 399. Being static, every instance advances the same count.
     */
    public static int lockFrames = 0;

    // Video unlock state
    static CountDownTimer countdownTimer = null;
    /**
     * videoActive is recomputed on every drawClock call, from the video flag and a stored start
     * time in epoch seconds, and lasts 86400 seconds.
     */
    public static boolean videoEnabled;
    public static boolean videoActive;

    public SharedPreferences preferences;
    /**
     * Overwritten from the preferences on each drawClock call. Keys ending in 0 hold the current
     * weather and keys 1 to 6 the forecast slots; "NA" and "" are the values used when a key is
     * missing.
     */
    public static String
            currentWeatherText = "NA", weatherTextDay1 = "NA", weatherTextDay2 = "NA", weatherTextDay3 = "NA", weatherTextDay4 = "NA", weatherTextDay5 = "NA", weatherTextDay6 = "NA",
            currentWeatherIcon = "", weatherIconDay1 = "", weatherIconDay2 = "", weatherIconDay3 = "", weatherIconDay4 = "", weatherIconDay5 = "", weatherIconDay6 = "",
            weatherSummary = "NA", weatherIconCurrent = "", weatherUpdatedTime = "", tempText = "", tempTextFahrenheit = "";
    public static Double tempFahrenheitValue = 0.00;

    /**
     * Fractional clock positions: seconds and minutes each run from 0 up to 60, and hours from 0
     * up to 12 on the 12-hour dial.
     */
    private float secondProgress;
    private float minuteProgress;
    private float hourProgress;

    private int viewWidth = 0;
    private int viewHeight;

    private int reserveA = 0;
    private int reserveB = 0;
    private int reserveC = 0;
    private int reserveD = 0;
    private int reserveE = 0;

    /**
     * Set only at the end of initResources; both onDraw and drawClock check it, so loading runs
     * once per instance.
     */
    private boolean initialized;
    private boolean allClocks;

    /**
     * Counts onDraw calls. A value of 0, or anything above 72000, triggers a weather refresh and
     * resets the count.
     */
    private int weatherRefreshCounter;
    private Handler mainHandler;
    private Typeface typeface;
    private final int fixedId = 123;
    private final int fixedLimit = 10000;
    public boolean running = false;
    private int[] hourNumbers = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11 ,12};
    private Rect bounds = new Rect();

    View parentView;
    Context viewContext;


    /**
     * Only passes through to View; resources are loaded lazily on the first draw, because
     * initResources needs getParent(), which is only set once the view sits in a hierarchy.
     */
    public BlueCirclePro(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Requires initResources to have run, since it uses parentView, preferences, time and the
     * drawables. Every canvas.save() must be matched by a restore(), including the extra scaling
     * save, or later drawing would keep this frame's transforms.
     */
    public void drawClock(Canvas canvas) {
        if (!initialized) initResources();

        // Refreshed on each frame; viewHeight positions the custom text and the date.
        viewHeight = parentView.getHeight();
        viewWidth = parentView.getWidth();

        long now = System.nanoTime();
        // Elapsed nanoseconds divided by nanosPerFrame (1e8 / 60, about 1,666,667): a 16,666,667
        // ns gap gives a frameDelta of about 10.
        frameDelta = (now - lastFrameNanos) / nanosPerFrame;
        lastFrameNanos = now;

        long startTime = System.nanoTime();

        // Read Pro Shared Preferences
        proPurchased = preferences.getBoolean("bluecirclepro", false);
        allClocks = preferences.getBoolean("allclocks", false);

        videoActive = false;
        allClocks = preferences.getBoolean("allclocks", false);
        videoEnabled = preferences.getBoolean("bluecirclepro_video", false);
        // The video unlock is checked only when the clock is not purchased. Example: a stored
        // start of 1000 s stays active until the current time reaches 87400 s. After that both
        // keys are reset, so later frames skip the check.
        if (!proPurchased && videoEnabled) {

            long videoStartTime = preferences.getLong("bluecirclepro_video_time", 0);
            long timeNow = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis());
            if (timeNow - videoStartTime < 86400) {
                videoActive = true;
            } else {
                videoActive = false;
                preferences.edit().putBoolean("bluecirclepro_video", false).apply();
                preferences.edit().putLong("bluecirclepro_video_time", 0).apply();
            }
        }


        // Display options are read on every frame, so a settings change shows on the next redraw
        // without reinitialising.
        boolean secondsVisible = preferences.getBoolean("bluecirclepro_secswitch", true);
        boolean dateVisible = preferences.getBoolean("bluecirclepro_dateswitch", true);
        boolean format24Hours = preferences.getBoolean("bluecirclepro_24h", true);
        String customText = preferences.getString("bluecirclepro_perstext1", "Test");
        boolean weatherVisible = preferences.getBoolean("bluecirclepro_showWeather", true);
        boolean useFahrenheit = preferences.getBoolean("bluecirclepro_fahrenheit", false);
        weatherSummary = preferences.getString("weatherText0", "NA");
        weatherIconCurrent = preferences.getString("weatherIcon0", "");
        boolean show6Hour = preferences.getBoolean("bluecirclepro_6hour", true);

        currentWeatherText = preferences.getString("weatherText0", "NA");
        weatherTextDay1 = preferences.getString("weatherText1", "NA");
        weatherTextDay2 = preferences.getString("weatherText2", "NA");
        weatherTextDay3 = preferences.getString("weatherText3", "NA");
        weatherTextDay4 = preferences.getString("weatherText4", "NA");
        weatherTextDay5 = preferences.getString("weatherText5", "NA");
        weatherTextDay6 = preferences.getString("weatherText6", "NA");

        currentWeatherIcon = preferences.getString("weatherIcon0", "");
        weatherIconDay1 = preferences.getString("weatherIcon1", "");
        weatherIconDay2 = preferences.getString("weatherIcon2", "");
        weatherIconDay3 = preferences.getString("weatherIcon3", "");
        weatherIconDay4 = preferences.getString("weatherIcon4", "");
        weatherIconDay5 = preferences.getString("weatherIcon5", "");
        weatherIconDay6 = preferences.getString("weatherIcon6", "");

        weatherUpdatedTime = preferences.getString("weatherUpdated", "");

        // time supplies the whole hour (0 to 23) and minute for the forecast ring and the text.
        // The Calendar supplies fractional values so the hands move smoothly.
        time.setToNow();
        currentDate = new Date();

        Calendar calendar = Calendar.getInstance();
        // Worked example at 10:15:30.500: milliseconds 0.5, seconds 30.5, minutes 15.508, and
        // Calendar.HOUR gives 10 (range 0 to 11), so hourProgress is 10.2585.
        double milliseconds = calendar.get(Calendar.MILLISECOND) * 1.0D / 1000.0D;
        double seconds = calendar.get(Calendar.SECOND) + milliseconds;
        double minutes = calendar.get(Calendar.MINUTE) + (seconds / 60.0D);
        int calendarHour = calendar.get(Calendar.HOUR);

        int hour = time.hour;
        int minute = time.minute;
        int second = time.second;

        secondProgress = (float) seconds;
        minuteProgress = (float) minutes;
        hourProgress = (float) (calendarHour + (minutes / 60.0D));

        int parentViewWidth = parentView.getWidth();
        int parentViewHeight = parentView.getHeight();
        int centerX = parentViewWidth / 2;
        int centerY = parentViewHeight / 2;

        int clockWidth = getWidth();
        int clockHeight = getHeight();

        // Artwork is laid out for a 1440 by 1440 square. Example: a 720 by 1000 parent gives
        // scaleX 0.5 and scaleY 0.694; the smaller value, 0.5, keeps the dial square and whole.
        // That save is popped at the very end, only when needsScaling is true.
        boolean needsScaling = false;
        int designWidth = 1440;
        int designHeight = 1440;

        if (parentViewWidth < designWidth || parentViewHeight < designHeight) {
            needsScaling = true;
            // Calculate scale factor
            float scaleX = parentViewWidth / (float) designWidth;
            float scaleY = parentViewHeight / (float) designHeight;
            float scaleFactor = Math.min(scaleX, scaleY); // Use min to maintain aspect ratio

            canvas.save();  // Save current state
            canvas.scale(scaleFactor, scaleFactor, centerX, centerY);  // Scale from center
        }

        // Start Drawing
        canvas.save();


        // Background Drawable
        if (secondsVisible) {

            // The save just made is dropped and replaced, so the rotation applies only to the
            // background and is undone at the restore after the draw.
            canvas.restore();
            canvas.save();

            // Rotate the "world" (canvas) so that the drawing (including background) is also rotated
            float angle = secondProgress * 6.0F;  // Calculate angle in degrees
            // Six degrees per second, so the background turns once a minute; 30.5 s gives 183
            // degrees.
            canvas.rotate(angle, centerX, centerY);

            int bkgWidth = backgroundDrawable.getIntrinsicWidth();
            int bkgHeight =  backgroundDrawable.getIntrinsicWidth();

            backgroundDrawable.setBounds(centerX - bkgWidth/2, centerY - bkgHeight/2,
                    centerX + bkgWidth/2, centerY + bkgHeight/2);

        } else {
            // Without seconds the background sits in a fixed 1440-pixel box centred on the parent,
            // with no rotation.
            backgroundDrawable.setBounds(centerX - 720, centerY - 720, centerX + 720, centerY + 720);
        }
        backgroundDrawable.draw(canvas);
        // Each element is wrapped in its own restore/save pair so rotations from one element never
        // carry over to the next.
        canvas.restore();
        canvas.save();

        // Forecast text style
        textPaint.setTextSize(70F);
        textPaint.setTypeface(typeface);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setAntiAlias(true);
        // Forecast text style; the text size is overridden to 50 for the temperatures inside the
        // loop.
        textPaint.setColor(0xff00F0FE);

        if (weatherVisible && show6Hour) {

            String[] weatherIcons = {weatherIconDay1, weatherIconDay2, weatherIconDay3, weatherIconDay4, weatherIconDay5, weatherIconDay6};
            String[] weatherTexts = {weatherTextDay1, weatherTextDay2, weatherTextDay3, weatherTextDay4, weatherTextDay5, weatherTextDay6};

            for (int i = 0; i < 6; i++) {

                // The whole hour (0 to 23) plus the slot index, minus 2, is turned into degrees
                // and then radians. Values above 12 simply wrap, because cos and sin repeat.
                int hourValue = hour + i;
                // Shift the forecast positions back by two hours on the dial
                hourValue = hourValue - 2;

                // Example: hour 14, slot 0 gives hourValue 12, so 360 degrees, or 2π, plus
                // 0.261799. At radius 450 that puts x near 434.7 and y near 116.5: right of centre
                // and slightly down, since canvas y grows downward.
                double angle = Math.toRadians((double)hourValue / 12 * 360) + 0.261799;

                double radius = 450;
                // Compute the position
                double x = Math.cos(angle) * radius;
                double y = Math.sin(angle) * radius;

                // Only the sixth icon is tested, so when it is empty none of the six slots is
                // drawn.
                if (weatherIconDay6 != null) {
                    // Forecast icon
                    if (!"".equals(weatherIconDay6)) {
                        // Icon strings from the preferences are looked up as drawable resource
                        // names in this package.
                        int iconID = viewContext.getResources().getIdentifier(weatherIcons[i], "drawable", viewContext.getPackageName());
                        weatherIcon = resources.getDrawable(iconID);
                        Log.e("bluecirclepro", "wethericons are NOT NULL ****");
                        // A 100-pixel icon box centred on the slot position, raised 30 pixels.
                        weatherIcon.setBounds((int) x - 50 + centerX, (int) y - 50 + centerY - 30, (int) x + 50 + centerX, (int) y + 50 + centerY - 30);
                        weatherIcon.draw(canvas);

                        // Forecast temperature
                        tempText = weatherTexts[i];
                        // Convert to F
                        if (useFahrenheit) if (!tempText.equals("NA")) {
                            // Celsius to Fahrenheit, then rounded by the "#" pattern: "21.4"
                            // becomes 70.52, shown as "71". "NA" passes through, and other text
                            // that is not a number makes parseDouble throw.
                            tempFahrenheitValue = Double.parseDouble(tempText) * 1.8 + 32;
                            DecimalFormat df2 = new DecimalFormat("#");
                            tempTextFahrenheit = df2.format(tempFahrenheitValue);
                        } else tempTextFahrenheit = "NA";
                        else {

                            if (!tempText.equals("NA")) {
                                // In Celsius mode the forecast value is rounded to a whole degree:
                                // "21.6" shows as "22".
                                double doubleTemp = Double.parseDouble(tempText);
                                DecimalFormat df2 = new DecimalFormat("#");
                                tempText = df2.format(doubleTemp);
                            }

                        }

                        if (useFahrenheit)
                            displayText = tempTextFahrenheit + "º" + "F ";
                        else
                            displayText = tempText + "º" + "C ";

                        // Temperature Text
                        textPaint.setTextSize(50F);
                        // The temperature sits 20 pixels right of and 70 pixels below the slot
                        // centre, under its icon.
                        canvas.drawText(displayText, (int)x + centerX + 20, (int)y + centerY + 70, textPaint);
                    }
                } else {
                    Log.e("bluecirclepro", "wethericons are NULL ****");
                }

            }
        }
        canvas.restore();
        canvas.save();

        // Minute Drawable (the minute hand)
        float minuteAngle = minuteProgress / 60.0F * 360.0F;
        canvas.rotate(minuteAngle, centerX, centerY);

        int minuteHandWidth = minuteHand.getIntrinsicWidth();
        int minuteHandHeight = minuteHand.getIntrinsicHeight();
        minuteHand.setBounds(centerX - minuteHandWidth / 2, centerY - minuteHandHeight / 2,
                centerX + minuteHandWidth / 2, centerY + minuteHandHeight / 2);
        minuteHand.draw(canvas);

        canvas.restore();
        canvas.save();

        // Minute Lines Drawable
        int minuteLinesWidth = minuteLines.getIntrinsicWidth();
        int minuteLinesHeight = minuteLines.getIntrinsicHeight();
        minuteLines.setBounds(centerX - minuteLinesWidth / 2, centerY - minuteLinesHeight / 2,
                centerX + minuteLinesWidth / 2, centerY + minuteLinesHeight / 2);
        minuteLines.draw(canvas);

        // Hour Shadow Drawable
        int hourShadowWidth = hourShadow.getIntrinsicWidth();
        int hourShadowHeight = hourShadow.getIntrinsicHeight();
        hourShadow.setBounds(centerX - hourShadowWidth / 2, centerY - hourShadowHeight / 2,
                centerX + hourShadowWidth / 2, centerY + hourShadowHeight / 2);
        hourShadow.draw(canvas);

        canvas.restore();
        canvas.save();

        // Hour Hand Drawable
        float hourAngle = hourProgress / 12.0F * 360.0F;
        canvas.rotate(hourAngle, centerX, centerY);

        int hourHandWidth = hourHand.getIntrinsicWidth();
        int hourHandHeight = hourHand.getIntrinsicHeight();
        hourHand.setBounds(centerX - hourHandWidth / 2, centerY - hourHandHeight / 2,
                centerX + hourHandWidth / 2, centerY + hourHandHeight / 2);
        hourHand.draw(canvas);

        canvas.restore();
        canvas.save();

        // Time text, 24 hours or 12 hours
        if (format24Hours)
            dateFormat = new SimpleDateFormat("H");
        else
            dateFormat = new SimpleDateFormat("h");

        String hourString = dateFormat.format(currentDate);

        if (Integer.parseInt(hourString) < 10)
            hourString = String.format("0%s", hourString);

        // Minutes are padded the same way: 5 becomes "05".
        String minuteString = minute >= 10 ? Integer.toString(minute) : String.format("0%s", Integer.toString(minute));

        String timeString = hourString + ":" + minuteString;
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setAntiAlias(true);
        textPaint.setTextSize(120F);
        textPaint.setColor(0xff00F0FE);
        textPaint.setTypeface(typeface);

        // Draw Time In the Middle
        int x = clockWidth / 2;
        int y = clockHeight / 2;

        // Pushes the time down relative to the hour hand's height: a 1440-pixel hand gives 86
        // pixels with weather shown and 43 without.
        if (weatherVisible) y = y + (int) ((double) hourHandHeight * 0.06);

        if (!weatherVisible) y = y + (int) ((double) hourHandHeight * 0.03);

        canvas.drawText(timeString, x, y, textPaint);

        // Weather Icon and Text
        if (weatherVisible) {

            // Current temperature from "weatherText0". In Celsius mode it is shown as stored,
            // without the rounding the forecast ring applies.
            tempText = currentWeatherText;

            // Convert to F
            if (useFahrenheit) if (!tempText.equals("NA")) {
                tempFahrenheitValue = Double.parseDouble(tempText) * 1.8 + 32;
                DecimalFormat df2 = new DecimalFormat("#");
                tempTextFahrenheit = df2.format(tempFahrenheitValue);
            } else tempTextFahrenheit = "NA";


            if (currentWeatherIcon != null) {
                if (!"".equals(currentWeatherIcon)) {

                    // The drawable is resolved only when an icon name is present; with an empty
                    // name nothing is drawn in the block below.
                    int iconID = viewContext.getResources().getIdentifier(currentWeatherIcon, "drawable", viewContext.getPackageName());
                    weatherIcon = resources.getDrawable(iconID);
                }
            }

            if (currentWeatherIcon != null) {
                if (!"".equals(currentWeatherIcon)) {
                    // Weather Icon
                    int offset = -210;

                    // A 200-pixel icon box centred horizontally, 210 pixels above the dial centre.
                    weatherIcon.setBounds(centerX - 100, centerY - 100 + offset, centerX + 100, centerY + 100 + offset);
                    weatherIcon.draw(canvas);
                }
            }

            // Temperature

            int offset = -130;
            // The current temperature baseline sits 130 pixels above the time, shifted 30 pixels
            // right.
            y = y + offset;

            // Temperature Text
            String t;
            if (useFahrenheit)
                t = tempTextFahrenheit + "º" + "F ";
            else
                t = tempText + "º" + "C ";

            textPaint.setTextSize(80F);
            textPaint.setTypeface(typeface);
            canvas.drawText(t, x + 30, y, textPaint);
            // Leaves the paint at size 50 for the next user of the paint.
            textPaint.setTextSize(50F);

        } else {
            // Show custom text instead

            x = clockWidth / 2;
            // Vertical position comes from the parent's height, horizontal from this view's width;
            // the text goes 140 pixels above centre.
            y = viewHeight / 2;
            int offset;
            offset = -140;
            y = y + offset;
            textPaint.setTextSize(60F);
            textPaint.setTypeface(typeface);
            canvas.drawText(customText, x, y, textPaint);
        }

        // Date
        if (dateVisible) {
            textPaint.setTextSize(50F);
            dateFormat = new SimpleDateFormat("E MMM d");
            // Weekday, abbreviated month and day, upper-cased. Periods are stripped so locales
            // that abbreviate with a dot show none.
            String dateString = dateFormat.format(currentDate).toUpperCase().replace(".", "");

            x = clockWidth / 2;
            y = viewHeight / 2;
            // The date sits 180 pixels below centre with weather shown and 160 without (120 + 40).
            int offset = 120;

            if (weatherVisible) offset += 60;
            y = y + offset;
            if (!weatherVisible) y += 40;
            canvas.drawText(dateString, x, y, textPaint);
        }


        // The lock icon blinks only when the clock is neither purchased, video-unlocked nor
        // unlocked by allclocks: 200 frames shown, then 200 hidden.
        if (!proPurchased && !videoActive && !allClocks) {

            if (lockFrames < 200) {
                Drawable drawable = resources.getDrawable(R.drawable.locked);

                int w = drawable.getIntrinsicWidth();
                int h = drawable.getIntrinsicHeight();

                int w2 = w / 2;
                int h2 = h / 2;

                drawable.setBounds(centerX - w2, centerY - h2, centerX + w2, centerY + h2);

                drawable.draw(canvas);
                lockFrames++;
            } else {
                if (lockFrames >= 200) {
                    // Lock icon hidden; count frames until it shows again
                    lockFrames++;
                    if (lockFrames >= 400) lockFrames = 0;
                }
            }
        }


        // Pop the save left open after the hour hand
        canvas.restore();

        // Restore the canvas to its original state (undo scaling)
        if (needsScaling) {
            canvas.restore();
        }

        long endTime = System.nanoTime();
        // Whole milliseconds of drawing time: 3,400,000 ns gives 3.
        long durationInMs = (endTime - startTime) / 1_000_000;
    }

    /**
     * Must run before any drawing. It takes the context first, then the parent, the private "CWW"
     * preferences and the drawables drawn at the 1440 design size. Finally it marks the instance
     * initialised.
     */
    private void initResources() {

        viewContext = appContext = getContext();

        parentView = (View)getParent();
        viewHeight = parentView.getHeight();
        viewWidth = parentView.getWidth();

        preferences = appContext.getSharedPreferences("CWW", Context.MODE_PRIVATE);
        time = new Time();

        resources = appContext.getResources();

        backgroundDrawable = resources.getDrawable(R.drawable.bluecirclepro_bkg_1440);
        minuteLines = ResourcesCompat.getDrawable(resources, R.drawable.bluecirclepro_minlines_1440, null);
        minuteHand = ResourcesCompat.getDrawable(resources, R.drawable.bluecirclepro_min_1440, null);
        hourShadow = ResourcesCompat.getDrawable(resources, R.drawable.bluecirclepro_hourshadow2_1440, null);
        hourHand = ResourcesCompat.getDrawable(resources, R.drawable.bluecirclepro_hour_1440, null);
        lockedIcon = ResourcesCompat.getDrawable(resources, R.drawable.locked, null);

        textPaint = new TextPaint();
        displayMetrics = appContext.getResources().getDisplayMetrics();
        screenWidth = displayMetrics.widthPixels;
        screenHeight = displayMetrics.heightPixels;

        // Handler bound to the main thread's looper.
        mainHandler = new Handler(Looper.getMainLooper());
        typeface = ResourcesCompat.getFont(appContext, R.font.riporno);
        weatherRefreshCounter = 0;
        initialized = true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (!initialized) {
            initResources();
        }

        // At 60 frames per second, 72000 frames is about 20 minutes between weather requests. The
        // request is skipped when weather display is off, but the counter is still reset.
        if (weatherRefreshCounter == 0 || (weatherRefreshCounter > 72000)) {

            // Bring weather update
            if (preferences.getBoolean("bluecirclepro_showWeather", true)) {
                Log.e("Weather", "Getting Weather from onDraw: " );
                WeatherFetcher.updateLocation(appContext);
            }

            weatherRefreshCounter = 1;

        }
        // Runs right after the reset too, so counting restarts from 2.
        weatherRefreshCounter += 1;
        drawClock(canvas);
        postInvalidate();
    }

    /**
     * Timing fields for frameDelta; lastFrameNanos starts at construction, so the first frame
     * measures the time since the view was created.
     */
    long lastFrameNanos = System.nanoTime();    // last frame time, nanos
    double frameDelta = 0.0;                    // elapsed time in units of nanosPerFrame
    double targetFps = 60.0;                    // target frames per second
    double nanosPerFrame = 100000000.0 / targetFps;  // divisor used for frameDelta
}
