package com.milerio.inventory.android.storage;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;

import com.milerio.android.db.SqliteConnection;
import com.milerio.commons.registry.CountedRecord;
import com.milerio.commons.registry.Record;
import com.milerio.inventory.android.ApplicationInventory;
import com.milerio.inventory.android.InventoryList;
import com.milerio.inventory.android.view.TemplateFormView;
import com.milerio.inventory.model.Condition;
import com.milerio.inventory.model.ConditionBuilder;
import com.milerio.inventory.model.ItemLabel;
import com.milerio.inventory.model.ItemSource.ItemHolder;
import com.milerio.inventory.model.Label;
import com.milerio.inventory.model.Template;
import com.milerio.inventory.model.TransferRecord;
import com.milerio.inventory.model.ValueAccessor;
import com.milerio.inventory.storage.ConditionTable;
import com.milerio.inventory.storage.ItemRecord;
import com.milerio.inventory.storage.LabelStore;

/**
 * Controller to save and retrieve data from a template.
 */
public class TemplateFormController extends DatabaseSession implements TemplateFormView.RowKeyValidator {

    /**
     * Its keyPart2() value bounds how many items the session may hold; a negative value means no
     * bound.
     */
    private ApplicationInventory application;

    private InventoryTemplate session;

    /**
     * Cached item count; null means unknown and forces a database count on the next read.
     * Subclasses may read and reset it.
     */
    protected Integer itemCount;

    /**
     * Cached label count; null means unknown. Adjusted in place on label save and delete so the
     * database is not queried again.
     */
    private Integer labelCount;

    /**
     * Constructs a controller for the given activity.
     * 
     * @param activity
     *            activity owning the controller.
     */
    public TemplateFormController(Activity activity) {
        super(activity);
        application = (ApplicationInventory) activity.getApplication();
        session = InventoryTemplate.getInstance(activity);
        itemCount = null;
        labelCount = null;
    }

    /**
     * Creates the storage for <code>template</code>.
     * 
     * @param template
     *            template to register.
     * @return the created template table.
     * @throws Exception
     *             on error while creating the table.
     */
    @Override
    public ItemHolder register(Template template, Object newName) throws Exception {
        return createTable(template, newName);
    }

    /**
     * @see com.milerio.inventory.android.storage.DatabaseSession#afterChange(ItemHolder, int, boolean)
     */
    @Override
    protected void afterChange(ItemHolder<Template> template, int step, boolean updated) {
        // With no cached count, the database is counted rather than trusting the step.
        if (itemCount == null) {
            itemCount = getItemCount();
        } else if (updated) {
            itemCount = Integer.valueOf(itemCount.intValue() + step);
        } else {
            itemCount = Integer.valueOf(step);
        }
    }

    /**
     * @see com.milerio.inventory.storage.TemplateStore#resolveKey(ItemHolder)
     */
    @Override
    protected Integer resolveKey(ItemHolder<Template> template) {
        // A negative maximum disables the limit, so null tells the caller there is no cap.
        final int maxItems = application.keyPart2();
        if (maxItems < 0) {
            return null;
        }
        // Null while there is still room; otherwise the maximum is returned. With a maximum of 50,
        // 49 stored items give null and 50 give 50.
        return getItemCount() < maxItems ? null : Integer.valueOf(maxItems);
    }

    /**
     * The edition's item limit also bounds bulk inserts.
     */
    @Override
    public int defaultVersion() {
        return application.keyPart2();
    }

    /**
     * Returns the <code>replaced</code> flag, clearing it if <code>test</code> is set.
     */
    public boolean consumeFlag(boolean test) {
        // The value is read before it is cleared, so a call with test set still reports a pending
        // replacement once.
        boolean retVal = session.replaced;
        if (test) {
            session.replaced = false;
        }
        return retVal;
    }

    /**
     * Returns the internal session descriptor.
     * 
     * @return the session.
     */
    public InventoryTemplate getSession() {
        return session;
    }

    /**
     * Loads one item from database and returns it (if found).
     * 
     * @param rowId
     *            ID of the item.
     * @return loaded item, or <code>null</code>.
     */
    public ItemHolder<ValueAccessor> loadItemById(long rowId) {
        // Any failure, including a missing template, is logged and reported as null, the same as
        // an item that is not found.
        try {
            return super.findItemById(session.getTemplate(), Long.valueOf(rowId));
        } catch (Throwable err) {
            super.logError("Error while retrieving the item #" + rowId, err);
            return null;
        }
    }

