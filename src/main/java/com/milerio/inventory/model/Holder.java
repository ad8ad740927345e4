/*
 * Wraps a value with its row id and modification time for ItemSource; the two-argument constructor
 * stamps the current time from System.currentTimeMillis.
 */
package com.milerio.inventory.model;

public class Holder<T> implements ItemSource.ItemHolder<T> {
	private T value;
	private Object rowId;
	private long lastModified;

	public Holder(T value, Object rowId) {
		this(value, System.currentTimeMillis(), rowId);
	}

	public Holder(T value, long lastModified, Object rowId) {
		this.value = value;
		this.rowId = rowId;
		this.lastModified = lastModified;
	}

	public Object getRowId() {
		return rowId;
	}

	public long getLastModified() {
		return lastModified;
	}

	public T get() {
		return value;
	}
}
