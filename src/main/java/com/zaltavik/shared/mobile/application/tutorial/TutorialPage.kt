/*
 * Serializable description of one tutorial screen. Every field is optional and starts as null, so
 * builders set only what a page needs, and the displaying code must handle absent images, texts
 * and colors.
 */
package com.zaltavik.shared.mobile.application.tutorial

import com.zaltavik.models.graphics.Color
import com.zaltavik.models.resource.ImageResource
import com.zaltavik.models.resource.TextResource

import kotlinx.serialization.Serializable

@Serializable
class TutorialPage {
    var mainImage: ImageResource? = null
    var stepImage: ImageResource? = null
    var title: TextResource? = null
    var description: TextResource? = null
    var actionButtonLabel: TextResource? = null
    var leftActionButtonImage: ImageResource? = null
    var rightActionButtonImage: ImageResource? = null
    var backgroundColor: Color? = null
    var tintColor: Color? = null
}
