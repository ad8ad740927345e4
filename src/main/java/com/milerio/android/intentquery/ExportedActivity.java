package com.milerio.android.intentquery;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

/**
 * An activity of another installed app that answers an intent action, as found by an
 * {@link ActivityLoader}.
 */
public class ExportedActivity {

	private final String packageName;
	private final String className;
	private final String label;
	private final String action;

	public ExportedActivity(PackageManager pm, ResolveInfo ri, String action) {
		ActivityInfo info = ri.activityInfo;
		this.packageName = info.packageName;
		this.className = info.name;
		CharSequence text = ri.loadLabel(pm);
		// A missing label falls back to the class name, so the entry always has text to show.
		// toString returns it too.
		this.label = text != null ? text.toString() : className;
		this.action = action;
	}

	/**
	 * The key is the activity's component name, unique among the installed apps.
	 */
	public String getKey() {
		// For example "com.example.app/com.example.app.MainActivity".
		return packageName + "/" + className;
	}

	public String getLabel() {
		return label;
	}

	/**
	 * An explicit intent for the action, aimed at this activity only.
	 */
	public Intent createIntent(Context context) {
		Intent intent = new Intent(action);
		// Setting the class name makes the intent explicit, so only this activity receives it even
		// when others answer the same action.
		intent.setClassName(packageName, className);
		return intent;
	}

	@Override
	public String toString() {
		return label;
	}
}
