package com.milerio.android.vending.billing;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.milerio.android.preference.DefaultedPreferences;
import com.milerio.android.terms.ValueParsers;
import com.milerio.android.vending.billing.LicenseTask.LicenseOrigin;
import com.milerio.commons.logger.Logger2;

/**
 * The cached license state. This can be one of the following states:
 * <ul><li>No license</li>
 * <li>An activation code</li>
 * <li> A License, containing:
 * 		<ul><li>A system id</li>
 * 		<li>A license key</li>
 * 		<li>A licensee</li>
 * 		<li>An expiration date</li></ul>
 * </li></ul>
 */
public class CachedLicenseState {

	/**
	 * Object logger
	 */
	private static Logger2 logger = BillingEnvironment.logger;

	/**
	 * Flag to indicate a new instance not filled from storage.
	 * A new instance with no storage is marked as 'not initialized'.
	 */
	private boolean initialized;

	/**
	 * The system id
	 */
	private String systemId;
	
	/**
	 * The license key
	 */
	private String licenseKey;
	
	/**
	 * The licensee
	 */
	private String licensee;
	
	/**
	 * The license expiration date
	 */
	private Long expirationDate;
	
	/**
	 * The activation code
	 */
	private String activationCode;
	
	/**
	 * The source of the license data
	 */
	private LicenseOrigin licenseDataSource;
	
	
	/**
	 * The timestamp when the last check on the activation code was performed
	 */
	private Long timestampOfLastCheck;
	
	/**
	 * The timestamp when this state was last updated
	 */
	private Long timestamp;
	
	/**
	 * The shared preferences to load the data
	 */
	private DefaultedPreferences preferences;
	
	/**
	 * Construct a empty license state.
	 * 
	 * @param context the current context
	 */
	CachedLicenseState(Context context) {
		// Fields start at defaults even without preferences, so an instance with a null context
		// stays usable and never persists anything.
		reset();
		if (context == null) {
			preferences = null;
		} else {
			// Each package gets its own private preferences file for this cache.
			String preferencesName = context.getPackageName() + ".AVB_CLS";
			SharedPreferences glSharedPreferences = context.getSharedPreferences(preferencesName, Context.MODE_PRIVATE);
			preferences = new DefaultedPreferences(context, glSharedPreferences, false);
		}
	}

	/**
	 * Reset the field to default
	 */
	private void reset() {
		initialized = false;
		systemId = null;
		licenseKey = null;
		licensee = null;
		// The reset value is 0 but read() falls back to -1; write() stores both, while a null is
		// skipped.
		expirationDate = 0L;
		activationCode = null;
		licenseDataSource = LicenseOrigin.NoData;
		// Timestamps of -1 mark "never"; read() instead falls back to 0 when the key is missing.
		timestampOfLastCheck = -1L;
		timestamp = -1L;
	}

	/**
	 * Hide a secret value in the log output
	 * 
	 * @param value the secret value
	 * @return a placeholder, or the value itself when empty
	 */
	private static String mask(String value) {
		// Empty or null values are returned as is, so the log can still tell "absent" from
		// "present".
		return TextUtils.isEmpty(value) ? value : "***";
	}

	/**
	 * Read the license information of the given object from
	 * the shared preferences
	 */
	void read() {
		if (preferences != null) {
			// Missing keys fall back to defaults, so an empty file yields initialized=false and no
			// license data.
			initialized = preferences.getBooleanOrDefault("init", false);
			systemId = preferences.getStringOrDefault("si", (String) null);
			licenseKey = preferences.getStringOrDefault("lk", (String) null);
			licensee = preferences.getStringOrDefault("le", (String) null);
			expirationDate = preferences.getLong2("ed", -1);
			activationCode = preferences.getStringOrDefault("ac", (String) null);
			String sLicenseDataSource = preferences.getStringOrDefault("ds", (String) null);
			// An unknown or missing origin name falls back to NoData instead of failing.
			licenseDataSource = ValueParsers.parseEnum(LicenseTask.LicenseOrigin.class, sLicenseDataSource, LicenseTask.LicenseOrigin.NoData);		
			timestampOfLastCheck = preferences.getLong2("tscheck", 0);
			timestamp = preferences.getLong2("timestamp", 0);
			
			logger.debug("LIC: CachedLicenseState.read: initialized='%b'", initialized);
			logger.debug("LIC: CachedLicenseState.read: system id='%s'", systemId);
			logger.debug("LIC: CachedLicenseState.read: license key='%s'", mask(licenseKey));
			logger.debug("LIC: CachedLicenseState.read: licensee='%s'", licensee);
			logger.debug("LIC: CachedLicenseState.read: expiration date='%tc'", expirationDate);
			logger.debug("LIC: CachedLicenseState.read: activation code='%s'", mask(activationCode));
			logger.debug("LIC: CachedLicenseState.read: license data source='%s'", licenseDataSource.name());
			logger.debug("LIC: CachedLicenseState.read: timestamp of last check='%tc'", timestampOfLastCheck);
			logger.debug("LIC: CachedLicenseState.read: timestamp='%tc'", timestamp);		
		}
	}

