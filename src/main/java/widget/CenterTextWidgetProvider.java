/*
 * Draws a clock face into a bitmap and pushes it to every placed instance of this provider.
 * updateWidget reads the user's settings from the "CWW" preferences. It then draws the time, date
 * and a custom line onto a canvas built around a 1440 by 760 layout, optionally tilted by a
 * perspective matrix, and sets the image with a click that opens the configure activity. onReceive
 * stores the context in a static field and checks whether redraws are worthwhile (instances placed
 * and screen interactive). Once per process it starts a near-endless one-second CountDownTimer
 * that calls updateWidget on each tick. The lifecycle callbacks redraw, start the foreground
 * service, carry configured flags over to restored widget ids, and stop the alarm and timer when
 * the last instance goes.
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

import com.nornevan.clockwidgetsweather.CenterTextWidgetConfigureActivity;
import com.nornevan.clockwidgetsweather.ForegroundService;
import com.nornevan.clockwidgetsweather.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * Values that must outlive one broadcast are static, such as the running timer, the stored context
 * and the activity flag, because the system builds a fresh receiver object for each broadcast it
 * delivers.
 */
public class CenterTextWidgetProvider extends AppWidgetProvider {

    private static Time receiveTime;
    private static Time tickTime;
    /**
     * onReceive sets this to the minute of the latest broadcast, and each timer tick overwrites it
     * with the tick's minute.
     */
    public static int receiveMinute;
    public static int tickMinute;
    /**
     * stopAlarm must build its PendingIntent with this same request code and action as startAlarm,
     * or cancel would not match the scheduled alarm.
     */
    private final int alarmRequestCode = 123;
    private final int defaultIntervalMs = 10000;
    public static Context appContext;
    private Time currentTime;
    public static boolean videoUnlocked;
    public static boolean videoEnabled;
    public static Integer enabledCount = 0;
    /**
     * onReceive overwrites this and tickIntervalMs before building the timer, so these initial
     * values never reach a CountDownTimer.
     */
    public static long countdownMillis = 5000;
    public static Integer tickIntervalMs = 5000;
    public static boolean centerTextEnabled = false;
    /**
     * Toggles between 0 and 1 on each locked redraw so the lock icon shows on alternate frames.
     */
    public static int lockDrawCount = 0;
    /**
     * Static so that only one timer runs per process; onReceive starts it only while this is null,
     * and onDisabled and onFinish clear it.
     */
    static CountDownTimer updateTimer = null;
    public static boolean debugLogging = true;
    /**
     * Set in onReceive before super.onReceive dispatches to onUpdate, so onUpdate sees the state
     * of the current broadcast.
     */
    public static boolean widgetActive = false;
    /**
     * Fractional clock positions: at 10:30:45, minuteFraction is 30.75 and hourFraction is 10 +
     * 30.75/60 = 10.5125.
     */
    private float minuteFraction;
    private float hourFraction;
    private float secondsValue;



    public boolean refreshPending = false;

    /**
     * Divides by the system display density and truncates, so 1440 px at density 2.625 gives 548,
     * not 548.57.
     */
    public static int pxToDp(int px) {
        return (int) (px / Resources.getSystem().getDisplayMetrics().density);
    }


    /**
     * Splits on single spaces and upper-cases the first letter of each word while lower-casing the
     * rest, so "MON, MARCH 04" becomes "Mon, March 04". A blank input leaves the first word empty
     * and returns an empty string.
     */
    private String toTitleCase(String givenString) {
        String[] arr = givenString.trim().split(" ");
        StringBuilder sb = new StringBuilder();

        if (arr[0].length() > 0) {
            sb.append(Character.toUpperCase(arr[0].charAt(0))+
                    arr[0].subSequence(1,arr[0].length()).toString().toLowerCase());

            for (int i = 1; i < arr.length; i++) {
                sb.append(" ").append(Character.toUpperCase(arr[i].charAt(0)) +
                        arr[i].subSequence(1,arr[i].length()).toString().toLowerCase());
            }
        }
        return sb.toString();
    }

