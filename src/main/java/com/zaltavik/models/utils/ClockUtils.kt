/*
 * Reads the current instant from the system clock, either as epoch milliseconds or as the local
 * calendar year.
 */
package com.zaltavik.models.utils

import kotlinx.datetime.Clock
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime

fun currentTimeMillis():Long{
    return Clock.System.now().toEpochMilliseconds()
}


/**
 * Uses the default time zone, so around New Year it can differ from the UTC year.
 */
fun currentYear():String{
    return Clock.System.now().toLocalDateTime(TimeZone.currentSystemDefault()).year.toString()
}
