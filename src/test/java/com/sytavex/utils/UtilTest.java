/*
 * Checks Util's timestamp arithmetic, account-control status and email check with boundary values.
 */
package com.sytavex.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class UtilTest {

    @Test
    void addsASecondAcrossMinuteAndDayBoundaries() {
        // 59 seconds plus one carries into the minute; the second case carries through the minute,
        // hour, day, month and year.
        assertEquals("20240101120100.0Z", Util.addSecondToTimestamp("20240101120059.0Z"));
        assertEquals("20250101000000.0Z", Util.addSecondToTimestamp("20241231235959.0Z"));
    }

    @Test
    void statusFollowsTheAccountDisabledBit() {
        assertEquals("Active", Util.userAccountControlToStatus(512));
        assertEquals("Disabled", Util.userAccountControlToStatus(514));
        // 66048 is 65536 + 512, and its disabled bit (2) is clear, so the status is Active; 514 is
        // 512 + 2, so that bit is set.
        assertEquals("Active", Util.userAccountControlToStatus(66048));
    }

    @Test
    void emailNeedsOneAtAndADomain() {
        assertTrue(Util.isValidEmail("alice@corp.example"));
        assertFalse(Util.isValidEmail("alice"));
        assertFalse(Util.isValidEmail("alice@corp"));
        // Two @ signs fail, and so does a domain without a dot.
        assertFalse(Util.isValidEmail("a@b@corp.example"));
    }
}
