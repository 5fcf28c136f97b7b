/*
 * Event posted on the event bus to describe a GPS state change, carrying a Type and a
 * forceNotifyUser flag. The is helpers each test for one Type value.
 */
package com.raldelio.ondagocommon.gps;

import com.raldelio.ondagocommon.event.EventBusEvent;

@Deprecated
public class GPSManagerEvent implements EventBusEvent {

    public static enum Type {
        GPS_SIGNAL_ACQUISITION_STARTED,
        GPS_SIGNAL_ACQUIRED,
        UNABLE_TO_ACQUIRE_GPS_SIGNAL,
        GPS_STOPPED,
        GPS_DISABLED
    }

    /**
     * Not final, but with no setters both fields stay as constructed.
     */
    private Type type;
    private boolean forceNotifyUser;

    public GPSManagerEvent(Type type, boolean forceNotifyUser) {
        this.type = type;
        this.forceNotifyUser = forceNotifyUser;
    }

    public Type getType() {
        return type;
    }

    public boolean isForceNotifyUser() {
        return forceNotifyUser;
    }

    /**
     * Enum constants are compared by identity, so a null type makes every one of these helpers
     * return false.
     */
    public boolean isGPSSignalAcquisitionStarted() {
        return type == Type.GPS_SIGNAL_ACQUISITION_STARTED;
    }

    public boolean isGPSSignalAcquired() {
        return type == Type.GPS_SIGNAL_ACQUIRED;
    }

    public boolean isUnableToAcquireGPSSignal() {
        return type == Type.UNABLE_TO_ACQUIRE_GPS_SIGNAL;
    }

    public boolean isGPSStopped() {
        return type == Type.GPS_STOPPED;
    }

    public boolean isGPSDisabled() {
        return type == Type.GPS_DISABLED;
    }

}
