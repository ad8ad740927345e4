/*
 * Reads and writes a per-template event log table named from the template holder's row id. Static
 * methods build SQL, obtain a DataSession from the ConnectionRegistry with a fixed placeholder
 * count, bind values by position, and commit in a finally block once a session exists. Instances
 * act as cursor loaders: load fills the fields from a record and returns the same instance as the
 * entry.
 */
package com.milerio.inventory.storage;

import com.milerio.commons.registry.ConnectionRegistry;
import com.milerio.commons.registry.DataSession;
import com.milerio.commons.registry.Record;
import com.milerio.commons.registry.LazyEnumeration.Loader;
import com.milerio.inventory.model.ImportStates;
import com.milerio.inventory.model.Template;
import com.milerio.inventory.model.TransferRecord;
import com.milerio.inventory.model.ItemSource.ItemHolder;

public class ItemLog implements Loader, LogSource<ImportStates>, ImportStates
{
  private long rowId;
  private long itemId;
  private long timestamp;
  private ItemLogType event;
  /**
   * Null when the QUANTITY column is NULL, not zero.
   */
  private Double quantity;
  private String note;

  /**
   * Returns this instance refilled from the current record, so the same object comes back for
   * every row.
   */
  @Override
  public Object load(Record cursor) throws java.lang.Exception
  {
    return fillFromCursor(cursor);
  }

  @Override
  public Object get()
  {
    return toEntry();
  }

  /**
   * Columns are read by position in table order: _id, ITEM_ID, LOG_TIMESTAMP, EVENT as the ordinal
   * written by logEvent and insertRow, QUANTITY, NOTE; column 7, SYNCHRO_ID, is not read.
   */
  public ImportStates fillFromCursor(Record cursor) throws java.lang.Exception
  {
    rowId = cursor.getLong(1).intValue();
    itemId = cursor.getLong(2).intValue();
    timestamp = cursor.getLong(3).longValue();
    event = ItemLogType.fromNumber(cursor.getLong(4));
    Number n = cursor.getNumber(5);
    quantity = n == null ? null : n.doubleValue();
    note = cursor.getString(6);
    return this;
  }

  @Override
  public Object getRowId()
  {
    return rowId;
  }

  @Override
  public long getLastModified()
  {
    return timestamp;
  }

  /**
   * Example: a holder with row id 7 gives TAB_ITEM7_LOG.
   */
  public static String logTableName(ItemHolder<Template> itemHolder)
  {
    return "TAB_ITEM" + itemHolder.getRowId() + "_LOG";
  }

  protected static void createLogTable(ConnectionRegistry registry, ItemHolder<Template> itemHolder)
  {
    StringBuffer sqlCode = new StringBuffer();

    // This column order is what fillFromCursor reads by position and what insertRow fills with
    // seven placeholders.
    sqlCode.append("CREATE TABLE " + logTableName(itemHolder) + "(");
    sqlCode.append("_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT");
    sqlCode.append(",ITEM_ID       INTEGER NOT NULL");
    sqlCode.append(",LOG_TIMESTAMP INTEGER NOT NULL");
    sqlCode.append(",EVENT         INTEGER NOT NULL");
    sqlCode.append(",QUANTITY      DECIMAL     NULL");
    sqlCode.append(",NOTE          TEXT        NULL");
    sqlCode.append(",SYNCHRO_ID    INTEGER     NULL");
    sqlCode.append(")");

    registry.removeSession(sqlCode.toString());
  }

  public static void logEvent(ConnectionRegistry registry, ItemHolder<TransferRecord> itemHolder,
      ItemLogType logLogType)
  {
    String sqlCode;
    DataSession writer = null;
    try
    {
      ItemHolder<Template> template = itemHolder.get().getSource();

      // Adds one row per row of the template's items table: NULL lets SQLite assign _id, ITEM_ID
      // takes each item's _id, the event ordinal is inlined, quantity and note are NULL, and all
      // rows share the holder's last-modified time and its row id as SYNCHRO_ID.
      sqlCode = new StringBuffer().append("INSERT INTO " + logTableName(template))
          .append(" SELECT NULL,_id,?," + logLogType.ordinal() + ",NULL,NULL,? from "
              + ItemRecord.itemsTableName(template))
          .toString();

      writer = registry.getEntry(sqlCode, 2);

      writer.setNumber(1, itemHolder.getLastModified());
      writer.setText(2, itemHolder.getRowId());
      writer.begin();
    }
    finally
    {
      if (writer != null)
      {
        writer.commit();
      }
    }

  }

