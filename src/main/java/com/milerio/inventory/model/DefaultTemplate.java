package com.milerio.inventory.model;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * A column template that is its own item holder; columns keep insertion order and role lookup goes
 * through columnsByRole.
 */
public class DefaultTemplate implements ItemSource.ItemHolder, Template {

	/**
	 * Extended definition of a {@link Column}
	 */
	public interface ExtendedColumn extends Column {

		/**
		 * Returns an internal identifier for the column, within a set
		 * @return A number greater or equal to 0, or -1 if undefined
		 */
		long getId();
		
		/**
		 * Returns the name by which the column is known in an external source, used in name-based matching.
		 * @return Null, or a name
		 */
		String getSourceName();

		/**
		 * Returns the expected size of the values.
		 * @return 0 or the expected size
		 */
		int getSize();

		Object getExtraValue();
		Object getExtraLabel();

	}

	/**
	 * Default implementation of an {@link  ExtendedColumn} 
	 */
	public class DefaultColumn implements ExtendedColumn {

		public DefaultColumn() {
			this(-1, null);
		}
		
		/**
		 * 
		 * @param id an internal identifier, or -1 if undefined
		 * @param sourceName the external name of the column, or null
		 */
		public DefaultColumn(long id, String sourceName) {
			this.id = id;
			this.sourceName = sourceName;
			this.role = ColumnRole.GENERIC;
		}
		
		/**
		 * 
		 * @param source
		 * @param useSourceNames whether {@link #getSourceName()}, if any, replaces the column name
		 */
		public DefaultColumn(Column source, boolean useSourceNames) {
			this.copyFrom(source);
			
			if (source instanceof ExtendedColumn) {
				ExtendedColumn sourceEx = (ExtendedColumn) source;
				this.id = sourceEx.getId(); 
				this.sourceName = sourceEx.getSourceName(); 
				this.size = sourceEx.getSize();
				this.extraValue = sourceEx.getExtraValue();
				this.extraLabel = sourceEx.getExtraLabel();
			}
			else {
				this.id = -1;
				this.sourceName = null;
				this.size = 0;
				this.extraValue = null;
				this.extraLabel = null;
			}
			
			// With useSourceNames, a non-null source name replaces the copied name, so lookups by
			// that name see the external one.
			if (useSourceNames && sourceName != null) {
				this.name = sourceName; 
			}
		}

		/**
		 * Configures the core attributes of this {@link Column}
		 *  
		 * @param name
		 * @param title
		 * @param type
		 * @param options
		 * @param required
		 * @param access
		 * @return This {@link DefaultColumn}
		 */
		public DefaultColumn configure(String name, String title, ColumnType type,
				ValueOption[] options, boolean required, ColumnAccess access) {
			this.name = name;
			this.title = title;
			this.type = type;
			this.options = options;
			this.required = required;
			this.access = access;
			// Resets the default value and hint, so set them after configuring.
			this.defaultValue = null;
			this.hint = null;
			return this;
		}

		/**
		 * Copies the common properties and the {@link ColumnRole} of the source column
		 * 
		 * @param column
		 * @return This {@link DefaultColumn}
		 */
		private DefaultColumn copyFrom(Column column) {
			this.name = column.getName();
			this.title = column.getTitle();
			this.type = column.getType();
			this.options = column.getOptions();
			this.required = column.isRequired();
			this.access = column.getAccess();
			this.defaultValue = column.getDefaultValue();
			this.hint = column.getHint();

			this.registerRole(column.getRole());
			return this;
		}

		/**
		 * A non-generic role also registers this column in the enclosing template, replacing an
		 * earlier column with the same role. A null role becomes GENERIC.
		 */
		public void registerRole(ColumnRole aroll) {
			if (aroll != null && aroll != ColumnRole.GENERIC) {
				this.role = aroll;
				columnsByRole.put(aroll, this);
			}
			else {
				this.role = ColumnRole.GENERIC;
			}
		}

		/* Identification and description */
		protected long id;
 		private String name;
 		private String sourceName;
		private String title;
		private boolean required;
		private Template.ColumnAccess access;
  		private Template.ColumnType type;
		private Template.ColumnRole role;

		/*  Expected possibilities */
		private ValueOption[] options;

		/* Expected size */
		private int size;

		/**
		 * Help message, notes for the user
		 */
		private String hint;

		/**
		 * Default template value, to be associated with inserted rows
		 */
		private Object defaultValue;
		private Object extraValue;
		private Object extraLabel;

		public long getId() {
			return id;
		}
		
		@Override
		public String getName() {
			return name;
		}

		public DefaultColumn setName(String name) {
			this.name = name;
			return this;
		}

		public String getSourceName() {
			return sourceName;
		}
		
		public DefaultColumn setSourceName(String sourceName) {
			this.sourceName = sourceName;
			return this;
		}
		
		
		@Override
		public ColumnType getType() {
			return type;
		}

		@Override
		public String getTitle() {
			return title;
		}

		public DefaultColumn setTitle(String title) {
			this.title = title;
			return this;
		}

		@Override
		public boolean isRequired() {
			return required;
		}
		
		@Override
		public ColumnAccess getAccess() {
			return access;
		}

		@Override
		public ColumnRole getRole() {
			return role;
		}

		@Override
		public ValueOption[] getOptions() {
			return options;
		}

		@Override
		public int getSize() {
			return size;
		}
		
