package com.raldelio.ondagocommon.utils;

import java.util.Date;

/**
 * A wrapper for method returning the current time
 */
@Deprecated
public class Clock {

    /**
     * @return the current time in milliseconds (System.currentTimeMillis())
     */
    public long currentTimeMillis() {
        // Instance methods can be overridden, so a subclass can supply a fixed time.
        return System.currentTimeMillis();
    }

    /**
     * @return the current date (new java.util.Date())
     */
    public Date currentDate() {
        return new Date();
    }
}
