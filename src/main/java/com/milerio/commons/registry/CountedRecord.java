package com.milerio.commons.registry;

/** A record that also provides the number of rows
 * within the result.
 */
public interface CountedRecord extends Record {
	
	/**
	 * Number of rows in the whole result.
	 */
	int getCount();
}
