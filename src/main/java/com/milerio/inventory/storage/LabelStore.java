/*
 * Stores text labels per template in two tables, one of _id and LABEL and one linking ID_LABEL to
 * ID_ITEM. Static methods find or create labels, delete labels or links, link an item to labels,
 * and return Record cursors over labels. Query methods commit their session only when no cursor
 * was obtained, leaving a returned cursor to the caller, as labelNamesFor shows by closing it.
 * Instances hold one label read from a cursor and whether findOrCreate had to write it.
 */
package com.milerio.inventory.storage;

import com.milerio.commons.registry.ConnectionRegistry;
import com.milerio.commons.registry.DataSession;
import com.milerio.commons.registry.Record;
import com.milerio.commons.registry.LazyEnumeration.Loader;
import com.milerio.inventory.model.ItemLabel;
import com.milerio.inventory.model.Label;
import com.milerio.inventory.model.Template;
import com.milerio.inventory.model.ValueAccessor;
import com.milerio.inventory.model.ItemSource.ItemHolder;

public class LabelStore extends ItemLabel implements Loader
{
  /**
   * True only when findOrCreate found no row with the label text.
   */
  private boolean created;

  @Override
  public Object load(Record cursor)
  {
    return fillFromCursor(cursor);
  }

  /**
   * A holder contributes its row id, any other object its text: a holder with row id 3 and the
   * Long 3 both give TAB_LABELS3.
   */
  protected static String labelTableName(Object templateId)
  {
    return "TAB_LABELS"
        + (!(templateId instanceof ItemHolder) ? templateId : ((ItemHolder<Template>) templateId).getRowId());
  }

  /**
   * Same naming rule: row id 3 gives TAB_ITEMLABELS3.
   */
  protected static String itemLabelTableName(Object templateId)
  {
    return "TAB_ITEMLABELS"
        + (!(templateId instanceof ItemHolder) ? templateId : ((ItemHolder<Template>) templateId).getRowId());
  }

  /**
   * The link table declares no key or uniqueness, so pairs are kept exactly as inserted.
   */
  protected static void createTables(ConnectionRegistry registry, Object templateId)
  {
    StringBuffer sqlCode = new StringBuffer();

    sqlCode.append("CREATE TABLE " + labelTableName(templateId));
    sqlCode.append("(_id   INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT");
    sqlCode.append(",LABEL TEXT NOT NULL");
    sqlCode.append(")");

    registry.removeSession(sqlCode.toString());

    sqlCode.delete(0, sqlCode.length());
    sqlCode.append("CREATE TABLE " + itemLabelTableName(templateId));
    sqlCode.append("(ID_LABEL INTEGER NOT NULL");
    sqlCode.append(",ID_ITEM  INTEGER NOT NULL");
    sqlCode.append(")");

    registry.removeSession(sqlCode.toString());
  }

  /**
   * An existing row with the exact text wins and its _id replaces the passed id. Otherwise a null
   * id inserts a new row and takes its position as id, while a given id renames that row: label
   * red missing with id 5 updates row 5 and returns row id 5.
   */
  public static LabelStore findOrCreate(ConnectionRegistry registry, ItemHolder<Template> template, String label,
      Long id) throws Exception
  {
    String labelTableName = labelTableName(template);
    boolean exists = false;
    DataSession session = null;

    try
    {
      /*
       * Search in table for given label.
       */
      session = registry.getEntry("SELECT _id FROM " + labelTableName + " WHERE LABEL=?", 1);

      session.setValue(1, label);

      Record cursor = session.getCurrentRecord();

      if (cursor.hasNext())
      {
        exists = true;
        id = cursor.getLong(1).longValue();
      }
      // Nulling after commit keeps the finally block from committing this lookup session again.
      cursor.close();
      session.commit();
      session = null;

      if (!exists)
      {
        /*
         * New label. Then add a new record.
         */
        if (id == null)
        {
          session = registry.getEntry("INSERT INTO " + labelTableName + " VALUES(NULL,?)", 1);
          session.setValue(1, label);

          // Get last row id of new inserted record:
          id = session.getPosition();

        }
        else
        {
          /*
           * Extra label. Then only update the text:
           */
          session = registry.getEntry("UPDATE " + labelTableName + " SET LABEL=? WHERE _id=?", 2);
          session.setValue(1, label);
          session.setText(2, id);
          session.getRowCount();

        }
      }

    }
    finally
    {
      if (session != null)
      {
        session.commit();
        session = null;
      }
    }
    // isNew is true on both the insert and the rename path, since it only records that the text
    // was not found.
    return new LabelStore(id, label, !exists);
  }

  // Delete all associates of label from "item" x "label" table

