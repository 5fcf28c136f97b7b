/*
 * Reads display metrics once at construction and exposes the card sizes computed by a
 * DimensStrategy as read-only properties. Orientation only decides which display axis feeds the
 * strategy: widthPixels in portrait, heightPixels in any other orientation.
 */
package com.zaltavik.shared.mobile.screen

import android.content.res.Configuration
import android.content.res.Resources

import com.zaltavik.shared.mobile.R

class Dimens(res: Resources, strategy: DimensStrategy) {
    private val widgetMargin = res.getDimensionPixelSize(R.dimen.widget_item_margin)
    /**
     * Twice the widget item margin in pixels, e.g. a 8px margin gives 16; the strategy uses it as
     * the gutter for wide composite cards.
     */
    private val marge = 2 * widgetMargin
    private val width = if (res.getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
        (res.getDisplayMetrics().widthPixels / res.getDisplayMetrics().density)
    } else {
        (res.getDisplayMetrics().heightPixels / res.getDisplayMetrics().density)
    }
    /**
     * Despite its name, this is the same axis as width but in raw pixels, and calculate receives
     * it as widthPx.
     */
    private val height = if (res.getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
        res.getDisplayMetrics().widthPixels
    } else {
        res.getDisplayMetrics().heightPixels
    }
    /**
     * Computed once, so the sizes do not follow a later rotation unless a new Dimens is built.
     */
    private val calculatedValues = strategy.calculate(width, height, marge)
     val normalCard = calculatedValues.normalCard

     val compactCard = calculatedValues.compactCard

     val squareCard = calculatedValues.squareCard

     val verticalCard = calculatedValues.verticalCard

     val horizontalCard = calculatedValues.horizontalCard

     val fullHorizontalCard = calculatedValues.fullHorizontalCard

     val wildCard = calculatedValues.wildCard

     val smallFullHorizontal = calculatedValues.smallFullHorizontal

     val illustrationCard = calculatedValues.illustrationCard

     val wildFullHorizontalCard = calculatedValues.wildFullHorizontalCard

}
