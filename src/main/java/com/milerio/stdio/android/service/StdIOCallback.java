/*
 * Turns each StdIOClientApi.Listener call into a broadcast Intent, and turns those broadcasts back
 * into listener calls on the receiving side. The outer class is the sender. Each callback maps to
 * a CallbackEvent, whose enum key becomes the intent action, and it packs an optional Parcelable
 * and two int arguments as extras under the three EXTRA_*_KEY names. The nested Receiver
 * subscribes to every CallbackEvent action, reads the same extras back and dispatches to the one
 * listener given to register. The sender needs a live Context for every event, so dispose must
 * come after the last callback.
 */
package com.milerio.stdio.android.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;

import com.milerio.android.terms.EnumUtils;
import com.milerio.commons.logger.Logger2;
import com.milerio.commons.logger.LoggerFactory;
import com.milerio.stdio.android.ErrorParcel;
import com.milerio.stdio.device.DeviceState;

public class StdIOCallback implements StdIOClientApi.Listener
{
	private static final Logger2 logger = LoggerFactory.getLogger("StdIO");

	/**
	 * Sender and receiver look the extras up by these exact names, so both sides must use these
	 * constants. Each name is qualified with this class.
	 */
	public final static String EXTRA_OBJECT_KEY = EnumUtils.qualifiedName(StdIOCallback.class, "EXTRA_OBJECT");
	public final static String EXTRA_ARG1_KEY = EnumUtils.qualifiedName(StdIOCallback.class, "EXTRA_ARG1");
	public final static String EXTRA_ARG2_KEY = EnumUtils.qualifiedName(StdIOCallback.class, "EXTRA_ARG2");

	/**
	 * Used by sendEvent for the package name and for sendBroadcast. It is null after dispose.
	 */
	private Context context;

	public StdIOCallback(Context context)
	{
		this.context = context;
	}

	/**
	 * Drops the context. sendEvent dereferences it, so no listener method of this object may be
	 * called afterwards.
	 */
	public void dispose()
	{
		context = null;
	}

	/**
	 * One constant per Listener method. Its enum key is the broadcast action, and
	 * Receiver.register subscribes to all values. A new event therefore needs a constant here, a
	 * sender method and a case in onReceive.
	 */
	private enum CallbackEvent
	{
		SERVICE_CONNECTED,
		SERVICE_DISCONNECTED,
		ERROR,
		STATE_CHANGED,
		CONNECTING,
		CONNECTED,
		CONNECTION_FAILED,
		CONNECTION_LOST,
		CLIENT_CONNECTED,
		CLIENT_DISCONNECTED,
		DATA_RECEIVED,
		DATA_SENT,
	}

	/**
	 * Parcel carrying the name of a connected or disconnected client.
	 */
	private static class ClientInfoParcel implements Parcelable
	{
		private String clientName;
		/**
		 * Within this file it is always built as null, because onClientConnected and
		 * onClientDisconnected pass null for it.
		 */
		private String clientInfo;

		public ClientInfoParcel(String clientName, String clientInfo)
		{
			this.clientName = clientName;
			this.clientInfo = clientInfo;
		}

		@Override
		public int describeContents()
		{
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags)
		{
			// The write order, name then info, must match the read order in readFromParcel, or the
			// two strings swap.
			dest.writeString(clientName);
			dest.writeString(clientInfo);
		}

		/**
		 * Unmarshalling, such as getParcelableExtra in onReceive, uses this creator to rebuild the
		 * parcel from the intent.
		 */
		public static final Parcelable.Creator<ClientInfoParcel> CREATOR = new Parcelable.Creator<ClientInfoParcel>()
		{
			public ClientInfoParcel createFromParcel(Parcel source)
			{
				return new ClientInfoParcel(source);
			}

			public ClientInfoParcel[] newArray(int size)
			{
				return new ClientInfoParcel[size];
			}
		};

		protected void readFromParcel(Parcel src)
		{
			clientName = src.readString();
			clientInfo = src.readString();
		}

		private ClientInfoParcel(Parcel src)
		{
			readFromParcel(src);
		}
	}

	/**
	 * Parcel carrying the number of bytes sent.
	 */
	private static class SentCountParcel implements Parcelable
	{
		/**
		 * Bytes sent. The remaining byte count travels separately in arg2.
		 */
		private int count;

