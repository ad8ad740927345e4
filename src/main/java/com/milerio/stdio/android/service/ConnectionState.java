package com.milerio.stdio.android.service;

/**
 * The connection state of a client to the StdIO service.
 */
public enum ConnectionState
{
	/**
	 * not bound to StdIO service
	 */
	DISCONNECTED,
	/**
	 * binding to StdIO service
	 */
	CONNECTING,
	/**
	 * bound to StdIO service
	 */
	CONNECTED,
}
