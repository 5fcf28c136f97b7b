/*
 * Builds a fixed four-page opening tutorial and reacts to its events. Page texts come from the
 * application configuration, and bundled resources are used when a configured value is null.
 * buildPages must keep the same page order as the companion index constants, because the event
 * handlers receive only a page index and branch on those constants. Page changes and closing are
 * logged to analytics, and the main button on the last page opens a mail link.
 */
package com.zaltavik.shared.mobile.application.tutorial

import com.zaltavik.models.authentification.AuthenticatedUser
import com.zaltavik.models.graphics.Color
import com.zaltavik.models.resource.TextResource
import com.zaltavik.shared.analytics.AnalyticsManager
import com.zaltavik.shared.authentication.AuthenticationManager
import com.zaltavik.shared.config.ApplicationConfiguration
import com.zaltavik.shared.mobile.application.resource.WhiteLabelOpeningTutorialResources
import com.zaltavik.shared.navigation.NavigationManager

class WhiteLabelOpeningTutorial(private val appConfig: ApplicationConfiguration) : BaseTutorial(), BaseTutorial.BaseTutorialListener {

    /**
     * The user argument is ignored, so every user gets the same list: 0 is welcome, 1 is map, 2 is
     * offline and 3 is questions, matching the companion constants.
     */
    override fun buildPages(user: AuthenticatedUser?): List<TutorialPage> {
        val pages: MutableList<TutorialPage> = ArrayList()
        pages.add(buildWelcomePage())
        pages.add(buildMapPage())
        pages.add(buildOfflinePage())
        pages.add(buildQuestionsCommentsPage())
        return pages
    }

    /**
     * Unlike the other pages, the welcome texts are always wrapped from configuration with no
     * fallback resource. handlePageChanged also calls this builder again.
     */
    private fun buildWelcomePage(): TutorialPage {
        val page: TutorialPage = TutorialPage()
        page.title = TextResource(appConfig.openingTutorialWelcomePageTitle)
        page.description = TextResource(appConfig.openingTutorialWelcomePageDescription)
        return page
    }

    private fun buildMapPage(): TutorialPage {
        val page: TutorialPage = TutorialPage()
        // A configured title wins, and only a null value selects the bundled default. The
        // description below follows the same rule.
        if (appConfig.openingTutorialMapPageTitle != null) {
            page.title = TextResource(appConfig.openingTutorialMapPageTitle)
        } else {
            page.title = WhiteLabelOpeningTutorialResources.MAP_PAGE_TITLE
        }
        if (appConfig.openingTutorialMapPageDescription != null) {
            page.description = TextResource(appConfig.openingTutorialMapPageDescription)
        } else {
            page.description = WhiteLabelOpeningTutorialResources.MAP_PAGE_DESCRIPTION
        }
        return page
    }

    private fun buildOfflinePage(): TutorialPage {
        val page: TutorialPage = TutorialPage()
        // The offline page is the only one with a step image, and it is set whatever the
        // configuration holds.
        page.stepImage = WhiteLabelOpeningTutorialResources.WORKS_OFFLINE_STEP_IMAGE
        if (appConfig.openingTutorialWorksOffilePageTitle != null) {
            page.title = TextResource(appConfig.openingTutorialWorksOffilePageTitle)
        } else {
            page.title = WhiteLabelOpeningTutorialResources.WORKS_OFFLINE_TITLE
        }
        if (appConfig.openingTutorialWorksOfflinePageDescription != null) {
            page.description = TextResource(appConfig.openingTutorialWorksOfflinePageDescription)
        } else {
            page.description = WhiteLabelOpeningTutorialResources.WORKS_OFFLINE_DESCRIPTION
        }
        return page
    }

    private fun buildQuestionsCommentsPage(): TutorialPage {
        val page: TutorialPage = TutorialPage()
        // The button label is always the bundled one; only the title and description on this page
        // can be configured.
        page.actionButtonLabel = WhiteLabelOpeningTutorialResources.QUESTIONS_COMMENTS_PAGE_ACTION_BUTTON
        if (appConfig.openingTutorialQuestionsPageTitle != null) {
            page.title = TextResource(appConfig.openingTutorialQuestionsPageTitle)
        } else {
            page.title = WhiteLabelOpeningTutorialResources.QUESTIONS_COMMENTS_PAGE_TITLE
        }
        if (appConfig.openingTutorialQuestionsPageDescription != null) {
            page.description = TextResource(appConfig.openingTutorialQuestionsPageDescription)
        } else {
            page.description = WhiteLabelOpeningTutorialResources.QUESTIONS_COMMENTS_PAGE_DESCRIPTION
        }
        return page
    }

    override fun handleRightActionButtonTouched(pageIndex: Int, navigationManager: NavigationManager, analyticsManager: AnalyticsManager) {
    }

    override fun handleLeftActionButtonTouched(pageIndex: Int, navigationManager: NavigationManager, analyticsManager: AnalyticsManager) {
    }

    override fun handleMainActionButtonTouched(pageIndex: Int, navigationManager: NavigationManager, analyticsManager: AnalyticsManager, authenticationManager: AuthenticationManager) {
        // Touches on any other page are ignored. The URL is "mailto:" followed directly by the
        // configured support address.
        if (pageIndex == QUESTIONS_COMMENTS_PAGE_INDEX) {
            navigationManager.navigateToURL("mailto:" + appConfig.vendorSupportEmail, true)
        }
    }

    override fun handlePageChanged(pageIndex: Int, navigationManager: NavigationManager, analyticsManager: AnalyticsManager, authenticationManager: AuthenticationManager) {
        // Each known index logs one event; indexes outside 0 to 3 match no branch and do nothing.
        when (pageIndex) {
            OFFLINE_PAGE_INDEX -> {
                analyticsManager.logOpeningTutorial("offlinePageDisplayed")
            }
            MAP_PAGE_INDEX -> {
                analyticsManager.logOpeningTutorial("mapPageDisplayed")
            }
            QUESTIONS_COMMENTS_PAGE_INDEX -> {
                analyticsManager.logOpeningTutorial("questionsCommentsPageDisplayed")
            }
            WELCOME_PAGE_INDEX -> {
                // Returning to the first page rebuilds it from the current configuration and
                // passes it to refreshCurrentPage before logging. No other page is rebuilt here.
                refreshCurrentPage(buildWelcomePage())
                analyticsManager.logOpeningTutorial("welcomePageDisplayed")
            }
        }
    }

    override fun handleClosed(usingSkipButton: Boolean, navigationManager: NavigationManager, analyticsManager: AnalyticsManager) {
        if (usingSkipButton) {
            analyticsManager.logOpeningTutorial("closeUsingSkipButton")
        } else {
            analyticsManager.logOpeningTutorial("closeUsingCloseButton")
        }
    }

    companion object {
        /**
         * Each value must equal its page's position in buildPages. Reordering one without the
         * other sends the analytics events and the mail action to the wrong page.
         */
        const val WELCOME_PAGE_INDEX: Int = 0
        const val MAP_PAGE_INDEX: Int = 1
        const val OFFLINE_PAGE_INDEX: Int = 2
        const val QUESTIONS_COMMENTS_PAGE_INDEX: Int = 3
    }

    /**
     * Sets the inherited appearance fields once at construction; the background color is parsed
     * from a hex string.
     */
    init {
        tintColor = Color.WHITE
        backgroundColor = Color("#008eab")
        backgroundImage = WhiteLabelOpeningTutorialResources.OPENING_TUTORIAL_BACKGROUND
    }
}
