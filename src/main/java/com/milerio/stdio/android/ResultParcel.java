/*
 * Carries the outcome of a library call across processes as an Android Parcelable: a type tag
 * decides which fields hold meaning, and each getter checks the tag before decoding. The parcel
 * holds the type ordinal followed by a payload whose shape depends on the type. Reading checks the
 * ordinals of the type, error status and device state, so a corrupt parcel fails with
 * BadParcelableException there.
 */
package com.milerio.stdio.android;

import android.os.BadParcelableException;
import android.os.Parcel;
import android.os.Parcelable;

import com.milerio.stdio.android.preference.DeviceStore;
import com.milerio.stdio.device.DeviceSettings;
import com.milerio.stdio.device.DeviceState;
import com.milerio.stdio.exception.DeviceException;
import com.milerio.stdio.exception.DeviceException.DeviceStatus;
import com.milerio.stdio.exception.InvalidHandleException;
import com.milerio.stdio.exception.ProtocolException;

import java.util.List;
import java.util.NoSuchElementException;

/**
 * Container class for results transported across processes.
 *
 */
public class ResultParcel implements Parcelable {

    public enum ResultType {
        ERROR, VOID, INT, BOOLEAN, STRING, STRINGLIST, ADAPTERSTATE, DEVICESTATE, DEVICESETTINGS, BYTES
    }

    private ResultType type;

    /**
     * Shared slot: the value for INT, BOOLEAN and ADAPTERSTATE, an enum ordinal for ERROR and
     * DEVICESTATE, and the array length for BYTES.
     */
    private int intValue;

    /**
     * Plain text for STRING, or the settings in DeviceStore's serialized form for DEVICESETTINGS.
     */
    private String string;

    private List<String> stringList;

    private byte[] bytes;

    public ResultParcel() {
        this.type = ResultType.VOID;
    }

    public ResultParcel(int value) {
        this.type = ResultType.INT;
        this.intValue = value;
    }

    public ResultParcel(DeviceState value) {
        this.type = ResultType.DEVICESTATE;
        this.intValue = value.ordinal();
    }

    public ResultParcel(DeviceSettings settings) {
        this.type = ResultType.DEVICESETTINGS;
        // Settings cross the process as a string and are parsed back only in getDeviceSettings.
        this.string = DeviceStore.serialize(settings);
    }

    public ResultParcel(byte[] bytes) {
        this.type = ResultType.BYTES;
        // The length is sent on its own so the reader can check the received array; a null array
        // is sent with length 0.
        this.intValue = (bytes != null) ? bytes.length : 0;
        this.bytes = bytes;
    }

    /**
     * Only the status INVALID_HANDLE is kept; nothing from the exception object itself is sent.
     */
    public ResultParcel(InvalidHandleException e) {
        this.type = ResultType.ERROR;
        this.intValue = DeviceStatus.INVALID_HANDLE.ordinal();
    }

    public ResultParcel(DeviceException e) {
        this.type = ResultType.ERROR;
        this.intValue = e.getStatus().ordinal();
    }

    @Override
    public int describeContents() {
        // If the object contains file descriptors (e.g. a socket or FileInputStream), then the flag must be set to CONTENTS_FILE_DESCRIPTOR.
        return 0;
    }

    private ResultParcel(Parcel in) {
        // The type is checked first because it decides which further values are read.
        type = ResultType.values()[readOrdinal(in, ResultType.values().length)];

        switch (type) {

        case VOID:
            break;

        case ERROR:
            intValue = readOrdinal(in, DeviceStatus.values().length);
            break;

        case DEVICESTATE:
            intValue = readOrdinal(in, DeviceState.values().length);
            break;

        case INT:
        case BOOLEAN:
        case ADAPTERSTATE:
            // These values are taken as read, without range checks.
            intValue = in.readInt();
            break;

        case STRING:
        case DEVICESETTINGS:
            string = in.readString();
            break;

        case STRINGLIST:
            in.readStringList(stringList);
            break;

        case BYTES:
            intValue = in.readInt();
            bytes = in.createByteArray();
            // A null array sent from a null byte source is accepted when the length written was 0.
            if (bytes == null ? intValue != 0 : bytes.length != intValue)
                throw new BadParcelableException("byte array length mismatch");
            break;

        }

    }

    /**
     * Reads one int and throws BadParcelableException unless it lies in 0 to count minus 1; with
     * the 10 ResultType values, 9 is accepted and 10 is rejected.
     */
    private static int readOrdinal(Parcel in, int count) {
        int ordinal = in.readInt();
        if (ordinal < 0 || ordinal >= count)
            throw new BadParcelableException("invalid ordinal " + ordinal);
        return ordinal;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {

        // Write order must match the parcel constructor: the type ordinal first, then the payload
        // chosen by the same switch.
        dest.writeInt(type.ordinal());

        switch (type) {

        case VOID:
            break;

        case ERROR:
            dest.writeInt(intValue);
            break;

        case INT:
        case BOOLEAN:
        case ADAPTERSTATE:
        case DEVICESTATE:
            dest.writeInt(intValue);
            break;

        case STRING:
        case DEVICESETTINGS:
            dest.writeString(string);
            break;

        case STRINGLIST:
            dest.writeStringList(stringList);
            break;

        case BYTES:
            dest.writeInt(intValue);
            // For example, a 3-byte array is written as 3 followed by the array, and the reader
            // accepts it only if it gets back 3 bytes.
            dest.writeByteArray(bytes);
            break;

        }
    }

    /**
     * The platform uses this static field to rebuild instances from a parcel.
     */
    public static final Parcelable.Creator<ResultParcel> CREATOR = new Parcelable.Creator<ResultParcel>() {

        @Override
        public ResultParcel createFromParcel(Parcel in) {
            return new ResultParcel(in);
        }

        @Override
        public ResultParcel[] newArray(int size) {
            return new ResultParcel[size];
        }

    };

    /**
     * Any non-error result reports OK, so callers can check the status before asking for the typed
     * value.
     */
    public DeviceStatus getStatus() {
        if (type == ResultType.ERROR)
            return DeviceStatus.values()[intValue];
        else
            return DeviceStatus.OK;
    }

    /**
     * Each typed getter throws NoSuchElementException when the tag differs, naming the actual type
     * in the message.
     */
    public int getInt() {
        if (type != ResultType.INT)
            throw new NoSuchElementException(String.format("result type is %s", type));
        return intValue;
    }

    public DeviceState getDeviceState() {
        if (type != ResultType.DEVICESTATE)
            throw new NoSuchElementException(String.format("result type is %s", type));
        return DeviceState.values()[intValue];
    }

    public DeviceSettings getDeviceSettings() {
        if (type != ResultType.DEVICESETTINGS)
            throw new NoSuchElementException(String.format("result type is %s", type));

        // A settings string that fails to parse yields null rather than an exception.
        try {
            return DeviceStore.deserialize(string);
        } catch (ProtocolException e) {
            return null;
        }
    }

    public byte[] getBytes() {
        if (type != ResultType.BYTES)
            throw new NoSuchElementException(String.format("result type is %s", type));
        return bytes;
    }

}