		public SentCountParcel(int count)
		{
			this.count = count;
		}

		@Override
		public int describeContents()
		{
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags)
		{
			dest.writeInt(count);
		}

		public static final Parcelable.Creator<SentCountParcel> CREATOR = new Parcelable.Creator<SentCountParcel>()
		{
			public SentCountParcel createFromParcel(Parcel source)
			{
				return new SentCountParcel(source);
			}

			public SentCountParcel[] newArray(int size)
			{
				return new SentCountParcel[size];
			}
		};

		protected void readFromParcel(Parcel src)
		{
			count = src.readInt();
		}

		private SentCountParcel(Parcel src)
		{
			readFromParcel(src);
		}
	}

	/**
	 * Holds at most one listener. A non-null listener means the receiver is currently registered
	 * with a Context.
	 */
	public static class Receiver extends BroadcastReceiver
	{
		private StdIOClientApi.Listener listener;

		public Receiver()
		{
			listener = null;
		}

		public void register(Context context, StdIOClientApi.Listener listener)
		{
			// A second register while registered is ignored, even with a different listener. The
			// first listener stays until unregister.
			if (this.listener == null)
			{
				IntentFilter intentFilter = new IntentFilter();
				for (CallbackEvent ev : CallbackEvent.values())
				{
					intentFilter.addAction(EnumUtils.enumKey(ev));
				}
				// From Android 13 the export flag can be passed. RECEIVER_NOT_EXPORTED keeps
				// broadcasts from other apps out of this receiver.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
				{
					context.registerReceiver(this, intentFilter, Context.RECEIVER_NOT_EXPORTED);
				}
				else
				{
					context.registerReceiver(this, intentFilter);
				}

				this.listener = listener;
			}
		}

		/**
		 * Does nothing unless registered, so repeated calls are harmless. The Context should be
		 * the one used in register, since unregisterReceiver throws for a receiver that context
		 * does not hold.
		 */
		public void unregister(Context context)
		{
			if (listener != null)
			{
				context.unregisterReceiver(this);

				listener = null;
			}
		}

		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Reverses the enumKey mapping used as the action in sendEvent. The filter admits only
			// CallbackEvent actions.
			CallbackEvent ev = EnumUtils.parseEnumKey(CallbackEvent.class, intent.getAction());
			// Missing extras come back as null for the object and 0 for both ints.
			Parcelable obj = intent.getParcelableExtra(EXTRA_OBJECT_KEY);
			int arg1 = intent.getIntExtra(EXTRA_ARG1_KEY, 0);
			int arg2 = intent.getIntExtra(EXTRA_ARG2_KEY, 0);

