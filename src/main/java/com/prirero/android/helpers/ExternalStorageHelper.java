package com.prirero.android.helpers;

import android.content.Context;

import java.io.File;

/**
 * App-specific external storage, with the internal storage as fallback when none is mounted.
 */
public class ExternalStorageHelper {

    public static File getCacheDir(Context context) {
        File dir = context.getExternalCacheDir();
        if (dir == null) {
            dir = context.getCacheDir();
        }
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }
}
