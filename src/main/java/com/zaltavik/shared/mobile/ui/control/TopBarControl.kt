/*
 * Configures a MaterialToolbar for one of two cases. A root screen gets a centered title and a
 * menu icon that leads to catalog settings. A deeper screen gets a back icon and a title taken
 * from the navigation tab in the content display language.
 */
package com.zaltavik.shared.mobile.ui.control

import com.google.android.material.appbar.MaterialToolbar
import com.zaltavik.models.MultiValue
import com.zaltavik.shared.mobile.R
import com.zaltavik.shared.mobile.engine.EngineMobile
import com.zaltavik.shared.screen.NavigationTab

class TopBarControl(private val control: MaterialToolbar) : NativeControl(control) {

    /**
     * A root screen without a navigation tab is not shown here, and a later call replaces the
     * click listeners set by an earlier one.
     */
    fun setup(navigationTab: NavigationTab?, isRoot: Boolean, rootTitle: String?) {
        if (isRoot) {
            control.title = rootTitle
            control.isTitleCentered = true
            if (navigationTab != null) {
                control.setNavigationIcon(R.drawable.ic_menu_24px)
                show(false)
            }
        } else {
            control.setNavigationIcon(R.drawable.ic_back_button)
            show(false)
        }
        control.setNavigationOnClickListener {
            if (isRoot) {
                EngineMobile.navigationManager.navigateToOndagoCatalogSettings()
            } else {
                EngineMobile.navigationManager.navigateBack(null)
            }
        }
        if (!isRoot && navigationTab != null) {
            val tabTitle: MultiValue<String>? = navigationTab.title
            if (tabTitle != null) {
                val currentTitle = tabTitle.get(EngineMobile.settingsManager.contentDisplayLanguage)
                if (currentTitle != null) {
                    control.title = currentTitle
                    show(false)
                }
            }
        }
        control.setOnMenuItemClickListener {
            when (it.itemId) {
                else -> {

                }
            }
            // Returning false leaves every menu click unhandled.
            false
        }
    }
}
