package com.milerio.stdio.adapter;

/**
 * Access to the network adapter via its state, which indicates both, presence and availability.
 */
public interface NetworkService extends AdapterStateProvider {

}
