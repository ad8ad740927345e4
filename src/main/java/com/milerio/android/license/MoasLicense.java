package com.milerio.android.license;

import android.content.Context;
import android.content.SharedPreferences;

import com.milerio.commons.logger.Logger2;
import com.milerio.commons.logger.LoggerFactory;
import com.milerio.license.License;
import com.milerio.license2.LicenseFile;
import com.milerio.license2.MoasException;
import com.milerio.license2.MoasLicenseApi;

/**
 * MOAS license of the app: the activation key the user entered (kept in the preferences), which
 * the license server turns into a license key, or else the key of the MOAS license file. The key
 * is checked by the MOAS license api; the check runs in its own thread.
 */
public class MoasLicense implements License<String> {

	private static final String PREFERENCES = "moas_license";
	private static final String ACTIVATION_KEY = "activationKey";

	private static Logger2 log = LoggerFactory.getLogger("MoasLicense");

	private Context context;
	private String serverUri;
	private LicenseFile licenseFile;
	private MoasLicenseApi api;
	private String activationKey;
	/** -1 while not validated, -2 if refused, otherwise the expiration. */
	private volatile long expirationDate;

	public MoasLicense(Context context, String serverUri, LicenseFile licenseFile, MoasLicenseApi api) {
		this.context = context;
		this.serverUri = serverUri;
		this.licenseFile = licenseFile;
		this.api = api;
		// The stored key survives restarts. Without one, null means the license file is used.
		this.activationKey = getPreferences().getString(ACTIVATION_KEY, null);
		this.expirationDate = -1L;
	}

	private SharedPreferences getPreferences() {
		return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
	}

	public String getActivationKey() {
		return activationKey;
	}

	/**
	 * A new key voids the earlier result, so the state goes back to -1 until the next validate.
	 * apply writes in the background, and a null key removes the entry.
	 */
	public void setActivationKey(String activationKey) {
		this.activationKey = activationKey;
		this.expirationDate = -1L;
		getPreferences().edit().putString(ACTIVATION_KEY, activationKey).apply();
	}

	/**
	 * @return true if the license file holds no key, so an activation key is needed.
	 */
	public boolean checkActivationKeyNeeded() {
		return licenseFile == null || licenseFile.getLicense() == null;
	}

	public void resetLicense() {
		// With no activation key, the next check falls back to the license file.
		setActivationKey(null);
	}

	public void setExpirationDate(long expirationDate) {
		this.expirationDate = expirationDate;
	}

	@Override
	public void setPayload(String payload) {
		setActivationKey(payload);
	}

	@Override
	public String getPayload() {
		return activationKey;
	}

	@Override
	public int getType() {
		return api.getType();
	}

	@Override
	public long getExpiration() {
		return expirationDate;
	}

	@Override
	public boolean validate(final ValidationListener listener) {
		// The listener is called on this new thread, not on the caller's or the UI thread.
		new Thread(() -> check(listener), "MoasLicense").start();
		return true;
	}

	private void check(ValidationListener listener) {
		// One-element arrays let the validation callback hand its message and exception out of the
		// lambda, which may only capture effectively final variables.
		final String[] detail = new String[1];
		final Throwable[] error = new Throwable[1];
		try {
			if (activationKey != null) {
				// the server answers the activation key with the license key
				api.requestLicense(serverUri, activationKey, null, null, null, null, null);
			} else {
				api.loadLicenseFile(licenseFile);
			}
			api.validate((license, message, exception) -> {
				detail[0] = message;
				error[0] = exception;
			});
			// Reached only when nothing was thrown, so the api's expiration becomes the state.
			expirationDate = api.getExpiration();
		} catch (MoasException e) {
			log.warn("MOAS license refused: %s", e.getDisplayMessage());
			expirationDate = -2L;
			detail[0] = e.getDisplayMessage();
			error[0] = e;
		} catch (RuntimeException e) {
			// Any other runtime failure also counts as refused (-2). There is no separate error
			// state like the Google Play license's -3.
			log.error("MOAS license check failed", e);
			expirationDate = -2L;
			detail[0] = "Error while validating the license key";
			error[0] = e;
		}
		// The listener is called once for each outcome above, after the state is set.
		listener.onValidation(this, detail[0], error[0]);
	}

	@Override
	public void release() {
		api.release();
	}

	@Override
	public String toString() {
		return "MOAS license (" + (activationKey == null ? "file" : "activation key") + ", "
				+ expirationDate + ")";
	}
}
