/*
 * Device exception fixed to DEVICE_NOT_STOPPED, with message "Device not stopped."
 */
package com.milerio.stdio.exception;

public class DeviceNotStoppedException extends DeviceException {
    public DeviceNotStoppedException() {
        super(DeviceStatus.DEVICE_NOT_STOPPED);
    }
}
