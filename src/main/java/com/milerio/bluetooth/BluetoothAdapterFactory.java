package com.milerio.bluetooth;

/**
 * Gives the platform's Bluetooth adapter.
 */
public interface BluetoothAdapterFactory {

    BluetoothAdapter2 getAdapter() throws BluetoothException;
}
