/*
 * Binds a PreferenceScreen of camera-scanner settings to a DefaultedPreferences store, and gives
 * typed getters and setters for those settings. setupScreen finds each known preference, attaches
 * this object as its change listener, loads the stored value into the widget and ties most widgets
 * to the scanner choice. onPreferenceChange then writes changed values back and copies some of
 * them into a second set of keys. It also enables or disables the option widgets according to
 * whether the chosen ScannerOption is internal. Scanner choices come from the shared
 * ScannerRegistry. That registry is set only by bindScanners, which the boolean createFor
 * overloads and getInstance call, so one of those must run before setupScreen or any scanner
 * lookup.
 */
package com.milerio.zxing.client.android;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceScreen;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.client.android.CaptureActivity;
import com.google.zxing.client.android.CapturePortraitActivity;
import com.google.zxing.client.android.R;
import com.google.zxing.client.android.camera.FrontLightMode;
import com.milerio.android.preference.DefaultedPreferences;
import com.milerio.android.terms.CameraUtils;
import com.milerio.commons.logger.Logger2;
import com.milerio.commons.logger.LoggerFactory;
import com.milerio.zxing.client.android.settings.ScannerPreferences;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;

public class BarcodeScanner implements Preference.OnPreferenceChangeListener {

	protected static Logger2 log = LoggerFactory.getLogger("TEC-IT ZxingPreferences");

	/**
	 * True only while setupScreen runs. onPreferenceChange reads it so that no external-scanner
	 * dialog appears when setupScreen replays the stored scanner choice.
	 */
	private boolean initializing = false;
	private DefaultedPreferences preferenceStore;
	private Context appContext;
	private ScannerRegistry registry;
	/**
	 * Set in setupScreen from CameraUtils.hasCamera. Together with scannerEnabled it decides
	 * whether the scanner list can be used.
	 */
	private boolean scannerAvailable;
	private boolean scannerEnabled;
	/**
	 * When non-null, this is told of every change that onPreferenceChange accepts, after the local
	 * handling has run.
	 */
	private SettingChangeListener listener;

	/**
	 * Widgets found by setupScreen, kept so that a later scanner change can enable or disable
	 * them. Each one stays null if its key is not on the screen.
	 */
	private Preference scannerPreference;
	private Preference scannerSettingsPreference;
	private Preference autoFocusPreference;
	private Preference autoFocusDelayPreference;
	/**
	 * Holds the AUTO_FOCUS_COMPATIBILITY_MODE widget, which gets no change listener and is only
	 * toggled when the scanner changes.
	 */
	private Preference optionPreference;
	private Preference oneDFormatsPreference;
	private Preference twoDFormatsPreference;
	private Preference flashPreference;
	private Preference silentScanPreference;
	private Preference invertScanPreference;
	private Preference removeSymbologyIdPreference;

	/**
	 * Created lazily by getInstance, with the registry bound but not initialized.
	 */
	private static BarcodeScanner instance = null;

	/**
	 * Uses the store's own context. The registry is not bound here, so getSelectedScanner and
	 * setupScreen cannot be used on the result until bindScanners has run.
	 */
	public static BarcodeScanner createFor(DefaultedPreferences prefStore) {
		return new BarcodeScanner(prefStore.getContext(), prefStore);
	}

	public static BarcodeScanner createFor(Context context) {
		return createFor(new DefaultedPreferences(context, true));
	}

	/**
	 * Binds the shared registry. When initialize is true, it also registers the internal scanners
	 * with the ZXing capture activity classes.
	 */
	public static BarcodeScanner createFor(DefaultedPreferences prefStore, boolean initialize) {
		BarcodeScanner scanner = createFor(prefStore);
		scanner.bindScanners(scanner.appContext, initialize);
		return scanner;
	}

	public static BarcodeScanner createFor(Context context, boolean initialize) {
		BarcodeScanner scanner = createFor(context);
		scanner.bindScanners(scanner.appContext, initialize);
		return scanner;
	}

