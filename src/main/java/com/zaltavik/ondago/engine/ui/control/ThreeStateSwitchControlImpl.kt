/*
 * Wraps a ThreeStateSwitch as a ThreeStateSwitchControl. Status is read from and written to the
 * widget as a ToggleStatus. The boolean setters map true to On and false to Off. The init block
 * installs one toggle listener on the widget, which forwards each toggle, with this control as the
 * source, to the current listener.
 */
package com.zaltavik.ondago.engine.ui.control

import android.view.View

import com.raldelio.ondagocommon.ui.control.ThreeStateSwitchControl
import com.zaltavik.ondago.ui.component.ThreeStateSwitch

class ThreeStateSwitchControlImpl(private val control: ThreeStateSwitch) : BaseNativeControl(control), ThreeStateSwitchControl {
    private var id: String? = null
    private var toggleListener: ThreeStateSwitchControl.OnToggleChangedListener? = null

    init {
        control.setOnToggleChangedListener(object : ThreeStateSwitch.OnToggleChangedListener {
            override fun onToggle(toggleStatus: ThreeStateSwitchControl.ToggleStatus, booleanToggleStatus: Boolean) {
                // Both the three-state value and the boolean form are passed through as the widget
                // reports them.
                toggleListener?.onToggle(this@ThreeStateSwitchControlImpl, toggleStatus, booleanToggleStatus)
            }
        })
    }

    override fun setStatus(b: Boolean?) {
            // A null argument throws NullPointerException.
            setBooleanStatus(b!!)
    }

    override fun getId(): String? {
        return id
    }

    override fun setId(id: String?) {
        this.id = id
    }

    override fun isOn(): Boolean {
        return control.toggleStatus == ThreeStateSwitchControl.ToggleStatus.On
    }

    override fun isMid(): Boolean =
        control.toggleStatus == ThreeStateSwitchControl.ToggleStatus.Mid

    override fun isOff(): Boolean {
        return control.toggleStatus == ThreeStateSwitchControl.ToggleStatus.Off
    }

    override fun setStatus(status: ThreeStateSwitchControl.ToggleStatus) {
        control.toggleStatus = status
    }

    /**
     * Mid cannot be set through this method. Only setStatus with a ToggleStatus can reach it.
     */
    fun setBooleanStatus(status: Boolean) {
        if(status) {
                control.toggleStatus = ThreeStateSwitchControl.ToggleStatus.On
        } else {
            control.toggleStatus = ThreeStateSwitchControl.ToggleStatus.Off
        }
    }

    override fun setText(off: String?, mid: String?, on: String?) {
        control.setText(off, mid, on)
    }

    override fun setOnToggleListener(listener: ThreeStateSwitchControl.OnToggleChangedListener) {
        toggleListener = listener
    }

    override fun enable() {
        control.isEnabled = true
    }

    override fun disable() {
        control.isEnabled = false
    }

    override fun show(animate: Boolean) {
        control.visibility = View.VISIBLE
    }

    override fun hide(animate: Boolean) {
        control.visibility = View.GONE
    }

    /**
     * Only the listener is cleared. The switch's status, texts and enabled state are kept, and the
     * widget still fires toggles, which are then dropped.
     */
    override fun reset() {
        toggleListener = null
    }
}
