/*
 * Application subclass that sets up start-up services and provides the device, version and license
 * facts the rest of the app reads. onCreate runs a fixed sequence: logger level, permission list,
 * license manager, the global AppInfo snapshot, preferences, billing, and then license validation
 * with a listener built from the billing state. AppInfo.create reads name, version, device id and
 * license manager back from this object. Device identity, version name and code, preferences and
 * the debuggable flag are computed lazily and cached in fields. Several methods return fixed
 * defaults or do nothing unless a subclass overrides them.
 */
package com.milerio.android;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import com.milerio.android.activity.ManualLicense;
import com.milerio.android.activity.WelcomeActivity;
import com.milerio.android.license.LicenseInfo;
import com.milerio.android.license.LicenseValidator;
import com.milerio.android.permission.PermissionItem;
import com.milerio.android.permission.PermissionRegistry;
import com.milerio.android.preference.DefaultedPreferences;
import com.milerio.android.preference.PreferencesAdmin;
import com.milerio.android.res.AppResources;
import com.milerio.android.terms.AssetUtils;
import com.milerio.android.terms.DesCipher;
import com.milerio.android.vending.billing.BillingEnvironment;
import com.milerio.android.vending.billing.activity.IabListActivity;
import com.milerio.commons.device.DeviceInfo;
import com.milerio.commons.logger.Logger2;
import com.milerio.commons.logger.LoggerFactory;

import org.apache.http.client.config.RequestConfig;

import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.Locale;

public class TApplication extends Application implements DeviceInfo {

    /**
     * These are the reserved product ids for which Play billing returns static test responses.
     */
    public static final String[] testProductIds = {
            "android.test.purchased",
            "android.test.refunded",
            "android.test.canceled",
            "android.test.item_unavailable"
    };

    private static Logger2 log = LoggerFactory.getLogger("TEC-IT");
    /**
     * Static, so the value is shared across the process; null means the flags have not been read
     * yet.
     */
    private static Boolean debuggable = null;

    private DeviceIdentity deviceIdentity = null;
    private String versionName = null;
    /**
     * Stays 0 until getVersionName has read the package info.
     */
    private int versionCode;
    private LicenseInfo licenseManager = null;
    private BillingEnvironment billing;
    private DefaultedPreferences preferences = null;


    @Override
    public void onCreate() {

        super.onCreate();
        
        log.setLevel(this.isDebuggable() ? (short) 0 : (short) 3);

        this.initPermissions();
        // The license manager must exist before AppInfo.create, which copies it through
        // getLicenseManager. It must also exist before initBilling, whose hasBilling asks it for
        // the billing license.
        this.licenseManager = createLicenseManager();

        AppInfo.create(this);

        this.initPreferences();
        // Billing must be set up before buildLicenseInfo, which takes the billing result from it.
        this.initBilling();

        getLicenseManager().setListener(buildLicenseInfo());
        getLicenseManager().startValidation();
    }

    public boolean isDemo() {
        // Example: a package name ending in ".demo" returns true, while one ending in ".demo2"
        // returns false.
        return super.getPackageName().endsWith(".demo");
    }

    public DeviceIdentity getDeviceIdentity() {
        if (deviceIdentity == null) {
            deviceIdentity = DeviceIdentityFactory.createDeviceIdentity(this);
        }
        return deviceIdentity;
    }

    public Intent getSettingsIntent(String action) {
        // HTC devices: open the language settings activity directly
        if (action != null && action.equals(Settings.ACTION_INPUT_METHOD_SETTINGS)) {
            // For the input-method action, on a device whose model string equals this literal, the
            // language settings activity is tried directly. It is returned only if the package
            // manager can resolve it.
            if (Build.MODEL.equals("HTC")) {
                Intent intent = new Intent();
                intent.setAction("android.intent.action.MAIN");
                intent.setComponent(new ComponentName("com.android.settings", "com.android.settings.LanguageSettings"));

                int count = countActivities(intent);
                if (count > 0) {
                    return intent;
                }
            }
        }

        // If no activity resolves the action, the general settings screen is used instead.
        if (countActivities(action) == 0) {
            log.warn("Missing activity " + action);
            action = Settings.ACTION_SETTINGS;
        }

        return new Intent(action);
    }

