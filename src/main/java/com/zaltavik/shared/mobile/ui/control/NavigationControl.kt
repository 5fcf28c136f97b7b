/*
 * Fills a bottom navigation bar with one menu item per tab and translates between menu item ids
 * and tab id strings. setup clears the bar, adds the items and starts loading each icon
 * asynchronously. It then selects a default tab and shows the bar only when there are at least two
 * tabs. The selection listener, selectTab and currentSelectedTab all go through mapId, so they
 * only work after setup has filled it.
 */
package com.zaltavik.shared.mobile.ui.control

import android.graphics.Bitmap
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout

import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.common.math.DoubleMath
import com.zaltavik.shared.mobile.engine.EngineMobile
import com.zaltavik.shared.mobile.graphics.GenericBitmapImpl
import com.zaltavik.shared.screen.NavigationTab

import java.math.RoundingMode

class NavigationControl(private val control: BottomNavigationView) : NativeControl(control) {
    /**
     * Maps each menu item id, which is the tab's position in the setup list, to that tab's id
     * string.
     */
    private val mapId = HashMap<Int, String>()

    /**
     * Counts the entries in mapId, one per tab.
     */
    val nbTabs: Int
        get() = mapId.size

    fun setup(navigationTabs: List<NavigationTab>, defaultSelectedTab: String?, displayLanguage: String) {
        clearNavigationItems()

        // Stays 0, the first tab, when defaultSelectedTab is null or matches no tab. If several
        // tabs match, the last one wins.
        var defaultSelectedTabId = 0
        navigationTabs.forEachIndexed { index, tab ->
            val bitmap = EngineMobile.genericBitmapFactory.createFromUrl(tab.iconUrl, null, null, false, true, null) as GenericBitmapImpl

            mapId[index] = tab.id
            // The item id and the order are both the tab's index. The title is null when the tab
            // has no title for displayLanguage.
            val item = control.menu.add(0, index, index, tab.title?.get(displayLanguage))

            // The icon is applied once loaded; placeholder images (1x1) are ignored
            bitmap.asyncLoadBitmap(object : GenericBitmapImpl.LoadCompletedCallback {
                override fun handleCompleted(image: Bitmap?) {
                    image?.let {
                        if (it.width > 1 && it.height > 1) {
                            val view = ImageView(control.context)
                            val scale = control.context.resources.displayMetrics.density
                            val buttonSizeDp = 30.0
                            // The size is 30dp converted to pixels. For example, at density 2.75
                            // this gives 82.5, which HALF_EVEN rounds to 82.
                            val buttonSizePix = DoubleMath.roundToInt(buttonSizeDp * scale, RoundingMode.HALF_EVEN)
                            val layoutParams = LinearLayout.LayoutParams(buttonSizePix, buttonSizePix)
                            layoutParams.leftMargin = 1
                            layoutParams.rightMargin = 1
                            view.layoutParams = layoutParams
                            view.setImageBitmap(it)

                            // If setup or clearNavigationItems has run again before the load
                            // finishes, the menu holds a different item at this index. The stale
                            // icon is then dropped.
                            if (control.menu.findItem(index) === item) {
                                item.setIcon(view.drawable)
                            }
                        }
                    }
                }
            })

            control.menu.findItem(index).setVisible(true)
            if (defaultSelectedTab != null && tab.id == defaultSelectedTab) {
                defaultSelectedTabId = index
            }
        }

        // With zero or one tab the bar keeps the GONE visibility set by clearNavigationItems, and
        // no default selection is made.
        if (mapId.size > 1) {
            control.selectedItemId = defaultSelectedTabId
            control.visibility = View.VISIBLE
        }
    }

    fun addOnNavigationItemSelectListener(onNavigationItemSelectedListener: OnNavigationItemSelectedListener) {
        control.setOnItemSelectedListener { item ->
            onNavigationItemSelectedListener.onNavigationItemSelected(mapId[item.itemId]!!)
            true
        }
    }

    /**
     * Returns false and leaves the selection unchanged when no tab has this id.
     */
    fun selectTab(navigationTabId: String): Boolean {
        val index = searchItemId(navigationTabId)
        if (index != null) {
            control.selectedItemId = index
            return true
        }
        return false
    }

    fun currentSelectedTab(): String? {
        // Returns null when the selected item id has no mapping, for example after
        // clearNavigationItems.
        return mapId.get(control.selectedItemId)
    }

    fun clearNavigationItems() {
        mapId.clear()
        control.menu.clear()
        control.visibility = View.GONE
    }

    fun disable() {
        control.menu.let {
            for (i in 0 until it.size()) {
                control.menu.getItem(i).setEnabled(false)
            }
        }
    }

    fun enable() {
        control.menu.let {
            for (i in 0 until it.size()) {
                control.menu.getItem(i).setEnabled(true)
            }
        }
    }

    /**
     * Inverts mapId on every call. If two tabs share an id, only one index is kept for it.
     */
    private fun searchItemId(navigationTabId: String) = mapId.entries.associate { (k, v) -> v to k }[navigationTabId]

    interface OnNavigationItemSelectedListener {
        fun onNavigationItemSelected(itemId: String)
    }
}
