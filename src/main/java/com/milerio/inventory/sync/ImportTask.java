/*
 * Synchronizes a template's local rows with remote rows one row at a time. ImportItem wraps a
 * TemplateMapper: it maps a remote row onto the destination layout and finds the matching local
 * row through the key column. execute creates an IMPORT transfer record and resolves the source
 * template. For each remote row it either updates the match or inserts a new row, depending on the
 * inherited updateRemote and insertLocal flags. When deleteRemote is set, it then removes the
 * local rows that session.listRows(transfer, true) returns. Condition tables are filled afterwards
 * unless the task was cancelled, and the finally block flushes the session and the source.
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
import com.milerio.inventory.model.TemplateMapper;
import com.milerio.inventory.model.TransferRecord;
import com.milerio.inventory.model.ValueAccessor;
import com.milerio.inventory.storage.ConditionTable;
import com.milerio.inventory.storage.TemplateStore;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ImportTask extends SyncTask {

	private static final Logger logger = Logger.getLogger("ImportTask");

	/**
	 * One instance is reused for every row; each bindItem call replaces the mapped row, condition
	 * and match key.
	 */
	protected static class ImportItem implements ItemLink {

		private TemplateMapper.MappedRow matcher;

		private Condition rowSource;
		
		/**
		 * Row id of the matching local row, or null when no local row was found.
		 */
		private Object matchKey;

		private TemplateMapper mapper;

		/**
		 * Index in the source template of the column mapped to the destination's KEY-role column.
		 */
		private int keyColumn;
		
		public ImportItem(Template destination, Condition condition, Template template) throws TemplateMapper.TemplateException {
			this.mapper = new TemplateMapper(template, destination, condition);
			int index = mapper.getSourceIndex(destination.indexOfRole(Template.ColumnRole.KEY));
			this.keyColumn = index;
		}
		
		/**
		 * Wraps the row, filters the condition through the mapper, stores the key and validates
		 * the mapped row; returns true only when a match key was supplied.
		 */
		protected boolean bindItem(ItemHolder<ValueAccessor> row, Condition condition, Object matchKeyValue) {
			this.matcher = mapper.wrapRow(row.get());
			this.rowSource = mapper.filterRows(condition);
			this.matchKey = matchKeyValue;
			matcher.validate(rowSource);
			return matchKeyValue != null;
		}

		public boolean matchItem(ItemHolder<ValueAccessor> row, Condition condition, ItemStore session, ItemHolder<TransferRecord> table, boolean append) {
			// Looks the row's key value up in the transfer table; the append flag is passed
			// straight to findRow, and the result is true only if a local row was found.
			ItemHolder<ValueAccessor> current = session.findRow(table, row.get().getValue(keyColumn), append);
			return bindItem(row, condition, current == null ? null : current.getRowId());
		}
		
		public Object getMatchKey() {
			return matchKey;
		}

		@Override
		public ValueAccessor getItem() {
			return matcher;
		}

		@Override
		public Condition getCondition() {
			return rowSource;
		}

		/**
		 * Fills the two lists with column names that the mapper could not pair between the
		 * templates.
		 */
		public void collectColumns(List<String> missingSource, List<String> missingDestination) {
			mapper.collectUnmatched(missingSource, missingDestination);
		}

	}

	private Condition itemSource;

	/**
	 * Passed as the append argument of findRow for every remote row.
	 */
	private boolean updateExisting;

	public ImportTask(ItemStore session, ItemHolder<Template> template, Condition itemSource, ItemSourceFactory sourceFactory, String storeName, boolean updateExisting) {
		super(session, template, sourceFactory, storeName);
		this.itemSource = itemSource;
		this.updateExisting = updateExisting;
	}

	@Override
	public Result execute(TaskMonitor.ProgressListener monitor) {
		// Declared outside the try block so the catch can report which row was being read.
		int count = 0;
		Result result = new Result(); 
		DiscardableEnumeration<ItemHolder<ValueAccessor>> items = null;
		ItemSource source = null;
		try {
			ItemHolder<TransferRecord> transfer = session.createRow(
					this.template, "TODO", TransferRecord.TransferType.IMPORT);
			source = provider.create(true);
			final ItemHolder<Template> sourceTemplate = resolveTemplate(source);
			if (sourceTemplate == null
					|| sourceTemplate.get().getColumnCount() <= 0) {
				logger.log(Level.SEVERE, result
						.formatMessage(Result.EXT_NO_DATA_ERROR));
			} else {
				final ImportItem importer = new ImportItem(this.template
						.get(), itemSource, sourceTemplate.get());
				// Filled once before the loop and joined into the success message.
				List<String> missingSource = new ArrayList<String>();
				List<String> missingDestination = new ArrayList<String>();
				importer.collectColumns(missingSource, missingDestination);
				if (logger.isLoggable(Level.FINER)) {
					logger.finer("src template: " + TemplateFormat.describe(sourceTemplate));
					logger.finer("dst template: " + TemplateFormat.describe(this.template));
				}
				logger.info("querying remote items...");
				items = source.listItems(sourceTemplate);
				
				int inserted = 0;
				int deleted = 0;
				int updated = 0;
				if (items != null) {
					count = 0;
					// Cancellation is checked before each row, so a cancelled run stops after the
					// current row.
					while (cancelled == false && items.hasMoreElements()) {
						count++;
						ItemHolder<ValueAccessor> row = items.nextElement();
						Condition condition = source.conditionOf(
								sourceTemplate, row);
						// Matched rows are updated only with updateRemote and new rows inserted only
						// with insertLocal; rows failing their flag are skipped but still counted.
						if (importer.matchItem(row, condition, session,
								transfer, updateExisting)) {
							if (updateRemote) {
								if (logger.isLoggable(Level.FINER)) {
									logger.finer("Updating item " + row.getRowId());
								}
								session.updateRow(transfer, importer.getItem(), importer
										.getCondition(), importer
										.getMatchKey());
								updated++;
							}
						} else if (insertLocal) {
							if (logger.isLoggable(Level.FINER)) {
								logger.finer("Inserting item " + row.getRowId());
							}
							// On this path matchItem found no local row, so getMatchKey() is null;
							// for example, with 10 remote rows, 4 matches and only insertLocal
							// set, this runs 6 times, and updated stays 0.
							session.updateRow(transfer, importer.getItem(), importer.getCondition(), importer.getMatchKey());
							inserted++;
						}
					}
					// Nulling items keeps the finally block from discarding it again and frees the
					// variable for the deletion listing.
					items.discardRemaining();
					items = null;
				}
				if (deleteRemote) {
					logger.info("querying unsynchronizated local items...");
					// Every row in this listing is removed from the template by its row id, and
					// deleted counts the removals.
					items = session.listRows(transfer, true);
					while ( cancelled == false && items.hasMoreElements()) {
						ItemHolder<ValueAccessor> row = items.nextElement();
						if (logger.isLoggable(Level.FINER)) {
							logger.finer("Remove local item " + row.getRowId());
						}
						session.removeItem(this.template, row.getRowId());
						deleted++;
					}
					items.discardRemaining();
					items = null;
				}
				// Condition tables are filled only when the run was not cancelled; session must
				// also be a TemplateStore.
				if (!cancelled) {
					TemplateStore store = (TemplateStore) session;
					ConditionTable.insertMissingCommonConditions(store.getDatabase());
					ConditionTable.insertMissingItemConditions(store.getDatabase());
				}
				if( cancelled ) {
					logger.info(result.formatMessage(Result.SYNC_CANCELLED));
					
				} else if (count >= 0) {
					// The message carries deleted, inserted and updated counts, then the unmatched
					// destination and source column names.
					logger.info(result.formatMessage(Result.SYNC_SUCCESS,
							deleted, inserted, updated, joinNames(missingDestination), joinNames(missingSource)));
				} else {
					logger.log(Level.SEVERE, result.formatMessage(Result.EXT_NO_DATA_ERROR));
				}
			}
		} catch (Throwable e) {
			// count - 1 is the zero-based index of the remote row being read at the failure.
			handleError(e, result, count - 1, logger);
			
		} finally {
    		if( items != null ) {
    			items.discardRemaining();
    		}
    		try {
    			session.flush();
    			if( source != null ) {
    				// The source is flushed only on SYNC_SUCCESS and refreshed on any other code;
    				// errors here are only logged.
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
