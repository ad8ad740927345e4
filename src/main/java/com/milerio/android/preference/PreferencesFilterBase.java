package com.milerio.android.preference;

import android.content.Context;
import android.preference.PreferenceManager;

import com.milerio.android.terms.PropertyGroup;
import com.milerio.commons.logger.Logger2;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * Abstract base class for concrete <code>PreferenceFilter</code>s.</br>
 * Manages a filter name, a set of field names, a version number in a dedicated 
 * field and supports copying fields between a <code>DefaultedPreferences</code> 
 * object and a <code>PropertyGroup</code>.</br>
 * If the stored version differs from the version of the filter, a migration is performed.</br>
 * Fields unknown to the filter are not copied. Fields missing in the 
 * <code>DefaultedPreferences</code> store are written with their default value, if any.
 */
public abstract class PreferencesFilterBase implements PreferenceFilter {

	//---------------------------------------------------------------------------
	// Logger
	
	protected static Logger2 LOG = PreferencesAdmin.log;
	
	
	//---------------------------------------------------------------------------
	// Members

	/**
	 * Filter name
	 */
	private String filterName;

	/**
	 * Set of field names. Auto-generated from field infos.
	 */
	private Set<String> cachedKeys;
	
	/**
	 * All fields are stored here
	 */
	private Map<String, FieldInfo> fieldInfos;

	/**
	 * Field that will hold version information
	 */
	private String versionField;
	
	/**
	 * Current version number
	 */
	private int version;

	/**
	 * Resource Ids map to default preference definitions
	 */
	private Set<Integer> resourceIds;
	

	//---------------------------------------------------------------------------
	// Constructors

	/**
	 * Constructor.
	 * @param filterName Name of filter
	 * @deprecated Use version of constructor with 3 args. 
	 */
	@Deprecated
	protected PreferencesFilterBase(String filterName) {
		// The deprecated constructor registers no version field, so "<not set>" and -1 are
		// placeholders that readVersion and readVersionFrom compare against; a store without that
		// key also yields -1, so no migration is triggered.
		this.filterName = filterName;
		fieldInfos = new HashMap<String, FieldInfo>();
		cachedKeys = new HashSet<String>();
		versionField = "<not set>";
		version = -1;
		resourceIds = new HashSet<Integer>();
	}

	/**
	 * Constructor.
	 * @param filterName Name of filter
	 * @param versionField Field that will hold version information
	 * @param version Current version number
	 */
	protected PreferencesFilterBase(String filterName, String versionField, int version) {
		this.filterName = filterName;
		fieldInfos = new HashMap<String, FieldInfo>();
		cachedKeys = new HashSet<String>();
		this.versionField = versionField;
		this.version = version;
		resourceIds = new HashSet<Integer>();
		
		// create version info field
		try {
			// The version field is registered like any other field so it is copied in both
			// directions; its default is the current version, which exportTo(prefs, group)
			// writes when the store lacks the key.
			addField(this.versionField, DataType.DT_INT, String.valueOf(this.version));
		} catch (PreferenceException ex) {
			// addField only throws on a duplicate key, and fieldInfos is empty at this point, so
			// this handler is reached only if the map was altered before.
			LOG.fatal("Internal Error: Cannot create version info field '%s'.", 
					ex, this.versionField);
		}
	}


	//---------------------------------------------------------------------------
	// Implemented PreferenceFilter methods 
	
