/*
 * Reads or writes one inventory XML document in the XMLNS namespace, with the mode set by the
 * constructor: an output stream gives a serializer, an input stream gives a pull parser. When
 * writing, register writes the root element, a timestamp and the template fields, and leaves the
 * items element open. Each addItem then appends one item, and flush closes the items element, the
 * root and the document. When reading, the constructor checks the root element. listTables or
 * openTable then parses the template once and caches it, and listItems moves onto the items
 * element and returns an iterator that parses one item at a time.
 */
package com.milerio.inventory.model.xml;

import com.milerio.commons.datetime.Converter;
import com.milerio.commons.datetime.ConversionException;
import com.milerio.commons.datetime.DiscardableEnumeration;
import com.milerio.commons.datetime.ValueEnumeration;
import com.milerio.inventory.model.Condition;
import com.milerio.inventory.model.Condition.ConditionEntry;
import com.milerio.inventory.model.ConditionBuilder;
import com.milerio.inventory.model.DefaultTemplate;
import com.milerio.inventory.model.DefaultTemplate.DefaultColumn;
import com.milerio.inventory.model.Holder;
import com.milerio.inventory.model.ItemRow;
import com.milerio.inventory.model.ItemSource;
import com.milerio.inventory.model.SelectOption;
import com.milerio.inventory.model.Template;
import com.milerio.inventory.model.Template.ColumnAccess;
import com.milerio.inventory.model.Template.ColumnRole;
import com.milerio.inventory.model.Template.ColumnType;
import com.milerio.inventory.model.Template.ValueOption;
import com.milerio.inventory.model.ValueAccessor;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.NoSuchElementException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlSerializer;

public class XmlItemSource implements ItemSource {

	/**
	 * Namespace used for every element written; reading compares element names only.
	 */
	private static final String XMLNS = "com:milerio:inventory:02:02";

	/**
	 * Non-null only in read mode.
	 */
	private XmlPullParser parser;

	/**
	 * Non-null in write mode until flush sets it to null.
	 */
	private XmlSerializer serializer;

	/**
	 * Set by register when writing, or lazily by readTemplate when reading; addItem and listItems
	 * compare the caller's holder to it by identity.
	 */
	private DefaultTemplate template;

	private File file;

	/**
	 * Number of items written, used as the id suffix of each returned holder.
	 */
	private int itemCount;

	/**
	 * Write mode: nothing is emitted until register is called.
	 */
	public XmlItemSource(OutputStream os, File file) throws IOException,
		XmlPullParserException {
		this.serializer = XmlPullParserFactory.newInstance().newSerializer();
		this.serializer.setOutput(os, "UTF-8");
		this.parser = null;
		this.template = null;
		this.file = file;
	}

	/**
	 * Read mode: checkRoot consumes everything up to the root start tag, so the next tag the
	 * parser meets must be the template.
	 */
	public XmlItemSource(InputStream is, File file) throws XmlPullParserException {
		this.parser = XmlPullParserFactory.newInstance().newPullParser();
		this.parser.setInput(is, "UTF-8");
		this.serializer = null;
		this.template = null;
		this.file = file;

		checkRoot("inventory");
	}

