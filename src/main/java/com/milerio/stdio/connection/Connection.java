/*
 * Contract for every data source: open, read and write bytes, close, report state through
 * ConnectionInfo, and send events to an optional Listener.
 */
package com.milerio.stdio.connection;

import com.milerio.stdio.adapter.AdapterState;
import com.milerio.stdio.exception.NetworkException;

public interface Connection
{
	public interface Listener
	{

		void onConnected(Object monitor);

		void onDisconnected(Object monitor);

		void onError(NetworkException networkException);
	}

	public interface ConnectionInfo
	{
		public DataSourceType getType( );

		public boolean isServer( );

		/**
		 * True when an end of stream is expected rather than an error.
		 */
		public boolean isClosed( );

		public boolean isFatal( );

		public NetworkException.NetworkStatus getError( );
	}

	void	open( int timeout ) throws NetworkException;

	void	close( ) throws NetworkException;

	void 	closeQuietly();

	void	dispose();

	void	setListener( Listener listener );

	ConnectionInfo getInfo( );

	AdapterState getTransport( );

	/**
	 * Returns the number of bytes placed in buffer; the implementations here return a negative
	 * count at end of stream, or 0 when nothing is waiting.
	 */
	int		read( byte[] buffer ) throws NetworkException;

	void	write( byte[] datagram, String options ) throws NetworkException;
}
