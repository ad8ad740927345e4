/*
 * Reads or writes a single table of items as CSV, in one of two modes: write mode uses a writer,
 * and read mode uses a reader whose first record is taken as the header row. In write mode,
 * register or createTemplate writes the header names, each addItem then appends one record laid
 * out by collectValues, and flush ends and closes the output. In read mode, the iterator from
 * listItems or openRowIterator reads the remaining records and binds each one to the template
 * through toBindings. The single template serves as the table key, and it is compared by
 * reference.
 */
package com.milerio.inventory.template.csv;

import com.milerio.commons.datetime.CsvReader;
import com.milerio.commons.datetime.CsvWriter;
import com.milerio.commons.datetime.DiscardableEnumeration;
import com.milerio.commons.datetime.ValueEnumeration;
import com.milerio.inventory.model.Condition;
import com.milerio.inventory.model.Holder;
import com.milerio.inventory.model.ItemLink;
import com.milerio.inventory.model.ItemSource;
import com.milerio.inventory.model.Template;
import com.milerio.inventory.model.ValueAccessor;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.NoSuchElementException;

/**
 * A CSV provider, consuming given item source.
 */
public class CsvProvider implements ItemSource {
	/**
	 * Becomes the template's row id, so row ids read as this id followed by a line number.
	 */
	private Object sourceId;
	private CsvWriter writer;
	/**
	 * Set only in read mode, together with input.
	 */
	private CsvReader reader;
	/**
	 * Set to null once closed, which is what stops the iterator from reading further.
	 */
	private InputStream input;
	/**
	 * Null in write mode until createTemplate runs, and null in read mode when the input has no
	 * header record.
	 */
	private CsvTemplate template;

	/**
	 * Support for items iteration
	 */
	public class CsvRowIterator implements DiscardableEnumeration, ItemHolder {
		/**
		 * Holds this iterator when a record has been read but not yet returned by next; null means
		 * the next hasMoreElements call must read a new record.
		 */
		private ItemHolder<ValueAccessor> pending = null;
		/**
		 * Bindings of the latest record read; every next returns this same iterator, so an earlier
		 * returned holder shows whichever record was read last.
		 */
		private ItemLink rows = null;
		/**
		 * Never cleared, so once set, every later next throws.
		 */
		private Throwable error = null;

		private CsvRowIterator() {
		}

		public ValueAccessor currentRecord() {
			return rows.getItem();
		}

		@Override
		public boolean hasMoreElements() {
			if (pending != null)
				return true;

			if (reader != null && input != null) {
				try {
					// When no record is left the input is closed, so later calls return false
					// without reading.
					if (reader.readRecord()) {
						// Prepare current record
						rows = template.toBindings(reader.getFields());
						pending = this;
					} else
						closeInput();
				} catch (Throwable e) {
					error = e;

					// A failed read is reported as true so the caller goes on to next, which
					// throws a NoSuchElementException carrying this cause.
					return true; // To loop to get()
				}
			}

			return pending != null;
		}

		@Override
		public Object nextElement() {
			return next();
		}

		public ItemHolder<ValueAccessor> next() {
			// Calling hasMoreElements here lets callers use next alone; at the end of the data the
			// thrown exception has no cause.
			if (error != null || !hasMoreElements()) {
				NoSuchElementException errorWrap = new NoSuchElementException(
						"Error while acquiring current element");
				errorWrap.initCause(error);

				throw errorWrap;
			}

			// Clearing pending makes the following hasMoreElements call read a new record.
			pending = null;
			return this;
		}

		@Override
		public void discardRemaining() {
			// Once any pending record is taken, hasMoreElements returns false because input is
			// then null.
			closeInput();
		}

		@Override
		public Object get() {
			return currentRecord();
		}

		@Override
		public Object getRowId() {
			// The source id, a space, then the reader's current line number.
			return template.getRowId() + " " + reader.getLineNumber();
		}

		@Override
		public long getLastModified() {
			return template.getLastModified();
		}
	}

	/**
	 * To create from an output file
	 * 
	 * @param outputFile given file, overwritten
	 * @throws FileNotFoundException opening file
	 */
	public CsvProvider(File outputFile, char separator) throws FileNotFoundException {
		// FileOutputStream overwrites an existing file; the absolute path becomes the source id.
		this(new FileOutputStream(outputFile), separator, outputFile.getAbsolutePath());
	}

	/**
	 * To create from an output stream, as writer
	 * 
	 * @param outputStream given stream to write CSV
	 */
	public CsvProvider(OutputStream outputStream, char separator, Object sourceId) {
		writer = new CsvWriter(outputStream, separator);
		reader = null;

		this.sourceId = sourceId;
		this.template = null;
	}

