package com.zaltavik.models.reactive

import com.zaltavik.models.error.OndagoError

/**
 * Class that listen to events triggered by another object
 */
interface Observer<T> {
    /**
     * Method called every time the checked object triggers an event
     *
     * @param value value give from the checked object. It's the value to watch and process for display if needed
     */
    fun next(value: T)

    /**
     * Method called when the object was deleted
     */
    fun complete()

    /**
     * Error occurred while doing an action
     *
     * @param error error occurred
     */
    fun error(error: OndagoError)
}
