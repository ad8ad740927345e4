package com.milerio.bluetooth;

import java.io.IOException;

/**
 * The local end of a Bluetooth service that accepts one client at a time.
 */
public interface BluetoothServerSocket {

    /** Blocks until a client connects. */
    BluetoothSocket accept() throws BluetoothException;

    /**
     * Ends the service; a thread blocked in accept() then fails.
     */
    void close() throws IOException;
}
