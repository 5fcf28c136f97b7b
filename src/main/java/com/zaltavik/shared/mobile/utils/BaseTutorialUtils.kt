/*
 * Converts a TutorialPage into a NativeTutorialPage. Each non-null text field is resolved through
 * the engine's resource manager, and each non-null image is turned into a bitmap by the engine's
 * bitmap factory and stored as that bitmap's resource id. Null source fields are skipped, so those
 * fields keep NativeTutorialPage's defaults.
 */
package com.zaltavik.shared.mobile.utils

import com.zaltavik.shared.mobile.application.base.tutorial.NativeTutorialPage
import com.zaltavik.shared.mobile.application.tutorial.TutorialPage
import com.zaltavik.shared.mobile.engine.EngineMobile
import com.zaltavik.shared.mobile.graphics.GenericBitmapImpl

class BaseTutorialUtils {

    companion object {
        fun toUIPage(page: TutorialPage): NativeTutorialPage {
            val resMgr = EngineMobile.resourceManager
            val bitmapFactory = EngineMobile.genericBitmapFactory
            val uiPage = NativeTutorialPage()

            page.title?.let { uiPage.title = resMgr.getString(it) }
            page.description?.let { uiPage.description = resMgr.getString(it) }
            page.actionButtonLabel?.let { uiPage.actionButtonLabel = resMgr.getString(it) }
            // The cast throws ClassCastException if the factory returns any other bitmap type; the
            // same holds for the three image lines below.
            page.mainImage?.let { uiPage.mainImage = (bitmapFactory.createFromResource(it) as GenericBitmapImpl).resourceId }
            page.stepImage?.let { uiPage.stepImage = (bitmapFactory.createFromResource(it) as GenericBitmapImpl).resourceId }
            page.leftActionButtonImage?.let { uiPage.leftActionButtonImage = (bitmapFactory.createFromResource(it) as GenericBitmapImpl).resourceId }
            page.rightActionButtonImage?.let { uiPage.rightActionButtonImage = (bitmapFactory.createFromResource(it) as GenericBitmapImpl).resourceId }

            return uiPage
        }
    }
}
