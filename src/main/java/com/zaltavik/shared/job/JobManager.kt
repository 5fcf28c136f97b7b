/*
 * Persists jobs in offline storage and runs them one at a time as workflows, reporting each stage
 * to registered listeners. queueJob saves the job, then dequeueNextJob, gated on a GOOD network
 * check, reads one stored record, rebuilds the Job and hands it to executeJob, which turns its
 * cache steps into a Workflow. When the workflow completes, the record is deleted before the next
 * dequeue; on workflow failure the next dequeue follows directly. After each completed action the
 * step is marked done and the job is saved again. runningWorkflow is the shared idle flag: new
 * work starts only while it is null.
 */
package com.zaltavik.shared.job

import com.zaltavik.models.error.OndagoError
import com.zaltavik.models.job.Job
import com.zaltavik.models.job.JobStep
import com.zaltavik.models.job.JobStepType
import com.zaltavik.models.json.JSONMap
import com.zaltavik.models.promise.Promise
import com.zaltavik.models.workflow.WorkflowAction
import com.zaltavik.models.workflow.WorkflowItem
import com.zaltavik.shared.network.NetworkManager
import com.zaltavik.shared.offline.OfflineRecord
import com.zaltavik.shared.offline.OfflineRecordFieldValue
import com.zaltavik.shared.system.Engine
import com.zaltavik.shared.workflow.Workflow
import com.zaltavik.shared.workflow.action.CacheUrlContentWorkflowAction
import com.zaltavik.shared.workflow.action.FailWorkflowAction
import kotlinx.datetime.Clock

class JobManager {
    /**
     * Callbacks fire in listener registration order; handleJobError receives a null job when
     * saving in queueJob or querying storage failed before any specific job was executing.
     */
    interface JobManagerListener {
        fun handleJobStarted(job: Job)
        fun handleJobProgress(job: Job)
        fun handleJobCompleted(job: Job)
        fun handleJobCancelled(job: Job)
        fun handleJobError(job: Job?, error: OndagoError)
    }

    /**
     * The workflow currently executing; null means idle, which is the condition queueJob and
     * resumePendingJobs test before starting another dequeue.
     */
    private var runningWorkflow: Workflow? = null
    private val listeners = mutableListOf<JobManagerListener>()

    fun addListener(listener: JobManagerListener) {
        listeners.add(listener)
    }

    fun removeListener(listener: JobManagerListener) {
        listeners.remove(listener)
    }

    /**
     * Calling this method will make JobManager to resume interrupted jobs if any.
     * Pending jobs will be processed only when a queued job completed or
     * called resumePendingJobs.
     */
    fun resumePendingJobs() {
        // Starting only when idle keeps a second call during execution from launching a parallel
        // job.
        if (runningWorkflow == null) {
            dequeueNextJob()
        }
    }

    fun stopRunningJobs() {
        // Clearing the reference marks the manager idle, so a later resumePendingJobs or queueJob
        // dequeues again.
        runningWorkflow?.cancel()
        runningWorkflow = null
    }

    /**
     * The job is persisted before any dequeue because execution reads jobs back from storage
     * rather than using this instance; if saving fails, listeners get an error with a null job and
     * nothing is dequeued.
     */
    fun queueJob(job: Job) {
        // Save first
        saveJobToOfflineDataStorage(job)
            .then{
                if (runningWorkflow == null) {
                    dequeueNextJob()
                }
            }.error{
                callListenersForError(null, it)
            }
    }

    private fun dequeueNextJob() {
        // Reset first so the manager counts as idle while the network check and storage query are
        // pending; if nothing is found or the network is not GOOD it stays idle until
        // resumePendingJobs or queueJob runs again.
        runningWorkflow = null

        Engine.instance().networkManager.checkNetworkQuality(NetworkManager.TYPICAL_REQUEST_TIMEOUT_DELAY,
            object : NetworkManager.NetworkQualityCallback {
                override fun handleSuccess(quality: NetworkManager.NetworkConnectionQuality, latency: Long) {
                    // Any quality other than GOOD, and any failure of the check, leaves the queue
                    // untouched.
                    if (NetworkManager.NetworkConnectionQuality.GOOD == quality) {
                        Engine.instance().offlineDataStorage
                            .query(OFFLINE_RECORD_TENANT, null, null, false)
                            .then {
                                // Only one record is taken per dequeue; the next is fetched after
                                // this job's workflow finishes, and an empty result does nothing.
                                it?.firstOrNull()?.let {record ->
                                    val job = convertOfflineRecordToJob(record)
                                    if (job != null) {
                                        executeJob(job)
                                    }
                                }
                            }
                            .error{
                                callListenersForError(null, it)
                            }
                    }
                }

                override fun handleFailure(error: OndagoError) {
                }
            }
        )
    }