	/**
	 * Needs register first, because the collection must be the exact instance register returned.
	 * Writes a uid attribute from the UID-role column, then one valueN child per non-null cell,
	 * where N is the column index. The returned id is the path, a space and the running count, so
	 * the third item written to /data/inv.xml gets "/data/inv.xml 3".
	 */
	@Override
	public ItemHolder<ValueAccessor> addItem(ItemHolder<Template> collection,
		ValueAccessor row, Condition condition, Object updateKey) throws Exception {
		if (this.serializer == null) {
			throw new Exception("XML provider in read mode");
		}
		if (this.template != collection) {
			throw new Exception("Invalid persistent template");
		}
		if (updateKey != null) {
			throw new Exception("Update not supported");
		}

		int count = collection.get().getColumnCount();
		int uidIdx = collection.get().indexOfRole(ColumnRole.UID);

		this.serializer.startTag(XMLNS, "item");
		if (uidIdx >= 0) {
			Object val = row.getValue(uidIdx);
			if (val != null) {
				writeAttribute("", "uid", val);
			}
		}
		// Null cells produce no element, so reading leaves those cells unset.
		for (int i = 0; i < count; i++) {
			Object val = row.getValue(i);
			if (val != null) {
				this.serializer.startTag(XMLNS, "value" + i);
				Enumeration<ConditionEntry> en = condition == null
					? null : condition.entries(i);
				while ((en != null) && en.hasMoreElements()) {
					ConditionEntry e = en.nextElement();
					if (e.getOperator().isGreater()) {
						// A null operand is written as an empty string.
						Object min = e.getOperand() == null ? "" : e.getOperand();
						this.serializer.attribute(null, "min",
							Converter.toText(min, '?'));
					}
					if (e.getOperator().isLess()) {
						Object max = e.getOperand() == null ? "" : e.getOperand();
						this.serializer.attribute(null, "max",
							Converter.toText(max, '?'));
					}
				}
				// Text is written only after all min/max attributes, because the serializer
				// accepts attributes only before content.
				this.serializer.text(Converter.toText(val, '?'));
				this.serializer.endTag(XMLNS, "value" + i);
			}
		}
		this.serializer.endTag(XMLNS, "item");
		this.itemCount++;

		return new Holder<ValueAccessor>(row, this.file.getAbsolutePath() + " "
			+ this.itemCount);
	}

	@Override
	public boolean removeItem(ItemHolder<Template> persTemplate, Object updateKey)
		throws Exception {
		throw new Exception("Not supported");
	}

	/**
	 * In read mode this moves the parser onto the items start tag, which only works once
	 * readTemplate has consumed the template. In write mode the iterator has no parser and reports
	 * no elements.
	 */
	@Override
	public DiscardableEnumeration<ItemHolder<ValueAccessor>> listItems(
		ItemHolder<Template> collection) throws Exception {
		if (collection != this.template) {
			throw new Exception("Invalid template");
		}
		if (this.parser != null) {
			this.parser.nextTag();
			checkTag(this.parser.getName(), "items", true);
		}
		return new ItemIterator();
	}

	/**
	 * Only rows produced by ItemIterator are XmlItemRow; a holder returned by addItem fails this
	 * cast.
	 */
	@Override
	public Condition conditionOf(ItemHolder<Template> collection,
		ItemHolder<ValueAccessor> row) {
		return ((XmlItemRow) row).conditions;
	}

	@Override
	public void remove(ItemHolder<Template> persTemplate) throws Exception {
		throw new Exception("Not supported");
	}

	/**
	 * The template is parsed on the first call here or in openTable, and reused afterwards.
	 */
	@Override
	public DiscardableEnumeration<ItemHolder<Template>> listTables()
		throws Exception {
		if (this.template == null && this.parser != null) {
			this.template = readTemplate();
		}
		return new ValueEnumeration<ItemHolder<Template>>(this.template);
	}

	/**
	 * Returns the template only when its name matches exactly; otherwise null.
	 */
	@Override
	public ItemHolder<Template> openTable(String name) throws Exception {
		if (this.template == null && this.parser != null) {
			this.template = readTemplate();
		}
		if (this.template != null && this.template.getName().equals(name)) {
			return this.template;
		} else {
			return null;
		}
	}

	/**
	 * Closes the items and inventory elements that register opened, then nulls the serializer so
	 * that later calls, including addItem, are refused or do nothing.
	 */
	@Override
	public void flush() throws IOException {
		if (this.serializer != null) {
			this.serializer.endTag(XMLNS, "items");
			this.serializer.endTag(XMLNS, "inventory");
			this.serializer.endDocument();
			this.serializer = null;
		}
	}

	@Override
	public void refresh() throws Exception {
		throw new Exception("Not supported");
	}

	/**
	 * Write mode only: starts the document, makes XMLNS the default namespace, and writes the root
	 * with the current time and the template. The DefaultTemplate returned is the instance addItem
	 * requires.
	 */
	@Override
	public ItemHolder<Template> register(Template template, Object persTemplate)
		throws Exception {
		if (this.serializer == null) {
			throw new Exception("No output file");
		}
		if (persTemplate != null) {
			throw new Exception("No update mode");
		}

		this.serializer.startDocument("UTF-8", true);
		this.serializer.setPrefix("", XMLNS);
		this.serializer.startTag(XMLNS, "inventory");

		Calendar now = GregorianCalendar.getInstance();
		this.serializer.attribute("", "timestamp", Converter.toStringValue(now));
		writeTemplate(template);

		return this.template = new DefaultTemplate(this.file.getAbsolutePath(),
			System.currentTimeMillis(), template);
	}

