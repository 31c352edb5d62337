/*
 * Helpers for Robolectric tests of the app. startWeatherService launches a weather service as a
 * child Java process on the port from the weather_service_url string unless something already
 * listens there, then waits for it to accept connections. idleUntil drives the main looper until a
 * condition holds. drawnTexts, tap and tapWorld read and touch custom views using the same
 * fit-and-centre geometry as the map views, and setDeviceLocation feeds a GPS fix to the shadow
 * LocationManager.
 */
package com.app.liveweatherlite;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import static org.robolectric.Shadows.shadowOf;

/** Starts the weather service stand-in once per test JVM, and waits for the app's background work. */
public final class TestSupport {

    /**
     * Static, so it is shared by every test in the JVM; non-null once this JVM has launched the
     * process.
     */
    private static Process weatherService;

    /**
     * synchronized so two tests in one JVM cannot both launch the process.
     */
    public static synchronized void startWeatherService() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Uri.getPort gives -1 when the URL has no explicit port.
        int port = Uri.parse(context.getString(R.string.weather_service_url)).getPort();
        if (weatherService == null && !isListening(port)) {
            String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
            // Runs the source file directly with this JVM's own java launcher; the path is
            // relative to the working directory, and the child shares the test's console.
            weatherService = new ProcessBuilder(java, "stubs/weather/WeatherService.java", String.valueOf(port))
                    .inheritIO().start();
            // Stops the child process when the test JVM exits.
            Runtime.getRuntime().addShutdownHook(new Thread() {
                @Override
                public void run() {
                    weatherService.destroy();
                }
            });
            // Polls every 100ms for up to 30 seconds; if the port never opens, the method returns
            // without an error.
            long end = System.currentTimeMillis() + 30000;
            while (!isListening(port) && System.currentTimeMillis() < end) {
                Thread.sleep(100);
            }
        }
    }

    /**
     * A successful TCP connect counts as listening; any exception, such as a refused connection,
     * counts as not.
     */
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
        // The limit is checked only after a failed check, so the condition is always called at
        // least once.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met in time");
            }
            shadowOf(Looper.getMainLooper()).idle();
            // The short sleep gives background threads time to post results before the next idle.
            Thread.sleep(20);
        }
    }

    /** The texts a view draws. */
    public static List<String> drawnTexts(View view) {
        final List<String> texts = new ArrayList<String>();
        // A Canvas subclass records the text of each drawText(String, float, float, Paint) call
        // instead of drawing it; other calls draw into a throwaway bitmap of the view's size,
        // which must be non-zero.
        view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                texts.add(text);
            }
        });
        return texts;
    }

    /** A tap on a map view at a place of its picture, x and y in parts of the picture's size. */
    public static void tap(View view, int drawable, float x, float y) {
        Bitmap b = BitmapFactory.decodeResource(view.getResources(), drawable);
        // Same fit as pictureRect: e.g. a 1000×500 picture in an 800×800 view gives s 0.8, drawn
        // 800×400 from y 200, so y 0.5 becomes 200 + 200 = 400.
        float s = Math.min(view.getWidth() / (float) b.getWidth(), view.getHeight() / (float) b.getHeight());
        x = (view.getWidth() - b.getWidth() * s) / 2 + x * b.getWidth() * s;
        y = (view.getHeight() - b.getHeight() * s) / 2 + y * b.getHeight() * s;
        // Down then up at the same point; PictureMapView acts only on the UP.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** A tap on the world map at a latitude and longitude. */
    public static void tapWorld(View view, double lat, double lon) {
        // Inverse of worldPoint in picture fractions: latitude 0 and longitude 0 give (0.5, 0.5).
        tap(view, R.drawable.map_world, (float) (lon + 180) / 360, (float) (90 - lat) / 180);
    }

    /** Gives the device a GPS fix at the given place. */
    public static void setDeviceLocation(double latitude, double longitude) {
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        // The provider is enabled before the location is simulated.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(lm).simulateLocation(location);
    }
}
