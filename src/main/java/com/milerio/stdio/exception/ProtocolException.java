/*
 * Reports a malformed or unsupported protocol element as a checked exception. It is built either
 * from a ProtocolError, whose text becomes the message and which may carry a cause, or from a free
 * message string. The two ProtocolError constructors record the error; the string constructor
 * records none.
 */
package com.milerio.stdio.exception;

public class ProtocolException extends Exception {
	public enum ProtocolError {
		UNKNOWN_DEVICE_VERSION,
		UNKNOWN_DATASOURCE_VERSION,
		UNKNOWN_DATASOURCE_TYPE,
		UNKNOWN_REQUEST_METHOD,
		UNKNOWN_RESPONSE_FORMAT,
        UNKNOWN_DATA_ENCODING,
		INVALID_STRING_FORMAT,
		WRONG_OR_MISSING_DEVICE_COUNT;

		@Override
        public String toString() {
            // Every constant has a case, so the default text shows only if a constant is added
            // without one.
            switch (this) {
                case UNKNOWN_DEVICE_VERSION:
                    return "Unknown device version.";
                case UNKNOWN_DATASOURCE_VERSION:
                    return "Unknown data source version.";
                case UNKNOWN_DATASOURCE_TYPE:
                    return "Unknown data source type.";
				case UNKNOWN_REQUEST_METHOD:
                    return "Unknown request method.";
				case UNKNOWN_RESPONSE_FORMAT:
                    return "Unknown response format.";
				case UNKNOWN_DATA_ENCODING:
					return "Unknown data encoding.";
				case INVALID_STRING_FORMAT:
                    return "Invalid string format.";
				case WRONG_OR_MISSING_DEVICE_COUNT:
					return "Wrong or missing device count.";
                default:
                    return "Unknown error";
            }
        }
    }

	/**
	 * Set by both ProtocolError constructors; it stays null when the exception is built from a
	 * plain message.
	 */
	private ProtocolError status;

	public ProtocolException(ProtocolError error) {
        super(error.toString());
        status = error;
    }

    public ProtocolException(ProtocolError error, Throwable e) {
        super(error.toString(), e);
        status = error;
    }

    /**
     * No ProtocolError is known here, so the message is taken as given and the status field keeps
     * its null default.
     */
    public ProtocolException(String message) {
        super(message);
    }
}
