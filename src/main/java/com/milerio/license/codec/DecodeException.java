package com.milerio.license.codec;

/**
 * Signals a key text that cannot be decoded.
 */
@SuppressWarnings("serial")
public class DecodeException extends Exception {

	/**
	 * Carries only a message; the underlying cause is not attached.
	 */
	public DecodeException(String message) {
		super(message);
	}
}