	@Override
	public void exportTo(DefaultedPreferences prefs, PropertyGroup group) {
		LOG.debug("PreferencesFilter_Base.fromInternalToFile: IN");

		// getFieldNames fills its cache on first call; fields added after that are not included.
		Set<String> keys = getFieldNames();
		Properties props = group.getProperties(); 

		// The accessor is only read from here, so no commit is needed in this direction.
		SharedPreferencesAccessor acc = new SharedPreferencesAccessor(prefs.getPreferences());

		// Copy all fields of the preferences store to the given PropertyGroup
		// unknown fields are discarded
		for (String key: keys) {

			// Field exists in source app preferences store?
			if (prefs.contains(key)) {
				FieldInfo fi = fieldInfos.get(key);
				// fieldInfos was the source of the key set, so this is null only if the map lost a
				// key after the cache was built.
				if (fi != null) {	// field is still valid (i.e. not deprecated)?
					LOG.debug("PreferencesFilter_Base.fromInternalToFile: FIELD: '%1$s', DT: '%2$s'",
							key, fi.getType());
					switch (fi.getType()) {
						case DT_BOOLEAN:
							String bool = acc.getBoolean(key);
							// A missing or unreadable value is exported as an empty string rather
							// than dropped, so the key is still present in the group.
							if (bool == null) bool = "";
							props.setProperty(key, bool);
							break;
						case DT_FLOAT:
							String fp = acc.getFloat(key);
							if (fp == null) fp = "";
							props.setProperty(key, fp);
							break;
						case DT_INT:
							String i = acc.getInt(key);
							if (i == null) i = "";
							props.setProperty(key, i);				
							break;
						case DT_LONG:
							String l = acc.getLong(key);
							if (l == null) l = "";
							props.setProperty(key, l);
							break;
						case DT_STRING:
							String s = acc.getStringValue(key);
							if (s == null) s = "";
							props.setProperty(key, s);
							break;
						case DT_STRINGSET:
							// getStringSetValue never returns null, so an absent set becomes ""
							// here.
							String sset = acc.getStringSetValue(key);
							if (sset == null) sset = "";
							props.setProperty(key, sset);
							break;
						case DT_STRINGSET_API_V11:
							// A key that exists but holds no set yields the joined empty set.
							String sset_v11 = acc.getStringSet(key);
							if (sset_v11 == null) sset_v11 = "";
							props.setProperty(key, sset_v11);
							break;
						case DT_TIME:
							String time = acc.getTime(key);
							if (time == null) time = "";
							props.setProperty(key, time);
							break;							
						// Fields of unknown type are skipped and leave no property behind.
						case DT_UNKNOWN:
							break;
					}
				}

			// field does not exist in source preferences store but in target model 
			// (added by migration)
			} else if (fieldInfos.containsKey(key)){
				
				// add the field to the target model, with default value, if any.
				FieldInfo fi = fieldInfos.get(key);				
				if (fi != null) {
					String val = fi.getDefaultValue();
					if (val != null) {
						props.setProperty(key, val);
					}
				}
			}
		}		
		
		LOG.debug("PreferencesFilter_Base.fromInternalToFile: standard fields copied");

		// Copy all custom fields of the preferences store to the given PropertyGroup.
		// Default implementation does nothing.
		copyCustomFields(prefs, group);
		
		LOG.debug("PreferencesFilter_Base.fromInternalToFile: custom fields copied");

		// do potential finalizing tasks
		finishWrite();
		
		LOG.debug("PreferencesFilter_Base.fromInternalToFile: OUT");
	}


