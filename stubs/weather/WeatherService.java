// Stand-in for the weather service (OpenWeatherMap 2.5 API shape) used by the app; JDK only. It computes every answer from its city table and the time, no canned responses.
// Run: java stubs/weather/WeatherService.java [port] [cities.csv]   (port 8089 by default, the app's weather_service_url)

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class WeatherService {

    static class City {
        String name, country;
        double lat, lon;
        int id;
    }

    // id, main, description, icon number
    static final String[][] CONDITIONS = {
            {"800", "Clear", "clear sky", "01"}, {"801", "Clouds", "few clouds", "02"},
            {"802", "Clouds", "scattered clouds", "03"}, {"804", "Clouds", "overcast clouds", "04"},
            {"521", "Rain", "shower rain", "09"}, {"500", "Rain", "light rain", "10"},
            {"211", "Thunderstorm", "thunderstorm", "11"}, {"600", "Snow", "light snow", "13"},
            {"701", "Mist", "mist", "50"}};
    // cumulated chances in % of the conditions above (snow only replaces rain when it is cold)
    static final int[] CHANCES = {30, 50, 62, 74, 82, 92, 96, 96, 100};

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        start(port, new File(args.length > 1 ? args[1] : "stubs/weather/cities.csv"));
        System.out.println("Weather service on http://localhost:" + port + "/data/2.5/");
    }

    /** Starts the service on localhost:port with the cities of the file ("name;countryCode;latitude;longitude"). */
    public static HttpServer start(int port, File citiesCsv) throws IOException {
        final List<City> cities = new ArrayList<City>();
        for (String line : Files.readAllLines(citiesCsv.toPath(), StandardCharsets.UTF_8)) {
            String[] v = line.trim().split(";");
            if (v.length == 4) {
                City c = new City();
                c.name = v[0].trim();
                c.country = v[1].trim();
                c.lat = Double.parseDouble(v[2].trim());
                c.lon = Double.parseDouble(v[3].trim());
                // Ids are 1000 plus the city's position among the valid lines, so they change with
                // the file's order, unlike the public service's fixed city ids.
                c.id = 1000 + cities.size();
                cities.add(c);
            }
        }
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/data/2.5/", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                int code = 200;
                String body;
                try {
                    String path = exchange.getRequestURI().getPath();
                    // Only q, lat and lon are read: appid and units are ignored, so no key is
                    // needed and temperatures always come out in degrees Celsius, whereas the
                    // public service refuses requests without a key and answers in kelvin unless
                    // units is set.
                    Map<String, String> q = query(exchange.getRequestURI().getRawQuery());
                    long now = System.currentTimeMillis() / 1000;
                    if (path.endsWith("/find")) {
                        body = find(cities, q.get("q") == null ? "" : q.get("q"));
                    } else {
                        City c = q.containsKey("q") ? byName(cities, q.get("q"))
                                : nearest(cities, Double.parseDouble(q.get("lat")), Double.parseDouble(q.get("lon")));
                        if (c == null) {
                            code = 404;
                            body = "{\"cod\":\"404\",\"message\":\"city not found\"}";
                        } else if (path.endsWith("/weather")) {
                            body = "{" + conditions(c, now) + "," + cityJson(c) + ",\"sys\":{\"country\":\"" + esc(c.country)
                                    + "\",\"sunrise\":" + sun(c, now, -1) + ",\"sunset\":" + sun(c, now, 1) + "},\"cod\":200}";
                        } else if (path.endsWith("/forecast")) {
                            // 40 steps of 3 hours from the next step boundary (UTC)
                            StringBuilder list = new StringBuilder();
                            // Each item carries only dt, main, weather and wind; the public
                            // forecast items also have clouds, sys and dt_txt fields.
                            long t = (now / 10800 + 1) * 10800;
                            for (int i = 0; i < 40; i++, t += 10800) {
                                list.append(i == 0 ? "" : ",").append("{").append(conditions(c, t)).append("}");
                            }
                            body = "{\"cod\":\"200\",\"cnt\":40,\"list\":[" + list + "],\"city\":{" + cityJson(c)
                                    + ",\"country\":\"" + esc(c.country) + "\"}}";
                        } else {
                            code = 404;
                            body = "{\"cod\":\"404\",\"message\":\"Internal error\"}";
                        }
                    }
                } catch (RuntimeException e) {
                    code = 400;
                    body = "{\"cod\":\"400\",\"message\":\"" + esc(String.valueOf(e.getMessage())) + "\"}";
                }
                byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
                exchange.sendResponseHeaders(code, bytes.length);
                OutputStream out = exchange.getResponseBody();
                out.write(bytes);
                out.close();
            }
        });
        server.start();
        return server;
    }

    static Map<String, String> query(String raw) throws IOException {
        Map<String, String> map = new HashMap<String, String>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int i = pair.indexOf('=');
                if (i > 0) {
                    map.put(pair.substring(0, i), URLDecoder.decode(pair.substring(i + 1), "UTF-8"));
                }
            }
        }
        return map;
    }

    /** "name" or "name,CC", case-insensitive. */
    static City byName(List<City> cities, String q) {
        String[] parts = q.split(",");
        for (City c : cities) {
            if (c.name.equalsIgnoreCase(parts[0].trim()) && (parts.length < 2 || c.country.equalsIgnoreCase(parts[1].trim()))) {
                return c;
            }
        }
        return null;
    }

    static City nearest(List<City> cities, double lat, double lon) {
        City best = null;
        double bestDistance = Double.MAX_VALUE;
        for (City c : cities) {
            // great-circle angle (spherical law of cosines)
            double a = Math.toRadians(lat), b = Math.toRadians(c.lat);
            double d = Math.acos(Math.max(-1, Math.min(1, Math.sin(a) * Math.sin(b)
                    + Math.cos(a) * Math.cos(b) * Math.cos(Math.toRadians(c.lon - lon)))));
            if (d < bestDistance) {
                bestDistance = d;
                best = c;
            }
        }
        return best;
    }

    static String find(List<City> cities, String prefix) {
        StringBuilder list = new StringBuilder();
        int count = 0;
        String p = prefix.split(",")[0].trim().toLowerCase(Locale.ROOT);
        for (City c : cities) {
            if (count < 10 && p.length() > 0 && c.name.toLowerCase(Locale.ROOT).startsWith(p)) {
                list.append(count++ == 0 ? "" : ",").append("{").append(cityJson(c))
                        .append(",\"sys\":{\"country\":\"").append(esc(c.country)).append("\"}}");
            }
        }
        return "{\"message\":\"like\",\"cod\":\"200\",\"count\":" + count + ",\"list\":[" + list + "]}";
    }

    static String cityJson(City c) {
        return String.format(Locale.US, "\"id\":%d,\"name\":\"%s\",\"coord\":{\"lat\":%.4f,\"lon\":%.4f}", c.id, esc(c.name), c.lat, c.lon);
    }

    /** dt, main, weather and wind of a city at a time (seconds, UTC). */
    static String conditions(City c, long t) {
        long slot = t / 10800;
        double dayOfYear = (t / 86400.0) % 365.2422;
        double solarHour = ((t % 86400) / 3600.0 + c.lon / 15 + 48) % 24;
        double absLat = Math.abs(c.lat);
        // yearly mean by latitude, seasons (warmest about 20 July in the north), day warmest at 15h
        double temp = 27 - 0.006 * absLat * absLat
                + Math.signum(c.lat) * 0.18 * absLat * Math.cos(2 * Math.PI * (dayOfYear - 200) / 365.2422)
                + 5 * Math.cos(2 * Math.PI * (solarHour - 15) / 24)
                + (hash(c, slot / 8, 1) % 400) / 100.0 - 2;
        int r = hash(c, slot / 2, 2) % 100, k = 0;
        while (r >= CHANCES[k]) {
            k++;
        }
        if (temp < 1 && k >= 4 && k <= 6) {
            k = 7;
        }
        boolean wet = k >= 4 && k <= 8;
        int humidity = Math.min(100, 35 + hash(c, slot, 3) % 45 + (wet ? 20 : 0));
        double pressure = 1000 + hash(c, slot / 4, 4) % 30 - (wet ? 8 : 0);
        double wind = 0.5 + (hash(c, slot, 5) % 100) / 10.0;
        int deg = hash(c, slot / 4, 6) % 360;
        boolean day = t >= sun(c, t, -1) && t < sun(c, t, 1);
        String[] w = CONDITIONS[k];
        return String.format(Locale.US, "\"dt\":%d,\"main\":{\"temp\":%.2f,\"temp_min\":%.2f,\"temp_max\":%.2f,\"pressure\":%.0f,"
                        + "\"humidity\":%d},\"weather\":[{\"id\":%s,\"main\":\"%s\",\"description\":\"%s\",\"icon\":\"%s%s\"}],"
                        + "\"wind\":{\"speed\":%.1f,\"deg\":%d}",
                t, temp, temp - hash(c, slot, 7) % 15 / 10.0, temp + hash(c, slot, 8) % 15 / 10.0, pressure,
                humidity, w[0], w[1], w[2], w[3], day ? "d" : "n", wind, deg);
    }

    /** Sunrise (side -1) or sunset (side 1) in seconds, for the local solar date at t (sunrise equation). */
    static long sun(City c, long t, int side) {
        double n = Math.floor((t + c.lon * 240) / 86400.0) - 10957; // days since 2000-01-01
        double jStar = n - c.lon / 360;
        double m = Math.toRadians((357.5291 + 0.98560028 * jStar) % 360);
        double center = 1.9148 * Math.sin(m) + 0.02 * Math.sin(2 * m) + 0.0003 * Math.sin(3 * m);
        double lambda = Math.toRadians((Math.toDegrees(m) + center + 180 + 102.9372) % 360);
        double transit = 2451545.0 + jStar + 0.0053 * Math.sin(m) - 0.0069 * Math.sin(2 * lambda);
        double sinDecl = Math.sin(lambda) * Math.sin(Math.toRadians(23.44));
        double cosDecl = Math.cos(Math.asin(sinDecl));
        double phi = Math.toRadians(c.lat);
        double cosHour = (Math.sin(Math.toRadians(-0.833)) - Math.sin(phi) * sinDecl) / (Math.cos(phi) * cosDecl);
        // clamped: polar night gives sunrise = sunset, midnight sun a whole day
        double hourAngle = Math.toDegrees(Math.acos(Math.max(-1, Math.min(1, cosHour))));
        return Math.round((transit + side * hourAngle / 360 - 2440587.5) * 86400);
    }

    static int hash(City c, long slot, int salt) {
        long x = (c.name + c.country).hashCode() * 0x9E3779B97F4A7C15L + slot * 0xC2B2AE3D27D4EB4FL + salt;
        x = (x ^ (x >>> 31)) * 0xBF58476D1CE4E5B9L;
        x = (x ^ (x >>> 29)) * 0x94D049BB133111EBL;
        return (int) ((x ^ (x >>> 32)) & 0x7FFFFFFF);
    }

    static String esc(String s) {
        return s.replace("\\", "\\\\").replace("\"", "\\\"");
    }
}
