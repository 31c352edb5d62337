package com.app.liveweatherlite;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.Socket;
import java.util.concurrent.Callable;

import static org.robolectric.Shadows.shadowOf;

/** Starts the weather service stand-in once per test JVM, and waits for the app's background work. */
public final class TestSupport {

    private static Process weatherService;

    public static synchronized void startWeatherService() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        int port = Uri.parse(context.getString(R.string.weather_service_url)).getPort();
        if (weatherService == null && !isListening(port)) {
            String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
            weatherService = new ProcessBuilder(java, "stubs/weather/WeatherService.java", String.valueOf(port))
                    .inheritIO().start();
            Runtime.getRuntime().addShutdownHook(new Thread() {
                @Override
                public void run() {
                    weatherService.destroy();
                }
            });
            long end = System.currentTimeMillis() + 30000;
            while (!isListening(port) && System.currentTimeMillis() < end) {
                Thread.sleep(100);
            }
        }
    }

    private static boolean isListening(int port) {
        try {
            new Socket("localhost", port).close();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** Idles the main looper until the condition holds (background tasks post their results there). */
    public static void idleUntil(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met in time");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /** Gives the device a GPS fix at the given place. */
    public static void setDeviceLocation(double latitude, double longitude) {
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(lm).simulateLocation(location);
    }
}
