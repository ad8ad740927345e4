/*
 * Holds the three request values in fields and moves them between the activity and either the
 * starting Intent's extras or a Bundle. The same PermissionActivity keys are used in both
 * directions, so what writeTo puts in the saved state can be read back by readFrom(Bundle).
 */
package com.milerio.android.permission;

import android.content.Intent;
import android.os.Bundle;

/**
 * What a PermissionActivity request asks for: Bluetooth on, the runtime permissions (their
 * Android names) and GPS on. It is read from the starting intent or the saved state.
 */
class PermissionRequestState {

    private boolean bluetooth;
    /**
     * Never null: both readers replace a missing array with an empty one, so callers can loop over
     * it without a check.
     */
    private String[] permissions = new String[0];
    private boolean gps;

    void readFrom(Intent intent) {
        // A missing extra reads as false, which means the request does not ask for Bluetooth.
        bluetooth = intent.getBooleanExtra(PermissionActivity.EXTRA_BLUETOOTH, false);
        String[] names = intent.getStringArrayExtra(PermissionActivity.EXTRA_PERMISSIONS);
        permissions = names == null ? new String[0] : names;
        gps = intent.getBooleanExtra(PermissionActivity.EXTRA_GPS, false);
    }

    /**
     * Mirrors readFrom(Intent) key for key and default for default, so a restored request matches
     * the first one.
     */
    void readFrom(Bundle bundle) {
        bluetooth = bundle.getBoolean(PermissionActivity.EXTRA_BLUETOOTH, false);
        String[] names = bundle.getStringArray(PermissionActivity.EXTRA_PERMISSIONS);
        permissions = names == null ? new String[0] : names;
        gps = bundle.getBoolean(PermissionActivity.EXTRA_GPS, false);
    }

    void writeTo(Bundle bundle) {
        bundle.putBoolean(PermissionActivity.EXTRA_BLUETOOTH, bluetooth);
        // Writes the array as held, so an empty request is saved as an empty array and comes back
        // as one.
        bundle.putStringArray(PermissionActivity.EXTRA_PERMISSIONS, permissions);
        bundle.putBoolean(PermissionActivity.EXTRA_GPS, gps);
    }

    boolean getBluetooth() {
        return bluetooth;
    }

    String[] getPermissions() {
        return permissions;
    }

    boolean getGps() {
        return gps;
    }
}
