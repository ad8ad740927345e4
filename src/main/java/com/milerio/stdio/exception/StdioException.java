/*
 * Folds the library's error sources into one coded exception. Each constructor picks a
 * CodedException category (none, device, adapter or datasource) and uses the source status's enum
 * ordinal as the detail. The numeric code therefore follows enum declaration order, and reordering
 * any of those enums changes the codes. Datasource failures also record which operation was
 * running.
 */
package com.milerio.stdio.exception;

public class StdioException extends CodedException {

    public enum StdioErrorType {
        OK,
        MAX_CONNECTION_ATTEMPTS,
        API_ERROR,
        ADAPTER_ERROR,
        DATASOURCE_ERROR;

        @Override
        public String toString() {
            switch (this) {
                case OK:
                    return "Success";
                case MAX_CONNECTION_ATTEMPTS:
                    return "Max connection attempts";
                case API_ERROR:
                    return "API method execution error";
                case ADAPTER_ERROR:
                    return "Adapter error";
                case DATASOURCE_ERROR:
                    return "Datasource error";
                default:
                    return "Unknown error";
            }
        }
    }

    public enum DatasourceOperation {
        DS_OPEN,
        DS_CLOSE,
        DS_READ,
        DS_WRITE,
        DS_KILL_CLIENT,
        DS_INTERNAL;

        @Override
        public String toString() {
            switch (this) {
                case DS_OPEN:
                    return "Open";
                case DS_CLOSE:
                    return "Close";
                case DS_READ:
                    return "Read";
                case DS_WRITE:
                    return "Write";
                case DS_KILL_CLIENT:
                    return "Kill client";
                case DS_INTERNAL:
                    return "Internal call";
                default:
                    return "Unknown";
            }
        }
    }

    private StdioErrorType errorType;
    /**
     * The operation during which a datasource failure happened; null for every constructor except
     * the NetworkException one.
     */
    private DatasourceOperation datasourceError;

    public DatasourceOperation getDatasourceError() {
        return datasourceError;
    }

    public StdioException(StdioErrorType errorType) {
        // Category 0 makes the code just the ordinal: MAX_CONNECTION_ATTEMPTS gives 1, whose
        // extracted category is 0.
        super(0, errorType.ordinal(), errorType.toString(), null);
        this.errorType = errorType;
        this.datasourceError = null;
    }

    public StdioException(DeviceException apiError) {
        // Example: INVALID_HANDLE has ordinal 2, giving code 0x102; the message is copied, and the
        // chained cause is apiError's own cause rather than apiError.
        super(DEVICE_ERROR, apiError.getStatus().ordinal(), apiError.getMessage(), apiError.getCause());
        this.errorType = StdioErrorType.API_ERROR;
        this.datasourceError = null;
    }

    public StdioException(LibraryException adapterError) {
        // The code is ADAPTER_ERROR or-ed with the AdapterState ordinal, and the message is the
        // state's text, matching the LibraryException message.
        super(ADAPTER_ERROR, adapterError.getError().ordinal(), adapterError.getError().toString(), adapterError.getCause());
        this.errorType = StdioErrorType.ADAPTER_ERROR;
        this.datasourceError = null;
    }

    public StdioException(NetworkException datasourceException, DatasourceOperation datasourceError) {
        // Example: TIMEOUT has ordinal 1, so the code is 0x301; the failing operation is kept for
        // getDatasourceError.
        super(DATASOURCE_ERROR, datasourceException.getStatus().ordinal(), datasourceException.getMessage(),
                datasourceException.getCause());
        this.errorType = StdioErrorType.DATASOURCE_ERROR;
        this.datasourceError = datasourceError;
    }

}
