/*
 * Shows a world map of weather for the cities saved in the database and lets the user refresh it
 * or add a city. onCreate binds the MapWorldView, hands it this activity, and then reads the saved
 * cities. A full load goes to the view only when the last update is out of date; otherwise a
 * WaitAsyncTask runs against the progress bar for 1500 ms. A city added through the dialog is
 * written to the database and fetched on its own by a WorldMapCityMeteoLoader, which is given this
 * activity and its public progress, error, publish and display methods. Interstitial ads are set
 * up only in non-pro builds, and the shared ad counter rises on each resume and menu action.
 */
package com.app.liveweatherlite.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v4.app.TaskStackBuilder;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.app.liveweatherlite.R;
import com.app.liveweatherlite.ads.UtilAds;
import com.app.liveweatherlite.application.LiveWeatherApp;
import com.app.liveweatherlite.loaders.WorldMapCityMeteoLoader;
import com.app.liveweatherlite.model.Meteo;
import com.app.liveweatherlite.util.InfosWrapper;
import com.app.liveweatherlite.util.ScreenNames;
import com.app.liveweatherlite.util.Util;
import com.app.liveweatherlite.util.WaitAsyncTask;
import com.app.liveweatherlite.views.MapWorldView;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;
import java.util.Date;

public class MapWorldActivity extends AppCompatActivity {

	/**
	 * Cities last read from the database by loadMeteos, replaced on every load or refresh.
	 */
	private ArrayList<String> cities;

	private MapWorldView mapWorldView;

	private ProgressBar progressBar;

	/**
	 * Time of the last full map load, null until then; it is set only when the map view is
	 * actually asked to load.
	 */
	private Date lastUpdate;

	private InterstitialAd interstitialAd;

