package com.milerio.inventory.model;

import com.milerio.commons.datetime.ConversionException;
import com.milerio.commons.datetime.Converter;
import com.milerio.inventory.model.Template.Column;
import com.milerio.inventory.model.Template.ColumnRole;
import com.milerio.inventory.model.Template.ColumnType;
import com.milerio.inventory.model.Template.ValueOption;
import com.milerio.inventory.gdocs.SheetRow;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;

/**
 * Binds a source and a destination row/template
 */
public class TemplateMapper {
	
	/**
	 * Unchecked, so it passes through ValueAccessor.get without a throws clause; convertValue
	 * rethrows it unwrapped.
	 */
	public static class ValueException extends RuntimeException {
		private Column column;
		private ColumnType type;
		private Object value;
		
		public ValueException(Column column, ColumnType type, Object value) {
			super("Invalid data value for column " + column.getName() + " (" + value + ")");
			this.column = column;
			this.type = type;
			this.value = value;
		}
		
		public Column getColumn() {
			return column;
		}

		public Object getValue() {
			return value;
		}
	}
	
	public static class TemplateException extends Exception {
		private String unmatched;
		/**
		 * Lists, comma-separated, the source columns whose external name has no entry in matches,
		 * e.g. "A,C" when only B matched.
		 */
		public TemplateException(Template source, HashMap<String, TemplateMapper.ColumnMapping> matches) {
			super("Template " + source.getName());
			StringBuffer diffs = new StringBuffer();
			for (int i=0; i<source.getColumnCount(); i++) {
				String name = TemplateMapper.getColumnName(source.getColumn(i));
				if (!matches.containsKey(name)) 
					diffs.append(diffs.length() == 0 ? "" : ",").append(name);
			}
			unmatched = diffs.toString();
		}
		
		public String getUnmatched() {
			return unmatched;
		}
	}

	public static class ColumnMapping {
		private Column column;
		private Column sourceColumn;
		private int sourceIndex;
		private int index;

		public ColumnMapping(Column column, int index) {
			this.column = column;
			this.index = index;
			this.sourceColumn = null;
			this.sourceIndex = -1;
		}

		public void bind(Column sourceColumn, int sourceIndex) {
			this.sourceColumn = sourceColumn;
			this.sourceIndex = sourceIndex;
		}

		public String toString() {
			StringBuffer ss = new StringBuffer();
			ss.append(column.getName());
			ss.append("{" +index);
			ss.append("|"+column.getType());
			ss.append("}=src=>{"+sourceIndex);
			if (sourceColumn != null) ss.append("|"+sourceColumn.getType());
			ss.append("}");
			return ss.toString();
		}
	}
	
	public class MappedRow implements ValueAccessor {

		private ValueAccessor row;
		private Boolean valid;

		public MappedRow(ValueAccessor row) {
			this.row = row;
			this.valid = null;
		}

		/**
		 * Stops at the first failing column. A column with no filter entries falls back to the
		 * mapper's own condition; a conversion error counts as invalid.
		 */
		public boolean validate(Condition filter) {
			boolean valid = true;
			for (int i=0; valid && i<mappings.length; i++) {
				try {
					Enumeration<Condition.ConditionEntry> values = filter == null ? null : filter.entries(i);
					if (values == null && source != null)
						 values = source.entries(i);
					valid &= ConditionBuilder.matchesAll(values, getValue(i));
				} catch (ConversionException e) {
					e.printStackTrace();
					valid = false;
				} catch (ValueException e) {
					valid = false;
				}
			}

			this.valid = valid;
			return valid;
		}

		@Override
		public Object getValue(int i) {
			// After validate, the checks-state column reports the result: null when valid, 1 when
			// not.
			if (i == checksStateIndex && valid != null)
				return valid == Boolean.TRUE ? null : 1;

			// An index past the mappings leaves mapping null, and the sourceIndex test below then
			// throws NullPointerException unless row is null.
			ColumnMapping mapping = i < mappings.length ? mappings[i] : null;
			if (row == null || mapping.sourceIndex < 0) {
				return null;
			}

			Object value = row.getValue(mapping.sourceIndex);
			return convertValue(mapping.column, mapping.sourceColumn, value);
		}
	}

