/*
 * Wraps Android views in typed control objects and keeps each one under an integer id, so callers
 * can later fetch it by id and the matching type. Each add method picks a wrapper class from the
 * view's runtime type or from the method called, and stores it in one shared map. The typed
 * getters cast whatever is stored under the id back to the requested wrapper. resetControls walks
 * the same map to reset every registered control.
 */
package com.zaltavik.shared.mobile.ui.control

import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.SearchView
import android.widget.TabHost
import android.widget.TextView

import androidx.constraintlayout.widget.Group
import androidx.recyclerview.widget.RecyclerView

import com.google.android.flexbox.FlexboxLayout
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.tabs.TabLayout
import com.zaltavik.shared.mobile.ui.control.view.FrameLayoutEx
import com.zaltavik.shared.ui.control.RecyclableElement

class NativeControlImplManager {
    /**
     * Holds one control per id. Adding a second control under an id already in use replaces the
     * first one.
     */
    private val controlsByIds = HashMap<Int, NativeControl>()

    /**
     * A null view is ignored. Otherwise the first matching branch picks the wrapper, and any other
     * type throws, so that view is never stored.
     */
    fun addControl(id: Int, control: Any?) {
        if (control != null) {
            // Subclasses (Button, EditText) must be matched before TextView
            when(control) {
                is WebView -> {
                    controlsByIds[id] = WebControl(control)
                }
                is Button -> {
                    controlsByIds[id] = ButtonControl(control)
                }
                is EditText -> {
                    controlsByIds[id] = TextInputControl(control)
                }
                is TextView -> {
                    controlsByIds[id] = LabelControl(control)
                }
                is ImageView -> {
                    controlsByIds[id] = ImageControl(control)
                }
                is TabLayout -> {
                    // TabLayout and TabHost both end up behind tabControl, which returns them as
                    // the shared TabControl type.
                    controlsByIds[id] = TabLayoutTabControlImpl(control)
                }
                is TabHost -> {
                    controlsByIds[id] = TabHostTabControlImpl(control)
                }
                is MaterialToolbar -> {
                    controlsByIds[id] = TopBarControl(control)
                }
                is BottomNavigationView -> {
                    controlsByIds[id] = NavigationControl(control)
                }
                is ProgressBar -> {
                    controlsByIds[id] = LoadingIndicatorControl(control)
                }
                else -> {
                    throw RuntimeException("Unsupported control type: " + control::class.simpleName)
                }
            }
            // A freshly wrapped control is reset at once. The other add methods store their
            // controls without this call.
            controlsByIds[id]?.reset()
        }
    }

    /**
     * Only ListView, RecyclerView and FlexboxLayout are accepted. A null view or any other type is
     * skipped without an error and leaves any earlier entry for the id in place.
     */
    fun <DATA : RecyclableElement<DATA>> addListControl(id: Int, control: View?) {
        if (control != null) {
            if (control is ListView) {
                controlsByIds[id] = ListControlImpl<DATA>(control)
            }
            else if (control is RecyclerView) {
                controlsByIds[id] = RecyclerViewListControlImpl<DATA>(control)
            }
            else if (control is FlexboxLayout) {
                controlsByIds[id] = FlexboxListControlImpl<DATA>(control)
            }
        }
    }

    /**
     * A constraint Group is a plain View rather than a ViewGroup, so the two checks never overlap.
     * Null or any other type is ignored.
     */
    fun addGroupControl(id: Int, control: View?) {
        if (control is ViewGroup) {
            controlsByIds[id] = ViewGroupControl(control)
        }
        else if (control is Group) {
            controlsByIds[id] = ConstraintGroupControl(control)
        }
    }

    fun addPictogramListControl(id: Int, control: View?) {
        if (control != null) {
            // The cast throws ClassCastException if the view is not a LinearLayout. The same
            // applies to the FrameLayoutEx and FrameLayout casts below.
            controlsByIds[id] = PictogramListControl(control as LinearLayout)
        }
    }

    fun addPageContainerControl(id: Int, control: View?) {
        if (control != null) {
            controlsByIds[id] = PageContainerControl(control as FrameLayoutEx)
        }
    }

    /**
     * The three views are stored together as one SearchControl under a single id.
     */
    fun addSearchControl(id: Int, container: View, searchControl: SearchView, textInputControl: EditText) {
        controlsByIds[id] = SearchControl(container, searchControl, textInputControl)
    }

    fun addBannerCarouselControl(id: Int, control: View?) {
        if (control != null) {
            controlsByIds[id] = BannerCarouselControl(control as FrameLayout)
        }
    }

    /**
     * Resets every stored control, whichever add method registered it.
     */
    fun resetControls() {
        for (control in controlsByIds.values) {
            control.reset()
        }
    }

    /**
     * A non-null cast fails if nothing is stored under the id or if the stored control has another
     * type.
     */
    fun labelControl(id: Int): LabelControl {
        return controlsByIds[id] as LabelControl
    }


    fun textInputControl(id: Int): TextInputControl? {
        // A nullable cast returns null when the id is unknown, but it still throws when the id
        // holds a different control type.
        return controlsByIds[id] as TextInputControl?
    }

    fun buttonControl(id: Int): ButtonControl {
        return controlsByIds[id] as ButtonControl
    }

    fun tabControl(id: Int): TabControl? {
        return controlsByIds[id] as TabControl?
    }

    fun imageControl(id: Int): ImageControl {
        return controlsByIds[id] as ImageControl
    }

    fun <DATA> listControl(id: Int): ListControl<DATA>? {
        // The DATA type is not checked at runtime, so a wrong DATA only fails later, when elements
        // are used.
        return controlsByIds[id] as ListControl<DATA>?
    }

    fun pictogramListControl(id: Int): PictogramListControl {
        return controlsByIds[id] as PictogramListControl
    }

    fun topBarControl(id: Int): TopBarControl? {
        return controlsByIds[id] as TopBarControl?
    }

    fun navigationControl(id: Int): NavigationControl? {
        return controlsByIds[id] as NavigationControl?
    }

    fun pageContainerControl(id: Int): PageContainerControl? {
        return controlsByIds[id] as PageContainerControl?
    }

    fun searchControl(id: Int): SearchControl? {
        return controlsByIds[id] as SearchControl?
    }

    fun loadingIndicatorControl(id: Int): LoadingIndicatorControl? {
        return controlsByIds[id] as LoadingIndicatorControl?
    }

    fun webControl(id: Int): WebControl {
        return controlsByIds[id] as WebControl
    }

    fun bannerCarouselControl(id: Int): BannerCarouselControl {
        return controlsByIds[id] as BannerCarouselControl
    }

    fun groupControl(id: Int): GroupControl {
        return controlsByIds[id] as GroupControl
    }
}
