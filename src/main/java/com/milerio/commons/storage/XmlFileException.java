package com.milerio.commons.storage;

/**
 * An exception class that indicates an error accessing an XML file
 */
public class XmlFileException extends Exception {

    /**
     * @param msg a message
     */
    public XmlFileException(final String msg) {
        super(msg);
    }

    /**
     * @param msg a message
     * @param cause the cause
     */
    public XmlFileException(final String msg, final Throwable cause) {
        super(msg, cause);
    }

}
