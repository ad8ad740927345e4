/*
 * Acts as the database-backed item store: it upgrades the schema step by step, creates and lists
 * templates, and adds, imports, finds and deletes item rows. Item work goes through ItemRecord,
 * sync runs through SynchroRecord and ItemLog, and labels and conditions through LabelStore and
 * ConditionTable. All calls share the one ConnectionRegistry held in the database field, which
 * close sets to null. Each item-count change is reported through the afterChange hook. A sync run
 * is begun with createRow or beginSync, and the returned holder is then passed to importRecord,
 * insertItems, findRow and listRows.
 */
package com.milerio.inventory.storage;

import com.milerio.commons.datetime.ConversionException;
import com.milerio.commons.datetime.DiscardableEnumeration;
import com.milerio.commons.registry.ConnectionRegistry;
import com.milerio.commons.registry.LazyEnumeration;
import com.milerio.commons.registry.Record;
import com.milerio.inventory.model.ColumnDefinitions;
import com.milerio.inventory.model.ColumnDefinitions.ColumnDefinition;
import com.milerio.inventory.model.Condition;
import com.milerio.inventory.model.ItemSource.ItemHolder;
import com.milerio.inventory.model.ImportStates.ItemLogType;
import com.milerio.inventory.model.ItemLink;
import com.milerio.inventory.model.ItemStore;
import com.milerio.inventory.model.Template;
import com.milerio.inventory.model.TransferRecord;
import com.milerio.inventory.model.TransferRecord.TransferType;
import com.milerio.inventory.model.ValueAccessor;

import java.util.Enumeration;

