package com.zaltavik.shared.navigation

/**
 * This class is used to navigate inside the application. You will need to implement this interface when building an app to fit your needs.
 */
abstract class NavigationManager {

    /**
     * Handed to navigation calls that later return a result, such as navigateToUserLogin with
     * Boolean; the type parameter fixes what that flow hands back.
     */
    interface NavigationManagerCallback<RESULT_TYPE>  {
        /**
         * The result may be null, so implementations must cope with a flow that ends without a
         * value. navigateBack takes Any?, so nothing at compile time ties its argument to
         * RESULT_TYPE.
         */
        fun handleNavigateBack(result: RESULT_TYPE?)
    }

    /**
     * Will redirect to the URL to display it.
     * @param url The URL to display.
     * @param externalBrowser Whether or not to open the URL outside the app.
     */
    abstract fun navigateToURL(url: String, externalBrowser: Boolean)

    /**
     * Will redirect to the given deep link.
     * @param deepLink The URL to display. You will need to define and parse the deep link content yourself.
     * @param fromRoot Whether the navigation starts from the root.
     */
    abstract fun navigateTo(deepLink: String, fromRoot: Boolean)

    /**
     * Will redirect to the startup screen.
     */

    abstract fun navigateToStartup(deepLink: String?, forceInstallation: Boolean, backFromTutorial: Boolean)


    /**
     * Will redirect to Facebook application page.
     */
    abstract fun navigateToOndagoFacebookPage()

    /**
     * Will redirect to Twitter application page.
     */
    abstract fun navigateToOndagoTwitterPage()

    /**
     * Will redirect to the user subscription page.
     */
    abstract fun navigateToSubscribeToPro()

    /**
     * Will redirect to the newsletter subscription.
     */
    abstract fun navigateToSubscribeToOurNewsletter()

    /**
     * Will redirect to the user login to access the application.
     * @param skipInsteadOfCancel Whether the login screen offers to skip instead of cancel.
     * @param callback A callback that will be called when navigation is completed.
     */
    abstract fun navigateToUserLogin(skipInsteadOfCancel: Boolean, callback: NavigationManagerCallback<Boolean>?)

    /**
     * Will redirect to the permissions screen.
     */
    abstract fun navigateToApplicationPermissions()

    /**
     * Will redirect to the catalog settings screen.
     */
    abstract fun navigateToOndagoCatalogSettings()

    /**
     * Will navigate back to the page that launched the navigation flow.
     * @param result The result of the page where the navigation flow started.
     */
    abstract fun navigateBack(result: Any?)
}
