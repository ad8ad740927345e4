/*
 * Holds one set of import/export wizard choices, filled by copying another SyncSettings, by load
 * from SharedPreferences, or by CREATOR from a Parcel. The preferences path and the Parcel path
 * both start from the private constructor's field defaults and read enum names through valueOf, so
 * an absent or unknown name falls back to IMPORT or CSV. save writes every value except the token;
 * writeToParcel writes all twelve fields in a fixed order that createFromParcel must read back in
 * that same order.
 */
package com.milerio.inventory.android.sync;

import android.content.SharedPreferences;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * A copy of the wizard's settings that travels in a Bundle and is stored in the preferences (the
 * token only in the Bundle).
 */
public class ParcelableSyncSettings implements SyncSettings, Parcelable {

	/**
	 * Prepended to every preference key, so "TYPE" is stored as "SYNC_TYPE"; load and save must
	 * use the same key texts.
	 */
	private static final String PREFIX = "SYNC_";

	/**
	 * These initial values are the defaults that load and the Parcel reader fall back on; the
	 * file, user, token, name and worksheet texts start as null.
	 */
	private SyncType syncType = SyncType.IMPORT;
	private SyncSource syncSource = SyncSource.CSV;
	private String xmlFile, csvFile, gDocUser, gDocToken, gDocName, gDocWorksheet;
	private char csvSeparator = ';';
	private boolean syncDelete = false, syncInsert = true, syncUpdate = true;

	/**
	 * Used only by load and CREATOR, which keep the field defaults and then overwrite them.
	 */
	private ParcelableSyncSettings() {
	}

	/**
	 * Copies every value, the token included, so a copy written to a Parcel carries the token too.
	 */
	public ParcelableSyncSettings(SyncSettings settings) {
		syncType = settings.getSyncType();
		syncSource = settings.getSyncSource();
		xmlFile = settings.getXmlFile();
		csvFile = settings.getCsvFile();
		csvSeparator = settings.getCsvSeparator();
		gDocUser = settings.getGDocUser();
		gDocToken = settings.getGDocToken();
		gDocName = settings.getGDocName();
		gDocWorksheet = settings.getGDocWorksheet();
		syncDelete = settings.isSyncDelete();
		syncInsert = settings.isSyncInsert();
		syncUpdate = settings.isSyncUpdate();
	}

	/**
	 * Reads the stored settings; missing values take the defaults, so the result is never null.
	 */
	public static SyncSettings load(SharedPreferences prefs) {
		ParcelableSyncSettings s = new ParcelableSyncSettings();
		s.syncType = valueOf(SyncType.class, prefs.getString(PREFIX + "TYPE", null), s.syncType);
		s.syncSource = valueOf(SyncSource.class, prefs.getString(PREFIX + "SOURCE", null), s.syncSource);
		s.xmlFile = prefs.getString(PREFIX + "XML_FILE", null);
		s.csvFile = prefs.getString(PREFIX + "CSV_FILE", null);
		String separator = prefs.getString(PREFIX + "CSV_SEPARATOR", null);
		// Only a stored text of exactly one character is taken; null, empty or longer text keeps
		// ';'. save writes String.valueOf of a char, which always has length one.
		s.csvSeparator = separator == null || separator.length() != 1 ? s.csvSeparator : separator.charAt(0);
		s.gDocUser = prefs.getString(PREFIX + "GDOC_USER", null);
		s.gDocName = prefs.getString(PREFIX + "GDOC_NAME", null);
		s.gDocWorksheet = prefs.getString(PREFIX + "GDOC_WORKSHEET", null);
		s.syncDelete = prefs.getBoolean(PREFIX + "DELETE", s.syncDelete);
		s.syncInsert = prefs.getBoolean(PREFIX + "INSERT", s.syncInsert);
		s.syncUpdate = prefs.getBoolean(PREFIX + "UPDATE", s.syncUpdate);
		return s;
	}

