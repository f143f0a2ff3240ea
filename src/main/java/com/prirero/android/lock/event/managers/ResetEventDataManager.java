/*
 * Persists two pieces of event lock state in the private "event_lock" preferences: the number of
 * code attempts left, and one pending reset request stored as JSON. The shared instance is created
 * lazily under the class lock. Each method looks up the preferences again and writes with apply.
 * The attempt count can be removed on its own, while clear removes it together with the reset
 * request.
 */
package com.prirero.android.lock.event.managers;

import android.content.Context;
import android.content.SharedPreferences;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.prirero.android.PrireRoApplication;
import com.prirero.android.lock.data.ResetCodeInfo;
import com.prirero.android.utils.ObjectMapperFactory;

import timber.log.Timber;

/**
 * Keeps, in the "event_lock" preferences, the attempts left after wrong codes and the pending
 * reset request of the event lock.
 */
public class ResetEventDataManager {

    private static final String FILE_NAME = "event_lock";
    private static final String LEFT_ATTEMPTS = "left_attempts";
    private static final String RESET_CODE_INFO = "reset_code_info";

    private static ResetEventDataManager instance;

    /**
     * Protected rather than private, so subclasses can exist besides the shared instance.
     */
    protected ResetEventDataManager() {
    }

    /**
     * Synchronized so that concurrent first calls still create only one shared instance.
     */
    public static synchronized ResetEventDataManager getInstance() {
        if (instance == null) {
            instance = new ResetEventDataManager();
        }
        return instance;
    }

    private SharedPreferences getPreferences() {
        return PrireRoApplication.getInstance().getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
    }

    /**
     * @return the attempts left, or -1 when no wrong code was counted since the last reset
     */
    public int getNumOfLeftAttempts() {
        // -1 marks an absent count, which keeps "never counted" apart from zero attempts left.
        return getPreferences().getInt(LEFT_ATTEMPTS, -1);
    }

    public void saveNumOfLeftAttempts(int numOfLeftAttempts) {
        getPreferences().edit().putInt(LEFT_ATTEMPTS, numOfLeftAttempts).apply();
    }

    /**
     * Removes only the count; a pending reset request stays stored.
     */
    public void resetLeftAttempts() {
        getPreferences().edit().remove(LEFT_ATTEMPTS).apply();
    }

    public boolean isEmpty() {
        return get() == null;
    }

    /**
     * Returns null both when no request is stored and when the stored JSON fails to parse; the
     * parse failure is logged.
     */
    public ResetCodeInfo get() {
        String json = getPreferences().getString(RESET_CODE_INFO, null);
        if (json == null) {
            return null;
        }
        try {
            return ObjectMapperFactory.getObjectMapper().readValue(json, ResetCodeInfo.class);
        } catch (JsonProcessingException e) {
            Timber.w(e);
            return null;
        }
    }

    /**
     * Replaces any earlier request; if serialization fails, only a warning is logged and the
     * earlier value stays.
     */
    public void save(ResetCodeInfo resetCodeInfo) {
        try {
            getPreferences().edit()
                    .putString(RESET_CODE_INFO, ObjectMapperFactory.getObjectMapper().writeValueAsString(resetCodeInfo))
                    .apply();
        } catch (JsonProcessingException e) {
            Timber.w(e);
        }
    }

    /**
     * Drops the reset request and the attempt count, so the maximum applies again.
     */
    public void clear() {
        // Both keys are removed in a single edit, so the two removals are applied together.
        getPreferences().edit().remove(RESET_CODE_INFO).remove(LEFT_ATTEMPTS).apply();
    }
}
