/*
 * Serves as a hub screen that opens the city list, world map, history and help screens, and lets
 * the user pick a continent or country from a dialog to open the map screen for that region.
 * During setupViews, two static tables of resource-id triples are turned into maps keyed by each
 * region's localized name. The dialog's item listener looks the chosen name up in those maps to
 * build the intent extras. Both list dialogs share one layout: onPrepareDialog fills it for the
 * requested id and records in isCountryData which list is showing, and the item listener reads
 * that flag. A banner and an interstitial ad run alongside, and the interstitial counter is bumped
 * on resume, on menu actions and on button clicks.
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
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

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

import java.util.HashMap;

/**
 * 2 objectifs :
 * - 1 : proposer une liste des villes dont on a déjà consulté les données météo
 * - 2 : proposer la carte du monde, y compris avec l'accès par pays ou par continent, pour chercher une ville puis consulter les
 * données météo correspondantes.
 *
 */
public class WorldMeteoActivity extends AppCompatActivity {

    /**
     * Flat table of triples, one per country: the map drawable, the array resource passed on as
     * arrayCountry, and the string resource of the displayed name. The length must stay a multiple
     * of three, because configureCountriesObjects reads i, i+1 and i+2 on each step of three; the
     * 30 rows give 90 ints.
     */
    private static int[] resourcesForCountries = {
            R.drawable.map_france, R.array.france, R.string.map_france,
            R.drawable.map_germany,R.array.germany, R.string.map_germany,
            R.drawable.map_spain,R.array.spain, R.string.map_spain,
            R.drawable.map_italy,R.array.italy, R.string.map_italy,
            R.drawable.map_usa,R.array.usa, R.string.map_usa,
            R.drawable.map_russia,R.array.russia, R.string.map_russia,
            R.drawable.map_belgium,R.array.belgium, R.string.map_belgium,
            R.drawable.map_brazil,R.array.brazil, R.string.map_brazil,
            R.drawable.map_switzerland,R.array.switzerland, R.string.map_switzerland,
            R.drawable.map_united_kingdom,R.array.unitedKingdom, R.string.map_united_kingdom,
            R.drawable.map_india,R.array.india, R.string.map_india,
            R.drawable.map_ireland,R.array.ireland, R.string.map_ireland,
            R.drawable.map_hungary,R.array.hungary, R.string.map_hungary,
            R.drawable.map_austria,R.array.austria, R.string.map_austria,
            R.drawable.map_canada,R.array.canada, R.string.map_canada,
            R.drawable.map_china,R.array.china, R.string.map_china,
            R.drawable.map_greece,R.array.greece, R.string.map_greece,
            R.drawable.map_japan,R.array.japan, R.string.map_japan,
            R.drawable.map_netherland,R.array.netherland, R.string.map_netherland,
            R.drawable.map_romania,R.array.romania, R.string.map_romania,
            R.drawable.map_southkorea,R.array.southkorea, R.string.map_southkorea,
            R.drawable.map_argentina , R.array.argentina , R.string.map_argentina,
            R.drawable.map_algeria , R.array.algeria , R.string.map_algeria,
            R.drawable.map_australia , R.array.australia , R.string.map_australia,
            R.drawable.map_indonesia , R.array.indonesia , R.string.map_indonesia,
            R.drawable.map_morocco , R.array.morocco , R.string.map_morocco,
            R.drawable.map_pakistan , R.array.pakistan , R.string.map_pakistan,
            R.drawable.map_saudiarabia , R.array.saudiarabia , R.string.map_saudiarabia,
            R.drawable.map_southafrica , R.array.south_africa , R.string.map_southafrica,
            R.drawable.map_thailand , R.array.thailand , R.string.map_thailand
    };

    /**
     * Same triple layout as the country table, for five continents; continent maps are opened
     * through the same map activity and extra keys as countries.
     */
    private static int[] resourcesForContinents = {
            R.drawable.map_africa, R.array.africa, R.string.map_africa,
            R.drawable.map_asia, R.array.asia, R.string.map_asia,
            R.drawable.map_america, R.array.america, R.string.map_america,
            R.drawable.map_europa, R.array.europa, R.string.map_europa,
            R.drawable.map_oceania, R.array.oceania, R.string.map_oceania
    };

	/**
	 * Ids passed to showDialog; onCreateDialog and onPrepareDialog switch on them to pick the list
	 * contents and the title.
	 */
	public static final int DIALOG_LIST_CONTINENT_ID = 656565;
	public static final int DIALOG_LIST_COUNTRY_ID = 898989;
	
	/**
	 * The two arrays line up by index: slot i of titleTextViews is the caption of button i, as
	 * filled in setupViews.
	 */
	private Button[] buttons = new Button[6];
    private TextView[] titleTextViews = new TextView[6];

