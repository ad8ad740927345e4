package com.milerio.stdio.connection;

import com.milerio.stdio.PreferenceStore;
import com.milerio.stdio.exception.ProtocolException;
import com.milerio.stdio.util.StringUtil;

/**
 * Base class for settings with a host name or IP address and a port
 */
public abstract class HostPortSettings extends DataSourceSettings {

	protected String host;
	protected int port;
	
	/**
	 * Create HostPortSettings with default values
	 */
	protected HostPortSettings() {
		// Routes defaults through the setters so a null default host still becomes an empty
		// string.
		setHost(defaultHost());
		setPort(defaultPort());
	}
	
	/**
	 * Create HostPortSettings with custom values
	 * @param host host name or IP address
	 * @param port port number
	 */
	public HostPortSettings(String host, int port) {
		setHost(host);
		setPort(port);
	}

	@Override
	public boolean matches(DataSourceSettings other) {
		if (!(other instanceof HostPortSettings))
			return false;
		
		HostPortSettings o = (HostPortSettings)other;
		// Host comparison is case-sensitive, so "LOCALHOST" and "localhost" count as different
		// settings.
		return StringUtil.equalsNullSafe(this.host, o.host) &&
				this.port == o.port;
	}

	public String getHost() {
		return host;
	}
	
	public void setHost(String host) {
		this.host = (host != null) ? host : "";
	}
	
	public int getPort() {
		return port;
	}
	
	public void setPort(int port) {
		this.port = port;
	}

	@Override
	protected void readFields(PreferenceStore store, int version) throws ProtocolException {
		if (version != 1)
			throw new ProtocolException(ProtocolException.ProtocolError.UNKNOWN_DATASOURCE_VERSION);
		
		// Reads the field directly, so a stored value bypasses setHost and is not normalized from
		// null to an empty string.
		host = store.getString("SERVER_ADDRESS", defaultHost());
		port = store.getInt("SERVER_PORT", defaultPort());
	}

	@Override
	protected void writeFields(PreferenceStore store, int version) {
		store.putString("SERVER_ADDRESS", host);
		store.putInt("SERVER_PORT", port);
	}
	
	@Override
	public int getVersion() {
		return 1;
	}
	
	/**
	 * Subclasses may override both defaults; they are used by the constructor and as fallbacks
	 * when a key is missing from the store.
	 */
	protected String defaultHost() {
		return "127.0.0.1";
	}

	protected int defaultPort() {
		return 9999;
	}

}
