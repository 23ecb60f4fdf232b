/*
 * Draws a clock as one bitmap and pushes it to every instance of this widget provider through
 * RemoteViews. The bitmap shows the hour and minute in large digits above and below a horizontal
 * bar, the weekday and month on the left, and two user strings on the right, with an optional
 * perspective warp. The provider's static fields hold the state shared across broadcasts:
 * onReceive stores the context in appContext, sets widgetActive, and on first use starts a
 * one-second CountDownTimer whose ticks call updateWidget. onReceive then hands off to the
 * superclass, which dispatches to onUpdate, onEnabled, onDisabled, onDeleted or onRestored, so
 * those callbacks see the fields it has just set.
 */
package widget;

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
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.PowerManager;
import android.text.TextPaint;
import android.text.format.Time;
import android.util.Log;
import android.util.TypedValue;
import android.widget.RemoteViews;
import android.widget.Toast;

import androidx.core.content.res.ResourcesCompat;

import com.nornevan.clockwidgetsweather.ForegroundService;
import com.nornevan.clockwidgetsweather.R;
import com.nornevan.clockwidgetsweather.TextLineWidgetConfigureActivity;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class TextLineWidget extends AppWidgetProvider {

    /**
     * Initial countdown length; onReceive replaces it with Long.MAX_VALUE before it builds the
     * timer.
     */
    public static long timerMillis = 5000;

    public static int lastMinute;
    public static int tickMinute;
    /**
     * Stored by onReceive and read by isScreenInteractive, onRestored and the error toast, so
     * those only work after at least one broadcast has arrived in this process.
     */
    public static Context appContext;

    private static Time lastTime;
    private static Time tickTime;

    public static Integer tickInterval = 5000;
    public static Integer enabledCount = 0;
    public static boolean textlineEnabled = false;
    public static int tickCounter = 0;
    /**
     * Static because the system creates a new provider object for each broadcast, so an instance
     * field would not outlive the broadcast that started the timer.
     */
    static CountDownTimer timer = null;

    /**
     * Gates most of the log calls below.
     */
    public static boolean debugEnabled = true;

    /**
     * True only when at least one instance exists and the screen is interactive, as computed by
     * the latest onReceive; onUpdate does nothing while it is false.
     */
    public static boolean widgetActive = false;


    private Time time;
    /**
     * Minute and hour with their fractions, filled in by updateWidget on each redraw.
     */
    private float fractionalMinute;
    private float fractionalHour;
    private float seconds;

    // Unique ID for the intent to identify the correct receiver
    private final int alarmRequestCode = 123;
    private final int alarmInterval = 10 * 1000; // 10 seconds

    public boolean alarmScheduled = false;


    /**
     * Converts physical pixels to dp by dividing by the system density and truncating, e.g. 1440
     * px at density 3.0 gives 480.
     */
    public static int toDp(int px){
        return (int) (px / Resources.getSystem().getDisplayMetrics().density);
    }

    /**
     * Reads the colours, the perspective flag and the two user texts from the "CWW" preferences,
     * then draws the full frame from scratch on each call. It replaces the whole RemoteViews of
     * every instance of this provider.
     */
    public void updateWidget(Context context, Boolean autostart) {
        SharedPreferences prefs = context.getSharedPreferences("CWW", 0);

        textlineEnabled = prefs.getBoolean("textline", false);
        boolean secondsEnabled = prefs.getBoolean("textline_secswitch", false);
        boolean perspectiveEnabled = prefs.getBoolean("textline_perspective", false);
        int colorHour = prefs.getInt("textline_color1", Color.WHITE);
        int colorText = prefs.getInt("textline_color2", Color.WHITE);
        int colorLine = prefs.getInt("textline_color3", Color.WHITE);
        String persText1 = prefs.getString("textline_perstext1", "");
        String persText2 = prefs.getString("textline_perstext2", "");

        RemoteViews widgetView = new RemoteViews("com.nornevan.clockwidgetsweather", R.layout.textline_widget);

        time = new Time();
        time.setToNow();

        int etHour_value = time.hour;
        int etMinute_value = time.minute;
        int etSecond_value = time.second;
        float decMinute = 0;
        float decHour = 0;
        boolean scalecanvas = false;

        String Hour = "";
        String Minute = "";
        // Pads to two digits, so 7 becomes "07" and 14 stays "14"; the minute gets the same
        // treatment below.
        if (etHour_value>=10)  {
            Hour = Integer.toString(etHour_value);
        } else {
            Hour = String.format("0%s",Integer.toString(etHour_value));
        }
        if (etMinute_value>=10)  {
            Minute = Integer.toString(etMinute_value);
        } else {
            Minute = String.format("0%s",Integer.toString(etMinute_value));
        }

        // At 10:30:45 the minute becomes 30 + 45/60 = 30.75, and the hour becomes 10 + 30.75/60 =
        // 10.5125.
        decMinute = etMinute_value + (float) etSecond_value/60;
        this.fractionalMinute = decMinute;
        decHour = etHour_value + decMinute/60;
        this.fractionalHour = decHour;
        this.seconds = etSecond_value;

        // The 1440 x 565 design size goes to dp and back to pixels, so truncation can lose a
        // pixel. At density 3.0, 565 gives 188 dp and then 564 px.
        int imageWidth=toDp(1440);
        int imageHeight=toDp(565);

        int imageWidthDp = (int) ( TypedValue.applyDimension( TypedValue.COMPLEX_UNIT_DIP,
                imageWidth, context.getResources().getDisplayMetrics() ) + 0.5f);
        int imageHeightDp = (int) ( TypedValue.applyDimension( TypedValue.COMPLEX_UNIT_DIP,
                imageHeight, context.getResources().getDisplayMetrics() ) + 0.5f);

        int imageWidthDpHalf = imageWidthDp / 2;
        int imageHeightDpHalf = imageHeightDp / 2;

        int screenWidth = context.getResources().getDisplayMetrics().widthPixels;



        // On screens narrower than 769 px the bitmap is half the design width; on wider screens it
        // is twice the design height, leaving room for the warped shape.
        if (perspectiveEnabled) {
            if (screenWidth<769) {
                imageWidthDp = imageWidthDpHalf;
            } else {
                imageHeightDp = imageHeightDp*2;
            }
        }

        Bitmap myBitmap = Bitmap.createBitmap(imageWidthDp,  imageHeightDp, Bitmap.Config.ARGB_8888);
        Canvas myCanvas = new Canvas(myBitmap);


        if (perspectiveEnabled) {
            Matrix matrix = new Matrix();
            if (screenWidth<769) {
                // Maps the 1440 x 561 design rectangle onto a trapezoid half as wide: the left
                // edge keeps height 0 to 506, and the right edge at x 720 shrinks to 100 to 406.
                matrix.setPolyToPoly(

                        new float[]{

                                0f, 0f, 0f, 561f,
                                1440f, 0f, 1440f, 561f
                        }, 0, new float[]{
                                0f, 0f, 0f, 506f,
                                720f, 100f, 720f, 406f

                        }, 0, 4);
            } else {
                // Doubles the vertical scale at the left edge (0 to 1122) and narrows the right
                // edge to 200 to 922, keeping the full 1440 width.
                matrix.setPolyToPoly(

                        new float[]{
                                0f, 0f, 0f, 561f,
                                1440f, 0f, 1440f, 561f
                        }, 0, new float[]{
                                0f, 0f, 0f, 1122f,
                                1440f, 200f, 1440f, 922f
                        }, 0, 4);
            }

            // Change the canvas drawing matrix
            myCanvas.setMatrix(matrix);
        }


        // The && binds first, so scaling is skipped when perspective is on or when both sides
        // reach the design size. At density 3.0 the height is 564, so the drawing is scaled by
        // min(1, 564/565) about the bitmap centre.
        if ((perspectiveEnabled) || (imageWidthDp>=1440) && (imageHeightDp>=565)) {
        } else {
                float scaleWidth = ((float) imageWidthDp / (float) 1440);
                float scaleHeight = ((float) imageHeightDp / (float) 565);
                float scaleOverAll = Math.min(scaleWidth, scaleHeight);
                myCanvas.save();
                myCanvas.scale(scaleOverAll, scaleOverAll, imageWidthDpHalf, imageHeightDpHalf);
                scalecanvas = true;
        }
        myCanvas.save();

        Paint paintLine = new Paint();
        paintLine.setColor(colorLine);
        paintLine.setStrokeWidth(0);

        // Draws a bar 8 px tall, inset 10 px from each side, in design coordinates.
        if (perspectiveEnabled && screenWidth<769) {
            // The right end is doubled because the perspective matrix squeezes the 1440-wide
            // design into this half-width bitmap.
            myCanvas.drawRect(10,  (imageHeightDp)/2 - 4,imageWidthDp*2 - 10,  (imageHeightDp)/2 + 4 , paintLine);
        } else {
            if (perspectiveEnabled && screenWidth>=769) {
                // The bitmap height was doubled, so a quarter of it falls at the middle of the
                // undoubled design height.
                myCanvas.drawRect(10,  (imageHeightDp/2)/2 - 4,  imageWidthDp - 10,  (imageHeightDp/2)/2 + 4 , paintLine);
            } else {
                myCanvas.drawRect(10,  imageHeightDp/2 - 4,  imageWidthDp - 10,  imageHeightDp/2 + 4 , paintLine);
            }
        }
        myCanvas.save();

        myCanvas.restore();


        // "saira_extralight.otf"
        Typeface extralightFont = ResourcesCompat.getFont(context, R.font.saira_extralight);
        Typeface mediumFont = ResourcesCompat.getFont(context, R.font.saira_medium);

        // Hour and minute digits are drawn at 300 px in the extra-light face.
        Paint fontColorPaint = new TextPaint();
        fontColorPaint.setAntiAlias(true);
        fontColorPaint.setTextSize(300);

        fontColorPaint.setColor(colorHour);
        fontColorPaint.setTypeface(extralightFont);


        int xOffset;
        int topYone = 0;
        int topYtwo = 0;


        String timeStringHour= Hour;
        String timeStringMinute= Minute;
        xOffset = (int) fontColorPaint.measureText(timeStringHour);
        topYone = 213;
        // Text is centred on the design width, not the bitmap width, so in the narrow perspective
        // case a 720 px canvas still centres at 720 design units before the matrix compresses it.
        int designWidth = (perspectiveEnabled && screenWidth<769) ? myCanvas.getWidth() * 2 : myCanvas.getWidth();

        // Baselines at 213 and 555 place the hour above the bar and the minute below it.
        myCanvas.drawText(timeStringHour, (designWidth / 2) - (xOffset / 2), topYone, fontColorPaint);

        xOffset = (int) fontColorPaint.measureText(timeStringMinute);
        topYtwo = 555;
        myCanvas.drawText(timeStringMinute, (designWidth / 2) - (xOffset / 2), topYtwo, fontColorPaint);

        Date date = new Date();
        Paint fontColorPaintRight = new TextPaint();
        fontColorPaintRight.setAntiAlias(true);
        fontColorPaintRight.setTextSize(45);
        fontColorPaintRight.setColor(colorText);
        fontColorPaintRight.setTypeface(mediumFont);

        // TextLieft1
        DateFormat dayFormat = new SimpleDateFormat("EEEE d");
        // Uses the default locale. The three-letter year pattern prints the full year, because
        // only exactly two letters shorten it.
        DateFormat monthFormat = new SimpleDateFormat("MMMM yyy");
        // Upper-cased with dots removed, so abbreviated names in some locales lose their trailing
        // period.
        String dayOfTheWeek = dayFormat.format(date).toUpperCase().replace(".", "");
        // Left texts start 90 px from the edge, with baselines 212 and 378.
        myCanvas.drawText(dayOfTheWeek, 90, 212, fontColorPaintRight);
        String currentMonth = monthFormat.format(date).toUpperCase().replace(".", "");
        myCanvas.drawText(currentMonth, 90, 378, fontColorPaintRight);

        // TextRight1
        xOffset = (int) fontColorPaintRight.measureText(persText1);
        // Right-aligned with the same 90 px margin as the left texts, e.g. a 200 px-wide text in a
        // 1440-wide design starts at 1150. An empty preference measures 0 and draws nothing
        // visible.
        myCanvas.drawText(persText1, (designWidth) - (xOffset) - 90  , 212, fontColorPaintRight);
        xOffset = (int) fontColorPaintRight.measureText(persText2);
        myCanvas.drawText(persText2, (designWidth) - (xOffset) - 90  , 378, fontColorPaintRight);


    // Logged at error level on every redraw, whatever debugEnabled says.
    Log.e("textline","widt5 canvas getwidth x avail: " + xOffset + " " +  myCanvas.getWidth() + " " + imageWidthDpHalf + " " + imageWidthDp  );


        myCanvas.save();

        myCanvas.restore();

        // Set after drawing, whatever the preference read at the top held.
        textlineEnabled = true;

        if (scalecanvas) {
            myCanvas.restore();
        }

        // Tapping the image opens the configuration activity.
        widgetView.setImageViewBitmap(R.id.imageView11, myBitmap);
        Intent configIntent = new Intent(context, TextLineWidgetConfigureActivity.class);
        widgetView.setOnClickPendingIntent(R.id.imageView11, PendingIntent.getActivity(context, 0, configIntent, PendingIntent.FLAG_IMMUTABLE));
        // Built from the runtime class, so the update reaches all instances of this provider at
        // once.
        ComponentName componentName = new ComponentName(context.getPackageName(), getClass().getName());
        AppWidgetManager WmyAppWidgetManager = AppWidgetManager.getInstance(context.getApplicationContext());

        try {
            WmyAppWidgetManager.updateAppWidget(componentName, widgetView);
        } catch (Exception ex) {
            ex.printStackTrace();
            // The toast uses the static appContext, not the context passed to this method.
            Toast.makeText(appContext, "Error: " + ex.getMessage(), Toast.LENGTH_LONG).show();
        }


        // Calls startAlarm with active false, which builds the broadcast PendingIntent but
        // schedules nothing.
        if(autostart) {
            startAlarm(context, false);
        }

    }


    /**
     * Depends on appContext having been set by onReceive.
     */
    public boolean isScreenInteractive() {
        PowerManager powerManager = (PowerManager) appContext.getSystemService(Context.POWER_SERVICE);
        return powerManager.isInteractive();
    }




    /**
     * Builds a broadcast back to this provider with action AUTO_UPDATE and request code 123.
     * FLAG_UPDATE_CURRENT reuses any existing matching PendingIntent.
     */
    public void startAlarm(Context context, Boolean active) {
        if (debugEnabled) {
            Log.e("textline", "startalarm - start" + " - shouldstart: " + active);
        }
        // Broadcast back to this widget provider
        Intent intent = new Intent(context, TextLineWidget.class);
        intent.setAction("AUTO_UPDATE");

        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, alarmRequestCode, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        // Only an active call schedules an exact wake-up alarm on the wall clock; otherwise the
        // method only logs and builds the intent.
        if(active) {
            alarmManager.setExact(AlarmManager.RTC_WAKEUP, 200, pendingIntent);
        }
    }

    public void stopAlarm(Context context) {
        if (debugEnabled) {
            Log.e("textline", "stopalarm - start" + " ");
        }
        // Same broadcast as in startAlarm, so the matching alarm gets cancelled
        Intent intent = new Intent(context, TextLineWidget.class);
        intent.setAction("AUTO_UPDATE");

        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, alarmRequestCode, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        alarmManager.cancel(pendingIntent);
    }

    public TextLineWidget() {
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {

        if (debugEnabled) {
            Log.e("textline", "ondeleted - start" + " - widgetids: " + appWidgetIds.length);
        }
        super.onDeleted(context, appWidgetIds);
    }


    /**
     * Runs when the last instance is removed. It draws once more, cancels the AUTO_UPDATE alarm,
     * then stops and clears the shared timer, so a later onReceive creates a fresh one.
     */
    @Override
    public void onDisabled(Context context) {

        if (debugEnabled) {
            Log.e("textline", "ondisabled - start" + " ");
        }

        updateWidget(context, true);
        stopAlarm(context);
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }


    /**
     * Runs when the first instance is added. It resets enabledCount, draws once, and starts
     * ForegroundService.
     */
    @Override
    public void onEnabled(Context context) {
        if (debugEnabled) {
            Log.e("textline", "onenabled - start");
        }
        enabledCount = 0;
            updateWidget(context, false);
            // From API 26 a service started from the background must be started as a foreground
            // service.
            if (Build.VERSION.SDK_INT >= 26) {
                context.startForegroundService(new Intent(context, ForegroundService.class));
            } else {
                context.startService(new Intent(context, ForegroundService.class));
            }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // These fields must be set before super.onReceive at the end, because the callbacks it
        // dispatches to, such as onUpdate and onRestored, read appContext and widgetActive.
        appContext = context;

        lastTime = new Time();
        lastTime.setToNow();
        lastMinute = lastTime.minute;


        String action = intent.getAction();
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        ComponentName thisAppWidget = new ComponentName(context, TextLineWidget.class);
        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(thisAppWidget);

        if (appWidgetIds.length > 0 && isScreenInteractive() ) {
            widgetActive = true;
        }  else {
            widgetActive = false;
        }

        if (debugEnabled) {
            Log.e("textline", "onreceive - start" + " - Intent: " +  intent.getAction() + " " + widgetActive);
        }

        //AppWidgetProvider.onReceive() dispatches each action to these respective methods:
        // onEnabled, onUpdate, onDeleted and onDisabled

        if (AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(action)) {
            if (debugEnabled) {
                Log.e("textline", "onreceive - IF - APPWIDGET_UPDATE");
            }
        }

        // Restarts the foreground service when a broadcast reports that it was stopped.
        if (intent.getAction().equals("AUTO_UPDATE_FOREGROUND_KILLED")) {
            if (debugEnabled) {
                Log.e("textline", "onreceive - IF - ACTION_AUTO_UPDATE_FOREGROUND_KILLED");
            }
            if (Build.VERSION.SDK_INT >= 26) {
                context.startForegroundService(new Intent(context, ForegroundService.class));
            } else {
                context.startService(new Intent(context, ForegroundService.class));
            }
        }

        // The timer is created once per process, while the static field is null. With
        // Long.MAX_VALUE as its length and 1000 ms ticks, it keeps ticking every second.
        if(timer==null) {

            if (debugEnabled) {
                Log.e("textline", "onreceive - countdowntimer - not null - starting");
            }

            SharedPreferences prefs = context.getSharedPreferences("CWW", 0);
            boolean secondsEnabled = prefs.getBoolean("textline_secswitch", false);
            timerMillis = Long.MAX_VALUE;
            tickInterval = 1000;

            timer = new CountDownTimer(timerMillis, tickInterval) {

                @Override
                public void onTick(long millisUntilFinished) {

                    tickTime = new Time();
                    tickTime.setToNow();
                    tickMinute = tickTime.minute;

                    int[] appWidgetIds = AppWidgetManager
                            .getInstance(context)
                            .getAppWidgetIds(new ComponentName(context, TextLineWidget.class)

                            );
                    // Redraws only while an instance exists and the screen is interactive, so
                    // ticks with the screen off do no drawing.
                    if (appWidgetIds.length > 0 && isScreenInteractive() ) {
                        updateWidget(context, false);
                    }
                        lastMinute = tickMinute;
                    }


                @Override
                public void onFinish() {
                    if (debugEnabled) {
                        Log.e("textline", "onrecive - timer - onFinish");
                    }
                    int[] appWidgetIds = AppWidgetManager.getInstance(context).getAppWidgetIds(

                            new ComponentName(context, TextLineWidget.class)

                    );


                    // Draws a final frame, then clears the field so the next broadcast starts a
                    // new timer.
                    if (appWidgetIds.length > 0 && isScreenInteractive() ){
                        updateWidget(context, false);

                    }
                    timer.cancel();
                    timer = null;
                }

            }.start();

        }

        if(intent.getAction().equals("AUTO_UPDATE_SAFETY")){
        }

        // Dispatches standard widget actions to onEnabled, onUpdate, onDeleted, onDisabled or
        // onRestored.
        super.onReceive(context, intent);
    }

    /**
     * After a backup restore, removes instances whose old ID was never configured and carries the
     * configured flag over to the new ID. It then redraws.
     */
    @Override
    public void onRestored(Context context, int[] oldWidgetIds, int[] newWidgetIds) {
        if (debugEnabled) {
            Log.e("textline", "onrestored - start" + " - newwidgetids: " + newWidgetIds.length);
        }
        final AppWidgetManager mgr = AppWidgetManager.getInstance(context);
        // The host is used only to delete widget IDs that fail the configured check.
        final AppWidgetHost mhost = new AppWidgetHost(context, 1);
        boolean wID_OK = false;
        SharedPreferences prefs = appContext.getSharedPreferences("CWW", 0);


        int[] widget_ids = mgr.getAppWidgetIds(new ComponentName(context, TextLineWidget.class));

        for (int i = 0; i < widget_ids.length; i++) {

            int wID = widget_ids[i];
            Log.println(Log.ASSERT, "onrestored", "Checking WidgetId " + wID);
            int oldID = wID;
            // The old and new arrays are parallel, and the loop stops at the shorter one. For old
            // [5] and new [12], ID 12 maps back to 5; an ID not in the new list keeps itself as
            // its old ID.
            for (int j = 0; j < newWidgetIds.length && j < oldWidgetIds.length; j++) {
                if (newWidgetIds[j] == wID) {
                    oldID = oldWidgetIds[j];
                }
            }
            // Locale.ENGLISH keeps the number in the key in ASCII digits, e.g.
            // "appwidget5_configured".
            boolean wIDConfigured = prefs.getBoolean(String.format(Locale.ENGLISH, "appwidget%d_configured", oldID), false);
            if (!wIDConfigured) {
                mhost.deleteAppWidgetId(wID);
            } else {
                wID_OK = true;
                if (oldID != wID) {
                    // Copies the flag to the new ID, so later lookups by the current ID find it.
                    prefs.edit().putBoolean(String.format(Locale.ENGLISH, "appwidget%d_configured", wID), true).apply();
                }
            }
        }
        if (wID_OK) {
            Log.println(Log.ASSERT, "onrestored", "WidgetId OK");
        } else {
            Log.println(Log.ASSERT, "onrestored", "WidgetId NOT OK DELETED");
        }

        updateWidget(context, false);

        super.onRestored(context, oldWidgetIds, newWidgetIds);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager,
                         int[] appWidgetIds) {

        if (debugEnabled) {
            Log.e("textline", "onupdate - start" + " - widgetids: " + appWidgetIds.length);
        }

        // Does nothing unless the onReceive that dispatched here found an instance and an
        // interactive screen.
        if (widgetActive) {
            ComponentName thisWidget = new ComponentName(context, TextLineWidget.class);

            RemoteViews updateViews = new RemoteViews(context.getPackageName(), R.layout.textline_widget);
            Intent configIntent = new Intent(context, TextLineWidgetConfigureActivity.class);

            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, configIntent, PendingIntent.FLAG_IMMUTABLE);
            updateViews.setOnClickPendingIntent(R.id.imageView11, pendingIntent);


            // First pushes the bare layout with only the tap handler; the full bitmap redraw
            // follows.
            appWidgetManager.updateAppWidget(thisWidget, updateViews);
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
