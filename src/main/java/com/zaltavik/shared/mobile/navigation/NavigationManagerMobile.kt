/*
 * Implements the shared NavigationManager for mobile by passing each override straight to the
 * NavigationSystem it was built with. It also checks deep links: the parsing goes to
 * DeepLinkingParser, and the accepted prefixes, the transformer and the base domain come from
 * EngineMobile.applicationConfiguration. Back navigation and its result go through
 * NavigationSystem.navigateBack. That method can hold the request until an activity is current, so
 * the effect is not always immediate.
 */
package com.zaltavik.shared.mobile.navigation

import com.zaltavik.models.navigation.DeepLinkInfo
import com.zaltavik.shared.mobile.engine.EngineMobile
import com.zaltavik.shared.navigation.DeepLinkingParser
import com.zaltavik.shared.navigation.NavigationManager

class NavigationManagerMobile(val navigationSystem: NavigationSystem) : NavigationManager() {
    override fun navigateToApplicationPermissions() {
        navigationSystem.navigateToApplicationPermissions()
    }

    /**
     * The callback, possibly null, is passed on unchanged for the login flow to report a Boolean
     * outcome.
     */
    override fun navigateToUserLogin(skipInsteadOfCancel: Boolean, callback: NavigationManager.NavigationManagerCallback<Boolean>?) {
        navigationSystem.navigateToUserLogin(skipInsteadOfCancel, callback)
    }

    override fun navigateToOndagoTwitterPage() {
        navigationSystem.navigateToOndagoTwitterPage()
    }

    override fun navigateToOndagoFacebookPage() {
        navigationSystem.navigateToOndagoFacebookPage()
    }

    override fun navigateToOndagoCatalogSettings() {
        navigationSystem.navigateToOndagoCatalogSettings()
    }

    override fun navigateToSubscribeToPro() {
        navigationSystem.navigateToSubscribeToPro()
    }

    override fun navigateTo(deepLink: String, fromRoot: Boolean) {
        navigationSystem.navigateTo(deepLink, fromRoot)
    }

    override fun navigateToURL(url: String, externalBrowser: Boolean) {
        navigationSystem.navigateToURL(url, externalBrowser)
    }

    override fun navigateToStartup(deepLink: String?, forceInstallation: Boolean, backFromTutorial: Boolean) {
        navigationSystem.navigateToStartup(deepLink, forceInstallation, backFromTutorial)
    }

    override fun navigateBack(result: Any?) {
        navigationSystem.navigateBack(result)
    }

    /**
     * A null URL is rejected without parsing; otherwise the answer is the isValid flag of the full
     * analysis.
     */
    fun isDeepLink(url: String?): Boolean {
        return (url != null) && analyzeDeepLink(url).isValid
    }

    /**
     * The configuration is read on every call, not cached here, so each parse uses the values
     * current at that moment.
     */
    fun analyzeDeepLink(deepLink: String): DeepLinkInfo {
        return DeepLinkingParser.parse(
            deepLink,
            EngineMobile.applicationConfiguration.supportedDeepLinkPrefixes,
            EngineMobile.applicationConfiguration.deepLinkingTransformer,
            EngineMobile.applicationConfiguration.baseAppDomain
        )
    }

    override fun navigateToSubscribeToOurNewsletter() {
        navigationSystem.navigateToSubscribeToOurNewsletter()
    }
}
