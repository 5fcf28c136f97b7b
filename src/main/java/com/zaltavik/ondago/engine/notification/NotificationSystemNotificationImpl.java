/*
 * Holds the Dialog behind a NotificationWidget; the dialog may be null. NotificationSystemImpl
 * reads it back by casting the widget to show or dismiss it.
 */
package com.zaltavik.ondago.engine.notification;

import android.app.Dialog;

import com.raldelio.ondagocommon.newnotification.NotificationWidget;

public class NotificationSystemNotificationImpl implements NotificationWidget {

    private final Dialog dialog;

    public NotificationSystemNotificationImpl(Dialog dialog) {
        this.dialog = dialog;
    }

    public Dialog getDialog() {
        return dialog;
    }
}