	/**
	 * Only the first call uses its context and creates the object. Later calls return that same
	 * object whatever context they pass.
	 */
	public static BarcodeScanner getInstance(Context context) {
		if (instance == null) {
			instance = createFor(context, false);
		}

		return instance;
	}

	protected BarcodeScanner(Context context, DefaultedPreferences prefStore) {
		preferenceStore = prefStore;
		// Keeps the application context rather than the passed one, so no Activity is held by this
		// object.
		appContext = context != null ? context.getApplicationContext() : null;
		listener = null;
		scannerEnabled = true;
		scannerAvailable = false;
	}

	/**
	 * ScannerRegistry.getInstance returns one process-wide registry, so every BarcodeScanner
	 * shares the same scanner list.
	 */
	private void bindScanners(Context context, boolean initialize) {
		registry = ScannerRegistry.getInstance(context);
		if (initialize) {
			registry.initialize(context, CaptureActivity.class, CapturePortraitActivity.class);
		}
	}

	/**
	 * Each block tolerates a missing key and skips that widget. The CAMERA_SCANNER block runs
	 * after the option widgets are stored, so its replayed change can enable or disable them.
	 */
	public void setupScreen(PreferenceScreen screen) {
		Context context = screen.getContext();
		initializing = true;

		// Zxing scanners group enabled only if CAMERA_SCANNER preference exists
		boolean enableDependencies = screen.findPreference(ScannerPreferences.CAMERA_SCANNER) != null;
		// Evaluated once per setupScreen call, and used below to enable the scanner list and
		// choose its summary.
		scannerAvailable = CameraUtils.hasCamera(context);

		// ///////////////
		// AUTOFOCUS
		//
		Preference autoFocusPref = findAndListen(screen, ScannerPreferences.AUTO_FOCUS_ENABLED);
		// The widget behind this key must be a CheckBoxPreference, or the cast throws.
		if (autoFocusPref != null) {
			if (enableDependencies) {
				autoFocusPref.setDependency(ScannerPreferences.CAMERA_SCANNER);
			}
			((CheckBoxPreference) autoFocusPref).setChecked(isAutoFocus());
		}
		autoFocusPreference = autoFocusPref;

		Preference focusDelayPref = findAndListen(screen, ScannerPreferences.AUTO_FOCUS_DELAY);
		if (focusDelayPref != null) {
			if (enableDependencies) {
				focusDelayPref.setDependency(ScannerPreferences.CAMERA_SCANNER);
			}
			autoFocusDelayPreference = focusDelayPref;
			// The delay widget is enabled only while autofocus is on. onPreferenceChange keeps
			// that link when AUTO_FOCUS_ENABLED is toggled.
			autoFocusDelayPreference.setEnabled(isAutoFocus());
			autoFocusDelayPreference.setSummary(context.getString(
					R.string.zxing_preferences_auto_focus_delay_summary, getAutoFocusDelay()));
		}

		// Found without findAndListen, so changes to this widget are not routed through
		// onPreferenceChange.
		Preference autoFocusCompatibilityModePref = screen
				.findPreference(ScannerPreferences.AUTO_FOCUS_COMPATIBILITY_MODE);
		if (autoFocusCompatibilityModePref != null) {
			if (enableDependencies) {
				autoFocusCompatibilityModePref.setDependency(ScannerPreferences.CAMERA_SCANNER);
			}
		}
		optionPreference = autoFocusCompatibilityModePref;

		// ///////////////
		// BATCH
		//
		Preference batchEnabledPref = screen.findPreference(ScannerPreferences.BATCH_ENABLED);
		if (batchEnabledPref != null) {
			if (enableDependencies) {
				batchEnabledPref.setDependency(ScannerPreferences.CAMERA_SCANNER);
			}
			((CheckBoxPreference) batchEnabledPref).setChecked(isBatchEnabled());
		}

		Preference batchPausePref = findAndListen(screen, ScannerPreferences.BATCH_PAUSE);
		if (batchPausePref != null) {
			// Depends on BATCH_ENABLED whether or not CAMERA_SCANNER exists.
			batchPausePref.setDependency(ScannerPreferences.BATCH_ENABLED);
			long pause = getBatchPause();
			((EditTextPreference) batchPausePref).setText(String.valueOf(pause));
			// Replays the stored Long through onPreferenceChange so the summary is built the same
			// way as after a user edit. Any listener is notified of it too.
			onPreferenceChange(batchPausePref, pause);
		}

		// ///////////////
		// SYMBOLOGIES
		//
		Preference onedPref = findAndListen(screen, ScannerPreferences.BARCODE_1D_LIST);
		if (onedPref != null) {
			if (enableDependencies) {
				onedPref.setDependency(ScannerPreferences.CAMERA_SCANNER);
			}
		}
		oneDFormatsPreference = onedPref;

		Preference twodPref = findAndListen(screen, ScannerPreferences.BARCODE_2D_LIST);
		if (twodPref != null) {
			if (enableDependencies) {
				twodPref.setDependency(ScannerPreferences.CAMERA_SCANNER);
			}
		}
		twoDFormatsPreference = twodPref;

		// ///////////////
		// local
		//
		Preference flashPref = findAndListen(screen, ScannerPreferences.FLASH_ENABLED);
		if (flashPref != null) {
			if (enableDependencies) {
				flashPref.setDependency(ScannerPreferences.CAMERA_SCANNER);
			}
			((CheckBoxPreference) flashPref).setChecked(isFlashEnabled());
		}
		flashPreference = flashPref;

		Preference silentScanPref = findAndListen(screen, ScannerPreferences.SILENT_SCAN);
		if (silentScanPref != null) {
			if (enableDependencies) {
				silentScanPref.setDependency(ScannerPreferences.CAMERA_SCANNER);
			}
			((CheckBoxPreference) silentScanPref).setChecked(isSilentScan());
		}
		silentScanPreference = silentScanPref;

		Preference invertScanPref = findAndListen(screen, ScannerPreferences.INVERT_SCAN);
		if (invertScanPref != null) {
			if (enableDependencies) {
				invertScanPref.setDependency(ScannerPreferences.CAMERA_SCANNER);
			}
			((CheckBoxPreference) invertScanPref).setChecked(isInvertScan());
		}
		invertScanPreference = invertScanPref;

		Preference charsetPref = findAndListen(screen, ScannerPreferences.DEFAULT_CHARSET);
		if (charsetPref != null) {
			String[] values = context.getResources().getStringArray(R.array.zxing_preferences_charset_entryValues);
			String charset = getCharset();
			// Index 0 is the fallback when the stored charset is null (including "DEFAULT") or
			// matches no entry value. Setting charset to null ends the loop at the first match.
			// For example, a stored value equal to values[2] gives index 2.
			int index = 0;
			for (int i = 0; charset != null && i < values.length; i++) {
				if (values[i].equals(charset)) {
					charset = null;
					index = i;
				}
			}

			((ListPreference) charsetPref).setValueIndex(index);

			if (enableDependencies) {
				charsetPref.setDependency(ScannerPreferences.CAMERA_SCANNER);
			}
		}

		Preference removeSymbologyIdPref = findAndListen(screen, ScannerPreferences.REMOVE_SYMBOLOGY_ID);
		if (removeSymbologyIdPref != null) {
			if (enableDependencies) {
				removeSymbologyIdPref.setDependency(ScannerPreferences.CAMERA_SCANNER);
			}
			((CheckBoxPreference) removeSymbologyIdPref).setChecked(isRemoveSymbologyId());
		}
		removeSymbologyIdPreference = removeSymbologyIdPref;

		// ///////////////
		// CAMERA_SCANNER
		//

		ScannerOption defaultScanner = null;

		Preference scannerPref = findAndListen(screen, ScannerPreferences.CAMERA_SCANNER);
		if (scannerPref != null) {
			ListPreference scannerList = ((ListPreference) scannerPref);

			// Copies the registry's current labels and keys into the list. Scanners added to the
			// registry later do not show up until this runs again.
			registry.populateList(scannerList);
			// Initial scanner
			defaultScanner = getSelectedScanner();
			String defaultKey = defaultScanner != null ? defaultScanner.getKey() : null;

			scannerList.setValue(defaultKey);
			// Replayed while initializing is true, so the option widgets match internal versus
			// external and no dialog appears. A null key makes onPreferenceChange return false at
			// once.
			onPreferenceChange(scannerPref, defaultKey);

			// The list is usable only on a device with a camera.
			scannerPref.setEnabled(scannerAvailable && scannerEnabled);
			if (!scannerAvailable) {
				scannerPref.setSummary(R.string.zxing_preferences_camera_scanner_summary_no_scanner);
			} else {
				scannerPref.setSummary(R.string.zxing_preferences_camera_scanner_summary);
			}

			scannerPreference = scannerPref;
		}

		// ///////////////
		// CAMERA_SCANNER ADVANCED
		//
		Preference scannerSettingsPref = screen.findPreference(ScannerPreferences.CAMERA_SCANNER_ADVANCED);
		if (scannerSettingsPref != null) {
			scannerSettingsPref
					.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

						@Override
						public boolean onPreferenceClick(Preference clickedPreference) {
							// Reads the selection at click time rather than using defaultScanner,
							// so it reflects changes made after setup. Returning false tells the
							// framework the click was not handled when there is no settings
							// screen.
							ScannerOption scanner = getSelectedScanner();
							Intent intent = scanner.createSettingsIntent(context);
							if (intent != null) {
								context.startActivity(intent);
							}
							return intent != null;
						}
					});