  public static boolean deleteLabel(ConnectionRegistry registry, ItemHolder<Template> templateId, Object labelRowId)
  {
    // Removes the label row, committing that session before opening the next, then all links to
    // it; returns true whenever no exception escapes.
    DataSession delete = null;
    String labelTableName = labelTableName(templateId);
    String itemLabelTableName = itemLabelTableName(templateId);

    try
    {
      /*
       * Delete label from table.
       */
      delete = registry.getEntry("DELETE FROM " + labelTableName + " WHERE _id=?", 1);
      delete.setText(1, labelRowId);
      delete.begin();
      delete.commit();
      delete = null;

      /*
       * Delete links to label from table.
       */
      delete = registry.getEntry("DELETE FROM " + itemLabelTableName + " WHERE ID_LABEL=?", 1);
      delete.setText(1, labelRowId);
      delete.begin();
      return true;
    }
    finally
    {
      if (delete != null)
      {
        delete.commit();
        delete = null;
      }
    }
  }// deleteLabel

  /**
   * The value passed as labelRowId is bound to ID_ITEM, so all links of that item go while the
   * labels stay; the result is always true.
   */
  public static boolean deleteLinksForItem(ConnectionRegistry registry, ItemHolder<Template> templateId,
      Object labelRowId)
  {
    DataSession delete = null;
    boolean result = true;
    try
    {
      delete = registry.getEntry("DELETE FROM " + itemLabelTableName(templateId) + " WHERE ID_ITEM=?", 1);
      delete.setText(1, labelRowId);
      delete.begin();
    }
    catch (Exception e)
    {
      throw e;
    }
    finally
    {
      if (delete != null)
      {
        delete.commit();
      }
    }

    return result;
  }

  /**
   * Clears only the link table; labels remain.
   */
  public static boolean deleteAll(ConnectionRegistry registry, ItemHolder<Template> templateId)
  {
    String itemLabelTableName = itemLabelTableName(templateId);

    registry.removeSession("DELETE FROM " + itemLabelTableName);

    return true;
  }

  /**
   * A null item row id returns every label ordered by text and ignores sorted; otherwise only the
   * item's labels, ordered only when sorted is true. Columns are _id, LABEL either way.
   */
  public static Record queryLabelsForItem(ConnectionRegistry registry, ItemHolder<Template> templateId,
      Object itemRowId, boolean sorted)
  {
    String labelTableName = labelTableName(templateId);
    String itemLabelTableName = itemLabelTableName(templateId);
    StringBuffer sqlCode;
    DataSession select = null;
    Record cursor = null;

    try
    {
      if (itemRowId == null)
      {
        cursor = registry.openSession("SELECT _id,LABEL FROM " + labelTableName + " ORDER BY LABEL");
      }
      else
      {
        sqlCode = new StringBuffer();
        sqlCode.append("SELECT L._id,L.LABEL");
        sqlCode.append(" FROM " + labelTableName + " L");
        sqlCode.append("," + itemLabelTableName + " IL");
        sqlCode.append(" WHERE L._id=IL.ID_LABEL AND IL.ID_ITEM=?");

        if (sorted)
        {
          sqlCode.append(" ORDER BY LABEL");
        }

        select = registry.getEntry(sqlCode.toString(), 1);
        select.setText(1, itemRowId);
        cursor = select.getCurrentRecord();
      }
    }
    catch (Exception e)
    {
      throw e;
    }
    finally
    {
      // Committed here only if no cursor came back; an obtained cursor is handed over open.
      if (cursor == null && select != null)
      {
        select.commit();
        select = null;
      }
    }

    return cursor;
  }// queryLabelsForItem

  public static Record queryLabelsByIds(ConnectionRegistry registry, ItemHolder<Template> templateId,
      String labelRowIds)
  {
    String labelTableName = labelTableName(templateId);
    StringBuffer sqlCode;
    DataSession select = null;
    Record cursor = null;

    try
    {
      sqlCode = new StringBuffer();
      sqlCode.append("SELECT _id,LABEL");
      sqlCode.append(" FROM " + labelTableName);
      // A null or empty id string selects every label.
      if (labelRowIds != null && labelRowIds.length() > 0)
      {
        sqlCode.append(" WHERE _id IN (" + toIdList(labelRowIds) + ")");
      }

      sqlCode.append(" ORDER BY LABEL");

      select = registry.getEntry(sqlCode.toString(), 0);
      cursor = select.getCurrentRecord();
    }
    catch (Exception e)
    {
      throw e;
    }
    finally
    {
      if (cursor == null && select != null)
      {
        select.commit();
        select = null;
      }
    }

    return cursor;
  }

  /**
   * Trims and parses each part as a long, so only numbers reach the IN list: "3, 8," gives "3,8"
   * since split drops trailing empty parts, while "3,,8" throws NumberFormatException before any
   * SQL runs.
   */
  private static String toIdList(String rowIds)
  {
    StringBuffer list = new StringBuffer();
    for (String part : rowIds.split(","))
    {
      list.append(list.length() == 0 ? "" : ",").append(Long.parseLong(part.trim()));
    }
    return list.toString();
  }

