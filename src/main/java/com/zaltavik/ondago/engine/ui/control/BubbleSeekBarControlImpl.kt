/*
 * Wraps a BubbleSeekBar as a SeekBarControl. The init block installs one progress listener on the
 * widget that forwards each change, with this control as the source, to whatever listener is
 * currently set. Visibility and progress calls go straight to the widget. After reset the widget
 * still reports changes, but they are forwarded nowhere.
 */
package com.zaltavik.ondago.engine.ui.control

import android.view.View

import com.raldelio.ondagocommon.ui.control.SeekBarControl
import com.xw.repo.BubbleSeekBar

class BubbleSeekBarControlImpl
(private val seekBar: BubbleSeekBar) : BaseNativeControl(seekBar), SeekBarControl {

    // Null means progress changes are received from the widget and then dropped.
    private var listener: SeekBarControl.OnSeekBarChangeListener? = null
    private var id: String? = null

    init {
        // The widget listener is installed once, at construction, so setOnSeekBarChangeListener
        // only swaps the forwarding target.
        seekBar.onProgressChangedListener = object : BubbleSeekBar.OnProgressChangedListener {
            override fun onProgressChanged(bubbleSeekBar: BubbleSeekBar?, progress: Int, progressFloat: Float, fromUser: Boolean) {
                // Only the integer progress and the fromUser flag are passed on. The float value
                // and the action-up and final callbacks reach no listener.
                listener?.onProgressChanged(this@BubbleSeekBarControlImpl, progress, fromUser)
            }

            override fun getProgressOnActionUp(bubbleSeekBar: BubbleSeekBar?, progress: Int, progressFloat: Float) {
            }

            override fun getProgressOnFinally(bubbleSeekBar: BubbleSeekBar?, progress: Int, progressFloat: Float, fromUser: Boolean) {
            }
        }
    }

    override fun getId(): String? {
        return id
    }

    override fun setId(id: String?) {
        this.id = id
    }

    override fun show(animated: Boolean) {
        seekBar.visibility = View.VISIBLE
    }

    override fun hide(animated: Boolean) {
        seekBar.visibility = View.GONE
    }

    override fun reset() {
        listener = null
    }

    override fun setProgress(progress: Int) {
        seekBar.progress = progress
    }

    override fun setOnSeekBarChangeListener(listener: SeekBarControl.OnSeekBarChangeListener?) {
        this.listener = listener
    }

    override fun getProgress(): Int {
        return seekBar.progress
    }

    override fun readOnly() {
    }

    override fun setProgressMax(max: Int) {
    }
}
