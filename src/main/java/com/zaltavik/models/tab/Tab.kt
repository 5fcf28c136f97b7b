package com.zaltavik.models.tab

import com.zaltavik.models.MultiValue
import com.zaltavik.models.resource.ExternalResource

/**
 * Base class of the tabs, such as [HtmlTab] or [PhotoTab].
 */
open class Tab {
    var id: String? = null
    var name: MultiValue<String>? = null
    var iconFileName: ExternalResource? = null
    var selectedIconFileName: ExternalResource? = null
    /**
     * Null means no list was assigned, which differs from an empty list.
     */
    var accessCodes: List<String>? = null
}
