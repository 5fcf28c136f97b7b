/*
 * One photo entry: its resource, plus optional credits and description, each held as a MultiValue.
 */
package com.zaltavik.models.tab

import com.zaltavik.models.MultiValue
import com.zaltavik.models.resource.ExternalResource

class Photo {
    var resource: ExternalResource? = null
    var credits: MultiValue<String>? = null
    var description: MultiValue<String>? = null
}
