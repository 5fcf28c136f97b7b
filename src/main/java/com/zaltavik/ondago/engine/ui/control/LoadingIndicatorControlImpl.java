/*
 * Shows a non-cancelable Android progress dialog for the given context, doing all dialog work on
 * the main thread. While shown, the control registers itself with the current activity when that
 * activity is an OndagoActivity. show replaces any open dialog, hide dismisses it and unregisters,
 * and setProgress switches the open dialog between a percentage and indeterminate mode.
 */
package com.zaltavik.ondago.engine.ui.control;

import android.app.ProgressDialog;
import android.content.Context;

import com.raldelio.ondagocommon.ui.control.LoadingIndicatorControl;
import com.zaltavik.ondago.OndagoApplication;
import com.zaltavik.ondago.engine.activity.OndagoActivity;
import com.zaltavik.ondago.engine.utils.AsyncUtils;

public class LoadingIndicatorControlImpl implements LoadingIndicatorControl {

    /**
     * Used both to build the dialog and to post work to the main thread.
     */
    private final Context context;
    private String id;
    /**
     * The open dialog, or null before show and after hide. It is only touched inside main-thread
     * runnables.
     */
    private ProgressDialog dialog;

    public LoadingIndicatorControlImpl(Context context) {
        this.context = context;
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
    public void show(boolean animated) {

        AsyncUtils.runOnMainThread(new Runnable() {
            @Override
            public void run() {

                // A previous dialog is dismissed before a new one replaces it, so repeated show calls
                // leave one visible.
                if (dialog != null) {
                    dialog.dismiss();
                }

                dialog = new ProgressDialog(context);
                dialog.setCancelable(false);
                dialog.show();

                // Registration happens only when the current activity is an OndagoActivity.
                // Otherwise the dialog is not tracked by an activity.
                if (OndagoApplication.sharedInstance().getCurrentActivity() instanceof OndagoActivity) {
                    ((OndagoActivity) OndagoApplication.sharedInstance().getCurrentActivity()).addProgressDialogRef(LoadingIndicatorControlImpl.this);
                }
            }
        }, context);
    }

    @Override
    public void hide(boolean animated) {

        AsyncUtils.runOnMainThread(new Runnable() {
            @Override
            public void run() {

                if (dialog != null) {
                    dialog.dismiss();
                    dialog = null;
                }

                // Unregisters even when no dialog was open.
                if (OndagoApplication.sharedInstance().getCurrentActivity() instanceof OndagoActivity) {
                    ((OndagoActivity) OndagoApplication.sharedInstance().getCurrentActivity()).removeProgressDialogRef(LoadingIndicatorControlImpl.this);
                }
            }
        }, context);
    }

    @Override
    public void forceHide(boolean animated) {

        // Behaves exactly like hide.
        hide(animated);
    }

    @Override
    public void setProgress(float progress) {
        // Runs on the main thread and applies only while a dialog created by show exists. A fraction such as 0.42
        // becomes 42 of 100, and zero or less switches to indeterminate.
        final float value = progress;
        AsyncUtils.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (dialog == null) {
                    return;
                }
                if (value > 0) {
                    dialog.setIndeterminate(false);
                    dialog.setMax(100);
                    dialog.setProgress(Math.round(value * 100));
                } else {
                    dialog.setIndeterminate(true);
                }
            }
        }, context);
    }

    @Override
    public void reset() {

    }
}
