/*
 * Draws a clock face (time, date and background image, optionally perspective-skewed) into a
 * bitmap and pushes it to every instance of this widget provider. Because the system makes a new
 * provider object for each broadcast, shared state lives in static fields: appContext,
 * widgetActive and the CountDownTimer. onReceive caches the context, recomputes widgetActive from
 * the instance count and screen state, and lazily starts a one-second timer that calls
 * updateWidget while instances exist and the screen is interactive. It then hands the intent to
 * the base class, which dispatches onUpdate, onEnabled, onRestored and the rest, so those
 * callbacks see the values onReceive just set.
 */
package widget;

import android.annotation.SuppressLint;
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
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.PowerManager;
import android.text.TextPaint;
import android.text.format.Time;
import android.util.Log;
import android.util.TypedValue;
import android.widget.RemoteViews;

import androidx.core.content.res.ResourcesCompat;

import com.nornevan.clockwidgetsweather.ForegroundService;
import com.nornevan.clockwidgetsweather.R;
import com.nornevan.clockwidgetsweather.SciFiDarkWidgetConfigureActivity;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class SciFiDarkWidgetProvider  extends AppWidgetProvider {
    /**
     * Starting values only; onReceive overwrites both, with Long.MAX_VALUE and 1000, just before
     * it builds the timer.
     */
    public static long totalMillis = 5000;
    public static Integer tickMillis = 5000;
    /**
     * Set to the current time on each timer tick; tickMinute is then copied into currentMinute.
     */
    private static Time tickTime;
    public static int tickMinute;
    public static int currentMinute;
    private static Time currentTime;
    /**
     * Assigned at the start of every onReceive; isScreenInteractive and onRestored read it, so
     * they need a broadcast to have arrived in this process first.
     */
    public static Context appContext;
    public static Integer updateCount = 0;
    /**
     * Recomputed on every updateWidget call; at 14:30:45 minuteFraction is 30.75, hourAngle is 14
     * + 30.75/60 = 14.5125 and secondValue is 45.
     */
    private Time lastTime;
    private float minuteFraction;
    private float hourAngle;
    private float secondValue;
    public static boolean darkModeOn = false;
    public static int counter = 0;
    /**
     * Static so one timer outlives the short-lived provider objects; null means no timer is
     * running, and the next onReceive creates one.
     */
    static CountDownTimer timer = null;
    public static boolean debugLogging = true;
    /**
     * True only when the last onReceive found at least one instance and an interactive screen;
     * onUpdate does nothing while it is false.
     */
    public static boolean widgetActive = false;
    /**
     * startAlarm and stopAlarm both pass this code with the same intent, so the PendingIntent that
     * stopAlarm cancels matches the one startAlarm made.
     */
    private final int alarmRequestCode = 123;
    private final int intervalMillis = 10000;
    public boolean started = false;

    /**
     * Divides by the system density and truncates, e.g. 1440 px at density 3.0 gives 480 dp, but
     * at 2.625 gives 548 (548.57 cut down).
     */
    public static int toDp(int px) {
        int dp=(int) ((float)px/ Resources.getSystem().getDisplayMetrics().density);
        return(dp);
    }

    @SuppressLint("DefaultLocale")
    public  void updateWidget( Context context, Boolean startAlarm ) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("CWW", Context.MODE_PRIVATE);

        // Overwritten with true further down in this same call, whatever the preference holds.
        darkModeOn = sharedPreferences.getBoolean("scifidark",false);
        boolean scifidark_secswitchOn = sharedPreferences.getBoolean("scifidark_secswitch",false);
        boolean scifidark_perspectiveOn = sharedPreferences.getBoolean("scifidark_perspective",false);

        RemoteViews views = new RemoteViews(context.getPackageName(),
                R.layout.scifidark_widget);

        lastTime = new Time();
        lastTime.setToNow();
        final int hour = lastTime.hour;
        final int minute = lastTime.minute;
        final int second = lastTime.second;

        // Time.hour runs from 0 to 23, so values below 10 get a leading zero: 9 and 5 become
        // "09:05", while 14 and 30 become "14:30".
        String stringTime = "";
        if (hour >= 10) {
            stringTime += Integer.toString(hour);
        }
        else {
            stringTime += String.format("0%s", Integer.toString(hour));
        }

        stringTime += ":";

        if (minute >= 10) {
            stringTime += Integer.toString(minute);
        }
        else {
            stringTime += String.format("0%s", Integer.toString(minute));
        }

        minuteFraction = minute + (float)second / 60;
        hourAngle = hour + minuteFraction / 60;
        secondValue = (float)second;

        Resources res = context.getResources();

        // The drawable's intrinsic pixel size sets the canvas size before any perspective change.
        Drawable dr = res.getDrawable(R.drawable.scifi1_bkg_1440);
        int src_width = dr.getIntrinsicWidth();
        int src_height = dr.getIntrinsicHeight();


        int src_width_dp = toDp(src_width);
        int src_height_dp = toDp(src_height);

        // Converts the truncated dp back to pixels with rounding. At density 2.625, 548 dp gives
        // 1438.5 + 0.5 = 1439, one pixel under 1440, which is enough to turn on the scaling below.
        int width1 = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, src_width_dp,
                res.getDisplayMetrics()) + 0.5f);

        int height1 = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, src_height_dp,
                res.getDisplayMetrics()) + 0.5f);



        // The centre is taken before the perspective branch changes width1 or height1, so the
        // drawable is still placed around the unchanged centre.
        int cx = width1 / 2;
        int cy = height1 / 2;

        int screenWidth = context.getResources().getDisplayMetrics().widthPixels;

        // Screens up to 768 px wide halve the bitmap width; wider ones double its height. For a
        // 1440x506 source that gives 720x506 or 1440x1012.
        if (scifidark_perspectiveOn) {

            if (screenWidth < 769) {
                width1 = cx;
            }
            else {
                height1 = height1 * 2;
            }


        }

        // Create a bitmap and set it as content.
        Bitmap bitmap1 = Bitmap.createBitmap(width1, height1, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap1);

        if (scifidark_perspectiveOn) {

            Matrix matrix = new Matrix();

            if (screenWidth < 769) {

                // Keeps the left edge and moves the right edge from x=1440 to x=720, shrinking its
                // span from 0..506 to 100..406, so the right side seems to recede. The source
                // points assume a 1440x506 image.
                matrix.setPolyToPoly(new float[]{
                        0, 0,                                      // top left
                        0, 506,                                    // bottom left
                        1440, 0,                                   // top right
                        1440, 506,                                 // bottom right
                },0, new float[]{
                        0, 0,
                        0, 506,
                        720, 100,
                        720, 406
                },0, 4);

            }
            else {
                // Stretches the left edge to 0..1012 and the right edge to 200..812 across the
                // full 1440 width, filling the doubled height with the same receding effect.
                matrix.setPolyToPoly(new float[]{
                        0, 0,                                      // top left
                        0, 506,                                    // bottom left
                        1440, 0,                                   // top right
                        1440, 506,                                 // bottom right
                }, 0, new float[]{
                        0, 0,
                        0, 1012,
                        1440, 200,
                        1440, 812
                }, 0, 4);

            }
        // Set before anything is drawn, so the background and both text lines are all distorted by
        // it.
        canvas.setMatrix(matrix);

        }


        boolean needsScaling = false;

        // Scaling applies only without perspective, and only when the bitmap is smaller than the
        // source. The smaller of the two ratios keeps the aspect, and the canvas scales about the
        // centre.
        if (!scifidark_perspectiveOn) {
            if (width1 < src_width || height1 < src_height) {
                needsScaling = true;
                float scale = Math.min((float) width1 / src_width, (float) height1 / src_height);

                canvas.save();
                canvas.scale(scale, scale, cx, cy);
            }
        }

        int half_src_width = src_width / 2;
        int half_src_height = src_height / 2;

        // Bounds in pre-transform coordinates, centred on (cx, cy) at the source size, so on a
        // narrow screen the image still spans 0..1440 before the matrix maps it into 720.
        dr.setBounds(cx - half_src_width, cy - half_src_height, cx + half_src_width, cy + half_src_height);
        dr.draw(canvas);

        // Create clock face.
        canvas.save();

            // Draw text.
        String text = stringTime;
        // Both text paints share this bundled font.
        Typeface tf = ResourcesCompat.getFont(context, R.font.coalition_v2);

        Paint paint2 = new TextPaint();
        paint2.setAntiAlias(true);
        // Size and positions are fixed pixel values in canvas coordinates, so the active matrix or
        // scale moves and skews them along with the background.
        paint2.setTextSize(240);
        paint2.setColor(0xFFE5F20D);
        paint2.setTypeface(tf);
        float textWidth = paint2.measureText(text);
        float textX = (400);
        canvas.drawText(text, textX, 290, paint2);

        Date currentTime = new Date();
        Paint paint3 = new TextPaint();
        paint3.setAntiAlias(true);
        paint3.setTextSize(50);
        paint3.setColor(0xFFFFFFFF);
        paint3.setTypeface(tf);
        // Full weekday, short month, day and year in the default locale. The result is upper-cased
        // and periods are removed, since some locales write short month names with a trailing dot.
        SimpleDateFormat sdf = new SimpleDateFormat("EEEE MMM d yyy");
        String date = sdf.format(currentTime).toUpperCase();
        date = date.replace(".","");
        float date_width = paint2.measureText(date);
        canvas.drawText(date, textX, 375, paint3);


        canvas.save();



        canvas.restore();

        darkModeOn = true;

        if (needsScaling) {
                canvas.restore();
        }

        // Tapping the image opens the configure activity; a request code of 0 with FLAG_IMMUTABLE
        // makes a plain launch intent.
        views.setImageViewBitmap(R.id.imageView4, bitmap1);
        views.setOnClickPendingIntent(R.id.imageView4, PendingIntent.getActivity(context, 0,
                new Intent(context, SciFiDarkWidgetConfigureActivity.class), PendingIntent.FLAG_IMMUTABLE));
        // A ComponentName built from getClass targets every instance of this provider in one
        // update call rather than single widget ids. Any exception it throws is printed and the
        // method goes on.
        ComponentName componentName = new ComponentName( context.getPackageName(),  getClass().getName() );
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context.getApplicationContext());

        try {
            appWidgetManager.updateAppWidget( componentName, views );
         } catch ( Exception e ) {
              e.printStackTrace();
           }


        if (startAlarm) {
        startAlarm(context, false);
        }

    }

    /**
     * Needs appContext, set in onReceive; returns whether the device is interactive, as
     * PowerManager reports it.
     */
    public boolean isScreenInteractive() {
        PowerManager powerManager = (PowerManager) appContext.getSystemService(Context.POWER_SERVICE);
        return powerManager.isInteractive();
    }


    /**
     * Builds a broadcast PendingIntent with action AUTO_UPDATE; FLAG_UPDATE_CURRENT reuses an
     * existing matching one. Only startesasap true schedules it, at RTC time 200 ms after the
     * epoch, which is already past, so AlarmManager fires it at once.
     */
    public void startAlarm(Context context, Boolean startesasap) {

            if (debugLogging) {
            Log.e("scifidark", "startalarm - start - shouldstart: " + startesasap);
            }


            // Get the AlarmManager service
            Intent intent = new Intent(context, SciFiDarkWidgetProvider.class);
            intent.setAction("AUTO_UPDATE");
            PendingIntent sender = PendingIntent.getBroadcast(context, alarmRequestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            if (startesasap) {
                am.setExact(AlarmManager.RTC, 200, sender);
            }


    }

    /**
     * Rebuilds the same component, action and request code so the PendingIntent matches the
     * scheduled one and cancel removes it.
     */
    public void stopAlarm(Context context) {
        if (debugLogging) {
            Log.e("scifidark", "stopalarm - start ");
        }
        Intent intent = new Intent(context, SciFiDarkWidgetProvider.class);
        intent.setAction("AUTO_UPDATE");
        PendingIntent sender = PendingIntent.getBroadcast(context, alarmRequestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        am.cancel(sender);
    }


    /**
     * Only logs and defers to the base class; per-id preference keys are left as they are.
     */
    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {

        if (debugLogging) {
            Log.e("scifidark", "ondeleted - start - widgetids: " + appWidgetIds.length );
        }



        super.onDeleted(context, appWidgetIds);
    }

    /**
     * Called when the last instance is removed. It redraws, cancels the alarm, then stops the
     * timer and sets it to null so a later broadcast starts a fresh one.
     */
    @Override
    public void onDisabled(Context context) {

        if (debugLogging) {
            Log.e("scifidark", "ondisabled - start ");
        }
        updateWidget(context, true);

        stopAlarm(context);
        if (timer != null) {
            timer.cancel();
            timer = null;
        }


    }

    /**
     * Resets updateCount, draws once without an alarm, and starts ForegroundService, using
     * startForegroundService on API 26 and later as those versions require.
     */
    @Override
    public void onEnabled(Context context) {
          if (debugLogging) {
            Log.e("scifidark", "onenabled - start");
          }

          updateCount = 0;
          updateWidget(context, false);

          if (Build.VERSION.SDK_INT >= 26) {
              context.startForegroundService(new Intent(context, ForegroundService.class));
          } else {
              context.startService(new Intent(context, ForegroundService.class));
          }


    }

    /**
     * This runs before super.onReceive, which dispatches onUpdate and the other callbacks, so
     * widgetActive and appContext are fresh when those handlers read them.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        appContext = context;
        currentTime = new Time();
        currentTime.setToNow();
        currentMinute = currentTime.minute;
        String action = intent.getAction();

        ComponentName thisWidget = new ComponentName(context, SciFiDarkWidgetProvider.class);
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);

        if (appWidgetIds.length > 0 && isScreenInteractive())
            widgetActive = true;
        else
            widgetActive = false;

        if (debugLogging) {
            Log.e("scifidark", "onreceive - start - Intent: " + intent.getAction() + " " + widgetActive);
        }

        if (AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(action)) {

            if (debugLogging) {
                Log.e("scifidark", "onreceive - IF - APPWIDGET_UPDATE");
            }


        }

        // Brings ForegroundService back up when this broadcast reports it was killed, by the same
        // version split as onEnabled.
        if (intent.getAction().equals("AUTO_UPDATE_FOREGROUND_KILLED")) {
             if (debugLogging) {
                Log.e("scifidark", "onreceive - IF - ACTION_AUTO_UPDATE_FOREGROUND_KILLED");
             }
             if (Build.VERSION.SDK_INT >= 26) {
                  context.startForegroundService(new Intent(context, ForegroundService.class));
             } else {
                  context.startService(new Intent(context, ForegroundService.class));
             }
        }



        // Made only when no timer exists. Long.MAX_VALUE total with a 1000 ms tick makes it tick
        // about once a second with no practical end. Its callbacks keep the context of the
        // broadcast that created it.
        if (timer == null) {

            if (debugLogging) {
                Log.e("scifidark", "onreceive - countdowntimer - not null - starting");
            }
            SharedPreferences sharedPreferences = context.getSharedPreferences("CWW", Context.MODE_PRIVATE);
            boolean scifidark_secswitchOn = sharedPreferences.getBoolean("scifidark_secswitch",false);

            totalMillis = Long.MAX_VALUE;
            tickMillis = 1000;

            timer = new CountDownTimer(totalMillis, tickMillis) {
                public void onTick(long millisUntilFinished) {

                    tickTime = new Time();
                    tickTime.setToNow();
                    tickMinute = tickTime.minute;

                    ComponentName thisWidget = new ComponentName(context, SciFiDarkWidgetProvider.class);
                    AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
                    int[] appWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);
                    // Redraws only while an instance exists and the screen is interactive, so
                    // ticks with the screen off cost just this check.
                    if (appWidgetIds.length > 0 && isScreenInteractive())
                        updateWidget(context, false);

                    currentMinute = tickMinute;


                }
                // Draws one last frame if still visible, then clears the static timer so the next
                // onReceive can start another.
                public void onFinish() {
                    if (debugLogging) {
                        Log.e("scifidark", "onrecive - timer - onFinish");
                    }


                    ComponentName thisWidget = new ComponentName(context, SciFiDarkWidgetProvider.class);
                    AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
                    int[] appWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);
                    if (appWidgetIds.length > 0 && isScreenInteractive())
                        updateWidget(context, false);

                    timer.cancel();
                    timer = null;
                }


            }.start();

        }


        if ( intent.getAction().equals("AUTO_UPDATE_SAFETY") ) {
        }


        super.onReceive(context, intent);

    }


    /**
     * Copies each old id's configured flag to the new id at the same position, stopping at the
     * shorter array. Then any current instance without a flag has its id deleted through an
     * AppWidgetHost with host id 1.
     */
    @Override
    public void onRestored(Context context, int[] oldWidgetIds, int[] newWidgetIds) {
        if (debugLogging) {
            Log.e("scifidark", "onrestored - start - newwidgetids: " + newWidgetIds.length);
        }

        AppWidgetManager widgetManager = AppWidgetManager.getInstance(context);
        AppWidgetHost appWidgetHost = new AppWidgetHost(context, 1);

        // Uses appContext instead of context; onReceive sets it before super.onReceive dispatches
        // here.
        SharedPreferences sharedPreferences = appContext.getSharedPreferences("CWW", Context.MODE_PRIVATE);
        for (int i = 0; i < oldWidgetIds.length && i < newWidgetIds.length; i++) {
            if (sharedPreferences.getBoolean(String.format(Locale.ENGLISH, "appwidget%d_configured", oldWidgetIds[i]), false)) {
                sharedPreferences.edit().putBoolean(String.format(Locale.ENGLISH, "appwidget%d_configured", newWidgetIds[i]), true).apply();
            }
        }
        int[] widgetIDs = widgetManager.getAppWidgetIds(new ComponentName(context, SciFiDarkWidgetProvider.class));
        boolean anyConfigured = false;
        for (int i = 0; i < widgetIDs.length; i++) {

            Log.println(Log.ASSERT,"onrestored","Checking WidgetId " + widgetIDs[i]);
            boolean configured = sharedPreferences.getBoolean(String.format(Locale.ENGLISH, "appwidget%d_configured",widgetIDs[i]),false);

            if (configured == true) {
                anyConfigured = true;
            }
            else {
                appWidgetHost.deleteAppWidgetId(widgetIDs[i]);
            }

        }

        if (anyConfigured == true) {
            Log.println(Log.ASSERT,"onrestored", "WidgetId OK");
        }
        else {
            Log.println(Log.ASSERT,"onrestored", "WidgetId NOT OK DELETED");
        }

        updateWidget(context, false);
        super.onRestored(context, oldWidgetIds, newWidgetIds);
    }

    /**
     * Works only when the preceding onReceive found instances and an interactive screen. It first
     * sends bare views holding just the click intent, then the fully drawn bitmap, then makes sure
     * ForegroundService is running.
     */
    @Override
    public void onUpdate( Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds ) {

        if (debugLogging) {
            Log.e("scifidark", "onupdate - start - widgetids: " + appWidgetIds.length);
        }

        if (widgetActive) {

            ComponentName thisWidget = new ComponentName(context, SciFiDarkWidgetProvider.class);
            RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.scifidark_widget);
            final Intent intent = new Intent(context, SciFiDarkWidgetConfigureActivity.class);
            final PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
            remoteViews.setOnClickPendingIntent(R.id.imageView4, pendingIntent);
            appWidgetManager.updateAppWidget(thisWidget, remoteViews);

            updateWidget(context, false);


            if (Build.VERSION.SDK_INT >= 26) {
                context.startForegroundService(new Intent(context, ForegroundService.class));
            } else {
                context.startService(new Intent(context, ForegroundService.class));
            }

            super.onUpdate(context, appWidgetManager, appWidgetIds);

        }
    }






}