	/**
	 * Write the current data as license to the preferences
	 */
	public void write() {
		
		/* 
		 * First mark the data as initialized with the last cache
		 * update
		 */
		initialized = true;
		// The timestamp is updated even when there are no preferences, so memory shows the time of
		// the last write attempt.
		timestamp = System.currentTimeMillis();
		
		/*
		 * Write the data to the preferences	
		 */
		if (preferences != null) {
			
			// Clearing first means any field now empty or null is removed rather than left over
			// from an earlier write.
			preferences.clearAll();
			preferences.setBooleanValue("init", initialized);

			if (!TextUtils.isEmpty(systemId)) {
				preferences.setStringValue("si", systemId);
			}

			if (!TextUtils.isEmpty(licenseKey)) {
				preferences.setStringValue("lk", licenseKey);
			}

			if (!TextUtils.isEmpty(licensee)) {
				preferences.setStringValue("le", licensee);
			}
			
			// A null or negative expiration date is not stored, so read() then returns -1.
			if (expirationDate != null && expirationDate >= 0) {
				preferences.putLong2("ed", expirationDate);
			}
			
			if (!TextUtils.isEmpty(activationCode)) {
				preferences.setStringValue("ac", activationCode);
			}
			
			preferences.setStringValue("ds", ValueParsers.enumName(licenseDataSource));
			preferences.putLong2("tscheck", timestampOfLastCheck);
			preferences.putLong2("timestamp", timestamp);
			// apply() commits asynchronously; a read() straight after still sees this editor's
			// values in memory.
			preferences.apply();

			logger.debug("LIC: CachedLicenseState.write: initialized='%b'", initialized);
			logger.debug("LIC: CachedLicenseState.write: system id='%s'", systemId);
			logger.debug("LIC: CachedLicenseState.write: license key='%s'", mask(licenseKey));
			logger.debug("LIC: CachedLicenseState.write: licensee='%s'", licensee);
			logger.debug("LIC: CachedLicenseState.write: expiration date='%tc'", expirationDate);
			logger.debug("LIC: CachedLicenseState.write: activation code='%s'", mask(activationCode));
			logger.debug("LIC: CachedLicenseState.write: license data source='%s'", licenseDataSource.name());
			logger.debug("LIC: CachedLicenseState.write: timestamp of last check='%tc'", timestampOfLastCheck);
			logger.debug("LIC: CachedLicenseState.write: timestamp='%tc'", timestamp);
		}
	}
	
	/**
	 * Set the license fields
	 * 
	 * @param nsystemId the system id
	 * @param nlicenseKey the license key
	 * @param nlicensee the licensee
	 * @param nexpirationDate the expiration date
	 */
	void setLicense(String nsystemId, String nlicenseKey, String nlicensee, Long nexpirationDate) {
		// Values are stored as given; null clears a field and write() then omits it.
		systemId = nsystemId;
		licenseKey = nlicenseKey;
		licensee = nlicensee;
		expirationDate = nexpirationDate;
	}
	
	/**
	 * Reset the licensee fields
	 */
	void clearLicense() {
		// Only the license fields are cleared; the activation code and data source stay.
		setLicense(null, null, null, null);
	}
	
	/**
	 * Set the activation code
	 *  
	 * @param nactivationCode the new activation code
	 */
	void setActivationCode(final String nactivationCode) {
		this.activationCode = nactivationCode;
	}
	
	/**
	 * Clear the activation code
	 */
	void clearActivationCode() {
		setActivationCode(null);
	}
	
	/**
	 * Update the data source
	 * 
	 * @param value the new data source
	 */
	void setLicenseDataSource(LicenseOrigin value) {
		licenseDataSource = value;
	}
	
	/**
	 * Set the timestamp of the last check to a new value
	 *  
	 * @param ntimestampOfLastCheck the timestamp of the last check
	 */
	void setTimestampOfLastCheck(final long ntimestampOfLastCheck) {
		timestampOfLastCheck = ntimestampOfLastCheck;
	}
	
	String getSystemId() {
		return systemId;
	}
	
	String getLicenseKey() {
		return licenseKey;
	}
	
	String getLicensee() {
		return licensee;
	}
	
	Long getExpirationDate() {
		return expirationDate;
	}

	String getActivationCode() {
		return activationCode;
	}
	
	LicenseOrigin getLicenseDataSource() {
		return licenseDataSource;
	}

	Long getTimestampOfLastCheck() {
		return timestampOfLastCheck;
	}
}
