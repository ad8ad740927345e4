/*
 * Keeps one device registered with the StdIO client service and in line with the app's Bluetooth
 * preference. register binds to the service, and the service answers through the Listener methods.
 * Once onServiceConnected arrives, updateConnection reads the stored settings and then adds,
 * replaces, starts or stops the device. The fields deviceHandle, connected and reconnectPending
 * are shared by those steps and by the callbacks. State changes and received text go to an
 * optional StdioCallback, and errors are kept for getLastError.
 */
package com.milerio.inventory.android.activity;

import com.milerio.commons.logger.Logger2;
import com.milerio.commons.logger.LoggerFactory;
import com.milerio.inventory.android.ApplicationInventory;
import com.milerio.inventory.android.InventoryPreferences;
import com.milerio.stdio.android.ErrorParcel;
import com.milerio.stdio.android.preference.DeviceStore;
import com.milerio.stdio.android.service.StdIOClient;
import com.milerio.stdio.android.service.StdIOClientApi;
import com.milerio.stdio.connection.DataSourceType;
import com.milerio.stdio.device.DeviceSettings;
import com.milerio.stdio.device.DeviceState;
import com.milerio.stdio.exception.DeviceException;
import com.milerio.stdio.exception.DeviceNotStartedException;
import com.milerio.stdio.exception.DeviceNotStoppedException;
import com.milerio.stdio.exception.InvalidHandleException;
import com.milerio.stdio.exception.ServiceNotConnectedException;
import com.milerio.stdio.exception.StdioException;

import java.io.UnsupportedEncodingException;

public class StdioBluetoothManager implements StdIOClientApi.Listener {
    /**
     * Receives device state changes and decoded incoming text; one instance at a time is set with
     * setListener and removed with clearListener.
     */
    public interface StdioCallback {
        void onStateChanged(DeviceState state);
        void onDataReceived(String data);
    }

    private static final Logger2 log = LoggerFactory.getLogger("StdIO-BTMgr");

    private InventoryPreferences  preferences;
    private DeviceStore           deviceStore;
    private StdIOClient           service;
    /**
     * True between onServiceConnected and onServiceDisconnected; setListener reconciles the device
     * only while this is set.
     */
    private boolean               connected;
    /**
     * Most recent error reported by the service or recorded here; onConnected resets it to null.
     */
    private ErrorParcel           lastError;
    private StdioCallback         listener;
    /**
     * -1 until applyDeviceConfig adds the device to the service; every service call passes it, so
     * calls made before that pass -1.
     */
    private int                   deviceHandle;
    /**
     * Set when stored settings differ from a device that cannot start yet; onStateChanged
     * reapplies the settings and starts the device once a startable state arrives.
     */
    private boolean               reconnectPending;

    public StdioBluetoothManager(final ApplicationInventory app) {
       this.preferences     = app.getInventory();
       this.deviceStore     = new DeviceStore(app.getApplicationContext());
       this.service         = new StdIOClient(app.getApplicationContext());
       this.connected       = false;
       this.lastError       = null;
       this.listener        = null;
       this.deviceHandle    = -1;
       this.reconnectPending = false;
    }

    public boolean isEnabled() {
        return preferences.isBluetoothDeviceEnabled();
    }

    /**
     * Passes this object as the service listener; no device work happens here, it waits for
     * onServiceConnected.
     */
    public void register() {
        this.service.bind(this);
    }

    /**
     * Reconciles the device first when the service is up, then pushes the current state to the new
     * listener so it need not wait for the next change; a failed status query is reported as
     * UNKNOWN.
     */
    public void setListener(final StdioCallback listener) {
        this.listener = listener;
        if (this.connected) {
            this.updateConnection();
        }
        if ((this.listener != null) && (this.deviceHandle != -1)) {
            try {
                this.listener.onStateChanged(this.service.getStatus(this.deviceHandle));
            } catch (final Exception e2) {
                this.listener.onStateChanged(DeviceState.UNKNOWN);
            }
        }
    }

    public void clearListener() {
        this.listener = null;
    }

    public void disconnect() {
        service.unbind();
    }

    public ErrorParcel getLastError() {
        return lastError;
    }