    /**
     * Builds the whole widget image from scratch on every call; no bitmap or canvas is kept
     * between calls. When timedupdate is true it finishes by calling startAlarm with forceStart
     * false.
     */
    public void updateWidget(Context context, Boolean timedupdate) {

        //-------------------
        // Preference


        boolean secSwitchEnabled ;
        boolean perspectiveEnabled ;
        boolean smallSecEnabled ;
        boolean smallDateEnabled ;
        boolean use24H ;
        int color1;
        int color2;
        int color3;
        String customText1;
        int yoffset = 330 ;
        int fontIndex;




        // Preference keys read here are written elsewhere in the app; the defaults apply until the
        // user changes a setting.
        SharedPreferences prefs = context.getSharedPreferences("CWW", Context.MODE_PRIVATE);
        centerTextEnabled = prefs.getBoolean("centertext", false);
        videoUnlocked = false;
        videoEnabled = prefs.getBoolean("centertext_video", false);

        // A rewarded unlock is checked only when the feature is not permanently enabled; if it is,
        // videoUnlocked stays false and the lock is skipped through centerTextEnabled instead.
        if (!centerTextEnabled && videoEnabled == true) {
            long videoTime = prefs.getLong("centertext_video_time", 0);

            long secondsNow = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis());

            // Despite the name, this is the number of seconds elapsed since the unlock was stored;
            // a stored value of 0 gives a huge difference, which counts as expired.
            long secondsRemaining = secondsNow - videoTime;

            // The video unlock lasts one day
            if (secondsRemaining < 86400) {
                videoUnlocked = true;
            } else {
                videoUnlocked = false;

                // Once expired, both keys are cleared, so later calls skip this block until a new
                // unlock is stored.
                prefs.edit().putBoolean("centertext_video", false).apply();
                prefs.edit().putLong("centertext_video_time", 0).apply();
            }
        }

        secSwitchEnabled = prefs.getBoolean("centertext_secswitch", true);
        perspectiveEnabled = prefs.getBoolean("centertext_perspective", false);
        smallSecEnabled = prefs.getBoolean("centertext_smallsec", true);
        smallDateEnabled = prefs.getBoolean("centertext_smalldate", false);
        use24H = prefs.getBoolean("centertext_24h", true);
        color1 = prefs.getInt("centertext_color1", Color.WHITE);
        color2 = prefs.getInt("centertext_color2", Color.WHITE);
        color3 = prefs.getInt("centertext_color3", Color.WHITE);
        customText1 = prefs.getString("centertext_perstext1", "");
        fontIndex = prefs.getInt("centertext_font", 1);



        // Construct the RemoteViews object
        RemoteViews view = new RemoteViews("com.nornevan.clockwidgetsweather", R.layout.centertext_widget);

        // Time holds broken-down local fields; hour, minute and second are copied out and
        // zero-padded to two digits below.
        currentTime = new Time();

        //  Set widget to current time
        currentTime.setToNow();
        int hour = currentTime.hour ;
        String hourText = "" ;
        int min = currentTime.minute ;
        String minText = "" ;
        int sec = currentTime.second ;
        String secText = "" ;

        if (hour >= 10) {
            hourText = Integer.toString(hour);
        } else { hourText = String.format("0%s", Integer.toString(hour)) ; }

        if (min >= 10) {
            minText = Integer.toString(min);
        } else { minText = String.format("0%s", Integer.toString(min)) ; }

        if (sec >= 10) {
            secText = Integer.toString(sec);
        } else { secText = String.format("0%s", Integer.toString(sec)) ; }

        minuteFraction = min + ((float)sec/60.0f) ;
        hourFraction = hour + (minuteFraction/60.0f) ;

        secondsValue = sec ;

        //----------------------------------
        int patternDensity = 2 ;

