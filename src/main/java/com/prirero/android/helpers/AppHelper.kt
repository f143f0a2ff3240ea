package com.prirero.android.helpers

import android.app.Activity
import android.app.Application
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import com.prirero.android.PrireRoApplication

/**
 * App-wide helpers: work that must wait until an activity of the app is in the foreground, the
 * app version and permission checks.
 */
object AppHelper {

    fun interface OnAppVisibleCallBack {
        fun onAppVisible(currentFragmentManager: FragmentManager?)
    }

    /**
     * Activity lifecycle callbacks that do nothing; subclasses override the ones they need.
     */
    abstract class ActivityVisibleListener : Application.ActivityLifecycleCallbacks {
        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
        override fun onActivityStarted(activity: Activity) {}
        override fun onActivityResumed(activity: Activity) {}
        override fun onActivityPaused(activity: Activity) {}
        override fun onActivityStopped(activity: Activity) {}
        override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
        override fun onActivityDestroyed(activity: Activity) {}
    }

    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Runs the callback on the main thread with the fragment manager of the visible activity: at
     * once when one is visible, else when the next one resumes.
     */
    fun onActivityVisible(callback: OnAppVisibleCallBack) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mainHandler.post { onActivityVisible(callback) }
            return
        }
        val app = PrireRoApplication.getInstance()
        val activity = app.currentActivity
        if (app.isVisible && activity != null) {
            callback.onAppVisible((activity as? FragmentActivity)?.supportFragmentManager)
            return
        }
        app.registerActivityLifecycleCallbacks(object : ActivityVisibleListener() {
            override fun onActivityResumed(activity: Activity) {
                app.unregisterActivityLifecycleCallbacks(this)
                callback.onAppVisible((activity as? FragmentActivity)?.supportFragmentManager)
            }
        })
    }

    fun getAppVersion(): String {
        val app = PrireRoApplication.getInstance()
        return try {
            app.packageManager.getPackageInfo(app.packageName, 0).versionName ?: ""
        } catch (e: PackageManager.NameNotFoundException) {
            ""
        }
    }

    fun hasPermission(permission: String): Boolean =
        ContextCompat.checkSelfPermission(PrireRoApplication.getInstance(), permission) == PackageManager.PERMISSION_GRANTED
}
