package com.milerio.stdio.android.preference.activity;

/**
 * Defines additional preferences for UDP clients.
 */
public class UDPClientPreferences
	extends INetClientPreferences {
}
