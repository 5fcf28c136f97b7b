/*
 * Picks a tutorial implementation from the launching intent and relays page and button events from
 * the tutorial screen to it. Each relayed event also carries the engine's navigation and analytics
 * managers, and main-button and page-change events add the authentication manager. getListener
 * registers the activity itself as the receiver of these events. The relay only reaches the
 * tutorial when that tutorial also implements BaseTutorialListener; otherwise each handler does
 * nothing.
 */
package com.zaltavik.shared.mobile.application.base.tutorial

import android.os.Bundle
import com.zaltavik.shared.analytics.AnalyticsManager
import com.zaltavik.shared.mobile.application.base.tutorial.BaseTutorialActivity.TutorialActivityListener
import com.zaltavik.shared.mobile.application.tutorial.BaseTutorial
import com.zaltavik.shared.mobile.application.tutorial.BaseTutorial.BaseTutorialListener
import com.zaltavik.shared.mobile.application.tutorial.OpeningTutorial
import com.zaltavik.shared.mobile.application.tutorial.WhiteLabelOpeningTutorial
import com.zaltavik.shared.mobile.engine.EngineMobile
import com.zaltavik.shared.navigation.NavigationManager

class TutorialActivity : BaseTutorialActivity(), TutorialActivityListener {
	private var tutorial: BaseTutorial? = null
	private var listener: BaseTutorialListener? = null

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)

		// Only the exact extra value "opening" selects OpeningTutorial. Any other value, or a
		// missing extra, falls back to WhiteLabelOpeningTutorial built from the application
		// configuration.
		val tutorial = intent.getStringExtra(PARAM_TUTORIAL)
		this.tutorial = if (tutorial == "opening") {
			OpeningTutorial()
		} else {
			WhiteLabelOpeningTutorial(EngineMobile.applicationConfiguration)
		}

		// listener stays null when the chosen tutorial does not implement BaseTutorialListener,
		// which turns every forwarding handler below into a no-op.
		if (this.tutorial is BaseTutorialListener) {
			this.listener = this.tutorial as BaseTutorialListener?
		}
	}

	/**
	 * Setup completion needs no action here, and the delegate is not kept.
	 */
	override fun handleSetupCompleted(delegate: TutorialDelegate) {
	}

	override fun handleMainActionButtonTouched(pageIndex: Int) {
		if (listener != null) {
			// Here and in the other handlers, the casts throw ClassCastException if the engine
			// managers are not of these types.
			listener!!.handleMainActionButtonTouched(
				pageIndex,
				EngineMobile.navigationManager as NavigationManager,
				EngineMobile.analyticsManager as AnalyticsManager,
				EngineMobile.authenticationManager
			)
		}
	}

	override fun handleLeftActionButtonTouched(pageIndex: Int) {
		if (listener != null) {
			listener!!.handleLeftActionButtonTouched(
				pageIndex,
				EngineMobile.navigationManager as NavigationManager,
				EngineMobile.analyticsManager as AnalyticsManager
			)
		}
	}

	override fun handleRightActionButtonTouched(pageIndex: Int) {
		if (listener != null) {
			listener!!.handleRightActionButtonTouched(
				pageIndex,
				EngineMobile.navigationManager as NavigationManager,
				EngineMobile.analyticsManager as AnalyticsManager
			)
		}
	}

	override fun handlePageChanged(pageIndex: Int) {
		if (listener != null) {
			listener!!.handlePageChanged(
				pageIndex,
				EngineMobile.navigationManager as NavigationManager,
				EngineMobile.analyticsManager as AnalyticsManager,
				EngineMobile.authenticationManager
			)
		}
	}

	override fun handleClosed(usingSkipButton: Boolean) {
		if (listener != null) {
			listener!!.handleClosed(
				usingSkipButton,
				EngineMobile.navigationManager as NavigationManager,
				EngineMobile.analyticsManager as AnalyticsManager
			)
		}
	}

	override fun getListener(): TutorialActivityListener? {
		return this
	}

	companion object {
		const val PARAM_TUTORIAL = "tutorial"
	}
}
