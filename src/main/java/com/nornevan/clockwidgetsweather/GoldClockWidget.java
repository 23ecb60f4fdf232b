package com.nornevan.clockwidgetsweather;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.PowerManager;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RemoteViews;

import com.nornevan.clockwidgetsweather.Clocks.GoldClock;

import app.clockwidget.BatteryOptimizer;
import app.clockwidget.WeatherFetcher;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * The Gold Clock widget. The GoldClock view draws the clock: it reads the same "goldclock_" keys
 * that GoldClockWidgetConfigureActivity saves and draws the lock while unpaid. The view is laid
 * out in a 1440 x 1440 parent and draws into the widget's bitmap.
 */
public class GoldClockWidget extends AppWidgetProvider {

    public static Context appContext;
    public static boolean debug = true;
    public static boolean widgetActive = false;
    static CountDownTimer tickTimer = null;
    public SharedPreferences prefs;
    public GoldClock clockView;
    public Bitmap bitmap;

    private void initResources(Context context) {
        prefs = context.getSharedPreferences("CWW", 0);
        // The view reads its parent's size, so it is given a parent of the full 1440 px face.
        clockView = new GoldClock(context, null);
        FrameLayout parent = new FrameLayout(context);
        parent.addView(clockView);
        parent.measure(View.MeasureSpec.makeMeasureSpec(1440, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1440, View.MeasureSpec.EXACTLY));
        parent.layout(0, 0, 1440, 1440);
    }

    /**
     * Draws the clock and pushes it, with the tap that opens the config screen, to every widget
     * of this provider.
     */
    public void drawWidget(Context context) {
        if (clockView == null) {
            initResources(context);
        }
        bitmap = Bitmap.createBitmap(1440, 1440, Bitmap.Config.ARGB_8888);
        clockView.drawClock(new Canvas(bitmap));

        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.goldclock_widget);
        views.setImageViewBitmap(R.id.imageView20, bitmap);
        Intent intent = new Intent(context, GoldClockWidgetConfigureActivity.class);
        views.setOnClickPendingIntent(R.id.imageView20, PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE));
        try {
            AppWidgetManager.getInstance(context).updateAppWidget(new ComponentName(context, GoldClockWidget.class), views);
        } catch (Exception e) {
            Log.e("goldclock", "updateAppWidget failed: " + e.getMessage());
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
        int[] widgetids = AppWidgetManager.getInstance(context).getAppWidgetIds(new ComponentName(context, GoldClockWidget.class));
        // The widget only counts as active when it exists and the device is interactive
        widgetActive = widgetids.length > 0 && isScreenOn();
        if (debug) {
            Log.e("goldclock", "onreceive - Intent: " + intent.getAction() + " " + widgetActive);
        }

        // One static timer per process: Long.MAX_VALUE never runs out in practice, so it redraws
        // once a second while a widget exists and the screen is on.
        if (tickTimer == null) {
            tickTimer = new CountDownTimer(Long.MAX_VALUE, 1000) {
                @Override
                public void onTick(long millisUntilFinished) {
                    int[] widgetids = AppWidgetManager.getInstance(context).getAppWidgetIds(new ComponentName(context, GoldClockWidget.class));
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
            Log.e("goldclock", "onupdate - widgetids: " + appWidgetIds.length + " widgetisactive: " + widgetActive);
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
            if (prefs.getBoolean("goldclock_showWeather", true)) {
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
