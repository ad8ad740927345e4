package com.milerio.stdio.device;

import com.milerio.commons.logger.Logger2;
import com.milerio.commons.logger.LoggerFactory;
import com.milerio.stdio.OverflowQueue;
import com.milerio.stdio.adapter.AdapterState;
import com.milerio.stdio.android.ErrorParcel;
import com.milerio.stdio.android.service.StdIOClientApi;
import com.milerio.stdio.connection.Connection;
import com.milerio.stdio.connection.ConnectionFactory;
import com.milerio.stdio.exception.DeviceNotConfiguredException;
import com.milerio.stdio.exception.DeviceNotStartedException;
import com.milerio.stdio.exception.DeviceNotStoppedException;
import com.milerio.stdio.exception.LibraryException;
import com.milerio.stdio.exception.NetworkException;
import com.milerio.stdio.exception.StdioException;

import java.util.Arrays;

/**
 * Owns one connection plus its connector, reader, writer and assembler threads, and drives the
 * device state machine from their listener callbacks. Every callback invocation is made while
 * holding lock, so setCallback(null) cannot race with a notification in progress.
 */
public class Device implements StdIOConnector.ConnectListener, DataAssembler.AssemblyListener, Connection.Listener, DataReader.ReaderListener, DataWriter.WriterListener {

    // create device logger
    private static final Logger2 logger = LoggerFactory.getLogger("StdIO Device");

    /**
     * Lock guarding the callback
     */
    private Object lock = new Object();

    /**
     * Device id
     */
    private int deviceId;

    /**
     * Device settings
     */
    private DeviceSettings settings;

    /**
     * Device connection
     */
    private Connection connection;

    /**
     * Current device state
     */
    private DeviceState state;

    /**
     * Device callback
     */
    protected StdIOClientApi.Listener callback;

    /**
     * Read buffer
     */
    private OverflowQueue<byte[]> buffer;

    /**
     * Threads
     */
    private StdIOConnector connector;
    private DataReader reader;
    private DataWriter writer;
    private DataAssembler assembler;

    /**
     * Init flag, used to indicate a successful initialization
     */
    private int initFlag;

    /**
     * Constructor
     *
     * @param deviceId
     * @param settings
     * @param callback
     */
    public Device(int deviceId, DeviceSettings settings, StdIOClientApi.Listener callback) {
        // Settings and callback are mandatory, because the connection, the buffer and all worker
        // threads are built from the settings.
        logger.debug("create device");

        if (settings == null) {
            throw new IllegalArgumentException("No settings!");
        }

        if (callback == null) {
            throw new IllegalArgumentException("No callback!");
        }

        // device id
        this.deviceId = deviceId;

        // settings (needed to create the connection)
        this.settings = settings;

        // connection
        this.connection = ConnectionFactory.create(settings.getDataSource(), this);

        // initial state
        this.state = DeviceState.STOPPED;

        // callback
        this.callback = callback;

        // create the buffer
        this.buffer = new OverflowQueue<byte[]>(this.settings.getReadBufferPolicy(), this.settings.getReadBufferCapacity());

        // instantiate threads
        this.connector = new StdIOConnector(this, connection, settings.getConnectTimeout(), settings.getName());
        // The reader and writer share the same connection object as the connector, so closing it
        // ends all three.
        this.reader = new DataReader(this, connection, settings.getName());
        this.writer = new DataWriter(this, connection, settings.getName());
        this.assembler = new DataAssembler(this, settings, settings.getName());

        // device successful initialized
        this.initFlag = 1;
    }

    /**
     * Releases all resources of the device.
     */
    public void dispose() {
        // Must not be called twice, since settings and connection are set to null further down.
        logger.debug("dispose device name: " + this.getSettings().getName());

        // stop listening for connection events
        connection.setListener(null);

        // stop callback
        setCallback(null);

        // detach the thread listeners
        this.stopThreads();

        // stop the device
        try {
            // Listeners are already detached at this point, so stop() only closes the connection
            // and halts the threads without any callback reaching this device.
            stop();
        } catch (DeviceNotStartedException e) {
            // device was not started
        }

        // cleanup thread
        this.connector = null;
        // After dispose, getState() still works, but start(), stop() and the listener methods that
        // touch these fields would throw NullPointerException.
        this.reader = null;
        this.writer = null;
        this.assembler = null;

        // cleanup connection
        this.connection.dispose();
        // The connection listener was cleared first, so the close triggered by dispose() does not
        // call back into this half-released object.
        this.connection = null;

        // cleanup settings and buffer
        this.settings = null;
        this.buffer = null;
    }

