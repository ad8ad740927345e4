/*
 * Maps one inventory template's items to and from a per-template SQL table, and also handles their
 * label links, condition rows and transfer-log lookups. Static methods build SQL text from the
 * cached column names of a template, bind values through DataSession, and commit each session when
 * finished. Cursor finders (findById, findByKey, findAll, queryChanged) return an open Record.
 * Their session is committed early only when no record came back. Instances hold one loaded or
 * newly written row as positional values that match the template columns. insertAll and save reuse
 * bindField to convert values, then apply tags and conditions after the row has an _id.
 */
package com.milerio.inventory.storage;

import com.milerio.commons.datetime.ConversionException;
import com.milerio.commons.datetime.Converter;
import com.milerio.commons.registry.ConnectionRegistry;
import com.milerio.commons.registry.DataSession;
import com.milerio.commons.registry.Record;
import com.milerio.commons.registry.LazyEnumeration;
import com.milerio.inventory.model.CodedException;
import com.milerio.inventory.model.Condition;
import com.milerio.inventory.model.DefaultTemplate.DefaultColumn;
import com.milerio.inventory.model.ItemSource.ItemHolder;
import com.milerio.inventory.model.ImportStates.ItemLogType;
import com.milerio.inventory.model.ItemLink;
import com.milerio.inventory.model.TagList;
import com.milerio.inventory.model.Template;
import com.milerio.inventory.model.Template.Column;
import com.milerio.inventory.model.Template.ColumnRole;
import com.milerio.inventory.model.TransferRecord;
import com.milerio.inventory.model.TransferRecord.TransferType;
import com.milerio.inventory.model.ValueAccessor;
import com.milerio.inventory.storage.TemplateRecord.TemplateCache.TemplateColumns;
import com.milerio.inventory.storage.ValueList.Cell;

import java.util.Date;
import java.util.Enumeration;

/**
 * Serves as its own lazy-enumeration loader, item holder and value accessor, so a cursor row can
 * be turned into an ItemRecord and handed out unchanged.
 */
public class ItemRecord implements LazyEnumeration.Loader, ItemHolder, LogSource<ValueAccessor>, ValueAccessor {

  /**
   * Name of the KEY role used directly as the SQL column in key lookups and LIKE searches.
   */
  protected static final String keyColumn = ColumnRole.KEY.toString();

  /**
   * Set by insertAll and save to the log state of the last write: a NEW state for inserts,
   * MODIFIED or the transfer type's state for updates.
   */
  public ItemLogType status;

  /**
   * Read from the CHECKS_STATE role column; stays null when the template has no such column or the
   * cell is NULL.
   */
  protected Number checks;
  private Number totalQuantity;
  private TemplateRecord table;
  private Number rowId;
  private long lastModified;
  /**
   * One slot per template column, in template order; loadFrom fills it from a cursor and bindField
   * fills it with the values that were bound.
   */
  private Object[] values;
  /**
   * When true, loadFrom replaces the TAGS column with label names looked up from the label tables
   * instead of the stored cell.
   */
  private boolean importMode;
  
  @Override
  public Object load(Record record) {
    // Delegates to loadFrom so the lazy enumeration reuses this instance for each record.
    return loadFrom(record);
  }

  @Override
  public Object get() {
    // Returns this instance, because the record itself implements ValueAccessor.
    return asEntity();
  }

  @Override
  public Object getRowId() {
    return getKey();
  }
 
  public ItemRecord(TemplateRecord table, boolean forImport) { //new item
    // A new item has no row id and a lastModified of 0 until a save or load sets them.
    this(table,null,0,forImport);
  }

  protected ItemRecord(TemplateRecord table, Object rowId, long modified, boolean forImport) {
    this.table = table;
    this.rowId = rowId==null?null:(Number)rowId;
    this.lastModified = modified;
    // Sized from the template column count; this is why every column index used later must be
    // below that count.
    this.values = new Object[table.asTemplate().getColumnCount()];
    importMode = forImport;
  }

  /**
   * Takes ownership of the cursor: it is closed right after the current row is copied, so callers
   * must not read it further.
   */
  protected ItemRecord(TemplateRecord table, Record rs, boolean forImport) {
    this(table,null,0,forImport);
    this.loadFrom(rs); 
    rs.close();
  }
  
  /**
   * Allows access to values loaded
   */
  @Override
  public Object  getValue(int index) {
    return values[index];
  }
  
  public Number getKey() {
    return rowId;
  }

  @Override
  public long getLastModified() {
    return lastModified;
  }

