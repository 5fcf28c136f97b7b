package com.zaltavik.shared.mobile.application.base.engine

import com.zaltavik.shared.mobile.application.base.activity.BaseActivity

/**
 * Holds the activity currently in the foreground, or null when there is none.
 */
object UIEngine {
    private var currentActivity: BaseActivity? = null

    fun getCurrentActivity(): BaseActivity? {
        return currentActivity
    }

    fun setCurrentActivity(activity: BaseActivity?) {
        currentActivity = activity
    }
}
