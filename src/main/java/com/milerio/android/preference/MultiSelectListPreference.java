package com.milerio.android.preference;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.AttributeSet;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * A multi select list preference that stores its set of values as one string, the values joined
 * by {@link #SEPARATOR}, so the settings files hold it like any other string field.
 */
public class MultiSelectListPreference extends android.preference.MultiSelectListPreference {

	/**
	 * Values must not contain the separator. A value "a;b" would come back as the two values "a"
	 * and "b".
	 */
	public static final String SEPARATOR = ";";

	public MultiSelectListPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MultiSelectListPreference(Context context) {
		super(context);
	}

	@Override
	public boolean persistStringSet(Set<String> values) {
		// For example, the set {"red", "blue"} is stored as "red;blue", in the order the set
		// iterates.
		return persistString(encodeValues(values));
	}

	@Override
	public Set<String> getPersistedStringSet(Set<String> defaultReturnValue) {
		Set<String> values = readValues(getSharedPreferences(), getKey());
		return values == null ? defaultReturnValue : values;
	}

	/**
	 * Reads a set stored by this preference.
	 *
	 * @return the set, or null when the key holds no value.
	 */
	public static Set<String> readValues(SharedPreferences preferences, String key) {
		// A value stored under the key as another type throws ClassCastException.
		String encoded = preferences.getString(key, null);
		if (encoded == null) {
			return null;
		}
		// LinkedHashSet keeps the stored order and drops duplicates.
		Set<String> values = new LinkedHashSet<>();
		for (String value : TextUtils.split(encoded, SEPARATOR)) {
			// Empty pieces, such as the one between ";;", are dropped, so an empty value cannot be
			// kept.
			if (!value.isEmpty()) {
				values.add(value);
			}
		}
		return values;
	}

	/** The string that this preference stores for the set. */
	public static String encodeValues(Set<String> values) {
		return TextUtils.join(SEPARATOR, values);
	}
}