	/**
	 * Each column becomes a field element with its index; attributes whose value is null are left
	 * out by writeAttribute. Ends by opening items, which flush later closes.
	 */
	private void writeTemplate(Template template) throws IOException {
		this.serializer.startTag(XMLNS, "template");
		writeAttribute("", "name", template.getName());
		int cnt = template.getColumnCount();
		for (int i = 0; i < cnt; i++) {
			Template.Column f = template.getColumn(i);
			ColumnRole r = f.getRole();
			this.serializer.startTag(XMLNS, "field");
			writeAttribute("", "idx", Integer.valueOf(i));
			writeAttribute("", "name", f.getName());
			writeAttribute("", "descr", f.getTitle());
			writeAttribute("", "type", f.getType().toString());
			writeAttribute("", "required", String.valueOf(f.isRequired()));
			writeAttribute("", "access", f.getAccess().toString());
			if (f.getOptions() != null) {
				writeAttribute("", "values", SelectOption.encode(
					f.getOptions(), f.getType() == ColumnType.PRICE));
			}
			if (r != null) {
				writeAttribute("", "content", r.toString());
			}
			writeAttribute("", "default-value", f.getDefaultValue());
			writeAttribute("", "color", f.getHint());
			this.serializer.endTag(XMLNS, "field");
		}
		this.serializer.endTag(XMLNS, "template");
		this.serializer.startTag(XMLNS, "items");
	}

	/**
	 * Expects the parser to stand just after the root start tag. Reads field elements until
	 * nextTag returns the template end tag, which leaves the parser where listItems expects it.
	 */
	private DefaultTemplate readTemplate() throws Exception {
		DefaultTemplate t = new DefaultTemplate();
		t.withRowId(this.file.getAbsolutePath());
		t.withLastModified(this.file.lastModified());

		this.parser.nextTag();
		checkTag(this.parser.getName(), "template", true);
		t.withName(this.parser.getAttributeValue(null, "name"));

		while (this.parser.nextTag() == XmlPullParser.START_TAG) {
			checkTag(this.parser.getName(), "field", true);
			ColumnAccess access = (ColumnAccess) readEnum(null, "access",
				ColumnAccess.class, null);
			// With no access attribute, hidden="true" gives HIDDEN and anything else gives
			// EDITABLE.
			if (access == null) {
				boolean hidden = readBoolean(null, "hidden", false);
				if (hidden) {
					access = ColumnAccess.HIDDEN;
				} else {
					access = ColumnAccess.EDITABLE;
				}
			}

			ColumnType type;
			ColumnRole role;

			// A type of SUB_QUANTITY, or a content of QUANTITY, is mapped to QUANTITY type with
			// GENERIC role before readEnum sees those values.
			String typeAtt = this.parser.getAttributeValue(null, "type");
			if (typeAtt != null && typeAtt.equals("SUB_QUANTITY")) {
				type = ColumnType.QUANTITY;
				role = ColumnRole.GENERIC;
			} else {
				String roleAtt = this.parser.getAttributeValue(null, "content");
				if (roleAtt != null && roleAtt.equals("QUANTITY")) {
					type = ColumnType.QUANTITY;
					role = ColumnRole.GENERIC;
				} else {
					type = (ColumnType) readEnum(null, "type", ColumnType.class,
						ColumnType.TEXT);
					role = (ColumnRole) readEnum(null, "content",
						ColumnRole.class, ColumnRole.GENERIC);
				}
			}

			DefaultColumn f = t.addColumn(
				this.parser.getAttributeValue(null, "name"),
				this.parser.getAttributeValue(null, "descr"), type,
				readValues(null, "values"),
				readBoolean(null, "required", false), access);
			f.setDefaultValue(this.parser.getAttributeValue(null, "default-value"));
			f.setHint(this.parser.getAttributeValue(null, "color"));
			f.registerRole(role);

			// Field elements must be empty: next() has to land directly on the field end tag, or
			// checkTag throws.
			this.parser.next();
			checkTag(this.parser.getName(), "field", false);
		}
		// A template with no fields is rejected.
		if (t.getColumnCount() == 0) {
			throw new Exception("Template emtpy");
		} else {
			return t;
		}
	}

