/*
 * Implements an item source on one Google Sheets spreadsheet, found by folder name, where each
 * sheet is a table and its first row is the header. Tables are SheetRow templates bound to the
 * spreadsheet id and sheet name. Rows are Item objects that carry their 1-based sheet row number
 * and act as their own row ids. The spreadsheet id is shared state: it starts empty and is looked
 * up lazily by listTables, loadTemplate, register and appendRows. register and appendRows create
 * the spreadsheet when none is found. Single-row writes and deletes wait one second after each
 * request.
 */
package com.milerio.inventory.gdocs;

import com.milerio.commons.datetime.DiscardableEnumeration;
import com.milerio.gsheets.GoogleSheetsProvider;
import com.milerio.gsheets.SheetsException;
import com.milerio.gsheets.SheetsService;
import com.milerio.inventory.model.Condition;
import com.milerio.inventory.model.ItemLink;
import com.milerio.inventory.model.ItemSource;
import com.milerio.inventory.model.Template;
import com.milerio.inventory.model.ValueAccessor;
import com.milerio.stdio.util.StringUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.ListIterator;
import java.util.NoSuchElementException;

public class GoogleDocsSource implements ItemSource
{
	private SheetsService client;
	private String folderName;
	/**
	 * Empty means no spreadsheet has been found yet; each method that needs it looks it up again
	 * while it stays empty, and the first non-empty id is kept from then on.
	 */
	private String spreadsheetId;

	@Override
	public ItemHolder<Template> openTable(String tableName) throws SheetsException
	{
		return loadTemplate(tableName);
	}

	public GoogleDocsSource(String accountName, String folderName)
	{
		client = new GoogleSheetsProvider(accountName);
		this.folderName = folderName;
		this.spreadsheetId = "";
	}

	/**
	 * Rejects any holder that is not a SheetRow, and any SheetRow with no columns, so callers can
	 * rely on the sheet binding and column layout that a SheetRow carries.
	 */
	private SheetRow checkTemplate(ItemHolder<Template> template) throws Exception
	{
		SheetRow recordTemplate = template instanceof SheetRow ? ((SheetRow) template) : null;
		if (recordTemplate == null)
			throw new Exception("Invalid template instance: " + template);
		if (recordTemplate.getColumnCount() <= 0)
			throw new Exception("Template with no columns");
		return recordTemplate;
	}

	/**
	 * Takes the column names from the sheet's first row, then binds the template to this
	 * spreadsheet and sheet, which also stamps its last-modified time.
	 */
	public SheetRow createTemplate(String spreadsheetId, String sheetName) throws SheetsException
	{
		List<String> header = client.readHeaderRow(spreadsheetId, sheetName);
		SheetRow template = new SheetRow(sheetName, header.toArray(new String[0]));
		return template.bind(spreadsheetId, sheetName);
	}

	@Override
	public ItemHolder<ValueAccessor> addItem(ItemHolder<Template> recordTemplate, ValueAccessor record, Condition condition, Object rowId)
			throws Exception
	{
		SheetRow template = checkTemplate(recordTemplate);

		// collectValues turns the record into cell values in the template's column order, so the
		// list lines up with the header row.
		List<Object> row = Arrays.asList(template.collectValues(record, condition));
		List<List<Object>> values = new ArrayList<List<Object>>();
		values.add(row);
		Item item;
		// An Item row id means the row already exists, so that whole row is overwritten in place;
		// for index 5 on sheet Stock the range is Stock!5:5. Any other row id, null included,
		// appends a new row.
		if (rowId instanceof Item)
		{
			item = (Item) rowId;
			client.updateValues(template.getSpreadsheetId(), String.format("%s!%s:%s", template.getSheetName(), item.getIndex(), item.getIndex()), values);
		}
		else
		{
			// The append does not report the new row's position, so this Item keeps index -1.
			item = new Item(template, row);
			client.appendRows(template.getSpreadsheetId(), template.getSheetName(), values);
		}

		// Pause before the next request to Google Sheets
		java.lang.Thread.sleep(1000);

		return item;
	}

	@Override
	public boolean removeItem(ItemHolder<Template> recordTemplate, Object rowId) throws Exception
	{
		SheetRow template = checkTemplate(recordTemplate);
		// Deletes one row at the item's 1-based sheet index and always reports true; a non-Item
		// row id fails the cast.
		Item item = (Item) rowId;

		client.deleteRowsBySheetName(template.getSpreadsheetId(), template.getSheetName(), item.index, 1);

		// Pause before the next request to Google Sheets
		java.lang.Thread.sleep(1000);

		return true;
	}

	@Override
	public Condition conditionOf(ItemHolder<Template> template, ItemHolder<ValueAccessor> item) throws Exception
	{
		// A null item has no condition; any holder that did not come from this source is rejected.
		if (item == null)
			return null;
		if (!(item instanceof Item))
			throw new Exception("Invalid item instance " + item.getClass().getSimpleName());
		return ((Item) item).field.getCondition();
	}

