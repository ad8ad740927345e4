package com.milerio.stdio.connection;

/**
 * Settings to create UDP connections that write to and read from a server
 */
public class UdpClientSettings extends HostPortSettings {

	public static final DataSourceType TYPE = UdpClientConnection.TYPE;
	
	/**
	 * Create UdpClientSettings with default values
	 */
	public UdpClientSettings() {
	}
	
	/**
	 * Create UdpClientSettings with custom values
	 * @param host host name or IP address
	 * @param port UDP port number
	 */
	public UdpClientSettings(String host, int port) {
		super(host, port);
	}

	@Override
	public DataSourceSettings copy() {
		return new UdpClientSettings(host, port);
	}

	@Override
	public boolean matches(DataSourceSettings other) {
		// Requires the exact settings type, so TCP settings with the same host and port do not
		// match.
		return other instanceof UdpClientSettings ?
				super.matches(other) :
				false;
	}
	
	@Override
	public DataSourceType getType() {
		return TYPE;
	}

}
