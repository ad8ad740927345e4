/*
 * Stores inventory templates in two tables: one header row per template in TAB_TEMPLATE and one
 * row per column in TAB_TEMPLATE_COLS. query runs a join of the two and hands it to a
 * LazyEnumeration with a TemplateRecord as loader; load builds one template from a run of
 * consecutive column rows. A static TemplateCache, filled by load and save, maps each template id
 * to the database column names of its columns and to the positions of its quantity and
 * expiration-date columns. getSortIndex, updateSortOrder, getQuantityIndexes and
 * getDateExpirationIndexes read that cache, so the template must have been loaded or saved first.
 */
package com.milerio.inventory.storage;

import com.milerio.commons.registry.ConnectionRegistry;
import com.milerio.commons.registry.DataSession;
import com.milerio.commons.registry.LazyEnumeration;
import com.milerio.commons.registry.LazyEnumeration.Loader;
import com.milerio.commons.registry.Record;
import com.milerio.inventory.model.ColumnDefinitions;
import com.milerio.inventory.model.DefaultTemplate;
import com.milerio.inventory.model.DefaultTemplate.DefaultColumn;
import com.milerio.inventory.model.ItemSource;
import com.milerio.inventory.model.SelectOption;
import com.milerio.inventory.model.Template.Column;
import com.milerio.inventory.model.Template.ColumnAccess;
import com.milerio.inventory.model.Template.ColumnRole;
import com.milerio.inventory.model.Template.ColumnType;
import com.milerio.inventory.model.Template.ValueOption;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Serves as the persisted form of a template and also as the row loader that rebuilds templates
 * from the joined query.
 */
public class TemplateRecord extends DefaultTemplate implements Loader, LogSource<com.milerio.inventory.model.Template> {

	/**
	 * Shared by every instance; a template id with no entry here makes the cache lookups below
	 * throw NullPointerException.
	 */
	protected static TemplateCache cache = new TemplateCache();

	/**
	 * The raw SQL_ORDER text, such as "COL42 DESC", or null or empty when no sort is set.
	 */
	private String orderClause;

	/**
	 * Holds the resolved sort column position; null means it has not been worked out yet for the
	 * current orderClause.
	 */
	private Integer orderIndex;

	/**
	 * Used by query as the loader instance; load fills in its fields later.
	 */
	protected TemplateRecord() {
		super();
	}

	/**
	 * Builds a record from an in-memory template plus the id and modification time to persist with
	 * it.
	 */
	private TemplateRecord(long id, long lastModified, com.milerio.inventory.model.Template deff) {
		super(Long.valueOf(id), lastModified, deff);
	}

	/*
	 * LazyEnumeration.Loader ============================
	 */

	public Object load2(Record rset) {
		// Delegates to load, so both entry points fill this record the same way.
		return load(rset);
	}

	@Override
	public Object getRowId() {
		return getTemplateId();
	}

	public Long getTemplateId() {
		return (Long) rowId;
	}