  /**
   * Reads the current row of a cursor produced by the SELECTs in this class, where template
   * columns come first (1-based) and _id follows at position column count + 1; for 5 columns,
   * values are read from 1..5 and _id from 6.
   */
  public ItemRecord loadFrom(Record rs) {
    int ncols = table.getColumnCount();

    // Record positions are 1-based while role indexes are 0-based, hence the added 1.
    Date modifiedDate = rs.getDate(1 + table.indexOfRole(ColumnRole.TIMESTAMP_MODIFIED));
    if (modifiedDate == null) {
      modifiedDate = rs.getDate(1 + table.indexOfRole(ColumnRole.TIMESTAMP_CREATED));
    }
    // Falls back from the modified to the created timestamp, and to 0 when both are NULL.
    lastModified = modifiedDate == null?0:modifiedDate.getTime();

    rowId = rs.getLong(1 + ncols).longValue();

    // load hidden columns
    int index = table.indexOfRole(ColumnRole.TOTAL_QUANTITY);
    // Hidden role columns are copied into fields; a negative index means the template lacks that
    // role.
    totalQuantity = index < 0 ? null : rs.getNumber(1 + index);

    index = table.indexOfRole(ColumnRole.CHECKS_STATE);
    checks = index < 0 ? null : rs.getLong(1 + index);

    int tagIndex = table.indexOfRole(ColumnRole.TAGS);
    for (int i = 0; i < ncols; i++) {
      // In import mode the tags cell is not read from the row; the label names linked to this row
      // id are fetched instead, so rowId must already be set above.
      if ((i == tagIndex) && importMode) {
        if (importMode) {
          ConnectionRegistry dp = rs.getManager();
          tagIndex = table.indexOfRole(ColumnRole.TAGS);
          values[i] = LabelStore.labelNamesFor(dp, table, rowId);
        }
        else 
          values[i] = null;
      }
      else
        switch (table.getColumn(i).getType()) {
          case BOOLEAN:
            Number num = rs.getLong(1 + i);
            // Booleans are stored as integers: exactly 1 maps to true, any other number to false,
            // NULL stays null.
            values[i] = num == null ? null : Boolean.valueOf(num.intValue() == 1);
            break;
          case IMAGE:
            values[i] = rs.getBytes(1 + i);
            break;
          case TIME:
          case TIMESTAMP:
          case DATE:
          case DATE_EXPIRATION:
            values[i] = rs.getDate(1 + i);
            break;
          case QUANTITY:
          case DECIMAL:
          case PRICE:
            values[i] = rs.getNumber(1 + i);
            break;
          case INTEGER:
            values[i] = rs.getLong(1 + i);
            break;
          case IMAGEFILE:
            values[i] = rs.getString(1 + i);
            break;
          default:
            values[i] = rs.getString(1 + i);
            break;
        }
    }
    return this;
  }

  public String getDescription() {
    return null;
  }

  public ValueAccessor asEntity() {
    return this;
  }

  public static String itemsTableName(ItemHolder<Template> table) {
    // Builds the table name from the template's row id; row id 7 gives TAB_ITEM7.
    return "TAB_ITEM" + table.getRowId();
  }
  
  /**
   * Counts rows in the template's item table; null counts all rows, true counts rows with a
   * CHECKS_STATE, false counts rows without one.
   */
  public static int countRows(ConnectionRegistry dp, ItemHolder<Template> table, Boolean onlyChecked) {
    int result = 0;
    Record rs = null;
    try {
      if (onlyChecked==null)
        rs = dp.openSession("SELECT COUNT(*) FROM " + itemsTableName(table));
      else if (onlyChecked)
        rs = dp.openSession("SELECT COUNT(*) FROM " + itemsTableName(table) + " WHERE CHECKS_STATE IS NOT NULL");
      else
        rs = dp.openSession("SELECT COUNT(*) FROM " + itemsTableName(table) + " WHERE CHECKS_STATE IS NULL");
      // COUNT(*) yields one row, so a missing row leaves the result at 0.
      if (rs.hasNext()) {
        result = rs.getLong(1).intValue();
      }
    }
    finally {
      if (rs != null)
        rs.close();
    }
    return result;
  }

  protected static TemplateColumns template(ItemHolder<Template> table) {
    // Column metadata must already be in TemplateRecord.cache under the template's integer row id.
    int rowId = ((Number)table.getRowId()).intValue();
    TemplateColumns result = TemplateRecord.cache.get(rowId);
    // The checked Exception is rethrown through sneakyThrow so that callers need no throws clause.
    if (result == null)
      throw sneakyThrow(new Exception("Template not cached!"));
    return result;
  }
  
  protected static void createTable(ConnectionRegistry dp, ItemHolder<Template> table) {
    Template source = table.get();
    StringBuffer create = new StringBuffer();
    TemplateColumns columns = template(table);
    String[] columnNames = columns.getNames();

    // Column names come from the cache and definitions from the template by the same index, so
    // both must list columns in the same order.
    create.append("CREATE TABLE " + itemsTableName(table)+ "(");
    for (int i = 0; i < columnNames.length; i++) {
      Column definition = source.getColumn(i);
      // UID role columns are left out of the DDL; every other column gets the SQL type given by
      // TemplateRecord.sqlType.
      if (definition.getRole() != ColumnRole.UID) {
        create.append(columnNames[i] + " " + TemplateRecord.sqlType(definition));
        create.append(',');
      }
    }
    // The _id column is appended last, matching the positions that loadFrom and the finders
    // expect.
    create.append("_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT)");
    // The finished CREATE TABLE text is run through removeSession, the same call deleteAll uses
    // for its statement.
    dp.removeSession(create.toString());
  }

