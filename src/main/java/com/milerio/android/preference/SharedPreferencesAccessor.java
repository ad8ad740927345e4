package com.milerio.android.preference;

import android.content.SharedPreferences;

import com.milerio.android.terms.ValueParsers;

import java.util.HashSet;
import java.util.Set;

/**
 * Reads and writes a preference field via a SharedPreferences object. Values are 
 * exchanged as strings. Values set are not written 
 * immediately, but must explicitly be committed via commitEdits(). This way several 
 * fields can be written at once.
 */
public class SharedPreferencesAccessor extends BasePreferences {

	//---------------------------------------------------------------------------
	// Constants: none
	

	//---------------------------------------------------------------------------
	// Members
	private SharedPreferences preferences;
	private SharedPreferences.Editor editor;


	//---------------------------------------------------------------------------
	// Constructors

	/**
	 * Constructor for late setting SharedPrefrences via setter.
	 */
	public SharedPreferencesAccessor() {
		this.preferences = null;
		this.editor = null;
	}
	
	
	/**
	 * Constructs a new Accessor for the given SharedPreferences, which is needed 
	 * by many methods. Can also be set via setter.
	 * @param prefs SharedPreferences to read to / write from..
	 */
	public SharedPreferencesAccessor(SharedPreferences prefs) {
		// The editor starts null and is created lazily on the first put.
		setPreferences(prefs);
	}

	
	//---------------------------------------------------------------------------
	// Getter / Setter
	
	/**
	 * Sets the given SharedPreferences to be used by this accessor.
	 * @param prefs SharedPreferences to use
	 * @return this object
	 */
	public SharedPreferencesAccessor setPreferences(SharedPreferences prefs) {
		this.preferences = prefs;
		// Dropping the editor discards uncommitted edits made against the previous preferences.
		this.editor = null;
		return this;
	}

	
	//---------------------------------------------------------------------------
	// Public methods
	
	/**
	 * Returns the current editor. If not already loaded, loads it and returns it.
	 * @return SharedPreferences editor for write operations
	 */
	protected SharedPreferences.Editor getEditor() {
		if (editor == null) {
			// Throws NullPointerException if no preferences were set, e.g. after the no-argument
			// constructor.
			editor = this.preferences.edit();
		}
		return editor;
	}
	
	//---------------------------------------------------------------------------
	// Implemented Accessor methods

	@Override
	public String getValue(String key) {
		return preferences.getString(key, (String)null);
	}
	
	
	//---------------------------------------------------------------------------
	// Public methods
	
	/**
	 * Writes a string value to the preference store.
	 * @param key Name of the field
	 * @param value Value to write
	 */
	public void putString(String key, String value) {
		getEditor().putString(key, value);
	}
	
	/**
	 * Reads a value from the preference store
	 * @param key Name of the field
	 * @return Value as String or null, if no value set
	 */
	public String getStringValue(String key) {
		return preferences.getString(key, (String)null);
	}
	
	/**
	 * Writes the given string as a boolean field value
	 * @param key Name of the field
	 * @param str String to parse.
	 * @return Parsed value of the string
	 * @throws PreferenceException Value cannot be parsed
	 */
	public boolean putBoolean(String key, String str) throws PreferenceException {
		// Parsing happens before the editor is touched, so a bad string leaves no partial edit.
		boolean b = parseBoolean(key, str);
		getEditor().putBoolean(key, b);
		return b;
	}
	
	/**
	 * Reads a boolean field value and returns it as string
	 * @param key Name of the field
	 * @return "true" or "false" if field exists, null if it doesn't exist
	 */
	public String getBoolean(String key) {
		String value;
		if (!preferences.contains(key)) {
			value = null;
		} else {
			// contains was checked first because getBoolean cannot tell an absent key from the
			// default false.
			boolean v = preferences.getBoolean(key, false);
			value = String.valueOf(v);
		}
		return value;
	}

	/**
	 * Writes a field value based on the given string that represents an int value
	 * @param key Name of the field
	 * @param value Int value as String
	 */
	public void putInt(String key, String value) {
		// Numbers are kept as strings, so getInt reads them back with getString; storing a real
		// int would make getString throw ClassCastException.
		getEditor().putString(key, value);
	}

