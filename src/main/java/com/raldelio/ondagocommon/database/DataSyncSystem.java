/*
 * Platform hook that DataSyncManager uses to schedule or cancel delayed sync checks.
 */
package com.raldelio.ondagocommon.database;

public interface DataSyncSystem {
    void scheduleDataSyncCheck(long delay, String message);
    void unscheduleDataSyncCheck();
}
