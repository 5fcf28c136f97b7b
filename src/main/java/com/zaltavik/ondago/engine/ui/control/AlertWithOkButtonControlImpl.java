/*
 * Shows a non-cancelable dialog with a single literal "OK" button. One variant shows a title and
 * message; the other renders an HTML page from the app's assets in a WebView. Every registered
 * listener is told when OK is pressed. Both variants hand their work to AsyncUtils.runOnMainThread
 * and pick the host when that Runnable runs: the application's current activity, or else the
 * constructor context if it is an Activity. With neither, nothing appears. OK dismisses the dialog
 * first and then calls handleClose on each listener in registration order, reading the shared list
 * at click time.
 */
package com.zaltavik.ondago.engine.ui.control;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.webkit.WebView;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.raldelio.ondagocommon.ui.control.AlertWithOkButtonControl;
import com.zaltavik.ondago.OndagoApplication;
import com.zaltavik.ondago.engine.utils.AsyncUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Implementation of AlertWithOkButtonControl.  This interface will provide internal API to native layer where the
 * GUI support is.  Pretty basic implementation batch.  Create a OK button box and show it over the screen.
 * Useful when one wants to draw an attention to a particular point in the flow of the application.
 */
@Deprecated
public class AlertWithOkButtonControlImpl implements AlertWithOkButtonControl {

    private final Context context;
    private List<OnCloseListener> onCloseListeners;

    public AlertWithOkButtonControlImpl(Context context) {
        this.context = context;
        this.onCloseListeners = new ArrayList<>();
    }

    @Override
    public void show(final String title, final String message) {
        AsyncUtils.runOnMainThread(new Runnable() {
            public void run() {
                Context currentActivity =  OndagoApplication.sharedInstance().getCurrentActivity();

                // The fallback applies only when the context is an Activity; any other context
                // leaves currentActivity null, so no dialog is built.
                if (currentActivity == null && context != null) {
                    if (context instanceof Activity) {
                        currentActivity = (context);
                    }
                }
                if (currentActivity != null) {

                    MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(currentActivity);
                    builder.setTitle(title);
                    builder.setMessage(message);
                    builder.setCancelable(false);
                    // The label is the literal "OK", not a resource string.
                    builder.setPositiveButton("OK",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    // The dismiss comes before the listeners run, so a listener
                                    // that opens another alert does it after this one has started
                                    // closing.
                                    dialog.dismiss();
                                    for (OnCloseListener onCloseListener : onCloseListeners) {
                                        onCloseListener.handleClose();
                                    }
                                }
                            });

                    builder.show();
                }
            }
        }, OndagoApplication.sharedInstance().getApplicationContext());
    }

    @Override
    public void show(final String htmlURL) {
        AsyncUtils.runOnMainThread(new Runnable() {
            public void run() {
                Context currentActivity =  OndagoApplication.sharedInstance().getCurrentActivity();
                if (currentActivity == null && context != null) {
                    if (context instanceof Activity) {
                        currentActivity = context;
                    }
                }
                if (currentActivity != null) {

                    MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(currentActivity);
                    builder.setCancelable(false);

                    // The WebView is created with the host activity as its context.
                    WebView wv = new WebView(currentActivity);
                    // A transparent background lets the dialog's own background show behind the
                    // page.
                    wv.setBackgroundColor(Color.TRANSPARENT);
                    wv.loadUrl("file:///android_asset/" + htmlURL);

                    builder.setView(wv);
                    builder.setPositiveButton("OK",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    dialog.dismiss();
                                    for (OnCloseListener onCloseListener : onCloseListeners) {
                                        onCloseListener.handleClose();
                                    }
                                }
                            });

                    builder.show();
                }
            }
        }, OndagoApplication.sharedInstance().getApplicationContext());
    }

    @Override
    public void addOnCloseListener(OnCloseListener onCloseListener) {
        // Compares with equals, so each listener gets at most one entry.
        if (!onCloseListeners.contains(onCloseListener)) {
            onCloseListeners.add(onCloseListener);
        }
    }

    @Override
    public void setOnCloseListener(OnCloseListener onCloseListener) {
        // Clearing first makes this a replace that leaves one listener.
        reset();
        addOnCloseListener(onCloseListener);
    }

    @Override
    public void reset() {
        // Also affects a dialog already up, since its OK handler reads this list.
        onCloseListeners.clear();
    }

    private boolean isContextValid() {
        if (context instanceof Activity) {
            return !((Activity) context).isFinishing();
        }
        return true;
    }
}
