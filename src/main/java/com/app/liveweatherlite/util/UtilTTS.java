package com.app.liveweatherlite.util;

import android.content.Context;

import com.app.liveweatherlite.R;
import com.app.liveweatherlite.model.CurrentConditions;
import com.app.liveweatherlite.model.Meteo;

public class UtilTTS {

	/** The sentence spoken for the current weather, the city without its country code. */
	public static String formatTextMeteo(Context context, Meteo meteo) {
		CurrentConditions conditions = meteo.getCurrentConditions();
		return context.getString(R.string.tts_meteo, meteo.getCity().split(",")[0],
				conditions.getTemperatureInPreferredUnitWithUnit(context), conditions.getCondition(),
				conditions.getHumidity(), conditions.constructWindCondition());
	}
}