        Resources r = context.getResources();
        // Converts 1440 px to dp and back, which rounds the width to a whole dp. At density 3 this
        // gives 480 dp and then exactly 1440 px. At 2.625 it gives 548 dp and then 1439 px, which
        // triggers the scaling step further down.
        int px = (int) (TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                pxToDp(1440),
                r.getDisplayMetrics()
        ) + 0.5f);

        int px2 = (int) (TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                pxToDp(760),
                r.getDisplayMetrics()
        ) + 0.5f);

        // cpx and cpy are the bitmap centre, used as the scaling pivot and for placing the lock
        // icon.
        int cpx = px / patternDensity ;
        int cpy = px2 / patternDensity ;

        // Despite the name, this holds the screen width in pixels; 768 or less selects the narrow
        // perspective layout.
        int displayDensity = r.getDisplayMetrics().widthPixels  ;
        // The narrow case halves the bitmap width so the image is 720 wide, while the wide case
        // doubles the height to leave room for the tilted text.
        if (perspectiveEnabled == true) {
            if (displayDensity < 769) {
                px = cpx;
            } else {
                px2 = px2*2;
            }
        }

        Bitmap mutableBitmap = Bitmap.createBitmap(px, px2, Bitmap.Config.ARGB_8888);
        Canvas cnv = new Canvas(mutableBitmap) ;

        //========================================
        if (perspectiveEnabled == true) {

            Matrix m = new Matrix();

            // Source rectangle of 1440 by 561 units mapped to a trapezoid. In the narrow case the
            // right edge shrinks to run from y 100 to 406, and in the wide case from 200 to 922,
            // so text appears to recede to the right.
            float[] src = new float[] {
                    0, 0,
                    0, 561,
                    1440, 0,
                    1440, 561, };
            float[] dst;

            if (displayDensity < 769) {
                dst = new float[] {0, 0,
                        0, 506,
                        720, 100,
                        720, 406, };
            } else {
                dst = new float[] {0, 0,
                        0, 1122,
                        1440, 200,
                        1440, 922, };
            }
            // src.length >> 1 is 4 point pairs, the count setPolyToPoly needs for a full
            // perspective transform.
            m.setPolyToPoly(src, 0, dst, 0, src.length >> 1);

            cnv.setMatrix(m);
        }

        boolean resized = false ;

        // Scaling only happens without perspective and when rounding shrank the bitmap. At density
        // 2.625 the bitmap is 1439 by 759, so the scale is min(0.99931, 0.99868), about 0.9987,
        // pivoted on the centre, and the matching restore runs after drawing.
        if (perspectiveEnabled == false && (px < 1440 || px2 < 760 )) {
            float scale = Math.min((float)px / 1440, (float)px2 / 760);
            cnv.save();
            cnv.scale(scale, scale, cpx , cpy);
            resized = true ;
        }
        //========================================

        cnv.save();
        cnv.save();
        cnv.restore();

        Typeface face;
        // Defaults to the first font, so a fontIndex outside 1 to 10 keeps it.
        face = ResourcesCompat.getFont(context, R.font.saira_extralight);
        int fontSelect = R.font.saira_extralight ;

        //------------------------------------------------------------
        // FONT
        switch(fontIndex) {
            case 1:
                // Saira Extralight
                face = ResourcesCompat.getFont(context, R.font.saira_extralight);
                fontSelect = R.font.saira_extralight ;
                break;
            case 2:
                // Indie Flower
                face = ResourcesCompat.getFont(context, R.font.indieflower_regular);
                fontSelect = R.font.indieflower_regular ;
                break;
            case 3:
                // Raleway Dots
                face = ResourcesCompat.getFont(context, R.font.ralewaydots_regular);
                fontSelect = R.font.ralewaydots_regular ;
                break;
            case 4:
                // Londrina Shadow
                face = ResourcesCompat.getFont(context, R.font.londrinashadow_regular);
                fontSelect = R.font.londrinashadow_regular ;
                break;
            case 5:
                // Jura
                face = ResourcesCompat.getFont(context, R.font.jura_regular);
                fontSelect = R.font.jura_regular ;
                break;
            case 6:
                // Anton
                face = ResourcesCompat.getFont(context, R.font.anton_regular);
                fontSelect = R.font.anton_regular ;
                break;
            case 7:
                // Martian Thai
                face = ResourcesCompat.getFont(context, R.font.martianbthai_thin);
                fontSelect = R.font.martianbthai_thin ;
                break;
            case 8:
                // Sacramento
                face = ResourcesCompat.getFont(context, R.font.sacramento_regular);
                fontSelect = R.font.sacramento_regular ;
                break;
            case 9:
                // VT323
                face = ResourcesCompat.getFont(context, R.font.vt323_regular);
                fontSelect = R.font.vt323_regular ;
                break;
            case 10:
                // Zilla Slab Highlight
                face = ResourcesCompat.getFont(context, R.font.zillaslabhighlight_regular);
                fontSelect = R.font.zillaslabhighlight_regular ;
                break;
        };
        //------------------------------------------------------------

        Resources res = context.getResources() ;
        Drawable lockedImage ;

        Date dt = new Date();

        SimpleDateFormat sdfR1;
        // "H" gives 0 to 23 and "h" gives 1 to 12; single-digit results are zero-padded below, so
        // 9 becomes "09".
        if (use24H == true) {
            sdfR1 = new SimpleDateFormat("H");
        } else {
            sdfR1 = new SimpleDateFormat("h");
        }

        String Hour = sdfR1.format(dt);
        if (Integer.parseInt(Hour) < 10) {
            Hour = String.format("0%s", Hour);
        }

        String Min = minText ;
        String Sec = secText ;

        // Seconds join the main text only when the small-seconds option is off and the seconds
        // switch is on; with small seconds on they are drawn separately below, if at all.
        String HMS = Hour + ":" +Min ;

        if (smallSecEnabled != true && secSwitchEnabled == true) {
            HMS = Hour + ":" +Min + ":" +Sec ;
        }

        if (smallSecEnabled == true) {
            HMS = Hour + ":" +Min ;
        }

        // Set the text position
        int textX = 620 ;

        // Font size, text alignment and colour are changed on this single paint between draws, so
        // each block must set what it needs before drawing.
        TextPaint tp = new TextPaint();
        int DOWFontSize = 160 ;

        int clockFontSize = 380 ;
        tp.setTextAlign(Paint.Align.CENTER);
        tp.setAntiAlias(true);
        tp.setTextSize(clockFontSize);// set fontsize

        // Sacramento font adjustment
        if (fontIndex == 8) {
            tp.setTextSize(250); // set
        }

        // Two fonts get a smaller size, presumably to fit the 1440-wide layout; this adjustment is
        // repeated in the split branch after the paint is resized.
        if (fontIndex == 1 || fontIndex == 5) {
            tp.setTextSize(340); // set
        }

        tp.setColor(color1);
        tp.setTypeface(face) ;

        DateFormat dtf = new SimpleDateFormat("E, MMMM dd");
        if (smallDateEnabled == true) {
            dtf = new SimpleDateFormat("E, MMM dd");
        }
        String Day = dtf.format(dt);
        Day = Day.replace(".", "");
        Day = String.format("%s", toTitleCase(Day));

        // Split layout: the hours and minutes are drawn large, then the seconds small and
        // left-aligned, positioned from the large text's width.
        if (smallSecEnabled == true && secSwitchEnabled == true) {

            // Measured at the large size before the paint shrinks to 150, so it reflects the
            // hours-and-minutes string as drawn.
            int textWidth = (int) tp.measureText(HMS); // Drawed in seperate parts - width used for alignment

            clockFontSize = 150;
            tp.setTextSize(clockFontSize);

            String RightSplit = ":" + Sec ;
            float textWidthRightSide = tp.measureText(RightSplit);
            // Per-font nudge subtracted from the seconds position; indexes not listed use 50, and
            // index 8 uses 60.
            int xOffset = fontIndex == 8 ? 60 : 50;
            if (fontIndex == 2) {xOffset = 50; }
            if (fontIndex == 3) {xOffset = 60; }
            if (fontIndex == 9) {xOffset = 70; }
            if (fontIndex == 10) {xOffset = 60; }

            clockFontSize = 380 ;
            tp.setTextSize(clockFontSize);// set fontsize

            // Sacramento font adjustment
            if (fontIndex == 8) {
                tp.setTextSize(250); // set
            }

            if (fontIndex == 1 || fontIndex == 5) {
                tp.setTextSize(340); // set ;
            }

            // Right edge of the large text if it were centred on 720. With textWidth 800 this is
            // 1120, and with xOffset 50 the seconds start at 1120 - 50 - 50 = 1020. That is
            // exactly where text centred on 620 ends (620 + 400).
            float halfTextWidth = (float) 720 + textWidth/2;

            cnv.drawText(HMS, fontIndex == 8 ? 590 : textX ,yoffset, tp);
            clockFontSize = 150 ;
            tp.setTextSize(clockFontSize);
            // Left alignment makes the x above the start of the seconds string; CENTER is restored
            // afterwards for the date and custom line.
            tp.setTextAlign(Paint.Align.LEFT);
            cnv.drawText(RightSplit, halfTextWidth - xOffset - 50, yoffset, tp);
            tp.setTextAlign(Paint.Align.CENTER);
        } else {
            cnv.drawText(HMS, 720 ,yoffset, tp);
        }
                
        // The date line is centred at x 720, y 530, and the custom text at y 690 (330 + 360), each
        // with its own colour setting.
        tp.setColor(color2);
        tp.setTextSize(DOWFontSize);
        cnv.drawText(Day, 720 , 530 , tp);

        tp.setTextSize(130);
        tp.setColor(color3);
        cnv.drawText(customText1, 720 , (yoffset) + 360, tp);

        cnv.save();
        cnv.restore();

        // If not unlocked draw locked icon in center
        if (centerTextEnabled == false && videoUnlocked == false) {
            // The icon is centred on the bitmap at its intrinsic size and drawn after the text, so
            // it sits on top.
            if (lockDrawCount < 1) {
                lockedImage = res.getDrawable(R.drawable.locked);

                int lw = lockedImage.getIntrinsicWidth() / 2 ;
                int lh = lockedImage.getIntrinsicHeight() / 2 ;

                lockedImage.setBounds(cpx - lw, cpy - lh, cpx + lw, cpy + lh);
                lockedImage.draw(cnv);

                lockDrawCount = lockDrawCount + 1; // Lock icon is drawn on every other update
            } else {
                lockDrawCount = 0; // Reset
            }
        }

        // Matches the save made with the scale, undoing it only when that branch ran.
        if (resized == true) {
            cnv.restore();
        }

        //  DONE
        view.setImageViewBitmap(R.id.imageView15,mutableBitmap);
        // Request code 0 and FLAG_IMMUTABLE give a fixed PendingIntent, so every redraw reattaches
        // the same tap target that opens the configure screen.
        Intent configIntent = new Intent(context, CenterTextWidgetConfigureActivity.class);
        PendingIntent configPendingIntent = PendingIntent.getActivity(context, 0, configIntent, PendingIntent.FLAG_IMMUTABLE);
        view.setOnClickPendingIntent(R.id.imageView15, configPendingIntent);
        //-------------------

        // Instruct the widget manager to update the widget
        ComponentName widgetProvider = new ComponentName(context.getPackageName(), getClass().getName());

        // Updating by ComponentName replaces the views of every instance of this provider at once,
        // so all copies show the same bitmap.
        AppWidgetManager widgetManager = AppWidgetManager.getInstance(context.getApplicationContext());

        // A failure is printed and the call carries on, so the alarm step below still runs.
        try {
            widgetManager.updateAppWidget(widgetProvider, view);
        } catch (Exception e) {
            e.printStackTrace() ;
        }

        if (timedupdate==true) {
            startAlarm(context, Boolean.FALSE);
        }


    }

    /**
     * Reads the static appContext, so it works only after onReceive has stored a context.
     */
    public boolean isScreenOn() {
        PowerManager pm = (PowerManager) appContext.getSystemService(Context.POWER_SERVICE);

        return pm.isInteractive() ;
    }

    /**
     * Schedules an exact AUTO_UPDATE broadcast when forceStart is set.
     */
    public void startAlarm(Context context, Boolean forceStart)
    {
        if (debugLogging == true) {
            Log.e("centertext", "startalarm - start - shouldstart: " + forceStart) ;
        }

        // An explicit intent to this provider with the AUTO_UPDATE action; onReceive gets it like
        // any other broadcast.
        Intent intent = new Intent(context, CenterTextWidgetProvider.class);
        intent.setAction( "AUTO_UPDATE") ;
        // FLAG_UPDATE_CURRENT reuses any existing matching PendingIntent, so repeated calls
        // replace one alarm rather than adding more.
        PendingIntent pIntent = PendingIntent.getBroadcast(context, alarmRequestCode, intent, PendingIntent.FLAG_IMMUTABLE|PendingIntent.FLAG_UPDATE_CURRENT);

        final AlarmManager m = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);

        // The trigger time 200 is an absolute RTC time, milliseconds after the epoch, so it is
        // already past and the alarm fires at once. With forceStart false nothing is scheduled.
        if (forceStart == true ) {
            m.setExact(AlarmManager.RTC, 200, pIntent);
        }
    }

    /**
     * Cancels the AUTO_UPDATE alarm if any.
     */
    public void stopAlarm(Context context)
    {
        if (debugLogging==true) {
            Log.e("centertext", "stopalarm - start ") ;
        }

        Intent intent = new Intent(context, CenterTextWidgetProvider.class);
        intent.setAction( "AUTO_UPDATE") ;
        PendingIntent pIntent = PendingIntent.getBroadcast(context, alarmRequestCode, intent, PendingIntent.FLAG_IMMUTABLE|PendingIntent.FLAG_UPDATE_CURRENT);
        final AlarmManager m = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        // Matches on the same request code, component and action as startAlarm, so it removes that
        // alarm and has no effect when none is set.
        m.cancel(pIntent);
    }

    /**
     * Only logs before default handling; per-widget preference keys are left in place.
     */
    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        if (debugLogging==true) {
            Log.e("centertext","ondeleted - start - widgetids: " + appWidgetIds.length) ;
        }

        super.onDeleted(context, appWidgetIds);
    }

    /**
     * Called when the last instance is removed: redraws, cancels the alarm, and stops and clears
     * the static timer so a later onReceive can start a new one.
     */
    @Override
    public void onDisabled(final Context context) {
        if (debugLogging == true) {
            Log.e("centertext", "ondisabled - start ");
        }

        // Passing TRUE makes updateWidget call startAlarm with forceStart false, which schedules
        // nothing, so stopAlarm below cancels any earlier alarm.
        updateWidget(context,Boolean.TRUE) ;

        stopAlarm(context);

        if (updateTimer != null) {
            updateTimer.cancel();
            updateTimer = null;
        }
    }

    /**
     * Called when the first instance is placed: resets the counter, draws once and starts the
     * foreground service.
     */
    @Override
    public void onEnabled(Context context) {
        if (debugLogging==true) {
            Log.e("centertext", "onenabled - start");
        }

        enabledCount = 0 ;
        updateWidget(context,Boolean.FALSE) ;

        // Start foreground service onEnabled
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // From API 26 a background start of a service must go through startForegroundService,
            // and that service must then call startForeground promptly.
            context.startForegroundService(new Intent(context, ForegroundService.class));
        } else {
            context.startService(new Intent(context, ForegroundService.class));
        }

    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        // Stored before anything else, because isScreenOn and onRestored read this static context.
        appContext = context;

        receiveTime = new Time();
        receiveTime.setToNow();
        receiveMinute = receiveTime.minute ;

        String action = intent.getAction();

        // Redraws are wanted only when at least one instance exists and the screen is interactive;
        // the timer repeats this check on every tick.
        if (AppWidgetManager.getInstance(context)
                .getAppWidgetIds(new ComponentName(context, CenterTextWidgetProvider.class))
                .length > 0 && isScreenOn()) {
            widgetActive = true ;
        } else {
            widgetActive = false ;
        }

        if (debugLogging == true) {
            Log.e("centertext", "onreceive - start - Intent: " + intent.getAction() + " " + widgetActive);
        }

        if (AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(action)) {
            if (debugLogging==true) {
                Log.e("centertext","onreceive - IF - APPWIDGET_UPDATE") ;
            }
        }

        // This action comes from elsewhere in the app; it restarts the foreground service the same
        // way onEnabled does.
        if(intent.getAction().equals("AUTO_UPDATE_FOREGROUND_KILLED")) {
            if (debugLogging==true) {
                Log.e("centertext","onreceive - IF - ACTION_AUTO_UPDATE_FOREGROUND_KILLED") ;
            }

            // Restart our foreground service
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(new Intent(context, ForegroundService.class));
            } else {
                context.startService(new Intent(context, ForegroundService.class));
            }
        }

        //------------------------------------------------------------------------
        if (updateTimer == null) {
            // Reached only when no timer exists, so after the first broadcast in a process, later
            // broadcasts leave the running timer alone.
            if (debugLogging==true) {
                Log.e("centertext", "onreceive - countdowntimer - not null - starting") ;
            }

            boolean secFlash = false;
            SharedPreferences sPref = context.getSharedPreferences("CWW", Context.MODE_PRIVATE);
            secFlash = sPref.getBoolean("centertext_secswitch", true) ;

            // Tick every second for as long as possible
            countdownMillis = (Long.MAX_VALUE) ;
            // A Long.MAX_VALUE duration with a 1000 ms interval makes the timer tick once a second
            // for as long as the process lives.
            tickIntervalMs = 1000 * 1;

            // CountDownTimer posts its callbacks on the thread that created it, here the
            // receiver's main thread, so updateWidget runs there each second.
            updateTimer = new CountDownTimer(countdownMillis, tickIntervalMs) {

                // Skips drawing when no instance exists or the screen is off, but still records
                // the tick minute each second.
                public void onTick(long millisUntilFinished) {

                    tickTime = new Time();
                    tickTime.setToNow();
                    tickMinute = tickTime.minute ;

                    if (AppWidgetManager.getInstance(context)
                            .getAppWidgetIds(new ComponentName(context, CenterTextWidgetProvider.class))
                            .length > 0 && isScreenOn()) {
                        updateWidget(context, Boolean.FALSE);
                    }

                    receiveMinute = tickMinute ;
                }
                // Draws one last frame, then clears the static reference so the next broadcast
                // starts a fresh timer.
                public void onFinish() {
                    if (debugLogging==true) {
                        Log.e("centertext", "onrecive - timer - onFinish") ;
                    }
                    if (AppWidgetManager.getInstance(context)
                            .getAppWidgetIds(new ComponentName(context, CenterTextWidgetProvider.class))
                            .length > 0 && isScreenOn()) {
                        updateWidget(context, Boolean.FALSE);
                    }

                    updateTimer.cancel();
                    updateTimer = null;
                }

            }.start();
        }

        intent.getAction().equals("AUTO_UPDATE_SAFETY");

        // The base class turns update, delete, enable, disable and restore broadcasts into the
        // matching callbacks below.
        super.onReceive(context, intent);
    }

    /**
     * Runs after backup restore: carries configured flags from old ids to new ids, deletes
     * instances never configured, then redraws.
     */
    @Override
    public void onRestored(Context context, int[] oldWidgetIds, int[] newWidgetIds) {
        if (debugLogging==true) {
            Log.e("centertext", "onrestored - start - newwidgetids: " + newWidgetIds.length) ;
        }

        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context) ;

        // Host id 1 is used only to call deleteAppWidgetId on this provider's ids.
        AppWidgetHost appWidgetHost = new AppWidgetHost(context, 1) ;

        // Cleanup dead widget ID
        SharedPreferences sPref = appContext.getSharedPreferences("CWW", Context.MODE_PRIVATE);

        // Read before the flag copy, but that does not matter, because the loop over these ids
        // runs after the copy.
        int[] allWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, CenterTextWidgetProvider.class));

        boolean anyConfigured = false ;

        // Old and new ids are paired by array position; commit writes each flag before the next
        // step reads it.
        for (int i = 0; i < oldWidgetIds.length && i < newWidgetIds.length; i++) {
            if (sPref.getBoolean(String.format(Locale.ENGLISH, "appwidget%d_configured", oldWidgetIds[i]), false)) {
                sPref.edit().putBoolean(String.format(Locale.ENGLISH, "appwidget%d_configured", newWidgetIds[i]), true).commit();
            }
        }

        for (int appWidgetId : allWidgetIds) {
            Log.println(Log.ASSERT, "onrestored", "Checking WidgetId " + appWidgetId);

            boolean isConfigured = sPref.getBoolean(String.format(Locale.ENGLISH, "appwidget%d_configured", appWidgetId), false);

            if (isConfigured) {
                anyConfigured = true ;
            } else {
                // An id with no configured flag, even after the copy, is freed so no unconfigured
                // instance is left behind.
                appWidgetHost.deleteAppWidgetId(appWidgetId); // Delete unconfigured widget
            }
        }

        if (anyConfigured) {
            Log.println(Log.ASSERT, "onrestored", "WidgetId OK");
        } else {
            Log.println(Log.ASSERT, "onrestored", "WidgetId NOT OK DELETED");
        }

        updateWidget(context,Boolean.FALSE) ;

        // -------------------------

        super.onRestored(context, oldWidgetIds, newWidgetIds);
    }

    /**
     * Acts only when onReceive found instances placed and the screen interactive; otherwise it
     * does nothing and skips super.onUpdate.
     */
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds)
    {

        if (debugLogging==true) {
            Log.e("centertext", "onupdate - start - widgetids: " + appWidgetIds.length) ;
        }

        if (widgetActive == true) {
            ComponentName watchWidget = new ComponentName(context, CenterTextWidgetProvider.class);
            // A plain RemoteViews with just the click handler is pushed first, then updateWidget
            // replaces it with the drawn bitmap.
            RemoteViews updateViews = new RemoteViews(context.getPackageName(), R.layout.centertext_widget);

            Intent configIntent = new Intent(context, CenterTextWidgetConfigureActivity.class);
            PendingIntent configPendingIntent = PendingIntent.getActivity(context, 0, configIntent, PendingIntent.FLAG_IMMUTABLE);
            updateViews.setOnClickPendingIntent(R.id.imageView15, configPendingIntent);

            appWidgetManager.updateAppWidget(watchWidget, updateViews);

            updateWidget(context, Boolean.FALSE) ;

            // Start foreground service onUpdate
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(new Intent(context, ForegroundService.class));
            } else {
                context.startService(new Intent(context, ForegroundService.class));
            }

            // Called at the end of the active branch.
            super.onUpdate(context, appWidgetManager, appWidgetIds);
        }
    }

}
