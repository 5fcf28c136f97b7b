/*
 * Wraps an AlertSystem to show toasts, alert dialogs and a single loading indicator, turning
 * TextResource and MultiValue texts into strings through the ResourceManager before delegating to
 * the String overloads. Most dialog methods wrap the caller's listener so that each show
 * increments shownAlertDialogCount and each close callback decrements it before forwarding, which
 * areAnyAlertDialogVisible then reads. Toasts are tracked separately in a list of weak references
 * that dismissAlert prunes. Showing an OK, yes/no or multi-button dialog first hides any loading
 * indicator, so a dialog never appears over a spinner started through this manager.
 */
package com.raldelio.ondagocommon.ui.alert;

import com.raldelio.ondagocommon.model.MultiValue;
import com.raldelio.ondagocommon.resource.ResourceManager;
import com.raldelio.ondagocommon.resource.TextResource;
import com.raldelio.ondagocommon.ui.control.AlertWithButtonsControl;
import com.raldelio.ondagocommon.ui.control.AlertWithInputControl;
import com.raldelio.ondagocommon.ui.control.AlertWithOkButtonControl;
import com.raldelio.ondagocommon.ui.control.AlertWithSingleSelectorControl;
import com.raldelio.ondagocommon.ui.control.AlertWithYesNoButtonControl;
import com.raldelio.ondagocommon.ui.control.ButtonControl;
import com.raldelio.ondagocommon.ui.control.LoadingIndicatorControl;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Holds UI state per instance, so every caller that needs a consistent dialog count must share the
 * same AlertManager.
 */
public class AlertManager {
    /**
     * Platform side that actually builds and shows every toast, dialog and loading indicator
     * handled here.
     */
    private final AlertSystem alertSystem;
    private final ResourceManager resourceManager;
    /**
     * Weak references let a toast be collected once nothing else holds it; entries are added by
     * showToastAlert and removed only by dismissAlert.
     */
    private List<WeakReference<Alert>> shownAlerts;
    /**
     * Number of dialogs shown through the counting methods whose close callback has not fired yet;
     * for example two OK alerts shown gives 2, and closing one leaves 1.
     */
    private int shownAlertDialogCount = 0;
    /**
     * At most one indicator is referenced at a time; null means none is shown through this
     * manager.
     */
    private LoadingIndicatorControl currentLoadingIndicator;

    public AlertManager(AlertSystem alertSystem, ResourceManager resourceManager) {
        this.alertSystem = alertSystem;
        this.resourceManager = resourceManager;
        this.shownAlerts = new ArrayList<>();
    }

    /**
     * The TextResource is resolved to a String first, then handled like the String overload,
     * including tracking of the returned toast.
     */
    public Alert showToastAlert(TextResource title, Duration duration, Style style) {
        return showToastAlert(resourceManager.getString(title), duration, style);
    }

    /**
     * Same as the TextResource overload, but resolves a MultiValue of strings instead.
     */
    public Alert showToasAlert(MultiValue<String> title, Duration duration, Style style) {
        return showToastAlert(resourceManager.getString(title), duration, style);
    }

    /**
     * Returns whatever the AlertSystem returns, so callers must keep this handle to pass to
     * dismissAlert later.
     */
    public Alert showToastAlert(String title, Duration duration, Style style) {
        Alert alert = alertSystem.showToastAlert(title, duration, style);

        // A null toast from the platform is returned as is but never recorded in shownAlerts.
        if (alert != null) {
            shownAlerts.add(new WeakReference<Alert>(alert));
        }

        return alert;
    }

    /**
     * A null alert returns early, so the AlertSystem is never asked to dismiss null.
     */
    public void dismissAlert(Alert alert) {
        if (alert == null) {
            return;
        }

        alertSystem.dismissAlert(alert);
        // Removal runs after the platform dismissal and only drops the matching weak reference;
        // dismissing an alert that was never tracked still reaches the AlertSystem.
        removeAlert(alert);
    }

    /**
     * Both texts are resolved through the ResourceManager before delegating to the String overload
     * below.
     */
    public void showAlertWithOKButton(TextResource titleTextValue, TextResource messageTextValue, final AlertWithOkButtonControl.OnCloseListener listener) {
        showAlertWithOKButton(resourceManager.getString(titleTextValue), resourceManager.getString(messageTextValue), listener);
    }

