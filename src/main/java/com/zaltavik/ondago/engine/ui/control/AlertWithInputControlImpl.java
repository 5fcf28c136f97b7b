/*
 * Shows a non-cancelable dialog holding one text field, optionally masked as a password and capped
 * in length, and reports the entered text or a cancel to registered listeners. setForPassword and
 * setMaxLength only store values; show reads them when it builds the field. They must therefore be
 * set before show, and they stay in force for every later show. show runs on the calling thread
 * and returns at once, showing nothing, when there is no current activity. The positive button
 * sends the field text to onClose; the negative button calls onCancel.
 */
package com.zaltavik.ondago.engine.ui.control;

import android.content.Context;
import android.content.DialogInterface;
import android.text.InputFilter;
import android.text.InputType;
import android.widget.EditText;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.raldelio.ondagocommon.ui.control.AlertWithInputControl;
import com.zaltavik.ondago.OndagoApplication;
import com.zaltavik.shared.mobile.application.base.activity.BaseActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Implementation of AlertWithInputControl.  This interface will provide internal API to native layer where the
 * GUI support is.  Pretty basic implementation batch.  Create a text input box and show it.
 */
@Deprecated
public class AlertWithInputControlImpl implements AlertWithInputControl {

    private final Context context;
    private List<OnCloseListener> onCloseListeners;
    /**
     * Defaults to false, which gives a plain visible text field.
     */
    private boolean forPassword;
    /**
     * 0 means unlimited, and any value of 0 or less adds no filter.
     */
    private int maxLength = 0;

    public AlertWithInputControlImpl(Context context) {
        this.context = context;
        onCloseListeners = new ArrayList<>();
    }

    public void setForPassword(boolean forPassword) {
        this.forPassword = forPassword;
    }

    public void setMaxLength(int maxCharCount) {
        this.maxLength = maxCharCount;
    }

    @Override
    public void show(String title, String message, String stringHint,
                     String stringValue, String yesLabel, String noLabel) {
        BaseActivity currentActivity = OndagoApplication.sharedInstance().getCurrentActivity();
        if (currentActivity == null) {
            return;
        }

        // create an alert builder
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(currentActivity);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setCancelable(false);

        // set an edit text field
        final EditText input = new EditText(context);
        if (forPassword) {
            // The password variation hides the typed characters.
            input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        } else {
            input.setInputType(InputType.TYPE_CLASS_TEXT);
        }
        input.setText(stringValue);
        input.setHint(stringHint);

        // A LengthFilter refuses edits that would push the text past maxLength; e.g. with 4,
        // typing into "abcd" adds nothing.
        if (maxLength > 0) {
            InputFilter[] filters = new InputFilter[]{new InputFilter.LengthFilter(maxLength)};
            input.setFilters(filters);
        }

        builder.setView(input);

        builder.setPositiveButton(yesLabel,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // The text is read at click time, and listeners are told before the
                        // dismiss.
                        notifyOnCloseListener(input.getText().toString());
                        dialog.dismiss();
                    }
                });

        builder.setNegativeButton(noLabel,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        notifyOnCancelListener();
                        dialog.cancel();
                    }
                });

        builder.show();
    }


    @Override
    public void addOnCloseListener(OnCloseListener onCloseListener) {
        if (!onCloseListeners.contains(onCloseListener)) {
            onCloseListeners.add(onCloseListener);
        }
    }

    @Override
    public void setOnCloseListener(OnCloseListener onCloseListener) {
        // Clearing first leaves exactly the given listener.
        reset();
        addOnCloseListener(onCloseListener);
    }

    public void reset() {
        onCloseListeners.clear();
    }

    private void notifyOnCloseListener(String input) {
        // Listeners are called in registration order, and a callback must not modify the list.
        for (OnCloseListener onCloseListener : onCloseListeners) {
            onCloseListener.onClose(input);
        }
    }

    private void notifyOnCancelListener() {
        for (OnCloseListener onCloseListener : onCloseListeners) {
            onCloseListener.onCancel();
        }
    }
}
