/*
 * Declares the keys and value types of the ZXing scanner's stored settings for the preferences
 * filter base. create builds an instance, registers each key with its data type and, for the
 * internal activity, adds the internal preference screen resource. A PreferenceException during
 * registration is only logged, and the partly filled instance is still returned. When finishRead
 * runs, it asks the shared BarcodeScanner settings to save all values. Every key gets a prefix
 * through keyOf.
 */
package com.milerio.zxing.client.android.settings;

import android.content.Context;

import com.google.zxing.client.android.R;
import com.milerio.android.preference.PreferenceException;
import com.milerio.android.preference.PreferencesFilterBase;
import com.milerio.zxing.client.android.BarcodeScanner;

//============================================================================
/** Preferences of the ZXing camera scanner. */
public class ScannerPreferences extends PreferencesFilterBase {

    // Key definitions
    private static final String VERSION_KEY = keyOf("VERSION");

    // Preference keys
    public static final String CAMERA_SCANNER = keyOf("CAMERA_SCANNER");
    public static final String CAMERA_SCANNER_ADVANCED = keyOf("CAMERA_SCANNER_ADVANCED");
    public static final String BARCODE_1D_LIST = keyOf("BARCODE_1D_LIST");
    public static final String BARCODE_2D_LIST = keyOf("BARCODE_2D_LIST");

    public static final String DEFAULT_CHARSET = keyOf("DEFAULT_CHARSET");
    public static final String REMOVE_SYMBOLOGY_ID = keyOf("REMOVE_SYMBOLOGY_ID");

    public static final String FLASH_ENABLED = keyOf("FLASH_ENABLED");
    public static final String SILENT_SCAN = keyOf("SILENT_SCAN");
    public static final String INVERT_SCAN = keyOf("INVERT_SCAN");

    public static final String AUTO_FOCUS_COMPATIBILITY_MODE = keyOf("AUTO_FOCUS_COMPATIBILITY_MODE");
    public static final String AUTO_FOCUS_ENABLED = keyOf("AUTO_FOCUS_ENABLED");
    public static final String AUTO_FOCUS_DELAY = keyOf("AUTO_FOCUS_DELAY");

    public static final String BATCH_ENABLED = keyOf("BATCH_ENABLED");
    public static final String BATCH_PAUSE = keyOf("BATCH_PAUSE");

    // The scanner settings notified when reading has finished
    private BarcodeScanner settings;

    //============================================================================
    /** Creates a new instance.
     * @param context The context
     */
    private ScannerPreferences(final Context context) {
        // VERSION_KEY names the entry passed to the base together with the number 3; it is not
        // registered with addField below.
        super("ZXING", VERSION_KEY, 3);
        // Fetched once per instance and used only by finishRead.
        settings = BarcodeScanner.getInstance(context);
    }

    //============================================================================
    /** Creates a new instance.
     * @param context The context
     * @param internal internal activity ?
     * @return The preferences
    */
    public static ScannerPreferences create(final Context context, final boolean internal) {
        // The constructor is private, so instances come only from this factory.
        ScannerPreferences f = new ScannerPreferences(context);

        try {
            // Each key is registered with the type its stored value is read as; the focus delay
            // and batch pause below use DT_LONG.
            f.addField(CAMERA_SCANNER, DataType.DT_STRING);
            // Barcode lists are string sets, stored by their MultiSelectListPreference as one string.
            f.addField(BARCODE_1D_LIST, DataType.DT_STRINGSET);
            f.addField(BARCODE_2D_LIST, DataType.DT_STRINGSET);
            f.addField(DEFAULT_CHARSET, DataType.DT_STRING);
            f.addField(REMOVE_SYMBOLOGY_ID, DataType.DT_BOOLEAN);
            f.addField(FLASH_ENABLED, DataType.DT_BOOLEAN);
            f.addField(SILENT_SCAN, DataType.DT_BOOLEAN);
            f.addField(INVERT_SCAN, DataType.DT_BOOLEAN);

            f.addField(AUTO_FOCUS_COMPATIBILITY_MODE, DataType.DT_BOOLEAN);
            f.addField(AUTO_FOCUS_ENABLED, DataType.DT_BOOLEAN);
            f.addField(AUTO_FOCUS_DELAY, DataType.DT_LONG);

            f.addField(BATCH_ENABLED, DataType.DT_BOOLEAN);
            f.addField(BATCH_PAUSE, DataType.DT_LONG);

            // Only the internal activity adds its screen resource; other callers get the fields
            // alone.
            if (internal) {
                f.addResourceId(R.xml.camera_scanner_internal_activity);
            }
        } catch (final PreferenceException xp) {
            // Fields after the one that failed are not registered, yet the instance is returned.
            getLogger().error(xp.getMessage());
        }
        return f;
    }

    @Override
    public void finishRead() {
        // Notifies the settings the load has finished
        settings.saveAll();
    }

    /**
     * Prefixes every key, so "FLASH_ENABLED" becomes "ZXING_FLASH_ENABLED".
     */
    private static String keyOf(final String s) {
        return "ZXING_" + s;
    }
}
