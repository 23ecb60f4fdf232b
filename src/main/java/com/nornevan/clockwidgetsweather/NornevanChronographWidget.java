/*
 * Renders an analog-and-digital clock face, optionally ringed with weather, into a bitmap and
 * pushes it to every home-screen instance of this provider. Broadcasts arrive in onReceive. It
 * records whether any instance exists while the screen is interactive, starts one shared
 * per-process CountDownTimer that redraws every second, and then lets the base class dispatch
 * onUpdate, onEnabled, onDisabled and onRestored. updateWidget reads settings and cached weather
 * from the "CWW" preferences and loads drawables on first use on each instance. It draws
 * background, texts and hands on a Canvas, and lowers a stored scale when the push fails so later
 * frames are smaller. onUpdate also decides when the weather cache is old enough to ask
 * WeatherFetcher for a new location.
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
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.BatteryManager;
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
 * State that must carry from one broadcast to the next lives in static fields, while drawables and
 * preferences belong to an instance and are loaded once per instance through the initialized flag.
 */
public class NornevanChronographWidget extends AppWidgetProvider
{
    private static Time nowTime;
    /**
     * Set to the current minute in onReceive and overwritten with minuteTick on every timer tick.
     */
    public static int minuteNow;
    private static Time tickTime;
    public static int minuteTick;
    /**
     * Shared by startAlarm and stopAlarm; a PendingIntent matches for cancel only when request
     * code, component and action agree, so changing it in one place stops cancellation from
     * finding the alarm.
     */
    private final int alarmRequestCode = 123;
    private final int refreshInterval = 10000;
    /**
     * False until initResources has run on this instance; updateWidget checks it so drawables and
     * prefs are loaded only once per instance.
     */
    public boolean initialized;
    /**
     * Assigned on every onReceive; isScreenOn and onRestored read it, so both depend on at least
     * one broadcast having reached this process first.
     */
    public static Context appContext;
    public Resources resources;
    private Time localTime;
    private float minuteFraction;
    private float secondFraction;
    private float hourFraction;
    /**
     * Defaults only; onReceive overwrites both with Long.MAX_VALUE and 1000 ms before building the
     * timer.
     */
    public static long timerMillis = 5000;
    public static Integer tickInterval = 5000;
    public Drawable background;
    private Drawable bkgNoSixHour;
    private Drawable bkgSixHour;
    public static boolean lockDisplay = false;
    public static boolean videoFlag;
    public static boolean videoActive;
    public static int lockFrames = 0;
    private Drawable hour24Face;
    public Drawable circleFace;
    public Drawable secondHand;
    private Drawable secShadow;
    public Drawable minuteHand;
    private Drawable minShadow;
    public Drawable hourHand;
    private Drawable hourShadow;
    /**
     * Static so one timer serves the whole process; onReceive creates it only while null, and
     * onDisabled and onFinish set it back to null so a later broadcast can start a fresh one.
     */
    static CountDownTimer tickTimer = null;
    public DisplayMetrics metrics;
    public int screenWidth;
    public int screenHeight;
    public Typeface font;
    public TextPaint textPaint;
    public static boolean loggingEnabled = true;

    /**
     * Percentage of the rendered bitmap height to push, read from preferences with a default of
     * 100 and lowered after a failed push.
     */
    private int scaleToUse;
    public SharedPreferences prefs;
    public Drawable weatherIconDrawable;
    public boolean ready = false;
    long startNanos = System.nanoTime();
    double elapsedSeconds = 0;
    double secondsPerMinute = 60;
    double ticksPerMinute = 100000000 / secondsPerMinute;
    /**
     * Recomputed on each onReceive before the base class dispatches onUpdate; onUpdate does
     * nothing while it is false.
     */
    public static boolean widgetsActive = false;
    /**
     * Index 0 holds the current temperature as Celsius text or "NA"; indexes 1 to 6 feed the ring
     * of six forecast slots. All are reloaded from preferences on every frame.
     */
    public static String weatherTemp0 = "NA", weatherTemp1 = "NA", weatherTemp2 = "NA", weatherTemp3 = "NA", weatherTemp4 = "NA", weatherTemp5 = "NA", weatherTemp6 = "NA";
    /**
     * Drawable resource names looked up by name while drawing; an empty string means no icon for
     * that slot.
     */
    public static String weatherIcon0 = "", weatherIcon1 = "", weatherIcon2 = "", weatherIcon3 = "", weatherIcon4 = "", weatherIcon5 = "", weatherIcon6 = "";
    public static String weatherUpdatedText = "";
    public static String currentTempC = "";
    public static String currentTempF = "";
    public static Double tempFahrenheitValue = 0.0;
    /**
     * Label of the ring slot drawn most recently, rebuilt for each slot.
     */
    public String lastTempText;

