/*
 * Scans a successful response for fields whose customtype is file or image, then queues one
 * background job that caches every such asset URL not yet stored locally. The field list supplies
 * the names, and each feature's properties are read under those names and checked with
 * AssetManager.isLocalAssetExists. Nothing is queued when every asset is already cached. The same
 * holds when the response has errors, a status other than 1, or no fields or features list.
 */
package com.raldelio.ondagocommon.service.evouala.responseprocessor;

import com.raldelio.ondagocommon.asset.AssetManager;
import com.raldelio.ondagocommon.job.Job;
import com.raldelio.ondagocommon.job.JobManager;
import com.raldelio.ondagocommon.job.JobStep;
import com.raldelio.ondagocommon.json.JSONList;
import com.raldelio.ondagocommon.json.JSONMap;
import com.raldelio.ondagocommon.service.evouala.EvoualaAPIResponseProcessor;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class FileCachingJobEvoualaAPIResponseProcessor implements EvoualaAPIResponseProcessor {
    private final JobManager jobManager;
    private final AssetManager assetManager;

    public FileCachingJobEvoualaAPIResponseProcessor(JobManager jobManager, AssetManager assetManager) {
        this.jobManager = jobManager;
        this.assetManager = assetManager;
    }

    @Override
    public void processHttpResponse(JSONMap response) {
        // The hasField check guards the status read, so a response with no status is skipped
        // before the Integer is unboxed.
        if (response == null || !response.hasField("status"))
            return;

        // If status = KO, there will be no features
        Integer status = response.getInt("status");
        if (status != 1)
            return;

        // Responses with errors are left untouched
        JSONList errors = response.getList("errors");
        if (errors != null && errors.size() > 0)
            return;

        JSONList fields = response.getList("fields");
        JSONList features = response.getList("features");
        if (fields == null || features == null)
            return;

        // Extract names of the fields whose custom type is file or image
        List<String> fileFields = new ArrayList<>();
        for (int i = 0; i < fields.size(); i++) {
            JSONMap field = fields.getMap(i);
            String customType = field.getString("customtype");
            if (customType != null) {
                // Lower-casing makes the match case-insensitive, so "Image" and "FILE" qualify
                // too.
                if ("file".equals(customType.toLowerCase()) || "image".equals(customType.toLowerCase())) {
                    String fieldName = field.getString("name");
                    fileFields.add(fieldName);
                }
            }
        }

        // Check if there are assets not already cached
        List<String> notCachedAssetUrls = new ArrayList<>();
        for (int i = 0; i < features.size(); i++) {
            JSONMap feature = features.getMap(i);
            JSONMap properties = feature.getMap("properties");
            if (properties != null) {
                // A URL referenced by several features is added once per occurrence, so it gets
                // one step each.
                for (String fileField : fileFields) {
                    String assetUrl = properties.getString(fileField);
                    if (assetUrl != null && !assetManager.isLocalAssetExists(assetUrl)) {
                        notCachedAssetUrls.add(assetUrl);
                    }
                }
            }
        }

        // Queue a new background job to cache the missing assets
        if (notCachedAssetUrls.size() > 0) {
            // All missing assets go into a single job whose id is a random UUID.
            Job cachingJob = new Job(UUID.randomUUID().toString());
            List<JobStep> jobSteps = cachingJob.getSteps();
            for (String assetUrl : notCachedAssetUrls) {
                // Step names follow the list size at the time of adding, so an empty step list and
                // three URLs give step_0, step_1 and step_2.
                jobSteps.add(new JobStep("step_" + jobSteps.size(), JobStep.JobStepType.CACHE_URL_CONTENT, assetUrl, 0L));
            }
            jobManager.queueJob(cachingJob);
        }
    }
}
