package com.app.liveweatherlite.activities;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v4.app.TaskStackBuilder;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.app.liveweatherlite.R;
import com.app.liveweatherlite.ads.UtilAds;
import com.app.liveweatherlite.application.LiveWeatherApp;
import com.app.liveweatherlite.model.CurrentConditions;
import com.app.liveweatherlite.model.ForecastConditions;
import com.app.liveweatherlite.model.Meteo;
import com.app.liveweatherlite.util.InfosWrapper;
import com.app.liveweatherlite.util.ScreenNames;
import com.app.liveweatherlite.util.Util;
import com.app.liveweatherlite.util.UtilIcons;
import com.app.liveweatherlite.views.MapCountryView;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;
import java.util.List;

/**
 * Activity to display the weather of the country
 * 
 */
public class MapCountryActivity extends AppCompatActivity {
	/**
	 * Id handed to showDialog and matched in onCreateDialog and onPrepareDialog. The dialog is
	 * built once for this id and then refilled for every city shown.
	 */
	public static final int DIALOG_CITY_ID = 818818;
	private ProgressBar progressBar;
	private MapCountryView mapCountryView;
	/**
	 * -1 means not yet read. configureMapCountryView treats all three ids at -1 plus null cities
	 * as a fresh start.
	 */
	private int drawableCountryId = -1;
	private int arrayCountryId = -1;
	private int nameCountryId = -1;
	private String cities[];
	private InterstitialAd interstitialAd;
	/**
	 * Meteo of the last city shown in the dialog, kept for the details button and for saved state.
	 */
	private Meteo meteo;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.map_country);

		// request for the interstitial ad
		configureInterstitialAd();

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		setupViews();
		mapCountryView.setMapCountryActivity(this);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every resume, but the cities are fetched only on a fresh start, so coming back
		// re-applies the title and drawable without a new load.
		configureMapCountryView();
        sendScreenView(this);
		// show the interstitial ad if needed
		manageInterstitialAd();
	}

	private void configureMapCountryView() {
		// Nothing is reconfigured while the progress bar is visible; only a GONE bar lets the view
		// be set up.
		if (progressBar.getVisibility() == View.GONE) {
			boolean needToLoadCities = false;
			// get the map id from the intent only if it's a fresh start
			if (drawableCountryId == -1 && arrayCountryId == -1 && nameCountryId == -1 && cities == null) {
				// Missing extras fall back to the France map, its city array and its name.
				Intent intent = getIntent();
				drawableCountryId = intent.getIntExtra("countryDrawable",
						R.drawable.map_france);
				arrayCountryId = intent.getIntExtra("arrayCountry", R.array.france);
				nameCountryId = intent.getIntExtra("nameCountry", R.string.map_france);
				// get the list of cities
				cities = getResources().getStringArray(arrayCountryId);
				// After a restore the ids and cities are already set, so this stays false and no
				// fetch starts.
				needToLoadCities = true;
			}

			// set the title
			setTitle(nameCountryId);
			// display the drawable
			mapCountryView.setCountryDrawable(drawableCountryId);
			// set the cities
			mapCountryView.setCities(cities);
			if (needToLoadCities) {
				// ask to the backend to retrieves meteos for the cities
				mapCountryView.loadMeteoForCities();
			}
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.map_country_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Every handled item returns true; only unknown items go to the superclass.
		boolean result = true;
		switch (item.getItemId()) {
		case R.id.refreshMapCountry:
			// Refresh fetches again even though the cities were already loaded. Each display
			// switch below also counts toward the interstitial.
			mapCountryView.loadMeteoForCities();
			// show the interstitial ad if needed after loading meteo
			manageInterstitialAd();
			break;
		case android.R.id.home:
			Intent upIntent = new Intent(this, WorldMeteoActivity.class);
			if (NavUtils.shouldUpRecreateTask(this, upIntent)) {
				// This activity is NOT part of this app's task, so create a new task
				// when navigating up, with a synthesized back stack.
				TaskStackBuilder.from(this)
						// Add all of this activity's parents to the back stack
						.addNextIntent(upIntent)
						// Navigate up to the closest parent
						.startActivities();
				// Finish so this activity is not left under the synthesized stack.
				finish();
			} else {
				// This activity is part of this app's task, so simply
				// navigate up to the logical parent activity.
				NavUtils.navigateUpTo(this, upIntent);
			}
			break;
		case R.id.showMeteoCountry:
			mapCountryView.showMeteo();
			manageInterstitialAd();
			break;
		case R.id.showWindCountry:
			mapCountryView.showWind();
			manageInterstitialAd();
		    break;
		case R.id.showTempCountry:
			mapCountryView.showTemp();
			manageInterstitialAd();
			break;
		default:
			result = super.onOptionsItemSelected(item);
			break;
		}
		return result;
	}

	@Override
	@SuppressWarnings("deprecation")
	protected Dialog onCreateDialog(int id) {
		// Stays null for any other id.
		Dialog dialog = null;
		switch (id) {
		case DIALOG_CITY_ID:
			dialog = createCityDialog();
			break;
		default:
			break;
		}
		return dialog;
	}

	@Override
	@SuppressWarnings("deprecation")
	protected void onPrepareDialog(int id, Dialog dialog, Bundle bundle) {
		super.onPrepareDialog(id, dialog, bundle);
		// This local shadows the field; both hold the Meteo passed to displayMeteo.
		Meteo meteo = (Meteo) bundle.getSerializable("meteo");
		if (id == DIALOG_CITY_ID) {
			if (meteo != null && meteo.getCurrentConditions() != null) {
				// fill the dialog with our meteo
				CurrentConditions currentConditions = meteo.getCurrentConditions();
				Context context = this.getApplicationContext();
				HashMap<String, String> mapColors = Util.getColorsFromPreferences(context);
				// Color.parseColor throws IllegalArgumentException if the stored string is not a
				// valid color.
				int mainTextColor = Color.parseColor(mapColors.get("textColor"));
				int secondTextColor = Color.parseColor(mapColors.get("secondTextColor"));


				// day label
				TextView dayTextView = (TextView) dialog.findViewById(R.id.day);
				dayTextView.setText(currentConditions.getDayOfWeekLong());
				dayTextView.setTextColor(mainTextColor);

				//image
				Integer iconId = UtilIcons.icon(currentConditions.getIcon());
				// decodeResource returns null when the resource cannot be decoded, which sends the
				// code into the forecast fallback below.
				Bitmap bitmapTemp = BitmapFactory.decodeResource(this.getResources(), iconId);

				String temp = currentConditions.getTemperatureInPreferredUnitWithUnit(context);
				String condition = currentConditions.getCondition();

				// if the meteo could not be updated and the image is null, we get the first forecast conditions image
				if (bitmapTemp == null || temp == null || temp.length() < 2 || condition == null || "".equals(condition)) {
					// get forecast for the first day
					List<ForecastConditions> listFC = meteo.getForecastConditionses();
					// The fallback needs a forecast in the list. Each missing field is
					// replaced on its own, and the others keep the current values.
					if (listFC != null && listFC.size() > 0) {
						ForecastConditions firstFC = listFC.get(0);
						if (bitmapTemp == null) {
							bitmapTemp = Util.getBitmapFromPath(this.getApplicationContext(), firstFC.getIcon());
						}
						if (temp == null || temp.length() < 2) {
							temp = firstFC.getHighTemperatureInPreferredUnit(context);
						}
						if (condition == null || "".equals(condition)) {
							condition = firstFC.getCondition();
						}
					}
				}
				// bitmapTemp can still be null here, which leaves the image empty.
				final ImageView imageView = (ImageView) dialog.findViewById(R.id.img);
				imageView.setImageBitmap(bitmapTemp);

				//temp
				TextView tempTextView = (TextView) dialog.findViewById(R.id.temp);
				tempTextView.setText(temp);
				tempTextView.setTextColor(mainTextColor);

				//condition
				TextView conditionTextView = (TextView) dialog.findViewById(R.id.condition);
				conditionTextView.setText(condition + " ");
				conditionTextView.setTextColor(secondTextColor);

				// city label
				TextView cityTextView = (TextView) dialog.findViewById(R.id.city);
				cityTextView.setText(meteo.getCity());
				cityTextView.setTextColor(mainTextColor);

				Button showDetailsButton = (Button) dialog.findViewById(R.id.showDetails);
				// The listener reads the meteo field, not this dialog's bundle, so it opens
				// whichever city displayMeteo stored last.
				showDetailsButton.setOnClickListener(showDetailsClickListener);
			}
		}
	}

	private View.OnClickListener showDetailsClickListener = new View.OnClickListener() {
	    @Override
	    public void onClick(View v) {
	    	// Does nothing until a city has been shown or restored.
	    	if (meteo != null) {
		    	Intent toMeteoActivity = new Intent(getApplicationContext(), MeteoActivity.class);
				toMeteoActivity.putExtra("meteo", meteo);
				startActivity(toMeteoActivity);
	    	}
	    }
	};

	/**
	 * Pro builds never create the ad, so interstitialAd stays null.
	 */
	private void configureInterstitialAd() {
		// request for interstitial ad
		if (!InfosWrapper.isGooglePro()) {
			interstitialAd = new InterstitialAd(this);
			interstitialAd.setAdUnitId(getString(R.string.interstitial_ad_unit));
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
		// The no-argument form always passes true, so only the counter and connectivity decide.
		manageInterstitialAd(true);
	}

	private void manageInterstitialAd(boolean show) {
		if (!InfosWrapper.isGooglePro()) {
			Context applicationContext = getApplicationContext();
			// The counter goes up on every call, even when the ad is not loaded or the device is
			// offline.
			UtilAds.incCounter(applicationContext);
			if (UtilAds.mustBeDisplayed(applicationContext) && show && Util.isConnected(applicationContext)) {
				if (interstitialAd != null) {
					// show the ad if it is loaded, then renew it
					if (interstitialAd.isLoaded()) {
						interstitialAd.show();
						// A new request follows each display, since an interstitial must be loaded
						// again after it has been shown.
						loadInterstitialAd(true);
					}
				}
			}

		}
	}

	@SuppressWarnings("deprecation")
	private Dialog createCityDialog() {
		Dialog dialog = new Dialog(this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.city_meteo);
		dialog.setCanceledOnTouchOutside(true);
		// Only the width is set, 300 dp converted to pixels; the height follows the layout.
		WindowManager.LayoutParams wmlp = dialog.getWindow().getAttributes();
		wmlp.width = (int) Util.dpiToPixels(this.getApplicationContext(), 300.0F);
		return dialog;
	}

	private void setupViews() {
		progressBar = (ProgressBar) findViewById(R.id.progressBar);
		mapCountryView = (MapCountryView) findViewById(R.id.mapCountry);
	}

	public ProgressBar getProgressBar() {
		return progressBar;
	}

	@SuppressWarnings("deprecation")
	public void displayMeteo(Meteo meteo) {
		// Kept in the field so the details button and onSaveInstanceState still have it after the
		// dialog closes.
		this.meteo = meteo;
		Bundle bundle = new Bundle();
		bundle.putSerializable("meteo", meteo);
		// showDialog builds the dialog through onCreateDialog only the first time, then calls
		// onPrepareDialog with this bundle on every show.
		showDialog(DIALOG_CITY_ID, bundle);
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// Runs after onCreate and before onResume, so configureMapCountryView finds the ids set
		// and skips both the intent and the fetch.
		meteo = (Meteo) savedInstanceState.getSerializable("meteo");
		drawableCountryId = savedInstanceState.getInt("countryDrawable");
		arrayCountryId = savedInstanceState.getInt("arrayCountry");
		nameCountryId = savedInstanceState.getInt("nameCountry");
		cities = savedInstanceState.getStringArray("cities");
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// If this runs before the ids were read, the -1 values and null cities are saved, and the
		// restore again counts as a fresh start.
		outState.putInt("countryDrawable", drawableCountryId);
		outState.putInt("arrayCountry", arrayCountryId);
		outState.putInt("nameCountry", nameCountryId);
		outState.putStringArray("cities", cities);
		outState.putSerializable("meteo", meteo);
		super.onSaveInstanceState(outState);
	}

	@SuppressWarnings("deprecation")
	protected void sendScreenView(final Activity context) {
		// Get tracker.
		Tracker t = ((LiveWeatherApp) context.getApplication()).getTracker(
				LiveWeatherApp.TrackerName.APP_TRACKER);
		// Set screen name.
		t.setScreenName(ScreenNames.MAP_COUNTRY);
		// Send a screen view.
		t.send(new HitBuilders.AppViewBuilder().build());
	}

}
