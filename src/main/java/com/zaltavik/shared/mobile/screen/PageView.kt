/*
 * Declares a page view that forwards refresh requests to a registered listener.
 */
package com.zaltavik.shared.mobile.screen

interface PageView {
    fun setOnrefreshListener(listener: OnRefreshListener)
    interface OnRefreshListener {
        fun onRefreshListener()
    }
}
