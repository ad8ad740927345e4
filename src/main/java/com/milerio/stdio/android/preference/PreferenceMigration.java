/*
 * Migrates settings from an older layout into a DeviceSettings. In that layout, a JSON device
 * description is stored under "IN-BLUETOOTH" and extra options are stored under keys with the
 * GBLU_DEVICE. prefix. Each importSettings overload, one for preferences and one for Properties,
 * parses the JSON through parseDeviceConfig and parseDevice. It then gathers the prefixed options
 * as strings into ImportDefaults, and applyChanges copies only those that differ from the old
 * defaults. The removeSettings overloads delete the same keys separately, so the caller controls
 * whether the old values are removed.
 */
package com.milerio.stdio.android.preference;

import android.content.SharedPreferences;

import com.milerio.android.preference.DefaultedPreferences;
import com.milerio.android.preference.PreferenceException;
import com.milerio.android.preference.SharedPreferencesAccessor;
import com.milerio.stdio.connection.BluetoothDataSource;
import com.milerio.stdio.connection.BluetoothServerConnection;
import com.milerio.stdio.connection.BluetoothServerSettings;
import com.milerio.stdio.connection.BluetoothSettings;
import com.milerio.stdio.device.DeviceSettings;
import com.milerio.stdio.exception.ProtocolException;
import com.milerio.stdio.util.StringUtil;

import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * This class implements preference migration for communication preferences.
 */
public class PreferenceMigration {

    /**
     * Builds an old-layout key; for example, "CONNECTION_PAUSE" becomes
     * "GBLU_DEVICE.CONNECTION_PAUSE".
     */
    private static final String prefixKey(final String key) {
        return "GBLU_DEVICE." + key;
    }

    /**
     * These keys are shared by the import and remove methods, so both always act on the same set.
     */
    private static final String connectionPauseKey = prefixKey("CONNECTION_PAUSE");
    private static final String connectionAttemptsKey = prefixKey("CONNECTION_ATTEMPTS");
    private static final String rawModeKey = prefixKey("RAW_MODE");
    private static final String dataTimeoutKey = prefixKey("DATA_TIMEOUT");
    private static final String dataPacketSizeKey = prefixKey("DATA_PACKET_SIZE");
    private static final String dataSeparatorKey = prefixKey("DATA_SEPARATOR");
    private static final String includeSeparatorKey = prefixKey("INCLUDE_SEPARATOR");
    private static final String automaticBtRestartKey = prefixKey("AUTOMATIC_BT_RESTART");
    private static final String bluetoothDeviceTimeoutKey = prefixKey("BLUETOOTH_DEVICE_TIMEOUT");
    private static final String bluetoothDeviceDisableKey = prefixKey("BLUETOOTH_DEVICE_DISABLE");

    /**
     * Each new instance holds the old default values as strings. applyChanges uses a fresh
     * instance for comparison, and the import methods overwrite another instance with the values
     * they read.
     */
    private static class ImportDefaults {
        public String connectionPause = "1000";
        public String connectionAttempts = "10";
        public String rawMode = "false";
        public String dataTimeout = "700";
        public String dataPacketSize = "100";
        /**
         * Regex separator that matches either a newline or a carriage return.
         */
        public String dataSeparator = "(\\n|\\r)";
        public String includeSeparator = "false";
        public String automaticBtRestart = "MANUAL";
        public String bluetoothDeviceTimeout = "120";
        public String bluetoothDeviceDisable = "true";
    }