	/**
	 * To create from an input stream, as reader
	 * 
	 * @param inputStream given stream to read CSV
	 * @param sourceId    given source id
	 */
	public CsvProvider(InputStream inputStream, char separator, Object sourceId, long lastModified,
			String titleHeader) {
		writer = null;
		reader = new CsvReader(inputStream, separator);
		input = inputStream;

		this.sourceId = sourceId;
		// Reads the first record right away as headers, so construction consumes the header row.
		this.template = loadTemplate(lastModified, titleHeader);
	}

	/**
	 * To create from a CSV input file
	 * 
	 * @param inputFile given input CSV file
	 * @throws FileNotFoundException opening file
	 */
	public CsvProvider(File inputFile, char separator, String titleHeader) throws FileNotFoundException {
		// The file's modification time becomes the template's lastModified.
		this(new FileInputStream(inputFile), separator, inputFile.getAbsolutePath(), inputFile.lastModified(),
				titleHeader);
	}

	@Override
	public ItemHolder<Template> register(Template queryTemplate, Object updateId) throws Exception {
		return createTemplate(queryTemplate, updateId);
	}

	@Override
	public Condition conditionOf(ItemHolder<Template> template, ItemHolder<ValueAccessor> item) {
		// The item is cast to CsvRowIterator, so only holders from this provider's iterator fit;
		// the condition comes from the _MIN-/_MAX- slots of the current record.
		return ((CsvRowIterator) item).rows.getCondition();
	}

	@Override
	public ItemHolder<ValueAccessor> addItem(ItemHolder<Template> template, ValueAccessor value,
			Condition condition, Object updateId) throws Exception {
		if (writer == null)
			throw new Exception("CSV provider in read mode");

		// Reference comparison: only the holder stored by createTemplate passes.
		if (this.template != template)
			throw new Exception("Invalid persistent template");

		if (updateId != null)
			throw new Exception("Update doesn't supported");

		// Write them
		Object[] values = this.template.collectValues(value, condition);
		// Starting a record before the fields also ends the header row that createTemplate wrote.
		writer.newRecord();
		for (int i = 0; i < values.length; i++)
			writer.writeField(values[i] == null ? "" : values[i].toString());

		// The writer's record count serves as the item's id.
		return new Holder<ValueAccessor>(value, writer.getRecordCount());
	}

	@Override
	public boolean removeItem(ItemHolder<Template> template, Object updateId) throws Exception {
		// Not supported
		throw new Exception("Not supported");
	}

	public CsvRowIterator openRowIterator(ItemHolder<Template> key) throws Exception {
		// Identity check against the single template; every iterator shares the provider's one
		// reader, so two open iterators consume the same records.
		if (key != template)
			throw new Exception("Invalid template");

		return new CsvRowIterator();
	}

	@Override
	public void remove(ItemHolder<Template> template) throws Exception {
		// Not supported
		throw new Exception("Not supported");
	}

	@Override
	public DiscardableEnumeration<ItemHolder<Template>> listTables() {
		// One-element enumeration of the template, which may be null.
		return new ValueEnumeration<ItemHolder<Template>>(this.template);
	}

	@Override
	public DiscardableEnumeration listItems(ItemHolder<Template> key) throws Exception {
		return openRowIterator(key);
	}

	@Override
	public ItemHolder<Template> openTable(String labelName) {
		return findTemplateByName(labelName);
	}

	public CsvTemplate findTemplateByName(String templateName) {
		return template != null && template.getName().equals(templateName) ? template : null;
	}

	@Override
	public void flush() {
		if (writer != null) {
			// The last record is ended before closing; the writer is set to null, so later addItem
			// and createTemplate calls throw.
			writer.newRecord();
			writer.close();
			writer = null;
		}
		closeInput();
	}

	private void closeInput() {
		if (input == null)
			return;
		try {
			input.close();
		} catch (IOException e) {
			// Nothing more can be done with a stream that fails to close
		}
		input = null;
	}

	@Override
	public void refresh() throws Exception {
		throw new Exception("Not supported");
	}

	public CsvTemplate createTemplate(Template queryTemplate, Object updateId) throws Exception {
		if (writer == null)
			throw new Exception("No output file");

		if (updateId != null)
			throw new Exception("No update mode");

		// Headers can only be written while the writer has counted no records.
		if (writer.getRecordCount() > 0)
			throw new Exception("Just saved");

		// Replaces any earlier template; sourceId becomes its row id.
		template = new CsvTemplate(sourceId, queryTemplate);

		String[] names = template.getNames();
		// Header names are written without starting a record; the first addItem ends this row.
		for (int i = 0; i < names.length; i++)
			writer.writeField(names[i]);

		return template;
	}

	private CsvTemplate loadTemplate(long lastModified, String titleOrHeader) {
		// Empty input yields no template, so openTable finds nothing.
		if (!reader.readRecord())
			return null;

		// The given title becomes the template name; the header fields give the columns, with
		// _MIN-/_MAX- names folded into ranges of their base column.
		return new CsvTemplate(sourceId, lastModified, titleOrHeader, reader.getFields());
	}
}
