/*
 * Carries a device status as a checked exception. Each status renders its own sentence, which
 * becomes the exception message. The status itself stays available through getStatus, so callers
 * can branch on it instead of parsing text.
 */
package com.milerio.stdio.exception;

public class DeviceException extends Exception {
    public enum DeviceStatus {
        OK,
        SERVICE_NOT_CONNECTED,
        INVALID_HANDLE,
        DEVICE_NOT_CONFIGURED,
        DEVICE_NOT_STARTED,
        DEVICE_NOT_STOPPED,
        NO_CLIENT_CONNECTED,
        UNEXPECTED;

        @Override
        public String toString() {
            // Every constant has its own case, so the default text shows only if a new constant is
            // added without one.
            switch (this) {
                case OK:
                    return "Success.";
                case DEVICE_NOT_CONFIGURED:
                    return "Device not configured.";
                case DEVICE_NOT_STARTED:
                    return "Device not started.";
                case DEVICE_NOT_STOPPED:
                    return "Device not stopped.";
                case INVALID_HANDLE:
                    return "Invalid handle.";
                case NO_CLIENT_CONNECTED:
                    return "No client connected.";
                case SERVICE_NOT_CONNECTED:
                    return "Service not connected.";
                case UNEXPECTED:
                    return "Unexpected error.";
                default:
                    return "Unknown error";
            }
        }
    }

    private DeviceStatus status;

    public DeviceStatus getStatus() {
        return status;
    }

    public DeviceException(DeviceStatus error) {
        // The message is the status sentence, so a null status fails here with a
        // NullPointerException before the field is set.
        super(error.toString());
        status = error;
    }

}
