/*
 * Keeps an in-memory copy of the inventory's frequently read settings and keeps it in step with
 * storage by listening for changes. The constructor wraps the preferences with resource defaults,
 * builds the barcode scanner from them, registers itself as listener, then calls the change
 * handler with a null key to load every cached value at once. Settings read less often, such as
 * view style, audio feedback and the Bluetooth flag, are read from storage on each call instead of
 * being cached.
 */
package com.milerio.inventory.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;

import com.milerio.android.preference.DefaultedPreferences;
import com.milerio.inventory.R;
import com.milerio.inventory.android.sync.ParcelableSyncSettings;
import com.milerio.inventory.android.sync.SyncSettings;
import com.milerio.zxing.client.android.BarcodeScanner;
import com.milerio.zxing.client.android.settings.ScannerPreferences;

import java.util.Set;

/**
 * This class manages all inventory preferences.
 * 
 */
public class InventoryPreferences implements OnSharedPreferenceChangeListener {

    // Preferences with resource based defaults
    private DefaultedPreferences preferences;

    // Reference to barcode scanner
    private BarcodeScanner scanner;

    /**
     * Display scale held only in memory: it starts at 1, changes through setScale, and is never
     * read from or written to the stored preferences.
     */
    private double scale;
    private boolean uniqueKey;
    private boolean detailViewMode, editModeAutoShow, editModeAutoClose, editModeAutoNew;

    /**
     * creator caches the stored CREATOR value; defaultCreator is its fallback when nothing is
     * stored.
     */
    private String defaultCreator, creator;

    /**
     * Constructor
     * 
     * @param context Context
     * @param defaultCreator String
     */
    protected InventoryPreferences(Context context, String defaultCreator) {
        super();

        this.defaultCreator = defaultCreator;

        // Create defaulted preferences
        preferences = new DefaultedPreferences(context, true);

        // Create scanner from the preferences
        scanner = BarcodeScanner.createFor(preferences, true);
        scale = 1d;

        // Listen to all changes
        SharedPreferences toObservePreferences = preferences.getPreferences();
        // Registered before the initial read, so edits made after construction also keep the
        // cached fields current.
        toObservePreferences.registerOnSharedPreferenceChangeListener(this);

        // Force read all values
        onSharedPreferenceChanged(toObservePreferences, null);

        // Migrate old camera barcode scanner setting
        String oldScanner = preferences.getStringOrDefault("CAMERA_BARCODE_SCANNER", (String) null);
        // One-time move of a legacy key: its value is copied under the scanner's current key and
        // the old key is removed, so later runs read null and skip this step.
        if (oldScanner != null) {
            preferences.setStringValue(ScannerPreferences.CAMERA_SCANNER, oldScanner);
            preferences.remove("CAMERA_BARCODE_SCANNER");
        }
    }

    public double getScale() {
        return scale;
    }

    public void setScale(double scale) {
        this.scale = scale;
    }

    /**
     * Get the "Use unique key" property value.<br>
     * 
     * @return true if unique key is used, false otherwise
     */
    public boolean isUniqueKey() {
        return uniqueKey;
    }

    public boolean isDetailViewMode() {
        return detailViewMode;
    }

    public boolean isEditModeAutoShow() {
        return editModeAutoShow;
    }

    public boolean isEditModeAutoNew() {
        return editModeAutoNew;
    }

    public boolean isEditModeAutoClose() {
        return editModeAutoClose;
    }

    /**
     * @see android.content.SharedPreferences.OnSharedPreferenceChangeListener
     *      #onSharedPreferenceChanged(android.content.SharedPreferences,
     *      java.lang.String)
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences preferences, String key) {

        // Value "Use unique key"
        if ((key == null) || key.equals("UNIQUE_KEY")) {
            // A null key means refresh everything, so each block below runs in turn. A specific
            // key updates only its own field and returns. For example, a change to
            // EDIT_MODE_AUTO_NEW passes over the four earlier blocks and reloads only
            // editModeAutoNew, and a key matching none of them changes nothing. Values are read
            // through the defaulted wrapper rather than the passed-in preferences, so absent keys
            // take the resource defaults.
            uniqueKey =
                    this.preferences.getBooleanFromResource("UNIQUE_KEY",
                            R.bool.preferences_UNIQUE_KEY);
            if (key != null) {
                return;
            }
        }

        // Value "Detail view"
        if ((key == null) || key.equals("DETAIL_VIEW_MODE")) {
            detailViewMode =
                    this.preferences.getBooleanFromResource("DETAIL_VIEW_MODE",
                            R.bool.preferences_DETAIL_VIEW_MODE);
            if (key != null) {
                return;
            }
        }

        // Value "Auto open entry"
        if ((key == null) || key.equals("EDIT_MODE_AUTO_SHOW")) {
            editModeAutoShow =
                    this.preferences.getBooleanFromResource("EDIT_MODE_AUTO_SHOW",
                            R.bool.preferences_EDIT_MODE_AUTO_SHOW);
            if (key != null) {
                return;
            }
        }

        // Value "Auto close entry"
        if ((key == null) || key.equals("EDIT_MODE_AUTO_CLOSE")) {
            editModeAutoClose =
                    this.preferences.getBooleanFromResource("EDIT_MODE_AUTO_CLOSE",
                            R.bool.preferences_EDIT_MODE_AUTO_CLOSE);
            if (key != null) {
                return;
            }
        }

        // Value "Auto new entry"
        if ((key == null) || key.equals("EDIT_MODE_AUTO_NEW")) {
            editModeAutoNew =
                    this.preferences.getBooleanFromResource("EDIT_MODE_AUTO_NEW",
                            R.bool.preferences_EDIT_MODE_AUTO_NEW);
            if (key != null) {
                return;
            }
        }

        // Value "Creator"
        if ((key == null) || key.equals("CREATOR")) {
            // The last block needs no early return; an absent CREATOR falls back to the
            // constructor's defaultCreator rather than to a resource.
            creator = this.preferences.getStringOrDefault("CREATOR", defaultCreator);
        }

    }

    public SyncSettings getViewStyle() {
        // Loaded from storage on every call rather than cached in a field.
        return ParcelableSyncSettings.load(preferences.getPreferences());
    }

    public boolean saveViewStyle(SyncSettings style) {
        // Returns the outcome reported by ParcelableSyncSettings.save; no field here tracks the
        // stored style.
        return ParcelableSyncSettings.save(preferences.getPreferences(), style);
    }

    public Set<String> getAudioFeedback() {
        // Not cached: each call reads the stored set and falls back to the resource array.
        return preferences.getStringSetFromResource("AUDIO_FEEDBACK",
                R.array.preferences_AUDIO_FEEDBACK);
    }

    public boolean isBluetoothDeviceEnabled() {
        return preferences.getBooleanFromResource("BLUETOOTH_DEVICE_ENABLED",
                R.bool.bluetooth_preferences_BLUETOOTH_DEVICE_ENABLED);
    }

    public String getCreator() {
        return creator;
    }

    public BarcodeScanner getScanner() {
        return scanner;
    }

}
