package com.milerio.android.license;

import android.content.Context;

import com.milerio.license.License;

/**
 * STAND-IN for the Google Play licensing (LVL) check: the Play Store's licensing service can't be
 * had here, so every check answers "not licensed" (expiration -2).
 */
public class AndroidLVLicense implements License<String> {

	private long expiration = -1L;

	public AndroidLVLicense(Context context, String base64PublicKey) {
	}

	public void resetLicense() {
		expiration = -1L;
	}

	public void setExpiration(long expiration) {
		this.expiration = expiration;
	}

	@Override
	public void setPayload(String payload) {
	}

	@Override
	public String getPayload() {
		return null;
	}

	@Override
	public int getType() {
		return 'O';
	}

	@Override
	public long getExpiration() {
		return expiration;
	}

	@Override
	public boolean validate(ValidationListener listener) {
		expiration = -2L;
		listener.onValidation(this, "Not licensed by Google Play", null);
		return true;
	}

	@Override
	public void release() {
	}

	@Override
	public String toString() {
		return "Google Play license stand-in (" + expiration + ")";
	}
}
