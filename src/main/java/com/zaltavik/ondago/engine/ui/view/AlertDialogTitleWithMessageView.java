/*
 * Dialog content view holding an optional title and an optional message, inflated from its own
 * layout; each setter shows its label with the given text or removes it from the layout when
 * passed null.
 */
package com.zaltavik.ondago.engine.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zaltavik.ondago.R;

public class AlertDialogTitleWithMessageView extends LinearLayout {

    public AlertDialogTitleWithMessageView(Context context) {
        super(context);
        init();
    }

    public AlertDialogTitleWithMessageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public AlertDialogTitleWithMessageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        inflate(getContext(), R.layout.view_title_with_message_alert, this);
    }

    public void setTitle(String title) {
        // The label is looked up on every call rather than kept in a field, so the setters work in
        // any order after construction.
        TextView titleLabel = (TextView) findViewById(R.id.title_label);
        if (title != null) {
            titleLabel.setText(title);
            titleLabel.setVisibility(VISIBLE);
        } else {
            titleLabel.setVisibility(GONE);
        }
    }

    public void setMessage(String message) {
        TextView messageLabel = (TextView) findViewById(R.id.message_label);
        if (message != null) {
            messageLabel.setText(message);
            // Makes the message text selectable, so the user can select and copy it.
            messageLabel.setTextIsSelectable(true);
            messageLabel.setVisibility(VISIBLE);
        } else {
            messageLabel.setVisibility(GONE);
        }
    }

}
