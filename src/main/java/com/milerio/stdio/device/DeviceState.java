/*
 * Lists device lifecycle states; isActive compares ordinals, so the constants' order matters.
 */
package com.milerio.stdio.device;

/**
 * StdIO device state.
 */
public enum DeviceState {
    UNKNOWN, DISABLED, ERROR, STOPPED, 
    STARTING, STARTED, RECONNECTING, STOPPING;

    public boolean isActive() {
        // STARTING, STARTED, RECONNECTING and STOPPING are active.
        return this.ordinal() > STOPPED.ordinal();        
    }
    
    public boolean isStopping() {
        return (this == STOPPING) || (this == STOPPED);
    }
    
    public boolean canStart() {
        return (this == STOPPED) || (this == DeviceState.ERROR);
    }
}
