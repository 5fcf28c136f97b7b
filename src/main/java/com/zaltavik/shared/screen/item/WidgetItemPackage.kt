/*
 * Bundles a widget item model with its workflows and native ad as a recyclable list element.
 * Equality and hashing cover those three fields plus the entity id, which is read from the model
 * at construction.
 */
package com.zaltavik.shared.screen.item

import com.zaltavik.models.adMob.NativeAd
import com.zaltavik.shared.screen.widget.WidgetPackage
import com.zaltavik.shared.ui.control.RecyclableElement
import com.zaltavik.shared.workflow.Workflow

data class WidgetItemPackage(
        /**
         * Model of the widget item.
         */
        val model: WidgetItem,

        /**
         * Related workflow with the item.
         */
        val workflows: List<Workflow>?,

        /**
         * MobAd listed for this item.
         */
        val nativeAd: NativeAd?
): RecyclableElement<WidgetItemPackage>() {

        // Captured at construction so later changes to the model id do not affect it
        private val entityId: String = model.id

        /**
         * Returns the id copied at construction, so it stays the same even if the var model.id is
         * later reassigned.
         */
        override fun getEntityId(): String {
                return this.entityId
        }

        override fun equals(other: Any?): Boolean {
                if (this === other) return true
                if (javaClass != other?.javaClass) return false

                other as WidgetItemPackage

                if (model != other.model) return false
                if (workflows != other.workflows) return false
                if (nativeAd != other.nativeAd) return false
                if (getEntityId() != other.getEntityId()) return false

                return true
        }

        /**
         * Folds the fields in the same order equals compares them, multiplying by 31 at each step;
         * a null workflow list or ad adds 0.
         */
        override fun hashCode(): Int {
                var result = model.hashCode()
                result = 31 * result + (workflows?.hashCode() ?: 0)
                result = 31 * result + (nativeAd?.hashCode() ?: 0)
                result = 31 * result + getEntityId().hashCode()
                return result
        }

        /**
         * Replaces the data class default, which would print every field, with only the model id.
         */
        override fun toString(): String {
                return "WidgetItemPackage(model id=${this.model.id})"
        }

}
