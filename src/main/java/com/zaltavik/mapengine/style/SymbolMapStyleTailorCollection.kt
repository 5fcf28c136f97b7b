/*
 * Fixes the zoom-keyed tailor collection to symbol tailors and passes each constructor's sizing
 * arguments straight through.
 */
package com.zaltavik.mapengine.style

class SymbolMapStyleTailorCollection : MapStyleTailorCollection<SymbolMapStyleTailor> {
    constructor(initialCapacity: Int, loadFactor: Float) : super(initialCapacity, loadFactor)
    constructor(initialCapacity: Int) : super(initialCapacity)
    constructor() : super()
}
