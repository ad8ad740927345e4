/*
 * Checked exception whose message names the key, e.g. "Key abc not found."
 */
package com.milerio.stdio.exception;

public class KeyNotFoundException extends Exception {
    public KeyNotFoundException(String key) {
        super(String.format("Key %s not found.", key));
    }
}
