/*
 * Entry screen for historical data with three tappable sections: two open MapHistoryActivity in
 * hot or cold mode, and the third opens a searchable city list. City data comes from the
 * averageTemps string array, parsed in onCreate into dataCities, an insertion-ordered map from
 * city name to the rest of its raw fields. The list dialog is created through onCreateDialog,
 * refilled in onPrepareDialog each time it opens, and filtered by searchTextWatcher as the user
 * types. The values array is shared by the adapter and the item listener, so a tapped position
 * maps back to a city, whose raw string goes to AverageTempsActivity.
 */
package com.app.liveweatherlite.activities;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v4.app.TaskStackBuilder;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.app.liveweatherlite.R;
import com.app.liveweatherlite.ads.UtilAds;
import com.app.liveweatherlite.application.LiveWeatherApp;
import com.app.liveweatherlite.util.InfosWrapper;
import com.app.liveweatherlite.util.ScreenNames;
import com.app.liveweatherlite.util.Util;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;
import java.util.LinkedHashMap;

public class HistoryActivity extends AppCompatActivity {
  /**
   * Id passed to showDialog and matched in onCreateDialog.
   */
  private static final int DIALOG_CHOOSE_CITY_ID = 343434;
  private ListView list;
  private EditText searchCity;
  /**
   * City names currently shown in the list, in adapter order; onPrepareDialog and each filter
   * change replace this array.
   */
  private String[] values;
  private View hot;
  private View cold;
  private View average;
  /**
   * Keeps cities in resource order; a repeated city name overwrites the earlier data but keeps its
   * first position.
   */
  private LinkedHashMap<String, String> dataCities = new LinkedHashMap<String, String>();
  private AdView adView;
  private InterstitialAd interstitialAd;

