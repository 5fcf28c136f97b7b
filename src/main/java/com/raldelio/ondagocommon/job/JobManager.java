/*
 * Contract for queueing jobs and resuming those still pending.
 */
package com.raldelio.ondagocommon.job;

public interface JobManager {
    void queueJob(Job job);

    void resumePendingJobs();
}
