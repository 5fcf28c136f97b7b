/*
 * Builds a tutorial's page list once and forwards replacement pages to a delegate. Subclasses
 * supply the pages through buildPages, and getPages caches the first result for later calls.
 * Subclasses call refreshCurrentPage to hand a rebuilt page to the delegate. The listener
 * interface carries button, page-change and close events, each with the managers needed to react.
 */
package com.zaltavik.shared.mobile.application.tutorial

import com.zaltavik.models.authentification.AuthenticatedUser
import com.zaltavik.models.graphics.Color
import com.zaltavik.models.resource.ImageResource
import com.zaltavik.shared.analytics.AnalyticsManager
import com.zaltavik.shared.authentication.AuthenticationManager
import com.zaltavik.shared.navigation.NavigationManager

abstract class BaseTutorial {

    interface BaseTutorialDelegate {
        fun refreshCurrentPage(newPage: TutorialPage)
    }

    //region Listener
    interface BaseTutorialListener {
        fun handleMainActionButtonTouched(pageIndex: Int, navigationManager: NavigationManager, analyticsManager: AnalyticsManager, authenticationManager: AuthenticationManager)
        fun handleLeftActionButtonTouched(pageIndex: Int, navigationManager: NavigationManager, analyticsManager: AnalyticsManager)
        fun handleRightActionButtonTouched(pageIndex: Int, navigationManager: NavigationManager, analyticsManager: AnalyticsManager)
        fun handlePageChanged(pageIndex: Int, navigationManager: NavigationManager, analyticsManager: AnalyticsManager, authenticationManager: AuthenticationManager)
        fun handleClosed(usingSkipButton: Boolean, navigationManager: NavigationManager, analyticsManager: AnalyticsManager)
    }
    //endregion

    //region Vars
    var backgroundImage: ImageResource? = null
    var backgroundColor: Color? = null
    var tintColor: Color? = null
    var delegate: BaseTutorialDelegate? = null

    // Built lazily on the first call to getPages
    private var pages: List<TutorialPage>? = null
    //endregion

    //region Private functions
    protected abstract fun buildPages(user: AuthenticatedUser?): List<TutorialPage>

    /**
     * Nothing happens when newData is null or when no delegate is set.
     */
    protected fun refreshCurrentPage(newData: TutorialPage?) {
        newData?.let { this.delegate?.refreshCurrentPage(it) }
    }
    //endregion

    //region Public functions
    fun getPages(user: AuthenticatedUser?): List<TutorialPage>? {
        // Once the list is built it is returned as is, even if a different user is passed later.
        // Content that depends on the user must therefore be updated through refreshCurrentPage.
        if (pages == null) {
            pages = buildPages(user)
        }
        return pages
    }
    //endregion
}
