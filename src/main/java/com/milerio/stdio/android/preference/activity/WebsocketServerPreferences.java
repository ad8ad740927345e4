/*
 * Extends the INet server screen with an SSL switch and two passwords, loaded from a
 * WebSocket-specific XML. Both password fields depend on the SSL switch, so Android disables them
 * while SSL is unchecked. Passwords are saved as entered but shown only as a fixed mask in their
 * summaries. All other keys go to the INet server handling.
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
 * Defines additional preferences for WebSocket servers.
 */
public class WebsocketServerPreferences
	extends INetServerPreferences {

	private CheckBoxPreference sslEnabledPreference;
	private EditTextPreference sslStorePasswordPreference;
	private EditTextPreference sslKeyPasswordPreference;

	@Override
	protected void addPreferences() {
		addPreferencesFromResource(R.xml.pref_websocket_server);
	}
	
	@Override
	protected void initPreferences(Bundle savedInstanceState, PreferenceScreen preferenceScreen) {
		super.initPreferences(savedInstanceState, preferenceScreen);

		// The SSL checkbox is bound before the dependencies that name its key are set.
		sslEnabledPreference = (CheckBoxPreference) bindPreference(preferenceScreen, "STDIO.SSL_ENABLED", this, null);
		sslStorePasswordPreference = (EditTextPreference) bindPreference(preferenceScreen, "STDIO.SSL_STORE_PASSWORD", this, null);
		if (sslStorePasswordPreference != null)
			sslStorePasswordPreference.setDependency("STDIO.SSL_ENABLED");
		// The key password has the same SSL dependency as the store password, so both switch on
		// and off together.
		sslKeyPasswordPreference = (EditTextPreference) bindPreference(preferenceScreen, "STDIO.SSL_KEY_PASSWORD", this, null);
		if (sslKeyPasswordPreference != null)
			sslKeyPasswordPreference.setDependency("STDIO.SSL_ENABLED");
	}
	
	@Override
	protected void applySavedValues() {
		// The superclass replay restores the port summary, and the two password summaries are
		// masked after it.
		super.applySavedValues();
		
		SharedPreferences prefs = getPreferenceManager().getDefaultSharedPreferences(this);
		if (sslStorePasswordPreference != null)
			onPreferenceChange(sslStorePasswordPreference, prefs.getString("STDIO.SSL_STORE_PASSWORD", null));
		if (sslKeyPasswordPreference != null)
			onPreferenceChange(sslKeyPasswordPreference, prefs.getString("STDIO.SSL_KEY_PASSWORD", null));
	}

	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		boolean valid;
		if (preference == sslEnabledPreference) {
			// The SSL checkbox is saved as given and always accepted.
			savePreference(preference.getKey(), newValue);
			valid = true;
		}
		else if (preference == sslStorePasswordPreference) {
			// Passwords are not validated, so an empty one is accepted and saved. The summary
			// shows the mask, while the saved value is the real text.
			preference.setSummary(maskPassword(newValue));
			savePreference(preference.getKey(), newValue);
			valid = true;
		}
		else if (preference == sslKeyPasswordPreference) {
			preference.setSummary(maskPassword(newValue));
			savePreference(preference.getKey(), newValue);
			valid = true;
		}	
		else
		{
			valid = super.onPreferenceChange(preference, newValue);
		}

		return valid;
	}

	/**
	 * Null or empty text is returned unchanged, so an unset password shows no masked summary. Any
	 * other text becomes eight asterisks whatever its length: "abc" and "averylongsecret" both
	 * show "********", so the summary hides the length.
	 */
	private static String maskPassword(Object value) {
		String text = (String) value;
		return (text == null || text.length() == 0) ? text : "********";
	}
}
