package com.zaltavik.models.promise

/**
 * A block run with the result of a promise, returning the value handed on.
 */
typealias PromiseCallback<T, R> = (T) -> R
