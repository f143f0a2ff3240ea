package com.prirero.android.lock.app.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.Nullable;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.prirero.android.PrireRoApplication;
import com.prirero.android.lock.data.LockData;
import com.prirero.android.lock.data.LockProperties;
import com.prirero.android.utils.ObjectMapperFactory;

import java.io.IOException;
import java.io.InputStream;

import timber.log.Timber;

/**
 * App lock data: the settings of the app's brand (the bundled asset "app_lock.json") and the code
 * the user set (the "app_lock" preferences).
 */
public class AppLockDataRepository {

    private static final String SETTINGS_ASSET = "app_lock.json";
    private static final String FILE_NAME = "app_lock";
    private static final String LOCK_DATA = "lock_data";

    public interface LoadLockPropertiesCallback {
        void onPropertiesLoaded(LockProperties properties);
    }

    private SharedPreferences getPreferences() {
        return PrireRoApplication.getInstance().getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Reads the settings off the main thread; the callback runs on the main thread, and is not
     * called when the asset cannot be read.
     */
    public void getSettings(final LoadLockPropertiesCallback callback) {
        new Thread(() -> {
            try (InputStream inputStream = PrireRoApplication.getInstance().getAssets().open(SETTINGS_ASSET)) {
                LockProperties properties = ObjectMapperFactory.getObjectMapper().readValue(inputStream, LockProperties.class);
                new Handler(Looper.getMainLooper()).post(() -> callback.onPropertiesLoaded(properties));
            } catch (IOException e) {
                Timber.w(e, "Unable to read the app lock settings");
            }
        }, "AppLockSettings").start();
    }

    @Nullable
    public LockData getUserData() {
        String json = getPreferences().getString(LOCK_DATA, null);
        if (json == null) {
            return null;
        }
        try {
            return ObjectMapperFactory.getObjectMapper().readValue(json, LockData.class);
        } catch (JsonProcessingException e) {
            Timber.w(e);
            return null;
        }
    }

    /**
     * Stores the code; null removes it, so the lock counts as not set.
     */
    public void saveUserData(@Nullable LockData lockData) {
        if (lockData == null) {
            getPreferences().edit().remove(LOCK_DATA).apply();
            return;
        }
        try {
            getPreferences().edit()
                    .putString(LOCK_DATA, ObjectMapperFactory.getObjectMapper().writeValueAsString(lockData))
                    .apply();
        } catch (JsonProcessingException e) {
            Timber.w(e);
        }
    }
}
