/*
 * Network exception fixed to NO_CLIENT_CONNECTED, with message "No client connected".
 */
package com.milerio.stdio.exception;

public class NoClientConnectedException extends NetworkException {
    public NoClientConnectedException() {
        super(NetworkStatus.NO_CLIENT_CONNECTED);
    }
}
