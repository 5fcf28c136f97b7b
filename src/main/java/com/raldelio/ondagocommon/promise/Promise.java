/*
 * Implements a callback-based promise: a run block receives a PromiseCallback and settles the
 * promise by calling resolve or reject. When that happens, the registered then, error and
 * inAnyCase blocks fire; if none is registered yet, the result or error is kept and delivered when
 * a block is registered later. Execution starts in the constructor for auto-executing promises, or
 * on forceExecute otherwise. The flags resolved, rejected and executing gate every path, so the
 * run block runs at most once. The static all and sequence combine lists of promises: all collects
 * every outcome, and sequence runs them one after another in bounded slices.
 */
package com.raldelio.ondagocommon.promise;

import com.raldelio.ondagocommon.error.OndagoError;
import com.raldelio.ondagocommon.error.OndagoErrors;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Each block slot holds a single handler, so a later call to then, error or inAnyCase replaces the
 * earlier one.
 */
public class Promise<RESULT>
{
    /**
     * Longest chain handed to internalSequence. In that chain each step starts the next from
     * inside the previous step's then block, so steps that resolve synchronously nest one call
     * level per promise; longer lists are cut into slices of this size.
     */
    private static final int MAX_SEQUENCE_RECURSIVE_STACK_SIZE = 100;

    /**
     * When false, registering blocks never starts the run block; only forceExecute or the internal
     * execute does, which is how sequence holds its steps until their turn.
     */
    private boolean autoExecute;
    /**
     * Released once started, so a finished promise cannot run it again; if it is null when
     * execution is first requested, the promise rejects with a null error.
     */
    private PromiseRunnable<RESULT> runBlock;
    private PromiseThenBlock<RESULT> thenBlock;
    private PromiseErrorBlock errorBlock;
    private PromiseInAnyCaseBlock<RESULT> inAnyCaseBlock;
    /**
     * Kept only if no then block was registered at resolve time, so a later then or inAnyCase can
     * replay it; error below works the same way for rejection.
     */
    private RESULT result;
    private OndagoError error;

    private boolean resolved;
    private boolean rejected;
    /**
     * True from the moment the run block starts until the wrapping callback sees resolve or
     * reject; while it is set, registering a block only stores it for that callback to use.
     */
    private boolean executing;

    public Promise(PromiseRunnable<RESULT> runBlock)
    {
        this(true, runBlock);
    }

    /**
     * With autoExecute true the run block starts here, so a synchronous run block settles before
     * the caller can attach then; the stored result or error covers that case.
     */
    public Promise(boolean autoExecute, PromiseRunnable<RESULT> runBlock)
    {
        this.runBlock = runBlock;
        this.autoExecute = autoExecute;

        if(autoExecute)
        {
            this.execute();
        }
    }

    /**
     * Three cases: not started yet (start it if auto-executing, and the block waits for the
     * callback), still running (just store the block), or already resolved (run it at once with
     * the stored result, then inAnyCase). On an already rejected promise the block is stored but
     * never run.
     */
    public Promise<RESULT> then(PromiseThenBlock<RESULT> thenBlock)
    {
        this.thenBlock = thenBlock;

        if(!this.isExecuted() && !executing)
        {
            if(autoExecute) this.execute();
        }
        else if(resolved)
        {
            if(thenBlock != null)
            {
                thenBlock.run(result);

                if(inAnyCaseBlock != null)
                {
                    inAnyCaseBlock.run(result);
                }

                // Clearing the other slots mirrors what the resolve callback does after it fires.
                this.errorBlock = null;
                this.inAnyCaseBlock = null;
            }
        }

        return this;
    }

    /**
     * Mirror of then for rejection: a block registered after rejection runs at once with the
     * stored error, followed by inAnyCase with the stored result.
     */
    public Promise<RESULT> error(PromiseErrorBlock errorBlock)
    {
        this.errorBlock = errorBlock;

        if(!this.isExecuted() && !executing)
        {
            if(autoExecute) this.execute();
        }
        else if(rejected)
        {
            if(errorBlock != null)
            {
                errorBlock.run(error);

                if(inAnyCaseBlock != null)
                {
                    inAnyCaseBlock.run(result);
                }

                this.thenBlock = null;
                this.inAnyCaseBlock = null;
            }
        }

        return this;
    }

