/*
 * Binds an application to StdIOLocalService and forwards device calls to it, converting each
 * ResultParcel status into a checked exception. bind first registers the listener on a
 * StdIOCallback.Receiver, then asks to bind. When the binder arrives, serviceConnection stores the
 * service, moves state to CONNECTED and broadcasts SERVICE_CONNECTED through a StdIOCallback on
 * the same context. Every device method throws ServiceNotConnectedException unless state is
 * CONNECTED, so these methods work only after that callback. unbind unregisters the receiver,
 * unbinds and resets to DISCONNECTED.
 */
package com.milerio.stdio.android.service;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.milerio.commons.logger.Logger2;
import com.milerio.commons.logger.LoggerFactory;
import com.milerio.stdio.android.ResultParcel;
import com.milerio.stdio.device.DeviceSettings;
import com.milerio.stdio.device.DeviceState;
import com.milerio.stdio.exception.DeviceException.DeviceStatus;
import com.milerio.stdio.exception.DeviceNotConfiguredException;
import com.milerio.stdio.exception.DeviceNotStartedException;
import com.milerio.stdio.exception.DeviceNotStoppedException;
import com.milerio.stdio.exception.InvalidHandleException;
import com.milerio.stdio.exception.ServiceNotConnectedException;
import com.milerio.stdio.exception.UnexpectedException;

/**
 * Convenience class to connect an Android application to the StdIO service.
 */
public class StdIOClient implements StdIOClientApi
{
	private static final Logger2 logger = LoggerFactory.getLogger("StdIO");

	// MEMBERS

	private Context context;
	/**
	 * Non-null only from onServiceConnected until unbind or onServiceDisconnected. The device
	 * methods rely on the CONNECTED check to avoid calling through null.
	 */
	private StdIOLocalService service;
	/**
	 * Moves DISCONNECTED to CONNECTING on a successful bindService, then to CONNECTED in
	 * onServiceConnected. It returns to DISCONNECTED on unbind or when the service is lost.
	 */
	private ConnectionState state;
	/**
	 * Tracks whether bindService succeeded, separately from state. After onServiceDisconnected it
	 * stays true while state is DISCONNECTED.
	 */
	private boolean bound;
	private StdIOCallback callback;
	private StdIOCallback.Receiver receiver;

	// PUBLIC

	public StdIOClient(Context context)
	{
		super();

		this.context = context;
		service = null;
		state = ConnectionState.DISCONNECTED;
		bound = false;
		// Uses the same context as the receiver, so its package-restricted broadcasts reach that
		// receiver.
		callback = new StdIOCallback(context);
		receiver = new StdIOCallback.Receiver();
	}

	/**
	 * Method to bind to the StdIO service.
	 * 
	 * @param listener
	 *            the listener receiving the callbacks
	 * @return a flag indicating whether association with the service succeeded
	 */
	public boolean bind(StdIOClientApi.Listener listener)
	{
		logger.debug("StdIOClient.bind()");

		// While bound, a repeated bind neither registers the new listener nor binds again. It just
		// returns true.
		if (!bound)
		{
			// register listener for global callback
			registerCallback(listener);
			// and now do the client-service binding
			Intent intent = new Intent(context, StdIOLocalService.class);
			// Registering before this call lets the SERVICE_CONNECTED broadcast find a listener. A
			// true result only means the request was accepted; the binder arrives later in
			// serviceConnection.
			bound = context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
			if (bound)
			{
				state = ConnectionState.CONNECTING;
				logger.debug("StdIOClient.CONNECTING");
			}
			else
			{
				// FIXME: indicate somehow issue on calling application!
				logger.error("Cannot bind to service %s!", StdIOLocalService.class.getSimpleName());
			}
		}
		return bound;
	}

	/**
	 * Unbind from the StdIO service.
	 */
	public void unbind()
	{
		logger.debug("StdIOClient.unbind()");

		// Does nothing when not bound.
		if (bound)
		{
			unregisterCallback();

			// unbindService does not trigger onServiceDisconnected, so state and service are reset
			// here by hand.
			context.unbindService(serviceConnection);

			bound = false;
			state = ConnectionState.DISCONNECTED;
			service = null; // FIXME: ok??
			logger.debug("StdIOClient.DISCONNECTED");
		}
	}

	/**
	 * Method to register a custom client listener.
	 * 
	 * @param listener
	 *            a client listener
	 */
	public void registerCallback(StdIOClientApi.Listener listener)
	{
		// Ignored if a listener is already registered on the receiver.
		receiver.register(context, listener);
	}

	/**
	 * Unregister the custom client listener previously registered.
	 */
	public void unregisterCallback()
	{
		receiver.unregister(context);
	}

	public DeviceState getStatus(int handle) throws InvalidHandleException, ServiceNotConnectedException
	{
		if (state != ConnectionState.CONNECTED)
			throw new ServiceNotConnectedException();

		// Any status other than INVALID_HANDLE is treated as success, and the device state is
		// returned.
		ResultParcel res = service.getStatus(handle);
		if (res.getStatus() == DeviceStatus.INVALID_HANDLE)
			throw new InvalidHandleException();
		return res.getDeviceState();
	}

