/*
 * Holds a transfer record's row id, last-modified time and transfer type, plus the holder of the
 * template it refers to; get() returns the record itself through asRecord().
 */
package com.milerio.inventory.model;

/**
 * A transfer record, bound to the source template it refers to
 */
public class PendingRecord implements ItemSource.ItemHolder, TransferRecord {
	private ItemSource.ItemHolder<Template> source;
	private Object rowId;
	private long lastModified;
	private String name;
	private TransferType type;
	private long originalLastModified;

	public PendingRecord(Object id, long lastModified, ItemSource.ItemHolder<Template> source) {
		this.rowId = id;
		this.lastModified = lastModified;
		// Both timestamps start from the same constructor value.
		this.originalLastModified = lastModified;
		this.source = source;
	}

	@Override
	public Object getRowId() {
		return rowId;
	}

	@Override
	public long getLastModified() {
		return lastModified;
	}

	@Override
	public Object get() {
		return asRecord();
	}

	public void setName(String name) {
		this.name = name;
	}
	
	@Override
	public TransferType getType() {
		return type;
	}

	public void setType(TransferType type) {
		this.type = type;
	}

	@Override
	public ItemSource.ItemHolder<Template> getSource() {
		return source;
	}

	public TransferRecord asRecord() {
		return this;
	}
}
