/*
 * Lets the user edit the Bluetooth device and RFCOMM insecure settings, on top of the generic
 * device entries, using the pref_bluetooth_client layout. The superclass binds and refreshes its
 * name and page entries first, and then this class binds its own two entries. Changes to these two
 * are stored through the inherited savePreference under the current deviceKey. Any other
 * preference goes back to DevicePreferences.onPreferenceChange.
 */
package com.milerio.stdio.android.preference.activity;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;

import com.milerio.android.res.R;
import com.milerio.stdio.android.preference.BluetoothDevicePreference;

/**
 * <p>
 * The Preference screen for Bluetooth client.
 * </p>
 */
public class BluetoothClientPreferences extends DevicePreferences implements 
	Preference.OnPreferenceChangeListener {
	
	private BluetoothDevicePreference devicePreference;
	private CheckBoxPreference insecurePreference;

	@Override
	public void onResume() {
		super.onResume();
		// The device list is reloaded only while the preference holds a dialog (getDialog
		// non-null). devicePreference is used here without a null check, so initPreferences must
		// have bound it before the activity resumes.
		if (null != devicePreference.getDialog() ) {
			devicePreference.refreshDevices();
		}
	}

    @Override
    protected void addPreferences() {
        addPreferencesFromResource(R.xml.pref_bluetooth_client);
    }

    @Override
	@SuppressWarnings("deprecation")
    protected void initPreferences(final Bundle savedInstanceState, final PreferenceScreen preferenceScreen) {
		super.initPreferences(savedInstanceState, preferenceScreen);
		// Both entries pass this in the third argument, the slot DevicePreferences uses for
		// entries it handles in onPreferenceChange.
		this.devicePreference = 	(BluetoothDevicePreference) bindPreference(preferenceScreen, "STDIO.BLUETOOTH_DEVICE", 	this, null);
		this.insecurePreference = 	(CheckBoxPreference)    	bindPreference(preferenceScreen, "STDIO.RFCOMM_INSECURE", 	this, null);
	}
	
	@Override
    @SuppressWarnings("deprecation")
	protected void applySavedValues() {
		super.applySavedValues();
		getPreferenceManager();
		final SharedPreferences debugPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		if (null != this.devicePreference) {
			// Only the device value is replayed, because the checkbox has no summary to refresh.
			// When the key is absent, getString yields null, and that null is handed on to
			// savePreference.
			onPreferenceChange(this.devicePreference, debugPrefs.getString("STDIO.BLUETOOTH_DEVICE", null));
		}
	}
	
	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		boolean result = false;
		// Both Bluetooth entries are stored without validation and always accepted. Unknown
		// preferences fall through to the name check in DevicePreferences.
		if (preference == this.devicePreference) {
			savePreference(preference.getKey(), newValue);
			result = true;
		} else if (preference == this.insecurePreference) {
			savePreference(preference.getKey(), newValue);
			result = true;
		} else {
			result = super.onPreferenceChange(preference, newValue);
		}
		return result;
	}
	
}
