/*
 * Renders a clock-style meter widget into a single bitmap and keeps it refreshed about once a
 * second. Broadcasts enter through onReceive, which stores the context in a static field, decides
 * whether any instance exists while the screen is on, and starts a shared one-second
 * CountDownTimer if none is running. It then lets the base class dispatch to onUpdate, onEnabled,
 * onDisabled or onRestored. Each tick and each lifecycle callback calls updateWidget, which reads
 * the "CWW" preferences, draws the dial, labels and sliding markers onto a canvas, and pushes the
 * bitmap to every instance. State that must outlive one broadcast, such as the timer, the blink
 * counter and the active flag, is kept in static fields, which last for the process, while each
 * broadcast may get a new provider object.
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
import com.nornevan.clockwidgetsweather.MeterWidgetConfigureActivity;
import com.nornevan.clockwidgetsweather.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class MeterWidgetProvider extends AppWidgetProvider {
    /**
     * Request code shared by startAlarm and stopAlarm; both build the same broadcast intent with
     * it, so that cancel matches the pending intent that was set.
     */
    private final int alarmRequestCode = 123;
    private final int delayMillis = 10 * 1000;
    public boolean started=false;
    private float hourAngle;
    private float minuteFraction;
    private float seconds;
    private static Time tickTime;
    private Time timeNow;
    private static Time currentTime;
    /**
     * Divides by the system density and truncates, so with density 2.75 a 1440 px drawable gives
     * 523 dp rather than 523.6.
     */
    public static int pxToDp(final int px) {
        return (int) (px / Resources.getSystem().getDisplayMetrics().density);
    }
    /**
     * Start values only; onReceive overwrites them with Long.MAX_VALUE and 1000 before building
     * the timer.
     */
    public static long countdownMillis= 5000;
    public static int lastMinute;
    public static int tickMinute;

    public static Integer tickInterval=5000;

    public static Context appContext;
    public static String hourWord;
    public static boolean videoActive;
    public static boolean videoEnabled;
    public static Integer enabledCounter=0;
    public static boolean meterEnabled=false;
    /**
     * Blink counter for the lock image; it alternates between 0 and 1 across updateWidget calls
     * and is shared by all instances.
     */
    public static int lockedCount=0;

    /**
     * One timer for the whole process; onReceive creates it only while it is null, and onFinish
     * and onDisabled cancel it and reset it to null so a later broadcast can start a new one.
     */
    static CountDownTimer timer=null;

    public static boolean debugLog=true;
    /**
     * Recomputed on every onReceive as whether at least one instance of this provider exists and
     * the screen is interactive; onUpdate does nothing while it is false.
     */
    public static boolean widgetActive=false;

    /**
     * Redraws the whole widget from scratch on every call and sends it to all instances at once;
     * restartAlarm only decides whether startAlarm runs at the end, and that call passes false.
     */
    public void updateWidget(Context context, Boolean restartAlarm) {
        int w, h;
        int wpx, hpx;
        float scale;
        boolean withSeconds;
        boolean pers = false;
        boolean militarytime = false;
        String name;


        SharedPreferences mySPrefs = context.getSharedPreferences("CWW", Context.MODE_PRIVATE);
        meterEnabled = mySPrefs.getBoolean("meter", false);
            videoActive=false;
        videoEnabled = mySPrefs.getBoolean("meter_video",false);
        // Video mode is considered only when the meter itself is off; when the meter is on,
        // videoActive stays false from the line above.
        if((!meterEnabled) && videoEnabled){
            // Video mode stays active for one day after its start time.
            long videoStartTime = mySPrefs.getLong("meter_video_time",0);
            // Seconds since the epoch, the same unit as the stored start time; this local shadows
            // the timeNow field.
            long timeNow = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis());

            // A missing start time defaults to 0, so the difference is huge and the branch below
            // runs at once, clearing both video keys so later calls see video disabled.
            if((timeNow-videoStartTime) < 86400) {
                // Still in video mode.
                videoActive = true;
            }
            else{
                videoActive=false;
                mySPrefs.edit().putBoolean("meter_video",false).apply();
                mySPrefs.edit().putLong("meter_video_time",0).apply();
            }
        }
        withSeconds = mySPrefs.getBoolean("meter_secswitch", false);
        pers = mySPrefs.getBoolean("meter_perspective", false);
        militarytime = mySPrefs.getBoolean("meter_24h", false);
        name = mySPrefs.getString("meter_perstext1", "");

        Paint paint;

        Time time;
        RemoteViews appWidgetView = new RemoteViews("com.nornevan.clockwidgetsweather", R.layout.meter_widget);

        timeNow = new Time();
        timeNow.setToNow();

        time = timeNow;

        int hour = time.hour;
        int minute = time.minute;
        int second = time.second;
        int day = time.monthDay;

        String hr, min;

        if(hour >= 10) {
            hr = Integer.toString(hour);
        } else {
            hr = String.format("0%s", Integer.toString(hour));
        }
        if(minute >= 10) {
            min = Integer.toString(minute);
        } else {
            min = String.format("0%s", Integer.toString(minute));

        }
        // Minutes with the seconds as a fraction, e.g. 14:30:45 gives 30.75, and hourAngle then
        // becomes 14 + 30.75/60 = 14.5125.
        minuteFraction = second / 60f + minute;
        hourAngle = (float) hour + (minuteFraction /  60f);

        seconds = second;

        Resources resources = context.getResources();

        Drawable dial = resources.getDrawable(R.drawable.meter_bkg_1440);

        int dial_width = dial.getIntrinsicWidth();
        int dial_height = dial.getIntrinsicHeight();


        // Round trip through dp and back: with density 3.0, 1440 px gives 480 dp and 1440 px
        // again, but with 2.75 it gives 523 dp and 1438 px after adding 0.5 and truncating, which
        // leaves the bitmap slightly smaller than the dial and triggers the scaling branch below.
        w = pxToDp(dial_width);
        h = pxToDp(dial_height);

        wpx = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, w, resources.getDisplayMetrics()) + 0.5f);
        hpx = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, h, resources.getDisplayMetrics()) + 0.5f);

        // The centre is taken before the perspective branch changes wpx or hpx, so all later
        // drawing stays relative to the original dial centre.
        int cx = wpx / 2;
        int cy = hpx / 2;

        int masterwidth = context.getResources().getDisplayMetrics().widthPixels;

        // With perspective on, screens up to 768 px wide get a bitmap half as wide, and wider
        // screens get one twice as tall; each matrix below matches its case.
        if(pers) {
            if(masterwidth < 769) {
                // Narrow screens
                wpx = cx;
            } else {
                // Enlarge the target bitmap to fit the matrix
                hpx = 2 * hpx;
            }
        }


        Bitmap target = Bitmap.createBitmap(wpx, hpx, Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(target);


        // Trapezoid perspective transform
        if(pers) {
            Matrix transform = new Matrix();
            // Maps the source corners (0,0), (0,506), (1440,0) and (1440,506) so that the left
            // edge is unchanged and the right edge moves to x 720, spanning y 100 to 406, a
            // trapezoid that fits the halved width.
            if (masterwidth < 769) {
                // Narrow screens
                transform.setPolyToPoly(new float[]{0.0f, 0.0f, 0.0f, 506.0f, 1440.0f, 0.0f, 1440.0f, 506.0f}, 0, new float[]{0.0f, 0.0f, 0.0f, 506.0f, 720.0f, 100.0f, 720.0f, 406.0f}, 0, 4);
            } else {
                // Normal
                transform.setPolyToPoly(new float[]{0.0f, 0.0f, 0.0f, 506.0f, 1440.0f, 0.0f, 1440.0f, 506.0f}, 0, new float[]{0.0f, 0.0f, 0.0f, 1012.0f, 1440.0f, 200.0f, 1440.0f, 812.0f}, 0, 4);
            }
            // In the wider case the left edge stretches to y 0..1012 and the right edge spans
            // 200..812, filling the doubled height; the matrix applies to every later draw, text
            // included.
            canvas.setMatrix(transform);
        }

        boolean transformedDialSize = false;

        // Only without perspective: when the bitmap came out smaller than the dial, the canvas is
        // scaled about the centre by the smaller ratio, e.g. 1438/1440 ≈ 0.9986, so the dial fits
        // in both directions.
        if((!pers)&& (wpx < dial_width || hpx < dial_height)) {
            final float widthScale = wpx / (float) dial_width;
            final float heightScale = hpx / (float) dial_height;
            scale = Math.min(widthScale, heightScale);

            canvas.save();
            canvas.scale(scale, scale, cx, cy);

            transformedDialSize = true;
        }



        {
            // Draw the dial
            Drawable d = dial;

            int w2 = dial_width / 2;
            int h2 = dial_height / 2;

            // Bounds are centred on (cx, cy) at the drawable's intrinsic size, so any shrinking
            // comes only from the canvas scale or matrix.
            d.setBounds(cx - w2, cy - h2, cx + w2, cy + h2);
            d.draw(canvas);
        }
        canvas.save() ;


        Date date = new Date();

        Typeface typeface = ResourcesCompat.getFont(context,R.font.opensans_regular);

      // Pattern "H" yields 0 to 23 and "h" yields 1 to 12, so the switch below reaches the "0" and
      // "13" to "23" cases only in 24-hour mode.
      SimpleDateFormat sdf = null;
        if(militarytime){
          sdf = new SimpleDateFormat("H");
        }else{
          sdf = new SimpleDateFormat("h");
        }


        String currentDateandTime = sdf.format(date);


        // Reset on each call, so an hour string with no matching case leaves hourWord empty rather
        // than holding the previous word.
        hourWord = "";

        switch(currentDateandTime){
          case "1":
            hourWord = "ONE";
            break;

          case "2":
            hourWord = "TWO";
            break;

          case "3":
            hourWord = "THREE";
            break;

          case "4":
            hourWord = "FOUR";
            break;

          case "5":
            hourWord = "FIVE";
            break;

          case "6":
            hourWord = "SIX";
            break;

          case "7":
            hourWord = "SEVEN";
            break;

          case "8":
            hourWord = "EIGHT";
            break;

          case "9":
            hourWord = "NINE";
            break;

          case "10":
            hourWord = "TEN";
            break;

          case "11":
            hourWord = "ELEVEN";
            break;

          case "12":
            hourWord = "TWELVE";
            break;

            case "0":
              hourWord = "ZERO";
              break;

          case "13":
            hourWord = "THIRTEEN";
            break;

          case "14":
            hourWord = "FOURTEEN";
            break;

          case "15":
            hourWord = "FIFTEEN";
            break;

          case "16":
            hourWord = "SIXTEEN";
            break;

          case "17":
            hourWord = "SEVENTEEN";
            break;

          case "18":
            hourWord = "EIGHTEEN";
            break;

          case "19":
            hourWord = "NINETEEN";
            break;

          case "20":
            hourWord = "TWENTY";
            break;

          case "21":
            hourWord = "TWENTYONE";
            break;

          case "22":
            hourWord = "TWENTYTWO";
            break;

          case "23":
            hourWord = "TWENTYTHREE";
            break;
        }


            paint = new TextPaint();
            paint.setAntiAlias(true);
            paint.setLetterSpacing((float) 0.2);
            paint.setTextSize(50);
            paint.setColor(0xFF69696A);
            paint.setTypeface(typeface);
            // The name is centred on the bitmap width at baseline 75; an empty stored name
            // measures 0 and draws nothing visible.
            int  xPos = (int) paint.measureText(name);
            String text = name;
            canvas.drawText(text, canvas.getWidth()/2 - xPos/2, 75, paint);

            // The month label width is measured with the name paint, drawing uses labelPaint
            Paint labelPaint = new TextPaint();
            labelPaint.setAntiAlias(true);
            labelPaint.setLetterSpacing((float) 0.2);
            labelPaint.setTextSize(50);
            labelPaint.setColor(0xFF69696A);
            labelPaint.setTypeface(typeface);

        // Two spaces separate the month from the year, and "yyy" prints the full year;
        // upper-casing and then removing periods drops any dots the locale puts in the month text.
        @SuppressLint("SimpleDateFormat") SimpleDateFormat sdfdate = new SimpleDateFormat("MMMM  yyy");
        String currentDateandTimedate = sdfdate.format(date);
        String fixperiod = currentDateandTimedate.toUpperCase().replace(".", "");
        text = fixperiod;
        xPos = (int) paint.measureText(text);
        canvas.drawText(text, canvas.getWidth()/2 - xPos/2, 440, labelPaint);

            // The current hour is drawn larger and in a different colour at baseline 243, centred
            // on a point 555 px left of the bitmap centre.
            labelPaint.setColor(0xFFCAAC7B);
            labelPaint.setTextSize(75);
            labelPaint.setLetterSpacing((float) 0);
            @SuppressLint("SimpleDateFormat") SimpleDateFormat sdfhour = null;
        if(militarytime == true){
          sdfhour = new SimpleDateFormat("H");
        }else{
          sdfhour = new SimpleDateFormat("h");
        }

            String currentHourOne = sdfhour.format(date);
            xPos = (int) labelPaint.measureText(currentHourOne);
            text = currentHourOne;
            canvas.drawText(text, (canvas.getWidth()/2 - xPos/2)-555, 243, labelPaint);

            // Next hour
            labelPaint.setColor(0xFF69696A);
            // Moves the shared date one hour (3600000 ms) past now so the same pattern gives the
            // next hour: in 12-hour mode 11 becomes 12 and 12 becomes 1, and in 24-hour mode 23
            // becomes 0.
            date.setTime(System.currentTimeMillis() + 3600000);
            labelPaint.setTextSize(75);
          SimpleDateFormat sdfhour2 = null;
        if(militarytime == true){
          sdfhour2 = new SimpleDateFormat("H");
        }else{
          sdfhour2 = new SimpleDateFormat("h");
        }
            String currentHourTwo = sdfhour2.format(date);
            xPos = (int) labelPaint.measureText(currentHourTwo);

            // Centred 538 px right of centre, mirroring the current hour on the other side.
            canvas.drawText(currentHourTwo, canvas.getWidth()/2 - xPos/2 + 538, 243, labelPaint);

        // Time
        {

            // Resets date to now, undoing the one-hour shift above.
            date = new Date();
            float raw;
            float angle;

            { // Minutes
                // Markers slide sideways rather than rotate: the offset from the centre starts at
                // -540 and grows 18.2 px per minute, so 0.0 is 540 px left, 30.0 is 6 px right and
                // 59.99 is about 552 px right; the int cast truncates toward zero.
                raw = -540f + (minuteFraction * 18.2f);
                angle = raw;

                Drawable d = resources.getDrawable(R.drawable.meter_min_1440);

                int w2 = d.getIntrinsicWidth();
                int h2 = d.getIntrinsicHeight();
                int x1 = (w2/2);
                int y1 = (h2/2);
                int px = cx + (int) angle;
                int py = cy - 155;
                d.setBounds(px - x1, py - y1, px + x1, py + y1);
                d.draw(canvas);
            }


            { // Day of month
                raw = -540f + (float)day * 34.15f;
                angle = raw;

                Drawable d = resources.getDrawable(R.drawable.meter_day_1440);

                int w2 = d.getIntrinsicWidth();
                int h2 = d.getIntrinsicHeight();
                int x1 = (w2/2);
                int y1 = (h2/2);
                int px = cx + (int) angle;
                int py = cy + (int) 155;
                d.setBounds(px - x1, py - y1, px + x1, py + y1);
                d.draw(canvas);
            }

            if(withSeconds) { // seconds
                // Seconds use 18.25 px each, so 0 s sits at -540 and 59 s at about +537; the
                // vertical bounds run from cy - y1 - 180 to cy + y1 - 135, making the image 45 px
                // taller than its intrinsic height and centred 157.5 px above cy.
                raw = -540f + seconds * 18.25f;
                angle = raw;

                Drawable d = resources.getDrawable(R.drawable.meter_sec_1440);

                int w2 = d.getIntrinsicWidth();
                int h2 = d.getIntrinsicHeight();
                int x1 = (w2/2);
                int y1 = (h2/2);
                int px = cx + (int) angle;
                d.setBounds(px - x1, cy - y1 - 180, px + x1, cy + y1 - 135);
                d.draw(canvas);
            }

        }

    canvas.save() ;
    canvas.restore();


        // The lock image appears only when neither the meter nor an active video period is
        // enabled.
        if(!meterEnabled && !videoActive) {
            // Blink the "dial locked" image while the dial is locked
            if(lockedCount < 1) {
                Drawable d = resources.getDrawable(R.drawable.locked);

                int w2 = d.getIntrinsicWidth();
                int h2 = d.getIntrinsicHeight();
                int x1 = (w2 / 2);
                int y1 = (h2 / 2);
                int px = cx;
                int py = cy;
                d.setBounds(px - x1, py - y1, px + x1, py + y1);
                d.draw(canvas);
                // The counter goes from 0 to 1 on a drawn frame and back to 0 on the next, so with
                // the one-second timer the image shows every other second.
                lockedCount++;
            }else{
                lockedCount=0;
            }
        }
        if(transformedDialSize)
            canvas.restore();

        // Every instance gets the same bitmap and click target, and tapping opens the
        // configuration activity.
        appWidgetView.setImageViewBitmap(R.id.imageView6, target);
        PendingIntent clickIntent = PendingIntent.getActivity(context, 0, new Intent(context, MeterWidgetConfigureActivity.class), PendingIntent.FLAG_IMMUTABLE);
        appWidgetView.setOnClickPendingIntent(R.id.imageView6, clickIntent);


        // Updating by component rather than by id redraws every instance of this provider with the
        // same views.
        ComponentName watchWidget = new ComponentName(context.getPackageName(), getClass().getName());
        AppWidgetManager widgetManager = AppWidgetManager.getInstance(context.getApplicationContext());

        // Any exception from the update is printed and this frame is dropped; the next tick draws
        // again.
        try {
            widgetManager.updateAppWidget(watchWidget, appWidgetView);
        } catch (Exception e) { e.printStackTrace(); }

        if(restartAlarm) startAlarm(context, false);
    }
    /**
     * Reads the static appContext, so it must run only after onReceive has stored a context; it
     * returns whether the device is interactive.
     */
    public boolean isScreenOn() {
        PowerManager pm = (PowerManager) appContext.getSystemService(Context.POWER_SERVICE);
        return pm.isInteractive();
    }
    /**
     * Builds the AUTO_UPDATE broadcast and sets an exact RTC alarm only when needed is true; a
     * trigger time 200 ms after the epoch is already past, so that alarm falls due at once.
     * updateWidget passes false, so on that path only the pending intent is created or refreshed.
     */
    public void startAlarm(Context context, Boolean needed) {
        if(debugLog)Log.e("meter", "startalarm - start - shouldstart: "+needed);
        Intent intent = new Intent(context, MeterWidgetProvider.class);
        intent.setAction("AUTO_UPDATE");
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, alarmRequestCode, intent, PendingIntent.FLAG_IMMUTABLE|PendingIntent.FLAG_UPDATE_CURRENT);

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if(needed) {
            alarmManager.setExact(
                    AlarmManager.RTC,
                    200L, pendingIntent);
        }

    }

    /**
     * Cancels by rebuilding an equal pending intent, with the same target class, action and
     * request code, which is how AlarmManager matches the alarm set in startAlarm.
     */
    public void stopAlarm(Context context) {
    if(debugLog) Log.e("meter", "stopalarm - start ");
        Intent intent = new Intent(context, MeterWidgetProvider.class);
        intent.setAction("AUTO_UPDATE");
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, alarmRequestCode, intent, PendingIntent.FLAG_IMMUTABLE|PendingIntent.FLAG_UPDATE_CURRENT);

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        alarmManager.cancel(pendingIntent);

    }

    /**
     * Logs how many ids were removed and then defers to the base class.
     */
    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        if(debugLog) Log.e("meter", "ondeleted - start"+" - widgetids: "+appWidgetIds.length);
        super.onDeleted(context, appWidgetIds);
    }



    /**
     * Runs when the last instance is removed: it draws one final frame, cancels the AUTO_UPDATE
     * alarm and stops the shared timer so ticks stop calling updateWidget.
     */
    @Override
    public void onDisabled(Context context) {
      if(debugLog) Log.e("meter", "ondisabled - start ");
        // Enter relevant functionality for when the last widget is disabled
        updateWidget(context, true);
        stopAlarm(context);
        if(timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    /**
     * Called for the first instance: it resets enabledCounter, draws once without touching the
     * alarm and starts ForegroundService; from Android O onward a start from the background goes
     * through startForegroundService.
     */
    @Override
    public void onEnabled(Context context) {
        if(debugLog) Log.e("meter", "onenabled - start");
        // Enter relevant functionality for when the first widget is created
        enabledCounter=0;
        updateWidget(context, false);

      if(debugLog) Log.e("meter", "onenabled - foreground starting..");

      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
         Intent service = new Intent(context, ForegroundService.class);
         context.startForegroundService(service);
      } else {
         Intent fgs=new Intent(context,ForegroundService.class);
         context.startService(fgs);
      }

    }
    /**
     * Every broadcast passes here first: it stores the context for isScreenOn, records the current
     * minute and sets widgetActive before super.onReceive dispatches, so onUpdate sees the value
     * from this same broadcast.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        appContext = context;
        currentTime = new Time();

        currentTime.setToNow();
        lastMinute = currentTime.minute;

        String action;
        action = intent.getAction();

        if((AppWidgetManager.getInstance(context).getAppWidgetIds(new ComponentName(context, MeterWidgetProvider.class)).length > 0)
                && (MeterWidgetProvider.this.isScreenOn())) {
            widgetActive=true;
        } else {
            widgetActive=false;
        }

        if(debugLog) Log.e("meter", "onreceive - start - Intent: " + intent.getAction()+" "+widgetActive);

        if(AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(action)) {
          if(debugLog) Log.e("meter", "onreceive - IF - APPWIDGET_UPDATE");

        }

        // getAction() must be non-null here and at the check further down; this action restarts
        // ForegroundService the same way onEnabled does.
        if(intent.getAction().equals("AUTO_UPDATE_FOREGROUND_KILLED")){
          if(debugLog) Log.e("meter", "onreceive - IF - ACTION_AUTO_UPDATE_FOREGROUND_KILLED");

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Intent fgs=new Intent(context,ForegroundService.class);
               context.startForegroundService(fgs);
            } else {
                Intent fgs=new Intent(context,ForegroundService.class);
                context.startService(fgs);
            }
        }
        // Start the per-second update timer once
        if(timer==null){
          if(debugLog==true){
            Log.e("meter", "onreceive - countdowntimer - not null - starting");
          }
        boolean showSeconds;
        SharedPreferences mySPrefsS = context.getSharedPreferences("CWW", Context.MODE_PRIVATE);

        // showSeconds is read only for the log line; the interval is 1000 ms whether or not
        // seconds are shown.
        showSeconds = mySPrefsS.getBoolean("meter_secswitch",false);


              // With Long.MAX_VALUE ms as the total, the timer would need about 292 million years
              // to finish, so in practice it ticks every second until cancelled.
              countdownMillis=Long.MAX_VALUE;
              tickInterval=1000;


         if(debugLog==true){
         Log.e("meter", "COUNTDOWN: start timer! showSeconds "+showSeconds);
         }

           // The anonymous timer captures this provider object and this context, and later ticks
           // keep using them even after newer broadcasts create other provider objects; ticks are
           // delivered on the Looper of the thread that created it.
           timer = new CountDownTimer(countdownMillis,tickInterval) {

                public void onTick(long millisUntilFinished) {
                    MeterWidgetProvider.tickTime = new Time();
                    MeterWidgetProvider.tickTime.setToNow();
                    MeterWidgetProvider.tickMinute = MeterWidgetProvider.tickTime.minute;

                    // Redraws only while an instance exists and the screen is on, so ticks with
                    // the screen off cost just this check.
                    if ((AppWidgetManager.getInstance(context).getAppWidgetIds(new ComponentName(context, MeterWidgetProvider.class)).length > 0)
                            && (MeterWidgetProvider.this.isScreenOn()) ) {
                        MeterWidgetProvider.this.updateWidget(context, false);
                    }

                    MeterWidgetProvider.lastMinute = MeterWidgetProvider.tickMinute;
            }

            @Override
            public void onFinish() {
              if(debugLog)  Log.e("meter", "onrecive - timer - onFinish");

                if ((AppWidgetManager.getInstance(context).getAppWidgetIds(new ComponentName(context, MeterWidgetProvider.class)).length > 0)
                        && (MeterWidgetProvider.this.isScreenOn())) {
                    MeterWidgetProvider.this.updateWidget(context, false);
                }

                // Resetting to null lets the next broadcast build a new timer.
                timer.cancel();
                timer=null;

            }
        }.start();
    }


      if (intent.getAction().equals("AUTO_UPDATE_SAFETY")) {
      }
      // Dispatches standard widget actions to onUpdate, onEnabled, onDisabled, onDeleted and
      // onRestored, after the state above has been set.
      super.onReceive(context, intent);
    }
    /**
     * After a restore, copies each old id's configured flag to the new id at the same index,
     * stopping at the shorter array, then deletes through host id 1 every current id still lacking
     * the flag. widgetOK ends true if at least one id is configured and only affects the log. It
     * reads appContext, which onReceive sets before dispatch.
     */
    @Override
    public void onRestored(Context context, int[] oldWidgetIds, int[] newWidgetIds) {
        if(debugLog) Log.e("meter", "onrestored - start - newwidgetids: "+newWidgetIds.length);
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        AppWidgetHost appWidgetHost = new AppWidgetHost(context, 1);

        SharedPreferences mySPrefs = appContext.getSharedPreferences("CWW", Context.MODE_PRIVATE);
        for (int i = 0; i < oldWidgetIds.length && i < newWidgetIds.length; i++) {
            if (mySPrefs.getBoolean(String.format(Locale.ENGLISH, "appwidget%d_configured", oldWidgetIds[i]), false)) {
                mySPrefs.edit().putBoolean(String.format(Locale.ENGLISH, "appwidget%d_configured", newWidgetIds[i]), true).apply();
            }
        }
        Boolean widgetOK=false;
        int[] allWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, MeterWidgetProvider.class));
        for (int i=0; i < allWidgetIds.length; i++) {
            int WidgetId = allWidgetIds[i];
            Log.println(Log.ASSERT, "onrestored", "Checking WidgetId " + WidgetId);
            Boolean wConf = mySPrefs.getBoolean(String.format(Locale.ENGLISH, "appwidget%d_configured", WidgetId), false);
            if(wConf) widgetOK=wConf;
            else appWidgetHost.deleteAppWidgetId(WidgetId);
        }

        Log.println(Log.ASSERT, "onrestored", widgetOK ? "WidgetId OK" : "WidgetId NOT OK DELETED");

        updateWidget(context, false);

        super.onRestored(context, oldWidgetIds, newWidgetIds);
    }

    /**
     * Acts only when onReceive found an instance with the screen on: it first pushes views holding
     * just the click intent, then updateWidget replaces them with the drawn bitmap, and
     * ForegroundService is started again.
     */
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        if(debugLog) Log.e("meter", "onupdate - start"+" - widgetids: "+appWidgetIds.length);


        if( widgetActive) {
            ComponentName watchWidget;

            watchWidget = new ComponentName(context, MeterWidgetProvider.class);

            RemoteViews appWidgetViews = new RemoteViews(context.getPackageName(), R.layout.meter_widget);

            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, new Intent(context, MeterWidgetConfigureActivity.class), PendingIntent.FLAG_IMMUTABLE);
            appWidgetViews.setOnClickPendingIntent(R.id.imageView6, pendingIntent);

            appWidgetManager.updateAppWidget(watchWidget, appWidgetViews);
          if(debugLog) Log.e("meter", "On update - widgetprovider");

          updateWidget(context, false);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Intent fgs=new Intent(context,ForegroundService.class);
               context.startForegroundService(fgs);
           } else {
             Intent fgs=new Intent(context,ForegroundService.class);
            context.startService(fgs);

            }
            super.onUpdate(context, appWidgetManager, appWidgetIds);
        }

    }
}
