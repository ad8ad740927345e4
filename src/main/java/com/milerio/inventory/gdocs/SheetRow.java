/*
 * A record template that also serves as a table holder: it keeps the spreadsheet id and sheet name
 * it was bound to and the time of binding. It also converts cell values to and from sheet text.
 */
package com.milerio.inventory.gdocs;

import com.milerio.inventory.model.ItemSource;
import com.milerio.inventory.model.RecordTemplate;
import com.milerio.inventory.model.Template;

public class SheetRow extends RecordTemplate implements ItemSource.ItemHolder
{
	private String spreadsheetId;
	private String sheetName;
	private long lastModified;

	@Override
	public Object get()
	{
		return asRecord();
	}

	protected SheetRow(Template template)
	{
		super(template);
	}

	protected SheetRow(String sheetName, String[] fields)
	{
		super(sheetName, fields);
	}

	/**
	 * Stamps the current time as lastModified; holders and the items built from them report this
	 * as their last-modified time.
	 */
	protected SheetRow bind(String spreadsheetId, String sheetName)
	{
		this.spreadsheetId = spreadsheetId;
		this.sheetName = sheetName;
		this.lastModified = System.currentTimeMillis();
		return this;
	}

	@Override
	public long getLastModified()
	{
		return lastModified;
	}

	public String getSpreadsheetId()
	{
		return this.spreadsheetId;
	}

	public String getSheetName()
	{
		return this.sheetName;
	}

	/**
	 * A column with no field is formatted as text. An image is written as placeholder text when a
	 * value is present and as an empty cell otherwise. A null result from formatting becomes an
	 * empty string.
	 */
	@Override
	protected Object formatValue(RecordTemplate.Column column, Object value)
	{
		Template.Column field = column.getField();
		Template.ColumnType type = (field == null ? Template.ColumnType.TEXT : field.getType());
		if (type == Template.ColumnType.IMAGE)
			return value != null ? "Not yet supported" : "";
		String result = type.format(value);
		return result != null ? result : "";
	}

	/**
	 * An empty or missing cell becomes null; any other string, including the image placeholder,
	 * comes back unchanged.
	 */
	@Override
	protected Object parseValue(RecordTemplate.Column column, Object value)
	{
		String content = (String) value;
		if (content == null || content.length() == 0)
			return null;
		if (content.equals("Not yet supported"))
		{
			return "Not yet supported";
		}
		return content;
	}

	public Template asRecord()
	{
		return this;
	}

	@Override
	public Object getRowId()
	{
		return this;
	}
}
