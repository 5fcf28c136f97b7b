/*
 * Describes one step of a job by an id and a type. The only type defined is caching a URL's
 * content, and the url and cache validity duration fields serve that type. The two-argument
 * constructor leaves those fields at null and zero, and the setters can fill them later.
 */
package com.raldelio.ondagocommon.job;

public class JobStep {

    public static enum JobStepType {
        CACHE_URL_CONTENT
    }

    private final String id;
    private final JobStepType type;

    // cached URL type
    private String url;
    private long cacheValidityDuration;

    public JobStep(String id, JobStepType type) {
        this.id = id;
        this.type = type;
    }

    public JobStep(String id, JobStepType type, String url, long cacheValidityDuration) {
        this(id, type);
        this.url = url;
        this.cacheValidityDuration = cacheValidityDuration;
    }

    public String getId() {
        return id;
    }

    public JobStepType getType() {
        return type;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public long getCacheValidityDuration() {
        return cacheValidityDuration;
    }

    public void setCacheValidityDuration(long cacheValidityDuration) {
        this.cacheValidityDuration = cacheValidityDuration;
    }
}