		public DefaultColumn setSize(Number size) {
			// A null size is stored as 0, meaning no expected size.
			this.size = size == null ? 0 : size.intValue();
			return this;
		}
		
		@Override
		public Object getDefaultValue() {
			return defaultValue;
		}

		public DefaultColumn setDefaultValue(Object value) {
			this.defaultValue = value;
			return this;
		}
		
		public String getHint() {
			return hint;
		}
		
		public DefaultColumn setHint(String aHInt) {
			this.hint = aHInt;
			return this;
		}
		
		@Override
		public Object getExtraValue() {
			return extraValue;
		}

		@Override
		public Object getExtraLabel() {
			return extraLabel;
		}

		public String toString() {
			return name + (required ? " required " : " ") + type;
		}

	}

	/**
	 * Registered set of columns
	 */
	private ArrayList<DefaultColumn> columns;

	/**
	 * Retrieves the column with the expected role (e.g. {@link ColumnRole#CHECKS_STATE}) in a specific {@link Template instance}
	 * @see #copyColumn(Column)
	 */
	private HashMap<ColumnRole,DefaultColumn> columnsByRole;
	
	/** 
	 * Internal identifier for the {@link Template} 
	 */
	protected Object rowId;
	
	/**
	 * Time of the last change of the {@link Template}
	 */
	private long lastModified;

	/** 
	 * Source internal name or identifier
	 */
	private String name;

	/**
	 * Creates a copy of the supplied {@link Template}, with a null rowId and lastModified 0
	 * @param from
	 * @param columnsUseSourceNames whether the copied columns are named by their source names
	 */
	public DefaultTemplate(Template from, boolean columnsUseSourceNames) {
		// Both the rowId and lastModified of the source are dropped here.
		this(null, 0L, from.getName(), from.getColumnCount());
		for (int i=0; i<from.getColumnCount(); i++) {
			Column column = from.getColumn(i);
			this.appendColumn(new DefaultColumn(column, columnsUseSourceNames));
		}
	}

	/**
	 * Creates a copy of the supplied {@link Template} with the given rowId and lastModified date
	 * @param from
	 */
	public DefaultTemplate(Object rowId, long lastModified, Template from) {
		this(from, false);
		this.rowId = rowId;
		this.lastModified = lastModified;
	}

	private DefaultTemplate(Object rowId, long lastModified, String name, int nColumns) {
		this.rowId = rowId;
		this.lastModified = lastModified;
		this.name = name;
		if (nColumns > 0)
			this.columns = new ArrayList<DefaultColumn>(nColumns);
		else
			this.columns = new ArrayList<DefaultColumn>();
		
		this.columnsByRole = new HashMap<ColumnRole, DefaultColumn>();
	}

	/**
	 * Generic constructor
	 */
	public DefaultTemplate() {
		this(null, 0L, null, 0);
	}

	/**
	 * Addition of a single {@link Column descriptor} 
	 * @param name
	 * @param title
	 * @param type
	 * @param options
	 * @param required
	 * @param access
	 */
	public DefaultColumn addColumn(String name, String title, ColumnType type,
			ValueOption[] options, boolean required, ColumnAccess access) {
		return addColumnWithId(-1, name, null, title, type, options, required, access);
	}
	
	/**
	 * Addition of a single {@link Column descriptor} 
	 * @param id
	 * @param name
	 * @param sourceName
	 * @param title
	 * @param type
	 * @param options
	 * @param required
	 * @param access
	 */
	public DefaultColumn addColumnWithId(long id, String name, String sourceName, String title, ColumnType type,
			ValueOption[] options, boolean required, ColumnAccess access) {

		DefaultColumn column = new DefaultColumn(id, sourceName).configure(name, title, type, options, required, access);
		
		return this.appendColumn(column);
	}

	/**
	 * Creates and configures a copy of the supplied column with the same role as the source column (if any). 
	 * @param column
	 * @return the appended copy
	 */
	public DefaultColumn copyColumn(Column column) {
		// copyFrom already registers the role, so the second call only repeats it.
		DefaultColumn copy = new DefaultColumn().copyFrom(column);
		copy.registerRole(column.getRole());
		return this.appendColumn(copy);
	}

	protected DefaultColumn appendColumn(DefaultColumn column) {
		this.columns.add(column);
		return column;
	}
	
	/**
	 * Removes all columns
	 */
	public void asAccessor() {
		this.columns.clear();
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
		return asTemplate();
	}

	public DefaultTemplate withLastModified(long millis) {
		this.lastModified = millis;

		return this;
	}
	
	public DefaultTemplate withRowId(Object id) {
		this.rowId = id;

		return this;
	}
	
	@Override
	public String getName() {
		return name;
	}

	public DefaultTemplate withName(String name) {
		this.name = name;
		return this;
	}

	@Override
	public int indexOfRole(ColumnRole role) {
		DefaultColumn col = columnsByRole.get(role);
		// -10 marks a role with no column; -1 comes back when a registered column is no longer in
		// the list.
		return col != null ? this.columns.indexOf(col) : -10;
	}
	
	@Override
	public int getColumnCount() {
		return columns.size();
	}

	@Override
	public DefaultColumn getColumn(int index) {
		return columns.get(index);
	}

	/**
	 * Changes the id in place, so copies and holders of this column see the new value.
	 */
	protected DefaultColumn withColumnId(DefaultColumn column, long id) {
		column.id = id;
		return column;
	}
	
	public Template asTemplate() {
		return this;
	}
}
