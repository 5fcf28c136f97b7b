/*
 * Keeps a single shared Debugger that maps log ids to Log records and, separately, observer lists
 * per log id. A Log holds a key/value state and a list of LogEvent entries; each added event
 * stores a copy of the state at that moment, prints a line to standard output and notifies the
 * log's observers. In the shown code the Debugger-level entry points logEvent, logStateChange and
 * addLogObserver have empty bodies, and dumpLog returns a fixed notice.
 */
package com.raldelio.ondagocommon.tool;

import com.raldelio.ondagocommon.reactive.Observer;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Debugger {
    private static final boolean ACTIVE = false;

    /**
     * Created eagerly when the class loads, so sharedInstance never returns null and needs no
     * locking.
     */
    private static Debugger instance = new Debugger();
    private final Map<String, Log> logsById = new HashMap<>();
    private final Map<String, List<Observer<Log>>> observersByLogId = new HashMap<>();

    public static Debugger sharedInstance() {
        return instance;
    }

    private Debugger() { }

    /**
     * Drops all logs and observer lists; a later getLog for the same id starts a fresh, empty Log.
     */
    public void reset() {
        logsById.clear();
        observersByLogId.clear();
    }

    public synchronized void logEvent(String logId, String event) {
    }

    public synchronized void logStateChange(String logId, String key, String value) {
    }

    /**
     * The result is the same fixed text whatever the event or breakpoint flag.
     */
    public String dumpLog(String logId, String event, boolean triggerBreakPoint) {
        return "Debugger not active.";
    }

    /**
     * Lazily creates and registers a Log on the first use of an id, so repeated calls with the
     * same id return the same instance.
     */
    private Log getLog(String logId) {
        Log log = logsById.get(logId);
        if (log == null) {
            log = new Log(logId);
            logsById.put(logId, log);
        }
        return log;
    }

    public void addLogObserver(String logId, Observer<Log> observer) {
    }

    /**
     * Log structure.
     */
    public static class Log {
        private final String id;
        private final Map<String, String> state = new HashMap<>();
        private final List<LogEvent> events = new ArrayList<>();
        private final List<Observer<Log>> observers = new ArrayList<>();

        public Log(String id) {
            this.id = id;
        }

        public Map<String, String> getState() {
            return state;
        }

        /**
         * Records the transition as an event; a first assignment reports the old value as null,
         * e.g. "Set mode from null to on".
         */
        public synchronized void changeState(String key, String value) {
            String oldValue = state.get(key);
            state.put(key, value);
            addEvent("Set " + key + " from " + oldValue + " to " + value);
        }

        public List<LogEvent> getEvents() {
            return events;
        }

        public synchronized void addEvent(String event) {
            // Copies the state map so later changeState calls don't alter events already recorded.
            LogEvent logEvent = new LogEvent(id, event, new HashMap<>(state));
            events.add(logEvent);

            System.out.println("Debugger - " + id + ": " + event);

            // Observers run synchronously while this Log's lock is held, and receive the whole Log
            // rather than the new event.
            for (Observer<Log> observer : observers) {
                observer.next(this);
            }
        }

        public void addObserver(Observer<Log> observer) {
            observers.add(observer);
        }
    }

    /**
     * LogEvent structure containing an event and the state of the log at the moment it has been registered.
     */
    public static class LogEvent {
        private final String logId;
        private final String event;
        private final Map<String, String> state;
        private final Date date;

        /**
         * The date is taken when the event object is built, which is when addEvent runs.
         */
        public LogEvent(String logId, String event, Map<String, String> state) {
            this.logId = logId;
            this.event = event;
            this.state = state;
            this.date = new Date();
        }

        public String getLogId() {
            return logId;
        }

        public Map<String, String> getState() { return state; }

        public String getEvent() {
            return event;
        }

        public Date getDate() {
            return date;
        }

        @Override
        public String toString() {
            return event;
        }
    }
}
