package com.milerio.stdio.adapter;

import com.milerio.stdio.PlatformCharacteristics;

import java.util.List;

/**
 * Class that retrieves paired devices. 
 * PlatformCharacteristics must be initialized prior usage of this class.
 */
public class PairedDevices {

    /**
     * Cached after the first lookup, so a later provider change is not seen.
     */
    private static BluetoothService service = null;

    private static BluetoothService getService() {
        if (service == null)
            service = PlatformCharacteristics.getInstance().getServices().getBluetoothService();

        return service;
    }

    public static List<DeviceInfo> getPairedDevices() {
        return getService().getPairedDevices();
    }

}
