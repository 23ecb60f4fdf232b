/*
 * Keeps the app's home-screen widgets refreshed while any are placed, by running as a foreground
 * service with a low-importance notification. onCreate registers a screen receiver and starts a
 * background HandlerThread. onStartCommand does one-time setup: the channel, the notification,
 * startForeground and a location permission check. It then posts a runnable that ticks every 15
 * seconds on that thread, broadcasting an update to each listed provider with placed instances
 * while the screen is interactive. The runnable stops the service once no instances remain, and
 * the shared volatile stopRequested flag makes a pending tick exit without rescheduling.
 */
package com.nornevan.clockwidgetsweather;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import java.util.Date;

import widget.AnalogMeterWidgetProvider;
import widget.CenterTextWidgetProvider;
import widget.DarkMinimalWidget;
import widget.FlipClockWidgetProvider;
import widget.MeterWidgetProvider;
import widget.Orbit24Widget;
import widget.SciFiDarkWidgetProvider;
import widget.SimpleBarWidget;
import widget.StandardTextWidget;
import widget.TextLineWidget;
import widget.WordClockWidget;

public class ForegroundService extends Service {
    /**
     * started and workStarted are set together in onStartCommand and cleared in onDestroy; they
     * keep a repeated start command from building a second notification or runnable.
     */
    private boolean started = false;
    private boolean workStarted = false;
    private boolean active = false;
    /**
     * Gates every Log.e call in this class.
     */
    public static boolean debug = true;
    /**
     * Seconds since the epoch when foreground mode began, e.g. getTime() of 1,700,000,000,123 ms
     * divided by 1000L gives 1,700,000,000.
     */
    public long startTime = 0;
    /**
     * handler is bound to handlerThread's looper, so the update runnable and its AppWidgetManager
     * queries and broadcasts run off the main thread.
     */
    private Handler handler;
    private Runnable updateRunnable;
    private HandlerThread handlerThread;
    /**
     * Set to null after unregistering in onDestroy so the receiver is never unregistered twice.
     */
    private BroadcastReceiver screenReceiver = new ScreenStateReceiver();
    IntentFilter intentFilter;

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service can only be started, not bound.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        if (debug) Log.e("FOREGROUND", "onCreate");

