/*
 * Event holding one GPS state change as a Type and a flag. Each is* helper tests type against a
 * single constant.
 */
package com.zaltavik.models.gps

import com.zaltavik.models.event.EventBusEvent

/**
 * Not a data class, so two events with the same fields are still unequal under equals.
 */
class GPSManagerEvent(val type: Type, val isForceNotifyUser:Boolean) : EventBusEvent {

    enum class Type {
        GPS_SIGNAL_ACQUISITION_STARTED,
        GPS_SIGNAL_ACQUIRED,
        UNABLE_TO_ACQUIRE_GPS_SIGNAL,
        GPS_STOPPED,
        GPS_DISABLED
    }

    fun isGPSSignalAcquisitionStarted(): Boolean {
        return type.equals(Type.GPS_SIGNAL_ACQUISITION_STARTED)
    }

    fun isGPSSignalAcquired(): Boolean {
        return type.equals(Type.GPS_SIGNAL_ACQUIRED)
    }

    fun isUnableToAcquireGPSSignal(): Boolean {
        return type.equals(Type.UNABLE_TO_ACQUIRE_GPS_SIGNAL)
    }

    fun isGPSStopped(): Boolean {
        return type.equals(Type.GPS_STOPPED)
    }

    fun isGPSDisabled(): Boolean {
        return type.equals(Type.GPS_DISABLED)
    }
}
