/*
 * Binds a datagram socket to the configured port and treats the sender of the latest packet as the
 * one client. Reads go through a single peer channel at index 0, which remembers that sender and
 * raises connected and disconnected events when it changes; writes are sent back to it. close
 * forgets the peer and releases the socket.
 */
package com.milerio.stdio.connection;

import com.milerio.stdio.exception.NetworkException;
import com.milerio.stdio.exception.NoClientConnectedException;
import com.milerio.stdio.exception.NotConnectedException;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

import lombok.SneakyThrows;

/**
 * Datagram-oriented connection over UDP/IP that listens to packets from a single 
 * client host and port, and replies to the same address of the last packet received
 */
public class UdpServerConnection extends ServerConnectionBase {

	public static final DataSourceType TYPE = DataSourceType.UDP_SERVER;
	
	private UdpServerSettings settings;
	private DatagramSocket socket;
	
	/**
	 * Create UdpServerConnection
	 * @param settings settings with the connection configuration
	 * @param listener listener for connection state events
	 */
	public UdpServerConnection(UdpServerSettings settings, Connection.Listener listener) {
		super(listener);
		
		this.settings = settings;
		this.socket = null;
		this.channels.register(new DatagramPeer());
	}
	
	@Override
	public DataSourceType getType() {
		return TYPE;
	}

	@SneakyThrows
	@Override
	public void open(int timeout) {
		if (socket != null)
			return;
		
		// The new socket is held locally and stored only once created, so a failed open leaves
		// socket null.
		DatagramSocket tmpSocket = null;
		Throwable error = null;
		try {
			// Forgets any peer left from an earlier session.
			channels.channelAt(0).reset();
			tmpSocket = new DatagramSocket(settings.getPort());
		} catch (IOException e) {
			error = NetworkException.fromIOException(e);
		} catch (Throwable t) {
			error = new NetworkException(t);
		}

		if (error != null) {
			this.socket = null;
			throw (NetworkException)error;
		}
		
		this.socket = tmpSocket;
	}

	@Override
	public void close() throws NetworkException {
		if (socket == null)
			return;
		
		try {
			channels.channelAt(0).close();
		} catch (Exception e) {
			// nothing to do here; the socket will be closed below
		}
		
		Throwable error = null;
		try {
			socket.close();
		} catch (Throwable t) {
			error = t;
		}
		
		this.socket = null;
		
		if (error != null)
			throw new NetworkException(error);
	}

	@Override
	public int read(byte[] data) throws NetworkException {
		try {
			return channels.channelAt(0).read(data);
		} catch (IOException e) {
			throw NetworkException.fromIOException(e);
		} catch (Exception e) {
			throw new NetworkException(e);
		}
	}

	@Override
	public void write(byte[] data, String comment) throws NetworkException {
		if (socket == null)
			throw new NotConnectedException();
		
		// Fails before sending: NotConnectedException when the socket is not open, and
		// NoClientConnectedException when isReady is false.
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
	
	private class DatagramPeer implements Channel {

		private InetAddress address;
		private int port;
		
		DatagramPeer() {
			reset();
		}
		
		@Override
		public void reset() {
			this.address = null;
			this.port = 0;
		}
		
		@Override
		public void attach(Object connection) {
		}

		@Override
		public int read(byte[] data) throws IOException {
			DatagramPacket packet = new DatagramPacket(data, data.length);
			// Uses the outer socket field, so reads need a successful open; receive blocks until a
			// datagram arrives.
			socket.receive(packet);

			// A change of sender address or port counts as a new client: packets from port 5000
			// and then 5001 on one host raise disconnected for :5000 and then connected for :5001.
			if (address == null || !address.equals(packet.getAddress()) ||
					this.port != packet.getPort()) {
				if (this.address != null)
					notifyDisconnected(getDescription());
				
				this.address = packet.getAddress();
				this.port = packet.getPort();
				notifyConnected(getDescription());
			}

			return packet.getLength();
		}

		@Override
		public void write(byte[] data, String comment) throws IOException {
			// Replies go to the last sender stored by read.
			DatagramPacket packet = new DatagramPacket(data, data.length, address, port);
			socket.send(packet);
		}
		
		@Override
		public void close() {
			// Closing only forgets the peer; the shared socket is closed by the outer close.
			reset();
		}

		@Override
		public boolean isOpen() {
			return address != null;
		}

		@Override
		public String getDescription() {
			// Null until the first packet has been received.
			return address != null ? address.toString() + ":" + port : null;
		}
		
	}
	
}
