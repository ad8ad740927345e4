/*
 * Abstract base for HTTP-style connections whose transport state is the platform network service's
 * state; its constructors optionally pass a listener up.
 */
package com.milerio.stdio.connection;

import com.milerio.stdio.PlatformCharacteristics;
import com.milerio.stdio.adapter.AdapterState;

public abstract class HttpConnectionBase extends AbstractConnection {

    protected HttpConnectionBase() {
    }

    protected HttpConnectionBase(Listener listener) {
        super(listener);
    }

    public AdapterState getTransport()
    {
        return PlatformCharacteristics.getInstance().getServices().getNetworkService().getState();
    }
}
