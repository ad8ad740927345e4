/*
 * Serves one Bluetooth client at a time through a server socket and a single channel at index 0.
 * open obtains the server socket for the configured service name. The first read accepts a client
 * and reports onConnected. An end of stream or a read failure closes that client's channel and
 * reports onDisconnected, so the next read accepts again. write needs both the server socket and
 * an attached client, and close shuts the channel and then the server socket.
 */
package com.milerio.stdio.connection;

import com.milerio.bluetooth.BluetoothException;
import com.milerio.bluetooth.BluetoothServerSocket;
import com.milerio.bluetooth.BluetoothSocket;
import com.milerio.stdio.PlatformCharacteristics;
import com.milerio.stdio.adapter.AdapterState;
import com.milerio.stdio.adapter.BluetoothService;
import com.milerio.stdio.exception.NetworkException;
import com.milerio.stdio.exception.NoClientConnectedException;
import com.milerio.stdio.exception.NotConnectedException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class BluetoothServerConnection extends AbstractConnection
{
	public final static DataSourceType TYPE = DataSourceType.BLUETOOTH_SERVER;

	private BluetoothServerSettings settings;
	private BluetoothService transportFactory;
	private BluetoothServerSocket socket;

	public BluetoothServerConnection(BluetoothServerSettings settings, Listener listener)
	{
		super(listener);
		this.settings = settings;

		transportFactory = PlatformCharacteristics.getInstance().getServices().getBluetoothService();
		socket = null;

		channels.register(new BluetoothChannel());
	}

	public DataSourceType getType()
	{
		return TYPE;
	}

	public AdapterState getTransport()
	{
		return transportFactory.getState();
	}

	public void open(int timeout) throws NetworkException {
		// A second open while the server socket exists does nothing; shutdown sets the socket back
		// to null.
		if (socket == null) {
			try {
				channels.channelAt(0).reset();
				socket = transportFactory.getRemoteDevice(settings.getServiceName());
			} catch (Throwable e) {
				throw new NetworkException(e);
			}
		}
	}

	public void close() throws NetworkException
	{
		try {
			shutdown();
		} catch (Exception e) {
			throw new NetworkException(e);
		}
	}

	private void shutdown() throws NetworkException {
		// Passes false so that an explicit close reports no onDisconnected.
		Throwable error = closeChannel(false);

		if (socket != null) {
			try {
				socket.close();
			} catch (Throwable e) {
				// When both closes fail, the channel error is only printed and the server socket
				// error is the one thrown.
				if (error != null) {
					error.printStackTrace();
				}
				error = e;
			}
		}
		// Cleared even after a failure, so the next open builds a new server socket.
		socket = null;

		if (error != null) {
			throw new NetworkException(error);
		}
	}

	private Exception closeChannel(boolean notifyClose) {
		Exception error = null;
		try {
			Channel channel = channels.channelAt(0);
			if (notifyClose) {
				// Notified before closing because getDescription returns null once the channel is
				// reset.
				notifyDisconnected(channel.getDescription());
			}
			channel.close();
		} catch (Exception e) {
			error = e;
		}
		return error;
	}

	public int read(byte[] buffer) throws NetworkException {
		try {

			Channel channel = channels.channelAt(0);

			// The client is accepted lazily here, on the first read after open or after a
			// disconnect.
			if (!channel.isOpen()) {
				channel.attach(socket);
				notifyConnected(channel.getDescription());
			}

			int bytesRead = channel.read(buffer);
			// A negative count drops the client and is returned unchanged, so the caller sees the
			// end of stream.
			if (bytesRead < 0) {
				closeChannel(true);
			}

			return bytesRead;

		} catch (IOException e) {
			closeChannel(true);
			// a "-1" in the message is reported as end of stream
			String message = e.getMessage();
			// A message containing "-1" falls through to return -1, while a null message or one
			// without it raises IO_ERROR; in both cases the channel was already closed and
			// onDisconnected sent.
			if (message == null || message.indexOf("-1") < 0) {
				throw new NetworkException(NetworkException.NetworkStatus.IO_ERROR, e);
			}
		} catch (Throwable e) {
			closeChannel(true);
			throw new NetworkException(e);
		}
		return -1;
	}

	public void write(byte[] buffer, String options) throws NetworkException
	{
		if (socket == null) {
			throw new NotConnectedException();
		}

		// isReady becomes true only after read has attached a client.
		if (!isReady()) {
			throw new NoClientConnectedException();
		}

		try {
			Channel channel = channels.channelAt(0);
			channel.write(buffer, options);

		} catch (IOException e) {
			throw new NetworkException(NetworkException.NetworkStatus.IO_ERROR, e);

		} catch (Throwable e) {
			throw new NetworkException(e);
		}
	}

	public void dispose()
	{
		closeQuietly();
	}

	// rethrows a checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The signature returns RuntimeException so callers can write throw sneakyThrow(e). T is
		// inferred as an unchecked type there and the cast is erased, so the original exception
		// propagates unchanged.
		throw (T) thrown;
	}

	/**
	 * Its socket is the accepted client socket, which is separate from the outer server socket.
	 */
	private class BluetoothChannel implements Channel {

		private BluetoothSocket socket;
		private InputStream input;
		private OutputStream output;

		public BluetoothChannel() {
			reset();
		}

		@Override
		public void reset() {
			socket = null;
			input = null;
			output = null;
		}

		@Override
		public void attach(Object connection) throws BluetoothException {
			BluetoothServerSocket deviceSocket = (BluetoothServerSocket) connection;
			// If accept yields null, the streams stay null and isOpen remains false.
			socket = deviceSocket.accept();
			if (socket != null) {
				input = socket.getInputStream();
				output = socket.getOutputStream();
			}
		}

		@Override
		public int read(byte[] buffer) throws IOException {
			return input.read(buffer);
		}

		public void write(byte[] buffer, String options ) throws IOException{
			output.write(buffer);
			output.flush();
		}

		public void close() {
			Exception error = null;
			// Failures closing the streams are only printed; a failure closing the socket is
			// rethrown after the state is reset.
			if (socket != null) {
				try {
					input.close();
				} catch (Throwable e) {
					e.printStackTrace();
				}
				try {
					output.close();
				} catch (Throwable e) {
					e.printStackTrace();
				}
				try {
					socket.close();
				} catch (Exception e) {
					error = e;
				}
				reset();
			}
			if (error != null) {
				throw sneakyThrow(error);
			}
		}

		public boolean isOpen() {
			return (socket != null);
		}

		public String getDescription() {
			String desc = null;
			if (socket != null) {
				desc = socket.getName() + " [" + socket.getAddress() + "]";
			}
			return desc;
		}

	}

}
