/*
 * Implements PreferenceStore over SharedPreferences, adding a fixed prefix to every key. Reads go
 * straight to the preferences. Writes need an editor, which clear() opens and save() applies and
 * then drops, so puts are only valid between those two calls. Integers are stored as strings.
 */
package com.milerio.stdio.android.storage;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;

import com.milerio.stdio.PreferenceStore;

import java.util.Set;

/**
 * Implements interface {@link PreferenceStore} with {@link SharedPreferences}.
 */
public class SharedPreferencesStore implements PreferenceStore {

    private String keyPrefix;
    private SharedPreferences preferences;
    private SharedPreferences.Editor editor = null;

    public SharedPreferencesStore(final SharedPreferences preferences, final String keyPrefix) {
        this.preferences = preferences;
        // A null prefix becomes an empty string, so keys are then used unchanged.
        this.keyPrefix = (keyPrefix != null) ? keyPrefix : "";
    }

    @Override
    @SuppressLint("CommitPrefEdits")
    public void clear() {
        // Removes nothing; it only opens an editor, and repeated calls reuse the one already open.
        if (this.editor == null) {
            this.editor = this.preferences.edit();
        }
    }

    @Override
    public void save() {
        // Requires a preceding clear(); setting the editor to null afterwards means the next batch
        // must call clear() again.
        this.editor.apply();
        this.editor = null;
    }

    @Override
    public int getInt(final String key, final int defValue) {
        // Integers are kept as strings. For example, putInt("n", 5) stores "5", and this reads it
        // back as 5; a non-numeric stored string makes parseInt throw.
        return Integer.parseInt(this.preferences.getString(this.keyPrefix + key, Integer.toString(defValue)));
    }

    @Override
    public String getString(final String key, final String defValue) {
        return this.preferences.getString(this.keyPrefix + key, defValue);
    }

    @Override
    public Set<String> getStringSet(final String key, final Set<String> defValues) {
        return this.preferences.getStringSet(this.keyPrefix + key, defValues);
    }

    @Override
    public boolean getBoolean(final String key, final boolean defValue) {
        return this.preferences.getBoolean(this.keyPrefix + key, defValue);
    }

    @Override
    public void putInt(final String key, final int value) {
        // Writes the value as a string to match the way getInt reads it.
        this.editor.putString(this.keyPrefix + key, Integer.toString(value));
    }

    @Override
    public void putString(final String key, final String value) {
        this.editor.putString(this.keyPrefix + key, value);
    }

    @Override
    public void putStringSet(final String key, final Set<String> values) {
        this.editor.putStringSet(this.keyPrefix + key, values);
    }

    @Override
    public void putBoolean(final String key, final boolean value) {
        this.editor.putBoolean(this.keyPrefix + key, value);
    }
}
