/*
 * Edits the connect and reconnect parameters of one device: attempts, timeout, delay, and whether,
 * how often and after what delay to reconnect. The device key and type arrive as intent extras
 * from DevicePreferences. The type decides whether the timeout is editable and whether the
 * reconnect category is shown at all. Edits are range-checked, shown as formatted summaries, and
 * stored through savePreference keyed by deviceKey. On startup, applySavedValues feeds stored
 * strings through the same onPreferenceChange path to fill the summaries.
 */
package com.milerio.stdio.android.preference.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;

import com.milerio.android.res.R;
import com.milerio.stdio.android.preference.StdIoPreferenceHelper;
import com.milerio.stdio.android.preference.SummaryFormatter;
import com.milerio.stdio.connection.DataSourceType;

/**
 * <p>
 * The Preference screen for device connection parameters.
 * </p>
 */
public class ConnectPreferences extends PreferenceActivitySkeleton implements 
	Preference.OnPreferenceChangeListener {
	
	/**
	 * Set from the PARAM_DEVICE_KEY extra. savePreference passes it with every key so values land
	 * under this device.
	 */
	private String deviceKey;
	/**
	 * Decoded from the ordinal in PARAM_DEVICE_TYPE, which DevicePreferences writes with
	 * deviceType.ordinal().
	 */
	private DataSourceType deviceType;
	
	// Connection preferences
	private EditTextPreference connectAttemptsPreference;
	private EditTextPreference connectTimeoutPreference;
	private EditTextPreference connectDelayPreference;
	private Preference reconnectCategory;
	private CheckBoxPreference reconnectEnabledPreference;
	private EditTextPreference reconnectAttemptsPreference;
	private EditTextPreference reconnectDelayPreference;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		final Intent intent = getIntent();
		this.deviceKey = intent.getStringExtra("PARAM_DEVICE_KEY");
		final int nDeviceType = intent.getIntExtra("PARAM_DEVICE_TYPE", 0);
		// A missing extra defaults to 0, which gives the first DataSourceType constant. An ordinal
		// outside values() throws ArrayIndexOutOfBoundsException.
		this.deviceType = DataSourceType.values()[nDeviceType];
		// The extras are read before super.onCreate, so deviceType is set by the time
		// initPreferences dereferences it.
		super.onCreate(savedInstanceState);
	}

    @Override
    protected void addPreferences() {
        addPreferencesFromResource(R.xml.pref_device_connect);
    }

    @Override
	@SuppressWarnings("deprecation")
    protected void initPreferences(Bundle savedInstanceState, PreferenceScreen preferenceScreen) {
        // Create, bind (save) and/or initialize the preferences
        this.connectAttemptsPreference = (EditTextPreference) bindPreference(preferenceScreen, "STDIO.CONNECT_ATTEMPTS", this, null);
        this.connectTimeoutPreference = (EditTextPreference) bindPreference(preferenceScreen, "STDIO.CONNECT_TIMEOUT",  this, null);
        if (null != this.connectTimeoutPreference) {
			final boolean isTcpClient = this.deviceType==DataSourceType.TCP_CLIENT;
			// Only TCP_CLIENT devices may edit the timeout, and for every other type the entry
			// stays visible but disabled.
			connectTimeoutPreference.setEnabled(isTcpClient);
        }
        this.connectDelayPreference   = (EditTextPreference) bindPreference(preferenceScreen, "STDIO.CONNECT_DELAY",    this, null);

        // Bind (save) and/or initialize the preferences
        this.reconnectCategory = getPreferenceScreen().findPreference("CATEGORY_RECONNECT");
        // Server device types get no reconnect section: the whole category is removed from the
        // screen. The reconnect fields below are still bound, and each later use is null-checked.
        if (null != this.reconnectCategory && this.deviceType.isServer()) {
   			getPreferenceScreen().removePreference(this.reconnectCategory);
       }

        this.reconnectEnabledPreference  = (CheckBoxPreference) bindPreference(preferenceScreen, "STDIO.RECONNECT_ENABLED", this, null);
        this.reconnectAttemptsPreference = (EditTextPreference) bindPreference(preferenceScreen, "STDIO.RECONNECT_ATTEMPTS", this, null);
        if (null != reconnectAttemptsPreference) {
            // Android disables a dependent entry while the preference with the given key is
            // unchecked. Attempts and delay can therefore only be edited when reconnect is
            // enabled.
            reconnectAttemptsPreference.setDependency("STDIO.RECONNECT_ENABLED");
        }
        this.reconnectDelayPreference    = (EditTextPreference) bindPreference(preferenceScreen, "STDIO.RECONNECT_DELAY",    this, null);
        if (null != reconnectDelayPreference) {
            reconnectDelayPreference.setDependency("STDIO.RECONNECT_ENABLED");
        }
    }

    @Override
	@SuppressWarnings("deprecation")
    protected void applySavedValues() {
		getPreferenceManager();
		final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);

		// Apply preference values (call refresh)
		if (null != this.connectAttemptsPreference) {
			// Each stored string runs through onPreferenceChange to rebuild its summary. A value
			// that fails validation leaves the summary unset and is not re-saved.
			onPreferenceChange(this.connectAttemptsPreference, preferences.getString("STDIO.CONNECT_ATTEMPTS", null));
		}
        if (null != this.connectTimeoutPreference) {
			onPreferenceChange(this.connectTimeoutPreference, preferences.getString("STDIO.CONNECT_TIMEOUT", null));
		}
		if (null != this.connectDelayPreference) {
			onPreferenceChange(this.connectDelayPreference, preferences.getString("STDIO.CONNECT_DELAY", null));
		}
		if (null != this.reconnectAttemptsPreference) {
			onPreferenceChange(this.reconnectAttemptsPreference, preferences.getString("STDIO.RECONNECT_ATTEMPTS", null));
		}
        if (null != this.reconnectDelayPreference) {
			onPreferenceChange(this.reconnectDelayPreference, preferences.getString("STDIO.RECONNECT_DELAY", null));
		}
	}
	
	// ===================================================================================
	// Preference handling
	// ===================================================================================

	@SuppressWarnings("deprecation")
	protected void savePreference(String preferenceKey, Object preferenceValue) {
		getPreferenceManager();
		final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
		StdIoPreferenceHelper.putSettingValue(preferences, this.deviceKey, preferenceKey, preferenceValue);
	}

	@Override
	public boolean onPreferenceChange(final Preference preference, final Object newValue) {
		// Two independent if-chains run in turn. The first covers the connect entries, and its
		// else branch sets result to true. The second may then overwrite result for the reconnect
		// entries. For reconnectEnabled, the true from the first chain is what gets returned.
		boolean result = false;
		
		// Validate input values
		if (preference == this.connectAttemptsPreference) {
			// At least one connect attempt is required, so the lower bound is 1, while the timeout
			// and delays below allow 0. Returning false makes Android discard the edit, and no
			// summary or save happens.
			result = validateRange(newValue, 1, Integer.MAX_VALUE);
			if (result) {
				preference.setSummary((String)newValue);
                savePreference(preference.getKey(), newValue);
			}
        } else if (preference == this.connectTimeoutPreference) {
			result = validateRange(newValue, 0, Integer.MAX_VALUE);
			if (result) {
				// SummaryFormatter turns the raw number string into a display text for the
				// timeout, with the activity as the Context.
				preference.setSummary(SummaryFormatter.getTimeoutSummary(this, (String)newValue));
                savePreference(preference.getKey(), newValue);
			}
        } else if (preference == this.connectDelayPreference) {
			result = validateRange(newValue, 0, Integer.MAX_VALUE);
			if (result) {
				preference.setSummary(SummaryFormatter.getMsSummary(this, (String)newValue));
                savePreference(preference.getKey(), newValue);
			}
		} else {
            // Any preference not handled above, including the reconnect ones, starts from true
            // here.
            result = true;
        }

        if (preference == this.reconnectEnabledPreference) {
            // The checkbox is stored without validation, and its result stays true from the first
            // chain.
            savePreference(preference.getKey(), newValue);
        } else if (preference == this.reconnectAttemptsPreference) {
			// For reconnect attempts, 1 is again the lower bound, matching the connect attempts
			// rule.
			result = validateRange(newValue, 1, Integer.MAX_VALUE);
			if (result) {
				preference.setSummary((String)newValue);
                savePreference(preference.getKey(), newValue);
			}
        } else if (preference == this.reconnectDelayPreference) {
			result = validateRange(newValue, 0, Integer.MAX_VALUE);
			if (result) {
				preference.setSummary(SummaryFormatter.getMsSummary(this, (String)newValue));
				savePreference(preference.getKey(), newValue);
			}
       }
       
		// The value is false only when a range check failed, and true for every other preference.
		return result;
	}

}
