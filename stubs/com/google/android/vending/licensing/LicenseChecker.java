/*
 * Stand-in for Google Play's licensing library (LVL, com.google.android.vending.licensing), which no
 * registry serves, and for the Play Store's licensing service behind it, which can't be had here:
 * only the calls the app makes. Every check answers "not licensed" (dontAllow with
 * Policy.NOT_LICENSED); nothing makes it answer licensed.
 */
package com.google.android.vending.licensing;

import android.content.Context;

public class LicenseChecker {

	/**
	 * The key is ignored here. The library's checker throws on a malformed key.
	 */
	public LicenseChecker(Context context, Policy policy, String encodedPublicKey) {
	}

	public synchronized void checkAccess(LicenseCheckerCallback callback) {
		callback.dontAllow(Policy.NOT_LICENSED);
	}

	public synchronized void onDestroy() {
	}
}
