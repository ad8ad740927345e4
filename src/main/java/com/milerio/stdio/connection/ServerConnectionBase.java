/*
 * Server connections report the platform network service's state as their transport; construction
 * only hands the listener to the base class.
 */
package com.milerio.stdio.connection;

import com.milerio.stdio.PlatformCharacteristics;
import com.milerio.stdio.adapter.AdapterState;

/**
 * Base class for connections that listen for incoming clients
 */
public abstract class ServerConnectionBase extends AbstractConnection {

	protected ServerConnectionBase(Connection.Listener listener) {
		super(listener);
	}
	
	@Override
	public AdapterState getTransport() {
		return PlatformCharacteristics.getInstance().getServices().getNetworkService().getState();
	}

}
