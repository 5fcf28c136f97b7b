/*
 * Adapts a TabLayout to TabControl by storing each Tab in the tag of its layout tab, so getTabs,
 * getSelectedTab and selectTab(tabId) read tabs back from the layout rather than from a separate
 * list. Selections in the layout, including those made through selectTab, are forwarded with the
 * tagged Tab to the registered listeners.
 */
package com.zaltavik.shared.mobile.ui.control

import com.google.android.material.tabs.TabLayout

class TabLayoutTabControlImpl(control: TabLayout?) : TabControl(control) {

    //region Fields

    private var tabLayout: TabLayout? = null
    /**
     * Created at the end of init, after the selection listener that reads it is registered.
     */
    private var onRowSelectedListeners: ArrayList<OnSelectedTabChangedListener>? = null

    //endregion

    //region Public open functions & properties

    override fun addOnSelectedTabChangeListener(listener: OnSelectedTabChangedListener?) {
        // There is no duplicate check, so a listener added twice is called twice.
        listener?.let {
            onRowSelectedListeners?.add(it)
        }
    }

    /**
     * A null tab still adds an untitled layout tab with no tag, which getTabs skips and
     * getSelectedTab reports as null.
     */
    override fun addTab(tab: Tab?) {
        val newTab = this.tabLayout?.newTab()
        newTab?.let {
            it.tag = tab
            it.text = tab?.title
            this.tabLayout?.addTab(it)
        }
    }

    override fun removeAllTabs() {
        this.tabLayout?.removeAllTabs()
    }

    /**
     * With no selection the position is -1, getTabAt returns null, and so does this method.
     */
    override fun getSelectedTab(): Tab? {
        var tab: Tab? = null
        val selectedIndex = this.tabLayout?.selectedTabPosition
        selectedIndex?.let {
            tab = tabLayout?.getTabAt(it)?.tag as Tab?
        }
        return tab
    }

    override fun getTabs(): ArrayList<Tab> {
        val list = ArrayList<Tab>()
        this.tabLayout?.let {
            for (i in 0 until it.tabCount) {
                val tab: Tab? = it.getTabAt(i)?.tag as TabControl.Tab?
                if (tab != null) list.add(tab)
            }
        }
        return list
    }

    /**
     * The first tab whose id matches wins; no match, or a null id, selects nothing.
     */
    override fun selectTab(tabId: String?) {
        val count = this.tabLayout?.tabCount
        count?.let {
            for (i in 0 until it) {
                val tab = this.tabLayout?.getTabAt(i)
                val tabControlTab: Tab? = tab?.tag as Tab?
                if (tabControlTab != null) {
                    if (tabControlTab.id == tabId) {
                        selectTab(i)
                        break
                    }
                }
            }
        }
    }

    /**
     * An out-of-range index gives a null tab, so nothing is selected.
     */
    override fun selectTab(tabIndex: Int) {
        val tab = this.tabLayout?.getTabAt(tabIndex)
        tab?.select()
    }

    //endregion

    //region Inherited fun

    override fun reset() {
        // Only listeners are dropped; the tabs stay in the layout.
        onRowSelectedListeners?.clear()
    }

    //endregion

    //region Constructor

    init {
        this.tabLayout = control
        this.tabLayout?.setOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {

            override fun onTabReselected(tab: TabLayout.Tab) {
            }

            override fun onTabUnselected(tab: TabLayout.Tab) {
            }

            // Only selections are forwarded; reselecting or leaving a tab notifies no one.
            override fun onTabSelected(tab: TabLayout.Tab) {
                val selectedTab = tab.tag as Tab?
                onRowSelectedListeners?.let {
                    for (listener in it) {
                        listener.onSelectedTabChanged(selectedTab)
                    }
                }
            }
        })
        this.onRowSelectedListeners = ArrayList()
    }

    //endregion
}
