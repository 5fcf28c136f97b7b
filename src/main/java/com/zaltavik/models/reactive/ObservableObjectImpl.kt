package com.zaltavik.models.reactive

/**
 * Object that trigger event from subscribed observer that can listen to their events
 */
open class ObservableObjectImpl : Observable<ObjectData<*, *>>(), ObservableObject<ObjectData<*, *>>
{

    /**
     * Trigger event to all subscribers that a value has change
     *
     * @param fieldName Name of the field that changed value
     * @param oldValue  Value contained inside the field before the change
     * @param newValue  New Value contained inside the field after the change
     */
    protected fun <T> notifyChanges(fieldName: String, oldValue: T, newValue: T) {}

    /**
     * Trigger event to all subscribers that a value has change
     *
     * @param fieldName Name of the field that changed value
     * @param oldValue  Value contained inside the field before the change
     * @param newValue  New Value contained inside the field after the change
     * @param force     Will force the triggering of this event even if both oldValue and newValue are the same
     */
    protected fun <O : ObservableObjectImpl?, T> notifyChanges(fieldName: String, oldValue: T, newValue: T, force: Boolean) {}
}
