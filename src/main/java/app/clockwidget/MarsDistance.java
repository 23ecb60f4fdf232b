/*
 * Estimates the current Earth–Mars distance and one-way light time and stores them as formatted
 * text in static fields for other code to read. update() turns the current time into a Julian
 * Date, sums the PeriodicTerms tables into heliocentric longitude, latitude and radius for each
 * planet, and takes the length of the difference vector. It then repeats the calculation at a
 * moment earlier by that light time and formats minutes, miles and kilometres. julianCenturies is
 * shared static state: each heliocentric method writes it and earthMarsDistance reads it.
 */
package app.clockwidget;

import android.util.Log;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import static java.lang.Math.cos;
import static java.lang.Math.floor;
import static java.lang.Math.pow;
import static java.lang.Math.sin;
import static java.lang.Math.sqrt;

public class MarsDistance {

    /**
     * Calendar fields are read in UTC, so the result doesn't depend on the device's time zone.
     */
    private static final TimeZone utc = TimeZone.getTimeZone( "UTC" );
    /**
     * julianCenturies actually holds Julian millennia since JD 2451545, as set in the heliocentric
     * methods; julianDate is the date of the last update().
     */
    public static double julianDate, julianCenturies = 0;
    /**
     * These three texts stay null until update() has run once.
     */
    public static String lightTimeText;
    public static String distanceKmText;
    public static String distanceMilesText;

    // distance in AU between Earth and Mars from their heliocentric longitude, latitude and radius
    static double earthMarsDistance( double E_L, double E_B, double E_R, double M_L, double M_B, double M_R ) {
        // Converts each planet's spherical position to Cartesian AU and subtracts Earth from Mars;
        // the angles go straight into cos and sin, so they are in radians.
        double x = ( M_R * cos( M_B ) * cos( M_L ) ) - ( E_R * cos( E_B ) * cos( E_L ) );
        double y = ( M_R * cos( M_B ) * sin( M_L ) ) - ( E_R * cos( E_B ) * sin( E_L ) );
        double z = ( M_R * sin( M_B ) ) - ( E_R * sin( E_B ) );
        // small periodic correction depending on the time
        double e = 3.8048177 + ( 8399.711184*julianCenturies );
        x -= 0.0000312 * cos( e );
        y -= 0.0000286 * sin( e );
        z -= 0.0000124 * sin( e );
        // The Euclidean length of the corrected vector, in AU.
        return sqrt( pow( x, 2 ) + pow( y, 2 ) + pow( z, 2 ) );
    }

    // sum a series of periodic terms, each given as [A, B, C],
    // with the equation SUM ( A cos( B + C * x ) )
    static double sumPeriodicTerms(double[][] periodicSeries, double x) {
        double result = 0;
        for ( double[] round : periodicSeries )
            result += round[ 0 ] * cos( round[ 1 ] + round[ 2 ] * x );
        return result;
    }

    /**
     * Converts a Date to a Julian Date rounded to 5 decimals. For 2000-01-01 12:00:00 UTC: y =
     * 1999, m = 14, so 730134 + 428 + 1 + 1720995 = 2451558; the Gregorian step adds 2 − 19 + 4 =
     * −13, giving 2451545.0.
     */
    static double toJulianDate( Date d ) {
        Calendar cal = Calendar.getInstance( utc );
        cal.setTime( d );
        double year = cal.get( Calendar.YEAR );
        double month = cal.get( Calendar.MONTH ) + 1;
        // shifted year and month, January and February count as months of the previous year
        double y;
        double m;
        if ( month > 2 ) {
            m = month + 1;
            y = year;
        } else {
            y = year - 1;
            m = month + 13;
        }
        double day = cal.get( Calendar.DATE );
        double hours = cal.get( Calendar.HOUR_OF_DAY );
        double minutes = cal.get( Calendar.MINUTE );
        double seconds = cal.get( Calendar.SECOND );
        double jd = floor( 365.25 * y )
                + floor( 30.6001 * m )
                + day
                + 1720995;
        // The Gregorian correction applies from 15 October 1582 on, since 15 + 31·(10 + 12·1582) =
        // 588829.
        if ((day + 31 * (month + 12 * year)) >= 588829) {
            double a = floor( 0.01 * y );

            jd += ( 2 - a + floor( 0.25 * a ) );
        }
        // determine the fractional part of the day
        double f = hours / 24.0 - 0.5;
        if ( f < 0.0 ) {
            f += 1.0;
            jd -= 1.0;
        }
        // add the time to the Julian Date and return
        f += ( minutes + seconds / 60.0 ) / 60.0 / 24.0;
        jd += f;
        // Rounds to 5 decimals, but an exact .5 rounds down because the test is > 0.5;
        // 2451545.123456 scales to ...12345.6, so it becomes 2451545.12346.
        double truncatedJD = floor(jd*100000);
        double decimals = ( jd*100000 - truncatedJD );
        if ( decimals > 0.5 )
            truncatedJD+=1;
        return truncatedJD / 100000;
    }