	@Override
	public void importFrom(PropertyGroup group, DefaultedPreferences prefs) 
			throws PreferenceException {
		LOG.debug("PreferencesFilter_Base.fromFileToInternal: IN");

		Properties props = group.getProperties();
		SharedPreferencesAccessor acc = new SharedPreferencesAccessor(prefs.getPreferences());

		Set<String> keys = getFieldNames();
		// Both checks read the version before writeVersionTo overwrites it; reordering would hide
		// the old version from readCustomFields.
		boolean migrationNeeded = isMigrationNeededIn(props);
		
		// Unlike migrationNeeded, this is true for an empty group too, so the current version is
		// always added to it.
		boolean changeVersion = (readVersionFrom(props) != getVersion());
		
		if (migrationNeeded) {
			// Subclasses get the raw properties with the old version still in place.
			readCustomFields(props);
		}
		if (changeVersion) {
			// The version property written here is copied to the store in the loop below as a
			// DT_INT field.
			writeVersionTo(props);
		}
		
		// only use fields which are specified by this filter
		for (String key: keys) {
			
			// field exists in the PropertyGroup?
			if (props.containsKey(key)) {
				FieldInfo fi = fieldInfos.get(key);		// is field known to the filter?
				if (fi != null) {	// field is still valid (i.e. not deprecated)?
					LOG.debug("PreferencesFilter_Base.fromFileToInternal: FIELD: '%1$s', DT: '%2$s'",
							key, fi.getType());
					
					switch (fi.getType()) {
						case DT_BOOLEAN:
							// putBoolean throws PreferenceException on an unparsable value, which
							// aborts the import before commitEdits, so none of the staged edits
							// are written.
							acc.putBoolean(key, props.getProperty(key));
							break;
						case DT_FLOAT:
							acc.putFloat(key, props.getProperty(key));
							break;
						case DT_INT:
							acc.putInt(key, props.getProperty(key));
							break;
						case DT_LONG:
							acc.putLong(key, props.getProperty(key));
							break;
						case DT_STRING:
							acc.putString(key, props.getProperty(key));
							break;
						case DT_STRINGSET:
							acc.putStringSetValue(key, props.getProperty(key));
							break;
						case DT_STRINGSET_API_V11:
							acc.putStringSet(key, props.getProperty(key));
							break;
						case DT_TIME:
							acc.putTime(key, props.getProperty(key));
							break;							
						case DT_UNKNOWN:
							break;
					}
				}
			}
		}
		
		LOG.debug("PreferencesFilter_Base.fromFileToInternal: standard fields copied");
		
		// Copy all custom fields of the given PropertyGroup to the preferences store.
		// Default implementation does nothing.
		copyCustomFields(group, prefs);
		
		LOG.debug("PreferencesFilter_Base.fromFileToInternal: custom fields copied");
		
		// Standard fields are committed in one step; custom fields only reach the store if
		// copyCustomFields writes through this editor or commits on its own.
		acc.commitEdits();
		
		// do potential finalizing tasks
		finishRead();

		LOG.debug("PreferencesFilter_Base.fromFileToInternal: OUT");
	}
	

	@Override
	public void setSettings(DefaultedPreferences prefs) {	
		// Both checks read the stored version before writeVersion replaces it.
		boolean migrationNeeded = isMigrationNeeded(prefs); 
		boolean changeVersion = (readVersion(prefs) != getVersion()); 
		
		// perform migration, if needed. If the settings contain no fields, no migration 
		// is necessary.
		if (migrationNeeded) {
			// An empty store skips migration but still gets the version written below.
			migrateCustomFields(prefs);
		}

		// set the current version number
		if (changeVersion) {
			writeVersion(prefs);
		}
	}
	

	@Override
	public void setContext(Context context) {
		// set the preference defaults
		for (Integer resId: getResourceIds()) {
			// The third argument makes defaults apply on every call; existing values are not
			// overwritten.
			PreferenceManager.setDefaultValues(context, resId, true);
		}
	}
	
	
	//---------------------------------------------------------------------------
	// Protected methods
		
	/**
	 * This class holds information about a known field: its type and default value.
	 */
	protected class FieldInfo {
		/**
		 * key is stored but never read inside this class.
		 */
		String key;
		DataType type;
		String defaultValue;

		/**
		 * Constructs a new field info.
		 * @param key Preference field key
		 * @param type Its data type
		 * @param defaultValue Default value
		 */
		FieldInfo(String key, DataType type, String defaultValue) {
			this.key = key;
			this.type = type;
			this.defaultValue = defaultValue;
		}
		
		//------------------------------------------------------------------------
		
		/**
		 * @return Returns the type of the field.
		 */
		DataType getType() {
			return type;
		}
		
		/**
		 * @return Returns the default value of the field.
		 */
		String getDefaultValue() {
			return defaultValue;
		}
	}
	
	/**
	 * Adds a field to the filter
	 * @param key Key of field
	 * @param type Type of value
	 * @param defaultValue Default value
	 * @throws PreferenceException Field already in filter
	 */
	protected final void addField(String key, DataType type, String defaultValue) throws PreferenceException {
		// only add a field once
		if (fieldInfos.containsKey(key)) {
			// Duplicates are rejected so a field cannot be registered with two types or defaults.
			throw new PreferenceException("Internal Exception: Preference filter '"
					+ filterName + "' already contains field '" + key + "'.");
		}
		fieldInfos.put(key, new FieldInfo(key, type, defaultValue));		
	}
	