    /**
     * A value equal to its default is skipped, so the config keeps its own setting. For example, a
     * pause of "1000" changes nothing, while "2000" sets both the connect and reconnect delays to
     * 2000. A null value counts as different from the default; for numeric fields it makes
     * parseInt throw NumberFormatException, which is not caught here.
     */
    private static void applyChanges(final DeviceSettings config, final ImportDefaults current) {
        final ImportDefaults def = new ImportDefaults();

        // Connection Pause
        if (!def.connectionPause.equals(current.connectionPause)) {
            // A single pause value drives both the initial connect delay and the reconnect delay.
            int value = Integer.parseInt(current.connectionPause);
            config.setConnectDelay(value);
            config.setReconnectDelay(value);
        }

        // Connection Attempts
        if (!def.connectionAttempts.equals(current.connectionAttempts)) {
            Integer.parseInt(current.connectionAttempts);
            // The attempts count likewise sets both the connect and reconnect attempts.
            config.setConnectAttempts(Integer.parseInt(current.connectionAttempts));
            config.setReconnectAttempts(Integer.parseInt(current.connectionAttempts));
        }

        // RAW Mode
        if (!def.rawMode.equals(current.rawMode)) {
            // The flag is inverted: raw mode "true" turns data assembly off, and "false" turns it
            // on.
            config.setDataAssemblyEnabled(!Boolean.parseBoolean(current.rawMode));
        }

        // Data Timeout
        if (!def.dataTimeout.equals(current.dataTimeout)) {
            config.setDataTimeout(Integer.parseInt(current.dataTimeout));
        }

        // Data Packet Size
        if (!def.dataPacketSize.equals(current.dataPacketSize)) {
            config.setDataSize(Integer.parseInt(current.dataPacketSize));
        }

        // Data Separator
        if (!def.dataSeparator.equals(current.dataSeparator) && !StringUtil.isEmpty(current.dataSeparator)) {
            // Reached only for a non-empty separator that differs from the default; an empty one
            // leaves the config's delimiter as it is.
            config.setDataDelimiter(current.dataSeparator);
        }

        // Include Separator
        if (!def.includeSeparator.equals(current.includeSeparator)) {
            // Boolean.parseBoolean yields true only for "true", ignoring case; any other text,
            // including null, gives false.
            config.setDataIncludeDelimiter(Boolean.parseBoolean(current.includeSeparator));
        }

    }

    /**
     * Collects every removal in one editor and applies it once, so the old keys disappear
     * together.
     */
    public static void removeSettings(final DefaultedPreferences dp) {
        SharedPreferences.Editor editor = dp.getPreferences().edit();

        if (dp.contains("IN-BLUETOOTH")) {
            editor.remove("IN-BLUETOOTH");
        }

        // Connection Pause
        if (dp.contains(connectionPauseKey)) {
            editor.remove(connectionPauseKey);
        }

        // Connection Attempts
        if (dp.contains(connectionAttemptsKey)) {
            editor.remove(connectionAttemptsKey);
        }

        // RAW Mode
        if (dp.contains(rawModeKey)) {
            editor.remove(rawModeKey);
        }

        // Data Timeout
        if (dp.contains(dataTimeoutKey)) {
            editor.remove(dataTimeoutKey);
        }

        // Data Packet Size
        if (dp.contains(dataPacketSizeKey)) {
            editor.remove(dataPacketSizeKey);
        }

        // Data Separator
        if (dp.contains(dataSeparatorKey)) {
            editor.remove(dataSeparatorKey);
        }

        // Include Separator
        if (dp.contains(includeSeparatorKey)) {
            editor.remove(includeSeparatorKey);
        }

        // Automatic Bluetooth Restart
        if (dp.contains(automaticBtRestartKey)) {
            editor.remove(automaticBtRestartKey);
        }

        // Bluetooth Device Timeout
        if (dp.contains(bluetoothDeviceTimeoutKey)) {
            editor.remove(bluetoothDeviceTimeoutKey);
        }

        // Bluetooth Device Disable (Battery Input Device)
        if (dp.contains(bluetoothDeviceDisableKey)) {
            editor.remove(bluetoothDeviceDisableKey);
        }

        // apply writes asynchronously; the in-memory preferences change at once.
        editor.apply();
    }

    /**
     * Removes the same keys from the Properties object in place; nothing is written anywhere else.
     */
    public static void removeSettings(final Properties dp) {

        if (dp.containsKey("IN-BLUETOOTH")) {
            dp.remove("IN-BLUETOOTH");
        }

        // Connection Pause
        if (dp.containsKey(connectionPauseKey)) {
            dp.remove(connectionPauseKey);
        }

        // Connection Attempts
        if (dp.containsKey(connectionAttemptsKey)) {
            dp.remove(connectionAttemptsKey);
        }

        // RAW Mode
        if (dp.containsKey(rawModeKey)) {
            dp.remove(rawModeKey);
        }

        // Data Timeout
        if (dp.containsKey(dataTimeoutKey)) {
            dp.remove(dataTimeoutKey);
        }

        // Data Packet Size
        if (dp.containsKey(dataPacketSizeKey)) {
            dp.remove(dataPacketSizeKey);
        }

        // Data Separator
        if (dp.containsKey(dataSeparatorKey)) {
            dp.remove(dataSeparatorKey);
        }

        // Include Separator
        if (dp.containsKey(includeSeparatorKey)) {
            dp.remove(includeSeparatorKey);
        }

        // Automatic Bluetooth Restart
        if (dp.containsKey(automaticBtRestartKey)) {
            dp.remove(automaticBtRestartKey);
        }

        // Bluetooth Device Timeout
        if (dp.containsKey(bluetoothDeviceTimeoutKey)) {
            dp.remove(bluetoothDeviceTimeoutKey);
        }

        // Bluetooth Device Disable (Battery Input Device)
        if (dp.containsKey(bluetoothDeviceDisableKey)) {
            dp.remove(bluetoothDeviceDisableKey);
        }
    }

