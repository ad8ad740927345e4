/*
 * Exports the local rows of a template to a remote source by streaming them into it. execute
 * creates an EXPORT transfer record and takes the template from that record's source. It wraps the
 * session's row listing in an ExportEnumeration, which pairs each row with its condition only when
 * the consumer asks for it. It then passes that enumeration to appendRows on the source, cast to
 * GoogleDocsSource. The finally block discards unread rows, flushes the session, and then flushes
 * or refreshes the source depending on the result code.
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
import com.milerio.inventory.model.TransferRecord;
import com.milerio.inventory.model.ValueAccessor;
import com.milerio.inventory.gdocs.GoogleDocsSource;

import java.util.NoSuchElementException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class FastExportTask extends SyncTask {

	private static final Logger logger = Logger.getLogger("ExportTask");
	/**
	 * Pairs one row holder with its condition; getItem dereferences the holder on each call
	 * instead of keeping the value.
	 */
	private static class ExportItem implements ItemLink {
		private ItemHolder<ValueAccessor> entity;
		@Override
		public ValueAccessor getItem() {
			return entity.get();
		}
		private Condition handle;
		
		@Override
		public Condition getCondition() {
			return handle;
		}
	}

	/**
	 * Keeps a one-element lookahead: hasMoreElements fetches the next row and caches it in
	 * current, and nextItem hands it out and clears the cache.
	 */
	private class ExportEnumeration implements DiscardableEnumeration {

		private ItemSource owner;
		private ItemHolder<Template> template;
		private ExportItem current;
		private int count;
		private DiscardableEnumeration<ItemHolder<ValueAccessor>> source;

		@Override
		public Object nextElement() {
			return nextItem();
		}

		public ExportEnumeration(ItemSource owner, ItemHolder<Template> template) throws Exception {
			this.owner = owner;
			this.template = template;
			this.current = null;
			this.count = 0;
			this.source = owner.listItems(template);
		}

		public int getCount() {
			return count;
		}

		@Override
		public boolean hasMoreElements() {
			// A cached row means repeated hasMoreElements calls do not advance the underlying
			// listing.
			if (current != null) {
				return true;
			}
			// The inherited cancelled flag is checked before each fetch, so a cancelled export
			// stops at the next requested row.
			if (FastExportTask.this.cancelled || !source.hasMoreElements()) {
				return false;
			}
			try {
				// count is incremented before the fetch, so the error message is one-based: if the
				// third fetch fails it reports item #3.
				count++;
				current = new ExportItem();
				current.entity = source.nextElement();
				current.handle = owner.conditionOf(template, current.entity);
				return true;
			} catch (Exception e) {
				throw new RuntimeException("Error while retrieving data item #" + count);
			}
		}

		public ItemLink nextItem() {
			if (!hasMoreElements()) {
				throw new NoSuchElementException();
			}
			ExportItem item = current;
			// Clearing current lets the next hasMoreElements call fetch a fresh row.
			current = null;
			return item;
		}

		@Override
		public void discardRemaining() {
			source.discardRemaining();
		}
	}
	public FastExportTask(ItemStore session, ItemSource.ItemHolder<Template> template, ItemSourceFactory sourceFactory) {
		super(session, template, sourceFactory, template.get().getName());
	}

	@Override
	public Result execute(TaskMonitor.ProgressListener monitor) {
		Result result = new Result();
		ExportEnumeration items = null;
		ItemSource source = null; 
		try {
			ItemHolder<Template> template =
				session.createRow(this.template, "TODO", TransferRecord.TransferType.EXPORT).get().getSource();
			source = provider.create(false);
			items = new ExportEnumeration(session, template);
			// count starts as the local row count and is replaced by the value appendRows returns.
			int count = session.size(template);
			count = ((GoogleDocsSource) source).appendRows(template, count, items);
			// The number of rows the enumeration fetched, reported as the second figure of the
			// success message.
			int error = items.getCount();
			if (cancelled) {
				logger.info(result.formatMessage(Result.SYNC_CANCELLED));
				
			} else if (error >= 0) {
				logger.info(result.formatMessage(Result.SYNC_SUCCESS, count, error, 0));
			} else {
				logger.log(Level.SEVERE, result.formatMessage(Result.EXT_NO_DATA_ERROR));
			}
		} catch (Throwable e) {
			handleError(e, result, 1, logger);
			
		}  finally {
    		// Releases rows the listing still holds after a cancellation, an early stop or a
    		// failure.
    		if( items != null ) {
    			items.discardRemaining();
    		}
    		try {
    			session.flush();
    			if( source != null ) {
    				// Source changes are flushed only when the result code is SYNC_SUCCESS; any
    				// other code refreshes the source instead.
    				if( result.getCode() == Result.SYNC_SUCCESS ) {
    					source.flush();
    				} else {
    					source.refresh();
    				}
    			}
    			
    		} catch( Throwable ex ) {
    			// Finalization errors are logged rather than rethrown, so result is still
    			// returned.
    			logger.log(Level.SEVERE, "Error while finalizing the changes", ex);
    			
    		} 
		}
		return result;
	}

}
