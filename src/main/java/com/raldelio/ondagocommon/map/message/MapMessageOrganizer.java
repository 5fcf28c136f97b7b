/*
 * Keeps an ordered list of map messages in step with a MapMessageView: each list change is paired
 * with the matching view call at the same index. addMessage either replaces an entry with the same
 * id in place, or inserts a new message by kind. Action-titled messages come first, then
 * cancellable, dismissable, progress and plain ones. A plain message whose progress equals
 * MapMessage.NO_PROGRESS is removed after autoDismissDelay by a shared Timer, whose task passes
 * the removal to the AsyncManager. Each message's listener is wrapped so that a dismiss or cancel
 * removes the message and records it; a later add with equal content is then ignored.
 */
package com.raldelio.ondagocommon.map.message;

import com.raldelio.ondagocommon.async.AsyncManager;
import com.raldelio.ondagocommon.map.MapUI;
import com.raldelio.ondagocommon.map.model.MapMessage;
import com.raldelio.tundra.utils.ObjectUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class MapMessageOrganizer {

    /**
     * Receives every insert, update and removal made to messages, at the same index, so its rows
     * follow the list order.
     */
    private final MapMessageView view;
    private final AsyncManager asyncManager;
    /**
     * Delay in milliseconds given to Timer.schedule for each auto-dismissed message.
     */
    private final int autoDismissDelay;
    /**
     * Shown messages in display order; an index here is the position passed to the view.
     */
    private final List<MapMessage> messages;
    /**
     * Messages the user dismissed or cancelled; addMessage compares against them by id and
     * MapMessage.equals, which ignores the listener.
     */
    private final List<MapMessage> dismissedMessages;
    /**
     * A single Timer, with one background thread, runs all auto-dismiss tasks of this organizer.
     */
    private final Timer timer;

    public MapMessageOrganizer(MapMessageView view, AsyncManager asyncManager, int autoDismissDelayMillis) {
        super();
        this.view = view;
        this.asyncManager = asyncManager;
        this.autoDismissDelay = autoDismissDelayMillis;
        this.messages = new ArrayList<>();
        this.dismissedMessages = new ArrayList<>();
        this.timer = new Timer();
    }

    /**
     * Adds a new message, or refreshes the view row of one already listed under the same id; the
     * listed entry is replaced and its view row updated in that case.
     */
    public void addMessage(String id, String message, double progress, String actionTitle, boolean dismissable, boolean cancellable, MapUI.MessageListener messageListener) {

        // Checked before the new message is built; it decides between replacing in place and
        // inserting.
        boolean messageAlreadyOnMap = findMessageForId(id) != null;
        // The wrapper, not the caller's listener, is stored on the message, so view callbacks also
        // update this organizer.
        MessageListenerWrapper handler = new MessageListenerWrapper(this, id, messageListener);
        final MapMessage autoDismissableMessage = new MapMessage(id, message, progress, actionTitle, dismissable, cancellable, handler);

        // A message equal to a dismissed one is not shown; if only the id matches,
        // isDismissedMessage drops the old record and the message goes through.
        if (!isDismissedMessage(autoDismissableMessage)) {
            if (actionTitle != null) {
                if (messageAlreadyOnMap) {
                    // Replacing reuses the existing index for the view update, so an update never
                    // moves a message between groups even if its kind changed.
                    this.messages.set(findIndexForMessage(id), autoDismissableMessage);
                    this.view.updateMessage(autoDismissableMessage, findIndexForMessage(id));
                } else {
                    // A new action-titled message goes to position 0; an empty list uses add and
                    // view.addMessage instead of insertMessage.
                    if (messages.size() > 0) {
                        messages.add(0, autoDismissableMessage);
                        this.view.insertMessage(autoDismissableMessage, 0);
                    } else {
                        this.messages.add(autoDismissableMessage);
                        this.view.addMessage(autoDismissableMessage);
                    }
                }

            } else {
                if (messageAlreadyOnMap) {
                    this.messages.set(findIndexForMessage(id), autoDismissableMessage);
                    this.view.updateMessage(autoDismissableMessage, findIndexForMessage(id));
                } else {
                    int insertionPosition = 0;

                    // The checks run in this order, so a message that is both cancellable and
                    // dismissable is placed as cancellable, and a dismissable one with progress is
                    // placed as dismissable.
                    if (cancellable) {
                        insertionPosition = getInsertionPositionForCancellableMessage();
                    } else if (dismissable) {
                        insertionPosition = getInsertionPositionForDismissableMessage();
                    } else if (progress >= 0) {
                        insertionPosition = getInsertionPositionForProgressableMessage();
                    } else {
                        insertionPosition = getInsertionPositionForNormalMessage();
                    }

                    // A position equal to the size means no later group exists, so the message is
                    // appended and the view gets addMessage rather than insertMessage.
                    if (messages.size() != 0 && insertionPosition < messages.size()) {
                        this.messages.add(insertionPosition, autoDismissableMessage);
                        this.view.insertMessage(autoDismissableMessage, insertionPosition);
                    } else {
                        this.messages.add(autoDismissableMessage);
                        this.view.addMessage(autoDismissableMessage);
                    }
                }
            }
        }

        // This runs even when the message was suppressed as dismissed or was an update, so each
        // such call schedules its own removal task.
        if (isAutoDismissable(autoDismissableMessage)) {
            this.timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // The Timer thread only posts the work; removeMessage runs through
                    // asyncManager.executeOnMainThread.
                    asyncManager.executeOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            // Removal is by id, so whatever message holds this id when the delay
                            // ends is removed, and the true flag also clears its dismissed record.
                            removeMessage(autoDismissableMessage.getId(), true);
                        }
                    });
                }
            }, this.autoDismissDelay);
        }
    }

    /**
     * Removes every listed entry with the id, searching again after each removal because indexes
     * shift. The view row goes first so both sides use the same index, and each removed message
     * loses its listener. With removeDismissedMessage true the dismissed record for the id is
     * dropped too; an unknown id changes nothing.
     */
    public void removeMessage(String id, boolean removeDismissedMessage) {
        int index = findIndexForMessage(id);
        while (index >= 0) {
            this.view.removeMessage(index);
            this.messages.remove(index).setMessageListener(null);
            index = findIndexForMessage(id);
        }
        if (removeDismissedMessage) {
            MapMessage dismissedMessage = findDismissedMessage(id);
            if (dismissedMessage != null) {
                dismissedMessage.setMessageListener(null);
                this.dismissedMessages.remove(dismissedMessage);
            }
        }
    }

    public void removeAllMessages() {
        // Each removeMessage call takes out all entries sharing the first id, so the loop ends
        // once the list is empty; dismissed records are cleared only for ids still listed.
        while (messages.size() > 0) {
            removeMessage(messages.get(0).getId(), true);
        }
    }

    public List<MapMessage> getMessages() {
        // Returns the live list, not a copy; changes made through it reach neither the view nor
        // the ordering rules.
        return this.messages;
    }

    public List<MapMessage> getDismissedMessages() {
        // The live list; the listener wrappers add records to it directly.
        return this.dismissedMessages;
    }

    private MapMessage findMessageForId(String id) {
        for (MapMessage message: this.messages) {
            // Null entries are skipped; the first entry whose id matches by
            // ObjectUtils.areValuesEqual is returned, otherwise null.
            if (message != null && ObjectUtils.areValuesEqual(id, message.getId())) {
                return message;
            }
        }
        return null;
    }

    private int findIndexForMessage(String id) {
        for (int index = 0; index < this.messages.size(); index++) {
            MapMessage message = this.messages.get(index);
            if (message != null && ObjectUtils.areValuesEqual(id, message.getId())) {
                // Same match as findMessageForId, returning the index; -1 when absent, which ends
                // the loop in removeMessage.
                return index;
            }
        }
        return -1;
    }

    private MapMessage findDismissedMessage(String id) {
        for (MapMessage message: this.dismissedMessages) {
            if (message != null && ObjectUtils.areValuesEqual(id, message.getId())) {
                return message;
            }
        }
        return null;
    }

    /**
     * Index of the first message without an action title that is not cancellable, which is just
     * past the cancellable block. Returns the size when there is none.
     */
    private int getInsertionPositionForDismissableMessage() {
        for (int i = 0; i < messages.size(); i++) {
            MapMessage message = messages.get(i);
            // With [action A, cancellable C, progress P], this returns 2 for a new dismissable D,
            // giving [A, C, D, P].
            if (message != null && message.getActionTitle() == null && !message.isCancellable()) {
                return i;
            }
        }
        return messages.size();
    }

    /**
     * Index of the first message without an action title, so a new cancellable message lands just
     * after the action-titled block, ahead of older cancellable ones; returns the size when every
     * message has an action title.
     */
    private int getInsertionPositionForCancellableMessage() {
        for (int i = 0; i < messages.size(); i++) {
            MapMessage message = messages.get(i);
            if (message != null && message.getActionTitle() == null) {
                return i;
            }
        }
        return messages.size();
    }

    /**
     * Index of the first message that has no action title and is neither dismissable nor
     * cancellable.
     */
    private int getInsertionPositionForProgressableMessage() {
        for (int i = 0; i < messages.size(); i++) {
            MapMessage message = messages.get(i);
            if (message != null && message.getActionTitle() == null && !message.isDismissable() && !message.isCancellable()) {
                return i;
            }
        }
        return messages.size();
    }

    /**
     * Index of the first message that has no action title, is neither dismissable nor cancellable
     * and has progress < 0.
     */
    private int getInsertionPositionForNormalMessage() {
        for (int i = 0; i < messages.size(); i++) {
            MapMessage message = messages.get(i);
            // With [progress P, plain N], this returns 1, so a new plain message goes ahead of
            // older plain ones: [P, new, N].
            if (message != null && message.getActionTitle() == null && !message.isDismissable() && !message.isCancellable() && message.getProgress() < 0) {
                return i;
            }
        }
        return messages.size();
    }

    private boolean isAutoDismissable(MapMessage message) {
        // Exact comparison with NO_PROGRESS: a message with progress -0.5 is placed as a plain
        // message but never removed by the timer.
        return message.getActionTitle() == null && !message.isDismissable() && !message.isCancellable() && message.getProgress() == MapMessage.NO_PROGRESS;
    }

    private boolean isDismissedMessage(MapMessage message) {
        // This has a side effect: a record with the same id but different content is deleted, so
        // the new message is shown and is judged afresh later.
        MapMessage dismissedMessage = findDismissedMessage(message.getId());
        if (dismissedMessage != null) {
            if (!dismissedMessage.equals(message)) {
                this.dismissedMessages.remove(dismissedMessage);
                return false;
            }
            return true;
        }
        return false;
    }

    /**
     * Holds the organizer through a weak reference so the listener does not keep it alive.
     */
    private static class MessageListenerWrapper implements MapUI.MessageListener {

        private final WeakReference<MapMessageOrganizer> messageOrganizer;
        /**
         * The message is looked up by id when a callback fires, because the wrapper is built
         * before its MapMessage.
         */
        private final String messageId;
        /**
         * The caller's listener; when null, only the organizer side runs.
         */
        private final MapUI.MessageListener messageListener;

        public MessageListenerWrapper(MapMessageOrganizer messageOrganizer, String messageId, MapUI.MessageListener messageListener) {
            super();
            this.messageOrganizer = new WeakReference<MapMessageOrganizer>(messageOrganizer);
            this.messageId = messageId;
            this.messageListener = messageListener;
        }

        @Override
        public void handleDismissed() {
            if (this.messageListener != null) {
                this.messageListener.handleDismissed();
            }
            // The caller's listener has run first. The message is fetched before removeMessage
            // takes it out of the list and is recorded after, because removeMessage with true
            // would delete a record under that id; if the organizer has been collected, nothing
            // more happens.
            MapMessageOrganizer messageOrganizer = this.messageOrganizer.get();
            if (messageOrganizer != null) {
                MapMessage dimissedMessage = messageOrganizer.findMessageForId(this.messageId);
                messageOrganizer.removeMessage(this.messageId, true);
                messageOrganizer.dismissedMessages.add(dimissedMessage);
            }
        }

        @Override
        public void handleCancelled() {
            if (this.messageListener != null) {
                this.messageListener.handleCancelled();
            }
            MapMessageOrganizer messageOrganizer = this.messageOrganizer.get();
            if (messageOrganizer != null) {
                // Cancel is handled the same way as dismiss, so a cancelled message is also
                // suppressed until it is added with different content.
                MapMessage cancelledMessage = messageOrganizer.findMessageForId(this.messageId);
                messageOrganizer.removeMessage(this.messageId, true);
                messageOrganizer.dismissedMessages.add(cancelledMessage);
            }
        }

        @Override
        public void handleActionSelected() {
            if (this.messageListener != null) {
                this.messageListener.handleActionSelected();
            }
            MapMessageOrganizer messageOrganizer = this.messageOrganizer.get();
            // Unlike dismiss and cancel, no dismissed record is kept, so the same message can be
            // added again and shown.
            if (messageOrganizer != null) {
                messageOrganizer.removeMessage(this.messageId, true);
            }
        }

    }

}