    /**
     * runningWorkflow is assigned even when conversion yields null, which happens when no step
     * produced an action.
     */
    private fun executeJob(job: Job) {
        val workflow = convertJobToWorkflow(job)
        runningWorkflow = workflow
        workflow?.let{ wf ->
            callListenersForJobStarted(job)
            wf.execute(null,
                object : Workflow.WorkflowCallback {
                    // The stored record is deleted whether or not the workflow succeeded, so a
                    // failed or cancelled job is not run again; an unsuccessful run that was not
                    // cancelled notifies no listener.
                    override fun handleCompleted(successful: Boolean, failAction: FailWorkflowAction?) {
                        // Delete first
                        deleteJobFromOfflineDataStorage(job)
                            .then {
                                // Notify listeners
                                if (!successful) {
                                    // Notify only if canceled
                                    if (wf.cancelled == true) {
                                        callListenersForJobCancelled(job)
                                    }
                                } else {
                                    callListenersForJobCompleted(job)
                                }

                                // Dequeuing only after the deletion resolves keeps the same record
                                // from being read again.
                                dequeueNextJob()
                            }
                            .error {
                                callListenersForError(job, it)
                                // The queue still advances when deletion fails, even though the
                                // record was not removed.
                                dequeueNextJob()
                            }
                    }

                    override fun handleFailure(error: OndagoError) {
                        callListenersForError(job, error)
                        dequeueNextJob()
                    }
                },
                object : Workflow.WorkflowProgressCallback {
                    // Finds the step by action id, which matches because each action is built with
                    // its step's id.
                    override fun handleActionCompleted(action: WorkflowAction) {
                        val actionId = action.id
                        job.getStepsToExecute().firstOrNull{
                            it.id == actionId
                        }?.let{
                            it.completed = true
                        }

                        // Save first
                        saveJobToOfflineDataStorage(job)
                        // The re-save is neither awaited nor checked, so listeners hear of
                        // progress before storage confirms it.
                        callListenersForJobProgress(job)

                    }
                }
            )
        }
        // Handle empty job scenario
        if (workflow == null) {
            // With no actions to run, the next dequeue waits on the deletion, so a failed deletion
            // stops the queue; listeners hear completed at once without a started event.
            deleteJobFromOfflineDataStorage(job).then { dequeueNextJob() }
            callListenersForJobCompleted(job)
        }
    }

    private fun callListenersForJobStarted(job: Job) {
        listeners.forEach {
            it.handleJobStarted(job)
        }
    }

    private fun callListenersForJobProgress(job: Job) {
        listeners.forEach {
            it.handleJobProgress(job)
        }
    }

    private fun callListenersForJobCancelled(job: Job) {
        listeners.forEach {
            it.handleJobCancelled(job)
        }
    }

    private fun callListenersForJobCompleted(job: Job) {
        listeners.forEach {
            it.handleJobCompleted(job)
        }
    }

    private fun callListenersForError(job: Job?, error: OndagoError) {
        listeners.forEach {
            it.handleJobError(job, error)
        }
    }

    // -- JOBS-STEPS CONVERSIONS --

    private fun saveJobToOfflineDataStorage(job: Job): Promise<Unit> {
        val offlineRecord = convertJobToOfflineRecord(job)
        return Engine.instance().offlineDataStorage.save(
            OFFLINE_RECORD_TENANT,
            listOf(offlineRecord),
            false,
            true
        )
    }

    private fun deleteJobFromOfflineDataStorage(job: Job): Promise<Unit> {
        // Deletion is by job id, which is also the record id written by convertJobToOfflineRecord.
        return Engine.instance().offlineDataStorage.delete(
            OFFLINE_RECORD_TENANT,
            listOf(job.id)
        )
    }

