/*
 * Static factories for dialogs tied to a given Activity. One returns a loading ProgressDialog
 * showing the app's "loading" string, which the user cannot dismiss. The other returns a Material
 * error dialog built from title and message string resource ids, with one OK button that dismisses
 * it. Neither method shows its dialog; the caller does that.
 */
package com.zaltavik.ondago.engine.notification;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.zaltavik.ondago.R;
import com.zaltavik.shared.mobile.engine.EngineMobile;
import com.zaltavik.shared.ui.alert.AlertManagerResources;

public class NotificationBuilder {


    public static ProgressDialog newLoadingNotification(Activity activity) {
        ProgressDialog progressDialog = new ProgressDialog(activity);
        String loadingMessage = activity.getString(R.string.loading);
        progressDialog.setMessage(loadingMessage);
        // With both touch-outside and back cancelling turned off, only code can dismiss this
        // dialog.
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setCancelable(false);
        return progressDialog;
    }

    public static Dialog newErrorDialog(final Activity activity, int titleStringRes, int messageStringRes) {
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(activity);
        builder.setTitle(titleStringRes);
        builder.setMessage(messageStringRes);
        builder.setPositiveButton(
                EngineMobile.INSTANCE.getResourceManager().getString(AlertManagerResources.INSTANCE.getOK_BUTTON()),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                });
        return builder.create();
    }
}
