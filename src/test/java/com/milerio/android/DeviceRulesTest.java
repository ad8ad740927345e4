/*
 * Checks EncodedValueStore's store, match and clear cycle for both encodings, and the prefix and
 * type of the best device id that DeviceIdentityFactory builds without and with the phone
 * permission.
 */
package com.milerio.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The stored, encoded settings password and the device id of the licence. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TApplication.class)
public class DeviceRulesTest {

    @Test
    public void encodedValuesMatchOnlyTheirOwnTextAndClear() {
        Context context = RuntimeEnvironment.getApplication();
        // The same steps run for each encoding; the encoding name is the assertion message, so a
        // failure tells which one broke.
        for (EncodedValueStore.Encoding encoding : new EncodedValueStore.Encoding[] {
                EncodedValueStore.Encoding.BASE64, EncodedValueStore.Encoding.SHA256}) {
            EncodedValueStore store = new EncodedValueStore(context, encoding);
            store.storeValue("s3cret");
            assertTrue(encoding.name(), store.matchesValue("s3cret"));
            assertFalse(encoding.name(), store.matchesValue("s3cre"));
            assertFalse(encoding.name(), store.matchesValue(""));
            // trim keeps surrounding whitespace in the loaded value from hiding a plain-text copy.
            assertNotEquals("stored in plain text", "s3cret", store.loadValue().trim());

            store.clearValue();
            // After clearValue the store behaves as if the empty text were stored: "" matches and
            // the old value no longer does.
            assertTrue(encoding.name(), store.matchesValue(""));
            assertFalse(encoding.name(), store.matchesValue("s3cret"));
        }
        // SHA256 keeps only the digest: the same text gives the same value, BASE64 decodes back
        EncodedValueStore sha = new EncodedValueStore(context, EncodedValueStore.Encoding.SHA256);
        sha.storeValue("abc");
        // The expected stored text for "abc" is fixed, so this fails if the SHA256 form of stored
        // values changes.
        assertEquals("ungWv48Bz+pBQUDeXa4iI7ADYaOWF3qctBD/YfIAFa0=", sha.loadValue());
    }

    @Test
    public void bestIdPrefersTheHashedImeiThenTheAndroidId() {
        TApplication app = (TApplication) RuntimeEnvironment.getApplication();
        // Sets the Android ID in Robolectric's secure settings before any identity is created, so
        // the first identity has an ID to fall back on.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");

        // no phone permission: IMEI and serial are unreadable, the Android ID remains (SDK > 28)
        DeviceIdentity identity = DeviceIdentityFactory.createDeviceIdentity(app);
        assertEquals("AID://9774d56d682e549c", identity.getBestId(true));
        assertEquals(DeviceIdentity.IdType.UNKNOWN, DeviceIdentity.getIdType(identity.getBestId(true)));

        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setImei("356938035643809");
        String best = DeviceIdentityFactory.createDeviceIdentity(app).getBestId(true);
        assertTrue(best, best.startsWith("HIMEI://"));
        assertFalse(best, best.contains("356938035643809"));
        assertEquals(DeviceIdentity.IdType.HIMEI, DeviceIdentity.getIdType(best));
    }
}
