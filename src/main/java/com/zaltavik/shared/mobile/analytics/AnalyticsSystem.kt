/*
 * Wraps Firebase Analytics, Crashlytics and a Matomo tracker behind one object. setup() builds the
 * Matomo tracker once from a context. setupForProd or setupForDev creates the Firebase Analytics
 * handle, and enable/disable switch collection and consent together, keyed on a local enabled
 * flag. logEvent converts a loose parameter map into a Firebase bundle, logAbsoluteEvent sends a
 * Matomo event outside dev builds, and logEventToCrashlytics records custom keys plus a non-fatal
 * exception.
 */
package com.zaltavik.shared.mobile.analytics

import android.content.Context
import android.os.Bundle

import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.analytics.ktx.ParametersBuilder
import com.google.firebase.analytics.ktx.analytics
import com.google.firebase.analytics.ktx.setConsent
import com.google.firebase.crashlytics.ktx.crashlytics
import com.google.firebase.crashlytics.ktx.setCustomKeys
import com.google.firebase.ktx.Firebase
import com.zaltavik.models.gps.Location
import com.zaltavik.shared.mobile.engine.EngineMobile

import org.matomo.sdk.Matomo
import org.matomo.sdk.Tracker
import org.matomo.sdk.TrackerBuilder
import org.matomo.sdk.extra.TrackHelper

class AnalyticsSystem {

    private var context: Context? = null
    private var firebaseAnalytics: FirebaseAnalytics? = null
    private var tracker: Tracker? = null

    /**
     * Starts true, so enable() does nothing until disable() has run at least once.
     */
    private var enabled = true

    fun setup(context: Context?){
        this.context = context
        // The tracker is built only once and only with a context; later calls reuse it but still
        // clear the opt-out.
        if (tracker == null && context != null) {
            tracker = TrackerBuilder
                .createDefault("https://analytics.example/matomo.php", 1)
                .build(Matomo.getInstance(context))
        }
        tracker?.isOptOut = false
    }

    /**
     * Must run before enable() or disable(), which dereference firebaseAnalytics with !!. Consent
     * is granted here in both modes; only collection differs.
     */
    private fun setupAnalyticsForProd(prod: Boolean) {
        firebaseAnalytics = Firebase.analytics
        firebaseAnalytics!!.setAnalyticsCollectionEnabled(prod)
        Firebase.analytics.setConsent {
            adStorage = FirebaseAnalytics.ConsentStatus.GRANTED
            analyticsStorage = FirebaseAnalytics.ConsentStatus.GRANTED
        }
    }

    fun setupForProd() {
        setupAnalyticsForProd(true)
        enabled = true
    }

    /**
     * Collection is switched off while the flag is set true, so a later enable() skips its block
     * and leaves collection off, while disable() still runs.
     */
    fun setupForDev() {
        setupAnalyticsForProd(false)
        enabled = true
    }

    /**
     * Acts only on a change of state, so repeated calls make no repeat consent updates.
     */
    fun enable() {
        if (!enabled) {
            firebaseAnalytics!!.setAnalyticsCollectionEnabled(true)
            Firebase.analytics.setConsent {
                adStorage = FirebaseAnalytics.ConsentStatus.GRANTED
                analyticsStorage = FirebaseAnalytics.ConsentStatus.GRANTED
            }
            enabled = true
        }
    }

    fun disable() {
        if (enabled) {
            firebaseAnalytics!!.setAnalyticsCollectionEnabled(false)
            Firebase.analytics.setConsent {
                adStorage = FirebaseAnalytics.ConsentStatus.DENIED
                analyticsStorage = FirebaseAnalytics.ConsentStatus.DENIED
            }
            enabled = false
        }
    }

    /**
     * Events are dropped while disabled, when the name is null, or before a setup call has created
     * the Firebase handle.
     */
    fun logEvent(eventName: String?, params: Map<String, Any?>, timestamp: Long) {
        if (enabled) {
            if (eventName != null && firebaseAnalytics != null) {
                val parametersBuilder = ParametersBuilder()
                for (param in params) {
                    val value = param.value
                    // Values of any type not matched below, such as Int or Float, are skipped
                    // without notice.
                    if (value != null) {
                        // Strings are cut to their first 100 characters, so a 150-character value
                        // keeps characters 0 to 99, and empty strings are left out.
                        if (value is String) {
                            var replaced = value
                            if (replaced.length > 100) {
                                replaced = replaced.substring(0, 100)
                            }
                            if (replaced.isNotEmpty()) {
                                parametersBuilder.param(param.key, replaced)
                            }
                        }
                        else if (value is Double) {
                            parametersBuilder.param(param.key, value)
                        }
                        else if (value is Long) {
                            parametersBuilder.param(param.key, value)
                        }
                        else if (value is Boolean) {
                            parametersBuilder.bundle.putBoolean(param.key, value)
                        }
                        else if (value is Map<*, *>) {
                            val bundle = Bundle()
                            value.entries.forEach {
                                val itKey = it.key
                                val itValue = it.value
                                if (itKey is String && itValue != null) {
                                    if (itValue is String) {
                                        var replaced = itValue
                                        if (replaced.length > 100) {
                                            replaced = replaced.substring(0, 100)
                                        }
                                        if (replaced.isNotEmpty()) {
                                            bundle.putString(itKey, replaced)
                                        }
                                    }
                                    else if (itValue is Double) {
                                        bundle.putDouble(itKey, itValue)
                                    }
                                    else if (itValue is Long) {
                                        bundle.putLong(itKey, itValue)
                                    }
                                    else if (itValue is Boolean) {
                                        bundle.putBoolean(itKey, itValue)
                                    }
                                }
                            }
                            parametersBuilder.param(param.key, bundle)
                        }
                        else if (value is Location) {
                            parametersBuilder.param("latitude", value.latitude)
                            parametersBuilder.param("longitude", value.longitude)
                        }
                    }
                }
                // Added after the loop, so it replaces any caller parameter named timestamp.
                parametersBuilder.param("timestamp", timestamp)
                firebaseAnalytics!!.logEvent(eventName, parametersBuilder.bundle)
            }
        }
    }

    /**
     * Sends only once setup() has built a tracker, and never in a dev environment; the category,
     * action, name and value map onto Matomo's event fields.
     */
    fun logAbsoluteEvent(eventName: String?, actionName: String, categoryName: String, value: Float?) {
        tracker?.let {
            if(!EngineMobile.environment.isDev) {
                TrackHelper.track()
                    .event(categoryName, actionName)
                    .name(eventName)
                    .value(value)
                    .with(it)
            }
        }
    }

    /**
     * Turns Crashlytics collection on at every call and attaches each supported parameter as a
     * custom key. It then records an exception whose message is the event name, so the keys travel
     * with a report.
     */
    fun logEventToCrashlytics(eventName: String?, params: Map<String, Any?>) {
        if (eventName != null) {
            Firebase.crashlytics.setCrashlyticsCollectionEnabled(true)
            Firebase.crashlytics.setCustomKeys {
                for (param in params) {
                    val value = param.value
                    if (value != null) {
                        if (value is String) {
                            key(param.key, value)
                        }
                        else if (value is Double) {
                            key(param.key, value)
                        }
                        else if (value is Long) {
                            key(param.key, value)
                        }
                        else if (value is Boolean) {
                            key(param.key, value)
                        }
                        else if (value is Int) {
                            key(param.key, value)
                        }
                        else if (value is Float) {
                            key(param.key, value)
                        }
                    }
                }
            }
            Firebase.crashlytics.recordException(Exception(eventName))
        }
    }

}
