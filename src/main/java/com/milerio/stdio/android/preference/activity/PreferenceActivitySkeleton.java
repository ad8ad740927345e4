/*
 * Base settings screen that fixes the setup order in onCreate: subclasses load their XML, then
 * bind preferences, then replay stored values. It also provides helpers that bind listeners by key
 * and validate text, showing a short toast when input is rejected.
 */
package com.milerio.stdio.android.preference.activity;

import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.widget.Toast;

import com.milerio.android.resources.R;
import com.milerio.stdio.util.StringUtil;

public abstract class PreferenceActivitySkeleton
	extends PreferenceActivity {
	
	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The order matters. initPreferences finds preferences by key, which only works once
		// addPreferences has loaded the XML, and applySavedValues uses the fields that
		// initPreferences set.
		addPreferences();
		initPreferences(savedInstanceState, getPreferenceScreen());
		applySavedValues();
	}
	
	protected abstract void addPreferences();
	protected abstract void initPreferences(Bundle savedInstanceState, PreferenceScreen preferenceScreen);
	protected abstract void applySavedValues();

	/**
	 * Returns the preference for the key, or null when the loaded XML has no such key. Listeners
	 * are attached only when they are non-null, and callers cast the result to the type they
	 * expect.
	 */
	@SuppressWarnings("deprecation")
	protected Preference bindPreference(
			PreferenceScreen preferenceScreen,
			String key,
			Preference.OnPreferenceChangeListener changeListener,
			Preference.OnPreferenceClickListener clickListener) {
		
		Preference preference =
			preferenceScreen.findPreference(key);
		
		if (preference != null) {
			if (clickListener != null)
				preference.setOnPreferenceClickListener(clickListener);
			if (changeListener != null)
				preference.setOnPreferenceChangeListener(changeListener);
		}
				
		return preference;
	}
	
	/**
	 * The value is cast to String, so this is meant for text preferences. It returns false and
	 * shows the empty-value toast when StringUtil reports the text as empty.
	 */
	protected boolean validateNotEmpty(Object newValue) {
		if (StringUtil.isEmpty((String) newValue)) {
			Toast.makeText(
				this,
				getString(R.string.stdio_preferences_toast_text_empty),
				Toast.LENGTH_SHORT).show();
			
			return false;
		}
		
		return true;
	}
	
	/**
	 * Both bounds are inclusive. Empty input shows only the empty-value toast. Text that does not
	 * parse, or parses outside the range, shows the invalid-value toast with the input formatted
	 * in: with bounds 1 and 65535, "abc" and "0" are both rejected.
	 */
	protected boolean validateRange(Object newValue, int minValue, int maxValue) {
		boolean valid = validateNotEmpty(newValue);
		if (valid) {
			String s = (String) newValue;
			try {
				int value = Integer.parseInt(s);
				valid = value >= minValue && value <= maxValue;
			}
			catch (NumberFormatException ex) {
				valid = false;
			}
			
			if (!valid) {
				Toast.makeText(
					this,
					String.format(
							getString(R.string.stdio_preferences_toast_text_invalid),
							s),
					Toast.LENGTH_SHORT).show();
			}
		}
		
		return valid;
	}
}
