/*
 * Item animator for the message list: it turns off change animations and, for message rows, starts
 * the row's own slide animation before handing adds and removes to the default handling.
 */
package com.zaltavik.ondago.engine.ui.control.view.messagelist;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.RecyclerView;

public class MessageListAnimator extends DefaultItemAnimator {

    public MessageListAnimator() {
        super();
        // With change animations off, a changed item is rebound in its current holder rather than
        // cross-faded between two holders.
        setSupportsChangeAnimations(false);
    }

    @Override
    public boolean animateAdd(RecyclerView.ViewHolder holder) {
        if (holder instanceof MessageListView.MessageViewHolder) {
            ((MessageListView.MessageViewHolder) holder).animateAdd();
        }

        return super.animateAdd(holder);
    }

    @Override
    public boolean animateRemove(RecyclerView.ViewHolder holder) {
        if (holder instanceof MessageListView.MessageViewHolder) {
            ((MessageListView.MessageViewHolder) holder).animateRemove();
        }

        return super.animateRemove(holder);
    }
}