	/**
	 * Requires a fresh parser in START_DOCUMENT state and skips prolog events until the first
	 * start tag. Failures are rethrown unchecked through sneakyThrow, so the read-mode constructor
	 * can throw XmlParseException without declaring it.
	 */
	private void checkRoot(String name) {
		try {
			if (this.parser.getEventType() != XmlPullParser.START_DOCUMENT) {
				throw new XmlParseException(this.parser, "Missing start document");
			}
			while (true) {
				int event = this.parser.next();
				if (event == XmlPullParser.START_TAG) {
					break;
				} else if (event == XmlPullParser.END_DOCUMENT) {
					throw new XmlParseException(this.parser, "Empty document");
				}
			}
			checkTag(this.parser.getName(), name, true);
		} catch (XmlParseException xmlPullParserException) {
			throw sneakyThrow(xmlPullParserException);
		} catch (Throwable e) {
			throw sneakyThrow(new XmlParseException(this.parser,
				"Error while checking root", e));
		}
	}

	/**
	 * Checks both the element name and the current event: START_TAG when start is true, END_TAG
	 * otherwise. Any other failure is wrapped in XmlParseException.
	 */
	private void checkTag(String name, String expected, boolean start) {
		try {
			if (name == null || !name.equals(expected)) {
				throw new XmlTagException(this.parser, "Missing tag " + expected,
					name, false);
			}
			int type = this.parser.getEventType();
			if (start && type != XmlPullParser.START_TAG) {
				throw new XmlTagException(this.parser, "No start event found, but "
					+ type, name, false);
			} else if (!start && type != XmlPullParser.END_TAG) {
				throw new XmlTagException(this.parser, "No end event found, but "
					+ type, name, false);
			}
		} catch (XmlParseException xmlPullParserException) {
			throw sneakyThrow(xmlPullParserException);
		} catch (Throwable e) {
			throw sneakyThrow(new XmlParseException(this.parser,
				"Error while checking tag name", e));
		}
	}

	/**
	 * A missing or empty attribute gives def; any other text is true only when it equals "true",
	 * ignoring case.
	 */
	private boolean readBoolean(String namespace, String name, boolean def)
		throws XmlTagException {
		try {
			String val = this.parser.getAttributeValue(namespace, name);
			if (val == null || val.length() <= 0) {
				return def;
			} else {
				return Boolean.parseBoolean(val);
			}
		} catch (Throwable e) {
			throw new XmlTagException(this.parser, "Invalid attribute", name, true);
		}

	}

	/**
	 * The value must be an exact constant name; an unknown name becomes an XmlTagException marked
	 * recoverable.
	 */
	private Object readEnum(String namespace, String name, Class<? extends Enum> type,
		Object def) throws XmlTagException {
		try {
			String val = this.parser.getAttributeValue(namespace, name);
			if (val == null || val.length() <= 0) {
				return def;
			} else {

				return Enum.valueOf(type, val);
			}
		} catch (Throwable e) {
			throw new XmlTagException(this.parser, "Invalid attribute", name, true);
		}
	}

	/**
	 * Gives null when the attribute is absent or empty; otherwise SelectOption.decode parses it.
	 */
	private ValueOption[] readValues(String namespace, String name)
		throws XmlTagException {
		try {
			String val = this.parser.getAttributeValue(namespace, name);
			if ((val == null) || (val.length() == 0)) {
				return null;
			} else {
				return SelectOption.decode(val);
			}
		} catch (Throwable e) {
			throw new XmlTagException(this.parser, "Invalid attribute", name, true);
		}
	}

	/**
	 * Skips null values and reports whether the attribute was written.
	 */
	private boolean writeAttribute(String namespace, String name, Object value)
		throws IOException {
		if (value == null) {
			return false;
		} else {
			this.serializer.attribute(namespace, name, value.toString());
			return true;
		}
	}

	// Rethrows a checked exception without declaring it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown)
		throws T {
		// At call sites T is inferred as RuntimeException, so the cast is not checked and the
		// original exception propagates unchanged. The return type only lets callers write throw.
		throw (T) thrown;
	}

