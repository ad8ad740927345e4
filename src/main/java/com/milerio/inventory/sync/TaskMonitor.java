package com.milerio.inventory.sync;

/**
 * Generic task contract; the only member shown is the nested listener type that execute methods
 * receive.
 */
public interface TaskMonitor<T> {

	boolean cancel();

	T execute(ProgressListener progress);

	public interface ProgressListener {

	}
}