public class TemplateStore
implements ItemStore {

  /**
   * Applies one upgrade step, then recurses with aVersion + 1, so a call with 6 runs steps 6, 7, 8
   * and 9. Step 9 ends the chain without recursing, so step 10 runs only when it is called with 10
   * directly. Any other value, such as 0 or 11, reaches the default branch. Every error leaves
   * through rethrow unwrapped.
   */
  public static void upgradeSchema(final ConnectionRegistry aRegistry, int aVersion) {
    StringBuffer zBuffer;

    try {
      switch (aVersion) {
        case 1:
          // now in TAB_ITEM1_LOG
          aRegistry.removeSession("ALTER TABLE TAB_ITEM1_LOG ADD COLUMN SYNCHRO_ID INTEGER NULL");
          // Step 2 creates TAB_SYNCHRO, which holds the ids this new column refers to.
          upgradeSchema(aRegistry, aVersion + 1);
          return;

        case 2:
          // new table
          SynchroRecord.createTable(aRegistry);
          upgradeSchema(aRegistry, aVersion + 1);
          return;

        case 3:
          // add TAGS column
          ColumnDefinition zColumn;
          // Takes default column 4 and stores it as a definition of template 1 with type TEXT, so
          // that it matches the TAGS column added to TAB_ITEM1 below.
          zColumn = ColumnDefinitions.defaultColumn(4);

          zBuffer = new StringBuffer();
          zBuffer.append("INSERT INTO TAB_TEMPLATE_COLS VALUES(1,NULL,'");
          zBuffer.append(zColumn.getName());
          zBuffer.append("','");
          zBuffer.append(zColumn.getTitle());
          zBuffer.append("','TEXT',0,0,'");
          zBuffer.append(zColumn.getRole());
          zBuffer.append("')");
          aRegistry.removeSession(zBuffer.toString());

          zBuffer = new StringBuffer();
          // The template's column count is raised by one to match the single definition just
          // inserted.
          zBuffer.append("UPDATE TAB_TEMPLATE SET COL_COUNT=COL_COUNT+1 WHERE _id=1");
          aRegistry.removeSession(zBuffer.toString());

          zBuffer = new StringBuffer();
          zBuffer.append("ALTER TABLE TAB_ITEM1 ADD COLUMN TAGS TEXT NULL");
          aRegistry.removeSession(zBuffer.toString());

          // The label tables for template 1 are created in the same step as the TAGS column.
          LabelStore.createTables(aRegistry, Integer.valueOf(1));
          upgradeSchema(aRegistry, aVersion + 1);
          return;

        case 4:
          //update 
          zBuffer = new StringBuffer();
          zBuffer.append("ALTER TABLE TAB_TEMPLATE ADD COLUMN SQL_ORDER TEXT NULL");
          aRegistry.removeSession(zBuffer.toString());
          upgradeSchema(aRegistry, aVersion + 1);
          return;

        case 5:
          // add new column for list order
          zBuffer = new StringBuffer();
          zBuffer.append("ALTER TABLE ");
          zBuffer.append("TAB_TEMPLATE_COLS");
          zBuffer.append(" ADD COLUMN ");
          zBuffer.append("COL_ORDER");
          // The DEFAULT clause is followed by an explicit UPDATE, so existing rows get COL_ORDER
          // equal to their _id and keep their current list order.
          zBuffer.append(" INTEGER NOT NULL DEFAULT _id");
          aRegistry.removeSession(zBuffer.toString());
          // update
          zBuffer = new StringBuffer();
          zBuffer.append("UPDATE ");
          zBuffer.append("TAB_TEMPLATE_COLS");
          zBuffer.append(" SET ");
          zBuffer.append("COL_ORDER");
          zBuffer.append("=");
          zBuffer.append("_id");
          aRegistry.removeSession(zBuffer.toString());
          upgradeSchema(aRegistry, aVersion + 1);
          return;

        case 6:
          // add new extra columns
          //TAB_TEMPLATE --> DATE_MODIFIED
          zBuffer = new StringBuffer();
          zBuffer.append("ALTER TABLE ");
          zBuffer.append("TAB_TEMPLATE");
          zBuffer.append(" ADD COLUMN ");
          zBuffer.append("DATE_MODIFIED");
          zBuffer.append(" LONG NULL");
          aRegistry.removeSession(zBuffer.toString());
          // add COL_VALUES to TAB_TEMPLATE_COLS
          zBuffer = new StringBuffer();
          zBuffer.append("ALTER TABLE ");
          zBuffer.append("TAB_TEMPLATE_COLS");
          zBuffer.append(" ADD COLUMN ");
          zBuffer.append("COL_VALUES");
          zBuffer.append(" TEXT NULL");
          aRegistry.removeSession(zBuffer.toString());
          // add COL_SYNCHRO to TAB_TEMPLATE_COLS
          zBuffer = new StringBuffer();
          zBuffer.append("ALTER TABLE ");
          zBuffer.append("TAB_TEMPLATE_COLS");
          zBuffer.append(" ADD COLUMN ");
          zBuffer.append("COL_SYNCHRO");
          zBuffer.append(" TEXT NULL");
          aRegistry.removeSession(zBuffer.toString());
          upgradeSchema(aRegistry, aVersion + 1);
          return;

        case 7:
          // SUBQUANTITY -> QUANTITY
          zBuffer = new StringBuffer();
          zBuffer.append("UPDATE ");
          zBuffer.append("TAB_TEMPLATE_COLS");
          zBuffer.append(" SET ");
          // Definitions typed SUB_QUANTITY become QUANTITY with field GENERIC. Because their field
          // becomes GENERIC here, the next update does not match them again.
          zBuffer.append("COL_TYPE").append("='QUANTITY',");
          zBuffer.append("COL_FIELD").append("='GENERIC' WHERE ");
          zBuffer.append("COL_TYPE").append("='SUB_QUANTITY'");
          aRegistry.removeSession(zBuffer.toString());

          // QUANTITY -> GENERIC
          zBuffer = new StringBuffer();
          zBuffer.append("UPDATE ");
          zBuffer.append("TAB_TEMPLATE_COLS");
          zBuffer.append(" SET ");
          // Definitions whose field is QUANTITY keep the QUANTITY type but are given the GENERIC
          // field.
          zBuffer.append("COL_TYPE").append("='QUANTITY',");
          zBuffer.append("COL_FIELD").append("='GENERIC' WHERE ");
          zBuffer.append("COL_FIELD").append("='QUANTITY'");
          aRegistry.removeSession(zBuffer.toString());

          // create COL3 for TOTAL_QUANTITY
          zBuffer = new StringBuffer();
          zBuffer.append("ALTER TABLE ");
          zBuffer.append("TAB_ITEM1");
          zBuffer.append(" ADD COLUMN COL3 DECIMAL");
          aRegistry.removeSession(zBuffer.toString());

          // migrate values to COL3
          zBuffer = new StringBuffer();
          zBuffer.append("UPDATE ");
          zBuffer.append("TAB_ITEM1");
          // Copies every item's QUANTITY into the new COL3, which the TOTAL_QUANTITY definition
          // below describes.
          zBuffer.append(" SET COL3=QUANTITY");
          aRegistry.removeSession(zBuffer.toString());

          // add new column definition
          zBuffer = new StringBuffer();
          // The eleven values match the table's columns at this point, after steps 5 and 6. The
          // three ALTERs below must come after this insert, or the value count would no longer
          // match.
          zBuffer.append("INSERT INTO TAB_TEMPLATE_COLS VALUES (");
          zBuffer.append("1"); // TEMPLATE_ID
          zBuffer.append(",NULL");
          zBuffer.append(",'").append("Total quantity").append("'");
          zBuffer.append(",'").append("Total quantity").append("'");
          zBuffer.append(",'").append("DECIMAL").append("'");
          zBuffer.append(",0");
          zBuffer.append(",1");
          zBuffer.append(",'").append("TOTAL_QUANTITY").append("'");
          // The order is the current row count of TAB_TEMPLATE_COLS.
          zBuffer.append(",(SELECT COUNT(*) FROM TAB_TEMPLATE_COLS)"); // ORDER
          zBuffer.append(",NULL"); // VALUES
          zBuffer.append(",NULL"); // SYNCHRO
          zBuffer.append(")");
          aRegistry.removeSession(zBuffer.toString());

          // add new columns to template
          zBuffer = new StringBuffer();
          zBuffer.append("ALTER TABLE ");
          zBuffer.append("TAB_TEMPLATE_COLS");
          zBuffer.append(" ADD COLUMN COL_DEFAULT      TEXT    NULL");
          aRegistry.removeSession(zBuffer.toString());
          zBuffer = new StringBuffer();
          zBuffer.append("ALTER TABLE ");
          zBuffer.append("TAB_TEMPLATE_COLS");
          zBuffer.append(" ADD COLUMN COL_DEFAULT_TYPE INTEGER NULL");
          aRegistry.removeSession(zBuffer.toString());
          zBuffer = new StringBuffer();
          zBuffer.append("ALTER TABLE ");
          zBuffer.append("TAB_TEMPLATE_COLS");
          zBuffer.append(" ADD COLUMN COL_COLOR        TEXT    NULL");
          aRegistry.removeSession(zBuffer.toString());

          // set default values
          zBuffer = new StringBuffer();
          zBuffer.append("UPDATE ");
          zBuffer.append("TAB_TEMPLATE_COLS");
          zBuffer.append(" SET ");
          zBuffer.append("COL_DEFAULT").append("='1' ");
          zBuffer.append("WHERE ").append("COL_TYPE").append("='");
          zBuffer.append("QUANTITY").append("'");
          aRegistry.removeSession(zBuffer.toString());

          // clean up log entries
          zBuffer = new StringBuffer();
          // Empties TAB_ITEM1_LOG completely, for every sync run.
          zBuffer.append("DELETE FROM TAB_ITEM1_LOG");
          aRegistry.removeSession(zBuffer.toString());

          upgradeSchema(aRegistry, aVersion + 1);
          return;

        case 8:
          // create condition table
          ConditionTable.createTableById(aRegistry, 1L);

          // create CHECKS_STATE-column
          zBuffer = new StringBuffer();
          zBuffer.append("ALTER TABLE ");
          zBuffer.append("TAB_ITEM1");
          zBuffer.append(" ADD COLUMN CHECKS_STATE INTEGER NULL");
          aRegistry.removeSession(zBuffer.toString());

          // add new column definition
          zBuffer = new StringBuffer();
          // Fourteen values here, because step 7 added COL_DEFAULT, COL_DEFAULT_TYPE and COL_COLOR
          // after its own eleven-value insert.
          zBuffer.append("INSERT INTO TAB_TEMPLATE_COLS VALUES (");
          zBuffer.append("1"); // TEMPLATE_ID
          zBuffer.append(",NULL");
          zBuffer.append(",'_Checks'");
          zBuffer.append(",'").append("Checks state").append("'");
          zBuffer.append(",'").append("INTEGER").append("'");
          zBuffer.append(",0");
          zBuffer.append(",1");
          zBuffer.append(",'").append("CHECKS_STATE").append("'");
          zBuffer.append(",9"); // ORDER
          zBuffer.append(",NULL"); // VALUES
          zBuffer.append(",NULL"); // SYNCHRO
          zBuffer.append(",NULL"); // DEFAULT
          zBuffer.append(",0"); // DEFAULT_TYPE
          zBuffer.append(",NULL"); // COLOR
          zBuffer.append(")");
          aRegistry.removeSession(zBuffer.toString());

          zBuffer = new StringBuffer();
          zBuffer.append("UPDATE ").append("TAB_TEMPLATE").append(" SET ");
          zBuffer.append("COL_COUNT").append("=");
          // Sets COL_COUNT of template 1 to the number of rows in the whole TAB_TEMPLATE_COLS
          // table.
          zBuffer.append("(SELECT COUNT(*) FROM ").append("TAB_TEMPLATE_COLS").append(") ");
          zBuffer.append("WHERE ").append("_id").append("=");
          zBuffer.append("1");
          aRegistry.removeSession(zBuffer.toString());

          upgradeSchema(aRegistry, aVersion + 1);
          return;

        case 9:
          // add common conditions
          ConditionTable.insertMissingCommonConditions(aRegistry);

          // add item conditions
          ConditionTable.insertMissingItemConditions(aRegistry);
          return;

        case 10:
          // Builds the template tables and TAB_SYNCHRO directly, without running the earlier
          // steps.
          TemplateRecord.createTables(aRegistry);

          // create TAB_SYNCHRO
          SynchroRecord.createTable(aRegistry);
          return;

        default:
          throw new Exception("Unsupported version " + aVersion);
      }
    }
    catch (Throwable zError) {
      // The call is written as a throw so that the compiler treats this path as ending here, while
      // the original Throwable is what actually propagates.
      throw rethrow(zError);
    }
  }

  /**
   * Passed as the item name to every ItemRecord save and insert made by this store.
   */
  private String itemName;
  /**
   * The registry shared by all operations; close sets it to null.
   */
  private ConnectionRegistry database;

  public TemplateStore(final ConnectionRegistry aDatabase) {
    super();

    database = aDatabase;
  }

  protected void setDatabase(final ConnectionRegistry aDatabase) {
    this.database = aDatabase;
  }

  /**
   * @return the database
   */
  public ConnectionRegistry getDatabase() {
    return this.database;
  }

  /**
   * The field is cleared in a finally block, so it is null even when flush throws, and a second
   * close does nothing.
   */
  public void close() {
    ConnectionRegistry zDatabase;
    zDatabase = this.database;
    if (zDatabase != null) {
      try {
        zDatabase.flush();
      }
      finally {
        this.database = null;
      }
    }
  }

  @Override
  public int size(ItemHolder<Template> aTable) {
    return ItemRecord.countRows(this.database, aTable, null);
  }

  public ItemRecord addRecord(ItemHolder<Template> aTable,
      ValueAccessor aValues, Condition aFlag, Object aKey)
      throws Exception {
    ItemRecord zItem;

    zItem = ItemRecord.save(database,
        aTable,
        aValues,
        aFlag,
        aKey,
        this.itemName,
        resolveKey(aTable),
        TransferType.MANUAL);

    // A null key means a new row, so the count changes by 1; with a key, an existing row is
    // replaced and the change is 0.
    afterChange(aTable,
        aKey == null ? 1 : 0,
        true);
    return zItem;
  }

  /**
   * Saves the row with the sync run's transfer type instead of MANUAL, then writes an ItemLog
   * entry under the sync from the saved item's key, modification time, status and description.
   */
  public ItemRecord importRecord(ItemHolder<TransferRecord> aSync,
      ValueAccessor aValues, Condition aFlag, Object aKey)
      throws Exception {
    ItemHolder<Template> zTable;
    ItemRecord zItem;

    // The target template comes from the sync run, so callers pass only the sync holder.
    zTable = aSync.get().getSource();

    zItem = ItemRecord.save(database,
        zTable,
        aValues,
        aFlag,
        aKey,
        this.itemName,
        resolveKey(zTable),
        aSync.get().getType());

    ItemLog.insertEntry(database,
        aSync,
        zItem.getKey(),
        zItem.getLastModified(),
        zItem.status,
        zItem.getDescription());

    afterChange(zTable,
        aKey == null ? 1 : 0,
        true);
    return zItem;
  }

  @Override
  public int insertItems(ItemHolder<TransferRecord> aSync, Enumeration<ItemLink> aValues)
      throws Exception {
    ItemHolder<Template> zTable;
    int zCount;

    zTable = aSync.get().getSource();

    // insert
    zCount = ItemRecord.insertAll(database,
        zTable,
        aValues,
        itemName,
        defaultVersion(),
        aSync.get().getType());

    // The number of rows actually inserted is reported, for example 0 when the enumeration is
    // empty.
    afterChange(zTable,
        zCount,
        true);
    return zCount;
  }

  @Override
  public boolean removeItem(ItemHolder<Template> aTable, Object aId) {
    boolean zResult;

    zResult = ItemRecord.deleteById(database,
        aTable,
        aId);

    // A successful delete reduces the count by 1; a miss reports 0.
    afterChange(aTable,
        zResult ? -1 : 0,
        true);
    return zResult;
  }

  public long updateQuantity(ItemHolder<Template> aTable, Object aKey, int aType,
      double aValue, double aRange, boolean aUpdate) throws ConversionException {
    return ItemRecord.updateQuantity(database,
        aTable,
        aKey,
        aType,
        aValue,
        aRange,
        aUpdate);
  }

  public ItemHolder<ValueAccessor> findItemById(ItemHolder<Template> aTable, Object aId) throws Exception {
    Record zRecords;
    ItemRecord zItem;

    zRecords = ItemRecord.findById(database,
        aTable,
        aId,
        null);
    // The ItemRecord is built from the current row before the result is closed; with no row, the
    // result is still closed and null is returned.
    zItem = zRecords.hasNext()
        ? new ItemRecord(this.asInstance(aTable), zRecords, false)
        : null;
    zRecords.close();

    return zItem;
  }

  public ItemHolder<ValueAccessor> findItemByKey(ItemHolder<Template> aTable, Object aId, boolean aActive)
      throws Exception {
    Record zRecords;
    ItemRecord zItem;

    zRecords = ItemRecord.findByKey(database,
        aTable,
        aId,
        null);
    // Same as findItemById, but the key lookup and aActive are passed on to the ItemRecord.
    zItem = zRecords.hasNext()
        ? new ItemRecord(this.asInstance(aTable), zRecords, aActive)
        : null;
    zRecords.close();

    return zItem;
  }

  @Override
  public void flush() {
    this.database.open();
  }

  @Override
  public void refresh() {
    this.database.closeAll();
  }

  /**
   * create a new Enumeration over the items of the template
   * 
   * @see com.milerio.inventory.model.ItemStore#browse(ItemHolder)
   */
  public LazyEnumeration<ItemHolder<ValueAccessor>> browse(ItemHolder<Template> aSource)
      throws Exception {
    TemplateRecord zTemplate;
    Record zRecords;

    // asInstance rejects null and any holder that is not a TemplateRecord, because the order
    // clause and ItemRecord need the concrete type.
    zTemplate = this.asInstance(aSource);
    zRecords = ItemRecord.findAll(database,
        zTemplate,
        null,
        null,
        zTemplate.getOrderClause());

    // The ItemRecord is a prototype, built without a row, that the lazy enumeration uses for each
    // row it reads.
    return new LazyEnumeration<ItemHolder<ValueAccessor>>(zRecords, new ItemRecord(zTemplate, true));
  }

  @Override
  public void remove(ItemHolder<Template> aTable) {
    TemplateRecord zTable;

    // This method casts directly instead of calling asInstance, so a holder of another type fails
    // with ClassCastException.
    zTable = (TemplateRecord) aTable;

    // Deletes items, then labels, then field conditions, and reports the change with stored set to
    // false.
    ItemRecord.deleteAll(this.database,
        zTable);

    LabelStore.deleteAll(this.database,
        zTable);

    ConditionTable.clearFieldConditions(this.database,
        zTable);

    afterChange(zTable,
        0,
        false);
  }

  public LazyEnumeration<ItemHolder<Template>> listAll() {
    return TemplateRecord.query(this.database);
  }

  @Override
  public LazyEnumeration<ItemHolder<Template>> listTables() {
    return listAll();
  }

  @Override
  public LazyEnumeration<ItemHolder<ValueAccessor>> listItems(ItemHolder<Template> aSource) throws Exception {
    return browse(aSource);
  }

  @Override
  public Condition conditionOf(ItemHolder<Template> aTable, ItemHolder<ValueAccessor> aColumn)
      throws ConversionException {
    return ConditionTable.loadConditions(database,
        (TemplateRecord) aTable,
        aColumn.getRowId());
  }

  @Override
  public ItemHolder<Template> openTable(String aName) {
    LazyEnumeration<ItemHolder<Template>> zContent;
    ItemHolder<Template> zResult;

    zResult = null;
    zContent = TemplateRecord.query(this.database);

    // Scans templates in query order and stops at the first exact, case-sensitive name match; with
    // no match it returns null.
    while (zResult == null && zContent.hasMoreElements()) {
      zResult = zContent.nextElement();
      if (!zResult.get().getName().equals(aName)) {
        zResult = null;
      }
    }
    // Releases whatever the scan left unread, whether it stopped early or read to the end.
    zContent.discardRemaining();

    return zResult;
  }

  /**
   * @see com.milerio.inventory.model.ItemStore#addItem(ItemHolder, ValueAccessor, Condition, Object)
   */
  @Override
  public ItemRecord addItem(ItemHolder<Template> aTable,
      ValueAccessor aValues, Condition aFlag, Object aKey)
      throws Exception {
    return addRecord(aTable,
                     aValues,
                     aFlag,
                     aKey);
  }

  @Override
  public ItemRecord updateRow(ItemHolder<TransferRecord> aSync,
      ValueAccessor aValues, Condition aFlag, Object aKey)
      throws Exception {
    return importRecord(aSync,
                        aValues,
                        aFlag,
                        aKey);
  }

  public TemplateRecord newInstance(Template aInfo, Object aKey) throws Exception {
    return TemplateRecord.save(this.database,
                               aInfo,
                               aKey);
  }

  @Override
  @SuppressWarnings("rawtypes")
  public ItemHolder register(Template aInfo, Object aKey) throws Exception {
    return newInstance(aInfo, aKey);
  }

  /**
   * A hook for subclasses; the base returns null, and that value is passed to ItemRecord.save.
   */
  protected Integer resolveKey(ItemHolder<Template> aTemplate) {
    return null;
  }

  /**
   * A hook for subclasses, called after each change with the row delta and whether the change was
   * a store or a removal.
   */
  protected void afterChange(ItemHolder<Template> aSource, int aCount, boolean aStored) {
    // do nothing
  }

  /**
   * Passed to ItemRecord.insertAll by insertItems; subclasses may override it.
   */
  public int defaultVersion() {
    return -1;
  }

  /**
   * @see com.milerio.inventory.model.ItemStore#createRow(ItemHolder, String, TransferType)
   */
  @Override
  public ItemHolder<TransferRecord> createRow(ItemHolder<Template> aSource,
      String aInfo, TransferType aType) throws Exception {
    ItemHolder<TransferRecord> zSync;

    zSync = SynchroRecord.insertSync(this.database,
        aSource,
        aInfo,
        aType);

    // Only IMPORT and EXPORT runs get a FLAGGED log event; other transfer types create just the
    // TAB_SYNCHRO row.
    if (aType == TransferType.IMPORT || aType == TransferType.EXPORT) {
      ItemLog.logEvent(this.database,
          zSync,
          ItemLogType.FLAGGED);
    }

    return zSync;
  }

  /**
   * @see com.milerio.inventory.model.ItemStore#findRow(ItemHolder, Object, boolean)
   */
  @Override
  public ItemHolder<ValueAccessor> findRow(ItemHolder<TransferRecord> aSync, Object aKey, boolean aIdx) {
    ItemHolder<ValueAccessor> zItem;
    TransferType zType;

    zItem = ItemRecord.findLocalItem(database,
        aSync,
        aKey,
        aIdx);

    zType = aSync.get().getType();
    // For IMPORT and EXPORT runs, finding a local item removes that item's log entries under this
    // sync run.
    if (zItem != null && (zType == TransferType.IMPORT || zType == TransferType.EXPORT)) {
      ItemLog.deleteBySynchroId(this.database,
          aSync,
          zItem.getRowId());
    }

    return zItem;
  }

  /**
   * @see com.milerio.inventory.model.ItemStore#listRows(ItemHolder, Boolean)
   */
  @Override
  public DiscardableEnumeration<ItemHolder<ValueAccessor>> listRows(ItemHolder<TransferRecord> aParameter, Boolean aForExport) {
    Record zList;
    TemplateRecord zSource;

    // The cast requires the sync run's source to be a TemplateRecord; the changed rows are then
    // read lazily through an ItemRecord prototype.
    zSource = (TemplateRecord) aParameter.get().getSource();
    zList = ItemRecord.queryChanged(database, aParameter, aForExport);
    return new LazyEnumeration<ItemHolder<ValueAccessor>>(zList, new ItemRecord(zSource, true));
  }

  public ItemHolder<TransferRecord> beginSync(ItemHolder<Template> aTable, TransferType aOption)
      throws Exception {
    Record zContent;
    ItemHolder<TransferRecord> zResult;

    zContent = SynchroRecord.findLatestSync(this.database, aTable, aOption);

    // Only the newest matching run is read, because findLatestSync sorts by _id descending; with
    // no row the result is null. The Record is closed on both paths.
    zResult = zContent.hasNext() ? SynchroRecord.readSync(zContent, aTable) : null;
    zContent.close();
    return zResult;
  }

  public LabelStore saveLabel(ItemHolder<Template> aSource, String aPrefix, Long aKey)
      throws Exception {
    return LabelStore.findOrCreate(this.database,
        aSource,
        aPrefix,
        aKey);
  }

  public boolean deleteLabel(ItemHolder<Template> aSource, Object aKey) {
    return LabelStore.deleteLabel(this.database,
        aSource,
        aKey);
  }

  private TemplateRecord asInstance(ItemHolder<Template> aItem)
      throws Exception {
    if (aItem == null || !(aItem instanceof TemplateRecord)) {
      throw new Exception("Invalid template instance: " + aItem);
    }

    return (TemplateRecord) aItem;
  }

  // passes a checked exception on without declaring it
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrow(Throwable aError) throws T {
    throw (T) aError;
  }
}
