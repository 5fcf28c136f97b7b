/*
 * Connects the shared analytics interface to an AnalyticsSystem and gates it on a ready flag and
 * the user's analytics setting. init() must run first: it picks the dev or prod setup, marks the
 * manager ready and then applies the current setting. Calls to enable() and disable() before that
 * are ignored. Each logEvent re-reads the setting, so a change takes effect on the next event.
 */
package com.zaltavik.shared.mobile.analytics

import com.zaltavik.shared.analytics.AnalyticsManager
import com.zaltavik.shared.mobile.system.FileManagerMobile
import com.zaltavik.shared.network.NetworkManager
import com.zaltavik.shared.platform.Environment
import com.zaltavik.shared.settings.SettingsManager

import kotlinx.datetime.Clock

class AnalyticsManagerMobile(
    private var analyticsSystem: AnalyticsSystem?,
    private val environment: Environment,
    private val settingsManager: SettingsManager,
    private val networkManager: NetworkManager,
    private val fileManager: FileManagerMobile
) : AnalyticsManager(fileManager, networkManager) {

    private var ready: Boolean = false

    fun init() {
        if (environment.isDev) {
            analyticsSystem?.setupForDev()
        } else {
            analyticsSystem?.setupForProd()
        }
        ready = true
        if (settingsManager.getAllowAnalytics()) {
            enable()
        } else {
            disable()
        }
    }

    override fun enable() {
        if (ready) {
            analyticsSystem?.enable()
        }
    }

    override fun disable() {
        if (ready) {
            analyticsSystem?.disable()
        }
    }

    override fun logEvent(eventName: String?, params: Map<String, Any?>) {
        if (ready) {
            if (settingsManager.getAllowAnalytics()) {
                enable()
                val now = Clock.System.now().toEpochMilliseconds()
                analyticsSystem?.logEvent(eventName, params, now)
            } else {
                disable()
            }
        }
    }

    /**
     * Unlike logEvent, this method and logEventToCrashlytics skip both the ready flag and the
     * analytics setting.
     */
    override fun logAbsoluteEvent(eventName: String?, actionName: String, categoryName: String, value: Float?) {
        analyticsSystem?.logAbsoluteEvent(eventName, actionName, categoryName, value)
    }

    override fun logEventToCrashlytics(eventName: String?, params: Map<String, Any?>) {
        analyticsSystem?.logEventToCrashlytics(eventName, params)
    }

    /**
     * A system set after init has not had its dev or prod setup run by this manager until init is
     * called again.
     */
    fun setAnalyticsSystem(analyticsSystem: AnalyticsSystem) {
        this.analyticsSystem = analyticsSystem
    }
}
