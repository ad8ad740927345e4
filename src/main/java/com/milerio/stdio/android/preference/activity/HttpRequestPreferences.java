/*
 * Shows the HTTP request settings screen for one device and stores each accepted change under that
 * device's key through StdIoPreferenceHelper. The device key is read from the launching intent
 * before the base onCreate runs, because that call loads the XML, binds the preferences to this
 * listener and then replays stored values through onPreferenceChange. Picking a request method
 * enables the matching GET or POST category. Picking an encoding enables the charset field only
 * for textual encodings. The charset and content-type fields reject empty text.
 */
package com.milerio.stdio.android.preference.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceScreen;

import com.milerio.android.resources.R;
import com.milerio.stdio.android.preference.StdIoPreferenceHelper;
import com.milerio.stdio.connection.HttpClientSettings;

public class HttpRequestPreferences
extends PreferenceActivitySkeleton
implements Preference.OnPreferenceChangeListener {
	
	/**
	 * Read from the "PARAM_DEVICE_KEY" intent extra and passed to every save, so the values are
	 * kept per device. It is null when the extra is absent.
	 */
	protected String deviceKey;

	private ListPreference requestMethodPreference;
	private Preference categoryGetPreference;
	private ListPreference dataEncodingPreference;
	private EditTextPreference dataCharsetPreference;
	private Preference categoryPostPreference;
	private EditTextPreference contentTypePreference;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Intent intent = getIntent();
		deviceKey = intent.getStringExtra("PARAM_DEVICE_KEY");
		// This must run after deviceKey is set, because the base onCreate ends in
		// applySavedValues, which saves through savePreference using deviceKey.
		super.onCreate(savedInstanceState);
	}
	
	@Override
	protected void addPreferences() {
		addPreferencesFromResource(R.xml.pref_http_request);
	}
	
	@Override
	protected void initPreferences(Bundle savedInstanceState, PreferenceScreen preferenceScreen) {
		requestMethodPreference = (ListPreference) bindPreference(preferenceScreen, "STDIO.REQUEST_METHOD", this, null);
		// The categories are only looked up and get no listener, because they are never edited,
		// only enabled or disabled from onPreferenceChange.
		categoryGetPreference = getPreferenceScreen().findPreference("CATEGORY_GET");
		dataEncodingPreference = (ListPreference) bindPreference(preferenceScreen, "STDIO.DATA_ENCODING", this, null);
		dataCharsetPreference = (EditTextPreference) bindPreference(preferenceScreen, "STDIO.DATA_CHARSET", this, null);
		categoryPostPreference = getPreferenceScreen().findPreference("CATEGORY_POST");
		contentTypePreference = (EditTextPreference) bindPreference(preferenceScreen, "STDIO.CONTENT_TYPE", this, null);
	}
	
	@Override
	protected void applySavedValues() {
		// Replaying each stored value through onPreferenceChange sets the enabled states and
		// summaries on start. It also writes each value back through savePreference, and a key
		// that was never stored replays as null.
		SharedPreferences prefs = getPreferenceManager().getDefaultSharedPreferences(this);
		if (requestMethodPreference != null)
			onPreferenceChange(requestMethodPreference, prefs.getString("STDIO.REQUEST_METHOD", null));
		if (dataEncodingPreference != null)
			onPreferenceChange(dataEncodingPreference, prefs.getString("STDIO.DATA_ENCODING", null));
		if (dataCharsetPreference != null)
			onPreferenceChange(dataCharsetPreference, prefs.getString("STDIO.DATA_CHARSET", null));
		if (contentTypePreference != null)
			onPreferenceChange(contentTypePreference, prefs.getString("STDIO.CONTENT_TYPE", null));
	}

	/**
	 * Writes to the default SharedPreferences, scoped by deviceKey through StdIoPreferenceHelper,
	 * rather than relying only on the Preference's own persistence.
	 */
	protected void savePreference(String key, Object value) {
		SharedPreferences sp = getPreferenceManager().getDefaultSharedPreferences(this);
		StdIoPreferenceHelper.putSettingValue(sp, deviceKey, key, value);
	}

	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		boolean valid = true;
		if (preference == requestMethodPreference) {
			try {
				// The value is saved before it is parsed, so an unknown name is still stored. The
				// catches below only skip the category toggling: valueOf throws
				// IllegalArgumentException for an unknown name and NullPointerException for null.
				// For example, "GET" enables CATEGORY_GET and disables CATEGORY_POST.
				savePreference(preference.getKey(), newValue);
				
				HttpClientSettings.RequestMethod requestMethod =
					HttpClientSettings.RequestMethod.valueOf((String) newValue);
				
				if (categoryGetPreference != null)
					categoryGetPreference.setEnabled(requestMethod == HttpClientSettings.RequestMethod.GET);
				if (categoryPostPreference != null)
					categoryPostPreference.setEnabled(requestMethod == HttpClientSettings.RequestMethod.POST);
			}
			catch (IllegalArgumentException ex) {
				// ignore illegal values.
			}
			catch (NullPointerException ex) {
				// ignore missing values.
			}
		}
		else if (preference == dataEncodingPreference) {
			try {
				savePreference(preference.getKey(), newValue);
				
				HttpClientSettings.ResponseEncoding encoding =
					HttpClientSettings.ResponseEncoding.valueOf((String) newValue);
		
				// The charset field is editable only when the chosen encoding reports isTextual().
				dataCharsetPreference.setEnabled(encoding.isTextual());
			}
			catch (IllegalArgumentException ex) {
				// ignore illegal values.
			}
			catch (NullPointerException ex) {
				// ignore missing values.
			}
		}
		else if (preference == dataCharsetPreference) {
			// A rejected value returns false, so Android keeps the old value, and neither the
			// summary nor the stored setting changes.
			if ((valid = validateNotEmpty(newValue))) {
				preference.setSummary((String) newValue);
				savePreference(preference.getKey(), newValue);
			}
		}
		else if (preference == contentTypePreference) {
			if ((valid = validateNotEmpty(newValue))) {
				preference.setSummary((String) newValue);
				savePreference(preference.getKey(), newValue);
			}
		}
		
		// Request method and encoding always return true, even for values the catches ignored.
		// Only the two text fields can reject input.
		return valid;
	}
}
