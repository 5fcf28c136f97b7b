/*
 * Shows a non-cancelable Material dialog with up to three optional buttons and passes each button
 * click to every registered close listener. show hands its work to AsyncUtils.runOnMainThread. The
 * current activity is looked up when that Runnable runs, not when show is called; if there is
 * none, nothing is shown and no listener ever hears. One listener list serves every dialog this
 * object shows and is read at click time, so reset or setOnCloseListener after show changes who is
 * told about a dialog already on screen. The four-argument show delegates with no middle button.
 */
package com.zaltavik.ondago.engine.ui.control;

import android.content.Context;
import android.content.DialogInterface;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.raldelio.ondagocommon.ui.control.AlertWithButtonsControl;
import com.zaltavik.ondago.OndagoApplication;
import com.zaltavik.ondago.engine.utils.AsyncUtils;
import com.zaltavik.shared.mobile.application.base.activity.BaseActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Implementation of AlertControl.  This interface will provide internal API to native layer where the
 * GUI support is.  Pretty basic implementation batch.  Create a alert box and show it.  Will supply
 * some callback handler when some of the buttons were activated.
 */
@Deprecated
public class AlertWithButtonsControlImpl implements AlertWithButtonsControl {

    private final Context context;
    /**
     * Keeps insertion order, and each click calls the listeners in that order. Listeners must not
     * add or remove listeners from inside a callback, because the list is iterated directly while
     * they run.
     */
    private List<OnCloseListener> onCloseListeners;

    public AlertWithButtonsControlImpl(Context context) {
        this.context = context;
        this.onCloseListeners = new ArrayList<>();
    }

    @Override
    public void addOnCloseListener(OnCloseListener onCloseListener) {
        // contains compares with equals, so registering the same listener twice keeps one entry,
        // and it is called once per click.
        if (!onCloseListeners.contains(onCloseListener)) {
            onCloseListeners.add(onCloseListener);
        }
    }

    @Override
    public void setOnCloseListener(OnCloseListener onCloseListener) {
        // Clearing first turns this into a replace: afterwards exactly one listener remains.
        reset();
        addOnCloseListener(onCloseListener);
    }

    @Override
    public void show(final String title, final String message, final String positiveActionButton,
                     final String neutralActionButton, final String cancelButton) {
        AsyncUtils.runOnMainThread(new Runnable() {
            public void run() {
                BaseActivity currentActivity = OndagoApplication.sharedInstance().getCurrentActivity();
                if (currentActivity != null) {
                    // create an alert builder
                    MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(currentActivity);
                    builder.setTitle(title);
                    builder.setMessage(message);
                    // Back presses and outside taps cannot close the dialog, so callers must pass
                    // at least one non-null label; with all three null the dialog has no way to
                    // close.
                    builder.setCancelable(false);
                    // A null label leaves that slot out entirely, e.g. show(t, m, "Save", null,
                    // "Cancel") builds two buttons.
                    if (positiveActionButton != null) {
                        builder.setPositiveButton(positiveActionButton,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        for (OnCloseListener onCloseListener : onCloseListeners) {
                                            onCloseListener.onCloseWithPositiveActionButton();
                                        }
                                    }
                                });
                    }
                    if (neutralActionButton != null) {
                        builder.setNegativeButton(neutralActionButton,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        for (OnCloseListener onCloseListener : onCloseListeners) {
                                            onCloseListener.onCloseWithNeutralActionButton();
                                        }
                                    }
                                });
                    }
                    if (cancelButton != null) {
                        builder.setNeutralButton(cancelButton,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        for (OnCloseListener onCloseListener : onCloseListeners) {
                                            onCloseListener.onCloseWithCancelButton();
                                        }
                                    }
                                });
                    }

                    builder.show();
                }
            }
        }, OndagoApplication.sharedInstance().getApplicationContext());
    }

    @Override
    public void show(final String title, final String message, final String positiveActionButton,
                     final String cancelButton) {
        // A null middle label means the dialog gets only the positive and cancel slots.
        show(title, message, positiveActionButton, null, cancelButton);
    }

    @Override
    public void reset() {
        // This also silences dialogs already showing, since their click handlers read this same
        // list.
        onCloseListeners.clear();
    }
}
