/*
 * Adapts a material NavigationView drawer to the HamburgerMenuView interface that
 * HamburgerMenuController drives. The constructor registers the pro subscription button and
 * loading indicator with a NativeControlImplManager and clears icon tinting. The show and hide
 * methods then toggle menu items or the footer directly on the view. Taps flow the other way:
 * handleSelection maps a menu item id to the matching call on the listener set through
 * setHamburgerMenuViewListener. The listener starts null and may be reset to null, in which case
 * selections are still reported as handled but nothing is called.
 */
package com.zaltavik.ondago.application.map

import android.view.View
import android.widget.RelativeLayout

import com.google.android.material.navigation.NavigationView
import com.raldelio.ondagocommon.application.map.HamburgerMenuController
import com.raldelio.ondagocommon.ui.control.ButtonControl
import com.raldelio.ondagocommon.ui.control.LoadingIndicatorControl
import com.zaltavik.ondago.OndagoApplication
import com.zaltavik.ondago.R
import com.zaltavik.ondago.engine.ui.control.NativeControlImplManager
import com.zaltavik.ondago.engine.utils.AsyncUtils

class HamburgerMenuViewImpl(val navigationView: NavigationView):
    HamburgerMenuController.HamburgerMenuView {
    private val controlManager = NativeControlImplManager()
    
    private var listener: HamburgerMenuController.HamburgerMenuViewListener? = null

    init {
        controlManager.addControl(R.id.subscribe_to_pro_button, navigationView.findViewById(R.id.subscribe_to_pro_button))
        controlManager.addControl(R.id.hamburger_loading_indicator, navigationView.findViewById(R.id.hamburger_loading_indicator))
        // Passing null removes the tint list, so menu icons are drawn in their own colours rather
        // than in a single tint.
        navigationView.setItemIconTintList(null)
    }

    override fun setHamburgerMenuViewListener(
        listener: HamburgerMenuController.HamburgerMenuViewListener?) {
        this.listener = listener
    }

    override fun loadingIndicator(): LoadingIndicatorControl {
        return controlManager.loadingIndicatorControl(R.id.hamburger_loading_indicator)
    }

    override fun buyProButton(): ButtonControl {
        return controlManager.buttonControl(R.id.subscribe_to_pro_button)
    }

    /**
     * No drawer call or closing animation happens here; the callback, if given, runs at once on
     * the caller's thread.
     */
    override fun closeHamburgerMenu(doneCallback: HamburgerMenuController.DoneCallback?) {
        doneCallback?.handleDone()
    }

    /**
     * Returns true for each of the thirteen listed ids, even when no listener is set, and false
     * for any other id, so the caller knows the item was not handled here.
     */
    fun handleSelection(menuId: Int): Boolean {
        when (menuId) {
            R.id.nav_about -> listener?.handleAboutSelected()
            R.id.nav_booking -> listener?.handleBookingSelected()
            R.id.nav_evtraces -> listener?.handleEvtracesSelected()
            R.id.nav_offline_maps -> listener?.handleOfflineMapsSelected()
            R.id.nav_my_profile -> listener?.handleMyProfileSelected()
            R.id.nav_share_location -> listener?.handleShareLocationSelected()
            R.id.nav_terrain_report -> listener?.handleTerrainReportSelected()
            R.id.nav_emergency -> listener?.handleEmergencySelected()
            R.id.nav_help -> listener?.handleHelpSelected()
            R.id.nav_share_app -> listener?.handleShareAppSelected()
            R.id.nav_settings -> listener?.handleSettingsSelected()
            R.id.nav_terms_of_use -> listener?.handleTermsOfUseSelected()
            R.id.nav_privacy_policy -> listener?.handlePrivacyPolicySelected()
            else -> return false
        }
        return true
    }

    override fun hideRestorePurchase() {}

    /**
     * The footer change is posted through AsyncUtils.runOnMainThread with the application's
     * current activity, so this may be called from a background thread; hideBuyProFooter below
     * changes visibility directly on the calling thread.
     */
    override fun showBuyProFooter() {
        AsyncUtils.runOnMainThread(
            {
                navigationView.findViewById<View>(R.id.nav_view_footer).visibility = View.VISIBLE
            },
            OndagoApplication.sharedInstance().currentActivity
        )
    }

    override fun hideBuyProFooter() {
        navigationView.findViewById<RelativeLayout>(R.id.nav_view_footer).visibility = View.GONE
    }

    /**
     * Offline maps, settings, share location, help, terms and privacy have only hide methods in
     * this class, so once hidden those items stay hidden for this view.
     */
    override fun hideOfflineMaps() {
        navigationView.menu.findItem(R.id.nav_offline_maps).setVisible(false)
    }

    override fun showEmergency() {
        navigationView.menu.findItem(R.id.nav_emergency).setVisible(true)
    }

    override fun hideEmergency() {
        navigationView.menu.findItem(R.id.nav_emergency).setVisible(false)
    }

    override fun showTerrainReport() {
        navigationView.menu.findItem(R.id.nav_terrain_report).setVisible(true)
    }

    override fun hideTerrainReport() {
        navigationView.menu.findItem(R.id.nav_terrain_report).setVisible(false)
    }

    override fun showBooking() {
        navigationView.menu.findItem(R.id.nav_booking).setVisible(true)
    }

    override fun hideBooking() {
        navigationView.menu.findItem(R.id.nav_booking).setVisible(false)
    }

    /**
     * Only the item title changes; visibility is controlled separately by showBooking and
     * hideBooking.
     */
    override fun setBookingLabel(label: String) {
        navigationView.menu.findItem(R.id.nav_booking).setTitle(label)
    }
    
    /**
     * ACTIVE selects the active drawable, ERROR the inactive one, and every other state falls back
     * to the plain cellphone icon.
     */
    override fun updateEvtracesIcon(state: HamburgerMenuController.EVTRACES_STATE) {
        if (state == HamburgerMenuController.EVTRACES_STATE.ACTIVE)
            navigationView.menu.findItem(R.id.nav_evtraces).setIcon(R.drawable.evtraces_cellphone_active)
        else if (state == HamburgerMenuController.EVTRACES_STATE.ERROR)
            navigationView.menu.findItem(R.id.nav_evtraces).setIcon(R.drawable.evtraces_cellphone_inactive)
        else
            navigationView.menu.findItem(R.id.nav_evtraces).setIcon(R.drawable.evtraces_cellphone_icon)
    }
    
    override fun hideEvtraces() {
        navigationView.menu.findItem(R.id.nav_evtraces).setVisible(false)
    }

    override fun hideSettings() {
        navigationView.menu.findItem(R.id.nav_settings).setVisible(false)
    }

    override fun hideShareLocation() {
        navigationView.menu.findItem(R.id.nav_share_location).setVisible(false)
    }

    override fun hideHelp() {
        navigationView.menu.findItem(R.id.nav_help).setVisible(false)
    }

    override fun hideTermsOfUse() {
        navigationView.menu.findItem(R.id.nav_terms_of_use).setVisible(false)
    }

    override fun hidePrivacyPolicy() {
        navigationView.menu.findItem(R.id.nav_privacy_policy).setVisible(false)
    }
}
