/*
 * Device exception fixed to UNEXPECTED, with message "Unexpected error."
 */
package com.milerio.stdio.exception;

public class UnexpectedException extends DeviceException {
    public UnexpectedException() {
        super(DeviceStatus.UNEXPECTED);
    }
}