	private Template input;
	private Template template;
	private ColumnMapping[] mappings;
	private int keyIndex;
	Condition source;
	private int checksStateIndex;

	/**
	 * Throws TemplateException when no key column could be paired.
	 */
	public TemplateMapper(Template input, Template template) throws TemplateException {
		this(input, template, null);
	}
	
	public TemplateMapper(Template input, Template template, Condition entryFilter) throws TemplateException {
		this.input = input;
		this.template = template;
		this.source = entryFilter;

		this.keyIndex = -1;
		this.mappings = new ColumnMapping[template.getColumnCount()];
		// DefaultTemplate answers -10 when no column has the role, so this never equals a real
		// index there.
		this.checksStateIndex = template.indexOfRole(ColumnRole.CHECKS_STATE);
		HashMap<String, ColumnMapping> matches = new HashMap<String, ColumnMapping>();
		String key = null;

		/* Initialize and index the template columns by source name */
		for (int i = 0; i < mappings.length; i++) {
			Column col = template.getColumn(i);
			String name = getColumnName(col);

			// A key role on the template takes precedence over one on the input.
			if (key == null && col.getRole() == ColumnRole.KEY)
				key = name;

			mappings[i] = new ColumnMapping(col, i);
			matches.put(name, mappings[i]);
		}
		
		/* Match mapping with input columns, where role-based matching has priority over name-based */
		for (int i = 0; i < input.getColumnCount(); i++) {
			Column col = input.getColumn(i);
			String name = getColumnName(col);

			/* Role-based optimal matching */
			if (key == null && col.getRole() == ColumnRole.KEY)
				key = name;

			/* Name-based matching - preferably to key */
			ColumnMapping mapping = matches.get(name);
			if (mapping != null) {
				mapping.bind(col, i);
				// keyIndex is a template index, set only when the key column's name was matched by
				// an input column.
				if (keyIndex < 0 && key != null && name.equals(key))
					keyIndex = mapping.index;
			}
		}

		if (keyIndex < 0)
			throw new TemplateException(input, matches);
	}

	/**
	 * Unmatched columns after mapping
	 * 
	 * @param sources receives the names of the unmatched input columns
	 * @param targets receives the names of the unmatched template columns
	 */
	public void collectUnmatched(List<String> sources, List<String> targets) {
		int ns = input.getColumnCount();
		int nd = template.getColumnCount();
		List<Integer> indexes = new ArrayList<Integer>();

		for (int i = 0; i<ns; i++)
			indexes.add(i);

		// Paired input columns are blanked out, so the leftovers are the unmatched inputs.
		for (int i = 0; i < nd; i++) {
			int j = getSourceIndex(i);
			if (j == -1)
				targets.add(mappings[i].column.getName());
			else
				indexes.set(j, null);
		}

		for (int i = 0; i < ns; i++) {
			Integer v = indexes.get(i);
			if (v != null)
				sources.add(input.getColumn(v).getName());
		}
	}

	public int getKeyIndex() {
		return keyIndex;
	}

	/**
	 * Retrieves the source index of the column according to the configuration of source and target rows.
	 * @param index the target index to retrieve the pairing
	 * @return the index of the source column, or -1 if not paired
	 */
	public int getSourceIndex(int index) {
		// Out-of-range indexes report -1, as for unpaired columns.
		return index >= 0 && index < mappings.length ? mappings[index].sourceIndex : -1;
	}

	/**
	 * Returns the name by which a column is known in an external source
	 * @param column
	 * @return Either the external name, or the column name.
	 */
	public static String getColumnName(Column column) {
		String originalName = null ;
		// Only extended columns carry an external name; a null one falls back to the column name.
		if (column instanceof DefaultTemplate.ExtendedColumn) {
			originalName = ((DefaultTemplate.ExtendedColumn) column).getSourceName();
		}
		return originalName != null ? originalName : column.getName(); 
	}

