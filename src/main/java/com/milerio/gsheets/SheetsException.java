/*
 * Checked exception that carries only a text message, with no underlying cause.
 */
package com.milerio.gsheets;

@SuppressWarnings("serial")
public class SheetsException extends Exception {

	public SheetsException(final String message) {
		super(message);
	}
}
