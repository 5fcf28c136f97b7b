/*
 * Wraps a RatingBar as a RatingControl. setRating treats its input as a fraction of the full bar
 * and scales it by the star count.
 */
package com.zaltavik.ondago.engine.ui.control

import android.view.View
import android.widget.RatingBar

import com.raldelio.ondagocommon.ui.control.RatingControl

class RatingControlImpl(private val controlView: RatingBar) : BaseNativeControl(controlView), RatingControl {
  private var id: String? = null

    /**
     * Throws NullPointerException if no non-null id was set.
     */
    override fun getId(): String {
        return id!!
    }

    override fun setId(id: String?) {
        this.id = id
    }

    override fun hide(animated: Boolean) {
        controlView.visibility = View.GONE
    }

    override fun show(animated: Boolean) {
        controlView.visibility = View.VISIBLE
    }

    override fun setRating(rating: Double) {
        // For example, 0.6 with 5 stars sets a rating of 3.0.
        val ratingValue = rating.toFloat() * controlView.numStars
        controlView.rating = ratingValue
    }

    override fun reset() {
        // Not required
    }
}