    /**
     * Loads one item from database and returns it (if found).
     * 
     * @param key
     *            key of the item.
     * @return loaded item, or <code>null</code>.
     */
    public ItemHolder<ValueAccessor> loadItemByKey(String key) {
        try {
            return super.findItemByKey(session.getTemplate(), key, false);
        } catch (Throwable err) {
            super.logError("Error while retrieving the item with key " + key, err);
            return null;
        }
    }

    /**
     * This method is responsible for creating a new ItemRecord. Subclasses may override it to add
     * per-item synchronization logs.
     * 
     * @param database
     *            connection to the database.
     * @param value
     *            new or modified item.
     * @param conditions
     *            item conditions.
     * @param rowKey
     *            unique key for this item (or <code>null</code>).
     * @return a new record just saved.
     * @throws Exception
     */
    protected ItemRecord createItemRecord(SqliteConnection database, ValueAccessor value, Condition conditions,
            Object rowKey) throws Exception {
        com.milerio.inventory.storage.TemplateRecord dbTemplate = session.getTemplate();
        // The limit is computed before this save, so the record store sees the count as it was
        // before the new row.
        ItemRecord itemRecord = ItemRecord.save(database, dbTemplate, value, conditions, rowKey,
                application.getInventory().getCreator(), resolveKey(dbTemplate), getSynchroDescription());
        // Only a null key creates a new row, so only that case raises the cached count by one.
        afterChange(dbTemplate, rowKey == null ? 1 : 0, true);
        return itemRecord;
    }

    /**
     * Saves one item to database, returning the new item in case of success, or <code>null</code>
     * in case of failure.
     * 
     * @param item
     *            new or modified item.
     * @param conditions
     *            item conditions.
     * @param key
     *            unique key for this item (or <code>null</code> to create a new one).
     * @return item, or <code>null</code>.
     */
    public ItemHolder<ValueAccessor> saveItem(ValueAccessor item, Condition conditions, Object key) {
        // Starts as true so that finishTransaction commits unless the catch block runs.
        boolean saved = true;
        ItemHolder<ValueAccessor> savedItem = null;
        try {
            savedItem = createItemRecord(super.getDatabase(), item, conditions, key);
        } catch (Throwable err) {
            super.logError("Error while saving item " + item, err);
            saved = false;
        } finally {
            // This runs on success and on failure, so the transaction is always closed. A failure
            // rolls it back and returns null.
            super.finishTransaction(saved);
        }
        return savedItem;
    }

    /**
     * Updates the quantity of the specified item.
     * 
     * @param key
     * @param quantity
     * @param q
     * @param scale
     * @param modifyCounter
     * @return <code>true</code> on success.
     */
    public boolean updateQuantity(Object key, int quantity, double q, double scale, boolean modifyCounter) {
        boolean updated = true;
        try {
            // A failure of any kind leaves the transaction rolled back and makes the method return
            // false.
            super.updateQuantity(session.getTemplate(), key, quantity, q, scale, modifyCounter);
        } catch (Throwable err) {
            super.logError("Error while updating quantity for #" + key, err);
            updated = false;
        } finally {
            super.finishTransaction(updated);
        }
        return updated;
    }

    /**
     * Deletes the specified item from the database.
     * 
     * @param rowId
     * @return <code>true</code> if the item was deleted.
     */
    public boolean deleteItem(Object rowId) {
        boolean deleted = true;
        try {
            // A delete that reports false also rolls back, because finishTransaction gets the same
            // flag.
            deleted = super.removeItem(session.getTemplate(), rowId);
        } catch (Throwable err) {
            super.logError("Error while deleting #" + rowId, err);
            deleted = false;
        } finally {
            super.finishTransaction(deleted);
        }
        return deleted;
    }

    /**
     * Clears the session's template.
     * 
     * @return <code>true</code> on success.
     */
    public boolean clearTemplate() {
        boolean deleted = true;
        try {
            super.remove(session.getTemplate());
            // Both caches are set to zero without a recount, since the template is now empty. If
            // remove throws, they keep their old values.
            itemCount = Integer.valueOf(0);
            labelCount = Integer.valueOf(0);
        } catch (Throwable err) {
            super.logError("Error while cleaning template", err);
            deleted = false;
        } finally {
            super.finishTransaction(deleted);
        }
        // The replaced flag is set even if clearing failed, so readers of consumeFlag will reload
        // either way.
        InventoryTemplate.getInstance(null).replaced = true;
        return deleted;
    }