			// A broadcast still queued after unregister finds a null listener and is dropped.
			if (listener != null)
			{
				switch (ev)
				{
					case SERVICE_CONNECTED:
						listener.onServiceConnected();
						break;
					case SERVICE_DISCONNECTED:
						listener.onServiceDisconnected();
						break;
					// ERROR, CONNECTION_FAILED and CONNECTION_LOST are delivered only with an
					// ErrorParcel. For example, onError(4, null) broadcasts a null object, which
					// fails the instanceof test and never reaches the listener.
					case ERROR:
						if (obj instanceof ErrorParcel)
						{
							listener.onError(arg1, (ErrorParcel) obj);
						}
						break;
					case STATE_CHANGED:
						// arg2 is the ordinal sent by onStateChanged. A value outside
						// DeviceState.values() is dropped.
						DeviceState[] states = DeviceState.values();
						if (arg2 >= 0 && arg2 < states.length)
						{
							listener.onStateChanged(arg1, states[arg2]);
						}
						break;
					// For CONNECTING, arg2 carries the retry count.
					case CONNECTING:
						listener.onConnecting(arg1, arg2);
						break;
					case CONNECTED:
						listener.onConnected(arg1);
						break;
					case CONNECTION_FAILED:
						if (obj instanceof ErrorParcel)
						{
							listener.onConnectionFailed(arg1, (ErrorParcel) obj);
						}
						break;
					case CONNECTION_LOST:
						if (obj instanceof ErrorParcel)
						{
							listener.onConnectionLost(arg1, (ErrorParcel) obj);
						}
						break;
					case CLIENT_CONNECTED:
						// CLIENT_CONNECTED and CLIENT_DISCONNECTED should carry a
						// ClientInfoParcel; without one they are dropped. Only clientName is
						// passed on; clientInfo is sent as null.
						if (obj instanceof ClientInfoParcel)
						{
							ClientInfoParcel info = (ClientInfoParcel) obj;
							listener.onClientConnected(arg1, info.clientName);
						}
						break;
					case CLIENT_DISCONNECTED:
						if (obj instanceof ClientInfoParcel)
						{
							ClientInfoParcel info = (ClientInfoParcel) obj;
							listener.onClientDisconnected(arg1, info.clientName);
						}
						break;
					// For DATA_RECEIVED, arg2 carries the byte count read.
					case DATA_RECEIVED:
						listener.onDataReceived(arg1, arg2);
						break;
					// The sent length comes from the parcel and the remaining length from arg2.
					// For example, onDataSent(3, 128, 512) is delivered as listener.onDataSent(3,
					// 128, 512).
					case DATA_SENT:
						if (obj instanceof SentCountParcel)
						{
							SentCountParcel count = (SentCountParcel) obj;
							listener.onDataSent(arg1, count.count, arg2);
						}
						break;
					default:
				}
			}
		}
	}

	// STDIO CLIENT API LISTENER

	@Override
	public void onServiceConnected()
	{
		// Each sender method below fills the argument slots its event uses with the handle and
		// values, and passes 0 or null for the rest.
		sendEvent(CallbackEvent.SERVICE_CONNECTED, null, 0, 0);
	}

	@Override
	public void onServiceDisconnected()
	{
		sendEvent(CallbackEvent.SERVICE_DISCONNECTED, null, 0, 0);
	}

	@Override
	public void onError(int handle, ErrorParcel obj)
	{
		sendEvent(CallbackEvent.ERROR, obj, handle, 0);
	}

	@Override
	public void onStateChanged(int handle, DeviceState state)
	{
		// The state is sent as its ordinal and rebuilt by index in onReceive, so both ends depend
		// on the same DeviceState order.
		sendEvent(CallbackEvent.STATE_CHANGED, null, handle, state.ordinal());
	}

	@Override
	public void onConnecting(int handle, int retry)
	{
		sendEvent(CallbackEvent.CONNECTING, null, handle, retry);
	}

	@Override
	public void onConnected(int handle)
	{
		sendEvent(CallbackEvent.CONNECTED, null, handle, 0);
	}

	@Override
	public void onConnectionFailed(int handle, ErrorParcel obj)
	{
		sendEvent(CallbackEvent.CONNECTION_FAILED, obj, handle, 0);
	}

	@Override
	public void onConnectionLost(int handle, ErrorParcel obj)
	{
		sendEvent(CallbackEvent.CONNECTION_LOST, obj, handle, 0);
	}

	@Override
	public void onClientConnected(int handle, String clientName)
	{
		sendEvent(CallbackEvent.CLIENT_CONNECTED, new ClientInfoParcel(clientName, null), handle, 0);
	}

	@Override
	public void onClientDisconnected(int handle, String clientName)
	{
		sendEvent(CallbackEvent.CLIENT_DISCONNECTED, new ClientInfoParcel(clientName, null), handle, 0);
	}

	@Override
	public void onDataReceived(int handle, int bytesRead)
	{
		sendEvent(CallbackEvent.DATA_RECEIVED, null, handle, bytesRead);
	}

	@Override
	public void onDataSent(int handle, int bytesSent, int bytesLeft)
	{
		sendEvent(CallbackEvent.DATA_SENT, new SentCountParcel(bytesSent), handle, bytesLeft);
	}

	// PRIVATE

	/**
	 * Broadcasts the event with its object and arguments as intent extras.
	 */
	private void sendEvent(CallbackEvent ev, Parcelable obj, int arg1, int arg2)
	{
		// setPackage limits delivery to receivers in this app's own package, which includes the
		// Receiver registered by StdIOClient on the same application.
		Intent intent = new Intent(EnumUtils.enumKey(ev));
		intent.setPackage(context.getPackageName());

		// For events without an object, obj is null, and the receiver reads a null extra.
		intent.putExtra(EXTRA_OBJECT_KEY, obj);
		intent.putExtra(EXTRA_ARG1_KEY, arg1);
		intent.putExtra(EXTRA_ARG2_KEY, arg2);

		context.sendBroadcast(intent);
	}
}
