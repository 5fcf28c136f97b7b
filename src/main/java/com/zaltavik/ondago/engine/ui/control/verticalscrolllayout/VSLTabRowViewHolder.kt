/*
 * Binds a collapsible tab header in the vertical scroll layout, with an optional Font Awesome
 * icon, the title, a background color and an arrow flipped vertically while the tab is expanded.
 * Tapping the header toggles the row's expanded flag and animates the arrow. The row then updates
 * its children's visibility, and the whole adapter rebinds so the change shows.
 */
package com.zaltavik.ondago.engine.ui.control.verticalscrolllayout

import android.animation.ObjectAnimator
import android.content.Context
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import com.raldelio.ondagocommon.model.Color
import com.raldelio.ondagocommon.ui.control.verticalscrolllayout.VSLTabRow
import com.zaltavik.ondago.OndagoApplication
import com.zaltavik.ondago.R
import com.zaltavik.ondago.engine.fontawesome.FontAwesome
import com.zaltavik.ondago.utils.GraphicsUtils

class VSLTabRowViewHolder(view: View, private val adapter: VSLAdapter, private val context: Context) :
        VSLAdapter.VSLRowViewHolder<VSLTabRow>(view) {
    private val icon: TextView = view.findViewById(R.id.icon)
    private val label: TextView = view.findViewById(R.id.label)
    private val collapseButton: ImageView = view.findViewById(R.id.collapse_button)
    private val container: RelativeLayout = view.findViewById(R.id.tab_container)

    override fun bind(row: VSLTabRow) {
        // The icon has three states: VISIBLE with the glyph, INVISIBLE to keep its gap when the
        // row asks for it, or GONE.
        val fontAwesomeIcon: String? = row.fontAwesomeIcon
        if (fontAwesomeIcon != null && !fontAwesomeIcon.isEmpty()) {
            val fontAwesome: FontAwesome = OndagoApplication.sharedInstance().engine.fontAwesome()
            fontAwesome.addFontAwesomeIcon(icon, fontAwesomeIcon, 30f, -1)
            icon.visibility = View.VISIBLE
        } else if (row.isKeepEmptyIconGapVisible) {
            icon.visibility = View.INVISIBLE
        } else {
            icon.visibility = View.GONE
        }
        label.text = row.tabTitle

        // Check if the tab is expanded then turn the collapse arrow around
        if (row.isExpanded) {
            // A scaleY of -1 mirrors the arrow; bind sets it without animation so a recycled
            // holder shows the right state at once.
            collapseButton.scaleY = -1f
        } else {
            collapseButton.scaleY = 1f
        }

        val backgroundColor: Color? = row.getBackgroundColor()
        if (backgroundColor != null) {
            // Only runs when a color is given, and clears any background drawable so the color set
            // next is the only background; with a null color the existing background stays.
            container.setBackgroundResource(0)

            // A color whose string is "#00000000" or empty falls back to the default tab color
            // resource.
            if (backgroundColor.toString() != "#00000000" && backgroundColor.toString() != "") {
                container.setBackgroundColor(GraphicsUtils.toIntColor(backgroundColor))
            } else {
                container.setBackgroundColor(context.resources.getColor(R.color.default_tab_color))
            }
        }

        container.setOnClickListener { switchExpandable(row) }
    }

    private fun switchExpandable(row: VSLTabRow) {
        // The flag is flipped first so the animation target follows the new state: expanding turns
        // the arrow to -1 over 100 ms, collapsing turns it back to 1.
        row.isExpanded = !row.isExpanded
        if (row.isExpanded) {
            val animator = ObjectAnimator.ofFloat(collapseButton, "scaleY", -1f)
            animator.duration = 100
            animator.start()
        } else {
            val animator = ObjectAnimator.ofFloat(collapseButton, "scaleY", 1f)
            animator.duration = 100
            animator.start()
        }
        row.updateChildrenVisibility()
        // Rebinds every row so the children's new visibility takes effect.
        adapter.notifyDataSetChanged()
    }

}
