/*
 * Extends a network client device screen with HTTP options: a link to the request sub-screen, a
 * multi-select response format, SSL switches and a keystore file. The superclass binds and
 * refreshes its entries first, and then this class binds and replays its own. Request code 3 ties
 * the request sub-screen's return to a summary refresh. Response format changes produce a readable
 * summary built from string resources. Preferences this class does not own are handed to the
 * superclass for both change and click handling.
 */
package com.milerio.stdio.android.preference.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.MultiSelectListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.text.TextUtils;

import com.milerio.android.res.R;
import com.milerio.stdio.android.preference.StdIoPreferenceHelper;
import com.milerio.stdio.android.preference.SummaryFormatter;
import com.milerio.stdio.device.DeviceSettings;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class HttpClientPreferences extends INetClientPreferences implements
	Preference.OnPreferenceChangeListener {
	
	// Device preferences	
	private Preference requestPagePreference;
	/**
	 * Holds a Set<String> of selected entry values, not a single string.
	 */
	private MultiSelectListPreference responseFormatPreference;
	private CheckBoxPreference sslEnabledPreference;
	private CheckBoxPreference sslKeystoreEnabledPreference;
	private EditTextPreference sslKeystoreFilePreference;
	
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// super runs first so codes 1 and 2 from the device screen still refresh their summaries.
		// Code 3 matches the request page launch in onPreferenceClick.
		super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 3) {
			updateRequestSummary();
        }
    }

    @Override
    protected void addPreferences() {
        addPreferencesFromResource(R.xml.pref_http_client);
    }

	@Override
	@SuppressWarnings("deprecation")
    protected void initPreferences(final Bundle savedInstanceState, final PreferenceScreen preferenceScreen) {
		// Must come first: the superclass bindings and the inherited deviceKey are needed before
		// these entries are added.
		super.initPreferences(savedInstanceState, preferenceScreen);

		// Create, bind (save) and/or initialize the Activity preferences
		this.requestPagePreference 			 = bindPreference(preferenceScreen, "STDIO.REQUEST_PAGE", null, this);
		this.responseFormatPreference	     = (MultiSelectListPreference)	bindPreference(preferenceScreen, "STDIO.RESPONSE_FORMAT", this, null);
		this.sslEnabledPreference    		 = (CheckBoxPreference) 		bindPreference(preferenceScreen, "STDIO.SSL_ENABLED", this, null);
		this.sslKeystoreEnabledPreference    = (CheckBoxPreference) 		bindPreference(preferenceScreen, "STDIO.SSL_KEYSTORE_ENABLED", this, null);
		if (null != sslKeystoreEnabledPreference) {
            // The keystore switch depends on SSL, and the file on the keystore switch. The file is
            // therefore editable only when both are checked.
            sslKeystoreEnabledPreference.setDependency("STDIO.SSL_ENABLED");
		}
		this.sslKeystoreFilePreference     = (EditTextPreference) 		bindPreference(preferenceScreen, "STDIO.SSL_KEYSTORE_FILE", this, null);
		if (null != sslKeystoreFilePreference) {
        	sslKeystoreFilePreference.setDependency("STDIO.SSL_KEYSTORE_ENABLED");
		}
	}
	
	@Override
	@SuppressWarnings("deprecation")
    protected void applySavedValues() {
		super.applySavedValues();
		getPreferenceManager();
		final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
		
		// Apply preference values (call refresh)
		if (null != this.requestPagePreference) {
			updateRequestSummary();
		}	
		if (null != this.responseFormatPreference) {
			// A null set is skipped, because onPreferenceChange calls size() on the cast value and
			// would throw on null.
			final Set<String> responseFormat = preferences.getStringSet("STDIO.RESPONSE_FORMAT", null);
			if (null != responseFormat) {
				onPreferenceChange(this.responseFormatPreference, responseFormat);
			}
		}
		if (null != this.sslKeystoreFilePreference) {
			// The SSL checkboxes are not replayed, as they have no summary. Only the keystore file
			// path is.
			onPreferenceChange(this.sslKeystoreFilePreference, preferences.getString("STDIO.SSL_KEYSTORE_FILE", null));
		}
	}

	// ===================================================================================
	// Preference handling
	// ===================================================================================
	
	@SuppressWarnings("deprecation")
	private void updateRequestSummary() {
        if (null != this.requestPagePreference) {        
    	    getPreferenceManager();
            final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
    
    	    // Validate device settings then show summary
            final DeviceSettings deviceSettings = StdIoPreferenceHelper.readDevice(preferences);
    	    if (null != deviceSettings) {
    	    	final String summary = SummaryFormatter.getHttpRequestSummary(this, deviceSettings);
		    	this.requestPagePreference.setSummary(summary);
    	    } else  {
    	    	logger.error("Error updating data summary (cannot retrieve editor values).");
    	    }
    	}
	}

	@Override
	@SuppressWarnings("unchecked")
	public boolean onPreferenceChange(final Preference preference, final Object newValue) {
		// Starts false, but every branch assigns it. The last branch delegates to the superclass.
		boolean result = false;
		
		if (preference == this.responseFormatPreference) {
			savePreference(preference.getKey(), newValue);
			result = true;
            final Set<String> selected = (Set<String>) newValue;

            final String summaryFormat = getResources()
			    .getString(R.string.stdio_preferences_http_response_format_summary);
            final String[] entries = getResources()
                .getStringArray(R.array.stdio_preferences_http_response_format_entries);
            final String[] values = getResources()
                .getStringArray(R.array.stdio_preferences_http_response_format_entryValues);
            // When every option is selected, a single "complete" text replaces the list. The
            // comparison is by count against the values array.
            if (selected.size() == values.length) {
                // all options are selected
                preference.setSummary(String.format(summaryFormat, getResources().getString(
                    R.string.stdio_preferences_http_response_format_complete)));
            } else {
                final List<String> selection = new ArrayList<>();
                // Labels are collected in resource order, not selection order, and entries must be
                // at least as long as values. Example: values [a, b, c], entries [A, B, C],
                // selected {c, a} gives "A, C", which is then formatted into summaryFormat.
                for (int i = 0; i < values.length; ++i) {
                    if (selected.contains(values[i])) {
                        selection.add(entries[i]);
                    }
                }
                preference.setSummary(String.format(summaryFormat, TextUtils.join(", ", selection)));
            }
		} else if (preference == this.sslEnabledPreference) {
			savePreference(preference.getKey(), newValue);
			result = true;
		} else if (preference == this.sslKeystoreEnabledPreference) {
			savePreference(preference.getKey(), newValue);
			result = true;
		} else if (preference == this.sslKeystoreFilePreference) {
			// The keystore path must be non-empty. A null from missing storage fails here, and the
			// summary stays unset.
			result = validateNotEmpty(newValue);
			if (result) {
				preference.setSummary((String)newValue);
				savePreference(preference.getKey(), newValue);
			}
		}  else {
			// Includes the device name and any entries the superclass binds.
			result = super.onPreferenceChange(preference, newValue);
		}

		return result;
	}

	@Override
	public boolean onPreferenceClick(Preference preference) {
		final String key = preference.getKey();
		boolean processed = false;
		
		if (key.equals("STDIO.REQUEST_PAGE")) {		
			final Intent intent = new Intent(this, HttpRequestPreferences.class);
			intent.putExtra("PARAM_DEVICE_KEY", this.deviceKey);
		    startActivityForResult(intent, 3);
			processed = true;
		} else {
			// Any other link, such as the data and connect pages, is passed to the superclass.
			processed = super.onPreferenceClick(preference);
		}
		
		return processed;
	}
	
}