	/**
	 * Holds at most one parsed row ahead: hasMoreElements parses it and next hands it over and
	 * clears it. A parse failure is stored and reported as true, so the next call to next throws.
	 */
	public class ItemIterator implements DiscardableEnumeration {

		private XmlItemRow row;

		private Throwable error;

		/**
		 * Number of rows read so far; it becomes the 1-based id suffix.
		 */
		private int index;

		@Override
		public Object nextElement() {
			return next();
		}

		@Override
		public void discardRemaining() {
			return;
		}

		/**
		 * "value12" gives 12; any other name or non-numeric suffix gives XmlTagException.
		 */
		private int tagIndex(String tag) throws XmlTagException {
			try {
				if (tag.startsWith("value")) {
					return Integer.parseInt(tag.substring(5));
				}
			} catch (Throwable e) {
			}
			throw new XmlTagException(XmlItemSource.this.parser,
				"Missing tag value with index", tag, false);
		}

		/**
		 * Reads valueN children until nextTag returns the item end tag, leaving the parser there.
		 * An index outside the template's columns is rejected.
		 */
		private XmlItemRow readRow() throws ConversionException, XmlTagException,
			IOException, XmlPullParserException {
			// index is advanced per row, giving a 1-based running id suffix.
			XmlItemRow r = new XmlItemRow(++this.index);
			while (XmlItemSource.this.parser.nextTag() == XmlPullParser.START_TAG) {
				String tag = XmlItemSource.this.parser.getName();
				int idx = tagIndex(tag);
				if (idx < 0 || idx >= XmlItemSource.this.template.getColumnCount()) {
					throw new XmlTagException(XmlItemSource.this.parser,
						"Wrong value tag", tag, false);
				}
				r.readCell(idx, XmlItemSource.this.template.getColumn(idx).getType(),
					XmlItemSource.this.parser);
				// nextText in readCell leaves the parser on the value end tag, which is checked
				// here.
				checkTag(XmlItemSource.this.parser.getName(), tag, false);
			}
			return r;
		}

		/**
		 * When nextTag reaches the items end tag, row stays null and false is returned.
		 */
		@Override
		public boolean hasMoreElements() {
			if (this.row != null) {
				return true;
			}

			if (XmlItemSource.this.parser != null) {
				try {
					if (XmlItemSource.this.parser.nextTag() == XmlPullParser.START_TAG) {
						checkTag(XmlItemSource.this.parser.getName(), "item", true);
						this.row = readRow();
						checkTag(XmlItemSource.this.parser.getName(), "item", false);
					}
				} catch (Throwable t) {
					this.error = t;
					return true;
				}
			}
			return this.row != null;
		}

		public ItemHolder<ValueAccessor> next() {
			// The error stays set, so once parsing has failed every call throws, with the failure
			// as cause.
			if (this.error != null || !hasMoreElements()) {
				NoSuchElementException ex = new NoSuchElementException(
					"Error while acquiring current element");
				ex.initCause(this.error);
				throw ex;
			}
			XmlItemRow tmp = this.row;
			this.row = null;
			return tmp;
		}
	}

	/**
	 * Id is the file name, a space and the row index; the timestamp is the file's last-modified
	 * time. conditions collects each cell's min/max bounds.
	 */
	private class XmlItemRow extends ItemRow {

		private ConditionBuilder conditions;

		public XmlItemRow(int index) {
			super(XmlItemSource.this.file.toString() + ' ' + index,
				XmlItemSource.this.file.lastModified(),
				XmlItemSource.this.template, null);
			this.conditions = new ConditionBuilder();
		}

		// Reads the cell value and its optional min/max bounds from the current tag
		private void readCell(int column, ColumnType type, XmlPullParser parser)
			throws ConversionException, IOException, XmlPullParserException {
			String min = parser.getAttributeValue(null, "min");
			if (min != null) {
				this.conditions.greaterOrEqual(column, type.convert(min));
			}
			// The variable is reused for the max attribute.
			min = parser.getAttributeValue(null, "max");
			if (min != null) {
				this.conditions.lessOrEqual(column, type.convert(min));
			}
			// nextText returns the element text and moves to the end tag, so both attributes must
			// be read before it.
			String val = parser.nextText();
			super.setCell(column, type.convert(val));
		}
	}
}