    /**
     * Loads the conditions of a single item.
     * 
     * @param item
     *            item whose conditions are loaded.
     * @return the conditions, or <code>null</code> on error.
     */
    public Condition getItemConditions(ItemHolder<ValueAccessor> item) {
        try {
            // The item must be non-null; a null item raises an exception here, which is caught,
            // logged and returned as null.
            return ConditionTable.loadConditions(super.getDatabase(), session.getTemplate(), item.getRowId());
        } catch (Throwable err) {
            super.logError("Error while executing getItemConditions", err);
            return null;
        }
    }

    /**
     * Reverts the template of the session, reloading its list.
     * 
     * @param context
     *            context used to reload the list.
     * @return the reverted list.
     */
    public InventoryList revertTemplate(Context context) {
        InventoryTemplate template = InventoryTemplate.getInstance(context);
        InventoryList list = template.createListAdapter();
        boolean reverted = true;
        // The conditions are reverted before the list is reloaded, and the table is then rebuilt
        // from that list. All steps share one transaction, so any failure rolls them back
        // together.
        try {
            ConditionTable.clearConditions(super.getDatabase(), session.getTemplate());
            list.syncWithTable(new InventoryTemplate.DefaultTemplate(context));
            createTable(list, list.getId());
            template.setFieldGroup(null);
        } catch (Throwable err) {
            super.logError("Error while reverting template", err);
            reverted = false;
        } finally {
            super.finishTransaction(reverted);
        }
        // The list is returned even when the revert failed, so its contents may be only partly
        // reloaded.
        return list;
    }

    /**
     * Returns the number of items in the database, possibly a cached value.
     * 
     * @return non-negative number.
     */
    public int getItemCount() {
        return countItems(false);
    }

    /**
     * Returns the number of items in the database, possibly checking the DB.
     * 
     * @param alwaysCheckDB
     *            set to <code>true</code> to force a database check.
     * @return non-negative number.
     */
    public int countItems(boolean alwaysCheckDB) {
        try {
            // A failed count is cached as zero. Later calls then return 0 until a forced check
            // succeeds.
            if (alwaysCheckDB || itemCount == null) {
                itemCount = Integer.valueOf(super.size(session.getTemplate()));
            }
        } catch (Throwable err) {
            super.logError("Error while counting", err);
            itemCount = Integer.valueOf(0);
        }
        return itemCount.intValue();
    }

    /**
     * @see com.milerio.inventory.android.view.TemplateFormView.RowKeyValidator#getMaxItems()
     */
    @Override
    public int getMaxItems() {
        return application.keyPart2();
    }

    /**
     * @return number of items that can be added in the session, -1 means infinite, a non-negative
     *         value is a displayable count.
     */
    public int getRemainingItems() {
        final int maxItems = application.keyPart2();
        if (maxItems < 0) {
            return -1;
        }
        // The result is clamped at zero, so a store holding more items than allowed reports 0 and
        // not a negative number.
        final int remaining = maxItems - getItemCount();
        return remaining < 0 ? 0 : remaining;
    }

    /**
     * @return <code>true</code> if more items can be added.
     */
    public boolean hasRemainingItems() {
        final int remaining = getRemainingItems();
        // Zero remaining gives false, and -1, meaning no limit, gives true. Any positive count
        // gives true.
        return remaining <= 0 ? remaining < 0 : true;
    }

    /**
     * Returns a cursor for a given filter for template's items.
     * 
     * @param labelFilter
     *            pattern to use, can be <code>null</code>.
     * @param selection
     *            additional selection, can be <code>null</code>.
     * @return a <code>Cursor</code> object or <code>null</code> on error.
     */
    public Cursor selectItems(CharSequence labelFilter, String selection) {
        String orderClause = session.getTemplate().getOrderClause();
        Cursor retVal = null;
        boolean done = false;
        // The loop runs at most twice. A failed query with an order clause is retried once
        // unsorted, and orderClause is cleared after the first pass.
        while (!done) {
            done = true;
            try {
                SqliteConnection database = super.getDatabase();
                retVal = database.unwrapCursor(ItemRecord.findAll(database, session.getTemplate(),
                        labelFilter != null && labelFilter.length() != 0 ? labelFilter : null, selection,
                        orderClause));
                // Only an unfiltered query counts every item, so only then does the cursor size
                // refresh the cache.
                if ((labelFilter == null || labelFilter.length() == 0) && selection == null) {
                    itemCount = Integer.valueOf(retVal.getCount());
                }
            } catch (Throwable err) {
                super.logError("Error while selecting items", err);
            }
            // retry once without the order clause
            if (retVal == null && orderClause != null) {
                done = false;
            }
            orderClause = null;
        }
        return retVal;
    }

