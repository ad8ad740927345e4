/*
 * Network exception fixed to NOT_CONNECTED, with message "Not connected", optionally chaining the
 * causing throwable.
 */
package com.milerio.stdio.exception;

public class NotConnectedException extends NetworkException {
    public NotConnectedException() {
        super(NetworkStatus.NOT_CONNECTED);
    }
    public NotConnectedException(Throwable e) {
        super(NetworkStatus.NOT_CONNECTED, e);
    }
}
