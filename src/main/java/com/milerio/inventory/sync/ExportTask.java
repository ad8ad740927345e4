/*
 * Pushes local rows of a template to a remote item source. execute creates an export transfer
 * record, opens the source through the factory, and finds or creates the remote table. It then
 * walks the remote items: those whose key matches a local row are rewritten when updateRemote is
 * set, and the rest are removed when deleteRemote is set. If insertLocal is set, the local rows
 * that listRows returns for this transfer are then added remotely. RowSync carries the template
 * mapping and the current row between these steps, and the finally block closes open enumerations,
 * flushes the local store, and then either flushes or refreshes the source according to the result
 * code.
 */
package com.milerio.inventory.sync;

import com.milerio.commons.datetime.DiscardableEnumeration;
import com.milerio.inventory.model.Condition;
import com.milerio.inventory.model.DefaultTemplate;
import com.milerio.inventory.model.ItemSource;
import com.milerio.inventory.model.ItemSource.ItemHolder;
import com.milerio.inventory.model.ItemSourceFactory;
import com.milerio.inventory.model.ItemStore;
import com.milerio.inventory.model.Template;
import com.milerio.inventory.model.TemplateFormat;
import com.milerio.inventory.model.TemplateMapper;
import com.milerio.inventory.model.TransferRecord;
import com.milerio.inventory.model.ValueAccessor;
import com.milerio.inventory.gdocs.GoogleDocsSource;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The export task which takes the local items records and stores in a remote source. 
 */
public class ExportTask extends SyncTask {
    
    private final static Logger logger = Logger.getLogger("ExportTask");
    
    public ExportTask (ItemStore session, 
            ItemHolder<Template> template, 
            ItemSourceFactory provider, 
            String templateName) {
        super(session, template, provider, templateName);
    }
    
