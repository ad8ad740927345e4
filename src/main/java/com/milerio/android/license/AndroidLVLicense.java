/*
 * Wraps an LVL LicenseChecker with a StrictPolicy as a License whose whole state is one expiration
 * value. validate starts the asynchronous check and returns at once, and the callback sets the
 * expiration and then reports a message to the listener. resetLicense puts the value back to the
 * not-validated state, and release passes onDestroy to the checker, so release belongs after the
 * last validate.
 */
package com.milerio.android.license;

import android.content.Context;

import com.google.android.vending.licensing.LicenseChecker;
import com.google.android.vending.licensing.LicenseCheckerCallback;
import com.google.android.vending.licensing.Policy;
import com.google.android.vending.licensing.StrictPolicy;
import com.milerio.commons.logger.Logger2;
import com.milerio.commons.logger.LoggerFactory;
import com.milerio.license.License;

/**
 * Google Play license of the app: the Play Store's licensing service (LVL) tells whether the user
 * bought the app. A purchase does not expire, so an allowed check is unlimited.
 */
public class AndroidLVLicense implements License<String> {

	private static Logger2 log = LoggerFactory.getLogger("AndroidLVLicense");

	/**
	 * Made once in the constructor and reused by every validate call until release.
	 */
	private LicenseChecker checker;
	/** -1 while not validated, -2 if refused, -3 on an error, otherwise the expiration. */
	private volatile long expiration;

	public AndroidLVLicense(Context context, String base64PublicKey) {
		this.checker = new LicenseChecker(context, new StrictPolicy(), base64PublicKey);
		// Starts as not validated, so getExpiration reads -1 until a callback has run.
		this.expiration = -1L;
	}

	public void resetLicense() {
		expiration = -1L;
	}

	public void setExpiration(long expiration) {
		this.expiration = expiration;
	}

	/**
	 * LVL needs no payload, so this ignores it and getPayload always gives null.
	 */
	@Override
	public void setPayload(String payload) {
	}

	@Override
	public String getPayload() {
		return null;
	}

	@Override
	public int getType() {
		// The char literal widens to its int code point.
		return 'O';
	}

	@Override
	public long getExpiration() {
		return expiration;
	}

	@Override
	public boolean validate(final ValidationListener listener) {
		// checkAccess returns before the answer arrives, and the callback runs later, outside this
		// call, which is why the expiration field is volatile.
		checker.checkAccess(new LicenseCheckerCallback() {
			@Override
			public void allow(int reason) {
				// The field is set before the listener hears the outcome, so a listener that reads
				// getExpiration sees the new value.
				expiration = LicenseInfo.FAR_FUTURE_MILLIS;
				listener.onValidation(AndroidLVLicense.this, "Licensed by Google Play", null);
			}

			@Override
			public void dontAllow(int reason) {
				log.warn("Google Play license refused: %d", reason);
				expiration = -2L;
				// RETRY tells apart a service that could not be reached from a real refusal, but
				// both leave the expiration at -2.
				listener.onValidation(AndroidLVLicense.this, reason == Policy.RETRY
						? "Google Play could not be reached" : "Not licensed by Google Play", null);
			}

			@Override
			public void applicationError(int errorCode) {
				log.error("Google Play license check failed: %d", errorCode);
				expiration = -3L;
				listener.onValidation(AndroidLVLicense.this, "Google Play license check failed (" + errorCode + ")", null);
			}
		});
		// Always true, even though the outcome is not known yet, so callers learn the result only
		// through the listener.
		return true;
	}

	@Override
	public void release() {
		checker.onDestroy();
	}

	@Override
	public String toString() {
		return "Google Play license (" + expiration + ")";
	}
}