    /**
     * This only detaches the listeners. The threads themselves are stopped by stop() through
     * stopAllThreads.
     */
    private void stopThreads() {
        this.connector.setListener(null);
        this.reader.setListener(null);
        this.writer.setListener(null);
        this.assembler.setListener(null);
    }

    /**
     * Set the current callback.
     *
     * @param callback
     */
    public void setCallback(StdIOClientApi.Listener callback) {
        synchronized (lock) {
            this.callback = callback;
        }
    }

    public DeviceSettings getSettings() {
        return settings;
    }

    public AdapterState getAdapterState() {
        return connection.getTransport();
    }

    /**
     * Returns the current device state.
     *
     * @return current state
     */
    public synchronized DeviceState getState() {
        return state;
    }

    /**
     * No event is sent when the state is unchanged, so repeated ERROR or STOPPED transitions
     * notify only once. The monitor is taken before lock here, so other code must never take lock
     * first and then wait for this monitor.
     */
    protected synchronized void setState(DeviceState newState) {
        if (this.state != newState) {
            this.state = newState;
            synchronized (lock) {
                if (this.callback != null) {
                    this.callback.onStateChanged(this.deviceId, newState);
                }
            }
        }
    }

    /**
     * Start the device using the current settings.
     *
     * @throws DeviceNotConfiguredException
     * @throws DeviceNotStoppedException
     */
    public synchronized void start() throws DeviceNotConfiguredException, DeviceNotStoppedException {
        // Configuration is checked before the state, so an invalid configuration is reported even
        // when the device is running.
        if (!settings.isConfigurationValid()) {
            logger.debug(String.format("start not possible - invalid configuration", getState()));
            throw new DeviceNotConfiguredException();
        }

        // Only STOPPED and ERROR allow a start, which means a restart after an error needs no
        // stop() first.
        if (!getState().canStart()) {
            logger.debug(String.format("start not possible - state==%s", getState()));
            throw new DeviceNotStoppedException();
        }

        // start device
        logger.debug("start");

        // stop any running threads, just in case ... (should not happen)
        stopAllThreads(false);

        // STARTING counts as active, so stop() and fetchNext() are already allowed while the
        // connector is still trying to connect.
        setState(DeviceState.STARTING);

        // start the connect thread
        startConnectThread(false);
    }

    /**
     * Stop the device.
     *
     * @throws DeviceNotStartedException
     */
    public synchronized void stop() throws DeviceNotStartedException {
        // Active means any state after STOPPED in enum order: STARTING, STARTED, RECONNECTING or
        // STOPPING.
        if (!getState().isActive()) {
            logger.debug(String.format("stop not possible - state==%s", getState()));
            throw new DeviceNotStartedException();
        }

        // stop device
        logger.debug("stop");

        // set the current state
        setState(DeviceState.STOPPING);

        // closing the connection
        connection.closeQuietly();

        // stop all threads
        stopAllThreads(false);
    }

    // --------------------------------------------------------------------------------------------------------
    // Data handling
    // --------------------------------------------------------------------------------------------------------

    /**
     * Fetch the next data packet in the buffer.
     *
     * @param dropped
     *            If true the return data packet will be removed from the buffer
     *            (also know as 'dropped').
     * @return The next data packet or null if no data packet is available.
     * @throws DeviceNotStartedException
     */
    public byte[] fetchNext(boolean dropped) throws DeviceNotStartedException {
        // Data can only be read while the device is active. Once it has stopped, the buffer may
        // already have been cleared.
        if (!getState().isActive()) {
            logger.debug(String.format("fetch next data packet not possible - state==%s", getState()));
            throw new DeviceNotStartedException();
        }

        byte[] data = null;

        // fetch data (if there is any)
        try {
            // The isEmpty check runs first, so take() normally returns at once instead of
            // blocking. Because it is not atomic with take(), a concurrent clear can still make
            // take() wait.
            if (!buffer.isEmpty()) {
                data = dropped ? buffer.take() : buffer.peek();
            }
        } catch (InterruptedException e) {
            // device was interrupted while waiting --> no data available.
        }

        // log return value
        if (data != null) {
            logger.debug(String.format("fetch %d bytes", data.length));
        } else {
            logger.debug("fetch 0 bytes");
        }

        // return fetched data or null
        return data;
    }

