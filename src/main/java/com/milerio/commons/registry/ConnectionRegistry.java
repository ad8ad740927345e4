/*
 * Contract for opening, flushing and closing per-table sessions, looked up by table name.
 */
package com.milerio.commons.registry;

public interface ConnectionRegistry {

	int indexOf(String tableName);

	DataSession getEntry(String tableName, int columnCount);

	void open();

	Record openSession(String tableName );

	void closeAll();

	void flush();

	void removeSession(String tableName);

}
