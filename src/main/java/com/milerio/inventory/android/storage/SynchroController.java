package com.milerio.inventory.android.storage;

import android.app.Activity;

import com.milerio.android.db.SqliteConnection;
import com.milerio.inventory.model.Condition;
import com.milerio.inventory.model.ItemSource.ItemHolder;
import com.milerio.inventory.model.TransferRecord;
import com.milerio.inventory.model.ValueAccessor;
import com.milerio.inventory.storage.ItemLog;
import com.milerio.inventory.storage.ItemRecord;

/**
 * Manages the synchronization records related to data saved from the session.
 */
public class SynchroController extends TemplateFormController {

    private TransferRecord.TransferType synchroDescription;

    /**
     * The synchronization that every item saved by this controller is logged into. It stays null
     * if it could not be started or created.
     */
    private ItemHolder<TransferRecord> synchro;

    /**
     * @see com.milerio.inventory.android.storage.TemplateFormController#TemplateFormController(android.app.Activity)
     */
    public SynchroController(Activity activity, TransferRecord.TransferType type) {
        super(activity);
        synchroDescription = type;
        // This runs after the superclass constructor, so getSession() is already usable. A failure
        // is only logged and leaves synchro null.
        try {
            synchro = super.beginSync(getSession().getTemplate(), type);
            if (synchro == null) {
                // Here this.synchro is still null, so createSynchro creates a new row instead of
                // clearing a log.
                synchro = createSynchro("TODO: missing automatic synchro description");
            }
        } catch (Throwable err) {
            super.logError("Error while creating a synchronization", err);
        }
    }

    /**
     * @see com.milerio.inventory.android.storage.TemplateFormController#getSynchroDescription()
     */
    @Override
    public TransferRecord.TransferType getSynchroDescription() {
        return synchroDescription;
    }

    /**
     * Creates the synchronization record, or clears the log of the existing one. Each object saved
     * by this controller is logged in this synchronization.
     * 
     * @param description
     *            custom description to use for the session.
     * @return the new synchronization, or <code>null</code> if one already existed or on error.
     */
    public ItemHolder<TransferRecord> createSynchro(String description) {
        ItemHolder<TransferRecord> synchro = null;
        boolean created = true;
        try {
            // When a synchronization already exists, its log is cleared instead, and the method
            // returns null even though it succeeded.
            if (this.synchro == null) {
                synchro = createRow(getSession().getTemplate(), description, synchroDescription);
                this.synchro = synchro;
            } else {
                ItemLog.deleteSynchronized(getDatabase(), this.synchro);
            }
        } catch (Throwable err) {
            super.logError("Error while creating a synchronization", err);
            created = false;
        } finally {
            super.finishTransaction(created);
        }
        return synchro;
    }

    /**
     * @see com.milerio.inventory.android.storage.TemplateFormController#createItemRecord(com.milerio.android.db.SqliteConnection,
     *      com.milerio.inventory.model.ValueAccessor, com.milerio.inventory.model.Condition,
     *      java.lang.Object)
     */
    @Override
    protected ItemRecord createItemRecord(SqliteConnection database, ValueAccessor item, Condition fieldGroup,
            Object key) throws Exception {
        ItemRecord itemRecord = super.createItemRecord(database, item, fieldGroup, key);
        // The log entry is written with the same database connection, inside the same transaction
        // as the save. If the insert fails, saveItem rolls back both.
        if (itemRecord != null) {
            // track this item in a synchronization log
            ItemLog.insertEntry(database, synchro, itemRecord.getKey(), itemRecord.getLastModified(),
                    itemRecord.status, itemRecord.getDescription());
        }
        return itemRecord;
    }

}
