package com.zaltavik.models.reactive

/**
 * Object that trigger event when one of it's field is modified or deleted
 */
interface ObservableObject<TYPE> {

    /**
     * adds a subscriber
     *
     * @param observer observer that will listen to events from this object
     * @return an observable
     */
    fun subscribe(observer: Observer<TYPE>): Observable<TYPE>

    /**
     * remove a subscribed observer that was listening
     * to this object's events
     *
     * @param observer observer that is no more subscribed
     */
    fun unsubscribe(observer: Observer<TYPE>)

    /**
     * Removes all observers listening to this object's events
     */
    fun unsubscribeAll()

    /**
     * This matches Observable.filter, so ObservableObjectImpl inherits it; the result is an
     * Observable, not an ObservableObject.
     */
    fun filter(function: Observable.FilterFunction<TYPE>): Observable<TYPE>
}
