/*
 * Kinds of data source: four server kinds, plus clients split into streaming ones and HTTP.
 */
package com.milerio.stdio.connection;

public enum DataSourceType
{
	BLUETOOTH_CLIENT,
	BLUETOOTH_SERVER,
	HTTP_CLIENT,
	TCP_CLIENT,
	TCP_SERVER,
	UDP_CLIENT,
	UDP_SERVER,
	WEBSOCKET_CLIENT,
	WEBSOCKET_SERVER;

	public boolean isServer() {
		switch(this) {
			case BLUETOOTH_SERVER:
			case TCP_SERVER:
			case UDP_SERVER:
			case WEBSOCKET_SERVER:
				return true;
			default:
				return false;
		}
	}

	public boolean isStreamClient() {
		// True for the Bluetooth, TCP, UDP and WebSocket clients; HTTP and every server type give
		// false.
		return !isServer() && !(this == HTTP_CLIENT);
	}
}
