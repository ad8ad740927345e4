package com.milerio.inventory.template.csv;

import com.milerio.inventory.model.ItemSource;
import com.milerio.inventory.model.RecordTemplate;
import com.milerio.inventory.model.Template;

/**
 * Template pertaining to given CSV provider.<br/>
 * Just added attributes as RowId and lastModified method
 */
public class CsvTemplate extends RecordTemplate implements ItemSource.ItemHolder {
	private Object rowId;
	private long lastModified;

	/**
	 * Create from columns
	 * 
	 * @param template template source to import
	 */
	protected CsvTemplate(Object rowId, Template template) {
		super(template);

		this.rowId = rowId;
		// A template built for writing takes its creation time as last modified.
		this.lastModified = System.currentTimeMillis();
	}

	/**
	 * Create from names
	 * 
	 * @param names headers, may provide only columns or a series of columns names
	 *              prepended with _MIN- and _MAX-
	 */
	protected CsvTemplate(Object rowId, long lastModified, String name, String[] names) {
		super(name, names);

		this.rowId = rowId;
		this.lastModified = lastModified;
	}

	@Override
	public Object get() {
		return asTemplate();
	}

	@Override
	public Object getRowId() {
		return rowId;
	}

	@Override
	public long getLastModified() {
		return this.lastModified;
	}

	@Override
	protected Object formatValue(Column column, Object value) {
		Template.Column source = column.getField();
		// Columns without a bound field are formatted as text.
		return (source == null ? ColumnType.TEXT : source.getType()).format(value);
	}

	@Override
	protected Object parseValue(Column column, Object value) {
		// Reader fields are Strings. An empty field becomes null, mirroring how null is written as
		// an empty field.
		String val = (String) value;
		return val == null || val.length() == 0 ? null : val;
	}

	public RecordTemplate asTemplate() {
		return this;
	}
}
