package com.zaltavik.shared.screen.definition

/**
 * nbElements is given apart from elements, so a count exists even when elements stays null.
 */
class DataStreamResponse<T>(
        val done: Boolean,
        val nbElements: Int) {
    /**
     * Optional.
     *
     * Elements related to the request.
     */
    var elements: List<T>? = null

    /**
     * Optional.
     *
     * Keys used to generate the request.
     */
    var searchKeys: String? = null
}
