package com.milerio.android.permission;

import android.content.Context;
import android.content.pm.PackageManager;

import com.milerio.android.DeviceIdentity;
import com.milerio.android.terms.RadioStateUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The checks of PermissionActivity's steps.
 */
class PermissionChecks {

    /**
     * An empty array counts as all granted.
     */
    static boolean allGranted(int[] grantResults) {
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    static boolean isGpsEnabled(Context context) {
        return RadioStateUtils.isGpsEnabled(context);
    }

    /** True when Bluetooth is asked for and is off. */
    static boolean needsBluetoothActivation(boolean bluetooth) {
        // Nothing is checked when the flag is false, so a radio that was not asked for never
        // blocks the request.
        return bluetooth && !RadioStateUtils.isBluetoothEnabled();
    }

    /** The names of the given permissions that are not granted. */
    static List<String> getMissingPermissions(Context context, String[] permissions) {
        // Keeps the order of the input. An empty list means nothing needs to be asked.
        List<String> missing = new ArrayList<>();
        for (String permission : permissions) {
            if (!DeviceIdentity.hasPermission(context, permission)) {
                missing.add(permission);
            }
        }
        return missing;
    }

    /** True when GPS is asked for and is off. */
    static boolean needsGpsActivation(Context context, boolean gps) {
        // Same rule as for Bluetooth: GPS that is off only matters when it was asked for.
        return gps && !isGpsEnabled(context);
    }
}
