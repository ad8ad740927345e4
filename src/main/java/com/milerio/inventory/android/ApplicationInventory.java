/*
 * Android application class that prepares the platform layer, permission handling, a default data
 * source and the preference filters at startup, and chooses the edition letter and item limit from
 * the package name. getSerial fills in the edition lazily by calling applyEdition with demo set to
 * true, so whichever of getSerial, getExtraInfo or keyPart1 runs first fixes the edition.
 * getInventory builds the inventory preferences once, under the object lock, and passes their
 * audio feedback choices to the shared BeepPlayer. It then calls keyPart4, which starts license
 * validation only while no edition has been chosen.
 */
package com.milerio.inventory.android;

import android.content.Context;
import android.os.Build;

import androidx.multidex.MultiDex;

import com.milerio.android.TApplication;
import com.milerio.android.activity.WelcomeActivity;
import com.milerio.android.license.LicenseInfo;
import com.milerio.android.permission.PermissionConfiguration;
import com.milerio.android.permission.PermissionItem;
import com.milerio.android.permission.Permission;
import com.milerio.android.preference.PreferenceException;
import com.milerio.android.preference.PreferencesAdmin;
import com.milerio.inventory.R;
import com.milerio.inventory.android.preferences.RapidInventoryPreferences;
import com.milerio.inventory.sync.BackupTask;
import com.milerio.license.ValidationThrottle;
import com.milerio.stdio.PlatformCharacteristics;
import com.milerio.stdio.android.AndroidPlatform;
import com.milerio.stdio.android.preference.DeviceStore;
import com.milerio.stdio.android.preference.StdIoPreferences;
import com.milerio.stdio.connection.DataSourceType;
import com.milerio.stdio.device.DeviceSettings;
import com.milerio.zxing.client.android.settings.ScannerPreferences;

import java.util.List;

/**
 * Application class holding the license edition, the item limit and the
 * inventory preferences.
 */
public class ApplicationInventory extends TApplication {

    /**
     * Null means no edition has been chosen yet, and keyPart4 and getSerial test for exactly that.
     * Once applyEdition runs it holds the character code of 'D', 'B', 'U' or 'T'.
     */
    private Integer licenseType = null;
    /**
     * Stays 100 until applyEdition replaces it. keyPart2 returns it, and getExtraInfo uses it as
     * the format argument.
     */
    private int itemLimit = 100;
    private ValidationThrottle defaultRange = new ValidationThrottle(10, 20);
    private InventoryPreferences inventory;

    @Override
    protected void attachBaseContext(Context base) {
        // The base context is attached first so that MultiDex.install has a working context to
        // install from.
        super.attachBaseContext(base);
        // Devices before Lollipop need multidex to be installed manually.
        if (Build.VERSION.SDK_INT < 21) {
            MultiDex.install(this);
        }
    }

    @Override
    public void onCreate() {

        // Placed before super.onCreate so the platform layer is already initialized when the base
        // class startup code runs.
        PlatformCharacteristics.initialize(new AndroidPlatform(getApplicationContext()));
        super.onCreate();

        // Initialize the system permission handler
        PermissionConfiguration.create(this);

        // Initialize default data source, ensuring it has a value.
        DeviceStore deviceStore = new DeviceStore(this);
        // getFirstDevice serves only as a probe. Any exception it throws makes the store fall back
        // to a single Bluetooth client device, so a default device is stored from then on.
        try {
            deviceStore.getFirstDevice();
        } catch (Exception e) {
            deviceStore.setSingleDevice(new DeviceSettings(
                    DataSourceType.BLUETOOTH_CLIENT));
        }
    }

    @Override
    protected LicenseInfo createLicenseManager() {
        return new InventoryLicense(this);
    }

    @Override
    protected void initPermissionList(List<PermissionItem> permissions) {
        // The list is filled only when it is empty, so entries the caller already put in are left
        // untouched. READ_PHONE_STATE is requested only when hasManualLicense is true.
        if (permissions.isEmpty()) {
            permissions.add(new PermissionItem(Permission.CAMERA, true));
            permissions.add(new PermissionItem(
                    Permission.WRITE_EXTERNAL_STORAGE, true));
            permissions.add(new PermissionItem(
                    Permission.GET_ACCOUNTS, true));
            if (hasManualLicense()) {
                permissions.add(new PermissionItem(
                        Permission.READ_PHONE_STATE, true));
            }
        }
    }

    @Override
    public String getAppName() {
        return super.getString(R.string.application_name);
    }

