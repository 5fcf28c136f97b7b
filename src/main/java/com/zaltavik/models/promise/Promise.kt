package com.zaltavik.models.promise

import com.zaltavik.models.error.OndagoError
import com.zaltavik.models.error.OndagoErrors

/**
 * A generic asynchronous promise.
 */
class Promise<RESULT>
{

    /**
     * With autoExecute false, runBlock waits until forceExecute. Registering then, error or
     * inAnyCase does not start it.
     */
    constructor(autoExecute: Boolean, runBlock: (callback: PromiseCallback<RESULT>) -> Unit)
    {
        this.runBlock = runBlock
        this.autoExecute = autoExecute

        if(autoExecute) execute()
    }

    /**
     * Leaves autoExecute at true and starts runBlock immediately.
     */
    constructor(runBlock: (callback: PromiseCallback<RESULT>) -> Unit)
    {
        this.runBlock = runBlock

        execute()
    }

    /**
     * The [Promise.PromiseCallback] that must be used to return either a result,
     * or an error, asynchronously.
     */
    interface PromiseCallback<RESULT>
    {
        /**
         * Resolve [Promise] with provided result.
         *
         * @param result The resulting object.
         */
        fun resolve(result: RESULT)

        /**
         * Reject [Promise] with provided error.
         *
         * @param error The thrown error.
         */
        fun reject(error: OndagoError)
    }