    public void showAlertWithOKButton(MultiValue<String> titleTextValue, MultiValue<String> messageTextValue, final AlertWithOkButtonControl.OnCloseListener listener) {
        showAlertWithOKButton(resourceManager.getString(titleTextValue), resourceManager.getString(messageTextValue), listener);
    }

    /**
     * Shows a titled dialog with a single OK button; the listener may be null, in which case only
     * the count is updated on close.
     */
    public void showAlertWithOKButton(String titleText, String messageText, final AlertWithOkButtonControl.OnCloseListener listener) {
        // Clears any spinner before the dialog appears so the two are not shown together.
        hideLoadingIndicator();

        AlertWithOkButtonControl alertControl = alertSystem.createAlertWithOkButton();
        // The wrapper decrements the count before forwarding, so a caller's handleClose that
        // checks areAnyAlertDialogVisible already sees this dialog as closed.
        alertControl.setOnCloseListener(new AlertWithOkButtonControl.OnCloseListener() {
            @Override
            public void handleClose() {
                shownAlertDialogCount--;

                if (listener != null) {
                    listener.handleClose();
                }
            }
        });

        // Incremented before show, so the count covers the dialog from the moment it appears and a
        // close reported during show still pairs with this increment.
        shownAlertDialogCount++;
        alertControl.show(titleText, messageText);
    }

    public void showAlertWithOKButton(TextResource textValue, final AlertWithOkButtonControl.OnCloseListener listener) {
        showAlertWithOKButton(resourceManager.getString(textValue), listener);
    }

    public void showAlertWithOKButton(MultiValue<String> textValue, final AlertWithOkButtonControl.OnCloseListener listener) {
        showAlertWithOKButton(resourceManager.getString(textValue), listener);
    }

    /**
     * Same flow as the titled variant, but the control is shown with one text only.
     */
    public void showAlertWithOKButton(String text, final AlertWithOkButtonControl.OnCloseListener listener) {
        hideLoadingIndicator();

        AlertWithOkButtonControl alertControl = alertSystem.createAlertWithOkButton();
        alertControl.setOnCloseListener(new AlertWithOkButtonControl.OnCloseListener() {
            @Override
            public void handleClose() {
                shownAlertDialogCount--;

                if (listener != null) {
                    listener.handleClose();
                }
            }
        });

        shownAlertDialogCount++;
        alertControl.show(text);
    }

    /**
     * Resolves both resources and forwards to the String overload, keeping the caller's listener.
     */
    public void showAlertWithYesNoButton(TextResource titleTextValue, TextResource messageTextValue, final AlertWithYesNoButtonControl.OnCloseListener listener) {
        showAlertWithYesNoButton(resourceManager.getString(titleTextValue), resourceManager.getString(messageTextValue), listener);
    }

    public void showAlertWithYesNoButton(MultiValue<String> titleTextValue, MultiValue<String> messageTextValue, final AlertWithYesNoButtonControl.OnCloseListener listener) {
        showAlertWithYesNoButton(resourceManager.getString(titleTextValue), resourceManager.getString(messageTextValue), listener);
    }

    /**
     * Each of the two close paths, yes and no, decrements the count exactly once before forwarding
     * to the caller.
     */
    public void showAlertWithYesNoButton(String titleText, String messageText, final AlertWithYesNoButtonControl.OnCloseListener listener) {
        hideLoadingIndicator();

        AlertWithYesNoButtonControl alertControl = alertSystem.createAlertWithYesNoButtons();
        // Only one of onYes or onNo is expected per show; if both fired the count would drop twice
        // for one increment.
        alertControl.setOnCloseListener(new AlertWithYesNoButtonControl.OnCloseListener() {
            @Override
            public void onYes() {
                shownAlertDialogCount--;

                if (listener != null) {
                    listener.onYes();
                }
            }

            @Override
            public void onNo() {
                shownAlertDialogCount--;

                if (listener != null) {
                    listener.onNo();
                }
            }
        });

        shownAlertDialogCount++;
        alertControl.show(titleText, messageText);
    }

    /**
     * Resolves all five texts through the ResourceManager before delegating.
     */
    public void showAlertWithButtons(TextResource titleTextValue, TextResource messageTextValue, TextResource neutralTextValue, TextResource positiveTextValue, TextResource negativeTextValue, final AlertWithButtonsControl.OnCloseListener listener) {
        showAlertWithButtons(resourceManager.getString(titleTextValue), resourceManager.getString(messageTextValue), resourceManager.getString(neutralTextValue), resourceManager.getString(positiveTextValue), resourceManager.getString(negativeTextValue), listener);
    }

