// Stand-in for met.no's locationforecast/2.0 service (api.met.no/weatherapi/), which can't be
// reached here. A plain JDK HTTP server that works out a forecast for the request's lat/lon from
// the current time: temperature from latitude, season and hour, cloud and rain from a slowly moving
// weather field, and met.no symbol codes for the day or night. It answers 400 when lat or lon is
// missing. Start it with `java stubs/metno/ForecastServer.java 8080` and set the "CWW" preference
// forecastBaseUrl to http://localhost:8080/weatherapi/ (see README).
package metno;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.Locale;

public class ForecastServer {
    private static final int HOURS = 48;

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/weatherapi/locationforecast/2.0", ForecastServer::handle);
        server.start();
        System.out.println("met.no stand-in on http://localhost:" + port + "/weatherapi/");
    }

    private static void handle(HttpExchange exchange) throws IOException {
        Double lat = null, lon = null;
        String query = exchange.getRequestURI().getQuery();
        try {
            for (String pair : query == null ? new String[0] : query.split("&")) {
                String[] kv = pair.split("=", 2);
                if (kv.length < 2) continue;
                if (kv[0].equals("lat")) lat = Double.parseDouble(kv[1]);
                if (kv[0].equals("lon")) lon = Double.parseDouble(kv[1]);
            }
        } catch (NumberFormatException e) {
            lat = null;
        }
        if (lat == null || lon == null) {
            send(exchange, 400, "{\"error\":\"lat and lon are required\"}");
            return;
        }
        send(exchange, 200, forecast(lat, lon, ZonedDateTime.now(ZoneOffset.UTC).truncatedTo(ChronoUnit.HOURS)));
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    static String forecast(double lat, double lon, ZonedDateTime start) {
        StringBuilder json = new StringBuilder("{\"properties\":{\"timeseries\":[");
        for (int i = 0; i < HOURS; i++) {
            ZonedDateTime time = start.plusHours(i);
            double hours = time.toEpochSecond() / 3600.0;
            double solarHour = time.getHour() + lon / 15.0;
            double season = Math.cos(2 * Math.PI * (time.getDayOfYear() - 200) / 365.0) * Math.signum(lat);
            // a weather field drifting eastwards: cloud cover 0..100 %, rain where it is thickest
            double wave = Math.sin(Math.toRadians(lat * 7 + lon * 5) - hours * 0.13);
            double cloud = Math.max(0, Math.min(100, 50 + 60 * wave));
            double rain = Math.max(0, (cloud - 80) / 6);
            double temperature = 27 - 0.45 * Math.abs(lat) + 14 * Math.abs(lat) / 90 * season
                    + 4 * Math.cos(2 * Math.PI * (solarHour - 15) / 24) - cloud / 50;
            double humidity = Math.min(100, 45 + 0.5 * cloud);
            double pressure = 1013 - (cloud - 50) * 0.3;
            double windSpeed = 2 + 6 * Math.abs(Math.cos(Math.toRadians(lon * 3) + hours * 0.07));
            double windFrom = ((lon * 3 + hours * 7) % 360 + 360) % 360;
            if (i > 0) json.append(',');
            json.append(String.format(Locale.ROOT, "{\"time\":\"%s\",\"data\":{\"instant\":{\"details\":{"
                            + "\"air_pressure_at_sea_level\":%.1f,\"air_temperature\":%.1f,\"cloud_area_fraction\":%.1f,"
                            + "\"relative_humidity\":%.1f,\"wind_from_direction\":%.1f,\"wind_speed\":%.1f}},"
                            + "\"next_1_hours\":{\"summary\":{\"symbol_code\":\"%s\"},\"details\":{\"precipitation_amount\":%.1f}}}}",
                    time.format(DateTimeFormatter.ISO_INSTANT), pressure, temperature, cloud, humidity, windFrom,
                    windSpeed, symbol(cloud, rain, temperature, isDay(lat, time, solarHour)), rain));
        }
        return json.append("]}}").toString();
    }

    /** The sun is above the horizon at this place and hour. */
    private static boolean isDay(double lat, ZonedDateTime time, double solarHour) {
        double declination = Math.toRadians(-23.44 * Math.cos(2 * Math.PI * (time.getDayOfYear() + 10) / 365.0));
        double hourAngle = Math.toRadians(15 * (solarHour - 12));
        double phi = Math.toRadians(lat);
        return Math.sin(phi) * Math.sin(declination) + Math.cos(phi) * Math.cos(declination) * Math.cos(hourAngle) > 0;
    }

    /** One of met.no's symbol codes for the hour. */
    private static String symbol(double cloud, double rain, double temperature, boolean day) {
        String period = day ? "_day" : "_night";
        if (cloud < 15) return "clearsky" + period;
        if (cloud < 35) return "fair" + period;
        if (cloud < 65) return "partlycloudy" + period;
        if (rain == 0) return "cloudy";
        String kind = temperature <= 0 ? "snow" : temperature < 2 ? "sleet" : "rain";
        return rain < 1 ? "light" + kind : rain < 2.5 ? kind : "heavy" + kind;
    }
}
