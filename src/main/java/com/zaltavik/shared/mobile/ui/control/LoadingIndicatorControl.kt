package com.zaltavik.shared.mobile.ui.control

import android.view.View
import android.widget.ProgressBar
import com.zaltavik.models.utils.executeOnMainThread

class LoadingIndicatorControl
/**
 * Designated constructor
 *
 * @param progressBar The progress bar to be managed
 */
(private val progressBar: ProgressBar) : NativeControl(progressBar) {
    // Number of show calls not yet matched by hide. The bar stays visible until this drops to 0 or
    // forceHide is called.
    private var showHideCount: Int = 0

    /**
     * Sets the status for the progress bar.
     *
     * @param progress The progress levels, from 0..1.0, or 0 and less for indeterminate progress
     */
    fun setProgress(progress: Float) {
        // Fractions scale to a 0..100 range, so 0.42 shows as 42 and 1.0 as 100.
        if (progress > 0) {
            progressBar.isIndeterminate = false

            progressBar.max = 100
            progressBar.progress = 0
            /*This is done to update the progress bar status*/
            val newProgress = Math.round(progress * 100)
            progressBar.progress = newProgress
            progressBar.invalidate()
        } else {
            progressBar.isIndeterminate = true
        }
    }

    /**
     * Use this function to hide the progress indicator regardless of its actual
     * number of 'users'.
     *
     * @param animated true if the control should be hidden with an animation, false otherwise
     */
    fun forceHide(animated: Boolean) {
        showHideCount = 0

        executeOnMainThread {
            progressBar.visibility = View.GONE
        }
    }

    override fun show(animated: Boolean) {
        showHideCount = showHideCount + 1
        executeOnMainThread {
            progressBar.visibility = View.VISIBLE
        }
    }

    override fun hide(animated: Boolean) {

        // Never goes below 0, so extra hide calls do nothing beyond hiding again.
        if (showHideCount > 0) {
            showHideCount = showHideCount - 1
        }

        if (showHideCount <= 0) {

            executeOnMainThread {
                progressBar.visibility = View.GONE
            }
        }
    }
}
