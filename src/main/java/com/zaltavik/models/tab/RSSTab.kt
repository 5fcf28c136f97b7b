/*
 * Tab whose feed address is held as a MultiValue of strings and is null until set.
 */
package com.zaltavik.models.tab

import com.zaltavik.models.MultiValue

class RSSTab : Tab() {
    var url: MultiValue<String>? = null
}
