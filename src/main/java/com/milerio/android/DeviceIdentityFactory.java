package com.milerio.android;

import android.content.Context;
import android.os.Build;

/**
 * This factory creates DeviceIdentity instances for the running SDK version.
 *
 */
public class DeviceIdentityFactory {

    /**
     * This value is captured once when the class is loaded.
     */
    final static public int sdkVersion = Build.VERSION.SDK_INT;

    static DeviceIdentity createDeviceIdentity(Context context) {
        DeviceIdentity retval;
        // Every call returns a new instance with an empty cache; TApplication keeps the one it
        // uses.
        retval = new DeviceIdentity(context, Build.VERSION.SDK_INT);
        return retval;
    }
}
