/*
 * An Android header cell that wraps its title and subtitle TextViews as label controls on demand.
 * Each view is looked up the first time it is requested. It is then registered in controlManager
 * under its resource id, and later calls read it back by that id.
 */
package com.zaltavik.shared.mobile.screen.cell.header

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.zaltavik.shared.mobile.R
import com.zaltavik.shared.mobile.ui.control.LabelControl
import com.zaltavik.shared.mobile.ui.control.NativeControlImplManager

class HeaderCellImpl : LinearLayout, HeaderCell {
    private var titleTextView: TextView? = null
    private var subTitleTextView: TextView? = null
    private var iconImageView: ImageView? = null

    val controlManager = NativeControlImplManager()

    constructor (context: Context) : super(context)

    constructor (context: Context, attrs: AttributeSet) : super(context, attrs)

    override fun setOnClickListener(listener: HeaderCell.OnClickListener?) {
        // Even a null listener installs a View listener, which then does nothing when clicked.
        super.setOnClickListener(View.OnClickListener{ listener?.onClick() })
    }

    override fun title(): LabelControl {
        // If the lookup fails, the field stays null, so the next call searches again and nothing
        // is registered.
        if (titleTextView == null) {
            titleTextView = findViewById(R.id.title_header)

            titleTextView?.let {
                controlManager.addControl(R.id.title_header, it)
            }
        }

        return controlManager.labelControl(R.id.title_header)
    }

    override fun subTitle(): LabelControl {
        if (subTitleTextView == null) {
            subTitleTextView = findViewById(R.id.subTitle_header)

            subTitleTextView?.let {
                controlManager.addControl(R.id.subTitle_header, it)
            }
        }

        return controlManager.labelControl(R.id.subTitle_header)
    }
}
