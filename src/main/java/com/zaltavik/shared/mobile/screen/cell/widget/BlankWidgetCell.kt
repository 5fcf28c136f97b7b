/*
 * Contract for a spacer cell whose height can be set.
 */
package com.zaltavik.shared.mobile.screen.cell.widget

interface BlankWidgetCell {
    fun setupHeightToFillSearchSpace()
    fun setupHeight(height: Float)
}
