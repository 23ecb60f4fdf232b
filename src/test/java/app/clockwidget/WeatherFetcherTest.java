/*
 * Tests WeatherFetcher.updateLocation against a local MockWebServer whose URL replaces the
 * "forecastBaseUrl" preference. The device location is set through the LocationManager shadow, and
 * every Geocoder answers from one static list. Each test starts a fetch and then polls with
 * waitFor until a preference or static field shows the outcome, because the location step runs on
 * the main looper while the HTTP reply comes back on OkHttp's threads. The cases are: a full
 * forecast saved, no device location with and without stored coordinates, a 429 reply, a dropped
 * connection and a timeseries too short for seven entries.
 */
package app.clockwidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;

import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.SocketPolicy;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = WeatherFetcherTest.OneAddressGeocoder.class)
public class WeatherFetcherTest {

    /** Robolectric's ShadowGeocoder is set per instance; WeatherFetcher makes its own, so every one answers this. */
    @Implements(Geocoder.class)
    public static class OneAddressGeocoder {
        /**
         * Static so that each test can set it and every Geocoder instance answers with it. setUp
         * empties it again.
         */
        static List<Address> addresses = Collections.emptyList();

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            return addresses;
        }
    }

    private final MockWebServer server = new MockWebServer();
    private Application app;
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        server.start();
        app = RuntimeEnvironment.getApplication();
        prefs = app.getSharedPreferences("CWW", 0);
        // commit writes synchronously, so the server URL is stored before the fetcher reads it.
        prefs.edit().putString("forecastBaseUrl", server.url("/weatherapi/").toString()).commit();
        // Resetting the static fields keeps one test's status text and logging setting from
        // leaking into the next test's waitFor checks.
        WeatherFetcher.statusText = "Updt..";
        WeatherFetcher.debugLogging = false;
        OneAddressGeocoder.addresses = Collections.emptyList();
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    private void setDeviceLocation(double lat, double lon) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
    }

    /** met.no's JSON with entries 0..count-1; entry i is i+0.5 degrees with symbol code "code"+i. */
    private static MockResponse forecast(int count) {
        // For example, entry 1 has air_temperature 1.5 and symbol code "code1", and its hour is
        // 01.
        StringBuilder json = new StringBuilder("{\"properties\":{\"timeseries\":[");
        for (int i = 0; i < count; i++) {
            json.append(i > 0 ? "," : "").append(String.format(Locale.ROOT, "{\"time\":\"2025-06-01T%02d:00:00Z\","
                    + "\"data\":{\"instant\":{\"details\":{\"air_pressure_at_sea_level\":1013.2,\"air_temperature\":%d.5,"
                    + "\"cloud_area_fraction\":40.1,\"relative_humidity\":70.3,\"wind_from_direction\":200.4,"
                    + "\"wind_speed\":3.1}},\"next_1_hours\":{\"summary\":{\"symbol_code\":\"code%d\"}}}}", i, i, i));
        }
        return new MockResponse().setBody(json.append("]}}").toString());
    }

    /** Runs main-looper callbacks (the location task) while OkHttp's threads answer. */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Polls every 10 ms for up to 5 seconds, running the main looper each round, so queued
        // location callbacks can proceed.
        for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; Thread.sleep(10)) {
            ShadowLooper.idleMainLooper();
            if (done.getAsBoolean()) return;
        }
        throw new AssertionError("timed out");
    }

    @Test
    public void locationToForecastAndAddressInPrefs() throws Exception {
        setDeviceLocation(59.91, 10.75);
        Address address = new Address(Locale.US);
        address.setAddressLine(0, "Karl Johans gate 22, 0159 Oslo, Norway");
        OneAddressGeocoder.addresses = Collections.singletonList(address);
        // Nine entries are more than enough for the seven slots checked below.
        server.enqueue(forecast(9));

        WeatherFetcher.updateLocation(app);
        // weatherText6 is the seventh and last slot, so its presence marks the whole save as done.
        waitFor(() -> prefs.contains("weatherText6"));

        for (int i = 0; i < 7; i++) {
            // Slot i holds entry i+1, so entry 0 is never saved: slot 0 holds "1.5" and "code1".
            assertEquals((i + 1) + ".5", prefs.getString("weatherText" + i, null));
            assertEquals("code" + (i + 1), prefs.getString("weatherIcon" + i, null));
        }
        // The status text and the symbol code take entry 1, the same entry as slot 0.
        assertEquals("1.5", WeatherFetcher.statusText);
        assertEquals("code1", WeatherFetcher.symbolCode);
        assertTrue(prefs.contains("weatherUpdated"));
        // weatherTimeGot is in seconds and must be within 10 seconds of now.
        assertTrue(Math.abs(System.currentTimeMillis() / 1000 - prefs.getLong("weatherTimeGot", 0)) < 10);
        assertFalse(prefs.getBoolean("weatherOverload", true));
        // The address line is cut to its first 29 characters, which ends it at "Osl".
        assertEquals("Karl Johans gate 22, 0159 Osl", prefs.getString("weatherAddress", null));
        // The latitude is stored as a float, so 59.91f must match exactly.
        assertEquals(59.91f, prefs.getFloat("weatherLatitude", 0), 0);
        // The request path is the base URL's path followed by locationforecast/2.0.
        assertEquals("/weatherapi/locationforecast/2.0", server.takeRequest().getRequestUrl().encodedPath());
    }

    @Test
    public void noLocationFetchesForTheStoredCoordinatesIfAny() throws Exception {
        // With no device location and no stored coordinates, the status reports the failure and no
        // request is sent.
        WeatherFetcher.updateLocation(app);
        waitFor(() -> WeatherFetcher.statusText.equals("Can't Get Location"));
        assertEquals(0, server.getRequestCount());

        // With weatherGotLocation true, the stored latitude and longitude are used in place of a
        // device fix.
        prefs.edit().putBoolean("weatherGotLocation", true).putFloat("weatherLatitude", -33.87f)
                .putFloat("weatherLongitude", 151.21f).commit();
        // A 503 reply saves nothing, and the status text stays as it was left by the previous
        // call.
        server.enqueue(new MockResponse().setResponseCode(503));
        WeatherFetcher.updateLocation(app);
        waitFor(() -> server.getRequestCount() == 1);
        HttpUrl url = server.takeRequest().getRequestUrl();
        // The coordinates pass through float storage, so they are compared with a 1e-4 tolerance.
        assertEquals(-33.87, Double.parseDouble(url.queryParameter("lat")), 1e-4);
        assertEquals(151.21, Double.parseDouble(url.queryParameter("lon")), 1e-4);
        assertEquals("Can't Get Location", WeatherFetcher.statusText);
    }

    @Test
    public void tooManyRequestsSetsOverloadAndKeepsTheForecast() throws Exception {
        setDeviceLocation(59.91, 10.75);
        // The old forecast and a cleared overload flag are seeded, so the test can show that the
        // 429 sets the flag and leaves the forecast alone.
        prefs.edit().putString("weatherText0", "4.2").putBoolean("weatherOverload", false).commit();
        server.enqueue(new MockResponse().setResponseCode(429));

        WeatherFetcher.updateLocation(app);
        // The overload flag is what the widget reads to stretch its fetch interval from 900 to
        // 7200 seconds.
        waitFor(() -> prefs.getBoolean("weatherOverload", false));
        assertEquals("4.2", prefs.getString("weatherText0", null));
    }

    @Test
    public void networkFailureSaysCantGetWeather() throws Exception {
        setDeviceLocation(59.91, 10.75);
        // Dropping the connection at the start makes the call fail at the network level, not with
        // an HTTP status.
        server.enqueue(new MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AT_START));

        WeatherFetcher.updateLocation(app);
        waitFor(() -> WeatherFetcher.statusText.equals("Can't Get Weather"));
        assertFalse(WeatherFetcher.ready);
    }

    @Test
    public void shortTimeseriesKeepsTheEntriesSavedBeforeTheError() throws Exception {
        setDeviceLocation(59.91, 10.75);
        prefs.edit().putString("weatherText2", "old").commit();
        // With three entries, slots 0 and 1 get entries 1 and 2, and slot 2 would need a fourth
        // entry. The fetch fails there, after the earlier slots are already written.
        server.enqueue(forecast(3));

        WeatherFetcher.updateLocation(app);
        waitFor(() -> WeatherFetcher.statusText.equals("Can't Get Weather"));
        assertEquals("1.5", prefs.getString("weatherText0", null));
        assertEquals("2.5", prefs.getString("weatherText1", null));
        assertEquals("old", prefs.getString("weatherText2", null));
    }
}
