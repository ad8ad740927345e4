/*
 * Stand-in for Google Play's licensing library (LVL): the strict policy, which allows access only
 * on a licensed answer from the server. The stand-in's LicenseChecker never asks it.
 */
package com.google.android.vending.licensing;

public class StrictPolicy implements Policy {
}