  /**
   * The transfer record's own row id becomes SYNCHRO_ID, which deleteBySynchroId later matches.
   */
  public static Object insertEntry(ConnectionRegistry registry, ItemHolder<TransferRecord> itemHolder, Object itemId,
      long timestamp, ItemLogType logEvent, String note) throws Exception
  {
    return insertRow(registry, itemHolder.get().getSource(), itemId, timestamp, logEvent, note, itemHolder.getRowId());
  }

  private static Object insertRow(ConnectionRegistry registry, ItemHolder<Template> templateId, Object itemId,
      long timestamp, ItemLogType logEvent, String note, Object synchroId) throws Exception
  {
    DataSession insert = null;
    Object rowId;
    try
    {
      try
      {
        // Binding null to the first placeholder lets SQLite assign the key; quantity is always
        // stored as NULL on this path.
        insert = registry.getEntry("INSERT INTO " + logTableName(templateId) + " VALUES(?,?,?,?,?,?,?)", 7);

        insert.setText(1, null); // auto key.
        insert.setText(2, itemId);
        insert.setNumber(3, timestamp);
        insert.setText(4, logEvent.ordinal());
        insert.setOptional(5, null);
        insert.setValue(6, note);
        insert.setText(7, synchroId);
        rowId = insert.getPosition();
      }
      finally
      {
        // Commits whenever a session was obtained, also when binding threw; the catch below
        // rethrows unchanged.
        if (insert != null)
        {
          insert.commit();
          insert = null;
        }
      }

    }
    catch (Exception e)
    {
      throw e;
    }

    return rowId;

  }// insertRow

  /**
   * Without an item id, every log row written under this import record's row id is deleted.
   */
  public static void deleteSynchronized(ConnectionRegistry registry, ItemHolder<TransferRecord> importRecord)
  {
    deleteBySynchroId(registry, importRecord, null);
  }

  public static void deleteBySynchroId(ConnectionRegistry registry, ItemHolder<TransferRecord> importRecord,
      Object itemId)
  {
    StringBuffer sqlCode = new StringBuffer();

    DataSession delete = null;

    try
    {
      sqlCode.append("DELETE FROM ");
      sqlCode.append(logTableName(importRecord.get().getSource()));
      sqlCode.append(" WHERE SYNCHRO_ID=?");

      // The count tracks the placeholders actually written: itemId 42 adds AND ITEM_ID=? and binds
      // 42 second, making the count 2.
      int paramCount = 1;
      if (itemId != null)
      {
        sqlCode.append(" AND ITEM_ID=?");
        paramCount++;
      }

      delete = registry.getEntry(sqlCode.toString(), paramCount);
      delete.setText(1, importRecord.getRowId());

      if (paramCount > 1)
      {
        delete.setText(2, itemId);
      }

      delete.getRowCount();
    }
    finally
    {
      if (delete != null)
      {
        delete.commit();
      }
    }
  }

  public static void deleteByItemId(ConnectionRegistry registry, ItemHolder<Template> templateId, Object itemId)
  {
    String sqlCode;
    DataSession writer = null;
    try
    {
      sqlCode = "DELETE FROM " + logTableName(templateId);
      // A null item id empties the whole log table with a parameterless DELETE.
      if (itemId == null)
      {
        registry.removeSession(sqlCode);
      }
      else
      {
        writer = registry.getEntry(sqlCode + " WHERE ITEM_ID=?", 1);
        writer.setText(1, itemId);
        writer.getRowCount();

      }
    }
    finally
    {
      if (writer != null)
      {
        writer.commit();
      }
    }
  }

  public ImportStates toEntry()
  {
    return this;
  }
}
