/*
 * Offers static, process-wide helpers for rough performance tracing: a switchable console logger,
 * named counters and named millisecond timers. Counters and timers live in plain HashMaps shared
 * by all callers, with no synchronization.
 */
package com.raldelio.ondagocommon.tool;

import java.util.HashMap;
import java.util.Map;

public class PerfTool {
    /**
     * Starts as true, so log prints until deactivateLog is called.
     */
    private static boolean logActivated = true;
    private static final Map<String, Integer> counters = new HashMap<>();
    private static final Map<String, Long> timers = new HashMap<>();

    public static void activateLog() {
        logActivated = true;
    }

    public static void deactivateLog() {
        logActivated = false;
    }

    public static void log(String caller, String message) {
        if (logActivated) {
            // A null caller drops the prefix, so only the message is printed.
            System.out.println((caller != null ? caller + ": " : "") + message);
        }
    }

    /**
     * A missing id counts as 0, so the first call returns 1 and stores it; e.g. three calls on
     * "draw" return 1, 2 and 3.
     */
    public static int incrementCounter(String id) {
        Integer cpt = counters.get(id);
        if (cpt == null) {
            cpt = Integer.valueOf(0);
        }
        int result = cpt.intValue() + 1;
        counters.put(id, Integer.valueOf(result));
        return result;
    }

    public static int getCounterValue(String id) {
        Integer cpt = counters.get(id);
        if (cpt == null) {
            return 0;
        }
        return cpt.intValue();
    }

    public static void resetCounter(String id) {
        counters.remove(id);
    }

    public static void startTimer(String id) {
        timers.put(id, System.currentTimeMillis());
    }

    /**
     * Returns the milliseconds elapsed since the last startTimer for the id, or 0 if it was never
     * started; the entry is kept, so later calls keep measuring from the same start.
     */
    public static long stopTimer(String id) {
        long time = System.currentTimeMillis();
        Long keep = timers.get(id);
        if (keep == null) {
            return 0;
        }
        return time - keep.longValue();
    }
}
