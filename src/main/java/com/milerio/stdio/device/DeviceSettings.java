/*
 * Holds a device's configuration: connect and reconnect parameters, packet-assembly rules,
 * read-buffer policy and capacity, plus a data source type with a matching settings object built
 * by ConnectionFactory. Instances come from platform defaults (applyDefaults), from a preference
 * store (create and load), from another instance (copy constructor), or bare with only a type
 * (ofSourceType). load and saveTo are symmetric over the same keys: saveTo always writes version
 * 2, and load accepts versions 1 and 2, with a missing version read as 2. The data source reads
 * and writes its own keys in the same store, after the device-level keys.
 */
package com.milerio.stdio.device;

import com.milerio.stdio.OverflowPolicy;
import com.milerio.stdio.PlatformCharacteristics;
import com.milerio.stdio.PreferenceStore;
import com.milerio.stdio.connection.ConnectionFactory;
import com.milerio.stdio.connection.DataSourceSettings;
import com.milerio.stdio.connection.DataSourceType;
import com.milerio.stdio.exception.ProtocolException;
import com.milerio.stdio.util.StringUtil;

/**
 * Settings of a StdIO device.
 */
public class DeviceSettings {

    /**
     * setName turns null into an empty string, but load assigns this field straight from the store
     * without that mapping.
     */
    private String name;
    private boolean enabled;

    private int connectAttempts;
    private int connectTimeout;
    private int connectDelay;

    private boolean reconnectEnabled;
    private int reconnectAttempts;
    private int reconnectDelay;

    /**
     * Raw flag only; isDataAssemblyEnabled also requires at least one of the size, timeout or
     * delimiter criteria to be enabled.
     */
    private boolean dataAssemblyEnabled;
    private boolean dataTimeoutEnabled;
    private int dataTimeout;
    private boolean dataSizeEnabled;
    private int dataSize;
    private boolean dataDelimiterEnabled;
    private String dataDelimiter;
    private boolean dataIncludeDelimiter;

    /**
     * Passed with readBufferCapacity to the read buffer's overflow queue; loadReadBuffer resets
     * both to defaults if the stored policy name is unknown.
     */
    private OverflowPolicy readBufferPolicy;
    private int readBufferCapacity;

    /**
     * Kept in step with dataSource, which is always created by ConnectionFactory.createSettings
     * for this type, so changing one without the other breaks isSameAs and load.
     */
    private DataSourceType datasourceType;
    private DataSourceSettings dataSource;

    /**
     * Creates the settings from the preference store.
     * 
     * @param store
     *            The representation of the preference store.
     * @return A non-null object.
     * @throws ProtocolException 
     */
    public static DeviceSettings create(PreferenceStore store) throws ProtocolException {
        // Skips platform defaults because load assigns every field, taking its fallbacks from its
        // own defaults instance.
        DeviceSettings settings = new DeviceSettings(false);
        settings.load(store);
        return settings;
    }

    /**
     * Only the type is set; dataSource stays null and every other field keeps its Java default
     * (null, false or 0), so isConfigurationValid, isSameAs, saveTo and the copy constructor need
     * dataSource to be filled first, for example by load.
     */
    public static DeviceSettings ofSourceType(DataSourceType datasourceType) {
        DeviceSettings settings = new DeviceSettings(false);
        settings.datasourceType = datasourceType;
        return settings;
    }    
    
    /**
     * The flag lets create and ofSourceType avoid querying platform services for values they
     * overwrite or do not need.
     */
    private DeviceSettings(boolean setDefaults) {
        if (setDefaults) {
            this.applyDefaults(null);
        }
    }

    /**
     * Takes both the data source type and all other values from the platform defaults.
     */
    public DeviceSettings() {
        this.applyDefaults(null);
    }

    /**
     * A null type falls back to the platform default type inside applyDefaults.
     */
    public DeviceSettings(DataSourceType datasourceType) {
        this.applyDefaults(datasourceType);
    }

