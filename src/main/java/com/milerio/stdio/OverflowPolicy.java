package com.milerio.stdio;

/**
 * Buffer overflow policies.
 * Behaviour for the case a buffer overflows.
 */
public enum OverflowPolicy {

    /** The buffer grows on overflow. */
    GROW,

    /** Writing to buffer blocks on overflow. */
    BLOCK,

    /** Writing to buffer discards the data on overflow. */
    DISCARD,

    /** Writing to buffer overwrites the oldest data on overflow. */
    OVERWRITE
}
