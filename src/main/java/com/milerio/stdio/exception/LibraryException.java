/*
 * Wraps an AdapterState as a checked exception, using its string form as the message and keeping
 * the state for getError.
 */
package com.milerio.stdio.exception;

import com.milerio.stdio.adapter.AdapterState;

public class LibraryException extends java.lang.Exception {
    private AdapterState error;

    public AdapterState getError() {
        return error;
    }

    public LibraryException(AdapterState error) {
        super(error.toString());
        this.error = error;
    }
}
