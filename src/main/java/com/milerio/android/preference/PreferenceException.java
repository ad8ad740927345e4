package com.milerio.android.preference;

/**
 * A settings value or file that cannot be read, written or registered.
 */
public class PreferenceException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public PreferenceException(String message) {
		super(message);
	}

	/** A value that cannot be stored under the key. */
	public PreferenceException(String key, String value, Throwable cause) {
		// The value goes into the message as text; a null value shows as 'null'.
		super("Invalid value '" + value + "' for the setting '" + key + "'", cause);
	}
}
