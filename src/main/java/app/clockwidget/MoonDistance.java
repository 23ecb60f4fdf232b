package app.clockwidget;

import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class MoonDistance {

    public static double dateStamp;
    public static String moonDistanceKmText="";
    public static String moonDistanceMilesText="";

    /**
     * Returns days since J2000 (JD 2451545.0), not a full Julian Date. dateNum packs the date as
     * yyyymmdd for the calendar cutoff test, e.g. 2024-03-05 becomes 20240305.
     */
    public static double toJulianDay(double year, double month, double day, double hours) {
        double dateNum  = 10000 * year +100 * month + day;
        if (month == 1 || month == 2) {
            year -= 1;
            month += 12;
        }

        double a = 0;
        // Use the Gregorian calendar correction if supplied date is later than 1582-10-04
        if (dateNum > 15821004) {
            a = Math.floor(year / 100);
            a = 2 - a + Math.floor(a / 4);
        }

        double b = Math.floor(365.25 * (year)) + Math.floor(30.6001 * (month + 1));

        // Subtract 730550.5 to count the days from the J2000 epoch
        return a + b - 730550.5 + day + hours/24;

    }

    public static double cosDegrees(double x) {
        return Math.cos(x * (Math.PI / 180));
    }

    /**
     * Truncates toward zero: −3.7 gives −3 and 3.7 gives 3.
     */
    public static double truncate(double x) {
        return Math.floor(x > 0 ? x : Math.ceil(x));
    }

    /**
     * Maps any angle into [0, 360): −30 gives 330 and 725 gives 5.
     */
    public static double normalizeDegrees(double degrees) {
        double x = (degrees / 360 - truncate(degrees / 360)) * 360;
        return x < 0 ? x += 360 : x;
    }

    public static double roundTo(double n, double x){
        return Math.round(n* Math.pow(10,x)) / Math.pow(10,x);
    }

    public static void update() {
        Date today = new Date();
        // Packs the time in UTC into a number like 20240305.1430. The rounding
        // and the +0.5 below absorb floating-point error when the minutes are pulled back out,
        // giving 14 + 30/60 hours.
        SimpleDateFormat stampFormat = new SimpleDateFormat("yyyyMMdd.HHmm", Locale.ENGLISH);
        stampFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        String daystamp = stampFormat.format(today);
        dateStamp = roundTo(Double.parseDouble(daystamp),4.0);

        double a = Math.floor(dateStamp / 10000);
        double m = Math.floor ((dateStamp - (10000 * a) )/100);
        double d = Math.floor(dateStamp - (10000 * a) - (100 * m));

        double h1 = (dateStamp - Math.floor(dateStamp)) * 100;
        double h = Math.floor(h1);
        double min = Math.floor((h1 * 100 - (100 * h) + 0.5));
        min = min / 60;
        h = h + min;
        double julian_date = toJulianDay(a, m, d, h);

        // Julian centuries from the epoch
        double T = julian_date / 36525;
        double T2=T*T;
        double T3=T*T*T;

        // Moon's mean elongation, doubled
        double D=297.85-1.63*T2/1000+T3/545900;
        // Doubled after normalizing, so D lies in [0, 720). Only its cosine is used.
        D=normalizeDegrees(D+445267*T)*2;

        // Moon's mean anomaly
        double M1=477199*T+0.008997*T2+T3/69700;
        // Moon's mean anomaly in degrees
        M1=normalizeDegrees(M1+134.963);

        double Mp=cosDegrees(M1)*-20954;
        Mp=Mp-cosDegrees(D-M1)*3699-cosDegrees(D)*2956;
        double R=1+Mp/385000;

        Log.e("Moon date: ",""+daystamp+"double: "+String.format("%.4f",dateStamp));
        Log.e("Moon Distance: ",""+String.format("%.0f",R*60.268511*6388.6500));
        // Locale.ENGLISH keeps ASCII digits whatever the device locale.
        moonDistanceKmText=String.format(Locale.ENGLISH,"%.0f", (R*60.268511*6388.6500));
        // miles=km*0.621371192
        moonDistanceMilesText=String.format(Locale.ENGLISH,"%.0f", (R*60.268511*6388.6500)*0.621371192);
    }


}
