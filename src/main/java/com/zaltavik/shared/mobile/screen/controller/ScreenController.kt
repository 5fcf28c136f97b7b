/*
 * Loads a screen definition from providerUrl and shows it as tabbed pages, building one
 * PageController per navigation tab and placing its view in the page container. The flow runs
 * setup, then ScreenService.loadCustomScreen, ScreenConverter, navigateTo, and finally setupPage,
 * either straight from a cached controller or through setupPageFromScratch and PageBuilder, which
 * may first run an ON_CREATE workflow. The screen, the pageControllers and pageSearches maps keyed
 * by tab id, and intendedTabId are shared by all of these steps. Search bar input waits
 * DEFAULT_DELAY_MILLIS_FOR_SEARCH, then goes through updateFilters to the current tab's
 * controller. Failures end in handleError, whose retry button calls setup(true).
 */
package com.zaltavik.shared.mobile.screen.controller

import com.zaltavik.models.async.AsyncTask
import com.zaltavik.models.error.OndagoError
import com.zaltavik.models.resource.TextResource
import com.zaltavik.models.utils.executeOnce
import com.zaltavik.shared.mobile.engine.EngineMobile
import com.zaltavik.shared.mobile.screen.Dimens
import com.zaltavik.shared.mobile.screen.PageBuilder
import com.zaltavik.shared.mobile.screen.PageView
import com.zaltavik.shared.mobile.screen.searchInteraction
import com.zaltavik.shared.mobile.screen.searchWorkflow
import com.zaltavik.shared.mobile.ui.control.ButtonControl
import com.zaltavik.shared.mobile.ui.control.LabelControl
import com.zaltavik.shared.mobile.ui.control.LoadingIndicatorControl
import com.zaltavik.shared.mobile.ui.control.NavigationControl
import com.zaltavik.shared.mobile.ui.control.PageContainerControl
import com.zaltavik.shared.mobile.ui.control.SearchControl
import com.zaltavik.shared.mobile.ui.control.TopBarControl
import com.zaltavik.shared.mobile.ui.control.event.OnKeyboardActionButtonPressedListener
import com.zaltavik.shared.mobile.ui.control.event.OnValueChangedListener
import com.zaltavik.shared.screen.NavigationTab
import com.zaltavik.shared.screen.Screen
import com.zaltavik.shared.screen.ScreenResources
import com.zaltavik.shared.screen.converter.ScreenConverter
import com.zaltavik.shared.screen.definition.Interaction
import com.zaltavik.shared.screen.page.Page
import com.zaltavik.shared.screen.page.ScrollablePage
import com.zaltavik.shared.service.ScreenService
import com.zaltavik.shared.system.Engine
import com.zaltavik.shared.workflow.Workflow
import com.zaltavik.shared.workflow.action.FailWorkflowAction
import java.util.LinkedHashMap

/**
 * Every view access goes through the nullable accessors of ScreenControllerView, so each UI step
 * is skipped when its control is absent; isRoot decides whether the tab bar is shown and is passed
 * to the top bar.
 */
