package com.milerio.inventory.sync;

/**
 * Generic task contract: execute, which receives the nested listener type, and cancel.
 */
public interface TaskMonitor<T> {

	boolean cancel();

	T execute(ProgressListener progress);

	public interface ProgressListener {

	}
}
