package com.milerio.android.preference;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Set;

/**
 * Extends the base class by methods that are commonly used when working with a PreferenceManager.</br>
 * For each data type a getter and setter method exists, as long as that type is supported by the PreferenceManager. 
 * For unary and unary conditional operations that are not fetching or setting data, 
 * modifying methods exist (remove, clearAll).</br>
 * 
 * @see PreferenceManager
 */
public class TypedPreferences extends PreferencesBase {


	//---------------------------------------------------------------------------
	// Constants: none
	

	//---------------------------------------------------------------------------
	// Members: none
	

	//---------------------------------------------------------------------------
	// Constructors

	/**
	 * Constructor which uses the default shared preferences.</br>
	 * Unless auto-commit is active, <code>commit()</code> or <code>apply()</code> must be called to write the preferences.
	 * @param context Application or Activity context (only its application context is kept)
	 * @param autoCommit Activates auto-commit after each edit operation.
	 */
	public TypedPreferences(Context context, boolean autoCommit) {
		super(context, autoCommit);
	}

	/**
	 * Constructor with preselected shared preference.</br>
	 * Unless auto-commit is active, <code>commit()</code> or <code>apply()</code> must be called to write the preferences.
	 * @param context Application or Activity context (only its application context is kept)
	 * @param sharedPrefs Preselected shared preference
	 * @param autoCommit Activates auto-commit after each edit operation.
	 */
	public TypedPreferences(Context context, SharedPreferences sharedPrefs, boolean autoCommit) {
		super(context, sharedPrefs, autoCommit);
	}
	

	//---------------------------------------------------------------------------
	// Overridden methods
	
	@Override
	public boolean clearAll() {
		// In manual mode the clear stays pending until commit() or apply().
		getEditor().clear();
		return commitIfAutoCommit();
	}
	
	@Override
	public boolean remove(String key) {
		// Same editor as other puts, so a remove and puts in one batch are committed together.
		getEditor().remove(key);
		return commitIfAutoCommit();
	}
	
	//---------------------------------------------------------------------------
	// Public methods
	
	/**
	 * Gets the stored preference value as a boolean.
	 * @param key Key of the preference entry.
	 * @param defValue Default value to return, if key not set.
	 * @return Boolean value for the key or default if no value set.
	 */
	public boolean getBoolean(String key, boolean defValue) {
		return getPreferences().getBoolean(key, defValue);
	}

	/**
	 * Sets the boolean preference value for the given key.
	 * @param key Key of the preference entry.
	 * @param value Value to set.
	 * @return In case of auto-commit, return value of <code>SharedPreferences.commit()</code>. 
	 * In the other case, <code>true</code> is returned always.
	 */
	public boolean putBoolean(String key, boolean value) {
		getEditor().putBoolean(key, value);
		// Without auto-commit this returns true even though nothing is written yet.
		return commitIfAutoCommit();
	}	

	/**
	 * Gets the stored preference value as a long.
	 * @param key Key of the preference entry
	 * @param defValue Default value, if no value is set
	 * @return Returns the preference value for the given key, or the default if not set.
	 */
	public long getLong2(String key, long defValue) {
		return getPreferences().getLong(key, defValue);
	}
	
	/**
	 * Sets the long preference value for the given key.
	 * @param key Key of the preference entry.
	 * @param value Value to set.
	 * @return In case of auto-commit, return value of <code>SharedPreferences.commit()</code>. 
	 * In the other case, <code>true</code> is returned always.
	 */
	public boolean putLong2(String key, long value) {
		getEditor().putLong(key, value);
		return commitIfAutoCommit();
	}
		
	/**
	 * Gets the stored preference value as String.
	 * @param key Key of the preference entry
	 * @param defValue Default value, if no value is set
	 * @return Returns the preference value for the given key, or the default if not set.
	 */
	public String getString2(String key, String defValue) {
		return getPreferences().getString(key, defValue);
	}
	
	/**
	 * Put the string representation of the given value into the preference store 
	 * associated with the given key.
	 * @param key Key to be used.
	 * @param value Value to store. The value <code>null</code> is supported. Other values are 
	 * associated with the key according to their string representation.
	 * @return In case of auto-commit, return value of <code>SharedPreferences.commit()</code>. 
	 * In the other case, <code>true</code> is returned always.
	 */
	public boolean putString3(String key, Object value) {
		// A null value is passed through to the editor, which removes the key on commit.
		getEditor().putString(key, (value == null) ? null : value.toString());
		return commitIfAutoCommit();
	}

	/**
	 * Gets the stored preference value as a set of string.
	 * @param key Key of the preference entry
	 * @param defValue Default value, if no value is set
	 * @return Returns the preference value for the given key, or the default if not set.
	 */
	public Set<String> getStringSet(String key, Set<String> defValue) {
		// Reads the MultiSelectListPreference encoding, not a platform string set; getStringSetRaw
		// reads the latter.
		Set<String> strset = MultiSelectListPreference.readValues(getPreferences(), key);
		return strset != null ? strset : defValue;
	}

	/**
	 * Get the set of string value associated with a key without checking for consistency of the 
	 * preferences. This is not recommended!
	 * @param key Key of the preference entry
	 * @param defValue Default value, if no value is set
	 * @return Returns the preference value for the given key, or the default if not set.
	 * @see #getStringSet(String, Set)
	 */
	public Set<String> getStringSetRaw(String key, Set<String> defValue) {
		// Throws ClassCastException if the key holds a value of another type.
		return getPreferences().getStringSet(key, defValue);
	}
	
}
