/*
 * Builds a readable, sorted dump of all preference keys and values from the subclass's getKeys and
 * getValue. It also offers helpers that turn a set into strings and parse booleans.
 */
package com.milerio.android.preference;

import java.util.Arrays;
import java.util.Set;

public abstract class BasePreferences {

	protected String[] toArray(Set<?> settings) {
		// A null set gives an empty array rather than null; elements are stored through toString
		// in the set's iteration order.
		String[] array = new String[settings == null ? 0 : settings.size()];

		if (settings != null) {
			int index = 0;
			for (Object setting : settings) {
				array[index++] = setting.toString();
			}
		}

		return array;
	}

	protected boolean parseBoolean(String key, String value) throws PreferenceException {
		try {
			// Any value other than "true" in any letter case, including null, yields false.
			return Boolean.parseBoolean(value);
		} catch (NumberFormatException e) {
			throw new PreferenceException(key, value, e);
		}
	}

	@Override
	public String toString() {
		String settingKeysArray[] = getKeys();
		StringBuilder result = new StringBuilder("BASE -- {\n");

		// Sorts the array getKeys returned in place so the dump is alphabetical; a key whose value
		// fails reads, for example, "  speed = '<error>" because the key and opening quote are
		// appended before getValue throws.
		Arrays.sort(settingKeysArray);

		for (String key : settingKeysArray) {
			StringBuilder line = new StringBuilder();
			line.append("  "); // Indentation
			try {
				line.append(key);
				line.append(" = '");
				String value = getValue(key);
				line.append(value);
				line.append("';");
			} catch (PreferenceException e) {
				line.append("<error>");
			}

			result.append(line);
			result.append("\n");
		}

		result.append("} -- BASE\n");

		return result.toString();
	}

	public abstract String[] getKeys();

	public abstract String getValue(String key) throws PreferenceException;
}
