/*
 * Tests MarsDistance. update() must fill its kilometre, mile and light-time texts with values
 * inside the range Mars can reach. The position and distance helpers must reproduce pinned
 * distances at a close approach and near a conjunction. toJulianDate must start each day at noon
 * UTC. distanceAu chains the helpers in the same light-time-corrected order that update() uses.
 */
package app.clockwidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.time.Instant;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MarsDistanceTest {

    /**
     * The astronomical unit in kilometres, used to turn the helpers' AU results into kilometres.
     */
    private static final double KM_PER_AU = 149597870.7;

    @Test
    public void updateFillsDistanceAndLightTimeTexts() {
        MarsDistance.update();
        double km = Double.parseDouble(MarsDistance.distanceKmText);
        double miles = Double.parseDouble(MarsDistance.distanceMilesText);
        double minutes = Double.parseDouble(MarsDistance.lightTimeText);
        assertTrue("km " + km, km > 54.5e6 && km < 401.5e6);
        // Dividing miles by the 0.62137 factor must give back the kilometre value to within 1 km.
        assertEquals(miles / 0.62137, km, 1.0);
        // These bounds follow from the kilometre bounds at the speed of light: 54.5e6 km takes
        // about 3.03 minutes and 401.5e6 km about 22.3 minutes.
        assertTrue("minutes " + minutes, minutes > 3.0 && minutes < 22.4);
    }

    @Test
    public void distanceAtPinnedDatesMatchesAnotherEphemeris() {
        // 2003 close approach, then near conjunction in 2023
        double au = distanceAu("2003-08-27T09:51:00Z");
        assertEquals(0.37275, au, 0.000005);
        assertEquals(55756910, au * KM_PER_AU, 20000);
        // auToLightDays returns days, so multiplying by 1440 minutes per day gives the light time
        // in minutes.
        assertEquals(3.10, MarsDistance.auToLightDays(au) * 1440, 0.005);

        au = distanceAu("2023-11-18T00:00:00Z");
        assertEquals(2.5264, au, 0.00005);
        assertEquals(377945089, au * KM_PER_AU, 20000);
    }

    @Test
    public void toJulianDateCountsFromNoonUtc() {
        // 2451545.0 is the Julian date of the J2000 epoch at noon UTC.
        assertEquals(2451545.0, MarsDistance.toJulianDate(Date.from(Instant.parse("2000-01-01T12:00:00Z"))), 1e-9);
        // before noon the day is borrowed from the previous Julian day
        assertEquals(2451544.75, MarsDistance.toJulianDate(Date.from(Instant.parse("2000-01-01T06:00:00Z"))), 1e-9);
    }

    // light-time corrected distance, in update()'s order
    private static double distanceAu(String utc) {
        double jd = MarsDistance.toJulianDate(Date.from(Instant.parse(utc)));
        double au = distance(jd);
        // The first distance gives the light travel time in days, and the second pass evaluates
        // both positions that much earlier.
        return distance(jd - MarsDistance.auToLightDays(au));
    }

    private static double distance(double jd) {
        double[] earth = MarsDistance.earthHeliocentric(jd);
        double[] mars = MarsDistance.marsHeliocentric(jd);
        // Each helper returns a heliocentric x, y, z triple, and the distance is taken between the
        // two points.
        return MarsDistance.earthMarsDistance(earth[0], earth[1], earth[2], mars[0], mars[1], mars[2]);
    }
}
