/*
 * Builds a Notification from a geofence JSON object and writes a Notification back out as flat
 * JSON. The reader takes its values from the nested "properties" map and prefixes the notification
 * id with the server name and application id given to the constructor. It also attaches a deep
 * link built from the application configuration. The writer emits the stored values, including the
 * prefixed id, at the top level of a new map.
 */
package com.zaltavik.shared.datasource.converter

import com.zaltavik.models.gps.Location
import com.zaltavik.models.json.JSONMap
import com.zaltavik.models.json.SimpleJSONMap
import com.zaltavik.models.notification.Notification
import com.zaltavik.shared.config.ApplicationConfiguration
import com.zaltavik.shared.navigation.DeepLinkingBuilder

class EvoualaGeofenceConverter(private val evoualaServerName: String,
                               private val applicationId: Int,
                               private val applicationConfig: ApplicationConfiguration) : BaseConverter<Notification>() {
    companion object {
        const val FIELD_ID: String = "notification_id"
        const val FIELD_MESSAGE: String = "message"
        const val FIELD_TITLE: String = "title"
        const val FIELD_BUFFER: String = "buffer"
        const val FIELD_TYPE: String = "type"
        const val FIELD_WHEN: String = "when"
        const val FIELD_FREQUENCY: String = "frequency"
    }

    override fun convert(jsonObject: JSONMap): Notification? {
        jsonObject.getMap("properties")?.let { geofence ->
            val notification = Notification(evoualaServerName + "_" + applicationId + "_" + geofence.getString(FIELD_ID))
            notification.nearRadius = geofence.getInt(FIELD_BUFFER)
            notification.message = getStringMultiValue(geofence, FIELD_MESSAGE, null)
            notification.title = getStringMultiValue(geofence, FIELD_TITLE, null)
            // Both coordinates must be present; if only one is present, centerPoint is left unset.
            if (geofence.getDouble("latitude") != null
                && geofence.getDouble("longitude") != null) {
                val latitude: Double = geofence.getDouble("latitude")!!
                val longitude: Double = geofence.getDouble("longitude")!!
                notification.centerPoint = Location(latitude, longitude)
            }
            // The defaults "push", "enterGeofence" and "always" apply when the keys are missing.
            notification.type = getString(geofence, FIELD_TYPE, "push")
            notification.whenUser = getString(geofence, FIELD_WHEN, "enterGeofence")
            notification.frequency = getString(geofence, FIELD_FREQUENCY, "always")
            // linkTo is null when the configuration has no application name.
            notification.linkTo = applicationConfig.applicationName?.let {
                DeepLinkingBuilder.create(it)
                        .forApplication(applicationId.toString())
                        .build()
            }
            return notification
        } ?: return null
    }

    override fun convert(obj: Notification): JSONMap {
        val jsonObject = SimpleJSONMap()
        with(obj) {
            // This is the prefixed id built on read, such as "srv_7_42", not the bare
            // notification_id.
            jsonObject["notification_id"] = id
            message?.let { jsonObject["message"] = it }
            title?.let { jsonObject["title"] = it }
            nearRadius?.let { jsonObject["buffer"] = it }
            type?.let { jsonObject["type"] = it }
            whenUser?.let { jsonObject["when"] = it }
            frequency?.let { jsonObject["frequency"] = it }
            centerPoint?.let {
                jsonObject["latitude"] = it.latitude
                jsonObject["longitude"] = it.longitude
            }
        }
        return jsonObject
    }
}