    private fun convertJobToOfflineRecord(job: Job): OfflineRecord {
        // Expand all remaining steps as value fields
        // The field name will be the id of each step to allow replacement
        val steps = job.getStepsToExecute().map{
            val jsonMap = it.toJSON()
            // Each step becomes a field named by its step id, tagged "JSONMap" with the step's
            // JSON as value; the record id is the job id.
            OfflineRecordFieldValue(it.id, "JSONMap", jsonMap)
        }
        return OfflineRecord(job.id, steps, false, false)
    }

    private fun convertOfflineRecordToJob(offlineRecord: OfflineRecord): Job {
        // The record id must be non-null; a record without one throws here.
        val job = Job(offlineRecord.id!!)

        offlineRecord.fieldValues.forEach{
            // Values may come back as a JSON string or an already parsed JSONMap; any other type,
            // or a string that does not parse to an object, is skipped rather than failing the
            // whole job.
            val step = when (it.value) {
                is String -> { // For JSON string value, parse the json string first
                    val parsedString = Engine.instance()
                        .jsonParser.parseObject(it.value)
                    parsedString?.let { map -> JobStep.fromJSON(map) }
                }
                is JSONMap -> { JobStep.fromJSON(it.value) }
                else -> { null }
            }

            step?.let{
                job.addStep(step)
            }
        }

        return job
    }

    private fun convertJobToWorkflow(job: Job): Workflow? {
        val assetManager = Engine.instance().assetManager
        // Convert job steps to workflow actions
        val actions = job.getStepsToExecute().fold(mutableListOf<WorkflowAction>()) { acc, step ->

            when(step.type) {
                // Only CACHE_URL_CONTENT steps become actions; steps of other types, and cache
                // steps without a url, contribute nothing.
                JobStepType.CACHE_URL_CONTENT -> {
                    step.url?.let{ urlToCache ->
                        // Create a cache action only if content is not already cached
                        checkIfCacheIsValid(urlToCache, step.cacheValidityDuration)
                            .then{ isCacheValid ->
                                if (isCacheValid != true) {
                                    // Added only when the cache check does not resolve to true, so
                                    // both false and null lead to caching; reusing step.id lets
                                    // progress callbacks find the step again.
                                    acc.add(CacheUrlContentWorkflowAction(
                                        step.id, assetManager, urlToCache, step.cacheValidityDuration
                                    ))
                                }
                            }

                    }
                }
                else -> {
                    // TODO
                    // Add support for other action
                }
            }

            acc
        }

        // Insert actions to workflow
        return if (actions.size > 0) {
            // Each action gets a WorkflowItem with the same id; an empty action list returns null,
            // which executeJob treats as an empty job.
            val workflowItems = mutableListOf<WorkflowItem>()
            actions.forEach{
                workflowItems.add(
                    WorkflowItem(it.id, null)
                )
            }

            Workflow(actions, null, workflowItems)
        } else null
    }

    /**
     * Returns true if the url is already cached and valid else false.
     */
    private fun checkIfCacheIsValid(urlToCache: String, cacheValidityDuration: Long): Promise<Boolean> {
        return Promise<Boolean> { callback ->
            val assetManager = Engine.instance().assetManager
            val assetId = assetManager.buildAssetRequestIdFromUrl(urlToCache)

            // If validity duration is zero then any cached version is valid
            if (cacheValidityDuration == 0L) {
                // A zero duration means no expiry: the result is simply whether a local copy
                // exists.
                callback.resolve(assetManager.isLocalAssetExists(assetId))
            }
            else if (assetManager.isLocalAssetExists(assetId)) {
                assetManager.loadLocalAssetLastUpdate(assetId)
                    .then{
                        if (it != null) {
                            // The last-update value is compared as epoch milliseconds; for example
                            // with a duration of 60000, a copy updated 30000 ms ago gives 30000 <=
                            // 60000 and resolves true, while one updated 90000 ms ago resolves
                            // false.
                            val epoch = Clock.System.now().toEpochMilliseconds()
                            // Cache is valid while its age does not exceed the validity duration
                            callback.resolve(epoch - it <= cacheValidityDuration)
                        } else {
                            callback.resolve(false)
                        }
                    }
                    .error{
                        // A failed lookup counts as invalid, which makes the caller add a fresh
                        // cache action.
                        callback.resolve(false)
                    }
            } else {
                callback.resolve(false)
            }
        }
    }

    companion object {
        /**
         * Tenant under which every job record is saved, queried and deleted.
         */
        const val OFFLINE_RECORD_TENANT = "jobs"
    }
}