    /**
     * Null clears the error; errors of domain MAX_CONNECTION_ATTEMPTS are dropped, so the error
     * stored before them stays readable through getLastError.
     */
    private void setLastError(final ErrorParcel lastError) {
        if (lastError == null) {
            this.lastError = lastError;
        } else if (lastError.getDomain() != StdioException.StdioErrorType.MAX_CONNECTION_ATTEMPTS) {
            this.lastError = lastError;
        }
    }

    /**
     * Feeds a local failure through the same onError and onStateChanged path as service callbacks,
     * so the last error and the listener see it the same way.
     */
    private void recordUnknownError() {
        this.onError(this.deviceHandle, new ErrorParcel(new StdioException(new ServiceNotConnectedException())));
        this.onStateChanged(this.deviceHandle, DeviceState.ERROR);
    }

    private void recordException(final DeviceException e) {
        this.onError(this.deviceHandle, new ErrorParcel(new StdioException(e)));
        this.onStateChanged(this.deviceHandle, DeviceState.ERROR);
    }

    /**
     * Any exception from the store, such as no stored device, yields fresh Bluetooth client
     * settings, which are saved as the single device so the next call finds them.
     */
    private DeviceSettings loadDeviceConfig() {
        DeviceSettings settings;
        try {
            settings = this.deviceStore.getFirstDevice();
        } catch (final Exception e) {
            settings = new DeviceSettings(DataSourceType.BLUETOOTH_CLIENT);
            this.deviceStore.setSingleDevice(settings);
        }
        return settings;
    }

    /**
     * Compares the stored settings with those the service holds for the current handle; if the
     * query fails, the error is recorded before the comparison.
     */
    private boolean matchesDevice(final DeviceSettings settings) {
        DeviceSettings device = null;
        try {
            device = this.service.getSettings(this.deviceHandle);
        } catch (final ServiceNotConnectedException e) {
            this.recordUnknownError();
        } catch (final DeviceException e) {
            this.recordException(e);
        }
        return settings.isSameAs(device);
    }

    /**
     * Adds the device when there is no handle, otherwise replaces its settings; returns true only
     * when the service accepted the settings, so callers start the device only then, and failures
     * are recorded and return false.
     */
    private boolean applyDeviceConfig(final DeviceSettings settings) {
        try {
            if (this.deviceHandle == -1) {
                this.deviceHandle = this.service.addDevice(settings);
            } else {
                try {
                    this.service.replaceDevice(this.deviceHandle, settings);
                } catch (final InvalidHandleException e) {
                    this.deviceHandle = this.service.addDevice(settings); // Handle no longer valid: create the device again.
                }
            }
            return true; // Succeeded in both cases
        } catch (final ServiceNotConnectedException e) {
            this.recordUnknownError();
        } catch (final DeviceException e) {
            this.recordException(e);
        }
        return false; // Failed
    }

    /**
     * Returns null after recording the error, so callers can tell a failed query from a real
     * state.
     */
    private DeviceState getDeviceState() {
        try {
            return this.service.getStatus(this.deviceHandle);
        } catch (final ServiceNotConnectedException e) {
            this.recordUnknownError();
        } catch (final DeviceException e) {
            this.recordException(e);
        }
        return null; // Failed
    }

    /**
     * A DeviceNotStoppedException is swallowed, so calling this on a running device is harmless;
     * updateConnection relies on that when settings already match.
     */
    public void startDevice() {
        try {
            this.service.start(this.deviceHandle);
            log.debug("start device");
        } catch (final ServiceNotConnectedException e) {
            this.recordUnknownError();
        } catch (final DeviceNotStoppedException e) {
            // The device is already running.
        } catch (final DeviceException e) {
            this.recordException(e);
        }
    }

    private void stopDevice() {
        try {
            this.service.stop(this.deviceHandle);
            log.debug("stop device");
        } catch (final ServiceNotConnectedException e) {
            this.recordUnknownError();
        } catch (final DeviceNotStartedException e) {
            // The device is already stopped.
        } catch (final DeviceException e) {
            this.recordException(e);
        }
    }