	public int addDevice(DeviceSettings settings) throws ServiceNotConnectedException, UnexpectedException
	{
		if (state != ConnectionState.CONNECTED)
			throw new ServiceNotConnectedException();
		if (settings == null) // FIXME: any other checks?
			throw new NullPointerException("No device settings!");

		// The service gets a new DeviceSettings built from the argument, not the caller's own
		// object.
		ResultParcel res = service.addDevice(new DeviceSettings(settings));
		if (res.getStatus() == DeviceStatus.UNEXPECTED)
			throw new UnexpectedException();
		// The returned int is the handle that the service assigned to the new device.
		return res.getInt();
	}

	public void replaceDevice(int handle, DeviceSettings settings) throws DeviceNotStoppedException, InvalidHandleException, ServiceNotConnectedException, UnexpectedException
	{
		if (state != ConnectionState.CONNECTED)
			throw new ServiceNotConnectedException();
		if (settings == null) // FIXME: any other checks?
			throw new NullPointerException("No device settings!");

		// Statuses are checked in the order the service can return them: an unknown handle first,
		// then a device that is not stopped.
		ResultParcel res = service.replaceDevice(handle, new DeviceSettings(settings));
		if (res.getStatus() == DeviceStatus.INVALID_HANDLE)
			throw new InvalidHandleException();
		if (res.getStatus() == DeviceStatus.DEVICE_NOT_STOPPED)
			throw new DeviceNotStoppedException();
		if (res.getStatus() == DeviceStatus.UNEXPECTED)
			throw new UnexpectedException();
	}

	public DeviceSettings getSettings(int handle) throws InvalidHandleException, ServiceNotConnectedException
	{
		if (state != ConnectionState.CONNECTED)
			throw new ServiceNotConnectedException();

		ResultParcel res = service.getSettings(handle);
		if (res.getStatus() == DeviceStatus.INVALID_HANDLE)
			throw new InvalidHandleException();
		return res.getDeviceSettings();
	}

	public void start(int handle) throws DeviceNotConfiguredException, DeviceNotStoppedException, InvalidHandleException, ServiceNotConnectedException
	{
		if (state != ConnectionState.CONNECTED)
			throw new ServiceNotConnectedException();

		ResultParcel res = service.start(handle);
		if (res.getStatus() == DeviceStatus.INVALID_HANDLE)
			throw new InvalidHandleException();
		if (res.getStatus() == DeviceStatus.DEVICE_NOT_CONFIGURED)
			throw new DeviceNotConfiguredException();
		if (res.getStatus() == DeviceStatus.DEVICE_NOT_STOPPED)
			throw new DeviceNotStoppedException();
	}

	public void stop(int handle) throws DeviceNotStartedException, InvalidHandleException, ServiceNotConnectedException
	{
		if (state != ConnectionState.CONNECTED)
			throw new ServiceNotConnectedException();

		ResultParcel res = service.stop(handle);
		if (res.getStatus() == DeviceStatus.INVALID_HANDLE)
			throw new InvalidHandleException();
		if (res.getStatus() == DeviceStatus.DEVICE_NOT_STARTED)
			throw new DeviceNotStartedException();
	}

	public byte[] readData(int handle) throws DeviceNotStartedException, InvalidHandleException, ServiceNotConnectedException
	{
		if (state != ConnectionState.CONNECTED)
			throw new ServiceNotConnectedException();

		// Always passes true for the service's unread flag.
		ResultParcel res = service.readData(handle, true);
		if (res.getStatus() == DeviceStatus.INVALID_HANDLE)
			throw new InvalidHandleException();
		if (res.getStatus() == DeviceStatus.DEVICE_NOT_STARTED)
			throw new DeviceNotStartedException();
		return res.getBytes();
	}

	// PROTECTED

	/**
	 * Connection to the service, passed to {@link Context#bindService(Intent, ServiceConnection, int)}
	 */
	protected ServiceConnection serviceConnection = new ServiceConnection()
	{
		// The cast holds because StdIOLocalService.onBind returns its LocalBinder, which works
		// only while the service runs in this process.
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder)
		{
			StdIOLocalService.LocalBinder b = (StdIOLocalService.LocalBinder) binder;
			service = b.getService();
			state = ConnectionState.CONNECTED;
			logger.debug("StdIOClient.CONNECTED");

			if (callback != null)
			{
				callback.onServiceConnected();
			}
		}

		// Called when the bound service is lost, not on unbind. bound stays true, so unbind is
		// still needed to release the binding.
		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			state = ConnectionState.DISCONNECTED;
			service = null;
			logger.debug("StdIOClient.DISCONNECTED");

			if (callback != null)
			{
				callback.onServiceDisconnected();
			}
		}
	};
}
