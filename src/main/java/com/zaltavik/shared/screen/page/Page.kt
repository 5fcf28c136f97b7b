/*
 * Abstract base holding a page's id, optional workflows and interactions that stay null until set,
 * and a cache policy defaulting to CACHE.
 */
package com.zaltavik.shared.screen.page

import com.zaltavik.shared.screen.definition.Interaction
import com.zaltavik.shared.workflow.Workflow

abstract class Page(var id: String) {
    var workflows: List<Workflow>? = null
    var interactions: List<Interaction>? = null
    var cachePolicy = CachePolicyType.CACHE

    enum class CachePolicyType {
        CACHE,
        NO_CACHE
    }
}
