/*
 * Event posted on the event bus carrying the code string that was just removed from storage, so
 * listeners learn which access code went away. The code is fixed at construction.
 */
package com.raldelio.ondagocommon.accesscode;

import com.raldelio.ondagocommon.event.EventBusEvent;

public class AccessCodeRemovedEvent implements EventBusEvent {

    private final String accessCode;

    public AccessCodeRemovedEvent(String accessCode) {
        this.accessCode = accessCode;
    }

    public String getAccessCode() {
        return accessCode;
    }

    /**
     * The hash depends only on the code string, with null hashing to 0, so equal events hash
     * alike.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((accessCode == null) ? 0 : accessCode.hashCode());
        return result;
    }

    /**
     * Equal only when both are exactly this class and their codes match, treating two null codes
     * as equal. Instances of a subclass never compare equal to this class.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        AccessCodeRemovedEvent other = (AccessCodeRemovedEvent) obj;
        if (accessCode == null) {
            if (other.accessCode != null)
                return false;
        } else if (!accessCode.equals(other.accessCode))
            return false;
        return true;
    }
}
