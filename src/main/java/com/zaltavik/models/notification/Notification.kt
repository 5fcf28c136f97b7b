package com.zaltavik.models.notification

import com.zaltavik.models.MultiValue
import com.zaltavik.models.gps.Location

import korlibs.time.Date

/* IMPORTANT!!
If any field is renamed in this class, modify the file
Resources.META_PATH/MapWithTemplate_JsonConverter.json,
If any field is update in this class, modify the file
Resources.META_PATH/MapWithTemplate_to_Serialize.json
either leave the variable in the classed or change the name of the object reference.
*/

data class Notification(var id: String) {

    companion object {
        /**
         * type, whenUser and frequency are plain Strings, so only these exact spellings match the
         * constants.
         */
        const val TYPE_POPUP = "popup"
        const val TYPE_PUSH = "push"
        const val TYPE_SILENT = "silent"

        const val WHEN_MAP_IS_OPENED = "mapOpened"
        const val WHEN_DATE_IS = "date"
        const val WHEN_DATE_TIME_IS = "dateTime"
        const val WHEN_USER_IN_MAP_RANGE = "inMapRange"
        const val WHEN_USER_NEAR_OBJECT = "near"
        const val WHEN_USER_ENTERING_GEOFENCE = "enterGeofence"
        const val WHEN_USER_LEAVING_GEOFENCE = "leavingGeofence"

        const val FREQUENCY_ONCE = "once"
        const val FREQUENCY_ALWAYS = "always"
        const val FREQUENCY_ONCE_A_DAY = "onceADay"
        const val FREQUENCY_ONCE_AN_HOUR = "onceAnHour"
        const val FREQUENCY_ONCE_A_MONTH = "onceAMonth"
        const val FREQUENCY_ONCE_A_WEEK = "onceAWeek"
        const val FREQUENCY_ONCE_A_MINUTE = "onceAMinute"
    }

    /**
     * Only id is in the primary constructor, so the generated equals, hashCode, copy and toString
     * ignore every field below. Changing id while the object sits in a hash set or map breaks
     * lookup.
     */
    var mapBundleId: String? = null //generated bundleId inside MapWithTemplate
    var mapId: String? = null
    var mapObjectId: String? = null
    var mapBundleName: MultiValue<String>? = null // METAS bundle name
    var title: MultiValue<String>? = null // notification title to show
    var message: MultiValue<String>? = null // notification message brief to show
    var type: String? = null //POPUP, PUSH or SILENT
    var frequency: String? = null //Once, Always, Once a day, once an hour
    var whenUser: String? = null //when map is opened, user in map range, user near object
    var linkTo: String? = null//URL
    var startTime: Date? = null //Start time the notification is valid
    var endTime: Date? = null //End time the notification expires
    var nearRadius: Int? = null //value of the radius when showing a notification when whenUser in WHEN_USER_IN_MAP_RANGE
    var centerPoint: Location? = null
    var isLogVisitForUser = false
}
