/*
 * Declares a named filter that owns a set of field names, receives context and settings, and
 * copies those fields between a PropertyGroup and DefaultedPreferences in both directions.
 */
package com.milerio.android.preference;

import android.content.Context;

import com.milerio.android.terms.PropertyGroup;

import java.util.Set;

public interface PreferenceFilter {
	String getName();

	Set<String> getFieldNames();

	void setContext(Context context);

	void setSettings(DefaultedPreferences settings);

	void importFrom(PropertyGroup props, DefaultedPreferences target) throws PreferenceException;

	void exportTo(DefaultedPreferences source, PropertyGroup props);
}
