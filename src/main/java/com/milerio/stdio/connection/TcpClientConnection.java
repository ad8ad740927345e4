/*
 * Connects out to the host and port from its settings over one TCP socket and exposes that
 * socket's streams as blocking read and write. open does nothing while a socket exists, and close
 * tears the socket down and clears all three fields. The expected order is open, then reads and
 * writes, then close, and a closed instance can be opened again.
 */
package com.milerio.stdio.connection;

import com.milerio.stdio.exception.NetworkException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

import lombok.SneakyThrows;

/**
 * Stream-oriented connection over TCP/IP that creates outgoing connections
 * through a Socket and stays connected until the communication is closed
 */
public class TcpClientConnection extends HttpConnectionBase {

	public static final DataSourceType TYPE = DataSourceType.TCP_CLIENT;
	
	private TcpClientSettings settings;
	private Socket socket;
	private InputStream input;
	private OutputStream output;
	
	/**
	 * Create TcpClientConnection
	 * @param settings settings with the connection configuration
	 */
	public TcpClientConnection(TcpClientSettings settings) {
		this.settings = settings;
		this.socket = null;
		this.input = null;
		this.output = null;
	}
	
	@Override
	public DataSourceType getType() {
		return TYPE;
	}

	@SneakyThrows
	@Override
	public void open(int timeout) {
		// A non-null socket means the connection is already open, so repeat calls return without
		// reconnecting.
		if (socket != null)
			return;
		
		Throwable error = null;
		try {
			socket = new Socket();
			// The timeout is in milliseconds and applies only to the connect step; zero waits
			// without limit.
			socket.connect(new InetSocketAddress(settings.getHost(), settings.getPort()), timeout);
			input =  socket.getInputStream();
			output =  socket.getOutputStream();
		} catch (IOException e) {
			error = NetworkException.fromIOException(e);
		} catch (Throwable t) {
			error = new NetworkException(t);
		}
		
		// On any failure the fields go back to null so a later open starts from scratch.
		if (error != null) {
			this.socket = null;
			this.input = null;
			this.output = null;
			throw (NetworkException)error;
		}
	}

	@Override
	public void close() throws NetworkException {
		// Each step has its own try, so a failure in one still lets the rest run; the last failure
		// is the one thrown.
		if (socket != null) {
			Throwable error = null;

			try {
				socket.shutdownInput();
				socket.shutdownOutput();
			} catch (Throwable t) {
				error = t;
			}
	
			try {
				input.close();
				output.close();
			} catch (Throwable t) {
				error = t;
			}

			try {
				socket.close();
			} catch (Throwable t) {
				if (error != null)
					error.printStackTrace();
				
				error = t;
			}

			this.socket = null;
			this.input = null;
			this.output = null;

			if (error != null) 
				throw new NetworkException(error);
		}
	}

	@Override
	public int read(byte[] data) throws NetworkException {
		try {
			// Blocks until data arrives and returns the byte count, or -1 once the server closes
			// its side.
			return input.read(data);
		} catch (IOException e) {
			throw NetworkException.fromIOException(e);
		} catch (Exception e) {
			throw new NetworkException(e);
		}
	}

	@Override
	public void write(byte[] data, String debugText) throws NetworkException {
		try {
			output.write(data);
			output.flush();
		} catch (IOException e) {
			throw NetworkException.fromIOException(e);
		} catch (Exception e) {
			throw new NetworkException(e);
		}
	}

	@Override
	public void dispose() {
		closeQuietly();
	}

}
