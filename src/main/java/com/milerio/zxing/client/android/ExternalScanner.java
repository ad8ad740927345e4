/*
 * ScannerOption for an installed app found by the ZXing SCAN intent query. It has no settings
 * screen and counts as external.
 */
package com.milerio.zxing.client.android;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import com.milerio.android.intentquery.ExportedActivity;

public class ExternalScanner extends ExportedActivity implements ScannerOption {

	protected ExternalScanner(PackageManager pm, ResolveInfo ri, String intent) {
		super(pm, ri, intent);
	}

	@Override
	public Intent createSettingsIntent(Context context) {
		// Null makes the settings entry stay disabled for this scanner.
		return null;
	}

	@Override
	public boolean isInternal() {
		return false;
	}
}
