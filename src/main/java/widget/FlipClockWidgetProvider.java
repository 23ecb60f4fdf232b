/*
 * Draws a flip-clock home-screen widget into bitmaps, pushes them through RemoteViews and keeps
 * the face ticking. onReceive records the minute and starts one static CountDownTimer if none
 * exists. Every second that timer calls renderWidget while a widget exists and the screen is
 * interactive. renderWidget draws the background, hour, minute, optional AM/PM and two divider
 * lines into the bitmap for imageView8, clears the two overlay image views and re-arms an exact
 * alarm. At second 58 it starts a thread running animateFlip, which warps the minute card through
 * 201 frames on the overlays and then calls renderWidget again. Display options come from the
 * "CWW" SharedPreferences file, and static fields hold the timer, context and minute values for
 * every provider instance.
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
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.Region;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.PowerManager;
import android.text.TextPaint;
import android.text.format.Time;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.widget.RemoteViews;

import androidx.core.content.res.ResourcesCompat;

import com.nornevan.clockwidgetsweather.FlipClockWidgetConfigureActivity;
import com.nornevan.clockwidgetsweather.ForegroundService;
import com.nornevan.clockwidgetsweather.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class FlipClockWidgetProvider extends AppWidgetProvider {
    /**
     * Offset passed to setPolyToPoly for both point arrays, so all four corner pairs are read from
     * the start.
     */
    private final int startIndex = 0;
    /**
     * onReceive overwrites this with Long.MAX_VALUE before building the tick timer, so the 5000
     * default never reaches a timer.
     */
    public static long timerDuration = 5000L; // Total timer duration in milliseconds
    /**
     * Set to now on every broadcast in onReceive; only its minute is kept.
     */
    private static Time currentTime ;
    /**
     * Refreshed on each timer tick to read the minute at that moment.
     */
    private static Time tickTime ;
    /**
     * Written by onReceive, then overwritten with tickMinute after every tick's render.
     */
    public static int currentMinute;
    public static int tickMinute;
    /**
     * Stored on every onReceive. isScreenOn and onRestored read it, and onRestored is reached
     * through super.onReceive after the assignment.
     */
    public static Context appContext;
    /**
     * onReceive sets this to 1000 before creating the timer, so ticks arrive once a second.
     */
    public static Integer tickIntervalMs =  5000; // Tick interval in milliseconds
    /**
     * Replaced with a fresh Time set to now at the start of animateFlip, renderWidget and
     * onUpdate.
     */
    private Time lastUpdateTime;

    public static Integer updateCounter = 0   ;
    /**
     * Hour with minutes and seconds folded in. For 10:30:30, fractionalMinute is 30.5 and this is
     * 10 + 30.5/60 ≈ 10.508.
     */
    private float fractionalHour ;
    private float   seconds;
    /**
     * Reloaded from the "flipclock" preference at the start of each render; renderWidget then sets
     * it to true after drawing.
     */
    public static boolean flipEnabled = false ;
    private float   fractionalMinute;
    public static int frameCount = 0;
    /**
     * scheduleAlarm and cancelAlarm build the same request code, target and action, so cancel
     * finds the PendingIntent that was scheduled.
     */
    private final int alarmRequestCode = 123;
    private final int interval = 10 * 1000;

    /**
     * Divides by the system density and truncates. For example, 1440 px at density 3.0 gives 480.
     * Callers then multiply back with applyDimension and round, so 1441 px comes back as 1440.
     */
    public static int pxToDp(int px) {
        DisplayMetrics displayMetrics = Resources.getSystem().getDisplayMetrics();
        return (int) (px / displayMetrics.density);
    }

    /**
     * One timer per process: created lazily in onReceive, cancelled and nulled in onDisabled, and
     * nulled again in its own onFinish.
     */
    static CountDownTimer tickTimer = null;
    public static boolean debugLogging = true ;
    /**
     * Runs on the background thread that renderWidget starts at second 58. savedminute is the
     * minute being left. At i == 10 it draws the top half of the next minute once into bitmap9 for
     * imageView10. For i < 100 each frame draws the current top half folding down into imageView9;
     * from i = 100 a mirrored bottom card opens. At i == 200 it re-enables updates, renders the
     * final face and clears imageView10. There is no sleep between frames, so pacing depends on
     * how long each partial update takes.
     */
    private void animateFlip(Context context, int savedminute) {

        // The animated card goes to imageView9 through this RemoteViews.
        RemoteViews remoteViews = new RemoteViews(
                "com.nornevan.clockwidgetsweather",
                R.layout.flipclock_widget
        );
        // The static next-minute half goes to imageView10 through this one, so each partial update
        // touches only one image.
        RemoteViews remoteViewsBottom = new RemoteViews(
                "com.nornevan.clockwidgetsweather",
                R.layout.flipclock_widget
        );
        ComponentName widget = new ComponentName(
                context.getPackageName(),
                getClass().getName()
        );

        AppWidgetManager appWidgetManager =
                AppWidgetManager.getInstance(context.getApplicationContext()) ;

       SharedPreferences sharedPreferences = context.getSharedPreferences(
                "CWW",
                Context.MODE_PRIVATE
        );
        flipEnabled =  sharedPreferences.getBoolean("flipclock",false) ;
        boolean flipswitch =  sharedPreferences.getBoolean("flipclock_secswitch",true) ;
        boolean perspective =  sharedPreferences.getBoolean("flipclock_perspective",false) ;
        // Only use24FH changes what this method draws: it picks between the "hh" and "HH" hour
        // formats.
        boolean use24FH =  sharedPreferences.getBoolean("flipclock_24h",false) ;

        lastUpdateTime = new Time();
        lastUpdateTime.setToNow();
        int hour = lastUpdateTime.hour;
        int minute = lastUpdateTime.minute;
        int second = lastUpdateTime.second;
        int day = lastUpdateTime.monthDay;
        int prevMinuteNr = savedminute ;
        // Wraps at the hour, so 59 becomes 0 and 7 becomes 8. The next line pads to two digits,
        // giving "00" and "08".
        int nextMinuteNr = (prevMinuteNr==59 ? 0 : prevMinuteNr+1) ;
        String nextMinute ;
        nextMinute = nextMinuteNr<10 ? "0"+ nextMinuteNr : String.valueOf(nextMinuteNr) ;

        String timedate_hours, timedate_minutes ;
        if (hour >= 10) timedate_hours = Integer.toString(hour);
        else   timedate_hours = String.format("0%s",Integer.toString(hour));
        if (minute >= 10) timedate_minutes = Integer.toString(minute);
        else   timedate_minutes = String.format("0%s",Integer.toString(minute));
        // Same fractional values as renderWidget computes, e.g. 12:59:58 gives fractionalMinute ≈
        // 59.97.
        fractionalMinute = minute + (second / 60.0f);
        fractionalHour = hour + (fractionalMinute / 60.0f);
        seconds = second;
        Resources resources = context.getResources() ;
        // Get the intrinsic width and height of the Drawable
        Drawable drawable = resources.getDrawable(R.drawable.flipclock_bkg_1440);
        int intrinsicWidth = drawable.getIntrinsicWidth();
        int intrinsicHeight = drawable.getIntrinsicHeight();

        // Converts to dp and back to px with +0.5 rounding, so res_x and res_y end near the
        // drawable's pixel size at the current density.
        int res_x = pxToDp(intrinsicWidth);
        int res_y = pxToDp(intrinsicHeight);

        res_x = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, res_x, resources.getDisplayMetrics()) + 0.5f);
        res_y = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, res_y, resources.getDisplayMetrics()) + 0.5f);

        // These halves are overwritten below with half sizes of the line drawable.
        int x = res_x / 2 ;
        int y = res_y / 2 ;
        // The animation works on a fixed 1640×709 pixel canvas. Every coordinate in the loop,
        // including the 355-row clip and the warp corners, is in this space.
        Bitmap bitmap = Bitmap.createBitmap(
                1640,
                709,
                Bitmap.Config.ARGB_8888
        );

        Bitmap bitmap9 = Bitmap.createBitmap(
                1640,
                709,
                Bitmap.Config.ARGB_8888
        );
        Canvas canvas = new Canvas(bitmap);
        Canvas canvas9 = new Canvas(bitmap9);
        Date date = new Date();

        Typeface tf = ResourcesCompat.getFont(
                context,
                R.font.anton_regular
        );
        // At size 50 this paint is used only to measure text. The digits are drawn with textpaint2
        // at size 600 and centred, so measured widths shift the x positions only slightly.
        Paint textpaint = new TextPaint();
        textpaint.setAntiAlias(true);

        textpaint.setLetterSpacing(0.2f);
        textpaint.setTextSize(50);
        textpaint.setColor(Color.WHITE);
        textpaint.setTypeface(tf);

        Paint textpaint2 = new TextPaint();
        textpaint2.setTypeface(tf);
        textpaint2.setAntiAlias(true);
        textpaint2.setColor(Color.WHITE);
        textpaint2.setTextSize(600);
        textpaint2.setLetterSpacing(0.0f);
        textpaint2.setTextAlign(Paint.Align.CENTER);
        String hoursText ="";

        String minuteText = "";

        String dateFormat_hours = "hh" ;
        if (use24FH) {
            dateFormat_hours = "HH" ;
        }
        // "hh" yields 01–12 and "HH" yields 00–23. The parse below turns "09" into 9, and if
        // parsing fails currentHours stays 0.
        SimpleDateFormat dateFormat = new SimpleDateFormat(dateFormat_hours);
        String text= dateFormat.format(date) ;
        int currentHours=0 ;
        try {
            currentHours = Integer.parseInt(text.toString());
        } catch (NumberFormatException e)
        { System.out.println("Could not parse " + e);
        }

        int nextHours = 0 ;

        // The hour only rolls over on the card when leaving minute 59. In 12-hour mode 12 becomes
        // 1, in 24-hour mode 23 becomes 0, and otherwise the hour adds one, so 8 becomes "09". At
        // any other minute hoursText stays empty and is never drawn.
        if (minute == 59) {
            if (currentHours == 12 && !use24FH) nextHours = 1;
            else if (currentHours == 23) nextHours = 0;
            else
                nextHours = currentHours + 1;

            if (nextHours < 10) {
                hoursText = "0" + nextHours;
            }
            else {
                hoursText = String.valueOf(nextHours);
            }
        }

        float textWidth = textpaint.measureText(text);
        // On the 1640 canvas this is 820 − w/2 − 325. Centre alignment of textpaint2 makes it the
        // hour's centre line.
        int x_pos = (canvas.getWidth() / 2) - (int) (textWidth / 2) - 325;
        int y_pos = 615; // add textheight to have it on the line
        textpaint2.setColor(Color.WHITE);
        textpaint2.setTextSize(600);
        textpaint2.setLetterSpacing(0.0f);

        SimpleDateFormat dateFormatMinutes = new SimpleDateFormat("mm");
        // Minute at the start of the animation. The first 100 frames show it; later frames re-read
        // the clock.
        minuteText = dateFormatMinutes.format(date);

        float textWidthMinutes= textpaint.measureText(minuteText);
        // Centre line of the minute digits: 820 − w/2 + 393 on this canvas.
        float x_pos_minutes = (canvas.getWidth() / 2) - (int) (textWidthMinutes / 2) + 393;
        float y_pos_minutes = 615;

        // Middle line
        drawable = resources.getDrawable(R.drawable.flipclock_line_1440);
        intrinsicWidth = drawable.getIntrinsicWidth();
        intrinsicHeight = drawable.getIntrinsicHeight();
        x = intrinsicWidth / 2 ;
        y = intrinsicHeight / 2 ;
        // Bounds are centred 366 px left of the canvas middle. Their height is the intrinsic
        // height rounded down to even plus 2, e.g. an intrinsic height of 5 gives 4 + 2 = 6 rows.
        drawable.setBounds((res_x / 2) - x - 366, (res_y / 2) - y - 1, (res_x / 2) + x - 366 , res_y/ 2 + y + 1);
        Drawable drawable_line = drawable ;

        // line to right of middle
        Drawable drawable_line_right = resources.getDrawable(R.drawable.flipclock_line_1440);
        intrinsicWidth = drawable_line_right.getIntrinsicWidth();
        intrinsicHeight = drawable_line_right.getIntrinsicHeight();
        x = intrinsicWidth / 2 ;
        y = intrinsicHeight / 2 ;
        // Same line drawable, mirrored to 366 px right of the middle so it sits under the minute
        // card.
        drawable_line_right.setBounds((res_x / 2) - x + 366, (res_y / 2) - y - 1, (res_x / 2) + x + 366 , res_y/ 2 + y + 1);
        // Baseline for the per-frame gap measured at the top of each iteration.
        long lastFrameTime = System.nanoTime();
        long lastAnimationTime = System.currentTimeMillis();
        float dy_up = 0.0f ;
        // Phase-two vertical offset. At 354.5 the mapped top and bottom edges meet at the middle
        // row, so the opening card starts as a flat line.
        float dy_down = 354.5f ;

        for (int i = 0; i <= 200; i++) {

            long currentTime = System.nanoTime();
            // Despite the name, this counts 60 fps frames: nanoseconds divided by about
            // 16,666,667. For example, a 20 ms gap gives 1.2, and the skip threshold of 4 means
            // about 66.7 ms.
            double deltaTimeMillis = (currentTime - lastFrameTime) / (1_000_000_000 / 60.0); // Elapsed time in 60 FPS frames

            // Middle of the screen - black line
            if (i == 10)
            {
                // Stops renderWidget on this provider instance from pushing views or re-arming the
                // alarm until i == 200.
                updatesEnabled = false ;
                Drawable drawable_minute_changed_top = resources.getDrawable(R.drawable.flipclock_top_1440);

                Drawable drawable_minute_changed_bottom = resources.getDrawable(R.drawable.flipclock_top_1440);

                int minute2 = minute ;
                String text_changed = dateFormatMinutes.format(new Date());

                // A 708×354 box whose left edge is res_x/2 + 12 and right edge res_x/2 + 720,
                // spanning rows res_y/2 − 354 to res_y/2, the top half above the middle.
                drawable_minute_changed_top.setBounds(res_x/2 - 354 + 366, res_y/2-177-177 , res_x/2 + 354 + 366 , res_y/2+177-177 );

                if (minute2==59) {
                    // The hour card is drawn only when the hour also changes; it uses the same box
                    // shifted 366 px left of centre.
                    drawable_minute_changed_bottom.setBounds(res_x/2 - 354 - 366, res_y/2-177-177 , res_x/2 + 354 - 366, res_y/2+177-177 );
                }

                if (minute2==59) {
                    drawable_minute_changed_bottom.draw(canvas9);
                }

                drawable_minute_changed_top.draw(canvas9);
                // Clipping to rows 0–354 keeps only the upper half of the 600 px digits. A padding
                // of 0 makes the inset leave the rectangle unchanged.
                Rect rect = new Rect(0, 0, 1640, 355); //top half

                float padding = 0 ;
                rect.inset(0, (int) padding);

                canvas9.save();
                canvas9.clipRect(rect, Region.Op.INTERSECT);
                canvas9.drawText(nextMinute, x_pos_minutes, y_pos_minutes, textpaint2);
                if (minute2==59) {
                    canvas9.drawText(hoursText, x_pos, y_pos, textpaint2);
                }
                drawable_line_right.draw(canvas9);
                if (minute2==59) {
                    drawable_line.draw(canvas9);
                }
                canvas9.restore();

                remoteViewsBottom.setImageViewBitmap(
                        R.id.imageView10,
                        bitmap9
                );
                // A partial update changes only imageView10 on every instance of this provider and
                // leaves the rest of the layout alone.
                appWidgetManager.partiallyUpdateAppWidget(appWidgetManager.getAppWidgetIds(widget), remoteViewsBottom);

            }
            if (i==200) {

                // Must be true before renderWidget so its update block runs and the alarm is
                // re-armed.
                updatesEnabled = true ;

                renderWidget(context,false) ;

                // Clearing and pushing the emptied bitmap removes the static next-minute half from
                // imageView10 once the full face shows the new time.
                canvas9.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
                remoteViewsBottom.setImageViewBitmap(
                        R.id.imageView10,
                        bitmap9
                );
                appWidgetManager.partiallyUpdateAppWidget(appWidgetManager.getAppWidgetIds(widget), remoteViewsBottom);
            }

            if (i < 100 ) {
                // Grows by 1.02202^i each iteration, even on skipped frames. The sum over i =
                // 0..99 is (1.02202^100 − 1)/0.02202 ≈ 355, so by i = 99 the card has closed about
                // as far as the 355-row clip.
                dy_up = (float) (dy_up + Math.pow(1.02202, i)) ;
                // A frame is drawn only if the previous iteration took less than 4 frame units;
                // otherwise only the offset advances.
                if (deltaTimeMillis < 4) { //16.66 is a 60Fps frame
                    Matrix matrix = new Matrix();
                    float[] src = {
                            0, 0, // Top-left
                            0, 709, // Bottom-left
                            1640, 0, // Top-right
                            1640, 709 // Bottom-right
                    };
                    // The top edge moves down and the bottom edge up by dy_up, while the top
                    // corners spread out by i and the bottom corners pull in by i. At i = 50,
                    // dy_up ≈ 92.5, so the top runs −50..1690 at y ≈ 92.5 and the bottom runs
                    // 50..1590 at y ≈ 616.5.
                    float[] dst = {
                            -i, 0 + dy_up, // Top-left
                            i, 709 - dy_up, // Bottom-left
                            i + 1640, 0 + dy_up, // Top-right
                            1640 - i, 709 - dy_up // Bottom-right

                    };

                    // Four point pairs give setPolyToPoly a full perspective mapping rather than
                    // an affine one.
                    matrix.setPolyToPoly(src, startIndex, dst, startIndex, 4);

                    // setMatrix replaces any earlier transform, so each frame's warp does not pile
                    // up on the last.
                    canvas.setMatrix(matrix);

                    Drawable drawable10 = resources.getDrawable(R.drawable.flipclock_top_1440);

                    Drawable drawable11 = resources.getDrawable(R.drawable.flipclock_top_1440);
                    Drawable drawable12 = resources.getDrawable(R.drawable.flipclock_top_1440);

                    // Same top-half box as the static layer, so the folding card starts exactly
                    // over it.
                    drawable10.setBounds(res_x/2 - 354 + 366, res_y/2-177-177 , res_x/2 + 354 + 366, res_y/2+177-177 );

                    drawable10.draw(canvas);

                    if (minute == 59) {
                        drawable12.setBounds(res_x / 2 - 354 - 366, res_y / 2 - 177 - 177, res_x / 2 + 354 - 366, res_y / 2 + 177 - 177);
                    }

                    if (minute == 59) {
                        drawable12.draw(canvas);
                    }
                    Rect rect = new Rect(0, 0, 1640, 355); //top half

                    float padding = 0 ;
                    rect.inset(0, (int) padding);

                    // The save and restore scope the clip to this frame's text and lines; the
                    // matrix stays in place until the next setMatrix.
                    canvas.save();
                    canvas.clipRect(rect, Region.Op.INTERSECT);
                    canvas.drawText(minuteText, x_pos_minutes , y_pos_minutes, textpaint2); // current minute die naar nieuw gaat
                    if (minute == 59) {
                        canvas.drawText(text, x_pos, y_pos, textpaint2);
                    }

                    drawable_line_right.draw(canvas);
                    if (minute == 59) {
                        drawable_line.draw(canvas);
                    }
                    canvas.restore();
                    // Each frame passes the bitmap to a fresh setImageViewBitmap call before the
                    // clear below.
                    remoteViews.setImageViewBitmap(
                            R.id.imageView9,
                            bitmap
                    );

                    appWidgetManager.partiallyUpdateAppWidget(appWidgetManager.getAppWidgetIds(widget), remoteViews);
                    // Clears to fully transparent so the next frame starts from an empty canvas.
                    canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
                }
                else {
                    Log.e("flipclock", "***************************************************************************** frame skipped, delta: " + deltaTimeMillis) ;
                }
            }
            else if (i >= 100 )
            {
                // Re-reading the clock means frames drawn after the minute rolls over show the new
                // minute on the opening card.
                minuteText = dateFormatMinutes.format(new Date());
                // Adds 1.0215^(200 − i): about 8.39 at i = 100, falling to 1 at i = 200. The 101
                // terms sum to about 352, so dy_down ends near 706.6. Past 354.5 the mapped top
                // edge lies below the bottom edge, so the warp flips the card vertically with
                // height 2·dy_down − 709, ending near 704.
                dy_down = (float) (dy_down + Math.pow(1.0215, 100-(i-100))) ;
                if (deltaTimeMillis < 4) {
                    Matrix matrix = new Matrix();

                    float[] src = {
                            0, 0, // Top-left
                            0, 709, // Bottom-left
                            1640, 0, // Top-right
                            1640, 709 // Bottom-right
                    };
                    // Horizontal skew continues from phase one: ±100 at i = 100, shrinking to 0 at
                    // i = 200, when the card is flat again.
                    float[] dst = {
                            (-100)+ (i-100), 0 + dy_down, // Top-left
                            (100)-(i-100), 709 - dy_down, // Bottom-left
                            (1640+100)-(i-100), 0 + dy_down, // Top-right
                            (1640-100)+(i-100), 709 - dy_down // Bottom-right
                    };
                    matrix.setPolyToPoly(src, 0, dst, 0, 4);

                    canvas.setMatrix(matrix);

                    Drawable drawable10 = resources.getDrawable(R.drawable.flipclock_bottom_1440);

                    Drawable drawable12 = resources.getDrawable(R.drawable.flipclock_bottom_1440);

                    // The bottom-card drawable goes into the top-half box; the flipping warp then
                    // carries it below the middle.
                    drawable10.setBounds(res_x / 2 - 354 + 366, res_y / 2 - 177 - 177, res_x / 2 + 354 + 366, res_y / 2 + 177 - 177);

                    drawable10.draw(canvas);

                    if (minute == 59) {
                        drawable12.setBounds(res_x/2 - 354 - 366, res_y/2-177-177 , res_x/2 + 354 - 366, res_y/2+177-177 );
                    }
                    if (minute == 59) {
                        drawable12.draw(canvas);
                    }

                    Rect rect = new Rect(0, 0, 1640, 355); //top half

                    float padding = 0 ;
                    rect.inset(0, (int)padding);
                    canvas.save();
                    canvas.clipRect(rect, Region.Op.INTERSECT);

                    canvas.save();
                    // Mirrors about y = 353, so the 0–354 clip keeps the lower half of the digits
                    // upside down. The flipping warp turns that half upright below the middle.
                    canvas.scale(1,-1,x_pos_minutes, 353);
                    canvas.drawText(minuteText, x_pos_minutes , y_pos_minutes, textpaint2); // current minute
                    if (minute == 59) {
                        canvas.drawText(hoursText, x_pos, y_pos, textpaint2);
                    }
                    canvas.restore();

                    drawable_line_right.draw(canvas);
                    if (minute == 59) {
                        drawable_line.draw(canvas);
                    }
                    canvas.restore();
                    remoteViews.setImageViewBitmap(
                        R.id.imageView9,
                        bitmap
                    );

                    appWidgetManager.partiallyUpdateAppWidget(appWidgetManager.getAppWidgetIds(widget), remoteViews);
                }
                else
                {
                    Log.e("flipclock", "**************************************************************** frame skipped > 200, delta: " + deltaTimeMillis) ;
                }
                if (i==200) {
                    // MULTIPLY with a fully transparent colour multiplies every pixel by zero, so
                    // imageView9 receives an empty bitmap on the last frame.
                    canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.MULTIPLY);
                    remoteViews.setImageViewBitmap(R.id.imageView9,bitmap);

                    appWidgetManager.partiallyUpdateAppWidget(appWidgetManager.getAppWidgetIds(widget), remoteViews);

                }
                // Runs only after a drawn frame, so skipped frames leave the bitmap as it was.
                if (deltaTimeMillis < 4) canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

            }

            // Updated on every iteration, including skipped ones, so each gap covers just one
            // iteration.
            lastFrameTime = currentTime;
        }
    }

    /**
     * Builds the full face in bitmap8. When updatesEnabled is true, it sends that face with a
     * click intent to the configure activity, clears both overlay views and re-arms the alarm.
     * cleanOnly only stops the alarm from being re-armed; onDisabled passes true.
     */
    public void renderWidget(Context context, Boolean cleanOnly) {
        int hours;
        SharedPreferences sharedPreferences = context.getSharedPreferences(
                "CWW",
                Context.MODE_PRIVATE
        );
        flipEnabled =  sharedPreferences.getBoolean("flipclock",false) ;
        // Gates the flip animation started at second 58 below.
        boolean flipswitch =  sharedPreferences.getBoolean("flipclock_flipswitch",true) ;
        // Chooses between the warped layout and the flat one, and decides the bitmap size below.
        boolean perspective =  sharedPreferences.getBoolean("flipclock_perspective",false) ;
        boolean use24FH =  sharedPreferences.getBoolean("flipclock_24h",false) ;

        RemoteViews remoteViews8 = new RemoteViews(
                "com.nornevan.clockwidgetsweather",
                R.layout.flipclock_widget
        );
        RemoteViews remoteViews9 = new RemoteViews(
                "com.nornevan.clockwidgetsweather",
                R.layout.flipclock_widget
        );
        RemoteViews remoteViews10 = new RemoteViews(
                "com.nornevan.clockwidgetsweather",
                R.layout.flipclock_widget
        );
        ComponentName widget = new ComponentName(
                context.getPackageName(),
                getClass().getName()
        );
        AppWidgetManager appWidgetManager =
                AppWidgetManager.getInstance(context.getApplicationContext());

        //Time now initialisation
        lastUpdateTime = new Time();
        lastUpdateTime.setToNow();
        hours = lastUpdateTime.hour;
        int minute = lastUpdateTime.minute;
        int second = lastUpdateTime.second;
        int day_of_month = lastUpdateTime.monthDay;

        String timedate_hours, timedate_minutes ;
        if (hours >= 10) timedate_hours = Integer.toString(hours);
        else   timedate_hours = String.format("0%s",Integer.toString(hours));
        if (minute >= 10) timedate_minutes = Integer.toString(minute);
        else   timedate_minutes = String.format("0%s",Integer.toString(minute));
        fractionalMinute = minute + (second / 60.0f);
        fractionalHour = hours + (fractionalMinute / 60.0f);
        seconds = second;
        Resources resources = context.getResources() ;
        // Get the intrinsic width and height of the Drawable
        Drawable drawable = resources.getDrawable(R.drawable.flipclock_bkg_1440);
        int intrinsicWidth = drawable.getIntrinsicWidth();
        int intrinsicHeight = drawable.getIntrinsicHeight();

        int res_x = pxToDp(intrinsicWidth);
        int res_y = pxToDp(intrinsicHeight);

        res_x = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, res_x, resources.getDisplayMetrics()) + 0.5f);
        res_y = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, res_y, resources.getDisplayMetrics()) + 0.5f);

        int x = res_x / 2 ;
        int y = res_y / 2 ;

        // Physical screen width in pixels; 769 is the cut-off between the narrow and wide layouts.
        int widthpx = context.getResources().getDisplayMetrics().widthPixels  ;
        int currentScreenHeightBackground = res_y ;

        // Sizing by case: perspective and narrow halves the width; perspective and wide doubles
        // the height; flat and narrow halves both; flat and wide keeps the drawable's size.
        if (perspective) {
            if (widthpx < 769) {
                res_x = x;
            } else {
                currentScreenHeightBackground = res_y*2;
            }
        }
        else
            if (widthpx < 769) {
                res_x = x;
                currentScreenHeightBackground = y;
        }

        // All three bitmaps share one size. bitmap9 and bitmap10 are cleared and pushed only to
        // blank the animation overlays.
        Bitmap bitmap8 = Bitmap.createBitmap(
                res_x ,
                currentScreenHeightBackground,
                Bitmap.Config.ARGB_8888
        );
        Bitmap bitmap9 = Bitmap.createBitmap(
                res_x ,
                currentScreenHeightBackground,
                Bitmap.Config.ARGB_8888
        );

        Bitmap bitmap10 = Bitmap.createBitmap(
                res_x ,
                currentScreenHeightBackground,
                Bitmap.Config.ARGB_8888
        );

        Canvas canvas9 = new Canvas(bitmap9);
        Canvas canvas10 = new Canvas(bitmap10);
        Canvas canvas = new Canvas(bitmap8);
        // Maps the 1440×506 rectangle so the left edge keeps its full height while the right edge
        // shrinks by 100 px at top and bottom. In the narrow case the right edge also moves to x =
        // 720; in the wide case all heights double, giving a 1012 left edge against 200–812 on the
        // right.
        if (perspective) {
            Matrix matrix8 = new Matrix();

            if (widthpx < 769 ) {

                float[] src = {
                        0, 0, // Top-left
                        0, 506, // Bottom-left
                        1440, 0, // Top-right
                        1440, 506 // Bottom-right
                };

                float[] dst = {
                        0, 0, // Top-left
                        0, 506, // Bottom-left
                        720, 100, // Top-right
                        720, 406 // Bottom-right
                };

                matrix8.setPolyToPoly(src, startIndex, dst, startIndex, 4);
            } else {
                float[] src = {
                        0, 0, // Top-left
                        0, 506, // Bottom-left
                        1440, 0, // Top-right
                        1440, 506 // Bottom-right
                };

                float[] dst = {
                        0, 0, // Top-left
                        0, 1012, // Bottom-left
                        1440, 200, // Top-right
                        1440, 812 // Bottom-right
                };
                matrix8.setPolyToPoly(src, startIndex, dst, startIndex, 4);
            }
            canvas.setMatrix(matrix8);
        }
        // Set when the flat layout scales down; paired with the conditional restore after drawing.
        boolean scaled = false ;

        // Used only without perspective. The uniform min(scaleX, scaleY) keeps the aspect ratio,
        // e.g. 720×253 against 1440×506 gives 0.5. The pivot is the origin, so the face drawn
        // around the unhalved centre (x, y) fills the halved bitmap.
        if (!perspective &&  (res_x < intrinsicWidth || currentScreenHeightBackground < intrinsicHeight)) {
            float scaledX = (float) res_x / intrinsicWidth; // Scale for width
            float scaledY = (float) currentScreenHeightBackground / intrinsicHeight; // Scale for height
            float scale = Math.min(scaledX, scaledY); // Choose the smaller scale to maintain aspect ratio
            canvas.save();
            canvas.scale(scale, scale);
            scaled = true ;
        }

        // Bounds are centred on the unhalved centre (x, y) at the drawable's own size; scaling or
        // perspective then fits it into the bitmap.
        drawable.setBounds(x - intrinsicWidth / 2, y - intrinsicHeight / 2, x + intrinsicWidth / 2, y + intrinsicHeight / 2);
        drawable.draw(canvas);

        canvas.save();

        Date date = new Date();
        Typeface tf = ResourcesCompat.getFont(
                context,
                R.font.anton_regular
        );
        // Only a render whose clock second is exactly 58 starts the flip, passing the current
        // minute as the one being left. Setting updatesEnabled false here means this same render
        // skips its own push and alarm further down.
        if (seconds==58 && flipswitch) {
            updatesEnabled = false ;
            Thread thread = new Thread() {
                @Override
                public void run() {
                    try {
                        updatesEnabled = false ;
                        // The 10 ms sleep runs on the new thread, and the flip starts after it
                        // without holding up the caller.
                        Thread.sleep(10);
                        animateFlip(context,minute) ;
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            };
            thread.start();
        }

        Paint textpaint = new TextPaint();
        textpaint.setAntiAlias(true);

        textpaint.setLetterSpacing(0.2f);
        textpaint.setTextSize(50);
        textpaint.setColor(Color.WHITE);
        textpaint.setTypeface(tf);

        String AM_PM = "  "  ;
        String text= "00" ;
        Paint textpaint2 = new TextPaint();
        textpaint2.setTypeface(tf);
        textpaint2.setAntiAlias(true);
        textpaint2.setColor(Color.WHITE);
        textpaint2.setTextSize(600);
        textpaint2.setLetterSpacing(0.0f);
        textpaint2.setTextAlign(Paint.Align.CENTER);

        String dateFormat_hours = "hh" ;
        if (use24FH) {
            dateFormat_hours = "HH" ;
        }
        SimpleDateFormat dateFormat = new SimpleDateFormat(dateFormat_hours);
        text= dateFormat.format(date) ;
        float textWidth = textpaint.measureText(text);
        // canvas.getWidth() is the bitmap width and ignores the matrix, so the hour's centre line
        // is width/2 − w/2 − 325 in drawing space.
        int x_pos = canvas.getWidth() / 2 - (int) (textWidth / 2) - 325;
        int y_pos = 615; // add textheight to have it on the line
        canvas.drawText(text, x_pos, y_pos, textpaint2);

        textpaint2.setColor(Color.WHITE);
        textpaint2.setTextSize(600);
        textpaint2.setLetterSpacing(0.0f);

        SimpleDateFormat dateFormatMinutes = new SimpleDateFormat("mm");
        text = dateFormatMinutes.format(date);
        float textWidthMinutes= textpaint.measureText(text);
        float x_pos_minutes = (canvas.getWidth() / 2) - (int) (textWidthMinutes / 2) + 393;
        int y_pos_minutes = 615;
        // Drawn with textpaint2 still at 600 px. The AM/PM block below shrinks it, so it must come
        // after both numbers.
        canvas.drawText(text, x_pos_minutes, y_pos_minutes, textpaint2);

        if (!use24FH) {

            textpaint2.setAntiAlias(true);
            textpaint2.setTextSize(50);
            textpaint2.setColor(Color.WHITE);

            // Uses the locale's "a" marker, uppercased with dots removed, so "a.m." becomes "AM".
            // It is placed 620 px left of centre on baseline 678.
            AM_PM = (new SimpleDateFormat("a")).format(date).toUpperCase().replace(".", "");
            float textWidthAM_PM = textpaint.measureText(AM_PM);
            float x_pos_am_pm = (canvas.getWidth() / 2) - (int) (textWidthAM_PM / 2) - 620;
            int y_pos_am_pm = 678;
            canvas.drawText(AM_PM, x_pos_am_pm, y_pos_am_pm, textpaint2);
        }

        // Middle line
        Drawable drawable_line = resources.getDrawable(R.drawable.flipclock_line_1440);
        intrinsicWidth = drawable_line.getIntrinsicWidth();
        intrinsicHeight = drawable_line.getIntrinsicHeight();

        int halfLineWidth = intrinsicWidth / 2 ;
        int halfLineHeight = intrinsicHeight / 2 ;
        // Same ±366 placement and height rounding as in animateFlip, but centred on (x, y) of the
        // unhalved face.
        drawable_line.setBounds(x - halfLineWidth - 366, y - halfLineHeight - 1, x + halfLineWidth - 366 , y + halfLineHeight + 1);
        drawable_line.draw(canvas);

        Drawable drawable_line_right = resources.getDrawable(R.drawable.flipclock_line_1440);
        intrinsicWidth = drawable_line_right.getIntrinsicWidth();
        intrinsicHeight = drawable_line_right.getIntrinsicHeight();

        halfLineWidth = intrinsicWidth / 2 ;
        halfLineHeight = intrinsicHeight / 2 ;
        drawable_line_right.setBounds(x - halfLineWidth + 366, y - halfLineHeight - 1, x + halfLineWidth + 366 , y + halfLineHeight + 1);
        drawable_line_right.draw(canvas);

        canvas.save();

        flipEnabled = true ;
        if (scaled) canvas.restore() ;

        // updateAppWidget with the ComponentName sends the full view set to every instance of this
        // provider; the two partial updates after it only blank the overlay images.
        if (updatesEnabled) {

            try {
                remoteViews8.setImageViewBitmap(R.id.imageView8, bitmap8);
                remoteViews8.setOnClickPendingIntent(R.id.imageView8, PendingIntent.getActivity(context, 0, new Intent(context, FlipClockWidgetConfigureActivity.class), PendingIntent.FLAG_IMMUTABLE));

                appWidgetManager.updateAppWidget(widget, remoteViews8);
                canvas9.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

                remoteViews9.setImageViewBitmap(R.id.imageView9, bitmap9);
                appWidgetManager.partiallyUpdateAppWidget(appWidgetManager.getAppWidgetIds(widget), remoteViews9);
                canvas10.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

                remoteViews10.setImageViewBitmap(R.id.imageView10, bitmap10);
                appWidgetManager.partiallyUpdateAppWidget(appWidgetManager.getAppWidgetIds(widget), remoteViews10);

            } catch (Exception e) {
                e.printStackTrace();
            }
            // Re-arms the alarm for normal renders and skips it when cleanOnly is true.
            scheduleAlarm(context, cleanOnly ? false : true);
        }
    }

    /**
     * Uses the static appContext, so it needs an onReceive to have stored a context first;
     * isInteractive reports whether the device is ready for interaction.
     */
    public boolean isScreenOn() {
        PowerManager powerManager = (PowerManager) appContext.getSystemService(Context.POWER_SERVICE);

        return powerManager.isInteractive();
    }
    /**
     * Broadcasts action AUTO_UPDATE to this provider. onReceive has no branch for that action, so
     * each alarm runs the shared onReceive path, which restarts the tick timer if it is null.
     * FLAG_UPDATE_CURRENT with fixed request code 123 reuses one PendingIntent, so a new alarm
     * replaces the pending one. An RTC trigger of 200 ms after the epoch is already past, so
     * AlarmManager delivers it as soon as it can. When setUpdate is false nothing is scheduled.
     */
    public void scheduleAlarm(Context context, Boolean setUpdate) {

        Intent intent = new Intent(context, FlipClockWidgetProvider.class);
        intent.setAction("AUTO_UPDATE");
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, alarmRequestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_IMMUTABLE);

        // Get the AlarmManager service
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        // Schedule the next alarm
        long triggerTime = 200 ;
        if (setUpdate)
            alarmManager.setExact(AlarmManager.RTC, triggerTime, pendingIntent);

    }

    /**
     * Rebuilds an Intent equal in target and action to scheduleAlarm's, so the lookup matches and
     * cancel removes that alarm.
     */
    public void cancelAlarm(Context context) {

        if (debugLogging) Log.e("flipclock", "stopalarm - start ");
        Intent intent = new Intent(context, FlipClockWidgetProvider.class);
        intent.setAction("AUTO_UPDATE");
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, alarmRequestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_IMMUTABLE);

        // Get the AlarmManager service
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        alarmManager.cancel(pendingIntent);

    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
         if (debugLogging)
            Log.e("flipclock", "ondeleted - start - widgetids: "+appWidgetIds.length) ;
        super.onDeleted(context, appWidgetIds);
    }

    /**
     * Runs when the last instance is removed: one render that does not re-arm the alarm, then the
     * tick timer is stopped and the alarm cancelled.
     */
    @Override
    public void onDisabled(Context context) {
        if (debugLogging)
            Log.e("flipclock", "ondisabled - start ") ;
        renderWidget(context,true) ;
        if (tickTimer != null) {
            tickTimer.cancel();
            tickTimer = null;
        }
        cancelAlarm(context) ;
    }

    /**
     * Runs when the first instance is added: resets the counter, arms the alarm and starts
     * ForegroundService. From API 26 a service started this way must go through
     * startForegroundService.
     */
    @Override
    public void onEnabled(Context context) {
        if (debugLogging)
            Log.e("flipclock", "onenabled - start") ;

        updateCounter = 0 ;
        // schedule alarm update
        scheduleAlarm(context, true) ;
       if (debugLogging) Log.e("flipclock", "onenabled - foreground starting..") ;
        if (android.os.Build.VERSION.SDK_INT >= 26) {
            context.startForegroundService(new Intent(context, ForegroundService.class));
        }
        else {
            context.startService(new Intent(context, ForegroundService.class));
        }
    }
    /**
     * Instance flag checked by renderWidget; animateFlip clears it for the length of a flip.
     */
    public boolean updatesEnabled = true ;
    public boolean pendingUpdate = false ;
    /**
     * Runs for every broadcast before the base class dispatches to onUpdate, onDeleted and the
     * rest. It stores the context and minute and sets widgetActive to whether any instance exists
     * while the screen is interactive, so onUpdate sees the value from this same broadcast.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        appContext = context ;

        currentTime = new Time();
        currentTime.setToNow();

        currentMinute = currentTime.minute;

        final String action = intent.getAction();

        final AppWidgetManager mgr = AppWidgetManager.getInstance(context);
        final ComponentName cn = new ComponentName(context, FlipClockWidgetProvider.class);
        int[] mWidgetIds = mgr.getAppWidgetIds(cn);
        if (mWidgetIds.length > 0 && isScreenOn()) { // Check if widget is installed & screen active
            widgetActive = true ;
        }
        else {
            widgetActive = false ;
        }

        if (debugLogging) Log.e("flipclock", "onreceive - start - Intent: "+intent.getAction() +" " +widgetActive) ;

        if (AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(action)) {
            if (debugLogging)
                Log.e("flipclock", "onreceive - IF - APPWIDGET_UPDATE");
        }

        // Restart the foreground service when it was killed
        if (intent.getAction().equals("AUTO_UPDATE_FOREGROUND_KILLED")) {
            if (debugLogging)
                Log.e("flipclock", "onreceive - IF - ACTION_AUTO_UPDATE_FOREGROUND_KILLED");

            if (android.os.Build.VERSION.SDK_INT >= 26) {
                context.startForegroundService(new Intent(context, ForegroundService.class));
            }
            else {
                context.startService(new Intent(context,  ForegroundService.class));
            }
        }


        // Created only when null, so repeated broadcasts and alarms share one timer.
        if (tickTimer == null) { // Per-second timer that redraws the widget

            SharedPreferences sharedPreferences = context.getSharedPreferences(
                    "CWW",
                    Context.MODE_PRIVATE
            );
            boolean showseconds = sharedPreferences.getBoolean("flipclock_secswitch", true);

                timerDuration = Long.MAX_VALUE;
                tickIntervalMs = 1000; // Tick every second

                // With Long.MAX_VALUE as duration, onTick fires every 1000 ms on the thread that
                // called onReceive.
                tickTimer = new CountDownTimer(timerDuration, tickIntervalMs) {
                    @Override
                    public void onTick(long millisUntilFinished) {
                        tickTime = new Time();
                        tickTime.setToNow();
                        tickMinute = tickTime.minute;

                        final AppWidgetManager mgr = AppWidgetManager.getInstance(context);
                        final ComponentName cn = new ComponentName(context, FlipClockWidgetProvider.class);
                        int[] mWidgetIds = mgr.getAppWidgetIds(cn);
                        // Renders only while an instance exists and the screen is interactive;
                        // currentMinute is still refreshed on every tick.
                        if (mWidgetIds.length > 0 && isScreenOn()) { // Check if widget is installed
                             renderWidget(context, false);
                        }
                        currentMinute = tickMinute;
                    }

                    // Renders once more and nulls the timer, so the next broadcast builds a new
                    // one.
                    @Override
                    public void onFinish() {
                        if (FlipClockWidgetProvider.debugLogging) Log.e("flipclock", "onrecive - timer - onFinish");
                        final AppWidgetManager mgr = AppWidgetManager.getInstance(context);
                        final ComponentName cn = new ComponentName(context, FlipClockWidgetProvider.class);
                        int[] mWidgetIds = mgr.getAppWidgetIds(cn);
                        if (mWidgetIds.length > 0 && isScreenOn()) { // Check if widget is installed & screen on
                            renderWidget(context, false);
                        }
                        tickTimer.cancel();
                        tickTimer = null;

                    }
                }.start();
        }
        super.onReceive(context, intent);
        return ;
    }

    /**
     * After a restore, each current id is mapped back to its old id by position in newWidgetIds
     * and oldWidgetIds. If that old id's "appwidget%d_configured" flag is set, the flag is copied
     * to the new id; otherwise the id is deleted through an AppWidgetHost with host id 1.
     * Locale.ENGLISH keeps the formatted ids in ASCII digits.
     */
    @Override
    public void onRestored(Context context, int[] oldWidgetIds, int[] newWidgetIds) {
        if (debugLogging) Log.e("flipclock", "onrestored - start - newwidgetids: "+newWidgetIds.length) ;

        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        AppWidgetHost appWidgetHost = new AppWidgetHost(context,1) ;

        // Stays true unless at least one restored id had a configured flag; the summary log below
        // reads it.
        boolean someinstalledwidgetdeleted = true ;

        SharedPreferences sharedPreferences = appContext.getSharedPreferences(
                "CWW",
                Context.MODE_PRIVATE
        );
        int[] appwidgetids = appWidgetManager.getAppWidgetIds(new ComponentName(context,FlipClockWidgetProvider.class));

        for (int appwidgetid : appwidgetids) {
            Log.println(Log.ASSERT, "onrestored", "Checking WidgetId " + appwidgetid);

            int storedid = appwidgetid;
            // Ids with no entry in newWidgetIds keep their own value, so their flag is checked
            // under the current id.
            for (int k = 0; k < newWidgetIds.length && k < oldWidgetIds.length; k++) {
                if (newWidgetIds[k] == appwidgetid) storedid = oldWidgetIds[k];
            }
            if (sharedPreferences.getBoolean(String.format(Locale.ENGLISH, "appwidget%d_configured", storedid), false)) {
                someinstalledwidgetdeleted = false;
                sharedPreferences.edit().putBoolean(String.format(Locale.ENGLISH, "appwidget%d_configured", appwidgetid), true).apply();
            } else {
                appWidgetHost.deleteAppWidgetId(appwidgetid);
            }
        }
        Log.println(Log.ASSERT, "onrestored", someinstalledwidgetdeleted ? "WidgetId NOT OK DELETED" : "WidgetId OK");

        // Re-arms the update alarm after the ids are sorted out.
        scheduleAlarm(context, true) ;

        super.onRestored(context, oldWidgetIds, newWidgetIds);
    }
    /**
     * Set by onReceive from the instance count and screen state; onUpdate returns without doing
     * anything while it is false.
     */
    public static boolean widgetActive = false  ;
    /**
     * Layout reset and render happen only after second 10. updateAppWidget first installs a bare
     * layout with just the click intent, and renderWidget then fills in the images. The foreground
     * service start runs whenever widgetActive is true.
     */
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        Log.e("flipclock", "onupdate - start - widgetids: "+appWidgetIds.length) ;
        if (widgetActive) { //cancel onupdate when screen off

            lastUpdateTime = new Time();
            lastUpdateTime.setToNow();
            int _seconds = lastUpdateTime.second;

            if (_seconds > 10) {
                ComponentName widget = new ComponentName(context, FlipClockWidgetProvider.class);
                RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.flipclock_widget);

                Intent intent = new Intent(context, FlipClockWidgetConfigureActivity.class);
                PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
                views.setOnClickPendingIntent(R.id.imageView8, pendingIntent);
                appWidgetManager.updateAppWidget(widget, views);

                if (debugLogging)
                    Log.e("flipclock", "On update - widgetprovider");
                renderWidget(context, false);
            }

            // start the foreground service (or restart if already running)
            if (android.os.Build.VERSION.SDK_INT >= 26) {
                context.startForegroundService(new Intent(context, ForegroundService.class));
            } else {
                context.startService(new Intent(context, ForegroundService.class));
            }

            super.onUpdate(context, appWidgetManager, appWidgetIds);
        }
    }



}