  public static Record findById(ConnectionRegistry dp, ItemHolder<Template> table, Object id, String order) {
    // Query kind 1 looks up a single row by _id.
    return selectCursor(dp, table, 1, id, null, order);
  }

  public static Record findByKey(ConnectionRegistry dp, ItemHolder<Template> table, Object key, String order) {
    // Query kind 2 looks up rows whose KEY column equals the key.
    return selectCursor(dp, table, 2, key, null, order);
  }

  public static Record findAll(ConnectionRegistry dp, ItemHolder<Template> table, Object pattern, String labels, String order) {
    // Query kind 3 lists all rows, or searches them when a pattern is given; labels is a
    // comma-separated id list that goes straight into an IN clause.
    return selectCursor(dp, table, 3, pattern, labels, order);
  }
  
  /**
   * Assembles one of three SELECTs, binds its parameters and returns the open cursor; the select
   * list is the cached column list followed by _id.
   */
  private static Record selectCursor(ConnectionRegistry dp, ItemHolder<Template> table, int type, Object param, String labels, String order) {
    DataSession result = null;
    TemplateColumns columns = template(table);
    String[] columnNames = columns.getNames();
    int descriptionIndex = table.get().indexOfRole(ColumnRole.DESCRIPTION);
    
    StringBuffer builder = new StringBuffer();
    try {
      builder.append("SELECT " + columns.getColumnList() + ",_id");
      switch (type) {
      // By _id: when labels is set, the label table is also added to FROM and rows are restricted
      // to items linked to one of the listed label ids.
      case 1:
        builder.append(" FROM " + itemsTableName(table));
        if (labels != null)
          builder.append("," + LabelStore.itemLabelTableName(table));
        builder.append(" WHERE _id=?");
        if (labels != null) {
          builder.append(" AND _id IN (SELECT DISTINCT(ID_ITEM) FROM ");
          builder.append(LabelStore.itemLabelTableName(table));
          builder.append(" WHERE ID_LABEL IN (" + labels + "))");
        }
        if (order != null && order.length() > 0)
          builder.append(" ORDER BY " + order);
        result = dp.getEntry(builder.toString(), 1);
        result.setText(1, param);
        break;
      // Same shape as the _id lookup but filters on the KEY column; the key is bound with setValue
      // rather than setText.
      case 2:
        builder.append(" FROM " + itemsTableName(table));
        if (labels != null)
          builder.append("," + LabelStore.itemLabelTableName(table));
        builder.append(" WHERE " + keyColumn + "=?");
        if (labels != null) {
          builder.append(" AND _id IN (SELECT DISTINCT(ID_ITEM) FROM ");
          builder.append(LabelStore.itemLabelTableName(table));
          builder.append(" WHERE ID_LABEL IN (" + labels + "))");
        }
        if (order != null && order.length() > 0)
          builder.append(" ORDER BY " + order);
        result = dp.getEntry(builder.toString(), 1);
        result.setValue(1, param);
        break;
      case 3:
        // No pattern: the unfiltered listing binds no parameters.
        if (param==null)
        {
          builder.append(" FROM " + itemsTableName(table));
          if (labels != null) {
            builder.append(" WHERE _id IN (SELECT DISTINCT(ID_ITEM) FROM ");
            builder.append(LabelStore.itemLabelTableName(table));
            builder.append(" WHERE ID_LABEL IN (" + labels + "))");
          }
          if (order != null && order.length() > 0)
            builder.append(" ORDER BY " + order);
          result = dp.getEntry(builder.toString(), 0);
        }
        else if (descriptionIndex < 0) {
          // Without a DESCRIPTION role only the KEY column is matched, and the pattern is bound as
          // given, so any wildcards must already be in it.
          builder.append(" FROM " + itemsTableName(table));
          builder.append(" WHERE " + keyColumn + " LIKE ?");
          if (labels != null) {
            builder.append(" AND _id IN (SELECT DISTINCT(ID_ITEM) FROM ");
            builder.append(LabelStore.itemLabelTableName(table));
            builder.append(" WHERE ID_LABEL IN (" + labels + "))");
          }
          if (order != null && order.length() > 0)
            builder.append(" ORDER BY " + order);
          result = dp.getEntry(builder.toString(), 1);
          result.setValue(1, param);
        }
        else  {
          Object key = param;
          String length = key.toString();
          
          // Adds a PRIORITY column: 1 when KEY starts with the search text, else 2; for "ab" the
          // prefix test is SUBSTR(KEY,1,2)='ab', and both LIKE parameters become '%ab%'.
          builder.append(",CASE WHEN SUBSTR("+keyColumn+",1,?)=? THEN 1 ELSE 2 END AS PRIORITY");
          
          builder.append(" FROM " + itemsTableName(table));

          builder.append(" WHERE (" + keyColumn + " LIKE ?");
          builder.append(" OR " + columnNames[descriptionIndex] + " LIKE ?)");
          if (labels != null) {
            builder.append(" AND _id IN (SELECT DISTINCT(ID_ITEM) FROM ");
            builder.append(LabelStore.itemLabelTableName(table));
            builder.append(" WHERE ID_LABEL IN (" + labels + "))");
          }
          if (order != null && order.length() > 0)
            builder.append(" ORDER BY " + order);
          // Four parameters: prefix length, prefix text, then the contains pattern for KEY and for
          // the description column.
          result = dp.getEntry(builder.toString(), 4);
          result.setText(1, Integer.valueOf(length.length()));
          result.setValue(2, length);
          result.setValue(3, "%" + key + "%");
          result.setValue(4, "%" + key + "%");
        }
        break;
      }

      // When a record comes back the session is left open for it; when none comes back it is
      // committed at once.
      Record record = result.getCurrentRecord();

      // the statement stays open as long as the returned record uses it
      if (result != null && record==null)
        result.commit();
      // Clearing the reference stops the finally block from committing a session that the returned
      // record still uses.
      result = null;
      return record;
    } catch (Exception e) {
      throw e;
    } finally {
      if (result != null) {
        result.commit();
        result = null;
      }
    }
  }

