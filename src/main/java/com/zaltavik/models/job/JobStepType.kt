/*
 * Lists the kinds of job step; JobStep.fromJSON resolves them by uppercased name.
 */
package com.zaltavik.models.job

enum class JobStepType {

    CACHE_URL_CONTENT;

}
