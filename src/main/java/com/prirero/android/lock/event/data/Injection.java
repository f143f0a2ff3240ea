package com.prirero.android.lock.event.data;

/**
 * Hands out the one event lock repository, so the settings read by refreshData are those that
 * getSettings returns to every caller.
 */
public class Injection {

    private static final LockDataRepository LOCK_DATA_REPOSITORY = new LockDataRepository();

    private Injection() {
    }

    public static LockDataRepository provideLockDataRepository() {
        return LOCK_DATA_REPOSITORY;
    }
}