    /**
     * Sets the template sort order.
     * 
     * @param fieldIndex
     *            0-based index of the field to use.
     * @param ascendingOrder
     *            set to <code>true</code> for ascending order, <code>false</code> otherwise.
     */
    public void setSortColumn(int fieldIndex, boolean ascendingOrder) {
        try {
            SqliteConnection database = super.getDatabase();
            com.milerio.inventory.storage.TemplateRecord.updateSortOrder(database, session.getTemplate(), fieldIndex,
                    !ascendingOrder);
        } catch (Exception err) {
            super.logError("Error while setting sortable column", err);
        }
    }

    /**
     * Returns a cursor for the session's labels.
     * 
     * @param applyToALL
     *            selects which label query is used.
     * @return a <code>Cursor</code> object or <code>null</code> on error.
     */
    public Cursor selectItemLabels(boolean applyToALL) {
        Cursor cursor = null;
        try {
            SqliteConnection database = super.getDatabase();
            Record labelRecord;
            if (applyToALL) {
                labelRecord = LabelStore.queryLabelsWithCounts(database, session.getTemplate());
            } else {
                labelRecord = LabelStore.queryLabelsForItem(database, session.getTemplate(), null, true);
            }
            cursor = database.unwrapCursor(labelRecord);
            // The cache is refreshed from whichever query ran. With applyToALL, that is the
            // labels-with-counts query.
            labelCount = Integer.valueOf(cursor.getCount());
        } catch (Throwable err) {
            super.logError("Error while selecting item labels", err);
        }
        return cursor;
    }

    /**
     * Drops the cached label count, so the next {@link #getLabelCount()} counts again.
     */
    public void resetLabelCount() {
        labelCount = null;
    }

    /**
     * @return number of available labels, can be a cached value.
     */
    public int getLabelCount() {
        if (labelCount == null) {
            try {
                SqliteConnection database = super.getDatabase();
                Record labels = LabelStore.queryLabelsForItem(database, session.getTemplate(), null, true);
                Cursor cursor = database.unwrapCursor(labels);
                labelCount = Integer.valueOf(cursor.getCount());
                // The record is closed here because its cursor is used only to count;
                // selectItemLabels instead hands its cursor to the caller.
                labels.close();
            } catch (Throwable err) {
                super.logError("Error while selecting item labels", err);
                // On error the cache stays null, so the next call queries again.
                return 0;
            }
        }
        return labelCount.intValue();
    }

    /**
     * Retrieves from the database the labels selected by <code>ids</code>.
     * 
     * @param ids
     *            label IDs.
     * @return a list of labels, possibly <code>null</code>.
     */
    @SuppressWarnings("unchecked")
    public ItemHolder<Label>[] loadLabels(String ids) {
        ItemLabel[] labels = null;
        try {
            CountedRecord record = (CountedRecord) LabelStore.queryLabelsByIds(super.getDatabase(), session.getTemplate(),
                    ids);
            // The array is sized from the record count up front. hasNext() is only used to advance
            // to the next row, and its result is ignored.
            int dim = record.getCount();
            labels = new ItemLabel[dim];
            for (int i = 0; i < dim; i++) {
                record.hasNext();
                labels[i] = new ItemLabel(record.getLong(1), record.getString(2));
            }
            record.close();
        } catch (Throwable err) {
            super.logError("Error while selecting item labels", err);
        }
        // Returns null on error. If the error happens partway through, the array that was already
        // allocated is returned with its later slots still null.
        return labels;
    }

    /**
     * Gets all labels present on a single item.
     * 
     * @param item
     *            item to inspect.
     * @return the labels, or <code>null</code> if there are none.
     */
    @SuppressWarnings("unchecked")
    public ItemHolder<Label>[] loadLabelsForItem(ItemHolder<ValueAccessor> item) {
        ItemLabel[] labels = null;
        try {
            CountedRecord record = (CountedRecord) LabelStore.queryLabelsForItem(super.getDatabase(),
                    session.getTemplate(), item.getRowId(), true);
            // An item with no labels gets null rather than an empty array.
            if (record.getCount() > 0) {
                int dim = record.getCount();
                labels = new ItemLabel[dim];
                for (int i = 0; i < dim; i++) {
                    record.hasNext();
                    labels[i] = new ItemLabel(record.getLong(1), record.getString(2));
                }
            }
            record.close();
        } catch (Throwable err) {
            super.logError("Error while selecting item labels", err);
        }
        return labels;
    }

