package com.raldelio.ondagocommon.job;

import java.util.ArrayList;
import java.util.List;

/**
 * A job queued on the {@link JobManager}: an id and the steps to execute, in order.
 */
public class Job {

    private final String id;
    private final List<JobStep> steps = new ArrayList<>();

    public Job(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    /**
     * @return the steps of the job; steps are added to this list
     */
    public List<JobStep> getSteps() {
        return steps;
    }
}