    public String getVersionName() {
        if (this.versionName != null) {
            return this.versionName;
        }
        // Name and code are read together from the package info and cached. On failure the name
        // becomes "none", which is non-null, so the lookup is not repeated and the code stays 0.
        try {
            PackageInfo pi = super.getPackageManager().getPackageInfo(super.getPackageName(), 0);
            this.versionName = pi.versionName;
            this.versionCode = pi.versionCode;
        } catch (Throwable th) {
            log.error("Error in setting version", th);
            this.versionName = "none";
        }
        return this.versionName;
    }

    public String getVersionString() {
        // Version name followed by the version code
        return getVersionName() + "." + versionCode;
    }

    public int getVersionCode() {
        // A null name means the package info has not been read yet, so the code would still be 0.
        if (this.versionName == null) {
            this.getVersionName();
        }
        return versionCode;
    }

    public boolean hasInternetPermission() {
        return getDeviceIdentity().hasPermission(Manifest.permission.INTERNET);
    }

    public int countActivities(String action) {
        return countActivities(new Intent(action));
    }

    public int countActivities(Intent intent) {
        PackageManager packageManager = super.getPackageManager();
        // MATCH_DEFAULT_ONLY keeps only activities in the default category, the ones an implicit
        // startActivity would consider.
        List<ResolveInfo> activities = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        return activities.size();
    }

    public boolean hasActivity(Class<? extends Activity> cls) {
        boolean result = false;
        try {
            // An undeclared activity throws NameNotFoundException, which gives false silently;
            // other errors are logged and also give false.
            ComponentName comp = new ComponentName(this, cls);
            ActivityInfo activityInfo = super.getPackageManager().getActivityInfo(comp, 0);
            result = activityInfo != null;
        } catch (PackageManager.NameNotFoundException nameNotFound) {
        }
        catch (Throwable th) {
            log.error("Error while resolving " + cls, th);
        }
        return result;
    }

    public boolean isDebuggable() {
        if (debuggable == null) {
            try {
                int flags = super.getApplicationInfo().flags;
                debuggable = (flags & ApplicationInfo.FLAG_DEBUGGABLE) == ApplicationInfo.FLAG_DEBUGGABLE;
            } catch (Throwable th) {
                // A failure returns false without caching, so the next call reads the flags again.
                log.error("Error in setting version", th);
                return false;
            }
        }
        return debuggable;
    }

    //-------------------------

    public static void logInfo(String message) {
        log.info(message);
    }

    public static void logDebug(String message) {
        log.debug(message);
    }

    public static void logWarning(String message) {
        log.warn(message);
    }

    public static void logError(String message) {
        log.error(message);
    }

    public static void logException(String message, Throwable th) {
        log.error(message, th);
    }


    /**
     * Only Chinese gets a region part, in resource-qualifier form. Example: zh with country CN
     * gives "zh-rCN", zh with TW gives "zh-rTW", and German gives just "de".
     */
    public static String getLocaleTag() {
        Locale locale = Locale.getDefault();
        String language = locale.getLanguage();
        String country = locale.getCountry();
        if (Locale.SIMPLIFIED_CHINESE.getLanguage().equals(language)) {
            return language + "-r" + country;
        } else {
            return language;
        }
    }

    @Deprecated
    public static String getHelpBasePath(String languages) {
        return AssetUtils.getAssetsUrl() + getHelpFolder(languages);
    }

    @Deprecated
    public static String getHelpFolder(String languages) {
        String localeTag = getLocaleTag();

        // The check is a substring test with a fallback to English. Example: with
        // "de,en,es,it,zh-rCN," a French locale gives "html-en/" and a German one gives
        // "html-de/".
        String folder = (! languages.contains(localeTag) ? "en" : localeTag) + "/";

        return "html-" + folder;
    }

