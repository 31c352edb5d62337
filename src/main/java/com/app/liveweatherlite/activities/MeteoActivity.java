/*
 * Shows the current weather and forecasts for one place and picks that place in steps. First comes
 * a Meteo handed in through the intent or restored from saved state, reloaded by CityMeteoLoader
 * when it is out of date or a forced refresh is set. Otherwise the place comes from the fused
 * location client, then the platform LocationManager's last known fix, then the last known city.
 * The loaders are built with this activity. displayMeteo fills the views and keeps the Meteo in
 * the meteo field, which the share, speak, refresh and saved-state code all reuse. A first-run
 * dialog holds back any loading until it is dismissed, and a 15 s timer bounds each platform
 * location request.
 */
package com.app.liveweatherlite.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.app.liveweatherlite.R;
import com.app.liveweatherlite.ads.UtilAds;
import com.app.liveweatherlite.application.LiveWeatherApp;
import com.app.liveweatherlite.loaders.CityMeteoLoader;
import com.app.liveweatherlite.loaders.MeteoHomeLoader;
import com.app.liveweatherlite.model.CurrentConditions;
import com.app.liveweatherlite.model.ForecastConditions;
import com.app.liveweatherlite.model.HoursForecasts;
import com.app.liveweatherlite.model.Meteo;
import com.app.liveweatherlite.util.AppRater;
import com.app.liveweatherlite.util.InfosWrapper;
import com.app.liveweatherlite.util.ScreenNames;
import com.app.liveweatherlite.util.Util;
import com.app.liveweatherlite.util.UtilActionBar;
import com.app.liveweatherlite.util.UtilIcons;
import com.app.liveweatherlite.util.UtilShare;
import com.app.liveweatherlite.util.UtilTTS;
import com.app.liveweatherlite.util.WaitAsyncTask;
import com.app.liveweatherlite.util.sun.GeoLocation;
import com.app.liveweatherlite.views.ForecastsView;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * This one instance is passed as the TTS init listener, as both GoogleApiClient callback listeners
 * and as the fused location listener, so each of those callbacks lands on a method of this class.
 */
