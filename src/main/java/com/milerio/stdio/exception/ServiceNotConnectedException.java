/*
 * Device exception fixed to SERVICE_NOT_CONNECTED, with message "Service not connected."
 */
package com.milerio.stdio.exception;

public class ServiceNotConnectedException extends DeviceException {
    public ServiceNotConnectedException() {
        super(DeviceStatus.SERVICE_NOT_CONNECTED);
    }
}
