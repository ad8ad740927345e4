/*
 * Exchanges datagrams with one server host and port from its settings. open binds a socket to a
 * free local port and connects it to the server, so writes need no address and reads take only
 * that server's packets. close releases the socket, after which open can run again.
 */
package com.milerio.stdio.connection;

import com.milerio.stdio.exception.NetworkException;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;

import lombok.SneakyThrows;

/**
 * Datagram-oriented connection over UDP/IP that creates packets from/to a
 * single UDP server host and port
 */
public class UdpClientConnection extends HttpConnectionBase {

	public static final DataSourceType TYPE = DataSourceType.UDP_CLIENT;
	
	private UdpClientSettings settings;
	private DatagramSocket socket;
	
	/**
	 * Create UdpClientConnection
	 * @param settings settings with the connection configuration
	 */
	public UdpClientConnection(UdpClientSettings settings) {
		this.settings = settings;
		this.socket = null;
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
		
		Throwable error = null;
		try {
			socket = new DatagramSocket();
			// Connecting only fixes the peer; no packet is sent, and the timeout argument plays no
			// part here.
			socket.connect(new InetSocketAddress(settings.getHost(), settings.getPort()));
		} catch (IOException e) {
			error = NetworkException.fromIOException(e);
		} catch (Throwable t) {
			error = new NetworkException(t);
		}

		if (error != null) {
			// A socket created before the failure is closed before the field is cleared.
			if (this.socket != null)
				this.socket.close();
			this.socket = null;
			throw (NetworkException)error;
		}
	}

	@Override
	public void close() throws NetworkException {
		if (socket == null)
			return;
		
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
			DatagramPacket packet = new DatagramPacket(data, data.length);
			socket.receive(packet);
			// One read takes one datagram, and bytes beyond data.length are dropped: a 1500-byte
			// datagram read into a 1024-byte buffer returns 1024 and the rest is lost.
			return packet.getLength();
		} catch (IOException e) {
			throw NetworkException.fromIOException(e);
		} catch (Exception e) {
			throw new NetworkException(e);
		}
	}

	@Override
	public void write(byte[] data, String comment) throws NetworkException {
		try {
			// No address is set on the packet, so it goes to the peer given to connect in open.
			DatagramPacket packet = new DatagramPacket(data, data.length);
			socket.send(packet);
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
