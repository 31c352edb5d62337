/*
 * Settings screen built from the preferences XML, with an optional banner ad and the app's info
 * links. onCreate adds a smart banner only when the layout's ad container exists and is not gone.
 * It then wires the listeners and drops the ads category unless the build is a non-pro Google one.
 * The change listener serves the two text colors and the temperature unit, while the click
 * listener dispatches by key to about, rate, other apps, website, contact and the pro market link;
 * both raise the shared ad counter. The reset menu item sets the two colors back to their
 * defaults.
 */
package com.app.liveweatherlite.activities;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.afollestad.materialdialogs.MaterialDialog;
import com.app.liveweatherlite.R;
import com.app.liveweatherlite.ads.UtilAds;
import com.app.liveweatherlite.application.LiveWeatherApp;
import com.app.liveweatherlite.util.InfosWrapper;
import com.app.liveweatherlite.util.ScreenNames;
import com.app.liveweatherlite.util.Util;
import com.app.liveweatherlite.util.UtilInfos;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.rarepebble.colorpicker.ColorPreference;

public class PreferencesActivity extends AppCompatPreferenceActivity {

	private ColorPreference mainTextPref;

	private ColorPreference secondTextPref;

	private Button resetButton;

	private Preference othersPref;

	private Preference websitePref;

	private Preference ratePref;

	private Preference aboutPref;

	private Preference contactPref;

	private Preference removePref;

	/**
	 * Null when no banner container is shown, which is why each lifecycle method checks it before
	 * forwarding.
	 */
	private AdView adView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		addPreferencesFromResource(R.xml.preferences);
		setContentView(R.layout.list_preferences);

		RelativeLayout adLayout = (RelativeLayout) findViewById(R.id.adView);

		// Create the banner inside its container and load a request.
		if (adLayout != null && adLayout.getVisibility() != View.GONE) {
			adView = new AdView(this);
			adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
			adView.setAdSize(AdSize.SMART_BANNER);

			adLayout.addView(adView);

			// Initiate Ad
			AdRequest adRequest = new AdRequest.Builder()
					.build();
			adView.loadAd(adRequest);
		}

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		installPrefsListener();

		// Removes the ads category both for non-Google builds and for pro Google builds.
		if (!InfosWrapper.isGoogle() || InfosWrapper.isGooglePro()) {
			final PreferenceScreen preferenceScreen = getPreferenceScreen();
			final Preference p = findPreference("ads_cat");
			preferenceScreen.removePreference(p);
		}

	}

	@Override
	protected void onResume() {
		super.onResume();
		if (adView != null) {
			adView.resume();
		}
		sendScreenView(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		if (adView != null) {
			adView.pause();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (adView != null) {
			adView.destroy();
		}
	}

	/**
	 * Created with the instance, before onCreate runs, so installPrefsListener always has a
	 * listener to attach.
	 */
	private Preference.OnPreferenceChangeListener prefChangeListener = new Preference.OnPreferenceChangeListener() {
		@Override
		public boolean onPreferenceChange(Preference preference, Object newValue) {

			final String key = preference.getKey();

			// Only a unit change sets the static refresh flag in Util; color changes take the
			// summary branch instead.
			if ("temp_unit".equals(key)) {
				Util.FORCE_REFRESH_CACHE = true;
			} else {
				// Preference.setSummary ignores a value equal to the current one, so clearing it
				// first makes restoring the same summary redraw the row.
				final CharSequence summary = preference.getSummary();
				preference.setSummary("");
				preference.setSummary(summary);
			}

			final Context context = getApplicationContext();
			UtilAds.incCounter(context);

			// Returning true accepts every new value, so it is saved.
			return true;
		}
	};

	private Preference.OnPreferenceClickListener prefClickListener = new Preference.OnPreferenceClickListener() {

		@Override
		public boolean onPreferenceClick(Preference preference) {

			final Context context = getApplicationContext();
			UtilAds.incCounter(context);

			final String key = preference.getKey();

			// Keys are compared one by one; an unknown key does nothing but is still reported as
			// handled.
			if ("about".equals(key)) {

				showAbout();

			} else if ("others".equals(key)) {

				InfosWrapper.otherApps(context);

			} else if ("website".equals(key)) {

				UtilInfos.launchUrl(context, getString(R.string.website_url));

			} else if ("rate".equals(key)) {

				InfosWrapper.rate(context);

			} else if ("contact".equals(key)) {

				UtilInfos.contact(context);

			} else if ("remove_ads".equals(key)) {
				UtilInfos.launchMarketLink(context, getString(R.string.app_package_pro));
			}

			return true;
		}

	};

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.prefs_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean retour = true;
		final Context context = getApplicationContext();
		UtilAds.incCounter(context);
		switch (item.getItemId()) {
		// Respond to the action bar's Up/Home button
			case android.R.id.home:
				// Up simply closes this screen rather than building a parent intent.
				finish();
				break;
			case R.id.reset:
				resetValues();
				break;
			default:
				retour = super.onOptionsItemSelected(item);
				break;
		}
		return retour;
	}

	/**
	 * Restores white for the main text color and light grey for the second.
	 */
	private void resetValues() {
		mainTextPref.setColor(Util.convertToColorInt("#FFFFFF"));
		secondTextPref.setColor(Util.convertToColorInt("#DDDDDD"));
	}

	/**
	 * Looks up each preference by key. "textColor", "secondTextColor", "temp_unit", "about",
	 * "website", "contact" and "remove_ads" are used without a null check and must exist in the
	 * XML, while "rate" and "others" may be absent.
	 */
	private void installPrefsListener() {

		mainTextPref = (ColorPreference) findPreference("textColor");
		mainTextPref.setOnPreferenceChangeListener(prefChangeListener);

		secondTextPref = (ColorPreference) findPreference("secondTextColor");
		secondTextPref.setOnPreferenceChangeListener(prefChangeListener);

		final ListPreference listTempPref = (ListPreference) findPreference("temp_unit");
		listTempPref.setOnPreferenceChangeListener(prefChangeListener);

		aboutPref = findPreference("about");
		aboutPref.setOnPreferenceClickListener(prefClickListener);

		ratePref = findPreference("rate");
		if (ratePref != null) {
			ratePref.setOnPreferenceClickListener(prefClickListener);
		}

		othersPref = findPreference("others");
		if (othersPref != null) {
			othersPref.setOnPreferenceClickListener(prefClickListener);
		}

		websitePref = findPreference("website");
		websitePref.setOnPreferenceClickListener(prefClickListener);

		contactPref = findPreference("contact");
		contactPref.setOnPreferenceClickListener(prefClickListener);

		removePref = findPreference("remove_ads");
		removePref.setOnPreferenceClickListener(prefClickListener);

	}

	private void showAbout() {
		new MaterialDialog.Builder(this)
				.title(R.string.about_title)
				.content(R.string.about_msg)
				.positiveText(android.R.string.ok)
				.show();
	}

	/**
	 * Sends a screen view under the preferences screen name on each resume.
	 */
	protected void sendScreenView(Activity context) {
		// Get tracker.
		Tracker t = ((LiveWeatherApp) context.getApplication()).getTracker(LiveWeatherApp.TrackerName.APP_TRACKER);

		// Set screen name.
		t.setScreenName(ScreenNames.PREFS);

		// Send a screen view.
		t.send(new HitBuilders.AppViewBuilder().build());

	}

}
