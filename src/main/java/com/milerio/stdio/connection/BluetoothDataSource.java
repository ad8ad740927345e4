/*
 * Wraps a Bluetooth client connection as a data source. The constructor takes the Bluetooth
 * service from the platform, open gets a connection through resolveConnection and caches its two
 * streams, read and write use those streams, and close shuts everything down. The connection,
 * input and output fields are set together in open and cleared together in close or after a failed
 * open, so a null stream means not connected. getTransport combines the adapter's state with
 * whether the device can be reached and is paired.
 */
package com.milerio.stdio.connection;

import com.milerio.bluetooth.BluetoothConnection;
import com.milerio.bluetooth.BluetoothException;
import com.milerio.stdio.PlatformCharacteristics;
import com.milerio.stdio.adapter.AdapterState;
import com.milerio.stdio.adapter.BluetoothService;
import com.milerio.stdio.exception.NetworkException;
import com.milerio.stdio.exception.NotConnectedException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Implementation of bluetooth communication.
 */
public class BluetoothDataSource extends AbstractConnection {

    // ---[ CONSTANTS ]--------------------------------------------------------

    // === PUBLIC STATIC ======================================================

    // DataSourceType

    /** Kind of data source. */
    public static final DataSourceType KIND = DataSourceType.BLUETOOTH_CLIENT;

    // === PRIVATE INSTANCE ===================================================

    /** Settings for the connection. */
    private BluetoothSettings settings;

    /** The factory for creating bluetooth connections. */
    private BluetoothService connectionFactory;

    /** The BluetoothConnection instance. */
    private BluetoothConnection connection;

    /** The InputStream of the bluetooth socket connection. */
    private InputStream input;

    /** The OutputStream of the bluetooth socket connection. */
    private OutputStream output;

    // ---[ CONSTRUCTORS ]-----------------------------------------------------

    public BluetoothDataSource(BluetoothSettings settings) {
        this.settings = settings;
        // The service is looked up once here, and every later connect and state query goes through
        // it.
        this.connectionFactory = PlatformCharacteristics.getInstance().getServices().getBluetoothService();
        this.connection = null;
        this.input = null;
        this.output = null;
    }

    /**
     * Returns the connection to be used.<br>
     * If a connection already exists this connection is returned, otherwise a
     * client connection for the settings of this class is returned.
     * 
     * @return A bluetooth connection.
     * @throws BluetoothException
     *             Creating a client connection failed.
     */
    private BluetoothConnection resolveConnection() throws BluetoothException {
        // Before open the field is null, so each call asks the service for a new client
        // connection. After a successful open, the cached connection is returned instead.
        return (this.connection != null) ? this.connection : this.connectionFactory.connect(this.settings
            .getAddress(), this.settings.isSecure());
    }

    // ---[ PUBLIC METHODS ]---------------------------------------------------

    // === Bluetooth Data Source ==============================================

    // --- DataSource ------------------------------------------------

    @Override
    public DataSourceType getType() {
        return KIND;
    }

    @Override
    public AdapterState getTransport() {

        // Get base state
        AdapterState state = this.connectionFactory.getState();

        // Get device specific state
        if (state == AdapterState.READY) {
            try {
                // When no connection is held, the first check and the second each call
                // resolveConnection, which connects again. A null result and a BluetoothException
                // both map to BT_DEVICE_NOT_FOUND.
                if (resolveConnection() == null) {
                    state = AdapterState.BT_DEVICE_NOT_FOUND;
                } else if (!resolveConnection().isPaired()) {
                    state = AdapterState.BT_DEVICE_NOT_PAIRED;
                }
            } catch (BluetoothException e) {
                state = AdapterState.BT_DEVICE_NOT_FOUND;
            }
        }

        // Any adapter state other than READY is returned unchanged, without contacting the device.
        return state;
    }

    @Override
    public void open(int delayMillis) throws NetworkException {

        // While a connection is held, a second open does nothing. The delayMillis argument is not
        // used.
        if (this.connection != null) {
            return;
        }

        try {
            this.connection = resolveConnection();
            this.connection.open();
            this.input = this.connection.getInputStream();
            this.output = this.connection.getOutputStream();
        } catch (Exception ex) {
            // A failure in resolving, opening or fetching either stream clears all three fields.
            // The object is then back to not connected, and a later open starts over.
            this.connection = null;
            this.input = null;
            this.output = null;
            throw new NetworkException(ex);
        }
    }

    @Override
    public void close() throws NetworkException {

        if (this.connection == null)
            return;

        try {
            // A failure to close a stream is only printed, so the connection itself still gets
            // closed.
            this.input.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        try {
            this.output.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // The connection's close failure is held until the fields are cleared, so the object is
        // reset even when it then throws.
        Exception failure = null;
        try {
            this.connection.close();
        } catch (Exception ex) {
            failure = ex;
        }

        this.connection = null;
        this.input = null;
        this.output = null;

        if (failure != null)
            throw new NetworkException(failure);
    }

    @Override
    public int read(byte buffer[]) throws NetworkException {

        // The field is read once, so the null check and the read use the same stream even if close
        // clears the field in between.
        InputStream input = this.input;
        if (input == null)
            throw new NotConnectedException();

        try {
            // Returns the count of bytes read, or -1 at end of stream, as InputStream.read
            // defines.
            return input.read(buffer);
        } catch (IOException ioe) {
            throw NetworkException.fromIOException(ioe);
        } catch (Throwable t) {
            throw new NetworkException(t);
        }
    }

    @Override
    public void write(byte bytes[], String charset) throws NetworkException {

        final OutputStream output = this.output;
        if (output == null)
            throw new NotConnectedException();

        try {
            // The charset argument is not used, and the bytes are written as given.
            output.write(bytes);
        } catch (IOException ioe) {
            throw NetworkException.fromIOException(ioe);
        } catch (Throwable t) {
            throw new NetworkException(t);
        }
    }

    @Override
    public void dispose() {
        closeQuietly();
    }

}
