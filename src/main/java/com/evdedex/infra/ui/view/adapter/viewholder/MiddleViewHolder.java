package com.evdedex.infra.ui.view.adapter.viewholder;

import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.evdedex.infra.R;
import com.evdedex.infra.model.Message;

/**
 * A row of the conversation with one text: plain messages, and the base of the special rows.
 */
public class MiddleViewHolder extends RecyclerView.ViewHolder {

    protected TextView mMessageTextView;

    public MiddleViewHolder(View itemView) {
        super(itemView);
        mMessageTextView = (TextView) itemView.findViewById(R.id.lpui_message_text);
    }

    /**
     * Shows the message's text; a row with no message keeps its text.
     */
    public void applyChanges(Bundle changedKeys, Message message) {
        if (message != null) {
            setMessageTextView(message.getMessage());
        }
    }

    public void setMessageTextView(String text) {
        mMessageTextView.setText(text);
    }

    public void setContentDescription(String contentDescription) {
        itemView.setContentDescription(contentDescription);
    }
}