    /* (non-Javadoc)
     * @see com.milerio.inventory.sync.SyncTask#execute(com.milerio.inventory.sync.TaskMonitor.ProgressListener)
     */
    @Override
    public SyncTask.Result execute (ProgressListener progress) {
        
        // Declared outside the try so the finally block can discard half-read enumerations and
        // finalize the source even after an exception.
        ItemHolder<TransferRecord> exportRecord = null;
        ItemSource source = null;
        ItemHolder<Template> table = null;
        ArrayList<Object> rowIds = null;
        DiscardableEnumeration<ItemHolder<ValueAccessor>> remoteItems = null;
        DiscardableEnumeration<ItemHolder<ValueAccessor>> unsynchronizedItems = null;
        // result starts at SYNC_SUCCESS; every formatMessage call overwrites its code, so the last
        // message formatted decides whether the source is flushed or refreshed.
        Result result = new Result();
        // index counts rows visited across both loops and is handed to handleError for
        // row-numbered error messages.
        int index = 0, updated = 0, deleted = 0, inserted = 0;
        boolean tableCreated = false;
        
        try {
            
            // create the export transfer record
            exportRecord = session.createRow(template,
                    "TODO", TransferRecord.TransferType.EXPORT);
            
            // open the remote source
            source = provider.create(false);
            
            // resolve remote table
            if (source instanceof GoogleDocsSource) {
                // Only for Google Docs sources is a list created, which switches remote deletions
                // to deferred mode below; for other sources rowIds stays null and deletes run
                // inline.
                rowIds = new ArrayList<Object>();
            }
            
            // resolveTemplate returns null when no table is found, in which case a remote table is
            // registered from a copy of the local template renamed to templateName.
            table = resolveTemplate(source);
            if (table == null) {
                // create remote table
                logger.finer("creating the export dst template");
                DefaultTemplate remoteTemplate = new DefaultTemplate(template.get(), true);
                remoteTemplate.withName(templateName);
                table = source.register(remoteTemplate, null);
                // A freshly registered table skips the remote-item pass below, so only local
                // inserts reach it.
                tableCreated = true;
            }
            
            // prepare template diff and statistics
            RowSync diff = new RowSync(template.get(), table.get());
            List<String> srcUnmatchedColumns = new ArrayList<String>();
            List<String> dstUnmatchedColumns = new ArrayList<String>();
            // Column names present on only one side are collected for the success summary.
            diff.collectDifferences(srcUnmatchedColumns, dstUnmatchedColumns);
            
            if (logger.isLoggable(Level.FINER)) {
                logger.finer("src template: " + TemplateFormat.describe(template));
                logger.finer("dst template: " + TemplateFormat.describe(table));
            }
            
            // query the remote items of an existing table and update or remove the matching ones
            if (!tableCreated) {
                logger.info("querying remote items...");
                remoteItems = source.listItems(table);
                index = 0;
                // cancel only sets a flag, so the loop checks it before each row and stops between
                // rows.
                while (!cancelled && remoteItems.hasMoreElements()) {
                    index += 1;
                    ItemHolder<ValueAccessor> remoteItem = remoteItems.nextElement();
                    // A match leads to an update only when updateRemote is set; an unmatched row
                    // is removed only when deleteRemote is set. A matched row with updateRemote
                    // off is left alone and counted nowhere.
                    if (diff.matchRow(remoteItem, session, exportRecord)) {
                        if (updateRemote) {
                            if (logger.isLoggable(Level.FINER)) {
                                logger.finer("updating remote item "+diff.getRowId());
                            }
                            diff.applyUpdate(session, template, source, table);
                            updated += 1;
                        }
                    } else if (deleteRemote) {
                        if (rowIds != null) {
                            // removal is deferred until the other items are processed
                            rowIds.add(0, diff.getRowId());
                        } else {
                            if (logger.isLoggable(Level.FINER)) {
                                logger.finer("removing remote item "+diff.getRowId());
                            }
                            diff.applyDelete(source, table);
                            deleted += 1;
                        }
                    }
                }
                // Releases unread elements if the loop stopped on cancel; nulling the field keeps
                // the finally block from discarding again.
                remoteItems.discardRemaining();
                remoteItems = null;
            }
            
            if (insertLocal) {
                logger.info("querying unsynchronizated local items...");
                // Each row is set with a null row id, so applyUpdate hands addItem no remote id
                // for it.
                unsynchronizedItems = session.listRows(exportRecord, Boolean.TRUE);
                while (!cancelled && unsynchronizedItems.hasMoreElements()) {
                    index += 1;
                    ItemHolder<ValueAccessor> localRowCheck = unsynchronizedItems.nextElement();
                    diff.setLocalRow(localRowCheck);
                    if (logger.isLoggable(Level.FINER)) {
                        logger.finer("Insert remotely new local item "+localRowCheck.getRowId());
                    }
                    diff.applyUpdate(session, template, source, table);
                    inserted += 1;
                }
                unsynchronizedItems.discardRemaining();
                unsynchronizedItems = null;
            }
            // Deferred removals still honour cancellation; each one removed increments deleted.
            if (rowIds != null) {
                for (Iterator<Object> i=rowIds.iterator(); !cancelled && i.hasNext();) {
                    Object rowId = i.next();
                    source.removeItem(table, rowId);
                    deleted += 1;
                }
            }
            
            // Exactly one summary is formatted here, which also sets result's code: SYNC_CANCELLED
            // when cancelled, otherwise SYNC_SUCCESS with the deleted, inserted and updated
            // counts.
            if (cancelled) {
                logger.info(result.formatMessage(Result.SYNC_CANCELLED));
            } else if (index >= 0 ) {
                logger.info(result.formatMessage(Result.SYNC_SUCCESS, deleted, inserted, updated, 
                        joinNames(srcUnmatchedColumns), joinNames(dstUnmatchedColumns)));
            } else {
                logger.log(Level.SEVERE, result.formatMessage(Result.EXT_NO_DATA_ERROR));
            }
            
        } catch (Throwable t) {
            // handleError logs a coded message and so sets result's code to an error value, which
            // sends the finalization below down the refresh branch.
            handleError(t, result, index, logger);
        } finally {
            if (remoteItems!=null) {
                remoteItems.discardRemaining();
            }
            if (unsynchronizedItems!=null) {
                unsynchronizedItems.discardRemaining();
            }
            // Local changes are flushed whatever the outcome; the source is flushed only on
            // SYNC_SUCCESS and refreshed otherwise, including after a cancel. Errors here are only
            // logged, so they cannot change the result.
            try {
                session.flush();
                if (source != null) {
                    if (result.getCode() == SyncTask.Result.SYNC_SUCCESS) {
                        source.flush();
                    } else {
                        source.refresh();
                    }
                }
            } catch (Throwable t) {
                logger.log(Level.SEVERE, "Error while finalizing the changes", t);
            }
        }
        return result;
    }
    
