package com.milerio.android;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.milerio.android.terms.DigestEncoder;
import com.milerio.commons.logger.Logger2;
import com.milerio.commons.logger.LoggerFactory;

import java.lang.reflect.Method;
import java.security.GeneralSecurityException;

public class DeviceIdentity {

    protected static Logger2 log = LoggerFactory.getLogger("Device");


    /**
     * Holds one of the Configuration SCREENLAYOUT_SIZE_* constants.
     */
    private int screenSize;
    private int sdkVersion;
    private String androidId;
    private String serial;
    private String rilSerial;
    private String imei;
    private String himei;

    protected Context context;

    //  Constructor (May be used directly or via the DeviceIdentityFactory)

    protected DeviceIdentity(Context context, int sdkVersion) {
        this.sdkVersion = sdkVersion;
        this.context = context;

        // Ensure that the next call to this "get" methods will read the new value
        this.androidId = null;
        this.serial = null;
        this.rilSerial = null;
        this.imei = null;
        this.himei = null;
        // Must come after context is assigned, because readScreenLayout reads the resources
        // through it.
        this.screenSize = readScreenLayout();
    }

    public enum IdType {UNKNOWN, HIMEI, IMEI, SERIAL}

    public static IdType getIdType(String id) {
        IdType idType = IdType.UNKNOWN;
        if (!TextUtils.isEmpty(id)) {
            if (id.startsWith("HIMEI://"))
                idType = IdType.HIMEI;
            else if (id.startsWith("IMEI://"))
                idType = IdType.IMEI;
            else if (id.startsWith("SERIAL://"))
                idType = IdType.SERIAL;
        }
        return idType;
    }

