package com.milerio.stdio.connection;

import com.milerio.stdio.PreferenceStore;
import com.milerio.stdio.util.SslUtil.KeyStoreConfig;
import com.milerio.stdio.util.StringUtil;

/**
 * SSL security settings with keystore configuration
 */
public class SslSettings {
	
	private boolean sslEnabled;
	private boolean keystoreEnabled;
	private String keystoreType;
	private String keystoreFile;
	private String keystorePassword;
	private String keyPassword;


	/**
	 * Create SslSettings with default values
	 */
	public SslSettings() {
		setSslEnabled(defaultSslEnabled());
		setKeystoreEnabled(defaultKeystoreEnabled());
		setKeystoreType(defaultKeystoreType());
		setKeystoreFile(defaultKeystoreFile());
		setKeystorePassword(defaultKeystorePassword());
		setKeyPassword(defaultKeyPassword());
	}

	/**
	 * Create SslSettings and copy values from another instance
	 * @param other original SslSettings to copy values from
	 */
	public SslSettings(SslSettings other) {
		setSslEnabled(other.sslEnabled);
		setKeystoreEnabled(other.keystoreEnabled);
		setKeystoreType(other.keystoreType);
		setKeystoreFile(other.keystoreFile);
		setKeystorePassword(other.keystorePassword);
		setKeyPassword(other.keyPassword);	
	}

	/**
	 * Compare with other SslSettings
	 * @param other other instance to compare with
	 * @return true if all settings are equal; false otherwise
	 */
	public boolean sameAs(SslSettings other) {
		// Compares passwords too, so a changed password alone makes two settings differ.
		return this.sslEnabled == other.sslEnabled &&
				this.keystoreEnabled == other.keystoreEnabled &&
				StringUtil.equalsNullSafe(this.keystoreType, other.keystoreType) &&
				StringUtil.equalsNullSafe(this.keystoreFile, other.keystoreFile) &&
				StringUtil.equalsNullSafe(this.keystorePassword, other.keystorePassword) &&
				StringUtil.equalsNullSafe(this.keyPassword, other.keyPassword);
	}

	public boolean isSslEnabled() {
		return sslEnabled;
	}

	public void setSslEnabled(boolean sslEnabled) {
		this.sslEnabled = sslEnabled;
	}

	public boolean isKeystoreEnabled() {
		return keystoreEnabled;
	}

	public void setKeystoreEnabled(boolean keystoreEnabled) {
		this.keystoreEnabled = keystoreEnabled;
	}

	public String getKeystoreType() {
		return keystoreType;
	}

	public void setKeystoreType(String keystoreType) {
		this.keystoreType = (keystoreType != null) ? keystoreType : "";
	}

	public String getKeystoreFile() {
		return keystoreFile;
	}

	public void setKeystoreFile(String keystoreFile) {
		this.keystoreFile = (keystoreFile != null) ? keystoreFile : "";
	}

	public String getKeystorePassword() {
		return keystorePassword;
	}

	public void setKeystorePassword(String keystorePassword) {
		this.keystorePassword = (keystorePassword != null) ? keystorePassword : "";
	}
	
	public String getKeyPassword() {
		return keyPassword;
	}
	
	public void setKeyPassword(String keyPassword) {
		this.keyPassword = (keyPassword != null) ? keyPassword : "";
	}
	
	/**
	 * Packs the keystore type, file and both passwords for SslUtil; the enabled flags are not
	 * included.
	 */
	public KeyStoreConfig toOptions() {
		return new KeyStoreConfig(
				getKeystoreType(),
				getKeystoreFile(),
				getKeystorePassword(),
				getKeyPassword());
	}
	
	/**
	 * Load security settings from a preference store
	 * @param store preference store holding the settings
	 * @param includeKeyStore true to load the keystore file and its status; false to ignore them
	 * @param defaults default settings (not used)
	 */
	public void load(PreferenceStore store, boolean includeKeyStore, SslSettings defaults) {
		// The defaults argument is ignored; fallbacks come from this class's own default methods.
		sslEnabled = store.getBoolean("SSL_ENABLED", defaultSslEnabled());
		
		// Keystore type and passwords are never loaded here, so they keep their current values
		// after a load.
		if (includeKeyStore) {
			keystoreEnabled = store.getBoolean("SSL_KEYSTORE_ENABLED", defaultKeystoreEnabled());
			// Assigned directly, bypassing the null-to-empty rule of setKeystoreFile.
			keystoreFile = store.getString("SSL_KEYSTORE_FILE", defaultKeystoreFile());			
		}
	}
	
	/**
	 * Save security settings to a preference store
	 * @param store preference store where the settings will be saved
	 * @param includeKeyStore true to save the keystore file and its status; false to ignore them
	 */
	public void save(PreferenceStore store, boolean includeKeyStore) {
		store.putBoolean("SSL_ENABLED", sslEnabled);

		// Keystore type and passwords are never written, so they do not survive a save and load
		// cycle.
		if (includeKeyStore) {
			store.putBoolean("SSL_KEYSTORE_ENABLED", keystoreEnabled);
			store.putString("SSL_KEYSTORE_FILE", keystoreFile);			
		}
	}

	private boolean defaultSslEnabled() {
		return false;
	}
	
	private boolean defaultKeystoreEnabled() {
		return false;
	}
	
	private String defaultKeystoreType() {
		return "BKS";
	}
	
	private String defaultKeystoreFile() {
		return "/sdcard/download/keystore.bks";
	}
	
	private String defaultKeystorePassword() {
		return "mysecret";
	}
	
	private String defaultKeyPassword() {
		return "";
	}

}
