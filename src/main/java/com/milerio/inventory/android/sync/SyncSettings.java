package com.milerio.inventory.android.sync;

/**
 * The choices of the import/export wizard: what to transfer, from or to which source, and how.
 */
public interface SyncSettings {

	enum SyncType {
		IMPORT, IMPORT_FAST, EXPORT, EXPORT_FAST;

		/**
		 * The two import types are the ones for which this returns false.
		 */
		public boolean isExport() {
			return this == EXPORT || this == EXPORT_FAST;
		}

		/**
		 * Fast means override: a replace import or an overwrite export.
		 */
		public boolean isFast() {
			return this == IMPORT_FAST || this == EXPORT_FAST;
		}
	}

	/**
	 * Stored by name in preferences and parcels, so renaming a constant makes saved values fall
	 * back to the default.
	 */
	enum SyncSource {
		CSV, XML, GDOC
	}

	SyncType getSyncType();

	SyncSource getSyncSource();

	String getXmlFile();

	String getCsvFile();

	char getCsvSeparator();

	String getGDocUser();

	String getGDocToken();

	String getGDocName();

	String getGDocWorksheet();

	boolean isSyncDelete();

	boolean isSyncInsert();

	boolean isSyncUpdate();
}