	/**
	 * Expects rset on the first row of a template's block in the join; it reads the header from
	 * that row and then one column per row, leaving the record on the last column row of this
	 * template.
	 */
	public com.milerio.inventory.model.Template load(Record rset) {
		// Switches the template into its mutable mode before the with-/add- calls below change it.
		super.asAccessor();

		long templateId = rset.getLong(1).intValue();
		String name = rset.getString(2);
		int count = rset.getLong(3).intValue();
		orderClause = rset.getString(4);
		Number lastModified = rset.getLong(5);
		// A cache entry is created only when none exists yet; if the template is already cached,
		// ids stays null and the existing names are kept untouched.
		TemplateCache.TemplateColumns ids = cache.get(templateId) == null ? cache.create(templateId, count) : null;

		// --- Initialize header ---

		super.withRowId(Long.valueOf(templateId));
		// A NULL DATE_MODIFIED becomes 0.
		super.withLastModified(lastModified == null ? 0 : lastModified.longValue());
		super.withName(name);

		// --- Initialize column infos ---

		for (int index = 0; index < count; index++) {
			long id = rset.getLong(6).longValue();
			// Positions follow queryTemplateRows: 7 COL_NAME, 14 COL_SYNCHRO, 8 COL_DESC, 9
			// COL_TYPE, 10 COL_VALUES, 11 COL_REQUIRED, and 12 COL_HIDDEN, which stores the
			// ColumnAccess ordinal, so reordering that enum changes the meaning of stored rows.
			DefaultColumn column = super.addColumnWithId(id, rset.getString(7), rset.getString(14), rset.getString(8),
					ColumnType.valueOf(rset.getString(9)), parseColumnSorts(rset.getString(10)),
					rset.getBoolean(11).booleanValue(), ColumnAccess.values()[rset.getLong(12).intValue()]);

			// COL_FIELD holds the role name, COL_DEFAULT_TYPE holds the size and COL_COLOR holds
			// the hint, matching how insertColumn writes them.
			String role = rset.getString(13);
			column.setDefaultValue(rset.getString(15));
			column.setSize(rset.getLong(16));
			column.setHint(rset.getString(17));
			// A NULL role is read as GENERIC, so every loaded column has a role, which
			// TemplateColumns.addColumn requires.
			if (role == null)
				column.registerRole(ColumnRole.GENERIC);
			else
				column.registerRole(ColumnRole.valueOf(role));

			// When no source name is stored, the column name is used instead.
			if (column.getSourceName() == null)
				column.setSourceName(column.getName());

			if (ids != null)
				ids.addColumn(id, column);

			// every row holds one column; move on to the next one
			if (index != count - 1)
				rset.hasNext();
		}

		// Returns this same instance, so each call to load overwrites the template returned by the
		// previous call.
		return this;
	}

	/**
	 * Looks up the cache by row id; it returns null when the template has no quantity columns.
	 */
	public int[] getQuantityIndexes() {
		long id = ((Long) super.getRowId()).longValue();
		return cache.get(id).getQuantityIndexes();
	}

	public int[] getDateExpirationIndexes() {
		long id = ((Long) super.getRowId()).longValue();
		return cache.get(id).getDateExpirationIndexes();
	}

	/**
	 * Decodes COL_VALUES into value options; null or empty text gives null.
	 */
	private ValueOption[] parseColumnSorts(String encoded) {
		try {
			if (encoded == null || encoded.length() <= 0)
				return null;
			return SelectOption.decode(encoded);
		} catch (Throwable th) {
			th.printStackTrace();
			return null;
		}
	}

	/**
	 * Each CREATE TABLE statement is passed to removeSession to be run.
	 */
	protected static void createTables(ConnectionRegistry cregistry) {
		StringBuffer sql = new StringBuffer();
		sql.append("CREATE TABLE ").append("TAB_TEMPLATE");
		sql.append("(_id           INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT");
		sql.append(",NAME          TEXT    NOT NULL");
		sql.append(",COL_COUNT     INTEGER NOT NULL");
		sql.append(",SQL_ORDER     TEXT        NULL");
		sql.append(",DATE_MODIFIED LONG        NULL");
		sql.append(")");

		cregistry.removeSession(sql.toString());

		sql.delete(0, sql.length());
		sql.append("CREATE TABLE ").append("TAB_TEMPLATE_COLS");

		// INSERT INTO TAB_TEMPLATE_COLS in insertColumn gives its values by position, so the order
		// of these declarations has to match the order of its thirteen parameters plus the NULL
		// _id.
		sql.append("(TEMPLATE_ID  INTEGER NOT NULL");
		sql.append(",_id          INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT");
		sql.append(",COL_NAME     TEXT    NOT NULL");
		sql.append(",COL_DESC     TEXT        NULL");
		sql.append(",COL_TYPE     TEXT    NOT NULL");
		sql.append(",COL_REQUIRED INTEGER NOT NULL");
		sql.append(",COL_HIDDEN   INTEGER NOT NULL");
		sql.append(",COL_FIELD    TEXT        NULL");
		sql.append(",COL_ORDER    INTEGER NOT NULL");
		sql.append(",COL_VALUES   TEXT        NULL");

		sql.append(",COL_SYNCHRO  TEXT        NULL");
		sql.append(",COL_DEFAULT      TEXT    NULL");
		sql.append(",COL_DEFAULT_TYPE INTEGER NULL");
		sql.append(",COL_COLOR        TEXT    NULL");
		sql.append(")");

		cregistry.removeSession(sql.toString());
	}

