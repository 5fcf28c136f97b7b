/*
 * Implements the shared navigation bridge by forwarding each call, with its arguments unchanged,
 * to the navigation manager of the application's engine. The manager is looked up through
 * OndagoApplication.sharedInstance() on every call rather than held in a field, so the class keeps
 * no state of its own and the application instance must exist before any method runs.
 */
package com.zaltavik.ondago.bridge

import com.zaltavik.ondago.OndagoApplication
import com.zaltavik.shared.bridge.NavigationManagerBridge
import com.zaltavik.shared.navigation.NavigationManager

class NavigationManagerBridgeImpl : NavigationManagerBridge {
    override fun navigateToOndagoCatalogSettings() {
        OndagoApplication.sharedInstance().engine.navigationManager().navigateToOndagoCatalogSettings()
    }

    override fun navigateTo(deepLink: String, fromRoot: Boolean) {
        OndagoApplication.sharedInstance().engine.navigationManager().navigateTo(deepLink, fromRoot)
    }

    override fun navigateBack(result: Any?) {
        OndagoApplication.sharedInstance().engine.navigationManager().navigateBack(result)
    }

    override fun navigateToURL(url: String, externalBrowser: Boolean) {
        OndagoApplication.sharedInstance().engine.navigationManager().navigateToURL(url, externalBrowser)
    }

    /**
     * The login result reaches the caller through handleNavigateBack on the shared callback type;
     * the lambda given to the engine does that adapting, and when callback is null the result is
     * simply dropped.
     */
    override fun navigateToUserLogin(skipInsteadOfCancel: Boolean, callback: NavigationManager.NavigationManagerCallback<Boolean>?) {
        OndagoApplication.sharedInstance().engine.navigationManager().navigateToUserLogin(skipInsteadOfCancel) {
            callback?.handleNavigateBack(it)
        }
    }

    override fun navigateToSubscribeToOurNewsletter() {
        OndagoApplication.sharedInstance().engine.navigationManager().navigateToSubscribeToOurNewsletter()
    }

    override fun navigateToOndagoTwitterPage() {
        OndagoApplication.sharedInstance().engine.navigationManager().navigateToOndagoTwitterPage()
    }

    override fun navigateToOndagoFacebookPage() {
        OndagoApplication.sharedInstance().engine.navigationManager().navigateToOndagoFacebookPage()
    }

    /**
     * deepLink may be null here and is passed through as it is.
     */
    override fun navigateToStartup(deepLink: String?, forceInstallation: Boolean, backFromTutorial: Boolean) {
        OndagoApplication.sharedInstance().engine.navigationManager().navigateToStartup(deepLink, forceInstallation, backFromTutorial)
    }

    override fun navigateToSubscribeToPro() {
        OndagoApplication.sharedInstance().engine.navigationManager().navigateToSubscribeToPro()
    }

    override fun navigateToApplicationPermissions() {
        OndagoApplication.sharedInstance().engine.navigationManager().navigateToApplicationPermissions()
    }
}
