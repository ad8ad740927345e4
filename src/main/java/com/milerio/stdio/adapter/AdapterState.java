package com.milerio.stdio.adapter;

/**
 * An enumeration of the states of a communication adapter.
 */
public enum AdapterState {

    /** The adapter is not supported. */
    NOT_AVAILABLE,

    /** The current adapter state is unknown */
    UNKNOWN,

    /** The adapter is not active (on/off). */
    DISABLED,

    /** The adapter can be used for connecting a device. */
    READY,

    /** The device is not paired wit adapter. */
    BT_DEVICE_NOT_PAIRED,

    /** The device cannot be found. */
    BT_DEVICE_NOT_FOUND;

    @Override
    public String toString() {
        // These texts are for display; code that needs the constant should use name(), not
        // toString().
        switch (this) {

        case NOT_AVAILABLE:
            return "Adapter not available.";

        case UNKNOWN:
            return "Unknown adapter state.";

        case DISABLED:
            return "Adapter disabled.";

        case READY:
            return "Adapter ready.";

        case BT_DEVICE_NOT_PAIRED:
            return "Bluetooth device not paired.";

        case BT_DEVICE_NOT_FOUND:
            return "Bluetooth device not found.";
        }
        // Reached only if a constant is added without a case above.
        return "Unknown state";
    }
}
