package com.milerio.bluetooth;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A client connection to a remote Bluetooth device; open() connects, the streams are valid while open.
 */
public interface BluetoothConnection {

    String getAddress();

    String getName();

    boolean isPaired();

    /**
     * The streams are valid only between a successful open() and close().
     */
    void open() throws BluetoothException;

    boolean isOpen();

    InputStream getInputStream() throws IOException;

    OutputStream getOutputStream() throws IOException;

    void reset();

    void disconnect();

    void close();
}
