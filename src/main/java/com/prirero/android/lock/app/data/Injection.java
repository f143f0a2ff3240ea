/*
 * Holds one AppLockDataRepository, created when the class loads, and returns that same instance on
 * every call, so all callers share it.
 */
package com.prirero.android.lock.app.data;

/**
 * Hands out the app lock repository.
 */
public class Injection {

    /**
     * Created eagerly at class load; the private constructor below keeps this the only instance
     * handed out.
     */
    private static final AppLockDataRepository LOCK_DATA_REPOSITORY = new AppLockDataRepository();

    private Injection() {
    }

    public static AppLockDataRepository provideLockDataRepository() {
        return LOCK_DATA_REPOSITORY;
    }
}
