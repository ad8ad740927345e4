/*
 * Reads boolean, long, string and string-set resources by id. It first fetches the raw value, so
 * entries stored as strings are parsed through ValueParsers while typed entries use the matching
 * getter. One TypedValue is reused and overwritten by every lookup.
 */
package com.milerio.android.terms;

import android.content.Context;
import android.content.res.Resources;
import android.util.TypedValue;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * A simple utility to read values from {@link Resources}, also accepting values given as strings.
 */
public class ResourceReader {

    private Resources resources;
    private TypedValue typedValue;

    public ResourceReader(Context ctx) {
        this(ctx.getResources());
    }

    public ResourceReader(Resources resources) {
        this.resources = resources;
        this.typedValue = new TypedValue();
    }

    public boolean getBoolean(int id) {
        // Passing true resolves references, so type describes the final value; a missing id throws
        // NotFoundException here.
        resources.getValue(id, typedValue, true);
        if (typedValue.type == TypedValue.TYPE_STRING) {
            // Parsed with Boolean.valueOf, so any text other than "true" in any case, such as
            // "yes", gives false.
            return ValueParsers.parseBoolean(resources.getString(id), Boolean.FALSE);
        } else {
            return resources.getBoolean(id);
        }
    }

    public long getLong(int id) {
        resources.getValue(id, typedValue, true);
        if (typedValue.type == TypedValue.TYPE_STRING) {
            // Unparsable text such as "12a" yields 0.
            return ValueParsers.parseLong(resources.getString(id), 0L);
        } else {
            return resources.getInteger(id);
        }
    }

    public String getString(int id) {
        return resources.getString(id);
    }

    public Set<String> getStringSet(int id) {
        boolean ok = false;
        Set<String> set = null;
        try {
            resources.getValue(id, typedValue, true);
            if (typedValue.type == TypedValue.TYPE_STRING) {
                // Splits on semicolons, so "a;b;a" gives {a, b}.
                set = ValueParsers.parseSet(resources.getString(id), ";", new HashSet<String>());
                ok = true;
            }
        } catch (Resources.NotFoundException nfe) {
            // NOP
        }

        if (!ok) {
            // Fall back to reading a string array
            try {
                set = new HashSet<String>(Arrays.asList(resources.getStringArray(id)));
            } catch (Resources.NotFoundException nfe) {
                // Reached when the id is neither a string nor a string array, giving an empty set
                // rather than null.
                set = new HashSet<String>();
            }
        }

        return set;

    }

}
