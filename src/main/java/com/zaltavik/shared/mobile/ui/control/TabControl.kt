package com.zaltavik.shared.mobile.ui.control

import android.view.View

/**
 * Base class for tab controls. The open methods do nothing by default, so a subclass overrides
 * only what its widget supports. A Tab's id is what selectTab(String) matches. Its title is the
 * shown label and may be null. Tabs are reported to listeners as TabControl.Tab, never as widget
 * tabs.
 */
abstract class TabControl(control: View?) : NativeControl(control) {

    /**
     * Override when implementing a tab control.
     * Returns the current tab selected by the User.
     */
    abstract fun getSelectedTab(): Tab?

    /**
     * Override when implementing a tab control.
     * Returns all tabs available for selection.
     */
    abstract fun getTabs(): ArrayList<Tab>

    /**
     * Override when implementing a tab control.
     * Adds an 'OnSelectedTabChangedListener' to this object.
     */
    open fun addOnSelectedTabChangeListener(listener: OnSelectedTabChangedListener?) {}

    /**
     * Override when implementing a tab control.
     * Adds a new tab to this object.
     */
    open fun addTab(tab: Tab?) {}

    /**
     * Override when implementing a tab control.
     * Removes all the tabs from this object.
     */
    open fun removeAllTabs() {}

    /**
     * Override when implementing a tab control.
     * Selects the tab at index.
     */
    open fun selectTab(tabIndex: Int) {}

    /**
     * Override when implementing a tab control.
     * Selects the tab that matches the specified tab ID.
     */
    open fun selectTab(tabId: String?) {}

    //region Nested classes

    /**
     * Used for communication between a 'TabControl' and the listeners waiting for its events.
     */
    interface OnSelectedTabChangedListener {
        /**
         * Called when the selected tab of a 'TabControl' changed.
         */
        fun onSelectedTabChanged(selectedTab: Tab?)
    }

    /**
     * Data object which represents a tab in a 'TabControl'.
     */
    class Tab(val id: String, var title: String?)

    //endregion
}
