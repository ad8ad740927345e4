/*
 * Edits how incoming data of one device is assembled: an overall switch plus size, timeout and
 * delimiter criteria, each with its own switch and value. Checkboxes form a dependency tree, so
 * values are only editable when their criterion and the overall switch are on. Every change is
 * stored through savePreference under the deviceKey from the intent. Leaving the screen with back
 * turns assembly off if no criterion is enabled.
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

/**
 * <p>
 * The Preference screen for device data parameters.
 * </p>
 */
public class DataPreferences extends PreferenceActivitySkeleton implements 
	Preference.OnPreferenceChangeListener {
	
	/**
	 * Read from PARAM_DEVICE_KEY before super.onCreate, and used by savePreference to store values
	 * per device.
	 */
	private String deviceKey;
	
	// Data assembly preferences
	private CheckBoxPreference assemblyEnabledPreference;
	private CheckBoxPreference sizeEnabledPreference;
	private EditTextPreference  dataSizePreference;
	private CheckBoxPreference timeoutEnabledPreference;
	private EditTextPreference  dataTimeoutPreference;
	private CheckBoxPreference delimiterEnabledPreference;
	private EditTextPreference  dataDelimiterPreference;
	private CheckBoxPreference includeDelimiterPreference;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		final Intent intent = getIntent();
		this.deviceKey = intent.getStringExtra("PARAM_DEVICE_KEY");
		super.onCreate(savedInstanceState);
	}
	
	@Override
    public void onBackPressed() {
	    // Data assembly without any enabled criterion is switched off
	    if (assemblyEnabledPreference.isChecked() && 
	            !(sizeEnabledPreference.isChecked() || timeoutEnabledPreference.isChecked() || delimiterEnabledPreference.isChecked())
	    ) {
	        assemblyEnabledPreference.setChecked(false);
            // setChecked alone only changes the checkbox, so the false value is also written
            // explicitly with the deviceKey-qualified save.
            savePreference(assemblyEnabledPreference.getKey(), false);
	    }
	    super.onBackPressed();
	}

    @Override
    protected void addPreferences() {
        addPreferencesFromResource(R.xml.pref_device_data);
    }

    @Override
	@SuppressWarnings("deprecation")
    protected void initPreferences(Bundle savedInstanceState, PreferenceScreen preferenceScreen) {
		// Create, bind (save) and/or initialize the preferences
		this.assemblyEnabledPreference  = (CheckBoxPreference) bindPreference(preferenceScreen, "STDIO.DATA_ASSEMBLY_ENABLED", this, null);
		this.sizeEnabledPreference      = (CheckBoxPreference) bindPreference(preferenceScreen, "STDIO.DATA_SIZE_ENABLED",  this, null);
		if (null != sizeEnabledPreference) {
            // The three criterion checkboxes depend on the assembly switch. Each value field
            // depends on its own criterion, and includeDelimiter on the delimiter switch.
            // Unchecking assembly therefore disables all criterion checkboxes.
            sizeEnabledPreference.setDependency("STDIO.DATA_ASSEMBLY_ENABLED");
		}
        this.dataSizePreference         = (EditTextPreference) bindPreference(preferenceScreen, "STDIO.DATA_SIZE", this, null);
        if (null != dataSizePreference) {
            dataSizePreference.setDependency("STDIO.DATA_SIZE_ENABLED");
        }
		this.timeoutEnabledPreference   = (CheckBoxPreference) bindPreference(preferenceScreen, "STDIO.DATA_TIMEOUT_ENABLED",  this, null);
        if (null != timeoutEnabledPreference) {
			timeoutEnabledPreference.setDependency("STDIO.DATA_ASSEMBLY_ENABLED");
		}
		this.dataTimeoutPreference      = (EditTextPreference) bindPreference(preferenceScreen, "STDIO.DATA_TIMEOUT", this, null);
        if (null != dataTimeoutPreference) {
			dataTimeoutPreference.setDependency("STDIO.DATA_TIMEOUT_ENABLED");
		}
		this.delimiterEnabledPreference = (CheckBoxPreference) bindPreference(preferenceScreen, "STDIO.DATA_DELIMITER_ENABLED", this, null);
        if (null != delimiterEnabledPreference) {
			delimiterEnabledPreference.setDependency("STDIO.DATA_ASSEMBLY_ENABLED");
		}
        this.dataDelimiterPreference    = (EditTextPreference) bindPreference(preferenceScreen, "STDIO.DATA_DELIMITER", this, null);
        if (null != dataDelimiterPreference) {
			dataDelimiterPreference.setDependency("STDIO.DATA_DELIMITER_ENABLED");
		}
        this.includeDelimiterPreference = (CheckBoxPreference) bindPreference(preferenceScreen, "STDIO.DATA_INCLUDE_DELIMITER", this, null);
        if (null != includeDelimiterPreference) {
            includeDelimiterPreference.setDependency("STDIO.DATA_DELIMITER_ENABLED");
        }
    }

    @Override
	@SuppressWarnings("deprecation")
    protected void applySavedValues() {
		getPreferenceManager();
		final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);

		// Apply preference values (call refresh)
		if (null != this.dataSizePreference) {
			// Only the three text values are replayed, because they are the ones with summaries.
			// Checkbox state needs no summary refresh.
			onPreferenceChange(this.dataSizePreference, preferences.getString("STDIO.DATA_SIZE", null));
		}
		if (null != this.dataTimeoutPreference) {
			onPreferenceChange(this.dataTimeoutPreference, preferences.getString("STDIO.DATA_TIMEOUT", null));
		}
		if (null != this.dataDelimiterPreference) {
			onPreferenceChange(this.dataDelimiterPreference, preferences.getString("STDIO.DATA_DELIMITER", null));
		}
	}
	
	@SuppressWarnings("deprecation")
	protected void savePreference(String preferenceKey, Object newValue) {
		getPreferenceManager();
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
		StdIoPreferenceHelper.putSettingValue(preferences, this.deviceKey, preferenceKey, newValue);
	}
	
	@Override
	public boolean onPreferenceChange(final Preference preference, final Object newValue) {
		// Starts at true, so every checkbox change, and any preference not listed, is accepted and
		// stored as given.
		boolean result = true;
		
		// Validate new values
		if (preference == this.assemblyEnabledPreference) {
			savePreference(preference.getKey(), newValue);
		} else if (preference == this.sizeEnabledPreference) {
			savePreference(preference.getKey(), newValue);
		} else if (preference == this.dataSizePreference) {
			// The data size must be at least 1, while the timeout below accepts 0. A rejected
			// value keeps the previous summary and is not stored.
			result = validateRange(newValue, 1, Integer.MAX_VALUE);
			if (result) {
				// The summary is formatted as a byte count from the raw string by
				// SummaryFormatter.
				preference.setSummary(SummaryFormatter.getBytesSummary(this, (String)newValue));
				savePreference(preference.getKey(), newValue);
			}
		} else if (preference == this.timeoutEnabledPreference) {
			savePreference(preference.getKey(), newValue);
		} else if (preference == this.dataTimeoutPreference) {
			result = validateRange(newValue, 0, Integer.MAX_VALUE);
			if (result) {
				preference.setSummary(SummaryFormatter.getMsSummary(this, (String)newValue));
				savePreference(preference.getKey(), newValue);
			}
		} else if (preference == this.delimiterEnabledPreference) {
			savePreference(preference.getKey(), newValue);
		} else if (preference == this.dataDelimiterPreference) {
			// The delimiter is only checked for being non-empty and is shown verbatim as the
			// summary.
			result = validateNotEmpty(newValue);
			if (result) {
				preference.setSummary((String)newValue);
				savePreference(preference.getKey(), newValue);
			}
        } else if (preference == this.includeDelimiterPreference) {
			savePreference(preference.getKey(), newValue);
        }

		return result;
	}

}
