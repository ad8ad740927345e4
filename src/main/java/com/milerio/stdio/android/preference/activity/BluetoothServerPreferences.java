/*
 * Adds an editable service name to the generic device screen, using the pref_bluetooth_server
 * layout. The superclass binds and refreshes its entries before this class binds the service name.
 * The service name is then replayed from SharedPreferences so its summary shows the stored text.
 * Edits are shown as the summary and stored per device through the inherited savePreference.
 */
package com.milerio.stdio.android.preference.activity;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;

import com.milerio.android.res.R;

/**
 * <p>
 * The Preference screen for Bluetooth server.
 * </p>
 */
public class BluetoothServerPreferences extends DevicePreferences {

	// Device preferences
	private EditTextPreference serviceNamePreference;

	// ===================================================================================
	// Activity life cycle
	// ===================================================================================

    @Override
    protected void addPreferences() {
        addPreferencesFromResource(R.xml.pref_bluetooth_server);
    }

	// ===================================================================================
	// Preferences handling
	// ===================================================================================

	@Override
	@SuppressWarnings("deprecation")
    protected void initPreferences(final Bundle savedInstanceState, final PreferenceScreen preferenceScreen) {
		super.initPreferences(savedInstanceState, preferenceScreen);

		// Create, bind (save) and/or initialize the Preferences
		this.serviceNamePreference = (EditTextPreference) bindPreference(preferenceScreen, "STDIO.SERVICE_NAME", this, null);
	}

	/**
	 * Educate preferences with values and consequently update the view
	 */
	@Override
    @SuppressWarnings("deprecation")
	protected void applySavedValues() {
		super.applySavedValues();
		getPreferenceManager();
		final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
		
		// Apply preference values (call refresh)
		if (null != this.serviceNamePreference) {
			// This goes through onPreferenceChange so the stored value both fills the summary and
			// is written back for this deviceKey. A missing key gives null.
			onPreferenceChange(this.serviceNamePreference, preferences.getString("STDIO.SERVICE_NAME", null));
		}
	}

	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		boolean result = false;

		// No validation is done, so an empty string or a null (nothing stored) is accepted.
		// setSummary(null) leaves the entry without a summary.
		if (preference == this.serviceNamePreference) {
			preference.setSummary((String) newValue);
			savePreference(preference.getKey(), newValue);
			result = true;
		} else {
			// Everything else is decided by DevicePreferences, which only checks the device name.
			result = super.onPreferenceChange(preference, newValue);
		}

		return result;
	}

}
