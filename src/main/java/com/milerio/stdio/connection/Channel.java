/*
 * One endpoint a connection reads and writes through: attach binds it to an underlying connection
 * object, isOpen reports that binding, and reset or close releases it.
 */
package com.milerio.stdio.connection;

import com.milerio.bluetooth.BluetoothException;

import java.io.IOException;

public interface Channel {

	void reset();
	void attach(Object connection) throws BluetoothException, IOException;
	int read(byte[] buffer) throws IOException, InterruptedException;
	void write(byte[] buffer, String options) throws IOException;
	void close();
	boolean isOpen();
	String getDescription();
}