  public static ItemRecord findLocalItem(ConnectionRegistry dp, ItemHolder<TransferRecord> log, Object key, boolean includingFlagged) {
    TemplateRecord table = (TemplateRecord)log.get().getSource();
    TemplateColumns columns = template(table);
    // Position of the MYEVENT column: template columns, then _id, then the event; 5 columns put it
    // at 7.
    int position = columns.getColumnCount()+2;

    StringBuffer builder = new StringBuffer();
    DataSession result = null;
    builder.append("SELECT " + columns.getPrefixedColumnList("I") + ",I._id");
    // Items with no log row for this transfer get event -1, which sorts below any real event.
    builder.append(",IFNULL(L.EVENT,"+Integer.toString(-1)+") MYEVENT");
    builder.append(" FROM " + itemsTableName(table));
    builder.append(" I LEFT JOIN " + ItemLog.logTableName(table));
    builder.append(" L ON I._id=L.ITEM_ID AND L.SYNCHRO_ID=?");
    builder.append(" WHERE I.KEY=?");
    // Descending order puts the highest logged event first, and only that first row is inspected.
    builder.append(" ORDER BY MYEVENT DESC");
    result = dp.getEntry(builder.toString(), 2);
    
    ItemRecord stockItem = null;
    try {
      result.setText(1, log.getRowId());
      result.setValue(2, key);
      Record record = result.getCurrentRecord();
      // An item is returned only when its top event is FLAGGED, or when the transfer is an import
      // and the caller asked to include flagged items; otherwise null.
      if (record.hasNext()) {
        int event = record.getLong(position).intValue();
        
        boolean flagged = (event==ItemLogType.FLAGGED.ordinal());
        boolean isImport = log.get().getType()==TransferType.IMPORT;
        if (flagged || (isImport && includingFlagged)) {
          stockItem = new ItemRecord(table, record, true);
        }
      }
      record.close();
    } finally {
      if (result != null) {
        result.commit();
        result = null;
      }
    }
    return stockItem;
  }


  public static Record queryChanged(ConnectionRegistry dp, ItemHolder<TransferRecord> log, Boolean onlyChanged) {
    TemplateRecord table = (TemplateRecord)log.get().getSource();
    TemplateColumns columns = template(table);

    // Tracks whether the SQL has the single SYNCHRO_ID placeholder that must be bound to the
    // transfer's row id.
    boolean param = false;
    StringBuffer builder = new StringBuffer();
    DataSession result = null;
    try {
      // Manual transfers choose rows by whether a log entry exists: null means every item, true
      // means items with no log row for this transfer, false means items with one.
      if (log.get().getType()==TransferType.MANUAL) {
        builder.append("SELECT " + columns.getPrefixedColumnList("I") + ",I._id");
        if (onlyChanged == null)
          builder.append(" FROM " + itemsTableName(table)+" I");
        else
          if (onlyChanged) {
            builder.append(" FROM " + itemsTableName(table));
            builder.append(" I WHERE I._id");
            builder.append(" NOT IN (SELECT L.ITEM_ID FROM "+ItemLog.logTableName(table));
            builder.append(" L WHERE L.SYNCHRO_ID=?)");
            param = true;
          }
          else {
            builder.append(" FROM " + itemsTableName(table));
            builder.append(" I WHERE I._id");
            builder.append(" IN (SELECT DISTINCT(L.ITEM_ID) FROM "+ItemLog.logTableName(table));
            builder.append(" L WHERE L.SYNCHRO_ID=?)");
            param = true;
          }            
      }
      else {
        // Other transfer types join with the log; onlyChanged must be non-null here, since
        // unboxing a null Boolean throws NullPointerException.
        builder.append("SELECT " + columns.getPrefixedColumnList("I") + ",I._id");
        builder.append(" FROM " + itemsTableName(table));
        builder.append(" I, " + ItemLog.logTableName(table));
        builder.append(" L WHERE L.SYNCHRO_ID=? AND L.EVENT");
        // True keeps rows whose event is FLAGGED, false keeps all other events.
        builder.append(onlyChanged.booleanValue()?"=":"!=");
        builder.append(ItemLogType.FLAGGED.ordinal());
        builder.append(" AND I._id=L.ITEM_ID");
        param = true;
      }
      // The cursor is handed back open, as in selectCursor, and the session is committed only when
      // nothing was returned.
      result = dp.getEntry(builder.toString(), param?1:0);
      if (param) {
        result.setText(1, log.getRowId());
      }
      Record record = result.getCurrentRecord();
      if (result != null && record==null)
        result.commit();
      result = null;
      return record;
    } catch (Exception e) {
      throw e;
    } finally {
      if (result != null)
        result.commit();
    }
  }

