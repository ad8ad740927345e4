package com.milerio.inventory.model;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;

/**
 * Template for generic text record items.<br>
 * Provides a fixed column allocation for given values, eventually with ranges.
 */
public class RecordTemplate implements Template {
	/**
	 * names holds one header per slot, while columns holds one entry per logical column, so names
	 * can be longer than columns.
	 */
	private String name;
	private String[] names;
	private Column[] columns;

	/**
	 * A columns mapping for value represented query, on fixed slot, with range
	 * support
	 */
	public static class Column implements Template.Column {
		/**
		 * index is the slot of the plain value; minIndex and maxIndex stay null when the column
		 * has no range.
		 */
		private int index;
		private String name;
		private Template.Column field;
		private Integer minIndex;
		private Integer maxIndex;

		/**
		 * With a range, the two slots right after the value slot hold minimum and maximum, e.g.
		 * index 3 gives minimum 4 and maximum 5.
		 */
		protected Column(int index, String name, Template.Column field, boolean hasRange) {
			this.index = index;
			this.name = name;
			this.field = field;
			if (hasRange) {
				minIndex = index + 1;
				maxIndex = index + 2;
			}
		}

		protected Column(int index, String name) {
			this(index, name, null, false);
		}

		/**
		 * Flag if range values at slots are supported
		 * 
		 * @return flag if range is enabled
		 */
		public boolean hasRange() {
			// Either bound alone enables the range, since header parsing may find only one of the
			// _MIN- or _MAX- headers.
			return minIndex != null || maxIndex != null;
		}

		/**
		 * Set a field mapped slot
		 * 
		 * @param column slot kind (109 minimum, 77 maximum, else plain value)
		 * @param index  value slot
		 * @return this column
		 */
		public Column setSlot(short column, int index) {
			// Any code other than 109 or 77 moves the plain value slot.
			switch (column) {
			case 109: // minimum
				minIndex = index;
				break;

			case 77: // maximum
				maxIndex = index;
				break;

			default:
				this.index = index;
			}

			return this;
		}

		@Override
		public String getName() {
			return name;
		}

		@Override
		public Template.ColumnType getType() {
			return Template.ColumnType.TEXT;
		}

		@Override
		public ColumnRole getRole() {
			return ColumnRole.GENERIC;
		}

		@Override
		public Template.ColumnAccess getAccess() {
			return ColumnAccess.READONLY;
		}

		@Override
		public boolean isRequired() {
			return false;
		}

		@Override
		public String getTitle() {
			return null;
		}

		@Override
		public String getHint() {
			return null;
		}

		@Override
		public ValueOption[] getOptions() {
			return null;
		}

		public Template.Column getField() {
			return field;
		}

		@Override
		public Object getDefaultValue() {
			return null;
		}
	}

	/**
	 * A base abstract template binding, supporting access to values at a slot, and
	 * a condition
	 */
	private static abstract class AbstractBindings implements ValueAccessor, Condition, ItemLink {
		protected abstract boolean hasRepeat(int index);

		protected abstract Object readValue(int index, short column);

		@Override
		public Enumeration<ConditionEntry> entries(int index) {
			// Columns without a range yield null, not an empty enumeration.
			if (!hasRepeat(index))
				return null;

			Object lower = readValue(index, (short) 109);
			Object upper = readValue(index, (short) 77);
			return new RangeCondition().between(lower, upper).entries();
		}

		@Override
		public Object getValue(int index) {
			// 86 is the plain value slot code, the same one typeCodeOf returns for unprefixed
			// headers.
			return readValue(index, (short) 86);
		}

		@Override
		public Condition getCondition() {
			return this;
		}

		@Override
		public ValueAccessor getItem() {
			return this;
		}
	}

	/**
	 * Prefers the source name of an extended column and falls back to the column name when that is
	 * null or the column is not extended. Headers and bindFields both use this, so their names
	 * match.
	 */
	public static String displayName(Template.Column column) {
		String label = column instanceof DefaultTemplate.ExtendedColumn
				? ((DefaultTemplate.ExtendedColumn) column).getSourceName()
				: null;
		return label == null ? column.getName() : label;
	}

	/**
	 * To create from a template interface
	 * 
	 * @param template given template source
	 */
	public RecordTemplate(Template template) {
		name = template.getName();
		columns = new Column[template.getColumnCount()];

		ArrayList<String> names = new ArrayList<String>();
		// pos is the next free slot, and a ranged column takes three. Example: A ranged, then B
		// gives A at 0, _MIN-A at 1, _MAX-A at 2, B at 3.
		for (int i = 0, pos = 0; i < template.getColumnCount(); i++) {
			Template.Column column = template.getColumn(i);
			Template.ColumnType type = column.getType();
			String name = displayName(column);

			// A column gets a range only when its type accepts the column's role.
			boolean hasRange = type.acceptsRole(column.getRole());
			columns[i] = new Column(pos++, name, column, hasRange);

			names.add(name);
			if (columns[i].hasRange()) {
				names.add("_MIN-" + name);
				names.add("_MAX-" + name);
				pos += 2;
			}
		}

		this.names = new String[names.size()];
		names.toArray(this.names);
	}

