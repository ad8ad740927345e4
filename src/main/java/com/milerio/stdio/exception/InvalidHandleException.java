/*
 * Device exception fixed to INVALID_HANDLE, with message "Invalid handle."
 */
package com.milerio.stdio.exception;

public class InvalidHandleException extends DeviceException {
    public InvalidHandleException() {
        super(DeviceStatus.INVALID_HANDLE);
    }
}
