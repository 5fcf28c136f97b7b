/*
 * Hosts a screen: onCreate inflates the layout, registers each native control with the control
 * manager under its view id, then creates a ScreenController with this activity as its view and
 * runs setup(false). The controller reaches controls through the overriding accessors, which look
 * them up by the same ids, so an id changed in one place must change in the other.
 */
package com.zaltavik.shared.mobile.screen

import android.os.Bundle

import com.zaltavik.shared.mobile.R
import com.zaltavik.shared.mobile.engine.activity.ActivityEx
import com.zaltavik.shared.mobile.screen.controller.ScreenController
import com.zaltavik.shared.mobile.ui.control.NativeControlImplManager

class ScreenActivity : ActivityEx(), ScreenController.ScreenControllerView {

    companion object {
        /**
         * Intent extra key for the provider URL; getStringExtra returns null when the extra is
         * absent, and that null is passed to the controller as is.
         */
        const val PARAM_PROVIDER_URL: String = "providerUrl"
    }

    val controlManager: NativeControlImplManager = NativeControlImplManager()
    var screenController: ScreenController? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_screen)

        // adding controls
        controlManager.addControl(R.id.screen_top_bar, findViewById(R.id.screen_top_bar))

        // The search control combines three views under one id; the !! assertions throw at startup
        // if the layout lacks any of them.
        controlManager.addSearchControl(R.id.screen_search_bar, findViewById(R.id.search_container)!!, findViewById(R.id.screen_search_bar)!!, findViewById(R.id.screen_search_bar_text_area)!!)
        controlManager.addPageContainerControl(R.id.screen_page_container, findViewById(R.id.screen_page_container))
        controlManager.addControl(R.id.screen_navigation_view, findViewById(R.id.screen_navigation_view))

        controlManager.addControl(R.id.screen_loading_indicator, findViewById(R.id.screen_loading_indicator))
        controlManager.addControl(R.id.empty_screen_label, findViewById(R.id.empty_screen_label))
        controlManager.addControl(R.id.retry_button, findViewById(R.id.retry_button))

        // Controls are registered first so they exist before the controller is built; isTaskRoot
        // tells it whether this activity is the root of its task.
        screenController =
            ScreenController(this, Dimens(resources, DimensStrategy()), intent.getStringExtra(PARAM_PROVIDER_URL), isTaskRoot)
                .apply { setup(false) }
    }

    override fun topBar() = controlManager.topBarControl(R.id.screen_top_bar)
    override fun searchBar() = controlManager.searchControl(R.id.screen_search_bar)
    override fun page() = controlManager.pageContainerControl(R.id.screen_page_container)
    override fun tabs() = controlManager.navigationControl(R.id.screen_navigation_view)
    override fun loadingIndicator() = controlManager.loadingIndicatorControl(R.id.screen_loading_indicator)
    override fun emptyScreenLabel() = controlManager.labelControl(R.id.empty_screen_label)
    override fun retryButton() = controlManager.buttonControl(R.id.retry_button)
}