    /**
     * Copies field by field; settings and its dataSource must be non-null, and dataSource is
     * duplicated through copy() so the new instance has its own data source settings object while
     * strings and enums are shared.
     */
    public DeviceSettings(DeviceSettings settings) {
        this.name = settings.name;
        this.enabled = settings.enabled;

        this.connectAttempts = settings.connectAttempts;
        this.connectTimeout = settings.connectTimeout;
        this.connectDelay = settings.connectDelay;

        this.reconnectEnabled = settings.reconnectEnabled;
        this.reconnectAttempts = settings.reconnectAttempts;
        this.reconnectDelay = settings.reconnectDelay;

        this.dataAssemblyEnabled = settings.dataAssemblyEnabled;
        this.dataTimeoutEnabled = settings.dataTimeoutEnabled;
        this.dataTimeout = settings.dataTimeout;
        this.dataSizeEnabled = settings.dataSizeEnabled;
        this.dataSize = settings.dataSize;
        this.dataDelimiterEnabled = settings.dataDelimiterEnabled;
        this.dataDelimiter = settings.dataDelimiter;
        this.dataIncludeDelimiter = settings.dataIncludeDelimiter;

        this.readBufferPolicy = settings.readBufferPolicy;
        this.readBufferCapacity = settings.readBufferCapacity;

        this.datasourceType = settings.getDatasourceType();
        this.dataSource = settings.getDataSource().copy();
    }

    /**
     * Direct comparison of all known/static fields/attributes and datasource (delegated to it's own matches() operator).
     *
     * @param rhs
     * @return True, if all known field/attribute names and values and datasource match() OK.
     */
    public boolean isSameAs(DeviceSettings rhs) {
        // A null argument is never the same, so callers need no separate null check.
        if (rhs == null) {
            return false;
        }

        // Reconnect fields are compared only when this instance's type is a stream client; for
        // another type, two settings differing only in reconnectDelay (say 1000 vs 5000) still
        // match. The raw dataAssemblyEnabled flag is compared, not the derived getter, and the
        // data source comparison is left to its matches method.
        return StringUtil.equalsNullSafe(name, rhs.name)
                        && enabled == rhs.enabled
                        && connectAttempts == rhs.connectAttempts
                        && connectTimeout == rhs.connectTimeout
                        && connectDelay == rhs.connectDelay
                        && (!datasourceType.isStreamClient()
                        || (reconnectEnabled == rhs.reconnectEnabled && reconnectAttempts == rhs.reconnectAttempts && reconnectDelay == rhs.reconnectDelay))
                        && dataAssemblyEnabled == rhs.dataAssemblyEnabled && dataTimeoutEnabled == rhs.dataTimeoutEnabled && dataTimeout == rhs.dataTimeout && dataSizeEnabled == rhs.dataSizeEnabled
                        && dataSize == rhs.dataSize && dataDelimiterEnabled == rhs.dataDelimiterEnabled && StringUtil.equalsNullSafe(dataDelimiter, rhs.dataDelimiter)
                        && dataIncludeDelimiter == rhs.dataIncludeDelimiter && readBufferPolicy == rhs.readBufferPolicy && readBufferCapacity == rhs.readBufferCapacity
                        && datasourceType == rhs.getDatasourceType() && dataSource.matches(rhs.getDataSource());
    }

