/*
 * Checked exception carrying an integer code set at construction.
 */
package com.milerio.inventory.model;

public class CodedException extends Exception {
	private int code;

	public CodedException(int code) {
		this.code = code;
	}

	public int getCode() {
		return code;
	}
}
