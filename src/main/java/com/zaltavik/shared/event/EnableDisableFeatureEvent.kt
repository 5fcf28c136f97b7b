/*
 * Event carrying an item id and an enabled flag; the Java getter for the flag is named isEnabled.
 */
package com.zaltavik.shared.event

import com.zaltavik.models.event.EventBusEvent

class EnableDisableFeatureEvent(val idItem: String, @get:JvmName("isEnabled") val enabled: Boolean) : EventBusEvent
