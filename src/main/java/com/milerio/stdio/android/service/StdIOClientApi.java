package com.milerio.stdio.android.service;

import com.milerio.stdio.android.ErrorParcel;
import com.milerio.stdio.device.DeviceState;

/**
 * StdIO client API <i>callbacks</i>.
 */
public interface StdIOClientApi
{
	/**
	 * There are a set of callbacks that you can send back to the client.
	 */
	public interface Listener
	{
		// service-related events

		/**
		 * Called when the service is <u>connected</u> to the client.
		 */
		void onServiceConnected();

		/**
		 * Called when the service is <u>disconnected</u> from the client.
		 */
		void onServiceDisconnected();

		// error-related events

		/**
		 * Generic device error callback.
		 * 
		 * @param error
		 *            an {@link ErrorParcel error} object
		 */
		void onError(int handle, ErrorParcel error);

		// state-related events

		/**
		 * Called when the device state changes, passing the new state.
		 * 
		 * @param state
		 *            the new device state
		 */
		void onStateChanged(int handle, DeviceState state);

		// connection-related events

		/**
		 * Called when the client device is <u>connecting</u>.
		 */
		void onConnecting(int handle, int retry);

		/**
		 * Called when the client device is <u>connected</u>.
		 */
		void onConnected(int handle);

		/**
		 * Called when the client device <u>connection fails</u>.
		 * 
		 * @param error
		 *            an {@link ErrorParcel error} object
		 */
		void onConnectionFailed(int handle, ErrorParcel error);

		/**
		 * Called when the client device <u>connection is lost</u>.
		 * 
		 * @param error
		 *            an {@link ErrorParcel error} object
		 */
		void onConnectionLost(int handle, ErrorParcel error);

		// server-related events

		/**
		 * Called when a client is connected to the server, passing the connected client name.
		 * 
		 * @param name
		 *            the connected client name
		 */
		void onClientConnected(int handle, String name);

		/**
		 * Called when a client is disconnected from the server, passing the disconnected client name.
		 * 
		 * @param name
		 *            the disconnected client name
		 */
		void onClientDisconnected(int handle, String name);

		// data-related events

		/**
		 * Called when data was received.
		 * 
		 * @param handle
		 *            user handle
		 * @param length
		 *            data length received
		 */
		void onDataReceived(int handle, int length);

		/**
		 * Called to pass information about the data sent.
		 * 
		 * @param length
		 *            data length sent
		 * @param remaining
		 *            data length remaining
		 */
		void onDataSent(int handle, int length, int remaining);
	}
}