	/**
	 * Leaves the record open; the returned enumeration reads it through a single TemplateRecord
	 * loader.
	 */
	public static LazyEnumeration<ItemSource.ItemHolder<com.milerio.inventory.model.Template>> query(ConnectionRegistry cregistry) {
		Record rset = queryTemplateRows(cregistry, null);
		return new LazyEnumeration<ItemSource.ItemHolder<com.milerio.inventory.model.Template>>(rset, new TemplateRecord());
	}

	/**
	 * Returns -1 when no sort is set, the position of the first cached name that orderClause
	 * starts with, or -2 when no name matches; for example, with names ["_id","NAME","COL42"] and
	 * clause "COL42 DESC" the result is 2.
	 */
	public int getSortIndex() {
		// An empty clause is set to -1 on every call, before the cached value is checked.
		if (orderClause == null || orderClause.length() == 0)
			orderIndex = -1;
		if (orderIndex != null)
			return orderIndex.intValue();

		long id = ((Long) rowId).longValue();
		String[] ordinals = cache.get(id).getNames();
		for (int index = 0; orderIndex == null && index < ordinals.length; index++) {
			if (orderClause.startsWith(ordinals[index]))
				orderIndex = Integer.valueOf(index);
		}
		if (orderIndex == null)
			orderIndex = Integer.valueOf(-2);
		return orderIndex;
	}

	public String getOrderClause() {
		return orderClause;
	}

	/**
	 * A negative index clears the sort; otherwise the clause is built from the cached name, so
	 * index 2 of ["_id","NAME","COL42"] with descending gives "COL42 DESC". The in-memory fields
	 * change before the UPDATE runs.
	 */
	public static void updateSortOrder(ConnectionRegistry cregistry, TemplateRecord template, int index, boolean descending) {
		if (index < 0) {
			template.orderClause = "";
			template.orderIndex = Integer.valueOf(-1);
		} else {
			long id = template.getTemplateId().longValue();
			template.orderClause = cache.get(id).getNames()[index] + (descending ? " DESC" : " ASC");
			template.orderIndex = Integer.valueOf(index);
		}

		DataSession cursor = null;
		try {
			cursor = cregistry.getEntry("UPDATE TAB_TEMPLATE SET SQL_ORDER=? WHERE _id=?", 2);
			cursor.setValue(1, template.orderClause);
			cursor.setText(2, template.getTemplateId());
			// getRowCount is what executes the prepared UPDATE.
			cursor.getRowCount(); // Execute
		} catch (Exception ex) {
			throw ex;
		} finally {
			// The cursor is committed whether or not the update throws.
			if (cursor != null)
				cursor.commit();
		}
	}

	// --- SQL helpers ---

	private static Record queryTemplateRows(ConnectionRegistry cregistry, Long id) {
		// The ORDER BY keeps all column rows of a template next to each other and in COL_ORDER
		// order, which is what load relies on when it steps through count rows per template.
		StringBuffer sql = new StringBuffer();
		sql.append("SELECT T._id,T.NAME,T.COL_COUNT,T.SQL_ORDER,T.DATE_MODIFIED");
		sql.append(",C._id,C.COL_NAME,C.COL_DESC,C.COL_TYPE,C.COL_VALUES,C.COL_REQUIRED,COL_HIDDEN,COL_FIELD,C.COL_SYNCHRO");
		sql.append(",C.COL_DEFAULT,C.COL_DEFAULT_TYPE,C.COL_COLOR");
		sql.append(" FROM TAB_TEMPLATE T, TAB_TEMPLATE_COLS C");
		sql.append(" WHERE T._id=C.TEMPLATE_ID");
		sql.append(" ORDER BY T._id,C.COL_ORDER");

		Record rset = null;
		DataSession cursor = null;
		try {
			if (id != null) {
				sql.append(" WHERE T._id=?");
				cursor = cregistry.getEntry(sql.toString(), 1);
				cursor.setText(1, id);
			} else
				cursor = cregistry.getEntry(sql.toString(), 0);

			rset = cursor.getCurrentRecord();
		} catch (Exception ex) {
			throw ex;
		} finally {
			// the cursor stays open as long as the record uses it
			if (cursor != null && rset == null)
				cursor.commit();
		}
		return rset;
	}

