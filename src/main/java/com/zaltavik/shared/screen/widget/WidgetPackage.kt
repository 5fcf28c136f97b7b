/*
 * Wraps a widget model with its part type, data streams and workflows as a recyclable element.
 * Streams are looked up by zone id, and the main stream is the one in zone "main".
 */
package com.zaltavik.shared.screen.widget

import com.zaltavik.shared.screen.datastream.CustomScreenDataStream
import com.zaltavik.shared.ui.control.RecyclableElement
import com.zaltavik.shared.workflow.Workflow

/**
 * This class is used as a container of a Widget's data.
 */
class WidgetPackage(
        val model: Widget,
        val type: PackageType,
        val streams: List<CustomScreenDataStream<*>>?,
        val workflows: List<Workflow>?
) : RecyclableElement<WidgetPackage>() {
    enum class PackageType {
        HEADER,
        BODY
    }

    /**
     * Joining the model id with the type gives one widget distinct ids for HEADER and BODY; for
     * example, model id "w1" with BODY gives "w1_BODY".
     */
    private val entityId: String = model.id + "_" + type

    /**
     * Returns null when streams is null or no definition has this zoneId.
     */
    fun getStreamForZone(zoneId: String): CustomScreenDataStream<*>? {
        return getStreamForZone(streams, zoneId)
    }

    fun getMainStream(): CustomScreenDataStream<*>? {
        return getStreamForZone("main")
    }

    override fun getEntityId(): String {
        return entityId
    }

    override fun equals(obj: Any?): Boolean {
        if (this === obj) return true
        if (obj == null || javaClass != obj.javaClass) return false

        // The class check above already rules out null, so the !! below cannot throw.
        val that = obj as WidgetPackage?

        if (model != that!!.model) return false
        if (type != that.type) return false
        if (streams != that.streams) return false
        if (workflows != that.workflows) return false

        return true
    }

    /**
     * Hashes the same four fields equals compares, so equal packages hash alike; a null list adds
     * 0.
     */
    override fun hashCode(): Int {
        var result = model.hashCode()
        result = 31 * result + type.hashCode()
        result = 31 * result + (if (streams != null) streams.hashCode() else 0)
        result = 31 * result + (workflows?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        return "WidgetPackage(model id=" + model.id + ")"
    }

    companion object {
        /**
         * Returns the first match, so when zone ids repeat, later streams are never found.
         */
        fun getStreamForZone(streams: List<CustomScreenDataStream<*>>?, zoneId: String): CustomScreenDataStream<*>? {
            streams?.let {
                for (stream in streams) {
                    if (stream.streamDefinition.zoneId == zoneId) {
                        return stream
                    }
                }
            }
            return null
        }
    }
}
