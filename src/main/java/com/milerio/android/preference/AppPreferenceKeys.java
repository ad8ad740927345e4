package com.milerio.android.preference;

import com.milerio.android.res.R;

/**
 * Resources of the common settings screens.
 */
public class AppPreferenceKeys {

	/**
	 * These are XML resource ids of settings screens, not preference keys.
	 */
	public static class Resources {
		/** The about sub-screen (version, manual, links, system id). */
		public static final int ABOUT = R.xml.commons_preferences_about;
	}
}
