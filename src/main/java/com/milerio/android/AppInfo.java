/*
 * Keeps one process-wide snapshot of application facts copied from a TApplication: name, best
 * device id, version name and code, license manager and two flags. create builds a new instance,
 * whose constructor loads every field from the application, and then replaces the static instance.
 * getInstance returns whatever create last stored, so it is null until create has run. The
 * snapshot does not follow later changes in the application unless create is called again.
 */
package com.milerio.android;

import com.milerio.android.license.LicenseInfo;

/**
 * This singleton holds the minimum info about the running app for global access.
 *
 */
public class AppInfo {

    private static AppInfo instance;
    private String appName;
    private String deviceId;
    private String versionName;
    private int versionCode;
    private LicenseInfo licenseManager;
    private boolean demo;
    private boolean useSettingsPassword;

    protected AppInfo(TApplication application) {
        this.load(application);
    }

    protected void load(TApplication application) {
        this.appName = application.getAppName();
        this.deviceId = application.getDescription();
        this.versionName = application.getVersionName();
        this.versionCode = application.getVersionCode();
        this.licenseManager = application.getLicenseManager();
        this.demo = application.isDemo();
        this.useSettingsPassword = application.useSettingsPassword();
    }

    public static synchronized AppInfo create(TApplication application) {
        AppInfo retval = new AppInfo(application);
        // Both static methods synchronize on the class, so a getInstance call made after create
        // returns sees the new instance.
        return (instance = retval);
    }

    public static synchronized AppInfo getInstance() {
        return instance;
    }

    public String getAppName() {
        return this.appName;
    }

    public String getVersionName() {
        return this.versionName;
    }

    public int getVersionCode() {
        return this.versionCode;
    }

    public boolean useSettingsPassword() {
        return this.useSettingsPassword;
    }
}
