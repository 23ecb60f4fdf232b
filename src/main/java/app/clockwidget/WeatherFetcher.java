/*
 * Gets the device's last known location, saves it in the "CWW" preferences, and fetches a forecast
 * for it. When no location is available it falls back to the saved coordinates. fetchForecast
 * calls ForecastApi through Retrofit asynchronously; on success it stores temperature and symbol
 * for seven consecutive timeseries entries, plus the update time, in preferences and in static
 * fields that other code reads. It also reverse-geocodes the coordinates on the calling thread and
 * saves a shortened address. Results arrive in callbacks, so statusText and ready change after
 * updateLocation has returned.
 */
package app.clockwidget;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.util.Log;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Response;
import retrofit2.Retrofit;

public class WeatherFetcher {
    /**
     * statusText holds the first forecast temperature after a success, or an error message after a
     * failure; updatedTime is the local HH:mm time of the last parse.
     */
    public static String statusText="Updt..", symbolCode="",updatedTime;
    /**
     * True once a forecast has been parsed and false after a parse or network failure; responses
     * that are not 2xx leave it unchanged.
     */
    public static boolean ready=false;
    public static boolean debugLogging=true;
    private static com.google.android.gms.location.FusedLocationProviderClient locationClient;
    private static String address;
    private static Location lastLocation;

    /**
     * Needs location permission; without it the SecurityException is caught and only statusText
     * changes.
     */
    public static void updateLocation(Context con) {
        WeatherFetcher.locationClient = com.google.android.gms.location.LocationServices.getFusedLocationProviderClient(con);
        try {
            com.google.android.gms.tasks.Task<Location> locationTask = WeatherFetcher.locationClient.getLastLocation();
            locationTask.addOnCompleteListener(new com.google.android.gms.tasks.OnCompleteListener<Location>() {
                // Fetched once, when the listener is created, and used in both branches.
                SharedPreferences prefs = con.getSharedPreferences("CWW", 0);
                @Override
                public void onComplete(com.google.android.gms.tasks.Task<Location> task) {
                    if (task.isSuccessful() && task.getResult() != null) {
                        lastLocation = task.getResult();
                        Log.e("Weather", "Got location. lat: " + lastLocation.getLatitude()+ "log: "+lastLocation.getLongitude());
                        SharedPreferences.Editor editor = prefs.edit();
                        // Stored as floats, so the saved coordinates keep about 7 significant
                        // digits.
                        editor.putFloat("weatherLatitude", (float) lastLocation.getLatitude());
                        editor.putFloat("weatherLongitude", (float) lastLocation.getLongitude());
                        editor.putBoolean("weatherGotLocation", true);
                        editor.apply();
                        // when task is given we get the latitude and longitude to be used to fetch the relevant weather information
                        fetchForecast(con,lastLocation.getLatitude(), lastLocation.getLongitude());
                    } else {
                        // Reached when the task fails or there is no last known location.
                        boolean havePreviousLocation=prefs.getBoolean("weatherGotLocation", false);
                        Log.e("Weather", "Failed to get location. , has last location: "+havePreviousLocation);
                        // Set even when a fallback fetch follows; a successful fetch later
                        // overwrites it.
                        WeatherFetcher.statusText="Can't Get Location";
                        if(havePreviousLocation) {
                            Log.e("Weather", "Using last location to get weather");
                            // The 0 defaults are never used, because this branch only runs when
                            // weatherGotLocation is true.
                            double lat=prefs.getFloat("weatherLatitude", 0);
                            double lon=prefs.getFloat("weatherLongitude", 0);
                            Log.e("Weather", "Using last location to get weather"+lat+" "+lon);
                            fetchForecast(con,lat,lon);
                        }
                    }
                }
            });
        } catch(SecurityException e) {
            // Catch if the user decides to revoke location permission
            Log.e("Weather", "Lost location permission."+e);
            WeatherFetcher.statusText="Can't Get Location";
        }
    }

