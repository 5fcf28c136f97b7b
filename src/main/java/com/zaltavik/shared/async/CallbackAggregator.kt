/*
 * Collects results and errors from registered callbacks and, when the number of reports equals the
 * number of callbacks, passes them to one of the two abstract handlers.
 */
package com.zaltavik.shared.async

import com.zaltavik.models.error.OndagoError

abstract class CallbackAggregator<T> {

    interface BatchableCallback<T> {
        fun setCallbackAggregator(callbackAggregator: CallbackAggregator<T>)
        fun handleFailure(error:OndagoError)
        fun handleSuccess(result:T)
    }

    private val callbacks = ArrayList<BatchableCallback<T>>()
    private val results = ArrayList<T>()
    private val errors = ArrayList<OndagoError>()

    fun addCallback(callback:BatchableCallback<T>) {
        callbacks.add(callback)
        callback.setCallbackAggregator(this)
    }

    fun notifySuccess(callback:BatchableCallback<T>, result:T) {
        results.add(result)
        verifyIfCompleted()
    }

    fun notifyFailure(callback:BatchableCallback<T>, error:OndagoError) {
        errors.add(error)
        verifyIfCompleted()
    }

    private fun verifyIfCompleted() {
        // All callbacks must be added before any of them reports, or the count can match too
        // early. If any error arrived, only the error list reaches handleFailure and the collected
        // results are dropped.
        if (results.size + errors.size == callbacks.size) {
            if (errors.size > 0) {
                handleFailure(errors)
            } else {
                handleSuccess(results)
            }
        }

    }

    abstract fun handleFailure(errors:List<OndagoError>)
    abstract fun handleSuccess(results:List<T>)

}