    /**
     * Saves a single label to the DB, returning it.
     * 
     * @param name
     *            label name.
     * @param rowId
     *            label ID to overwrite, or <code>null</code> to create a new one.
     * @return the new saved label.
     */
    public ItemHolder<Label> saveLabel(String name, Long rowId) {
        LabelStore label = null;
        try {
            label = super.saveLabel(session.getTemplate(), name, rowId);
            // Only creating a label can add one, and only if the store reports it as new. A rowId
            // overwrite leaves the count unchanged.
            if (labelCount != null && rowId == null) {
                labelCount = Integer.valueOf(labelCount.intValue() + (label.isNew() ? 1 : 0));
            }
        } catch (Throwable err) {
            super.logError("Error while saving item label", err);
        }
        return label;
    }

    /**
     * Deletes a single label from the database.
     * 
     * @param rowId
     *            ID of the label to delete.
     * @return <code>true</code> if the label was deleted.
     */
    public boolean deleteLabel(Object rowId) {
        boolean done = false;
        try {
            done = super.deleteLabel(session.getTemplate(), rowId);
            if (labelCount != null) {
                // The count goes down only when the delete reports success.
                labelCount = Integer.valueOf(labelCount.intValue() - (done ? 1 : 0));
            }
        } catch (Throwable err) {
            super.logError("Error while saving item label", err);
        }
        return done;
    }

    /**
     * @see com.milerio.inventory.android.view.TemplateFormView.RowKeyValidator#isKeyAvailable(java.lang.Object, java.lang.String)
     */
    @Override
    public boolean isKeyAvailable(Object uuid, String key) {
        ItemHolder<ValueAccessor> row = loadItemByKey(key);
        // A key is free when no row uses it, or when the row using it is the one being edited,
        // found by matching row IDs.
        return row == null || row.getRowId().equals(uuid);
    }

    /**
     * @see com.milerio.inventory.android.storage.DatabaseSession#newInstance(com.milerio.inventory.model.Template,
     *      java.lang.Object)
     */
    public com.milerio.inventory.storage.TemplateRecord createTable(Template template, Object localeTag)
            throws Exception {
        com.milerio.inventory.storage.TemplateRecord retVal = super.newInstance(template, localeTag);
        // Only InventoryList templates carry common conditions, so other templates only get a
        // table.
        if (template instanceof InventoryList) { // common conditions
            InventoryList list = (InventoryList) template;
            ConditionBuilder daoCommons = list.buildConditions();
            // Flag 0 skips saving the conditions, and flag 2 asks for the checks to be updated as
            // well.
            if (!list.hasFlag((short) 0)) {
                saveConditions(daoCommons, list.hasFlag((short) 2));
            }
        }
        return retVal;
    }

    /**
     * Saves the common conditions of the session's template.
     * 
     * @param gruppoCondizioni
     *            conditions to save.
     * @param updateChecks
     *            set to <code>true</code> to also update the checks.
     */
    public void saveConditions(Condition gruppoCondizioni, boolean updateChecks) {
        try {
            com.milerio.inventory.storage.TemplateRecord storeTemplate = session.getTemplate();
            // The common conditions are saved under the fixed group name "commons". The missing
            // common and item condition rows are inserted afterwards, so they are based on the
            // group just saved.
            ConditionTable.saveConditions(super.getDatabase(), session.getTemplate(), "commons", gruppoCondizioni);
            session.setFieldGroup(gruppoCondizioni);
            ConditionTable.insertMissingCommonConditions(super.getDatabase());
            ConditionTable.insertMissingItemConditions(super.getDatabase());
            if (updateChecks) {
                ConditionTable.updateChecks(super.getDatabase(), storeTemplate, gruppoCondizioni);
            }
        } catch (Throwable err) {
            super.logError("Error while saving item conditions", err);
        }
    }

    /**
     * Returns the synchronization type attached to saved items; <code>null</code> here.
     */
    public TransferRecord.TransferType getSynchroDescription() {
        // Returns null here; SynchroController overrides it with the type it was built with.
        return null;
    }
}
