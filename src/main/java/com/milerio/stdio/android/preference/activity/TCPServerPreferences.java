package com.milerio.stdio.android.preference.activity;

/**
 * Defines additional preferences for TCP servers.
 */
public class TCPServerPreferences
	extends INetServerPreferences {
}
