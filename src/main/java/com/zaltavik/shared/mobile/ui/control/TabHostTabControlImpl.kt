package com.zaltavik.shared.mobile.ui.control

import android.view.View
import android.widget.TabHost
import com.zaltavik.shared.mobile.application.ApplicationEx

/**
 * TabControl implementation for a TabHost instance.
 * Layout example:
 * <TabHost
 *   android:id="@+id/ondagoidd_searchpage_tab_host_nativecontrol"
 *   android:layout_width="fill_parent"
 *   android:layout_height="fill_parent">
 *      <LinearLayout
 *          android:orientation="vertical"
 *          android:layout_width="fill_parent"
 *          android:layout_height="fill_parent">
 *          <TabWidget
 *              android:id="@android:id/tabs"
 *              android:layout_width="fill_parent"
 *              android:layout_height="wrap_content" />
 *          <FrameLayout
 *              android:id="@android:id/tabcontent"
 *              android:layout_width="fill_parent"
 *              android:layout_height="fill_parent" />
 *      </LinearLayout>
 * </TabHost>
 */

class TabHostTabControlImpl(tabHost: TabHost?) : TabControl(tabHost) {

    //region Fields

    private var listeners = ArrayList<OnSelectedTabChangedListener>()
    /**
     * Kept in the order tabs were added, so the host's currentTab index maps straight into this
     * list.
     */
    private val tabs = ArrayList<Tab>()

    private var control: TabHost? = null

    //endregion

    //region Public open functions & properties

    override fun getSelectedTab(): Tab? {
        // The inner return leaves the function. The result is null when there is no host or no selected tab.
        return control?.let {
            return tabs.getOrNull(it.currentTab)
        }
    }

    /**
     * This is the same list instance as getTabs(), exposed as read-only.
     */
    val tabList: List<Tab>
        get() {
            return tabs
        }

    override fun getTabs(): ArrayList<Tab> {
        return tabs
    }

    override fun addOnSelectedTabChangeListener(listener: OnSelectedTabChangedListener?) {
        listener?.let {
            if (!listeners.contains(it)) {
                listeners.add(it)
            }
        }
    }

    /**
     * A null tab is ignored. Without a host, the tab is still recorded in the list.
     */
    override fun addTab(tab: Tab?) {
        tab?.let {
            tabs.add(it)
            val newSpec = control?.newTabSpec(it.id)
            newSpec?.setIndicator(it.title)
            // Each tab gets an empty View as content, so the host serves only as a tab strip.
            newSpec?.setContent(EmptyTabFactory())
            control?.addTab(newSpec)
        }
    }

    override fun removeAllTabs() {
        // Empties the host's tabs and the tabs list.
        control?.clearAllTabs()
        tabs.clear()
    }

    override fun selectTab(tabIndex: Int) {
        control?.currentTab = tabIndex
    }

    /**
     * Selects the first tab whose id matches. A null or unknown id does nothing.
     */
    override fun selectTab(tabId: String?) {
        tabId?.let {
            var index = 0
            for (tab in tabs) {
                if (tabId == tab.id) {
                    selectTab(index)
                    return
                }
                index++
            }
        }
    }

    private fun findTabById(id: String): Tab? {
        for (tab in tabs) {
            if (tab.id == id) {
                return tab
            }
        }
        return null
    }

    //endregion

    //region Inherited fun

    override fun reset() {
        // Empties the host's tabs and the tabs list.
        listeners.clear()
        control?.clearAllTabs()
        tabs.clear()
    }

    //endregion

    //region Constructor

    init {
        // TabHost needs setup() before newTabSpec/addTab when it comes from a layout.
        this.listeners = ArrayList<OnSelectedTabChangedListener>()
        this.control = tabHost
        tabHost?.setup()
        // The current index is looked up again for each listener.
        control?.setOnTabChangedListener {
            for (listener in listeners) {
                var tab: Tab? = null
                control?.let {
                    val index = it.currentTab
                    tab = tabs.getOrNull(index)
                }
                listener.onSelectedTabChanged(tab)
            }
        }
    }

    //endregion

    //region Nested classes

    private class EmptyTabFactory : TabHost.TabContentFactory {

        @Deprecated("Deprecated in Java")
        override fun createTabContent(tag: String): View {
            // The application context comes from the shared instance, which may be null.
            return View(ApplicationEx.sharedInstance()?.applicationContext)
        }
    }

    //endregion
}
