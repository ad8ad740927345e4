package com.milerio.stdio.connection;

/**
 * Settings to create UDP connections that listen for client connections
 */
public class UdpServerSettings extends PortSettings {

	public static final DataSourceType TYPE = UdpServerConnection.TYPE;
	
	/**
	 * Create UdpServerSettings with default values
	 */
	public UdpServerSettings() {
	}

	/**
	 * Create UdpServerSettings with custom values
	 * @param port port number to listen for clients
	 */
	public UdpServerSettings(int port) {
		super(port);
	}

	@Override
	public DataSourceSettings copy() {
		// Copies only the port.
		return new UdpServerSettings(port);
	}

	@Override
	public boolean matches(DataSourceSettings other) {
		// Requires the exact settings type, so TCP server settings with the same port do not
		// match.
		return other instanceof UdpServerSettings ?
				super.matches(other) :
				false;
	}
	
	@Override
	public DataSourceType getType() {
		return TYPE;
	}

}
