package com.milerio.stdio.android.preference.activity;

/**
 * Defines additional preferences for TCP clients.
 */
public class TCPClientPreferences
	extends INetClientPreferences {
}
