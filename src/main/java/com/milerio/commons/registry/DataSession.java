/*
 * Contract for writing a table's rows cell by cell, with begin and commit methods and typed
 * setters for text, number and optional values.
 */
package com.milerio.commons.registry;

import com.milerio.commons.datetime.ConversionException;

public interface DataSession {

	void begin();

	void setCell(int row, int col, Object value) throws Exception;

	void setField(int i, Object value);

	int getRowCount();

	Record getCurrentRecord();

	void setValue(int i, Object value);

	long getPosition() throws Exception;

	void setOptional(int index, Object value) throws ConversionException;

	void commit();

	void setText(int i, Object object);

	void setNumber(int i, Object object);
}
