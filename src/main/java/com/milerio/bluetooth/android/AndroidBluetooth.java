/*
 * Wraps the platform's android.bluetooth classes in this library's Bluetooth interfaces. The
 * factory looks up the system Bluetooth manager and wraps its adapter. The adapter hands out
 * Connection objects for client links and Service objects for listening, both on the serial port
 * UUID. A Connection does nothing until open(), which creates and connects an RFCOMM socket;
 * close, reset and disconnect all drop that socket. Service.accept blocks and wraps each accepted
 * socket as a Client.
 */
package com.milerio.bluetooth.android;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;

import com.milerio.bluetooth.BluetoothAdapterFactory;
import com.milerio.bluetooth.BluetoothConnection;
import com.milerio.bluetooth.BluetoothException;
import com.milerio.bluetooth.BluetoothServerSocket;
import com.milerio.bluetooth.BluetoothSocket;
import com.milerio.bluetooth.LocalBluetoothAdapter;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

/**
 * The Bluetooth interfaces of this library over the platform's android.bluetooth: RFCOMM client
 * connections to paired scanners and an RFCOMM service that accepts one client at a time, both on
 * the serial port profile.
 */
public class AndroidBluetooth {

    /** Serial port profile, the service scanners offer. */
    public static final UUID SERIAL_PORT_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    /**
     * Each getAdapter call asks the context for the service again, so every call returns a new
     * Adapter wrapper with no remembered connection.
     */
    public static BluetoothAdapterFactory getFactory(final Context context) {
        return new BluetoothAdapterFactory() {
            @Override
            public LocalBluetoothAdapter getAdapter() throws BluetoothException {
                BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
                // getSystemService may return null where the service is unavailable, and the
                // manager's adapter may be null on hardware without Bluetooth; both cases end in
                // the same exception.
                BluetoothAdapter adapter = (manager != null) ? manager.getAdapter() : null;
                if (adapter == null) {
                    throw new BluetoothException("No Bluetooth adapter");
                }
                return new Adapter(adapter);
            }
        };
    }

    private static class Adapter implements LocalBluetoothAdapter {

        private final BluetoothAdapter adapter;
        /**
         * Set only by connect(address, secure), not by findDevice, so isConnected reports on the
         * most recent connect call alone.
         */
        private Connection lastConnection;

        Adapter(BluetoothAdapter adapter) {
            this.adapter = adapter;
        }

        @Override
        public boolean isEnabled() {
            return adapter.isEnabled();
        }

        @Override
        public boolean isConnected() {
            // A Connection that was never opened, failed to open or was closed has a null socket,
            // so this is false for it.
            return lastConnection != null && lastConnection.isOpen();
        }

        @Override
        public BluetoothConnection findDevice(String address, boolean idle) {
            // An address that fails the platform check yields null; a valid one gives an unopened
            // Connection that will use the secure socket variant. The idle flag is not consulted.
            return BluetoothAdapter.checkBluetoothAddress(address) ? new Connection(adapter, adapter.getRemoteDevice(address), true) : null;
        }

        @Override
        public BluetoothConnection connect(String address, boolean secure) throws BluetoothException {
            if (!BluetoothAdapter.checkBluetoothAddress(address)) {
                return null;
            }
            // Replaces the remembered connection; the previous one is left as it is.
            lastConnection = new Connection(adapter, adapter.getRemoteDevice(address), secure);
            return lastConnection;
        }

        @Override
        public BluetoothServerSocket connect(String name) throws BluetoothException {
            try {
                // SecurityException is wrapped like an I/O failure, so callers see only
                // BluetoothException.
                return new Service(adapter.listenUsingRfcommWithServiceRecord(name, SERIAL_PORT_UUID));
            } catch (IOException | SecurityException e) {
                throw new BluetoothException("Cannot listen as " + name, e);
            }
        }

        @Override
        public BluetoothServerSocket getRemoteDevice(String name) throws BluetoothException {
            // Delegates to connect(name), so this opens a listening service under that name.
            return connect(name);
        }
    }

    /** A client connection to a remote device; open() connects its RFCOMM socket. */
    private static class Connection implements BluetoothConnection {

