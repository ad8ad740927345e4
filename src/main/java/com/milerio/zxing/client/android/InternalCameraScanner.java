/*
 * Internal ScannerOption that opens the bundled capture activity in landscape, in portrait, or in
 * the device's current orientation, chosen by one of three fixed keys. setActivities, which
 * ScannerRegistry.initialize calls, can replace the activity classes for the whole process. Its
 * settings intent always opens the extended internal preferences.
 */
package com.milerio.zxing.client.android;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;

import com.google.zxing.client.android.CaptureActivity;
import com.google.zxing.client.android.CapturePortraitActivity;
import com.google.zxing.client.android.R;
import com.milerio.zxing.client.android.activity.CameraScannerInternalExtendedPreferences;

public class InternalCameraScanner implements ScannerOption {

	/**
	 * Static, so every instance uses them. A null value falls back to CaptureActivity or
	 * CapturePortraitActivity in createIntent.
	 */
	private static Class<?> landscapeActivity = null;
	private static Class<?> portraitActivity = null;

	protected static void setActivities(Class<?> landscape, Class<?> portrait) {
		landscapeActivity = landscape;
		portraitActivity = portrait;
	}

	/**
	 * extendedSettings picks the plain internal label instead of the landscape-specific one. The
	 * registry passes true when it registers only this one internal scanner.
	 */
	public static InternalCameraScanner createLandscape(Context context, boolean extendedSettings) {
		int title = extendedSettings ? R.string.zxing_preferences_camera_scanner_internal : R.string.zxing_preferences_camera_scanner_internal_landscape;
		return new InternalCameraScanner(LANDSCAPE_KEY, context, title);
	}

	public static InternalCameraScanner createPortrait(Context context) {
		return new InternalCameraScanner(PORTRAIT_KEY, context,
				R.string.zxing_preferences_camera_scanner_internal_portrait);
	}

	public static InternalCameraScanner createSystem(Context context) {
		return new InternalCameraScanner(SYSTEM_KEY, context,
				R.string.zxing_preferences_camera_scanner_internal_system);
	}

	/**
	 * These keys are stored as the selected scanner value and compared in createIntent.
	 */
	private static final String LANDSCAPE_KEY = "$landscape";
	private static final String PORTRAIT_KEY = "$portrait";
	private static final String SYSTEM_KEY = "$system";

	private String key;
	private String title;

	private InternalCameraScanner(String key, Context context, int labelKey) {
		this.key = key;
		this.title = context.getString(labelKey);
	}

	@Override
	public String getKey() {
		return key;
	}

	@Override
	public String getLabel() {
		return title;
	}

	@Override
	public Intent createIntent(Context context) {
		// "$system" follows the current configuration, so a portrait device picks the portrait
		// activity. "$portrait" always gives portrait, and any other key gives landscape.
		boolean landscape = (key.equals(SYSTEM_KEY)) ? (context.getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT)
				: !key.equals(PORTRAIT_KEY);

		Class<?> clazz;
		if (landscape) {
			clazz = (landscapeActivity == null) ? CaptureActivity.class : landscapeActivity;
		} else {
			clazz = (portraitActivity == null) ? CapturePortraitActivity.class : portraitActivity;
		}

		return new Intent(context, clazz);
	}

	@Override
	public Intent createSettingsIntent(Context context) {
		return new Intent(context, CameraScannerInternalExtendedPreferences.class);
	}

	@Override
	public boolean isInternal() {
		return true;
	}
}
