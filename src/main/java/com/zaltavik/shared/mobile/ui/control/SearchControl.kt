/*
 * Drives a SearchView paired with an EditText: tapping or focusing the EditText hides it and
 * expands the SearchView, and closing the SearchView shows the EditText again. Query changes and
 * submits from the SearchView feed this class's own listener lists, which the overridden add, set
 * and reset methods manage in place of the parent's. Text set or submitted from code passes
 * through transformSearchViewUIDependingOnNewState, which expands the SearchView for non-empty
 * text and collapses it for null.
 */
package com.zaltavik.shared.mobile.ui.control

import android.view.View
import android.widget.EditText
import android.widget.SearchView
import com.zaltavik.shared.mobile.ui.control.event.OnKeyboardActionButtonPressedListener
import com.zaltavik.shared.mobile.ui.control.event.OnValueChangedListener

class SearchControl(
    private val container: View,
    private val searchControl: SearchView,
    private val textInputControl: EditText,
) :
    TextInputControl(textInputControl) {

    /**
     * Notified from onQueryTextSubmit; add skips a listener already present, while set replaces
     * the whole list.
     */
    private val keyboardActionButtonPressedListeners = mutableListOf<OnKeyboardActionButtonPressedListener>()
    private var valueChangedListeners = mutableListOf<OnValueChangedListener>()

    init {
        searchControl.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            // Notifies every keyboard-action listener, then drops focus, which for an empty query
            // also collapses the SearchView; returning true tells the SearchView the submit is
            // handled.
            override fun onQueryTextSubmit(query: String): Boolean {
                if (keyboardActionButtonPressedListeners.isNotEmpty()) {
                    keyboardActionButtonPressedListeners.forEach {
                        it.handleActionButtonPressed()
                    }
                }
                setFocus(false)
                return true
            }

            // Returns true only when some listener received the new text; with none registered,
            // false leaves the SearchView its default handling.
            override fun onQueryTextChange(newText: String): Boolean {
                if (valueChangedListeners.size > 0) {
                    valueChangedListeners.forEach {
                        it.handleValueChanged(newText)
                    }
                    return true
                }
                return false
            }
        })
        // hasFocus is not checked, so losing focus also hides the EditText and expands the
        // SearchView.
        textInputControl.setOnFocusChangeListener { view, hasFocus ->
            enterEditionMode()
        }
        textInputControl.setOnClickListener {
            enterEditionMode()
        }
        // Brings the EditText back and reports the cleared value as null; returning false lets the
        // SearchView go on with its own close handling.
        searchControl.setOnCloseListener {
            textInputControl.visibility = View.VISIBLE
            valueChangedListeners.forEach {
                it.handleValueChanged(null)
            }
            return@setOnCloseListener false
        }
        // Starts collapsed when the SearchView holds no query.
        setFocus(false)
    }

    /**
     * With the submit flag set, a non-empty query also reaches onQueryTextSubmit, so
     * keyboard-action listeners fire; null submits nothing and collapses the view.
     */
    fun submitText(text: String?) {
        searchControl.setQuery(text, true)
        transformSearchViewUIDependingOnNewState(text)
    }

    /**
     * Example: with query "tea", returns "tea" and leaves the SearchView empty and collapsed.
     */
    fun emptyResearch(): String? {
        val query = this.text
        submitText(null)
        return query
    }

    fun isEmpty(): Boolean {
        val text = this.text
        return text == null || text.isEmpty()
    }

    /**
     * Only the SearchView is enabled or disabled; the EditText keeps its state.
     */
    override fun setEditable(editable: Boolean) {
        searchControl.isEnabled = editable
    }

    /**
     * true clicks the EditText, whose click listener expands the SearchView; false clears focus
     * and, when the query is empty, also collapses it.
     */
    override fun setFocus(hasFocus: Boolean) {
        if (hasFocus) {
            textInputControl.performClick()
        } else {
            val text = this.text
            if (text != null && text != "") {
                searchControl.clearFocus()
            } else {
                searchControl.isIconified = true
                searchControl.clearFocus()
            }
        }
    }

    override fun setPlaceHolder(text: String?) {
        searchControl.queryHint = text
    }

    override var text: String?
        get() = searchControl.query?.toString()
        set(value) {
            // No submit here, though onQueryTextChange still reports the value to listeners.
            searchControl.setQuery(value, false)
            transformSearchViewUIDependingOnNewState(value)
        }

    override fun addOnKeyboardActionButtonPressedListener(listener: OnKeyboardActionButtonPressedListener) {
        if (!keyboardActionButtonPressedListeners.contains(listener)) {
            keyboardActionButtonPressedListeners.add(listener)
        }
    }

    override fun addValueChangedListener(listener: OnValueChangedListener) {
        if (!valueChangedListeners.contains(listener)) {
            valueChangedListeners.add(listener)
        }
    }

    override fun setOnKeyboardActionButtonPressedListener(listener: OnKeyboardActionButtonPressedListener) {
        keyboardActionButtonPressedListeners.clear()
        keyboardActionButtonPressedListeners.add(listener)
    }

    override fun setValueChangedListener(listener: OnValueChangedListener) {
        valueChangedListeners.clear()
        valueChangedListeners.add(listener)
    }

    override fun show(animated: Boolean) {
        container.visibility = View.VISIBLE
    }

    override fun hide(animated: Boolean) {
        container.visibility = View.GONE
    }

    /**
     * Clears both lists, unlike the parent's reset, which clears only keyboard-action listeners.
     */
    override fun reset() {
        keyboardActionButtonPressedListeners.clear()
        valueChangedListeners.clear()
    }

    /**
     * Example: collapsed with text "tea" expands without focus; null collapses; an empty string
     * matches neither branch and changes nothing.
     */
    private fun transformSearchViewUIDependingOnNewState(text: String?) {
        if (text != null && text.isNotEmpty() && searchControl.isIconified) {
            enterEditionMode()
            searchControl.clearFocus()
        } else if (text == null) {
            setFocus(false)
        }
    }

    private fun enterEditionMode() {
        textInputControl.visibility = View.GONE
        searchControl.isIconified = false
    }
}