    @SuppressWarnings("unchecked")
    public Promise<RESULT> inAnyCase(PromiseInAnyCaseBlock<RESULT> inAnyCaseBlock)
    {
        this.inAnyCaseBlock = inAnyCaseBlock;

        if(!this.isExecuted() && !executing)
        {
            if(autoExecute) this.execute();
        }
        else if(resolved || rejected)
        {
            // On a settled promise the value handed over is the error's payload when an error was
            // stored, otherwise the stored result.
            Object data = error != null ? error.getData() : result;

            //In sequence, the data is a list and may contain null records for steps that have no result (void)
            //Consequently we remove them (correspond to void result)
            if(data instanceof List)
            {
                // The removal works on the stored list itself, so the stored result loses its
                // nulls too. remove(null) returns true while it finds one, so the empty loop body
                // repeats until none is left. Example: [a, null, b] becomes [a, b], and [null,
                // null] becomes empty and is passed on as null.
                List dataList = (List)data;

                do
                {

                } while(dataList.remove(null));

                data = dataList.isEmpty() ? null : dataList;
            }

            // Unchecked cast: the list built above is passed as RESULT.
            inAnyCaseBlock.run((RESULT)data);

            this.thenBlock = null;
            this.errorBlock = null;
            this.inAnyCaseBlock = null;
        }



        return this;
    }

    public Promise<RESULT> forceExecute()
    {
        return this.execute();
    }

    private Promise<RESULT> execute()
    {
        // Callback given to the run block. It fires the block registered at settlement time or
        // stores the value for a later registration, then runs inAnyCase and clears all three
        // slots.
        this.execute(new PromiseCallback<RESULT>()
        {
            @Override
            public void resolve(RESULT result)
            {
                // Set before the then block runs, and executing is already false at this point, so
                // code inside the block sees a finished, resolved promise.
                resolved = true;
                if(Promise.this.thenBlock != null)
                {
                    Promise.this.thenBlock.run(result);
                }
                else
                {
                    Promise.this.result = result;
                }

                if(Promise.this.inAnyCaseBlock != null)
                {
                    Promise.this.inAnyCaseBlock.run(result);
                }

                Promise.this.thenBlock = null;
                Promise.this.errorBlock = null;
                Promise.this.inAnyCaseBlock = null;
            }

            @Override
            public void reject(OndagoError error)
            {
                rejected = true;
                if(Promise.this.errorBlock != null)
                {
                    Promise.this.errorBlock.run(error);
                }
                else
                {
                    Promise.this.error = error;
                }

                if(Promise.this.inAnyCaseBlock != null)
                {
                    // On rejection inAnyCase gets the error's payload cast to RESULT, or the
                    // stored result when the error is null; unlike an inAnyCase registered later,
                    // nulls in a list payload are not removed here.
                    Promise.this.inAnyCaseBlock.run(error != null ? (RESULT)error.getData() : result);
                }

                Promise.this.thenBlock = null;
                Promise.this.errorBlock = null;
                Promise.this.inAnyCaseBlock = null;
            }
        });

        return this;
    }

    private boolean isExecuted()
    {
        // A promise counts as executed only once it is settled and no longer running; then, error,
        // inAnyCase and the execute guard all rely on this.
        return !executing && (this.resolved || this.rejected);
    }

    /**
     * The run block starts only if the promise is neither settled nor running, and the wrapping
     * callback clears executing before forwarding, so blocks fired by the outer callback already
     * see a finished promise.
     */
    private void execute(final PromiseCallback<RESULT> callback)
    {
        if(!this.isExecuted() && !executing)
        {
            executing = true;
            if(this.runBlock != null)
            {
                this.runBlock.run(new PromiseCallback<RESULT>()
                {
                    @Override
                    public void resolve(RESULT result)
                    {
                        executing = false;
                        callback.resolve(result);
                    }

                    @Override
                    public void reject(OndagoError error)
                    {
                        executing = false;
                        callback.reject(error);
                    }
                });
                this.runBlock = null;
            }
            else
            {
                // Only a promise created with a null run block gets here, since a started one is
                // stopped by the guard; it rejects with a null error.
                callback.reject(null);
            }
        }
    }

