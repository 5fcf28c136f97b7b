/*
 * Handles back navigation locally and forwards most other requests to
 * EngineMobile.navigationManagerBridge(). A back request closes the active dialog when there is
 * one. Otherwise it sets a result on the current activity and finishes it, or goes to startup when
 * that activity is the task root. If no activity is current, the request is counted so
 * checkForPendingNavigateBack can replay it later. The app-settings screen is opened directly from
 * the current activity.
 */
package com.zaltavik.shared.mobile.navigation

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.provider.Settings

import androidx.appcompat.app.AlertDialog

import com.zaltavik.shared.mobile.application.ApplicationEx
import com.zaltavik.shared.mobile.application.base.activity.BaseActivity
import com.zaltavik.shared.mobile.engine.EngineMobile
import com.zaltavik.shared.navigation.NavigationManager

import java.io.Serializable

class NavigationSystem {
    /**
     * Number of back requests that arrived while no activity was current and have not been
     * replayed yet.
     */
    private var pendingNavigateBackCount = 0
    /**
     * When non-null, a back request dismisses this dialog instead of leaving the current activity.
     */
    private var activeDialog: AlertDialog? = null
    private var activeDialogCallback: NavigationManager.NavigationManagerCallback<Any?>? = null

    /**
     * The count is lowered before navigateBack runs, so the count stays balanced if there is still
     * no activity: with 2 pending, it drops to 1, then navigateBack raises it back to 2.
     */
    fun checkForPendingNavigateBack(result: Any?) {
        if (pendingNavigateBackCount > 0) {
            pendingNavigateBackCount--
            navigateBack(result)
        }
    }

    fun navigateBack(result: Any?) {
        if (activeDialog != null) {
            if (activeDialogCallback != null) {
                // The listener is installed before dismiss() so it fires for this dismissal; the
                // callback gets only non-null results and is cleared either way.
                activeDialog!!.setOnDismissListener(DialogInterface.OnDismissListener { dialogInterface: DialogInterface? ->
                    if (result != null) {
                        activeDialogCallback!!.handleNavigateBack(result)
                    }
                    activeDialogCallback = null
                })
            }
            activeDialog!!.dismiss()
            // Cleared so the next back request goes to the activity, not to this dialog.
            activeDialog = null
        } else {
            val application = ApplicationEx.sharedInstance()
            val currentActivity: BaseActivity? = application?.currentActivity
            if (currentActivity != null) {
                if (result != null) {
                    val resultIntent = Intent()
                    // A non-null result must be Serializable; otherwise this cast throws
                    // ClassCastException.
                    resultIntent.putExtra("navigateBackResult", result as Serializable?)
                    currentActivity.setResult(Activity.RESULT_OK, resultIntent)
                } else {
                    currentActivity.setResult(Activity.RESULT_OK)
                }

                // The root activity is not finished; navigation restarts at startup with no deep
                // link, no forced installation and backFromTutorial set.
                if (!currentActivity.isTaskRoot) {
                    currentActivity.finish()
                } else {
                    navigateToStartup(null, false, true)
                }
            } else {
                // No activity to act on, so the request is kept for checkForPendingNavigateBack.
                pendingNavigateBackCount += 1
            }
        }
    }

    fun navigateToStartup(deepLink: String?, forceInstallation: Boolean, backFromTutorial: Boolean) {
        // Startup is always handled by the engine bridge, including the task-root case of
        // navigateBack.
        EngineMobile.navigationManagerBridge().navigateToStartup(deepLink, forceInstallation, backFromTutorial)
    }

    fun navigateToApplicationPermissions() {
        val application = ApplicationEx.sharedInstance()
        val currentActivity: BaseActivity? = application?.currentActivity
        // Without a current activity nothing is opened and the call is silently dropped.
        if (currentActivity != null) {
            val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
            // A "package" URI with this app's package name opens the system details page for this
            // app itself.
            intent.data = Uri.fromParts("package", currentActivity.getPackageName(), null)
            currentActivity.startActivity(intent)
        }
    }

    fun navigateToOndagoCatalogSettings() {
        EngineMobile.navigationManagerBridge().navigateToOndagoCatalogSettings()
    }

    fun navigateTo(deepLink: String, fromRoot: Boolean) {
        EngineMobile.navigationManagerBridge().navigateTo(deepLink, fromRoot)
    }

    fun navigateToURL(url: String, externalBrowser: Boolean) {
        EngineMobile.navigationManagerBridge().navigateToURL(url, externalBrowser)
    }

    fun navigateToSubscribeToOurNewsletter() {
        EngineMobile.navigationManagerBridge().navigateToSubscribeToOurNewsletter()
    }

    fun navigateToOndagoTwitterPage() {
        EngineMobile.navigationManagerBridge().navigateToOndagoTwitterPage()
    }

    fun navigateToOndagoFacebookPage() {
        EngineMobile.navigationManagerBridge().navigateToOndagoFacebookPage()
    }

    fun navigateToSubscribeToPro() {
        EngineMobile.navigationManagerBridge().navigateToSubscribeToPro()
    }

    fun navigateToUserLogin(skipInsteadOfCancel: Boolean, callback: NavigationManager.NavigationManagerCallback<Boolean>?) {
        EngineMobile.navigationManagerBridge().navigateToUserLogin(skipInsteadOfCancel, callback)
    }
}
