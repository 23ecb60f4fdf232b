package com.nornevan.clockwidgetsweather;

import android.app.PendingIntent;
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
import android.util.Log;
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
 * The Ambient Sci-Fi widget: the time, the date and, with weather on, the current weather, else
 * the personal text, on a clear background in SciFiDarkWidgetProvider's font and colours. It
 * reads the "ambientscifi_" keys that AmbientSciFiWidgetConfigureActivity saves.
 */
public class AmbientSciFiWidget extends AppWidgetProvider {

    public static Context appContext;
    public static boolean debug = true;
    public static boolean widgetActive = false;
    static CountDownTimer tickTimer = null;
    public SharedPreferences prefs;
    public Resources resources;
    public Typeface typeface;
    public TextPaint textPaint;
    public Bitmap bitmap;
    public boolean initialized;

    private void initResources(Context context) {
        prefs = context.getSharedPreferences("CWW", 0);
        resources = context.getResources();
        typeface = ResourcesCompat.getFont(context, R.font.coalition_v2);
        textPaint = new TextPaint();
        textPaint.setAntiAlias(true);
        textPaint.setTypeface(typeface);
        textPaint.setTextAlign(Paint.Align.CENTER);
        initialized = true;
    }

    /**
     * Draws the 1440 x 506 clock and pushes it, with the tap that opens the config screen, to
     * every widget of this provider.
     */
    public void drawWidget(Context context) {
        if (!initialized) {
            initResources(context);
        }
        boolean showSeconds = prefs.getBoolean("ambientscifi_secswitch", true);
        boolean showDate = prefs.getBoolean("ambientscifi_dateswitch", true);
        boolean is24hour = prefs.getBoolean("ambientscifi_24h", true);
        boolean showWeather = prefs.getBoolean("ambientscifi_showWeather", false);
        boolean fahrenheit = prefs.getBoolean("ambientscifi_fahrenheit", false);
        String personalizedText = prefs.getString("ambientscifi_perstext1", "");
        String currentTemp = prefs.getString("weatherText0", "NA");
        String currentIcon = prefs.getString("weatherIcon0", "");
        Date now = new Date();

        bitmap = Bitmap.createBitmap(1440, 506, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        // The wide font fits "00:00" at 240 px; with seconds the text is made smaller to fit.
        String pattern = is24hour ? "HH:mm" : "hh:mm";
        textPaint.setTextSize(240);
        if (showSeconds) {
            pattern = pattern + ":ss";
            textPaint.setTextSize(170);
        }
        textPaint.setColor(0xFFE5F20D);
        canvas.drawText(new SimpleDateFormat(pattern).format(now), 720, 260, textPaint);

        textPaint.setColor(0xFFFFFFFF);
        if (showDate) {
            // The date is uppercased and loses the periods some locales add to abbreviations.
            String dateText = new SimpleDateFormat("EEEE MMM d yyy").format(now).toUpperCase().replace(".", "");
            textPaint.setTextSize(50);
            canvas.drawText(dateText, 720, 345, textPaint);
        }

        textPaint.setTextSize(70);
        if (showWeather) {
            String tempText;
            if (fahrenheit) {
                // "NA" marks a missing temperature; anything else parses as a number. 21.5 gives
                // 71.
                if (!currentTemp.equals("NA")) {
                    tempText = new DecimalFormat("0").format(Double.parseDouble(currentTemp) * 1.8 + 32) + "\u00baF";
                } else {
                    tempText = "NA\u00baF";
                }
            } else {
                tempText = currentTemp + "\u00baC";
            }
            // The icon name must match a drawable in this package, as stored by WeatherFetcher.
            if (currentIcon != null && !"".equals(currentIcon)) {
                Drawable weatherIconDrawable = resources.getDrawable(resources.getIdentifier(currentIcon, "drawable", context.getPackageName()));
                weatherIconDrawable.setBounds(480, 380, 580, 480);
                weatherIconDrawable.draw(canvas);
            }
            canvas.drawText(tempText, 760, 455, textPaint);
        } else {
            textPaint.setTextSize(60);
            canvas.drawText(personalizedText, 720, 455, textPaint);
        }

        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.ambientscifi_widget);
        views.setImageViewBitmap(R.id.imageView19, bitmap);
        Intent intent = new Intent(context, AmbientSciFiWidgetConfigureActivity.class);
        views.setOnClickPendingIntent(R.id.imageView19, PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE));
        try {
            AppWidgetManager.getInstance(context).updateAppWidget(new ComponentName(context, AmbientSciFiWidget.class), views);
        } catch (Exception e) {
            Log.e("ambientscifi", "updateAppWidget failed: " + e.getMessage());
        }
    }

    /**
     * This relies on appContext, which is set only in onReceive.
     */
    public boolean isScreenOn() {
        PowerManager pm = (PowerManager) appContext.getSystemService(Context.POWER_SERVICE);
        return pm.isInteractive();
    }

    @Override
    public void onReceive(final Context context, Intent intent) {
        appContext = context;
        int[] widgetids = AppWidgetManager.getInstance(context).getAppWidgetIds(new ComponentName(context, AmbientSciFiWidget.class));
        // The widget only counts as active when it exists and the device is interactive
        widgetActive = widgetids.length > 0 && isScreenOn();
        if (debug) {
            Log.e("ambientscifi", "onreceive - Intent: " + intent.getAction() + " " + widgetActive);
        }

        // One static timer per process: Long.MAX_VALUE never runs out in practice, so it redraws
        // once a second while a widget exists and the screen is on.
        if (tickTimer == null) {
            tickTimer = new CountDownTimer(Long.MAX_VALUE, 1000) {
                @Override
                public void onTick(long millisUntilFinished) {
                    int[] widgetids = AppWidgetManager.getInstance(context).getAppWidgetIds(new ComponentName(context, AmbientSciFiWidget.class));
                    if (widgetids.length > 0 && isScreenOn()) {
                        drawWidget(context);
                    }
                }

                @Override
                public void onFinish() {
                    tickTimer = null;
                }
            }.start();
        }
        // This dispatches to onUpdate, which reads widgetActive set above.
        super.onReceive(context, intent);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        if (debug) {
            Log.e("ambientscifi", "onupdate - widgetids: " + appWidgetIds.length + " widgetisactive: " + widgetActive);
        }
        if (widgetActive) {
            drawWidget(context);
            // From Android 12 onward, the foreground service is started only when the app is
            // exempt from battery optimization.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.R) {
                if (BatteryOptimizer.isIgnoringBatteryOptimization(context)) {
                    context.startForegroundService(new Intent(context, ForegroundService.class));
                }
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(new Intent(context, ForegroundService.class));
            } else {
                context.startService(new Intent(context, ForegroundService.class));
            }

            // With weather on, fetch it when the last fetch (in seconds) is more than 15 minutes
            // old, or two hours while the forecast server reports overload.
            if (prefs.getBoolean("ambientscifi_showWeather", false)) {
                long timegot = prefs.getLong("weatherTimeGot", 0);
                long timeperiod = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis()) - timegot;
                long updatesec = 900;
                if (prefs.getBoolean("weatherOverload", false)) {
                    updatesec = 7200;
                }
                if (timeperiod > updatesec || timegot == 0) {
                    WeatherFetcher.updateLocation(context);
                }
            }
            super.onUpdate(context, appWidgetManager, appWidgetIds);
        }
    }

    @Override
    public void onDisabled(Context context) {
        if (tickTimer != null) {
            tickTimer.cancel();
            tickTimer = null;
        }
        super.onDisabled(context);
    }

    @Override
    public void onRestored(Context context, int[] oldWidgetIds, int[] newWidgetIds) {
        // Restored widgets get new ids; their configured flags move with them.
        SharedPreferences settings = context.getSharedPreferences("CWW", 0);
        for (int i = 0; i < oldWidgetIds.length && i < newWidgetIds.length; i++) {
            if (settings.getBoolean(String.format(Locale.ENGLISH, "appwidget%d_configured", oldWidgetIds[i]), false)) {
                settings.edit().putBoolean(String.format(Locale.ENGLISH, "appwidget%d_configured", newWidgetIds[i]), true).apply();
            }
        }
        super.onRestored(context, oldWidgetIds, newWidgetIds);
    }
}
