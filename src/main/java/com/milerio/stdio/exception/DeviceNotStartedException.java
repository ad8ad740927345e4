/*
 * Device exception fixed to DEVICE_NOT_STARTED, with message "Device not started."
 */
package com.milerio.stdio.exception;

public class DeviceNotStartedException extends DeviceException {
    public DeviceNotStartedException() {
        super(DeviceStatus.DEVICE_NOT_STARTED);
    }
}