        // The receiver is registered on the service context and stays registered until onDestroy.
        intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_SCREEN_ON);
        intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
        registerReceiver(screenReceiver, intentFilter);

        // Initialize handler thread
        handlerThread = new HandlerThread("ForegroundServiceHandlerThread");
        // start() must come before getLooper(), because the looper only exists once the thread is
        // running.
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();


        started=false;
        workStarted=false;
        // Setting the flag makes any tick already dequeued return early; removeCallbacks drops
        // queued ticks and quit ends the looper.
        stopRequested=true;
        if (debug) Log.e("FOREGROUND", "onDestroy!");

        // updateRunnable stays null if onStartCommand returned early on a SecurityException or
        // missing permission, hence the null check.
        if(handler!=null && updateRunnable!=null)
            handler.removeCallbacks(updateRunnable);
        if (handlerThread != null)
            handlerThread.quit();

        if (screenReceiver != null) {
            unregisterReceiver(screenReceiver);
            screenReceiver = null;
        }

        if (debug) Log.e("FOREGROUND", "ForegroundService Destroyed");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {


        // A second start command while work is running only logs and returns START_STICKY.
        if (started && workStarted) {

            if (debug) Log.e("FOREGROUND", "Work already started");
        } else {
            started = true;
            workStarted = true;
            if (debug) Log.e("FOREGROUND", "Service was not started - Work started");

            // On API 26+ the channel must exist before the notification is posted; its id matches
            // the builder's "ForegroundServiceChannel".
            createNotificationChannel();

            // Create notification intent
            Intent notificationIntent = new Intent(this, PurchaseActivity.class);
            // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent across starts;
            // tapping the notification opens PurchaseActivity.
            PendingIntent pendingIntent = PendingIntent.getActivity(
                    this, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

            // Set foreground notification
            Notification notification = new NotificationCompat.Builder(this, "ForegroundServiceChannel")
                    .setContentTitle("Clock Widgets Weather")
                    .setContentText("Updating Widgets... (Click here to hide this notification permanently)")
                    .setSmallIcon(R.drawable.buttressicon2)
                    .setPriority(-1)
                    .setSound(null)
                    .setVibrate(null)
                    .setContentIntent(pendingIntent)
                    .build();

            // Try to start foreground service
            try {
                // Notification id 1. If the platform refuses foreground mode, the service stops
                // and returns START_NOT_STICKY so the system does not recreate it.
                startForeground(1, notification);
            } catch (SecurityException e) {
                if (debug)
                    Log.e("FOREGROUND", "SecurityException when starting foreground: " + e.getMessage());
                stopService();
                return START_NOT_STICKY;
            }

            // Record start time
            startTime = new Date().getTime() / 1000L;
            if (debug) Log.e("FOREGROUND", "onStartCommand - start time: " + startTime);

            // Check for required permissions
            if (!hasRequiredPermissions()) {
                // Returning here leaves updateRunnable unset, so no update is ever scheduled.
                if (debug) Log.e("FOREGROUND", "Missing required permissions. Stopping service.");
                stopService();
                return START_NOT_STICKY;
            }

            // Initialize runnable for periodic update
            updateRunnable = new Runnable() {
                @Override
                public void run() {

                    // Catches a tick that was already queued when stopService or onDestroy set the
                    // flag.
                    if (stopRequested)
                        return;
                    // The chain continues only through the postDelayed below. Ticks run back to
                    // back about 15000 ms apart even while the screen is off, and the first tick
                    // finding no placed widgets ends the service.
                    if (anyWidgetsActive()) {

                        if (isScreenOn()) {
                            if (debug)
                                Log.e("FOREGROUND", "Handler Runnable: Screen is on, sending update");
                            sendUpdateToWidgets();
                        } else {
                            if (debug)
                                Log.e("FOREGROUND", "Handler Runnable: Screen is off, skipping update");
                        }
                        handler.postDelayed(this, 15000); // 15 secs delay for checking
                    } else {
                        if (debug)
                            Log.e("FOREGROUND", "Handler Runnable: No active widgets, stopping service");
                        stopService();
                    }
                }
            };
            // The first tick runs as soon as the handler thread picks it up, not after a delay.
            handler.post(updateRunnable);
        }
        // START_STICKY lets the system recreate the service after its process is killed; the
        // intent is never read, so a null intent on recreation is handled.
        return START_STICKY;
    }

    /**
     * volatile because the flag is written from the main thread (onDestroy, and stopService during
     * onStartCommand) and from the handler thread, and read on the handler thread.
     */
    private volatile boolean stopRequested = false;

    /**
     * Called from the main thread during setup and from the handler thread inside a tick.
     * stopForeground(true) removes the notification, and stopSelf leads to onDestroy, which quits
     * the thread.
     */
    private void stopService() {
        stopRequested = true;

        if (debug) Log.e("FOREGROUND", "Stopping service gracefully");
        stopForeground(true);
        stopSelf();
    }

    /**
     * Only logs; whether to update is decided by polling isScreenOn in each tick, not by these
     * events.
     */
    public class ScreenStateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Intent.ACTION_SCREEN_ON.equals(action)) {
                if (debug) Log.e("FOREGROUND", "Screen turned on");
            } else if (Intent.ACTION_SCREEN_OFF.equals(action)) {
                if (debug) Log.e("FOREGROUND", "Screen turned off");
            }
        }
    }


    /**
     * A provider missing from this array is neither counted by anyWidgetsActive nor refreshed by
     * sendUpdateToWidgets.
     */
    private final Class<?>[] widgetClasses = new Class<?>[]{
            Orbit24Widget.class,
            GreyAnalogWidget.class,
            WordClockWidget.class,
            SciFiDarkWidgetProvider.class,
            MeterWidgetProvider.class,
            AnalogMeterWidgetProvider.class,
            FlipClockWidgetProvider.class,
            TextLineWidget.class,
            SimpleBarWidget.class,
            BlueCircleWidget.class,
            StandardTextWidget.class,
            CenterTextWidgetProvider.class,
            OrangeCircleWidget.class,
            FlatWeatherWidget.class,
            DarkMinimalWidget.class,
            AmbientSciFiWidget.class,
            NornevanChronographWidget.class,
            NornevanChronographWidgetPro.class,
            BlueCircleProWidget.class,
            GoldClockWidget.class,
            WhiteCircleWidget.class
    };

    // Send update to all widgets
    public void sendUpdateToWidgets() {
        if (debug) Log.e("FOREGROUND", "sendUpdateToWidgets");

        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);

        // One broadcast per provider class, carrying all of its ids; e.g. two Orbit24Widget
        // instances and one GoldClockWidget instance produce two broadcasts.
        for (Class<?> widgetClass : widgetClasses) {
            int[] widgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(this, widgetClass));
            if (widgetIds.length > 0) {
                try {
                    // The class argument makes this an explicit intent, delivered only to that
                    // component in this app.
                    Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE, null, this, widgetClass);
                    intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, widgetIds);
                    sendBroadcast(intent);

                    if (debug)
                        Log.e("FOREGROUND", "sendUpdateToWidgets sending update to: " + widgetClass.getSimpleName());
                } catch (Exception e) {
                    if (debug) Log.e("FOREGROUND", "Error updating " + widgetClass.getSimpleName() + ": " + e.getMessage());
                }
            }
        }
    }

    public boolean anyWidgetsActive() {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);
        boolean anyActive = false;

        for (Class<?> widgetClass : widgetClasses) {
            int[] ids = appWidgetManager.getAppWidgetIds(new ComponentName(this, widgetClass));
            // Stops at the first class with a placed instance, so at most one lookup per class is
            // made.
            if (ids.length > 0) {
                anyActive = true;
                break; // stop early if any widget is found
            }
        }

        if (debug) Log.e("FOREGROUND", "anyWidgetsActive - " + anyActive);
        return anyActive;
    }

    public boolean isScreenOn() {
        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        if (powerManager != null) {
            // isInteractive is true while the device is ready for user interaction; a null
            // PowerManager returns false, which makes the tick skip the update.
            return powerManager.isInteractive();
        }
        return false;
    }

    // Create notification channel for Android 8.0+
    private void createNotificationChannel() {
        // Notification channels exist only from API 26; older devices use the builder's priority
        // instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel serviceChannel = new NotificationChannel(
                    "ForegroundServiceChannel",
                    "Foreground Service Channel",
                    NotificationManager.IMPORTANCE_LOW
            );
            serviceChannel.setDescription("Channel for Foreground Service");
            serviceChannel.setSound(null, null);  // Silent channel
            serviceChannel.enableVibration(false);  // No vibration
            serviceChannel.setShowBadge(false);  // Don't show notification badge

            NotificationManager manager = getSystemService(NotificationManager.class);
            if (manager != null) {
                // Calling this again with the same id on later starts does not create a second
                // channel.
                manager.createNotificationChannel(serviceChannel);
            }
        }
    }


    // Check if we have the location permissions needed to run this foreground service
    private boolean hasRequiredPermissions() {
        // Below SDK 34 the foreground-location check always passes. The fine or the coarse
        // grant is enough.
        boolean hasForegroundPermission = Build.VERSION.SDK_INT < 34 ||
                androidx.core.content.ContextCompat.checkSelfPermission(this, "android.permission.FOREGROUND_SERVICE_LOCATION") == PackageManager.PERMISSION_GRANTED;
        // Either the fine or the coarse location grant satisfies this check.
        boolean hasLocationPermission = androidx.core.content.ContextCompat.checkSelfPermission(this, "android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED ||
                androidx.core.content.ContextCompat.checkSelfPermission(this, "android.permission.ACCESS_COARSE_LOCATION") == PackageManager.PERMISSION_GRANTED;

        // Both checks must pass; on SDK below 34 only the location grant matters.
        return hasForegroundPermission && hasLocationPermission;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // Only logs; the service keeps running after the task is removed because nothing here
        // stops it.
        if (debug) Log.e("FOREGROUND", "onTaskRemoved");
        super.onTaskRemoved(rootIntent);
    }

}
