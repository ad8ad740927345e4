package com.milerio.zxing.client.android;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.preference.ListPreference;
import android.util.Log;

import com.milerio.android.DeviceIdentityFactory;
import com.milerio.android.intentquery.ActivityLoader;
import com.milerio.android.intentquery.ExportedActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps the process-wide list of scanners offered in the scanner ListPreference. It holds internal
 * camera scanners registered by initialize, and external apps found by an ActivityLoader query for
 * the ZXing SCAN intent. Each source ends in rebuild, which merges both, sorts internal scanners
 * before external ones and then by label, and recomputes the label and key arrays that
 * populateList copies into the list. External entries come in through onActivitiesLoaded.
 */
public class ScannerRegistry implements ActivityLoader.ResultListener, Comparator {

	/**
	 * Created by the first getInstance call, and later contexts are ignored.
	 */
	private static ScannerRegistry instance = null;

	/**
	 * Makes the loader produce ExternalScanner entries, which onActivitiesLoaded casts back.
	 */
	public static class ExternalScannerFactory extends ActivityLoader {

		@Override
		protected ExportedActivity createEntry(PackageManager pm, ResolveInfo ri, String intent) {
			return new ExternalScanner(pm, ri, intent);
		}
	}

	/**
	 * Internal scanners by key, so registering the same key again replaces the entry instead of
	 * adding a duplicate.
	 */
	private Map<String, ScannerOption> scannerMap = new HashMap<String, ScannerOption>();
	private List<ExternalScanner> externalScanners = null;
	/**
	 * The merged, sorted list that lookups and the entry arrays are built from.
	 */
	private List<ScannerOption> scanners = new ArrayList<ScannerOption>();
	private String[] entries = null;
	private String[] entryValues = null;

	private ExternalScannerFactory loader;

	@Override
	public int compare(Object object1, Object object2) {
		return compareScanners((ScannerOption) object1, (ScannerOption) object2);
	}

	protected ScannerRegistry(Context applicationContext) {
		loader = ActivityLoader.create(ExternalScannerFactory.class, applicationContext, this);
		setScanEnabled(false);
	}

	public static ScannerRegistry getInstance(Context applicationContext) {
		if (instance == null) {
			instance = new ScannerRegistry(applicationContext);
		}
		return instance;
	}

	/**
	 * Below FROYO only one landscape scanner with the generic label is registered. Otherwise
	 * landscape, portrait and system are registered. rebuild then refreshes the merged list.
	 */
	public synchronized void initialize(Context context, Class<?> landscape, Class<?> portrait) {
		InternalCameraScanner.setActivities(landscape, portrait);

		if (DeviceIdentityFactory.sdkVersion < Build.VERSION_CODES.FROYO) {
			register(InternalCameraScanner.createLandscape(context, true));
		} else {
			register(InternalCameraScanner.createLandscape(context, false));
			register(InternalCameraScanner.createPortrait(context));
			register(InternalCameraScanner.createSystem(context));
		}
		rebuild();
	}

	/**
	 * Looks up installed activities that handle the ZXing scan intent.
	 */
	public final void setScanEnabled(boolean enabled) {
		loader.start("com.google.zxing.client.android.SCAN", enabled);
	}

	/**
	 * Linear search over the merged list. A null key or no match returns null.
	 */
	public synchronized ScannerOption findById(String key) {
		ScannerOption result = null;
		if (key != null) {
			for (ScannerOption scanner : scanners) {
				if (scanner.getKey().equals(key)) {
					result = scanner;
					break;
				}
			}
		}
		return result;
	}

	public synchronized ScannerOption getFirstScanner() {
		return scanners.size() == 0 ? null : scanners.get(0);
	}

	/**
	 * Before the first rebuild the entry arrays are null, so the list gets empty arrays.
	 */
	public synchronized void populateList(ListPreference list) {
		Log.i("DADE", "populate list preferences => " + scanners);

		boolean hasScanner = entryValues != null && entries != null;
		String[] entries = hasScanner ? this.entries : new String[0];
		String[] entryValues = hasScanner ? this.entryValues : new String[0];
		list.setEntries(entries);
		list.setEntryValues(entryValues);
	}

	// ///////////////////////////////////////////////
	// ResultListener

	@Override
	public void onActivitiesLoaded(List<ExportedActivity> newScanners) {
		// Replaces the previous external list completely, then rebuilds so the new entries show up
		// in lookups and entries.
		List<ExternalScanner> scanners = new ArrayList<ExternalScanner>();
		for (ExportedActivity scanner : newScanners) {
			scanners.add((ExternalScanner) scanner);
		}
		setExternalScanners(scanners);

		rebuild();
	}

	/**
	 * Starts the merge from scratch on every call, so external scanners that were removed
	 * disappear and internal ones are kept.
	 */
	protected synchronized void rebuild() {
		scanners.clear();
		scanners.addAll(scannerMap.values());
		if (externalScanners != null) {
			scanners.addAll(externalScanners);
		}

		Collections.sort(scanners, this);
		updateEntries();
	}

	/**
	 * Builds parallel arrays in which index i holds the label and key of scanners.get(i).
	 */
	protected void updateEntries() {
		int size = scanners.size();
		String[] labels = new String[size];
		String[] keys = new String[scanners.size()];
		for (int i = 0; i < size; i++) {
			labels[i] = scanners.get(i).getLabel();
			keys[i] = scanners.get(i).getKey();
		}

		entries = labels;
		entryValues = keys;
	}

	/**
	 * External scanners sort after internal ones, and within each group the labels compare as
	 * Strings. For example, an internal scanner against an external one gives -1.
	 */
	public int compareScanners(ScannerOption option1, ScannerOption option2) {
		boolean isExternal1 = option1 instanceof ExternalScanner;
		boolean isExternal2 = option2 instanceof ExternalScanner;

		if (isExternal1 && !isExternal2) {
			return 1;
		} else if (!isExternal1 && isExternal2) {
			return -1;
		}

		return option1.getLabel().compareTo(option2.getLabel());
	}

	private void register(ScannerOption scanner) {
		scannerMap.put(scanner.getKey(), scanner);
	}

	/**
	 * Stores the list without rebuilding, so callers must call rebuild afterwards.
	 */
	protected void setExternalScanners(List<ExternalScanner> newScanners) {
		externalScanners = newScanners;
	}
}
