/*
 * Shows a non-cancelable yes/no dialog whose labels come from the shared EngineMobile resource
 * manager, and tells every registered listener which button was pressed. show hands its work to
 * AsyncUtils.runOnMainThread and looks up the current activity when the Runnable runs; without
 * one, nothing is shown. One listener list is read at click time, so the outcome goes to whoever
 * is registered at that moment.
 */
package com.zaltavik.ondago.engine.ui.control;

import android.content.Context;
import android.content.DialogInterface;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.raldelio.ondagocommon.ui.control.AlertWithYesNoButtonControl;
import com.zaltavik.ondago.OndagoApplication;
import com.zaltavik.ondago.engine.utils.AsyncUtils;
import com.zaltavik.shared.mobile.application.base.activity.BaseActivity;
import com.zaltavik.shared.mobile.engine.EngineMobile;
import com.zaltavik.shared.ui.alert.AlertManagerResources;

import java.util.ArrayList;
import java.util.List;

/**
 * Implementation of AlertWithYesNoButtonControl.  This interface will provide internal API to native layer where the
 * GUI support is.  Pretty basic implementation batch.  Create a alert box and show it.  Will supply
 * some callback handler when some of the buttons were activated.
 */
@Deprecated
public class AlertWithYesNoButtonControlImpl implements AlertWithYesNoButtonControl {

    private final Context context;
    private List<OnCloseListener> onCloseListeners;

    public AlertWithYesNoButtonControlImpl(Context context) {
        this.context = context;
        this.onCloseListeners = new ArrayList<>();
    }

    @Override
    public void reset() {
        // Also silences any dialog already on screen, since its buttons read this list.
        this.onCloseListeners.clear();
    }

    @Override
    public void addOnCloseListener(OnCloseListener onCloseListener) {
        // Compares with equals, so a listener added twice is kept once.
        if (!onCloseListeners.contains(onCloseListener)) {
            this.onCloseListeners.add(onCloseListener);
        }
    }

    @Override
    public void setOnCloseListener(OnCloseListener onCloseListener) {
        // Clearing first makes this a replace that leaves one listener.
        reset();
        addOnCloseListener(onCloseListener);
    }

    @Override
    public void show(final String title, final String message) {
        AsyncUtils.runOnMainThread(new Runnable() {
            public void run() {
                BaseActivity currentActivity =  OndagoApplication.sharedInstance().getCurrentActivity();
                if (currentActivity != null) {
                    // create an alert builder
                    MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(currentActivity);
                    builder.setTitle(title);
                    builder.setMessage(message);
                    // Back presses and outside taps do not close it, so the user leaves only
                    // through Yes or No.
                    builder.setCancelable(false);
                    // set Yes
                    builder.setPositiveButton(EngineMobile.INSTANCE.getResourceManager().getString(AlertManagerResources.INSTANCE.getYES_BUTTON()),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {

                                    // Listeners run before the dismiss, in registration order.
                                    for (OnCloseListener onCloseListener : onCloseListeners) {
                                        onCloseListener.onYes();
                                    }

                                    dialog.dismiss();
                                }
                            });
                    // set No
                    builder.setNegativeButton(EngineMobile.INSTANCE.getResourceManager().getString(AlertManagerResources.INSTANCE.getNO_BUTTON()),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {

                                    for (OnCloseListener onCloseListener : onCloseListeners) {
                                        // No triggers onNo, with the same ordering as Yes.
                                        onCloseListener.onNo();
                                    }

                                    dialog.dismiss();
                                }
                            });
                    builder.show();
                }
            }
        }, OndagoApplication.sharedInstance().getApplicationContext());
    }
}