	/**
	 * Maps a column type to the SQL type used when a data column is added to the items table.
	 * Image and text-like types are kept apart, and decimal and quantity values share DECIMAL.
	 */
	protected static String sqlType(Column column) {
		switch (column.getType()) {
		case IMAGE:
			return "BLOB";
		case IMAGEFILE:
			return "TEXT";
		case DECIMAL:
		case QUANTITY:
			return "DECIMAL";
		case BOOLEAN:
		case DATE:
		case DATE_EXPIRATION:
		case TIME:
		case TIMESTAMP:
		case INTEGER:
			// Booleans, dates, times and timestamps all share INTEGER storage.
			return "INTEGER";
		default:
			ColumnRole role = column.getRole();
			// Other types give plain TEXT for GENERIC or null roles, and the clause "COLLATE
			// NOCASE" for any other role.
			return role == null || role == ColumnRole.GENERIC ? "TEXT" : "COLLATE NOCASE";
		}
	}

	// --- Insertion and update of template ---

	public static TemplateRecord save(ConnectionRegistry cregistry, com.milerio.inventory.model.Template template, Object id)
			throws Exception {
		// A null id inserts a new template; otherwise the id is taken as an existing TAB_TEMPLATE
		// _id. Either way the cache entry for that id is rebuilt.
		TemplateRecord result;
		long modification = System.currentTimeMillis();

		DataSession cursorTemplate = null;
		DataSession cursorInsert = null;
		DataSession cursorUpdate = null;

		try {
			int count = template.getColumnCount();
			if (id == null) {
				result = new TemplateRecord(-1L, modification, template);
				// These six standard roles are added from ColumnDefinitions when the template
				// lacks them, so every new template has them.
				ColumnRole[] roles = new ColumnRole[] { ColumnRole.UID, ColumnRole.TIMESTAMP_CREATED,
						ColumnRole.TIMESTAMP_MODIFIED, ColumnRole.ORIGIN, ColumnRole.TOTAL_QUANTITY,
						ColumnRole.CHECKS_STATE };

				// fill in missing standard columns
				for (int i = 0; i < roles.length; i++) {
					if (result.indexOfRole(roles[i]) < 0)
						result.copyColumn(ColumnDefinitions.columnFor(roles[i]));
				}

				// The NULL _id lets the table assign the id, and SQL_ORDER starts as NULL, meaning
				// no sort.
				cursorTemplate = cregistry.getEntry("INSERT INTO TAB_TEMPLATE VALUES(?,?,?,NULL,?)", 4);
				cursorTemplate.setText(1, null);
				cursorTemplate.setValue(2, result.getName());
				cursorTemplate.setText(3, Integer.valueOf(result.getColumnCount()));
				cursorTemplate.setNumber(4, modification);

				// getPosition runs the insert, and its value is used as the new template's _id.
				long templateId = cursorTemplate.getPosition();
				result.withRowId(Long.valueOf(templateId));

				// The count is read again because standard columns may have been added above.
				count = result.getColumnCount();
				TemplateCache.TemplateColumns tcolumns = cache.create(templateId, count);
				for (int index = 0; index < count; index++) {
					DefaultColumn column = result.getColumn(index);
					cursorInsert = insertColumn(cregistry, cursorInsert, Long.valueOf(templateId), index, column);

					// Each generated column _id is written back into the column and used as the
					// cache key, so a GENERIC column with id 42 becomes "COL42".
					long originalId = cursorInsert.getPosition();
					result.withColumnId(column, originalId);
					tcolumns.addColumn(originalId, column);
				}

				// create dependent tables
				ItemRecord.createTable(cregistry, result);
				// The dependent item, log, condition and label tables are created only after the
				// template id, column ids and cache entry are all set.
				ItemLog.createLogTable(cregistry, result);
				ConditionTable.createTable(cregistry, result);
				LabelStore.createTables(cregistry, result);
			} else {
				long templateId = ((Number) id).longValue();
				// Only the given template's columns are used here; standard columns are not added
				// on update.
				result = new TemplateRecord(templateId, modification, template);

				// update name, column count and modification date
				cursorTemplate = cregistry.getEntry("UPDATE TAB_TEMPLATE SET NAME=?,COL_COUNT=?,DATE_MODIFIED=? WHERE _id=?", 4);

				cursorTemplate.setValue(1, template.getName());
				cursorTemplate.setText(2, Integer.valueOf(template.getColumnCount()));
				cursorTemplate.setText(3, Long.valueOf(modification));
				cursorTemplate.setText(4, Long.valueOf(((Number) id).longValue()));
				// The header UPDATE is started here and committed only after all columns have been
				// handled.
				cursorTemplate.begin();

				TemplateCache.TemplateColumns tcolumns = cache.create(templateId, count);
				StringBuffer quantities = new StringBuffer();
				// Builds a statement that resets QUANTITY to the sum of all quantity-typed
				// columns; with quantity columns COL5 and COL9 it becomes "UPDATE <items> SET
				// QUANTITY=0+IFNULL(COL5,0)+IFNULL(COL9,0)".
				quantities.append("UPDATE " + ItemRecord.itemsTableName(result) + " SET QUANTITY=0");
				StringBuffer retainedIds = new StringBuffer();

				for (int index = 0; index < count; index++) {
					DefaultColumn column = result.getColumn(index);
					long colId = column.getId();
					long originalId = -1;
					String COLid = null;
					// An id from 0 to 1000000 is treated as an existing column row and updated in
					// place; any other id, for example a negative one, makes a new row.
					if (colId >= 0 && colId <= 1000000) {
						// Update
						cursorUpdate = updateColumn(cregistry, cursorUpdate, index, column);
						cursorUpdate.begin();
						originalId = column.getId();
					} else {
						// Insert
						cursorInsert = insertColumn(cregistry, cursorInsert, Long.valueOf(templateId), index, column);

						originalId = cursorInsert.getPosition();
						result.withColumnId(column, originalId);
						// COLid is set only for inserted columns, so only they get an ALTER TABLE
						// below.
						COLid = ItemRecord.itemsTableName(result);
					}
					// Collects the ids to keep as a comma list, such as "12,13,27", for the
					// deletes that follow.
					retainedIds.append(index == 0 ? "" : ",").append(originalId);

					// register the column name in the cache
					String colName = tcolumns.addColumn(originalId, column);
					if (column.getType() == ColumnType.QUANTITY)
						quantities.append("+IFNULL(" + colName + ",0)");

					// Only names of the form COL<id>, that is GENERIC-role columns, get a new
					// physical column; role columns use fixed names.
					if (COLid != null && colName.startsWith("COL"))
						cregistry.removeSession("ALTER TABLE " + COLid + " ADD COLUMN " + colName + " " + sqlType(column));
				}
				// The summing statement is run once, after every quantity column has been
				// appended.
				cregistry.indexOf(quantities.toString());
				cursorTemplate.commit();

				// Remove unmapped columns
				cursorTemplate = cregistry.getEntry("DELETE FROM TAB_TEMPLATE_COLS WHERE TEMPLATE_ID=? AND _id NOT IN (" + retainedIds + ")", 1);
				// Deletes this template's column rows whose ids are not in retainedIds; the next
				// step removes conditions on those same columns.
				cursorTemplate.setText(1, id);
				cursorTemplate.getRowCount();

				// Remove conditions using removed columns from the database
				ConditionTable.deleteConditionsExcept(cregistry, result, retainedIds);
			}
		} catch (Exception ex) {
			throw ex;
		} finally {
			// All three cursors are committed on both success and failure; cursorTemplate at this
			// point is the DELETE cursor, since the header cursor was already committed.
			if (cursorTemplate != null)
				cursorTemplate.commit();
			if (cursorInsert != null)
				cursorInsert.commit();
			if (cursorUpdate != null)
				cursorUpdate.commit();
		}
		return result;
	}