	/**
	 * Wraps a source row so that its values are read through this mapping
	 * 
	 * @param row the source row
	 * @return the mapped row
	 */
	public MappedRow wrapRow(ValueAccessor row) {
		return new MappedRow(row);
	}
	
	/**
	 * Overlays the supplied condition terms onto the source input.
	 * 
	 * @param terms a set of values to filter out from the underlying data source
	 * @return the combination of this filter and the underlying data source
	 */
	public Condition filterRows(Condition terms) {
		if (terms == null)
			return null;

		// Terms on columns with no paired input are silently dropped; the rest are converted to
		// the template type first.
		ConditionBuilder overlay = new ConditionBuilder() {

			/* Overlay input user terms on source mapping */
			@Override
			public ConditionBuilder addTerm(int index, Condition.ConditionOperator cmp,
					Object value) {
				// The terms come by input column; each goes to the template column paired with it.
				ColumnMapping sourceMapping = null;
				for (ColumnMapping mapping : mappings) {
					if (mapping.sourceIndex == index)
						sourceMapping = mapping;
				}
				boolean validated = sourceMapping != null && sourceMapping.sourceIndex >= 0;
				if (validated) {
					value = convertValue(sourceMapping.column, sourceMapping.sourceColumn, value);
					return super.addTerm(sourceMapping.index, cmp, value);
				}

				return this;
			}
		};

		/* Overlay user terms for all columns (validated columns only) */
		overlay.addAll(input.getColumnCount(), terms);

		return overlay;
	}

	protected Object convertValue(Column targetColumn, Column sourceColumn, Object value) {
		if (value == null)
			return null;

		ColumnType sourceType = sourceColumn.getType();
		ColumnType targetType = targetColumn.getType();
		// Equal types pass the value through without any conversion.
		if (sourceType == targetType)
			return value;

		try {
			switch (targetType) {
			case BOOLEAN: {
				if (value instanceof Boolean)
					return ((Boolean) value).booleanValue();

				String s = value.toString();
				// Accepted text is case-insensitive: true/t/on/1 and false/f/off/0; anything else
				// throws ValueException.
				if (s.equalsIgnoreCase("true") || s.equalsIgnoreCase("t") || s.equalsIgnoreCase("on") || s.equalsIgnoreCase("1"))
					return true;

				if (s.equalsIgnoreCase("false") || s.equalsIgnoreCase("f") || s.equalsIgnoreCase("off") || s.equalsIgnoreCase("0"))
					return false;

				throw new ValueException(sourceColumn, targetType, value);
			}
			case IMAGE:
				if (input instanceof SheetRow) {
					return "Not yet supported";
				}
				else {
					return Converter.toBytes(value);
				}
			case IMAGEFILE:
				return sourceType.format(value);
			case COLOR:
				return value.toString();
			case DATE:
			case DATE_EXPIRATION:
				return Converter.toTimestamp(value);
			case DECIMAL:
			case QUANTITY:
			case PRICE:
				return Double.parseDouble(value.toString());
			case INTEGER:
				return Long.parseLong(value.toString());
			case TIMESTAMP:
				return Converter.toTimestamp(value);
			case TIME:
				return Converter.toTimestamp(value);
			case TEXT:
				return sourceType.format(value);
			case MULTIPLE_VALUE: {
				String s = value.toString();

				/* Check whether the value is contained in local options */
				ValueOption[] options = targetColumn.getOptions();
				// Accepted only if the text equals an option's value, or its label when the option
				// has no value.
				for (int i=0; options != null && i<options.length; i++) {
					Object os = options[i].getValue();
					if (os.equals(s))
						return s;
				}

				throw new ValueException(sourceColumn, targetType, value);
			}
			default:
				break;
			}

			throw new ValueException(sourceColumn, targetType, value);
		}
		catch (ValueException e) {
			throw e;
		}
		catch (Throwable e) {
			throw new ValueException(sourceColumn, targetType, value);
		}
	}
}
