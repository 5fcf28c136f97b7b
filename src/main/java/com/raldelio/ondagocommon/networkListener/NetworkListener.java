/*
 * Runs a task that can report a local result and then an online result, and dispatches each
 * outcome to handlers attached with onLocal, onLocalNotFound, onOnline, onTimeout and error.
 * execute hands the run block a callback that turns a null local result into not-found and records
 * every outcome in fields. Because of this, a handler attached after its outcome arrived is
 * replayed at once, and each handler is cleared once it has run. Timeouts are counted and become
 * an online rejection past timeoutMax. The static all and sequence combine listeners, in parallel
 * or one after another, into a listener of lists.
 */
package com.raldelio.ondagocommon.networkListener;

import com.raldelio.ondagocommon.error.OndagoError;
import com.raldelio.ondagocommon.error.OndagoErrors;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NetworkListener<RESULT>{

    /**
     * True from the start of the run block until it reports an online result, a timeout or a
     * rejection. A local outcome leaves it set because the online one is still due. While it is
     * true, execute does nothing.
     */
    private boolean executing;

    /**
     * Filled when the local result arrives, so a later onLocal can replay it;
     * WhatsNext.fallBackOnLocal reads it.
     */
    private RESULT localResult;
    /**
     * Stored only when a not-found arrives with no onLocalNotFound handler attached; if a handler
     * already received the error, it stays null.
     */
    private OndagoError localError;

    /**
     * onTimeout also reads onlineResult: a stored timeout is replayed only while no online result
     * has arrived.
     */
    private RESULT onlineResult;
    private OndagoError onlineError;

    /**
     * Outcome flags that nothing resets once they are set; isExecuted and the replay checks in the
     * handler setters read them.
     */
    private boolean resolvedLocal;
    private boolean resolvedOnline;
    private boolean locallyRejected;
    private boolean onlineRejected;

    /**
     * Pending handlers, each set to null after it runs, so a stored handler is not run twice and
     * isExecuted can tell whether an outcome still waits for a handler.
     */
    private NetworkListenerLocalThenBlock<RESULT> localThenBlock;
    private NetworkListenerLocalNotFoundThenBlock locallyNotFoundThenBlock;
    private NetworkListenerOnlineThenBlock<RESULT> onlineThenBlock;
    private NetworkListenerErrorBlock errorBlock;

    // TIMEOUT
    private int timeout = 0 ;
    /**
     * Number of timeouts handed to the timeout handler before the next one becomes a rejection;
     * WhatsNext.retry overwrites it, while the timeout counter is never reset.
     */
    private int timeoutMax = 10;
    private NetworkListenerTimeoutThenBlock<RESULT> timeoutThenBlock;

    public interface NetworkListenerRunnable<RESULT> {
        void run(NetworkListenerCallback<RESULT> networkListenerCallback);
    }

    public interface NetworkListenerCallback<RESULT> {
        void resolveLocal(RESULT result);
        void resolveOnline(RESULT result);
        void resolveLocalNotFound();
        void resolveTimeout();
        void reject(OndagoError ondagoError);
    }

    public interface NetworkListenerLocalThenBlock<RESULT> {
        void run(RESULT result);
    }

    public interface NetworkListenerLocalNotFoundThenBlock {
        void run(OndagoError error);
    }

    public interface NetworkListenerOnlineThenBlock<RESULT> {
        void run(RESULT result);
    }

    public interface NetworkListenerErrorBlock {
        void run(OndagoError error);
    }

    public interface NetworkListenerTimeoutThenBlock<RESULT>{
        void run(WhatsNext<RESULT> whatsNext);
    }

    private NetworkListenerRunnable<RESULT> runBlock;

    /**
     * With executeNow the run block starts before the caller can attach any handler; outcomes that
     * arrive synchronously are kept in the fields and replayed by the setters. With false, nothing
     * runs until execute or forceExecute is called.
     */
    public NetworkListener(boolean executeNow, NetworkListenerRunnable<RESULT> runBlock){
        this.runBlock = runBlock;
        autoExecute = executeNow;
        if(executeNow){
            this.execute();
        }
    }

    public NetworkListener(NetworkListenerRunnable<RESULT> runBlock){
        this(true,runBlock);
    }

    public NetworkListener<RESULT> onLocal(NetworkListenerLocalThenBlock<RESULT> localThenBlock){
        this.localThenBlock = localThenBlock;
        // Replays a local result that arrived before this handler was attached. The error handler
        // is dropped only when no online handler is pending, since the online phase could still
        // fail.
        if(resolvedLocal && localThenBlock!= null) {
            localThenBlock.run(localResult);
            this.localThenBlock = null;
            if(onlineThenBlock == null){
                this.errorBlock = null;
            }
        }
        return this;
    }

    public NetworkListener<RESULT> onLocalNotFound(NetworkListenerLocalNotFoundThenBlock locallyNotFoundThenBlock){
        this.locallyNotFoundThenBlock = locallyNotFoundThenBlock;
        // The localResult == null check keeps a not-found from being replayed after a real local
        // result. The value passed is localError, which is null when an earlier handler already
        // received the error.
        if(locallyRejected && localResult == null) {
            if(locallyNotFoundThenBlock != null){
                locallyNotFoundThenBlock.run(localError);
            }
            this.localThenBlock = null;
            if(onlineThenBlock == null){
                this.errorBlock = null;
            }
        }
        return this;
    }

    public NetworkListener<RESULT> onOnline(NetworkListenerOnlineThenBlock<RESULT> onlineThenBlock){
        this.onlineThenBlock = onlineThenBlock;
        if(resolvedOnline && onlineThenBlock!= null) {
            onlineThenBlock.run(onlineResult);
            this.onlineThenBlock = null;
            this.errorBlock = null;
        }
        return this;
    }

    public NetworkListener<RESULT> onTimeout(NetworkListenerTimeoutThenBlock<RESULT> timeoutThenBlock){
        this.timeoutThenBlock = timeoutThenBlock;
        // whatsNext is set only when a timeout arrived with no handler attached, so only that
        // missed timeout is replayed, and only if no online result has arrived since.
        if(timeout > 0 && onlineResult == null && whatsNext != null) {
            timeoutThenBlock.run(whatsNext);
        }
        return this;
    }

    public NetworkListener<RESULT> error(NetworkListenerErrorBlock errorBlock){
        this.errorBlock = errorBlock;
        // With autoExecute, if nothing is running, nothing was rejected and isExecuted() is false
        // (for example after a timeout below the limit), attaching the error handler starts the run
        // block again. Only otherwise is a stored online rejection replayed.
        if(!onlineRejected && !this.isExecuted() && !this.executing && this.autoExecute){
            this.execute();
        }
        else if(onlineRejected){
            errorBlock.run(onlineError);
            localThenBlock = null;
            onlineThenBlock = null;
            this.errorBlock = null;
        }
        return this;
    }

    NetworkListener<RESULT> forceExecute(){
        return this.execute();
    }

    /**
     * True when nothing is running and a delivered outcome has been consumed: an online result
     * with no local handler waiting, a local result with no online handler waiting, or an online
     * rejection with no online handler waiting. A listener that resolved online while an onLocal
     * handler is still attached counts as not executed.
     */
    private Boolean isExecuted(){
        Boolean resolvedAndAudited = false;
        if(localThenBlock == null && resolvedOnline){
            resolvedAndAudited = true;
        }
        if(onlineThenBlock == null && resolvedLocal){
            resolvedAndAudited = true;
        }
        Boolean rejectedAndAudited = false;
        if(onlineThenBlock == null && onlineRejected){
            rejectedAndAudited = true;
        }
        return !executing && (resolvedAndAudited || rejectedAndAudited);
    }


    private NetworkListener<RESULT> execute(){
        // This callback records each outcome in the fields and runs the matching handler, or
        // leaves the data for a later setter to replay.
        this.execute(new NetworkListenerCallback<RESULT>() {
            @Override
            public void resolveLocal(RESULT result) {
                resolvedLocal = true;
                localResult = result;
                if(localThenBlock != null){
                    localThenBlock.run(result);
                }
                localThenBlock = null;
                locallyNotFoundThenBlock = null;
                // The error handler is kept while an online handler is pending, because an online
                // rejection may still follow the local result.
                if(onlineThenBlock == null){
                    errorBlock = null;
                }
            }

            @Override
            public void resolveOnline(RESULT result) {
                resolvedOnline = true;
                onlineResult = result;
                if(onlineThenBlock != null) {
                    onlineThenBlock.run(result);
                }
                onlineThenBlock = null;
                errorBlock = null;
            }

            @Override
            public void resolveLocalNotFound() {
                locallyRejected = true;
                // The not-found error is created here, not taken from the run block, and it is
                // stored for replay only when no handler is attached.
                final OndagoError error = OndagoErrors.networkNotFoundRejectError();
                if(locallyNotFoundThenBlock!= null){
                    locallyNotFoundThenBlock.run(error);
                }else{
                    localError = error;
                }
                localThenBlock = null;
                locallyNotFoundThenBlock = null;
                if(onlineThenBlock == null){
                    errorBlock = null;
                }
            }

            @Override
            public void resolveTimeout() {
                // With the default limit of 10, timeouts one to ten each reach the timeout handler
                // with a new WhatsNext, or store one for onTimeout. The eleventh becomes an online
                // rejection, delivered to the error handler or stored in onlineError.
                timeout++;
                if(timeout <= timeoutMax) {
                    if(timeoutThenBlock != null){
                        timeoutThenBlock.run(new WhatsNext<>(NetworkListener.this));
                    }else{
                        whatsNext = new WhatsNext<>(NetworkListener.this);
                    }
                }else{
                    final OndagoError timeoutNetworkRejectError = OndagoErrors.networkListenerTimeoutExceeded();
                    onlineRejected = true;
                    if(errorBlock!= null){
                        errorBlock.run(timeoutNetworkRejectError);
                    }else{
                        onlineError = timeoutNetworkRejectError;
                    }
                    localThenBlock = null;
                    onlineThenBlock = null;
                    errorBlock = null;
                }
            }

            @Override
            public void reject(OndagoError ondagoError) {
                onlineRejected = true;
                if(errorBlock!= null){
                    errorBlock.run(ondagoError);
                }else{
                    onlineError = ondagoError;
                }
                localThenBlock = null;
                onlineThenBlock = null;
                errorBlock = null;
            }
        });
        return this;
    }

    private final boolean autoExecute;

    private void execute(final NetworkListenerCallback<RESULT> networkListenerCallback){
        // Guards against starting the run block twice: a run in progress or an outcome already
        // consumed makes this call do nothing. If runBlock is null, executing stays true and every
        // later call does nothing.
        if(!this.isExecuted() && !executing) {
            this.executing = true;
            if (runBlock != null) {
                runBlock.run(new NetworkListenerCallback<RESULT>() {

                    @Override
                    public void resolveLocal(RESULT result) {
                        // A null local result is treated as not found, so local handlers never
                        // receive null from a run block.
                        if(result == null){
                            networkListenerCallback.resolveLocalNotFound();
                        }else{
                            networkListenerCallback.resolveLocal(result);
                        }

                    }

                    @Override
                    public void resolveOnline(RESULT result) {
                        // Online result, timeout and rejection end the run and clear executing
                        // before dispatch, so a handler that calls retry can start a new run;
                        // local outcomes leave it set.
                        executing = false;
                        networkListenerCallback.resolveOnline(result);
                    }

                    @Override
                    public void resolveLocalNotFound() {
                        networkListenerCallback.resolveLocalNotFound();
                    }

                    @Override
                    public void resolveTimeout() {
                        executing = false;
                        networkListenerCallback.resolveTimeout();
                    }

                    @Override
                    public void reject(OndagoError ondagoError) {
                        executing = false;
                        networkListenerCallback.reject(ondagoError);
                    }
                });
            }
        }
    }

    @SafeVarargs
    public static <T> NetworkListener<List<T>> all(NetworkListener<T>... networkListeners){
        final ArrayList<NetworkListener<T>> list = new ArrayList<>();
        Collections.addAll(list,networkListeners);
        return all(list);
    }

    public static <T> NetworkListener<List<T>> all(List<NetworkListener<T>> networkListeners){
        // An empty list resolves at once, both locally and online, with an empty list.
        if(networkListeners.size() == 0){
            return resolve(new ArrayList<T>());
        }
        // Keyed by listener; NetworkListener does not override equals or hashCode, so keys compare
        // by identity.
        final Map<NetworkListener<T>, T> allLocalResultsByNetworkListener = new HashMap<>();
        final Map<NetworkListener<T>, T> allOnlineResultsByNetworkListener = new HashMap<>();
        final Map<NetworkListener<T>, OndagoError> allLocalNotFoundErrorsByNetworkListener = new HashMap<>();
        final Map<NetworkListener<T>, OndagoError> allErrorsByNetworkListener = new HashMap<>();
        // The combined listener starts at once. Its run block attaches handlers to every child,
        // and children that have already finished replay their outcomes synchronously during this
        // loop.
        return new NetworkListener<>(callback -> {
            for (final NetworkListener<T> networkListener: networkListeners) {
                networkListener.onLocal(result -> {
                    allLocalResultsByNetworkListener.put(networkListener, result);
                    verifyAllExecuted(callback, networkListeners, allLocalResultsByNetworkListener, allLocalNotFoundErrorsByNetworkListener, allOnlineResultsByNetworkListener, allErrorsByNetworkListener);
                }).onOnline(result -> {
                    allOnlineResultsByNetworkListener.put(networkListener, result);
                    verifyAllExecuted(callback, networkListeners, allLocalResultsByNetworkListener, allLocalNotFoundErrorsByNetworkListener, allOnlineResultsByNetworkListener, allErrorsByNetworkListener);
                }).onLocalNotFound(error -> {
                    allLocalNotFoundErrorsByNetworkListener.put(networkListener, error);
                    verifyAllExecuted(callback, networkListeners, allLocalResultsByNetworkListener, allLocalNotFoundErrorsByNetworkListener, allOnlineResultsByNetworkListener, allErrorsByNetworkListener);
                }).onTimeout(whatsNext -> {
                    // A child's timeout counts as that child's online failure, so the combined
                    // online phase rejects.
                    allErrorsByNetworkListener.put(networkListener, new OndagoError("network_listener_all_timed_out", "you have at least on Network Listener timing out which results in fail"));
                    verifyAllExecuted(callback, networkListeners, allLocalResultsByNetworkListener, allLocalNotFoundErrorsByNetworkListener, allOnlineResultsByNetworkListener, allErrorsByNetworkListener);
                }).error(ondagoError -> {
                    allErrorsByNetworkListener.put(networkListener, ondagoError);
                    verifyAllExecuted(callback, networkListeners, allLocalResultsByNetworkListener, allLocalNotFoundErrorsByNetworkListener, allOnlineResultsByNetworkListener, allErrorsByNetworkListener);
                });
            }
        });
    }

    private static <T> void verifyAllExecuted(NetworkListenerCallback<List<T>> callback, List<NetworkListener<T>> networkListeners, final Map<NetworkListener<T>, T> allLocalResultsByNetworkListener, final Map<NetworkListener<T>, OndagoError> allLocalNotFoundErrorsByNetworkListener, final Map<NetworkListener<T>, T> allOnlineResultsByNetworkListener, final Map<NetworkListener<T>, OndagoError> allErrorsByNetworkListener) {
        // The local phase is complete once every child has a local result or a not-found. Results
        // keep the order of the input list, and any not-found makes the combined listener report
        // not-found instead of a list.
        if(allLocalResultsByNetworkListener.size() + allLocalNotFoundErrorsByNetworkListener.size() == networkListeners.size()){
            final List<T> allResults = new ArrayList<>();
            for (final NetworkListener<T> nl: networkListeners) {
                allResults.add(allLocalResultsByNetworkListener.get(nl));
            }
            if(!allLocalNotFoundErrorsByNetworkListener.isEmpty()){
                callback.resolveLocalNotFound();
            }else{
                callback.resolveLocal(allResults);
            }
        }
        // The online phase completes when every child has an online result or an error. With three
        // children where the second fails, the rejection carries one error and the partial list
        // [r1, null, r3]; with no failures, resolveOnline gets [r1, r2, r3].
        if(allOnlineResultsByNetworkListener.size() + allErrorsByNetworkListener.size() == networkListeners.size()){
            final List<T> allResults = new ArrayList<>();
            for (final NetworkListener<T> nl: networkListeners) {
                allResults.add(allOnlineResultsByNetworkListener.get(nl));
            }
            if(!allErrorsByNetworkListener.isEmpty()){
                final List<OndagoError> allErrors = new ArrayList<>();
                for (final NetworkListener<T> nl: networkListeners) {
                    if(allErrorsByNetworkListener.get(nl)!= null){
                        allErrors.add(allErrorsByNetworkListener.get(nl));
                    }
                }
                callback.reject(OndagoErrors.networkListenerAllFailed(allErrors, allResults));

            }else{
                callback.resolveOnline(allResults);
            }
        }
    }

    @SafeVarargs
    public static <T> NetworkListener<List<T>> sequence(NetworkListener<T>... networkListeners){
        final ArrayList<NetworkListener<T>> list = new ArrayList<>();
        Collections.addAll(list,networkListeners);
        return sequence(list);
    }

    /**
     * Above this many listeners, sequence splits the list into chunks so the chain of nested
     * handlers stays bounded.
     */
    private static final int MAX_SEQUENCE_RECURSIVE_STACK_SIZE = 100;

    public static <T> NetworkListener<List<T>> sequence(List<NetworkListener<T>> networkListeners){
        if(networkListeners == null || networkListeners.isEmpty()){
            return resolve(new ArrayList<>());
        }
        if(networkListeners.size() <= MAX_SEQUENCE_RECURSIVE_STACK_SIZE){
            return internalSequence(true, networkListeners);
        }
        // Long sequences are split into sub-sequences to keep the callback chain shallow
        final List<NetworkListener<List<T>>> subBatchNetworkListeners = new ArrayList<>();
        final List<NetworkListener<T>> remainingNetworkListeners = new ArrayList<>(networkListeners);
        List<NetworkListener<T>> subNetworkListeners = null;
        // Example: 250 listeners give chunks of 100, 100 and 50, each wrapped in an
        // internalSequence that does not start on its own. A recursive sequence call then runs the
        // three chunk listeners in order, and it splits again if there are more than 100 chunks.
        while (remainingNetworkListeners.size() > 0) {
            if (subNetworkListeners == null || subNetworkListeners.size() >= MAX_SEQUENCE_RECURSIVE_STACK_SIZE) {
                if(subNetworkListeners!=null){
                    subBatchNetworkListeners.add(internalSequence(false, subNetworkListeners));
                }
                subNetworkListeners = new ArrayList<>();
            }
            subNetworkListeners.add(remainingNetworkListeners.remove(0));
        }
        if (subNetworkListeners != null && !subNetworkListeners.isEmpty()) {
            subBatchNetworkListeners.add(NetworkListener.internalSequence(false, subNetworkListeners));
        }
        // The outer listener flattens the per-chunk lists in chunk order and maps a null list to
        // an empty one. It reports a chunk's not-found, timeout or error as its own outcome.
        return new NetworkListener<>(callback ->
                sequence(subBatchNetworkListeners)
                        .onLocal(result -> {
                            if(result != null) {
                                final List<T> mergedResults = new ArrayList<>();
                                for (List<T> subResultList : result) {
                                    mergedResults.addAll(subResultList);
                                }
                                callback.resolveLocal(mergedResults);
                            }else{
                                callback.resolveLocal(new ArrayList<>());
                            }
                        })
                        .onOnline(result -> {
                            if(result != null) {
                                final List<T> mergedResults = new ArrayList<>();
                                for (List<T> subResultList : result) {
                                    mergedResults.addAll(subResultList);
                                }
                                callback.resolveOnline(mergedResults);
                            }else{
                                callback.resolveOnline(new ArrayList<>());
                            }
                        })
                        .onLocalNotFound(notFoundError->{
                            callback.resolveLocalNotFound();
                        })
                        .onTimeout(whatsNext->{
                            callback.reject(new OndagoError("network_listener_all_timed_out", "you have at least on Network Listener timing out which results in fail"));
                        })
                        .error(callback::reject));
    }


    /**
     * Wraps each input in a wrapper that does not start on its own and chains the wrappers so each
     * one starts only after the previous one delivers. The whole chain and its handlers are in
     * place before the root runs. Passing false lets sequence build chunk listeners that start
     * only when the enclosing sequence executes them.
     */
    private static <T> NetworkListener<List<T>> internalSequence(boolean autoExecuteRootNetworkListener, List<NetworkListener<T>> networkListeners) {
        return new NetworkListener<>(autoExecuteRootNetworkListener, callback -> {
            NetworkListener<T> rootNetworkListener = null;
            NetworkListener<T> lastNetworkListener = null;
            final List<T> onlineResults = new ArrayList<>();
            final List<T> locallyResults = new ArrayList<>();
            final List<OndagoError> locallyRejectErrors = new ArrayList<>();
            final List<OndagoError> onlineRejectErrors = new ArrayList<>();
            for (final NetworkListener<T> networkListener : networkListeners) {
                final NetworkListener<T> newNetworkListener = new NetworkListener<>(false, new NetworkListenerRunnable<T>() {
                    @Override
                    public void run(NetworkListenerCallback<T> networkListenerCallback) {

                        // execute on the input does nothing if it is already running or finished;
                        // the handlers attached here then replay its stored outcomes. Local and
                        // online results pass to the wrapper, while not-found, timeout and error
                        // go straight to the sequence's callback.
                        networkListener.execute().onLocal(networkListenerCallback::resolveLocal).onOnline(networkListenerCallback::resolveOnline)
                                .onLocalNotFound(ondagoError -> {
                                    locallyRejectErrors.add(ondagoError);
                                    callback.resolveLocalNotFound();
                                }).onTimeout(whatsNext -> {
                            OndagoError ondagoError = new OndagoError("network_listener_all_timed_out", "you have at least on Network Listener timing out which results in fail");
                            onlineRejectErrors.add(ondagoError);
                            callback.reject(ondagoError);
                        }).error(ondagoError -> {
                            onlineRejectErrors.add(ondagoError);
                            callback.reject(ondagoError);
                        });
                    }
                });
                if(lastNetworkListener != null){
                    // Each listener starts the next one once it has resolved
                    lastNetworkListener
                            .onLocal(result -> {
                                locallyResults.add(result);
                                // Starts the next wrapper on a local result only when that
                                // wrapper's online handler is null. Since handlers for all
                                // wrappers are attached before the root runs, the next step
                                // usually starts from the online result below.
                                if(newNetworkListener.onlineThenBlock == null){
                                    newNetworkListener.execute();
                                }
                            })
                            .onOnline(onlineResult -> {
                                onlineResults.add(onlineResult);
                                newNetworkListener.execute();
                            })
                            .onLocalNotFound(ondagoError -> {
                                // Any failure of a step is reported directly to the sequence, and
                                // the next wrapper is not started.
                                locallyRejectErrors.add(ondagoError);
                                callback.resolveLocalNotFound();
                            })
                            .onTimeout(whatsNext -> {
                                OndagoError ondagoError = new OndagoError("network_listener_all_timed_out", "you have at least on Network Listener timing out which results in fail");
                                onlineRejectErrors.add(ondagoError);
                                callback.reject(ondagoError);
                            })
                            .error(ondagoError -> {
                                onlineRejectErrors.add(ondagoError);
                                callback.reject(ondagoError);
                            });
                } else{
                    // This is the first network listener
                    rootNetworkListener = newNetworkListener;
                }
                lastNetworkListener = newNetworkListener;
            }
            // The last wrapper completes the sequence. Local results are delivered only if no step
            // reported not-found, and the online results gathered in step order resolve the
            // sequence online.
            if(lastNetworkListener != null){
                lastNetworkListener
                        .onLocal(result -> {
                            locallyResults.add(result);
                            if(locallyRejectErrors.isEmpty()){
                                callback.resolveLocal(locallyResults);
                            }
                        })
                        .onOnline(onlineResult -> {
                            onlineResults.add(onlineResult);
                            callback.resolveOnline(onlineResults);
                        })
                        .onLocalNotFound(ondagoError -> {
                            locallyRejectErrors.add(ondagoError);
                            callback.resolveLocalNotFound();
                        })
                        .onTimeout(whatsNext -> {
                            OndagoError ondagoError = new OndagoError("network_listener_all_timed_out", "you have at least on Network Listener timing out which results in fail");
                            onlineRejectErrors.add(ondagoError);
                            callback.reject(ondagoError);
                        })
                        .error(ondagoError -> {
                            onlineRejectErrors.add(ondagoError);
                            callback.reject(ondagoError);
                        });
            }
            // The root starts last so that every handler is in place before any outcome, possibly
            // synchronous, begins to flow.
            if(rootNetworkListener != null) {
                rootNetworkListener.execute();
            }
        });
    }

    private static <T> NetworkListener<T> execute(NetworkListenerRunnable<T> runBlock){
        return new NetworkListener<>(runBlock);
    }

    public static <T> NetworkListener<T> resolve(T result){
        // Delivers the same value as both the local and the online result; a null value becomes a
        // local not-found through the null check in execute.
        return NetworkListener.execute(nlc -> {nlc.resolveLocal(result);nlc.resolveOnline(result);});
    }

    public static <T> NetworkListener<T> reject(OndagoError error){
        return NetworkListener.execute(nlc -> nlc.reject(error));
    }

    /**
     * Set by a timeout that found no timeout handler, so onTimeout can replay it.
     */
    private WhatsNext<RESULT> whatsNext;

    public static class WhatsNext<RESULT>{
        public WhatsNext(NetworkListener<RESULT> networkListener){
            this.networkListener = networkListener;
        }

        NetworkListener<RESULT> networkListener;
        /**
         * Holds the local result once it has arrived; otherwise null.
         */
        public RESULT fallBackOnLocal(){
            return networkListener.localResult;
        }

        /**
         * Sets the timeout limit and runs again without resetting the timeout counter. After two
         * timeouts, retry(3) lets one more timeout reach the handler, and the one after becomes a
         * rejection. forceExecute does nothing while a run is active.
         */
        public void retry(int numberOfRetries){
            networkListener.timeoutMax = numberOfRetries;
            networkListener.forceExecute();
        }

    }

}