	@Override
	public DiscardableEnumeration<ItemHolder<ValueAccessor>> listItems(ItemHolder<Template> recordTemplate) throws Exception
	{
		SheetRow template = checkTemplate(recordTemplate);
		return new ItemIterator(template);
	}

	@Override
	public void remove(ItemHolder<Template> recordTemplate) throws Exception
	{
		throw new Exception("Not supported");
	}

	@Override
	public DiscardableEnumeration<ItemHolder<Template>> listTables() throws SheetsException
	{
		// When the folder holds no spreadsheet, the id stays empty and the returned iterator has
		// no elements.
		if (spreadsheetId.isEmpty())
			spreadsheetId = client.findSpreadsheetId(folderName);
		return new TemplateIterator(spreadsheetId);
	}

	/**
	 * Returns null, not an exception, when the folder has no spreadsheet or the spreadsheet has no
	 * sheet with this name.
	 */
	public SheetRow loadTemplate(String sheetName) throws SheetsException
	{
		if (spreadsheetId.isEmpty())
			spreadsheetId = client.findSpreadsheetId(folderName);
		if (spreadsheetId.isEmpty())
			return null;
		if (!client.hasSheet(spreadsheetId, sheetName))
			return null;
		return createTemplate(spreadsheetId, sheetName);
	}

	@Override
	public void flush()
	{

	}

	@Override
	public void refresh()
	{
		System.err.println("Google documents rollback not implemented!!!!");
	}

	/**
	 * Registering with a non-null parameter is refused. Otherwise there are three cases: with no
	 * spreadsheet, one is created whose first sheet holds the template's header; with a
	 * spreadsheet but no such sheet, the sheet is added and the header appended; with the sheet
	 * present, its header is reused, or written when the sheet is blank.
	 */
	@Override
	public ItemHolder<Template> register(Template template, Object parameter) throws Exception
	{
		if (parameter != null)
		{
			throw new Exception("No update mode");
		}

		if (spreadsheetId.isEmpty())
		{
			spreadsheetId = client.findSpreadsheetId(folderName);
		}

		SheetRow recordTemplate;

		if (spreadsheetId.isEmpty())
		{
			recordTemplate = new SheetRow(template);
			List<Object> sheetHeader = new ArrayList<Object>(Arrays.asList(recordTemplate.getNames()));

			List<List<Object>> values = new ArrayList<List<Object>>();
			values.add(sheetHeader);
			// Keeping the returned id means later calls reuse this spreadsheet instead of
			// searching the folder again.
			spreadsheetId = client.createSpreadsheet(folderName, template.getName(), values);
		}
		else if (!client.hasSheet(spreadsheetId, template.getName()))
		{
			recordTemplate = new SheetRow(template);
			client.addSheet(spreadsheetId, template.getName());
			client.appendRow(spreadsheetId, template.getName(), new ArrayList<Object>(Arrays.asList(recordTemplate.getNames())));
		}
		else
		{
			List<String> header = client.readHeaderRow(spreadsheetId, template.getName());
			if (header == null || header.isEmpty())
			{
				recordTemplate = new SheetRow(template);
				client.appendRow(spreadsheetId, template.getName(), new ArrayList<Object>(Arrays.asList(recordTemplate.getNames())));
			}
			else
			{
				// An existing header takes precedence over the template's columns, so values map
				// onto the columns actually present in the sheet.
				recordTemplate = new SheetRow(template.getName(), header.toArray(new String[0]));
			}
		}

		return recordTemplate.bind(spreadsheetId, template.getName());
	}

	/**
	 * A data row holds its raw cell values, the bindings built from them, and its 1-based sheet
	 * row number, which is -1 for rows just appended.
	 */
	private class Item implements ItemHolder<ValueAccessor>
	{
		private SheetRow template;
		private int index;
		private List<Object> values;
		private ItemLink field;

		@Override
		public ValueAccessor get()
		{
			return getRecord();
		}

		public Item(SheetRow template, List<Object> values)
		{
			this.template = template;
			this.values = values;
			this.index = -1;
			this.field = template.toBindings(values.toArray());
		}

		public Item(SheetRow template, int index, List<Object> values)
		{
			this.template = template;
			this.index = index;
			this.values = values;
			// An array sized to the column count pads a row shorter than the header with trailing
			// nulls; a longer row is copied into a new, larger array by toArray.
			this.field = template.toBindings(values.toArray(new Object[template.getNames().length]));
		}

		@Override
		public long getLastModified()
		{
			// Reports the time its template was bound, not a time for the row itself.
			return template.getLastModified();
		}

		public ValueAccessor getRecord()
		{
			return field.getItem();
		}

		@Override
		public String toString()
		{
			return "GDOCS " + values;
		}

		public int getIndex()
		{
			return this.index;
		}