public class MeteoActivity extends AppCompatActivity implements
        TextToSpeech.OnInitListener,
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener,
        LocationListener {

    /**
     * Bundle key read with getInt in onPrepareDialog. displayForecast does not put it, so there
     * getInt returns the Bundle default of 0, which passes the dayId >= 0 test.
     */
    public static final String DAY_ID = "dayId";
    public static final String IS_FIRST_RUN = "isFirstRun";
    /**
     * One id shared by showDialog in displayForecast, onCreateDialog and onPrepareDialog for the
     * hourly forecast dialog.
     */
    public static final int DIALOG_FORECAST_ID = 181818;
    /**
     * Bundle key under which displayForecast stores the ForecastConditions that onPrepareDialog
     * reads back.
     */
    private static final String FORECAST = "forecast";
    /**
     * 15 * 1000L = 15000 ms: how long refreshPosition waits for a platform fix before
     * TimerTaskForLocation drops the request and shows the failure toast.
     */
    private static final long LOCATION_UPDATE_LIMIT = 15 * 1000L;
    /**
     * Provides the entry point to the Fused Location Provider API.
     */
    private GoogleApiClient mGoogleApiClient;

    /**
     * Represents a geographical location.
     */
    private Location mLastLocation;

    /**
     * Stores parameters for requests to the FusedLocationProviderApi.
     */
    private LocationRequest mLocationRequest;

    // Location updates intervals in milliseconds
    private static int UPDATE_INTERVAL = 10000; // 10 sec
    /**
     * Used with UPDATE_INTERVAL when onCreate builds mLocationRequest: updates are asked for about
     * every 10000 ms and accepted no faster than every 5000 ms.
     */
    private static int FASTEST_INTERVAL = 5000; // 5 sec
    /**
     * Smallest displacement in meters for mLocationRequest, so a fused update needs at least a 10
     * m move after the previous one.
     */
    private static int DISPLACEMENT = 10; // 10 meters
    private ForecastsView forecastsView;
    private TextView tempTxt;
    private TextView humidityTxt;
    private ImageView img;
    private TextView cityTxt;
    private TextView windTxt;
    private TextView conditionTxt;
    private TextView dayDateTv;
    private TextView sunriseTv;
    private TextView sunsetTv;
    private TextView pressureTv;
    private TextView pressure;
    private TextView dewpointTv;
    private TextView dewpoint;
    private ProgressBar progressBar;
    /**
     * Humidity and wind icons, stored in setupViews and made visible only once displayMeteo has
     * current conditions to show.
     */
    private ImageView[] staticImages = new ImageView[2];
    private ImageView sunriseImg;
    private ImageView sunsetImg;
    private LocationManager locationManager;
    private Criteria providerCriteria;
    /**
     * Platform listener for the one-shot request in refreshPosition. It removes itself after its
     * first fix, and the timer task and onPause remove it too.
     */
    private android.location.LocationListener fastMeteoLocationListener = new LiveWeatherLocationListener();
    /**
     * Weather on screen. It stays null until the intent, restored state or a displayMeteo call
     * with current conditions sets it.
     */
    private Meteo meteo = null;
    /**
     * Filled in setupViews and coloured with the preference textColor by applyColorsFromPrefs, so
     * setupViews must run before the first onResume.
     */
    private ArrayList<TextView> meteoViewsMainColor = new ArrayList<TextView>();
    /**
     * Same as above for the preference secondTextColor, mostly the value views.
     */
    private ArrayList<TextView> meteoViewsSecondColor = new ArrayList<TextView>();
    /**
     * Replaced on each scheduleTimerForLocation call. A cancelled Timer cannot be reused, so a new
     * one is built every time.
     */
    private Timer timerForLocation;
    private TimerTask timerTaskForLocation;
    private HashMap<String, String> mapColors;
    private TextToSpeech tts;
    /**
     * Set true only when onInit reports SUCCESS. playMeteo refuses to speak until then.
     */
    private boolean isTTSActived = false;
    private InterstitialAd interstitialAd;
    private AdView adView;
    /**
     * Built when the activity is constructed on the main thread, so its delayed runnables (the
     * 1500 ms waits for the client to connect) run on that thread.
     */
    private Handler handler = new Handler();

    public MeteoActivity() {
    }

    /**
     * Order matters: the layout first, then an optional banner, the interstitial, view lookups,
     * the platform location manager, TTS, the fused request settings, and last the client. The
     * client is only built here; onStart connects it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.home);

        // A banner is added only when the layout has an adView container that is not GONE, so a
        // layout can turn banners off by hiding or leaving out that container.
        RelativeLayout adLayout = (RelativeLayout) findViewById(R.id.adView);
        if (null != adLayout && adLayout.getVisibility() != View.GONE) {
            adView = new AdView(this);
            adView.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
            adView.setAdSize(AdSize.SMART_BANNER);
            adLayout.addView(adView);
            AdRequest adRequest = new AdRequest.Builder().build();
            adView.loadAd(adRequest);
        }

        configureInterstitialAd();

        setupViews();

        installLocationManager();

        // TTS starts up asynchronously; onInit later reports whether the engine can be used.
        tts = new TextToSpeech(this, this);

        mLocationRequest = new LocationRequest();
        mLocationRequest.setInterval(UPDATE_INTERVAL);
        mLocationRequest.setFastestInterval(FASTEST_INTERVAL);
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        mLocationRequest.setSmallestDisplacement(DISPLACEMENT);

        // The null check keeps one client per activity instance.
        if (mGoogleApiClient == null) {
            mGoogleApiClient = new GoogleApiClient.Builder(this)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .addApi(LocationServices.API)
                    .build();
        }
    }

    /**
     * Runs on every return to the screen. Colours are read again so a change made in preferences
     * shows at once, and each resume counts toward the interstitial.
     */
    @Override
    @SuppressLint("NewApi")
    protected void onResume() {
        super.onResume();
        if (null != adView) {
            adView.resume();
        }

        applyColorsFromPrefs();
        SharedPreferences settings = getSharedPreferences("localPreferences", MODE_PRIVATE);
        boolean isFirstRun = settings.getBoolean(IS_FIRST_RUN, true);
        // On the first run the weather is not loaded here. The first-run dialog's dismiss listener
        // in onStart calls manageMeteo once the flag is saved.
        if (!isFirstRun) {
            manageMeteo();
        }
        sendScreenView(this);
        manageInterstitialAd();
    }

    /**
     * Picks the weather source. Example: a fresh Meteo from the intent with no forced refresh is
     * shown at once. A stale one with a location is reloaded with CityMeteoLoader. With no Meteo
     * at all, a connected client gives its last fused location, a connecting one gets 1500 ms
     * first, and without a client the platform last known fix is used.
     */
    private void manageMeteo() {
        if (meteo == null) {
            // The intent extra is read only while meteo is null, so a Meteo restored from saved
            // state or already shown wins over the one the activity was started with.
            meteo = (Meteo) this.getIntent().getSerializableExtra("meteo");
        }
        if (meteo != null && !meteo.isOutOfDate() && !Util.FORCE_REFRESH_CACHE) {
            hideProgressBar();
            displayMeteo(meteo);
        } else {
            if (meteo != null && meteo.getLocation() != null && (Util.FORCE_REFRESH_CACHE || meteo.isOutOfDate())) {
                CityMeteoLoader loader =
                        new CityMeteoLoader(this);
                // From Honeycomb on, the thread-pool executor keeps the loader from queueing
                // behind other AsyncTasks on the default serial executor.
                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                    loader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, meteo.getLocation());
                else
                    loader.execute(meteo.getLocation());
            } else {
                if (mGoogleApiClient.isConnected()){
                    getLastLocation();
                }else if (mGoogleApiClient.isConnecting()){
                    // Waiting for the connection with google api client
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    getLastLocation();
                                }
                            });
                        }
                    }, 1500);
                }else {
                    loadLocationFromLastKnown();
                }
            }
        }
    }

    /**
     * connect pairs with disconnect in onStop. The client reports back through onConnected or
     * onConnectionFailed.
     */
    @Override
    protected void onStart() {
        mGoogleApiClient.connect();
        super.onStart();
        final SharedPreferences settings = getSharedPreferences("localPreferences", MODE_PRIVATE);
        boolean isFirstRun = settings.getBoolean(IS_FIRST_RUN, true);
        // The dialog's dismiss listener fires on any way of closing it. commit writes the flag at
        // once, before manageMeteo starts the first load.
        if (isFirstRun) {
            new MaterialDialog.Builder(this)
                    .content(R.string.msg_cookies)
                    .positiveText(android.R.string.ok)
                    .dismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialogInterface) {
                            settings.edit().putBoolean(IS_FIRST_RUN, false).commit();
                            manageMeteo();
                        }
                    })
                    .show();
        }

        // The rating prompt is only set up when InfosWrapper.isGoogle is true.
        if (InfosWrapper.isGoogle()) {
            AppRater.onStart(this);
        }
    }

    @Override
    protected void onStop() {
        mGoogleApiClient.disconnect();
        super.onStop();
    }

    /**
     * Stops speech and removes both the platform and the fused location updates, so no location
     * callback starts a load while the screen is paused.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (null != adView) {
            adView.pause();
        }

        if (tts != null) {
            tts.stop();
        }

        removeLocationManager();
        stopLocationUpdates();
    }

    /**
     * shutdown frees the TTS engine; the stop in onPause only halts the current speech.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (null != adView) {
            adView.destroy();
        }
        // Don't forget to shutdown tts!
        if (tts != null) {
            tts.shutdown();
        }
    }

    @Override
    public void onInit(int status) {
        if (status == TextToSpeech.SUCCESS) {
            isTTSActived = true;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.home_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Preferences and World leave the screen. They bump the ad counter once and never show an
     * interstitial. Every other item goes through manageInterstitialAd, which counts too and may
     * show one. The result is always the superclass result.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean manageAds = true;
        switch (item.getItemId()) {
            case R.id.preferences:
                Intent toPreferencesActivity = UtilActionBar.createPreferencesIntent(getApplicationContext());
                startActivity(toPreferencesActivity);
                manageAds = false;
                UtilAds.incCounter(getApplicationContext());
                break;
            case R.id.world:
                Intent toWorld = UtilActionBar.createWorldIntent(this);
                startActivity(toWorld);
                manageAds = false;
                UtilAds.incCounter(getApplicationContext());
                break;
            case R.id.returnCurrentCity:
                refreshCurrentCity();
                break;
            case R.id.speak:
                playMeteo();
                break;
            case R.id.share:
                shareMeteo();
                break;
            case R.id.location:
                refreshLocation();
                break;
            case R.id.city:
                refreshCity();
                break;
        }

        if (manageAds) {
            manageInterstitialAd();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Pro builds never create the interstitial, so interstitialAd stays null for them.
     */
    private void configureInterstitialAd() {
        if (!InfosWrapper.isGooglePro()) {
            interstitialAd = new InterstitialAd(this);
            interstitialAd.setAdUnitId(getString(R.string.interstitial_ad_unit));
            loadInterstitialAd(false);
        }
    }

    /**
     * Passes renew on to UtilAds.init (false on first setup, true right after an ad was shown),
     * then starts loading the next interstitial.
     */
    private void loadInterstitialAd(boolean renew) {
        UtilAds.init(getApplicationContext(), renew);
        AdRequest adRequest = new AdRequest.Builder().build();
        interstitialAd.loadAd(adRequest);
    }

    private void manageInterstitialAd() {
        manageInterstitialAd(true);
    }

    /**
     * Each call on a non-pro build increments the ad counter. An ad is shown only when UtilAds
     * says it is due, show is true, the device is connected and an ad has finished loading. A new
     * one is then requested at once, so one is ready for the next turn.
     */
    private void manageInterstitialAd(boolean show) {
        if (!InfosWrapper.isGooglePro()) {
            Context context = getApplicationContext();
            UtilAds.incCounter(context);

            if (UtilAds.mustBeDisplayed(context) && show
                    && Util.isConnected(context) && interstitialAd != null && interstitialAd.isLoaded()) {
                interstitialAd.show();
                loadInterstitialAd(true);
            }
        }
    }

    /**
     * Loads the weather for the city that Util kept as last known. NewApi is suppressed because
     * executeOnExecutor is called here without a version check.
     */
    @SuppressLint("NewApi")
    private void refreshCurrentCity() {
        final GeoLocation currentCity = Util.getLastKnownCity(getApplicationContext());
        CityMeteoLoader loader =
                new CityMeteoLoader(this);
        loader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, currentCity);
    }

    /**
     * A Meteo that is still fresh is not reloaded; WaitAsyncTask runs with the progress bar and
     * 1500 instead. With no Meteo or no location it falls back to the last known city.
     */
    @SuppressLint("NewApi")
    private void refreshCity() {
        if (meteo != null && meteo.getLocation() != null) {
            if (meteo.isOutOfDate()) {
                CityMeteoLoader loader =
                        new CityMeteoLoader(this);
                loader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, meteo.getLocation());
            } else {
                WaitAsyncTask wait = new WaitAsyncTask(progressBar, 1500);
                wait.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        } else {
            refreshCurrentCity();
        }
    }

    /**
     * Same connection-state branches as manageMeteo: connected asks at once, connecting waits 1500
     * ms, and otherwise only the platform request in refreshPosition is used.
     */
    private void refreshLocation() {
        if (mGoogleApiClient.isConnected()){
            refreshLocationAsk();
        }else if (mGoogleApiClient.isConnecting()){
            // Waiting for the connection with google api client
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            refreshLocationAsk();
                        }
                    });
                }
            }, 1500);
        }else {
            refreshPosition();
        }
    }

    /**
     * isProviderEnabled exceptions are swallowed and count as disabled. With both providers off,
     * the user is offered location settings; otherwise fused updates are requested and handled by
     * onLocationChanged, or, without a connected client, the platform location (refreshPosition).
     */
    private void refreshLocationAsk() {
        LocationManager lm = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
        boolean gps_enabled = false;
        boolean network_enabled = false;

        try {
            gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Exception ex) {
        }

        try {
            network_enabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch (Exception ex) {
        }

        if (!gps_enabled && !network_enabled) {
            new MaterialDialog.Builder(this)
                    .title(R.string.enable_gps_title)
                    .content(R.string.enable_gps_content)
                    .positiveText(R.string.enable)
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                            Intent myIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                            startActivity(myIntent);
                        }
                    })
                    .negativeText(R.string.cancel)
                    .onNegative(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                            Toast.makeText(MeteoActivity.this, R.string.location_failed, Toast.LENGTH_SHORT).show();
                        }
                    })
                    .show();

        } else if (mGoogleApiClient.isConnected()) {
            // Updates go to onLocationChanged, which loads the weather for the first non-null fix
            // and then removes these updates.
            LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, this);
        } else {
            // Still connecting after the 1.5 s wait, or failed meanwhile.
            refreshPosition();
        }
    }

    /**
     * The timer is scheduled before the request, so a provider that never delivers still ends in
     * the failure toast after 15000 ms. A minTime and minDistance of 0 ask for the first fix as
     * soon as possible. Without a usable provider the fresh timer is cancelled and the toast shows
     * at once.
     */
    private void refreshPosition() {
        scheduleTimerForLocation();
        String bestProvider = Util.getBestProviderForLocation(locationManager, providerCriteria, true);
        if (bestProvider != null) {
            locationManager.requestLocationUpdates(bestProvider, 0, 0, fastMeteoLocationListener);
        } else {
            cancelTimerForLocation();
            displayLocationFailed();
        }
    }

    /**
     * Views whose text takes a preference colour are also added to one of the two colour lists.
     * Pressure and dewpoint labels keep their layout visibility until displayMeteo has values for
     * them.
     */
    private void setupViews() {
        //forecasts
        forecastsView = (ForecastsView) findViewById(R.id.forecasts);
        forecastsView.setMeteoActivity(this);

        //temperature
        tempTxt = (TextView) findViewById(R.id.temperature);
        meteoViewsMainColor.add(tempTxt);

        humidityTxt = (TextView) findViewById(R.id.humidity);
        meteoViewsSecondColor.add(humidityTxt);

        //img
        img = (ImageView) findViewById(R.id.img);

        cityTxt = (TextView) findViewById(R.id.city);
        meteoViewsMainColor.add(cityTxt);

        windTxt = (TextView) findViewById(R.id.wind);
        meteoViewsSecondColor.add(windTxt);

        conditionTxt = (TextView) findViewById(R.id.condition);
        meteoViewsSecondColor.add(conditionTxt);

        dayDateTv = (TextView) findViewById(R.id.day_date);
        meteoViewsMainColor.add(dayDateTv);

        pressureTv = (TextView) findViewById(R.id.pressure_txt);
        meteoViewsMainColor.add(pressureTv);

        pressure = (TextView) findViewById(R.id.pressure);
        meteoViewsSecondColor.add(pressure);

        dewpointTv = (TextView) findViewById(R.id.dewpoint_txt);
        meteoViewsMainColor.add(dewpointTv);

        dewpoint = (TextView) findViewById(R.id.dewpoint);
        meteoViewsSecondColor.add(dewpoint);

        sunriseTv = (TextView) findViewById(R.id.sunrise);
        meteoViewsSecondColor.add(sunriseTv);

        sunsetTv = (TextView) findViewById(R.id.sunset);
        meteoViewsSecondColor.add(sunsetTv);

        progressBar = (ProgressBar) findViewById(R.id.progressBar);

        staticImages[0] = (ImageView) findViewById(R.id.humidityImg);
        staticImages[1] = (ImageView) findViewById(R.id.windImg);

        sunriseImg = (ImageView) findViewById(R.id.sunriseImg);
        sunsetImg = (ImageView) findViewById(R.id.sunsetImg);
    }

    /**
     * The fine-accuracy criteria feed Util.getBestProviderForLocation in refreshPosition and
     * loadLocationFromLastKnown.
     */
    private void installLocationManager() {
        locationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
        providerCriteria = new Criteria();
        providerCriteria.setAccuracy(Criteria.ACCURACY_FINE);
    }

    /**
     * Uses only a cached fix, with no new request. location stays null when no provider qualifies
     * or the provider has no fix, and loadMeteoForLocation then falls back to the last known city.
     */
    private void loadLocationFromLastKnown() {
        Location location = null;
        String bestProvider = Util.getBestProviderForLocation(locationManager, providerCriteria, true);
        if (bestProvider != null) {
            location = locationManager.getLastKnownLocation(bestProvider);
        }
        loadMeteoForLocation(location);
    }

    /**
     * Called from onPause, from the platform listener after its first fix and from the timer task.
     */
    private void removeLocationManager() {
        if (locationManager != null)
            locationManager.removeUpdates(fastMeteoLocationListener);
    }

    /**
     * A null location is not an error here: the weather for the last known city is loaded instead.
     */
    @SuppressLint("NewApi")
    private void loadMeteoForLocation(Location location) {
        if (location != null) {
            MeteoHomeLoader loader =
                    new MeteoHomeLoader(this);
            loader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, location);
        }else{
            refreshCurrentCity();
        }
    }

    public void showProgressBar() {
        progressBar.setVisibility(View.VISIBLE);
    }

    public void hideProgressBar() {
        progressBar.setVisibility(View.GONE);
    }

    /**
     * The exception is not shown; every request error gives the same request_error toast.
     */
    public void displayToastError(Exception e) {
        Toast.makeText(getApplicationContext(), R.string.request_error, Toast.LENGTH_SHORT).show();
    }

    public void displayLocationFailed() {
        Toast.makeText(getApplicationContext(), getString(R.string.location_failed), Toast.LENGTH_SHORT).show();
    }

    /**
     * A new Timer is created on every call, the previous one cancelled, and runs the task once
     * after LOCATION_UPDATE_LIMIT.
     */
    private void scheduleTimerForLocation() {
        if (timerForLocation != null)
            timerForLocation.cancel();
        timerForLocation = new Timer();
        // The TimerTask runs on the Timer's own thread. The TimerHandler built here, on the
        // calling main thread, carries the failure toast back to that thread.
        timerTaskForLocation = new TimerTaskForLocation(new TimerHandler(this));
        timerForLocation.schedule(timerTaskForLocation, LOCATION_UPDATE_LIMIT);
    }

    private void cancelTimerForLocation() {
        // Only reached from refreshPosition and the platform listener, whose updates are requested
        // after refreshPosition has scheduled the timer.
        timerForLocation.cancel();
    }

    /**
     * Only a Meteo with current conditions replaces the meteo field and fills the views. One
     * without them gives a city-not-found toast and leaves the screen as it was. A null argument
     * shows nothing. The rating check runs in all three cases.
     */
    public void displayMeteo(Meteo m) {
        if (m != null) {
            Context context = getApplicationContext();


            CurrentConditions currentConditions = m.getCurrentConditions();
            if (currentConditions != null) {
                meteo = m; //important for a further usage

                for (ImageView image : staticImages) {
                    image.setVisibility(View.VISIBLE);
                }

                String city = Util.capitalize(meteo.getCity());
                // Only the part before the first comma is kept, so "Lyon, France" shows as "Lyon".
                if (city.contains(",")) {
                    city = city.split(",")[0];
                }
                float sizeCity;
                // Names longer than 20 characters get a size from Util.getTextSize(city, 31);
                // shorter ones use 28 dip. "Saint-Rémy-de-Provence" has 22 characters and takes
                // the first path.
                if (city.length() > 20) {
                    sizeCity = Util.getTextSize(city, 31);
                } else {
                    sizeCity = 28;
                }
                cityTxt.setTextSize(TypedValue.COMPLEX_UNIT_DIP, sizeCity);
                cityTxt.setText(city);
                tempTxt.setText(currentConditions.getTemperatureInPreferredUnitWithUnit(context));
                conditionTxt.setText(currentConditions.getCondition() + " ");

                // UtilIcons.icon can return null for an unknown icon code, and then the previous
                // image stays.
                Integer id = UtilIcons.icon(currentConditions.getIcon());
                if ( null != id ){
                    img.setImageResource(id);
                }

                String humidity = currentConditions.getHumidity();
                if (humidity == null) {
                    humidity = getString(R.string.not_available);
                }
                humidityTxt.setText(humidity + " ");

                String wind = currentConditions.constructWindCondition();
                if (wind == null) {
                    wind = getString(R.string.not_available);
                }
                windTxt.setText(wind + " ");

                String currentDateFormated = meteo.getCurrentDateFormatted();
                // An empty formatted date leaves whatever date text was there before.
                if (!"".equals(currentDateFormated)) {
                    dayDateTv.setText(currentDateFormated);
                }

                Date sunrise = meteo.getSunrise();
                Date sunset = meteo.getSunset();
                // Both times are needed; if either is missing, the sun texts and icons keep their
                // previous state.
                if (sunrise != null && sunset != null) {
                    sunriseTv.setText(Util.SUN_HOURS_FORMATTER.format(sunrise));
                    sunsetTv.setText(Util.SUN_HOURS_FORMATTER.format(sunset));
                    sunriseImg.setVisibility(View.VISIBLE);
                    sunsetImg.setVisibility(View.VISIBLE);
                }

                // The pressure label is made visible only when a pressure value exists.
                if (pressureTv != null && pressure != null) {
                    String p = currentConditions.getPressure();
                    if (p != null) {
                        pressureTv.setVisibility(View.VISIBLE);
                        pressure.setText(p + " ");
                    }
                }

                if (dewpointTv != null && dewpoint != null) {
                    String dp = currentConditions.getDewpointInPreferredUnit(context);
                    if (dp != null) {
                        dewpointTv.setVisibility(View.VISIBLE);
                        dewpoint.setText(dp + " ");
                    }
                }

                // Only a non-empty list replaces the forecasts, so an empty one keeps the
                // forecasts shown before.
                if (m.getForecastConditionses().size() > 0) {
                    forecastsView.setForecastConditions(meteo.getForecastConditionses());
                }
            } else {
                String city = m.getCity();
                String messageCityNotFound = getString(R.string.city_not_found);
                if (city == null) {
                    city = "";
                }
                // The #city# placeholder is replaced, with an empty string when the Meteo has no
                // city.
                messageCityNotFound = messageCityNotFound.replace("#city#", city);
                Toast.makeText(context, messageCityNotFound, Toast.LENGTH_SHORT).show();
            }
        }

        if (InfosWrapper.isGoogle()) {
            AppRater.showRateDialogIfNeeded(this);
        }
    }

    /**
     * Color.parseColor throws IllegalArgumentException on a string it cannot parse, so the
     * preferences must hold valid colour strings under textColor and secondTextColor. textColor is
     * reused: by the forecasts call it holds the second colour.
     */
    private void applyColorsFromPrefs() {
        mapColors = Util.getColorsFromPreferences(getApplicationContext());
        int textColor = Color.parseColor(mapColors.get("textColor"));
        for (TextView tv : meteoViewsMainColor) {
            if (tv != null) {
                tv.setTextColor(textColor);
            }
        }

        textColor = Color.parseColor(mapColors.get("secondTextColor"));
        for (TextView tv : meteoViewsSecondColor) {
            if (tv != null) {
                tv.setTextColor(textColor);
            }
        }
        if (forecastsView != null) {
            forecastsView.applyTextColor(Color.parseColor(mapColors.get("textColor")), textColor);
        }
    }

    /**
     * This runs after onStart and before onResume, so the restored Meteo is in place when onResume
     * calls manageMeteo. A still-fresh one is then shown without a reload.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        meteo = (Meteo) savedInstanceState.getSerializable("meteo");
    }

    /**
     * Meteo must be Serializable for this; the same object is read back in onRestoreInstanceState.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putSerializable("meteo", meteo);
        super.onSaveInstanceState(outState);
    }

    /**
     * With managed dialogs the platform calls this once per id and reuses the Dialog afterwards.
     * Content that changes per forecast therefore goes in onPrepareDialog, which runs before every
     * show.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case DIALOG_FORECAST_ID:
                dialog = createForecastDialog();
                break;

            default:
                break;
        }
        return dialog;
    }

    /**
     * Fills the reused dialog for the forecast in args: the capitalised long weekday in the first
     * colour and one list row per hourly forecast. The adapter reads the row colours itself.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog, Bundle args) {
        super.onPrepareDialog(id, dialog, args);
        final ForecastConditions forecastCondition = (ForecastConditions) args.getSerializable(FORECAST);
        int dayId = args.getInt(DAY_ID);
        if (id == DIALOG_FORECAST_ID && dayId >= 0
                && forecastCondition != null) {
            if (forecastCondition != null) {
                Context context = getApplicationContext();
                HashMap<String, String> colors = Util.getColorsFromPreferences(context);
                int firstColor = Color.parseColor(colors.get("textColor"));
                int secondColor = Color.parseColor(colors.get("secondTextColor"));
                TextView day = (TextView) dialog.findViewById(R.id.day);
                day.setText(Util.capitalize(forecastCondition.getDayOfWeekLong()));
                day.setTextColor(firstColor);
                ListView list = (ListView) dialog.findViewById(R.id.list);
                list.setAdapter(new HoursForecastsAdapter(forecastCondition.getHoursForecasts()));
            }
        }
    }

    /**
     * No title bar, and a touch outside closes it. forecasts_hours must contain the day and list
     * views that onPrepareDialog looks up.
     */
    private Dialog createForecastDialog() {
        Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.forecasts_hours);
        dialog.setCanceledOnTouchOutside(true);

        WindowManager.LayoutParams params = dialog.getWindow().getAttributes();

        params.width = WindowManager.LayoutParams.WRAP_CONTENT;
        return dialog;
    }

    /**
     * A null forecast is ignored. The forecast travels to onPrepareDialog in the Bundle under
     * FORECAST.
     */
    public void displayForecast(ForecastConditions f) {
        if (f != null) {
            Bundle args = new Bundle();
            args.putSerializable(FORECAST, f);
            showDialog(DIALOG_FORECAST_ID, args);
        }
    }

    /**
     * Writes the share image as PNG to liveweather/share/meteo.png on external storage,
     * overwriting the previous one each time. It then offers an ACTION_SEND chooser with that
     * file, plus a subject and body in which #city# is replaced. A missing bitmap, missing storage
     * or a failed write gives the share_error toast instead.
     */
    private void shareMeteo() {
        boolean error = false;
        Bitmap bitmap = UtilShare.generateMeteoBitmap(getApplicationContext(), meteo);
        File file = null;
        if (bitmap != null && Environment.getExternalStorageDirectory() != null) {
            File root = new File(Environment.getExternalStorageDirectory(), "liveweather/share");
            // The mkdirs result is not checked. If the folder cannot be made, the FileOutputStream
            // constructor throws and the catch marks the error.
            root.mkdirs();
            file = new File(root, "meteo.png");
            FileOutputStream fos = null;
            try {
                fos = new FileOutputStream(file);
                // PNG is lossless, so the quality value of 100 has no effect.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
                fos.flush();
                fos.close();
            } catch (Exception e) {
                error = true;
                // Closed on a failed write too.
                try {
                    if (fos != null)
                        fos.close();
                } catch (Exception closeException) {
                }
            }
        } else {
            error = true;
        }

        if (!error && file != null) {
            String city = meteo.getCity();
            Uri uri = Uri.fromFile(file);
            Intent intent = new Intent(android.content.Intent.ACTION_SEND);
            intent.setType("image/png");
            String messageSubject = getString(R.string.mail_subject);
            messageSubject = messageSubject.replace("#city#", city);
            intent.putExtra(android.content.Intent.EXTRA_SUBJECT, messageSubject);

            String messageText = getString(R.string.mail_text);
            messageText = messageText.replace("#city#", city);
            messageText = UtilShare.formatContent(messageText);

            intent.putExtra(android.content.Intent.EXTRA_TEXT, messageText);
            intent.putExtra(android.content.Intent.EXTRA_STREAM, uri);
            startActivity(Intent.createChooser(intent, "Share"));
        } else {
            Toast.makeText(getApplicationContext(), R.string.share_error, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Speaks only after a successful onInit and with current conditions loaded. The default locale
     * is set only when the engine reports exactly LANG_AVAILABLE; otherwise the engine keeps its
     * current language. QUEUE_FLUSH cuts off any speech still playing.
     */
    private void playMeteo() {
        if (tts != null && isTTSActived && meteo != null && meteo.getCurrentConditions() != null) {
            if (tts.isLanguageAvailable(Locale.getDefault()) == TextToSpeech.LANG_AVAILABLE) {
                tts.setLanguage(Locale.getDefault());
            }
            String text = UtilTTS.formatTextMeteo(getApplicationContext(), meteo);
            tts.speak(text, TextToSpeech.QUEUE_FLUSH, null);
        } else {
            Toast.makeText(this, R.string.play_meteo_error, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Only caches the fused last location; loading starts from manageMeteo or refreshLocation,
     * which read it again.
     */
    @Override
    public void onConnected(@Nullable Bundle bundle) {
        mLastLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
    }

    @Override
    public void onConnectionSuspended(int cause) {

    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        // Without Play services location, the platform last known location is used instead, unless
        // a weather (handed in or restored) is already held.
        if (meteo == null)
            loadLocationFromLastKnown();
    }

    /**
     * The first non-null fused fix loads the weather and removes the updates, so each
     * refreshLocationAsk request yields at most one load.
     */
    @Override
    public void onLocationChanged(Location location) {
        if (location != null){
            mLastLocation = location;
            loadMeteoForLocation(mLastLocation);
            stopLocationUpdates();
        }
    }

    protected void stopLocationUpdates() {
        // The fused API refuses calls from a client that is not connected (still connecting, or
        // without Play services), and then there are no fused updates to remove.
        if (mGoogleApiClient.isConnected())
            LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
    }

    /**
     * One-shot listener: cancelling the timer first keeps the failure toast from following a fix
     * that did arrive, then it loads the weather and unregisters itself.
     */
    private class LiveWeatherLocationListener implements android.location.LocationListener {

        public LiveWeatherLocationListener() {
        }

        @Override
        public void onLocationChanged(Location location) {
            MeteoActivity.this.cancelTimerForLocation();
            MeteoActivity.this.loadMeteoForLocation(location);
            MeteoActivity.this.removeLocationManager();
        }

        @Override
        public void onProviderDisabled(String provider) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }
    }

    /**
     * Same provider check as refreshLocationAsk, with fixed English dialog texts. Declining falls
     * back to the platform last known fix; with a provider on, fused updates go to
     * onLocationChanged.
     */
    private void locationFailed() {
        LocationManager lm = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
        boolean gps_enabled = false;
        boolean network_enabled = false;

        try {
            gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Exception ex) {
        }

        try {
            network_enabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch (Exception ex) {
        }

        if (!gps_enabled && !network_enabled) {
            new MaterialDialog.Builder(this)
                    .title("Failed")
                    .content("Do you want to open settings")
                    .positiveText("Ok")
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                            Intent myIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                            startActivity(myIntent);
                        }
                    })
                    .negativeText("Ko")
                    .onNegative(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                            loadLocationFromLastKnown();
                        }
                    })
                    .show();
        } else {
            LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, this);
        }
    }

    /**
     * A null fused location, for example right after connecting without any fix yet, falls back to
     * the platform last known fix.
     */
    private void getLastLocation() {
        mLastLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
        if (mLastLocation == null){
            loadLocationFromLastKnown();
        }else {
            loadMeteoForLocation(mLastLocation);
        }
    }

    /**
     * The cast needs the app's Application class to be LiveWeatherApp. Every resume sends one
     * screen view under ScreenNames.METEO.
     */
    protected void sendScreenView(Activity context) {
        LiveWeatherApp application = (LiveWeatherApp) context.getApplication();
        // Get tracker.
        Tracker t = application.getTracker(LiveWeatherApp.TrackerName.APP_TRACKER);
        // Set screen name.
        t.setScreenName(ScreenNames.METEO);

        // Send a screen view.
        t.send(new HitBuilders.AppViewBuilder().build());
    }

    /**
     * Rows for the hourly forecasts in the forecast dialog. The list given to the constructor is
     * kept as is and replaces the empty list of the initializer.
     */
    public class HoursForecastsAdapter extends BaseAdapter {

        private List<HoursForecasts> hoursForecasts = new ArrayList<HoursForecasts>();

        public HoursForecastsAdapter(List<HoursForecasts> hoursForecasts) {
            this.hoursForecasts = hoursForecasts;
        }

        @Override
        public int getCount() {
            return hoursForecasts.size();
        }

        @Override
        public boolean areAllItemsEnabled() {
            // This only says that not every row is enabled; isEnabled is left to BaseAdapter.
            return false;
        }

        @Override
        public HoursForecasts getItem(int position) {
            // A position outside the list gives null, and getView then leaves that row's recycled
            // content unchanged.
            return position < hoursForecasts.size() ? hoursForecasts.get(position) : null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Inflates a row only when no recycled view is given and keeps its child views in a
         * ViewHolder tag. Colours are read from preferences for every bound row, so rows follow
         * the current settings.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.forecast_meteo, parent, false);
                holder = new ViewHolder();
                holder.day = (TextView) convertView.findViewById(R.id.day);
                holder.wind = (TextView) convertView.findViewById(R.id.wind);
                holder.img = (ImageView) convertView.findViewById(R.id.img);
                holder.highTemp = (TextView) convertView.findViewById(R.id.highTemp);
                holder.condition = (TextView) convertView.findViewById(R.id.condition);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            HoursForecasts currentItem = getItem(position);
            if (currentItem != null) {
                Context context = getApplicationContext();
                HashMap<String, String> colors = Util.getColorsFromPreferences(context);
                int firstTextColor = Color.parseColor(colors.get("textColor"));
                int secondTextColor = Color.parseColor(colors.get("secondTextColor"));

                // The hour is shown in the view that the row layout names day.
                String day = currentItem.getHour();
                holder.day.setText(day);
                holder.day.setTextColor(firstTextColor);

                Integer imageId = UtilIcons.icon(currentItem.getIcon());
                if ( null != imageId ){
                    holder.img.setImageResource(imageId);
                }
                holder.highTemp.setText(currentItem.getHighTemperatureInPreferredUnitWithUnit(context));
                holder.highTemp.setTextColor(secondTextColor);

                holder.condition.setText(currentItem.getCondition()+" ");
                holder.condition.setTextColor(secondTextColor);

                holder.wind.setText(currentItem.getWind()+" ");
                holder.wind.setTextColor(secondTextColor);
            }
            return convertView;
        }

        class ViewHolder {
            TextView day;
            TextView wind;
            TextView highTemp;
            ImageView img;
            TextView condition;
        }
    }

    /**
     * Created on the main thread in scheduleTimerForLocation, so handleMessage runs there. Any
     * message, whatever its what value, shows the failure toast.
     */
    private class TimerHandler extends Handler {
        private MeteoActivity meteoActivity;

        public TimerHandler(MeteoActivity m) {
            meteoActivity = m;
        }

        @Override
        public void handleMessage(Message msg) {
            meteoActivity.displayLocationFailed();
        }
    }

    /**
     * Runs once on the Timer thread after LOCATION_UPDATE_LIMIT when the platform listener has not
     * cancelled it first.
     */
    private class TimerTaskForLocation extends TimerTask {

        private TimerHandler timerHandler;

        public TimerTaskForLocation(TimerHandler timerHandler) {
            this.timerHandler = timerHandler;
        }

        @Override
        public void run() {
            // Updates are removed before the failure is signalled, so a late fix cannot start a
            // load after the toast.
            removeLocationManager();
            timerHandler.sendEmptyMessage(0);
        }
    }
}
