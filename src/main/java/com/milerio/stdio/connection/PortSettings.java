/*
 * Holds a single port number for data sources that need no host, and compares settings by port
 * alone. The port is stored in a preference store under one key at format version 1. Both
 * constructors and readFields take their fallback from defaultPort, which subclasses may override.
 */
package com.milerio.stdio.connection;

import com.milerio.stdio.PreferenceStore;
import com.milerio.stdio.exception.ProtocolException;

/**
 * Base class for settings with a port
 */
public abstract class PortSettings extends DataSourceSettings {

	protected int port;
	
	/**
	 * Create PortSettings with default values
	 */
	protected PortSettings() {
		setPort(defaultPort());
	}
	
	/**
	 * Create PortSettings with custom values
	 * @param port port number
	 */
	public PortSettings(int port) {
		setPort(port);
	}

	@Override
	public boolean matches(DataSourceSettings other) {
		if (!(other instanceof PortSettings))
			return false;
		
		PortSettings o = (PortSettings)other;
		return this.port == o.port;
	}

	public int getPort() {
		return port;
	}
	
	public void setPort(int port) {
		this.port = port;
	}

	@Override
	protected void readFields(PreferenceStore store, int version) throws ProtocolException {
		// Only version 1 can be read; any other stored version fails with an unknown-version error
		// rather than being guessed at.
		if (version != 1)
			throw new ProtocolException(ProtocolException.ProtocolError.UNKNOWN_DATASOURCE_VERSION);
		
		// A missing key falls back to defaultPort, which is 9999 unless a subclass overrides it.
		port = store.getInt("SERVER_PORT", defaultPort());
	}

	@Override
	protected void writeFields(PreferenceStore store, int version) {
		store.putInt("SERVER_PORT", port);
	}

	@Override
	public int getVersion() {
		return 1;
	}

	protected int defaultPort() {
		return 9999;
	}

}