  /**
   * Converts one column value for binding, appends it with a type code to the list, and records
   * the value in vv; returns false only for the image marker string, in which case nothing is
   * appended.
   */
  private static boolean bindField(ValueList values, TemplateRecord table, ValueAccessor record, int index, Object value, Object[] vv) 
                                     throws ConversionException {
    DefaultColumn column = table.getColumn(index);
    vv[index] = record.getValue(index);
    // A non-null value in a column of size 1 also becomes that column's default value, in string
    // form.
    if ((vv[index]!=null) && (column.getSize()==1))
      column.setDefaultValue(Converter.toStringValue(vv[index]));
    Object newValue;
    // type code of the bound parameter
    int type = 2;
    // The type code starts at 2, which BOOLEAN and INTEGER keep; every other type sets its own
    // code. PRICE is not listed, so it falls to the default branch and is bound as a string.
    switch (column.getType()) {
      case BOOLEAN: 
        // Booleans are bound as 1 or 0, matching how loadFrom reads them back.
        newValue = vv[index]==null?null:Integer.valueOf(Converter.toBoolean(vv[index]).booleanValue()?1:0);
        break;
      case TIME:
        type = 5;
        newValue = Converter.toTimestamp(vv[index]);
        break;
      case TIMESTAMP: 
        type = 6;
        newValue = Converter.toTimestamp(vv[index]);
        break;
      case IMAGE:
        type = 8;
        // The marker string makes bindField return false, so the caller binds a NULL placeholder
        // instead.
        if (vv[index] == "Not yet supported")
          return false;
        else
          newValue = Converter.toBytes(vv[index]);
        break;
      case IMAGEFILE:
        type = 1;
        if (vv[index] == "Not yet supported")
          return false;
        else 
          newValue = Converter.toStringValue(vv[index]);
        break;
      case DATE_EXPIRATION:
      case DATE:
        type = 4;
        newValue = Converter.toTimestamp(vv[index]);
        break;
      case QUANTITY:
      case DECIMAL:
        type = 3;
        newValue = Converter.toNumberChecked(vv[index]);
        break;
      case INTEGER:
        newValue = Converter.toNumberChecked(vv[index]);
        break;
      default:
        type = 1;
        newValue = Converter.toStringValue(vv[index]);
        break;
    }
    
    // When conversion gives null, the fallback value (for example the creation timestamp) is both
    // stored and bound; otherwise the converted value replaces it.
    if (newValue==null)
      vv[index] = value;
    else
      value = newValue;
    
    // Cells are bound later in list order, so each call must match one placeholder in the SQL
    // text.
    values.add(type, value);
    return true;
  }
  
  
  /**
   * Inserts every link from the enumeration with one prepared INSERT and returns how many elements
   * were taken; limit > 0 caps the table size, and type IMPORT stops the origin value from being
   * written.
   */
  public static int insertAll(ConnectionRegistry dp, ItemHolder<Template> table, Enumeration<ItemLink> input, String origin, int limit, TransferType type) throws Exception {
    TemplateColumns columns = template(table);
    String[] columnNames = columns.getNames();
    StringBuffer insert = new StringBuffer();
    TemplateRecord source = (TemplateRecord)table;
    String insertInto = itemsTableName(table);
    boolean importMode = type!=null && type==TransferType.IMPORT;
    int count = 0;
    DataSession result = null;
    
    long now = System.currentTimeMillis();
    int freeSlots = -1;
    if (limit>0) {
      // Free slots are the limit minus the current row count; limit 100 with 98 rows allows 2, and
      // the third element throws CodedException(limit). Rows inserted before that point stay.
      freeSlots = limit - countRows(dp, table, null);
    }
    
    // One ItemRecord is reused for every element; its lastModified becomes the creation timestamp
    // for all rows in this call.
    ItemRecord newItem = new ItemRecord(source, null, now, false);

    int timeIndex = source.indexOfRole(ColumnRole.TIMESTAMP_CREATED);
    int originIndex = source.indexOfRole(ColumnRole.ORIGIN);
    int labelsIndex = source.indexOfRole(ColumnRole.TAGS);
    int uidIndex = source.indexOfRole(ColumnRole.UID);
    
    // The list of bound cells; it is cleared and refilled for each element after the first.
    ValueList tail = new ValueList(columnNames.length-1);
    Object labels = null;
    Boolean isNew = Boolean.FALSE;
    
    try {
      while (input.hasMoreElements()) {
        count++;
        if (freeSlots>=0 && count>freeSlots)
          throw new CodedException(limit);

        ItemLink link = input.nextElement();
        ValueAccessor newValues = link.getItem();
        Condition preConditions = link.getCondition();
        
        // The INSERT text and its placeholders are built only for the first element; later
        // elements rebind the same session.
        if (count==1) {
          insert.append("INSERT INTO " + insertInto + "(" + columns.getColumnList());
          insert.append(")VALUES");
        }
        else
          tail.clear();
        Long time;
        String newOrigin;
        Object value;
        
        for (int i = 0; i < columnNames.length; i++) {
          if (count==1)
            insert.append((i == 0) ? "(?" : ",?");
          // The creation-time column falls back to the shared timestamp, and the origin column to
          // origin unless importing; bindField uses this only when the item supplies no value.
          time = i == timeIndex ? newItem.lastModified : null;
          newOrigin = ((i == originIndex) && !importMode) ? origin : null;
          value = (time != null) ? time : newOrigin;
          
          // Tags are not stored in the item table: the cell gets NULL and the raw value is kept
          // for linking after the insert.
          if (i==labelsIndex) {
            labels = newValues.getValue(i);
            tail.add(1, null);
          } 
          else if (i==uidIndex) {
            // The UID column is always bound as NULL on insert.
            newItem.values[i] = null;
            tail.add(1, null);
          }
          else {
            // A false result from bindField means no cell was added, so a NULL is added to keep
            // placeholder positions aligned.
            if (!bindField(tail, source, newValues, i, value, newItem.values))
              tail.add(1, null);
          }
        }
        // The session is opened once, sized to the number of cells gathered for the first element.
        if (count==1) {
          insert.append(")");
          result = dp.getEntry(insert.toString(), tail.size());
        }
        for (int i = 0; i < tail.size(); i++) {
          Cell cell = tail.get(i);
          result.setCell(1 + i, cell.index, cell.value);
        }
        // The new row's id is read from the session after the cells are bound; conditions and tag
        // links below use it.
        newItem.rowId = result.getPosition();
        
        // Without a transfer type the row counts as a manual insert.
        newItem.status = type!=null?type.toImportState(true):ItemLogType.NEW_MANUAL;

        if (preConditions!=null)
          ConditionTable.saveConditions(dp, source, newItem.rowId, preConditions, false);
        
        isNew = newItem.status == ItemLogType.NEW_IMPORT || newItem.status == ItemLogType.NEW_MANUAL;

        if (labels != "***IGNORE*ME****") { // Ignore it, tags were set previously
          // No tags: existing links are deleted only for rows that are not new, since a new row
          // has none.
          if (labels == null) {
            if (!isNew.booleanValue())
              LabelStore.deleteLinksForItem(dp, source, newItem.rowId);
          }
          else if (labels instanceof ItemHolder<?>[])
            LabelStore.linkItems(dp, source, newItem, (ItemHolder<?>[])labels, !isNew.booleanValue());
          else {
            // A tag string is parsed into a TagList; each name is looked up or created, then
            // linked one at a time.
            String labelNames = labels.toString();
            TagList tagList = new TagList(labelNames);

            // The call with a null label array comes first, with replace set for non-new rows,
            // before the per-tag links are added.
            LabelStore.linkItems(dp, source, newItem, null, !isNew.booleanValue());
            
            LabelStore[] tagArray;
            LabelStore label;
            Object labelName;
            tagArray = new LabelStore[1];
            for (int i = 0; i < tagList.size(); i++) {
              labelName = tagList.getTag(i);
              label = LabelStore.findOrCreate(dp, source, (String)labelName, null);
              tagArray[0] = label;
              LabelStore.linkItems(dp, source, newItem, tagArray, false);
            }            
          }
        }
        
      }
    } catch (Exception e) {
      throw e;
    } finally {
      if (result != null) {
        result.commit();
        result = null;
      }
    }
    
    return count;
  }
  