    public void showAlertWithButtons(MultiValue<String> titleTextValue, MultiValue<String> messageTextValue, MultiValue<String> neutralTextValue, MultiValue<String> positiveTextValue, MultiValue<String> negativeTextValue, final AlertWithButtonsControl.OnCloseListener listener) {
        showAlertWithButtons(resourceManager.getString(titleTextValue), resourceManager.getString(messageTextValue), resourceManager.getString(neutralTextValue), resourceManager.getString(positiveTextValue), resourceManager.getString(negativeTextValue), listener);
    }

    /**
     * Three close paths, positive, neutral and cancel, each decrement the count once and forward
     * to the matching caller method when a listener is given.
     */
    public void showAlertWithButtons(String titleText, String messageText, String neutralTitle, String positiveTitle, String negativeTitle, final AlertWithButtonsControl.OnCloseListener listener) {
        hideLoadingIndicator();

        // A fresh control is created for every call, so each dialog gets its own wrapped listener.
        AlertWithButtonsControl alert = alertSystem.createAlertWithButtons();
        alert.setOnCloseListener(new AlertWithButtonsControl.OnCloseListener() {
            @Override
            public void onCloseWithPositiveActionButton() {
                shownAlertDialogCount--;

                if (listener != null) {
                    listener.onCloseWithPositiveActionButton();
                }
            }

            @Override
            public void onCloseWithNeutralActionButton() {
                shownAlertDialogCount--;

                if (listener != null) {
                    listener.onCloseWithNeutralActionButton();
                }
            }

            @Override
            public void onCloseWithCancelButton() {
                shownAlertDialogCount--;

                if (listener != null) {
                    listener.onCloseWithCancelButton();
                }
            }
        });

        shownAlertDialogCount++;
        alert.show(titleText, messageText, neutralTitle, positiveTitle, negativeTitle);
    }

    /**
     * Replaces any current indicator: the old one is hidden and dropped before a new control is
     * created and shown, keeping at most one referenced.
     */
    public void showLoadingIndicator() {
        // Without this step the previous indicator would lose its only reference here and could no
        // longer be hidden through hideLoadingIndicator.
        if (currentLoadingIndicator != null) {
            hideLoadingIndicator();
        }
        currentLoadingIndicator = alertSystem.createLoadingIndicatorControl();
        currentLoadingIndicator.show(true);
    }

    /**
     * Resolves the text resource and forwards the items, initial value and listener unchanged.
     */
    public <VALUE_TYPE> void showAlertWithSingleSelector(TextResource text, List<AlertWithSingleSelectorControl.PossibleValue<VALUE_TYPE>> items, ButtonControl initialValue, final AlertWithSingleSelectorControl.OnCloseListener<VALUE_TYPE> listener) {
        showAlertWithSingleSelector(resourceManager.getString(text), items, initialValue, listener);
    }

    public <VALUE_TYPE> void showAlertWithSingleSelector(MultiValue<String> text, List<AlertWithSingleSelectorControl.PossibleValue<VALUE_TYPE>> items, ButtonControl initialValue, final AlertWithSingleSelectorControl.OnCloseListener<VALUE_TYPE> listener) {
        showAlertWithSingleSelector(resourceManager.getString(text), items, initialValue, listener);
    }

    /**
     * Unlike the button dialogs, this does not hide the loading indicator first; the count is
     * still tracked through the wrapped onValueSelected and onCancel.
     */
    public <VALUE_TYPE> void showAlertWithSingleSelector(String text, List<AlertWithSingleSelectorControl.PossibleValue<VALUE_TYPE>> items, ButtonControl initialValue, final AlertWithSingleSelectorControl.OnCloseListener<VALUE_TYPE> listener) {
        AlertWithSingleSelectorControl alertWithSingleSelectorControl = alertSystem.createAlertWithSingleSelectorControl();

        alertWithSingleSelectorControl.setOnCloseListener(new AlertWithSingleSelectorControl.OnCloseListener<VALUE_TYPE>() {
            @Override
            public void onValueSelected(VALUE_TYPE value) {
                shownAlertDialogCount--;

                if (listener != null) {
                    listener.onValueSelected(value);
                }
            }

            @Override
            public void onCancel() {
                shownAlertDialogCount--;

                if (listener != null) {
                    listener.onCancel();
                }
            }
        });

        shownAlertDialogCount++;
        alertWithSingleSelectorControl.show(text, items, initialValue);
    }

