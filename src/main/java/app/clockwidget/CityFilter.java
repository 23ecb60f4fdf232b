/*
 * Keeps the cities whose name is in the given list of names and returns them as a new ArrayList,
 * in the input order.
 */
package app.clockwidget;

import com.nornevan.clockwidgetsweather.Model.ListingResponse;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class CityFilter {

    public static ArrayList<ListingResponse.City_listing> filterCities(ArrayList<ListingResponse.City_listing> cityList, List<String> results) {
        // Guava's Collections2.filter gives a live view, and copying it fixes the result at call
        // time; matching uses List.contains, so names must be equal strings, case included.
        Collection filtered = com.google.common.collect.Collections2.filter(cityList, t -> matchesAnyName(results, t));
        return new ArrayList<>(filtered);
    }

    private static boolean matchesAnyName(List results, ListingResponse.City_listing city) {
        return results.contains(city.getName());
    }
}
