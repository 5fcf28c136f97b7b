/*
 * A LinearLayout that shows local pages as fragments in the local_page_container of its inflated
 * layout, using the fragment manager of the application's current activity. The context
 * constructor inflates the layout and fills the container with an empty placeholder fragment;
 * instantiatePage then asks the application for a page's fragment and pushes it under a tag built
 * from the page's localPage. A fragment already held under that tag is shown instead of replaced.
 */
package com.zaltavik.shared.mobile.screen

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.LinearLayout

import androidx.fragment.app.Fragment

import com.zaltavik.shared.mobile.R
import com.zaltavik.shared.mobile.application.ApplicationEx
import com.zaltavik.shared.mobile.screen.controller.LocalPageController
import com.zaltavik.shared.screen.page.LocalPage

class LocalPageViewImpl: LinearLayout, LocalPageController.LocalPageView {

    constructor(context: Context): super(context) {
        val v = LayoutInflater.from(context).inflate(R.layout.local_page, null)
        val size = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
        v.layoutParams = size
        val page = Fragment() // dummy fragment
        pushFragment(page, null)
        addView(v)
    }
    /**
     * Only builds the LinearLayout: no layout is inflated and no fragment pushed.
     */
    constructor(context: Context, attrs: AttributeSet): super(context, attrs) {

    }

    override fun setOnrefreshListener(listener: PageView.OnRefreshListener) {

    }

    override fun instantiatePage(page: LocalPage) {
        // Null when there is no application instance or it has no fragment for this page; nothing
        // is then pushed.
        val fragment = ApplicationEx.sharedInstance()?.getFragment(page.localPage)
        if (fragment != null) {
            pushFragment(fragment, page.localPage.toString())
        }
    }

    private fun pushFragment(page: Fragment, tag: String?) {
        // Null when there is no application instance or current activity, and every transaction
        // step below is then skipped.
        val fragmentManager = ApplicationEx.sharedInstance()?.currentActivity?.supportFragmentManager
        val oldPage = fragmentManager?.findFragmentByTag(tag)
        val transaction = fragmentManager?.beginTransaction()

        if (oldPage == null) {
            transaction?.replace(R.id.local_page_container, page, tag)
            // commit is asynchronous, so the swap runs on a later pass of the main thread.
            transaction?.commit()
        } else {
            transaction?.show(oldPage)
            transaction?.commit()
        }
    }
}
