package com.milerio.commons.datetime;

import java.util.Enumeration;

/**
 * An {@link DiscardableEnumeration} interface builds on the
 * {@link java.util.Enumeration} interface adding the ability to discard the
 * rest of the enumeration at any time.
 * 
 * @param <E>
 *            The concrete object type for this enumeration
 */
public interface DiscardableEnumeration<E> extends Enumeration<E> {

    /**
     * Tells this enumeration to discard the rest of it's remaining elements
     */
    void discardRemaining();

}
