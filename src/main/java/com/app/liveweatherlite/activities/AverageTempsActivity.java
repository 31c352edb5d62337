/*
 * Shows twelve months of paired values for one city, received from HistoryActivity through the
 * "#city#" and "RawData" intent extras. onCreate inflates the layout, prepares the interstitial
 * and looks up the views. onResume then applies the preference colors, splits the raw string into
 * month pairs for AverageTempsView, logs an analytics screen view and may show the interstitial.
 * Up navigation returns to HistoryActivity. setupViews must run before onResume, because the color
 * and data steps write to the views it finds.
 */
package com.app.liveweatherlite.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v4.app.TaskStackBuilder;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import com.app.liveweatherlite.R;
import com.app.liveweatherlite.ads.UtilAds;
import com.app.liveweatherlite.application.LiveWeatherApp;
import com.app.liveweatherlite.util.InfosWrapper;
import com.app.liveweatherlite.util.ScreenNames;
import com.app.liveweatherlite.util.Util;
import com.app.liveweatherlite.views.AverageTempsView;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;
import java.util.HashMap;

public class AverageTempsActivity extends AppCompatActivity {
  /**
   * Number of months; the raw string holds one block of this many fields followed by a second
   * block of the same size.
   */
  private final static int NUMBER_OF_MONTHS = 12;
  private AverageTempsView averageTempsView;
  private TextView cityTxt;
  private InterstitialAd interstitialAd;

  /** Called when the activity is first created. */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.average_history);
    configureInterstitialAd();
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    setupViews();
  }

  protected void onResume() {
    super.onResume();
    applyColorsFromPrefs();
    // The extras are read on every resume, not only on creation, so colors and data are applied
    // again each time the screen comes back.
    String city = getIntent().getStringExtra("#city#");
    String rawData = getIntent().getStringExtra("RawData");
    initData(city, rawData);
    sendScreenView(this);
    manageInterstitialAd();
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.empty_menu, menu);
    return super.onCreateOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean dispatched;
    switch (item.getItemId()) {
      case android.R.id.home:
        Intent upIntent = new Intent(this, HistoryActivity.class);
        if (NavUtils.shouldUpRecreateTask(this, upIntent)) {
          // This activity is NOT part of this app's task, so create a new task
          // when navigating up, with a synthesized back stack.
          TaskStackBuilder.from(this)
                  .addNextIntent(upIntent)
                  // Navigate up to the closest parent
                  .startActivities();

          this.finish();
        } else {
          // This activity is part of this app's task, so simply
          // navigate up to the logical parent activity.
          NavUtils.navigateUpTo(this, upIntent);
        }
        dispatched = true;
        break;
      default:
        dispatched = super.onOptionsItemSelected(item);
        break;
    }
    return dispatched;
  }

  /**
   * Pro builds skip this step and leave interstitialAd null, which the null check in
   * manageInterstitialAd handles.
   */
  private void configureInterstitialAd() {
    if (!InfosWrapper.isGooglePro()) {
      interstitialAd = new InterstitialAd(this);
      interstitialAd.setAdUnitId(this.getString(R.string.interstitial_ad_unit));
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
   * Every call counts toward the ad schedule. The ad is shown only when UtilAds says it is due,
   * the device is online and an ad has finished loading. After showing, a fresh ad is requested
   * with renew set to true.
   */
  private void manageInterstitialAd(boolean canWeDisplayAd) {
    if (!InfosWrapper.isGooglePro()) {
      Context context = getApplicationContext();
      UtilAds.incCounter(context);
      boolean mustBeDisplayed = UtilAds.mustBeDisplayed(context);
      if (mustBeDisplayed && canWeDisplayAd && Util.isConnected(context) && interstitialAd != null
              && interstitialAd.isLoaded()) {
        interstitialAd.show();
        this.loadInterstitialAd(true);
      }
    }
  }

  private void setupViews() {
    averageTempsView = (AverageTempsView) findViewById(R.id.averageTemps);
    cityTxt = (TextView) findViewById(R.id.city);
  }

  /**
   * Pairs field i with field i + 12: month 0 gets data[0] and data[12], and month 11 gets data[11]
   * and data[23], so rawData must split into at least 24 fields. If either extra is missing,
   * nothing changes.
   */
  private void initData(String city, String rawData) {
    if (city != null && rawData != null) {
      ArrayList<String[]> annualConditions = new ArrayList<String[]>();
      String[] data = rawData.split(";");
      for (int i = 0; i < NUMBER_OF_MONTHS; i++) {
        annualConditions.add(new String[] {data[i], data[i + NUMBER_OF_MONTHS]});
      }
      cityTxt.setText(city);
      averageTempsView.setAnnualConditions(annualConditions);
    }
  }

  /**
   * Colors are stored as strings in preferences and go through Color.parseColor, which throws on
   * an unparsable value. The city text uses the main color, and the chart uses both colors.
   */
  private void applyColorsFromPrefs() {
    HashMap<String, String> mapColors = Util.getColorsFromPreferences(getApplicationContext());
    int mainTextColor = Color.parseColor(mapColors.get("textColor"));
    int secondTextColor = Color.parseColor(mapColors.get("secondTextColor"));
    cityTxt.setTextColor(mainTextColor);
    if (averageTempsView != null) {
      averageTempsView.applyTextColor(mainTextColor, secondTextColor);
    }
  }

  /**
   * Sends one app-view hit, tagged with the average-temperatures screen name, to the app-wide
   * tracker.
   */
  protected void sendScreenView(Activity context) {
    Tracker t = ((LiveWeatherApp) context.getApplication()).getTracker(
            LiveWeatherApp.TrackerName.APP_TRACKER);
    t.setScreenName(ScreenNames.AVERAGE_TEMPS);
    t.send(new HitBuilders.AppViewBuilder().build());
  }
}
