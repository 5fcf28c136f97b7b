/*
 * Shows a non-cancelable dialog with a single-line text field and a paste button that fills the
 * field from the clipboard, then reports the typed text or a cancel to registered listeners. show
 * builds views and shows the dialog directly, without posting through AsyncUtils, so the caller is
 * responsible for being on the UI thread. The positive button passes the field's current text to
 * every listener's onClose, and the negative button calls onCancel. One listener list serves all
 * dialogs this object shows and is read when a button is clicked, not when the dialog is built.
 */
package com.zaltavik.ondago.engine.ui.control;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.raldelio.ondagocommon.application.map.NewMapResources;
import com.raldelio.ondagocommon.ui.control.AlertWithInputControl;
import com.zaltavik.ondago.OndagoApplication;
import com.zaltavik.ondago.R;
import com.zaltavik.ondago.engine.OndagoEngine;
import com.zaltavik.shared.mobile.application.base.activity.BaseActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Implementation of AlertWithCoordinatesInputControl.
 * This interface will provide internal API to native layer where the
 * GUI support is.
 */
public class AlertWithCoordinatesInputControlImpl implements AlertWithInputControl {

    private final Context context;
    private List<OnCloseListener> onCloseListeners;

    public AlertWithCoordinatesInputControlImpl(Context context) {
        this.context = context;
        onCloseListeners = new ArrayList<>();
    }

    @Override
    public void show(String title, String message, String stringHint,
                     String stringValue, String yesLabel, String noLabel) {
        // The current activity gates showing, hosts the dialog and supplies the paste label; with
        // none, nothing is shown and no listener is called.
        BaseActivity currentActivity = OndagoApplication.sharedInstance().getCurrentActivity();
        if (currentActivity != null) {
            // create an alert builder
            MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(currentActivity);
            builder.setTitle(title);
            builder.setMessage(message);
            builder.setCancelable(false);

            // Create a vertical LinearLayout as the dialog content
            LinearLayout layout = new LinearLayout(context);
            layout.setOrientation(LinearLayout.VERTICAL);
            // Converts 20 dp to pixels, rounded to the nearest integer by adding 0.5 before
            // truncating. At density 2.0 that is 40.5, giving 40; at 2.625 it is 53.0, giving 53.
            // Only the left and right sides are padded.
            int padding = (int) (20 * context.getResources().getDisplayMetrics().density + 0.5f);
            layout.setPadding(padding, 0, padding, 0);

            // Create a horizontal layout to hold the EditText and button
            LinearLayout horizontalLayout = new LinearLayout(context);
            horizontalLayout.setOrientation(LinearLayout.HORIZONTAL);

            // Create an EditText
            final EditText input = new EditText(context);
            // The plain text class does no masking and no parsing, so coordinates arrive as free
            // text exactly as typed or pasted.
            input.setInputType(InputType.TYPE_CLASS_TEXT);
            input.setText(stringValue);
            input.setHint(stringHint);
            // Weight 1 lets the field take the width the paste button leaves at its natural size.
            LinearLayout.LayoutParams editTextParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    1.0f
            );
            input.setLayoutParams(editTextParams);

            // Create "Paste" button
            Button pasteButton = new Button(context);
            // Places the paste icon on the right of the button's label, sized to the drawable's
            // own bounds.
            pasteButton.setCompoundDrawablesWithIntrinsicBounds(null, null, ContextCompat.getDrawable(context, R.drawable.baseline_content_paste_24), null);
            // The label comes from the engine's resource manager for the current activity, looked
            // up under COORDINATES_PASTE.
            pasteButton.setText(OndagoEngine.newInstance(currentActivity).resourceManager().getString(NewMapResources.COORDINATES_PASTE));
            pasteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // This runs at click time, so it uses whatever is on the clipboard at that
                    // moment.
                    ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                    if (clipboard.hasPrimaryClip()) {
                        ClipData clip = clipboard.getPrimaryClip();
                        // Only the first clip item is read. coerceToText turns non-text items,
                        // such as a URI, into text. The pasted text replaces the field's content
                        // rather than appending to it, and an empty clipboard leaves the field
                        // unchanged.
                        if (clip != null && clip.getItemCount() > 0) {
                            CharSequence clipboardContent = clip.getItemAt(0).coerceToText(context);
                            input.setText(clipboardContent);
                        }
                    }
                }
            });

            // Add EditText and Button to the horizontal layout
            horizontalLayout.addView(input);
            horizontalLayout.addView(pasteButton);

            // Add the horizontal layout to the main layout
            layout.addView(horizontalLayout);

            builder.setView(layout);

            builder.setPositiveButton(yesLabel,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // The text is read when the button is clicked, so listeners get the
                            // field as edited, including any pasted value. They are told before
                            // the dismiss.
                            notifyOnCloseListener(input.getText().toString());
                            dialog.dismiss();
                        }
                    });

            builder.setNegativeButton(noLabel,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // Listeners hear onCancel, with no text, before the dialog is
                            // cancelled.
                            notifyOnCancelListener();
                            dialog.cancel();
                        }
                    });

            builder.show();
        }
    }

    @Override
    public void addOnCloseListener(OnCloseListener onCloseListener) {
        // Compares with equals, so a repeated listener is kept only once.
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
        // Also affects dialogs already on screen, since their buttons read this list.
        onCloseListeners.clear();
    }

    private void notifyOnCloseListener(String input) {
        // Listeners run in registration order on the thread that delivers the click, and they must
        // not change the list from inside the callback.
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
