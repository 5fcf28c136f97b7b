/*
 * Describes one job step with a type, an optional url, a cache validity duration and a completed
 * flag; fromJSON and toJSON map it to and from a JSONMap under the shared field-key constants, and
 * equality and hashing cover all five fields.
 */
package com.zaltavik.models.job

import com.zaltavik.models.json.JSONMap
import com.zaltavik.models.json.SimpleJSONMap
import java.util.Locale

class JobStep(
        val id: String,
        val type: JobStepType) {

    var url: String? = null
    var cacheValidityDuration: Long = 0L

    constructor(id: String, type: JobStepType, url: String, cacheValidityDuration: Long) : this(id, type) {
        this.url = url
        this.cacheValidityDuration = cacheValidityDuration
    }

    var completed: Boolean = false

    companion object {

        private const val FIELD_ID = "id"
        private const val FIELD_TYPE = "type"
        private const val FIELD_URL = "url"
        private const val FIELD_CACHE_VALIDITY_DURATION = "cacheValidityDuration"
        private const val FIELD_COMPLETED = "completed"

        fun fromJSON(json: JSONMap): JobStep? {

            // A missing id or type makes the whole result null rather than a partial step.
            val id = json.getString(FIELD_ID) ?: return null
            val typeString = json.getString(FIELD_TYPE) ?: return null
            // Uppercasing lets "cache_url_content" match CACHE_URL_CONTENT; a name matching no
            // constant makes valueOf throw IllegalArgumentException instead of returning null.
            val type = JobStepType.valueOf(typeString.uppercase(Locale.ROOT))

            val jobStep = JobStep(id, type)
            jobStep.url = json.getString(FIELD_URL)
            // A missing duration falls back to 0L, as in the primary constructor.
            jobStep.cacheValidityDuration = json.getLong(FIELD_CACHE_VALIDITY_DURATION) ?: 0L
            // Comparing with true turns a missing or null flag into false.
            jobStep.completed = json.getBoolean(FIELD_COMPLETED) == true

            return jobStep
        }
    }

    /**
     * The type is written by its enum name, which the uppercase valueOf in fromJSON accepts.
     */
    fun toJSON(): JSONMap =
            SimpleJSONMap(
                    FIELD_ID, id,
                    FIELD_TYPE, type.name,
                    FIELD_URL, url,
                    FIELD_CACHE_VALIDITY_DURATION, cacheValidityDuration,
                    FIELD_COMPLETED, completed
            )

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as JobStep

        if (id != other.id) return false
        if (type != other.type) return false
        if (url != other.url) return false
        if (cacheValidityDuration != other.cacheValidityDuration) return false
        if (completed != other.completed) return false

        return true
    }

    override fun hashCode(): Int {
        var result = id.hashCode()
        result = 31 * result + type.hashCode()
        result = 31 * result + (url?.hashCode() ?: 0)
        result = 31 * result + cacheValidityDuration.hashCode()
        result = 31 * result + completed.hashCode()
        return result
    }
}
