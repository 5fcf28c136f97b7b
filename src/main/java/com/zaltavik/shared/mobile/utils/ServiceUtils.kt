/*
 * Reports whether the service class is running and is either foreground or started; only the first
 * matching entry decides the result.
 */
package com.zaltavik.shared.mobile.utils

import android.app.ActivityManager
import android.content.Context

fun isServiceRunning(context: Context, serviceClass: Class<*>): Boolean {
    val manager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager

    for (service in manager.getRunningServices(Integer.MAX_VALUE)) {
        if (serviceClass.name == service.service.className) {
            return service.foreground || service.started
        }
    }

    return false
}