    companion object
    {
        /**
         * Helper for [Promise]s that are resolved and just want to return the result.
         */
        fun <T> resolve(result: T) : Promise<T>
        {
            // Resolves synchronously during construction, so the result is stored and a later then
            // runs at once.
            return Promise<T> { callback ->
                callback.resolve(result)
            }
        }

        /**
         * Helper for [Promise]s that are rejected and just want to return the error.
         */
        fun <T> reject(error: OndagoError) : Promise<T>
        {
            return Promise<T> { callback ->
                callback.reject(error)
            }
        }

        /**
         * Helper for [Promise]s that execute on creation.
         */
        fun <T> execute(runBlock: (callback: PromiseCallback<T>) -> Unit)
                : Promise<T>
        {
            return Promise(runBlock)
        }

        /**
         * Helper for [Promise]s that combine multiples promises.
         *
         * The [Promise] will complete only once all [promises] have been executed regardless of success
         * or failure. If one or more promises were rejected, the rejection will return [OndagoErrors.promiseAllFailed]
         * with the errors of the failed promises and the results collected.
         */
        fun <T> all(vararg promises: Promise<T>) : Promise<List<T>>
        {
            val items = mutableListOf<Promise<T>>()
            for(promise in promises) items.add(promise)
            return all(items)
        }

        /**
         * Helper for [Promise]s that combine multiples promises.
         *
         * See [all].
         */
        fun <T> all(promises: List<Promise<T>>) : Promise<List<T>>
        {
            // Without this, nothing would ever call verifyAllExecuted and the combined promise
            // would never settle.
            if(promises.isEmpty()) return resolve(listOf())

            // Keyed by promise instance. A promise listed twice is counted once, and the size check
            // compares against the number of distinct promises.
            val allResultsByPromise = mutableMapOf<Promise<T>, T>()
            val allErrorsByPromise = mutableMapOf<Promise<T>, OndagoError>()

            return Promise<List<T>> { callback ->
                for(promise in promises)
                {
                    promise
                            .then { result ->
                                allResultsByPromise[promise] = result
                                verifyAllExecuted(promises, allResultsByPromise, allErrorsByPromise, callback)
                            }
                            .error { error ->
                                allErrorsByPromise[promise] = error
                                verifyAllExecuted(promises, allResultsByPromise, allErrorsByPromise, callback)
                            }
                }
            }
        }

        private fun <T> verifyAllExecuted(promises: List<Promise<T>>?, allResultsByPromise: MutableMap<Promise<T>, T>, failedTaskErrorsByPromise: MutableMap<Promise<T>, OndagoError>, callback: PromiseCallback<List<T>>)
        {
            if(promises == null) return

            // Completes only after every input has either resolved or rejected.
            if(allResultsByPromise.size + failedTaskErrorsByPromise.size == promises.distinct().size)
            {
                val succeededResults = mutableListOf<T>()
                // Results follow input order, not completion order. A failed promise leaves a null
                // slot through the unchecked cast. Example: inputs [a ok, b failed, c ok] give [a,
                // null, c].
                for(promise in promises) succeededResults.add(allResultsByPromise[promise] as T)

                if(failedTaskErrorsByPromise.isEmpty())
                {
                    callback.resolve(succeededResults)
                }
                else
                {
                    val failedErrors = mutableListOf<OndagoError>()
                    // Errors are gathered in input order too.
                    for(promise in promises) failedTaskErrorsByPromise[promise]?.let { failedErrors.add(it) }

                    callback.reject(OndagoErrors.promiseAllFailed(failedErrors, succeededResults))
                }
            }
        }

        /**
         * Helper for [Promise]s that combine multiples promises.
         *
         * Will call reject with same error if one of [promises] encounter an error and will not execute others.
         */
        fun <T> sequence(vararg promises: Promise<T>) : Promise<List<T>>
        {
            val items = mutableListOf<Promise<T>>()
            for(promise in promises) items.add(promise)
            return sequence(items)
        }

        // Longer lists are cut into chunks of this size. Example: 250 promises become chunks of
        // 100, 100 and 50, and their result lists are joined in that order.
        private const val MAX_SEQUENCE_RECURSIVE_STACK_SIZE = 100

        /**
         * Helper for [Promise]s that combine multiples promises.
         *
         * See [sequence].
         */
        fun <T> sequence(promises: List<Promise<T>>) : Promise<List<T>>
        {
            if(promises.isEmpty()) return resolve(listOf())

            if(promises.size <= MAX_SEQUENCE_RECURSIVE_STACK_SIZE)
            {
                return internalSequence(autoExecute = true, promises = promises)
            }

            // Long sequences are split into chunks that are sequenced separately to limit the call depth
            val recursionPromises = arrayListOf<Promise<List<T>>>()
            val promisesQueue = promises.toMutableList()

            var currentSubList: MutableList<Promise<T>>? = null

            while(promisesQueue.isNotEmpty())
            {
                if(currentSubList == null || currentSubList.size >= MAX_SEQUENCE_RECURSIVE_STACK_SIZE)
                {
                    currentSubList?.let {
                        val sequencePromise = internalSequence(autoExecute = false, promises = it)
                        recursionPromises.add(sequencePromise)
                    }
                    currentSubList = arrayListOf()
                }

                currentSubList?.add(promisesQueue.removeAt(0))
            }
            currentSubList?.let {
                if(it.isNotEmpty())
                {
                    val sequencePromise = internalSequence(autoExecute = false, promises = it)
                    recursionPromises.add(sequencePromise)
                }
            }

            return Promise<List<T>> { callback ->
                sequence(recursionPromises)
                        .then { allResults ->
                            val finalResults = arrayListOf<T>()

                            if(allResults != null)
                            {
                                for(result in allResults)
                                {
                                    if(result != null) finalResults.addAll(result)
                                }
                            }

                            callback.resolve(finalResults)
                        }
                        .error { error ->
                            callback.reject(error)
                        }
            }
        }

        private fun <T> internalSequence(autoExecute: Boolean, promises: List<Promise<T>>) : Promise<List<T>>
        {
            return Promise(autoExecute) { promiseCallback ->

                val results = arrayListOf<T>()

                var firstPromiseChain: Promise<T>? = null
                var lastPromiseChain: Promise<T>? = null

                for(promiseElement in promises)
                {
                    // Each element gets a deferred chain promise. The element itself is held back
                    // only if it was built with autoExecute = false; otherwise it started at
                    // construction and execute() here does nothing. An element error rejects the
                    // whole sequence at once, and the chains after it never start.
                    val promiseChain = Promise<T>(autoExecute = false) { runningPromiseCallback ->
                        promiseElement.execute()
                                .then { result ->
                                    runningPromiseCallback.resolve(result)
                                }
                                .error { error ->
                                    promiseCallback.reject(error)
                                }
                    }

                    if(firstPromiseChain == null)
                    {
                        firstPromiseChain = promiseChain
                    }
                    else
                    {
                        // The previous chain records its result and only then starts this one, so
                        // results are appended in list order.
                        lastPromiseChain!!.then { result: T ->
                            results.add(result)
                            promiseChain.execute()
                        }
                                .error { error ->
                                    promiseCallback.reject(error)
                                }
                    }

                    lastPromiseChain = promiseChain
                }

                // The last chain adds its own result and resolves the whole sequence.
                lastPromiseChain?.let {
                    it.then { result ->
                        results.add(result)
                        promiseCallback.resolve(results)
                    }
                            .error { error ->
                                promiseCallback.reject(error)
                            }
                }

                // Started only after every link is wired. The chains are deferred, so registering
                // then above never starts them.
                firstPromiseChain?.let {
                    it.execute()
                }
            }
        }
    }

    /**
     * Setup the callback to be run when operation is successful.
     *
     * If the current [Promise] was already resolved, calls the callback immediately.
     *
     * If the current [Promise] was already rejected or is already rejecting with an error, does nothing
     * (the returned [Promise] will be rejected with the same error).
     *
     * @param thenBlock Your callback to be run when success occurred.
     */
    fun then(thenBlock: (RESULT) -> Unit): Promise<RESULT>
    {
        // Only one block of each kind is kept, so a second then replaces the first. The same
        // promise is returned, not a new one.
        this.thenBlock = thenBlock

        // An autoExecute promise that has not started is started here. One built with autoExecute
        // = false waits for forceExecute.
        if(!isExecuted && !isExecuting && autoExecute)
        {
            execute()
        }
        else if(isResolved)
        {
            // Already resolved: the block runs at once from the stored result, then every block is
            // dropped so none fires twice.
            this.thenBlock?.invoke(this.result as RESULT)
            this.inAnyCaseBlock?.invoke(this.result)

            this.thenBlock = null
            this.errorBlock = null
            this.inAnyCaseBlock = null
        }

        return this
    }

