/*
 * Tests MoonDistance. update()'s kilometre text must lie in the Moon's distance range, and its
 * mile text must match it. toJulianDay must count days from the J2000 noon and treat the two days
 * on either side of the 1582 calendar change as consecutive. normalizeDegrees must wrap any angle
 * into one turn.
 */
package app.clockwidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MoonDistanceTest {

    @Test
    public void updateSetsKmInTheMoonsRangeAndMatchingMiles() {
        MoonDistance.update();
        long km = Long.parseLong(MoonDistance.moonDistanceKmText);
        assertTrue("km " + km, km >= 356000 && km <= 407000);
        long miles = Long.parseLong(MoonDistance.moonDistanceMilesText);
        // The miles text must equal the kilometres times 0.621371192, within the 1-mile rounding
        // of a whole number.
        assertEquals(km * 0.621371192, miles, 1.0);
    }

    @Test
    public void toJulianDayCountsFromJ2000AndSkipsTheJulianGap() {
        assertEquals(0.0, MoonDistance.toJulianDay(2000, 1, 1, 12), 1e-9);
        assertEquals(1.0, MoonDistance.toJulianDay(1582, 10, 15, 0) - MoonDistance.toJulianDay(1582, 10, 4, 0), 1e-9);
    }

    @Test
    public void normalizeDegreesMapsIntoOneTurn() {
        assertEquals(330.0, MoonDistance.normalizeDegrees(-30), 1e-9);
        // -30 + 360 gives 330, and 725 - 720 gives 5.
        assertEquals(5.0, MoonDistance.normalizeDegrees(725), 1e-9);
    }
}
