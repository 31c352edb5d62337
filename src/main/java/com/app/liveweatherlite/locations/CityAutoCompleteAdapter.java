/*
 * Backs a filterable text field with city suggestions. Its Filter calls WeatherClient.findCities
 * on the filter's worker thread and swaps the result into rawCities on the main thread. Count and
 * items come from rawCities rather than ArrayAdapter's own list. So getRawCity(position) returns
 * the structured city behind the "name,country" text shown at that position.
 */
package com.app.liveweatherlite.locations;

import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.Filter;

import com.app.liveweatherlite.loaders.WeatherClient;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * City suggestions from the weather service's search, shown as "name,country".
 */
public class CityAutoCompleteAdapter extends ArrayAdapter<String> {

    /**
     * Replaced as a whole by publishResults rather than edited, so getCount and getItem read one
     * complete result.
     */
    private List<RawCity> rawCities = new ArrayList<RawCity>();
    private WeatherClient client;

    public CityAutoCompleteAdapter(Context context, int layoutId) {
        super(context, layoutId);
        client = new WeatherClient(context);
    }

    @Override
    public int getCount() {
        return rawCities.size();
    }

    @Override
    public String getItem(int position) {
        RawCity city = rawCities.get(position);
        return city.name + "," + city.country;
    }

    public RawCity getRawCity(int position) {
        return rawCities.get(position);
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                // runs on the filter's worker thread; no suggestions without the service
                List<RawCity> found = new ArrayList<RawCity>();
                // A null constraint and a failed search both yield an empty list, which clears the
                // suggestions instead of keeping stale ones.
                if (constraint != null) {
                    try {
                        found = client.findCities(constraint.toString());
                    } catch (IOException e) {
                    }
                }
                FilterResults results = new FilterResults();
                results.values = found;
                results.count = found.size();
                return results;
            }

            @Override
            @SuppressWarnings("unchecked")
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // Runs on the main thread, so the list swap and the change notification happen
                // where the widget reads the adapter.
                rawCities = (List<RawCity>) results.values;
                notifyDataSetChanged();
            }
        };
    }
}