    /**
     * Resolves all six texts, including the initial text, then forwards to the String overload.
     */
    public void showAlertWithInput(TextResource titleTextValue, TextResource messageTextValue, TextResource cancelTextValue, TextResource okTextValue, TextResource placeHolderTextValue, TextResource initialTextValue, final AlertWithInputControl.OnCloseListener listener) {
        showAlertWithInput(resourceManager.getString(titleTextValue), resourceManager.getString(messageTextValue), resourceManager.getString(cancelTextValue), resourceManager.getString(okTextValue), resourceManager.getString(placeHolderTextValue), resourceManager.getString(initialTextValue), listener);
    }

    /**
     * Resolves all six texts and forwards to the String overload for coordinate input.
     */
    public void showAlertWithCoordinatesInput(TextResource titleTextValue, TextResource messageTextValue, TextResource cancelTextValue, TextResource okTextValue, TextResource placeHolderTextValue, TextResource initialValue, final AlertWithInputControl.OnCloseListener listener) {
        showAlertWithCoordinatesInput(resourceManager.getString(titleTextValue), resourceManager.getString(messageTextValue), resourceManager.getString(cancelTextValue), resourceManager.getString(okTextValue), resourceManager.getString(placeHolderTextValue), resourceManager.getString(initialValue), listener);

    }

    public void showAlertWithInput(MultiValue<String> titleTextValue, MultiValue<String> messageTextValue, MultiValue<String> cancelTextValue, MultiValue<String> okTextValue, MultiValue<String> placeHolderTextValue, MultiValue<String> initialTextValue, final AlertWithInputControl.OnCloseListener listener) {
        showAlertWithInput(resourceManager.getString(titleTextValue), resourceManager.getString(messageTextValue), resourceManager.getString(cancelTextValue), resourceManager.getString(okTextValue), resourceManager.getString(placeHolderTextValue), resourceManager.getString(initialTextValue), listener);
    }

    /**
     * Passing false asks the AlertSystem for a plain input whose entered text is not hidden.
     */
    public void showAlertWithInput(String titleText, String messageText, String cancelText, String okText, String placeHolder, String initialText, final AlertWithInputControl.OnCloseListener listener) {
        AlertWithInputControl alertWithInputControl = alertSystem.createAlertWithInputControl(false);

        // onClose carries the entered value and onCancel carries nothing; both decrement the count
        // before the caller is notified.
        alertWithInputControl.setOnCloseListener(new AlertWithInputControl.OnCloseListener() {
            @Override
            public void onClose(String value) {
                shownAlertDialogCount--;

                if (listener != null) {
                    listener.onClose(value);
                }
            }

            @Override
            public void onCancel() {
                shownAlertDialogCount--;

                if (listener != null) {
                    listener.onCancel();
                }
            }
        });

        shownAlertDialogCount++;
        alertWithInputControl.show(titleText, messageText, cancelText, okText, placeHolder, initialText);
    }

    /**
     * Here the caller's listener is set directly without a wrapper and nothing is incremented, so
     * this dialog never changes shownAlertDialogCount.
     */
    public void showAlertWithCoordinatesInput(String titleText, String messageText, String cancelText, String okText, String placeHolder, String initialText, final AlertWithInputControl.OnCloseListener listener) {
        AlertWithInputControl alertWithInputControl = alertSystem.createAlertWithCoordinatesInputControl();

        // A null listener leaves whatever listener the new control starts with.
        if(listener != null){
            alertWithInputControl.setOnCloseListener(listener);
        }

        alertWithInputControl.show(titleText, messageText, cancelText, okText, placeHolder, initialText);
    }

    /**
     * Resolves the five texts; there is no initial text for this variant.
     */
    public void showAlertWithPasswordInput(TextResource titleTextValue, TextResource messageTextValue, TextResource cancelTextValue, TextResource okTextValue, TextResource placeHolderTextValue, final AlertWithInputControl.OnCloseListener listener) {
        showAlertWithPasswordInput(resourceManager.getString(titleTextValue), resourceManager.getString(messageTextValue), resourceManager.getString(cancelTextValue), resourceManager.getString(okTextValue), resourceManager.getString(placeHolderTextValue), listener);
    }

