package com.prirero.android.appscripts.core

import timber.log.Timber

/**
 * For scripts whose result nobody uses: only logs how the run of the script at jsPath ended.
 */
class EmptyOnScriptExecutedCallback(private val jsPath: String?) : OnScriptExecutedCallBack {

    override fun onSuccessResult(result: Any?) {
        Timber.v("App script %s executed", jsPath)
    }

    override fun onErrorResult(throwable: Throwable) {
        Timber.e(throwable, "App script %s failed", jsPath)
    }
}
