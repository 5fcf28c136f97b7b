/*
 * Pairs the pixel width and height of a view.
 */
package com.zaltavik.shared.mobile.screen

data class ViewSize(
    val widthPx : Int,
    val heightPx : Int
)
