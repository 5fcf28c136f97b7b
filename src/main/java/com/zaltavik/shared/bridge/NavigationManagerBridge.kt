package com.zaltavik.shared.bridge

import com.zaltavik.shared.navigation.NavigationManager

/**
 * A NavigationManagerBridge is a bridge used to perform navigation using the platform specific
 * system.
 */
interface NavigationManagerBridge {
    /**
     * This navigation method is used to navigate back to the previous screen.
     */
    fun navigateBack(result: Any?)

    /**
     * This navigation method executes calls to the router based on the deep link passed.
     *
     * @param deepLink The deeplink of the screen to navigate to.
     * @param fromRoot Whether to navigate from root or on top of the backstack.
     */
    fun navigateTo(deepLink: String, fromRoot: Boolean)

    /**
     * This navigation method executes at the application initialization and will navigate directly
     * to the correct scene.
     *
     * @param deepLink The deeplink to navigate to.
     * @param forceInstallation Whether to force installation or not.
     * @param backFromTutorial Whether the navigation comes back from the tutorial.
     */
    fun navigateToStartup(deepLink: String?, forceInstallation: Boolean, backFromTutorial: Boolean)

    /**
     * Navigate to a specific url, either inside the application or in an external browser.
     *
     * @param url the URL to navigate to
     * @param externalBrowser Whether to open an external browser or use a web view
     */
    fun navigateToURL(url: String, externalBrowser: Boolean)

    /**
     * Navigates to the login page in the application. On navigating back the callback should be
     * call with true on success, false otherwise.
     *
     * @param skipInsteadOfCancel Whether the login offers to skip instead of cancel
     * @param callback A callback handling the action after logging in is completed.
     */
    fun navigateToUserLogin(
        skipInsteadOfCancel: Boolean,
        callback: NavigationManager.NavigationManagerCallback<Boolean>?
    )

    /**
     * Navigates to the permissions of the application in the system's settings.
     */
    fun navigateToApplicationPermissions()

    /**
     * Navigates to the Ondago catalog settings.
     */
    fun navigateToOndagoCatalogSettings()

    /**
     * Navigates to the Ondago subscription view.
     */
    fun navigateToSubscribeToPro()

    /**
     * Navigates to the Ondago news letters subscription view.
     */
    fun navigateToSubscribeToOurNewsletter()

    /**
     * Navigates to the Ondago Facebook page.
     */
    fun navigateToOndagoFacebookPage()

    /**
     * Navigates to the Ondago Twitter page.
     */
    fun navigateToOndagoTwitterPage()
}
