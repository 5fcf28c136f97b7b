/*
 * Shows map messages as a vertical RecyclerView inside a FrameLayout and carries out the
 * MapMessageView add, insert, update and remove calls. Each of these calls hands the matching
 * adapter change to AsyncUtils.runOnMainThread with the view's context. The adapter owns the only
 * list of messages, and every change to it is followed by the matching notify call so the list
 * stays in step with the screen. The adapter binds each row through MessageViewHolder. Button
 * clicks go through a per-bind listener to the message's own listener when it has one.
 * MessageListAnimator then plays the holder's slide animations on add and remove.
 */
package com.zaltavik.ondago.engine.ui.control.view.messagelist;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.raldelio.ondagocommon.map.message.MapMessageView;
import com.raldelio.ondagocommon.map.model.MapMessage;
import com.raldelio.tundra.utils.ObjectUtils;
import com.zaltavik.ondago.R;
import com.zaltavik.ondago.engine.ui.control.view.RecyclerViewEx;
import com.zaltavik.ondago.engine.utils.AsyncUtils;

import java.util.ArrayList;
import java.util.List;

public class MessageListView extends FrameLayout implements MapMessageView {

    private RecyclerViewEx messagesRecyclerView;
    private MessageListAdapter adapter;

    public MessageListView(Context context) {
        super(context);
        init();
    }

    public MessageListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public MessageListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Requires the inflated layout to hold a RecyclerViewEx with id messages_list; the cast fails
     * otherwise. All three constructors run this, so the adapter and animator are set up before
     * any message call arrives.
     */
    private void init() {
        inflate(getContext(), R.layout.view_message_list, this);

        messagesRecyclerView = (RecyclerViewEx) findViewById(R.id.messages_list);

        messagesRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        messagesRecyclerView.setClickable(false);

        adapter = new MessageListAdapter();
        messagesRecyclerView.setAdapter(adapter);

        messagesRecyclerView.setItemAnimator(new MessageListAnimator());
    }

