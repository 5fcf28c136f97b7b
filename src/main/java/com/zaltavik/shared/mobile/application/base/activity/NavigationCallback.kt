package com.zaltavik.shared.mobile.application.base.activity

/**
 * Called at most once per navigation, with null when the returning activity sent no data.
 */
interface NavigationCallback {
    /* called with the result passed back when navigating back */
    fun handleNavigateBack(result: Any?)
}
