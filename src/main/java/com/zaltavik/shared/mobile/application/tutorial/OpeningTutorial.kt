/*
 * Implements a four-page opening tutorial that is also its own event listener. The init block sets
 * the shared colours and background. buildPages adds the pages in the order that the index
 * constants assume. The listener methods branch on those indexes to navigate and to log analytics
 * events. The welcome page is rebuilt from the current authenticated user after login returns and
 * each time it is shown again, then pushed through refreshCurrentPage so that its action button
 * matches the sign-in state.
 */
package com.zaltavik.shared.mobile.application.tutorial

import com.zaltavik.models.authentification.AuthenticatedUser
import com.zaltavik.models.graphics.Color
import com.zaltavik.shared.analytics.AnalyticsManager
import com.zaltavik.shared.authentication.AuthenticationManager
import com.zaltavik.shared.mobile.application.resource.OpeningTutorialResources
import com.zaltavik.shared.navigation.NavigationManager

import kotlinx.serialization.Serializable

@Serializable
open class OpeningTutorial : BaseTutorial(), BaseTutorial.BaseTutorialListener {

    //region Companion
    companion object {
        /**
         * These are positions in the list from buildPages. Changing the order of the add calls
         * there means changing these values to match.
         */
        const val WELCOME_PAGE_INDEX = 0
        const val OFFLINE_PAGE_INDEX = 1
        const val ONDAGO_PLUS_PAGE_INDEX = 2
        const val FOLLOW_US_PAGE_INDEX = 3
    }
    //endregion

    //region Init
    init {
        // Sets the styling fields inherited from BaseTutorial when the object is constructed.
        tintColor = Color.WHITE
        backgroundColor = Color("#008eab")
        backgroundImage = OpeningTutorialResources.OPENING_TUTORIAL_BACKGROUND
    }
    //endregion

    //region Private functions
    override fun buildPages(user: AuthenticatedUser?): List<TutorialPage> {
        val pages: MutableList<TutorialPage> = mutableListOf()

        // The add order fixes each page's index, for example the welcome page at 0 and the
        // follow-us page at 3.
        pages.add(buildWelcomePage(user))
        pages.add(buildOfflinePage())
        pages.add(buildOndagoPlusPage())
        pages.add(buildFollowUsPage())

        return pages
    }

    /**
     * This is kept separate from buildPages so that the listener methods can rebuild just this
     * page for the current user.
     */
    private fun buildWelcomePage(user: AuthenticatedUser?): TutorialPage {
        return TutorialPage().apply {
            mainImage = OpeningTutorialResources.WELCOME_PAGE_MAIN_IMAGE
            stepImage = OpeningTutorialResources.WELCOME_PAGE_STEP_IMAGE
            title = OpeningTutorialResources.WELCOME_PAGE_TITLE
            description = OpeningTutorialResources.WELCOME_PAGE_DESCRIPTION
            // The connect button label is set only for a missing or anonymous user, so a signed-in
            // user sees the page without it.
            if (user == null || user.isAnonymous) {
                actionButtonLabel = OpeningTutorialResources.WELCOME_PAGE_ACTION_BUTTON
            }
        }
    }

    private fun buildOfflinePage(): TutorialPage {
        // The offline page sets no main image and no action button label.
        return TutorialPage().apply {
            stepImage = OpeningTutorialResources.WORKS_OFFLINE_STEP_IMAGE
            title = OpeningTutorialResources.WORKS_OFFLINE_TITLE
            description = OpeningTutorialResources.WORKS_OFFLINE_DESCRIPTION
        }
    }

    private fun buildOndagoPlusPage(): TutorialPage {
        return TutorialPage().apply {
            stepImage = OpeningTutorialResources.ONDAGO_PLUS_STEP_IMAGE
            title = OpeningTutorialResources.ONDAGO_PLUS_TITLE
            description = OpeningTutorialResources.ONDAGO_PLUS_DESCRIPTION
            actionButtonLabel = OpeningTutorialResources.ONDAGO_PLUS_ACTION_BUTTON
        }
    }

