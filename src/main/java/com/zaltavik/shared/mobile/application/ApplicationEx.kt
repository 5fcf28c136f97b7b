/*
 * Declares the application-level contract a concrete Android application must fill in: tracking
 * the current BaseActivity, routing activity results by request code, building a startup
 * PendingIntent, and exposing Volley's image loader and request queue plus a Fragment per
 * LocalPage.Page. The companion holds one process-wide instance that stays null until
 * setSharedInstance is called, so callers of sharedInstance() must handle null.
 */
package com.zaltavik.shared.mobile.application

import android.app.PendingIntent
import androidx.fragment.app.Fragment
import androidx.multidex.MultiDexApplication
import com.android.volley.Request
import com.android.volley.toolbox.ImageLoader
import com.zaltavik.shared.mobile.application.base.activity.BaseActivity
import com.zaltavik.shared.mobile.bridge.TemporaryAccessToOldMethodsMobile
import com.zaltavik.shared.mobile.engine.activity.ActivityEx
import com.zaltavik.shared.screen.page.LocalPage
import com.zaltavik.shared.system.TemporaryAccessToOldMethods

abstract class ApplicationEx : MultiDexApplication(),
        TemporaryAccessToOldMethods, TemporaryAccessToOldMethodsMobile {
    
    enum class State {
        NOT_SET,
        BACKGROUND,
        FOREGROUND
    }

    val TAG = "OndagoApplication";

    interface CurrentActivityCallback {
        fun handleCurrentActivity(activity: BaseActivity)
    }

    companion object {
        private var sharedInstance: ApplicationEx? = null

        @Synchronized
        fun sharedInstance(): ApplicationEx? {
            return sharedInstance
        }

        /**
         * Overwrites any earlier instance without a check.
         */
        fun setSharedInstance(instance: ApplicationEx) {
            sharedInstance = instance
        }
    }

    abstract fun isAppCurrentlyInBackground(): Boolean
    abstract fun addActivityResultCallback(requestCode: Int, callback: ActivityEx.ActivityResultCallback)
    abstract fun isCurrentActivityActivityEx(): Boolean
    abstract fun isCurrentActivityOndagoActivity(): Boolean
    abstract fun waitForCurrentActivity(callback: CurrentActivityCallback)
    abstract fun getCurrentActivity(): BaseActivity?
    abstract fun setCurrentActivity(activity: BaseActivity?)
    var currentActivity: BaseActivity?
        @JvmName("currentActivityProperty") get() = getCurrentActivity()
        @JvmName("currentActivityProperty") set(activity) = setCurrentActivity(activity)

    abstract fun createPendingIntentForStartupActivity(): PendingIntent

    abstract fun getImageLoader(): ImageLoader
    abstract fun <T> addToRequestQueue(req: Request<T>, tag: String)
    abstract fun <T> addToRequestQueue(req: Request<T>)
    abstract fun cancelPendingRequests(tag: Any?)
    abstract fun getFragment(localPage: LocalPage.Page):Fragment
}