	// Slot kind of a header name: 109 for minimum, 77 for maximum, 86 for plain value
	private static short typeCodeOf(String name) {
		// Both prefixes are five characters long, which the header constructor relies on when it
		// strips them with substring(5).
		if (name.startsWith("_MIN-"))
			return 109;

		if (name.startsWith("_MAX-"))
			return 77;

		return 86;
	}

	/**
	 * To create from a flat list of column names
	 * 
	 * @param name  template title
	 * @param names given columns order
	 */
	public RecordTemplate(String name, String[] names) {
		this.name = name;
		this.names = names;

		// The first pass registers every plain column, so a bound header may come before or after
		// its value column.
		HashMap<String, Column> columns = new HashMap<>(names.length);
		for (int i = 0; i < names.length; i++) {
			// Column name from read index
			if (typeCodeOf(names[i]) == 86)
				columns.put(names[i], new Column(i, names[i]));
		}

		ArrayList<Column> list = new ArrayList<Column>(names.length);
		// The second pass keeps header order for plain columns and attaches bound headers to their
		// base column.
		for (int i = 0; i < names.length; i++) {
			String column = names[i];

			short typeCode = typeCodeOf(column);
			if (typeCode == 86) {
				list.add(columns.get(names[i]));
				continue;
			}

			// A bound header whose base name has no plain column becomes its own text column at
			// its slot.
			Column colref = columns.get(names[i].substring(5));
			if (colref != null)
				colref.setSlot(typeCode, i);
			else
				list.add(new Column(i, names[i]));
		}

		this.columns = new Column[list.size()];
		list.toArray(this.columns);
	}

	/**
	 * Flat columns names, in their slot order
	 * 
	 * @return columns
	 */
	public String[] getNames() {
		return names;
	}

	/**
	 * Bind the columns to the fields of the given template, matched by display
	 * name
	 * 
	 * @param template given template source
	 * @return count of bound columns
	 */
	public int bindFields(Template template) {
		// A later field with the same display name replaces an earlier one.
		HashMap<String, Template.Column> fields = new HashMap<>();
		for (int i = 0; i < template.getColumnCount(); i++) {
			Template.Column column = template.getColumn(i);
			fields.put(displayName(column), column);
		}

		int bound = 0;
		for (int i = 0; i < columns.length; i++) {
			// A column with no matching field has its earlier field cleared to null.
			columns[i].field = fields.get(columns[i].name);
			bound += columns[i].field == null ? 0 : 1;
		}

		return bound;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public int getColumnCount() {
		return columns.length;
	}

	@Override
	public Template.Column getColumn(int index) {
		return columns[index];
	}

	@Override
	public int indexOfRole(ColumnRole role) {
		return -1;
	}

	protected Object parseValue(Column column, Object value) {
		return value;
	}

	protected Object formatValue(Column column, Object value) {
		return value;
	}

	/**
	 * values is indexed by slot, so it must cover every slot in names. The bindings read it on
	 * each call rather than copying it.
	 */
	public ItemLink toBindings(Object[] values) {
		// Create from values data
		return new AbstractBindings() {
			@Override
			protected boolean hasRepeat(int index) {
				Column col = columns[index];
				return col.hasRange();
			}

			@Override
			protected Object readValue(int index, short column) {
				Column col = columns[index];

				Object value = null;
				switch (column) {
				case 109: // minimum
					if (col.minIndex != null)
						value = values[col.minIndex];
					break;

				case 77: // maximum
					if (col.maxIndex != null)
						value = values[col.maxIndex];
					break;

				default:
					value = values[col.index];
				}

				// parseValue also receives null for a missing bound.
				return parseValue(col, value);
			}
		};
	}

	public Object[] collectValues(ValueAccessor value, Condition condition) {
		// One entry per header. Each value, minimum and maximum is written at its column's slot,
		// matching the layout of the headers.
		Object[] values = new Object[names.length];
		for (int i = 0; i < columns.length; i++) {
			Column column = columns[i];

			values[column.index] = formatValue(column, value.getValue(i));
			if (column.hasRange()) {
				// With no condition or no entries, both bound slots hold the formatted empty value.
				Enumeration<Condition.ConditionEntry> cond = condition == null ? null : condition.entries(i);
				if (cond == null) {
					if (column.minIndex != null)
						values[column.minIndex] = formatValue(column, null);
					if (column.maxIndex != null)
						values[column.maxIndex] = formatValue(column, null);
				} else {
					RangeCondition range = new RangeCondition().fromEntries(cond);
					if (column.minIndex != null)
						values[column.minIndex] = formatValue(column, range.getLower());
					if (column.maxIndex != null)
						values[column.maxIndex] = formatValue(column, range.getUpper());
				}
			}
		}

		return values;
	}
}