  /**
   * Labels a and b give "a; b" in unsorted order; an item without labels yields null, not an empty
   * string.
   */
  public static String labelNamesFor(ConnectionRegistry registry, ItemHolder<Template> templateId, Object itemRowId)
  {
    Record cursor = queryLabelsForItem(registry, templateId, itemRowId, false);
    StringBuffer result = new StringBuffer();
    String list = null;

    if (cursor.hasNext())
    {
      do
      {
        // cursor: _id LABEL
        result.append(result.length() == 0 ? "" : "; ").append(cursor.getString(2));
      }
      while (cursor.hasNext());
      list = result.toString();
    }
    cursor.close();

    return list;
  }

  public static Record queryLabelsWithCounts(ConnectionRegistry registry, ItemHolder<Template> templateId)
  {
    StringBuffer sqlCode;
    Record cursor = null;
    DataSession select = null;
    try
    {
      sqlCode = new StringBuffer();
      sqlCode.append("SELECT _id,LABEL");
      // _id in the subquery resolves to the outer label table because the link table lacks that
      // column; unlinked labels count 0.
      sqlCode.append(",(SELECT COUNT(*) FROM " + itemLabelTableName(templateId) + " WHERE ID_LABEL=_id) AS ITEMS");
      sqlCode.append(" FROM " + labelTableName(templateId));
      sqlCode.append(" ORDER BY LABEL");
      select = registry.getEntry(sqlCode.toString(), 0);
      cursor = select.getCurrentRecord();
    }
    catch (Exception e)
    {
      throw e;
    }
    finally
    {
      if (cursor == null && select != null)
      {
        select.commit();
        select = null;
      }
    }

    return cursor;
  }

  /**
   * With replaceOld the item's links are deleted and committed before any insert. One insert
   * session is then reused per element, bound label id first to match the link columns; holders
   * give their row id. A null list skips inserting.
   */
  public static void linkItems(ConnectionRegistry registry, ItemHolder<Template> templateId,
      ItemHolder<ValueAccessor> itemRowId, Object[] listOfLabelRowIds, boolean replaceOld)
  {
    String itemLabelTableName = itemLabelTableName(templateId);
    DataSession insert = null;

    try
    {
      if (replaceOld)
      {
        try
        {
          insert = registry.getEntry("DELETE FROM " + itemLabelTableName + " WHERE ID_ITEM=?", 1);
          insert.setText(1, itemRowId.getRowId());
          insert.begin();
        }
        finally
        {
          if (insert != null)
          {
            insert.commit();
            insert = null;
          }
        }
      }

      if (listOfLabelRowIds != null)
      {
        insert = registry.getEntry("INSERT INTO " + itemLabelTableName + " VALUES(?,?)", 2);
        for (int i = 0; i < listOfLabelRowIds.length; i++)
        {
          Object labelRowId = listOfLabelRowIds[i];

          if (listOfLabelRowIds[i] instanceof ItemHolder<?>)
          {
            labelRowId = ((ItemHolder<?>) labelRowId).getRowId();
          }

          insert.setText(1, labelRowId);
          insert.setText(2, itemRowId.getRowId());
          insert.begin();
        }

      }

    }
    finally
    {
      if (insert != null)
      {
        insert.commit();
        insert = null;
      }
    }
  }

  /**
   * Long as is, other Numbers by longValue (Double 4.7 gives 4), else parsed text ("12" gives 12);
   * null throws NullPointerException at toString.
   */
  public static long toRowId(Object labelArg)
  {
    long labelRowId = 0;
    if (labelArg instanceof ItemHolder<?>)
    {
      labelArg = ((ItemHolder<?>) labelArg).getRowId();
    }

    if (labelArg instanceof Long)
    {
      labelRowId = ((Long) labelArg).longValue();
    }
    else if (labelArg instanceof Number)
    {
      labelRowId = ((Number) labelArg).longValue();
    }
    else
    {
      labelRowId = Long.parseLong(labelArg.toString());
    }

    return labelRowId;
  }

  /**
   * Null or empty input returns null, not an empty array.
   */
  public static long[] toRowIds(Object[] labels)
  {
    long[] labelRowIds = null;

    if (labels != null && labels.length != 0)
    {
      labelRowIds = new long[labels.length];
      for (int i = 0; i < labels.length; i++)
      {
        labelRowIds[i] = toRowId(labels[i]);
      }

    }
    return labelRowIds;
  }

  /**
   * Row id and text stay null until fillFromCursor sets them.
   */
  public LabelStore()
  {
    super(null, null);
    created = false;
  }// new

  protected LabelStore(long rowId, String label, boolean created)
  {
    super(rowId, label);
    this.created = created;
  }

  /**
   * The first two columns are read as _id and LABEL, the order every query here returns.
   */
  public ItemHolder<Label> fillFromCursor(Record cursor)
  {
    this.rowId = cursor.getLong(1);
    this.text = cursor.getString(2);

    return this;
  }// fillFromCursor

  public boolean isNew()
  {
    return created;
  }

  /**
   * Null for an instance not yet filled.
   */
  @Override
  public String toString()
  {
    return text;
  }

}