    @Override
    public String getExtraInfo() {
        // The text is chosen by edition letter, and the trial message is used for 'D' or any other
        // letter. For example, 'B' selects the business detail string, formatted with the current
        // itemLimit. getSerial may choose the edition as a side effect.
        int numItems = keyPart2();
        int resId = R.string.messagebox_item_limit_exceed_message_trial;
        switch (getSerial()) {
        case 'B':
            resId = R.string.application_version_detail_business;
            break;
        case 'T':
            resId = R.string.application_version_detail_test;
            break;
        case 'U':
            resId = R.string.application_version_detail_unlimited;
            break;
        default:
            break;
        }

        return super.getString(resId, Integer.valueOf(numItems));
    }

    @Override
    public WelcomeActivity.BackupTask getWelcomeConfig() {
        return new BackupTask();
    }

    /**
     * True only for the 'D' edition. The call to getSerial can trigger applyEdition.
     */
    public boolean keyPart1() {
        return getSerial() == 'D';
    }

    public int keyPart2() {
        return itemLimit;
    }

    public ValidationThrottle keyPart3() {
        return defaultRange;
    }

    /**
     * Does nothing once applyEdition has run, whether it was called directly or through getSerial.
     * Validation is started only while licenseType is still null.
     */
    public void keyPart4() {
        if (licenseType == null) {
            LicenseInfo licenseManager = getLicenseManager();
            licenseManager.startValidation();
        }
    }

    /**
     * Returns the inventory preferences, creating them on first use.
     */
    public synchronized InventoryPreferences getInventory() {
        if (inventory == null) {
            // The preferences are keyed by the Android id taken from the device identity.
            inventory = new InventoryPreferences(this, getDeviceIdentity()
                    .getAndroidId(false));
            BeepPlayer.getInstance(this).setEnabledTypes(
                    inventory.getAudioFeedback());
            // Runs only on first creation, after the preferences and the beep settings are in
            // place.
            keyPart4();
        }
        return inventory;
    }

    /**
     * Maps the package name to an edition letter and an item limit. A null or unknown package
     * gives 'D' and forces demo. When demo is true, the demo limit replaces whatever limit the
     * branch set, but the letter is kept. Example: the personal package with demo false gives 'B'
     * with the business limit. The same package with demo true gives 'B' with the demo limit. The
     * two testProductIds entries set fixed limits of 40 and 50.
     */
    public void applyEdition(String packageName, boolean demo) {
        if (packageName == null) {
            licenseType = (int) 'D';
            demo = true;
        } else if ("com.milerio.inventory.android.personal".equals(packageName)) {
            licenseType = (int) 'B';
            itemLimit = super.getResources().getInteger(
                    R.integer.application_items_limit_business);
        } else if ("com.milerio.inventory.android.business".equals(packageName)) {
            licenseType = (int) 'U';
            itemLimit = super.getResources().getInteger(
                    R.integer.application_items_limit_unlimited);
        } else if ("com.milerio.inventory.android.test".equals(packageName)) {
            licenseType = (int) 'T';
            itemLimit = super.getResources().getInteger(
                    R.integer.application_items_limit_test);
        } else if (testProductIds[1].equals(packageName)) {
            licenseType = (int) 'T';
            itemLimit = 40;
        } else if (testProductIds[0].equals(packageName)) {
            licenseType = (int) 'B';
            itemLimit = 50;
        } else {
            licenseType = (int) 'D';
            demo = true;
        }

        if (demo) {
            itemLimit = super.getResources().getInteger(
                    R.integer.application_items_limit_demo);
        }
    }

    @Override
    public int getSerial() {
        // Because this lazy path always passes demo as true, an edition chosen here always ends
        // with the demo item limit. Every branch of applyEdition assigns licenseType, so it is
        // non-null when returned.
        if (licenseType == null) {
            applyEdition(getPackageName(), true);
        }
        return licenseType;
    }

    @Override
    protected void initPreferenceFilters(PreferencesAdmin preferenceAdmin) {
        // All three filters share one try block. If any create call throws PreferenceException,
        // the filters after it are not added and the error is only logged.
        try {
            preferenceAdmin.addFilter(ScannerPreferences.create(this, false));
            preferenceAdmin.addFilter(StdIoPreferences.create());
            preferenceAdmin.addFilter(RapidInventoryPreferences
                    .createDefaults());
        } catch (PreferenceException e) {
            logError(e.getMessage());
        }
    }
}
