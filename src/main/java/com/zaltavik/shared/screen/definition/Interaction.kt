package com.zaltavik.shared.screen.definition

/**
 * An interaction describes a user action made on a *Workflow* component. It can be related to
 * a *Workflow* the application can trigger to react to the event.
 */
class Interaction(
        /**
         * Type of interaction.
         */
        val type: InteractionType,

        /**
         * Related *Workflow*.
         */
        val workflowId: String,

        /**
         * Related component id.
         */
        val id: String) {
    /**
     * Each type ties one kind of user action to the workflow named by workflowId. A WidgetItem
     * keeps a list of interactions, so it can react to several types.
     */
    enum class InteractionType {
        /**
         * Interaction happening on component creation.
         */
        ON_CREATE,

        /**
         * Interaction happening on component simple touch.
         */
        ON_TOUCH,

        /**
         * Interaction happening on component long touch.
         */
        ON_LONG_TOUCH
    }

    /**
     * Extra params.
     */
    var params: HashMap<String, String>? = null
}
