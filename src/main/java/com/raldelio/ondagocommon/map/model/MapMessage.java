/*
 * A mutable description of one map message: id, text, progress, action title (null when absent),
 * dismissable and cancellable flags, and the listener told of user actions. MapMessageOrganizer
 * uses these fields to group messages, and decides auto-dismissal by comparing progress with
 * NO_PROGRESS. equals and hashCode cover every field except the listener, so two messages with the
 * same content match even when their listeners differ. The organizer relies on this to recognise a
 * message that was dismissed before.
 */
package com.raldelio.ondagocommon.map.model;

import com.raldelio.ondagocommon.map.MapUI;

public class MapMessage {

    /**
     * The organizer auto-dismisses a plain message only when its progress equals this exactly,
     * while any progress of 0 or more files the message with the progress messages.
     */
    public static double NO_PROGRESS = -1;

    private String id;
    private String message;
    private double progress;
    private String actionTitle;
    private boolean dismissable;
    private boolean cancellable;
    /**
     * Excluded from equals and hashCode; the organizer sets it to null when it removes a message.
     */
    private MapUI.MessageListener messageListener;

    public MapMessage(String id, String message, double progress, String actionTitle, boolean dismissable, boolean cancellable, MapUI.MessageListener messageListener) {
        super();
        this.id = id;
        this.message = message;
        this.progress = progress;
        this.actionTitle = actionTitle;
        this.dismissable = dismissable;
        this.cancellable = cancellable;
        this.messageListener = messageListener;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public double getProgress() {
        return progress;
    }

    public void setProgress(double progress) {
        this.progress = progress;
    }

    public String getActionTitle() {
        return actionTitle;
    }

    public void setActionTitle(String actionTitle) {
        this.actionTitle = actionTitle;
    }

    public boolean isDismissable() {
        return dismissable;
    }

    public void setDismissable(boolean dismissable) {
        this.dismissable = dismissable;
    }

    public boolean isCancellable() {
        return cancellable;
    }

    public void setCancellable(boolean cancellable) {
        this.cancellable = cancellable;
    }

    public MapUI.MessageListener getMessageListener() {
        return messageListener;
    }

    public void setMessageListener(MapUI.MessageListener messageListener) {
        this.messageListener = messageListener;
    }

    @Override
    public int hashCode() {
        // Every hashed field has a setter, so any setter call except setMessageListener changes
        // the hash.
        final int prime = 31;
        int result = 1;
        result = prime * result + ((actionTitle == null) ? 0 : actionTitle.hashCode());
        result = prime * result + (cancellable ? 1231 : 1237);
        result = prime * result + (dismissable ? 1231 : 1237);
        result = prime * result + ((id == null) ? 0 : id.hashCode());
        result = prime * result + ((message == null) ? 0 : message.hashCode());
        long temp;
        temp = Double.doubleToLongBits(progress);
        result = prime * result + (int) (temp ^ (temp >>> 32));
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        MapMessage other = (MapMessage) obj;
        if (actionTitle == null) {
            if (other.actionTitle != null) {
                return false;
            }
        } else if (!actionTitle.equals(other.actionTitle)) {
            return false;
        }
        if (cancellable != other.cancellable) {
            return false;
        }
        if (dismissable != other.dismissable) {
            return false;
        }
        if (id == null) {
            if (other.id != null) {
                return false;
            }
        } else if (!id.equals(other.id)) {
            return false;
        }
        if (message == null) {
            if (other.message != null) {
                return false;
            }
        } else if (!message.equals(other.message)) {
            return false;
        }
        // Compares bit patterns, as Double.equals does, so 0.0 and -0.0 differ while NaN equals
        // NaN.
        if (Double.doubleToLongBits(progress) != Double.doubleToLongBits(other.progress)) {
            return false;
        }
        return true;
    }

}
