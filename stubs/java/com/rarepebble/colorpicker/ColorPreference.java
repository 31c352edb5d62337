// Small replacement for the colour-picker library's ColorPreference, written from its callers (not the library's code).
package com.rarepebble.colorpicker;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

/** Colour preference persisted as an int; its dialog offers preset swatches and a #RRGGBB field. */
public class ColorPreference extends DialogPreference {

	private static final int[] PRESETS = { Color.WHITE, Color.parseColor("#DDDDDD"), Color.GRAY, Color.BLACK,
			Color.RED, Color.YELLOW, Color.GREEN, Color.CYAN, Color.BLUE, Color.MAGENTA };

	private int color = Color.WHITE;

	private EditText colorText;

	public ColorPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		setPositiveButtonText(android.R.string.ok);
		setNegativeButtonText(android.R.string.cancel);
	}

	@Override
	protected Object onGetDefaultValue(TypedArray a, int index) {
		return Color.parseColor(a.getString(index));
	}

	@Override
	protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
		if (restorePersistedValue) {
			color = getPersistedInt(color);
		} else if (defaultValue != null) {
			color = (Integer) defaultValue;
			persistInt(color);
		}
	}

	/**
	 * This stub's dialog holds only preset swatches and a hex field, unlike the library's, which
	 * shows a hue, saturation and value picker.
	 */
	@Override
	protected View onCreateDialogView() {
		int size = (int) (28 * getContext().getResources().getDisplayMetrics().density);
		LinearLayout layout = new LinearLayout(getContext());
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setPadding(size / 2, size / 2, size / 2, 0);
		LinearLayout swatches = new LinearLayout(getContext());
		for (final int preset : PRESETS) {
			View swatch = new View(getContext());
			swatch.setBackgroundColor(preset);
			swatch.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					colorText.setText(toHex(preset));
				}
			});
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, size, 1f);
			params.setMargins(2, 2, 2, 2);
			swatches.addView(swatch, params);
		}
		layout.addView(swatches);
		colorText = new EditText(getContext());
		colorText.setSingleLine();
		colorText.setText(toHex(color));
		layout.addView(colorText);
		return layout;
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		if (positiveResult) {
			try {
				setColor(Color.parseColor(colorText.getText().toString().trim()));
			} catch (IllegalArgumentException e) {
				// not a colour: the preference keeps its value
			}
		}
	}

	/** Persists the colour if the change listener accepts it. */
	public void setColor(int newColor) {
		if (callChangeListener(newColor)) {
			color = newColor;
			persistInt(newColor);
			notifyChanged();
		}
	}

	private static String toHex(int value) {
		return String.format("#%06X", 0xFFFFFF & value);
	}
}
