/*
 * Implements PreferenceStore over a JSON array, where keys are ignored and position is everything.
 * Each put appends to the end, and each get reads the next element through a shared cursor. Values
 * must therefore be read back in the same order and with the same types in which they were
 * written. clear and save do nothing, and getValues exposes the array for serialisation.
 */
package com.milerio.stdio.android.storage;

import com.milerio.stdio.PreferenceStore;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Implements {@link PreferenceStore} with JSON Array data store.
 */
public class JsonArrayStore implements PreferenceStore {

    /**
     * A null string gives an empty store; malformed JSON throws JSONException.
     */
    public static JsonArrayStore fromJson(final String json) throws JSONException {
        return (null != json) ? new JsonArrayStore(new JSONArray(json)) : new JsonArrayStore();
    }

    private JSONArray values;
    /**
     * Next position to read; it advances even when a read fails, so a bad slot is skipped and the
     * default is returned.
     */
    private int readIndex;

    public JsonArrayStore() {
        this.values = new JSONArray();
        this.readIndex = 0;
    }

    public JsonArrayStore(final JSONArray values) {
        this.values = values;
        this.readIndex = 0;
    }

    public JSONArray getValues() {
        return this.values;
    }

    @Override
    public void clear() {
        // not supported
    }

    @Override
    public void save() {
        // not supported
    }

    @Override
    public int getInt(final String key, final int defValue) {
        try {
            // The post-increment moves the cursor past this slot whether or not getInt succeeds.
            return this.values.getInt(this.readIndex++);

        } catch (final JSONException e) {
            return defValue;
        }
    }

    @Override
    public String getString(final String key, final String defValue) {
        try {
            return this.values.getString(this.readIndex++);

        } catch (final JSONException e) {
            return defValue;
        }
    }

    @Override
    public Set<String> getStringSet(final String key, final Set<String> defValues) {
        try {
            final JSONArray value = this.values.getJSONArray(this.readIndex++);
            final Set<String> values = new HashSet<>();
            for (int index = 0; index < value.length(); index++) {
                // Each element is cast to String; a non-string element throws ClassCastException,
                // which the catch below does not handle.
                values.add((String) value.get(index));
            }
            return values;

        } catch (final JSONException e) {
            return defValues;
        }
    }

    @Override
    public boolean getBoolean(final String key, final boolean defValue) {
        try {
            return this.values.getBoolean(this.readIndex++);

        } catch (final JSONException e) {
            return defValue;
        }
    }

    @Override
    public void putInt(final String key, final int value) {
        this.values.put(value);
    }

    @Override
    public void putString(final String key, final String value) {
        this.values.put(value);
    }

    @Override
    public void putStringSet(final String key, final Set<String> values) {
        // The set is stored as one nested array, which getStringSet reads back as a single slot.
        this.values.put(new JSONArray(values));
    }

    @Override
    public void putBoolean(final String key, final boolean value) {
        this.values.put(value);
    }
}
