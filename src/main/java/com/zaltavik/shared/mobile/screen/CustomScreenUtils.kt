/*
 * Linear lookups over nullable lists: one finds the workflow whose id equals an interaction's
 * workflowId, the other the first interaction of a given type. Both return the earliest match in
 * list order, or null when the list is null, empty or has no match.
 */
package com.zaltavik.shared.mobile.screen

import com.zaltavik.shared.screen.definition.Interaction
import com.zaltavik.shared.workflow.Workflow

fun searchWorkflow(interaction: Interaction, workflows: List<Workflow>?): Workflow? {
    if (workflows != null) {
        for (workflow in workflows) {
            if (interaction.workflowId == workflow.id) {
                return workflow
            }
        }
    }
    return null
}
fun searchInteraction(type: Interaction.InteractionType, interactions: List<Interaction>?): Interaction? {
    if (interactions != null) {
        for (interaction in interactions) {
            if (interaction.type == type) {
                return interaction
            }
        }
    }
    return null
}
