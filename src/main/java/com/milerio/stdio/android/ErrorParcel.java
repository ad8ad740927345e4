/*
 * Carries a library error across processes as an Android Parcelable, keeping its numeric code,
 * message, cause message and data-source operation. Writing and reading use the same field order.
 * The typed getters split the code into category and detail with CodedException and turn the
 * detail into an enum constant, returning null when the category does not match or the detail is
 * out of range.
 */
package com.milerio.stdio.android;

import android.os.Parcel;
import android.os.Parcelable;

import com.milerio.stdio.adapter.AdapterState;
import com.milerio.stdio.exception.CodedException;
import com.milerio.stdio.exception.NetworkException.NetworkStatus;
import com.milerio.stdio.exception.DeviceException.DeviceStatus;
import com.milerio.stdio.exception.StdioException;
import com.milerio.stdio.exception.StdioException.DatasourceOperation;
import com.milerio.stdio.exception.StdioException.StdioErrorType;

/**
 * A Parcelable object transporting errors across processes. No localization is applied.
 */
public class ErrorParcel implements Parcelable {

    /**
     * The platform rebuilds parcelled objects through this static CREATOR field, which hands the
     * parcel to the private constructor.
     */
    public static final Parcelable.Creator<ErrorParcel> CREATOR = new Parcelable.Creator<ErrorParcel>() {

        @Override
        public ErrorParcel createFromParcel(Parcel in) {
            return new ErrorParcel(in);
        }

        @Override
        public ErrorParcel[] newArray(int size) {
            return new ErrorParcel[size];
        }
    };

    protected int code;

    protected String message;

    protected String causeMessage;

    private DatasourceOperation source;

    public ErrorParcel(StdioException e) {
        this.code = e.getCode();
        this.message = e.getMessage();
        // Only the cause's message crosses the process; the cause object itself is dropped, and a
        // missing cause gives null.
        this.causeMessage = (e.getCause() != null) ? e.getCause().getMessage() : null;
        this.source = e.getDatasourceError();
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them; changing one side without
     * the other misreads every later field.
     */
    private ErrorParcel(Parcel in) {
        this.code = in.readInt();
        this.message = in.readString();
        this.causeMessage = in.readString();

        int op = in.readInt();
        // An ordinal outside the enum, including the -1 written for a null source, is read back as
        // null.
        this.source = (op >= 0 && op < DatasourceOperation.values().length) ? DatasourceOperation.values()[op] : null;
    }

    @Override
    public int describeContents() {
        // If the object contains file descriptors (e.g. a socket or FileInputStream), then the flag must be set to CONTENTS_FILE_DESCRIPTOR.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(this.code);
        out.writeString(this.message);
        out.writeString(this.causeMessage);
        out.writeInt(this.source != null ? this.source.ordinal() : -1);
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    /**
     * With category zero the detail itself indexes StdioErrorType; the other known categories map
     * to fixed types. For example, any DEVICE_ERROR code returns API_ERROR whatever its detail.
     */
    public StdioErrorType getDomain() {
        if (CodedException.extractCategory(code) == 0x00) {
            int detail = CodedException.extractDetail(code);
            return (detail >= 0 && detail < StdioErrorType.values().length) ? StdioErrorType.values()[detail] : null;
        } else if (CodedException.extractCategory(code) == CodedException.DEVICE_ERROR) {
            return StdioErrorType.API_ERROR;
        } else if (CodedException.extractCategory(code) == CodedException.ADAPTER_ERROR) {
            return StdioErrorType.ADAPTER_ERROR;
        } else if (CodedException.extractCategory(code) == CodedException.DATASOURCE_ERROR) {
            return StdioErrorType.DATASOURCE_ERROR;
        }
        return null;
    }

    public DeviceStatus getApiError() {
        if (CodedException.extractCategory(code) == CodedException.DEVICE_ERROR) {
            int detail = CodedException.extractDetail(code);
            return (detail >= 0 && detail < DeviceStatus.values().length) ? DeviceStatus.values()[detail] : null;
        }

        return null;
    }

    public AdapterState getAdapterError() {
        if (CodedException.extractCategory(code) == CodedException.ADAPTER_ERROR) {
            int detail = CodedException.extractDetail(code);
            return (detail >= 0 && detail < AdapterState.values().length) ? AdapterState.values()[detail] : null;
        }

        return null;
    }

    /**
     * NetworkStatus is looked up only for DATASOURCE_ERROR codes, and it comes from the code's
     * detail, not from the DatasourceOperation kept in source.
     */
    public NetworkStatus getDataSourceError() {
        if (CodedException.extractCategory(code) == CodedException.DATASOURCE_ERROR) {
            int detail = CodedException.extractDetail(code);
            return (detail >= 0 && detail < NetworkStatus.values().length) ? NetworkStatus.values()[detail] : null;
        }

        return null;
    }
}
