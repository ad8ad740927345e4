package com.milerio.bluetooth;

/**
 * Failure of a Bluetooth adapter, device or connection.
 */
public class BluetoothException extends Exception {

    public BluetoothException(String message) {
        super(message);
    }

    /**
     * Keeps the underlying IOException or SecurityException as the cause.
     */
    public BluetoothException(String message, Throwable cause) {
        super(message, cause);
    }
}
