/*
 * Adapts the common job-manager interface to the mobile engine. queueJob rebuilds the incoming
 * job, step by step, as the engine's own job model under the same ids and queues it there.
 * resumePendingJobs forwards straight to the engine's job manager.
 */
package com.zaltavik.ondago.bridge;

import com.raldelio.ondagocommon.job.Job;
import com.raldelio.ondagocommon.job.JobManager;
import com.raldelio.ondagocommon.job.JobStep;
import com.zaltavik.models.job.JobStepType;
import com.zaltavik.shared.mobile.engine.EngineMobile;

public class JobManagerBridgeImpl implements JobManager {
    @Override
    public void resumePendingJobs() {
        EngineMobile.INSTANCE.getJobManager().resumePendingJobs();
    }

    @Override
    public void queueJob(Job job) {
        com.zaltavik.models.job.Job newJob = new com.zaltavik.models.job.Job(job.getId());

        for (JobStep step : job.getSteps()) {
            // Only CACHE_URL_CONTENT is mapped, so any other step type leaves this null and the
            // step is still copied and added.
            JobStepType stepType = null;

            switch (step.getType()) {
                case CACHE_URL_CONTENT:
                    stepType = JobStepType.CACHE_URL_CONTENT;
                    break;
            }

            com.zaltavik.models.job.JobStep newStep = new com.zaltavik.models.job.JobStep(step.getId(), stepType, step.getUrl(), step.getCacheValidityDuration());
            newJob.addStep(newStep);
        }

        EngineMobile.INSTANCE.getJobManager().queueJob(newJob);
    }
}