    @Override
    public void addMessage(final MapMessage message) {
        // The message is captured as a final value, so the adapter gets the same object later when
        // the runnable runs.
        AsyncUtils.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                adapter.addMessage(message);
            }
        }, getContext());
    }

    @Override
    public void removeMessage(final int position) {
        AsyncUtils.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                adapter.removeMessage(position);
            }
        }, getContext());
    }

    @Override
    public void updateMessage(final MapMessage message, final int position) {
        AsyncUtils.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                adapter.updateMessage(message, position);
            }
        }, getContext());
    }

    @Override
    public void insertMessage(final MapMessage message, final int position) {
        AsyncUtils.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                adapter.insertMessage(message, position);
            }
        }, getContext());
    }

    /**
     * Only the inner list's visibility changes; this FrameLayout itself keeps its own visibility.
     */
    @Override
    public void show(boolean animated) {
        messagesRecyclerView.setVisibility(VISIBLE);
    }

    @Override
    public void hide(boolean animated) {
        // GONE, rather than INVISIBLE, also removes the list from layout.
        messagesRecyclerView.setVisibility(GONE);
    }

    private interface MessageViewHolderListener {
        void handleActionButtonClicked(MapMessage message);
        void handleDismissButtonClicked(MapMessage message);
        void handleCancelButtonClicked(MapMessage message);
    }

    /**
     * The data list is the source of truth for positions; each mutating method changes it first
     * and then sends the notify call for the same index.
     */
    private static class MessageListAdapter extends RecyclerView.Adapter<MessageViewHolder> {

        private List<MapMessage> data;

        public MessageListAdapter() {
            data = new ArrayList<>();
        }

        @Override
        public int getItemCount() {
            return data.size();
        }

        /**
         * Returns the default type, so every row uses one layout and one holder kind.
         */
        @Override
        public int getItemViewType(int position) {
            return super.getItemViewType(position);
        }

        @Override
        public MessageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.list_item_message, parent, false);

            return new MessageViewHolder(v);
        }

        @Override
        public void onBindViewHolder(MessageViewHolder holder, int position) {
            // A new listener is made on each bind, and each handler calls the message's listener
            // only when it is not null; a message without one makes the buttons do nothing.
            holder.bind(data.get(position), new MessageViewHolderListener() {
                @Override
                public void handleActionButtonClicked(MapMessage message) {

                    if (message.getMessageListener() != null) {
                        message.getMessageListener().handleActionSelected();
                    }
                }

                @Override
                public void handleDismissButtonClicked(MapMessage message) {
                    if (message.getMessageListener() != null) {
                        message.getMessageListener().handleDismissed();
                    }
                }

                @Override
                public void handleCancelButtonClicked(MapMessage message) {
                    if (message.getMessageListener() != null) {
                        message.getMessageListener().handleCancelled();
                    }
                }
            });

            // Rows are reset to clickable and enabled on every bind, so a recycled row never keeps
            // an earlier state.
            holder.view.setClickable(true);
            holder.view.setEnabled(true);
        }

        public void addMessage(MapMessage message) {
            data.add(message);
            // The new item's index is size - 1 after the add, e.g. 3 for a list that grew from 3
            // to 4 items.
            notifyItemInserted(data.size() - 1);
        }

        public void insertMessage(MapMessage message, int position) {
            // A negative position passes this check and makes List.add throw.
            if (position < data.size()) {
                data.add(position, message);
            } else {
                // Can't insert message in a position that's not valid, so insert at the end
                data.add(message);
            }
            // Keeps the notified index inside the list: with 2 items and position 5, the message
            // is appended at index 2 and min(5, 2) gives 2.
            notifyItemInserted(Math.min(position, data.size() - 1));
        }

        public void removeMessage(int index) {
            // An index outside 0..size-1 throws from List.remove before any notify call.
            data.remove(index);
            notifyItemRemoved(index);
        }

        public void updateMessage(MapMessage message, int index) {
            // Equal messages are skipped, so no rebind or change notice happens; otherwise the new
            // message is passed as the payload.
            if (!ObjectUtils.areValuesEqual(data.get(index), message)) {
                data.set(index, message);
                notifyItemChanged(index, message);
            }
        }
    }

    /**
     * Holds the row's child views and two animations loaded once per holder, and reuses them
     * across binds.
     */
    public static class MessageViewHolder extends RecyclerView.ViewHolder {

        private ProgressBar progressBar;
        private TextView messageTextView;
        private Button actionButton;
        private Button dismissButton;
        private Button cancelButton;
        private View view;
        private Animation addAnimation;
        private Animation removeAnimation;

        /**
         * The layout must contain all five ids, since bind uses each of these views without a null
         * check.
         */
        public MessageViewHolder(View itemView) {
            super(itemView);

            view = itemView;
            progressBar = (ProgressBar) itemView.findViewById(R.id.progress_bar);
            messageTextView = (TextView) itemView.findViewById(R.id.message_text_view);
            actionButton = (Button) itemView.findViewById(R.id.action_button);
            dismissButton = (Button) itemView.findViewById(R.id.dismiss_button);
            cancelButton = (Button) itemView.findViewById(R.id.cancel_button);

            addAnimation = AnimationUtils.loadAnimation(itemView.getContext(), R.anim.push_left_in);
            removeAnimation = AnimationUtils.loadAnimation(itemView.getContext(), R.anim.push_right_out);
        }

        public void bind(final MapMessage data, final MessageViewHolderListener listener) {
            // The same progress value drives all three settings. For example, 42.6 rounds to 43.
            // Any value of 0 or less makes the bar indeterminate.
            progressBar.setVisibility(data.getProgress() > MapMessage.NO_PROGRESS ? VISIBLE : GONE);
            progressBar.setProgress((int) Math.round(data.getProgress()));
            progressBar.setIndeterminate(data.getProgress() <= 0);

            messageTextView.setText(data.getMessage());

            // The action button is shown only when there is both a title and a listener to receive
            // the click.
            if (data.getActionTitle() != null && data.getMessageListener() != null) {
                actionButton.setText(data.getActionTitle());
                actionButton.setVisibility(VISIBLE);

                actionButton.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        listener.handleActionButtonClicked(data);
                    }
                });
            } else {
                // Clears the text and the click handler so a recycled row does not keep an earlier
                // message's action.
                actionButton.setText("");
                actionButton.setVisibility(GONE);
                actionButton.setOnClickListener(null);
            }

            dismissButton.setText(R.string.dismiss_button);
            dismissButton.setVisibility(data.isDismissable() ? VISIBLE : GONE);
            // The handler is set whatever the visibility, and it calls the message captured in
            // this bind.
            dismissButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.handleDismissButtonClicked(data);
                }
            });

            cancelButton.setText(R.string.cancel_button);
            cancelButton.setVisibility(data.isCancellable() ? VISIBLE : GONE);
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.handleCancelButtonClicked(data);
                }
            });
        }

        /**
         * MessageListAnimator calls this before the default add animation, so the slide-in and the
         * default handling both run on the row view.
         */
        public void animateAdd() {
            view.startAnimation(addAnimation);
        }

        public void animateRemove() {
            view.startAnimation(removeAnimation);
        }
    }
}