    /**
     * Synchronization state of the remote item.
     */
    private static class RowSync {
        
        /**
         * Holds the local row found by matchRow or set by setLocalRow; applyUpdate reads it.
         */
        private ItemHolder<ValueAccessor> remoteRow;
        private Object rowId;
        private TemplateMapper diff;
        /**
         * A negative value means the mapping has no key column, so matchRow never reports a match.
         */
        private int keyColumn;
        
        /**
         * Creates a sync context with the source and target template of a item source.
         * @param sourceTemplate source item model
         * @param targetTemplate target item model
         * @throws TemplateMapper.TemplateException
         */
        public RowSync (Template sourceTemplate, Template targetTemplate) throws TemplateMapper.TemplateException {
            diff = new TemplateMapper(sourceTemplate, targetTemplate);
            keyColumn = diff.getKeyIndex();
        }
                
        /**
         * Sets the local row to be stored remotely (used for inserts).
         * @param row local row access
         */
        public void setLocalRow (ItemHolder<ValueAccessor> row) {
            remoteRow = row;
            // Clearing rowId means applyUpdate passes null as the remote id.
            rowId = null;
        }
        
        /**
         * Searches by key the local row corresponding to a remote item and keeps the remote row id.
         * @param item remote row
         * @param model local items store
         * @param transfer the export record
         * @return true if the item is found. False otherwise.
         */
        public boolean matchRow (
                ItemHolder<ValueAccessor> item, ItemStore model, ItemHolder<TransferRecord> transfer) {
            
            // With no key column or a null key value no lookup is made and the row counts as
            // unmatched; rowId is stored in either case so applyDelete can use it.
            Object key = (keyColumn < 0)? null : item.get().getValue(keyColumn);
            if (key != null) {
                remoteRow = model.findRow(transfer, key, true);
            } else {
                remoteRow = null;
            }
            rowId = item.getRowId();
            return (remoteRow != null);
        }
        
        public Object getRowId() {
            return rowId;
        }
        
        /**
         * Adds the row mapped to the target template.
         * @param srcSession
         * @param srcTable
         * @param dstSession
         * @param dstTable
         * @throws Exception
         */
        public void applyUpdate(ItemSource srcSession,
                ItemHolder<Template> srcTable,
                ItemSource dstSession,
                ItemHolder<Template> dstTable) throws Exception {

            // The condition is computed from the local row in the local store and filtered through
            // the mapper; the row is wrapped into the target layout and written under rowId.
            Condition condition = srcSession.conditionOf(srcTable, remoteRow);
            dstSession.addItem(dstTable, 
                    diff.wrapRow(remoteRow.get()), 
                    diff.filterRows(condition), 
                    rowId);
        }
        
        /**
         * Removes remotely an item, based on its last known ID.
         * @param dstSession
         * @param dstTable
         * @throws Exception
         */
        public void applyDelete (ItemSource dstSession, 
                ItemHolder<Template> dstTable) throws Exception {
            // rowId is the one stored by the latest matchRow call.
            dstSession.removeItem(dstTable, rowId);
        }
        
        public void collectDifferences (List<String> srcUnmatchedColumns,
                List<String> dstUnmatchedColumns) {
            // Fills the two lists with the column names that the mapper could not pair on each
            // side.
            diff.collectUnmatched(srcUnmatchedColumns, dstUnmatchedColumns);
        }
    }
    
}
