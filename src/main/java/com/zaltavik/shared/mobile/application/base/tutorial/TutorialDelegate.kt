/*
 * Declares a callback that redraws the current tutorial page with new, possibly null, page data.
 */
package com.zaltavik.shared.mobile.application.base.tutorial

interface TutorialDelegate {
    fun refreshCurrentPage(tutorialPage: NativeTutorialPage?)
}
