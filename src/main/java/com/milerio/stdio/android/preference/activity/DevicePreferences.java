/*
 * Generic device screen that subclasses extend with their own layouts and entries. It edits the
 * device name and offers two links that open DataPreferences and ConnectPreferences for the same
 * deviceKey. When those sub-screens return, onActivityResult uses request codes 1 and 2 to rebuild
 * the link summaries from stored device settings. Changes are saved per device through
 * savePreference.
 */
package com.milerio.stdio.android.preference.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;

import com.milerio.commons.logger.Logger2;
import com.milerio.commons.logger.LoggerFactory;
import com.milerio.stdio.android.preference.StdIoPreferenceHelper;
import com.milerio.stdio.android.preference.SummaryFormatter;
import com.milerio.stdio.connection.DataSourceType;
import com.milerio.stdio.device.DeviceSettings;

/**
 * <p>
 * The Preference screen for generic device parameters.
 * </p>
 */
public class DevicePreferences extends PreferenceActivitySkeleton implements 
	Preference.OnPreferenceChangeListener,
	Preference.OnPreferenceClickListener {
	
	/**
	 * Shared with subclasses, which log summary failures through it as well.
	 */
	protected static final Logger2 logger = LoggerFactory.getLogger("StdIO");

	/**
	 * Protected so subclasses can forward it to their own sub-screens. It is null when the intent
	 * carries no PARAM_DEVICE_KEY.
	 */
	protected String deviceKey;
	
	// Device preferences
	private EditTextPreference namePreference;
	private Preference dataPagePreference;
	private Preference connectPagePreference;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if(getIntent().hasExtra("PARAM_DEVICE_KEY")) {
			// deviceKey is assigned only after super.onCreate returns.
			this.deviceKey = getIntent().getStringExtra("PARAM_DEVICE_KEY");
		} else {
			this.deviceKey = null;
		}
	}
	
    @Override
    protected void addPreferences() {
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Codes 1 and 2 match the startActivityForResult calls in onPreferenceClick. Code 3
		// belongs to HttpClientPreferences. The summaries are rebuilt whatever resultCode the
		// sub-screen returned.
		if (requestCode == 1) {
			updateDataSummary();
		} else if (requestCode == 2) {
			updateConnectSummary();
		}
    }
	
	@Override
	@SuppressWarnings("deprecation")
    protected void initPreferences(final Bundle savedInstanceState, final PreferenceScreen preferenceScreen) {
		// The name passes this as change listener. The two page links pass it as click listener
		// instead, so they are handled in onPreferenceClick.
		this.namePreference        = (EditTextPreference) bindPreference(preferenceScreen,   "STDIO.DEVICE_NAME", this, null);
		this.dataPagePreference    = bindPreference(preferenceScreen, "STDIO.DATA_PAGE", null, this);
		this.connectPagePreference = bindPreference(preferenceScreen, "STDIO.CONNECT_PAGE", null, this);
	}
	
	@Override
	@SuppressWarnings("deprecation")
    protected void applySavedValues() {
		getPreferenceManager();
		final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
		
		// Apply preference values (call refresh)
		if (null != this.namePreference) {
			// The stored name is replayed through onPreferenceChange to set its summary. A null or
			// empty name fails validateNotEmpty and leaves the summary blank.
			onPreferenceChange(this.namePreference, preferences.getString("STDIO.DEVICE_NAME", null));
		}
		
		if (null != this.dataPagePreference) {
			// The page links have no stored value of their own; their summaries are derived from
			// the whole device settings.
			updateDataSummary();
		}
		
		if (null != this.connectPagePreference) {
			updateConnectSummary();
		}
	}
	
	// ===================================================================================
	// Preference handling
	// ===================================================================================
	
	@SuppressWarnings("deprecation")
	private void updateDataSummary() {
        if (null != this.dataPagePreference) {        
    	    getPreferenceManager();
            final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
    
    	    // Validate device settings then show summary
            final DeviceSettings deviceSettings = StdIoPreferenceHelper.readDevice(preferences);
    	    if (null != deviceSettings) {
    	    	final String summary = SummaryFormatter.getDataAssemblySummary(this, deviceSettings);
		    	this.dataPagePreference.setSummary(summary);
    	    } else  {
    	    	logger.error("Error updating data summary (cannot retrieve editor values).");
    	    }
    	}
	}
	
	// ===================================================================================
	@SuppressWarnings("deprecation")
	private void updateConnectSummary() {
	    if (null != this.connectPagePreference) {
		    getPreferenceManager();
		    final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
		    
		    // Validate device settings then show summary
		    final DeviceSettings deviceSettings = StdIoPreferenceHelper.readDevice(preferences);
		    if (null != deviceSettings) {
		    	// Same pattern as the data summary, but formatted as a connection description.
		    	final String summary = SummaryFormatter.getConnectionSummary(this, deviceSettings);
		    	this.connectPagePreference.setSummary(summary);
		    } else {
		    	logger.error("Error updating connect summary (cannot retrieve editor values).");
		    }
	    }
	}

	@SuppressWarnings("deprecation")
	protected void savePreference(String preferenceKey, Object newValue) {
		getPreferenceManager();
		final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
		// This is the single write path for this screen and its Bluetooth and HTTP subclasses.
		StdIoPreferenceHelper.putSettingValue(preferences, this.deviceKey, preferenceKey, newValue);
	}

	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		// Only the name is validated here. Any other preference reaching this method, for example
		// from a subclass's fallback, is accepted with true.
		boolean result = true;

		if (preference == this.namePreference) {
			result = validateNotEmpty(newValue);
			if (result) {
				preference.setSummary((String)newValue);
                savePreference(preference.getKey(), newValue);
			}
		}

		return result;
	}

	@Override
	public boolean onPreferenceClick(Preference preference) {
		String key = preference.getKey();
		boolean processed = false;
		
		// The key is compared with equals, so a preference without a key would throw
		// NullPointerException here.
		if (key.equals("STDIO.DATA_PAGE")) {		
			final Intent intent = new Intent(this, DataPreferences.class);
			intent.putExtra("PARAM_DEVICE_KEY", this.deviceKey);
		    startActivityForResult(intent, 1);
			processed = true;
		} else if (key.equals("STDIO.CONNECT_PAGE")) {
			// Pass the device type as well
			final DataSourceType deviceType = StdIoPreferenceHelper.loadDeviceType(this);
			if (null != deviceType) {
				final Intent intent = new Intent(this, ConnectPreferences.class);
				intent.putExtra("PARAM_DEVICE_KEY", this.deviceKey);
				intent.putExtra("PARAM_DEVICE_TYPE", deviceType.ordinal());
				startActivityForResult(intent, 2);
			}
			// The click counts as handled even when loadDeviceType returns null and no screen is
			// opened.
			processed = true;
		}

		return processed;
	}
	
}
