/*
 * Adapts an AndroidX SwitchCompat to the SwitchControl interface. User toggles reach a single
 * listener, which is passed this control so it can read isOn. Changes made in code through setOn
 * are kept from the listener by a flag that the checked-change callback tests.
 */
package com.zaltavik.ondago.engine.ui.control;

import android.view.View;
import android.widget.CompoundButton;

import androidx.appcompat.widget.SwitchCompat;

import com.raldelio.ondagocommon.ui.control.SwitchControl;

public class SwitchCompatControlImpl extends BaseNativeControl implements SwitchControl {

    private String id;
    private SwitchCompat control;
    /**
     * False only while setOn runs, telling the change callback that the new state came from code.
     */
    private boolean callToggleListeners = true;
    private OnToggleListener toggleListener;

    public SwitchCompatControlImpl(SwitchCompat control) {
        super(control);
        this.control = control;
        control.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean switchState) {
                if (callToggleListeners) {
                    if (toggleListener != null) {
                        // The listener receives the control, not the new state, and reads the
                        // state with isOn.
                        toggleListener.onToggle(SwitchCompatControlImpl.this);
                    }
                }
            }
        });
    }

    @Override
    public String getId() {
        return this.id;
    }

    @Override
    public void setId(String id) {
        this.id = id;
    }

    @Override
    public boolean isOn() {
        return control.isChecked();
    }

    @Override
    public void setOn(boolean on) {
        // CompoundButton.setChecked calls its listener synchronously when the state changes, so
        // the flag must be lowered before the call and raised after it. Otherwise a programmatic
        // setOn would be reported as a user toggle.
        callToggleListeners = false;
        control.setChecked(on);
        callToggleListeners = true;
    }

    @Override
    public void setOnToggleListener(OnToggleListener listener) {
        this.toggleListener = listener;
    }

    @Override
    public void enable() {
        control.setEnabled(true);
    }

    @Override
    public void disable() {
        control.setEnabled(false);
    }

    @Override
    public void show(boolean animated) {
        control.setVisibility(View.VISIBLE);
    }

    @Override
    public void hide(boolean animated) {
        // GONE removes the switch from layout, unlike SwitchControlImpl, which hides with
        // INVISIBLE.
        control.setVisibility(View.GONE);
    }

    @Override
    public void reset() {
        // Only the listener is dropped; the checked and enabled state stay as they are.
        this.toggleListener = null;
    }
}
