package com.milerio.stdio.connection;

/**
 * Settings to create TCP connections that listen for clients
 */
public class TcpServerSettings extends PortSettings {

	public static final DataSourceType TYPE = TcpServerConnection.TYPE;
	
	/**
	 * Create TcpServerSettings with default values
	 */
	public TcpServerSettings() {
	}
	
	/**
	 * Create TcpServerSettings with custom values
	 * @param port port number to listen for clients
	 */
	public TcpServerSettings(int port) {
		super(port);
	}

	@Override
	public DataSourceSettings copy() {
		// Copies only the port.
		return new TcpServerSettings(port);
	}

	@Override
	public boolean matches(DataSourceSettings other) {
		// Requires the exact settings type, so UDP server settings with the same port do not
		// match.
		return other instanceof TcpServerSettings ?
				super.matches(other) :
				false;
	}

	@Override
	public DataSourceType getType() {
		return TYPE;
	}

}
