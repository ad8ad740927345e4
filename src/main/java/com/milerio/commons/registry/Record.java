/*
 * Contract for a cursor over result rows, read by column index as typed values.
 */
package com.milerio.commons.registry;

import java.util.Date;

public interface Record {

	Number getNumber(int i);

	Number getLong(int i);

	boolean hasNext();

	Boolean getBoolean(int i);

	String getString(int i);

	void close();

	Date getDate(int i);

	byte[] getBytes(int i);
	
	ConnectionRegistry getManager() ;
}
