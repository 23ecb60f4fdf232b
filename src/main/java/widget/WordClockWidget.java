/*
 * Draws a word clock into a bitmap and sends it to every home-screen instance of this widget
 * provider. updateWidget reads display options from the "CWW" preferences and draws seven rows of
 * letters in a 1440 by 720 design space. It lights the letters that spell the local time rounded
 * to five minutes, then hands the bitmap to AppWidgetManager. onReceive stores the context in a
 * static field, decides whether instances exist and the screen is on, and makes sure a shared
 * one-second CountDownTimer is redrawing the clock. Only after that does the base class dispatch
 * to onUpdate, onEnabled, onDisabled or onRestored. Static fields carry the timer, context and
 * flags from one broadcast to the next.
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
import com.nornevan.clockwidgetsweather.WordClockWidgetConfigureActivity;

import java.util.Locale;

public class WordClockWidget extends AppWidgetProvider {

    /**
     * Replaced by Long.MAX_VALUE in onReceive before the tick timer is built, so the 5000 starting
     * value holds only until the first broadcast.
     */
    public static long timerInterval = 5000;
    /**
     * Set to 1000 in onReceive just before the timer is created, giving one tick per second.
     */
    public static Integer timerPeriod = 5000;
    /**
     * Refreshed at the top of every onReceive; its minute seeds currentMinute.
     */
    private static Time currentTime;
    /**
     * Refreshed on every timer tick; its minute goes to tickMinute and then to currentMinute.
     */
    private static Time tickTime;
    /**
     * Reset to zero in onEnabled.
     */
    public static Integer enableCount = 0;
    public static Integer initialCount = 0;
    public static int currentMinute;
    public static int tickMinute;
    /**
     * Set from the "wordclock" preference at the start of updateWidget and set to true once the
     * grid has been drawn.
     */
    public static boolean drawn = false;
    /**
     * Stored at the top of every onReceive. isScreenOn, onRestored and the error toast in
     * updateWidget read it, so they rely on a broadcast having reached this process first.
     */
    public static Context appContext;
    public static int frameCount = 0;
    /**
     * Refreshed at the start of each updateWidget; its hour and minute choose which letters are
     * lit.
     */
    private Time drawTime;
    /**
     * One timer shared by all provider instances in the process; null means no timer runs, and the
     * next onReceive builds one.
     */
    static CountDownTimer tickTimer = null;
    /**
     * Gates the Log.e traces in the lifecycle methods; the ASSERT lines in onRestored are printed
     * regardless.
     */
    public static boolean debugLogging = true;
    /**
     * True only when at least one instance of this provider exists and the screen is interactive,
     * as computed in onReceive; onUpdate does nothing while it is false.
     */
    public static boolean hasWidgets = false;
    /**
     * startAlarm and stopAlarm build their PendingIntent with this request code and the same
     * intent, so the PendingIntent that stopAlarm cancels matches the one startAlarm schedules.
     */
    private final int alarmRequestCode = 123;
    private final int timeoutMs = 10000;
    public boolean enabled = false;

    // Converts pixels to dp using the system display density
    public static int toDp(int px) {
        // The int cast truncates: at density 2.625, 1440 px becomes 548 dp rather than 548.57.
        return (int) (px / Resources.getSystem().getDisplayMetrics().density);
    }

    /**
     * Alpha 0x33 is 51 of 255, about 20% opacity, on the same gray as getLitColor. The drawing
     * below uses it as the faint color for letters outside the current sentence.
     */
    public int getUnlitColor() {
        return 0x33999698;

    }



    /**
     * The same gray as getUnlitColor at full opacity, used for letters of the current sentence and
     * for the fixed IT IS.
     */
    public int getLitColor() {
        return 0xFF999698;
    }

    /**
     * Builds one frame for the current local time and pushes it to every instance of this
     * provider. When bStartAlarm is true it then calls startAlarm with bStart false, which only
     * prepares the AUTO_UPDATE PendingIntent and schedules nothing.
     */
    public void updateWidget(Context mycontext, Boolean bStartAlarm)

    {

        // Private preference file "CWW" (mode 0), the same file onReceive and onRestored read.
        SharedPreferences settings = mycontext.getSharedPreferences("CWW", 0);
        boolean bWordClock = settings.getBoolean("wordclock", false);

        drawn = bWordClock;


        boolean secondsSwitch = settings.getBoolean("wordclock_secswitch",false);

        boolean perspective = settings.getBoolean("wordclock_perspective",false);
        // Values 1 to 10 select a typeface in the switch below; any other value keeps the default
        // loaded before the switch.
        int font = settings.getInt("wordclock_font",1);
        RemoteViews views = new RemoteViews("com.nornevan.clockwidgetsweather",
                R.layout.wordclock_widget);
        drawTime = new Time();
        drawTime.setToNow();

        // hour runs from 0 to 23, so each hour word below tests both its morning and its evening
        // value, for example 8 and 20.
        int hour = drawTime.hour;
        int min = drawTime.minute;
        int sec = drawTime.second;

        Resources resources = mycontext.getResources();
        // Dividing by density and multiplying back gives about 1440 by 720 physical pixels, but
        // truncation in toDp can drop a pixel. At density 2.625, 1440 becomes 548 dp and 548 ×
        // 2.625 + 0.5 truncates to 1439, while 720 becomes 274 dp and then 719. At density 2 or 3
        // both sizes come back exactly.
        int width = toDp(1440);
        int height = toDp(720);
        width = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, width, resources.getDisplayMetrics()) + 0.5f);
        height = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, height, resources.getDisplayMetrics()) + 0.5f);
        // Taken before the perspective branch changes width or height, so the scale pivot below
        // stays at the centre of the unchanged size.
        int center_width = width / 2;
        int center_height = height / 2;

        // The physical screen width chooses between the two perspective layouts; 768 px or less
        // takes the narrow one.
        final int widthPx =  mycontext.getResources().getDisplayMetrics().widthPixels;

        // In perspective mode the bitmap changes shape. The narrow layout halves the width (1440
        // by 720 becomes 720 by 720) and the wide layout doubles the height (1440 by 1440).
        if (perspective == true) {

            if(widthPx < 769){
                width = center_width ;
            }else{
                height = height * 2 ;
            }

        }


        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(bitmap);
        Matrix matrix = null;


        // All letter coordinates below stay in the 1440 by 720 design space, and the matrix maps
        // that rectangle onto a trapezoid inside the reshaped bitmap.
        if (perspective == true) {
            matrix = new Matrix();

            if(widthPx < 769){
           // Narrow layout: the left edge keeps its full 720 height, while the right edge at x
           // 1440 lands at x 720 between y 100 and 620. The grid therefore narrows toward the
           // right and fits the halved bitmap.
           matrix.setPolyToPoly(new float[] {
                    0,0,
                    0,720,
                    1440,0,
                    1440,720
            },0, new float[] {
                    0,0,
                    0,720,
                    720,100,
                    720,620
            },0, 4);

        }else{
                // Wide layout: the left edge is stretched to 1440 tall and the right edge spans y
                // 200 to 1240. This fills the doubled bitmap with a grid that tapers toward the
                // right.
                matrix.setPolyToPoly(new float[] {
                        0,0,
                        0,720,
                        1440,0,
                        1440,720
                },0, new float[] {
                        0,0,
                        0,1440,
                        1440,200,
                        1440,1240
                },0, 4);

            }


            canvas.setMatrix(matrix);

        }
        boolean scaled = false;

        // Without perspective, a bitmap smaller than the design is shrunk uniformly by the smaller
        // axis ratio about its centre. In the density 2.625 case, scale = min(1439/1440, 719/720)
        // ≈ 0.9986. The save here is undone by the restore guarded by scaled after the grid.
        if (perspective != true && (width < 1440 || height < 720)) {
            float scaleFactorX = (float) width / 1440;
            float scaleFactorY = (float) height / 720;
            float scale = Math.min(scaleFactorX, scaleFactorY);

            canvas.save();
            canvas.scale(scale, scale, center_width, center_height);
            scaled = true;
        }


        // Opaque black background behind all the letters.
        Paint rect_paint = new Paint();
        rect_paint.setColor(Color.rgb(0, 0, 0));
        rect_paint.setStrokeWidth(0);


        // Rectangles are given in design coordinates, so each branch covers the whole 1440 by 720
        // design area. width*2 undoes the halved width of the narrow layout, and height/2 undoes
        // the doubled height of the wide one.
        if (perspective == true && widthPx < 769) {
            canvas.drawRect(0, 0, width*2, height, rect_paint);
        } else if (perspective == true && widthPx >= 769 ){
            canvas.drawRect(0, 0, width, height/2, rect_paint);
        }else{
            canvas.drawRect(0, 0, width, height, rect_paint);
        }


        canvas.save();

        canvas.restore();

        Typeface face = ResourcesCompat.getFont(mycontext, R.font.cutefont_regular);
        switch (font) {
            case 1:
                face = ResourcesCompat.getFont(mycontext, R.font.cutefont_regular);
                break;
            case 2:
                face = ResourcesCompat.getFont(mycontext, R.font.indieflower_regular);
                break;
            case 3:
                face = ResourcesCompat.getFont(mycontext, R.font.gruppo);
                break;
            case 4:
                face = ResourcesCompat.getFont(mycontext, R.font.londrinashadow_regular);
                break;
            case 5:
                face = ResourcesCompat.getFont(mycontext, R.font.lato_regular);
                break;
            case 6:
                face = ResourcesCompat.getFont(mycontext, R.font.anton_regular);
                break;
            case 7:
                face = ResourcesCompat.getFont(mycontext, R.font.martianbthai_thin);
                break;
            case 8:
                face = ResourcesCompat.getFont(mycontext, R.font.coalition_v2);
                break;
            case 9:
                face = ResourcesCompat.getFont(mycontext, R.font.vt323_regular);
                break;
            case 10:
                face = ResourcesCompat.getFont(mycontext, R.font.zillaslabhighlight_regular);
                break;
        }


        // One paint serves every letter, and each drawText uses whatever color was set last. A
        // letter drawn after a branch therefore takes on the color that branch left.
        TextPaint textPaintGray = new TextPaint();
        textPaintGray.setAntiAlias(true);
        textPaintGray.setTextSize(110);
        textPaintGray.setColor(0xFF999698);
        textPaintGray.setTypeface(face);
        textPaintGray.setColor(getLitColor());
        // IT IS is always lit; the A between the two words and the letters after IS are filler.
        canvas.drawText("I", 53,130, textPaintGray);
        canvas.drawText("T", 112,130, textPaintGray);
        textPaintGray.setColor(getUnlitColor());
        canvas.drawText("A", 189,130,textPaintGray);
        textPaintGray.setColor(getLitColor());
        canvas.drawText("I", 284,130,textPaintGray);
        canvas.drawText("S", 343,130,textPaintGray);
        textPaintGray.setColor(getUnlitColor());
        canvas.drawText("H", 420,130,textPaintGray);
        canvas.drawText("D", 497,130,textPaintGray);
        canvas.drawText("F", 574,130,textPaintGray);
        canvas.drawText("J", 651,130,textPaintGray);
        ///A and QUARTER strings change if needed
        if((min >= 13 && min < 18) || (min >= 43 && min < 48)){
            textPaintGray.setColor(getLitColor());
            canvas.drawText("A", 728,130, textPaintGray);
            textPaintGray.setColor(getUnlitColor());
            canvas.drawText("H", 805, 130, textPaintGray);
            textPaintGray.setColor(getLitColor());
        }else{
            textPaintGray.setColor(getUnlitColor());
            canvas.drawText("A", 728,130, textPaintGray);
            textPaintGray.setColor(getUnlitColor());
            canvas.drawText("H", 805, 130, textPaintGray);
            textPaintGray.setColor(getUnlitColor());
        }
        canvas.drawText("Q", 882,130, textPaintGray);
        canvas.drawText("U", 959,130, textPaintGray);
        canvas.drawText("A", 1036,130, textPaintGray);
        canvas.drawText("R", 1113,130, textPaintGray);
        canvas.drawText("T", 1190,130, textPaintGray);
        canvas.drawText("E", 1267,130, textPaintGray);
        canvas.drawText("R", 1344,130, textPaintGray);

        /////////
        textPaintGray.setColor(getUnlitColor());
        canvas.drawText("F", 40,220, textPaintGray);
        canvas.drawText("G", 117,220, textPaintGray);
        ///TWENTY String changes if needed
        if((min >= 18 && min < 28)|| (min >= 33 && min < 43) ){
            textPaintGray.setColor(getLitColor());
            canvas.drawText("T", 194,220, textPaintGray);
            canvas.drawText("W", 271,220, textPaintGray);
        }else{
            textPaintGray.setColor(getUnlitColor());
            canvas.drawText("T", 194,220, textPaintGray);
            canvas.drawText("W", 271,220, textPaintGray);
        }
        canvas.drawText("E", 348,220, textPaintGray);
        canvas.drawText("N", 425,220, textPaintGray);
        canvas.drawText("T", 502,220, textPaintGray);
        canvas.drawText("Y", 579,220, textPaintGray);
        /// FIVE string changes if needed
        if((min >= 3 && min < 8)|| (min >= 53 && min < 58)|| (min >= 23 && min < 28)|| (min >= 33 && min < 38)) {
            textPaintGray.setColor(getLitColor());
            canvas.drawText("F", 656, 220, textPaintGray);
        }else{
            textPaintGray.setColor(getUnlitColor());
            canvas.drawText("F", 656, 220, textPaintGray);
        }
        canvas.drawText("I", 751,220, textPaintGray);
        canvas.drawText("V", 810,220, textPaintGray);
        canvas.drawText("E", 887,220, textPaintGray);
        ///
        textPaintGray.setColor(getUnlitColor());
        canvas.drawText("L", 964,220, textPaintGray);
        canvas.drawText("C", 1041,220, textPaintGray);
        ///HALF string changes if needed
        if((min >= 28 && min < 33))  {
            textPaintGray.setColor(getLitColor());
            canvas.drawText("H", 1118,220, textPaintGray);
            canvas.drawText("A", 1195,220, textPaintGray);
            canvas.drawText("L", 1272,220, textPaintGray);
            canvas.drawText("F", 1349,220, textPaintGray);
        }else{
            textPaintGray.setColor(getUnlitColor());
            canvas.drawText("H", 1118,220, textPaintGray);
            canvas.drawText("A", 1195,220, textPaintGray);
            canvas.drawText("L", 1272,220, textPaintGray);
            canvas.drawText("F", 1349,220, textPaintGray);
        }

        ////
        textPaintGray.setColor(getUnlitColor());
        canvas.drawText("U", 40,310, textPaintGray);
        ///TEN strings change if needed
        if((min >= 8 && min < 13)|| (min >= 48 && min < 53)){
            textPaintGray.setColor(getLitColor());
            canvas.drawText("T", 117,310, textPaintGray);
            canvas.drawText("E", 194,310, textPaintGray);
            canvas.drawText("N", 271,310, textPaintGray);
        }else{
            textPaintGray.setColor(getUnlitColor());
            canvas.drawText("T", 117,310, textPaintGray);
            canvas.drawText("E", 194,310, textPaintGray);
            canvas.drawText("N", 271,310, textPaintGray);
        }
        textPaintGray.setColor(getUnlitColor());
        canvas.drawText("I", 366,310, textPaintGray);
        /// TO string changes if needed, 33+
        if(min >= 33 && min < 58)  {
            textPaintGray.setColor(getLitColor());
            canvas.drawText("T", 425,310, textPaintGray);
            canvas.drawText("O", 502,310, textPaintGray);
        }else{
            textPaintGray.setColor(getUnlitColor());
            canvas.drawText("T", 425,310, textPaintGray);
            canvas.drawText("O", 502,310, textPaintGray);
        }
        /// PAST String changes if needed
        if((min >= 3 && min <= 32))  {
            textPaintGray.setColor(getLitColor());
            canvas.drawText("P", 579,310, textPaintGray);
            canvas.drawText("A", 656,310, textPaintGray);
            canvas.drawText("S", 733,310, textPaintGray);
        }else{
            textPaintGray.setColor(getUnlitColor());
            canvas.drawText("P", 579,310, textPaintGray);
            canvas.drawText("A", 656,310, textPaintGray);
            canvas.drawText("S", 733,310, textPaintGray);
        }
        canvas.drawText("T", 810,310, textPaintGray);
        ///// NINE String changes if needed
        textPaintGray.setColor(getUnlitColor());
        canvas.drawText("L", 887,310, textPaintGray);
        canvas.drawText("N", 964,310, textPaintGray);
        canvas.drawText("E", 1041,310, textPaintGray);
        // Every hour word uses this rule: from minute 33 the sentence counts toward the next hour.
        // NINE lights from 8:33 to 9:32 and from 20:33 to 21:32, so 8:40 reads TWENTY TO NINE.
        // Only the color is chosen here; all four letters are drawn after it.
        if(((hour == 8 || hour == 20) && (min >= 33) && (min <= 59)) || ((hour == 9 || hour == 21) && (min >= 0) && (min < 33))) {
            textPaintGray.setColor(getLitColor());
        }else{
            textPaintGray.setColor(getUnlitColor());
        }
        canvas.drawText("N", 1118,310, textPaintGray);
        canvas.drawText("I", 1213,310, textPaintGray);
        canvas.drawText("N", 1272,310, textPaintGray);
        canvas.drawText("E", 1349,310, textPaintGray);
        ///////
        if(((hour == 0 || hour == 12) && (min >= 33) && (min <= 59)) || ((hour == 1 || hour == 13) && (min >= 0) && (min < 33))){
            textPaintGray.setColor(getLitColor());
            canvas.drawText("O", 40,400, textPaintGray);
            canvas.drawText("N", 117,400, textPaintGray);
        }else{
            textPaintGray.setColor(getUnlitColor());
            canvas.drawText("O", 40,400, textPaintGray);
            canvas.drawText("N", 117,400, textPaintGray);
        }
        canvas.drawText("E", 194,400, textPaintGray);

        // SIX covers 5:33 to 6:32 and 17:33 to 18:32.
        if(((hour == 5 || hour == 17) && (min >= 33) && (min <= 59)) || ((hour == 6 || hour == 18) && (min >= 0) && (min < 33))){
            textPaintGray.setColor(getLitColor());
            canvas.drawText("S", 271,400, textPaintGray);
            canvas.drawText("I", 366,400, textPaintGray);
            canvas.drawText("X", 425,400, textPaintGray);
        }else{
            textPaintGray.setColor(getUnlitColor());
            canvas.drawText("S", 271,400, textPaintGray);
            canvas.drawText("I", 366,400, textPaintGray);
            canvas.drawText("X", 425,400, textPaintGray);
        }
        textPaintGray.setColor(getUnlitColor());
        canvas.drawText("I", 520,400, textPaintGray);
        // THREE covers 2:33 to 3:32 and 14:33 to 15:32.
        if(((hour == 2 || hour == 14) && (min >= 33) && (min <= 59)) || ((hour == 3 || hour == 15) && (min >= 0) && (min < 33))){
            textPaintGray.setColor(getLitColor());
            canvas.drawText("T", 579,400, textPaintGray);
            canvas.drawText("H", 656,400, textPaintGray);
            canvas.drawText("R", 733,400, textPaintGray);
            canvas.drawText("E", 810,400, textPaintGray);
            canvas.drawText("E", 887,400, textPaintGray);
        }else{
            textPaintGray.setColor(getUnlitColor());
            canvas.drawText("T", 579,400, textPaintGray);
            canvas.drawText("H", 656,400, textPaintGray);
            canvas.drawText("R", 733,400, textPaintGray);
            canvas.drawText("E", 810,400, textPaintGray);
            canvas.drawText("E", 887,400, textPaintGray);
        }
        textPaintGray.setColor(getUnlitColor());
        canvas.drawText("T", 964,400, textPaintGray);
        // FOUR covers 3:33 to 4:32 and 15:33 to 16:32. The T before it and the E after it are
        // filler.
        if(((hour == 3 || hour == 15) && (min >= 33) && (min <= 59)) || ((hour == 4 || hour == 16) && (min >= 0) && (min < 33))){
            textPaintGray.setColor(getLitColor());
            canvas.drawText("F", 1041,400, textPaintGray);
            canvas.drawText("O", 1118,400, textPaintGray);
            canvas.drawText("U", 1195,400, textPaintGray);
            canvas.drawText("R", 1272,400, textPaintGray);
        }else{
            textPaintGray.setColor(getUnlitColor());
            canvas.drawText("F", 1041,400, textPaintGray);
            canvas.drawText("O", 1118,400, textPaintGray);
            canvas.drawText("U", 1195,400, textPaintGray);
            canvas.drawText("R", 1272,400, textPaintGray);
        }
        textPaintGray.setColor(getUnlitColor());
        canvas.drawText("E", 1349,400, textPaintGray);
        /////
        textPaintGray.setColor(getUnlitColor());
        canvas.drawText("M", 40,490, textPaintGray);
        if(((hour == 4 || hour == 16) && (min >= 33) && (min <= 59)) || ((hour == 5 || hour == 17) && (min >= 0) && (min < 33))){
            textPaintGray.setColor(getLitColor());
            canvas.drawText("F", 117,490, textPaintGray);
            canvas.drawText("I", 212,490, textPaintGray);
            canvas.drawText("V", 271,490, textPaintGray);
        }else{
            textPaintGray.setColor(getUnlitColor());
            canvas.drawText("F", 117,490, textPaintGray);
            canvas.drawText("I", 212,490, textPaintGray);
            canvas.drawText("V", 271,490, textPaintGray);
        }
        canvas.drawText("E", 348,490, textPaintGray);
        textPaintGray.setColor(getUnlitColor());
        canvas.drawText("P", 425,490, textPaintGray);
        canvas.drawText("L", 502,490, textPaintGray);
        canvas.drawText("D", 579,490, textPaintGray);
        // TWO covers 1:33 to 2:32 and 13:33 to 14:32.
        if(((hour == 1 || hour == 13) && (min >= 33) && (min <= 59)) || ((hour == 2 || hour == 14) && (min >= 0) && (min < 33))){
            textPaintGray.setColor(getLitColor());
            canvas.drawText("T", 656,490, textPaintGray);
            canvas.drawText("W", 733,490, textPaintGray);
            canvas.drawText("O", 810,490, textPaintGray);
        }else{
            textPaintGray.setColor(getUnlitColor());
            canvas.drawText("T", 656,490, textPaintGray);
            canvas.drawText("W", 733,490, textPaintGray);
            canvas.drawText("O", 810,490, textPaintGray);
        }
        textPaintGray.setColor(getUnlitColor());
        canvas.drawText("R", 887,490, textPaintGray);
        canvas.drawText("X", 964,490, textPaintGray);
        // EIGHT covers 7:33 to 8:32 and 19:33 to 20:32.
        if(((hour == 7 || hour == 19) && (min >= 33) && (min <= 59)) || ((hour == 8 || hour == 20) && (min >= 0) && (min < 33))){
            textPaintGray.setColor(getLitColor());
            canvas.drawText("E", 1041,490, textPaintGray);
            canvas.drawText("I", 1136,490, textPaintGray);
            canvas.drawText("G", 1195,490, textPaintGray);
            canvas.drawText("H", 1272,490, textPaintGray);
            canvas.drawText("T", 1349,490, textPaintGray);
        }else{
            textPaintGray.setColor(getUnlitColor());
            canvas.drawText("E", 1041,490, textPaintGray);
            canvas.drawText("I", 1136,490, textPaintGray);
            canvas.drawText("G", 1195,490, textPaintGray);
            canvas.drawText("H", 1272,490, textPaintGray);
            canvas.drawText("T", 1349,490, textPaintGray);
        }
        /////
        textPaintGray.setColor(getUnlitColor());
        canvas.drawText("G", 40,580, textPaintGray);
        canvas.drawText("R", 117,580, textPaintGray);
        canvas.drawText("I", 212,580, textPaintGray);
        // ELEVEN covers 10:33 to 11:32 and 22:33 to 23:32.
        if(((hour == 10 || hour == 22) && (min >= 33) && (min <= 59)) || ((hour == 11 || hour == 23) && (min >= 0) && (min < 33))){
            textPaintGray.setColor(getLitColor());
            canvas.drawText("E", 271,580, textPaintGray);
            canvas.drawText("L", 348,580, textPaintGray);
            canvas.drawText("E", 425,580, textPaintGray);
            canvas.drawText("V", 502,580, textPaintGray);
            canvas.drawText("E", 579,580, textPaintGray);
            canvas.drawText("N", 656,580, textPaintGray);
        }else{
            textPaintGray.setColor(getUnlitColor());
            canvas.drawText("E", 271,580, textPaintGray);
            canvas.drawText("L", 348,580, textPaintGray);
            canvas.drawText("E", 425,580, textPaintGray);
            canvas.drawText("V", 502,580, textPaintGray);
            canvas.drawText("E", 579,580, textPaintGray);
            canvas.drawText("N", 656,580, textPaintGray);
        }
        textPaintGray.setColor(getUnlitColor());
        canvas.drawText("V", 733,580, textPaintGray);
        canvas.drawText("I", 828,580, textPaintGray);
        canvas.drawText("M", 887,580, textPaintGray);
        // SEVEN covers 6:33 to 7:32 and 18:33 to 19:32. Only the color is chosen here, and all
        // five letters are drawn after it.
        if(((hour == 6 || hour == 18) && (min >= 33) && (min <= 59)) || ((hour == 7 || hour == 19) && (min >= 0) && (min < 33))){
            textPaintGray.setColor(getLitColor());
        }else{
            textPaintGray.setColor(getUnlitColor());
        }
        canvas.drawText("S", 964,580, textPaintGray);
        canvas.drawText("E", 1041,580, textPaintGray);
        canvas.drawText("V", 1118,580, textPaintGray);
        canvas.drawText("E", 1195,580, textPaintGray);
        canvas.drawText("N", 1272,580, textPaintGray);
        textPaintGray.setColor(getUnlitColor());
        canvas.drawText("A", 1349,580, textPaintGray);

        //////
        if(((hour == 11 || hour == 23) && (min >= 33) && (min <= 59)) || ((hour == 12 || hour == 0) && (min >= 0) && (min < 33))){
            textPaintGray.setColor(getLitColor());
        }else{
            textPaintGray.setColor(getUnlitColor());
        }
        canvas.drawText("T", 40,670, textPaintGray);
        canvas.drawText("W", 117,670, textPaintGray);
        canvas.drawText("E", 194,670, textPaintGray);
        canvas.drawText("L", 271,670, textPaintGray);
        canvas.drawText("V", 348,670, textPaintGray);
        canvas.drawText("E", 425,670, textPaintGray);
        textPaintGray.setColor(getUnlitColor());
        canvas.drawText("I", 520,670, textPaintGray);
        // The hour word TEN covers 9:33 to 10:32 and 21:33 to 22:32. T and E sit in the branch,
        // and the N after them takes their color.
        if(((hour == 9 || hour == 21) && (min >= 33) && (min <= 59)) || ((hour == 10 || hour == 22) && (min >= 0) && (min < 33))){
            textPaintGray.setColor(getLitColor());
            canvas.drawText("T", 579,670, textPaintGray);
            canvas.drawText("E", 656,670, textPaintGray);
        }else{
            textPaintGray.setColor(getUnlitColor());
            canvas.drawText("T", 579,670, textPaintGray);
            canvas.drawText("E", 656,670, textPaintGray);
        }
        canvas.drawText("N", 733,670, textPaintGray);
        textPaintGray.setColor(getUnlitColor());
        canvas.drawText("K", 810,670, textPaintGray);
        // O'CLOCK lights for minutes 58, 59 and 0 to 2. Only O is drawn in the branch, and CLOCK
        // takes its color, so the whole word switches together. At 58 and 59 the hour words
        // already show the next hour, so 6:58 reads SEVEN O'CLOCK.
        if ((min >= 58 && min <= 59) || (min >= 0 && min < 3)) {
            textPaintGray.setColor(getLitColor());
            canvas.drawText("O", 887, 670, textPaintGray);
        } else {
            textPaintGray.setColor(getUnlitColor());
            canvas.drawText("O", 887, 670, textPaintGray);
        }
        canvas.drawText("C", 964,670, textPaintGray);
        canvas.drawText("L", 1041,670, textPaintGray);
        canvas.drawText("O", 1118,670, textPaintGray);
        canvas.drawText("C", 1195,670, textPaintGray);
        canvas.drawText("K", 1272,670, textPaintGray);
        textPaintGray.setColor(getUnlitColor());
        canvas.drawText("I", 1367,670, textPaintGray);



        drawn = true;

        // Pops the save made before the uniform scale; in perspective mode no save was made and
        // nothing is restored.
        if (scaled)  canvas.restore();


        views.setImageViewBitmap(R.id.imageView5, bitmap);
        // Tapping the image opens WordClockWidgetConfigureActivity through an immutable
        // PendingIntent with request code 0.
        PendingIntent clickIntent = PendingIntent.getActivity(mycontext, 0, new Intent(mycontext, WordClockWidgetConfigureActivity.class), PendingIntent.FLAG_IMMUTABLE);
        views.setOnClickPendingIntent(R.id.imageView5, clickIntent);

        // Updating by ComponentName replaces the views of every instance of this provider at once,
        // so all placed widgets show the same frame.
        ComponentName thisWidget = new ComponentName(mycontext.getPackageName(), getClass().getName());
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(mycontext.getApplicationContext());

        // A failure is printed and shown as a long toast through appContext, the context stored by
        // the latest onReceive. Execution then continues to the alarm step.
        try {
            appWidgetManager.updateAppWidget(thisWidget, views);

        } catch (Exception e) {
            e.printStackTrace();
            String ErrMsg = "Error: " + e.getMessage();
            Toast.makeText(appContext,ErrMsg,Toast.LENGTH_LONG).show();

        }

            if(bStartAlarm) startAlarm(mycontext,false);

    }

    /**
     * Uses appContext, so it depends on onReceive having stored a context earlier in this process.
     * onReceive and the tick timer use it to skip work while the screen is off.
     */
    public boolean isScreenOn() {
        PowerManager powerManager = (PowerManager) appContext.getSystemService(Context.POWER_SERVICE);
        return powerManager.isInteractive();
    }

    /**
     * Builds a broadcast PendingIntent with action AUTO_UPDATE aimed at this provider;
     * FLAG_UPDATE_CURRENT refreshes any matching one instead of adding a second. An alarm is set
     * only when bStart is true.
     */
    public void startAlarm(Context context, Boolean bStart)  {

        if (debugLogging == true) Log.e("wordclock", "startalarm - start - shouldstart: " + bStart);
        Intent intent = new Intent(context, WordClockWidget.class);
        intent.setAction("AUTO_UPDATE");

        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, alarmRequestCode, intent,  PendingIntent.FLAG_UPDATE_CURRENT| PendingIntent.FLAG_IMMUTABLE);
        AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        // A trigger time 200 ms after the epoch lies in the past, so AlarmManager delivers it at
        // once. The broadcast reaches onReceive, which builds the tick timer if none is running.
        if(bStart) manager.setExact(AlarmManager.RTC,200,pendingIntent);
    }

    /**
     * Rebuilds the same intent, action and request code as startAlarm, so the PendingIntent
     * matches and cancel removes that alarm.
     */
    public void stopAlarm(Context context) {

        if (debugLogging) Log.e("wordclock", "stopalarm - start ");
        Intent intent = new Intent(context, WordClockWidget.class);
        intent.setAction("AUTO_UPDATE");

        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, alarmRequestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT| PendingIntent.FLAG_IMMUTABLE);
        AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        manager.cancel(pendingIntent);
    }




    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        // Only logs how many instances were removed; per-id preference flags are left in place.
        if (debugLogging) Log.e("wordclock", "ondeleted - start - widgetids: " + appWidgetIds.length);

        super.onDeleted(context, appWidgetIds);
    }

    @Override
    public void onDisabled(Context context) {
        if (debugLogging == true) Log.e("wordclock", "ondisabled - start ");
        updateWidget(context, true);
        if (tickTimer != null) {
            tickTimer.cancel();
            tickTimer = null;
        }
        stopAlarm(context);
    }

    @Override
    public void onEnabled(Context context) {
        if (debugLogging == true) Log.e("wordclock", "onenabled - start");

        enableCount = 0;
        updateWidget(context,false);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(new Intent(context, ForegroundService.class));
        } else {
            context.startService(new Intent(context, ForegroundService.class));
        }

    }

    @Override
    public void onReceive(Context context, Intent intent) {

        appContext = context;
        currentTime = new Time();
        currentTime.setToNow();
        currentMinute = currentTime.minute;

        final String action = intent.getAction();

        // With no instances, or with the screen off, hasWidgets becomes false and onUpdate skips
        // its work for this broadcast.
        int[] ids = AppWidgetManager.getInstance(context) .getAppWidgetIds(new ComponentName(context, WordClockWidget.class));

            if (ids.length > 0 && isScreenOn()) {
                hasWidgets = true;
            } else {
                hasWidgets = false;
            }

            if (debugLogging == true) Log.e("wordclock","onreceive - start - Intent: " + intent.getAction() + " " + hasWidgets);

            if (AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(action)) {
                if (debugLogging == true) Log.e("wordclock", "onreceive - IF - APPWIDGET_UPDATE");

            }
            // This action restarts ForegroundService with the same Android O split as onEnabled.
            if (intent.getAction().equals("AUTO_UPDATE_FOREGROUND_KILLED")) {
                if (debugLogging) Log.e("wordclock", "onreceive - IF - ACTION_AUTO_UPDATE_FOREGROUND_KILLED");

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    context.startForegroundService(new Intent(context, ForegroundService.class));
                } else {
                    context.startService(new Intent(context, ForegroundService.class));
                }
            }


            // Only one timer per process. A new one is built only while the static reference is
            // null, which holds on first run and after onDisabled or onFinish clears it.
            if (tickTimer == null) {
                if (debugLogging  == true) Log.e("wordclock","onreceive - countdowntimer - not null - starting");
                SharedPreferences settings = context.getSharedPreferences("CWW", 0);
                boolean secondsSwitch = settings.getBoolean("wordclock_secswitch",false);

                // A Long.MAX_VALUE total with 1000 ms ticks makes onTick fire about once a second,
                // and onFinish is practically never reached.
                timerInterval = Long.MAX_VALUE;
                timerPeriod = 1000;

                // The anonymous timer captures this provider instance and the onReceive context,
                // and redraws through them on every tick. CountDownTimer posts its callbacks
                // through a Handler on the Looper of the thread that created it.
                tickTimer = new CountDownTimer(timerInterval, timerPeriod) {

                    @Override
                    public void onTick(long millisUntilFinished) {

                        tickTime = new Time();
                        tickTime.setToNow();
                        tickMinute = tickTime.minute;
                            // Redraws only while at least one instance exists and the screen is
                            // interactive; the same check is repeated on each tick.
                            if (AppWidgetManager.getInstance(context).getAppWidgetIds(new ComponentName(context, WordClockWidget.class)).length > 0 && isScreenOn()) {
                                updateWidget(context, false);
                            }
                            currentMinute = tickMinute;


                    }



                    @Override
                    public void onFinish() {
                        if (debugLogging  == true) Log.e("wordclock","onrecive - timer - onFinish");
                        if( AppWidgetManager.getInstance(context).getAppWidgetIds(new ComponentName(context, WordClockWidget.class)).length > 0 && isScreenOn()) {
                            updateWidget(context, false);
                        }

                            tickTimer.cancel();
                            tickTimer = null;


                        }


                };

                tickTimer.start();


            }

            if (intent.getAction().equals("AUTO_UPDATE_SAFETY")) {
            }


            // Dispatches to onUpdate, onEnabled, onDisabled, onDeleted or onRestored after the
            // shared state above is set.
            super.onReceive(context, intent);

    }

    @Override
    public void onRestored(Context context, int[] oldWidgetIds, int[] newWidgetIds) {
        if (debugLogging == true) Log.e("wordclock", "onrestored - start - newwidgetids: " + newWidgetIds.length);
        AppWidgetManager widgetManager = AppWidgetManager.getInstance(context);
        // Host id 1 is used only to delete app widget ids below.
        AppWidgetHost appWidgetHost = new AppWidgetHost(context, 1);
        // Read through appContext, which onReceive stores before super.onReceive dispatches here.
        SharedPreferences settings = appContext.getSharedPreferences("CWW", 0);
        SharedPreferences.Editor editor = settings.edit();
        // Copies each configured flag from an old id to the new id at the same index, stopping at
        // the shorter array. For example, old id 5 configured and new id 12 writes
        // appwidget12_configured = true. Locale.ENGLISH keeps the %d digits ASCII, so keys match
        // whatever the device locale.
        for (int i = 0; i < oldWidgetIds.length && i < newWidgetIds.length; i++) {
            if (settings.getBoolean(String.format(Locale.ENGLISH, "appwidget%d_configured", oldWidgetIds[i]), false)) {
                editor.putBoolean(String.format(Locale.ENGLISH, "appwidget%d_configured", newWidgetIds[i]), true);
            }
        }
        // commit applies the copied flags before the loop below reads them.
        editor.commit();
        int[] appWidgetIds = widgetManager.getAppWidgetIds(new ComponentName(context, WordClockWidget.class));
        boolean idOK = false;
        // Any current instance without a configured flag is deleted; idOK ends true if at least
        // one id had the flag.
        for (int id: appWidgetIds) {
            Log.println(Log.ASSERT,"onrestored","Checking WidgetId " + id);
            if (settings.getBoolean(String.format(Locale.ENGLISH, "appwidget%d_configured", id), false) == true) {
                idOK = true;
            } else {
                appWidgetHost.deleteAppWidgetId(id);
            }
        }
        // ASSERT priority is logged regardless of debugLogging.
        Log.println(Log.ASSERT,"onrestored",(idOK ? "WidgetId OK" : "WidgetId NOT OK DELETED"));

        // Redraws the surviving instances before the base class handles the restore.
        updateWidget(context,false);
        super.onRestored(context, oldWidgetIds, newWidgetIds);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager,  int[] appWidgetIds) {
        if (debugLogging == true) Log.e("wordclock", "onupdate - start - widgetids: " + appWidgetIds.length);

        if (hasWidgets == true) {
            // Build the widget update
            ComponentName thisWidget = new ComponentName(context, WordClockWidget.class);
            RemoteViews updateViews = new RemoteViews(context.getPackageName(), R.layout.wordclock_widget);

            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, new Intent(context, WordClockWidgetConfigureActivity.class), PendingIntent.FLAG_IMMUTABLE);
            updateViews.setOnClickPendingIntent(R.id.imageView5, pendingIntent);

            appWidgetManager.updateAppWidget(thisWidget, updateViews);

            if (debugLogging == true) Log.e("wordclock", "On update - widgetprovider");


            updateWidget(context, false);


            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(new Intent(context, ForegroundService.class));
            } else {
                context.startService(new Intent(context, ForegroundService.class));
            }

            super.onUpdate(context, appWidgetManager, appWidgetIds);
        }

    }

}
