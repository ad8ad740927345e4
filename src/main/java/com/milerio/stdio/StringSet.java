package com.milerio.stdio;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/** 
 * Class for handling sets of Strings. Provides facilities to create, compare, store and load String sets. 
 * StringSet uses {@link PreferenceStore} to persist the actual set under a given key. 
 */
public class StringSet {

    private Set<String> values;

    /** 
     * Construct an empty set.
     */
    public StringSet() {
        this.values = new HashSet<String>();
    }

    /** 
     * Construct a set from an array of Strings. 
     * @param strings An array of Strings.
     */
    public StringSet(String[] strings) {
        // Duplicates in the array collapse to one element; a null array throws.
        this.values = new HashSet<String>(Arrays.asList(strings));
    }

    /** 
     * Construct a set from a StringSet by copying. 
     * @param clone the StringSet to be copied.
     */
    public StringSet(StringSet clone) {
        // The copy is independent of the source, so later changes to either do not affect the
        // other.
        this.values = new HashSet<String>(clone.getValues());
    }

    /** Get Set<String> hidden by this StringSet. */
    public Set<String> getValues() {
        // Returns the live set, not a copy; changes through it alter this StringSet and anything
        // sharing it.
        return values;
    }

    /** 
     * Test if another StringSet object has the same values. 
     * @param other a StringSet this object is to be compared to.
     */
    public boolean hasSameValues(StringSet other) {
        // Order is irrelevant; equality follows Set.equals on the elements.
        return this.values.equals(other.getValues());
    }

    /** 
     * Test if a String is an element of this set. 
     * @param value the String to be tested.
     * @return true if value is an member of this set. 
     */
    public boolean contains(String value) {
        return this.values.contains(value);
    }

    /** 
     * Save this StringSet using specified store and key.
     * @param store The PreferenceStore to be used to save.
     * @param key the key (identifier with the store to save the set. 
     */
    public void save(PreferenceStore store, String key) {
        // The store receives this set itself, so changes made afterwards may reach the store
        // depending on its implementation.
        store.putStringSet(key, this.values);
    }

    /** 
     * Load this StringSet from store using specified key. If no value is stored, the values of the default set are used.
     * @param store The PreferenceStore to be loaded from.
     * @param key the key identifying the set within the store.
     * @param defaultSet the set whose values are used if the store contains no set for the key.
     */
    public void load(PreferenceStore store, String key, StringSet defaultSet) {
        // Replaces the held set with whatever the store returns; with no stored value this object
        // then shares the default's set rather than holding a copy.
        this.values = store.getStringSet(key, defaultSet.getValues());
    }

}