    /**
     * Passing true asks the AlertSystem for an input whose text is hidden, with the same counting
     * wrapper as the plain input dialog.
     */
    public void showAlertWithPasswordInput(String titleText, String messageText, String cancelText, String okText, String placeHolder, final AlertWithInputControl.OnCloseListener listener) {
        AlertWithInputControl alertWithInputControl = alertSystem.createAlertWithInputControl(true);

        alertWithInputControl.setOnCloseListener(new AlertWithInputControl.OnCloseListener() {
            @Override
            public void onClose(String value) {
                shownAlertDialogCount--;

                if (listener != null) {
                    listener.onClose(value);
                }
            }

            @Override
            public void onCancel() {
                shownAlertDialogCount--;

                if (listener != null) {
                    listener.onCancel();
                }
            }
        });

        shownAlertDialogCount++;
        alertWithInputControl.show(titleText, messageText, cancelText, null, okText, placeHolder);
    }

    /**
     * Resolves all six texts and forwards maxLength unchanged to the String overload.
     */
    public void showAlertWithInputMaxLength(TextResource titleTextValue, TextResource messageTextValue, TextResource cancelTextValue, TextResource okTextValue, TextResource placeHolderTextValue, TextResource initialTextValue, int maxLength, final AlertWithInputControl.OnCloseListener listener) {
        showAlertWithInputMaxLength(resourceManager.getString(titleTextValue), resourceManager.getString(messageTextValue), resourceManager.getString(cancelTextValue), resourceManager.getString(okTextValue), resourceManager.getString(placeHolderTextValue), resourceManager.getString(initialTextValue), maxLength, listener);
    }

    /**
     * The length limit is handed to the AlertSystem when creating the control; as with coordinate
     * input, the listener is set without a wrapper and the count is not touched.
     */
    public void showAlertWithInputMaxLength(String titleText, String messageText, String cancelText, String okText, String placeHolder, String initialText, int maxLength, final AlertWithInputControl.OnCloseListener listener) {
        AlertWithInputControl alertWithInputControl = alertSystem.createAlertWithMaxLengthInputControl(maxLength);

        if (listener != null) {
            alertWithInputControl.setOnCloseListener(listener);
        }

        alertWithInputControl.show(titleText, messageText, cancelText, okText, placeHolder, initialText);
    }

    /**
     * Safe to call repeatedly: after the first call the field is null, so later calls do nothing.
     */
    public void hideLoadingIndicator() {
        if (currentLoadingIndicator != null) {
            currentLoadingIndicator.hide(true);
            // Clearing the reference marks that no indicator is shown, which showLoadingIndicator
            // relies on to skip hiding again.
            currentLoadingIndicator = null;
        }
    }

    /**
     * Returns true while at least one counted dialog has not reported a close; dialogs shown
     * without a wrapper are not included.
     */
    public boolean areAnyAlertDialogVisible() {
        if (shownAlertDialogCount < 0) {
            shownAlertDialogCount = 0; // reset, negative shown count is a transient error
        }

        return shownAlertDialogCount > 0;
    }

    /**
     * Finds the first live weak reference whose alert equals the given one and removes it;
     * references whose alert was already collected are skipped.
     */
    private void removeAlert(Alert alert) {
        for (WeakReference<Alert> alertWeakReference : shownAlerts) {
            if (alertWeakReference.get() != null) {
                if (alertWeakReference.get().equals(alert)) {
                    shownAlerts.remove(alertWeakReference);
                    // Stopping right after the removal avoids continuing the for-each loop over a
                    // list that was just changed, which would throw
                    // ConcurrentModificationException on the next step.
                    break;
                }
            }
        }
    }

    /**
     * Visual kind of a toast, passed through to the AlertSystem unchanged.
     */
    public enum Style {
        STANDARD,
        PROGRESS
    }

    /**
     * How long a toast stays visible; its meaning on screen is left to the AlertSystem.
     */
    public enum Duration {
        SHORT,
        MEDIUM,
        LONG,
        INFINITE
    }

    /**
     * Opaque handle for a shown toast, used only to identify it again when calling dismissAlert.
     */
    public interface Alert {

    }
}
