package com.zaltavik.models.reactive

/**
 * List that can trigger event to observer when they are different kind of data modification
 *
 * @param <TYPE> Type of data inside the list
 */
class ObservableList<TYPE>