	/**
	 * Gets an int field value
	 * @param key Name of the field
	 * @return Returns the int value of the field as String or null, if no value set
	 * @see {@link String#valueOf(int)}
	 */
	public String getInt(String key) {
		return preferences.getString(key, (String)null);
	}

	/**
	 * Writes a field value based on the given String that represents a long value
	 * @param key Name of the field
	 * @param value Long value as String
	 */
	public void putLong(String key, String value) {
		getEditor().putString(key, value);
	}
	
	/**
	 * Gets an long field value
	 * @param key Name of the field
	 * @return Long value of the field as String or null, if no value set
	 * @see {@link String#valueOf(long)}
	 */
	public String getLong(String key) {
		return preferences.getString(key, (String)null);
	}

	
	/**
	 * Writes a field value based on the given String that represents a float value...
	 * @param key Name of the field
	 * @param value Float value as String
	 */
	public void putFloat(String key, String value) {
		getEditor().putString(key, value);
	}

	/**
	 * Gets a float field value
	 * @param key Name of the field
	 * @return Float as String or null if no value set
	 * @see {@link String#valueOf(float)}
	 */
	public String getFloat(String key) {
		return preferences.getString(key, (String)null);
	}

	
	//---------------------------------------------------------------------------------------------------------
	/**
	 * Reads a string set stored in the format of the multi select list preference
	 * @param key preferences key
	 * @return result as semicolon separated string, empty if no value set
	 */
	public String getStringSetValue(String key) {
		Set<String> stringSet = MultiSelectListPreference.readValues(preferences, key);
		// A missing set becomes "", so this getter never returns null, unlike the other getters.
		return stringSet == null ? "" : ValueParsers.joinSet(stringSet, ";"); //$NON-NLS-1$ //$NON-NLS-2$
	}
	
	/**
	 * Transforms a semicolon separated string list into a string set and stores it in the preferences accessor
	 * @param key preferences key
	 * @param stringSet semicolon separated string set
	 */
	public void putStringSet(String key, String stringSet) { 
		// Values are split on ';', so an item containing ';' becomes two items after a round trip.
		Set<String> set = ValueParsers.parseSet(stringSet, ";", null); //$NON-NLS-1$
		getEditor().putStringSet(key, set);
	}
	
	
	/**
	 * Getter for a Android StringSet preference (API 11+ only)
	 * @param key preferences key
	 * @return result as semicolon separated string
	 */
	public String getStringSet(String key) {
		// An absent key yields an empty set, so the result is "" rather than null.
		Set<String> value = preferences.getStringSet(key, new HashSet<String>());		
		return ValueParsers.joinSet(value, ";"); //$NON-NLS-1$
	}

	/**
	 * Store string set (semikolon-separated) in a multi string preference field
	 * @param key preferences key
	 * @param valueSet set of values
	 */
	public void putStringSetValue(String key, String valueSet) {
		// Stored as one string in the MultiSelectListPreference encoding, not as a platform string
		// set.
		String compatibleSet = MultiSelectListPreference.encodeValues(ValueParsers.parseSet(valueSet, ";", null)); //$NON-NLS-1$
		getEditor().putString(key, compatibleSet);
	}

	//---------------------------------------------------------------------------------------------------------	
	/**
	 * Writes a field value that represents a time.
	 * @param key Name of the field
	 * @param value Time as String
	 */
	public void putTime(String key, String value) {
		getEditor().putString(key, value);
	}

	/**
	 * Gets a field value that represents a time.
	 * @param key Name of the field
	 * @return Time as String or null if no value set
	 */
	public String getTime(String key) {
		return preferences.getString(key, (String)null);
	}

	
	@Override
	public String[] getKeys() {
		return super.toArray(preferences.getAll().keySet());
	}
	
	/**
	 * Application of field modifications. Must be called after putXX operations on this class.
	 */
	public void commitEdits() {
		// Without pending edits nothing is written; the editor is reset so later puts start a new
		// batch.
		if (this.editor != null) {
			this.editor.commit();
			this.editor = null;
		}
	}
	
}