    /**
     * Returns null when "IN-BLUETOOTH" is absent or has a null value. Otherwise it returns the
     * parsed config with changed options applied. A JSON problem surfaces as ProtocolException
     * from parseDeviceConfig, and a PreferenceException from the accessor is wrapped into
     * ProtocolException.
     */
    public static DeviceSettings importSettings(final DefaultedPreferences dp) throws ProtocolException {
        // Device Config
        DeviceSettings deviceConfig = null;

        if (dp.contains("IN-BLUETOOTH")) {
            // Reads with a null default, so a stored null is caught by the check below.
            final String deviceValue = dp.getString2("IN-BLUETOOTH", (String) null);
            if (deviceValue != null) {
                deviceConfig = parseDeviceConfig(deviceValue);

                // The accessor returns each typed preference as a string, which matches the string
                // fields of ImportDefaults.
                final SharedPreferencesAccessor prefs = new SharedPreferencesAccessor(dp.getPreferences());
                try {
                    final ImportDefaults current = new ImportDefaults();

                    // Connection Pause
                    current.connectionPause = prefs.getLong(connectionPauseKey);

                    // Connection Attempts
                    current.connectionAttempts = prefs.getInt(connectionAttemptsKey);

                    // RAW Mode
                    current.rawMode = prefs.getBoolean(rawModeKey);

                    // Data Timeout
                    current.dataTimeout = prefs.getLong(dataTimeoutKey);

                    // Data Packet Size
                    current.dataPacketSize = prefs.getInt(dataPacketSizeKey);

                    // Data Separator
                    current.dataSeparator = prefs.getStringValue(dataSeparatorKey);

                    // Include Separator
                    current.includeSeparator = prefs.getBoolean(includeSeparatorKey);

                    // Automatic Bluetooth Restart
                    current.automaticBtRestart = prefs.getStringValue(automaticBtRestartKey);

                    // Bluetooth Device Timeout
                    current.bluetoothDeviceTimeout = prefs.getLong(bluetoothDeviceTimeoutKey);

                    // Bluetooth Device Disable (Battery Input Device)
                    current.bluetoothDeviceDisable = prefs.getBoolean(bluetoothDeviceDisableKey);

                    // Applied only after all ten options were read, so one failed read leaves the
                    // config without any option changes.
                    applyChanges(deviceConfig, current);

                } catch (final PreferenceException e) {
                    // Keeps the accessor's message and rethrows it as the protocol error that
                    // callers handle.
                    throw new ProtocolException("Import GetBlue " + "common preferences: " + e.getMessage());
                }
            }
        }

        return deviceConfig;
    }

    /**
     * With Properties, a missing option key yields null, which applyChanges treats as a changed
     * value.
     */
    public static DeviceSettings importSettings(final Properties dp) throws ProtocolException {

        // Device Config
        DeviceSettings deviceConfig = null;
        if (dp.containsKey("IN-BLUETOOTH")) {
            final String deviceValue = dp.getProperty("IN-BLUETOOTH", null);
            if (deviceValue != null) {
                deviceConfig = parseDeviceConfig(deviceValue);

                final ImportDefaults current = new ImportDefaults();

                // Connection Pause
                current.connectionPause = dp.getProperty(connectionPauseKey, null);

                // Connection Attempts
                current.connectionAttempts = dp.getProperty(connectionAttemptsKey, null);

                // RAW Mode
                current.rawMode = dp.getProperty(rawModeKey);

                // Data Timeout
                current.dataTimeout = dp.getProperty(dataTimeoutKey);

                // Data Packet Size
                current.dataPacketSize = dp.getProperty(dataPacketSizeKey);

                // Data Separator
                current.dataSeparator = dp.getProperty(dataSeparatorKey);

                // Include Separator
                current.includeSeparator = dp.getProperty(includeSeparatorKey);

                // Automatic Bluetooth Restart
                current.automaticBtRestart = dp.getProperty(automaticBtRestartKey);

                // Bluetooth Device Timeout
                current.bluetoothDeviceTimeout = dp.getProperty(bluetoothDeviceTimeoutKey);

                // Bluetooth Device Disable (Battery Input Device)
                current.bluetoothDeviceDisable = dp.getProperty(bluetoothDeviceDisableKey);

                // Runs on every parsed config, even when none of the option keys exist.
                applyChanges(deviceConfig, current);

            }
        }

        return deviceConfig;
    }

