/*
 * Reads the JSON asset named by the list id plus ".json", parses it with Gson as a
 * ListingResponse, and returns its city listing.
 */
package app.clockwidget;

import android.app.Activity;

import com.nornevan.clockwidgetsweather.Model.ListingResponse;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class CityLoader {
    public static ArrayList<ListingResponse.City_listing> loadCities(Activity context, String cityListId) {
        String readJson = readAssetFile(context, cityListId);
        com.google.gson.Gson gson = new com.google.gson.Gson();
        // For a list id of "europe" this reads assets/europe.json and unwraps data, then the city
        // listing.
        return gson.fromJson(readJson, ListingResponse.class).getData().getCityListing();
    }

    private static String readAssetFile(Activity activity, String cityListId) {
        try {
            InputStream is = activity.getAssets().open(cityListId + ".json");
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();
            // The asset's bytes are decoded as UTF-8.
            return new String(buffer, "UTF-8");
        } catch (IOException ex) {
            ex.printStackTrace();
            return null;
        }
    }
}
