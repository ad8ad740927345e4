package com.milerio.stdio;

import com.milerio.stdio.adapter.BluetoothService;
import com.milerio.stdio.adapter.NetworkService;
import com.milerio.stdio.device.DeviceSettings;

/**
 * Provides access to Library relevant platform services from application.
 */
public interface PlatformProvider {

    /**
     * Used by PairedDevices to reach the Bluetooth adapter.
     */
    public BluetoothService getBluetoothService();

    public NetworkService getNetworkService();

    public DeviceSettings getDeviceSettings();

}
