package com.zaltavik.shared.screen.item

import com.zaltavik.shared.screen.definition.Interaction

/**
 * This class serve to describe the content of the **WidgetItem** and describe the related actions.
 */
abstract class WidgetItem constructor(
        /**
         * Id that describes this item
         */
        var id: String) {

    enum class Style{
        DEFAULT,
        NATIVE_AD,
        CATEGORY_ILLUSTRATION,
    }

    /**
     * Every item starts as DEFAULT unless a style is assigned after construction.
     */
    var style: Style = Style.DEFAULT

    /**
     * Duplicate the type within the definition so it can be matched to a UI element that can process the result.
     */
    abstract fun getWidgetItemType(): String

    /**
     * List of interactions listened by this element.
     */
    var interactions: MutableList<Interaction> = mutableListOf()

    /**
     * Add an interaction for this widget item.
     *
     * @param interactions Interactions to add.
     */
    fun addInteractions(interactions: List<Interaction>) {
        // This appends and keeps duplicates. Existing interactions are never replaced or removed
        // here.
        this.interactions.addAll(interactions)
    }
}
