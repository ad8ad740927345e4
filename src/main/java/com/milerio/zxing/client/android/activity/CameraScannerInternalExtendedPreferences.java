package com.milerio.zxing.client.android.activity;

import android.os.Bundle;
import android.preference.PreferenceScreen;

import com.google.zxing.client.android.R;
import com.milerio.android.activity.CommonPreferences;
import com.milerio.zxing.client.android.BarcodeScanner;

//============================================================================
/**
 * Extended internal preferences.
 */
public class CameraScannerInternalExtendedPreferences extends CommonPreferences {

    //====================================================================
    /**
     * Creates a new instance.
     */
    public CameraScannerInternalExtendedPreferences() {
        // The internal activity screen is passed here, so createFor below uses false to
        // avoid adding the same resource a second time.
        super(R.xml.camera_scanner_internal_activity);
    }

    //====================================================================
    /** Init the scanner based preferences as input screen.
     * @param savedInstanceState bundle of previous state
     * @param screen the preference screen
     */
    @Override
    protected void initExtraPreferences(final Bundle savedInstanceState, final PreferenceScreen screen) {
        // Adds the scanner preference fields to the screen given by the base class.
        BarcodeScanner.createFor(this, false).setupScreen(screen);
    }
}
