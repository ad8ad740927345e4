/*
 * Adds server address and port fields on top of the DevicePreferences screen, loaded from its own
 * XML. Each lifecycle hook first runs the superclass version and then handles its own two keys.
 * onPreferenceChange handles these two keys itself and passes every other preference up to the
 * superclass.
 */
package com.milerio.stdio.android.preference.activity;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceScreen;

import com.milerio.android.resources.R;

/**
 * Defines additional preferences for INet clients.
 */
public class INetClientPreferences
	extends DevicePreferences
	implements Preference.OnPreferenceChangeListener {

	private EditTextPreference serverAddressPreference;
	private EditTextPreference serverPortPreference;
	
	@Override
	protected void addPreferences() {
		addPreferencesFromResource(R.xml.pref_inet_client);
	}
	
	@Override
	protected void initPreferences(Bundle savedInstanceState, PreferenceScreen preferenceScreen) {
		// The superclass binds its preferences first, so the ones found in this XML get listeners
		// before the address and port are bound.
		super.initPreferences(savedInstanceState, preferenceScreen);
		
		serverAddressPreference = (EditTextPreference) bindPreference(preferenceScreen, "STDIO.SERVER_ADDRESS", this, null);
		serverPortPreference = (EditTextPreference) bindPreference(preferenceScreen, "STDIO.SERVER_PORT", this, null);
	}
	
	@Override
	protected void applySavedValues() {
		// The superclass values are replayed first, then the address and port, so the summaries
		// show the stored text on start.
		super.applySavedValues();

		SharedPreferences prefs = getPreferenceManager().getDefaultSharedPreferences(this);
		if (serverAddressPreference != null)
			onPreferenceChange(serverAddressPreference, prefs.getString("STDIO.SERVER_ADDRESS", null));
		if (serverPortPreference != null)
			onPreferenceChange(serverPortPreference, prefs.getString("STDIO.SERVER_PORT", null));
	}

	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		boolean valid;
		if (preference == serverAddressPreference) {
			if ((valid = validateNotEmpty(newValue))) {
				preference.setSummary((String) newValue);
				savePreference(preference.getKey(), newValue);
			}
		}
		else if (preference == serverPortPreference) {
			// The port must parse as an int within 1..65535 inclusive. "8080" is accepted, shown
			// as the summary and saved, while "0", "70000" or "abc" show the invalid-value toast
			// and are rejected.
			if ((valid = validateRange(newValue, 1, 0xFFFF))) {
				preference.setSummary((String) newValue);
				savePreference(preference.getKey(), newValue);
			}
		}
		else
		{
			// Any preference other than address or port is handled by the superclass, which
			// decides whether it is accepted.
			valid = super.onPreferenceChange(preference, newValue);
		}
		
		return valid;
	}
}
