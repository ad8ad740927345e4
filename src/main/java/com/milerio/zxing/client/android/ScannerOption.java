/*
 * Contract for a selectable scanner: a stored key, a display label, launch and optional settings
 * intents.
 */
package com.milerio.zxing.client.android;

import android.content.Context;
import android.content.Intent;

public interface ScannerOption {

	public String getKey();

	public String getLabel();

	public boolean isInternal();

	public Intent createIntent(Context context);
	
	public Intent createSettingsIntent(Context context);
}