    /**
     * Divides by the system display density and truncates: 1440 px at density 2.625 gives 548.57,
     * returned as 548.
     */
    public static int pxToDp(int px)
    {
        DisplayMetrics displayMetrics = Resources.getSystem().getDisplayMetrics();
        return (int) (px / displayMetrics.density);
    }
    /**
     * Registering a null receiver returns the last sticky ACTION_BATTERY_CHANGED intent without
     * subscribing to later ones. The result is level over scale times 100, truncated: level 45 of
     * scale 100 gives 45.
     */
    public static int getBatteryLevel(Context context)
    {
        IntentFilter filter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        Intent intent = context.getApplicationContext().registerReceiver(null, filter);
        int level = intent != null ? intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) : -1;
        int scale = intent != null ? intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1) : -1;
        float batteryPct = level / (float) scale;
        return (int) (batteryPct * 100);
    }
    /**
     * Caches the preference file, every face drawable and the display metrics on this instance;
     * must run before updateWidget touches prefs or any drawable field, which the initialized
     * check guarantees.
     */
    private void initResources(Context context)
    {
        // Mode 0 is MODE_PRIVATE; onReceive and onRestored open the same "CWW" file.
        prefs = context.getSharedPreferences("CWW", 0);
        localTime = new Time();
        resources = context.getResources();
        background = resources.getDrawable(R.drawable.byteninechronograph_bkg_1440);
        bkgNoSixHour = resources.getDrawable(R.drawable.byteninechronograph_bkg_weather_no6_1440);
        bkgSixHour = resources.getDrawable(R.drawable.byteninechronograph_bkg_weather_1440);
        circleFace = resources.getDrawable(R.drawable.byteninechronograph_circle_1440);
        secondHand = resources.getDrawable(R.drawable.byteninechronograph_sec_1440);
        secShadow = resources.getDrawable(R.drawable.byteninechronograph_sec_shadow_1440);
        minuteHand = resources.getDrawable(R.drawable.byteninechronograph_min_w_1440);
        minShadow = resources.getDrawable(R.drawable.byteninechronograph_min_shadow_1440);
        hourHand = resources.getDrawable(R.drawable.byteninechronograph_hour_w_1440);
        hourShadow = resources.getDrawable(R.drawable.byteninechronograph_hour_shadow_1440);
        hour24Face = resources.getDrawable(R.drawable.byteninechronograph_24hour_1440);
        textPaint = new TextPaint();
        metrics = context.getResources().getDisplayMetrics();
        screenWidth = metrics.widthPixels;
        screenHeight = metrics.heightPixels;
        font = ResourcesCompat.getFont(context, R.font.anton_regular);
        initialized = true;
    }
    /**
     * Builds one complete frame and pushes it to all instances of this provider at once through
     * the ComponentName form of updateAppWidget. It is called from the per-second timer, onUpdate,
     * onEnabled, onDisabled and onRestored; callStart only decides whether startAlarm runs at the
     * end, and that call always passes callNew false.
     */
    public void updateWidget(Context context, Boolean callStart)
    {
        // Loading lazily keeps the per-second path from decoding every drawable again on the same
        // instance.
        if ( !initialized )
        {
            initResources(context);
        }
        lockDisplay = true;
        videoActive = false;
        videoFlag = prefs.getBoolean("byteninechronograph_video", false);
        if (!lockDisplay && videoFlag) {
            long videoTime = prefs.getLong("byteninechronograph_video_time", 0);
            long currentSeconds = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis());

            long timeDiff = currentSeconds - videoTime;

            if ( timeDiff < 86400)
            {
                videoActive = true;
            } else
            {
                videoActive = false;
                prefs.edit().putBoolean("byteninechronograph_video", false).apply();
                prefs.edit().putLong("byteninechronograph_video_time", 0).apply();
            }
        }
        // Percent of full size; 100 means the bitmap is pushed without shrinking.
        scaleToUse = prefs.getInt("scaleToUsebyteninechronograph", 100); // GET SCALE

        boolean showSeconds = prefs.getBoolean("byteninechronograph_secswitch", true);
        String personalText = prefs.getString("byteninechronograph_perstext1", "");
        boolean showWeather = prefs.getBoolean("byteninechronograph_showWeather", true);
        boolean fahrenheit = prefs.getBoolean("byteninechronograph_fahrenheit", false);
        boolean sixHour = prefs.getBoolean("byteninechronograph_6hour", true);
        boolean showLocation = prefs.getBoolean("byteninechronograph_showLocation", false);
        String weatherAddress = prefs.getString("weatherAddress", "");

        // Cached weather is copied from these keys into the static fields on each frame, so newly
        // stored values appear on the next tick without any other signal.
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
        weatherUpdatedText = prefs.getString("weatherUpdated", "");

        RemoteViews views = new RemoteViews("com.nornevan.clockwidgetsweather", R.layout.byteninechronograph_widget);
        localTime = new Time();
        localTime.setToNow();
        int currentHour = localTime.hour;
        int currentMinute = localTime.minute;
        int currentSecond = localTime.second;
        // Zero-pads single digits, so hour 7 becomes "07".
        String curHour = (currentHour >= 10) ? Integer.toString(currentHour) : String.format("0%s", currentHour);
        String curMinute = (currentMinute >= 10) ? Integer.toString(currentMinute) : String.format("0%s", currentMinute);
        // Fractions let the hands move between marks: 10:30:15 gives minuteFraction 30.25 and
        // hourFraction 10 + 30.25 / 60 = 10.504.
        minuteFraction = currentMinute + (float)currentSecond / 60;
        hourFraction = currentHour + minuteFraction / 60;
        secondFraction = currentSecond;
        Resources res = context.getResources();
        // A fresh copy of the plain background sets the canvas size from its intrinsic dimensions,
        // whichever background variant is drawn later.
        Drawable clockBackground = res.getDrawable(R.drawable.byteninechronograph_bkg_1440);
        int w = clockBackground.getIntrinsicWidth();
        int h = clockBackground.getIntrinsicHeight();
        int w1 = circleFace.getIntrinsicWidth();
        int h1 = circleFace.getIntrinsicHeight();
        metrics = context.getResources().getDisplayMetrics();
        int screenWidth = metrics.widthPixels;
        int screenHeight = metrics.heightPixels;
        int wDp = pxToDp(w);
        int hDp = pxToDp(h);
        // The px-to-dp-to-px round trip can lose a pixel because pxToDp truncates: 1440 px at
        // density 2.625 becomes 548 dp, then 548 * 2.625 = 1438.5, plus 0.5, gives 1439 px. At a
        // whole density such as 3 it returns 1440 unchanged.
        int dpWidth = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, wDp, res.getDisplayMetrics()) + 0.5f);
        int dpHeight = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, hDp, res.getDisplayMetrics()) + 0.5f);
        // Centre of the bitmap in pixels; the background layers are centred on this point.
        int freeWidth = dpWidth / 2;
        int freeHeight = dpHeight / 2;
        // ARGB_8888 keeps the transparent corners around the round face.
        Bitmap b = Bitmap.createBitmap(dpWidth, dpHeight, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        int width = c.getWidth();
        int height = c.getHeight();
        int centreWidth = width / 2;
        int centreHeight = height / 2;
        float textHeight = textPaint.descent() - textPaint.ascent();
        float textOffset = (textHeight / 2) - textPaint.descent();
        boolean changedScale = false;
        // Runs only when the round trip came out smaller than the artwork. A uniform scale about
        // the centre keeps the whole face inside the bitmap: 1439 against 1440 gives a scale of
        // about 0.9993.
        if (dpWidth < w || dpHeight < h)
        {
            float scale;
            changedScale = true;
            float xratio = (float) dpWidth / w;
            float yratio = (float) dpHeight / h;
            scale = Math.min(xratio, yratio);
            c.save();
            c.scale(scale, scale, freeWidth, freeHeight);
        }
        // Picks the background: the six-hour weather variant, the weather variant without the
        // ring, or the plain face. All three are centred at the same point using the plain
        // background's intrinsic size.
        if (showWeather)
        {

            if (sixHour)
            {
                clockBackground = bkgSixHour;
                clockBackground.setBounds(freeWidth - w / 2, freeHeight - h / 2, freeWidth + w / 2, freeHeight + h / 2);
            } else
            {
                clockBackground = bkgNoSixHour;
                clockBackground.setBounds(freeWidth - w / 2, freeHeight - h / 2, freeWidth + w / 2, freeHeight + h / 2);
            }
        } else
        {
            clockBackground.setBounds(freeWidth - w / 2, freeHeight - h / 2, freeWidth + w / 2, freeHeight + h / 2);
        }
        clockBackground.draw(c);

        // Saved so the day-of-month rotation further down can be undone by the restore that
        // follows it.
        c.save();
        Typeface rajdhaniFont = ResourcesCompat.getFont(context, R.font.rajdhani_bold);
        Typeface sarpanchFont = ResourcesCompat.getFont(context, R.font.sarpanch_regular);
        String time = curHour + ":" + curMinute;
        Paint paint = new TextPaint();
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setAntiAlias(true);

        // Add Weather to Clock
        if (showWeather)
        {
            // currentTempC is treated as Celsius text, so any value other than "NA" must parse as
            // a number. It is converted with F = C * 1.8 + 32 and formatted to whole degrees: "20"
            // gives 68.0, shown as "68".
            currentTempC = weatherTemp0;
            if ( fahrenheit )
            {
                if ( !currentTempC.equals("NA"))
                {
                    tempFahrenheitValue = Double.parseDouble(currentTempC)*1.8+32;
                    DecimalFormat df = new DecimalFormat("0");
                    currentTempF = df.format(tempFahrenheitValue);
                } else
                {
                    currentTempF = "NA";
                }
            }
            // getIdentifier resolves the name among this package's drawables at runtime; an
            // unknown name yields id 0, and getDrawable then throws, so every stored icon name
            // must match a drawable.
            if (weatherIcon0 != null && !"".equals(weatherIcon0))
            {
                weatherIconDrawable = res.getDrawable(context.getResources().getIdentifier(weatherIcon0,"drawable",context.getPackageName()));
            }
            if (weatherIcon0 != null && !"".equals(weatherIcon0))
            {
                // A 160 by 160 px box centred 220 px below the face centre.
                weatherIconDrawable.setBounds(centreWidth - 80, centreHeight - 80 + 220, centreWidth + 80, centreHeight + 80 + 220);
                weatherIconDrawable.draw(c);
            }

            // Weather LOwer text
            if ( fahrenheit )
            {
                // weatherTemp0 is overwritten with the display label; the next frame reads it
                // again from preferences, so the raw value is not lost.
                weatherTemp0 = currentTempF + "º" + "F ";
            } else
            {
                weatherTemp0 = currentTempC + "º" + "C ";
            }
            paint.setTextSize(60);
            paint.setTypeface(sarpanchFont);
            paint.setColor(0xFFffffff);
            // Drawn at a fixed y of 1080 px in canvas coordinates, not relative to the computed
            // centre.
            c.drawText(weatherTemp0, centreWidth, 1080, paint);

            // Show Location
            paint.setTextSize(40);
            paint.setColor(0xDDFFFFFF);
            if ( showLocation )
            {
                // The stored address is drawn only when showLocation is on.
                c.drawText(weatherAddress, centreWidth, 560, paint);
            }

            paint.setTextSize(45);
            // Places six forecast slots on a circle of radius 580 px around the face centre, one
            // per clock-hour position, starting from the current hour.
            if (sixHour)
            {
                // Add Weather Temps
                double angle;
                double positionX;
                double positionY;
                int tempInt = centreWidth;
                int tempInt1 = centreHeight;
                String[] weatherIcons = {weatherIcon1, weatherIcon2, weatherIcon3, weatherIcon4, weatherIcon5, weatherIcon6};
                String[] weatherTemps = {weatherTemp1, weatherTemp2, weatherTemp3, weatherTemp4, weatherTemp5, weatherTemp6};

                for (int i = 0; i < 6; i++)
                {
                    // Canvas angles grow clockwise from the 3 o'clock direction because y points
                    // down. The hour term gives 30 degrees per step: at hour 3 with i = 0 it is (3
                    // + 0 - 2) / 12 * 360 = 30 degrees, before the fixed radian offset is added,
                    // and each increase of i moves one hour further round.
                    angle = Math.toRadians((double)(currentHour + i - 2) / 12 * 360) + 0.261799;
                    // cos and sin give the offset from the centre; tempInt and tempInt1 add the
                    // centre back when bounds are set.
                    positionX = Math.cos(angle)*580;
                    positionY = Math.sin(angle)*580;
                    // The whole ring is gated on the sixth icon name alone, so all six slots draw
                    // only when slot 6 is set, and each slot's own name must then resolve to a
                    // drawable.
                    if (weatherIcon6 != null && !"".equals(weatherIcon6))
                    {
                        weatherIconDrawable = res.getDrawable(context.getResources().getIdentifier(weatherIcons[i],"drawable",context.getPackageName()));
                        // The circle backing is centred on the slot point at its intrinsic size.
                        // The 80 px icon sits 40 px above that point and the temperature baseline
                        // 55 px below it.
                        circleFace.setBounds((int) positionX - w1 / 2 + tempInt,(int) positionY - h1 / 2 + tempInt1, (int) positionX + w1/2 + tempInt,(int) positionY + h1/2 + tempInt1);
                        circleFace.draw(c);
                        weatherIconDrawable.setBounds((int) positionX - 40 + tempInt, (int) positionY - 40 + tempInt1 - 40 ,(int) positionX + 40 + tempInt, (int) positionY + 40 + tempInt1 - 40);
                        weatherIconDrawable.draw(c);

                        // Same conversion as for the current temperature: "NA" stays "NA", and any
                        // other text must be numeric.
                        currentTempC = weatherTemps[i];
                        if ( fahrenheit )
                        {
                            if ( currentTempC.equals("NA"))
                            {
                                currentTempF = "NA";
                            } else
                            {
                                tempFahrenheitValue = Double.parseDouble(currentTempC) * 1.8 + 32;
                                DecimalFormat df = new DecimalFormat("0");
                                currentTempF = df.format(tempFahrenheitValue);
                            }
                        }
                        if ( fahrenheit )
                            {
                                lastTempText = currentTempF + "º" + "F ";
                            } else
                            {
                                lastTempText = currentTempC + "º" + "C ";
                            }
                        c.drawText(lastTempText,(int) positionX + tempInt, (int) positionY  + tempInt1 + 55, paint);
                    }
                }
            }
        }
        // Weather End

        int mPosition = (int) ((c.getHeight() / 2) - ((paint.descent() + paint.ascent()) / 2) + 200);
        paint.setTypeface(sarpanchFont);
        paint.setColor(0xBBFFFFFF);
        paint.setTextSize(50);
        c.drawText(personalText, centreWidth, mPosition - 590, paint);
        // Battery Text
        paint.setTypeface(sarpanchFont);
        // Battery percentage is drawn as bare digits 300 px left of centre and 30 px above the
        // vertical middle.
        String text = "" + getBatteryLevel(context);
        int x = (int)paint.measureText(text);
        int y = (c.getWidth() / 2) - 300;
        int z = (int) ((c.getHeight() / 2) - ((paint.descent() + paint.ascent()) / 2)) - 30;
        paint.setTextSize(50);
        c.drawText(text, y, z, paint);
        // Battery Text END

        // Clock Main text
        paint.setTypeface(sarpanchFont);
        paint.setAntiAlias(true);
        paint.setLetterSpacing((float) 0.05);
        paint.setTextSize(100);
        // The time is drawn twice: first in translucent black, shifted 3 px right and down as a
        // drop shadow, then in solid black on top.
        paint.setColor(0x33000000);
        // Baseline 276 px above the centred position for the 100 px text.
        int mPosition2 = (int) ((c.getHeight() / 2) - ((paint.descent() + paint.ascent()) / 2)) - 276;
        c.drawText(time, (c.getWidth() / 2) + 3, mPosition2 +3, paint);
        paint.setColor(Color.BLACK);
        c.drawText(time, (c.getWidth() / 2), mPosition2, paint);
        // Clock Main text END

        // Add Day
        Date now = new Date();
        TextPaint dayPaint = new TextPaint();
        dayPaint.setAntiAlias(true);
        dayPaint.setTextSize(50);
        dayPaint.setColor(0xDDFFFFFF);
        dayPaint.setTypeface(sarpanchFont);
        dayPaint.setTextAlign(Paint.Align.CENTER);
        // SimpleDateFormat "d" gives the day of month without padding, such as "7". The canvas is
        // rotated 30 degrees about its origin (0,0), not about the centre, so the coordinates
        // passed below are in the rotated frame, and the restore right after undoes the rotation.
        text = new SimpleDateFormat("d").format(now);
        x = (int)paint.measureText(text);
        y = (c.getWidth() / 2) + 642;
        z = (int) ((c.getHeight() / 2) - ((dayPaint.descent() + dayPaint.ascent()) / 2)) -455;
        c.rotate(30);
        c.drawText(text, y, z, dayPaint);
        c.restore();

        c.save();

        // Without weather, a 24-hour dial turns once a day about a point 273 px below centre. Its
        // rotation is hourFraction / 24 * 360 - 180: at 12:00 it is 0 degrees, at 18:00 it is 90.
        if (!showWeather)
        {
            c.rotate((hourFraction / 24 * 360) - 180, centreWidth, centreHeight + 273);
            int boundsWidth = hour24Face.getIntrinsicWidth();
            int boundsHeight = hour24Face.getIntrinsicHeight();
            hour24Face.setBounds((centreWidth - boundsWidth / 2), ((centreHeight + 273 - boundsHeight / 2)), (centreWidth + boundsWidth / 2), (centreHeight + 273 + boundsHeight / 2));
            hour24Face.draw(c);
            // Each layer rotates inside a restore then save pair, so no rotation carries over from
            // one hand to the next.
            c.restore();
            c.save();
        }

        // Shadows are drawn first, shifted 15 px right and down and rotated about that shifted
        // pivot, so each stays parallel to its hand. Alpha 140 of 255 makes them semi-transparent,
        // and drawing the hand afterwards keeps it on top of its shadow.
        final float offset = 15;
        // 12-hour dial: hourFraction 15.5 (15:30) gives 465 degrees, which the canvas treats as
        // 105.
        float angle = (hourFraction / 12) * 360;
        c.rotate(angle, centreWidth + offset, centreHeight + offset);
        int w2 = hourHand.getIntrinsicWidth();
        int h2 = hourHand.getIntrinsicHeight();

        w2 = hourShadow.getIntrinsicWidth();
        h2 = hourShadow.getIntrinsicHeight();
        hourShadow.setBounds((centreWidth  + (int) offset - w2/2), (centreHeight + (int) offset - h2/2),
                (centreWidth + (int) offset + w2/2), (centreHeight + (int) offset + h2/2));
        hourShadow.setAlpha(140);
        hourShadow.draw(c);

        c.restore();
        c.save();

        angle = (hourFraction / 12) * 360;
        c.rotate(angle, centreWidth , centreHeight);
        w2 = hourHand.getIntrinsicWidth();
        h2 = hourHand.getIntrinsicHeight();
        hourHand.setBounds(((centreWidth - w2 / 2)), ((centreHeight - h2/2)), ((centreWidth + w2 / 2)), (centreHeight + h2 /2));
        hourHand.draw(c);
        c.restore();
        c.save();

        // minuteFraction 30.25 gives 181.5 degrees.
        angle = (minuteFraction / 60) * 360;
        c.rotate(angle, centreWidth + offset, centreHeight + offset);
        w2 = minShadow.getIntrinsicWidth();
        h2 = minShadow.getIntrinsicHeight();
        minShadow.setBounds((centreWidth  + (int) offset - w2/2), (centreHeight + (int) offset - h2/2),
                (centreWidth + (int) offset + w2/2), (centreHeight + (int) offset + h2/2));
        minShadow.setAlpha(140);
        minShadow.draw(c);
        c.restore();
        c.save();

        angle = (minuteFraction / 60) * 360;
        c.rotate(angle, centreWidth , centreHeight);
        w2 = minuteHand.getIntrinsicWidth();
        h2 = minuteHand.getIntrinsicHeight();
        minuteHand.setBounds(((centreWidth - w2 / 2)), ((centreHeight - h2/2)), ((centreWidth + w2 / 2)), (centreHeight + h2 /2));
        minuteHand.draw(c);
        c.restore();
        c.save();

        if (showSeconds)
        {
            // 6 degrees per whole second, so the hand steps once per tick: at 45 s it points at
            // 270 degrees.
            angle = secondFraction * 6;
            c.rotate(angle, centreWidth + offset, centreHeight + offset);
            int w1Shadow = secShadow.getIntrinsicWidth();
            int h1Shadow = secShadow.getIntrinsicHeight();
            secShadow.setBounds((centreWidth + (int) offset - w1Shadow / 2),(centreHeight + (int) offset - h1Shadow / 2),
                    (centreWidth + w1Shadow / 2) + (int) offset, (centreHeight + h1Shadow /2 ) + (int) offset);
            secShadow.setAlpha(140);
            secShadow.draw(c);
            c.restore();
            c.save();

            angle = secondFraction * 6;
            c.rotate(angle, centreWidth , centreHeight);
            w2 = secondHand.getIntrinsicWidth();
            h2 = secondHand.getIntrinsicHeight();
            secondHand.setBounds((centreWidth - w2 / 2),(centreHeight - h2 /2),(centreWidth + w2 / 2),(centreHeight + h2 /2));
            secondHand.draw(c);
            c.restore();
            c.save();
        }

        if (!lockDisplay)
        {
            if (!videoActive)
            {
                if ( lockFrames < 1 )
                {
                    Drawable clock = res.getDrawable(R.drawable.locked);
                    w = clock.getIntrinsicWidth();
                    h = clock.getIntrinsicHeight();
                    clock.setBounds((centreWidth) - w / 2, centreHeight - h / 2, centreWidth + w / 2, centreHeight + h / 2);
                    clock.draw(c);
                    lockFrames = lockFrames + 1;
                } else
                {
                    lockFrames = 0;
                }
            }
        }
        if (changedScale)
            c.restore();

        if (loggingEnabled) Log.e("byteninechronograph", "scaleToUse: " + scaleToUse);
        // Shrinks the finished bitmap to scaleToUse percent of its height and keeps the aspect
        // ratio with integer division: at 90, a 1439 by 1439 bitmap becomes 1295 by 1295. With
        // filtering off, the shrink uses nearest-neighbour sampling.
        if ( scaleToUse < 100 )
        {
            height = b.getHeight();
            int newHeight = (height * scaleToUse) / 100;
            int width1 = b.getWidth();
            int newWidth = (width1 * newHeight) / height;
            b = Bitmap.createScaledBitmap(b, newWidth, newHeight, false);
            views.setImageViewBitmap(R.id.imageView20, b);
        } else
        {
            views.setImageViewBitmap(R.id.imageView20, b);
        }
        // Tapping the image opens the configuration activity; Android 12 and later require an
        // explicit mutability flag such as FLAG_IMMUTABLE.
        views.setOnClickPendingIntent(R.id.imageView20, PendingIntent.getActivity(context, 0,
                new Intent(context, NornevanChronographWidgetConfigureActivity.class), PendingIntent.FLAG_IMMUTABLE));
        // getClass() names this provider, so one RemoteViews is applied to every instance of it.
        ComponentName component = new ComponentName(context.getPackageName(), getClass().getName());
        AppWidgetManager manager = AppWidgetManager.getInstance(context.getApplicationContext());
        // When the push throws, the stored scale drops by 1 percent, or by 10 on displays narrower
        // than 769 px, and is saved, so the next frame renders smaller. Each failure lowers it by
        // another step. screenWidth here is the local value read from the current display metrics.
        try {
            manager.updateAppWidget(component, views);
        } catch (Exception e){
            e.printStackTrace();
            scaleToUse = scaleToUse - 1;
            if ( screenWidth < 769 )
            {
                scaleToUse = scaleToUse - 9;
            }
            if (loggingEnabled) Log.e("byteninechronograph", "scaleToUse: " + scaleToUse);
            prefs.edit().putInt("scaleToUsebyteninechronograph", scaleToUse).apply();
        }
        if (callStart)
        {
            startAlarm(context, false);
        }
    }
    /**
     * Interactive means the device is ready for user input; this reads appContext, which only
     * onReceive assigns.
     */
    public boolean isScreenOn()
    {
        PowerManager powerManager = (PowerManager) appContext.getSystemService(Context.POWER_SERVICE);
        return powerManager.isInteractive();
    }
    /**
     * Builds the same broadcast PendingIntent as stopAlarm. With callNew true, it sets an exact
     * RTC alarm with a trigger time 200 ms after the epoch, which is already past, so the
     * AUTO_UPDATE broadcast is due at once and arrives in onReceive.
     */
    public void startAlarm(Context context, Boolean callNew)
    {
        if (loggingEnabled) Log.e("byteninechronograph", "startalarm - start - shouldstart: " + callNew);
        Intent myIntent = new Intent(context, NornevanChronographWidget.class);
        myIntent.setAction("AUTO_UPDATE");
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, alarmRequestCode, myIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        final long start = 200;
        if ( callNew )
        {
            alarmManager.setExact(AlarmManager.RTC, start, pendingIntent);
        }
    }
    /**
     * Cancels any alarm registered with the matching PendingIntent; the action and request code
     * must stay identical to those in startAlarm for the match to succeed.
     */
    public void stopAlarm(Context context)
    {
        if (loggingEnabled) Log.e("byteninechronograph", "stopalarm - start ");
        Intent myIntent = new Intent(context, NornevanChronographWidget.class);
        myIntent.setAction("AUTO_UPDATE");
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, alarmRequestCode, myIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(pendingIntent);
    }
    @Override
    public void onDeleted(Context context, int[] appWidgetIds)
    {
        if (loggingEnabled) Log.e("byteninechronograph", "ondeleted - start - widgetids: " + appWidgetIds.length);
        super.onDeleted(context, appWidgetIds);
    }
    /**
     * Runs when the last instance is removed: it draws one final frame, cancels the alarm and
     * stops the shared timer, so no per-second work continues.
     */
    @Override
    public void onDisabled(Context context)
    {
        if (loggingEnabled) Log.e("byteninechronograph", "ondisabled - start ");
        updateWidget(context, true);
        stopAlarm(context);
        if (tickTimer != null)
        {
            tickTimer.cancel();
            tickTimer = null;
        }
    }
    /**
     * Runs when the first instance is added: it draws a frame and starts ForegroundService. Above
     * API 30, the service starts only if BatteryOptimizer reports the app as exempt from battery
     * optimisation. From API 26 to 30 it always starts in the foreground, and below 26 plain
     * startService is used because startForegroundService does not exist there.
     */
    @Override
    public void onEnabled(Context context)
    {
        if (loggingEnabled) Log.e("byteninechronograph", "onenabled - start");
        updateWidget(context, false);
        if (android.os.Build.VERSION.SDK_INT > 30)
        {
            if ( BatteryOptimizer.isIgnoringBatteryOptimization(context))
            {
                context.startForegroundService(new Intent(context, ForegroundService.class));
            }
        } else if (android.os.Build.VERSION.SDK_INT >= 26)
        {
            context.startForegroundService(new Intent(context, ForegroundService.class));
        } else
        {
            context.startService(new Intent(context, ForegroundService.class));
        }
    }
    /**
     * Handles every broadcast for this provider. It records appContext and the current minute and
     * recomputes widgetsActive, restarts the service on "AUTO_UPDATE_FOREGROUND_KILLED", and makes
     * sure the per-second timer exists. super.onReceive is called last so the lifecycle callbacks
     * see the new widgetsActive value.
     */
    @Override
    public void onReceive(Context context, Intent intent)
    {
        appContext = context;
        nowTime = new Time();
        nowTime.setToNow();
        minuteNow = nowTime.minute;
        String action = intent.getAction();
        int[] appWidgetIds = AppWidgetManager.getInstance(context).getAppWidgetIds(new ComponentName(context, NornevanChronographWidget.class));
        // True only when at least one instance is placed and the screen is interactive; onUpdate
        // skips all of its work otherwise.
        if (appWidgetIds.length > 0  && isScreenOn())
        {
            widgetsActive = true;
        } else
        {
            widgetsActive = false;
        }
        if (loggingEnabled) Log.e("byteninechronograph", "onreceive - start - Intent: "+ intent.getAction()+" "+widgetsActive);

        if (AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(action))
        {
            if (loggingEnabled) Log.e("byteninechronograph", "onreceive - IF - APPWIDGET_UPDATE");
        }
        // FOREGROUND KILLED
        if (intent.getAction().equals("AUTO_UPDATE_FOREGROUND_KILLED"))
        {
            if (loggingEnabled) Log.e("byteninechronograph", "onreceive - IF - ACTION_AUTO_UPDATE_FOREGROUND_KILLED");
            if (android.os.Build.VERSION.SDK_INT > 30)
            {
                if ( BatteryOptimizer.isIgnoringBatteryOptimization(context))
                {
                    context.startForegroundService(new Intent(context, ForegroundService.class));
                }
            } else if (android.os.Build.VERSION.SDK_INT >= 26)
            {
                context.startForegroundService(new Intent(context, ForegroundService.class));
            } else
            {
                context.startService(new Intent(context, ForegroundService.class));
            }
        }
        // Created once per process. A duration of Long.MAX_VALUE keeps the timer running
        // indefinitely, ticking every 1000 ms, and each tick redraws only while instances exist
        // and the screen is interactive. CountDownTimer posts ticks on the looper of the thread
        // that builds it, here the main thread, and the anonymous timer keeps this provider
        // instance and its loaded drawables for every later frame.
        if (tickTimer == null)
        {
            if (loggingEnabled) Log.e("byteninechronograph", "onreceive - countdowntimer - not null - starting");
            boolean secSwitch = context.getSharedPreferences("CWW", 0).getBoolean("byteninechronograph_secswitch", false);
            timerMillis = Long.MAX_VALUE;
            tickInterval = 1000;
            tickTimer = new CountDownTimer(timerMillis, tickInterval) {
                @Override
                public void onTick(long millisUntilFinished) {
                    tickTime = new Time();
                    tickTime.setToNow();
                    minuteTick = tickTime.minute;
                    int[] appWidgetIds = AppWidgetManager.getInstance(context).getAppWidgetIds(new ComponentName(context, NornevanChronographWidget.class));
                    if (appWidgetIds.length > 0  && isScreenOn())
                    {
                        updateWidget(context, false);
                    }
                    minuteNow = minuteTick;
                }
                @Override
                public void onFinish() {
                    if (loggingEnabled) Log.e("byteninechronograph", "onrecive - timer - onFinish");
                    int[] appWidgetIds = AppWidgetManager.getInstance(context).getAppWidgetIds(new ComponentName(context, NornevanChronographWidget.class));
                    if (appWidgetIds.length > 0  && isScreenOn())
                    {
                        updateWidget(context, false);
                    }
                    tickTimer.cancel();
                    tickTimer = null;
                }
            }.start();
        }
        // SAFETY
        if (intent.getAction().equals("AUTO_UPDATE_SAFETY"))
        {
        }
        super.onReceive(context, intent);
    }
    /**
     * Carries per-instance configuration across a restore. For each old/new id pair the
     * "appwidgetN_configured" flag is copied, so old id 12 marked configured makes new id 40
     * configured. Then every current id without the flag is deleted through an AppWidgetHost with
     * host id 1, and a frame is drawn for the instances that remain.
     */
    @Override
    public void onRestored(Context context, int[] oldWidgetIds, int[] newWidgetIds)
    {
        if (loggingEnabled) Log.e("byteninechronograph", "onrestored - start - newwidgetids: " + newWidgetIds.length);
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        AppWidgetHost appWidgetHost = new AppWidgetHost(context, 1);
        SharedPreferences prefs = appContext.getSharedPreferences("CWW", 0);
        // Pairs stop at the shorter array, so new ids without a partner get no copied flag and are
        // deleted below unless already flagged.
        for (int i = 0; i < oldWidgetIds.length && i < newWidgetIds.length; i++) {
            if (prefs.getBoolean(String.format(Locale.ENGLISH, "appwidget%d_configured", oldWidgetIds[i]), false)) {
                prefs.edit().putBoolean(String.format(Locale.ENGLISH, "appwidget%d_configured", newWidgetIds[i]), true).apply();
            }
        }
        int[] appWidgetIds = manager.getAppWidgetIds(new ComponentName(context, NornevanChronographWidget.class));
        boolean widgetIsOK = false;
        for (int appWidgetId : appWidgetIds) {
            Log.println(Log.ASSERT, "onrestored", "Checking WidgetId " + appWidgetId);
            if (prefs.getBoolean(String.format(Locale.ENGLISH, "appwidget%d_configured", appWidgetId), false)) {
                widgetIsOK = true;
            }
            else
            {
                appWidgetHost.deleteAppWidgetId(appWidgetId);
            }
        }
        Log.println(Log.ASSERT, "onrestored", widgetIsOK ? "WidgetId OK" : "WidgetId NOT OK DELETED");
        updateWidget(context, false);
        super.onRestored(context, oldWidgetIds, newWidgetIds);
    }
    /**
     * Works only while widgetsActive is true, as set by onReceive just before dispatch. A
     * RemoteViews holding only the click intent is pushed first, then updateWidget replaces it
     * with the drawn frame. updateWidget must run before prefs is read below, because on a fresh
     * instance it is what loads prefs.
     */
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds)
    {
        if (loggingEnabled) Log.e("byteninechronograph", "onupdate - start - widgetids: " + appWidgetIds.length);
        if (widgetsActive)
        {
            ComponentName thisWidget = new ComponentName(context, NornevanChronographWidget.class);
            RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.byteninechronograph_widget);
            remoteViews.setOnClickPendingIntent(R.id.imageView20, PendingIntent.getActivity(context, 0,
                    new Intent(context, NornevanChronographWidgetConfigureActivity.class), PendingIntent.FLAG_IMMUTABLE));
            appWidgetManager.updateAppWidget(thisWidget, remoteViews);
            updateWidget(context, false);
            if (android.os.Build.VERSION.SDK_INT > 30)
            {
                if ( BatteryOptimizer.isIgnoringBatteryOptimization(context))
                {
                    context.startForegroundService(new Intent(context, ForegroundService.class));
                }
            } else if (android.os.Build.VERSION.SDK_INT >= 26)
            {
                context.startForegroundService(new Intent(context, ForegroundService.class));
            } else
            {
                context.startService(new Intent(context, ForegroundService.class));
            }
            // Check if required to pull weather
            boolean useWeather = prefs.getBoolean("byteninechronograph_showWeather", true);
            if (useWeather)
            {
                // Times are in seconds. The cache refreshes when older than 900 s, or 7200 s while
                // weatherOverload is set, or when no fetch time is stored (0): fetched at 1000 and
                // now 1950 gives 950 > 900, so updateLocation runs.
                long timeGot = prefs.getLong("weatherTimeGot", 0);
                long currentSeconds = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis());
                long timePeriod = currentSeconds - timeGot;
                long updateSeconds = 15 * 60;
                boolean weatherOverload = prefs.getBoolean("weatherOverload", false);
                if ( weatherOverload )
                {
                    updateSeconds = 2 * 60 * 60;
                }
                if (loggingEnabled) Log.e("Weather", "timeperiod: "+timePeriod+" timegot: "+timeGot+" Update Sec: "+updateSeconds);
                if (timePeriod > updateSeconds || timeGot == 0)
                {
                    WeatherFetcher.updateLocation(context);
                }
            }
            // The base call happens only inside the active branch.
            super.onUpdate(context, appWidgetManager, appWidgetIds);
        }
    }
}
