/*
 * Turns a list of chat messages into RecyclerView rows of six view types. setMessages rebuilds the
 * whole row list: an optional load-more row first, then one row per message, with an
 * unread-indicator row placed before the message whose event id matches. onCreateViewHolder picks
 * a layout and a holder for each type. onBindViewHolder passes each row's text and server sequence
 * to the holder in a Bundle, along with the message.
 */
package com.evdedex.infra.messaging_ui.view.adapter;

import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.evdedex.infra.messaging_ui.R;
import com.evdedex.infra.messaging_ui.view.adapter.viewholder.AmsLoadMoreViewHolder;
import com.evdedex.infra.messaging_ui.view.adapter.viewholder.AmsSystemMaskedViewHolder;
import com.evdedex.infra.messaging_ui.view.adapter.viewholder.AmsViewHolder;
import com.evdedex.infra.messaging_ui.view.adapter.viewholder.UiUnreadIndicatorViewHolder;
import com.evdedex.infra.ui.view.adapter.viewholder.MiddleViewHolder;
import com.evdedex.messaging.model.MessagingChatMessage;

import java.util.ArrayList;
import java.util.List;

/**
 * The rows of the conversation: a load-more row when older messages are not shown, the messages,
 * and the unread indicator above the first unread agent message.
 */
public class ConversationAdapter extends RecyclerView.Adapter<MiddleViewHolder> {
    /**
     * View type ids: each Row carries one, getItemViewType returns it, and onCreateViewHolder
     * switches on it.
     */
    private static final int TYPE_CONSUMER = 0;
    private static final int TYPE_AGENT = 1;
    private static final int TYPE_SYSTEM = 2;
    private static final int TYPE_MASKED = 3;
    private static final int TYPE_UNREAD_INDICATOR = 4;
    private static final int TYPE_LOAD_MORE = 5;

    /**
     * Rebuilt entirely by setMessages; adapter positions index into it directly.
     */
    private final List<Row> mRows = new ArrayList<>();
    private final View.OnClickListener mOnLoadMoreClicked;

    /**
     * A message row carries a message and no text; load-more and unread-indicator rows carry text
     * and no message.
     */
    private static class Row {
        final int mType;
        final MessagingChatMessage mMessage;
        final String mText;

        Row(int type, MessagingChatMessage message, String text) {
            mType = type;
            mMessage = message;
            mText = text;
        }
    }

    public ConversationAdapter(View.OnClickListener onLoadMoreClicked) {
        // Set on the root view of each load-more row when that row's holder is created.
        mOnLoadMoreClicked = onLoadMoreClicked;
    }

    /**
     * @param loadMoreText      the load-more row's text, or null when all messages are shown
     * @param unreadEventId     the event id of the first unread agent message, or null
     * @param unreadText        the unread indicator's text
     */
    public void setMessages(List<MessagingChatMessage> messages, String loadMoreText, String unreadEventId, String unreadText) {
        // Each call replaces the whole list, and notifyDataSetChanged then rebinds every row.
        mRows.clear();
        if (loadMoreText != null) {
            mRows.add(new Row(TYPE_LOAD_MORE, null, loadMoreText));
        }
        for (MessagingChatMessage message : messages) {
            // A null unreadEventId matches nothing. For example, messages A, B and C with
            // unreadEventId B give the rows A, indicator, B, C.
            if (message.getEventId().equals(unreadEventId)) {
                mRows.add(new Row(TYPE_UNREAD_INDICATOR, null, unreadText));
            }
            mRows.add(new Row(getType(message), message, null));
        }
        notifyDataSetChanged();
    }

    /**
     * SYSTEM_MASKED and SYSTEM_RESOLVED get types of their own. Agent and BRAND messages share the
     * agent layout, and every other message type is drawn as a consumer row.
     */
    private static int getType(MessagingChatMessage message) {
        switch (message.getMessageType()) {
            case SYSTEM_MASKED:
                return TYPE_MASKED;
            case SYSTEM_RESOLVED:
                return TYPE_SYSTEM;
            default:
                return message.getMessageType().isAgent() || message.getMessageType() == MessagingChatMessage.MessageType.BRAND ? TYPE_AGENT : TYPE_CONSUMER;
        }
    }

    @Override
    public int getItemViewType(int position) {
        return mRows.get(position).mType;
    }

    @Override
    public int getItemCount() {
        return mRows.size();
    }

    @Override
    public MiddleViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        switch (viewType) {
            case TYPE_CONSUMER:
                return new MiddleViewHolder(inflater.inflate(R.layout.lpui_consumer_row, parent, false));
            case TYPE_AGENT:
                return new MiddleViewHolder(inflater.inflate(R.layout.lpui_agent_row, parent, false));
            case TYPE_MASKED:
                return new AmsSystemMaskedViewHolder(inflater.inflate(R.layout.lpui_system_row, parent, false));
            case TYPE_UNREAD_INDICATOR:
                return new UiUnreadIndicatorViewHolder(inflater.inflate(R.layout.lpui_system_row, parent, false));
            case TYPE_LOAD_MORE:
                // The listener sits on the row's root view, so a tap anywhere on the row asks for
                // older messages.
                View loadMore = inflater.inflate(R.layout.lpui_system_row, parent, false);
                loadMore.setOnClickListener(mOnLoadMoreClicked);
                return new AmsLoadMoreViewHolder(loadMore);
            // TYPE_SYSTEM has no case of its own and lands here, drawn with the system-row layout
            // in a plain holder.
            default:
                return new MiddleViewHolder(inflater.inflate(R.layout.lpui_system_row, parent, false));
        }
    }

    @Override
    public void onBindViewHolder(MiddleViewHolder holder, int position) {
        Row row = mRows.get(position);
        Bundle changes = new Bundle();
        // Only load-more and indicator rows have text of their own; message rows leave their text
        // to applyChanges and the message.
        if (row.mText != null) {
            holder.setMessageTextView(row.mText);
            changes.putString("EXTRA_MESSAGE_TEXT", row.mText);
        }
        if (row.mMessage != null) {
            // Indicator and load-more rows have no message, so they pass no sequence and a null
            // message.
            changes.putLong("EXTRA_SERVER_SEQUENCE", row.mMessage.getServerSequence());
        }
        holder.applyChanges(changes, row.mMessage);
        if (holder instanceof AmsViewHolder) {
            ((AmsViewHolder) holder).updateContentDescription();
        }
    }
}
