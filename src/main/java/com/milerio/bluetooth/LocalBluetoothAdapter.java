package com.milerio.bluetooth;

/**
 * A Bluetooth adapter: its state and the devices reached through it.
 */
public interface LocalBluetoothAdapter {

    /**
     * An enabled adapter does not mean any device is connected.
     */
    boolean isEnabled();

    /**
     * Reports only the last connection returned by connect(address, secure), and only while it is
     * open.
     */
    boolean isConnected();

    /** Returns the device with the given address, or null if there is none. */
    BluetoothConnection findDevice(String address, boolean idle);

    /** Returns an unopened client connection to the device with the given address, or null. */
    BluetoothConnection connect(String address, boolean secure) throws BluetoothException;

    /** Returns a service listening under the given name. */
    BluetoothServerSocket connect(String name) throws BluetoothException;

    BluetoothServerSocket getRemoteDevice(String name) throws BluetoothException;
}
