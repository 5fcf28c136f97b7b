/*
 * A LinearLayout cell renders its text through a WebView, which it finds and registers with its
 * control manager on first access.
 */
package com.zaltavik.shared.mobile.screen.cell.widgetItem

import android.content.Context
import android.util.AttributeSet
import android.webkit.WebView
import android.widget.LinearLayout

import com.zaltavik.shared.mobile.R
import com.zaltavik.shared.mobile.ui.control.NativeControlImplManager
import com.zaltavik.shared.mobile.ui.control.WebControl

internal class TextWidgetItemCellImpl : LinearLayout, TextWidgetItemCell {
    private var textView: WebView? = null

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    val controlManager = NativeControlImplManager()

    /**
     * The WebView is looked up and registered only once; every call after that returns the web
     * control registered under the same id.
     */
    override fun text(): WebControl {
        if (textView == null) {
            textView = this.findViewById(R.id.text_widget_item)
            controlManager.addControl(R.id.text_widget_item, textView)
        }
        return controlManager.webControl(R.id.text_widget_item)
    }
}
