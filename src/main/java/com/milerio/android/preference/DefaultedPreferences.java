package com.milerio.android.preference;

import android.content.Context;
import android.content.SharedPreferences;

import com.milerio.android.terms.ResourceReader;
import com.milerio.android.terms.ValueParsers;

import java.util.Set;

/**
 * Extension of <code>TypedPreferences</code> that allows to fetch preference values 
 * with a default value given, alternatively. All classical <code>getXXX</code> methods
 * expect a default value that is simply returned, if the field is empty. Other methods 
 * (such as <code>getBooleanFromResource()</code>, <code>getLongFromResource()</code> or 
 * <code>getStringFromResource()</code>), expect a resource ID of the according type 
 * that is read and returned, if the field is empty.
 */
public class DefaultedPreferences extends TypedPreferences {


	//------------------------------------------------------------------------------
	// Constants: none
	
	
	//------------------------------------------------------------------------------
	// Members
	
	/**
	 * Reader for resource values
	 */
	private ResourceReader resources;
	
	
	//------------------------------------------------------------------------------
	// Constructors
	
	/**
	 * Constructor which uses the default shared preferences.</br>
	 * Unless auto-commit is active, <code>commit()</code> or <code>apply()</code> must be called to write the preferences.
	 * @param context Application or Activity context
	 * @param autoCommit Activates auto-commit after each edit operation.
	 */
	public DefaultedPreferences(Context context, boolean autoCommit) {
		super(context, autoCommit);
		// Unlike the base class, the full context is passed on, so a null context is not supported
		// here.
		this.resources = new ResourceReader(context);
	}

	/**
	 * Constructor with preselected shared preference.</br>
	 * Unless auto-commit is active, <code>commit()</code> or <code>apply()</code> must be called to write the preferences.
	 * @param context Application or Activity context
	 * @param sharedPrefs Preselected shared preference
	 * @param autoCommit Activates auto-commit after each edit operation.
	 */
	public DefaultedPreferences(Context context, SharedPreferences sharedPrefs, boolean autoCommit) {
		super(context, sharedPrefs, autoCommit);
		this.resources = new ResourceReader(context);
	}

	
	//------------------------------------------------------------------------------
	// public methods
	
	/**
	 * Gets the boolean preference value if set.
	 * @param key Key of preference entry
	 * @param defValue If no value is set, this value is returned instead.
	 * @return The boolean value for the key if set, the default otherwise.
	 */
	public Boolean getBooleanOrDefault(String key, Boolean defValue) {
		Boolean value;
		SharedPreferences prefs = getPreferences();
		
    	if (prefs.contains(key)) {
    		// contains was checked first, so the false default is never returned for an absent
    		// key.
    		value = prefs.getBoolean(key, false);
    	} else {
    		value = defValue;
    	}
	    return value;
	}

	/**
	 * Gets the boolean preference value for setting.
	 * @param key Key of preference entry
	 * @param defResId Resource ID of string that represents the default value.
	 * @return The boolean value for the key if set or the default otherwise.
	 */
	public Boolean getBooleanFromResource(String key, int defResId) {
		Boolean val = getBooleanOrDefault(key, null);
		// A null from getBooleanOrDefault means unset, so the resource default is used.
		return (val == null) ? resources.getBoolean(defResId) : val;
	}
	
	/**
	 * Sets the boolean value in the repository. See also {@link ValueParsers#parseBoolean} for
	 * details.
	 * @param key Key of the new preference entry
	 * @param value Value to set. Values that cannot be parsed are evaluated to false. 
	 * @return In case of auto-commit, return value of <code>SharedPreferences.commit()</code>. 
	 * In the other case, <code>true</code> is returned always.
	 */
	public boolean setBooleanValue(String key, Object value) {
		// Unparsable values become false rather than failing.
		boolean b = ValueParsers.parseBoolean(value, Boolean.FALSE);
		return putBoolean(key, b);
	}

	/**
	 * Gets the preference integer value for the given key. If the key is not set or the value can not be parsed, 
	 * the given default value is returned.
	 * @param key Key of preference entry.
	 * @param defValue If no value is set for <code>key</code>, the default value is returned. Can be <code>null</code>, 
	 * where in this case, this method returns <code>null</code> either.
	 * @return The integer value for the key if set, the default otherwise.
	 */
	public Integer getInteger(String key, Integer defValue) {
		// Values are stored as strings; a stored non-string value makes getString2 throw
		// ClassCastException.
		return ValueParsers.parseInteger(getString2(key, null), defValue);
	}
	
	/**
	 * Gets the long preference value or a default value for setting.
	 * @param key Key of preference entry
	 * @param defResId Resource ID that represents the default value.
	 * @return The long value for the key if set or the default otherwise.
	 */
	public Long getLongFromResource(String key, int defResId) {
		// read value
		Long val = ValueParsers.parseLong(getString2(key, null), (Long)null);
		// An unparsable stored string falls back to the resource, same as an absent key.
		return (val != null) ? val : resources.getLong(defResId);
	}
	
	/**
	 * Gets the stored preference value as String value.</br>
	 * The semantic of this method resembles closely {@link SharedPreferences#getString}, since 
	 * <code>null</code> is a valid return value. (That is not the case with getStringFromResource().)
	 * @param key Key of the preference entry
	 * @param defValue Default value, if no value is set.
	 * @return The preference value for the given key, or the default if not set.
	 */
	public String getStringOrDefault(String key, String defValue) {
		return getString2(key, defValue);
	}
	
	/**
	 * Gets the stored preference value as String.
	 * @param key Key of the preference entry
	 * @param defResId Resource key for default value.
	 * @return The preference value for the given key, or the default if not set.
	 */
	public String getStringFromResource(String key, int defResId) {
		String val = getStringOrDefault(key, (String)null);
		// Only a missing key falls back; a stored empty string is returned as is.
		return val == null ? resources.getString(defResId) : val;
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
	public boolean setStringValue(String key, Object value) {
		return putString3(key, value);
	}
	
	/**
	 * Gets a stored string set from preferences or a given default string set, if none is 
	 * set in the preferences.
	 * @param key Key of the preference entry
	 * @param defValue Default value, if no value is set.
	 * @return The preference value as set of String for the given key, or the default if not set.
	 */
	public Set<String> getStringSetOrDefault(String key, Set<String> defValue) {
		return getStringSet(key, defValue);
	}
	
	/**
	 * Gets a store string set from preferences or, if that does not exists, from resources.
	 * @param key Key of the preference entry
	 * @param defResId Default value's resource id, if no value is set.
	 * @return The preference value as set of String for the given key, or the default if not set.
	 */
	public Set<String> getStringSetFromResource(String key, int defResId) {
		Set<String> val = getStringSetOrDefault(key, null);
		// null is passed as default so that an absent set can be told apart and read from
		// resources.
		return val == null ? resources.getStringSet(defResId) : val;
	}
	
}
