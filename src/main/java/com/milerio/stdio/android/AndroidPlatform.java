/*
 * Supplies Android implementations of the platform services from one context. The Bluetooth and
 * network services are created on first request and reused for this instance. Default device
 * settings are built once from the library's resources on first request and kept in a static
 * field, so every instance shares them.
 */
package com.milerio.stdio.android;

import android.content.Context;
import android.content.res.Resources;

import com.milerio.android.library.R;
import com.milerio.stdio.OverflowPolicy;
import com.milerio.stdio.PlatformProvider;
import com.milerio.stdio.adapter.BluetoothService;
import com.milerio.stdio.adapter.NetworkService;
import com.milerio.stdio.connection.DataSourceType;
import com.milerio.stdio.device.DeviceSettings;

public class AndroidPlatform implements PlatformProvider {

    /**
     * Passed to each service when it is created and used for resource lookup; the settings use the
     * resources of whichever instance first calls getDeviceSettings.
     */
    Context context;

    BluetoothService bluetoothService;

    NetworkService networkService;

    public AndroidPlatform(Context context) {
        // Both services start out null and are built by their getters on demand.
        this.context = context;
        this.bluetoothService = null;
        this.networkService = null;
    }

    /**
     * Created on the first call and returned again afterwards, so the adapter lookup in its
     * constructor runs once per platform instance.
     */
    @Override
    public BluetoothService getBluetoothService() {
        if (bluetoothService == null)
            bluetoothService = new AndroidBluetoothService(context);
        return bluetoothService;
    }

    @Override
    public NetworkService getNetworkService() {
        if (networkService == null)
            networkService = new AndroidNetworkService(context);
        return networkService;
    }

    /**
     * Static, so the same settings object is returned by all instances, and changes made to it
     * through its setters are seen by later callers.
     */
    private static DeviceSettings settings;

    @Override
    public DeviceSettings getDeviceSettings() {
        if (settings == null) {

            // If the resource string for the device type does not exactly name a DataSourceType,
            // valueOf throws IllegalArgumentException before settings is assigned, so the next
            // call starts over.
            Resources resources = context.getResources();

            // Device defaults from resources
            settings = DeviceSettings.ofSourceType(DataSourceType.valueOf(resources.getString(R.string.stdio_preferences_DEFAULT_DEVICE_TYPE)));
            settings.setName(resources.getString(R.string.stdio_preferences_DEFAULT_DEVICE_NAME));
            settings.setEnabled(resources.getBoolean(R.bool.stdio_preferences_DEFAULT_DEVICE_ENABLED));

            // Device connection defaults from resources
            settings.setConnectAttempts(resources.getInteger(R.integer.stdio_preferences_DEFAULT_CONNECT_ATTEMPTS));
            settings.setConnectTimeout(resources.getInteger(R.integer.stdio_preferences_DEFAULT_CONNECT_TIMEOUT));
            settings.setConnectDelay(resources.getInteger(R.integer.stdio_preferences_DEFAULT_CONNECT_DELAY));
            settings.setReconnectAttempts(resources.getInteger(R.integer.stdio_preferences_DEFAULT_RECONNECT_ATTEMPTS));
            settings.setReconnectDelay(resources.getInteger(R.integer.stdio_preferences_DEFAULT_RECONNECT_DELAY));

            // Device data stream defaults from resources
            settings.setDataAssemblyEnabled(resources.getBoolean(R.bool.stdio_preferences_DEFAULT_DATA_ASSEMBLY_ENABLED));
            settings.setDataTimeoutEnabled(resources.getBoolean(R.bool.stdio_preferences_DEFAULT_DATA_TIMEOUT_ENABLED));
            settings.setDataTimeout(resources.getInteger(R.integer.stdio_preferences_DEFAULT_DATA_TIMEOUT));
            settings.setDataSizeEnabled(resources.getBoolean(R.bool.stdio_preferences_DEFAULT_DATA_SIZE_ENABLED));
            settings.setDataSize(resources.getInteger(R.integer.stdio_preferences_DEFAULT_DATA_SIZE));
            settings.setDataDelimiterEnabled(resources.getBoolean(R.bool.stdio_preferences_DEFAULT_DATA_DELIMITER_ENABLED));
            settings.setDataDelimiter(resources.getString(R.string.stdio_preferences_DEFAULT_DATA_DELIMITER));
            settings.setDataIncludeDelimiter(resources.getBoolean(R.bool.stdio_preferences_DEFAULT_DATA_INCLUDE_DELIMITER));

            // Device data handling default from resources
            String readPolicy = resources.getString(R.string.stdio_preferences_DEFAULT_READ_BUFFER_POLICY);
            int readCapacity = resources.getInteger(R.integer.stdio_preferences_DEFAULT_READ_BUFFER_CAPACITY);

            // The policy string must exactly match an OverflowPolicy constant name, or valueOf
            // throws IllegalArgumentException.
            settings.setReadBufferPolicy(OverflowPolicy.valueOf(readPolicy));
            settings.setReadBufferCapacity(readCapacity);
        }

        return settings;
    }
}