	/**
	 * Id passed to showDialog for the add-city menu item and matched in onCreateDialog.
	 */
	public static final int DIALOG_ADD_CITY_ID = 525252;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.map_world);

		// Must run before the first resume so manageInterstitialAd finds the ad object, or null in
		// pro builds.
		configureInterstitialAd();

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		setupViews();

		// The map view gets its activity before loadMeteos asks it to load.
		mapWorldView.setMapWorldActivity(this);

		loadMeteos();

	}

	@Override
	protected void onResume() {
		super.onResume();
		sendScreenView(this);
		manageInterstitialAd();
	}

	/**
	 * In pro builds the ad stays null, and every later ad call is skipped by the same pro check.
	 */
	private void configureInterstitialAd() {
		if (!InfosWrapper.isGooglePro()) {
			interstitialAd = new InterstitialAd(this);
			interstitialAd.setAdUnitId(getString(R.string.interstitial_ad_unit));
			loadInterstitialAd(false);
		}
	}

	private void loadInterstitialAd(boolean renew) {
		UtilAds.init(getApplicationContext(), renew);
		AdRequest adRequest = new AdRequest.Builder().build();
		interstitialAd.loadAd(adRequest);
	}

	private void manageInterstitialAd() {
		manageInterstitialAd(true);
	}

	/**
	 * The counter goes up on every call, even when nothing is shown. The ad appears only when
	 * UtilAds allows it, show is true, the device is connected and an ad has finished loading; a
	 * new one is then requested with renew set to true.
	 */
	private void manageInterstitialAd(boolean show) {

		if (!InfosWrapper.isGooglePro()) {

			final Context context = getApplicationContext();

			UtilAds.incCounter(context);
			if (UtilAds.mustBeDisplayed(context) && show && Util.isConnected(context) && interstitialAd != null && interstitialAd.isLoaded()) {
				interstitialAd.show();
				loadInterstitialAd(true);
			}

		}
	}

	@SuppressLint("NewApi")
	private void loadMeteos() {

		cities = Util.getCitiesFromDB(getApplicationContext());

		if (cities != null && cities.size() > 0) {

			// A refresh inside the freshness window does not reload anything; it only runs the
			// 1500 ms wait task on the progress bar, so the map keeps its current data.
			if (Util.isLastUpdateOutOfDate(lastUpdate)) {

				mapWorldView.loadMeteos(cities);
				lastUpdate = new Date();

			} else {
				WaitAsyncTask wait = new WaitAsyncTask(progressBar, 1500);
				// From Honeycomb on, plain execute runs tasks one at a time on a shared serial
				// executor; the thread pool lets this task run alongside others.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					wait.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				} else {
					wait.execute();
				}
			}

		} else {
			// With no saved city nothing loads, so the spinner is hidden here instead.
			progressBar.setVisibility(View.GONE);
		}

	}

	private void setupViews() {
		progressBar = (ProgressBar) findViewById(R.id.progressBar);
		mapWorldView = (MapWorldView) findViewById(R.id.mapWorld);
	}

	public ProgressBar getProgressBar() {
		return progressBar;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();

		inflater.inflate(R.menu.map_world_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean retour = true;
		final Context context = getApplicationContext();
		UtilAds.incCounter(context);
		switch (item.getItemId()) {
			// Respond to the action bar's Up/Home button
			case android.R.id.home:
				Intent upIntent = new Intent(this, MeteoActivity.class);
				if (NavUtils.shouldUpRecreateTask(this, upIntent)) {
					// This activity is NOT part of this app's task, so create a
					// new task
					// when navigating up, with a synthesized back stack.
					TaskStackBuilder.from(this)
							// Add all of this activity's parents to the back
							// stack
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
			case R.id.refreshMapWorld:
				loadMeteos();
				break;
			case R.id.addMenu:
				// The dialog is built once by onCreateDialog and reused on later calls, which is
				// why the add button clears the text field.
				showDialog(DIALOG_ADD_CITY_ID);
				break;
			default:
				retour = super.onOptionsItemSelected(item);
				break;
		}

		return retour;
	}

	private Dialog createAddCityDialog() {

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		LayoutInflater inflater = LayoutInflater.from(this);

		View dialogLayout = inflater.inflate(R.layout.addcommentdialog, (ViewGroup) findViewById(R.id.dialogLayoutRoot));
		final AutoCompleteTextView commentText = (AutoCompleteTextView) dialogLayout.findViewById(R.id.commentText);

		final ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_dropdown_item_1line, getResources().getStringArray(
				R.array.world_cities));
		commentText.setAdapter(adapter);

		// Not cancelable, so only the two buttons close the dialog.
		builder.setMessage(getString(R.string.create_city_title))
				.setCancelable(false)
				.setPositiveButton(getString(R.string.add), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						String newCity = Util.capitalize(commentText.getText().toString().trim());

						// Input that is blank after trimming adds nothing but still closes the
						// dialog.
						if (!"".equals(newCity)) {
							Util.addCityInDB(getApplicationContext(), newCity);
							commentText.setText("");
							// Only the new city is fetched, not the whole list, and lastUpdate is
							// left unchanged.
							loadMeteoForCity(newCity);
						}

						dialog.cancel();
					}
				})
				.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				})
				.setView(dialogLayout);

		return builder.create();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Any id other than the add-city one returns null.
		Dialog dialog = null;
		switch (id) {
			case DIALOG_ADD_CITY_ID: {
				dialog = createAddCityDialog();
			}
			break;
		}

		return dialog;
	}

	/**
	 * Fetches a single city's weather on a background loader; a null city does nothing.
	 */
	@SuppressLint("NewApi")
	private void loadMeteoForCity(String city) {
		if (city != null) {
			WorldMapCityMeteoLoader loader = new WorldMapCityMeteoLoader(this);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				loader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[] { city });
			} else {
				loader.execute(city);
			}
		}
	}

	public void showProgressBar() {
		progressBar.setVisibility(View.VISIBLE);
	}

	public void hideProgressBar() {
		progressBar.setVisibility(View.GONE);
	}

	public void displayToastError(Exception e) {
		Toast.makeText(getApplicationContext(), R.string.request_error, Toast.LENGTH_SHORT).show();
	}

	/**
	 * An empty batch is dropped rather than forwarded to the map view.
	 */
	public void publishMeteo(Meteo... publishedMeteos) {
		if (publishedMeteos.length > 0) {
			mapWorldView.publishMeteo(publishedMeteos);
		}
	}

	/**
	 * Opens MeteoActivity with the weather under the "meteo" extra, so Meteo must be Serializable
	 * or Parcelable; a null meteo does nothing.
	 */
	public void displayMeteo(Meteo meteo) {

		if (meteo != null) {
			Intent toMeteoActivity = new Intent(this, MeteoActivity.class);
			toMeteoActivity.putExtra("meteo", meteo);
			startActivity(toMeteoActivity);
		}

	}

	/**
	 * Reports this screen to the app tracker under the map-world screen name on each resume.
	 */
	protected void sendScreenView(Activity context) {
		// Get tracker.
		Tracker t = ((LiveWeatherApp) context.getApplication()).getTracker(LiveWeatherApp.TrackerName.APP_TRACKER);

		// Set screen name.
		t.setScreenName(ScreenNames.MAP_WORLD);

		// Send a screen view.
		t.send(new HitBuilders.AppViewBuilder().build());

	}

}