    /**
     * Initialize settings
     */
    private void applyDefaults(DataSourceType datasourceType) {
        // Every value here comes from the DeviceSettings supplied by the platform services, not
        // from constants in this class.
        DeviceSettings defaults = PlatformCharacteristics.getInstance().getServices().getDeviceSettings();

        if (datasourceType == null) {
            datasourceType = defaults.getDatasourceType();
        }

        setName(defaults.getName());
        setEnabled(defaults.isEnabled());

        setConnectAttempts(defaults.getConnectAttempts());
        setConnectTimeout(defaults.getConnectTimeout());
        setConnectDelay(defaults.getConnectDelay());

        setReconnectEnabled(defaults.isReconnectEnabled());
        setReconnectAttempts(defaults.getReconnectAttempts());
        setReconnectDelay(defaults.getReconnectDelay());

        // data assembly is not supported over http client
        if (datasourceType == DataSourceType.HTTP_CLIENT) {
            setDataAssemblyEnabled(false);
        } else {
            // Other types keep the platform default flag; isDataAssemblyEnabled still returns
            // false unless a criterion is also enabled.
            setDataAssemblyEnabled(defaults.isDataAssemblyEnabled());
        }
        setDataTimeoutEnabled(defaults.isDataTimeoutEnabled());
        setDataTimeout(defaults.getDataTimeout());
        setDataSizeEnabled(defaults.isDataSizeEnabled());
        setDataSize(defaults.getDataSize());
        setDataDelimiterEnabled(defaults.isDataDelimiterEnabled());
        // setDataDelimiter maps a null default to an empty string.
        setDataDelimiter(defaults.getDataDelimiter());
        setDataIncludeDelimiter(defaults.isDataIncludeDelimiter());

        setReadBufferPolicy(defaults.getReadBufferPolicy());
        setReadBufferCapacity(defaults.getReadBufferCapacity());

        // note: this must be set always last to ensure that all non-datasource fields are already set
        this.datasourceType = datasourceType;
        // The data source starts from the factory's settings for the chosen type, not from the
        // platform default's data source object.
        this.dataSource = ConnectionFactory.createSettings(datasourceType);
    }

    /**
     * Returns the name of the device (not the name of the adapter).
     */
    public String getName() {
        // Empty rather than null when set through setName or applyDefaults.
        return name;
    }

