package com.milerio.bluetooth;

/**
 * Gives the platform's Bluetooth adapter.
 */
public interface BluetoothAdapterFactory {

    /**
     * Throws BluetoothException when no adapter can be obtained; a disabled adapter is still
     * returned.
     */
    LocalBluetoothAdapter getAdapter() throws BluetoothException;
}
