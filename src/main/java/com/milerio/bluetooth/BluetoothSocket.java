package com.milerio.bluetooth;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A client connection accepted by a {@link BluetoothServerSocket} listening as a server.
 */
public interface BluetoothSocket {

    String getName();

    String getAddress();

    /**
     * Stream failures arrive as BluetoothException, whereas BluetoothConnection throws
     * IOException.
     */
    InputStream getInputStream() throws BluetoothException;

    OutputStream getOutputStream() throws BluetoothException;

    void close() throws IOException;
}