	/**
	 * Creates the prepared INSERT on first use and rebinds the same cursor for each later column.
	 */
	private static DataSession insertColumn(ConnectionRegistry cregistry, DataSession cursor,
			Object templateId, int index, DefaultColumn column) {
		if (cursor == null)
			cursor = cregistry.getEntry("INSERT INTO TAB_TEMPLATE_COLS VALUES(?,NULL,?,?,?,?,?,?,?,?,?,?,?,?)", 13);

		ValueOption[] options = column.getOptions();
		ColumnRole role = column.getRole();

		cursor.setText(1, templateId);
		cursor.setValue(2, column.getName());
		cursor.setValue(3, column.getTitle());
		cursor.setValue(4, column.getType());
		cursor.setField(5, Boolean.valueOf(column.isRequired()));
		// Access is stored as its ordinal in COL_HIDDEN, and load reads it back by ordinal.
		cursor.setText(6, Integer.valueOf(column.getAccess().ordinal()));
		cursor.setValue(7, role == null ? null : role.toString());
		cursor.setText(8, Integer.valueOf(index));
		// Price columns are encoded with the second flag set.
		cursor.setValue(9, SelectOption.encode(options, column.getType() == ColumnType.PRICE));
		cursor.setValue(10, column.getSourceName());
		cursor.setValue(11, column.getDefaultValue());
		// Size goes into COL_DEFAULT_TYPE and the hint into COL_COLOR, the same columns that load
		// reads them from.
		cursor.setValue(12, Integer.valueOf(column.getSize()));
		cursor.setValue(13, column.getHint());
		return cursor;
	}

