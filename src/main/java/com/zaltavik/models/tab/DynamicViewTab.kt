/*
 * Tab that refers to a dynamic view by an id, which is null until set.
 */
package com.zaltavik.models.tab

class DynamicViewTab : Tab() {
    var dynamicViewId: String? = null
}
