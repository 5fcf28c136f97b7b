/*
 * Event posted on the event bus carrying the code string that was just stored or updated, so
 * listeners learn which access code changed. The code is fixed at construction.
 */
package com.raldelio.ondagocommon.accesscode;

import com.raldelio.ondagocommon.event.EventBusEvent;

public class AccessCodeAddedEvent implements EventBusEvent {

    private final String accessCode;

    public AccessCodeAddedEvent(String accessCode) {
        this.accessCode = accessCode;
    }

    public String getAccessCode() {
        return accessCode;
    }

    /**
     * The hash uses only the code string, with null counted as 0, which keeps it consistent with
     * equals.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((accessCode == null) ? 0 : accessCode.hashCode());
        return result;
    }

    /**
     * Two events are equal when they are the exact same class and hold equal codes, two nulls
     * included. A subclass instance never equals this class.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        AccessCodeAddedEvent other = (AccessCodeAddedEvent) obj;
        if (accessCode == null) {
            if (other.accessCode != null)
                return false;
        } else if (!accessCode.equals(other.accessCode))
            return false;
        return true;
    }
}
