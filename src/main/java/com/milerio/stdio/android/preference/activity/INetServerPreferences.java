/*
 * Adds a listening port field to the DevicePreferences screen, loaded from its own XML. Binding
 * and replay call the superclass first. Only the port is validated here, and every other change is
 * passed up.
 */
package com.milerio.stdio.android.preference.activity;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceScreen;

import com.milerio.android.resources.R;

/**
 * Defines additional preferences for INet servers.
 */
public class INetServerPreferences
	extends DevicePreferences
	implements Preference.OnPreferenceChangeListener {

	private EditTextPreference serverPortPreference;
	
	@Override
	protected void addPreferences() {
		addPreferencesFromResource(R.xml.pref_inet_server);
	}
	
	@Override
	protected void initPreferences(Bundle savedInstanceState, PreferenceScreen preferenceScreen) {
		super.initPreferences(savedInstanceState, preferenceScreen);
		// The port is bound after the superclass so that superclass bindings stay in place.
		serverPortPreference = (EditTextPreference) bindPreference(preferenceScreen, "STDIO.SERVER_PORT", this, null);
	}
	
	@Override
	protected void applySavedValues() {
		super.applySavedValues();

		SharedPreferences prefs = getPreferenceManager().getDefaultSharedPreferences(this);
		// The replay puts the stored port into the summary on start, and a missing key replays as
		// null.
		if (serverPortPreference != null)
			onPreferenceChange(serverPortPreference, prefs.getString("STDIO.SERVER_PORT", null));
	}

	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		boolean valid;
		if (preference == serverPortPreference) {
			// The port is accepted only as an integer from 1 to 65535. For example, "65536" parses
			// but fails the upper bound.
			if ((valid = validateRange(newValue, 1, 0xFFFF))) {
				preference.setSummary((String) newValue);
				savePreference(preference.getKey(), newValue);
			}
		}
		else
		{
			// Every other preference is handled by the superclass.
			valid = super.onPreferenceChange(preference, newValue);
		}
	
		return valid;
	}
}
