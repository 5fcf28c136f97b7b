/*
 * Wraps one piece of work that reports in two stages, a local result first and an online result
 * later, with local-not-found, timeout and error outcomes, and lets callers attach handlers before
 * or after those outcomes arrive. A run block receives a callback that passes through two private
 * execute layers. The outer layer turns a null local result into not-found and clears the
 * executing flag on terminal outcomes. The inner layer stores each outcome in fields and hands it
 * to any registered block, and a block registered after its outcome arrived replays the stored
 * value at once. The companion combines listeners: all waits on them together and reports once
 * every one has finished a stage, while sequence chains them so each starts after the previous one
 * resolves.
 */
package com.zaltavik.models.networkListener

import com.zaltavik.models.error.OndagoError
import com.zaltavik.models.error.OndagoErrors

/**
 * Runs the run block from init when autoExecute is true; with false, nothing starts until execute
 * or forceExecute is called, which sequence relies on for its chunk and step listeners.
 */
class NetworkListener<RESULT>(
    private val autoExecute: Boolean,
    private val runBlock: (NetworkListenerCallback<RESULT>) -> Unit
) {
    /**
     * Shorthand used by execute, all and the chunk wrapper in sequence; it always starts the work
     * during construction.
     */
    constructor(runBlock: (NetworkListenerCallback<RESULT>) -> Unit) : this(
        autoExecute = true,
        runBlock = runBlock
    )

    companion object {
        // Largest number of listeners one internalSequence chain holds; sequence cuts longer lists
        // into chunks of this size and sequences the chunks, so 250 listeners become chunks of
        // 100, 100 and 50.
        private const val MAX_SEQUENCE_RECURSIVE_STACK_SIZE = 100

        // Copies the varargs into a mutable list so both overloads share one implementation; the
        // combined result keeps argument order.
        fun <T> all(vararg networkListeners: NetworkListener<T>): NetworkListener<List<T>> {
            return all(networkListeners.toMutableList())
        }

        // An empty list resolves both stages with an empty list at once. Otherwise the returned
        // listener auto-executes and registers all five handlers on every child. Each handler
        // records that child's outcome in one of four maps, then calls verifyAllExecuted, which
        // decides whether a combined stage can be reported.
        fun <T> all(networkListeners: MutableList<NetworkListener<T>>): NetworkListener<List<T>> {
            return if (networkListeners.isEmpty()) {
                resolve(emptyList())
            } else {
                // Keys are the listener instances themselves. The same instance listed twice fills
                // only one entry, and the counts are compared with the number of distinct
                // listeners.
                val allLocalResultsByNetworkListener = hashMapOf<NetworkListener<T>, T>()
                val allOnlineResultsByNetworkListener = hashMapOf<NetworkListener<T>, T>()
                val allLocalNotFoundErrorsByNetworkListener =
                    hashMapOf<NetworkListener<T>, OndagoError>()
                // Timeouts and rejections share this map, so for the online stage a timed-out
                // child counts the same as a failed one.
                val allErrorsByNetworkListener = hashMapOf<NetworkListener<T>, OndagoError>()

                // The maps are created outside the run block, so they are shared by every run of
                // this combined listener and are not cleared between runs.
                return NetworkListener(runBlock = { callback ->
                    networkListeners.forEach { networkListener ->
                        networkListener.onLocal {
                            allLocalResultsByNetworkListener[networkListener] = it

                            verifyAllExecuted(
                                networkListeners,
                                allLocalResultsByNetworkListener,
                                allOnlineResultsByNetworkListener,
                                allLocalNotFoundErrorsByNetworkListener,
                                allErrorsByNetworkListener,
                                callback
                            )
                        }.onOnline {
                            allOnlineResultsByNetworkListener[networkListener] = it

                            verifyAllExecuted(
                                networkListeners,
                                allLocalResultsByNetworkListener,
                                allOnlineResultsByNetworkListener,
                                allLocalNotFoundErrorsByNetworkListener,
                                allErrorsByNetworkListener,
                                callback
                            )
                        }.onLocalNotFound {
                            allLocalNotFoundErrorsByNetworkListener[networkListener] = it

                            verifyAllExecuted(
                                networkListeners,
                                allLocalResultsByNetworkListener,
                                allOnlineResultsByNetworkListener,
                                allLocalNotFoundErrorsByNetworkListener,
                                allErrorsByNetworkListener,
                                callback
                            )
                        }.onTimeout {
                            // A timeout is recorded as a fixed error and the WhatsNext the child
                            // offers is not used, so no retry happens through all.
                            allErrorsByNetworkListener[networkListener] = OndagoError(
                                "network_listener_all_timed_out",
                                "you have at least on Network Listener timing out which results in fail"
                            )

                            verifyAllExecuted(
                                networkListeners,
                                allLocalResultsByNetworkListener,
                                allOnlineResultsByNetworkListener,
                                allLocalNotFoundErrorsByNetworkListener,
                                allErrorsByNetworkListener,
                                callback
                            )
                        }.error {
                            allErrorsByNetworkListener[networkListener] = it

                            verifyAllExecuted(
                                networkListeners,
                                allLocalResultsByNetworkListener,
                                allOnlineResultsByNetworkListener,
                                allLocalNotFoundErrorsByNetworkListener,
                                allErrorsByNetworkListener,
                                callback
                            )
                        }
                    }
                })
            }
        }

        // Checks the two stages independently on every child event. The local stage is complete
        // when local results plus local-not-found entries match the distinct child count; the
        // online stage is complete when online results plus errors do. Example with children a and
        // b: a resolves locally and b reports local not found, 1 + 1 == 2, so the combined
        // listener reports local not found. Later a resolves online and b rejects, 1 + 1 == 2, so
        // it rejects with the collected errors.
        internal fun <T> verifyAllExecuted(
            networkListeners: MutableList<NetworkListener<T>>?,
            allLocalResultsByNetworkListener: MutableMap<NetworkListener<T>, T>,
            allOnlineResultsByNetworkListener: MutableMap<NetworkListener<T>, T>,
            allLocalNotFoundErrorsByNetworkListener: MutableMap<NetworkListener<T>, OndagoError>,
            allErrorsByNetworkListener: MutableMap<NetworkListener<T>, OndagoError>,
            networkListenerCallback: NetworkListenerCallback<List<T>>
        ) {

            // A null list never completes either stage, so nothing is reported.
            if (networkListeners != null && allLocalResultsByNetworkListener.size + allLocalNotFoundErrorsByNetworkListener.size == networkListeners.distinct().size) {
                val localResults = mutableListOf<T>()

                // Results follow the caller's list order, not arrival order, and a listener listed
                // twice appears once per occurrence.
                networkListeners.forEach { networkListener ->
                    @Suppress("UNCHECKED_CAST")
                    localResults.add(allLocalResultsByNetworkListener[networkListener] as T)
                }

                if (allLocalNotFoundErrorsByNetworkListener.isEmpty()) {
                    networkListenerCallback.resolveLocal(localResults)
                } else {
                    networkListenerCallback.resolveLocalNotFound()
                }
            }

            if (networkListeners != null && allOnlineResultsByNetworkListener.size + allErrorsByNetworkListener.size == networkListeners.distinct().size) {
                val onlineResults = mutableListOf<T>()

                // A child that failed has no online entry, so its lookup yields null and the slot
                // keeps its position; this list, placeholders included, goes with the errors to
                // networkListenerAllFailed.
                networkListeners.forEach { networkListener ->
                    @Suppress("UNCHECKED_CAST")
                    onlineResults.add(allOnlineResultsByNetworkListener[networkListener] as T)
                }

                if (allErrorsByNetworkListener.isEmpty()) {
                    networkListenerCallback.resolveOnline(onlineResults)
                } else {
                    val errors = mutableListOf<OndagoError>()

                    // Errors are gathered in list order, skipping children that succeeded.
                    networkListeners.forEach { networkListener ->
                        allErrorsByNetworkListener[networkListener]?.let { error ->
                            errors.add(error)
                        }
                    }

                    networkListenerCallback.reject(
                        OndagoErrors.networkListenerAllFailed(
                            errors,
                            onlineResults
                        )
                    )
                }
            }
        }

        // Vararg form of the list overload below.
        fun <T> sequence(vararg networkListeners: NetworkListener<T>): NetworkListener<List<T>> {
            return sequence(networkListeners.toMutableList())
        }

        // Empty input resolves both stages with an empty list. Up to 100 listeners form a single
        // auto-executing chain.
        fun <T> sequence(networkListeners: MutableList<NetworkListener<T>>): NetworkListener<List<T>> {
            return if (networkListeners.isNotEmpty()) {
                if (networkListeners.size <= MAX_SEQUENCE_RECURSIVE_STACK_SIZE) {
                    internalSequence(true, networkListeners)
                } else {
                    // Split long lists into chunked sub-sequences to keep the chaining depth bounded
                    val stackSequences = mutableListOf<NetworkListener<List<T>>>()

                    // Works on a copy because removeAt(0) drains it, leaving the caller's list
                    // untouched.
                    val networkListenersCopy = networkListeners.toMutableList()
                    var stackSequence: MutableList<NetworkListener<T>>? = null

                    while (networkListenersCopy.isNotEmpty()) {
                        // A new chunk starts on the first pass and whenever the current one is
                        // full. The full chunk becomes a non-auto-executing sequence, so it only
                        // runs when the outer sequence reaches it.
                        if (null == stackSequence || stackSequence.size >= MAX_SEQUENCE_RECURSIVE_STACK_SIZE) {
                            if (null != stackSequence) {
                                stackSequences.add(internalSequence(false, stackSequence))
                            }

                            stackSequence = mutableListOf()
                        }

                        stackSequence.add(networkListenersCopy.removeAt(0))
                    }

                    // The last, partly filled chunk is still pending when the loop ends and is
                    // added here.
                    if (null != stackSequence && stackSequence.isNotEmpty()) {
                        stackSequences.add(internalSequence(false, stackSequence))
                    }

                    // Sequences the chunk listeners through sequence itself, so more than 100
                    // chunks are chunked again. Each chunk yields a list, and these are flattened
                    // in chunk order, so 250 inputs come back as one list of 250 in input order.
                    NetworkListener<List<T>>(runBlock = { callback ->
                        sequence(stackSequences)
                            .onLocal { stackSequencesLocalResults ->
                                val result = mutableListOf<T>()

                                stackSequencesLocalResults.forEach { localResults ->
                                    localResults?.let {
                                        result.addAll(it)
                                    }
                                }

                                callback.resolveLocal(result)
                            }
                            .onOnline { stackSequencesOnlineResults ->
                                val result = mutableListOf<T>()

                                stackSequencesOnlineResults?.forEach { onlineResults ->
                                    onlineResults?.let {
                                        result.addAll(it)
                                    }
                                }

                                callback.resolveOnline(result)
                            }
                            .onLocalNotFound {
                                callback.resolveLocalNotFound()
                            }
                            .onTimeout {
                                callback.reject(
                                    OndagoError(
                                        "network_listener_all_timed_out",
                                        "you have at least on Network Listener timing out which results in fail"
                                    )
                                )
                            }
                            .error {
                                callback.reject(it)
                            }
                    })
                }
            } else {
                resolve(emptyList())
            }
        }


        // Builds a chain. Each input listener is wrapped in a non-auto-executing step whose run
        // block executes the input and forwards its local and online results to the step's own
        // callback. Not-found, timeout and error outcomes go straight to the sequence's callback.
        // Handlers on each step start the next step, and the last step's handlers report the
        // collected lists. The first step is only executed after every handler is registered, so
        // synchronous outcomes always find a block.
        private fun <T> internalSequence(autoExecute: Boolean, networkListeners: MutableList<NetworkListener<T>>): NetworkListener<List<T>> {
            return NetworkListener<List<T>>(autoExecute = autoExecute, runBlock = { networkListenerCallback ->
                val localResults = mutableListOf<T>()
                val onlineResults = mutableListOf<T>()
                val localErrors = mutableListOf<OndagoError>()
                val onlineErrors = mutableListOf<OndagoError>()

                var currentNetworkListener: NetworkListener<T>? = null
                var firstNetworkListener: NetworkListener<T>? = null

                networkListeners.forEach { networkListener ->
                    val newNetworkListener =
                        NetworkListener<T>(autoExecute = false, runBlock = { runningNetworkListenerCallback ->
                            networkListener.execute()
                                .onLocal {
                                    runningNetworkListenerCallback.resolveLocal(it)
                                }
                                .onOnline {
                                    runningNetworkListenerCallback.resolveOnline(it)
                                }
                                .onLocalNotFound {
                                    // These outcomes skip the step and report straight to the
                                    // sequence's callback, recording the error first so the final
                                    // handlers see a non-empty error list.
                                    localErrors.add(it)
                                    networkListenerCallback.resolveLocalNotFound()
                                }
                                .onTimeout {
                                    val error = OndagoError("network_listener_all_timed_out", "you have at least on Network Listener timing out which results in fail")
                                    onlineErrors.add(error)
                                    networkListenerCallback.reject(error)
                                }
                                .error {
                                    onlineErrors.add(it)
                                    networkListenerCallback.reject(it)
                                }

                        })

                    // Each listener starts the next one once it has resolved
                    if (null == currentNetworkListener) {
                        firstNetworkListener = newNetworkListener
                    } else {
                        // The local handler starts the next step only when that step has no online
                        // block. Every step gets an onOnline block before the chain starts, so in
                        // the chain as built the next step is started from the previous step's
                        // online handler.
                        currentNetworkListener
                            ?.onLocal {
                                localResults.add(it)
                                if (newNetworkListener.onlineThenBlock == null) {
                                    newNetworkListener.execute()
                                }
                            }
                            ?.onOnline {
                                onlineResults.add(it)
                                newNetworkListener.execute()
                            }
                            ?.onLocalNotFound {
                                localErrors.add(it)
                                networkListenerCallback.resolveLocalNotFound()
                            }
                            ?.onTimeout {
                                val error = OndagoError(
                                    "network_listener_all_timed_out",
                                    "you have at least on Network Listener timing out which results in fail"
                                )

                                onlineErrors.add(error)

                                networkListenerCallback.reject(OndagoError("network_listener_all_timed_out", "you have at least on Network Listener timing out which results in fail"))
                            }
                            ?.error {
                                onlineErrors.add(it)

                                networkListenerCallback.reject(it)
                            }
                    }

                    currentNetworkListener = newNetworkListener
                }

                currentNetworkListener
                    ?.onLocal {
                        localResults.add(it)

                        if (localErrors.isEmpty()) {
                            networkListenerCallback.resolveLocal(localResults)
                        }
                    }
                    ?.onOnline {
                        onlineResults.add(it)

                        if (onlineErrors.isEmpty()) {
                            networkListenerCallback.resolveOnline(onlineResults)
                        }
                    }
                    ?.onLocalNotFound {
                        localErrors.add(it)
                        networkListenerCallback.resolveLocalNotFound()
                    }
                    ?.onTimeout {
                        val error = OndagoError(
                            "network_listener_all_timed_out",
                            "you have at least on Network Listener timing out which results in fail"
                        )

                        onlineErrors.add(error)

                        networkListenerCallback.reject(error)
                    }
                    ?.error {
                        onlineErrors.add(it)

                        networkListenerCallback.reject(it)
                    }

                firstNetworkListener?.execute()
            })
        }

        // Creates an auto-executing listener, so the run block has already been called when this
        // returns.
        fun <T> execute(runBlock: (NetworkListenerCallback<T>) -> Unit): NetworkListener<T> {
            return NetworkListener(runBlock)
        }

        // Resolves both stages with the same value; all and sequence use it for empty input.
        fun <T> resolve(result: T): NetworkListener<T> {
            return execute { callback ->
                callback.resolveLocal(result)
                callback.resolveOnline(result)
            }
        }

        // Only rejects, so local and online handlers never fire for it.
        fun <T> reject(error: OndagoError): NetworkListener<T> {
            return execute { callback ->
                callback.reject(error)
            }
        }
    }

    /**
     * Pending handlers. Each is cleared after it fires once, and terminal outcomes clear the
     * others so they cannot fire later.
     */
    private var localThenBlock: ((RESULT) -> Unit)? = null
    private var onlineThenBlock: ((RESULT) -> Unit)? = null
    private var locallyNotFoundThenBlock: ((OndagoError) -> Unit)? = null
    private var errorBlock: ((OndagoError) -> Unit)? = null
    private var timeoutThenBlock: ((WhatsNext<RESULT>) -> Unit)? = null
    /**
     * Stored outcomes that late registrations replay; localResult also backs
     * WhatsNext.fallBackOnLocal.
     */
    private var localResult: RESULT? = null
    /**
     * Set on local not found. onLocalNotFound replays only while it is set and no local result
     * exists.
     */
    private var locallyRejected: Boolean = false
    /**
     * Kept only when no not-found block was waiting at the time of the report.
     */
    private var localError: OndagoError? = null
    private var resolvedLocal: Boolean = false
    private var onlineResult: RESULT? = null
    private var onlineError: OndagoError? = null
    private var onlineRejected: Boolean = false
    private var resolvedOnline: Boolean = false
    /**
     * True from the start of the run block until an online result, timeout or rejection; execute
     * refuses to start while it is set, and a local result alone does not clear it.
     */
    private var executing: Boolean = false
    /**
     * Counts timeouts over the life of this listener; retries do not reset it.
     */
    private var timeout: Int = 0
    private var whatsNext: WhatsNext<RESULT>? = null

    /**
     * Highest timeout count that still offers a WhatsNext; the next timeout past it rejects with
     * the exceeded error. WhatsNext.retry overwrites it.
     */
    private var timeoutMax = 10

    /**
     * Contract between a run block and its listener: local and online results, local not found, a
     * timeout, or rejection with an error. A null passed to resolveLocal is treated as not found.
     */
    interface NetworkListenerCallback<RESULT> {
        fun resolveLocal(localResult: RESULT?)

        fun resolveOnline(onlineResult: RESULT?)
        fun resolveLocalNotFound()
        fun resolveTimeout()
        fun reject(error: OndagoError)
    }

    /**
     * Handed to a timeout block so it can choose between the local result and another run.
     */
    class WhatsNext<RESULT>(var networkListener: NetworkListener<RESULT>) {
        /**
         * Holds a value once the local result has arrived, whether or not it was also handed to
         * an onLocal block.
         */
        fun fallBackOnLocal(): RESULT? {
            return networkListener.localResult
        }

        /**
         * Sets the limit to times rather than adding to it, then reruns. Example: after the first
         * timeout the count is 1; retry(3) lets timeouts 2 and 3 offer WhatsNext again, and the
         * fourth rejects.
         */
        fun retry(times: Int) {
            networkListener.timeoutMax = times
            networkListener.forceExecute()
        }
    }

    /**
     * Runs after the property initializers that precede it in the class body, so execute finds
     * every field set. An auto-executing listener may resolve here before any handler is attached,
     * which is why each registration method replays stored outcomes.
     */
    init {
        if (autoExecute) {
            execute()
        }
    }

    /**
     * Stores the block and, if the local stage already resolved, calls it now and clears it. With
     * no online block pending, the error block is dropped too, matching what resolveLocal does.
     */
    fun onLocal(localThenBlock: (RESULT) -> Unit): NetworkListener<RESULT> {
        this.localThenBlock = localThenBlock

        if (resolvedLocal) {
            localThenBlock(localResult!!)
            this.localThenBlock = null

            if (onlineThenBlock == null) {
                this.errorBlock = null
            }
        }
        return this
    }

    /**
     * Replays only when a local not-found happened and no local result exists. The stored error is
     * present only if no not-found block was registered at that moment.
     */
    fun onLocalNotFound(localNotFoundThenBlock: (OndagoError) -> Unit): NetworkListener<RESULT> {
        this.locallyNotFoundThenBlock = localNotFoundThenBlock

        if (locallyRejected && null == localResult) {

            localError?.let {
                localNotFoundThenBlock?.invoke(it)
            }

            localThenBlock = null

            if (onlineThenBlock == null) {
                this.errorBlock = null
            }
        }

        return this
    }

    /**
     * Replays a stored online result and then clears both this block and the error block, since an
     * online result ends the listener.
     */
    fun onOnline(onlineThenBlock: (RESULT) -> Unit): NetworkListener<RESULT> {
        this.onlineThenBlock = onlineThenBlock

        if (resolvedOnline) {
            @Suppress("UNCHECKED_CAST")
            onlineThenBlock(onlineResult as RESULT)
            this.onlineThenBlock = null
            this.errorBlock = null
        }

        return this
    }

    /**
     * Replays only when at least one timeout happened with no online result, and only if a
     * WhatsNext was stored because no timeout block existed then.
     */
    fun onTimeout(timeoutThenBlock: (WhatsNext<RESULT>) -> Unit): NetworkListener<RESULT> {
        this.timeoutThenBlock = timeoutThenBlock

        if (timeout > 0 && null == onlineResult) {
            whatsNext?.let { timeoutThenBlock(it) }
        }

        return this
    }

    fun error(errorBlock: (OndagoError) -> Unit): NetworkListener<RESULT> {
        this.errorBlock = errorBlock
        // For an auto-executing listener that has neither run, finished nor been rejected,
        // registering the error block starts it. Otherwise a stored online error is replayed and
        // all blocks are dropped.
        if (!onlineRejected && !this.isExecuted() && !this.executing && this.autoExecute) {
            this.execute()
        } else {
            if (onlineRejected) {
                this.onlineError?.let {
                    this.errorBlock?.let { errorLocal ->
                        errorLocal(it)
                    }
                }

                localThenBlock = null
                onlineThenBlock = null
                this.errorBlock = null
            }
        }

        return this
    }

    /**
     * Public entry to the private execute. It is still subject to that guard, so it does nothing
     * while running or after isExecuted reports completion.
     */
    fun forceExecute(): NetworkListener<RESULT> {
        return this.execute()
    }

    /**
     * Counts the listener as done when an outcome arrived and no handler still waits for the other
     * stage: online resolved with no local block, local resolved with no online block, or online
     * rejected with no online block. Example: local resolved with an onOnline block still pending,
     * so it is not done. It never counts as done while executing.
     */
    private fun isExecuted(): Boolean {
        var executed = false

        if (this.localThenBlock == null && this.resolvedOnline) {
            executed = true
        }

        if ((this.onlineThenBlock == null && this.resolvedLocal) || executed) {
            executed = true
        }

        if (this.onlineThenBlock == null && this.onlineRejected) {
            executed = true
        }

        return !this.executing && executed
    }

    /**
     * Outer layer around the run block. It sets executing before calling it so a reentrant call is
     * ignored. It clears the flag on an online result, timeout or rejection, so a later execute
     * can run again.
     */
    private fun execute(networkListenerCallback: NetworkListenerCallback<RESULT>): NetworkListener<RESULT> {

        if (!this.isExecuted() && !this.executing) {
            this.executing = true
            this.runBlock?.invoke(object : NetworkListenerCallback<RESULT> {
                override fun resolveLocal(localResult: RESULT?) {
                    // A null local result is treated as "not found locally"
                    if (null == localResult) {
                        networkListenerCallback.resolveLocalNotFound()
                    } else {
                        networkListenerCallback.resolveLocal(localResult)
                    }
                }

                override fun resolveOnline(onlineResult: RESULT?) {
                    this@NetworkListener.executing = false
                    networkListenerCallback.resolveOnline(onlineResult)
                }

                override fun resolveLocalNotFound() {
                    networkListenerCallback.resolveLocalNotFound()
                }

                override fun resolveTimeout() {
                    this@NetworkListener.executing = false
                    networkListenerCallback.resolveTimeout()
                }

                override fun reject(error: OndagoError) {
                    this@NetworkListener.executing = false
                    networkListenerCallback.reject(error)
                }
            })
        }

        return this
    }

    /**
     * Inner layer: records each outcome in the fields, hands it to the matching block or keeps it
     * for replay, then clears the blocks that can no longer fire.
     */
    private fun execute(): NetworkListener<RESULT> {
        return this.execute(object : NetworkListenerCallback<RESULT> {
            override fun resolveLocal(localResult: RESULT?) {
                resolvedLocal = true
                // A result is stored for later replay and also goes to a waiting block. The block
                // is cleared afterwards, so it fires at most once per
                // registration.
                this@NetworkListener.localResult = localResult
                localThenBlock?.let { it.invoke(localResult!!) } ?: run {
                    this@NetworkListener.localResult = localResult
                }

                localThenBlock = null
                // A local result rules out a later not-found report, so that block is dropped as
                // well.
                this@NetworkListener.locallyNotFoundThenBlock = null

                if (onlineThenBlock == null) {
                    errorBlock = null
                }
            }

            // Online success is final: the online and error blocks are both cleared after it.
            override fun resolveOnline(onlineResult: RESULT?) {
                resolvedOnline = true
                this@NetworkListener.onlineResult = onlineResult
                this@NetworkListener.onlineThenBlock?.let {
                    it(onlineResult as RESULT)
                } ?: run {
                    this@NetworkListener.onlineResult = onlineResult
                }

                onlineThenBlock = null
                errorBlock = null
            }

            override fun resolveLocalNotFound() {
                locallyRejected = true
                // A fresh error is built for each not-found report.
                val localError = OndagoErrors.networkNotFoundRejectError()

                this@NetworkListener.locallyNotFoundThenBlock?.let {
                    it(localError)
                } ?: run {
                    this@NetworkListener.localError = localError
                }

                localThenBlock = null
                locallyNotFoundThenBlock = null

                if (onlineThenBlock == null) {
                    errorBlock = null
                }
            }

            override fun resolveTimeout() {
                // Each timeout raises the counter. With the default limit of 10, the first ten
                // timeouts offer a WhatsNext and the eleventh becomes a rejection.
                this@NetworkListener.timeout++
                if (this@NetworkListener.timeout <= this@NetworkListener.timeoutMax) {
                    this@NetworkListener.timeoutThenBlock?.let {
                        it(WhatsNext(this@NetworkListener))
                    } ?: run {
                        // Stored only when no timeout block exists, for onTimeout to replay.
                        this@NetworkListener.whatsNext = WhatsNext(this@NetworkListener)
                    }
                } else {
                    // Past the limit, the timeout ends the listener like a rejection: the error
                    // goes to the error block or is stored for error() to replay.
                    val error = OndagoErrors.networkListenerTimeoutExceeded()
                    onlineRejected = true

                    this@NetworkListener.errorBlock?.let {
                        it(error)
                    } ?: run {
                        this@NetworkListener.onlineError = error
                    }

                    localThenBlock = null
                    onlineThenBlock = null
                    errorBlock = null
                }
            }

            // Marks the online stage rejected, so error() replays the error and isExecuted reports
            // done once no online block is pending.
            override fun reject(error: OndagoError) {
                onlineRejected = true
                this@NetworkListener.errorBlock?.let {
                    it(error)
                } ?: run {
                    this@NetworkListener.onlineError = error
                }

                localThenBlock = null
                onlineThenBlock = null
                errorBlock = null
            }
        })
    }
}
