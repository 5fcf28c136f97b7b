/*
 * Marker interface with no members; GPSManagerEvent implements it.
 */
package com.zaltavik.models.event

interface EventBusEvent
