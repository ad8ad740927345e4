/*
 * Stand-in for Google Play's licensing library (LVL): the callback of a licence check, as the
 * library declares it. The stand-in's LicenseChecker only ever calls dontAllow.
 */
package com.google.android.vending.licensing;

public interface LicenseCheckerCallback {

	void allow(int reason);

	void dontAllow(int reason);

	void applicationError(int errorCode);
}
