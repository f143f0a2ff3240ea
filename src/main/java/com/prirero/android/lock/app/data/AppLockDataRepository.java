package com.prirero.android.lock.app.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.Nullable;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.prirero.android.PrireRoApplication;
import com.prirero.android.api.DirectoryService;
import com.prirero.android.api.RemoteUrlLoader;
import com.prirero.android.lock.data.LockData;
import com.prirero.android.lock.data.LockProperties;
import com.prirero.android.utils.ObjectMapperFactory;

import java.io.IOException;

import okhttp3.Response;

import timber.log.Timber;

/**
 * App lock data: the settings of the app's brand (from the directory service) and the code the
 * user set (the "app_lock" preferences).
 */
public class AppLockDataRepository {

    private static final String FILE_NAME = "app_lock";
    private static final String LOCK_DATA = "lock_data";

    public interface LoadLockPropertiesCallback {
        void onPropertiesLoaded(LockProperties properties);
    }

    private SharedPreferences getPreferences() {
        return PrireRoApplication.getInstance().getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Asks the directory service for the settings of this app's brand, off the main thread:
     * GET {ds}/brands/{branding}/app_lock. The callback runs on the main thread; it is not called
     * when the brand has no app lock (any reply but 200) or the service cannot be reached.
     */
    public void getSettings(final LoadLockPropertiesCallback callback) {
        new Thread(() -> {
            String url = DirectoryService.getDsUrl().replaceAll("/$", "") + "/brands/"
                    + Uri.encode(PrireRoApplication.getInstance().getAppBranding()) + "/app_lock";
            try (Response response = new RemoteUrlLoader(url, null).get()) {
                if (response.code() != 200 || response.body() == null) {
                    return;
                }
                LockProperties properties = ObjectMapperFactory.getObjectMapper().readValue(response.body().string(), LockProperties.class);
                new Handler(Looper.getMainLooper()).post(() -> callback.onPropertiesLoaded(properties));
            } catch (IOException e) {
                Timber.w(e, "Unable to load the app lock settings");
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
