package com.prirero.android.appscripts.core;

import timber.log.Timber;

/**
 * Told when a script run ends. It is called on the script engine's thread.
 */
public interface OnScriptExecutedCallBack {

    /**
     * @param result the script's completion value, with JS objects and arrays turned into maps and
     *               lists; null when the script gives no value
     */
    void onSuccessResult(Object result);

    default void onErrorResult(Throwable throwable) {
        Timber.e(throwable);
    }
}
