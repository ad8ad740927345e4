/*
 * Extends the INet client screen with SSL settings: an SSL switch, a keystore switch and a
 * keystore file path, loaded from a WebSocket-specific XML. Dependencies are set in code so that
 * the keystore switch follows the SSL switch and the file path follows the keystore switch.
 * Android disables each dependent while the preference it depends on is unchecked. Changes to
 * these three are saved here, and all others go to the INet client handling.
 */
package com.milerio.stdio.android.preference.activity;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceScreen;

import com.milerio.android.resources.R;

/**
 * Defines additional preferences for WebSocket clients.
 */
public class WebsocketClientPreferences
	extends INetClientPreferences {

	private CheckBoxPreference sslEnabledPreference;
	private CheckBoxPreference sslKeystoreEnabledPreference;
	private EditTextPreference sslKeystoreFilePreference;

	@Override
	protected void addPreferences() {
		// This replaces the parent's XML. The address, port and superclass keys are still handled
		// if this XML defines them, since binding and replay look them up by key.
		addPreferencesFromResource(R.xml.pref_websocket_client);
	}
	
	@Override
	protected void initPreferences(Bundle savedInstanceState, PreferenceScreen preferenceScreen) {
		// Address and port binding runs first through the superclass.
		super.initPreferences(savedInstanceState, preferenceScreen);
		
		sslEnabledPreference = (CheckBoxPreference) bindPreference(preferenceScreen, "STDIO.SSL_ENABLED", this, null);
		sslKeystoreEnabledPreference = (CheckBoxPreference) bindPreference(preferenceScreen, "STDIO.SSL_KEYSTORE_ENABLED", this, null);
		if (sslKeystoreEnabledPreference != null) {
			// The dependency is set only after the null check, because bindPreference returns null
			// when the XML lacks the key.
			sslKeystoreEnabledPreference.setDependency("STDIO.SSL_ENABLED");
		}
		sslKeystoreFilePreference = (EditTextPreference) bindPreference(preferenceScreen, "STDIO.SSL_KEYSTORE_FILE", this, null);
		if (sslKeystoreFilePreference != null) {
			sslKeystoreFilePreference.setDependency("STDIO.SSL_KEYSTORE_ENABLED");
		}
	}
	
	@Override
	protected void applySavedValues() {
		// Only the keystore path is replayed, to show its summary on start. The two checkboxes are
		// written only when the user toggles them.
		super.applySavedValues();
		
		SharedPreferences prefs = getPreferenceManager().getDefaultSharedPreferences(this);
		if (sslKeystoreFilePreference != null)
			onPreferenceChange(sslKeystoreFilePreference, prefs.getString("STDIO.SSL_KEYSTORE_FILE", null));
	}

	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		boolean valid;
		if (preference == sslEnabledPreference) {
			// Checkbox changes are always accepted and saved without validation.
			savePreference(preference.getKey(), newValue);
			valid = true;
		}
		else if (preference == sslKeystoreEnabledPreference) {
			savePreference(preference.getKey(), newValue);
			valid = true;
		}
		else if (preference == sslKeystoreFilePreference) {
			// An empty keystore path is rejected with the empty-value toast, and the previous path
			// stays.
			if ((valid = validateNotEmpty(newValue))) {
				preference.setSummary((String) newValue);
				savePreference(preference.getKey(), newValue);
			}
		}
		else {
			valid = super.onPreferenceChange(preference, newValue);
		}

		return valid;
	}
}