    public LicenseInfo getLicenseManager() {
        return licenseManager;
    }

    public long getLicenseState() {
        return getLicenseManager().getExpiresAt();
    }

    /**
     * Creates the license manager instance.
     * @return LicenseInfo instance
     */
    protected LicenseInfo createLicenseManager() {
        return new LicenseInfo(this);
    }

    // device information

    @Override
    public int getCode() {
        int prodIdId = AppResources.IntIds.commons_MOAS_product_id;
        return getResources().getInteger(prodIdId);
    }

    @Override
    public String getFirmwareVersion() {
        int millIdName = AppResources.StringIds.commons_MOAS_product_name;
        return getString(millIdName);
    }

    public String getProductFolderName() {
        int id = AppResources.StringIds.commons_MOAS_product_namefolder;
        return getString(id);
    }

    @Override
    public String getDescription() {
        DeviceIdentity deviceIdentity = getDeviceIdentity();
        // The prefixed best id also serves as the system id and decides hasDeviceId.
        return deviceIdentity.getBestId(true);
    }

    /** The system id of the licence files: the device description. */
    public String getSystemId() {
        return getDescription();
    }

    /** The product id of the licence files: the product code. */
    public int getProductId() {
        return getCode();
    }

    /** The product kind of the licence files; unlike getSerial it is not overridden by editions. */
    public int getProductKind() {
        return 1;
    }

    /** The connection settings of the licence server requests. */
    public RequestConfig getConnectionSettings() {
        // Both the connect and the socket timeouts are 20000 ms, that is 20 seconds.
        return RequestConfig.custom()
                .setConnectTimeout(20000).setSocketTimeout(20000).build();
    }

    public boolean hasDeviceId() {
        return !TextUtils.isEmpty(getDescription());
    }

    public String getAndroidId(boolean withPrefix) {
        DeviceIdentity deviceId = getDeviceIdentity();
        return deviceId.getAndroidId(withPrefix);
    }

    public String getPreferredDeviceId() {
        return getAndroidId(Build.VERSION.SDK_INT > Build.VERSION_CODES.P);
    }

    public String getSerialNumber() {
        DeviceIdentity deviceId = getDeviceIdentity();
        return deviceId.getSerialNumber(true);
    }

    public String getRilSerialNumber() {
        DeviceIdentity deviceId = getDeviceIdentity();
        return deviceId.getRilSerialNumber(true);
    }

    public String getImei() {
        DeviceIdentity deviceId = getDeviceIdentity();
        return deviceId.getImei(true);
    }

    public String getHimei() {
        DeviceIdentity deviceId = getDeviceIdentity();
        return deviceId.getHimei(true);
    }

    /**
     * Reads the application's signing certificate from META-INF.
     * @return the certificate, or null if it cannot be read
     */
    public X509Certificate getSigningCertificate() {
        X509Certificate certificate = null;
        try {
            // Any Throwable is logged and turns into a null result.
            certificate = com.milerio.license2.LicenseValidator.loadCertificate("CERT.RSA");
        } catch (Throwable e) {
            log.error("Error while reading the application certificate: see in your META-INF", e);
        }
        return certificate;
    }

    @Override
    public int getSerial() {
        return 1;
    }

    /**
     * This is coming from R.bool
     * @return true if the settings are protected by a password
     */
    protected boolean useSettingsPassword() {
        return getResources().getBoolean(AppResources.BoolIds.commons_use_settings_password);
    }

    public void initPreferences() {
        DefaultedPreferences preferences = this.getPreferences();
        // Filters must be registered on the admin before importPreferences runs.
        PreferencesAdmin admin = PreferencesAdmin.getInstance(this, preferences);
        initPreferenceFilters(admin);
        admin.importPreferences(true, true);
    }

