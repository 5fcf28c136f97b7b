/*
 * Defines what a platform must supply so AlertManager can show toasts and create dialog and
 * loading indicator controls. Toasts are shown immediately and return a handle, while dialogs come
 * back as controls that the caller configures with a listener and then shows.
 */
package com.raldelio.ondagocommon.ui.alert;

import com.raldelio.ondagocommon.ui.control.AlertWithButtonsControl;
import com.raldelio.ondagocommon.ui.control.AlertWithInputControl;
import com.raldelio.ondagocommon.ui.control.AlertWithOkButtonControl;
import com.raldelio.ondagocommon.ui.control.AlertWithSingleSelectorControl;
import com.raldelio.ondagocommon.ui.control.AlertWithYesNoButtonControl;
import com.raldelio.ondagocommon.ui.control.LoadingIndicatorControl;

/**
 * Platform abstraction for toasts, alert dialogs and loading indicators shown in the UI.
 */
@Deprecated
public interface AlertSystem {

    /**
     * Receives the handle that showToastAlert returned earlier.
     */
    void dismissAlert(final AlertManager.Alert toast);

    /**
     * May return null; AlertManager then passes the null on and does not track the toast.
     */
    AlertManager.Alert showToastAlert(final String text, final AlertManager.Duration duration, final AlertManager.Style style);

    AlertWithOkButtonControl createAlertWithOkButton();

    AlertWithYesNoButtonControl createAlertWithYesNoButtons();

    AlertWithButtonsControl createAlertWithButtons();

    LoadingIndicatorControl createLoadingIndicatorControl();

    <VALUE_TYPE> AlertWithSingleSelectorControl<VALUE_TYPE> createAlertWithSingleSelectorControl();

    /**
     * true hides the entered text, as used for password input; false shows it.
     */
    AlertWithInputControl createAlertWithInputControl(boolean shouldHideInput);

    AlertWithInputControl createAlertWithMaxLengthInputControl(final int maxLength);

    AlertWithInputControl createAlertWithCoordinatesInputControl();

}