    private static void fetchForecast(Context context, double latitude, double longitude)  {

        SharedPreferences prefs = context.getSharedPreferences("CWW", 0);
        if(WeatherFetcher.debugLogging) Log.e("Weather", "Getting Weather");
        // The base URL can be overridden with the "forecastBaseUrl" preference; Retrofit rejects a
        // base URL that doesn't end in "/".
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(prefs.getString("forecastBaseUrl", "https://api.met.no/weatherapi/"))
                .addConverterFactory(retrofit2.converter.gson.GsonConverterFactory.create())
                .build();
        // create an instance of the forecast api

        ForecastApi service = retrofit.create(ForecastApi.class);
        retrofit2.Call<ResponseBody> call = service.getForecast(latitude, longitude);
        // enqueue returns at once, and on Android the callbacks run on the main thread.
        call.enqueue(new retrofit2.Callback<ResponseBody>(){
            @Override
            public void onResponse(retrofit2.Call<ResponseBody> call, Response<ResponseBody> response) {
                if(response.isSuccessful()) {
                    // positive response
                    ResponseBody t = response.body();
                    try {
                        // string() reads the whole body, and the body can only be read once.
                        String stringResponse =  t.string();
                        JSONObject j = new JSONObject(stringResponse);
                        // Expects the forecast JSON to hold properties.timeseries as an array.
                        JSONArray timeseries = (JSONArray) j.getJSONObject("properties").get("timeseries");

                        // Reads timeseries entries 1 to 7. If there are fewer than 8 entries, or
                        // an entry lacks next_1_hours, the JSONException ends the loop; the
                        // entries saved on earlier passes stay in preferences.
                        for (int ForecastIndex = 0; ForecastIndex < 7; ForecastIndex++) {
                            // index+1 to start at the next entry instead of the first one
                            JSONObject timeSeriesIndex = timeseries.getJSONObject(ForecastIndex + 1);

                            JSONObject data = timeSeriesIndex.getJSONObject("data");

                            JSONObject dataInstant = data.getJSONObject("instant");

                            JSONObject details = dataInstant.getJSONObject("details");

                            JSONObject data1hr = data.getJSONObject("next_1_hours");
                            JSONObject summary1hr = data1hr.getJSONObject("summary");
                            String symbol_code_1hr = summary1hr.getString("symbol_code");
                            String time = timeSeriesIndex.getString("time");
                            String air_pressure_at_sea_level = details.getString("air_pressure_at_sea_level");
                            String air_temperature = details.getString("air_temperature");
                            String cloud_area_fraction = details.getString("cloud_area_fraction");
                            String relative_humidity = details.getString("relative_humidity");
                            String wind_from_direction = details.getString("wind_from_direction");
                            String wind_speed = details.getString("wind_speed");
                            if(WeatherFetcher.debugLogging) Log.e("Weather", "*************Getting Weather Time: "+time);
                            if(WeatherFetcher.debugLogging) Log.e("Weather", "Getting Weather air_pressure_at_sea_level: "+air_pressure_at_sea_level);
                            if(WeatherFetcher.debugLogging) Log.e("Weather", "Getting Weather air_temperature: "+air_temperature);
                            if(WeatherFetcher.debugLogging) Log.e("Weather", "Getting Weather cloud_area_fraction: "+cloud_area_fraction);
                            if(WeatherFetcher.debugLogging) Log.e("Weather", "Getting Weather relative_humidity: "+relative_humidity);
                            if(WeatherFetcher.debugLogging) Log.e("Weather", "Getting Weather wind_from_direction: "+wind_from_direction);
                            if(WeatherFetcher.debugLogging) Log.e("Weather", "Getting Weather wind_speed: "+wind_speed);
                            if(WeatherFetcher.debugLogging) Log.e("Weather", "Getting Weather symbol_code_1hr: "+symbol_code_1hr);

                            // The device's local time at parse time, not the time of the forecast.
                            String currentTime = new SimpleDateFormat("HH:mm", Locale.getDefault()).format(new Date());

                            // These fields are set on the first pass only, so after the loop they
                            // hold the first forecast hour.
                            if (ForecastIndex == 0) {
                                WeatherFetcher.statusText = air_temperature;
                                WeatherFetcher.symbolCode = symbol_code_1hr;
                            }
                            WeatherFetcher.updatedTime =currentTime;
                            WeatherFetcher.ready = true;
                            long timeseconds = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis());
                            SharedPreferences.Editor editor = prefs.edit();
                            // weatherTimeGot is in seconds since the epoch and is rewritten with
                            // the same kind of value on each pass.
                            editor.putLong("weatherTimeGot", timeseconds);
                            // Keys run from weatherText0/weatherIcon0, holding timeseries[1], to
                            // weatherText6/weatherIcon6.
                            editor.putString("weatherText"+ForecastIndex, air_temperature);
                            editor.putString("weatherIcon"+ForecastIndex, symbol_code_1hr);
                            editor.putString("weatherUpdated", WeatherFetcher.updatedTime);
                            // A successful parse clears the rate-limit flag set below.
                            editor.putBoolean("weatherOverload", false);
                            editor.apply();
                        }
                    }
                    catch (IOException | JSONException e) {
                        if(WeatherFetcher.debugLogging) Log.e("Weather", "failure io: "+e.getMessage());
                        e.printStackTrace();
                        // Preferences written before the failure are kept; only the static fields
                        // change.
                        WeatherFetcher.statusText = "Can't Get Weather";
                        WeatherFetcher.ready = false;
                    }
                } else {
                    // negative response, 429 means too many requests
                    if(response.code()==429) {
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putBoolean("weatherOverload", true);
                        editor.apply();

                    }
                }
            }

            @Override
            public void onFailure(retrofit2.Call<ResponseBody> call, Throwable t) {
                if(WeatherFetcher.debugLogging) Log.e("Weather", "failure: "+t.getMessage());
                // Network or conversion failure; nothing in preferences changes.
                WeatherFetcher.statusText = "Can't Get Weather";
                WeatherFetcher.ready = false;
            }
        });

        // Configure the geocoder API to get address from the given lattitude and longitude
        try {
            // Runs right after the request is queued, whatever the forecast result, and
            // getFromLocation blocks the calling thread while it looks the address up.
            Geocoder geocoder = new Geocoder(context, Locale.getDefault());
            List<Address> geoLocations = geocoder.getFromLocation(latitude, longitude, 1);

            if (geoLocations == null || geoLocations.isEmpty()) {
                Log.e("Address","Waiting for Location");
                // No result updates only the static field, so an address saved earlier stays in
                // preferences.
                address="No Address..";
            } else {
                address=geoLocations.get(0).getAddressLine(0);
                // Keeps at most the first 29 characters; a 40-character address is cut to 29, and
                // a 29-character one stays as it is.
                if(address.length()>28) {
                    address=address.substring(0, 29);
                }
                Log.e("Address",address+" --- "+geoLocations.get(0).getAddressLine(0) + ", " + geoLocations.get(0).getLocality() + ", " + geoLocations.get(0).getAdminArea() + ", " + geoLocations.get(0).getCountryName());
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("weatherAddress", address);
                editor.apply();
            }
        } catch (IOException e) {
            // Failures such as no network are only logged, and the saved address is left as it
            // was.
            Log.e("Address", e.getMessage());
        }
    }

}