  public static ItemRecord save(ConnectionRegistry dp, ItemHolder<Template> table, ValueAccessor newValues, Condition preConditions, Object trueKey, String origin, Integer originalPos, TransferType type) throws Exception {
    TemplateColumns columns = template(table);
    String[] columnNames = columns.getNames();
    StringBuffer insert = new StringBuffer();
    TemplateRecord source = (TemplateRecord)table;
    String insertInto = itemsTableName(table);
    boolean importMode = type!=null && type==TransferType.IMPORT;
    
    DataSession result = null;
    
    long now = System.currentTimeMillis();
    // trueKey, when given, is the _id of the row to update; without it the row is inserted unless
    // a UID match is found below.
    ItemRecord newItem = new ItemRecord(source, trueKey, now, false);

    try {
      int uidIndex = source.indexOfRole(ColumnRole.UID);
      int timeIndex = source.indexOfRole(ColumnRole.TIMESTAMP_CREATED);
      int modIndex = source.indexOfRole(ColumnRole.TIMESTAMP_MODIFIED);
      int originIndex = source.indexOfRole(ColumnRole.ORIGIN);
      int labelsIndex = source.indexOfRole(ColumnRole.TAGS);

      // Outside import mode, a non-null UID value that matches an existing row turns the save into
      // an update of that row.
      if ((newItem.rowId==null) && !importMode) {
        Object value = newValues.getValue(uidIndex);
        if (value!=null) {
          result = dp.getEntry("SELECT _id FROM " + itemsTableName(table) + " WHERE " + columnNames[uidIndex] + "=?", 1);
          result.setText(1, value);
          Record rs = result.getCurrentRecord();
          if (rs.hasNext())
            newItem.rowId = rs.getLong(1).longValue();
          rs.close();
          result.commit();
          result = null;
        }
      }

      boolean isNew = false;
      ValueList tail;
      Long time;
      Object labels = null;
      // Update path: SET clauses are added only for columns that bindField accepted, so the
      // placeholders match the bound cells one to one.
      if (newItem.rowId!=null) {
        tail = new ValueList(columnNames.length-1);
        insert.append("UPDATE " + insertInto + " SET");
        for (int i = 0; i <columnNames.length; i++) {
          // Created time, origin and UID are never changed by an update.
          if ((i == timeIndex) || (i == originIndex) || (i == uidIndex)) {
            newItem.values[i] = null;
          }
          else if (i == labelsIndex) {
            labels = newValues.getValue(i);
          }
          else {
            Object value = newValues.getValue(i);
            time = (i == modIndex) ? newItem.lastModified : null;

            // Only the modified-time column gets a fallback value (now), used when the item has
            // none.
            if (bindField(tail, source, newValues, i, time, newItem.values)) {
              // The first accepted column is preceded by a space and later ones by commas, based
              // on how many cells have been bound.
              insert.append(tail.size()==1?' ':',');
              insert.append(columnNames[i] + "=?");
            }
          }
        }
        insert.append(" WHERE _id=?");
        // The row id is bound last with type code 2, matching the WHERE placeholder.
        tail.add(2, newItem.rowId);
        
        result = dp.getEntry(insert.toString(), tail.size());

        for (int i = 0; i < tail.size(); i++) {
          Cell cell = tail.get(i);
          result.setCell(1 + i, cell.index, cell.value);
        }
        // begin() is called only on this update branch, once all cells are bound.
        result.begin();
        newItem.status = type!=null?type.toImportState(false):ItemLogType.MODIFIED;
      }
      else {
        // The insert branch is refused with the given position when originalPos is set, so only
        // updates accept one.
        if (originalPos!=null)
          throw new CodedException(originalPos.intValue());

        tail = new ValueList(columnNames.length-1);
        insert.append("INSERT INTO " + insertInto + "(" + columns.getColumnList());
        insert.append(")VALUES");
        for (int i = 0; i < columnNames.length; i++) {
          insert.append((i == 0) ? "(?" : ",?");
          time = (i == timeIndex) ? newItem.lastModified : null;
          // Value priority is the same as in insertAll: the creation time for the timestamp
          // column, origin for the origin column unless importing, otherwise null.
          Object value = (time != null) ? time : (((i == originIndex) && !importMode) ? origin : null);
          
          if (i==labelsIndex) {
            labels = newValues.getValue(i);
            tail.add(1, null);
            // Unlike insertAll, the raw tags value is kept in the returned record's values.
            newItem.values[i] = labels;
          } 
          else if (i==uidIndex) {
            tail.add(1, null);
            newItem.values[i] = null;
          }
          else {
            if (!bindField(tail, source, newValues, i, value, newItem.values)) {
              tail.add(1, null);
            }
          }
        }
        insert.append(")");
        result = dp.getEntry(insert.toString(), tail.size());
        for (int i = 0; i < tail.size(); i++) {
          Cell cell = tail.get(i);
          result.setCell(1 + i, cell.index, cell.value);
        }
        newItem.rowId = result.getPosition();
        newItem.status = type!=null?type.toImportState(true):ItemLogType.NEW_MANUAL;
      }

      // Passes true as the last argument to saveConditions, while insertAll passes false.
      if (preConditions!=null)
        ConditionTable.saveConditions(dp, source, newItem.rowId, preConditions, true);

      isNew = isNew || newItem.status == ItemLogType.NEW_IMPORT || newItem.status == ItemLogType.NEW_MANUAL;
      
      // The tag rules match insertAll: null deletes links for rows that are not new, an ItemHolder
      // array is linked directly, and any other value is parsed as a tag string.
      if (labels != "***IGNORE*ME****") { // Ignore it, tags were set previously
        if (labels == null) {
          if (!isNew)
            LabelStore.deleteLinksForItem(dp, source, newItem.rowId);
        }
        else if (labels instanceof ItemHolder<?>[])
          LabelStore.linkItems(dp, source, newItem, (ItemHolder<?>[])labels, !isNew);
        else {
          String labelNames = labels.toString();
          TagList tagList = new TagList(labelNames);

          LabelStore.linkItems(dp, source, newItem, null, !isNew);
          
          LabelStore[] tagArray = new LabelStore[1];

          for (int i = 0; i < tagList.size(); i++) {
            Object labelName = tagList.getTag(i);
            LabelStore label = LabelStore.findOrCreate(dp, source, (String)labelName, null);
            tagArray[0] = label;
            LabelStore.linkItems(dp, source, newItem, tagArray, false);
          }          
        }
      }
    } catch (Exception e) {
      throw e;
    } finally {
    	if (result != null)
    	  result.commit();
      result = null;
    }
    return newItem;
  }