    /**
     * Sets the shared julianCenturies from jd, then builds L, B and R as polynomials in it whose
     * coefficients are the summed Earth tables; the result is {L, B, R}.
     */
    static double[] earthHeliocentric( double jd ) {
        //millennia
        julianCenturies = ( jd - 2451545 ) / 365250;
        double jc2 = julianCenturies * julianCenturies;
        double jc3 = jc2 * julianCenturies;
        double jc4 = jc3 * julianCenturies;
        double L0 = sumPeriodicTerms( PeriodicTerms.earthL0( ), julianCenturies );
        double L1 = sumPeriodicTerms( PeriodicTerms.earthL1( ), julianCenturies );
        double L2 = sumPeriodicTerms( PeriodicTerms.earthL2( ), julianCenturies );
        double L3 = sumPeriodicTerms( PeriodicTerms.earthL3( ), julianCenturies );
        double L4 = sumPeriodicTerms( PeriodicTerms.earthL4( ), julianCenturies );
        double L5 = sumPeriodicTerms( PeriodicTerms.earthL5( ), julianCenturies );
        // L5·jc3·jc2 is the fifth-power term.
        double L = L0 + L1*julianCenturies + L2*jc2 + L3*jc3 + L4*jc4 + L5*jc3*jc2;
        double B0 = sumPeriodicTerms( PeriodicTerms.earthB0( ), julianCenturies );
        double B1 = sumPeriodicTerms( PeriodicTerms.earthB1( ), julianCenturies );
        double B2 = sumPeriodicTerms( PeriodicTerms.earthB2( ), julianCenturies );
        double B3 = sumPeriodicTerms( PeriodicTerms.earthB3( ), julianCenturies );
        double B4 = sumPeriodicTerms( PeriodicTerms.earthB4( ), julianCenturies );
        double B5 = sumPeriodicTerms( PeriodicTerms.earthB5( ), julianCenturies );
        double B = B0 + B1*julianCenturies + B2*jc2 + B3*jc3 + B4*jc4 + B5*jc3*jc2;
        double R0 = sumPeriodicTerms( PeriodicTerms.earthR0( ), julianCenturies );
        double R1 = sumPeriodicTerms( PeriodicTerms.earthR1( ), julianCenturies );
        double R2 = sumPeriodicTerms( PeriodicTerms.earthR2( ), julianCenturies );
        double R3 = sumPeriodicTerms( PeriodicTerms.earthR3( ), julianCenturies );
        double R4 = sumPeriodicTerms( PeriodicTerms.earthR4( ), julianCenturies );
        double R5 = sumPeriodicTerms( PeriodicTerms.earthR5( ), julianCenturies );
        double R = R0 + R1*julianCenturies + R2*jc2 + R3*jc3 + R4*jc4 + R5*jc3*jc2;

        return new double[] { L, B, R };
    }

    /**
     * Same as earthHeliocentric but with the Mars tables; it overwrites julianCenturies with the
     * same value for the same jd.
     */
    static double[] marsHeliocentric( double jd ) {
        //millennia
        julianCenturies = ( jd - 2451545 ) / 365250;
        double jc2 = julianCenturies * julianCenturies;
        double jc3 = jc2 * julianCenturies;
        double jc4 = jc3 * julianCenturies;
        double L0 = sumPeriodicTerms( PeriodicTerms.marsL0( ), julianCenturies );
        double L1 = sumPeriodicTerms( PeriodicTerms.marsL1( ), julianCenturies );
        double L2 = sumPeriodicTerms( PeriodicTerms.marsL2( ), julianCenturies );
        double L3 = sumPeriodicTerms( PeriodicTerms.marsL3( ), julianCenturies );
        double L4 = sumPeriodicTerms( PeriodicTerms.marsL4( ), julianCenturies );
        double L5 = sumPeriodicTerms( PeriodicTerms.marsL5( ), julianCenturies );
        double L = L0 + L1*julianCenturies + L2*jc2 + L3*jc3 + L4*jc4 + L5*jc3*jc2;
        double B0 = sumPeriodicTerms( PeriodicTerms.marsB0( ), julianCenturies );
        double B1 = sumPeriodicTerms( PeriodicTerms.marsB1( ), julianCenturies );
        double B2 = sumPeriodicTerms( PeriodicTerms.marsB2( ), julianCenturies );
        double B3 = sumPeriodicTerms( PeriodicTerms.marsB3( ), julianCenturies );
        double B4 = sumPeriodicTerms( PeriodicTerms.marsB4( ), julianCenturies );
        double B5 = sumPeriodicTerms( PeriodicTerms.marsB5( ), julianCenturies );
        double B = B0 + B1*julianCenturies + B2*jc2 + B3*jc3 + B4*jc4 + B5*jc3*jc2;
        double R0 = sumPeriodicTerms( PeriodicTerms.marsR0( ), julianCenturies );
        double R1 = sumPeriodicTerms( PeriodicTerms.marsR1( ), julianCenturies );
        double R2 = sumPeriodicTerms( PeriodicTerms.marsR2( ), julianCenturies );
        double R3 = sumPeriodicTerms( PeriodicTerms.marsR3( ), julianCenturies );
        double R4 = sumPeriodicTerms( PeriodicTerms.marsR4( ), julianCenturies );
        double R5 = sumPeriodicTerms( PeriodicTerms.marsR5( ), julianCenturies );
        double R = R0 + R1*julianCenturies + R2*jc2 + R3*jc3 + R4*jc4 + R5*jc3*jc2;

        return new double[] { L, B, R };
    }