    private fun buildFollowUsPage(): TutorialPage {
        return TutorialPage().apply {
            title = OpeningTutorialResources.FOLLOW_US_TITLE
            description = OpeningTutorialResources.FOLLOW_US_DESCRIPTION
            actionButtonLabel = OpeningTutorialResources.FOLLOW_US_ACTION_BUTTON
            rightActionButtonImage = OpeningTutorialResources.FOLLOW_US_FACEBOOK_BUTTON
        }
    }
    //endregion

    //region Listener
    override fun handleMainActionButtonTouched(pageIndex: Int, navigationManager: NavigationManager, analyticsManager: AnalyticsManager, authenticationManager: AuthenticationManager) {
        // Indexes with no branch here, such as the offline page, are ignored.
        when (pageIndex) {
            WELCOME_PAGE_INDEX -> {
                // The callback ignores its result and reads the user again from
                // authenticationManager, so the welcome page is rebuilt whatever the login
                // outcome. The analytics event below is logged as soon as navigateToUserLogin
                // returns, apart from the callback.
                navigationManager.navigateToUserLogin(false, object : NavigationManager.NavigationManagerCallback<Boolean> {
                    override fun handleNavigateBack(result: Boolean?) {
                        val user = authenticationManager.authenticatedUser
                        val page = buildWelcomePage(user)
                        refreshCurrentPage(page)
                    }
                })
                analyticsManager.logOpeningTutorial("welcomePageConnectTouched")
            }
            ONDAGO_PLUS_PAGE_INDEX -> {
                navigationManager.navigateToSubscribeToPro()
                analyticsManager.logOpeningTutorial("ondagoPlusLearnMoreTouched")
            }
            FOLLOW_US_PAGE_INDEX -> {
                navigationManager.navigateToSubscribeToOurNewsletter()
                analyticsManager.logOpeningTutorial("followUsNewsletterTouched")
            }
        }
    }

    override fun handleLeftActionButtonTouched(pageIndex: Int, navigationManager: NavigationManager, analyticsManager: AnalyticsManager) {
        // Only the follow-us page reacts to this button, and every other index does nothing.
        if (pageIndex == FOLLOW_US_PAGE_INDEX) {
            navigationManager.navigateToOndagoTwitterPage()
            analyticsManager.logOpeningTutorial("followUsTwitterTouched")
        }
    }

    override fun handleRightActionButtonTouched(pageIndex: Int, navigationManager: NavigationManager, analyticsManager: AnalyticsManager) {
        if (pageIndex == FOLLOW_US_PAGE_INDEX) {
            navigationManager.navigateToOndagoFacebookPage()
            analyticsManager.logOpeningTutorial("followUsFacebookTouched")
        }
    }

    override fun handlePageChanged(pageIndex: Int, navigationManager: NavigationManager, analyticsManager: AnalyticsManager, authenticationManager: AuthenticationManager) {
        when(pageIndex) {
            // Rebuilding on each display keeps the action button in step with the current sign-in
            // state, because the list cached by getPages is never rebuilt.
            WELCOME_PAGE_INDEX -> {
                val user = authenticationManager.authenticatedUser
                val page = buildWelcomePage(user)
                refreshCurrentPage(page)
                analyticsManager.logOpeningTutorial("welcomePageDisplayed")
            }
            OFFLINE_PAGE_INDEX -> analyticsManager.logOpeningTutorial("offlinePageDisplayed")
            ONDAGO_PLUS_PAGE_INDEX -> analyticsManager.logOpeningTutorial("ondagoPlusPageDisplayed")
            FOLLOW_US_PAGE_INDEX -> analyticsManager.logOpeningTutorial("followUsPageDisplayed")
        }
    }

    override fun handleClosed(usingSkipButton: Boolean, navigationManager: NavigationManager, analyticsManager: AnalyticsManager) {
        // Only the logged event name differs between the two cases, and closing triggers no
        // navigation.
        if (usingSkipButton) {
            analyticsManager.logOpeningTutorial("closeUsingSkipButton")
        } else {
            analyticsManager.logOpeningTutorial("closeUsingCloseButton")
        }
    }
    //endregion

}
