/*
 * Records where an element came from: a required datasource id plus optional publisher, map
 * bundle, map and evouala application fields. Values are set through a chaining Builder and fixed
 * on build. Equality and hashing compare all six fields, and toString joins them with underscores,
 * which Identity uses to form its uid.
 */
package com.zaltavik.models.basics

import com.zaltavik.models.utils.join

/**
 * Private, so instances come only from Builder.build; init copies each field once and vals keep
 * them fixed.
 */
class DigitalPrint private constructor(builder: Builder) {

    val datasourceId: String
    val publisherId: String?
    val mapBundleId: String?
    val mapId: String?
    val evoualaApplicationId: String?
    val evoualaApplicationUrl: String?

    init {
        datasourceId = builder.datasourceId
        publisherId = builder.publisherId
        mapBundleId = builder.mapBundleId
        mapId = builder.mapId
        evoualaApplicationId = builder.evoualaApplicationId
        evoualaApplicationUrl = builder.evoualaApplicationUrl
    }

    /**
     * datasourceId is the only required value; each setter returns this builder so calls chain,
     * and a later call on a field overwrites the earlier one.
     */
    class Builder(internal val datasourceId: String) {
        internal var publisherId: String? = null
        internal var mapBundleId: String? = null
        internal var mapId: String? = null
        internal var evoualaApplicationId: String? = null
        internal var evoualaApplicationUrl: String? = null

        fun setPublisherId(publisherId: String?): Builder {
            this.publisherId = publisherId
            return this
        }

        fun setMapBundleId(mapBundleId: String?): Builder {
            this.mapBundleId = mapBundleId
            return this
        }

        fun setMapId(mapId: String?): Builder {
            this.mapId = mapId
            return this
        }

        fun setEvoualaApplicationId(evoualaApplicationId: String?): Builder {
            this.evoualaApplicationId = evoualaApplicationId
            return this
        }

        /**
         * Stores the decimal string, so passing 42 or "42" gives equal prints; null clears the
         * field.
         */
        fun setEvoualaApplicationId(evoualaApplicationId: Int?): Builder {
            this.evoualaApplicationId = evoualaApplicationId?.toString()
            return this
        }

        fun setEvoualaApplicationUrl(evoualaApplicationUrl: String?): Builder {
            this.evoualaApplicationUrl = evoualaApplicationUrl
            return this
        }

        /**
         * Each call makes a new snapshot, so later setter calls don't change prints already built.
         */
        fun build(): DigitalPrint {
            return DigitalPrint(this)
        }
    }

    /**
     * Field order matters: this string feeds Identity.uid, so reordering it changes every uid.
     */
    override fun toString(): String {
        return join("_", datasourceId, publisherId, mapBundleId, mapId, evoualaApplicationId, evoualaApplicationUrl)
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other == null || javaClass != other.javaClass) return false

        other as DigitalPrint

        if (datasourceId != other.datasourceId) return false
        if (publisherId != other.publisherId) return false
        if (mapBundleId != other.mapBundleId) return false
        if (mapId != other.mapId) return false
        if (evoualaApplicationId != other.evoualaApplicationId) return false
        if (evoualaApplicationUrl != other.evoualaApplicationUrl) return false

        return true
    }

    /**
     * Absent fields hash as 0, keeping hashCode consistent with equals.
     */
    override fun hashCode(): Int {
        var result = datasourceId.hashCode()
        result = 31 * result + (publisherId?.hashCode() ?: 0)
        result = 31 * result + (mapBundleId?.hashCode() ?: 0)
        result = 31 * result + (mapId?.hashCode() ?: 0)
        result = 31 * result + (evoualaApplicationId?.hashCode() ?: 0)
        result = 31 * result + (evoualaApplicationUrl?.hashCode() ?: 0)
        return result
    }

    companion object {

        fun newBuilder(datasourceId: String): Builder {
            return Builder(datasourceId)
        }
    }
}
