/*
 * Passes the ABOUT resource key to the CommonPreferences constructor and adds no behavior of its
 * own.
 */
package com.milerio.android.activity;

import com.milerio.android.preference.AppPreferenceKeys;

public class CommonPreferences_About extends CommonPreferences {
    public CommonPreferences_About() {
        super(AppPreferenceKeys.Resources.ABOUT);
    }
}