    // --------------------------------------------------------------------------------------------------------
    // Threads handling
    // --------------------------------------------------------------------------------------------------------

    /**
     * Start thread to connect with the adapter
     */
    private synchronized void startConnectThread(boolean reconnect) {
        // Both the initial connect and a reconnect go through here. The reconnect flag chooses
        // which attempt count and delay from the settings are used.
        if (!connector.isConnecting()) {
            AdapterState adapterState = getAdapterState();
            if (adapterState == AdapterState.READY) {
                int attempts = reconnect ? settings.getReconnectAttempts() : settings.getConnectAttempts();
                int delay = reconnect ? settings.getReconnectDelay() : settings.getConnectDelay();

                connector.start(attempts, delay);
            } else {
                logger.debug("start connect thread skipped - adapter not ready");

                // notify user in case of an error on initial connect
                synchronized (lock) {
                    if (callback != null) {
                        LibraryException e = new LibraryException(adapterState);
                        callback.onError(deviceId, new ErrorParcel(new StdioException(e)));
                    }
                }
                // When the adapter is not ready, the device ends in ERROR, which canStart()
                // accepts, so the user can call start() again later.
                setState(DeviceState.ERROR);
            }
        } else {
            logger.debug("start connect thread skipped - already running");
        }
    }

    /**
     * Stop all threads (synchronously)
     */
    private synchronized void stopAllThreads(boolean keepConnector) {
        logger.debug("stop all threads");
        // Null checks cover calls that happen during or after dispose(). Note that writer is not
        // part of this check.
        if ((connector != null) && (reader != null) && (assembler != null)) {
            // Threads are stopped only if one of them is still running. If none is running, the
            // device goes straight to STOPPED, unless it is in ERROR, which is kept so the user
            // can see the failure.
            if (connector.isConnecting() || reader.isRunning() || assembler.isRunning()) {
                // keepConnector=true is used from the reader shutdown path, so a reconnect cycle
                // that is already running is not cancelled.
                if (!keepConnector) {
                    connector.stop();
                }
                reader.stop();
                writer.stop();
                if (settings.isDataAssemblyEnabled()) {
                    assembler.stop();
                }
            } else {

                if (getState() != DeviceState.ERROR) {
                    setState(DeviceState.STOPPED);
                }
            }
        }
    }

    /**
     * Store data into the buffer.
     *
     * @param buffer
     *            The array of bytes to receive
     * @throws InterruptedException
     */
    private void receiveData(byte[] buffer) throws InterruptedException {
        // The whole array is stored as one packet.
        this.receiveData(buffer, 0, buffer.length);
    }

    /**
     * The copy takes length bytes starting at offset. The copy also keeps the caller from reusing
     * the array after insert.
     */
    private void receiveData(byte[] buffer, int offset, int length) throws InterruptedException {
        // store the data in the buffer
        byte[] data = Arrays.copyOfRange(buffer, offset, offset + length);
        // The result is -2 when an older entry was replaced and -1 when the new packet was
        // dropped, depending on the buffer's overflow policy. In both cases the callback below is
        // still told that length bytes arrived.
        int result = this.buffer.insert(data);
        if (result == -2) {
            logger.debug("received data --> replaced");

        } else if (result == -1) {
            logger.debug("received data --> discarded");
        } else {
            logger.debug("received data");
        }

        // notify callback
        synchronized (lock) {
            if (callback != null) {
                callback.onDataReceived(deviceId, length);
            }
        }
    }

    // --------------------------------------------------------------------------------------------------------
    // Listener callbacks
    // --------------------------------------------------------------------------------------------------------