    /**
     * Copies the varargs into a list and delegates.
     */
    @SafeVarargs
    public static <T> Promise<List<T>> all(Promise<T>... promises)
    {
        List<Promise<T>> list = new ArrayList<>();
        for(Promise<T> p: promises) list.add(p);
        return all(list);
    }

    /**
     * Waits for every input, not just the first failure. Each input's then and error slots are
     * taken over to record its outcome in maps keyed by promise instance, and the combined promise
     * settles once both maps together hold as many entries as the list. A null or empty list
     * resolves with null rather than an empty list.
     */
    public static <T> Promise<List<T>> all(List<Promise<T>> promises)
    {
        if(promises == null || promises.isEmpty())
        {
            return Promise.resolve(null);
        }
        else
        {
            final Map<Promise<T>, T> allResultsByPromise = new HashMap<>();
            final Map<Promise<T>, OndagoError> allErrorsByPromise = new HashMap<>();

            return new Promise<>(new PromiseRunnable<List<T>>()
            {
                @Override
                public void run(PromiseCallback<List<T>> callback)
                {
                    // Inputs that are already settled report synchronously inside then or error,
                    // so the combined promise can settle during this loop. Manual inputs are not
                    // started by these registrations.
                    for(Promise<T> promise: promises)
                    {
                        promise.then(result ->
                        {
                            allResultsByPromise.put(promise, result);
                            verifyAllExecuted(callback);
                        }).error(error ->
                        {
                            allErrorsByPromise.put(promise, error);
                            verifyAllExecuted(callback);
                        });
                    }
                }

                private void verifyAllExecuted(PromiseCallback<List<T>> callback)
                {
                    // Example: three inputs where the second fails give results [r1, null, r3] in
                    // input order and errors [e2]; the rejection passes both lists to
                    // OndagoErrors.promiseAllFailed.
                    if(allResultsByPromise.size() + allErrorsByPromise.size() == promises.size())
                    {
                        List<T> results = new ArrayList<>();
                        for(Promise<T> promise: promises)
                        {
                            results.add(allResultsByPromise.get(promise));
                        }

                        if(allErrorsByPromise.size() == 0)
                        {
                            callback.resolve(results);
                        }
                        else
                        {
                            List<OndagoError> errors = new ArrayList<>();
                            for(Promise<T> promise: promises)
                            {
                                OndagoError error = allErrorsByPromise.get(promise);
                                if(error != null) errors.add(error);
                            }
                            callback.reject(OndagoErrors.promiseAllFailed(errors, results));
                        }
                    }
                }
            });
        }
    }

    @SafeVarargs
    public static <T> Promise<List<T>> sequence(Promise<T>... promises)
    {
        List<Promise<T>> list = new ArrayList<>();
        for(Promise<T> p: promises) list.add(p);
        return sequence(list);
    }

