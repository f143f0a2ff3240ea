/*
 * Stores at most one pending app lock reset request as JSON under a single key of the private
 * "app_lock" preferences, and reads it back with the shared Jackson mapper. Each method looks up
 * the preferences again, so the application instance must exist when it is called. A missing entry
 * and stored JSON that fails to parse both read as null, which isEmpty reports as empty. save
 * replaces any earlier request and clear removes it.
 */
package com.prirero.android.lock.app.managers;

import android.content.Context;
import android.content.SharedPreferences;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.prirero.android.PrireRoApplication;
import com.prirero.android.lock.app.data.ResetAppCodeInfo;
import com.prirero.android.utils.ObjectMapperFactory;

import timber.log.Timber;

/**
 * Keeps the pending reset request of the app lock in the "app_lock" preferences.
 */
public class ResetAppDataManager {

    private static final String FILE_NAME = "app_lock";
    private static final String RESET_CODE_INFO = "reset_code_info";

    /**
     * Created eagerly at class load; the private constructor keeps this the only instance.
     */
    private static final ResetAppDataManager INSTANCE = new ResetAppDataManager();

    private ResetAppDataManager() {
    }

    public static ResetAppDataManager getInstance() {
        return INSTANCE;
    }

    private SharedPreferences getPreferences() {
        return PrireRoApplication.getInstance().getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
    }

    public boolean isEmpty() {
        return getResetAppCodeInfo() == null;
    }

    /**
     * Parse failures are logged and turned into null, so callers cannot tell a corrupt entry from
     * no request at all.
     */
    public ResetAppCodeInfo getResetAppCodeInfo() {
        String json = getPreferences().getString(RESET_CODE_INFO, null);
        if (json == null) {
            return null;
        }
        try {
            return ObjectMapperFactory.getObjectMapper().readValue(json, ResetAppCodeInfo.class);
        } catch (JsonProcessingException e) {
            Timber.w(e);
            return null;
        }
    }

    /**
     * Writes with apply, which updates the in-memory preferences at once and the file later; if
     * serialization fails, only a warning is logged and the earlier request stays stored.
     */
    public void save(ResetAppCodeInfo resetAppCodeInfo) {
        try {
            getPreferences().edit()
                    .putString(RESET_CODE_INFO, ObjectMapperFactory.getObjectMapper().writeValueAsString(resetAppCodeInfo))
                    .apply();
        } catch (JsonProcessingException e) {
            Timber.w(e);
        }
    }

    public void clear() {
        getPreferences().edit().remove(RESET_CODE_INFO).apply();
    }
}