    /**
     * Setup the callback to be run when operation fail.
     *
     * If the current [Promise] was already rejected, calls the callback immediately.
     *
     * If the current [Promise] is already resolving with a successful result, does nothing
     * (the returned [Promise] will be resolved with the same result).
     *
     * @param errorBlock Your callback to be run when error occurred.
     */
    fun error(errorBlock: (OndagoError) -> Unit): Promise<RESULT>
    {
        this.errorBlock = errorBlock

        if(!isExecuted && !isExecuting && autoExecute)
        {
            execute()
        }
        else if(isRejected)
        {
            this.error?.let { error ->
                this.errorBlock?.invoke(error)
            }

            this.inAnyCaseBlock?.invoke(this.result)

            this.thenBlock = null
            this.errorBlock = null
            this.inAnyCaseBlock = null
        }

        return this
    }

    /**
     * Setup the callback to be run once the operation completes, whether it succeeded or failed.
     */
    fun inAnyCase(inAnyCaseBlock: (RESULT?) -> Unit): Promise<RESULT>
    {
        this.inAnyCaseBlock = inAnyCaseBlock

        if(!isExecuted && !isExecuting && autoExecute)
        {
            execute()
        }
        else if(isResolved || isRejected)
        {
            // A rejection hands over the error's data, otherwise the result. Lists lose their null
            // entries and an empty list becomes null: [x, null] gives [x], and [null] gives null.
            var data: Any? = if(error != null) error!!.data else result

            if(data is List<*>)
            {
                data = data.filterNotNull()
                if(data.isEmpty()) data = null
            }

            this.inAnyCaseBlock?.invoke(data as RESULT?)

            this.thenBlock = null
            this.errorBlock = null
            this.inAnyCaseBlock = null
        }

        return this
    }

    private var runBlock: ((callback: PromiseCallback<RESULT>) -> Unit)?

    private var thenBlock: ((RESULT) -> Unit)? = null
    private var errorBlock: ((OndagoError) -> Unit)? = null
    private var inAnyCaseBlock: ((RESULT?) -> Unit)? = null

    private var isResolved = false
    private var result: RESULT? = null
    private var isRejected = false
    private var error: OndagoError? = null

    private var autoExecute = true
    /**
     * True only once settled and no run is in progress.
     */
    private val isExecuted: Boolean
        get() = !isExecuting && (isResolved || isRejected)
    private var isExecuting = false

    /**
     * Force execution of this [Promise].
     *
     * See [execute()].
     */
    fun forceExecute(): Promise<RESULT>
    {
        return this.execute()
    }

    private fun execute(): Promise<RESULT>
    {
        val promiseCallback = object: PromiseCallback<RESULT>
        {
            override fun resolve(result: RESULT)
            {
                isResolved = true
                // The result is always stored, and a then registered later reads it from this
                // field.
                this@Promise.result = result
                thenBlock?.invoke(result)

                this@Promise.inAnyCaseBlock?.invoke(result)

                this@Promise.thenBlock = null
                this@Promise.errorBlock = null
                this@Promise.inAnyCaseBlock = null
            }

            override fun reject(error: OndagoError)
            {
                isRejected = true
                this@Promise.error = error
                errorBlock?.invoke(error)

                // The in-any-case block receives the error's data, as inAnyCase does on rejection.
                this@Promise.inAnyCaseBlock?.invoke(error.data as RESULT?)

                this@Promise.thenBlock = null
                this@Promise.errorBlock = null
                this@Promise.inAnyCaseBlock = null
            }
        }

        execute(promiseCallback)

        return this
    }

    private fun execute(callback: PromiseCallback<RESULT>)
    {
        // A promise runs at most once. Later calls, including those from then, error or inAnyCase
        // on a started promise, never invoke runBlock again.
        if(isExecuted || isExecuting) return

        isExecuting = true

        // If runBlock is null, the promise is rejected with promiseUnknownRejectError rather than
        // left pending.
        runBlock?.invoke(object: PromiseCallback<RESULT>
        {
            override fun resolve(result: RESULT)
            {
                // isExecuting is cleared before forwarding, so inside the callbacks isExecuted
                // already reads true. A then or error registered there takes the settled branch
                // instead of starting a run.
                this@Promise.isExecuting = false

                callback.resolve(result)
            }

            override fun reject(error: OndagoError)
            {
                this@Promise.isExecuting = false

                callback.reject(error)
            }
        })
        ?: run { callback.reject(OndagoErrors.promiseUnknownRejectError()) }

        // Dropped once started. A pending asynchronous run keeps its own callback.
        runBlock = null
    }
}
