package com.milerio.stdio.connection;

/**
 * Settings to create TCP connections that connect to a server
 */
public class TcpClientSettings extends HostPortSettings {
	
	public static final DataSourceType TYPE = TcpClientConnection.TYPE;

	/**
	 * Create TcpClientSettings with default values
	 */
	public TcpClientSettings() {
	}
	
	/**
	 * Create TcpClientSettings with custom values
	 * @param host host name or IP address
	 * @param port port number
	 */
	public TcpClientSettings(String host, int port) {
		super(host, port);
	}

	@Override
	public DataSourceSettings copy() {
		// Copies only host and port; nothing else is kept by these settings.
		return new TcpClientSettings(host, port);
	}

	@Override
	public boolean matches(DataSourceSettings other) {
		// Requires the exact settings type, so UDP settings with the same host and port do not
		// match.
		return other instanceof TcpClientSettings ?
				super.matches(other) :
				false;
	}

	@Override
	public DataSourceType getType() {
		return TYPE;
	}

}
