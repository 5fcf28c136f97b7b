/*
 * Shows a modal horizontal ProgressDialog that show builds on demand and hide discards. The
 * message and progress are cached in fields, so values set while no dialog exists are applied when
 * show next creates one. These cached values also survive hide and show cycles.
 */
package com.zaltavik.ondago.engine.ui.control;

import android.app.ProgressDialog;
import android.content.Context;

import com.raldelio.ondagocommon.ui.control.ProgressIndicatorControl;

public class ProgressIndicatorControlImpl implements ProgressIndicatorControl {

    private final Context context;
    private ProgressDialog dialog;
    private String id;
    private String message;
    private float progress;

    public ProgressIndicatorControlImpl(Context context) {
        super();
        this.context = context;
    }

    /* ProgressIndicatorControl */
    @Override
    public void reset() { }

    /* ProgressIndicatorControl */
    @Override
    public String getId() { return id; }
    /* ProgressIndicatorControl */
    @Override
    public void setId(String id) { this.id = id; }

    /* ProgressIndicatorControl */
    @Override
    public void setMessage(java.lang.String message) {
        if (dialog != null)
            dialog.setMessage(message);
        this.message = message;
    }
    /* ProgressIndicatorControl */
    @Override
    public void setProgress(float progress) {
        if (dialog != null) {
            // Progress is a fraction of the dialog's 0–100 range, so 0.5 becomes 50.
            int intProgress = Math.round(progress * 100);
            dialog.setProgress(intProgress);
        }
        this.progress = progress;
    }
    /* ProgressIndicatorControl */
    @Override
    public void show(boolean requestParamsChanged) {
        // A second show while the dialog exists does nothing. setMessage and setProgress run after
        // the assignment, so they see a non-null dialog and push the cached values into it.
        if (dialog == null) {
            dialog = new ProgressDialog(context);
            dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            setMessage(message);
            setProgress(progress);
            // With cancelable set to false, the back key cannot dismiss the dialog; only hide
            // removes it.
            dialog.setCancelable(false);
            dialog.setMax(100);
            dialog.show();
        }
    }
    /* ProgressIndicatorControl */
    @Override
    public void hide(boolean fullCoverage) {
        if (dialog != null) {
            dialog.dismiss();
            // Clearing the reference lets the next show build a new dialog instead of returning
            // early.
            dialog = null;
        }
    }
}