    /**
     * Collects results in input order, each step waiting for the previous one; a null or empty
     * list resolves with an empty list. Longer lists are cut into slices, each run by a manual
     * wrapper promise, and the wrappers are themselves sequenced, which recurses again if there
     * are more than 100 slices.
     */
    public static <T> Promise<List<T>> sequence(List<Promise<T>> promises)
    {
        if(promises == null || promises.isEmpty())
        {
            Promise<List<T>> promise = Promise.resolve(new ArrayList<>());
            return promise;
        }
        else if(promises.size() <= MAX_SEQUENCE_RECURSIVE_STACK_SIZE)
        {
            return internalSequence(true, promises);
        }
        else
        {
            List<Promise<List<T>>> sequences = new ArrayList<>();

            // Copy, because the loop removes from the front and must not change the caller's list.
            List<Promise<T>> fromPromises = new ArrayList<>(promises);
            List<Promise<T>> fromSlice = null;

            // Example with 250 promises: a slice is closed each time it reaches 100 entries,
            // giving two slices of 100, and the tail of 50 is wrapped after the loop, so sequences
            // gets three wrappers.
            while(fromPromises.size() > 0)
            {
                if(fromSlice == null || fromSlice.size() >= MAX_SEQUENCE_RECURSIVE_STACK_SIZE)
                {
                    if(fromSlice != null)
                    {
                        final List<Promise<T>> foundRecursivePromise = fromSlice;
                        // autoExecute false keeps the slice from starting until the outer sequence
                        // reaches it; its run block sequences the slice and copies the results
                        // into a fresh list.
                        sequences.add(new Promise<>(false, new PromiseRunnable<List<T>>()
                        {
                            @Override
                            public void run(PromiseCallback<List<T>> callback)
                            {
                                sequence(foundRecursivePromise)
                                    .then(new PromiseThenBlock<List<T>>()
                                    {
                                        @Override
                                        public void run(List<T> publishers)
                                        {
                                            if(publishers != null)
                                            {
                                                List<T> totalContent = new ArrayList<>();
                                                for(T content : publishers)
                                                {
                                                    totalContent.add(content);
                                                }
                                                callback.resolve(totalContent);
                                            }
                                            else
                                            {
                                                callback.resolve(new ArrayList<>());
                                            }
                                        }
                                    })
                                    .error(new PromiseErrorBlock()
                                    {
                                        @Override
                                        public void run(OndagoError error)
                                        {
                                            callback.reject(error);
                                        }
                                    });
                            }
                        }));
                    }

                    fromSlice = new ArrayList<>();
                }

                fromSlice.add(fromPromises.remove(0));
            }

            //Remaining at most MAX_SEQUENCE_RECURSIVE_STACK_SIZE, do a simple sequence of the remaining ones
            if(fromSlice != null && !fromSlice.isEmpty())
            {
                final List<Promise<T>> foundRecursivePromise = fromSlice;
                sequences.add(new Promise<>(false, new PromiseRunnable<List<T>>()
                {
                    @Override
                    public void run(PromiseCallback<List<T>> callback)
                    {
                        sequence(foundRecursivePromise)
                                .then(new PromiseThenBlock<List<T>>()
                                {
                                    @Override
                                    public void run(List<T> totalContent)
                                    {
                                        if(totalContent != null)
                                        {
                                            List<T> publishers = new ArrayList<>();
                                            for(T content : totalContent)
                                            {
                                                publishers.add(content);
                                            }
                                            callback.resolve(publishers);
                                        }
                                        else
                                        {
                                            callback.resolve(new ArrayList<>());
                                        }
                                    }
                                })
                                .error(new PromiseErrorBlock()
                                {
                                    @Override
                                    public void run(OndagoError error)
                                    {
                                        callback.reject(error);
                                    }
                                });
                    }
                }));
            }

            // Runs the wrappers in order through sequence and flattens the list of slice lists
            // with addAll, so the final list keeps the original order, e.g. 100 + 100 + 50
            // entries.
            return new Promise<List<T>>(new PromiseRunnable<List<T>>()
            {
                @Override
                public void run(PromiseCallback<List<T>> callback)
                {
                    Promise.sequence(sequences)
                            .then(new PromiseThenBlock<List<List<T>>>()
                            {
                                @Override
                                public void run(List<List<T>> totalContent)
                                {
                                    if(totalContent != null)
                                    {
                                        List<T> publishers = new ArrayList<>();
                                        for(List<T> contents : totalContent)
                                        {
                                            publishers.addAll(contents);
                                        }
                                        callback.resolve(publishers);
                                    }
                                    else
                                    {
                                        callback.resolve(new ArrayList<>());
                                    }
                                }
                            })
                            .error(new PromiseErrorBlock()
                            {
                                @Override
                                public void run(OndagoError error)
                                {
                                    callback.reject(error);
                                }
                            });
                }
            });
        }
    }