    /**
     * Expects a JSON array: element 0 is the version "2", element 1 is the type name, element 2 is
     * an int and elements 3 and 4 are booleans, with device fields starting at 5. Elements 2 to 4
     * are still read with typed getters, so a missing or mistyped slot raises JSONException. Every
     * JSONException is turned into ProtocolException.
     */
    private static DeviceSettings parseDeviceConfig(final String deviceConfig) throws ProtocolException {
        DeviceSettings config = null;

        try {
            final JSONArray deviceConfigArray = new JSONArray(deviceConfig);
            String commonVersion = deviceConfigArray.getString(0);
            // Any version other than "2" fails at once with a ProtocolException.
            if (commonVersion.equals("2")) {
                String deviceConfigType = deviceConfigArray.getString(1);
                int deviceStdCnfigVersion = deviceConfigArray.getInt(2);
                boolean raw = deviceConfigArray.getBoolean(3);
                boolean detectIfBatteryInput = deviceConfigArray.getBoolean(4);

                // Only this exact type name leads to parsing; any other name leaves config null
                // and fails below.
                if (deviceConfigType.equals("com.milerio.getblue.android.to.BluetoothClientTO")) {
                    // Bluetooth Client Device
                    config = parseDevice(deviceConfigArray, 5);
                }
            } else {
                throw new ProtocolException("Import GetBlue " + "device configuration: unhandled device type");
            }

        } catch (JSONException e) {
            throw new ProtocolException("Import GetBlue device configuration: unexpected JSON format");
        }

        // Reached with null either for an unknown type name or when parseDevice does not recognise
        // the device kind.
        if (config == null) {
            throw new ProtocolException("Import GetBlue " + "device configuration: unexpected common version");
        }

        return config;
    }

    /**
     * Reads sequentially from startIndex. With startIndex 5, the kind is at 5, then the friendly
     * name at 6, the address at 7, the server flag at 8, the service name at 9 and the secure flag
     * at 10. Only kind 4 yields a config.
     */
    private static DeviceSettings parseDevice(final JSONArray array, int startIndex) throws JSONException {

        DeviceSettings config = null;
        int index = startIndex;
        int deviceType = array.getInt(index++);

        switch (deviceType) {
        case 4: // Bluetooth Device
            String friendlyName, address, serviceName;
            boolean bluetoothServer, secure;

            // DEVICE_BLUETOOTH_FRIENDLYNAME_INDEX
            friendlyName = array.getString(index++);
            // DEVICE_BLUETOOTH_ADDRESS_INDEX
            address = array.getString(index++);
            // DEVICE_BLUETOOTH_SERVER_INDEX
            bluetoothServer = array.getBoolean(index++);
            // DEVICE_BLUETOOTH_SERVICENAME_INDEX
            serviceName = array.getString(index++);
            // DEVICE_BLUETOOTH_SECURE_INDEX
            secure = array.getBoolean(index++);

            // A server config takes only the service name; a client config takes the address, name
            // and secure flag.
            if (bluetoothServer) {
                config = new DeviceSettings(BluetoothServerConnection.TYPE);
                ((BluetoothServerSettings) config.getDataSource()).setServiceName(serviceName);
            } else {
                config = new DeviceSettings(BluetoothDataSource.KIND);
                ((BluetoothSettings) config.getDataSource()).setAddress(address);
                ((BluetoothSettings) config.getDataSource()).setName(friendlyName);
                ((BluetoothSettings) config.getDataSource()).setSecure(secure);
            }

            // Both branches get the friendly name as the device's name.
            config.setName(friendlyName);

            break;
        default:
            // Any other device kind gives null, which parseDeviceConfig reports as an error.
            config = null;
        }

        return config;
    }
}
