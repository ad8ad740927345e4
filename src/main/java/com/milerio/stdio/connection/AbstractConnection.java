/*
 * Base for connections that holds a channel registry, a listener guarded by a private lock, and
 * the status of the last reported error. Subclasses register their channels and call the notify
 * helpers. The state queries are derived from the connection type and from channel 0.
 */
package com.milerio.stdio.connection;

import com.milerio.stdio.exception.NetworkException;

public abstract class AbstractConnection implements Connection, Connection.ConnectionInfo
{
	/**
	 * Guards the listener so that a replacement made by setListener never runs at the same time as
	 * a callback; each callback runs while holding it.
	 */
	private Object lock = new Object();

	protected ChannelRegistry channels;

	private Listener listener;

	/** Last error reported by the connection; a lost peer until one is reported. */
	private NetworkException.NetworkStatus error = NetworkException.NetworkStatus.CONN_CLOSED;

	protected AbstractConnection() {
		channels = new ChannelRegistry();
		listener = null;
	}

	protected AbstractConnection(Listener listener)  {
		channels = new ChannelRegistry();
	    this.listener = listener;
	}

	public void setListener(Listener listener)
	{
		synchronized (lock)
		{
			this.listener = listener;
		}
	}

	public void closeQuietly() {
		try {
			close();
		} catch (NetworkException e) {
			// Ignore
		}
	}

	public boolean isReady() {
		// Only server types can be ready, and for them channel 0 must already be registered;
		// client types return false without touching the registry.
		return getType().isServer() && channels.channelAt(0).isOpen();
	}

	public boolean isServer() {
		return getType().isServer();
	}

	/**
	 * A server whose client has gone reads an end of stream and then waits for the next client.
	 */
	public boolean isClosed() {
		return isServer() && !isReady();
	}

	public boolean isFatal() {
		return !error.isTransient();
	}

	public NetworkException.NetworkStatus getError() {
		return error;
	}

	protected void notifyConnected(Object monitor) {
		synchronized (lock) {
			if (listener != null) {
				listener.onConnected(monitor);
			}
		}
	}

	protected void notifyDisconnected(Object monitor) {
		synchronized (lock) {
			if (listener != null) {
				listener.onDisconnected(monitor);
			}
		}
	}

	protected void notifyError(NetworkException error) {
		// The status is recorded before the listener runs, so getError and isFatal already reflect
		// it inside onError.
		this.error = error.getStatus();
		synchronized (lock) {
			if (listener != null) {
				listener.onError(new NetworkException(error));
			}
		}
	}

	public ConnectionInfo getInfo() {
		return this;
	}
}
