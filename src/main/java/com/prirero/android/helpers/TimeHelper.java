package com.prirero.android.helpers;

/**
 * Time values in the units the event documents use.
 */
public final class TimeHelper {

    private TimeHelper() {
    }

    /**
     * Seconds since the epoch; for example, 1700000000123 ms gives 1700000000.
     */
    public static long currentTimeSeconds() {
        return System.currentTimeMillis() / 1000;
    }
}
