/*
 * Replaces the local rows of a template with rows listed from a remote source. execute creates an
 * IMPORT transfer record and resolves the source template; if that template has columns, it lists
 * the remote items. Those items are fed through an anonymous Enumeration into session.insertItems,
 * which maps every row through a single ImportTask.ImportItem. After an import that was not
 * cancelled, missing common and item conditions are added to the condition tables. The finally
 * block discards unread remote rows, flushes the session, and flushes the source on success or
 * refreshes it otherwise.
 */
package com.milerio.inventory.sync;

import com.milerio.commons.datetime.DiscardableEnumeration;
import com.milerio.inventory.model.Condition;
import com.milerio.inventory.model.ItemLink;
import com.milerio.inventory.model.ItemSource;
import com.milerio.inventory.model.ItemSource.ItemHolder;
import com.milerio.inventory.model.ItemSourceFactory;
import com.milerio.inventory.model.ItemStore;
import com.milerio.inventory.model.Template;
import com.milerio.inventory.model.TemplateFormat;
import com.milerio.inventory.model.TransferRecord;
import com.milerio.inventory.model.ValueAccessor;
import com.milerio.inventory.storage.ConditionTable;
import com.milerio.inventory.storage.TemplateStore;

import java.util.Enumeration;
import java.util.logging.Level;
import java.util.logging.Logger;

public class FastImportTask extends SyncTask {

	private static final Logger logger = Logger.getLogger("FastImportTask");

	/**
	 * Condition handed to the TemplateMapper inside the ImportItem, together with both templates.
	 */
	private Condition itemSource;

	public FastImportTask(ItemStore session, ItemSource.ItemHolder<Template> template, Condition itemSource, ItemSourceFactory sourceFactory, String name) {
		super(session, template, sourceFactory, name);
		this.itemSource = itemSource;
	}

	@Override
	public Result execute(TaskMonitor.ProgressListener monitor) {
		Result result = new Result(); 
		DiscardableEnumeration<ItemHolder<ValueAccessor>> items = null;
		ItemSource source = null;
		
		try {
			ItemHolder<TransferRecord> transfer = session.createRow(this.template, "TODO", TransferRecord.TransferType.IMPORT);		
			// Read before the listing is opened, so it reflects the local rows as they were at the
			// start of this run; it is the first figure of the success message.
			int local = session.size(this.template);
			
			source = provider.create(true);
			final ItemHolder<Template> sourceTemplate = resolveTemplate(source);
			// A missing source template or one with zero columns only logs the no-data error; no
			// rows are touched, but the finally block still runs.
			if (sourceTemplate == null || sourceTemplate.get().getColumnCount() <= 0) {
				logger.log(Level.SEVERE, result.formatMessage(Result.EXT_NO_DATA_ERROR));
			} else {
				// The guard avoids building the describe strings when FINER logging is off.
				if (logger.isLoggable(Level.FINER)) {
					logger.finer("src template: " + TemplateFormat.describe(sourceTemplate));
					logger.finer("dst template: " + TemplateFormat.describe(this.template));
				}
				
				logger.info("querying remote items...");
				// Kept in the outer variable so the finally block can discard it even if
				// insertItems throws.
				items = source.listItems(sourceTemplate);				
				// Anonymous adapter that maps each remote row through one reused ImportItem and
				// feeds it straight into insertItems.
				int count = session.insertItems(transfer, new Enumeration() {
					// These fields are set in openSource, which the call expression runs before
					// insertItems sees the enumeration.
					private DiscardableEnumeration<ItemHolder<ValueAccessor>> source;

					private ImportTask.ImportItem adapter;

					private ItemSource target;

					@Override
					public Object nextElement() {
						return nextRow();
					}

					public Enumeration<ItemLink> openSource(ItemSource targetSource, DiscardableEnumeration<ItemHolder<ValueAccessor>> sourceItems) throws Exception {
						this.source = sourceItems;
						this.target = targetSource;
						// A single adapter is rebound on every nextRow call, so insertItems must
						// finish with each returned ItemLink before asking for the next.
						adapter = new ImportTask.ImportItem(template.get(), itemSource, sourceTemplate.get());
						// Local rows for the template are removed only once the remote listing is
						// open and mapped, so this import replaces rather than merges; local holds
						// the count before removal.
						session.remove(template);
						return this;
					}

					public ItemLink nextRow() {
						// No hasMoreElements check here; nextRow relies on the caller having
						// checked first.
						ItemHolder<ValueAccessor> row = source.nextElement();
						Condition condition = null;
						try {
							// If the condition lookup throws, condition stays null and the row is
							// still bound and returned.
							condition = target.conditionOf(sourceTemplate, row);
						} catch (Exception ex) {
							ex.printStackTrace();
						}
						if (logger.isLoggable(Level.FINER)) {
							logger.finer("Inserting item " + row.getRowId());
						}
						// A null match key makes bindItem return false; that value is ignored here
						// because every row is inserted.
						adapter.bindItem(row, condition, null);
						return adapter;
					}
					
					@Override
					public boolean hasMoreElements() {
						// Cancellation ends the stream early; insertItems then returns the partial
						// count.
						if (FastImportTask.this.cancelled) {
							return false;
						}
						return source.hasMoreElements();
					}
				}.openSource(source, items));
				// Condition tables are filled only after a complete, uncancelled import; session
				// must also be a TemplateStore to reach its database.
				if (!cancelled) {
					TemplateStore store = (TemplateStore) session;
					ConditionTable.insertMissingCommonConditions(store.getDatabase());
					ConditionTable.insertMissingItemConditions(store.getDatabase());
				}
				if( cancelled ) {
					logger.info(result.formatMessage(Result.SYNC_CANCELLED));
					
				} else {
					// The success message reports the previous local count, the inserted count and
					// zero.
					logger.info(result.formatMessage(Result.SYNC_SUCCESS, local, count, 0));
				}
			}
		} catch (Throwable e) {
			handleError(e, result, 0, logger);
			
		} finally {
    		// Discards remote rows left unread after cancellation or an error.
    		if( items != null ) {
    			items.discardRemaining();
    		}
    		try {
    			session.flush();
    			if( source != null ) {
    				// The source is flushed only on SYNC_SUCCESS and refreshed on any other code.
    				if( result.getCode() == Result.SYNC_SUCCESS ) {
    					source.flush();
    				} else {
    					source.refresh();
    				}
    			}
    			
    		} catch( Throwable ex ) {
    			logger.log(Level.SEVERE, "Error while finalizing the changes", ex);
    			
    		} 
		}
		return result; 
	}
	
}