    /**
     * Builds a chain of manual wrappers, one per input. Each wrapper's run block executes its
     * input and resolves with the result; the previous wrapper's then block appends that result
     * and starts the next wrapper. The last wrapper's then resolves the whole list, and any error
     * rejects the sequence at once.
     */
    private static <T> Promise<List<T>> internalSequence(boolean autoExecute, List<Promise<T>> promises)
    {
        return new Promise<>(autoExecute, new PromiseRunnable<List<T>>()
        {
            @Override
            public void run(final PromiseCallback<List<T>> promiseCallback)
            {
                final List<T> totalResult = new ArrayList<>();
                Promise<T> firstPromise = null;
                Promise<T> iteratorPromise = null;

                for(final Promise<T> promise: promises)
                {
                    final Promise<T> promiseWrapper = new Promise<>(false, new PromiseRunnable<T>()
                    {
                        @Override
                        public void run(final PromiseCallback<T> runningPromiseCallback)
                        {
                            // execute starts only inputs built with autoExecute false. An
                            // auto-executing input is already running or settled, so for it the
                            // chain orders result collection rather than start time.
                            promise
                                    .execute()
                                    .then(new PromiseThenBlock<T>()
                                    {
                                        @Override
                                        public void run(T result)
                                        {
                                            runningPromiseCallback.resolve(result);
                                        }
                                    }).error(new PromiseErrorBlock()
                            {
                                @Override
                                public void run(OndagoError error)
                                {
                                    // The failure goes straight to the sequence's callback and the
                                    // wrapper never settles, so the following steps are never
                                    // started.
                                    promiseCallback.reject(error);
                                }
                            });

                        }
                    });

                    if(iteratorPromise != null)
                    {
                        iteratorPromise.then(new PromiseThenBlock<T>()
                        {
                            @Override
                            public void run(T result)
                            {
                                totalResult.add(result);
                                // The result of one step is appended before the next step starts,
                                // so totalResult stays in input order; steps without a result add
                                // null.
                                promiseWrapper.execute();
                            }
                        }).error(new PromiseErrorBlock()
                        {
                            @Override
                            public void run(OndagoError error)
                            {
                                promiseCallback.reject(error);
                            }
                        });
                    }
                    else
                    {
                        firstPromise = promiseWrapper;
                    }

                    iteratorPromise = promiseWrapper;
                }

                if(iteratorPromise != null)
                {
                    iteratorPromise.then(new PromiseThenBlock<T>()
                    {
                        @Override
                        public void run(T data)
                        {
                            totalResult.add(data);
                            promiseCallback.resolve(totalResult);
                        }
                    }).error(new PromiseErrorBlock()
                    {
                        @Override
                        public void run(OndagoError error)
                        {
                            promiseCallback.reject(error);
                        }
                    });
                }

                // Started only after every link is registered; when steps resolve synchronously,
                // the whole chain runs inside this call.
                if(firstPromise != null)
                {
                    firstPromise.execute();
                }
            }
        });
    }

    /**
     * Shorthand for an auto-executing promise, so the runnable starts at once.
     */
    public static <T> Promise<T> execute(PromiseRunnable<T> runnable)
    {
        return new Promise<>(runnable);
    }

    public static <T> Promise<T> resolve(T data)
    {
        // Settles synchronously during construction, so the value is stored and handed to a then
        // block registered afterwards.
        return Promise.execute(callback -> callback.resolve(data));
    }

    public static <T> Promise<T> reject(OndagoError error)
    {
        return Promise.execute(callback -> callback.reject(error));
    }

    public interface PromiseRunnable<RESULT>
    {
        /**
         * The runnable settles the promise by calling resolve or reject on the callback, now or
         * later.
         */
        void run(PromiseCallback<RESULT> callback);
    }

    public interface PromiseCallback<RESULT>
    {
        void resolve(RESULT result);

        void reject(OndagoError error);
    }

    public interface PromiseThenBlock<RESULT>
    {
        void run(RESULT response);
    }

    public interface PromiseErrorBlock
    {
        void run(OndagoError error);
    }

    public interface PromiseInAnyCaseBlock<RESULT>
    {
        void run(RESULT response);
    }
}
