/*
 * Stand-in for Open-Meteo's city search and current forecast, answering the two requests that
 * Appearance makes, for trying and testing the app on this machine. It is not that service: the
 * cities come from a small table here, and the current weather is worked out from the coordinates
 * and the clock (solar hour for day and night, latitude and hour for the temperature).
 *
 * Run: java stubs/WeatherService.java [port]     (default 8788; the app reads the base addresses
 * from the system properties cozy.geocoding and cozy.forecast, which the build sets to it)
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneOffset;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class WeatherService {
    /** name, admin1, country, latitude, longitude */
    private static final String[][] CITIES = {
            {"London", "England", "United Kingdom", "51.50853", "-0.12574"},
            {"Londonderry", "Northern Ireland", "United Kingdom", "54.9981", "-7.30934"},
            {"Paris", "Île-de-France", "France", "48.85341", "2.3488"},
            {"Tokyo", "Tokyo", "Japan", "35.6895", "139.69171"},
            {"Toronto", "Ontario", "Canada", "43.70011", "-79.4163"},
            {"Sydney", "New South Wales", "Australia", "-33.86785", "151.20732"},
            {"Reykjavík", "Capital Region", "Iceland", "64.13548", "-21.89541"},
            {"Nairobi", "Nairobi Area", "Kenya", "-1.28333", "36.81667"},
            {"Lima", "Lima", "Peru", "-12.04318", "-77.02824"},
            {"Portland", "Oregon", "United States", "45.52345", "-122.67621"},
            {"Portland", "Maine", "United States", "43.66147", "-70.25533"}};
    /** Clear, partly cloudy, overcast, fog, rain, snow, thunderstorm. */
    private static final int[] CODES = {0, 1, 2, 3, 45, 61, 71, 95};

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8788;
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", WeatherService::handle);
        server.start();
        System.out.println("Weather stand-in on http://127.0.0.1:" + port);
    }

    private static void handle(HttpExchange exchange) throws IOException {
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        String path = exchange.getRequestURI().getPath();
        int status = 200;
        String body;
        try {
            if (path.equals("/v1/search")) body = search(query.getOrDefault("name", ""), Integer.parseInt(query.getOrDefault("count", "10")));
            else if (path.equals("/v1/forecast")) body = forecast(Double.parseDouble(query.get("latitude")), Double.parseDouble(query.get("longitude")));
            else { status = 404; body = "{\"error\":true,\"reason\":\"Not found\"}"; }
        } catch (RuntimeException bad) {
            status = 400;
            body = "{\"error\":true,\"reason\":\"Parameters are missing or invalid\"}";
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) { out.write(bytes); }
    }

    /** Cities whose name starts with the query, ignoring case; no "results" when none does. */
    static String search(String name, int count) {
        String wanted = name.trim().toLowerCase(Locale.ROOT);
        StringBuilder results = new StringBuilder();
        int found = 0;
        for (String[] city : CITIES) {
            if (wanted.length() < 2 || !city[0].toLowerCase(Locale.ROOT).startsWith(wanted) || found == count) continue;
            if (found++ > 0) results.append(',');
            results.append(String.format(Locale.ROOT, "{\"id\":%d,\"name\":\"%s\",\"admin1\":\"%s\",\"country\":\"%s\",\"latitude\":%s,\"longitude\":%s}",
                    found, city[0], city[1], city[2], city[3], city[4]));
        }
        return found == 0 ? "{\"generationtime_ms\":0.1}" : "{\"results\":[" + results + "],\"generationtime_ms\":0.1}";
    }

    /** The reading for now, on the quarter hour, at these coordinates. */
    static String forecast(double latitude, double longitude) {
        if (Math.abs(latitude) > 90 || Math.abs(longitude) > 180) throw new IllegalArgumentException();
        long time = Instant.now().getEpochSecond() / 900 * 900;
        double solarHour = ((time % 86_400) / 3600.0 + longitude / 15 + 48) % 24;
        int isDay = solarHour >= 6 && solarHour < 18 ? 1 : 0;
        double temperature = Math.round((27 - 0.45 * Math.abs(latitude) + 5 * Math.sin((solarHour - 9) / 24 * 2 * Math.PI)) * 10) / 10.0;
        int day = Instant.ofEpochSecond(time).atZone(ZoneOffset.UTC).getDayOfYear();
        int code = CODES[(int) Math.floorMod((long) Math.floor(latitude * 7 + longitude * 3) + day, (long) CODES.length)];
        // Snow only where it is cold enough, rain elsewhere.
        if (code == 71 && temperature > 2) code = 61;
        return String.format(Locale.ROOT, "{\"latitude\":%s,\"longitude\":%s,\"current_units\":{\"time\":\"unixtime\",\"temperature_2m\":\"°C\"},"
                + "\"current\":{\"time\":%d,\"interval\":900,\"temperature_2m\":%.1f,\"weather_code\":%d,\"is_day\":%d}}",
                latitude, longitude, time, temperature, code, isDay);
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> out = new HashMap<>();
        if (raw == null) return out;
        for (String pair : raw.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) out.put(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8),
                    URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
        }
        return out;
    }
}
