package com.milerio.license;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The throttle that lets some licence checks be skipped. */
public class ValidationThrottleTest {

    /**
     * Renders each call as S (skipped) or C (checked); for example "SCS" is skip, check, skip.
     */
    private static String skips(ValidationThrottle throttle, int calls) {
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < calls; i++) {
            result.append(throttle.canSkipCheck() ? 'S' : 'C');
        }
        return result.toString();
    }

    @Test
    public void countdownRunsOutThenRestartsFromTheRange() {
        // one skip left, then a check, then countdowns drawn from [3, 4) = 3 skips each
        assertEquals("SCSSSCSSSC", skips(new ValidationThrottle(3, 4, 1, -2, false), 10));
    }

    @Test
    public void expirationDecidesBeforeTheCountdown() {
        // One minute on either side of now, so the outcome does not depend on how fast the test
        // runs.
        long past = System.currentTimeMillis() - 60000L;
        long future = System.currentTimeMillis() + 60000L;
        // an untimed expiration always skips, a timed one only until it is reached
        assertEquals("SSS", skips(new ValidationThrottle(3, 4, 0, past, false), 3));
        assertEquals("SSS", skips(new ValidationThrottle(3, 4, 0, future, true), 3));
        assertEquals("CSS", skips(new ValidationThrottle(3, 4, 0, past, true), 3));
    }
}