	/**
	 * Writes all values through one editor and returns what commit reports. The token is not
	 * written, so a later load leaves it null; a null type or source is written as a null string,
	 * which load reads back as the default.
	 */
	public static boolean save(SharedPreferences prefs, SyncSettings settings) {
		return prefs.edit()
				.putString(PREFIX + "TYPE", settings.getSyncType() == null ? null : settings.getSyncType().name())
				.putString(PREFIX + "SOURCE", settings.getSyncSource() == null ? null : settings.getSyncSource().name())
				.putString(PREFIX + "XML_FILE", settings.getXmlFile())
				.putString(PREFIX + "CSV_FILE", settings.getCsvFile())
				.putString(PREFIX + "CSV_SEPARATOR", String.valueOf(settings.getCsvSeparator()))
				.putString(PREFIX + "GDOC_USER", settings.getGDocUser())
				.putString(PREFIX + "GDOC_NAME", settings.getGDocName())
				.putString(PREFIX + "GDOC_WORKSHEET", settings.getGDocWorksheet())
				.putBoolean(PREFIX + "DELETE", settings.isSyncDelete())
				.putBoolean(PREFIX + "INSERT", settings.isSyncInsert())
				.putBoolean(PREFIX + "UPDATE", settings.isSyncUpdate())
				.commit();
	}

	private static <E extends Enum<E>> E valueOf(Class<E> type, String name, E def) {
		try {
			// Enum.valueOf throws IllegalArgumentException for a name that matches no constant,
			// such as "SYNC" for SyncType; the catch then returns def, so bad stored text never
			// makes load or the Parcel reader fail.
			return name == null ? def : Enum.valueOf(type, name);
		} catch (IllegalArgumentException e) {
			return def;
		}
	}

	@Override
	public SyncType getSyncType() {
		return syncType;
	}

	@Override
	public SyncSource getSyncSource() {
		return syncSource;
	}

	@Override
	public String getXmlFile() {
		return xmlFile;
	}

	@Override
	public String getCsvFile() {
		return csvFile;
	}

	@Override
	public char getCsvSeparator() {
		return csvSeparator;
	}

	@Override
	public String getGDocUser() {
		return gDocUser;
	}

	@Override
	public String getGDocToken() {
		return gDocToken;
	}

	@Override
	public String getGDocName() {
		return gDocName;
	}

	@Override
	public String getGDocWorksheet() {
		return gDocWorksheet;
	}

	@Override
	public boolean isSyncDelete() {
		return syncDelete;
	}

	@Override
	public boolean isSyncInsert() {
		return syncInsert;
	}

	@Override
	public boolean isSyncUpdate() {
		return syncUpdate;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Enum constants go in by name, not ordinal; a null goes in as a null string and comes
		// back as the default, not as null.
		dest.writeString(syncType == null ? null : syncType.name());
		dest.writeString(syncSource == null ? null : syncSource.name());
		dest.writeString(xmlFile);
		dest.writeString(csvFile);
		// The char is widened to an int here and narrowed back by the cast in createFromParcel.
		dest.writeInt(csvSeparator);
		dest.writeString(gDocUser);
		dest.writeString(gDocToken);
		dest.writeString(gDocName);
		dest.writeString(gDocWorksheet);
		// Booleans travel as 1 or 0; the reader treats any non-zero int as true.
		dest.writeInt(syncDelete ? 1 : 0);
		dest.writeInt(syncInsert ? 1 : 0);
		dest.writeInt(syncUpdate ? 1 : 0);
	}

	public static final Parcelable.Creator<ParcelableSyncSettings> CREATOR = new Parcelable.Creator<ParcelableSyncSettings>() {
		@Override
		public ParcelableSyncSettings createFromParcel(Parcel in) {
			ParcelableSyncSettings s = new ParcelableSyncSettings();
			// Reads must follow the exact order of writeToParcel, since a Parcel holds values
			// without their names; one swapped pair would shift every later field.
			s.syncType = valueOf(SyncType.class, in.readString(), s.syncType);
			s.syncSource = valueOf(SyncSource.class, in.readString(), s.syncSource);
			s.xmlFile = in.readString();
			s.csvFile = in.readString();
			s.csvSeparator = (char) in.readInt();
			s.gDocUser = in.readString();
			s.gDocToken = in.readString();
			s.gDocName = in.readString();
			s.gDocWorksheet = in.readString();
			s.syncDelete = in.readInt() != 0;
			s.syncInsert = in.readInt() != 0;
			s.syncUpdate = in.readInt() != 0;
			return s;
		}

		@Override
		public ParcelableSyncSettings[] newArray(int size) {
			return new ParcelableSyncSettings[size];
		}
	};
}
