package com.zaltavik.models.map.engine

/**
 * A [Source] that can be update to change its content
 * */
abstract class ContentUpdatableSource<I>(id: String) : Source(id) where I : ContentUpdatableSource.SourceUpdate {
    interface SourceUpdate

    /**
     * A set, so a listener registered twice is held once, by its own equals and hashCode.
     */
    protected val sourceUpdateListeners = mutableSetOf<I>()

    /**
     * attach a listener on the source, [pushData] is called right away for it
     * when it has just been added
     */
    fun addSourceUpdateListener(listener: I) {
        // add returns false for a listener already held, so pushData runs only on first
        // registration.
        if (this.sourceUpdateListeners.add(listener)) { // if the listener has just been added for the first time then
            pushData(listOf(listener))
        }
    }

    /**
     * detach a listener on the data source
     */
    fun removeSourceUpdateListener(listener: SourceUpdate) {
        // A listener that was never added is ignored.
        this.sourceUpdateListeners.remove(listener as I)
    }

    /**
     * method called when its time for the source to push its data
     * it is also called whenever a new listener is registered, `to` the provided listeners
     * you should call this method when you have new data to pre propagated
     * @param listeners the listeners to propagate the data to
     */
    protected abstract fun pushData(listeners: List<I>)
}
