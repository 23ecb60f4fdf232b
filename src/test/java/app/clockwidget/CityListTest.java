/*
 * Loads the "cities" asset through CityLoader and checks its size, its order and that non-ASCII
 * names survive. It then checks that CityFilter.filterCities keeps only exact matches, in the
 * asset's order rather than the wanted list's order.
 */
package app.clockwidget;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.nornevan.clockwidgetsweather.Model.ListingResponse;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CityListTest {

    /**
     * Maps cities to their names so whole lists can be compared with assertEquals.
     */
    private static List<String> names(List<ListingResponse.City_listing> cities) {
        List<String> names = new ArrayList<>();
        for (ListingResponse.City_listing city : cities) names.add(city.getName());
        return names;
    }

    @Test
    public void loadCitiesReadsTheAssetInOrderAndFilterKeepsExactMatchesInThatOrder() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ArrayList<ListingResponse.City_listing> cities = CityLoader.loadCities(activity, "cities");
        assertEquals(16, cities.size());
        assertEquals(Arrays.asList("Oslo", "Bergen", "Trondheim", "Stavanger", "Tromsø"), names(cities.subList(0, 5)));
        assertEquals("São Paulo", cities.get(15).getName());

        // "oslo" differs only in case, "Paris " has a trailing space and "Nowhere" has no match,
        // so none of them is kept. Tokyo comes last in the result because it comes after Bergen
        // and Tromsø in the asset.
        List<String> wanted = Arrays.asList("Tokyo", "oslo", "Bergen", "Paris ", "Tromsø", "Nowhere");
        assertEquals(Arrays.asList("Bergen", "Tromsø", "Tokyo"), names(CityFilter.filterCities(cities, wanted)));
    }
}
