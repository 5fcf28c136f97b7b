package com.raldelio.ondagocommon.ui.control;

import com.raldelio.ondagocommon.ui.control.event.OnKeyboardActionButtonPressedListener;
import com.raldelio.ondagocommon.ui.control.event.OnValueChangedListener;

/**
 * This interface represents a <em>text field</em> control with the following capabilities:
 * <ul>
 * <li>Editability (or not) of the text</li>
 * <li>Placeholder text (shown when text is empty)</li>
 * <li>Mandatory data definition (mandatory or not)</li>
 * <li>Monitors when the text changes (i.e. text changed, event)</li>
 * </ul>
 */
@Deprecated
public interface TextInputControl extends NativeControl {

    /**
     * Value changes and keyboard actions each have a set form and an add form; the add form
     * registers another listener.
     */
    void setValueChangedListener(OnValueChangedListener valueChangedListener);
    void addValueChangedListener(OnValueChangedListener valueChangedListener);

    void setOnKeyboardActionButtonPressedListener(OnKeyboardActionButtonPressedListener actionButtonPressedListener);
    void addOnKeyboardActionButtonPressedListener(OnKeyboardActionButtonPressedListener actionButtonPressedListener);

    void setPlaceHolder(String text);

    /**
     * setEditable and setMandatory each pair with a getter, so callers can read the current state
     * back.
     */
    void setEditable(boolean editable);
    boolean isEditable();

    void setMandatory(boolean isMandatory);
    boolean isMandatory();

    void setWidth(int width);

    /**
     * true requests focus for this field and false releases it.
     */
    void setFocus(boolean focus);

    /**
     * Sets the text contained by this control's TextInputControl to the given value
     *
     * @param text the text to be set as the TextInputControl's content
     */
    void setText(String text);
    /**
     * Returns the text contained by this control's TextInputControl
     */
    String getText();

}