  /**
   * Writes a quantity change to row trueKey together with a new modified time and checked state,
   * and returns the timestamp it wrote.
   */
  public static long updateQuantity(ConnectionRegistry dp, ItemHolder<Template> table, Object trueKey, int index, 
      double oldValue, double newValue, boolean clearChecked) throws ConversionException {
    String[] columnNames = template(table).getNames();
    long now = System.currentTimeMillis();
    DataSession result = null;

    StringBuffer update = new StringBuffer();
    try {
      // Delta mode: when the edited column is not the TOTAL_QUANTITY role, QUANTITY is raised by
      // the difference and the edited column gets the new value; old 3 and new 5 add 2 to QUANTITY
      // and set the column to 5.
      boolean deltaMode = table.get().getColumn(index).getRole() != ColumnRole.TOTAL_QUANTITY;
      if (deltaMode) { // invisible 'total quantity' column present
        result = dp.getEntry(update.append("UPDATE " + itemsTableName(table))
          .append(" SET QUANTITY=IFNULL(QUANTITY,0)+?")
          .append("," + columnNames[index] + "=?")
          .append(",TIMESTAMP_MODIFIED=?")
          .append(",CHECKS_STATE=?")
          .append(" WHERE _id=?").toString(), 5);
        result.setOptional(1, Double.valueOf(newValue-oldValue));
        result.setOptional(2, Double.valueOf(newValue));
        result.setNumber(3, now);
        // clearChecked writes NULL to CHECKS_STATE, which makes countRows(false) count the row;
        // otherwise 1 is written.
        result.setText(4, clearChecked?null:Integer.valueOf(1));
        result.setText(5, trueKey);
      }
      else {
        result = dp.getEntry(update.append("UPDATE " + itemsTableName(table))
          .append(" SET QUANTITY=?")
          .append(",TIMESTAMP_MODIFIED=?")
          .append(",CHECKS_STATE=?").append(" WHERE _id=?").toString(), 4);
        result.setOptional(1, Double.valueOf(newValue));
        result.setNumber(2, now);
        result.setText(3, clearChecked?null:Integer.valueOf(1));
        result.setText(4, trueKey);
      }
      // The row count is requested and its value is ignored.
      result.getRowCount();
    } catch (Exception e) {
      throw e;
    } finally {
    	if (result != null)
    	  result.commit();
      result = null;
    }
    return now;
  }

