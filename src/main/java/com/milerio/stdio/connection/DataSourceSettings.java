/*
 * Base for persisted data source settings. save writes the class's current version number and then
 * its fields. load reads the stored number back and lets the subclass parse the fields for that
 * version.
 */
package com.milerio.stdio.connection;

import com.milerio.stdio.PreferenceStore;
import com.milerio.stdio.exception.ProtocolException;

public abstract class DataSourceSettings
{
	public abstract DataSourceType getType();

	public boolean isValid()
	{
		return true;
	}

	public final void load(PreferenceStore prefs) throws ProtocolException
	{
		// When no version key is stored, the current version is assumed, so such a store is read
		// as the current format.
		int version = prefs.getInt("DATASOURCE_SETTINGS_VERSION", getVersion());

		readFields(prefs, version);
	}

	public final void save(PreferenceStore prefs)
	{
		prefs.putInt("DATASOURCE_SETTINGS_VERSION", getVersion());

		writeFields(prefs, getVersion());
	}

	protected abstract void readFields(PreferenceStore prefs, int version)
			throws ProtocolException;

	protected abstract void writeFields(PreferenceStore prefs, int version);

	public abstract boolean matches(DataSourceSettings settings);

	public abstract DataSourceSettings copy();

	public abstract int getVersion();

}
