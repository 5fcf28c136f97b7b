/*
 * Wraps an EditText as a NativeControl: text, hint, enabled state, visibility and soft-keyboard
 * focus map straight onto the widget. Two listener lists, one for keyboard action buttons and one
 * for value changes, are fed by the editor-action and text-change callbacks registered in init.
 * Add methods skip duplicates, and set methods replace the whole list.
 */
package com.zaltavik.shared.mobile.ui.control

import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.TextView.OnEditorActionListener
import com.zaltavik.shared.mobile.application.ApplicationEx
import com.zaltavik.shared.mobile.ui.control.event.OnKeyboardActionButtonPressedListener
import com.zaltavik.shared.mobile.ui.control.event.OnValueChangedListener
import com.zaltavik.shared.mobile.utils.UIUtils

open class TextInputControl(private val control: EditText) : NativeControl(control) {

    //region Fields

    var mandatory = false

    /**
     * Called from the editor-action callback for each accepted action.
     */
    private var listeners: MutableList<OnKeyboardActionButtonPressedListener> = ArrayList()
    /**
     * Called from onTextChanged with the full current text after every edit.
     */
    private var valueChangedListeners: MutableList<OnValueChangedListener> = ArrayList()

    //endregion

    //region Public open functions & properties

    open fun addOnKeyboardActionButtonPressedListener(listener: OnKeyboardActionButtonPressedListener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener)
        }
    }

    open fun addValueChangedListener(listener: OnValueChangedListener) {
        if (!valueChangedListeners.contains(listener)) {
            valueChangedListeners.add(listener)
        }
    }

    open fun setOnKeyboardActionButtonPressedListener(listener: OnKeyboardActionButtonPressedListener) {
        listeners.clear()
        listeners.add(listener)
    }

    open fun setValueChangedListener(listener: OnValueChangedListener) {
        valueChangedListeners.clear()
        valueChangedListeners.add(listener)
    }

    /**
     * Setting goes through setText, so the text watcher fires and value-changed listeners receive
     * the new text; null is stored as empty text.
     */
    open var text: String?
        get() = control.text?.toString()
        set(value) {
            control.setText(value)
        }

    fun isEditable(): Boolean {
        return control.isEnabled
    }

    open fun setEditable(editable: Boolean) {
        control.isEnabled = editable
    }

    open fun setPlaceHolder(text: String?) {
        control.hint = text
    }

    fun setWidth(width: Int) {
        UIUtils.setViewWidth(control, width)
    }

    /**
     * Hiding the keyboard needs only the window token; showing it is tried only when requestFocus
     * succeeds, because the input method shows for the focused view.
     */
    open fun setFocus(hasFocus: Boolean) {
        if (!hasFocus) {
            val inputManager = ApplicationEx.sharedInstance()?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            inputManager.hideSoftInputFromWindow(control.windowToken, 0)
        } else {
            val focusable = control.requestFocus()
            if (focusable) {
                val inputManager = ApplicationEx.sharedInstance()?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                inputManager.showSoftInput(control, 0)
            }
        }
    }

    //endregion

    //region Overriding functions & properties

    override fun show(animated: Boolean) {
        control.visibility = View.VISIBLE
    }

    override fun hide(animated: Boolean) {
        control.visibility = View.GONE
    }

    /**
     * Only keyboard-action listeners are cleared; value-changed listeners stay registered.
     */
    override fun reset() {
        listeners.clear()
    }

    //endregion

    //region Constructor

    init {
        // Only key-down events, or editor actions without a key event, notify the listeners
        control.setOnEditorActionListener(OnEditorActionListener { v, actionId, event ->
            if (event != null && event.action != KeyEvent.ACTION_DOWN) {
                // The key-up that follows a hardware Enter key-down ends here, so one press
                // notifies listeners once.
                return@OnEditorActionListener false
            }
            for (listener in listeners) {
                listener.handleActionButtonPressed()
            }
            // Marks the action consumed, so TextView skips its own handling of it.
            return@OnEditorActionListener true
        })
        this.control.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {}
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            // Runs for typing and for programmatic setText alike.
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                for (listener in valueChangedListeners) {
                    listener.handleValueChanged(s.toString())
                }
            }
        })
        // The callbacks above read these fields each time they fire, so they use these new lists.
        this.listeners = java.util.ArrayList<OnKeyboardActionButtonPressedListener>()
        this.valueChangedListeners = java.util.ArrayList<OnValueChangedListener>()
    }

    //endregion
}
