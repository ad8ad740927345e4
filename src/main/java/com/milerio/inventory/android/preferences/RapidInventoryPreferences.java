package com.milerio.inventory.android.preferences;

import com.milerio.android.preference.PreferenceException;
import com.milerio.android.preference.PreferencesFilterBase;
import com.milerio.inventory.R;

/**
 * Preference filter of the inventory settings: the keys that the settings screen and
 * InventoryPreferences use, with their defaults from the settings screen XML.
 */
public class RapidInventoryPreferences extends PreferencesFilterBase {

    private RapidInventoryPreferences() {
        // Takes the preferences name, the key that holds the stored version, and version 1.
        super("INVENTORY", "INVENTORY_VERSION", 1);
    }

    public static RapidInventoryPreferences createDefaults() throws PreferenceException {
        RapidInventoryPreferences f = new RapidInventoryPreferences();
        // These keys must match those in R.xml.preferences, which the class comment names as the
        // source of their defaults.
        f.addField("UNIQUE_KEY", DataType.DT_BOOLEAN);
        f.addField("DETAIL_VIEW_MODE", DataType.DT_BOOLEAN);
        f.addField("EDIT_MODE_AUTO_SHOW", DataType.DT_BOOLEAN);
        f.addField("EDIT_MODE_AUTO_CLOSE", DataType.DT_BOOLEAN);
        f.addField("EDIT_MODE_AUTO_NEW", DataType.DT_BOOLEAN);
        f.addField("CREATOR", DataType.DT_STRING);
        // AUDIO_FEEDBACK holds a set of strings, not a single string.
        f.addField("AUDIO_FEEDBACK", DataType.DT_STRINGSET);
        f.addField("BLUETOOTH_DEVICE_ENABLED", DataType.DT_BOOLEAN);
        f.addResourceId(R.xml.preferences);
        return f;
    }
}
