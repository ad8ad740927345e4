/*
 * Keeps the StdIO devices in a list whose index is the device handle, and performs client requests
 * on them. Each operation validates the handle, then returns a ResultParcel that wraps either the
 * result or the exception, instead of throwing. StdIOClient unpacks that parcel. Every device gets
 * the service's StdIOCallback, created in onCreate, so device events are broadcast to bound
 * clients. onDestroy disposes every device and the callback.
 */
package com.milerio.stdio.android.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.milerio.commons.logger.Logger2;
import com.milerio.commons.logger.LoggerFactory;
import com.milerio.stdio.android.ResultParcel;
import com.milerio.stdio.device.Device;
import com.milerio.stdio.device.DeviceSettings;
import com.milerio.stdio.exception.DeviceNotConfiguredException;
import com.milerio.stdio.exception.DeviceNotStartedException;
import com.milerio.stdio.exception.DeviceNotStoppedException;
import com.milerio.stdio.exception.InvalidHandleException;
import com.milerio.stdio.exception.UnexpectedException;

import java.util.ArrayList;
import java.util.List;

/**
 * Local service holding the StdIO devices; clients bind to it and access it through {@link LocalBinder}.
 * Device events are broadcast through a {@link StdIOCallback}.
 */
public class StdIOLocalService extends Service
{
	private static final Logger2 logger = LoggerFactory.getLogger("StdIO");

	// PRIVATE

	private final IBinder binder = new LocalBinder();
	/**
	 * Slot index equals handle. Entries are only appended, replaced in place or cleared all
	 * together, so a handle keeps pointing at its slot until dispose.
	 */
	private List<Device> services;
	private int deviceCount;
	private StdIOCallback callback;

	// PUBLIC

	public StdIOLocalService()
	{
		super();

		services = new ArrayList<Device>();
		deviceCount = 0;
		callback = null;
	}

	public boolean isValidHandle(int handle)
	{
		// For example, with three devices, handles 0 to 2 are valid and -1 or 3 are not. A null
		// slot also counts as invalid.
		return ((handle >= 0) && (handle < services.size()) && (services.get(handle) != null));
	}

	public ResultParcel addDevice(DeviceSettings settings)
	{
		// The new handle is the size before appending, so the first device on an empty list gets
		// 0.
		int handle = services.size();
		Device dev = new Device(handle, settings, callback);
		// FIXME: is adding it direct to the #services vector safe at this point?
		if (services.add(dev))
		{
			deviceCount++;
			return new ResultParcel(handle);
		}
		else
		{
			return new ResultParcel(new UnexpectedException());
		}
	}

	public ResultParcel replaceDevice(int handle, DeviceSettings settings)
	{
		if (!isValidHandle(handle))
		{
			return new ResultParcel(new InvalidHandleException());
		}
		// A device whose state cannot start is treated as not stopped, and its settings are left
		// unchanged.
		if (!services.get(handle).getState().canStart())
		{
			return new ResultParcel(new DeviceNotStoppedException());
		}

		Device oldDev = services.get(handle);
		Device newDev = new Device(handle, settings, callback);

		// The old device is disposed before its slot takes the new device, which keeps the same
		// handle.
		oldDev.dispose();
		services.set(handle, newDev);
		// FIXME: is replacing it direct to the #services vector safe at this point?

		return new ResultParcel();
	}

	public ResultParcel getSettings(int handle)
	{
		if (!isValidHandle(handle))
		{
			return new ResultParcel(new InvalidHandleException());
		}

		return new ResultParcel(services.get(handle).getSettings());
	}

	public ResultParcel getStatus(int handle)
	{
		if (!isValidHandle(handle))
		{
			return new ResultParcel(new InvalidHandleException());
		}

		return new ResultParcel(services.get(handle).getState());
	}

	public ResultParcel start(int handle)
	{
		if (!isValidHandle(handle))
		{
			return new ResultParcel(new InvalidHandleException());
		}

		try
		{
			services.get(handle).start();
		}
		catch (DeviceNotConfiguredException ex)
		{
			return new ResultParcel(ex);
		}
		catch (DeviceNotStoppedException ex)
		{
			return new ResultParcel(ex);
		}

		return new ResultParcel();
	}

	public ResultParcel stop(int handle)
	{
		if (!isValidHandle(handle))
		{
			return new ResultParcel(new InvalidHandleException());
		}

		try
		{
			services.get(handle).stop();
		}
		catch (DeviceNotStartedException ex)
		{
			return new ResultParcel(ex);
		}

		return new ResultParcel();
	}

	public ResultParcel readData(int handle, boolean unread)
	{
		if (!isValidHandle(handle))
		{
			return new ResultParcel(new InvalidHandleException());
		}

		byte[] bytes;
		try
		{
			// The unread flag is passed unchanged to the device's fetchNext.
			bytes = services.get(handle).fetchNext(unread);
		}
		catch (DeviceNotStartedException ex)
		{
			return new ResultParcel(ex);
		}

		return new ResultParcel(bytes);
	}

	// LIFECYCLE

	@Override
	public void onCreate()
	{
		// The callback is built on the service context, so its broadcasts carry this app's package
		// name.
		callback = new StdIOCallback(this);
	}

	/**
	 * START_STICKY asks the system to recreate the service if it is killed after being started.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		logger.debug("StdIOService.onStartCommand()");

		// run until explicitly stopped
		return START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		logger.debug("StdIOService.onBind()");

		return binder;
	}

	/**
	 * Nothing is done; the same binder stays in use.
	 */
	@Override
	public void onRebind(Intent intent)
	{
		// already bound: leave old/cur binder
	}

	/**
	 * Returning true makes the system call onRebind, rather than onBind, when clients bind again.
	 */
	@Override
	public boolean onUnbind(Intent intent)
	{
		logger.debug("StdIOService.onUnbind()");

		// allow rebind
		return true;
	}

	@Override
	public void onDestroy()
	{
		logger.debug("StdIOService.onDestroy()");

		// Devices and the callback are released before the platform's own teardown.
		dispose();

		super.onDestroy();
	}

	// PRIVATE

	/**
	 * Class used for the service binder.
	 */
	public class LocalBinder extends Binder
	{
		/**
		 * Returns this service instance itself, which clients then call directly in process.
		 */
		public StdIOLocalService getService()
		{
			return StdIOLocalService.this;
		}
	}

	public void dispose()
	{
		logger.debug("StdIOService.dispose()");

		// Null slots are skipped. The list is then cleared, which invalidates every handle.
		for (Device dev : services)
		{
			if (dev != null)
				dev.dispose();
		}
		services.clear();

		// The callback drops its context, so device events after this point cannot be broadcast.
		callback.dispose();
	}
}