    /**
     * Informs device about a new connect attempt.
     */
    @Override
    public void onConnectAttempt(int attemptNo) {
        // Attempts made while stopping are not reported, so the user does not see activity after
        // calling stop().
        if (!getState().isStopping()) {
            synchronized (lock) {
                if (callback != null) {
                    callback.onConnecting(deviceId, attemptNo);
                }
            }
        }
    }

    /**
     * Informs device about a success connect.
     */
    @Override
    public void onConnectSuccess() {
        // A connect that finishes after stop() has been requested must not move the device back to
        // STARTED.
        if ((getState() == null) || getState().isStopping()) {
            // skip if stopping
            return;
        }

        synchronized (lock) {
            if (callback != null) {
                callback.onConnected(deviceId);
            }
        }
        setState(DeviceState.STARTED);
    }

    /**
     * Informs device about a fault connect attempt, possible due to a timeout.
     */
    @Override
    public boolean onConnectFailed(NetworkException e, boolean lastAttempt) {
        // Returning true while stopping tells the connector to give up further attempts.
        if ((getState() == null) || getState().isStopping()) {
            // skip if stopping
            return true;
        }

        synchronized (lock) {
            if (this.callback != null) {
                callback.onConnectionFailed(deviceId, new ErrorParcel(new StdioException(e, StdioException.DatasourceOperation.DS_OPEN)));
            }
        }
        // Only the final failure turns into an error and the ERROR state. Earlier failures return
        // false, so the connector keeps retrying.
        if (lastAttempt) {
            synchronized (lock) {
                if (callback != null) {
                    callback.onError(deviceId, new ErrorParcel(new StdioException(StdioException.StdioErrorType.MAX_CONNECTION_ATTEMPTS)));
                }
            }
            setState(DeviceState.ERROR);
            return true;
        }
        return false;
    }

    /**
     * Informs device about the state of the reader.
     */
    @Override
    public void onReaderStateChanged(boolean isStarted) {
        // Once the reader is running, the assembler has to be active before data is forwarded to
        // it.
        if (isStarted) {
            // start assembly thread (if not running)
            if (settings.isDataAssemblyEnabled() && !assembler.isRunning()) {
                this.assembler.start();
            }

            // start reader
            this.reader.start();
        } else {
            // The reader has ended, so the device is STOPPED unless an error was recorded before
            // or a reconnect is in progress.
            if (getState() != DeviceState.ERROR && getState() != DeviceState.RECONNECTING) {
                setState(DeviceState.STOPPED);
            }

            // stop all threads (needed in error case)
            stopAllThreads(true);
        }

    }

    /**
     * Store received data into the buffer.
     */
    @Override
    public void onDataReceived(byte[] buffer, int offset, int length) throws InterruptedException {
        receiveData(buffer, offset, length);
    }

    /**
     * Clear buffer
     */
    @Override
    public void onBufferCleared() {
        // The field is copied to a local because dispose() may set it to null concurrently.
        OverflowQueue<byte[]> buffer = this.buffer;
        if (buffer != null) {
            buffer.clear();
        }
    }

    /**
     * Receive data from the connection and forward those to the assembly
     * thread.
     */
    @Override
    public void onDataReceived(byte[] buffer) throws InterruptedException {
        // forward or store data in the buffer
        if (settings.isDataAssemblyEnabled()) {
            // The assembler is started lazily, which covers data that arrives before
            // onReaderStateChanged has started it.
            if (!assembler.isRunning()) {
                this.assembler.start();
            }
            assembler.push(buffer);
        } else {
            receiveData(buffer);
        }
    }

