package com.zaltavik.models.promise

/**
 * then returns Promise<Unit>, so the callback's result is not passed on.
 */
internal typealias ThenCallback<T> = PromiseCallback<T, Unit>

/**
 * Executes the passed callback on void promise once complete.
 */
public inline fun <T> Promise<T>.then(
    crossinline onResolved: ThenCallback<T>
): Promise<Unit> = Promise { callback ->
    this.then { callback.resolve(onResolved(it)) }.error { callback.reject(it) }
}
