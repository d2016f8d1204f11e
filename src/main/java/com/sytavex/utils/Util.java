/*
 * Static helpers: a thread pause, one-second steps on directory time strings, an email shape check
 * and a mapping from an account-control bit mask to a status word. The formatter and pattern are
 * built once and shared by every call.
 */
package com.sytavex.utils;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.regex.Pattern;

public class Util {
    // AD generalized time, e.g. 20240101120000.0Z: the first 14 characters are the date and time
    private static final DateTimeFormatter AD_TIME = DateTimeFormatter.ofPattern("yyyyMMddHHmmss");
    private static final Pattern EMAIL = Pattern.compile("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$");
    private static final int ACCOUNTDISABLE = 0x2;

    // pause the current thread for the given number of seconds
    public static void wait(int seconds) {
        try {
            Thread.sleep(seconds * 1000L);
        } catch (InterruptedException e) {
            // Restores the interrupt flag so callers can still see the interruption; the pause
            // just ends early.
            Thread.currentThread().interrupt();
        }
    }

    public static String addSecondToTimestamp(String timestamp) {
        // Only the first 14 characters are parsed, so shorter input throws. A time ending 235959
        // rolls over to 000000 of the next day, and the suffix such as .0Z is copied back
        // unchanged.
        LocalDateTime time = LocalDateTime.parse(timestamp.substring(0, 14), AD_TIME).plusSeconds(1);
        return AD_TIME.format(time) + timestamp.substring(14);
    }

    public static boolean isValidEmail(String email) {
        // Null gives false. Otherwise there must be exactly one @, no whitespace anywhere, and a
        // dot with text on both sides after the @.
        return email != null && EMAIL.matcher(email).matches();
    }

    public static String userAccountControlToStatus(int userAccountControl) {
        // Only bit 0x2 is tested: 514 (512 plus 2) gives Disabled, 512 gives Active.
        return (userAccountControl & ACCOUNTDISABLE) != 0 ? "Disabled" : "Active";
    }
}