    /**
     * Informs Device about an error on read.
     */
    @Override
    public synchronized boolean onReadFailed(NetworkException e) {
        // Read errors are ignored unless the device is STARTED. This keeps them from being
        // reported during stopping, connecting or after an earlier failure.
        if (getState() != DeviceState.STARTED) {
            return true;
        }

        synchronized (lock) {
            if (this.callback != null) {
                StdioException exception = new StdioException(e, StdioException.DatasourceOperation.DS_READ);
                // A fatal connection error is reported as an error. A non-fatal one is only a
                // warning, but it is escalated to an error when reconnecting is disabled.
                if (connection.getInfo().isFatal()) {
                    callback.onError(deviceId, new ErrorParcel(exception));
                } else {
                    callback.onConnectionLost(deviceId, new ErrorParcel(exception));
                    if (!settings.isReconnectEnabled()) {
                        callback.onError(deviceId, new ErrorParcel(new StdioException(StdioException.StdioErrorType.MAX_CONNECTION_ATTEMPTS)));
                    }
                }
            }
        }
        // Only a transient error with reconnect enabled goes to RECONNECTING. The following
        // closeQuietly() then fires onConnectionClosed, and that starts the reconnect.
        if (connection.getInfo().getError().isTransient() && settings.isReconnectEnabled()) {
            setState(DeviceState.RECONNECTING);
        } else {
            setState(DeviceState.ERROR);
        }
        connection.closeQuietly();
        return true;
    }

    /**
     * Informs device about a close of the connection.
     */
    @Override
    public void onConnectionClosed() {
        // RECONNECTING is the one state in which a closed connection leads to a new connect
        // attempt. Any other state tears the device down.
        if (getState() == DeviceState.RECONNECTING) {
            startConnectThread(true);
        } else {
            // Fields are read into locals because dispose() may set them to null while this
            // callback is running.
            DataWriter writer = this.writer;
            if (writer != null) {
                writer.stop();
            }
            DataAssembler assembler = this.assembler;
            if (assembler != null) {
                assembler.stop();
            }
            OverflowQueue<byte[]> buffer = this.buffer;
            if (buffer != null) {
                buffer.clear();
            }
            if (getState() != DeviceState.ERROR) {
                setState(DeviceState.STOPPED);
            }
        }
    }

    /**
     * Informs device about the state of the data transfer.
     */
    @Override
    public void onProgress(int progress, int total) {
        synchronized (lock) {
            if (callback != null) {
                callback.onDataSent(deviceId, progress, total);
            }
        }
    }

    @Override
    public void onFinished() {
        // nothing to do
    }

    /**
     * Informs Device about an error on write.
     */
    @Override
    public synchronized void onWriteFailed(NetworkException e) {
        // This follows the same state rule as onReadFailed, except that a non-fatal write error is
        // never escalated when reconnect is disabled.
        if (getState() != DeviceState.STARTED) {
            return;
        }

        synchronized (lock) {
            if (callback != null) {
                StdioException exception = new StdioException(e, StdioException.DatasourceOperation.DS_WRITE);
                if (connection.getInfo().isFatal()) {
                    callback.onError(deviceId, new ErrorParcel(exception));
                } else {
                    callback.onConnectionLost(deviceId, new ErrorParcel(exception));
                }
            }
        }
        if (connection.getInfo().getError().isTransient() && settings.isReconnectEnabled()) {
            logger.debug("Device onWriteFailed: reconnect enabled!");
            setState(DeviceState.RECONNECTING);
        } else {
            setState(DeviceState.ERROR);
        }
        connection.closeQuietly();
    }

    @Override
    public void onConnected(Object source) {
        synchronized (lock) {
            if (callback != null) {
                callback.onClientConnected(deviceId, source.toString());
            }
        }
    }

    @Override
    public void onDisconnected(Object source) {
        synchronized (lock) {
            if (callback != null) {
                callback.onClientDisconnected(deviceId, source.toString());
            }
        }
    }

    @Override
    public void onError(NetworkException e) {
        // Unlike read and write errors, internal errors are always reported as an error, even when
        // the device then reconnects.
        if (getState() != DeviceState.STARTED) {
            return;
        }

        synchronized (lock) {
            if (callback != null) {
                StdioException exception = new StdioException(e, StdioException.DatasourceOperation.DS_INTERNAL);
                callback.onError(deviceId, new ErrorParcel(exception));
            }
        }

        if (connection.getInfo().getError().isTransient() && settings.isReconnectEnabled()) {
            setState(DeviceState.RECONNECTING);
        } else {
            setState(DeviceState.ERROR);
        }
        connection.closeQuietly();
    }
}
