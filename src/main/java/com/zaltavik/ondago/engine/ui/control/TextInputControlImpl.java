/*
 * Wraps an EditText as a TextInputControl and relays two kinds of native events to engine
 * listeners: keyboard action button presses and text changes. The editor action callback consumes
 * the event only when at least one action listener exists. Each text change passes the whole
 * current text to every value listener. Editability maps to the view's enabled state, and changing
 * focus also shows or hides the soft keyboard.
 */
package com.zaltavik.ondago.engine.ui.control;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.raldelio.ondagocommon.ui.control.TextInputControl;
import com.raldelio.ondagocommon.ui.control.event.OnKeyboardActionButtonPressedListener;
import com.raldelio.ondagocommon.ui.control.event.OnValueChangedListener;
import com.zaltavik.ondago.OndagoApplication;
import com.zaltavik.ondago.engine.utils.UIUtils;

import java.util.ArrayList;
import java.util.List;

public class TextInputControlImpl extends BaseNativeControl implements TextInputControl {

    private EditText control;
    private String id;
    private boolean mandatory;
    private List<OnKeyboardActionButtonPressedListener> listeners;
    private List<OnValueChangedListener> valueChangedListeners;


    public TextInputControlImpl(EditText control) {
        super(control);

        this.control = control;
        this.control.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
                // A hardware Enter key sends both ACTION_DOWN and ACTION_UP, so ignoring every
                // event except the down one fires listeners once per press. Soft-keyboard actions
                // arrive with a null event. With no listeners the method returns false, so the
                // default IME handling still runs.
                if ((event != null && event.getAction() != KeyEvent.ACTION_DOWN) || listeners.size() <= 0) {
                    return false;
                }

                for (OnKeyboardActionButtonPressedListener listener : listeners) {
                    listener.handleActionButtonPressed();
                }

                return true;
            }
        });

        this.control.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence text, int start, int before, int count) {
                // Every edit sends the full text, not only the changed span; typing "ab" into an
                // empty field notifies "a" and then "ab", and setText also triggers this callback.
                for (OnValueChangedListener listener : valueChangedListeners) {
                    listener.handleValueChanged(text != null ? text.toString() : null);
                }

            }

            @Override
            public void afterTextChanged(Editable text) {
            }
        });

        this.listeners = new ArrayList<>();
        this.valueChangedListeners = new ArrayList<>();
    }

    //region TextInputControl

    @Override
    public boolean isEditable() {
        // Editable is the same as enabled, so a field that is not editable is disabled as a whole.
        return control.isEnabled();
    }

    @Override
    public void setEditable(boolean editable) {
        control.setEnabled(editable);
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public void setId(String id) {
        this.id = id;
    }

    @Override
    public boolean isMandatory() {
        // The mandatory flag is only stored here; nothing in this class enforces it.
        return mandatory;
    }

    @Override
    public void setMandatory(boolean mandatory) {
        this.mandatory = mandatory;
    }

    @Override
    public void setPlaceHolder(String placeHolder) {
        control.setHint(placeHolder);
    }

    @Override
    public String getText() {
        if (control.getText() == null) {
            return null;
        }

        return control.getText().toString();
    }

    @Override
    public void setText(String text) {
        control.setText(text);
    }

    @Override
    public void setWidth(int width) {
        // The width value is handed unchanged to UIUtils.setViewWidth.
        UIUtils.setViewWidth(control, width);
    }

    @Override
    public void setFocus(boolean focus) {
        if (!focus) {
            // If we want to remove the focus on the field, we must first dismiss the keyboard.
            InputMethodManager imm = (InputMethodManager) OndagoApplication.sharedInstance().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(this.control.getWindowToken(), 0);
            this.control.clearFocus();
        } else {
            // If we want to set focus, we will request focus and then show the soft keyboard
            if (this.control.requestFocus()) {
                // The keyboard is shown only when requestFocus succeeds, which does not happen for
                // a view that is not focusable or not visible.
                InputMethodManager imm = (InputMethodManager) OndagoApplication.sharedInstance().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(this.control, 0);
            }
        }
    }

    @Override
    public void addOnKeyboardActionButtonPressedListener(OnKeyboardActionButtonPressedListener listener) {
        // Adding the same listener again is ignored, so each listener fires once per action.
        if (!listeners.contains(listener)) {
            this.listeners.add(listener);
        }
    }

    @Override
    public void addValueChangedListener(OnValueChangedListener listener) {
        if (!valueChangedListeners.contains(listener)) {
            this.valueChangedListeners.add(listener);
        }
    }

    @Override
    public void setOnKeyboardActionButtonPressedListener(OnKeyboardActionButtonPressedListener listener) {
        // Unlike the add methods, the set methods replace all existing action listeners with the
        // given one.
        this.listeners.clear();
        this.listeners.add(listener);
    }

    @Override
    public void setValueChangedListener(OnValueChangedListener listener) {
        // This replaces every value listener, leaving the given one as the only listener.
        this.valueChangedListeners.clear();
        this.valueChangedListeners.add(listener);
    }

    //endregion

    //region BaseControl

    @Override
    public void show(boolean animated) {
        control.setVisibility(View.VISIBLE);
    }

    @Override
    public void hide(boolean animated) {
        control.setVisibility(View.GONE);
    }

    @Override
    public void reset() {
        // reset removes only the listeners; the text, hint and enabled state stay as they are.
        listeners.clear();
        valueChangedListeners.clear();
    }

    //endregion
}