    // convert a AU to light days
    static double auToLightDays( double AU ) {
        // 0.0057755183 light days per AU is about 499 seconds of light travel per AU.
        return AU * 0.0057755183;
    }

    /**
     * Call this before reading lightTimeText, distanceKmText or distanceMilesText; each call
     * recomputes all three from the current time.
     */
    public static void update() {
        Date now = new Date();
        julianDate = toJulianDate( now );
        Log.e("Mars Julian date:",Double.toString(julianDate));

        double[] earthHeliocentricPosition = earthHeliocentric( julianDate );
        Log.e("Earth Helio:",earthHeliocentricPosition[ 0 ]+" "+earthHeliocentricPosition[ 1 ]+" "+earthHeliocentricPosition[ 2 ]);

        double[] marsHeliocentricPosition = marsHeliocentric( julianDate );
        Log.e("Mars Helio:",marsHeliocentricPosition[ 0 ]+" "+marsHeliocentricPosition[ 1 ]+" "+marsHeliocentricPosition[ 2 ]);

        double distanceBetweenPlanets
                = earthMarsDistance( earthHeliocentricPosition[ 0 ], earthHeliocentricPosition[ 1 ], earthHeliocentricPosition[ 2 ],
                marsHeliocentricPosition[ 0 ], marsHeliocentricPosition[ 1 ], marsHeliocentricPosition[ 2 ] );

        // find the time to the orbital slot for the planet based on current distance
        double distanceInLightDays = auToLightDays( distanceBetweenPlanets );
        // Recomputes both positions at a Julian Date earlier by the light time just found; the
        // distance at that earlier moment is the one reported.
        double targetJD = julianDate - distanceInLightDays;

        earthHeliocentricPosition = earthHeliocentric( targetJD );
        marsHeliocentricPosition = marsHeliocentric( targetJD );
        distanceBetweenPlanets
                = earthMarsDistance( earthHeliocentricPosition[ 0 ], earthHeliocentricPosition[ 1 ], earthHeliocentricPosition[ 2 ],
                marsHeliocentricPosition[ 0 ], marsHeliocentricPosition[ 1 ], marsHeliocentricPosition[ 2 ] );

        // convert the light time to minutes
        distanceInLightDays = auToLightDays( distanceBetweenPlanets );
        // 1440 minutes per day; 1.5 AU gives about 0.00866 days, or about 12.47 minutes.
        distanceInLightDays = distanceInLightDays*1440;
        Log.e("LightTime to Mars: ", String.format("%.2f", distanceInLightDays ) +" minutes");
        // String.format without a locale uses the device's default, so the decimal separator may
        // be a comma.
        lightTimeText=String.format("%.2f", distanceInLightDays );

        // Converts AU to miles at 92955807.267 miles per AU, rounds to whole miles and adds a
        // fixed 242.
        double distanceBetweenPlanetsInMiles=Math.round(distanceBetweenPlanets*92955807.267)+242;
        Log.e("Distance to Mars ", String.format("%.0f", distanceBetweenPlanetsInMiles ) +" miles");
        distanceMilesText=String.format("%.0f", distanceBetweenPlanetsInMiles );

        // Kilometres come from the miles figure, 242 included, by dividing by 0.62137 miles per
        // km.
        double distanceBetweenPlanetsInKM=distanceBetweenPlanetsInMiles/0.62137;
        Log.e("Distance to Mars ", String.format("%.0f", distanceBetweenPlanetsInKM ) +" km");
        distanceKmText=String.format("%.0f", distanceBetweenPlanetsInKM );
    }


}