	/**
	 * Reuses one prepared UPDATE for all columns. COL_TYPE and COL_FIELD are not in the SET list,
	 * so the stored type and role of an existing column stay as first inserted.
	 */
	private static DataSession updateColumn(ConnectionRegistry cregistry, DataSession cursor, int index,
			DefaultColumn column) {
		if (cursor == null)
			cursor = cregistry
					.getEntry(
							"UPDATE TAB_TEMPLATE_COLS SET COL_NAME=?,COL_SYNCHRO=?,COL_DESC=?,COL_REQUIRED=?,COL_HIDDEN=?,COL_ORDER=?,COL_VALUES=?,COL_DEFAULT=?,COL_DEFAULT_TYPE=?,COL_COLOR=? WHERE _id=?",
							11);

		ValueOption[] options = column.getOptions();

		cursor.setValue(1, column.getName());
		cursor.setValue(2, column.getSourceName());
		cursor.setValue(3, column.getTitle());
		cursor.setField(4, Boolean.valueOf(column.isRequired()));
		cursor.setText(5, Integer.valueOf(column.getAccess().ordinal()));
		cursor.setText(6, Integer.valueOf(index));
		cursor.setValue(7, SelectOption.encode(options, column.getType() == ColumnType.PRICE));
		cursor.setValue(8, column.getDefaultValue());
		cursor.setText(9, Integer.valueOf(column.getSize()));
		cursor.setValue(10, column.getHint());
		cursor.setText(11, Long.valueOf(column.getId()));

		return cursor;
	}

	/**
	 * Maps template ids to the database column names of their columns.
	 */
	public static class TemplateCache {
		private HashMap<Long, TemplateColumns> columns;

		/**
		 * Only this class can construct it, so the static cache above is the only instance.
		 */
		private TemplateCache() {
			columns = new HashMap<Long, TemplateColumns>(1);
		}

		public TemplateColumns get(long id) {
			return columns.get(id);
		}

		/**
		 * Replaces any existing entry for the id with an empty one sized for count columns.
		 */
		public TemplateColumns create(long id, int count) {
			TemplateColumns cols = new TemplateColumns(count);
			columns.put(id, cols);
			return cols;
		}

