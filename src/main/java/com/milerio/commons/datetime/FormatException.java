package com.milerio.commons.datetime;

/**
 * Signals a value with an invalid format.
 */
public class FormatException extends Exception {

    /**
     * Constructs a FormatException with null as its error detail message.
     */
    public FormatException() {
        // Detail message stays null.
        super();
    }

    /**
     * Constructs a FormatException with the specified detail message.
     * 
     * @param message
     *            the error message.
     */
    public FormatException(String message) {
        // The message is kept as given.
        super(message);
    }
}
