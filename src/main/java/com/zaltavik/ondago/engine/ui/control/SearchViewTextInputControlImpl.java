/*
 * Adapts an Android SearchView to the SearchControl and text input contracts. The constructor
 * installs the SearchView's query and close listeners once; they forward to two listener lists
 * that the set and add methods fill, so a listener registered later still receives events. Text is
 * written with setQuery, either submitting it (submitText) or only editing it (setText), and is
 * read back from getQuery.
 */
package com.zaltavik.ondago.engine.ui.control;

import android.view.View;
import android.view.ViewGroup;
import android.widget.SearchView;

import com.raldelio.ondagocommon.ui.control.SearchControl;
import com.raldelio.ondagocommon.ui.control.event.OnKeyboardActionButtonPressedListener;
import com.raldelio.ondagocommon.ui.control.event.OnValueChangedListener;
import com.zaltavik.ondago.engine.utils.UIUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Wraps a SearchView as a text input: submitting the query is the keyboard action, each query edit
 * is a value change, and closing the search reports a null value.
 */
public class SearchViewTextInputControlImpl extends BaseNativeControl implements SearchControl {

    private final SearchView control;
    private String id;
    private boolean mandatory;
    private final List<OnKeyboardActionButtonPressedListener> listeners = new ArrayList<>();
    private final List<OnValueChangedListener> valueChangedListeners = new ArrayList<>();

    public SearchViewTextInputControlImpl(SearchView control) {
        super(control);
        this.control = control;

        this.control.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Iterates over a copy so a listener may add or remove listeners while being
                // called.
                for (OnKeyboardActionButtonPressedListener listener : new ArrayList<>(listeners)) {
                    listener.handleActionButtonPressed();
                }
                // SearchView.clearFocus also hides the soft keyboard after the submit.
                SearchViewTextInputControlImpl.this.control.clearFocus();
                // true marks the submit as handled, so SearchView skips its own default search
                // action.
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                for (OnValueChangedListener listener : new ArrayList<>(valueChangedListeners)) {
                    listener.handleValueChanged(newText);
                }
                // Reports the change as handled only when some listener received the text; with
                // none, SearchView keeps its default behaviour.
                return !valueChangedListeners.isEmpty();
            }
        });

        this.control.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                for (OnValueChangedListener listener : new ArrayList<>(valueChangedListeners)) {
                    listener.handleValueChanged(null);
                }
                // false lets SearchView go on with its default close, clearing the text and
                // collapsing to the icon.
                return false;
            }
        });
    }

    //region SearchControl

    /**
     * Clears the query and returns it as it was before clearing.
     */
    @Override
    public String emptyResearch() {
        // Example: with query pizza it returns pizza and leaves the field empty; setQuery also
        // reports that change to the value listeners.
        String query = getText();
        submitText(null);
        return query;
    }

    @Override
    public boolean isEmpty() {
        String text = getText();
        return text == null || text.isEmpty();
    }

    @Override
    public void submitText(String searchText) {
        // Expands an iconified view only for non-empty text; submit true asks SearchView to submit
        // the text as well as set it, unlike setText.
        if (searchText != null && !searchText.isEmpty()) {
            control.setIconified(false);
        }
        control.setQuery(searchText, true);
    }

    //endregion

    //region TextInputControl

    @Override
    public void setValueChangedListener(OnValueChangedListener valueChangedListener) {
        // Replaces every value listener with this one; addValueChangedListener keeps the others
        // and skips duplicates.
        valueChangedListeners.clear();
        valueChangedListeners.add(valueChangedListener);
    }

    @Override
    public void addValueChangedListener(OnValueChangedListener valueChangedListener) {
        if (!valueChangedListeners.contains(valueChangedListener)) {
            valueChangedListeners.add(valueChangedListener);
        }
    }

    @Override
    public void setOnKeyboardActionButtonPressedListener(OnKeyboardActionButtonPressedListener actionButtonPressedListener) {
        // Same replace rule as setValueChangedListener, applied to keyboard action listeners.
        listeners.clear();
        listeners.add(actionButtonPressedListener);
    }

    @Override
    public void addOnKeyboardActionButtonPressedListener(OnKeyboardActionButtonPressedListener actionButtonPressedListener) {
        if (!listeners.contains(actionButtonPressedListener)) {
            listeners.add(actionButtonPressedListener);
        }
    }

    @Override
    public void setPlaceHolder(String text) {
        control.setQueryHint(text);
    }

    @Override
    public void setEditable(boolean editable) {
        // The whole subtree is switched so the inner text field and buttons follow; isEditable
        // reads only the root's enabled state.
        setEnabledRecursively(control, editable);
    }

    private static void setEnabledRecursively(View view, boolean enabled) {
        view.setEnabled(enabled);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                setEnabledRecursively(group.getChildAt(i), enabled);
            }
        }
    }

    @Override
    public boolean isEditable() {
        return control.isEnabled();
    }

    @Override
    public void setMandatory(boolean isMandatory) {
        // Only stored and returned; this class does not enforce it.
        this.mandatory = isMandatory;
    }

    @Override
    public boolean isMandatory() {
        return mandatory;
    }

    @Override
    public void setWidth(int width) {
        UIUtils.setViewWidth(control, width);
    }

    @Override
    public void setFocus(boolean focus) {
        if (focus) {
            // An iconified SearchView shows only its icon, so it is expanded before taking focus.
            control.setIconified(false);
            control.requestFocus();
        } else {
            control.clearFocus();
        }
    }

    @Override
    public void setText(String text) {
        // With submit false the text changes and the value listeners hear about it, but nothing is
        // submitted.
        control.setQuery(text, false);
    }

    @Override
    public String getText() {
        CharSequence query = control.getQuery();
        return query != null ? query.toString() : null;
    }

    //endregion

    //region NativeControl

    @Override
    public void setId(String id) {
        this.id = id;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public void show(boolean animated) {
        control.setVisibility(View.VISIBLE);
    }

    @Override
    public void hide(boolean animated) {
        control.setVisibility(View.GONE);
    }

    /**
     * Only the listeners are dropped; the query stays.
     */
    @Override
    public void reset() {
        listeners.clear();
        valueChangedListeners.clear();
    }

    //endregion
}