    @SuppressLint("HardwareIds")
    private String readAndroidId() {
        ContentResolver contentResolver = this.context.getContentResolver();
        String androidId = Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID);
        // A null or empty ANDROID_ID is replaced by a fixed placeholder, so this method returns a
        // non-empty string in every case.
        if (TextUtils.isEmpty(androidId)) {
            androidId = "Android Emulator";
        }
        log.debug("++ ANDROID_ID = '%s'", androidId);
        return androidId;
    }

    public String getAndroidId(boolean showPrefix) {
        if (TextUtils.isEmpty(this.androidId)) {
            this.androidId = readAndroidId();
        }
        // The cache keeps the unprefixed value, so prefixed and plain calls can be mixed. An empty
        // value comes back as it is, without a prefix; the other getters follow the same pattern.
        return showPrefix && !TextUtils.isEmpty(this.androidId) ?
                "AID://" + this.androidId
                : this.androidId;
    }

    //-----

    protected String readSerialProperty(boolean cleanupUnknown) {
        String result = null;
        try {
            // SystemProperties is reached through reflection, and any failure in the lookup or the
            // call lands in the catch and yields null.
            Class<?> clazz = Class.forName("android.os.SystemProperties");
            Method get = clazz.getMethod("get", String.class, String.class);
            result = (String) get.invoke(clazz, "ril.serialnumber", "");
            // With cleanupUnknown false, an empty ril.serialnumber falls back to sys.serialnumber.
            // With true, only ril.serialnumber is read, and readSerialNumber then falls back to
            // Build.SERIAL instead.
            if (!cleanupUnknown && TextUtils.isEmpty(result)) {
                result = (String) get.invoke(clazz, "sys.serialnumber", "");
            }
        } catch (Exception e) {
            // nothing, returns null
        }
        return result;
    }

    public String getRilSerialNumber(boolean showPrefix) {
        if (TextUtils.isEmpty(this.rilSerial)) {
            this.rilSerial = readSerialProperty(false);
        }
        return showPrefix && !TextUtils.isEmpty(this.rilSerial) ?
                "SERIAL://" + this.rilSerial
                : this.rilSerial;
    }

    //-----

    @SuppressLint("HardwareIds")
    protected String readSerialNumber() {
        String result = null;

        // Below API 26 the serial comes from the ril property, then from Build.SERIAL. From API 26
        // on it comes from Build.getSerial, which throws SecurityException when the app lacks the
        // needed permission.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            // use SerialProperty
            result = readSerialProperty(true);
            if (TextUtils.isEmpty(result)) {
                result = Build.SERIAL;
            }
        } else {
            try {
                result = Build.getSerial();     //  can raise SecurityException
                // The literal "unknown" counts as no value, so nothing is cached and the next call
                // tries again.
                if (TextUtils.equals(result, "unknown")) {
                    Log.e("Device Factory", "Serial number is : unknown");
                    result = null;
                }
            } catch (SecurityException se) {
                Log.e("Device Factory", "Cannot read serial number: " + se.getLocalizedMessage(), se);
            }
        }

        log.debug("++ SERIAL = '%s'", result);
        return result;
    }

    public String getSerialNumber(boolean showPrefix) {
        if (TextUtils.isEmpty(this.serial)) {
            this.serial = readSerialNumber();
        }
        return showPrefix && !TextUtils.isEmpty(this.serial) ?
                "SERIAL://" + this.serial
                : this.serial;
    }

    //-----

    @SuppressLint({"HardwareIds", "MissingPermission"})
    protected String readImei() {

        String result = null;

        // Without READ_PHONE_STATE no read is tried and null is returned.
        if (hasPermission(Manifest.permission.READ_PHONE_STATE)) {

            // Makes up to ten attempts. The loop stops early on a non-empty IMEI or on a
            // SecurityException, and a null telephony manager counts as an empty attempt.
            for (int i = 0; i < 10; i++) {

                boolean exceptionRaised = false;
                TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                if (telephonyManager != null) {
                    try {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            result = telephonyManager.getImei();
                        } else {
                            result = telephonyManager.getDeviceId();
                        }
                    } catch (SecurityException se) {
                        Log.e("Device Factory", "Cannot read IMEI number: " + se.getLocalizedMessage(), se);
                        exceptionRaised = true;
                        result = null;
                    }
                }

                if (!TextUtils.isEmpty(result) || exceptionRaised) {
                    break;
                }
            }
        }

        log.debug("++ IMEI = '%s'", result);
        return result;
    }



    public String getImei(boolean showPrefix) {
        if (TextUtils.isEmpty(this.imei)) {
            this.imei = readImei();
        }
        return showPrefix && !TextUtils.isEmpty(this.imei) ?
                "IMEI://" + this.imei
                : this.imei;
    }

    //-----

    protected String readHimei() {
        // Goes through the cached getter, so the hash is computed over the same IMEI that getImei
        // returns; with no IMEI the result is null.
        String imei = getImei(false); // avoid prefix
        String result = null;
        if (!TextUtils.isEmpty(imei)) {
            try {
                DigestEncoder de = DigestEncoder.create();
                // If the digest cannot be created, the result stays null and getHimei retries on
                // its next call.
                result = de.digest(imei).trim();
            } catch (GeneralSecurityException gse) {
                // niente
            }

            log.debug("++ HIMEI = '%s'", result);
        }

        return result;
    }

    public String getHimei(boolean showPrefix) {
        if (TextUtils.isEmpty(this.himei)) {
            this.himei = readHimei();
        }
        return showPrefix && !TextUtils.isEmpty(this.himei) ?
                "HIMEI://" + this.himei
                : this.himei;
    }
    public String getBestId(boolean showPrefix) {
        String bestId = getHimei(showPrefix);
        if (TextUtils.isEmpty(bestId)) {
            bestId = getSerialNumber(showPrefix);
        }

        //  Above API 28 the Android ID is the last fallback
        if ((Build.VERSION.SDK_INT > Build.VERSION_CODES.P) && TextUtils.isEmpty(bestId)) {
            bestId = getAndroidId(showPrefix);
        }
        return bestId;
    }

    public int getScreenSize() {
        return screenSize;
    }

    public static boolean hasPermission(Context context, String permission) {
        return PackageManager.PERMISSION_GRANTED == context.checkCallingOrSelfPermission(permission);
    }

    //-----

    private int readScreenLayout() {
        Configuration configuration = context.getResources().getConfiguration();

        int screenLayout = configuration.screenLayout;
        // Candidates are tested from largest to smallest because a bitwise inclusion test on a
        // larger size value can also pass for a smaller one. Example: large is 3, which also
        // passes the tests for normal (2) and small (1). A size of 0 matches none of them and
        // gives UNDEFINED.
        int[] candidates = {Configuration.SCREENLAYOUT_SIZE_XLARGE,
                Configuration.SCREENLAYOUT_SIZE_LARGE,
                Configuration.SCREENLAYOUT_SIZE_NORMAL,
                Configuration.SCREENLAYOUT_SIZE_SMALL};

        for (int flag : candidates) {
            if ((screenLayout & flag) == flag)
                return flag;
        }
        return Configuration.SCREENLAYOUT_SIZE_UNDEFINED;
    }

    public boolean hasPermission(String permission) {
       return hasPermission(context, permission);
    }
}