class ScreenController(
        private val view: ScreenControllerView,
        private val dimens: Dimens,
        private val providerUrl: String?,
        private val isRoot: Boolean
) {
    /**
     * Pending delayed task for the latest search bar value; it is marked completed when a newer
     * value arrives, so its doExecute guard skips it.
     */
    private var keyboardInputTask: AsyncTask? = null
    /**
     * Written by the keyboard task and by updateFilters. The search task reads this field when it
     * runs, instead of capturing an argument, so keywords stored while that task is still pending
     * are the ones it filters with.
     */
    private var latestSearchKeywords: String? = null
    /**
     * Stays null until a loaded map has been converted; navigateTo, setupPageFromScratch and
     * retrieveNavigationTabOnStartup read it.
     */
    private var screen: Screen? = null
    private var searchTask: AsyncTask? = null
    /**
     * Assigned first thing in navigateTo. The search bar listeners and the tab selection listener
     * are only added after the first navigateTo call, so it is always set before they read it.
     */
    private lateinit var intendedTabId: String
    /**
     * Controllers cached by tab id. An entry is added when PageBuilder finishes and removed on
     * NO_CACHE navigation or on a pull-to-refresh reload.
     */
    private var pageControllers: MutableMap<String, PageController>
    /**
     * Search text remembered per tab id. It is passed as defaultSearch to PageBuilder and put back
     * into the search bar by setupPage.
     */
    private var pageSearches: MutableMap<String, String>
    /**
     * Attached to the page container while a search value is present; the first touch drops search
     * bar focus and detaches the listener, so it fires once per attachment.
     */
    private val pageContainerControl = object : PageContainerControl.PageOnTouchListener {
        override fun onTouch() {
            view.searchBar()?.setFocus(false)
            view.page()?.setOnTouchListener(null)
        }
    }

    init {
        pageControllers = LinkedHashMap()
        pageSearches = LinkedHashMap()
    }

    /**
     * Resolves the friendly name through the resource manager and falls back to the raw
     * applicationName when that lookup returns null.
     */
    private fun getApplicationName(): String? {
        return Engine.instance().resourceManager.getString(
            Engine.instance().applicationConfiguration.userFriendlyApplicationName
        ) ?: Engine.instance().applicationConfiguration.applicationName
    }

    /**
     * Puts the loading indicator, empty label, search bar and retry button back to their starting
     * state, then loads the screen. It runs again from the retry button and when an ON_CREATE
     * workflow completes unsuccessfully, both times with forceReload true.
     */
    fun setup(forceReload: Boolean) {
        view.loadingIndicator()?.show(false)
        view.emptyScreenLabel()?.hide(false)
        view.searchBar()?.hide(false)
        view.retryButton()?.hide(false)


        view.retryButton()?.setTitle(
                Engine.instance().resourceManager.getString(ScreenResources.RETRY_BUTTON)
        )

        // A retry re-runs this whole method with forceReload true.
        view.retryButton()?.setClickListener(object : ButtonControl.OnClickListener {
            override fun onClick(button: ButtonControl) {
                setup(true)
            }
        })

        // With a null providerUrl nothing is loaded and the loading indicator stays shown.
        if (providerUrl != null) {
            ScreenService.loadCustomScreen(url = providerUrl,
                    forceReload = forceReload).then {
                // There are three failure paths: a null map shows the network message, a
                // conversion giving null shows the corrupted-screen message, and a load error
                // shows the network message. Each one also sets up the top bar with no tab, so the
                // application name becomes its title.
                it?.let { map ->
                    screen = ScreenConverter().convert(map)

                    screen?.let { localScreen ->
                        val targetTab = retrieveNavigationTabOnStartup()

                        // The tab bar is configured only once the first page navigation completes,
                        // and setupPage runs that callback before the page controller's own setup.
                        navigateTo(targetTab, forceReload, object : OnNavigationCompletedListener {
                            override fun handleNavigationCompleted() {
                                view.tabs()?.setup(
                                        localScreen.navigationTabs,
                                        targetTab,
                                        EngineMobile.settingsManager.contentDisplayLanguage
                                )

                                view.tabs()?.addOnNavigationItemSelectListener(object : NavigationControl.OnNavigationItemSelectedListener {
                                    override fun onNavigationItemSelected(navigationTabId: String) {
                                        // Re-selecting the tab already being navigated to is
                                        // ignored. Any other tab is logged and opened with the
                                        // forceReload value of this setup call.
                                        if (intendedTabId != navigationTabId) {
                                            EngineMobile.analyticsManager.logScreenTabIsClicked(navigationTabId)
                                            navigateTo(navigationTabId, forceReload, null)
                                        }
                                    }
                                })

                                // The tab bar is shown only when the screen has more than one tab;
                                // with exactly one it is hidden.
                                if (localScreen.navigationTabs.size > 1) {
                                    view.tabs()?.show(false)
                                } else {
                                    view.tabs()?.hide(false)
                                }
                            }
                        })

                        // The keyboard action ends the search on the selected tab, but not while a
                        // switch to another tab is still in progress.
                        view.searchBar()?.addOnKeyboardActionButtonPressedListener(
                                listener = object : OnKeyboardActionButtonPressedListener {
                                    override fun handleActionButtonPressed() {
                                        val navigationTab = view.tabs()?.currentSelectedTab()
                                        if (navigationTab != null) {
                                            if (!isCurrentlyTransitioningToAnotherPage()) {
                                                pageControllers[navigationTab]?.notifySearchIsDone()
                                            }
                                        }
                                    }
                                }
                        )

                        view.searchBar()?.addValueChangedListener(listener = object : OnValueChangedListener {
                            override fun handleValueChanged(value: String?) {
                                val navigationTab = view.tabs()?.currentSelectedTab()
                                if (navigationTab != null) {
                                    if (!isCurrentlyTransitioningToAnotherPage()) {
                                        // hasAdded becomes true only when the value is non-null
                                        // and a page container exists. A null value, or a missing
                                        // container, clears the stored search for the tab, tells
                                        // its controller the search is done, and detaches the
                                        // touch listener.
                                        var hasAdded = false
                                        if (value != null) {
                                            pageSearches[navigationTab] = value
                                            hasAdded = view.page()?.setOnTouchListener(pageContainerControl) != null
                                        }

                                        if (!hasAdded) {
                                            pageSearches.remove(navigationTab)
                                            pageControllers[navigationTab]?.notifySearchIsDone()
                                            view.page()?.setOnTouchListener(null)
                                        }

                                        // Debounce: the previous task is marked completed, so if
                                        // it has not run yet its isCompleted check skips it. For
                                        // example, typing "abc" and then "abcd" within the delay
                                        // leaves only the "abcd" task to act.
                                        keyboardInputTask?.setCompleted(true)
                                        keyboardInputTask = executeOnce(object : AsyncTask() {
                                            override suspend fun doExecute() {
                                                if (!isCompleted) {
                                                    latestSearchKeywords = value
                                                    // Only keywords of three or more characters are
                                                    // logged: "ab" is not, "abc" is. Shorter values
                                                    // still reach updateFilters, which applies the same
                                                    // limit.
                                                    if (latestSearchKeywords == null || latestSearchKeywords!!.isEmpty() || latestSearchKeywords!!.length <= 2) {
                                                        // Empty or too short to search
                                                    } else {
                                                        // Search started
                                                        EngineMobile.analyticsManager.logScreenEngineSearchKeyword(
                                                                latestSearchKeywords)
                                                    }

                                                    // navigationTab was captured when the value changed,
                                                    // so filtering targets the tab that was selected at
                                                    // typing time.
                                                    updateFilters(navigationTab, latestSearchKeywords)
                                                }
                                            }
                                        }, DEFAULT_DELAY_MILLIS_FOR_SEARCH)
                                    }
                                }
                            }
                        })
                        // Ending the let block with Unit keeps its result non-null, so the
                        // following ?: run branch is reached only when conversion gave no screen.
                        Unit
                    } ?: run {
                        handleError(ScreenResources.CORRUPTED_SCREEN)
                        view.topBar()?.setup(
                                navigationTab = null,
                                isRoot = isRoot,
                                rootTitle = getApplicationName()
                        )
                        // Same purpose as above, so the outer ?: run branch is reached only for a
                        // null map.
                        Unit
                    }
                } ?: run {
                    handleError(ScreenResources.CONTENT_NOT_AVAILABLE_CHECK_NETWORK_CONNECTION)
                    view.topBar()?.setup(
                            navigationTab = null,
                            isRoot = isRoot,
                            rootTitle = getApplicationName()
                    )
                }
            }.error {
                handleError(ScreenResources.CONTENT_NOT_AVAILABLE_CHECK_NETWORK_CONNECTION)
                view.topBar()?.setup(
                        navigationTab = null,
                        isRoot = isRoot,
                        rootTitle = getApplicationName()
                )
            }
        }
    }

    /**
     * Null keywords are ignored. When an earlier search task has not completed, the method only
     * stores the keywords and returns, and that task filters with the newest value when it runs.
     * Keywords of two characters or fewer never reach filter: "ab" is skipped and "abc" is
     * filtered.
     */
    private fun updateFilters(navigationTabId: String, searchKeywords: String?) {
        if (searchKeywords != null) {
            latestSearchKeywords = searchKeywords
            if (searchTask != null && !searchTask!!.isCompleted) {
                return
            }

            searchTask = executeOnce(object : AsyncTask() {
                override suspend fun doExecute() {
                    if (latestSearchKeywords == null || latestSearchKeywords!!.isEmpty() || latestSearchKeywords!!.length <= 2) {
                        // Empty or too short to search
                    } else {
                        // Search started
                        val currentPageController = pageControllers[navigationTabId]
                        currentPageController?.filter(latestSearchKeywords)
                    }
                }
            })
        }
    }

    /**
     * intendedTabId is recorded before anything else, so isCurrentlyTransitioningToAnotherPage
     * reports true until the tab bar's selection matches it. Tabs stay disabled and the loading
     * indicator stays visible until setupPage or an error finishes the navigation.
     */
    private fun navigateTo(navigationTabId: String, forceReload: Boolean, onNavigationCompleted: OnNavigationCompletedListener?) {
        intendedTabId = navigationTabId

        view.tabs()?.disable()
        view.page()?.reset()
        view.loadingIndicator()?.show(true)
        view.emptyScreenLabel()?.hide(true)
        view.retryButton()?.hide(true)
        view.topBar()?.setup(
                navigationTab = screen?.navTab(navigationTabId),
                isRoot = isRoot,
                rootTitle = getApplicationName()
        )
        view.searchBar()?.hide(false)

        // The tab bar is shown for root screens and hidden otherwise.
        when(isRoot) {
            true -> {
                view.tabs()?.show(true)
            }
            false -> {
                view.tabs()?.hide(true)
            }
        }

        val currentPageController = pageControllers[navigationTabId]

        if (currentPageController != null) {
            // CACHE reuses the stored controller with forceReload false. NO_CACHE destroys it and
            // rebuilds the page with the caller's forceReload. Any other policy does nothing,
            // which leaves the loading indicator showing and the tabs disabled.
            when (currentPageController.page.cachePolicy) {
                Page.CachePolicyType.CACHE -> {
                    setupPage(
                            pageController = currentPageController,
                            currentSearchOnPage = pageSearches[navigationTabId],
                            forceReload = false,
                            onNavigationCompleted = onNavigationCompleted
                    )
                }

                Page.CachePolicyType.NO_CACHE -> {
                    currentPageController.destroy()
                    pageControllers.remove(navigationTabId)

                    setupPageFromScratch(
                            targetNavigationTab = navigationTabId,
                            forceReload = forceReload,
                            onNavigationCompleted = onNavigationCompleted
                    )
                }

                else -> {
                }
            }
        } else {
            setupPageFromScratch(
                    targetNavigationTab = navigationTabId,
                    forceReload = forceReload,
                    onNavigationCompleted = onNavigationCompleted
            )
        }
    }

    /**
     * A tab id that matches no tab, or a null screen, does nothing further, leaving the loading
     * state as navigateTo set it.
     */
    private fun setupPageFromScratch(targetNavigationTab: String, forceReload: Boolean, onNavigationCompleted: OnNavigationCompletedListener?) {
        view.tabs()?.disable()

        val screen = screen

        if (screen != null) {
            var navigationTab: NavigationTab? = null

            // The loop does not stop at the first match, so if ids repeat, the last matching tab
            // is used.
            for (tab in screen.navigationTabs) {
                if (tab.id == targetNavigationTab) {
                    navigationTab = tab
                }
            }

            if (navigationTab != null) {
                val pageBuilder = PageBuilder()
                pageBuilder.build(
                        navigationTab = navigationTab,
                        dimens = dimens,
                        defaultSearch = pageSearches[targetNavigationTab],
                        forceReload = forceReload
                ).then { pageController ->
                    pageControllers[navigationTab.id] = pageController!!
                    val interaction = searchInteraction(
                            type = Interaction.InteractionType.ON_CREATE,
                            interactions = pageController.page.interactions
                    )
                    // When an ON_CREATE interaction exists, its workflow runs with the interaction
                    // params. Success shows the page, an unsuccessful completion restarts
                    // setup(true), and a failure shows the workflow error. The elvis shows the
                    // same error when no workflow matches or execute yields null.
                    if (interaction != null) {
                        searchWorkflow(
                                interaction = interaction,
                                workflows = pageController.page.workflows
                        )?.execute(
                                context = interaction.params,
                                callback = object : Workflow.WorkflowCallback {
                                    override fun handleCompleted(
                                            successful: Boolean,
                                            failAction: FailWorkflowAction?
                                    ) {
                                        if (successful) {
                                            // A freshly built page is always set up with
                                            // forceReload true.
                                            setupPage(
                                                    pageController = pageController,
                                                    currentSearchOnPage = pageSearches[targetNavigationTab],
                                                    forceReload = true,
                                                    onNavigationCompleted = onNavigationCompleted
                                            )
                                            view.tabs()?.enable()
                                        } else {
                                            setup(true)
                                        }
                                    }

                                    override fun handleFailure(error: OndagoError) {
                                        handleError(ScreenResources.WORKFLOW_ERROR)
                                    }
                                }
                        ) ?: handleError(ScreenResources.WORKFLOW_ERROR)
                    } else {
                        setupPage(
                                pageController = pageController,
                                currentSearchOnPage = pageSearches[targetNavigationTab],
                                forceReload = true,
                                onNavigationCompleted = onNavigationCompleted
                        )
                        view.tabs()?.enable()
                    }
                }.error {
                    // Only this error code maps to the network message; every other build error is
                    // shown as a configuration error.
                    if (it.code == "asset_manager_no_network_connection_no_local_copy") {
                        handleError(ScreenResources.CONTENT_NOT_AVAILABLE_CHECK_NETWORK_CONNECTION)
                    } else {
                        handleError(ScreenResources.CONFIGURATION_ERROR)
                    }
                    view.tabs()?.enable()
                }
            }
        }
    }

    /**
     * Shows the search bar, filled with the tab's stored text, only for searchable scrollable
     * pages. It then inserts the page view, wires pull-to-refresh to reloadPage, and hides the
     * loading indicator at the end.
     */
    private fun setupPage(pageController: PageController, currentSearchOnPage: String?, forceReload: Boolean, onNavigationCompleted: OnNavigationCompletedListener?) {
        view.tabs()?.disable()

        val page = pageController.page

        if (page is ScrollablePage && page.searchable) {
            view.searchBar()?.text = currentSearchOnPage
            view.searchBar()?.show(false)
        }

        view.page()?.setContent(pageController.pageView)

        pageController.pageView.setOnrefreshListener(object : PageView.OnRefreshListener {
            override fun onRefreshListener() {
                reloadPage()
            }
        })

        // The completion callback runs before pageController.setup, so the tab bar is configured
        // before the page content is set up.
        onNavigationCompleted?.handleNavigationCompleted()
        pageController.setup(forceReload)

        view.loadingIndicator()?.forceHide(true)
        view.tabs()?.enable()
    }

    /**
     * Removes the selected tab's controller before navigating, so navigateTo always takes the
     * from-scratch path with forceReload true, whatever the cache policy.
     */
    private fun reloadPage() {
        val currentTabId = view.tabs()?.currentSelectedTab()

        if (currentTabId != null) {
            pageControllers[currentTabId]?.destroy()
            pageControllers.remove(currentTabId)
            navigateTo(currentTabId, true, null)
        }
    }

    /**
     * Returns true when no tab is selected or the selected tab differs from the intended one. For
     * example, with intended "b" and selected still "a", the search input is ignored.
     */
    private fun isCurrentlyTransitioningToAnotherPage(): Boolean {
        val drawerSelectedTab = view.tabs()?.currentSelectedTab()

        var result = true

        if (drawerSelectedTab != null) {
            result = drawerSelectedTab != intendedTabId
        }

        return result
    }

    /**
     * Uses the welcome tab when its id matches a navigation tab, and the first tab otherwise. It
     * needs a non-null screen with at least one tab.
     */
    private fun retrieveNavigationTabOnStartup(): String {
        val welcomeTab = screen?.welcomeTab

        if (welcomeTab != null) {
            val targetTab = screen!!.navTab(welcomeTab)?.id ?: screen!!.navigationTabs[0].id

            if (targetTab != null) {
                return targetTab
            }
        }

        return screen!!.navigationTabs[0].id
    }

    /**
     * Replaces the loading indicator with the message label and the retry button.
     */
    private fun handleError(message: TextResource) {
        view.loadingIndicator()?.forceHide(true)
        view.emptyScreenLabel()?.setText(EngineMobile.resourceManager.getString(message))
        view.emptyScreenLabel()?.show(true)
        view.retryButton()?.show(true)
    }

    /**
     * Called by setupPage once the page view is in place and before the page controller's own
     * setup.
     */
    interface OnNavigationCompletedListener {
        fun handleNavigationCompleted()
    }

    /**
     * Every accessor may return null, and each caller skips its step for a missing control.
     */
    interface ScreenControllerView {
        fun emptyScreenLabel(): LabelControl?
        fun loadingIndicator(): LoadingIndicatorControl?
        fun page(): PageContainerControl?
        fun retryButton(): ButtonControl?
        fun searchBar(): SearchControl?
        fun tabs(): NavigationControl?
        fun topBar(): TopBarControl?
    }

    companion object {
        /**
         * Debounce delay in milliseconds applied to search bar input before the keyboard task
         * runs.
         */
        private const val DEFAULT_DELAY_MILLIS_FOR_SEARCH: Long = 800
    }
}
