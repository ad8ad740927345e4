package com.milerio.stdio.connection;

import com.milerio.stdio.PreferenceStore;
import com.milerio.stdio.exception.ProtocolException;

public class WebSocketClientSettings extends HostPortSettings {

    // ---[ CONSTANTS ]--------------------------------------------------------

    // === PUBLIC STATIC ======================================================

    // DataSourceType

    /** Kind of data source. */
    public static final DataSourceType KIND = WebSocketClientDataSource.KIND;

    // === PRIVATE STATIC =====================================================

    // Options

    /** Default websocket settings. */
    private static final SslSettings DEFAULT_OPTIONS = new SslSettings();

    // === PROTECTED INSTANCE =================================================

    // Options

    /** The client settings. */
    protected SslSettings options;

    // ---[ CONSTRUCTORS ]-----------------------------------------------------

    public WebSocketClientSettings() {
        super();
        // setOptions stores a copy, so the shared DEFAULT_OPTIONS instance is never the object
        // later changed by load.
        setOptions(defaultOptions());
    }

    public WebSocketClientSettings(WebSocketClientSettings settings) {
        super(settings.host, settings.port);
        // The options are copied too, so a copy and its source can be changed independently.
        setOptions(settings.options);
    }

    // ---[ PUBLIC METHODS ]---------------------------------------------------

    // === Web Socket Data Source =============================================

    // --- DataSourceSettings ----------------------------------------

    @Override
    public DataSourceSettings copy() {
        return new WebSocketClientSettings(this);
    }

    @Override
    public boolean matches(DataSourceSettings settings) {
        // Equal only for the same settings class, the same host and port as judged by the
        // superclass, and options that are sameAs.
        return (settings instanceof WebSocketClientSettings)
            && super.matches(settings)
            && this.options.sameAs(((WebSocketClientSettings) settings).options);
    }

    // --- DataSourceType --------------------------------------------

    @Override
    public DataSourceType getType() {
        return KIND;
    }

    // === Web Socket Data Source Settings ====================================

    // --- Specific

    /**
     * Get the default settings.
     * 
     * @return Default settings.
     */
    protected SslSettings defaultOptions() {
        return DEFAULT_OPTIONS;
    }

    /**
     * Get the WebSocket settings.
     * 
     * @return The WebSocket settings.
     */
    public SslSettings getOptions() {
        return this.options;
    }

    /**
     * Set the WebSocket settings.
     * 
     * @param options
     *            The new WebSocket settings.
     */
    public void setOptions(SslSettings options) {
        // Always keep a private copy, because readFields loads into this object in place.
        this.options = new SslSettings(options);
    }

    // --- Serializable

    @Override
    protected void readFields(PreferenceStore store, final int version) throws ProtocolException {

        if (version == 1) {
            super.readFields(store, 1);
            // Host and port are read by the superclass first. The options are loaded next, with
            // defaultOptions passed as the fallback.
            this.options.load(store, true, defaultOptions());
        } else {
            throw new ProtocolException(ProtocolException.ProtocolError.UNKNOWN_DATASOURCE_VERSION);
        }
    }

    @Override
    protected void writeFields(PreferenceStore store, int version) {
        super.writeFields(store, version);
        this.options.save(store, true);
    }

    @Override
    public int getVersion() {
        return 1;
    }

}
