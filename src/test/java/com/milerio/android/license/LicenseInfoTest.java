/*
 * Checks LicenseInfo's static readings of an expiration time in milliseconds: its state, and
 * whether it is usable, expiring soon or unlimited.
 */
package com.milerio.android.license;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** How an expiration value reads as a licence state. */
public class LicenseInfoTest {

    /**
     * One day in milliseconds, 86,400,000.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;

    @Test
    public void stateFollowsTheExpiration() {
        long now = System.currentTimeMillis();
        assertEquals(LicenseInfo.State.MISSING, LicenseInfo.stateOf(-1L));
        assertEquals(LicenseInfo.State.MISSING, LicenseInfo.stateOf(-3L));
        // Negative values read as MISSING and 0 as VALIDATING; a past time is EXPIRED yet still
        // usable, while 0 is not.
        assertEquals(LicenseInfo.State.VALIDATING, LicenseInfo.stateOf(0L));
        assertEquals(LicenseInfo.State.VALID, LicenseInfo.stateOf(now + DAY));
        assertEquals(LicenseInfo.State.EXPIRED, LicenseInfo.stateOf(now - DAY));
        assertFalse(LicenseInfo.isUsable(0L));
        assertTrue(LicenseInfo.isUsable(now - DAY));
    }

    @Test
    public void expiringSoonWithinThirtyDaysAndUnlimitedFrom2099() {
        long now = System.currentTimeMillis();
        // Twenty-nine days ahead counts as expiring soon and thirty-one does not, so the limit
        // lies between them.
        assertTrue(LicenseInfo.isExpiringSoon(now + 29 * DAY));
        assertFalse(LicenseInfo.isExpiringSoon(now + 31 * DAY));
        assertTrue(LicenseInfo.isUnlimited(LicenseInfo.FAR_FUTURE_MILLIS));
        assertFalse(LicenseInfo.isUnlimited(now + 365 * DAY));
    }
}
