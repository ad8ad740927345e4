/*
 * Holds the string keys for app-wide preferences, each made by prefixing a short name with
 * "COMMON_", so "VERSION" becomes "COMMON_VERSION". A filter base class is extended, but the
 * constructor alone does anything with it.
 */
package com.milerio.android.preference;

public class CommonKeys extends PreferencesFilterBase {

    // Common preferences.
    private static final String commonKey(String shortname) {
        return "COMMON_" + shortname;
    }

    /**
     * Same text as the public version key below; both are "COMMON_VERSION".
     */
    private final static String versionKey = commonKey("VERSION");
    public final static String about = commonKey("ABOUT");
    public final static String license = commonKey("LICENSE");
    public final static String manual = commonKey("MANUAL");
    public final static String news = commonKey("NEWS");
    public final static String version = commonKey("VERSION");
    public final static String videos = commonKey("VIDEOS");
    public final static String welcome = commonKey("WELCOME");

    public final static String systemId = commonKey("SYSTEMID");
    public final static String password = commonKey("PASSWORD");
    public static final String termsAndConditions = commonKey("TERMS_AND_CONDITIONS");
    public static final String privacyPolicy = commonKey("PRIVACY_POLICY");
    public static final String permissions = commonKey("PERMISSIONS");
    public static final String preferencesImport = commonKey("PREFERENCES_IMPORT");
    public static final String preferencesExport = commonKey("PREFERENCES_EXPORT");

    /**
     * Only subclasses and classes in this package can construct it, and the base receives null.
     */
    protected CommonKeys() {
        super(null);
    }
}
