package com.milerio.stdio.connection;

import com.milerio.stdio.exception.NetworkException;
import com.milerio.stdio.exception.NotConnectedException;

import java.nio.channels.NotYetConnectedException;
import java.nio.charset.StandardCharsets;

import org.java_websocket.exceptions.WebsocketNotConnectedException;

public class WebSocketClientDataSource extends HttpConnectionBase implements QueuedWebSocketClient.ErrorListener {

	// ---[ CONSTANTS ]--------------------------------------------------------

	// === PUBLIC STATIC ======================================================

	// DataSourceType

	/** Kind of data source. */
	public static final DataSourceType KIND = DataSourceType.WEBSOCKET_CLIENT;

	// === PROTECTED INSTANCE =================================================

	/** Settings for the connection. */
	protected WebSocketClientSettings settings;

	/** The web socket client instance. */
	protected QueuedWebSocketClient client;

	// ---[ CONSTRUCTORS ]-----------------------------------------------------

	public WebSocketClientDataSource(WebSocketClientSettings settings, Connection.Listener listener) {
		super(listener);
		this.settings = settings;
		this.client = null;
	}

	// ---[ PUBLIC METHODS ]---------------------------------------------------

	// === WebSocketClient ==================================================

	// --- DataSource ------------------------------------------------

	@Override
	public DataSourceType getType() {
		return KIND;
	}

	@Override
	public void open(int delayMillis) throws NetworkException {
		if (this.client != null) {
			return;
		}

		NetworkException failure = null;
		try {
			this.client = new QueuedWebSocketClient(this, this.settings.getHost(), this.settings.getPort(), this.settings.getOptions());

			// connect; a false result means the connection was not established
			if (this.client.connectBlocking() == false) {
				failure = new NetworkException(NetworkException.NetworkStatus.FAILED);
			}
		} catch (Exception e) {
			failure = new NetworkException(e);
		}

		if (failure != null) {
			this.client = null;
			throw failure;
		}
	}

	@Override
	public void close() {
		if (this.client != null) {
			this.client.close();
			this.client = null;
		}
	}

	@Override
	public int read(byte buffer[]) throws NetworkException {

		int bufferLength = buffer.length;
		int byteLength = -1;
		byte[] bytes;

		try {
			String message = this.client.getQueue().take();
			if (!message.equals("\u0004")) {
				bytes = message.getBytes(StandardCharsets.ISO_8859_1);
				byteLength = bytes.length;

				if (byteLength > bufferLength) {
					throw new IndexOutOfBoundsException("Read buffer too small.");
				}

				System.arraycopy(bytes, 0, buffer, 0, byteLength);
			}
		} catch (InterruptedException ex) {
			throw new NetworkException(ex);
		} catch (IndexOutOfBoundsException ex) {
			throw new NetworkException(ex);
		} catch (Exception ex) {
			throw new NetworkException(ex);
		}

		return byteLength;
	}

	@Override
	public void write(byte bytes[], String charset) throws NetworkException {
	    
		try {
		    // send the bytes directly as byte array
			this.client.send(bytes);
		} catch (WebsocketNotConnectedException ex) {
			throw new NotConnectedException(ex);
		} catch (NotYetConnectedException ex) {
			throw new NotConnectedException(ex);
		} catch (Exception ex) {
			throw new NetworkException(ex);
		}
	}

	@Override
	public void dispose() {
		closeQuietly();
	}

	@Override
	public void onError(final Exception ex) {
		notifyError(new NetworkException(ex));
	}

}
