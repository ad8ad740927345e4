/*
 * Holds the Bluetooth service name a server connection listens under and persists it in a
 * preference store as format version 1. Two settings objects are compared by that name alone.
 */
package com.milerio.stdio.connection;

import com.milerio.stdio.PreferenceStore;
import com.milerio.stdio.exception.ProtocolException;
import com.milerio.stdio.util.StringUtil;

public class BluetoothServerSettings extends DataSourceSettings
{
	public final static DataSourceType TYPE = BluetoothServerConnection.TYPE;

	private String serviceName;

	public BluetoothServerSettings()
	{
		setServiceName(defaultServiceName());
	}

	public BluetoothServerSettings(String serviceName)
	{
		setServiceName(serviceName);
	}

	public DataSourceSettings copy()
	{
		return new BluetoothServerSettings(this.serviceName);
	}

	public boolean matches(DataSourceSettings settings)
	{
		// Any other settings class, or null, never matches.
		boolean same = false;
		if (settings instanceof BluetoothServerSettings) {
			BluetoothServerSettings bt = (BluetoothServerSettings) settings;
			same = StringUtil.equalsNullSafe(serviceName, bt.serviceName);
		}
		return same;
	}

	@Override
	public DataSourceType getType()
	{
		return TYPE;
	}

	public String getServiceName()
	{
		return serviceName;
	}

	public void setServiceName(String serviceName)
	{
		// readFields assigns the field directly and does not go through this null-to-empty
		// conversion.
		this.serviceName = (serviceName != null) ? serviceName : "";
	}

	@Override
	protected void readFields(PreferenceStore prefs, int version)
			throws ProtocolException
	{
		// Only version 1 is understood; any other stored version fails with
		// UNKNOWN_DATASOURCE_VERSION instead of loading defaults.
		switch (version) {
			case 1:
				serviceName = prefs.getString("SERVICE_NAME",	defaultServiceName());
				break;
			default:
				throw new ProtocolException(ProtocolException.ProtocolError.UNKNOWN_DATASOURCE_VERSION);
		}
	}

	@Override
	protected void writeFields(PreferenceStore prefs, int version)
	{
		// The version argument is ignored; the single key written here is the one version 1 reads.
		prefs.putString("SERVICE_NAME",	serviceName);
	}

	@Override
	public int getVersion()
	{
		return 1;
	}

	protected String defaultServiceName()
	{
		return "TEC-IT SPP";
	}

}
