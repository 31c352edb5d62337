/*
 * Builds intents for MeteoActivity, WorldMeteoActivity and PreferencesActivity. Each intent
 * carries FLAG_ACTIVITY_REORDER_TO_FRONT, so starting it brings an existing instance of that
 * activity in the task to the front instead of stacking a new one. Callers must still pass the
 * intent to startActivity.
 */
package com.app.liveweatherlite.util;

import android.content.Context;
import android.content.Intent;

import com.app.liveweatherlite.activities.MeteoActivity;
import com.app.liveweatherlite.activities.PreferencesActivity;
import com.app.liveweatherlite.activities.WorldMeteoActivity;

public class UtilActionBar {

    public static Intent createHomeIntent(Context context) {
        Intent i = new Intent(context, MeteoActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

        return i;
    }

    public static Intent createWorldIntent(Context context) {
        Intent intent = new Intent(context, WorldMeteoActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

        return intent;
    }

    public static Intent createPreferencesIntent(Context context) {
        Intent intent = new Intent(context, PreferencesActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

        return intent;
    }
}
