/*
 * Shows the user's saved cities as a list of weather rows, adds a city from typed text or a picked
 * suggestion, and removes one through a confirmation dialog opened by a long press. City names
 * come from Util's database calls and are handed to CitiesMeteoLoader tasks. Results reaching
 * publishMeteo are merged into copyMeteos, and meteos is rebuilt from it as the list MeteoAdapter
 * draws. Each onResume reloads colors and weather, but a full reload runs only when lastUpdate is
 * judged out of date. A banner ad, interstitial ads (skipped when InfosWrapper.isGooglePro() is
 * true) and a screen-view hit run alongside.
 */
package com.app.liveweatherlite.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v4.app.TaskStackBuilder;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.app.liveweatherlite.R;
import com.app.liveweatherlite.ads.UtilAds;
import com.app.liveweatherlite.application.LiveWeatherApp;
import com.app.liveweatherlite.loaders.CitiesMeteoLoader;
import com.app.liveweatherlite.locations.CityAutoCompleteAdapter;
import com.app.liveweatherlite.locations.RawCity;
import com.app.liveweatherlite.model.CurrentConditions;
import com.app.liveweatherlite.model.Meteo;
import com.app.liveweatherlite.util.InfosWrapper;
import com.app.liveweatherlite.util.ScreenNames;
import com.app.liveweatherlite.util.Util;
import com.app.liveweatherlite.util.WaitAsyncTask;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class ListCitiesActivity
extends AppCompatListActivity
{

	public static Integer REMOVE_CITY_DIALOG = 2;
	/**
	 * Id passed to showDialog and matched in onCreateDialog and onPrepareDialog; for a managed
	 * dialog the framework builds it once per id and calls onPrepareDialog on every show.
	 */
	public static final int DIALOG_REMOVE_CITY_ID = 313131;

	/**
	 * Bundle key that carries the city name from the long-press listener to onPrepareDialog.
	 */
	private static String CITY_TO_DELETE = "cityToDelete";

	private AutoCompleteTextView cityToAdd;

	private Button addCity;
	
	private MeteoAdapter meteoAdapter;
	
	private ProgressBar progressBar;
	
	/**
	 * Rows the adapter reads; publishMeteo replaces it with a fresh copy of copyMeteos, and
	 * removal edits it in place.
	 */
	private ArrayList<Meteo> meteos = new ArrayList<Meteo>();
	
	/**
	 * Time the last full reload was started; null until the first one, and passed to
	 * Util.isLastUpdateOutOfDate to decide between reloading and waiting.
	 */
	private Date lastUpdate;
	
	/**
	 * Refreshed on each resume; getView parses its "textColor" and "secondTextColor" entries with
	 * Color.parseColor.
	 */
	private HashMap<String, String> mapColors;
	
	/**
	 * One listener serves the add button and both dialog buttons, dispatching on view id, and also
	 * holds the remove dialog.
	 */
	private BtnClickListener btnClickListener = new BtnClickListener();

	/**
	 * Accumulates loaded Meteo objects, is cleared when a full reload starts, serves as the
	 * duplicate check in publishMeteo and is saved with instance state.
	 */
	private ArrayList<Meteo> copyMeteos = new ArrayList<Meteo>();
	
	private TextView removeMsg;
	
	/**
	 * Set by a long press and read when removal is confirmed; -1 below means no pending removal.
	 */
	private String cityToRemove = null;
	private int positionMeteoToRemove = -1;

	private InterstitialAd interstitialAd;

	private AdView adView;

	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.list_cities);

		/* Look up the AdView as a resource and load a request. */
		RelativeLayout adLayout = (RelativeLayout) findViewById(R.id.adView);

		// The banner is built in code only when its container exists and is not GONE, so adView
		// can stay null and the lifecycle methods check for that.
		if(adLayout != null && adLayout.getVisibility() != View.GONE)
		{
			adView = new AdView(this);
			adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
			adView.setAdSize(AdSize.SMART_BANNER);
			adLayout.addView(adView);

			AdRequest adRequest = new AdRequest.Builder().build();
			adView.loadAd(adRequest);
		}

		this.configureInterstitialAd();

		this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		this.setupViews();
	}

	private void setupViews()
	{
		progressBar = (ProgressBar) this.findViewById(R.id.progressBar);
		cityToAdd = (AutoCompleteTextView) this.findViewById(R.id.city_to_add);
		addCity = (Button) this.findViewById(R.id.add_city_btn);

		CityAutoCompleteAdapter adapter = new CityAutoCompleteAdapter(this,
				android.R.layout.simple_dropdown_item_1line);
		cityToAdd.setAdapter(adapter);

		cityToAdd.setOnItemClickListener(cityClickListener);
		addCity.setOnClickListener(btnClickListener);

		this.getListView().setOnItemLongClickListener(new ListCitiesLongClickListener());
		this.getListView().setOnItemClickListener(new ListCitiesClickListener());
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		if (adView != null)
		{
			adView.resume();
		}

		// Colors are read before loading so rows drawn after this resume use the current
		// preference values.
		mapColors = Util.getColorsFromPreferences(getApplicationContext());
		loadMeteoForListCities();

		this.sendScreenView(this);

		// Every resume counts toward the interstitial counter and may show an ad.
		this.manageInterstitialAd();
	}

	@Override
	public void onPause()
	{
		super.onPause();

		if (adView != null)
		{
			adView.pause();
		}
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		
		if (adView != null)
		{
			adView.destroy();
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    // Inflate the menu; this adds items to the action bar if it is present.
		MenuInflater menuInflater = this.getMenuInflater();
		menuInflater.inflate(R.menu.list_cities_menu, menu);

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean toReturn = true;
		
		// Every menu selection, including Up, increments the ad counter.
		UtilAds.incCounter(getApplicationContext());
		
		switch (item.getItemId())
		{
			case R.id.listCities:
				this.loadMeteoForListCities();
				break;
			case R.id.world:
				Intent toWorld = new Intent(this, WorldMeteoActivity.class);
				this.startActivity(toWorld);
				break;
		case android.R.id.home:
			Intent upIntent = new Intent(this, MeteoActivity.class);
            // Up goes to MeteoActivity; the task check decides between building a new back stack
            // and returning within the current task.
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
			toReturn = super.onOptionsItemSelected(item);
			break;
		}
		
		return toReturn;
	}

	private void configureInterstitialAd()
	{
		// In pro mode interstitialAd stays null, which manageInterstitialAd also guards against.
		if (!InfosWrapper.isGooglePro())
		{
			interstitialAd = new InterstitialAd(this);
			interstitialAd.setAdUnitId(this.getString(R.string.interstitial_ad_unit));

			this.loadInterstitialAd(false);
		}
	}

	private void loadInterstitialAd(boolean renew)
	{
		// Called with renew false on first setup and true after an ad has been shown; a new ad
		// request follows either way.
		UtilAds.init(getApplicationContext(), renew);

		AdRequest adRequest = new AdRequest.Builder().build();
		interstitialAd.loadAd(adRequest);
	}

	private void manageInterstitialAd()
	{
		this.manageInterstitialAd(true);
	}

	/**
	 * The counter is incremented even when show is false; an ad appears only when UtilAds allows
	 * it, show is true, the device is connected and an ad has finished loading, and a replacement
	 * is requested at once so the next display has one ready.
	 */
	private void manageInterstitialAd(boolean show)
	{
		if (!InfosWrapper.isGooglePro())
		{
			Context context = getApplicationContext();
			UtilAds.incCounter(context);

			if (UtilAds.mustBeDisplayed(context) && show && Util.isConnected(context))
			{
				if (interstitialAd != null && interstitialAd.isLoaded())
				{
					interstitialAd.show();
					this.loadInterstitialAd(true);
				}
			}
		}
	}
	
	private void validateAddCity()
	{
		// Typed text is trimmed and capitalized; blank input becomes an empty string, which
		// addCity(String) ignores.
		String newCity = cityToAdd.getText().toString().trim();
		newCity = Util.capitalize(newCity);
		this.addCity(newCity);
	}

	private void addCity(RawCity rawCity)
	{
		if (rawCity != null)
		{
			// Builds "name,country", e.g. a suggestion with name Lyon and country France gives
			// "Lyon,France".
			String newCity = rawCity.name + "," + rawCity.country;
			this.addCity(newCity);
		}
	}

	private void addCity(String newCity)
	{
		if ("".equals(newCity) == false)
		{
			// The city is stored, the field cleared, and only this one city is loaded instead of
			// the whole list.
			Util.addCityInDB(getApplicationContext(), newCity);
			cityToAdd.setText("");
			loadMeteoForCity(newCity);
		}
	}

	@SuppressLint("NewApi") 
	private void loadMeteoForListCities()
	{
		ArrayList<String> cities = Util.getCitiesFromDB(getApplicationContext());
		
		if(cities.size() > 0)
		{
			// A full reload clears copyMeteos so results rebuild the list from scratch; lastUpdate
			// is set when the task starts, not when it ends.
			if (Util.isLastUpdateOutOfDate(lastUpdate))
			{
				copyMeteos.clear();

				CitiesMeteoLoader loader = new CitiesMeteoLoader(this);
				// From Honeycomb on, plain execute() runs tasks one after another on a single
				// thread, so the thread pool executor is chosen to let this load run in parallel
				// with other tasks.
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
					loader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, cities.toArray(new String[0]));
				else
					loader.execute(cities.toArray(new String[0]));
				
				lastUpdate = new Date();
			}
			else
			{
				// When not out of date the current rows are kept and WaitAsyncTask gets the
				// progress bar and a 1500 ms duration.
				WaitAsyncTask wait = new WaitAsyncTask(progressBar, 1500L);
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
					wait.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				else
					wait.execute();
			}
		}
		else
		{
			// With no saved cities nothing is loaded, so the bar is hidden and the user is told
			// the list is empty.
			this.hideProgressBar();
			Toast.makeText(getApplicationContext(), this.getString(R.string.empty_list_city), Toast.LENGTH_LONG).show();
		}
	}

	@SuppressLint("NewApi") 
	private void loadMeteoForCity(String city)
	{
		if (city != null)
		{
			// Loads one city without clearing copyMeteos or touching lastUpdate, so existing rows
			// stay and the new result is appended by publishMeteo.
			CitiesMeteoLoader loader = new CitiesMeteoLoader(this);
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
				loader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, city);
			else
				loader.execute(city);
		}
	}
	
	public void showProgressBar()
	{
		progressBar.setVisibility(View.VISIBLE);
	}

	public void hideProgressBar()
	{
		progressBar.setVisibility(View.GONE);
	}

	/**
	 * Each Meteo not already in copyMeteos is either reported in a toast (city error, with the
	 * name put in place of #city#) and dropped, or recorded with Util.addCityInList and appended;
	 * e.g. copy [Paris] plus published Paris and Rome gives [Paris, Rome], Paris being skipped.
	 */
	public void publishMeteo(Meteo ...publishedMeteos)
	{
		for (Meteo meteo : publishedMeteos)
		{
			if (copyMeteos.contains(meteo) == false)
			{
				if(meteo.isCityInError()) // weather not found for above city
					Toast.makeText(this, this.getResources().getText(R.string.precise_name_city).toString().replace("#city#", meteo.getCity()), Toast.LENGTH_SHORT).show();
				else
				{
					Util.addCityInList(getApplicationContext(), meteo.getCity());
					copyMeteos.add(meteo);
				}
			}
		}
		
		// recreate the displayed list from the copy
		meteos = new ArrayList<Meteo>(copyMeteos);
		// The adapter is created and attached lazily on the first publish.
		getMeteoAdapter().notifyDataSetChanged();
			
	}

	public void displayToastError(Exception ex)
	{
		// The exception's content is not shown; every failure gives the same short message.
		Toast.makeText(getApplicationContext(), R.string.request_error, Toast.LENGTH_SHORT).show();
	}

	/**
	 * The ListView gets its adapter only on the first call, and later calls return the same
	 * instance.
	 */
	public MeteoAdapter getMeteoAdapter()
	{
		if (meteoAdapter == null)
		{
			meteoAdapter = new MeteoAdapter();
			this.setListAdapter(meteoAdapter);
		}
		
		return meteoAdapter;
	}
	
	private Dialog createRemoveCityDialog()
	{
		Dialog toReturn = new Dialog(this);
		// Untitled dialog that closes on an outside tap and whose window width wraps its content.
		toReturn.requestWindowFeature(Window.FEATURE_NO_TITLE);
		toReturn.setContentView(R.layout.remove_city_dialog);
		toReturn.setCanceledOnTouchOutside(true);
		LayoutParams params = toReturn.getWindow().getAttributes();
		params.width = LayoutParams.WRAP_CONTENT;
		// Kept in a field because onCreateDialog runs once per id; onPrepareDialog rewrites this
		// text on each show so it names the city just long-pressed.
		removeMsg = (TextView) toReturn.findViewById(R.id.remove_msg);
	
		Button removeBtn = (Button) toReturn.findViewById(R.id.removeCity);
		Button cancelBtn = (Button) toReturn.findViewById(R.id.cancel);
		
		// The dialog is handed to the shared listener so remove and cancel can close it.
		btnClickListener.setDialog(toReturn);
		removeBtn.setOnClickListener(btnClickListener);
	    cancelBtn.setOnClickListener(btnClickListener);
	    
		return toReturn;
	}
	
	@Override
    protected Dialog onCreateDialog(int id)
	{
        Dialog dialog = null;
        
        switch(id)
        {
            case DIALOG_REMOVE_CITY_ID:
            	dialog = createRemoveCityDialog();
                break;
            default:
                break;
        }
        return dialog;
    }
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog, Bundle args)
	{
		super.onPrepareDialog(id, dialog, args);
		
		if(id == DIALOG_REMOVE_CITY_ID)
		{
			// The city name from the bundle replaces the #city# placeholder in the remove message.
			removeMsg.setText(this.getString(R.string.remove_city).replace("#city#", args.getString(CITY_TO_DELETE)));
		}
	}
	
	@SuppressWarnings("unchecked")
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
		// Only copyMeteos is restored, under the same key onSaveInstanceState writes; meteos is
		// rebuilt from it on the next publishMeteo.
		copyMeteos = (ArrayList<Meteo>)savedInstanceState.getSerializable("listCitiesParam");
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		outState.putSerializable("listCitiesParam", copyMeteos);
		super.onSaveInstanceState(outState);
	}
	
	private AdapterView.OnItemClickListener cityClickListener = new AdapterView.OnItemClickListener()
	{
		public void onItemClick(AdapterView<?> parent, View v, int position, long id)
		{
			CityAutoCompleteAdapter adapter = (CityAutoCompleteAdapter) parent.getAdapter();
			// The suggestion at the clicked position is added directly, with its country appended,
			// without pressing the add button.
			RawCity rawCity = adapter.getRawCity(position);
			ListCitiesActivity.this.addCity(rawCity);
		}
	};
	
	protected class BtnClickListener
	implements View.OnClickListener
	{
		private Dialog dialog;
		
		public void setDialog(Dialog dialog)
		{
			this.dialog = dialog;
		}
		
		@Override
		public void onClick(View v)
		{
			switch (v.getId())
			{
				case R.id.add_city_btn:
					ListCitiesActivity.this.validateAddCity();
					break;
				case R.id.removeCity:
					if(dialog != null)
					{
						// Both values come from the long press; without them the dialog just
						// closes.
						if(cityToRemove != null && positionMeteoToRemove != -1)
						{
							Util.removeCityInDB(getApplicationContext(), cityToRemove);
							
							// Removed by city (a Meteo is equal by city), not by position: a reload in
							// progress may have emptied the copy or rebuilt the list since the long press.
							Meteo meteoToRemove = new Meteo(cityToRemove);
							meteos.remove(meteoToRemove);
							copyMeteos.remove(meteoToRemove);
							getMeteoAdapter().notifyDataSetChanged();
						}
						
						// The dialog is closed whether or not a city was removed.
						dialog.cancel();
					}
					break;
				case R.id.cancel:
					if(dialog != null)
					{
						dialog.cancel();
					}
					break;
			}
		}
	}
	
	private class MeteoAdapter
	extends BaseAdapter
	{
		/**
		 * Inflater taken from the activity when the adapter is built and reused for every new row.
		 */
		private LayoutInflater inflater = getLayoutInflater();

		public MeteoAdapter()
		{
		}

		@Override
		public boolean areAllItemsEnabled()
		{
			return false;
		}

		@Override
		public int getCount()
		{
			return meteos.size();
		}

		@Override
		public Meteo getItem(int position)
		{
			// Out-of-range positions give null, and getView then returns the row unchanged.
			return (position < meteos.size()) ? meteos.get(position) : null;
		}

		@Override
		public long getItemId(int position)
		{
			// Out-of-range positions give -1 instead of an id.
			return (position < meteos.size()) ? meteos.get(position).getId() : -1;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			View row = convertView;
			Meteo currentMeteo;

			// A recycled row is reused, so every field below must be set for each item to avoid
			// showing a previous city's values.
			if (row == null)
			{
				row = inflater.inflate(R.layout.row, parent, false);
			}

			currentMeteo = this.getItem(position);
			if (currentMeteo != null)
			{
				CurrentConditions currentConditions = currentMeteo.getCurrentConditions();

				TextView city = (TextView) row.findViewById(R.id.city);
				TextView temp = (TextView) row.findViewById(R.id.temp);
				TextView condition = (TextView) row.findViewById(R.id.condition);
				ImageView img = (ImageView) row.findViewById(R.id.img);

				String textColor;

				// The city name and temperature always use the main text color; the condition uses
				// the second color only when conditions exist.
				textColor = mapColors.get("textColor");
				city.setTextColor(Color.parseColor(textColor));

				city.setText(currentMeteo.getCity());

				if (currentConditions != null)
				{
					temp.setText(currentConditions.getTemperatureInPreferredUnit(getApplicationContext()));
					img.setImageBitmap(Util.getBitmapFromPath(getApplicationContext(), currentConditions.getIcon()));
					condition.setText(currentConditions.getCondition() + " ");

					temp.setTextColor(Color.parseColor(textColor));
					String secondColor = mapColors.get("secondTextColor");
					condition.setTextColor(Color.parseColor(secondColor));
				}
				else
				{
					// Without conditions the temperature shows a not-available text and the
					// condition and icon are cleared so a recycled row keeps nothing old.
					temp.setText(ListCitiesActivity.this.getString(R.string.not_available));
					temp.setTextColor(Color.parseColor(textColor));
					condition.setText("");
					img.setImageBitmap(null);
				}
			}

			return row;
		}
	}
	
	private class ListCitiesClickListener
	implements AdapterView.OnItemClickListener
	{
		public void onItemClick(AdapterView<?> parent, View view, int position, long id)
		{
			// Position indexes meteos directly, the same list the adapter draws.
			Meteo meteo = meteos.get(position);
			CurrentConditions currentConditions = meteo.getCurrentConditions();
			
			if(currentConditions != null) // if weather not found, we don't redirect main activity
			{
				Intent toMeteoActivity = new Intent(getApplicationContext(), MeteoActivity.class);
				toMeteoActivity.putExtra("meteo", meteo);
				ListCitiesActivity.this.startActivity(toMeteoActivity);
			}
		}
	}
	
	private class ListCitiesLongClickListener
	implements AdapterView.OnItemLongClickListener
	{
		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
		{
			// Position and city are both stored, but removal is done by city.
			Meteo meteo = meteos.get(position);
			positionMeteoToRemove = position;
			cityToRemove = meteo.getCity();
			
			Bundle args = new Bundle();
			args.putString(CITY_TO_DELETE, cityToRemove);
			showDialog(DIALOG_REMOVE_CITY_ID, args);
			
			// Returning true consumes the long press so the normal item click does not also fire.
			return true;
		}
	}

	protected void sendScreenView(Activity context)
	{
		// Get tracker.
		Tracker t = ((LiveWeatherApp) context.getApplication()).getTracker(LiveWeatherApp.TrackerName.APP_TRACKER);

		t.setScreenName(ScreenNames.LIST_CITIES);

		// Send a screen view.
		t.send(new HitBuilders.AppViewBuilder().build());
	}
}