        private final BluetoothAdapter adapter;
        private final BluetoothDevice device;
        private final boolean secure;
        /**
         * Null until open succeeds and again after close; isOpen and the stream getters depend on
         * it.
         */
        private android.bluetooth.BluetoothSocket socket;

        Connection(BluetoothAdapter adapter, BluetoothDevice device, boolean secure) {
            this.adapter = adapter;
            this.device = device;
            this.secure = secure;
        }

        @Override
        public String getAddress() {
            return device.getAddress();
        }

        @Override
        public String getName() {
            try {
                return device.getName();
            } catch (SecurityException e) {
                return null;
            }
        }

        @Override
        public boolean isPaired() {
            try {
                return device.getBondState() == BluetoothDevice.BOND_BONDED;
            } catch (SecurityException e) {
                return false;
            }
        }

        @Override
        public void open() throws BluetoothException {
            try {
                // The secure flag chooses between the platform's secure and insecure RFCOMM socket
                // factories; both target the serial port UUID.
                socket = secure ? device.createRfcommSocketToServiceRecord(SERIAL_PORT_UUID)
                        : device.createInsecureRfcommSocketToServiceRecord(SERIAL_PORT_UUID);
                // Discovery slows a connection down.
                adapter.cancelDiscovery();
                // Blocks until the link is up or fails with IOException.
                socket.connect();
            } catch (IOException | SecurityException e) {
                // A failed attempt closes and nulls the socket, so isOpen reads false and a later
                // open starts from a new socket.
                close();
                throw new BluetoothException("Cannot connect to " + getAddress(), e);
            }
        }

        @Override
        public boolean isOpen() {
            return socket != null && socket.isConnected();
        }

        @Override
        public InputStream getInputStream() throws IOException {
            // Only valid after a successful open; before that, or after close, socket is null.
            return socket.getInputStream();
        }

        @Override
        public OutputStream getOutputStream() throws IOException {
            return socket.getOutputStream();
        }

        @Override
        public void reset() {
            // Both reset and disconnect close the socket; the Connection can still be opened
            // again, since open creates a new socket.
            close();
        }

        @Override
        public void disconnect() {
            close();
        }

        @Override
        public void close() {
            if (socket != null) {
                try {
                    socket.close();
                } catch (IOException e) {
                    // closed anyway
                }
                // Cleared even when close threw, so a second close does nothing.
                socket = null;
            }
        }

        @Override
        public String toString() {
            return getAddress();
        }
    }

    /** An RFCOMM service waiting for clients. */
    private static class Service implements BluetoothServerSocket {

        private final android.bluetooth.BluetoothServerSocket serverSocket;

        Service(android.bluetooth.BluetoothServerSocket serverSocket) {
            this.serverSocket = serverSocket;
        }

        @Override
        public BluetoothSocket accept() throws BluetoothException {
            try {
                // Waits for one client; the listening socket stays open for further accept calls
                // until close.
                return new Client(serverSocket.accept());
            } catch (IOException e) {
                throw new BluetoothException("Accept failed", e);
            }
        }

        @Override
        public void close() throws IOException {
            serverSocket.close();
        }
    }

    /** A client accepted by a {@link Service}. */
    private static class Client implements BluetoothSocket {

        private final android.bluetooth.BluetoothSocket socket;

        Client(android.bluetooth.BluetoothSocket socket) {
            this.socket = socket;
        }

        @Override
        public String getName() {
            try {
                // Reading the name can need a permission the app lacks; then null is returned
                // instead of an exception.
                return socket.getRemoteDevice().getName();
            } catch (SecurityException e) {
                return null;
            }
        }

        @Override
        public String getAddress() {
            return socket.getRemoteDevice().getAddress();
        }

        @Override
        public InputStream getInputStream() throws BluetoothException {
            try {
                return socket.getInputStream();
            } catch (IOException e) {
                throw new BluetoothException("No input stream", e);
            }
        }

        @Override
        public OutputStream getOutputStream() throws BluetoothException {
            try {
                return socket.getOutputStream();
            } catch (IOException e) {
                throw new BluetoothException("No output stream", e);
            }
        }

        @Override
        public void close() throws IOException {
            socket.close();
        }
    }
}