		/**
		 * The database column names of one template.
		 */
		public class TemplateColumns {
			/**
			 * Filled in call order by addColumn; adding more than count columns throws
			 * ArrayIndexOutOfBoundsException.
			 */
			private String[] names;

			/** Cached column list without prefix. */
			private String _columnList;

			/** Number of columns added so far. */
			private int _i;

			private int[] quantityIndexes;

			private ArrayList<Integer> quantityList;

			private int[] dateExpirationIndexes;

			private ArrayList<Integer> dateExpirationList;

			/**
			 * Both lists start empty and are turned into arrays on first read.
			 */
			public TemplateColumns(int count) {
				names = new String[count];
				_columnList = null;
				_i = 0;
				quantityIndexes = null;
				quantityList = new ArrayList<Integer>(3);
				dateExpirationIndexes = null;
				dateExpirationList = new ArrayList<Integer>(3);
			}

			/**
			 * The first call turns the list into an array and drops the list, so later calls
			 * return the same array without rebuilding it, and addColumn must not be called again
			 * after this. With no quantity columns the result is null.
			 */
			public int[] getQuantityIndexes() {
				if (quantityList == null)
					return quantityIndexes;
				if (quantityList.size() > 0) { // create quantity array
					quantityIndexes = new int[quantityList.size()];
					for (int index = 0; index < quantityIndexes.length; index++) {
						quantityIndexes[index] = quantityList.get(index).intValue();
					}
				}
				quantityList = null;
				return quantityIndexes;
			}

			/**
			 * Follows the same one-time conversion as getQuantityIndexes, for DATE_EXPIRATION
			 * columns.
			 */
			public int[] getDateExpirationIndexes() {
				if (dateExpirationList == null)
					return dateExpirationIndexes;
				if (dateExpirationList.size() > 0) {
					dateExpirationIndexes = new int[dateExpirationList.size()];
					for (int index = 0; index < dateExpirationIndexes.length; index++) {
						dateExpirationIndexes[index] = dateExpirationList.get(index).intValue();
					}
				}
				dateExpirationList = null;
				return dateExpirationIndexes;
			}

			/**
			 * Adds the column and returns its database column name.
			 */
			public String addColumn(long id, Column column) {
				String colName;
				ColumnRole role = column.getRole();

				// Switching on a null role throws NullPointerException, so every column needs a
				// role. A hidden UID maps to the row id "_id", and a GENERIC column with id 42
				// maps to "COL42".
				switch (role) {
				case UID:
					if (column.getAccess() == ColumnAccess.HIDDEN)
						colName = "_id";
					else
						colName = ColumnRole.UID.toString();
					break;
				case GENERIC:
					colName = "COL" + id;
					break;
				case TOTAL_QUANTITY:
					colName = "QUANTITY";
					break;
				default:
					colName = role.name();
					break;
				}

				// Records the position _i before it is incremented, so indexes match the positions
				// in names.
				if (column.getType() == ColumnType.QUANTITY) {
					quantityList.add(Integer.valueOf(_i));
				} else if (column.getType() == ColumnType.DATE_EXPIRATION)
					dateExpirationList.add(Integer.valueOf(_i));

				names[_i++] = colName;
				return colName;
			}

			public String getColumnList() {
				return getPrefixedColumnList(null);
			}

			public String[] getNames() {
				return names;
			}

			/**
			 * Comma separated column names, each prefixed with the given table alias.
			 */
			public String getPrefixedColumnList(String prefixed) {
				// Only the unprefixed list is cached; with names ["_id","COL42"] and prefix "I"
				// the result is "I._id,I.COL42".
				if (_columnList != null && prefixed == null)
					return _columnList;
				StringBuffer sql = new StringBuffer();
				for (int index = 0; index < names.length; index++) {
					sql.append(index == 0 ? "" : ",").append(prefixed == null ? "" : prefixed + ".").append(names[index]);
				}

				if (prefixed == null)
					return _columnList = sql.toString();
				return sql.toString();
			}

			public int getColumnCount() {
				return names.length;
			}
		}
	}
}