    protected void initPreferenceFilters(PreferencesAdmin admin) {
        // The base class registers no filters and reports that at error level.
        log.error("Initialization Warning: No preference filters defined!");
    }

    public DefaultedPreferences getPreferences() {
        // Created on first use, so initPreferences and every later caller share one instance.
        if (this.preferences == null) {
            this.preferences = this.createPreferences();
        }
        return this.preferences;
    }

    /**
     * To create the preference instance
     *
     * @return DefaultedPreferences instance
     */
    public DefaultedPreferences createPreferences() {
        return new DefaultedPreferences(this, true);
    }

    public BillingEnvironment getBillingHelper() {
        return billing;
    }

    public void initBilling() {
        // Billing is set up only when the in-app list activity is declared and the license manager
        // reports a billing license.
        if (hasBilling()) {
            if (billing == null) {
                billing = createBilling();
            }
            // createBilling returns null in this class, so without an override nothing is started.
            if (billing != null) {
                billing.initMoasState();
                billing.startup();
            }
        }
    }

    public boolean hasBilling() {
        return this.hasActivity(IabListActivity.class) && getLicenseManager().getBillingLicense() != null;
    }

    public boolean hasManualLicense() {
        return hasActivity(ManualLicense.class);
    }

    protected void initPermissions() {
        List<PermissionItem> permissions = PermissionRegistry.getPermissions();
        initPermissionList(permissions);
    }

    public String buildEncryptedReport() {
        String encrypted = "";
        String password = scanDataLabel();
        try {
            // The cipher's password is the fixed label text. A GeneralSecurityException leaves the
            // result as the empty string.
            DesCipher cipher = DesCipher.create(DesCipher.EncryptionMethod.EM_DES, password);
            // The four key parts are joined in order, 1 to 4, before decryption, so changing any
            // one of them changes the input.
            encrypted = cipher.decrypt(keyPart1() + keyPart2() + keyPart3() + keyPart4());
        } catch (GeneralSecurityException ignored) {
        }
        return encrypted;
    }

    //  Implement if activities use permissions
    protected void initPermissionList(List<PermissionItem> items) {
        // do nothing
    }

    public WelcomeActivity.BackupTask getWelcomeConfig() {
        // do nothing
        return null;
    }

    public BillingEnvironment createBilling() {
        // do nothing
        return null;
    }

    public String getExtraInfo() {
        // do nothing
        return null;
    }

    public LicenseValidator buildLicenseInfo() {
        // Without a billing environment the result is null, and the validator gets only hasBilling
        // and the license manager.
        com.android.billingclient.api.BillingResult billingResult = billing != null
                ? billing.takeBillingResult()
                : null;
        return LicenseValidator.getInstance(
                hasBilling(),
                getLicenseManager(),
                billingResult
        );
    }

    public String getAppName() {
        // Default name copied into AppInfo at start-up.
        return "TEC-IT Application";
    }

    @Deprecated
    public String getSupportedLanguages() {
        return "de,en,es,it,zh-rCN,";
    }

    private static String keyPart1() {
        return "14SqlRrir3TDeZK16isInHtp1s+YJ8SpA010KxjxyxrOo/zQ8+775BV0funNK8k02T00Ab6Qkisv";
    }

    private static String keyPart2() {
        return "7QD1irgm3qo04OOypSeYSUZNBDr7HtqYDoDhSFBhDNJn5aalG1kI4HtPc2BoEOk97d8QJf7tsiQ0";
    }

    private static String keyPart3() {
        return "/zGEJj6u5ikJBjLYRaWZyNiHPia2E6RvIE4KMQ7UPlWiP567NkwqZtteROy4rKN28No+GRjsfwE5";
    }

    private static String keyPart4() {
        return "5ktsE+v5BVPAmSBPYybuONjpFd/cZWYVySP2uUgSxzjO+4hl98nse3JRFxiWWAsd1jnppZw=";
    }

    private static String scanDataLabel() {
        return "Scan Data (original)";
    }
}