    private String[] countries;
    private String[] continents;

    /**
     * Keyed by the text of each triple's string resource, so a lookup succeeds only when an entry
     * of R.array.countries or R.array.continents matches that text exactly; a miss returns null
     * and no map opens.
     */
    private HashMap<String, Integer[]> countriesObjects;
    private HashMap<String, Integer[]> continentsObjects;

    /**
     * Null until a list dialog is first prepared; onPrepareDialog sets it each time a dialog is
     * about to show, and the item listener treats anything other than TRUE as the continent list.
     */
    private Boolean isCountryData = null;
    private AdView adView;
	private InterstitialAd interstitialAd;
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.world_meteo);
		// The banner container may be missing or GONE in a layout; then adView stays null, which
		// is why onResume, onPause and onDestroy test it before use.
		RelativeLayout adLayout = (RelativeLayout) findViewById(R.id.adView);
        if (adLayout != null && adLayout.getVisibility() != View.GONE) {
            // displays the AdMob banner only if its container is visible
            adView = new AdView(this);
            adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
            adView.setAdSize(AdSize.SMART_BANNER);
            adLayout.addView(adView);
            AdRequest adRequest = new AdRequest.Builder().build();
            adView.loadAd(adRequest);
        }
		// Creates the interstitial and starts loading it before the first onResume, so
		// manageInterstitialAd may find it already loaded.
		configureInterstitialAd();
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		setupViews();
	}

    @Override
    protected void onResume() {
        super.onResume();
        if (adView != null) {
        	adView.resume();
        }
        // Reapplied on every resume so that a color changed in the preferences screen takes effect
        // on return, without recreating the activity.
        applyColorsFromPrefs();

        // Google Analytics
        sendScreenView(this);

        // the last thing to do in onResume :
        manageInterstitialAd();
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
        // Destroy the AdView.
        if (adView != null) {
            adView.destroy();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.world_meteo_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home and preferences report the item as handled; any other id returns the superclass
        // result.
        boolean result = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                // app icon in action bar clicked; goto parent activity.
                Intent upIntent = new Intent(this, MeteoActivity.class);
                // The Up target is fixed to MeteoActivity here rather than read from the
                // manifest's parent declaration.
                if (NavUtils.shouldUpRecreateTask(this, upIntent)) {
                    // This activity is NOT part of this app's task, so create a new task
                    // when navigating up, with a synthesized back stack.
                    TaskStackBuilder.from(this)
                            // Navigate up to the closest parent
                            .addNextIntent(upIntent)
                            .startActivities();
                    finish();
                } else {
                    // This activity is part of this app's task, so simply
                    // navigate up to the logical parent activity.
                    NavUtils.navigateUpTo(this, upIntent);
                }
                break;
            case R.id.preferences:
                Intent toPrefs = new Intent(this, PreferencesActivity.class);
                startActivity(toPrefs);
                // Opening preferences counts toward the interstitial counter, as the hub buttons
                // do.
                UtilAds.incCounter(getApplicationContext());
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    private void configureInterstitialAd() {
        // Pro users get no interstitial, so interstitialAd stays null for them;
        // manageInterstitialAd repeats this check, and its null test covers the remaining case.
        if (!InfosWrapper.isGooglePro()) {
            interstitialAd = new InterstitialAd(this);
            interstitialAd.setAdUnitId(getString(R.string.interstitial_ad_unit));
            loadInterstitialAd(false);
        }
    }

    /**
     * renew is handed to UtilAds.init: false on first setup, true right after an ad has been
     * shown. A fresh request is issued either way, since an interstitial can be shown only once
     * per load.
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
     * Each call counts one event even when nothing is shown. An ad appears only when
     * UtilAds.mustBeDisplayed agrees, show is true, the device is connected and a loaded ad
     * exists. After it is shown, a new ad is requested at once so that the next trigger has one
     * ready. The no-argument overload passes show=true.
     */
    private void manageInterstitialAd(boolean show) {
        if (!InfosWrapper.isGooglePro()) {
            Context context = getApplicationContext();
            UtilAds.incCounter(context);
            if (UtilAds.mustBeDisplayed(context) && show && Util.isConnected(context)) {
                if (interstitialAd != null && interstitialAd.isLoaded()) {
                    interstitialAd.show();
                    loadInterstitialAd(true);
                }
            }
        }
    }

    private void applyColorsFromPrefs() {
        // Util.getColorsFromPreferences returns a map of named colors; only the textColor entry is
        // used here, parsed as an Android color string such as #FFFFFF.
        int textColor = Color.parseColor(Util.getColorsFromPreferences(getApplicationContext())
                .get("textColor"));
        for (TextView textView : titleTextViews) {
            // Null slots, left by a view absent from the layout, are skipped.
            if (textView != null) {
                textView.setTextColor(textColor);
            }
        }
    }
	
	private void setupViews(){
        titleTextViews[0] = (TextView) findViewById(R.id.txtCitiesList);
        titleTextViews[1] = (TextView) findViewById(R.id.txtWorldMap);
        titleTextViews[2] = (TextView) findViewById(R.id.txtContinentMap);
        titleTextViews[3] = (TextView) findViewById(R.id.txtCountryMap);
        titleTextViews[4] = (TextView) findViewById(R.id.txtHistory);
        titleTextViews[5] = (TextView) findViewById(R.id.txtHelp);

        buttons[0] = (Button) findViewById(R.id.listCities);
        buttons[1] = (Button)findViewById(R.id.worldMap);
        buttons[2] = (Button) findViewById(R.id.continentMap);
        buttons[3] = (Button)findViewById(R.id.countryMap);
        buttons[4] = (Button) findViewById(R.id.history);
        buttons[5] = (Button) findViewById(R.id.help);

        // All six buttons share one listener, which dispatches on the clicked view's id.
        for(int i = 0; i < buttons.length; i++){
            buttons[i].setOnClickListener(buttonsClickListener);
        }

        // These arrays back the dialog lists in this order, and the item listener indexes them by
        // click position, so they must be loaded before any dialog is shown.
        countries = getResources().getStringArray(R.array.countries);
        continents = getResources().getStringArray(R.array.continents);

        // Built once here; both maps are only read from the list listener, which cannot fire
        // before onCreate has finished setupViews.
        configureCountriesObjects();
        configureContinentsObjects();
	}

    private void configureCountriesObjects() {
        countriesObjects = new HashMap<String, Integer[]>();
        // For example, at i = 0 the key is the text of R.string.map_france and the value is
        // {map_france drawable, france array, map_france string}; i then moves to 3 for Germany. A
        // duplicate name overwrites the earlier entry.
        for (int i = 0; i < resourcesForCountries.length; i += 3) {
            countriesObjects.put(getResources().getString(resourcesForCountries[i + 2]),
                    new Integer[] {resourcesForCountries[i], resourcesForCountries[i + 1], resourcesForCountries[i + 2]});
        }
    }

    private void configureContinentsObjects() {
        continentsObjects = new HashMap<String, Integer[]>();
        // Same build as configureCountriesObjects, over the five continent triples at i = 0, 3, 6,
        // 9 and 12.
        for (int i = 0; i < resourcesForContinents.length; i += 3) {
            continentsObjects.put(getResources().getString(resourcesForContinents[i + 2]),
                    new Integer[] {resourcesForContinents[i], resourcesForContinents[i + 1], resourcesForContinents[i + 2]});
        }
    }

    /**
     * Builds the shared shell for both list dialogs with no list content. onPrepareDialog supplies
     * the adapter and title on each show, and the single item listener attached here serves both
     * uses.
     */
    private Dialog createListDialog() {
        Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCanceledOnTouchOutside(true);
        dialog.setContentView(R.layout.select_element);

        ListView liste = (ListView) dialog.findViewById(R.id.list);
        liste.setOnItemClickListener(listItemClickListener);

        WindowManager.LayoutParams layoutParams = dialog.getWindow().getAttributes();
        // The width is converted from 300 dp to pixels for the current screen density through
        // Util.dpiToPixels.
        layoutParams.width = (int) Util.dpiToPixels(getApplicationContext(), 300F);
        return dialog;
    }

    private View.OnClickListener buttonsClickListener = new View.OnClickListener(){
        @Override
        public void onClick(View v){
            // Every hub button counts toward the interstitial counter before its action runs,
            // including the two that only open dialogs.
            UtilAds.incCounter(getApplicationContext());
            switch (v.getId()) {
                case R.id.listCities:
                    Intent toListCitiesActivity =  new Intent(getApplicationContext(), ListCitiesActivity.class);
                    // REORDER_TO_FRONT brings an existing instance of the target activity to the
                    // top of the task instead of stacking a second copy.
                    toListCitiesActivity.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    WorldMeteoActivity.this.startActivity(toListCitiesActivity);
                    break;

                case R.id.worldMap:
                    Intent toMapWorldActivity = new Intent(getApplicationContext(), MapWorldActivity.class);
                    toMapWorldActivity.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    WorldMeteoActivity.this.startActivity(toMapWorldActivity);
                    break;

                case R.id.continentMap:
                    // Android calls onCreateDialog only on the first show for this id but calls
                    // onPrepareDialog on every show, and that is where the list is filled.
                    showDialog(DIALOG_LIST_CONTINENT_ID);
                    break;

                case R.id.countryMap:
                    showDialog(DIALOG_LIST_COUNTRY_ID);
                    break;

                case R.id.history:
                    Intent toHistoryActivity = new Intent(getApplicationContext(), HistoryActivity.class);
                    toHistoryActivity.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    WorldMeteoActivity.this.startActivity(toHistoryActivity);
                    break;

                case R.id.help:
                    Intent toHelpActivity = new Intent(getApplicationContext(), HelpActivity.class);
                    toHelpActivity.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    WorldMeteoActivity.this.startActivity(toHelpActivity);
                    break;

                default :
                    break;
            }
        }
    };

    private AdapterView.OnItemClickListener listItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            UtilAds.incCounter(getApplicationContext());
            // Boolean.TRUE.equals keeps a null flag from throwing and sends it to the continent
            // branch.
            if (Boolean.TRUE.equals(isCountryData)) {
                // The position check ignores a click index beyond the array backing this list; the
                // matching dialog id is dismissed before the map activity starts.
                if (position < countries.length) {
                    dismissDialog(DIALOG_LIST_COUNTRY_ID);
                    displayMapForCountry(countries[position]);
                }
            } else {
                if (position < continents.length) {
                    dismissDialog(DIALOG_LIST_CONTINENT_ID);
                    displayMapForContinent(continents[position]);
                }
            }
        }
    };

    @Override
    protected void onPrepareDialog(int id, Dialog dialog, Bundle args) {
        super.onPrepareDialog(id, dialog, args);

        // Sentinels: an unknown id leaves both values unset, and the method returns before
        // touching the dialog's views.
        String[] arrayForList = null;
        int titleId = -1;
        switch (id) {
            case DIALOG_LIST_CONTINENT_ID:
                arrayForList = continents;
                titleId = R.string.choose_continent;
                // Recording which list is shown at prepare time, not at click time, tells the
                // shared item listener which array a position refers to.
                isCountryData = Boolean.FALSE;
                break;
            case DIALOG_LIST_COUNTRY_ID:
                arrayForList = countries;
                titleId = R.string.choose_country;
                isCountryData = Boolean.TRUE;
                break;
            default:
                break;
        }

        if (arrayForList == null || titleId == -1) {
            return;
        }
        ListView list = (ListView) dialog.findViewById(R.id.list);
        // A new adapter is set on each show, so the reused dialog lists the array chosen for this
        // id rather than the one from its previous use.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_list_item_1,
                arrayForList);
        list.setAdapter(adapter);
        TextView title = (TextView) dialog.findViewById(R.id.titleSelectElement);
        title.setText(titleId);
    }

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		// Both ids get a dialog from the same factory; any other id returns null.
		switch (id) {		
            case DIALOG_LIST_CONTINENT_ID:
            case DIALOG_LIST_COUNTRY_ID:
                dialog = createListDialog();
                break;
		}
		return dialog;
	}

    private void displayMapForCountry(String country) {
        if (country != null) {
            // A name with no entry in the map yields null, which displayMapActivity ignores.
            Integer[] countryData = countriesObjects.get(country);
            displayMapActivity(countryData);
        }
    }

    private void displayMapForContinent(String continent) {
        if (continent != null) {
            Integer[] continentData = continentsObjects.get(continent);
            displayMapActivity(continentData);
        }
    }

    /**
     * Unpacks a triple in table order: index 0 is the drawable, 1 the array resource and 2 the
     * name string resource. All three are sent as resource ids, not resolved values, under the
     * same extra keys whether the region is a country or a continent.
     */
    private void displayMapActivity(Integer[] objectData) {
        if (objectData != null) {
            Intent toMapCountryActivity = new Intent(this, MapCountryActivity.class);
            toMapCountryActivity.putExtra("countryDrawable", objectData[0]);
            toMapCountryActivity.putExtra("arrayCountry", objectData[1]);
            toMapCountryActivity.putExtra("nameCountry", objectData[2]);
            startActivity(toMapCountryActivity);
        }
    }

    /**
     * Send a screen view.
     *
     * @param context
     * the current Activity
     */
    protected void sendScreenView(Activity context) {
        // Get the app's shared tracker instance.
        Tracker t = ((LiveWeatherApp) context.getApplication()).getTracker(LiveWeatherApp.TrackerName.APP_TRACKER);
        // Set screen name.
        // Screen names typically correspond to Activities.
        t.setScreenName(ScreenNames.WORLD_METEO);
        // Send a screen view.
        t.send(new HitBuilders.AppViewBuilder().build());
    }
}
