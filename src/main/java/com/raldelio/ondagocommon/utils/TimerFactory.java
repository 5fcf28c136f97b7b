package com.raldelio.ondagocommon.utils;

import java.util.Timer;

public class TimerFactory {

    /**
     * Create a new timer
     * @return a new timer
     */
    public Timer createTimer() {
        // Each call returns a new Timer with its own background thread; cancel it when done.
        return new Timer();
    }
}
