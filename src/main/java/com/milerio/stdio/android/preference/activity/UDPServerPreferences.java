package com.milerio.stdio.android.preference.activity;

/**
 * Defines additional preferences for UDP servers.
 */
public class UDPServerPreferences
	extends INetServerPreferences {
}