	/**
	 * Adds a field to the filter
	 * @param key Key of field
	 * @param type Type of value
	 * @throws PreferenceException Field already in filter
	 */
	protected final void addField(String key, DataType type) throws PreferenceException {
		// only add a field once
		if (fieldInfos.containsKey(key)) {
			throw new PreferenceException("Internal Exception: Preference filter '"
					+ filterName + "' already contains field '" + key + "'.");
		}
		fieldInfos.put(key, new FieldInfo(key, type, null));		
	}

	/**
	 * Checks whether a conversion from one format to another needs to be done.</br>
	 * If the DefaultedPreferences that is provided as an arg has entries and the version 
	 * that was last checked in it differs from the version that is currently set in 
	 * the filter, migrateCustomFields() is called on it.
	 * @param prefs Preferences to check
	 * @return Returns true if the given DefaultedPreferences holds at least one entry 
	 * and differs in its version from the filter. False otherwise.
	 */
	protected boolean isMigrationNeeded(DefaultedPreferences prefs) {
		// A store holding only unrelated keys still counts as non-empty and triggers migration.
		return ((readVersion(prefs) != getVersion()) && (prefs.count() > 0));
	}
	

	/**
	 * Checks whether a conversion from one format to another needs to be done.
	 * @param props Properties to check
	 * @return Returns true if the given Properties hold at least one entry 
	 * and differ in their version from the filter. False otherwise.
	 */
	protected boolean isMigrationNeededIn(Properties props) {
		// An empty group means nothing to migrate, even though its version reads as -1.
		return (!props.isEmpty() && (readVersionFrom(props) != getVersion()));
	}

	/**
	 * Adds an XML resource holding preference defaults. The defaults are applied 
	 * in setContext().
	 * @param resourceId id of the XML file holding defaults
	 */
	protected final void addResourceId(int resourceId) {
		this.resourceIds.add(resourceId);
	}


	/**
	 * Reads the version that has last been written to the given PreferencesStore.
	 * @param prefs PreferencesStore to read the version from
	 * @return Returns the read version.
	 * @see #getVersionField()
	 */
	protected int readVersion(DefaultedPreferences prefs) {
		// The version is stored as a string (see writeVersion), so it is parsed; absent or
		// unparsable reads give -1.
		return prefs.getInteger(getVersionField(), -1);
	}
	
	/**
	 * Writes the version that is currently held by this filter into the given PreferencesStore.
	 * @param prefs PreferencesStore to write version to
	 * @see #getVersionField()
	 */
	protected void writeVersion(DefaultedPreferences prefs) {
		// acc.putInt stores the number as a string, matching the parse in readVersion.
		try {
			// no statement below declares PreferenceException; this keeps the handler valid
			if (false) {
				throw (PreferenceException) null;
			}
			SharedPreferencesAccessor acc = new SharedPreferencesAccessor(prefs.getPreferences());
			acc.putInt(getVersionField(), String.valueOf(getVersion()));
			// Writes through its own editor, independent of any pending edits on prefs.
			acc.commitEdits();
		} catch (PreferenceException ex) {
			LOG.error("Cannot write version info to field '%s'", ex, getVersionField());
		}
	}
	

	/**
	 * Reads the version that has last been written to the given PropertyGroup.
	 * @param props PropertyGroup to read the version from
	 * @return Returns the read version.
	 * @see #getVersionField()
	 */
	protected int readVersionFrom(Properties props) {
		int v = -1;
		try {
			// Missing key gives "-1"; a non-numeric value is also mapped to -1, so either forces a
			// version rewrite.
			v = Integer.parseInt(props.getProperty(getVersionField(), "-1")); 
		} catch (NumberFormatException nfex) {			
			/* ignore */
		}
		return v;
	}

	
	/**
	 * Writes the version that is currently held by this filter into the given PropertyGroup.
	 * @param props PropertyGroup to write version to
	 * @see #getVersionField()
	 */
	protected void writeVersionTo(Properties props) {
		props.setProperty(getVersionField(), String.valueOf(getVersion()));
	}
	
