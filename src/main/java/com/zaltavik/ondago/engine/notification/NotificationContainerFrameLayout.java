/*
 * A FrameLayout with no added behaviour. NotificationSystemImpl wraps popover views in it and uses
 * an instanceof check on this type to recognise and close a popover that is the last child of the
 * content view.
 */
package com.zaltavik.ondago.engine.notification;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class NotificationContainerFrameLayout extends FrameLayout {
    public NotificationContainerFrameLayout(Context context) {
        super(context);
    }

    public NotificationContainerFrameLayout(Context context, AttributeSet attrs) {
        // Each shorter constructor passes zero for the missing default style arguments.
        this(context, attrs, 0);
    }

    public NotificationContainerFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public NotificationContainerFrameLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }
}
