/*
 * Shows a map of record hot or cold cities and opens a detail dialog for a chosen one, with
 * interstitial ads and an analytics screen view. On each resume the boolean extra
 * "MAP_HISTORY_TYPE" picks a string-array resource, which is parsed into MeteoHistory entries and
 * handed to MapHistoryView. The view calls displayMeteoHistory, which sends the entry in a Bundle
 * through the deprecated showDialog flow: onCreateDialog builds the dialog once per id, and
 * onPrepareDialog fills it on every show.
 */
package com.app.liveweatherlite.activities;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v4.app.TaskStackBuilder;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.app.liveweatherlite.R;
import com.app.liveweatherlite.ads.UtilAds;
import com.app.liveweatherlite.application.LiveWeatherApp;
import com.app.liveweatherlite.model.MeteoHistory;
import com.app.liveweatherlite.util.InfosWrapper;
import com.app.liveweatherlite.util.ScreenNames;
import com.app.liveweatherlite.util.Util;
import com.app.liveweatherlite.util.sun.GeoLocation;
import com.app.liveweatherlite.views.MapHistoryView;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Activity to display the weather of the cities in the world
 * 
 */
public class MapHistoryActivity extends AppCompatActivity {
	/**
	 * The same id must be used by showDialog, onCreateDialog and onPrepareDialog, or the dialog is
	 * never built or filled.
	 */
	private static final int DIALOG_CITY_ID = 252525;
	/**
	 * One list is reused for the activity's lifetime; loadCities empties it before refilling, so
	 * repeated resumes do not duplicate entries.
	 */
	private ArrayList<MeteoHistory> cities = new ArrayList<MeteoHistory>();
	private MapHistoryView mapHistoryView;
	private InterstitialAd interstitialAd;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.map_history);

		// request for the interstitial ad
		configureInterstitialAd();

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		setupViews();
		mapHistoryView.setMapHistoryActivity(this);
		// The value read here is discarded; onResume reads the extra again and uses it.
		getIntent().getBooleanExtra("MAP_HISTORY_TYPE", true);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// A missing extra defaults to true, which selects the hottest array.
		boolean isTempHot = getIntent().getBooleanExtra("MAP_HISTORY_TYPE", true);
	    loadCities(isTempHot);
		displayCities();
        sendScreenView(this);
        manageInterstitialAd();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The menu is empty, so the only action-bar item handled is the home button below.
		getMenuInflater().inflate(R.menu.empty_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
		case android.R.id.home:
			Intent upIntent = new Intent(this, HistoryActivity.class);
			if (NavUtils.shouldUpRecreateTask(this, upIntent)) {
				// This activity is NOT part of this app's task, so create a new task
				// when navigating up, with a synthesized back stack.
				TaskStackBuilder.from(this)
						// Add all of this activity's parents to the back stack
						.addNextIntent(upIntent)
						// Navigate up to the closest parent
						.startActivities();
				finish();
			} else {
				// This activity is part of this app's task, so simply
				// navigate up to the logical parent activity.
				NavUtils.navigateUpTo(this, upIntent);
			}
			break;
		default:
			result = super.onOptionsItemSelected(item);
			break;
		}
		return result;
	}

	private void configureInterstitialAd() {
		// request for interstitial ad
		if (!InfosWrapper.isGooglePro()) {
			interstitialAd = new InterstitialAd(this);
			interstitialAd.setAdUnitId(getString(R.string.interstitial_ad_unit));
			// Only this first load passes false; the reload after an ad is shown passes true.
			loadInterstitialAd(false);
		}
	}

	private void loadInterstitialAd(boolean renew) {
		// request new Ad
		UtilAds.init(getApplicationContext(), renew);
		AdRequest adRequest = new AdRequest.Builder().build();
		// request for new interstitial ad
		interstitialAd.loadAd(adRequest);
	}

	private void manageInterstitialAd() {
		manageInterstitialAd(true);
	}

	private void manageInterstitialAd(boolean show) {
		if (!InfosWrapper.isGooglePro()) {
			Context applicationContext = getApplicationContext();
			// The counter goes up on every call, even offline or when no ad is loaded, so it
			// counts screen events rather than shown ads.
			UtilAds.incCounter(applicationContext);
			if (UtilAds.mustBeDisplayed(applicationContext) && show && Util.isConnected(applicationContext)) {
				// The ad is null if configureInterstitialAd built none.
				if (interstitialAd != null) {
					// show the ad if it is loaded, then renew it
					if (interstitialAd.isLoaded()) {
						interstitialAd.show();
						// The shown ad is spent, so a new request is made at once to have one
						// ready for the next eligible call.
						loadInterstitialAd(true);
					}
				}
			}

		}
	}

	private void loadCities(boolean isTempHot) {
		// Clearing first keeps a switch between hottest and coldest from mixing both sets.
		cities.clear();
		String[] datas = this.getResources().getStringArray(isTempHot ? R.array.hottest : R.array.coldest);
		for (String city : datas) {
			// format: name;latitude;longitude;date;temperature;details
			String[] values = city.split(";");
			GeoLocation gl = new GeoLocation(values[0], Double.valueOf(values[1]), Double.valueOf(values[2]));
			// The name field serves as both the location name and the city name.
			MeteoHistory meteo = new MeteoHistory(values[0], gl , values[3], values[4], values[5]);
			cities.add(meteo);
		}
	}

	private void setupViews() {
		mapHistoryView = (MapHistoryView) findViewById(R.id.mapHistory);
	}

	/**
	 * Display the cities in the screen
	 */
	private void displayCities() {
		// An empty list leaves the view's previous cities in place.
		if (cities != null && !cities.isEmpty()) {
			mapHistoryView.setMeteos(cities);
		}
	}

	@SuppressWarnings("deprecation")
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case DIALOG_CITY_ID:
			dialog = createCityDialog();
			break;
		// Unknown ids return null.
		default:
			break;
		}
		return dialog;
	}

	@Override
	@SuppressWarnings("deprecation")
	protected void onPrepareDialog(int id, Dialog dialog, Bundle bundle) {
		super.onPrepareDialog(id, dialog, bundle);
		MeteoHistory meteo = (MeteoHistory) bundle.getSerializable("meteo");
		// If the bundle holds no entry, the dialog keeps whatever values it showed last.
		if (id == DIALOG_CITY_ID && meteo != null) {
				// fill the dialog with our meteo
				Context context = this.getApplicationContext();

				HashMap<String, String> mapColors = Util.getColorsFromPreferences(context);
				int mainTextColor = Color.parseColor(mapColors.get("textColor"));
				int secondTextColor = Color.parseColor(mapColors.get("secondTextColor"));

				// day label
				TextView dayTextView = (TextView) dialog.findViewById(R.id.day);
				// The parsed date is formatted as a long day name and its first letter
				// capitalized.
				String temp = Util.capitalize(Util.DAY_LONG_FORMATTER.format(meteo.getParsedDate()));
				dayTextView.setText(temp);
				dayTextView.setTextColor(mainTextColor);

				// A degree sign is appended to the raw temperature before it is converted to the
				// user's preferred unit.
				temp = meteo.getTemperature() + "\u00b0";
				temp = Util.getTemperatureInPreferredUnit(context, temp, true);

				TextView tempTextView = (TextView) dialog.findViewById(R.id.temp);
				tempTextView.setText(temp);
				tempTextView.setTextColor(mainTextColor);

				//condition
				TextView conditionTextView = (TextView) dialog.findViewById(R.id.details);
				conditionTextView.setText(meteo.getDetails() + " ");
				conditionTextView.setTextColor(secondTextColor);

				// city label
				TextView cityTextView = (TextView) dialog.findViewById(R.id.city);
				cityTextView.setText(meteo.getCity());
				cityTextView.setTextColor(mainTextColor);

		}
	}

	@SuppressWarnings("deprecation")
	private Dialog createCityDialog() {
		Dialog dialog = new Dialog(this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.city_history);
		// A tap outside the dialog dismisses it.
		dialog.setCanceledOnTouchOutside(true);
		WindowManager.LayoutParams wmlp = dialog.getWindow().getAttributes();
		// 320 dp is converted to pixels for the current screen density, and the width is set on
		// the window's layout attributes.
		wmlp.width = (int) Util.dpiToPixels(this.getApplicationContext(), 320.0F);
		return dialog;
	}

	@SuppressWarnings("deprecation")
	public void displayMeteoHistory(MeteoHistory meteo) {
		Bundle bundle = new Bundle();
		bundle.putSerializable("meteo", meteo);
		// The entry travels in the Bundle rather than a field, so onPrepareDialog gets the tapped
		// city each time the dialog is shown.
		showDialog(DIALOG_CITY_ID, bundle);
	}

	/**
	 * A screen view named MAP_HISTORY is sent from onResume, so each return to this screen counts
	 * again.
	 */
	@SuppressWarnings("deprecation")
	protected void sendScreenView(final Activity context) {
		// Get tracker.
		Tracker t = ((LiveWeatherApp) context.getApplication()).getTracker(
				LiveWeatherApp.TrackerName.APP_TRACKER);
		// Set screen name.
		t.setScreenName(ScreenNames.MAP_HISTORY);
		// Send a screen view.
		t.send(new HitBuilders.AppViewBuilder().build());
	}

}