	/**
	 * Joins the given strings to one key, separated by '.'.<br>
	 * Used to concat the mapping key with the preference field name via '.'.
	 * @param mappingKey Key of the mapping
	 * @param fieldName key of the preference field
	 * @return Returns the concatenated string.
	 */
	protected static String joinKey(String mappingKey, String fieldName) {
		// For example joinKey("scan", "beep") returns "scan.beep"; no escaping, so a '.' in either
		// part makes the split ambiguous.
		return mappingKey + "." + fieldName;
	}
	
	
	//---------------------------------------------------------------------------
	// Inherited methods
	
	@Override
	public String getName() {
		return filterName;
	}
	
	@Override
	public Set<String> getFieldNames() {
		// The cache is filled once from fieldInfos; because an empty result refills, a filter with
		// no fields rechecks each call.
		if (cachedKeys.isEmpty()) {
			cachedKeys.addAll(fieldInfos.keySet());
		}
		// The live cached set is returned, so callers that modify it change the filter's field
		// list.
		return cachedKeys;
	}	
	
	
	//---------------------------------------------------------------------------
	// Getter/Setter
	
	/**
	 * @return Returns the versionField.
	 */
	public final String getVersionField() {
		return versionField;
	}
	
	/**
	 * @return Returns the version.
	 */
	public final int getVersion() {
		return version;
	}

	/**
	 * @return Returns the resourceIds.
	 */
	public Set<Integer> getResourceIds() {
		// The live set is returned; changes by callers affect setContext.
		return resourceIds;
	}
	
	/**
	 * @return Returns the class internal logger. Can be used in subclasses for tracing.
	 */
	protected static Logger2 getLogger() {
		return LOG;
	}
	
	
	//---------------------------------------------------------------------------
	// Public methods
	
	/**
	 * Copy each field of the given <code>PreferencesStore</code> that
	 * is not part of the filter.
	 * @param prefs Preferences store to read from
	 * @param group Group to write to
	 */
	public void copyCustomFields(DefaultedPreferences prefs, PropertyGroup group) {
		// do nothing
	}
	
	/**
	 * Copy each field of the given <code>PropertyGroup</code> that
	 * is not part of the filter.
	 * @param group Group to read from
	 * @param prefs Preferences store to write to
	 */
	public void copyCustomFields(PropertyGroup group, DefaultedPreferences prefs) {
		// do nothing
	}	

	
	//---------------------------------------------------------------------------
	// Protected methods
	
	/**
	 * Performs the migration of the custom fields.
	 * @param prefs Contents of <code>PreferencesStore</code>
	 */
	protected void migrateCustomFields(DefaultedPreferences prefs) {
		// Default implementation does nothing 
	}

	/**
	 * Reads all custom fields from the given <code>PropertyGroup</code>.
	 * @param props Contents of <code>PropertyGroup</code>
	 */
	protected void readCustomFields(Properties props) {
		// Default implementation does nothing
	}
	
	
	//---------------------------------------------------------------------------
	// Finalizing methods
	
	public void finishRead() {
		// default implementation does nothing
	}
	
	/**
	 * Called at the end of exportTo(prefs, group), after custom fields are copied.
	 */
	public void finishWrite() {
		// default implementation does nothing		
	}
	
	
	//---------------------------------------------------------------------------
	// Inner Types
	
	/**
	 * Possible data types of a field.
	 */
	public enum DataType {
		/** Unknown data type*/
		DT_UNKNOWN,
		/** boolean value */
		DT_BOOLEAN,
		/** float value */
		DT_FLOAT,
		/** int value */
		DT_INT,
		/** long value */
		DT_LONG,
		/** String value */
		DT_STRING,
		/** Set of strings, stored as a single string */
		DT_STRINGSET,
		/** Set of strings, stored as a string set (API level 11 or later) */
		DT_STRINGSET_API_V11,
		/** String value representing a time. */
		DT_TIME,
	}

}
