/*
 * Listens on the configured port and serves one client at a time through a single channel
 * registered at index 0. open only binds; the first read then blocks in accept, raises a connected
 * event and reads from the new client. When the client ends its stream or a read fails, the
 * channel is closed with a disconnected event, so the next read accepts a fresh client. close
 * shuts the client without an event, then the listening socket.
 */
package com.milerio.stdio.connection;

import com.milerio.stdio.exception.NetworkException;
import com.milerio.stdio.exception.NoClientConnectedException;
import com.milerio.stdio.exception.NotConnectedException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

import lombok.SneakyThrows;

/**
 * Stream-oriented connection over TCP/IP that listens for clients and accepts 
 * a single incoming connection at a time. The connection stays connected 
 * until the communication is closed
 */
public class TcpServerConnection extends ServerConnectionBase {

	public static final DataSourceType TYPE = DataSourceType.TCP_SERVER;
	
	private TcpServerSettings settings;
	private ServerSocket serverSocket;
	
	/**
	 * Create TcpServerConnection
	 * @param settings settings with the connection configuration
	 * @param listener listener for connection state events
	 */
	public TcpServerConnection(TcpServerSettings settings, Connection.Listener listener) {
		super(listener);
		
		this.settings = settings;
		this.serverSocket = null;
		this.channels.register(new AcceptedSocketChannel());
	}

	@Override
	public DataSourceType getType() {
		return TYPE;
	}

	@SneakyThrows
	@Override
	public void open(int timeout) {
		if (serverSocket != null)
			return;
		
		Throwable error = null;
		try {
			// Clears any client left from an earlier session before the new socket is bound.
			channels.channelAt(0).reset();
			serverSocket = new ServerSocket();
			serverSocket.bind(new InetSocketAddress(settings.getPort()));
		} catch (IOException e) {
			error = NetworkException.fromIOException(e);
		} catch (Throwable t) {
			error = new NetworkException(t);
		}

		if (error != null) {
			this.serverSocket = null;
			throw (NetworkException)error;
		}
	}

	@Override
	public void close() throws NetworkException {
		try {
			closeServer();
		} catch (Exception e) {
			throw new NetworkException(e);
		}
	}

	private void closeServer() throws NetworkException {
		// The client is closed without a disconnected event because the whole server is shutting
		// down.
		Throwable error = closeConnection(false);
		
		if (serverSocket != null) {
			try {
				serverSocket.close();
			} catch (Throwable t) {
				// If both the client and the server socket fail to close, the earlier error is
				// only printed and the later one is thrown.
				if (error != null)
					error.printStackTrace();
				
				error = t;
			}
		}
		
		// Cleared even when closing failed, so a later open binds a new socket.
		this.serverSocket = null;

		if (error != null) 
			throw new NetworkException(error);
	}
	
	private Throwable closeConnection(boolean raiseDisconnected) {
		Throwable error = null;
		
		try {
			Channel client = channels.channelAt(0);
			if (raiseDisconnected)
				notifyDisconnected(client.getDescription());
			
			client.close();
		} catch (Exception e) {
			error = e;
		}
		
		return error;
	}

	@Override
	public int read(byte[] data) throws NetworkException {
		int result;
		try {
			try {
				Channel client = channels.channelAt(0);
				// With no client attached yet, accept blocks here until one connects.
				if (!client.isOpen()) {
					client.attach(serverSocket);
					notifyConnected(client.getDescription());
				}
				
				result = client.read(data);
			} catch (IOException e) {
				throw NetworkException.fromIOException(e);
			} catch (Exception e) {
				throw new NetworkException(e);
			}
		} catch (Throwable t) {
			// drop the current client on any failure
			closeConnection(true);
			throw t;
		}

		// A negative count means the client closed its stream; dropping it here makes the next
		// read accept a new client, while this read still returns the negative count.
		if (result < 0)
			closeConnection(true);

		return result;
	}

	@Override
	public void write(byte[] data, String comment) throws NetworkException {
		if (serverSocket == null)
			throw new NotConnectedException();
		
		// Both checks fail before the channel is touched: no bound socket gives
		// NotConnectedException, and an unready connection gives NoClientConnectedException.
		if (!isReady())
			throw new NoClientConnectedException();
		
		try {
			channels.channelAt(0).write(data, comment);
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
	
	private class AcceptedSocketChannel implements Channel {
		private Socket socket;
		private InputStream input;
		private OutputStream output;
		
		AcceptedSocketChannel() {
			reset();
		}

		@Override
		public void reset() {
			this.socket = null;
			this.input = null;
			this.output = null;
		}

		@Override
		public void attach(Object connection) throws IOException {
			// accept blocks until a client connects; the argument must be the listening
			// ServerSocket.
			this.socket = ((ServerSocket)connection).accept();
			if (this.socket != null) {
				this.input = socket.getInputStream();
				this.output = socket.getOutputStream();
			}
		}

		@Override
		public int read(byte[] data) throws IOException {
			return input.read(data);
		}

		@Override
		public void write(byte[] data, String comment) throws IOException {
			output.write(data);
			output.flush();
		}

		@SneakyThrows
		@Override
		public void close() {
			if (socket != null) {
				Exception error = null;

				try { input.close(); } catch (Throwable t) { t.printStackTrace(); }
				try { output.close(); } catch (Throwable t) { t.printStackTrace(); }
				try {
					socket.close();
				} catch (Exception e) {
					error = e;
				}
				
				// The fields are reset before any socket error is rethrown, so isOpen reports
				// false even after a failed close.
				reset();

				if (error != null) 
					throw error;
			}
		}

		@Override
		public boolean isOpen() {
			return socket != null;
		}

		@Override
		public String getDescription() {
			if (socket == null)
				return null;

			InetAddress address = socket.getInetAddress();
			// Formats the remote address text, a colon and the remote port.
			return address.toString() + ":" + socket.getPort();
		}
	}

}
