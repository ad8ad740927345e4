package com.milerio.stdio;

import java.util.Set;

/**
 * An interface for read/write access to persistent preference data. 
 * <p>
 * By its <code>put</code> and <code>get</code> methods it provides access to preference data identified by String keys. By <code>save</code> the 
 * preference data are stored to their permanent location, by <code>clear</code> all preference data in the store are removed.
 * </p>
 */
public interface PreferenceStore {

    /** Remove all preference data in the store. */
    public void clear();

    /** Save the preference data to its permanent location. */
    public void save();

    /**
     * Get a String to which the specified key is mapped, or {@code def} if this PreferenceStore contains no preference for the key.
     * @param key the key whose associated preference is to be returned 
     * @param def a default to be returned if no preference is provided for the given key 
     * @return the preference to which the specified key is mapped, or {@code def} if this PreferenceStore contains no preference for the key
     */
    public String getString(String key, String def);

    /**
     * Get a Set<String> to which the specified key is mapped, or {@code def} if this PreferenceStore contains no preference for the key.
     * @param key the key whose associated preference is to be returned 
     * @param def a default to be returned if no preference is provided for the given key 
     * @return the preference to which the specified key is mapped, or {@code def} if this PreferenceStore contains no preference for the key
     */
    public Set<String> getStringSet(String key, Set<String> def);

    /**
     * Associate a String to specified key or overwrite existing association. 
     * @param key a key to associate the new preference with
     * @param value a preference 
     */
    public void putString(String key, String value);

    /**
     * Associate a Set<String> to specified key or overwrite existing association. 
     * @param key a key to associate the new preference with
     * @param values a preference 
     */
    public void putStringSet(String key, Set<String> values);

    /**
     * Get an integer to which the specified key is mapped, or {@code def} if this PreferenceStore contains no preference for the key.
     * @param key the key whose associated preference is to be returned 
     * @param def a default to be returned if no preference is provided for the given key 
     * @return the preference to which the specified key is mapped, or {@code def} if this PreferenceStore contains no preference for the key
     */
    public int getInt(String key, int def);

    /**
     * Associate an integer to specified key or overwrite existing association. 
     * @param key a key to associate the new preference with
     * @param values a preference 
     */
    public void putInt(String key, int values);

    /**
     * Get a Boolean to which the specified key is mapped, or {@code defValue} if this PreferenceStore contains no preference for the key.
     * @param key the key whose associated preference is to be returned 
     * @param defValue a default to be returned if no preference is provided for the given key 
     * @return the preference to which the specified key is mapped, or {@code defValue} if this PreferenceStore contains no preference for the key
     */
    public boolean getBoolean(String key, boolean defValue);

    /**
     * Associate a Boolean to specified key or overwrite existing association. 
     * @param key a key to associate the new preference with
     * @param value a preference 
     */
    public void putBoolean(String key, boolean value);

}
