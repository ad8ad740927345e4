/*
 * Declares the Bluetooth operations the library needs from a platform, adding connecting, remote
 * lookup by address and listing paired devices to the adapter state query it inherits.
 */
package com.milerio.stdio.adapter;

import com.milerio.bluetooth.BluetoothConnection;
import com.milerio.bluetooth.BluetoothException;
import com.milerio.bluetooth.BluetoothServerSocket;

import java.util.List;

/**
 * Provides access to Bluetooth adapter related services from library.
 */
public interface BluetoothService extends AdapterStateProvider {

    public BluetoothConnection connect(String address, boolean secure) throws BluetoothException;

    public BluetoothServerSocket getRemoteDevice(String btAddress) throws BluetoothException;

    public List<DeviceInfo> getPairedDevices();

}