			scannerSettingsPref.setDependency(ScannerPreferences.CAMERA_SCANNER);
			// Requires a camera during setup. Later scanner changes call this with requireCamera
			// false.
			updateScannerSettingEnabled(scannerSettingsPref, defaultScanner, true);

			scannerSettingsPreference = scannerSettingsPref;
		}
		initializing = false;
	}

	/**
	 * Enables pref only when the scanner returns a settings intent, and, if required, when the
	 * device has a camera. InternalCameraScanner always returns an intent, and ExternalScanner
	 * never does.
	 */
	private void updateScannerSettingEnabled(Preference pref, ScannerOption scanner,
			boolean requireCamera) {
		if (pref == null) {
			return;
		}
		boolean hasSettings = scanner != null
				&& scanner.createSettingsIntent(appContext) != null;

		pref.setEnabled(hasSettings && (!requireCamera || CameraUtils.hasCamera(pref.getContext())));
	}

	/**
	 * Registers this object as the change listener only when the key exists on the screen, and
	 * returns null otherwise.
	 */
	private Preference findAndListen(PreferenceScreen screen, String key) {
		Preference preference = screen.findPreference(key);
		if (preference != null) {
			preference.setOnPreferenceChangeListener(this);
		}

		return preference;
	}

	/**
	 * Dispatches on the preference key. Checkbox keys expect a Boolean value. It returns true to
	 * accept the change, except for a CAMERA_SCANNER value that is null or unknown to the
	 * registry, which is rejected so the old value stays.
	 */
	@Override
	public boolean onPreferenceChange(Preference preference, Object value) {
		if (preference == null) {
			return false;
		}

		Context context = preference.getContext();

		String key = preference.getKey();

		if (key.equals(ScannerPreferences.AUTO_FOCUS_ENABLED)) {
			// Written to the store at once, which also updates the mirrored auto-focus key.
			setAutoFocus(((Boolean) value).booleanValue());
			if (autoFocusDelayPreference != null) {
				autoFocusDelayPreference.setEnabled(((Boolean) value).booleanValue());
			}

		} else if (key.equals(ScannerPreferences.AUTO_FOCUS_DELAY)) {
			// Only the summary is updated here, not the store. An empty string is shown as 0. A
			// non-String value, such as the Long from setupScreen, fails the cast and is formatted
			// as it is in the catch.
			if (autoFocusDelayPreference != null) {
				try {
					if (((String) value).length() == 0) {
						autoFocusDelayPreference.setSummary(context.getString(
								R.string.zxing_preferences_auto_focus_delay_summary, "0"));
					} else {
						autoFocusDelayPreference.setSummary(context.getString(
								R.string.zxing_preferences_auto_focus_delay_summary, value));
					}
				} catch (ClassCastException e) {
					autoFocusDelayPreference.setSummary(context.getString(
							R.string.zxing_preferences_auto_focus_delay_summary, value));
				}
			}

		} else if (key.equals(ScannerPreferences.BATCH_PAUSE)) {
			// Only the summary is updated here. The stored pause is not written by this branch.
			try {
				preference.setSummary(context.getString(R.string.zxing_preferences_batch_pause_summary, value));
			} catch (ClassCastException e) {
				preference.setSummary(context.getString(R.string.zxing_preferences_batch_pause_summary,
						"1000"));
			}

		} else if (key.equals(ScannerPreferences.FLASH_ENABLED)) {
			setFlashEnabled(((Boolean) value).booleanValue());

		} else if (key.equals(ScannerPreferences.SILENT_SCAN)) {
			setSilentScan(((Boolean) value).booleanValue());

		} else if (key.equals(ScannerPreferences.INVERT_SCAN)) {
			setInvertScan(((Boolean) value).booleanValue());

		} else if (key.equals(ScannerPreferences.REMOVE_SYMBOLOGY_ID)) {
			setRemoveSymbologyId(((Boolean) value).booleanValue());

		} else if (key.equals(ScannerPreferences.CAMERA_SCANNER)) {
			// The value is the ScannerOption key, for example "$portrait" for the internal
			// portrait scanner.
			ScannerOption scanner = value != null ? registry.findById(value.toString()) : null;
			if (scanner == null) {
				return false;
			}

			boolean external = !scanner.isInternal();
			// The dialog appears only for a choice the user makes, never during setupScreen's
			// replay.
			if (!initializing && external) {
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setTitle(R.string.zxing_preferences_external_scanner_selected_dialog_title);
				builder.setMessage(R.string.zxing_preferences_external_scanner_selected_dialog_message);
				builder.setPositiveButton(
						R.string.zxing_preferences_external_scanner_selected_dialog_ok, null);
				builder.show();
			}

			// Every option widget is disabled while an external scanner is chosen and enabled
			// again for an internal one.
			if (autoFocusPreference != null) {
				autoFocusPreference.setEnabled(!external);
			}

			if (autoFocusDelayPreference != null) {
				autoFocusDelayPreference.setEnabled(!external);
			}

			if (optionPreference != null) {
				optionPreference.setEnabled(!external);
			}

			if (oneDFormatsPreference != null) {
				oneDFormatsPreference.setEnabled(!external);
			}

			if (twoDFormatsPreference != null) {
				twoDFormatsPreference.setEnabled(!external);
			}

			if (flashPreference != null) {
				flashPreference.setEnabled(!external);
			}

			if (silentScanPreference != null) {
				silentScanPreference.setEnabled(!external);
			}

			if (invertScanPreference != null) {
				invertScanPreference.setEnabled(!external);
			}

			if (removeSymbologyIdPreference != null) {
				removeSymbologyIdPreference.setEnabled(!external);
			}

			preference.setSummary(context.getString(R.string.zxing_preferences_camera_scanner_summary,
					scanner.getLabel()));
			// No camera check here, unlike setupScreen.
			updateScannerSettingEnabled(scannerSettingsPreference, scanner, false);
		}

		// The listener is called for every accepted change, including the replays during
		// setupScreen.
		if (listener != null) {
			listener.onSettingChanged(preference, value);
		}
		return true;
	}

	/**
	 * Reads the stored scanner key, with a default from resources, and resolves it through
	 * getScanner.
	 */
	public ScannerOption getSelectedScanner() {
		return getScanner(preferenceStore.getStringFromResource(
				ScannerPreferences.CAMERA_SCANNER, R.string.ZXING_CAMERA_SCANNER));
	}

	/**
	 * Lookup errors are logged and swallowed. A null, unknown or failing mode falls back to the
	 * first registered scanner, and the result is null only when the registry is empty.
	 */
	public ScannerOption getScanner(String mode) {
		ScannerOption scanner = null;
		try {
			if (mode != null) {
				scanner = registry.findById(mode);
			}
		} catch (Throwable t) {
			log.error("Error while creating barcode scanner from %s", t, mode);
		}
		return scanner != null ? scanner : registry.getFirstScanner();
	}

	public boolean isBatchEnabled() {
		return preferenceStore.getBooleanFromResource(ScannerPreferences.BATCH_ENABLED,
				R.bool.ZXING_BATCH_ENABLED);
	}

	public long getBatchPause() {
		return preferenceStore.getLongFromResource(ScannerPreferences.BATCH_PAUSE,
				R.integer.ZXING_BATCH_PAUSE);
	}

	public boolean isFlashEnabled() {
		return preferenceStore.getBooleanFromResource(ScannerPreferences.FLASH_ENABLED,
				R.bool.ZXING_FLASH_ENABLED);
	}

	/**
	 * Only when the store write succeeds is the front light mode key updated to match.
	 */
	public boolean setFlashEnabled(boolean on) {
		boolean result = preferenceStore.setBooleanValue(ScannerPreferences.FLASH_ENABLED, Boolean.valueOf(on));
		if (result) {
			saveFrontLightMode();
		}

		return result;
	}

	/**
	 * Copies FLASH_ENABLED into "preferences_front_light_mode" as the FrontLightMode ON or OFF
	 * string.
	 */
	public void saveFrontLightMode() {
		preferenceStore.setStringValue("preferences_front_light_mode",
				(isFlashEnabled() ? FrontLightMode.ON : FrontLightMode.OFF).toString());
	}

	/**
	 * Only FrontLightMode.ON counts as on, and every other mode returns false.
	 */
	public static boolean isFrontLightOn(FrontLightMode fm) {
		switch (fm) {
		case ON:
			return true;
		default:
			return false;
		}
	}

	public boolean isRemoveSymbologyId() {
		return preferenceStore.getBooleanFromResource(ScannerPreferences.REMOVE_SYMBOLOGY_ID,
				R.bool.ZXING_REMOVE_SYMBOLOGY_ID);
	}

	public boolean setRemoveSymbologyId(boolean on) {
		return preferenceStore.setBooleanValue(ScannerPreferences.REMOVE_SYMBOLOGY_ID, Boolean.valueOf(on));
	}

	public boolean isSilentScan() {
		return preferenceStore.getBooleanFromResource(ScannerPreferences.SILENT_SCAN,
				R.bool.ZXING_SILENT_SCAN);
	}

	public boolean setSilentScan(boolean on) {
		boolean result = preferenceStore.setBooleanValue(ScannerPreferences.SILENT_SCAN, Boolean.valueOf(on));
		if (result) {
			savePlayBeep();
		}

		return result;
	}

	/**
	 * Stored inverted: silent scan true writes false to "preferences_play_beep".
	 */
	private void savePlayBeep() {
		preferenceStore.setBooleanValue("preferences_play_beep", !isSilentScan());
	}

	public boolean isInvertScan() {
		return preferenceStore.getBooleanFromResource(ScannerPreferences.INVERT_SCAN,
				R.bool.ZXING_INVERT_SCAN);
	}

	public boolean setInvertScan(boolean on) {
		boolean result = preferenceStore.setBooleanValue(ScannerPreferences.INVERT_SCAN, Boolean.valueOf(on));
		if (result) {
			saveInvertScan();
		}

		return result;
	}

	/**
	 * Copies INVERT_SCAN into "preferences_invert_scan", then logs the value read back from that
	 * key.
	 */
	private void saveInvertScan() {
		preferenceStore.setBooleanValue("preferences_invert_scan", isInvertScan());
		log.warn("***** updateInvertScan_ToZxing: %s -> %s", "preferences_invert_scan",
				preferenceStore.getBooleanOrDefault("preferences_invert_scan", false));
	}

	/**
	 * Defaults to true instead of a resource default, unlike the other getters.
	 */
	public boolean isAutoFocus() {
		return preferenceStore.getBooleanOrDefault(ScannerPreferences.AUTO_FOCUS_ENABLED,
				Boolean.valueOf(true));
	}

	public boolean setAutoFocus(boolean on) {
		boolean result = preferenceStore.setBooleanValue(ScannerPreferences.AUTO_FOCUS_ENABLED, Boolean.valueOf(on));
		if (result) {
			saveAutoFocus();
		}

		return result;
	}

	private void saveAutoFocus() {
		preferenceStore.setBooleanValue("preferences_auto_focus", Boolean.valueOf(isAutoFocus()));
	}

	/**
	 * Reads the auto-focus compatibility mode flag, which is false when it is not set.
	 */
	public boolean isOptionEnabled() {
		return preferenceStore.getBooleanOrDefault(
				ScannerPreferences.AUTO_FOCUS_COMPATIBILITY_MODE, false);
	}

	/**
	 * Both an unset value and the literal "DEFAULT" return null, which setupScreen maps to list
	 * index 0.
	 */
	public String getCharset() {
		String charset = preferenceStore.getStringOrDefault(ScannerPreferences.DEFAULT_CHARSET,
				(String) null);
		return charset == null || charset.equals("DEFAULT") ? null : charset;
	}

	/**
	 * Joins the 1D and 2D name sets, and keeps duplicates. If both are empty, every BarcodeFormat
	 * is returned. For example, 1D {"EAN_13"} and an empty 2D set give [EAN_13]. A name that is
	 * not a BarcodeFormat constant makes valueOf throw IllegalArgumentException.
	 */
	public Collection<BarcodeFormat> getBarcodeFormats() {
		ArrayList<String> barcodeFormatsString = new ArrayList<String>();
		barcodeFormatsString.addAll(preferenceStore.getStringSetOrDefault(
				ScannerPreferences.BARCODE_1D_LIST, new HashSet<String>()));
		barcodeFormatsString.addAll(preferenceStore.getStringSetOrDefault(
				ScannerPreferences.BARCODE_2D_LIST, new HashSet<String>()));

		ArrayList<BarcodeFormat> barcodeFormats = new ArrayList<BarcodeFormat>();

		if (barcodeFormatsString.size() == 0) {
			// All barcodes selected
			barcodeFormats = new ArrayList<BarcodeFormat>(Arrays.asList(BarcodeFormat.values()));
		} else {
			for (int i = 0; i < barcodeFormatsString.size(); i++) {
				barcodeFormats.add(BarcodeFormat.valueOf(barcodeFormatsString.get(i)));
			}
		}

		return barcodeFormats;
	}

	public long getAutoFocusDelay() {
		return preferenceStore.getLongFromResource(ScannerPreferences.AUTO_FOCUS_DELAY,
				R.integer.ZXING_AUTO_FOCUS_DELAY);
	}

	/**
	 * Rewrites all four copied keys from the current values, for example so they are in place
	 * before any setter has run.
	 */
	public void saveAll() {
		saveFrontLightMode();
		savePlayBeep();
		saveInvertScan();
		saveAutoFocus();
	}

	/**
	 * Callback for hosts that want to react after onPreferenceChange has handled a setting.
	 */
	public interface SettingChangeListener {

		public void onSettingChanged(Preference preference, Object value);
	}
}
