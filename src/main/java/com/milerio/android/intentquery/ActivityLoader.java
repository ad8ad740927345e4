package com.milerio.android.intentquery;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Finds the activities of other installed apps that answer an intent action, and hands them to a
 * listener as entries made by the subclass.
 */
public abstract class ActivityLoader {

	public interface ResultListener {
		void onActivitiesLoaded(List<ExportedActivity> activities);
	}

	private Context context;
	private ResultListener listener;

	/**
	 * The subclass must have a no-argument constructor. A missing or failing constructor throws
	 * IllegalArgumentException, with the reflective exception as the cause.
	 */
	public static <T extends ActivityLoader> T create(Class<T> cls, Context context, ResultListener listener) {
		try {
			T loader = cls.getDeclaredConstructor().newInstance();
			((ActivityLoader) loader).context = context;
			((ActivityLoader) loader).listener = listener;
			return loader;
		} catch (ReflectiveOperationException e) {
			throw new IllegalArgumentException("Cannot create loader " + cls.getName(), e);
		}
	}

	protected abstract ExportedActivity createEntry(PackageManager pm, ResolveInfo ri, String action);

	/**
	 * Queries the installed activities for the action, leaving out this app's own, and reports them
	 * to the listener. The enabled flag is passed by the callers but read by nothing here.
	 */
	public void start(String action, boolean enabled) {
		PackageManager pm = context.getPackageManager();
		List<ExportedActivity> result = new ArrayList<ExportedActivity>();
		for (ResolveInfo ri : pm.queryIntentActivities(new Intent(action), 0)) {
			// This app's own activities are skipped so it never offers itself as a target. Entries
			// without activity info are skipped as well.
			if (ri.activityInfo != null && !context.getPackageName().equals(ri.activityInfo.packageName)) {
				result.add(createEntry(pm, ri, action));
			}
		}
		// Without a listener the query still runs but the result is dropped. The listener is
		// called on the thread that called start, and the list may be empty.
		if (listener != null) {
			listener.onActivitiesLoaded(result);
		}
	}
}
