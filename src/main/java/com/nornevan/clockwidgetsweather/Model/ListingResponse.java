package com.nornevan.clockwidgetsweather.Model;

import java.util.ArrayList;

/**
 * A city list as read from assets by Gson: {"data": {"city_listing": [{"name": ...}, ...]}}.
 */
public class ListingResponse {
    private Data data;

    public Data getData() {
        return data;
    }

    public static class Data {
        private ArrayList<City_listing> city_listing;

        public ArrayList<City_listing> getCityListing() {
            return city_listing;
        }
    }

    public static class City_listing {
        private String name;

        public String getName() {
            return name;
        }
    }
}
