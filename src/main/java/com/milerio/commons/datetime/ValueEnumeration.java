package com.milerio.commons.datetime;

import java.util.NoSuchElementException;

/**
 * A DiscardableEnumeration setting an initial value and then iterating over
 * elements.
 * 
 * @param <T>
 *            the concrete element type (field) of the enumeration
 */
public class ValueEnumeration<T> implements DiscardableEnumeration<T> {

    /**
     * Never filled in this class, so the enumeration gives only the initial value unless elements
     * are set.
     */
    private T[] elements = null;
    private int index = 0;
    private T current;

    /**
     * Constructor
     * 
     * @param initialValue the initial value of this enumeration
     */
    public ValueEnumeration(final T initialValue) {
        this.current = initialValue;
    }

    @Override
    public boolean hasMoreElements() {
        // An element not yet taken by nextElement() is still pending.
        if (current != null) {
            return true;
        }

        if (elements != null) {
            // Moves ahead before reading, so elements[0] is never returned.
            index++;
            // check index
            if (index < elements.length) {
                this.current = elements[index];
            }
        }

        if (current == null) {
            return false;
        } else {
            return true;
        }
    }

    @Override
    public T nextElement() {
        if (current == null) {
            throw new NoSuchElementException();
        }
        T nextValue = current;
        // Cleared so every value is handed out once; hasMoreElements() then looks for the next
        // one.
        current = null;
        return nextValue;
    }

    @Override
    public void discardRemaining() {
        // Leaves a pending current value in place, so one more nextElement() can still succeed.
        elements = null;
    }

}
