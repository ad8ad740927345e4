/*
 * Device exception fixed to DEVICE_NOT_CONFIGURED, with message "Device not configured."
 */
package com.milerio.stdio.exception;

public class DeviceNotConfiguredException extends DeviceException {
    public DeviceNotConfiguredException() {
        super(DeviceStatus.DEVICE_NOT_CONFIGURED);
    }
}
