package com.milerio.commons.registry;

import com.milerio.commons.datetime.DiscardableEnumeration;

import java.util.NoSuchElementException;

/**
 * Accesses lazy to the rows of registry records. 
 *
 * @param <T> the expected object
 */
public class LazyEnumeration<T> implements DiscardableEnumeration<T> {

	/** Fetch single objects from the Record */
	public interface Loader<T> {
		T load(Record record) throws Exception ;
	}
	
	/** Source of data */
	private Record source;
	
	/** Create a new object for the current row */
	private Loader<T> loader;
	
	/** Next object that will be returned */
	private T next ;
	
	/** An occurred error */
	private Throwable failure;
	
	/**
	 * @param source the record to read the rows from
	 * @param loader creates the objects from the current row
	 */
	public LazyEnumeration(Record source, Loader<T> loader) {
		super();
		this.source = source;
		this.loader = loader;
		this.next = null;
	}
	
	/**
	 * Creates the object for the current row of the source.
	 */
	public T load() throws Exception {
		return loader.load(source);
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean hasMoreElements() {
		try {
			// Only one row is loaded ahead; next stays set until nextElement takes it.
			if (next == null && source.hasNext()) {
				next = load() ;
			}
			return next != null ; 
		} catch (Throwable t) {
			// The failure is kept and reported by nextElement
			failure = t ;
			// Returns true so the caller goes on to nextElement, which then throws with the stored
			// cause.
			return true ;
		}
	}

	/**
	 * Retrieves the next object that was planed
	 * @return the next element
     * @see java.util.Enumeration#nextElement()
	 */
	@Override
	public T nextElement() {
		// Once a failure is stored, every later call throws; the enumeration does not recover.
		if (failure != null || !hasMoreElements()) {
			final NoSuchElementException e = new NoSuchElementException("Error while acquiring current element");
			e.initCause(failure);
			throw e;
		}
		final T result = next;
		// Cleared so the following hasMoreElements loads the next row.
		next = null;
		return result;
	}
	
	/**
	 * Discarding remaining items means that the source is closed. 
	 * 
	 * @see com.milerio.commons.datetime.DiscardableEnumeration#discardRemaining()
	 */
	@Override
	public void discardRemaining() {
		try {
			// Errors on close are only printed, never passed on.
			source.close();
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}

}
