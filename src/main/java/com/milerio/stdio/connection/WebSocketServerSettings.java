package com.milerio.stdio.connection;

import com.milerio.stdio.PreferenceStore;
import com.milerio.stdio.exception.ProtocolException;

public class WebSocketServerSettings extends PortSettings {

    // ---[ CONSTANTS ]--------------------------------------------------------

    // === PUBLIC STATIC ======================================================

    // DataSourceType

    /** Kind of data source. */
    public static final DataSourceType KIND = WebSocketServerDataSource.KIND;

    // === PRIVATE STATIC =====================================================

    // Options

    /** Default websocket settings. */
    private static final SslSettings DEFAULT_OPTIONS = new SslSettings();

    // === PROTECTED INSTANCE =================================================

    // Options

    /** The server settings. */
    protected SslSettings options;

    // ---[ CONSTRUCTORS ]-----------------------------------------------------

    public WebSocketServerSettings() {
        super();
        // setOptions copies, so the shared DEFAULT_OPTIONS instance is never the object returned
        // by getOptions.
        setOptions(defaultOptions());
    }

    public WebSocketServerSettings(WebSocketServerSettings settings) {
        super(settings.port);
        // The port and a copy of the options are taken, so copy() shares no options object with
        // its source.
        setOptions(settings.options);
    }

    // ---[ PUBLIC METHODS ]---------------------------------------------------

    // === Web Socket Data Source =============================================

    // --- DataSourceSettings ----------------------------------------

    @Override
    public DataSourceSettings copy() {
        return new WebSocketServerSettings(this);
    }

    @Override
    public boolean matches(DataSourceSettings settings) {
        // Matches only the same settings class with the same port as judged by the superclass and
        // options that are sameAs.
        return (settings instanceof WebSocketServerSettings) && super.matches(settings)
            && this.options.sameAs(((WebSocketServerSettings) settings).options);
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
        // A copy is stored, so later changes to the argument do not reach these settings.
        this.options = new SslSettings(options);
    }

    // --- Serializable

    @Override
    protected void readFields(PreferenceStore store, final int version) throws ProtocolException {

        // Only version 1 is understood; other versions are rejected instead of being read with
        // this layout.
        if (version == 1) {
            super.readFields(store, 1);
        } else {
            throw new ProtocolException(ProtocolException.ProtocolError.UNKNOWN_DATASOURCE_VERSION);
        }
    }

    @Override
    protected void writeFields(PreferenceStore store, int version) {
        super.writeFields(store, version);
    }

    @Override
    public int getVersion() {
        return 1;
    }

}
