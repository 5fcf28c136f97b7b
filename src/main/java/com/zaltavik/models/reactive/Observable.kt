package com.zaltavik.models.reactive

/**
 * Object that trigger event from subscribed observer that can listen to their events
 */
open class Observable<T> {

    /**
     * Function that can filter out event to the subscribed observer
     */
    interface FilterFunction<T> {
        fun filter(value: T): Boolean
    }

    /**
     * Function that can transform the event before sending it to the subscribed observer
     */
    interface MapFunction<T> {
        /**
         * Input and output share type T, so a map cannot change the event type.
         */
        fun map(originalValue: T): T
    }

    /**
     * adds a subscriber
     *
     * @param observer observer that will listen to events from this object
     * @return an observable
     */
    fun subscribe(observer:Observer<T>):Observable<T> { return Observable<T>()}

    /**
     * filter returns an Observable of the same T, so filters can be chained.
     */
    fun filter(function:FilterFunction<T>):Observable<T>{return Observable<T>()}

    /**
     * remove a subscribed observer that was listening
     *
     * @param observer observer that is no more subscribed
     */
    fun unsubscribe(observer:Observer<T>) {}

    fun unsubscribeAll() {}
}