  public static boolean deleteById(ConnectionRegistry dp, ItemHolder<Template> table, Object trueKey) {
    // Removes one item by _id, then its log entries, label links and stored conditions.
    StringBuffer sql = new StringBuffer().append("DELETE FROM " + itemsTableName(table)).append(" WHERE _id=?");
    DataSession result = null;

    try {
      result = dp.getEntry(sql.toString(), 1);
      result.setText(1, trueKey);
      result.getRowCount();
    } catch (Exception e) {
      throw e;
    } finally {
    	if (result != null)
    	  result.commit();
      result = null;
    }
    // The dependent deletions run after the item statement's session has been committed.
    ItemLog.deleteByItemId(dp, table, trueKey);
    LabelStore.deleteLinksForItem(dp, table, trueKey);
    ConditionTable.deleteItemConditions(dp, (TemplateRecord)table, trueKey);
    return true;
  }

  public static boolean deleteAll(ConnectionRegistry dp, ItemHolder<Template> table) {
    try {
      // Clears the whole item table, then all of its log entries (a null item id) and all of its
      // labels.
      dp.removeSession("DELETE FROM " + itemsTableName(table));
    } catch (Exception e) {
      throw e;
    }
    ItemLog.deleteByItemId(dp, table, null);
    LabelStore.deleteAll(dp, table);
    return true;
  }

  // Throws a checked exception without declaring it.
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    // Generic erasure drops the cast to T at run time, so the checked exception passes out
    // unchanged; the RuntimeException return type lets callers write throw sneakyThrow(...).
    throw (T) thrown;
  }
  
}