    /**
     * Decides what the device needs. Enabled with no handle: add, then start. Enabled with
     * settings that differ: if the state cannot start, set reconnectPending and stop; otherwise
     * replace, then start. Enabled and matching: start. Disabled: stop, keeping the handle for
     * later. Example: handle 3, changed settings, running device, so stop now and re-add from
     * onStateChanged.
     */
    private void updateConnection() {
        if (this.preferences.isBluetoothDeviceEnabled()) {
            final DeviceSettings settings = this.loadDeviceConfig();
            if (this.deviceHandle == -1) {
                if (this.applyDeviceConfig(settings)) {
                    this.startDevice();
                }
            } else if (!this.matchesDevice(settings)) {
                final DeviceState state = this.getDeviceState();
                if (state == null) {
                    // The query failed and its error has already been recorded.
                } else if (!state.canStart()) {
                    this.reconnectPending = true;
                    this.stopDevice();
                } else if (this.applyDeviceConfig(settings)) {
                    this.startDevice();
                }
            } else {
                this.startDevice();
            }
        } else if (this.deviceHandle != -1) {
            this.stopDevice();
        }
    }

    /**
     * Drains readData until it returns null, decoding each chunk on its own; on a failure it
     * returns whatever text was read before it.
     */
    private String fetchData(final int handle, final String charset) {
        final StringBuilder builder = new StringBuilder();
        try {
            byte[] data = this.service.readData(handle);
            while (data != null) {
                builder.append(new String(data, charset));
                data = this.service.readData(handle);
            }
        } catch (final ServiceNotConnectedException e) {
            this.recordUnknownError();
        } catch (final DeviceException e) {
            this.recordException(e);
        } catch (final UnsupportedEncodingException e) {
            log.error("fetchData: ERR (" + e.getMessage() + ")");
        }
        return builder.toString();
    }

    // ===============================================================================================
    // StdIOClientApi.Listener Implementation
    // ===============================================================================================

    @Override
    public void onServiceConnected() {
        log.debug("onServiceConnected()");
        this.connected = true;
        // The first reconciliation happens here, because the service cannot be used before it is
        // bound.
        this.updateConnection();
    }

    @Override
    public void onServiceDisconnected() {
        // The handle is kept, so after a reconnect updateConnection replaces or restarts that
        // device instead of adding a new one.
        this.connected = false;
        log.debug("onServiceDisconnected()");
    }

    @Override
    public void onError(final int handle, final ErrorParcel error) {
        log.debug("onError(): %s", error.getMessage());
        this.setLastError(error);
    }

    @Override
    public void onStateChanged(final int handle, final DeviceState state) {
        log.debug("onStateChanged(): %s", state.name());
        // The listener is told first, before any pending reconnect changes the device again.
        if (this.listener != null) {
            this.listener.onStateChanged(state);
        }

        if (state.canStart() && this.reconnectPending) {
            // Cleared before applying, because a failure inside applyDeviceConfig calls back into
            // this method with ERROR and must not reapply the settings a second time.
            this.reconnectPending = false;
            // Settings are read from the store again here, so the latest stored configuration is
            // applied.
            if (this.applyDeviceConfig(this.loadDeviceConfig())) {
                this.startDevice();
            }
        }
    }

    @Override
    public void onConnecting(final int handle, final int attempt) {
        log.debug("onConnectionAttempt(): %d", attempt);
    }

    @Override
    public void onConnected(final int handle) {
        log.debug("onConnectionEstablished()");
        // A successful connection clears any stored error.
        this.setLastError(null);
    }

    @Override
    public void onConnectionFailed(final int handle, final ErrorParcel error) {
        log.debug("onConnectionFailed(): %s", error.getMessage());
        this.setLastError(error);
    }

    @Override
    public void onConnectionLost(final int handle, final ErrorParcel error) {
        log.debug("onConnectionLost(): %s", error.getMessage());
        this.setLastError(error);
    }

    @Override
    public void onClientConnected(final int handle, final String client) {
        log.debug("onClientConnected(): %s", client);
    }

    @Override
    public void onClientDisconnected(final int handle, final String client) {
        log.debug("onClientDisconnected(): %s", client);
    }

    @Override
    public void onDataReceived(final int handle, final int bytes) {
        log.debug("onDataReceived(): %d bytes", bytes);
        // The byte count is only logged; all pending data is read and decoded with the LATIN1
        // charset name, and it reaches the listener even when empty.
        final String data = this.fetchData(handle, "LATIN1");
        if (this.listener != null) {
            this.listener.onDataReceived(data);
        }
    }

    @Override
    public void onDataSent(final int handle, final int bytes, final int total) {
        log.debug("onDataSent(%d): %d bytes", bytes, total);
    }

}
