/*
 * Holds one notification subscription topic, with its publisher, map, server, application and
 * language fields, plus the wall-clock time in milliseconds when it was last subscribed.
 * Construction stamps that time, renewSubscription restamps it, and isSubscriptionExpired compares
 * it against the current clock. toString reports the same expiry check. Equality and hashing cover
 * every field, including the subscription time.
 */
package com.zaltavik.models.notification

import kotlinx.datetime.Clock
import kotlinx.datetime.Instant
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime

class NotificationTopic(@get:JvmName("getId") var topicId: String?) {

    companion object {
        /**
         * 15778800000 ms is 182.625 days, which is half of a 365.25-day year.
         */
        private const val TIME_BEFORE_EXPIRATION: Long = 15778800000     // 6 months in ms
    }

    // Topic description
    var publisherId: String? = null
    var mapBundleId: String? = null
    var mapId: String? = null
    @get:JvmName("getAPIServerUrl")
    @set:JvmName("setAPIServerUrl")
    var apiServerUrl: String? = null
    var applicationId: String? = null
    var displayLanguage: String? = null

    var subscriptionDate: Long = 0

    /**
     * subscriptionDate is initialised before this block runs, so the constructor overwrites its 0
     * default and a new topic starts unexpired.
     */
    init {
        renewSubscription()
    }

    /**
     * renew subscription time to now
     */
    fun renewSubscription() {
        subscriptionDate = currentMillis
    }

    /**
     * check if the subscription date is expired after 6 months
     *
     * @return boolean. true if expired. False if still valid
     */
    fun isSubscriptionExpired(): Boolean {
        // The test is strictly greater, so a topic renewed exactly 182.625 days ago is still
        // valid. If the clock moved backwards, the difference is negative and the topic counts as
        // valid.
        return currentMillis - subscriptionDate > TIME_BEFORE_EXPIRATION
    }

    private val currentMillis: Long
        /**
         *
         * @return the current date in milliseconds
         */
        get() = Clock.System.now().toEpochMilliseconds()


    /**
     * Returns the topic with subscription date
     */
    override fun toString(): String {
        val strBuilder: StringBuilder = StringBuilder()
        if (topicId != null) {
            strBuilder.append(topicId)
        }
        // Expiry is rechecked on each call, so the same object can print differently over time.
        val time = Instant.fromEpochMilliseconds(subscriptionDate).toLocalDateTime(TimeZone.of("Canada/Eastern"))
        strBuilder.append(" lastSubscriptionDate(ZoneId: " + "Canada/Eastern" + "): ").append(time.toString())
        if (isSubscriptionExpired()) {
            strBuilder.append(" EXPIRED")
        }
        return strBuilder.toString()
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // Exact runtime class comparison, so a subclass instance never equals a base instance.
        if (!(javaClass == other?.javaClass)) return false
        if (topicId != (other as NotificationTopic).topicId) return false
        if (publisherId != other.publisherId) return false
        if (mapBundleId != other.mapBundleId) return false
        if (mapId != other.mapId) return false
        if (apiServerUrl != other.apiServerUrl) return false
        if (applicationId != other.applicationId) return false
        if (displayLanguage != other.displayLanguage) return false
        // subscriptionDate takes part in equality, so calling renewSubscription changes the result
        // of both equals and hashCode.
        return if (subscriptionDate != other.subscriptionDate) false else true
    }

    override fun hashCode(): Int {
        var result = topicId?.hashCode() ?: 0
        result = 31 * result + (publisherId?.hashCode() ?: 0)
        result = 31 * result + (mapBundleId?.hashCode() ?: 0)
        result = 31 * result + (mapId?.hashCode() ?: 0)
        result = 31 * result + (apiServerUrl?.hashCode() ?: 0)
        result = 31 * result + (applicationId?.hashCode() ?: 0)
        result = 31 * result + (displayLanguage?.hashCode() ?: 0)
        // Long.hashCode folds the high and low 32 bits of the timestamp together.
        result = 31 * result + subscriptionDate.hashCode()
        return result
    }

}
