package com.milerio.stdio.adapter;

/** 
 * An interface to access the current state of a communication adapter. The state of an adapter includes also its availability.
 */
public interface AdapterStateProvider {

    /** Get the current adapter state. */
    AdapterState getState();

}
