/*
 * Stand-in for Google Play's licensing library (LVL): the policy type with the reason codes the
 * app and the stand-in's LicenseChecker use, with the library's values.
 */
package com.google.android.vending.licensing;

public interface Policy {

	int NOT_LICENSED = 0x0231;

	int RETRY = 0x0123;
}
