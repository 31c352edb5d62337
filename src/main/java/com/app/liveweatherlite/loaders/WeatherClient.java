/*
 * Builds request paths on the weather_service_url string, fetches JSON over HttpURLConnection and
 * turns it into Meteo and RawCity objects. Both weather lookups go through getMeteo. It asks for
 * current weather and then the forecast with the same query in metric units, groups forecast steps
 * into days and reads sun times. A 404 on either request yields a Meteo in error rather than an
 * exception, while other HTTP codes and JSON errors come out as IOException. Every public call
 * blocks on the network.
 */
package com.app.liveweatherlite.loaders;

import android.content.Context;

import com.app.liveweatherlite.R;
import com.app.liveweatherlite.locations.RawCity;
import com.app.liveweatherlite.model.CurrentConditions;
import com.app.liveweatherlite.model.ForecastConditions;
import com.app.liveweatherlite.model.Meteo;
import com.app.liveweatherlite.util.sun.GeoLocation;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Client of the weather service (OpenWeatherMap 2.5 API shape): current weather, 5-day forecast
 * in 3-hour steps and city search. Runs on a worker thread.
 */
public class WeatherClient {

    /**
     * Each path is appended directly with no separator, so this value has to end where a path like
     * weather?... can follow.
     */
    private String baseUrl;

    public WeatherClient(Context context) {
        baseUrl = context.getString(R.string.weather_service_url);
    }

    /** An unknown city gives a Meteo in error with that name. */
    public Meteo getMeteoForCity(String city) throws IOException {
        // The name is URL-encoded so spaces and commas survive, e.g. "Paris,FR" becomes
        // q=Paris%2CFR; the name as given becomes the result's city.
        return getMeteo("q=" + URLEncoder.encode(city, "UTF-8"), city);
    }

    public Meteo getMeteoForLocation(GeoLocation location) throws IOException {
        // Coordinates go in as Java's default double text, e.g. lat=48.85&lon=2.35. The null city
        // makes getMeteo name the result from the service's answer.
        return getMeteo("lat=" + location.getLatitude() + "&lon=" + location.getLongitude(), null);
    }

    public List<RawCity> findCities(String prefix) throws IOException {
        List<RawCity> cities = new ArrayList<RawCity>();
        try {
            // The prefix is URL-encoded and sent with type=like. Each entry supplies name and
            // sys.country, and a missing field ends up as an IOException through the catch below.
            JSONObject found = get("find?q=" + URLEncoder.encode(prefix, "UTF-8") + "&type=like");
            JSONArray list = found.getJSONArray("list");
            for (int i = 0; i < list.length(); i++) {
                RawCity city = new RawCity();
                city.name = list.getJSONObject(i).getString("name");
                city.country = list.getJSONObject(i).getJSONObject("sys").getString("country");
                cities.add(city);
            }
        } catch (JSONException e) {
            // Only the message is kept, so callers such as the autocomplete filter deal with a
            // plain IOException.
            throw new IOException(e.getMessage());
        }
        return cities;
    }

    /** city: the name asked for, or null for a position (the service's name is then used). */
    private Meteo getMeteo(String query, String city) throws IOException {
        try {
            // Current weather comes first; when it is a 404 the forecast request is skipped.
            JSONObject current = get("weather?" + query + "&units=metric");
            JSONObject forecast = current == null ? null : get("forecast?" + query + "&units=metric");
            // Null here covers a 404 on either request. The result holds only the name asked for,
            // which is null for a position, and is flagged in error.
            if (forecast == null) {
                return new Meteo(city);
            }
            JSONObject sys = current.getJSONObject("sys");
            JSONObject coord = current.getJSONObject("coord");
            String name = current.getString("name");
            // Named after the requested city when there is one, else "name,country" from the
            // answer, e.g. "Lyon,FR"; MeteoHomeLoader stores this name as the last known city.
            GeoLocation location = new GeoLocation(city != null ? city : name + "," + sys.getString("country"),
                    coord.getDouble("lat"), coord.getDouble("lon"));

            // steps grouped by day
            List<ForecastConditions> days = new ArrayList<ForecastConditions>();
            // Steps are grouped by calendar day in the default time zone, so the list must come in
            // time order. A new day starts whenever a step's yyyyMMdd key differs from the
            // previous one. For example, steps at 21:00 and 00:00 fall into two days although they
            // are three hours apart.
            SimpleDateFormat dayFormat = new SimpleDateFormat("yyyyMMdd");
            String dayKey = null;
            JSONArray list = forecast.getJSONArray("list");
            for (int i = 0; i < list.length(); i++) {
                JSONObject step = list.getJSONObject(i);
                CurrentConditions conditions = parseConditions(step);
                if (!dayFormat.format(conditions.getDate()).equals(dayKey)) {
                    dayKey = dayFormat.format(conditions.getDate());
                    days.add(new ForecastConditions(conditions.getDate()));
                }
                JSONObject main = step.getJSONObject("main");
                // Each step goes to the newest day with its own min and max, which
                // ForecastConditions folds into the day's high and low.
                days.get(days.size() - 1).add(conditions, main.getDouble("temp_min"), main.getDouble("temp_max"));
            }
            // Sunrise and sunset arrive as Unix seconds and are multiplied by 1000 for Date; the
            // id is the answer's top-level id.
            return new Meteo(city != null ? city : name, location, current.getLong("id"), parseConditions(current),
                    days, new Date(sys.getLong("sunrise") * 1000), new Date(sys.getLong("sunset") * 1000));
        } catch (JSONException e) {
            throw new IOException(e.getMessage());
        }
    }

    private CurrentConditions parseConditions(JSONObject o) throws JSONException {
        JSONObject main = o.getJSONObject("main");
        // Only the first weather entry supplies the description and icon code.
        JSONObject weather = o.getJSONArray("weather").getJSONObject(0);
        JSONObject wind = o.getJSONObject("wind");
        // dt is in seconds, hence the factor 1000. With metric units, wind speed is in m/s and is
        // turned into km/h only when displayed.
        return new CurrentConditions(new Date(o.getLong("dt") * 1000), main.getDouble("temp"),
                weather.getString("description"), weather.getString("icon"), main.getInt("humidity"),
                main.getDouble("pressure"), wind.getDouble("speed"), wind.getDouble("deg"));
    }

    /** The JSON answer, or null on HTTP 404 (unknown city). */
    private JSONObject get(String path) throws IOException, JSONException {
        // Each request opens a new connection with 15-second connect and read timeouts, and the
        // finally block disconnects it whatever the outcome.
        HttpURLConnection connection = (HttpURLConnection) new URL(baseUrl + path).openConnection();
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(15000);
        try {
            int code = connection.getResponseCode();
            // A 404 is reported as null, not thrown, so getMeteo can tell an unknown city from a
            // failed request.
            if (code == HttpURLConnection.HTTP_NOT_FOUND) {
                return null;
            }
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + " for " + path);
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // The whole body is read in 4 KB chunks until read returns -1, then decoded as UTF-8
            // before parsing.
            for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
                out.write(buffer, 0, n);
            }
            in.close();
            return new JSONObject(out.toString("UTF-8"));
        } finally {
            connection.disconnect();
        }
    }
}