  /** Called when the activity is first created. */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.history);
    RelativeLayout adLayout = (RelativeLayout) findViewById(R.id.adView);
    // The banner is built only when its container exists and is not GONE; otherwise adView stays
    // null and the lifecycle methods skip it.
    if (adLayout != null && adLayout.getVisibility() != View.GONE) {
      // Create the adView.
      adView = new AdView(this);
      adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
      adView.setAdSize(AdSize.SMART_BANNER);
      adLayout.addView(adView);

      // Initiate a generic request to load it with an ad.
      AdRequest adRequest = new AdRequest.Builder().build();
      adView.loadAd(adRequest);
    }
    this.configureInterstitialAd();
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    setupViews();
  }

  protected void onResume() {
    super.onResume();
    if (adView != null) {
      adView.resume();
    }
    sendScreenView(this);
    // Each resume counts toward the interstitial schedule and may show an ad.
    this.manageInterstitialAd();
  }

  @Override
  public void onPause() {
    super.onPause();
    if (adView != null) {
      adView.pause();
    }
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    if (adView != null) {
      adView.destroy();
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.history_menu, menu);
    return super.onCreateOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean dispatched;
    Intent intent;
    switch (item.getItemId()) {
      case android.R.id.home:
        Intent upIntent = new Intent(this, MeteoActivity.class);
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
      case R.id.world:
        intent = new Intent(this, WorldMeteoActivity.class);
        startActivity(intent);
        dispatched = true;
        break;
      default:
        dispatched = super.onOptionsItemSelected(item);
        break;
    }
    return dispatched;
  }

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
   * Every call counts toward the schedule. The ad is shown only when it is due, the device is
   * online and an ad is loaded, and it is renewed after showing.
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
    hot = findViewById(R.id.hotLayout);
    cold = findViewById(R.id.coldLayout);
    average = findViewById(R.id.averageLayout);
    hot.setOnClickListener(layoutsClickListener);
    cold.setOnClickListener(layoutsClickListener);
    average.setOnClickListener(layoutsClickListener);

    // The array is parsed once per activity instance, so dataCities is filled before any section
    // can be tapped.
    configureDataCities();
  }

  /**
   * Parse raw data from the averageTemps array resource. Each entry starts with the
   * city name followed by ';' and the city's raw data.
   */
  private void configureDataCities() {
    String[] datas = getResources().getStringArray(R.array.averageTemps);
    for (String data : datas) {
      // Splits at the first ';' only: "Paris;a;b" gives key "Paris" and value "a;b". An entry
      // without ';' makes indexOf return -1 and substring throw, so each entry needs one.
      int firstIndex = data.indexOf(';');
      String city = data.substring(0, firstIndex);
      dataCities.put(city, data.substring(firstIndex + 1));
    }
  }

  private View.OnClickListener layoutsClickListener = new View.OnClickListener() {

    @Override
    public void onClick(View view) {
      // Every tap on a section counts toward the ad schedule, even though no interstitial is shown
      // here.
      UtilAds.incCounter(getApplicationContext());
      if (view.getId() == R.id.averageLayout) {
        showDialog(DIALOG_CHOOSE_CITY_ID);
      } else {
        Intent intent = new Intent(getApplicationContext(), MapHistoryActivity.class);
        // The extra is true for the hot section and false for the cold one.
        intent.putExtra("MAP_HISTORY_TYPE", view.getId() == R.id.hotLayout);
        startActivity(intent);
      }
    }
  };

  private Dialog createListDialog() {
    final Dialog dialog = new Dialog(this);

    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
    dialog.setCanceledOnTouchOutside(true);
    dialog.setContentView(R.layout.city_average_element);
    list = (ListView) dialog.findViewById(R.id.list);
    // The listener and the watcher are attached once; later openings reuse this same dialog, list
    // and search field.
    list.setOnItemClickListener(listItemClickListener);
    searchCity = (EditText) dialog.findViewById(R.id.city_to_display);
    // No suggestions, filter text variation
    searchCity.setInputType(searchCity.getInputType() | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
            | InputType.TYPE_TEXT_VARIATION_FILTER);
    searchCity.addTextChangedListener(searchTextWatcher);
    // The width in the dialog window's attribute object is set to 300 dp converted to pixels.
    WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
    // Change size
    params.width = (int) Util.dpiToPixels(getApplicationContext(), 300f);

    return dialog;
  }

  @Override
  protected void onPrepareDialog(int id, final Dialog dialog, Bundle args) {
    // Runs before every showing: it refills the list with all cities and clears the search text.
    // Clearing the text fires searchTextWatcher, which rebuilds the same full list. With no
    // cities, the list and the field keep their previous state.
    super.onPrepareDialog(id, dialog, args);
    if (!dataCities.isEmpty()) {
      values = dataCities.keySet().toArray(new String[dataCities.size()]);
      ArrayAdapter<String> adapter =
              new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, values);
      list.setAdapter(adapter);
      searchCity.setText("");
    }
  }

  @Override
  protected Dialog onCreateDialog(int id) {
    final Dialog dialog;
    switch (id) {
      case DIALOG_CHOOSE_CITY_ID:
        dialog = createListDialog();
        break;
      default:
        // Unknown ids yield no dialog.
        dialog = null;
    }

    return dialog;
  }

  private AdapterView.OnItemClickListener listItemClickListener = new AdapterView.OnItemClickListener() {

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
      // The position is checked against values, the array the current adapter was built from, so
      // it refers to the filtered list on screen.
      if (values != null && position < values.length) {
        String city = values[position];
        String rawData = dataCities.get(city);
        Intent intent = new Intent(getApplicationContext(), AverageTempsActivity.class);
        intent.putExtra("#city#", city);
        // The raw data is the city entry without its name, which AverageTempsActivity splits on
        // ';'.
        intent.putExtra("RawData", rawData);
        startActivity(intent);
      }
    }
  };

  private TextWatcher searchTextWatcher = new TextWatcher() {

    @Override
    public void afterTextChanged(Editable s) {
      // list is null until the dialog has been created for the first time.
      if (list != null) {
        String val = s.toString();
        // Starts from all cities each time, so deleting characters widens the result again.
        values = dataCities.keySet().toArray(new String[dataCities.size()]);
        if (val.length() > 0) {
          // Here we simulate an auto complete by choosing values
          // starting by our filter
          ArrayList<String> partialValues = new ArrayList<String>();

          for (String city : values) {
            // Case-insensitive prefix match: "pa" keeps "Paris" but not "Nepal". An empty filter
            // skips this loop and shows every city.
            if (city.toLowerCase().startsWith(val.toLowerCase())) {
              partialValues.add(city);
            }
          }

          values = partialValues.toArray(new String[partialValues.size()]);
        }

        ArrayAdapter<String> adapter =
                new ArrayAdapter<String>(getApplicationContext(), android.R.layout
                        .simple_list_item_1, values);
        list.setAdapter(adapter);
      }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      // Nothing to do
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
      // Nothing to do
    }
  };

  /**
   * Sends one app-view hit with the history screen's name.
   */
  protected void sendScreenView(Activity context) {
    Tracker t = ((LiveWeatherApp) context.getApplication()).getTracker(
            LiveWeatherApp.TrackerName.APP_TRACKER);
    t.setScreenName(ScreenNames.HISTORY);
    t.send(new HitBuilders.AppViewBuilder().build());
  }
}