    public void setName(String name) {
        this.name = (name != null) ? name : "";
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public int getConnectAttempts() {
        return connectAttempts;
    }

    public void setConnectAttempts(int connectAttempts) {
        this.connectAttempts = connectAttempts;
    }

    public int getConnectTimeout() {
        return connectTimeout;
    }

    public void setConnectTimeout(int connectTimeout) {
        this.connectTimeout = connectTimeout;
    }

    public int getConnectDelay() {
        return connectDelay;
    }

    public void setConnectDelay(int connectDelay) {
        this.connectDelay = connectDelay;
    }

    public boolean isReconnectEnabled() {
        return reconnectEnabled;
    }

    public void setReconnectEnabled(boolean reconnectEnabled) {
        this.reconnectEnabled = reconnectEnabled;
    }

    public int getReconnectAttempts() {
        return reconnectAttempts;
    }

    public void setReconnectAttempts(int reconnectAttempts) {
        this.reconnectAttempts = reconnectAttempts;
    }

    public int getReconnectDelay() {
        return reconnectDelay;
    }

    public void setReconnectDelay(int reconnectDelay) {
        this.reconnectDelay = reconnectDelay;
    }

    public boolean isDataAssemblyEnabled() {
        // The packet assembly flag alone is not enough: with dataAssemblyEnabled true and size,
        // timeout and delimiter all disabled this returns false, so raw reads bypass the
        // assembler; turning on dataSizeEnabled alone makes it true.
        return this.dataAssemblyEnabled && (this.dataSizeEnabled || this.dataTimeoutEnabled || this.dataDelimiterEnabled);
    }

    public void setDataAssemblyEnabled(boolean dataAssemblyEnabled) {
        this.dataAssemblyEnabled = dataAssemblyEnabled;
    }

    public boolean isDataTimeoutEnabled() {
        return dataTimeoutEnabled;
    }

    public void setDataTimeoutEnabled(boolean dataTimeoutEnabled) {
        this.dataTimeoutEnabled = dataTimeoutEnabled;
    }

    public int getDataTimeout() {
        return dataTimeout;
    }

    public void setDataTimeout(int dataTimeout) {
        this.dataTimeout = dataTimeout;
    }

    public boolean isDataSizeEnabled() {
        return dataSizeEnabled;
    }

    public void setDataSizeEnabled(boolean dataSizeEnabled) {
        this.dataSizeEnabled = dataSizeEnabled;
    }

    public int getDataSize() {
        return dataSize;
    }

    public void setDataSize(int dataSize) {
        this.dataSize = dataSize;
    }

    public boolean isDataDelimiterEnabled() {
        return dataDelimiterEnabled;
    }

    public void setDataDelimiterEnabled(boolean dataDelimiterEnabled) {
        this.dataDelimiterEnabled = dataDelimiterEnabled;
    }

    public String getDataDelimiter() {
        return dataDelimiter;
    }

    public void setDataDelimiter(String dataDelimiter) {
        // Null becomes an empty string here, but load assigns the stored delimiter directly
        // without this mapping.
        this.dataDelimiter = (dataDelimiter != null) ? dataDelimiter : "";
    }

    public boolean isDataIncludeDelimiter() {
        return dataIncludeDelimiter;
    }

    public void setDataIncludeDelimiter(boolean dataIncludeDelimiter) {
        this.dataIncludeDelimiter = dataIncludeDelimiter;
    }

    public OverflowPolicy getReadBufferPolicy() {
        return readBufferPolicy;
    }

    public void setReadBufferPolicy(OverflowPolicy readBufferPolicy) {
        this.readBufferPolicy = readBufferPolicy;
    }

    public int getReadBufferCapacity() {
        return readBufferCapacity;
    }

    public void setReadBufferCapacity(int readBufferCapacity) {
        this.readBufferCapacity = readBufferCapacity;
    }

    public DataSourceType getDatasourceType() {
        return datasourceType;
    }

    public DataSourceSettings getDataSource() {
        return dataSource;
    }

    public boolean isConfigurationValid() {
        // Validity is decided only by the data source settings; the device-level fields are not
        // checked, and dataSource must be non-null.
        return this.dataSource.isValid();
    }

    /**
     * The policy is stored by enum name and parsed with valueOf, which throws
     * IllegalArgumentException for an unknown name.
     */
    private void loadReadBuffer(PreferenceStore store, OverflowPolicy defaultReadBufferOverflowPolicy, int defaultReadBufferCapacity) {
        String policyName = store.getString("READ_BUFFER_POLICY", defaultReadBufferOverflowPolicy.name());
        int capacity = store.getInt("READ_BUFFER_CAPACITY", defaultReadBufferCapacity);
        try {
            // If the stored policy is unknown, for example "FOO", both policy and capacity fall
            // back to the defaults, even when the stored capacity was readable.
            setReadBufferPolicy(OverflowPolicy.valueOf(policyName));
            setReadBufferCapacity(capacity);
        } catch (IllegalArgumentException exception) {
            // unknown policy name: fall back to the defaults
            setReadBufferPolicy(defaultReadBufferOverflowPolicy);
            setReadBufferCapacity(defaultReadBufferCapacity);
        }
    }

    /**
     * Load the device settings from the preference store. 
     *  
     * @param store the current preference store
     * @throws ProtocolException if data is incompatible
     */
    public void load(PreferenceStore store) throws ProtocolException {
        // Built with the public constructor, so it queries platform defaults and supplies the
        // fallback for every key missing from the store.
        DeviceSettings defaults = new DeviceSettings();

        // A store without a version key is read as version 2; any value other than 1 or 2 ends in
        // the default branch and throws UNKNOWN_DEVICE_VERSION.
        int version = store.getInt("DEVICE_SETTINGS_VERSION", 2);
        switch (version) {
        case 1: {
            // basic settings
            this.name = store.getString("DEVICE_NAME", defaults.name);
            // Version 1 is the same as version 2 except that it has no CONNECT_TIMEOUT key. The
            // connect timeout is therefore set to the default.
            setEnabled(store.getBoolean("DEVICE_ENABLED", defaults.enabled));

            // connect
            setConnectAttempts(store.getInt("CONNECT_ATTEMPTS", defaults.connectAttempts));
            // connect timeout is not stored in version 1
            setConnectTimeout(defaults.connectTimeout);
            setConnectDelay(store.getInt("CONNECT_DELAY", defaults.connectDelay));

            // reconnect
            setReconnectEnabled(store.getBoolean("RECONNECT_ENABLED", defaults.reconnectEnabled));
            setReconnectAttempts(store.getInt("RECONNECT_ATTEMPTS", defaults.reconnectAttempts));
            setReconnectDelay(store.getInt("RECONNECT_DELAY", defaults.reconnectDelay));

            // data paket assembly
            setDataAssemblyEnabled(store.getBoolean("DATA_ASSEMBLY_ENABLED", defaults.dataAssemblyEnabled));
            setDataTimeoutEnabled(store.getBoolean("DATA_TIMEOUT_ENABLED", defaults.dataTimeoutEnabled));
            setDataTimeout(store.getInt("DATA_TIMEOUT", defaults.dataTimeout));
            setDataSizeEnabled(store.getBoolean("DATA_SIZE_ENABLED", defaults.dataSizeEnabled));
            setDataSize(store.getInt("DATA_SIZE", defaults.dataSize));
            setDataDelimiterEnabled(store.getBoolean("DATA_DELIMITER_ENABLED", defaults.dataDelimiterEnabled));
            // Assigned directly rather than through setDataDelimiter, so a null from the store is
            // kept as null.
            this.dataDelimiter = store.getString("DATA_DELIMITER", defaults.dataDelimiter);
            setDataIncludeDelimiter(store.getBoolean("DATA_INCLUDE_DELIMITER", defaults.dataIncludeDelimiter));

            // read buffer
            loadReadBuffer(store, defaults.readBufferPolicy, defaults.readBufferCapacity);

            // The type is stored as its toString text and parsed back with valueOf; an unknown
            // name is rethrown as ProtocolException UNKNOWN_DATASOURCE_TYPE, and the fields
            // assigned above keep their new values.
            String datasourceTypeName = store.getString("DATASOURCE_TYPE", defaults.datasourceType.toString());
            try {
                datasourceType = DataSourceType.valueOf(datasourceTypeName);
                dataSource = ConnectionFactory.createSettings(datasourceType);
                // This call is inside the same try block, so an IllegalArgumentException thrown
                // while loading the data source is also reported as UNKNOWN_DATASOURCE_TYPE.
                dataSource.load(store);
            } catch (IllegalArgumentException e) {
                throw new ProtocolException(ProtocolException.ProtocolError.UNKNOWN_DATASOURCE_TYPE);
            }
            break;
        }
        case 2: {
            // basic settings
            this.name = store.getString("DEVICE_NAME", defaults.name);
            setEnabled(store.getBoolean("DEVICE_ENABLED", defaults.enabled));

            // connect
            setConnectAttempts(store.getInt("CONNECT_ATTEMPTS", defaults.connectAttempts));
            // Version 2 reads the connect timeout from the store; this is the only key that
            // differs from the version 1 branch.
            setConnectTimeout(store.getInt("CONNECT_TIMEOUT", defaults.connectTimeout));
            setConnectDelay(store.getInt("CONNECT_DELAY", defaults.connectDelay));

            // reconnect
            setReconnectEnabled(store.getBoolean("RECONNECT_ENABLED", defaults.reconnectEnabled));
            setReconnectAttempts(store.getInt("RECONNECT_ATTEMPTS", defaults.reconnectAttempts));
            setReconnectDelay(store.getInt("RECONNECT_DELAY", defaults.reconnectDelay));

            // data paket assembly
            setDataAssemblyEnabled(store.getBoolean("DATA_ASSEMBLY_ENABLED", defaults.dataAssemblyEnabled));
            setDataTimeoutEnabled(store.getBoolean("DATA_TIMEOUT_ENABLED", defaults.dataTimeoutEnabled));
            setDataTimeout(store.getInt("DATA_TIMEOUT", defaults.dataTimeout));
            setDataSizeEnabled(store.getBoolean("DATA_SIZE_ENABLED", defaults.dataSizeEnabled));
            setDataSize(store.getInt("DATA_SIZE", defaults.dataSize));
            setDataDelimiterEnabled(store.getBoolean("DATA_DELIMITER_ENABLED", defaults.dataDelimiterEnabled));
            // As in version 1, a null delimiter from the store is kept without mapping to an empty
            // string.
            this.dataDelimiter = store.getString("DATA_DELIMITER", defaults.dataDelimiter);
            setDataIncludeDelimiter(store.getBoolean("DATA_INCLUDE_DELIMITER", defaults.dataIncludeDelimiter));

            // read buffer
            loadReadBuffer(store, defaults.readBufferPolicy, defaults.readBufferCapacity);

            String datasourceTypeName = store.getString("DATASOURCE_TYPE", defaults.datasourceType.toString());         
            try {
                // A failed lookup here leaves datasourceType and dataSource unchanged, while the
                // device-level fields above are already overwritten.
                datasourceType = DataSourceType.valueOf(datasourceTypeName);
                dataSource = ConnectionFactory.createSettings(datasourceType);
                dataSource.load(store);            
            } catch (IllegalArgumentException e) {
                throw new ProtocolException(ProtocolException.ProtocolError.UNKNOWN_DATASOURCE_TYPE);
            }
            break;
        }
        default:
            // Nothing has been changed when this is thrown, since the switch selects a branch
            // before any field is assigned.
            throw new ProtocolException(ProtocolException.ProtocolError.UNKNOWN_DEVICE_VERSION);
        }        
    }

    /**
     * Save the current settings into the preference store.
     * 
     * @param store
     */
    public void saveTo(PreferenceStore store) {
        // Clearing first removes keys left by a previous data source type, so the store holds only
        // what this method and dataSource.save write.
        store.clear();
        // Always writes version 2, so a version 1 store that is loaded and saved again gains
        // CONNECT_TIMEOUT.
        store.putInt("DEVICE_SETTINGS_VERSION", 2);

        // basic settings
        store.putString("DEVICE_NAME", name);
        store.putBoolean("DEVICE_ENABLED", enabled);

        // connect
        store.putInt("CONNECT_ATTEMPTS", connectAttempts);
        store.putInt("CONNECT_TIMEOUT", connectTimeout);
        store.putInt("CONNECT_DELAY", connectDelay);

        // reconnect
        store.putBoolean("RECONNECT_ENABLED", reconnectEnabled);
        store.putInt("RECONNECT_ATTEMPTS", reconnectAttempts);
        store.putInt("RECONNECT_DELAY", reconnectDelay);

        // data paket assembly
        store.putBoolean("DATA_ASSEMBLY_ENABLED", dataAssemblyEnabled);

        store.putBoolean("DATA_TIMEOUT_ENABLED", dataTimeoutEnabled);
        store.putInt("DATA_TIMEOUT", dataTimeout);

        store.putBoolean("DATA_SIZE_ENABLED", dataSizeEnabled);
        store.putInt("DATA_SIZE", dataSize);

        store.putBoolean("DATA_DELIMITER_ENABLED", dataDelimiterEnabled);
        // Writes null as it stands if load left the delimiter null.
        store.putString("DATA_DELIMITER", dataDelimiter);

        store.putBoolean("DATA_INCLUDE_DELIMITER", dataIncludeDelimiter);

        // read buffer
        store.putString("READ_BUFFER_POLICY", readBufferPolicy.name());
        store.putInt("READ_BUFFER_CAPACITY", readBufferCapacity);

        store.putString("DATASOURCE_TYPE", datasourceType.toString());

        // dataSource must be non-null; its keys go into the same store after the device keys.
        dataSource.save(store);
        // Committed once, after both the device keys and the data source keys have been written.
        store.save();
    }
}
