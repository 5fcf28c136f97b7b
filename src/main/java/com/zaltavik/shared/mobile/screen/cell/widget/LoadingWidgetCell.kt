/*
 * Contract for a loading placeholder cell with a setup hook.
 */
package com.zaltavik.shared.mobile.screen.cell.widget

interface LoadingWidgetCell {
    fun setupCell()
}