		@Override
		public Object getRowId()
		{
			return this;
		}
	}

	private class ItemIterator implements DiscardableEnumeration<ItemHolder<ValueAccessor>>
	{
		private SheetRow template;
		private List<List<Object>> rows;
		private ListIterator<List<Object>> cursor;

		@Override
		public ItemHolder<ValueAccessor> nextElement()
		{
			return nextItem();
		}

		/**
		 * Reads the whole sheet with one request and drops the header row, so stepping through the
		 * rows makes no further requests.
		 */
		public ItemIterator(SheetRow template) throws SheetsException
		{
			this.template = template;
			List<List<Object>> table = client.readValues(template.getSpreadsheetId(), template.getSheetName());
			table.remove(0);
			this.rows = table;
			this.cursor = rows.listIterator();
		}

		@Override
		public boolean hasMoreElements()
		{
			return cursor.hasNext();
		}

		public ItemHolder<ValueAccessor> nextItem()
		{
			if (hasMoreElements() == false)
				throw new NoSuchElementException();
			// sheet rows are 1-based and the first row holds the header
			int index = cursor.nextIndex();
			List<Object> values = cursor.next();
			// For example, the first data row, at list index 0, becomes sheet row 2.
			return new Item(template, index + 2, values);
		}

		@Override
		public void discardRemaining()
		{
		}
	}

	private class TemplateIterator implements DiscardableEnumeration<ItemHolder<Template>>
	{
		private List<SheetRow> templates;
		private ListIterator<SheetRow> cursor;

		@Override
		public ItemHolder<Template> nextElement()
		{
			return nextTemplate();
		}

		/**
		 * Builds a template for every sheet title up front, one header read per sheet; an empty or
		 * null id yields an empty iterator.
		 */
		public TemplateIterator(String spreadsheetId) throws SheetsException
		{
			this.templates = new ArrayList<SheetRow>();
			if (!StringUtil.isEmpty(spreadsheetId))
			{
				List<String> sheetNames = client.listSheetTitles(spreadsheetId);
				for (String sheetName : sheetNames)
				{
					SheetRow template = createTemplate(spreadsheetId, sheetName);
					if (template != null)
					{
						templates.add(template);
					}
				}
			}
			this.cursor = templates.listIterator();
		}

		@Override
		public boolean hasMoreElements()
		{
			return cursor.hasNext();
		}

		public ItemHolder<Template> nextTemplate()
		{
			if (hasMoreElements() == false)
				throw new NoSuchElementException();
			return cursor.next();
		}

		@Override
		public void discardRemaining()
		{
		}
	}

	/**
	 * buildKey returns the template's name, which appendRows uses as the sheet name.
	 */
	private class RowKeyBuilder
	{
		private SheetRow template;
		private Enumeration<ItemLink> rows;
		private Object[] values;
		private int start;
		private int position;

		public RowKeyBuilder(ItemHolder<Template> template, int start, Enumeration<ItemLink> rows)
		{
			this.template = new SheetRow(template.get());
			this.rows = rows;
			this.values = null;
			this.start = start;
			this.position = -1;
		}

		public String buildKey()
		{
			return template.getName();
		}
	}

	/**
	 * Rewrites a whole sheet: the header row first, then one row per link. With no spreadsheet in
	 * the folder, a new one is created holding these rows and 0 is returned. Otherwise the sheet
	 * is added if missing, cleared and refilled, and start is returned.
	 */
	public int appendRows(ItemHolder<Template> template, int start, Enumeration<ItemLink> rows) throws SheetsException
	{
		SheetRow recordTemplate = new SheetRow(template.get());

		String sheetName = new RowKeyBuilder(template, start, rows).buildKey();
		List<List<Object>> records = new ArrayList<List<Object>>();
		records.add(new ArrayList<Object>(Arrays.asList(recordTemplate.getNames())));
		ItemLink rowBinder;
		while (rows.hasMoreElements())
		{
			rowBinder = rows.nextElement();
			records.add(Arrays.asList(recordTemplate.collectValues(rowBinder.getItem(), rowBinder.getCondition())));
		}

		if (this.spreadsheetId.isEmpty())
		{
			this.spreadsheetId = client.findSpreadsheetId(folderName);
		}

		int result = 0;
		if (this.spreadsheetId.isEmpty())
		{
			client.createSpreadsheet(folderName, sheetName, records);
		}
		else
		{
			if (!client.hasSheet(spreadsheetId, sheetName))
			{
				client.addSheet(spreadsheetId, sheetName);
				// A sheet that has just been added holds no earlier rows, so the reported start
				// drops to 0.
				start = 0;
			}

			// Clearing first means that when the new data has fewer rows than before, no old rows
			// are left below it.
			client.clearValues(spreadsheetId, sheetName);
			client.appendRows(spreadsheetId, sheetName, records);
			result = start;
		}

		return result;
	}
}
