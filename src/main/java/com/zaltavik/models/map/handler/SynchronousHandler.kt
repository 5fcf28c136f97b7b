package com.zaltavik.models.map.handler

import com.zaltavik.models.map.datasource.Datasource
import com.zaltavik.models.map.engine.Source

/**
 * a [Handler] that is Synchronous
 */
abstract class SynchronousHandler<S : Source>(datasource: Datasource) : Handler<S>(datasource) {

}
